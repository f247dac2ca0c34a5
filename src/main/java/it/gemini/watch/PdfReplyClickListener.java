/*
 * Handles the PDF toolbar's reply button. It hides the keyboard, then adds a chat entry built from
 * the page task's message and text. The button exists only when that message is non-null.
 */
package it.gemini.watch;

import android.view.View;

public class PdfReplyClickListener implements View.OnClickListener {
    public final PdfDisplayTask displayTask;

    public PdfReplyClickListener(PdfDisplayTask displayTask) {
        this.displayTask = displayTask;
    }

    @Override
    public void onClick(View view) {
        MainActivity.hideKeyboard(this.displayTask.pageTask.activity);
        MainActivity.addChatEntry(this.displayTask.pageTask.activity, this.displayTask.pageTask.message, this.displayTask.pageTask.text);
    }
}
