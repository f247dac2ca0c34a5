/*
 * Reacts to ZoomImageView events on a full photo. Opening records the current time as the last
 * answer time and restarts the 120000 ms timeout, and dismissal hides the keyboard.
 */
package it.gemini.watch;

public class PhotoViewListener implements ZoomImageView.ZoomImageListener {
    public final PhotoDisplayTask displayTask;

    public PhotoViewListener(PhotoDisplayTask displayTask) {
        this.displayTask = displayTask;
    }

    @Override
    public void onOpened() {
        MainActivity.setLastAnswerTime(this.displayTask.loadTask.activity, System.currentTimeMillis());
        MainActivity.scheduleTimeout(this.displayTask.loadTask.activity, 120000);
    }

    @Override
    public void onDismissed() {
        MainActivity.hideKeyboard(this.displayTask.loadTask.activity);
    }
}
