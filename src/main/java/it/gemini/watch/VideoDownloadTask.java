package it.gemini.watch;

import android.util.Base64;
import android.widget.Button;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONObject;

/**
 * Task per i video della chat: usa la copia in cache locale se c'e', altrimenti
 * scarica l'MP4 a pezzi dal Gateway; alla fine passa il file (o l'errore) al
 * thread principale.
 */
public class VideoDownloadTask implements Runnable {
    public final MainActivity activity;
    public final String fileId;
    public final Button button;
    public final CharSequence label;

    public VideoDownloadTask(MainActivity activity, String fileId, Button button, CharSequence label) {
        this.activity = activity;
        this.fileId = fileId;
        this.button = button;
        this.label = label;
    }

    @Override
    public void run() {
        // The name is unique per run (nanoTime in hex), so two videos downloading at once never
        // share a work file. This file goes to VideoOpenTask even when an error is set.
        File tempFile = new File(activity.getCacheDir(), "video_dl_" + Long.toHexString(System.nanoTime()) + ".mp4");
        String error = null;
        long startedAt = System.currentTimeMillis();
        File cached = MediaCacheSync.cachedFile(activity, fileId, "mp4");
        if (cached != null) {
            try {
                // Copia di lavoro dalla cache locale, senza riscaricare i pezzi.
                FileInputStream in = new FileInputStream(cached);
                FileOutputStream out;
                try {
                    out = new FileOutputStream(tempFile);
                } catch (Exception openError) {
                    in.close();
                    throw openError;
                }
                try {
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
                } finally {
                    in.close();
                    out.close();
                }
                MainActivity.getDebugLog(activity).appendDiag("Video della chat: dall'orologio (preferiti), " + (cached.length() / 1024) + " KB");
            } catch (Exception copyError) {
                // Copia locale illeggibile: ripiego sul download normale qui sotto.
                cached = null;
            }
        }
        // Runs when there is no cached copy, or when copying it failed and cached was reset to
        // null.
        if (cached == null) try {
            // Timeout del primo pezzo e dei successivi.
            long millisPerChunkBase = 180000;
            long millisPerChunkIncrement = 30000;
            FileOutputStream output = new FileOutputStream(tempFile);
            long totalBytes = 0;
            int chunkIndex = 0;
            try {
                while (true) {
                    // The first chunk is always requested. Later chunks stop with an error once
                    // the button is no longer attached (the chat was closed); the partial file is
                    // left as it is.
                    if (chunkIndex > 0 && !button.isAttachedToWindow()) {
                        throw new Exception(Localizer.pickByLanguage("interrotto (chat chiusa)", "stopped (chat closed)", "interrumpido (chat cerrado)", "interrompu (discussion fermée)", "interrompido (conversa fechada)", "interrompido (conversa fechada)", "прекъснато (чатът е затворен)", "durduruldu (sohbet kapandı)", "abgebrochen (Chat geschlossen)"));
                    }
                    // The first request waits up to 180 s and each later one 30 s. The Gateway is
                    // asked for 360 p in pieces of 49152 bytes, selected by "pezzo".
                    JSONObject reply = GatewayClient.sendChecked("video", new JSONObject().put("id", fileId).put("h", 360).put("pezzo", chunkIndex).put("dim", 49152), chunkIndex == 0 ? millisPerChunkBase : millisPerChunkIncrement);
                    byte[] chunk = Base64.decode(reply.optString("video"), Base64.DEFAULT);
                    output.write(chunk);
                    totalBytes += chunk.length;
                    chunkIndex++;
                    // "tot" = dimensione totale del video in byte.
                    int totalFromPhone = reply.has("tot") ? reply.optInt("tot") : 0;
                    // The loop stops on a missing "tot" (then treated as 0), an empty chunk, or
                    // reaching "tot"; after 400 chunks it stops with an error. Example: tot 100000
                    // with 49152-byte chunks ends after 3 chunks.
                    if (!reply.has("tot") || chunk.length == 0 || totalBytes >= totalFromPhone) break;
                    if (chunkIndex > 400) throw new Exception("video incompleto (" + totalBytes + " / " + totalFromPhone + " byte)");
                    // Example: 49152 of 100000 bytes gives 49 %. Math.max keeps a zero total from
                    // dividing by zero.
                    final int percent = (int) (totalBytes * 100 / Math.max(1, totalFromPhone));
                    MainActivity.getMainHandler(activity).post(new ProgressTask(this, percent));
                }
            } finally {
                output.close();
            }
            MainActivity.getDebugLog(activity).appendDiag("Video della chat: " + (totalBytes / 1024) + " KB in " + ((System.currentTimeMillis() - startedAt) / 1000) + " s" + (chunkIndex > 1 ? " (" + chunkIndex + " pezzi)" : ""));
            // Il video scaricato entra nella cache locale (come la foto), cosi'
            // non va riscaricato.
            MediaCacheSync.importFile(activity, fileId, "mp4", tempFile);
        } catch (Exception downloadError) {
            error = downloadError.getMessage() != null ? downloadError.getMessage() : downloadError.toString();
            MainActivity.getDebugLog(activity).appendDiag("Video della chat: ERRORE " + error);
        }
        // A null error tells VideoOpenTask that tempFile is complete.
        final String finalError = error;
        final File finalFile = tempFile;
        MainActivity.getMainHandler(activity).post(new VideoOpenTask(this, finalError, finalFile));
    }
}
