// Stand-in for it.gemini.waponte.Waponte, the WhatsApp/Telegram bridge library the watch app calls
// (WaWatch, TgWatch, PhotoLoadTask, FullPhotoLoadTask). The real library cannot be had here. This one
// has only the members those callers use, written from them, and keeps its own local account under
// the files folder it is given:
//   <files>/waponte/wa.json     WhatsApp: linked or not, own number, messages with read/listened marks
//   <files>/telegram.session    Telegram: authorised or not, chats and their messages
//   <files>/waponte/media/      voice notes (.ogg) and photos (.jpg) of both
//   <files>/waponte/arrivi/     messages from other people waiting to arrive, one JSON file each, with
//                               the fields messaggi()/tgMessaggi() give plus "app":"tg" for Telegram
//                               ("title", "kind", "user" name the chat) and "dati" = Base64 of the
//                               voice note or photo. WhatsApp ones arrive on sync/storia, Telegram ones
//                               on every Telegram read.
// Pairing (pairQR, tgQrLogin) raises its events and completes as if the code were scanned, after
// the milliseconds of the system property waponte.scan.ms (3000 if unset); Telegram asks for a
// 2-step password only when the system property waponte.tg.password is set.
package it.gemini.waponte;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the WhatsApp and Telegram accounts as JSON objects in static fields shared under the class
 * lock; most calls need start or tgStart to have run and a linked or authorised account. Changes
 * are saved by rewriting the whole wa.json or telegram.session. Telegram reads and sends, and
 * storia and sync, first move waiting files from arrivi into the account and delete them. A
 * pairing thread sleeps, then under the lock checks that it is still the current attempt before
 * linking, and raises its event outside the lock; stopPair or tgStop interrupts the sleep.
 */
public final class Waponte {

    private static final SecureRandom RND = new SecureRandom();
    private static File dir, waFile, tgFile;
    private static JSONObject wa, tg;
    private static Listener waListener, tgListener;
    private static Thread pairing, tgLogin;

    private Waponte() {
    }

    // ---------------------------------------------------------------- WhatsApp

    public static synchronized void start(String filesDir, Listener l) throws Exception {
        open(filesDir);
        waFile = new File(dir, "wa.json");
        wa = waFile.exists() ? new JSONObject(read(waFile)) : new JSONObject().put("messaggi", new JSONArray());
        waListener = l;
    }

    public static synchronized void setNetwork(String dnsCsv, String proxy) {
        // Everything here is local: the settings are only checked.
        if (proxy.length() > 0 && !proxy.startsWith("http://"))
            throw new IllegalArgumentException("proxy non valido: " + proxy);
    }

    /** Shows a QR ("qr" event); then the code counts as scanned and the account is linked. */
    public static synchronized void pairQR() throws Exception {
        need(wa != null, "QR: WhatsApp non avviato");
        need(!wa.optBoolean("collegato"), "QR: già collegato");
        final String ref = token(12);
        pairing = new Thread(() -> {
            emit(waListener, "qr", ref + "," + token(32));
            if (!pause())
                return;
            String numero;
            synchronized (Waponte.class) {
                if (pairing != Thread.currentThread())
                    return;
                pairing = null;
                numero = digits(12);
                try {
                    wa.put("collegato", true).put("numero", numero);
                    write(waFile, wa.toString());
                } catch (Exception e) {
                    numero = null;
                }
            }
            if (numero == null)
                emit(waListener, "errore", "QR: account non salvato");
            else
                emit(waListener, "collegato", numero);
        }, "waponte-qr");
        pairing.start();
    }

    public static synchronized void stopPair() {
        if (pairing != null)
            pairing.interrupt();
        pairing = null;
    }

    public static synchronized String status() {
        if (wa == null)
            return "spento";
        return wa.optBoolean("collegato") ? "collegato" : pairing != null ? "in attesa" : "scollegato";
    }

    /** Unlinks this device: the account and its media are removed. */
    public static synchronized void logout() throws Exception {
        needWa();
        for (JSONObject o : objs(wa.getJSONArray("messaggi")))
            delete(o.optString("file"));
        wa = new JSONObject().put("messaggi", new JSONArray());
        waFile.delete();
    }

    public static synchronized void sendTextCita(String chat, String text, String quotedId) throws Exception {
        waSend(chat, quotedId).put("testo", text);
        write(waFile, wa.toString());
    }

