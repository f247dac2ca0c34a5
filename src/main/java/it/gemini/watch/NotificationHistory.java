/*
 * Keeps a list of recent notification records as a JSON array in cronologia.json, newest first.
 * Local writes go through insertRecord, clearHistory and deleteEntry, and mergeRemoteHistory folds
 * in rows fetched by syncHistory on a background thread. Each path rereads the list through
 * loadHistory, which drops rows older than 72 hours and ignored rows, folds each chat into one row
 * and keeps at most 50. It then writes the result with saveHistory. The synchronized methods share
 * the class lock, and loadHistory takes that same lock again. syncHistory instead coordinates
 * through the syncing and pendingCallback fields.
 */
package it.gemini.watch;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Cronologia delle notifiche recenti (ultime 72 ore, al massimo 50
// voci), salvata in cronologia.json: app, titolo e testo troncati.
public abstract class NotificationHistory {
    /**
     * Set just before the sync thread starts and reset in its finally block, so a second
     * syncHistory call made while a fetch runs does not start another one.
     */
    public static volatile boolean syncing = false;
    /**
     * A callback left by a syncHistory call made during a running sync; only the last one left is
     * kept. It is posted only if the running sync adds rows, and it is cleared either way.
     */
    public static volatile Runnable pendingCallback = null;

    /**
     * Each shorter overload fills its missing trailing arguments with empty strings (false for
     * rispondi) and calls the next one, ending in insertRecord with an empty photo and the current
     * time.
     */
    public static void addRecord(Context ctx, String tipo, String app,
            String titolo, String testo, String chi) {
        addRecord(ctx, tipo, app, titolo, testo, chi, "", false);
    }

    public static void addRecord(Context ctx, String tipo, String app,
            String titolo, String testo, String chi, String key, boolean rispondi) {
        addRecord(ctx, tipo, app, titolo, testo, chi, key, rispondi, "");
    }

    public static void addRecord(Context ctx, String tipo, String app,
            String titolo, String testo, String chi, String key, boolean rispondi, String pkg) {
        addRecord(ctx, tipo, app, titolo, testo, chi, key, rispondi, pkg, "");
    }

    public static void addRecord(Context ctx, String tipo, String app,
            String titolo, String testo, String chi, String key,
            boolean rispondi, String pkg, String ico) {
        addRecord(ctx, tipo, app, titolo, testo, chi, key, rispondi, pkg, ico, "");
    }

    public static void addRecord(Context ctx, String tipo, String app,
            String titolo, String testo, String chi, String key,
            boolean rispondi, String pkg, String ico, String cat) {
        insertRecord(ctx, tipo, app, titolo, testo, chi, key,
            rispondi, pkg, ico, cat, "", System.currentTimeMillis());
    }

    public static synchronized void insertRecord(Context ctx, String tipo, String app,
                                                 String titolo, String testo,
                                                 String chi, String key, boolean rispondi,
                                                 String pkg, String ico, String cat,
                                                 String foto, long quando) {
        // Returns before touching the file when the history setting is off, so nothing is recorded
        // at all.
        if (ctx == null || !new Prefs(ctx).getHistoryOn()) return;
        try {
            // Filtro: salta notifiche sveglia/timer del telefono
            if (isIgnoredNotification(new JSONObject()
                    .put("k", tipo)
                    .put("pkg", pkg == null ? "" : pkg)
                    .put("cat", cat == null ? "" : cat))) return;
            // The loaded list has already lost expired rows, so every insert also saves the
            // 72-hour trim.
            JSONArray old = loadHistory(ctx);
            List<JSONObject> new_old = new ArrayList<>();
            
            // Null fields become empty strings; the title is cut to 80 characters and the text to
            // 600.
            JSONObject nuovo = new JSONObject()
                .put("t", quando)
                .put("foto", foto == null ? "" : foto)
                .put("k", tipo)
                .put("app", app == null ? "" : app)
                .put("titolo", titolo == null ? "" : GeminiClient.truncate(titolo, 80))
                .put("testo", testo == null ? "" : GeminiClient.truncate(testo, 600))
                .put("chi", chi == null ? "" : chi)
                .put("key", key == null ? "" : key)
                .put("rispondi", rispondi)
                .put("pkg", pkg == null ? "" : pkg)
                .put("ico", ico == null ? "" : ico)
                .put("cat", cat == null ? "" : cat);
            // The new row goes first so that removeDuplicates keeps it as the chat's row. For
            // example, if an older "Anna" row with text "ciao" and altri 0 exists and the new text
            // is "ok", the new row stays with altri 0 + (0 + 1) = 1 and the old row is dropped.
            new_old.add(nuovo);
            
            for (int i = 0; i < old.length(); i++) {
                JSONObject r = old.optJSONObject(i);
                if (r != null) new_old.add(r);
            }
            
            new_old = removeDuplicates(new_old);
            
            JSONArray result = new JSONArray();
            for (JSONObject r : new_old) {
                // The cap is applied after merging, so up to 50 distinct rows remain.
                if (result.length() >= 50) break;
                result.put(r);
            }
            
            saveHistory(ctx, result.toString());
        } catch (Exception ignore) { }
        // Runs even when saving failed, since the exception is swallowed above.
        onHistoryChanged(ctx);
    }

    // Nome dell'app di messaggistica della voce (WhatsApp o Telegram),
    // o null se la voce non è una chat.
    public static String getSourceAppName(JSONObject json) {
        String pkg = json.optString("pkg");
        if (pkg.equals("com.whatsapp") || pkg.equals("com.whatsapp.w4b")) return "WhatsApp";
        if (pkg.startsWith("org.telegram.") ||
            pkg.equals("org.thunderdog.challegram"))
            return "Telegram";
        // Rows of type msg with no recognised package still count as chats, and any app label
        // other than Telegram is taken as WhatsApp.
        if ("msg".equals(json.optString("k"))) {
            return "Telegram".equals(json.optString("app")) ? "Telegram" : "WhatsApp";
        }
        return null;
    }

    // Nome pulito del mittente: `chi` per i messaggi che lo portano,
    // altrimenti il titolo senza conteggio finale e senza " · Telegram".
    public static String getSenderName(JSONObject json) {
        if ("msg".equals(json.optString("k")) && json.optString("chi").length() > 0) {
            return json.optString("chi");
        }
        // The regex removes a trailing parenthesised count, so "Anna (3 messaggi)" becomes "Anna";
        // " · Telegram" is removed anywhere in the title.
        return json.optString("titolo")
            .replaceAll("\\s*\\(\\d+[^)]*\\)\\s*$", "")
            .replace(" · Telegram", "")
            .trim();
    }

    /**
     * Keeps input order. The first row for each app plus lowercase sender key survives, and each
     * later row with that key is dropped. Each dropped row adds its own altri, plus 1 when its
     * text differs, to the kept row's altri. Text equal to the kept row adds only the carried
     * count. The kept JSONObject is changed in place.
     */
    public static List<JSONObject> removeDuplicates(List<JSONObject> records) {
        List<JSONObject> result = new ArrayList<>();
        Map<String, JSONObject> map = new HashMap<>();
        for (JSONObject r : records) {
            String app = getSourceAppName(r);
            String chat = app == null ? null : app + "|" + getSenderName(r).toLowerCase(Locale.ROOT);
            // Nome contenitore ma mittente vuoto: non possiamo
            // attribuire la riga a nessuna chat e non va unita a
            // messaggi sconosciuti di persone diverse.
            if (chat == null || getSenderName(r).length() <= 0) {
                result.add(r);
                continue;
            }
            JSONObject old = map.get(chat);
            if (old == null) {
                map.put(chat, r);
                result.add(r);
            } else {
                boolean stessoTesto = r.optString("testo").equals(old.optString("testo"));
                int add = r.optInt("altri") + (stessoTesto ? 0 : 1);
                // put declares a checked JSONException, which is ignored here.
                try { old.put("altri", old.optInt("altri") + add); } catch (Exception ignore) { }
            }
        }
        return result;
    }

    /**
     * Writes an empty array through the usual temp-and-rename path, so the file keeps existing.
     */
    public static synchronized void clearHistory(Context ctx) {
        try {
            // Salviamo sempre l'elenco vuoto, senza cancellare il file.
            saveHistory(ctx, "[]");
        } catch (Exception ignore) { }
        onHistoryChanged(ctx);
    }

    public static File getHistoryFile(Context ctx) {
        return new File(ctx.getFilesDir(), "cronologia.json");
    }

    /**
     * The content is written and synced to cronologia.tmp first, then renamed over the real file,
     * so an interrupted write leaves the previous cronologia.json in place. A failed rename is
     * reported as an IOException.
     */
    public static void saveHistory(Context ctx, String content) throws java.io.IOException {
        File tmp = new File(ctx.getFilesDir(), "cronologia.tmp");
        FileOutputStream fos = new FileOutputStream(tmp);
        try {
            fos.write(content.getBytes("UTF-8"));
            fos.getFD().sync();
        } finally {
            fos.close();
        }
        if (!tmp.renameTo(getHistoryFile(ctx))) throw new java.io.IOException("rename");
    }

    /**
     * Only reads; expired or ignored rows that it filters out stay in the file until the next
     * save. A missing file or any read or parse error gives an empty array.
     */
    public static synchronized JSONArray loadHistory(Context ctx) {
        JSONArray result = new JSONArray();
        try {
            File file = getHistoryFile(ctx);
            if (!file.exists()) return result;
            int len = (int) file.length();
            byte[] data = new byte[len];
            FileInputStream fis = new FileInputStream(file);
            try {
                int off = 0;
                while (off < len) {
                    int r = fis.read(data, off, len - off);
                    if (r < 0) break;
                    off += r;
                }
            } finally {
                fis.close();
            }
            JSONArray full = new JSONArray(new String(data, "UTF-8"));
            // 72 hours is 259,200,000 ms. Rows without "t" read as 0 and are always dropped.
            long limit72h = System.currentTimeMillis() - (72L * 60 * 60 * 1000);

            List<JSONObject> rawList = new ArrayList<>();
            for (int i = 0; i < full.length(); i++) {
                JSONObject r = full.optJSONObject(i);
                if (r != null && r.optLong("t") >= limit72h && !isIgnoredNotification(r)) {
                    rawList.add(r);
                }
            }
            
            List<JSONObject> cleanList = removeDuplicates(rawList);
            
            for (JSONObject r : cleanList) {
                if (result.length() >= 50) break;
                result.put(r);
            }
        } catch (Exception ignore) { }
        return result;
    }

    // Anteprima normalizzata per riconoscere i duplicati: spazi
    // unificati e taglio a 60 caratteri.
    public static String normalizePreview(String t) {
        // For example, "Ciao\n  come   stai" becomes "Ciao come stai"; null is treated as an empty
        // string.
        if (t == null) t = "";
        t = t.replaceAll("\\s+", " ").trim();
        if (t.length() > 60) t = t.substring(0, 60);
        return t;
    }

    // Unisce la copia remota della cronologia con quella locale.
    // Solo righe databili: quelle senza data non le inseriamo mai.
    public static synchronized int mergeRemoteHistory(Context ctx, JSONArray remote, long dal) {
        // Remote rows use other field names ("quando" and "tipo" instead of "t" and "k"), so each
        // one is rebuilt below.
        if (remote == null || remote.length() == 0) return 0;
        try {
            JSONArray local = loadHistory(ctx);
            List<JSONObject> merged = new ArrayList<>();
            for (int i = 0; i < local.length(); i++) {
                JSONObject r = local.optJSONObject(i);
                if (r != null) merged.add(r);
            }
            long limit72h = System.currentTimeMillis() - (72L * 60 * 60 * 1000);
            int added = 0;
            for (int i = 0; i < remote.length(); i++) {
                JSONObject r = remote.optJSONObject(i);
                if (r == null) continue;
                long quando = r.optLong("quando");
                // Rows without "quando" read as 0 and are skipped, as are rows older than the
                // requested start or the 72-hour window.
                if (quando < dal || quando < limit72h) continue;
                boolean isPush = "msg".equals(r.optString("tipo"));
                String app = r.optString("app");
                String chi = r.optString("chi");
                String testo = r.optString("testo");
                String testoN = normalizePreview(testo);
                boolean dup = false;
                for (JSONObject old : merged) {
                    // A row counts as a duplicate when a row within 180,000 ms (3 minutes) has the
                    // same normalized 60-character preview and a matching sender, or when the
                    // remote sender is empty. Accepted remote rows join merged, so repeats inside
                    // the same batch are skipped too.
                    if (Math.abs(old.optLong("t") - quando) > 3 * 60 * 1000L) continue;
                    if (!normalizePreview(old.optString("testo")).equals(testoN)) continue;
                    // stesso mittente (nel titolo o in `chi`), oppure
                    // mittente remoto sconosciuto
                    if (old.optString("titolo").equals(chi) || old.optString("chi").equals(chi)
                        || chi.length() == 0) { dup = true; break; }
                }
                if (dup) continue;
                // Non-msg rows keep their key but get no chi; msg rows keep chi but get no key.
                // The title falls back to the app name, and the icon is always empty.
                JSONObject nuovo = new JSONObject()
                    .put("t", quando)
                    .put("k", isPush ? "msg" : "notif")
                    .put("app", app)
                    .put("titolo", GeminiClient.truncate(chi.length() > 0 ? chi : app, 80))
                    .put("testo", GeminiClient.truncate(testo, 600))
                    .put("chi", isPush ? chi : "")
                    .put("key", isPush ? "" : r.optString("key"))
                    .put("rispondi", r.optBoolean("rispondi"))
                    .put("pkg", r.optString("pkg"))
                    .put("ico", "")
                    .put("cat", r.optString("cat"))
                    .put("foto", r.optString("foto"));
                merged.add(nuovo);
                added++;
            }
            // Returns without writing or notifying when nothing new came in.
            if (added == 0) return 0;
            // ordinamento dal più recente al più vecchio
            Collections.sort(merged, new java.util.Comparator<JSONObject>() {
                public int compare(JSONObject a, JSONObject b) {
                    return Long.compare(b.optLong("t"), a.optLong("t"));
                }
            });
            merged = removeDuplicates(merged);
            JSONArray result = new JSONArray();
            for (JSONObject r : merged) {
                if (result.length() >= 50) break;
                result.put(r);
            }
            saveHistory(ctx, result.toString());
            onHistoryChanged(ctx);
            // Counts rows accepted before chat merging and the cap, so it can exceed the number of
            // new rows left in the saved list.
            return added;
        } catch (Exception ignore) { }
        return 0;
    }

    // Sincronismo della cronologia col Gateway: scarica la copia remota
    // delle notifiche ricevute mentre l'app era SPENTA e le aggiunge qui.
    public static void syncHistory(Context ctx, Runnable onChange) {
        if (ctx == null) return;
        Context appCtx = ctx.getApplicationContext();
        Prefs prefs = new Prefs(appCtx);
        long buco = prefs.getBuco();
        // A value of zero or less from getBuco means there is nothing to fetch.
        if (buco <= 0) return;
        if (syncing) {
            // già in corso: teniamo la callback per il refresh
            if (onChange != null) pendingCallback = onChange;
            return;
        }
        // With history off, the stored value is cleared so later calls stop here too.
        if (!prefs.getHistoryOn()) { prefs.setBuco(0); return; }

        syncing = true;
        new Thread(new Runnable() {
            public void run() {
                try {
                    GatewayClient.setHost(prefs);
                    long now = System.currentTimeMillis();
                    JSONObject r = GatewayClient.send("cronologia",
                        new JSONObject().put("dal", buco - 15000).put("per", "huawei"), 15000);
                    if (r != null && r.optBoolean("ok")) {
                        JSONArray remote = r.optJSONArray("voci");
                        int added = mergeRemoteHistory(appCtx, remote, buco - 15000);
                        // Updated only after an ok response, so a failed fetch keeps the old start
                        // time for the next try. It becomes the request time when getSpento is
                        // true and 0 otherwise.
                        prefs.setBuco(prefs.getSpento() ? now : 0);
                        if (added > 0) {
                            prefs.appendDiag("Cronologia: " + added +
                                (added == 1 ? " voce arrivata" : " voci arrivate") +
                                " mentre Live era spento, prese da Gateway");
                            // Callbacks run on the main thread, and only when rows were added. The
                            // pending one is skipped when it is the same object as this call's
                            // callback, so it is not posted twice.
                            android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());
                            if (onChange != null) h.post(onChange);
                            Runnable p = pendingCallback;
                            if (p != null && p != onChange) h.post(p);
                        }
                    }
                } catch (Throwable ignore) {
                } finally {
                    syncing = false;
                    pendingCallback = null;
                    // After the fetch, when getSpento is true, the Bluetooth gateway is
                    // disconnected, with any failure ignored.
                    if (prefs.getSpento()) { 
                        try { BluetoothGateway.disconnect(); } catch (Throwable ignore) { }
                    }
                }
            }
        }).start();
    }

    /**
     * Removes every row whose time equals quando exactly, so rows sharing that millisecond go
     * together. The save also writes the trimmed and merged list from loadHistory.
     */
    public static synchronized void deleteEntry(Context ctx, long quando) {
        try {
            JSONArray old = loadHistory(ctx);
            JSONArray result = new JSONArray();
            for (int i = 0; i < old.length(); i++) {
                JSONObject o = old.optJSONObject(i);
                if (o != null && o.optLong("t") != quando) {
                    result.put(o);
                }
            }
            saveHistory(ctx, result.toString());
        } catch (Exception ignore) { }
        onHistoryChanged(ctx);
    }

    // Notifiche di sveglia, cronometro e orologio: non entrano nella
    // cronologia.
    public static boolean isIgnoredNotification(JSONObject json) {
        // Only rows of type notif are checked. A package name containing "clock" or "alarm" in any
        // case, such as com.android.deskclock, is ignored.
        if (!"notif".equals(json.optString("k"))) return false;
        String cat = json.optString("cat");
        if ("alarm".equals(cat) || "stopwatch".equals(cat)) return true;
        String pkg = json.optString("pkg").toLowerCase(java.util.Locale.ROOT);
        return pkg.contains("clock") || pkg.contains("alarm");
    }

    /**
     * Has an empty body, so the calls made after writes have no effect in this class.
     */
    public static void onHistoryChanged(Context ctx) {
    }
}
