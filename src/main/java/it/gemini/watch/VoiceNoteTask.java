/*
 * Background retrieval of a received voice message, by one of three routes chosen from the
 * message's "src" and "id". The routes are a WhatsApp note already stored on the watch, a Telegram
 * note downloaded through TgWatch, or audio fetched as Base64 from the Gateway and written to a
 * fixed cache file. The resulting file, or an error message, is posted to the main handler in a
 * VoiceNoteDone.
 */
package it.gemini.watch;

import android.util.Base64;

import java.io.File;

/** Fetches a received voice message off the UI thread. */
public class VoiceNoteTask implements Runnable {

    /** The host activity. */
    public final MainActivity activity;

    public final org.json.JSONObject object;
    public final android.widget.Button button;
    public final CharSequence text;

    public VoiceNoteTask(MainActivity activity, org.json.JSONObject object, android.widget.Button button, CharSequence text) {
        this.activity = activity;
        this.object = object;
        this.button = button;
        this.text = text;
    }

    @Override
    public void run() {
        // This is the target for the Gateway route, and each Gateway fetch overwrites this same
        // cache file. The other two routes replace the reference instead.
        File file = new File(activity.getCacheDir(), "vocale_ricevuto.ogg");
        String error = null;
        try {
            if ("wa".equals(object.optString("src"))) {
                File local = new File(object.optString("file"));
                // For "wa" the file path comes from the message itself. A missing file fails with
                // a localized no-longer-available error, so only an existing file is marked as
                // listened.
                if (!local.exists()) throw new Exception(Localizer.pickByLanguage("vocale non più disponibile", "voice message no longer available", "audio ya no disponible", "message vocal plus disponible", "mensagem de voz já não disponível", "áudio não está mais disponível", "гласовото съобщение вече не е налично", "sesli mesaj artık yok", "Sprachnachricht nicht mehr verfügbar"));
                file = local;
                WaWatch.markVoiceListened(object.optString("id"));
            } else if (object.optString("id").startsWith("tg|")
                    && ("tg".equals(object.optString("src")) || TgWatch.isReady())) {
                // This route is taken for ids starting with "tg|" when the source is "tg" or
                // TgWatch is ready. Otherwise such ids go to the Gateway.
                file = TgWatch.downloadVoiceFile(object.optString("id"));
                MainActivity.getDebugLog(activity).appendDiag("Vocale Telegram da " + object.optString("nome") + ": " + file.length() / 1024 + " KB dall'orologio");
            } else {
                // The Gateway call waits up to 30 s. The decoded "audio" field is written to the
                // file in full, and the stream is closed even if the write fails.
                byte[] audio = Base64.decode(GatewayClient.sendChecked("vocale_audio",
                    new org.json.JSONObject().put("id", object.optString("id")), 30000L).optString("audio"), Base64.DEFAULT);
                java.io.FileOutputStream out = new java.io.FileOutputStream(file);
                try { out.write(audio); } finally { out.close(); }
                String id = object.optString("id");
                // The log names the sender by id prefix: "mio|" means sent by the user, "tg|"
                // means Telegram, and anything else is labelled WhatsApp.
                MainActivity.getDebugLog(activity).appendDiag("Vocale ricevuto da " + object.optString("nome") + ": " + audio.length / 1024 + " KB dal Gateway (" + VoiceMessageView.describeFile(file) + ", " + (id.startsWith("mio|") ? "mandato da te" : id.startsWith("tg|") ? "Telegram" : "WhatsApp") + ")");
            }
        } catch (Exception e) {
            // Exceptions without a message fall back to toString, so VoiceNoteDone always gets a
            // non-null error text on failure.
            error = e.getMessage() != null ? e.getMessage() : e.toString();
            MainActivity.getDebugLog(activity).appendDiag("Vocale ricevuto: ERRORE " + error);
        }
        // On failure, file may still point at the cache path or at the chosen source.
        // VoiceNoteDone does not use the file when error is set.
        MainActivity.getMainHandler(activity).post(new VoiceNoteDone(this, error, file));
    }
}