    public static synchronized void sendVoiceCita(String chat, byte[] oggOpus, int seconds, byte[] waveform, String quotedId) throws Exception {
        need(isOgg(oggOpus), "vocale non in OGG");
        JSONObject m = waSend(chat, quotedId);
        m.put("vocale", true).put("secondi", Math.max(1, seconds)).put("ascoltato", true)
                .put("file", media(m.getString("id"), "ogg", oggOpus));
        write(waFile, wa.toString());
    }

    /** All messages, newest first. */
    public static synchronized String messaggi() throws Exception {
        needWa();
        return newestFirst(wa.getJSONArray("messaggi"), "quando", Integer.MAX_VALUE).toString();
    }

    /** Received voice notes, newest first. */
    public static synchronized String vocali() throws Exception {
        needWa();
        JSONArray out = new JSONArray();
        for (JSONObject m : objs(newestFirst(wa.getJSONArray("messaggi"), "quando", Integer.MAX_VALUE))) {
            if (m.optBoolean("vocale") && !m.optBoolean("mio"))
                out.put(new JSONObject().put("id", m.get("id")).put("numero", m.optString("numero"))
                        .put("nome", m.optString("nome")).put("gruppo", m.optString("gruppo"))
                        .put("secondi", m.optInt("secondi")).put("quando", m.optLong("quando"))
                        .put("ascoltato", m.optBoolean("ascoltato")).put("file", m.optString("file")));
        }
        return out.toString();
    }

    public static synchronized void messaggiLetti(String idsCsv, boolean b) throws Exception {
        needWa();
        for (String id : idsCsv.split(","))
            if (findWa(id) != null)
                findWa(id).put("letto", true);
        write(waFile, wa.toString());
    }

    /** Takes own voice notes as "mio|<id>" too. */
    public static synchronized void vocaleAscoltato(String id) throws Exception {
        needWa();
        JSONObject m = findWa(id.startsWith("mio|") ? id.substring(4) : id);
        if (m != null) {
            m.put("ascoltato", true);
            write(waFile, wa.toString());
        }
    }

    public static synchronized String fileFoto(String msgId) throws Exception {
        JSONObject m = wa == null ? null : findWa(msgId);
        return m != null && m.optBoolean("foto") && new File(m.optString("file")).isFile() ? m.optString("file") : "";
    }

    public static synchronized String fileMio(String msgId) throws Exception {
        JSONObject m = wa == null ? null : findWa(msgId);
        return m != null && m.optBoolean("mio") && m.optBoolean("vocale") && new File(m.optString("file")).isFile()
                ? m.optString("file") : "";
    }

    /** Older messages of one chat: the waiting ones of that chat, at most count, of the last days days. */
    public static synchronized long storia(String chatJid, int count, int days) throws Exception {
        needWa();
        return arrive(false, jid(chatJid), count, System.currentTimeMillis() - days * 86400000L)[0];
    }

    /** Takes in up to jobs waiting messages; returns how many of them are voice notes. */
    public static synchronized long sync(int jobs) throws Exception {
        needWa();
        return arrive(false, null, jobs, 0)[1];
    }

