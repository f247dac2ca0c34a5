/*
 * UI-thread step posted by RecordingListener.onError. Unless listening has moved on, it resets the
 * status indicator, clears images and shows the microphone error.
 */
package it.gemini.watch;

/** UI part: show the microphone error. */
public class RecordingErrorUpdate implements Runnable {

    public final RecordingListener listener;
    public final String message;

    public RecordingErrorUpdate(RecordingListener listener, String message) {
        this.listener = listener;
        this.message = message;
    }

    @Override
    public void run() {
        // A changed listen generation means a newer recording owns the screen, so this stale error
        // is dropped.
        if (listener.generation != MainActivity.getListenGeneration(listener.activity)) return;
        MainActivity.getStatusIndicator(listener.activity).setState(0, "");
        MainActivity.clearImages(listener.activity);
        MainActivity.showError(listener.activity, message);
    }
}
