/*
 * Loads one full-size photo for a message id and hands the result to the main thread. It tries
 * four sources in turn: a local file path from Waponte for ids starting with "wa|" while WaWatch
 * is connected, then a cached "jpg" from MediaCacheSync, then TgWatch for ids starting with
 * "tgf|", and finally a Gateway "foto" request. Every outcome, success or failure, ends in one
 * PhotoDisplayTask posted to the main handler, which restores the button and shows either the
 * image or the error. A Gateway photo that decodes is saved to the cache, so reopening the same id
 * is served by the second source.
 */
package it.gemini.watch;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.Button;

import it.gemini.waponte.Waponte;

import java.io.File;

import org.json.JSONObject;

public class FullPhotoLoadTask implements Runnable {
    public final MainActivity activity;
    public final String id;
    /**
     * Target width and height. The downsampling loop and the Gateway request both work from twice
     * these values, not from the values themselves.
     */
    public final int width;
    public final int height;
    /**
     * Button and its label, read back by PhotoDisplayTask, which resets the button to this
     * placeholder text once loading has finished.
     */
    public final Button button;
    public final CharSequence placeholder;

    public FullPhotoLoadTask(MainActivity activity, String id, int width, int height, Button button, CharSequence placeholder) {
        this.activity = activity;
        this.id = id;
        this.width = width;
        this.height = height;
        this.button = button;
        this.placeholder = placeholder;
    }

    @Override
    public void run() {
        Bitmap bitmap = null;
        String error = null;
        try {
            // An empty path means "no local file". Waponte failures are swallowed below so that
            // the next source is tried instead.
            String path = "";
            if (this.id.startsWith("wa|") && WaWatch.isConnected()) {
                try {
                    // Strips the three-character "wa|" prefix. The TgWatch branch instead passes
                    // the whole id with its prefix.
                    path = Waponte.fileFoto(this.id.substring(3));
                } catch (Throwable th) {
                }
            }
            if (path.length() > 0) {
                // prima prova le dimensioni, poi decodifica scalata alla bolla
                BitmapFactory.Options opzioni = new BitmapFactory.Options();
                // A bounds-only decode fills outWidth and outHeight without allocating pixels, so
                // the size is known before the real decode.
                opzioni.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, opzioni);
                int fattore = 1;
                // Doubles the factor while the halved image would still be at least twice the
                // target on both sides. Example: a 4000x3000 file with width 200 and height 150
                // gives a 400x300 target, so the factor goes 1, 2, 4, 8 and stops because 4000/16
                // is 250. The decode is then 500x375.
                while (opzioni.outWidth / (fattore * 2) >= this.width * 2 && opzioni.outHeight / (fattore * 2) >= this.height * 2) {
                    fattore *= 2;
                }
                BitmapFactory.Options caricato = new BitmapFactory.Options();
                caricato.inSampleSize = fattore;
                bitmap = BitmapFactory.decodeFile(path, caricato);
                MainActivity.getDebugLog(this.activity).appendDiag("Foto: dall'orologio (WhatsApp sull'orologio)");
            } else if (MediaCacheSync.cachedFile(this.activity, this.id, "jpg") != null) {
                // cachedFile is called a second time here to get the same file that was found in
                // the test above.
                File cached = MediaCacheSync.cachedFile(this.activity, this.id, "jpg");
                bitmap = BitmapFactory.decodeFile(cached.getPath());
                MainActivity.getDebugLog(this.activity).appendDiag("Foto: dall'orologio (preferiti), " + (cached.length() / 1024) + " KB");
            } else if (this.id.startsWith("tgf|") && TgWatch.isReady()) {
                byte[] data = TgWatch.downloadPhoto(this.id);
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                MainActivity.getDebugLog(this.activity).appendDiag("Foto: dall'orologio (Telegram sull'orologio), " + (data.length / 1024) + " KB");
            } else {
                // Ultima via: il Gateway invia la foto ridimensionata alla bolla.
                JSONObject risposta = GatewayClient.sendChecked("foto", new JSONObject().put("id", this.id).put("w", this.width * 2).put("h", this.height * 2).put("fmt", "jpg"), 30000);
                if (risposta.optBoolean("ok")) {
                    String s = risposta.optString("foto");
                    byte[] data = Base64.decode(s, Base64.DEFAULT);
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    MainActivity.getDebugLog(this.activity).appendDiag("Foto: " + risposta.optInt("w") + "x" + risposta.optInt("h") + ", " + (data.length / 1024) + " KB dal Gateway");
                    // cosi' riaprendo la stessa foto si riusa la copia locale, senza chiederla di nuovo al Gateway
                    if (bitmap != null) {
                        // Data is cached only when it decoded, so bytes that can't be read are
                        // never reused on the next open.
                        MediaCacheSync.saveBytes(this.activity, this.id, "jpg", data);
                    }
                } else {
                    throw new Exception(risposta.optString("errore", Localizer.pickByLanguage("foto non disponibile", "photo not available", "foto no disponible", "photo non disponible", "foto não disponível", "foto não disponível", "снимката не е налична", "fotoğraf yok", "Foto nicht verfügbar")));
                }
            }
            // Any branch can yield a null bitmap from an undecodable file or bytes. Turning that
            // into an exception sends every failure through the single catch below.
            if (bitmap == null) {
                throw new Exception(Localizer.pickByLanguage("foto non leggibile", "photo can't be read", "foto ilegible", "photo illisible", "foto ilegível", "foto ilegível", "снимката не може да се прочете", "fotoğraf okunamıyor", "Foto nicht lesbar"));
            }
        } catch (Exception e) {
            // The message may be null. PhotoDisplayTask then falls back to its own "not available"
            // text.
            error = e.getMessage();
            MainActivity.getDebugLog(this.activity).appendDiag("Foto: ERRORE " + error);
        }
        // Always reached, so the button is restored even after an error.
        MainActivity.getMainHandler(this.activity).post(new PhotoDisplayTask(this, bitmap, error));
    }
}