    public static byte[] qrPng(String data, int side) throws Exception {
        BitMatrix q = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, side, side);
        int w = q.getWidth(), h = q.getHeight();
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(rows)) {
            byte[] row = new byte[w + 1];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++)
                    row[x + 1] = (byte) (q.get(x, y) ? 0 : 255);
                z.write(row);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
        // 8-bit greyscale, no interlace; every row has filter 0.
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).array());
        chunk(png, "IDAT", rows.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    // ---------------------------------------------------------------- Telegram

    public static synchronized void tgStart(String filesDir, int apiId, String apiHash, Listener l) throws Exception {
        need(apiId > 0 && apiHash.length() > 0, "accesso: chiavi API mancanti");
        open(filesDir);
        tgFile = new File(filesDir, "telegram.session");
        tg = tgFile.exists() ? new JSONObject(read(tgFile))
                : new JSONObject().put("chats", new JSONArray()).put("prossimo", 1);
        tgListener = l;
    }

    public static synchronized void tgStop() {
        if (tgLogin != null)
            tgLogin.interrupt();
        tg = null;
        tgListener = null;
    }

    public static synchronized String tgStatus() {
        return tg == null ? "spento" : tg.optBoolean("autorizzato") ? "connesso" : "scollegato";
    }

    /** Returns the login link; once it counts as accepted, "tg-collegato" (or "tg-password") follows. */
    public static synchronized String tgQrLogin() throws Exception {
        need(tg != null, "accesso: Telegram non avviato");
        final String token = token(24);
        final Listener l = tgListener;
        tgLogin = new Thread(() -> {
            if (!pause())
                return;
            String event;
            synchronized (Waponte.class) {
                if (tgLogin != Thread.currentThread() || tg == null)
                    return;
                tgLogin = null;
                boolean password = System.getProperty("waponte.tg.password", "").length() > 0;
                try {
                    tg.put(password ? "attesaPassword" : "autorizzato", true);
                    write(tgFile, tg.toString());
                    event = password ? "tg-password" : "tg-collegato";
                } catch (Exception e) {
                    event = null;
                }
            }
            if (event == null)
                emit(l, "tg-errore", "accesso non salvato");
            else
                emit(l, event, "");
        }, "waponte-tg");
        tgLogin.start();
        return "tg://login?token=" + token;
    }

    public static void tgPassword(String password) throws Exception {
        Listener l;
        boolean ok;
        synchronized (Waponte.class) {
            need(tg != null, "accesso: Telegram non avviato");
            if (tg.optBoolean("autorizzato"))
                return;
            need(tg.optBoolean("attesaPassword"), "accesso: nessun accesso in corso");
            ok = password.equals(System.getProperty("waponte.tg.password", ""));
            if (ok) {
                tg.remove("attesaPassword");
                tg.put("autorizzato", true);
                write(tgFile, tg.toString());
            }
            l = tgListener;
        }
        emit(l, ok ? "tg-collegato" : "tg-errore", ok ? "" : "accesso: password errata");
        need(ok, "accesso: password errata");
    }

    /** Unlinks: chats and messages go. */
    public static synchronized void tgLogout() throws Exception {
        needTg();
        for (JSONObject c : objs(tg.getJSONArray("chats")))
            for (JSONObject m : objs(c.getJSONArray("messaggi")))
                delete(m.optString("file"));
        tg = new JSONObject().put("chats", new JSONArray()).put("prossimo", tg.optInt("prossimo", 1));
        write(tgFile, tg.toString());
    }

    public static synchronized String tgChats() throws Exception {
        needTg();
        JSONArray out = new JSONArray();
        for (JSONObject c : objs(tg.getJSONArray("chats"))) {
            out.put(new JSONObject().put("key", c.get("key")).put("title", c.optString("title"))
                    .put("kind", c.optString("kind")).put("user", c.optString("user")));
        }
        return out.toString();
    }

    /** Chats by last activity, newest first. */
    public static synchronized String tgDialoghi(int limit) throws Exception {
        needTg();
        JSONArray all = new JSONArray();
        for (JSONObject c : objs(tg.getJSONArray("chats"))) {
            long quando = 0;
            int unread = 0;
            for (JSONObject m : objs(c.getJSONArray("messaggi"))) {
                quando = Math.max(quando, m.optLong("quando"));
                if (!m.optBoolean("mio") && m.optInt("id") > c.optInt("readMax"))
                    unread++;
            }
            all.put(new JSONObject().put("key", c.get("key")).put("title", c.optString("title"))
                    .put("gruppo", "gruppo".equals(c.optString("kind"))).put("readMax", c.optInt("readMax"))
                    .put("quando", quando).put("unread", unread));
        }
        return newestFirst(all, "quando", limit).toString();
    }

    public static synchronized String tgMessaggi(String key, int limit) throws Exception {
        needTg();
        return newestFirst(tgChat(key).getJSONArray("messaggi"), "id", limit).toString();
    }

    public static synchronized void tgSendTextCita(String key, String text, long replyToId) throws Exception {
        tgSend(key, replyToId).put("testo", text);
        write(tgFile, tg.toString());
    }

    public static synchronized void tgSendVoiceCita(String key, byte[] oggOpus, int seconds, byte[] waveform, long replyToId) throws Exception {
        need(isOgg(oggOpus), "vocale non in OGG");
        JSONObject m = tgSend(key, replyToId);
        m.put("vocale", true).put("secondi", Math.max(1, seconds)).put("file", media("tg" + m.getInt("id"), "ogg", oggOpus));
        write(tgFile, tg.toString());
    }

    public static synchronized byte[] tgFoto(String key, long msgId) throws Exception {
        return tgFile(key, msgId, "foto");
    }

    public static synchronized byte[] tgVocale(String key, long msgId) throws Exception {
        return tgFile(key, msgId, "vocale");
    }

    // ---------------------------------------------------------------- inside

    private static void open(String filesDir) {
        dir = new File(filesDir, "waponte");
        new File(dir, "media").mkdirs();
        new File(dir, "arrivi").mkdirs();
    }

    private static void needWa() throws Exception {
        need(wa != null && wa.optBoolean("collegato"), "WhatsApp non collegato");
    }

    private static void needTg() throws Exception {
        need(tg != null && tg.optBoolean("autorizzato"), "Telegram non collegato");
        arrive(true, null, Integer.MAX_VALUE, 0);
    }

    private static void need(boolean ok, String error) throws Exception {
        if (!ok)
            throw new Exception(error);
    }

    /** Full chat id: digits get the personal suffix, ids with "@" stay as they are. */
    private static String jid(String chat) throws Exception {
        if (chat.contains("@"))
            return chat.trim();
        String d = chat.replaceAll("[^0-9]", "");
        need(d.length() > 0, "chat non valida: " + chat);
        return d + "@s.whatsapp.net";
    }

    private static JSONObject findWa(String id) throws Exception {
        for (JSONObject o : objs(wa.getJSONArray("messaggi")))
            if (o.optString("id").equals(id))
                return o;
        return null;
    }

    /** A new own message in the chat; a quote must name a message of that chat. */
    private static JSONObject waSend(String chat, String quotedId) throws Exception {
        needWa();
        String jid = jid(chat);
        String gruppo = "";
        for (JSONObject o : objs(wa.getJSONArray("messaggi")))
            if (o.optString("chat").equals(jid) && o.optString("gruppo").length() > 0)
                gruppo = o.optString("gruppo");
        if (quotedId.length() > 0)
            need(findWa(quotedId) != null && findWa(quotedId).optString("chat").equals(jid), "messaggio citato non trovato");
        boolean group = jid.endsWith("@g.us");
        JSONObject m = new JSONObject().put("chat", jid).put("gruppo", gruppo)
                .put("numero", group ? wa.optString("numero") : jid.substring(0, jid.indexOf('@')))
                .put("nome", "").put("id", token(10).toUpperCase()).put("mio", true).put("letto", true)
                .put("vocale", false).put("foto", false).put("secondi", 0).put("testo", "")
                .put("quando", System.currentTimeMillis()).put("cita", quotedId);
        wa.getJSONArray("messaggi").put(m);
        return m;
    }

    /** The chat whose key starts with the same two colon parts. */
    private static JSONObject tgChat(String key) throws Exception {
        String[] k = key.split(":");
        for (JSONObject o : objs(tg.getJSONArray("chats"))) {
            String[] c = o.getString("key").split(":");
            if (k.length >= 2 && c.length >= 2 && k[0].equals(c[0]) && k[1].equals(c[1]))
                return o;
        }
        throw new Exception("chat Telegram sconosciuta: " + key);
    }

    /** A new own message; writing in a chat reads everything in it. */
    private static JSONObject tgSend(String key, long replyToId) throws Exception {
        needTg();
        JSONObject c = tgChat(key);
        int id = tg.getInt("prossimo"), last = 0;
        boolean quoted = replyToId == 0;
        for (JSONObject o : objs(c.getJSONArray("messaggi"))) {
            last = Math.max(last, o.getInt("id"));
            quoted |= o.getInt("id") == replyToId;
        }
        need(quoted, "messaggio citato non trovato");
        JSONObject m = new JSONObject().put("id", id).put("mio", true).put("vocale", false).put("foto", false)
                .put("quando", System.currentTimeMillis()).put("da", "").put("secondi", 0).put("testo", "")
                .put("cita", replyToId);
        c.getJSONArray("messaggi").put(m);
        c.put("readMax", Math.max(c.optInt("readMax"), last));
        tg.put("prossimo", id + 1);
        return m;
    }

    private static byte[] tgFile(String key, long msgId, String kind) throws Exception {
        needTg();
        for (JSONObject m : objs(tgChat(key).getJSONArray("messaggi"))) {
            if (m.getInt("id") == msgId && m.optBoolean(kind) && new File(m.optString("file")).isFile())
                return Files.readAllBytes(new File(m.optString("file")).toPath());
        }
        throw new Exception(kind + " Telegram non trovato: " + msgId);
    }

    /**
     * Takes in waiting messages of one app (of one chat if given, not older than since), at most
     * count of them; returns {taken, voice notes among them}.
     */
    private static long[] arrive(boolean telegram, String chat, int count, long since) throws Exception {
        File[] files = new File(dir, "arrivi").listFiles((d, n) -> n.endsWith(".json"));
        long[] taken = new long[2];
        if (files == null)
            return taken;
        Arrays.sort(files);
        for (File f : files) {
            if (taken[0] >= count)
                break;
            JSONObject a = new JSONObject(read(f));
            if ("tg".equals(a.optString("app")) != telegram)
                continue;
            long quando = a.optLong("quando", System.currentTimeMillis());
            if (!telegram && (quando < since || (chat != null && !jid(a.optString("chat", a.optString("numero"))).equals(chat))))
                continue;
            boolean voce = a.optBoolean("vocale"), foto = a.optBoolean("foto");
            byte[] dati = Base64.getDecoder().decode(a.optString("dati"));
            JSONObject m;
            if (telegram) {
                JSONObject c = null;
                for (JSONObject o : objs(tg.getJSONArray("chats")))
                    if (o.optString("title").equals(a.optString("title")))
                        c = o;
                if (c == null) {
                    String kind = a.optString("kind", "utente");
                    c = new JSONObject().put("key", a.optString("key", kind + ":" + digits(9) + ":" + token(6)))
                            .put("title", a.optString("title")).put("kind", kind).put("user", a.optString("user"))
                            .put("readMax", 0).put("messaggi", new JSONArray());
                    tg.getJSONArray("chats").put(c);
                }
                int id = tg.getInt("prossimo");
                tg.put("prossimo", id + 1);
                m = new JSONObject().put("id", id).put("mio", false).put("da", a.optString("da"));
                c.getJSONArray("messaggi").put(m);
            } else {
                String jid = jid(a.optString("chat", a.optString("numero")));
                m = new JSONObject().put("chat", jid).put("gruppo", a.optString("gruppo"))
                        .put("numero", a.optString("numero", jid.endsWith("@g.us") ? "" : jid.substring(0, jid.indexOf('@'))))
                        .put("nome", a.optString("nome")).put("id", token(10).toUpperCase()).put("mio", false)
                        .put("letto", false).put("ascoltato", false);
                wa.getJSONArray("messaggi").put(m);
            }
            m.put("vocale", voce).put("foto", foto).put("secondi", a.optInt("secondi")).put("testo", a.optString("testo"))
                    .put("quando", quando);
            if (dati.length > 0)
                m.put("file", media((telegram ? "tg" : "") + m.get("id"), voce ? "ogg" : "jpg", dati));
            f.delete();
            taken[0]++;
            if (voce)
                taken[1]++;
        }
        if (taken[0] > 0)
            write(telegram ? tgFile : waFile, (telegram ? tg : wa).toString());
        return taken;
    }

    /** Copies of the first limit entries, by the given field, largest first. */
    private static JSONArray newestFirst(JSONArray in, final String field, int limit) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (int i = in.length() - 1; i >= 0; i--)
            list.add(new JSONObject(in.getJSONObject(i).toString()));
        list.sort((a, b) -> Long.compare(b.optLong(field), a.optLong(field)));
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.size() && i < limit; i++)
            out.put(list.get(i));
        return out;
    }

    private static List<JSONObject> objs(JSONArray a) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++)
            out.add(a.getJSONObject(i));
        return out;
    }

    private static boolean isOgg(byte[] b) {
        return b != null && b.length > 4 && b[0] == 'O' && b[1] == 'g' && b[2] == 'g' && b[3] == 'S';
    }

    private static String media(String id, String ext, byte[] data) throws Exception {
        File f = new File(new File(dir, "media"), id + "." + ext);
        Files.write(f.toPath(), data);
        return f.getAbsolutePath();
    }

    private static void delete(String path) {
        if (path.length() > 0)
            new File(path).delete();
    }

    private static boolean pause() {
        try {
            Thread.sleep(Long.getLong("waponte.scan.ms", 3000L));
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private static void emit(Listener l, String type, String data) {
        if (l != null)
            l.onEvent(type, data);
    }

    private static String token(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b).replace('-', 'x').replace('_', 'y');
    }

    private static String digits(int n) {
        StringBuilder s = new StringBuilder().append(1 + RND.nextInt(9));
        while (s.length() < n)
            s.append(RND.nextInt(10));
        return s.toString();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File f, String s) throws Exception {
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }
}
