/*
 * Runs on the handler's thread with a finished recording. It ignores the recording if the activity
 * is gone or the form is hidden. It resets dictation and shows a "heard nothing" hint when there
 * is no usable audio. Otherwise it passes the PCM and the listener's target field to the activity.
 */
package it.gemini.watch;

public class VoiceAudioHandler implements Runnable {
        public final VoiceListener listener;
        public final byte[] pcm;
        public final boolean usable;
        public VoiceAudioHandler(VoiceListener listener, byte[] pcm, boolean usable) { this.listener = listener; this.pcm = pcm; this.usable = usable; }
        @Override
        public void run() {
            // Returning before rendering means a recording that ends after the form is closed
            // changes nothing.
            if (CalendarioActivity.isDestroyed(listener.activity) || !CalendarioActivity.isFormVisible(listener.activity)) return;
            // Clearing the dictation target ends dictation. The re-render then shows the retry
            // hint.
            if (pcm == null || !usable) {
                CalendarioActivity.setDictationTarget(listener.activity, "");
                CalendarioActivity.setHint(listener.activity, Localizer.pickByLanguage("Non ho sentito niente: riprova", "I didn't hear anything: try again",
                        "No he oído nada: inténtalo de nuevo", "Je n'ai rien entendu : réessayez",
                        "Não ouvi nada: tente de novo", "Não ouvi nada: tente de novo",
                        "Не чух нищо: опитайте пак", "Hiçbir şey duymadım: tekrar deneyin",
                        "Ich habe nichts gehört: versuche es erneut"));
                CalendarioActivity.renderView(listener.activity);
                return;
            }
            // The view is not re-rendered here; the activity decides what to do with the audio.
            CalendarioActivity.onAudioReady(listener.activity, listener.target, pcm);
        }
    }
