/*
 * Shows a recording error on the handler's thread by clearing the dictation target and setting the
 * error as the hint.
 */
package it.gemini.watch;

public class VoiceErrorHandler implements Runnable {
        public final VoiceListener listener;
        public final String error;
        public VoiceErrorHandler(VoiceListener listener, String error) { this.listener = listener; this.error = error; }
        @Override
        public void run() {
            // The target and hint are updated even when the activity is destroyed or the form
            // hidden; only the re-render is guarded.
            CalendarioActivity.setDictationTarget(listener.activity, "");
            CalendarioActivity.setHint(listener.activity, Localizer.getText("error", error));
            if (!CalendarioActivity.isDestroyed(listener.activity) && CalendarioActivity.isFormVisible(listener.activity)) CalendarioActivity.renderView(listener.activity);
        }
    }
