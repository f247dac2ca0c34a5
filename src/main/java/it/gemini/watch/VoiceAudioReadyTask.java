/*
 * Handles the end of a voice-confirmation recording on the main thread. It returns if the answer
 * generation changed or voice is disabled, and marks voice as no longer active. Too little audio
 * gets a localized "didn't hear" hint. Otherwise it shows a waiting hint and starts
 * TranscribeAudioTask on a new thread.
 */
package it.gemini.watch;

public class VoiceAudioReadyTask implements Runnable {
            public final byte[] audio;
            public final VoiceConfirmListener listener;

        public VoiceAudioReadyTask(VoiceConfirmListener voiceConfirmListener, byte[] audio) { this.listener = voiceConfirmListener; this.audio = audio; }
        @Override
        public void run() {
            if (listener.generation != MainActivity.getAnswerGeneration(listener.activity) || !MainActivity.isVoiceEnabled(listener.activity)) { return; }
            MainActivity.setVoiceActive(listener.activity, false);
            byte[] recorded = audio;
            // No audio, or fewer than 8044 bytes, counts as nothing heard; the button stays the
            // way to send.
            if (recorded == null || recorded.length < 8044) {
                MainActivity.getDebugLog(listener.activity).appendDiag("Conferma a voce: niente sentito, resta il pulsante");
                MainActivity.showHint(listener.activity, Localizer.pickByLanguage("Non ho sentito: tocca il pulsante per inviare", "I didn't hear you: tap the button to send", "No te he oído: toca el botón para enviar", "Je ne vous ai pas entendu : touchez le bouton pour envoyer", "Não o ouvi: toque no botão para enviar", "Não ouvi você: toque no botão para enviar", "Не ви чух: докоснете бутона, за да изпратите", "Sizi duyamadım: göndermek için düğmeye dokunun", "Ich habe dich nicht gehört: tippe auf die Taste zum Senden"), false);
                return;
            }
            MainActivity.showHint(listener.activity, Localizer.pickByLanguage("…", "…", "…", "…", "…", "…", "…", "…", "…"), false);
            // The API call runs on a fresh thread, so the main thread is not blocked; its result
            // comes back through the main handler.
            new Thread(new TranscribeAudioTask(this)).start();
        }
    }
