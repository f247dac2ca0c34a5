/*
 * Reacts to ZoomImageView events on a PDF page. Opening records the current time as the last
 * answer time and restarts the 120000 ms timeout, and dismissal hides the keyboard.
 */
package it.gemini.watch;

public class PdfViewListener implements ZoomImageView.ZoomImageListener {
    public final PdfDisplayTask displayTask;

    public PdfViewListener(PdfDisplayTask displayTask) {
        this.displayTask = displayTask;
    }

    @Override
    public void onOpened() {
        MainActivity.setLastAnswerTime(this.displayTask.pageTask.activity, System.currentTimeMillis());
        MainActivity.scheduleTimeout(this.displayTask.pageTask.activity, 120000);
    }

    @Override
    public void onDismissed() {
        MainActivity.hideKeyboard(this.displayTask.pageTask.activity);
    }
}
