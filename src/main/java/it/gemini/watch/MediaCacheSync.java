package it.gemini.watch;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Copia locale delle foto dei contatti preferiti: un lavoro in sottofondo ("media-preferiti") le chiede al Gateway
 *  quando l'utente non lo sta usando, così si aprono dall'orologio senza attendere. */
public abstract class MediaCacheSync {

    /** Ora dell'ultima richiesta al Gateway fatta dall'utente (quelle con "sfondo" non contano). */
    public static volatile long lastActivity = 0;
    static Thread worker;

    /** Avvia il lavoro in sottofondo, se non è già in corso. */
    public static synchronized void ensureWorker(Context ctx) {
        if (worker != null && worker.isAlive()) return;
        final Context app = ctx.getApplicationContext();
        worker = new Thread(new Runnable() {
            public void run() { syncFavorites(app); }
        }, "media-preferiti");
        worker.start();
    }

    static boolean userIdle() throws InterruptedException {
        for (int i = 0; i < 12 && System.currentTimeMillis() - lastActivity < 20000; i++) Thread.sleep(5000);
        return System.currentTimeMillis() - lastActivity >= 20000;
    }

    /** Foto recenti delle chat dei preferiti (campo "fid" di wa_leggi) non ancora in copia locale. */
    static void syncFavorites(Context app) {
        try {
            JSONArray pref = new JSONObject(new Prefs(app).getRapidi()).optJSONArray("preferiti");
            if (pref == null || pref.length() == 0 || !GatewayClient.isAvailable() || !userIdle()) return;
            Set<String> names = new HashSet<String>();
            for (int i = 0; i < pref.length(); i++) names.add(pref.optJSONObject(i).optString("nome"));
            JSONArray chats = GatewayClient.sendChecked("wa_leggi", new JSONObject().put("chi", "").put("sfondo", true), 30000).optJSONArray("chat");
            int side = app.getResources().getDisplayMetrics().widthPixels * 2;
            for (int i = 0; chats != null && i < chats.length(); i++) {
                JSONObject chat = chats.optJSONObject(i);
                if (chat == null || !names.contains(chat.optString("chi").replace(" · Telegram", ""))) continue;
                JSONArray fid = chat.optJSONArray("fid");
                for (int k = 0; fid != null && k < fid.length(); k++) {
                    String id = fid.optString(k);
                    if (id.length() == 0 || cachedFile(app, id, "jpg") != null) continue;
                    if (!userIdle()) return;
                    JSONObject r = GatewayClient.sendChecked("foto", new JSONObject().put("id", id).put("w", side).put("h", side).put("fmt", "jpg").put("sfondo", true), 30000);
                    saveBytes(app, id, "jpg", Base64.decode(r.optString("foto"), Base64.DEFAULT));
                }
            }
        } catch (Throwable ignored) {
            // niente rete o Gateway occupato: si riprova al prossimo avviso
        }
    }

    static File file(Context ctx, String id, String ext) {
        // The ids hold '|' and other characters, so the name is the id in URL-safe Base64.
        return new File(new File(ctx.getCacheDir(), "preferiti"),
                Base64.encodeToString(id.getBytes(java.nio.charset.StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + "." + ext);
    }

    /** La copia locale, o null se non c'è. */
    public static File cachedFile(Context ctx, String id, String ext) {
        File f = file(ctx, id, ext);
        return f.length() > 0 ? f : null;
    }

    public static void saveBytes(Context ctx, String id, String ext, byte[] data) throws java.io.IOException {
        File f = file(ctx, id, ext), tmp = new File(f.getPath() + ".tmp");
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(tmp);
        try { out.write(data); } finally { out.close(); }
        if (!tmp.renameTo(f)) throw new java.io.IOException("copia locale non salvata");
    }

    /** Copia (non sposta: chi chiama usa ancora il file) src nella copia locale. */
    public static void importFile(Context ctx, String id, String ext, File src) throws java.io.IOException {
        File f = file(ctx, id, ext);
        f.getParentFile().mkdirs();
        Files.copy(src.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
