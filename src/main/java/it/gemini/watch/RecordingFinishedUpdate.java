/*
 * UI-thread handling of a finished recording from RecordingListener. Stale generations are
 * ignored. A recording shorter than the minimum ends input and reports that nothing was heard, and
 * a longer one is passed on for processing.
 */
package it.gemini.watch;

/** UI part: send the audio if long enough, otherwise the error. */
public class RecordingFinishedUpdate implements Runnable {

    public final RecordingListener listener;
    public final byte[] audio;

    public RecordingFinishedUpdate(RecordingListener listener, byte[] audio) {
        this.listener = listener;
        this.audio = audio;
    }

    @Override
    public void run() {
        if (listener.generation != MainActivity.getListenGeneration(listener.activity)) return;
        int minimumLength = 16044; // shortest recording worth sending, in bytes
        // A null buffer counts as too short. A buffer of 16043 bytes is rejected, and one of 16044
        // bytes is sent.
        if (audio == null || audio.length < minimumLength) {
            // Input is stopped only when the activity is ready, because the chat is fetched only
            // in that case.
            if (MainActivity.isReady(listener.activity)) MainActivity.getChat(listener.activity).stopInput();
            MainActivity.getStatusIndicator(listener.activity).setState(0, "");
            MainActivity.clearImages(listener.activity);
            MainActivity.showError(listener.activity, Localizer.getText("heardNothing"));
            return;
        }
        MainActivity.showTime(listener.activity, 40L);
        if (MainActivity.isReady(listener.activity) && !MainActivity.isInteractive(listener.activity)) MainActivity.handleImageBytes(listener.activity, audio);
        else MainActivity.handleSpeechBytes(listener.activity, audio, null);
    }
}
