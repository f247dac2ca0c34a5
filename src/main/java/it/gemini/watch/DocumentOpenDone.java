/*
 * UI-thread completion of DocumentOpenTask. It clears the button's busy tag and restores the label
 * saved in the task. It then passes the Gateway response to sendMessage with the task's document
 * id, type, message and source, or shows an error instead.
 */
package it.gemini.watch;

/** UI part: restores the button, then hands the document on or shows the error. */
public class DocumentOpenDone implements Runnable {

    public final DocumentOpenTask task;
    public final String error;
    public final org.json.JSONObject response;

    public DocumentOpenDone(DocumentOpenTask task, String error, org.json.JSONObject response) {
        this.task = task;
        this.error = error;
        this.response = response;
    }

    @Override
    public void run() {
        task.button.setTag(null);
        task.button.setText(task.text);
        // The response is used only when no error was recorded. An error always wins, even when a
        // response is also present.
        if (error == null && response != null) {
            MainActivity.sendMessage(task.activity, response, task.docId, task.docType, task.message, task.source, 0);
        } else {
            // When there is no error text, a localized "document not available" message is shown
            // instead.
            MainActivity.showError(task.activity, error == null
                ? Localizer.pickByLanguage("Documento non disponibile", "Document not available", "Documento no disponible", "Document non disponible", "Documento não disponível", "Documento não disponível", "Документът не е наличен", "Belge yok", "Dokument nicht verfügbar")
                : error);
        }
    }
}
