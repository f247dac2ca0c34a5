/*
 * Background fetch of a single PDF page from the Gateway's "pdf" endpoint. It decodes the Base64
 * "foto" field into a Bitmap and reads the total page count and the page actually returned.
 * Whatever happens, it posts a PdfDisplayTask to the main handler with the bitmap (which may be
 * null), the error text, the shown page and the page count.
 */
package it.gemini.watch;

import android.graphics.BitmapFactory;
import android.util.Base64;

/** Loads one PDF page from the Gateway as an image. */
public class PdfPageTask implements Runnable {

    /** The host activity. */
    public final MainActivity activity;

    public final int page;
    public final String fileId;
    public final int width;
    public final android.widget.Button button;
    public final CharSequence label;
    public final org.json.JSONObject message;
    public final String text;

    public PdfPageTask(MainActivity activity, int page, String docId, int width, android.widget.Button button, CharSequence label, org.json.JSONObject object, String extra) {
        this.activity = activity;
        this.page = page;
        this.fileId = docId;
        this.width = width;
        this.button = button;
        this.label = label;
        this.message = object;
        this.text = extra;
    }

    @Override
    public void run() {
        android.graphics.Bitmap bitmap = null;
        int pages = 1;
        int shown = page;
        String error = null;
        try {
            // The requested width is twice the given width, capped at 1400. For example, 300 asks
            // for 600, while 800 asks for 1400 rather than 1600. The call may wait up to 45 s.
            org.json.JSONObject j = GatewayClient.sendChecked("pdf",
                new org.json.JSONObject().put("id", fileId).put("pagina", page)
                .put("w", Math.min(1400, width * 2)),
                    45000L);
            if (!j.optBoolean("ok"))
                throw new Exception(j.optString("errore",
                    Localizer.pickByLanguage("PDF non disponibile (aggiorna Gateway)", "PDF not available (update Gateway)", "PDF no disponible (actualiza Gateway)", "PDF non disponible (mettez Gateway à jour)", "PDF não disponível (atualize o Gateway)", "PDF não disponível (atualize o Gateway)", "PDF не е наличен (обновете Gateway)", "PDF yok (Gateway'i güncelleyin)", "PDF nicht verfügbar (Gateway aktualisieren)")));
            byte[] bytes = Base64.decode(j.optString("foto"), Base64.DEFAULT);
            // decodeByteArray returns null for bytes it cannot decode. That case is checked only
            // after the log line, so the log still records the size that was received.
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // At least one page is reported, even if the Gateway sends 0 or a negative count. The
            // page shown can differ from the one requested, and it defaults to the requested page
            // when the field is absent.
            pages = Math.max(1, j.optInt("pagine", 1));
            shown = j.optInt("pagina", page);
            // Pages are zero-based here, so page 0 is logged as "pagina 1".
            MainActivity.getDebugLog(activity).appendDiag("PDF: pagina " + (shown + 1) + " di " + pages + ", " + bytes.length / 1024 + " KB dal Gateway");
            if (bitmap == null)
                throw new Exception(Localizer.pickByLanguage("PDF non leggibile", "PDF can't be read", "PDF ilegible", "PDF illisible", "PDF ilegível", "PDF ilegível", "PDF не може да се прочете", "PDF okunamıyor", "PDF nicht lesbar"));
        } catch (Exception e) {
            // If the only failure was an unreadable image, pages and shown already hold the
            // Gateway's values. If the failure came earlier, they keep 1 and the requested page.
            error = e.getMessage();
            MainActivity.getDebugLog(activity).appendDiag("PDF: ERRORE " + error);
        }
        MainActivity.getMainHandler(activity).post(new PdfDisplayTask(this, bitmap, error, shown, pages));
    }
}
