package it.gemini.watch;

/** Microphone listener: gauge, countdown, audio when speech has ended. */
public class RecordingListener implements VoiceRecorder.RecordListener {

    /** The host activity. */
    public final MainActivity activity;

    /**
     * Snapshot of the activity's listening generation. Posted updates whose number no longer
     * matches are dropped.
     */
    public final int generation;
    public final long maxMs;

    public RecordingListener(MainActivity activity, int generation, long maxMs) {
        this.activity = activity;
        this.generation = generation;
        this.maxMs = maxMs;
    }

    @Override
    public void onError(String error) {
        MainActivity.getDebugLog(activity).appendDiag("ERRORE microfono: " + error);
        // The chat is cancelled here, straight away, not in the posted UI task.
        if (MainActivity.isReady(activity)) MainActivity.getChat(activity).stopInput();
        MainActivity.getMainHandler(activity).post(new RecordingErrorUpdate(this, error));
    }

    @Override
    public void onLevel(float level, boolean speech, long silenceMs, long speechMs, boolean countdown) {
        // silenceMs is passed on as the countdown's remaining time. speech and speechMs are not
        // forwarded.
        MainActivity.getMainHandler(activity).post(new RecordingProgressUpdate(this, level, countdown, silenceMs));
    }

    @Override
    public void onFinished(byte[] audio, boolean limitReached) {
        // The length check happens in RecordingFinishedUpdate. limitReached is not passed on.
        MainActivity.getMainHandler(activity).post(new RecordingFinishedUpdate(this, audio));
    }
}
