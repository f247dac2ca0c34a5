/*
 * Handles the PDF toolbar's export button. It calls showNotice with the file id and the "pdf"
 * type, and the current page index is not passed.
 */
package it.gemini.watch;

import android.view.View;

public class PdfExportClickListener implements View.OnClickListener {
    public final PdfDisplayTask displayTask;

    public PdfExportClickListener(PdfDisplayTask displayTask) {
        this.displayTask = displayTask;
    }

    @Override
    public void onClick(View view) {
        MainActivity.showNotice(this.displayTask.pageTask.activity, this.displayTask.pageTask.fileId, "pdf");
    }
}
