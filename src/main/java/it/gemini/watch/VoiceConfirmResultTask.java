/*
 * Acts on the spoken confirmation command on the main thread. It either sends the pending item,
 * reports that it was cancelled, or asks the user to tap the button instead.
 */
package it.gemini.watch;

import android.view.View;

public class VoiceConfirmResultTask implements Runnable {
                public final TranscribeAudioTask task;
                public final String result;

            public VoiceConfirmResultTask(TranscribeAudioTask transcribeAudioTask, String result) { this.task = transcribeAudioTask; this.result = result; }
            @Override
            public void run() {
                VoiceConfirmListener voiceConfirmListener = task.task.listener;
                // These checks match ApplyPendingTask's. A result that arrives after the answer
                // changed, after the scroll view was hidden or after the button was tagged is
                // dropped.
                if (voiceConfirmListener.generation != MainActivity.getAnswerGeneration(voiceConfirmListener.activity) || MainActivity.getScroll(voiceConfirmListener.activity).getVisibility() != View.VISIBLE || voiceConfirmListener.button.getTag() != null) { return; }
                // "invia" clears the hint and binds the button with the stored data and text,
                // passing true to bindButton.
                if ("invia".equals(result)) {
                    MainActivity.showHint(voiceConfirmListener.activity, "", false);
                    MainActivity.bindButton(voiceConfirmListener.activity, voiceConfirmListener.button, voiceConfirmListener.data, true, voiceConfirmListener.text);
                } else if ("annulla".equals(result)) {
                    MainActivity.showHint(voiceConfirmListener.activity, Localizer.pickByLanguage("Non inviato: resta qui se cambi idea", "Not sent: it stays here if you change your mind", "No enviado: queda aquí si cambias de idea", "Non envoyé : il reste ici si vous changez d'avis", "Não enviado: fica aqui se mudar de ideias", "Não enviado: fica aqui se você mudar de ideia", "Не е изпратено: остава тук, ако размислите", "Gönderilmedi: fikrinizi değiştirirseniz burada kalıyor", "Nicht gesendet: es bleibt hier, falls du es dir anders überlegst"), false);
                    if (!MainActivity.getDebugLog(voiceConfirmListener.activity).getPrivacy()) { MainActivity.showNotice(voiceConfirmListener.activity, Localizer.pickByLanguage("Va bene, non lo invio.", "Okay, I won't send it.", "Vale, no lo envío.", "D'accord, je ne l'envoie pas.", "Está bem, não envio.", "Tudo bem, não vou enviar.", "Добре, няма да го изпратя.", "Tamam, göndermiyorum.", "Gut, ich sende es nicht."), true); }
                } else {
                    MainActivity.showHint(voiceConfirmListener.activity, Localizer.pickByLanguage("Non ho capito: tocca il pulsante per inviare", "I didn't understand: tap the button to send", "No te he entendido: toca el botón para enviar", "Je n'ai pas compris : touchez le bouton pour envoyer", "Não percebi: toque no botão para enviar", "Não entendi: toque no botão para enviar", "Не разбрах: докоснете бутона, за да изпратите", "Anlamadım: göndermek için düğmeye dokunun", "Ich habe nicht verstanden: tippe auf die Taste zum Senden"), false);
                }
            }
        }
