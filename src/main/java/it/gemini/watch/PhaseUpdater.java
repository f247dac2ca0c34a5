/*
 * Turns gateway status strings from a voice send into progress text on a VoiceNoteView, picking
 * each message for the current language through Localizer.pickByLanguage. For net it sets a phase
 * and a note about the slower internet route. For uploaded it only changes the phase. For received
 * it logs a diagnostic, sets phase and note, and highlights the view. Any other status is ignored.
 */
package it.gemini.watch;

public class PhaseUpdater implements GatewayClient.StatusListener {
    public final VoiceSendTask sendTask;
    public final VoiceNoteView phaseView;

    public PhaseUpdater(VoiceSendTask sendTask, VoiceNoteView phaseView) {
        this.sendTask = sendTask;
        this.phaseView = phaseView;
    }

    @Override
    public void onStatus(String status) {
        // With no view to update the listener does nothing at all, not even the diagnostic log
        // entry for received.
        if (this.phaseView == null) {
            return;
        }
        if ("net".equals(status)) {
            // pickByLanguage takes its arguments by position, so every call here lists the same
            // nine translations in the same language order.
            this.phaseView.setPhase(Localizer.pickByLanguage("Via internet…", "Via the internet…", "Por internet…", "Par Internet…", "Pela internet…", "Pela internet…", "През интернет…", "İnternet üzerinden…", "Über das Internet…"));
            this.phaseView.setNote(Localizer.pickByLanguage("Senza Bluetooth: qualche secondo in più", "No Bluetooth: a few seconds more", "Sin Bluetooth: unos segundos más", "Pas de Bluetooth : encore quelques secondes", "Sem Bluetooth: mais alguns segundos", "Sem Bluetooth: mais alguns segundos", "Няма Bluetooth: още няколко секунди", "Bluetooth yok: birkaç saniye daha", "Kein Bluetooth: ein paar Sekunden mehr"));
            return;
        }
        // uploaded sets no note, so any note from an earlier status stays visible.
        if ("uploaded".equals(status)) {
            this.phaseView.setPhase(Localizer.pickByLanguage("Attendo il telefono…", "Waiting for the phone…", "Esperando el teléfono…", "En attente du téléphone…", "À espera do telemóvel…", "Aguardando o celular…", "Чакам телефона…", "Telefon bekleniyor…", "Warte auf das Telefon…"));
            return;
        }
        if ("received".equals(status)) {
            MainActivity.getDebugLog(this.sendTask.callback.activity).appendDiag("Vocale: Gateway l'ha ricevuto via internet");
            this.phaseView.setPhase(Localizer.pickByLanguage("Arrivato al telefono", "Reached the phone", "Llegó al teléfono", "Téléphone atteint", "Telemóvel alcançado", "Celular alcançado", "Телефонът е достигнат", "Telefona ulaşıldı", "Telefon erreicht"));
            this.phaseView.setNote(Localizer.pickByLanguage("Tutto a posto: ancora qualche secondo", "All good: a few more seconds", "Todo bien: unos segundos más", "Tout va bien : encore quelques secondes", "Tudo bem: mais alguns segundos", "Tudo certo: mais alguns segundos", "Всичко е наред: още няколко секунди", "Her şey yolunda: birkaç saniye daha", "Alles gut: noch ein paar Sekunden"));
            this.phaseView.highlight();
        }
    }
}
