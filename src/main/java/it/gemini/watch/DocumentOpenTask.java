/*
 * Background half of opening a document. It asks the Gateway's "documento" endpoint to read the
 * document by id and type, waiting up to 45 s, then posts a DocumentOpenDone to the main handler
 * with the response and any error message. A reply whose "ok" is false becomes an exception
 * carrying the Gateway's "errore" text, or a localized hint to update the Gateway.
 */
package it.gemini.watch;

/** Fetch the document through the Gateway. */
public class DocumentOpenTask implements Runnable {

    /** The host activity. */
    public final MainActivity activity;

    public final String docId;
    public final String docType;
    public final android.widget.Button button;
    public final CharSequence text;
    public final org.json.JSONObject message;
    public final String source;

    public DocumentOpenTask(MainActivity activity, String docId, String docType, android.widget.Button button, CharSequence text, org.json.JSONObject message, String source) {
        this.activity = activity;
        this.docId = docId;
        this.docType = docType;
        this.button = button;
        this.text = text;
        this.message = message;
        this.source = source;
    }

    @Override
    public void run() {
        String error = null;
        org.json.JSONObject response = null;
        try {
            response = GatewayClient.sendChecked("documento",
                    new org.json.JSONObject().put("id", docId).put("tipo", docType).put("azione", "leggi"),
                    45000L);
            // When this throws, response is already set but error is set as well. DocumentOpenDone
            // checks error first, so the error is what gets shown.
            if (!response.optBoolean("ok"))
                throw new Exception(response.optString("errore",
                    Localizer.pickByLanguage("documento non disponibile (aggiorna Gateway)", "document not available (update Gateway)", "documento no disponible (actualiza Gateway)", "document non disponible (mettez Gateway à jour)", "documento não disponível (atualize o Gateway)", "documento não disponível (atualize o Gateway)", "документът не е наличен (обновете Gateway)", "belge yok (Gateway'i güncelleyin)", "Dokument nicht verfügbar (Gateway aktualisieren)")));
            MainActivity.getDebugLog(activity).appendDiag("Documento " + docType + " aperto dal Gateway");
        } catch (Exception e) {
            // If the exception has no message, error stays null. With the response also null,
            // DocumentOpenDone then falls back to its generic not-available text.
            error = e.getMessage();
            MainActivity.getDebugLog(activity).appendDiag("Documento: ERRORE " + error);
        }
        MainActivity.getMainHandler(activity).post(new DocumentOpenDone(this, error, response));
    }
}
