/*
 * Handles the "›" button of the PDF viewer. It stores the page task's message and text as
 * MainActivity's last watch data and input, then requests the next page of the same file.
 */
package it.gemini.watch;

import android.view.View;

public class NextPageClickListener implements View.OnClickListener {
    public final PdfDisplayTask displayTask;

    public NextPageClickListener(PdfDisplayTask displayTask) {
        this.displayTask = displayTask;
    }

    @Override
    public void onClick(View view) {
        MainActivity.setLastWatchData(this.displayTask.pageTask.activity, this.displayTask.pageTask.message);
        MainActivity.setLastInput(this.displayTask.pageTask.activity, this.displayTask.pageTask.text);
        // PdfDisplayTask attaches this listener only when pageIndex is below pageCount minus one,
        // so the requested index stays in range.
        MainActivity.bindTimedButton(this.displayTask.pageTask.activity, null, this.displayTask.pageTask.fileId, this.displayTask.pageIndex + 1);
    }
}
