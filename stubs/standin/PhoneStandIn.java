// Stands for the phone app Gateway Assistant, which the watch app talks to and which cannot be had
// here. On 127.0.0.1 it speaks the watch's Bluetooth RFCOMM stream (a TCP port that a host shadow
// of BluetoothSocket joins), the Wi-Fi protocol (AES-GCM POST /p and the /a push long-poll) and,
// as the ntfy.sh host of WebStandIn, the ntfy relay. PhoneOps holds its state and answers the ops.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PhoneStandIn {
    private static PhoneStandIn instance;

    /** The phone, started on the first call. */
    public static synchronized PhoneStandIn get() {
        if (instance == null) {
            try { instance = new PhoneStandIn(); } catch (IOException e) { throw new UncheckedIOException(e); }
        }
        return instance;
    }

    final PhoneOps ops = new PhoneOps(this);
    final String topic, secret;
    final ServerSocket rfcomm;
    final HttpServer wifi;
    final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "telefono"); t.setDaemon(true); return t; });
    /** Bluetooth links that are open: their output streams. */
    final List<DataOutputStream> links = new CopyOnWriteArrayList<>();
    /** Live sessions relayed for the watch: session id → {WebSocket, link}. */
    final Map<String, Object[]> live = new ConcurrentHashMap<>();
    /** Pushes waiting for the Wi-Fi long-poll: {seq, "e:…"}. */
    final List<Object[]> wifiItems = new ArrayList<>();
    long seq;
    /** Whether the watch is on the phone's Wi-Fi: off, what it sent that way goes unanswered. */
    volatile boolean watchOnWifi = true;
    /** ntfy: topic → events; attachment id → bytes. */
    final Map<String, List<JSONObject>> ntfy = new HashMap<>();
    final Map<String, byte[]> files = new ConcurrentHashMap<>();

    private PhoneStandIn() throws IOException {
        SecureRandom r = new SecureRandom();
        byte[] k = new byte[32];
        r.nextBytes(k);
        secret = Base64.getEncoder().encodeToString(k);
        topic = "gw" + Long.toString(r.nextLong() & Long.MAX_VALUE, 36);
        InetAddress lo = InetAddress.getLoopbackAddress();
        rfcomm = new ServerSocket(0, 50, lo);
        pool.execute(this::accept);
        wifi = HttpServer.create(new InetSocketAddress(lo, 0), 0);
        wifi.createContext("/p", x -> wifi(x, false));
        wifi.createContext("/a", x -> wifi(x, true));
        wifi.setExecutor(pool);
        wifi.start();
        WebStandIn.install();
        WebStandIn.addHost("ntfy.sh", x -> {
            try { ntfy(x); } catch (IOException e) { throw e; } catch (Exception e) { throw new IOException(e); }
        });
    }

    // ===== public API for the runner and tests =====

    public int rfcommPort() { return rfcomm.getLocalPort(); }
    public int wifiPort() { return wifi.getAddress().getPort(); }
    public String topic() { return topic; }
    public String secret() { return secret; }
    /** The phone's state, live: tests may read or seed it (lock on it while changing it). */
    public JSONObject state() { return ops.state; }
    /** The last request envelope received for an op, or null. */
    public JSONObject lastRequest(String op) { return ops.last.get(op); }

    /** A chat message arrives on the phone: it joins its chat and goes to the watch. */
    public void pushMessage(String app, String chi, String testo) { push(ops.received(app, chi, testo)); }
    /** A notification appears on the phone; returns its key. */
    public String pushNotification(String app, String titolo, String testo, boolean rispondi) { return pushNotification(app, titolo, testo, rispondi, null); }
    /** The same with a picture: foto is the id of a photo among the phone's media, which the watch asks for with "foto". */
    public String pushNotification(String app, String titolo, String testo, boolean rispondi, String foto) {
        JSONObject n = PhoneOps.put(ops.notification(app, titolo, testo, rispondi), "foto", foto);
        push(n);
        return n.optString("key");
    }
    /** The notification is gone from the phone, so the watch drops it too. */
    public void removeNotification(String key) { push(ops.removed(key)); }
    /** "Find my watch" from the phone. */
    public void findWatch() { push(PhoneOps.o("push", "trova", "per", "", "quando", System.currentTimeMillis())); }
    /** The watch joins or leaves the Wi-Fi: leaving, its open requests there break. */
    public synchronized void watchOnWifi(boolean on) { watchOnWifi = on; notifyAll(); }

    /** A push goes on the Bluetooth link when one is open, else to the Wi-Fi long-poll and the ntfy channel. */
    synchronized void push(JSONObject p) {
        PhoneOps.put(p, "ts", System.currentTimeMillis());
        if (!links.isEmpty()) {
            for (DataOutputStream o : links) send(o, p);
            return;
        }
        String item = encrypt(p.toString());
        wifiItems.add(new Object[] {++seq, item});
        while (wifiItems.size() > 200) wifiItems.remove(0);
        notifyAll();
        publish(topic + "-a", item, null, null);
    }

    // ===== Bluetooth RFCOMM: 4-byte length + gzip JSON frames =====

    void accept() {
        while (true) {
            try {
                Socket s = rfcomm.accept();
                pool.execute(() -> serve(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    void serve(Socket s) {
        DataOutputStream out = null;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            links.add(out);
            final DataOutputStream link = out;
            while (true) {
                int n = in.readInt();
                if (n <= 0 || n > 16 << 20) return;
                byte[] b = new byte[n];
                in.readFully(b);
                final JSONObject f = new JSONObject(gunzip(b));
                // Frames without a reply (live audio) are handled in order on this thread; the rest in parallel.
                if (f.optBoolean("nr")) frame(f, link);
                else pool.execute(() -> {
                    JSONObject r = frame(f, link);
                    if (r != null) send(link, PhoneOps.put(r, "id", f.opt("id"), "pn", 1));
                });
            }
        } catch (Exception e) {
            // the watch closed the link
        } finally {
            links.remove(out);
            for (Iterator<Map.Entry<String, Object[]>> it = live.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, Object[]> e = it.next();
                if (e.getValue()[1] == out) { it.remove(); ((WebSocket) e.getValue()[0]).abort(); }
            }
            try { s.close(); } catch (IOException ignored) { }
        }
    }

    JSONObject frame(JSONObject f, DataOutputStream link) {
        try {
            switch (f.optString("k")) {
                case "ping": {
                    JSONObject st = ops.state;
                    return PhoneOps.o("gw", "Gateway Assistant " + st.optString("versione"),
                            "chiave", st.optString("chiaveGemini").length() > 0, "chiaveGroq", st.optString("chiaveGroq").length() > 0,
                            "canale", topic, "segreto", secret, "lan", new JSONArray().put("127.0.0.1"), "lanPorta", wifiPort());
                }
                case "eco": return PhoneOps.o("data", f.optString("data"));
                case "ponte": return PhoneOps.o("code", 200, "b", ops.handle(new JSONObject(f.optString("t"))).toString());
                case "http": return http(f);
                case "live_open": return liveOpen(f, link);
                case "live_send": {
                    String text = f.optString("t");
                    if (f.has("mu")) text = PhoneOps.o("realtimeInput", PhoneOps.o("audio", PhoneOps.o("mimeType", "audio/pcm;rate=16000",
                            "data", Base64.getEncoder().encodeToString(muLaw(Base64.getMimeDecoder().decode(f.optString("mu"))))))).toString();
                    Object[] l = live.get(f.optString("s"));
                    if (l != null) sendLive((WebSocket) l[0], text);
                    return null;
                }
                case "live_close": {
                    Object[] l = live.remove(f.optString("s"));
                    if (l != null) ((WebSocket) l[0]).sendClose(WebSocket.NORMAL_CLOSURE, "");
                    return null;
                }
                default: return PhoneOps.o("ok", false, "code", 0, "err", "richiesta sconosciuta: " + f.optString("k"));
            }
        } catch (Exception e) {
            return PhoneOps.o("ok", false, "code", 0, "err", String.valueOf(e.getMessage()));
        }
    }

    void send(DataOutputStream out, JSONObject j) {
        try {
            byte[] z = gzip(j.toString());
            synchronized (out) {
                out.writeInt(z.length);
                out.write(z);
                out.flush();
            }
        } catch (IOException e) {
            links.remove(out);
        }
    }

    /** A web request made for the watch; Google and Groq calls without a key get the phone's own. */
    JSONObject http(JSONObject f) {
        try {
            String u = f.optString("u");
            HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
            c.setRequestMethod(f.optString("m", "GET"));
            c.setConnectTimeout(15000);
            c.setReadTimeout(90000);
            JSONObject h = f.optJSONObject("h");
            for (Iterator<String> it = h == null ? new ArrayList<String>().iterator() : h.keys(); it.hasNext(); ) {
                String k = it.next();
                c.setRequestProperty(k, h.optString(k));
            }
            String goog = h == null ? "" : h.optString("x-goog-api-key"), auth = h == null ? "" : h.optString("Authorization");
            if (u.contains("googleapis.com") && goog.isEmpty()) c.setRequestProperty("x-goog-api-key", ops.state.optString("chiaveGemini"));
            if (u.contains("api.groq.com") && auth.trim().length() <= 6) c.setRequestProperty("Authorization", "Bearer " + ops.state.optString("chiaveGroq"));
            byte[] body = f.has("b64") ? Base64.getMimeDecoder().decode(f.optString("b64")) : f.has("b") ? f.optString("b").getBytes(StandardCharsets.UTF_8) : null;
            if (body != null) {
                c.setDoOutput(true);
                c.setFixedLengthStreamingMode(body.length);
                try (OutputStream o = c.getOutputStream()) { o.write(body); }
            }
            int code = c.getResponseCode();
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            String b = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            c.disconnect();
            return PhoneOps.o("code", code, "b", b);
        } catch (Exception e) {
            return PhoneOps.o("code", 0, "err", String.valueOf(e.getMessage()));
        }
    }

    // ===== Gemini Live relay =====

    JSONObject liveOpen(JSONObject f, final DataOutputStream link) throws Exception {
        final String s = f.optString("s"), u = f.optString("u");
        String q = u.indexOf('?') >= 0 ? u.substring(u.indexOf('?') + 1) : "key=" + ops.state.optString("chiaveGemini");
        String base = WebStandIn.liveUrl();
        WebSocket ws;
        try {
            ws = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(base + (base.contains("?") ? "&" : "?") + q),
                    new WebSocket.Listener() {
                        final StringBuilder text = new StringBuilder();
                        @Override public CompletionStage<?> onText(WebSocket w, CharSequence d, boolean last) { part(w, d, last); return null; }
                        @Override public CompletionStage<?> onBinary(WebSocket w, ByteBuffer d, boolean last) { part(w, StandardCharsets.UTF_8.decode(d), last); return null; }
                        void part(WebSocket w, CharSequence d, boolean last) {
                            text.append(d);
                            if (last) {
                                send(link, PhoneOps.o("push", "live", "s", s, "m", text.toString()));
                                text.setLength(0);
                            }
                            w.request(1);
                        }
                        @Override public CompletionStage<?> onClose(WebSocket w, int code, String reason) {
                            if (live.remove(s) != null) send(link, PhoneOps.o("push", "live", "s", s, "closed", code, "reason", reason));
                            return null;
                        }
                        @Override public void onError(WebSocket w, Throwable e) {
                            if (live.remove(s) != null) send(link, PhoneOps.o("push", "live", "s", s, "closed", 1011, "reason", String.valueOf(e.getMessage())));
                        }
                    }).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            return PhoneOps.o("ok", false, "err", "Live non raggiungibile dal telefono: " + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
        }
        live.put(s, new Object[] {ws, link});
        sendLive(ws, f.optString("setup"));
        return PhoneOps.o("ok", true);
    }

    static void sendLive(WebSocket ws, String text) throws Exception {
        synchronized (ws) { ws.sendText(text, true).get(10, TimeUnit.SECONDS); }
    }

    /** 8-bit µ-law → 16-bit little-endian PCM (G.711). */
    static byte[] muLaw(byte[] mu) {
        ByteBuffer b = ByteBuffer.allocate(mu.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (byte m : mu) {
            int u = ~m & 0xff, t = (((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4);
            b.putShort((short) ((u & 0x80) != 0 ? 0x84 - t : t - 0x84));
        }
        return b.array();
    }

    // ===== Wi-Fi direct: /p requests and the /a push long-poll, AES-GCM both ways =====

    void wifi(HttpExchange x, boolean pushes) throws IOException {
        try {
            if (!watchOnWifi) return;
            JSONObject req;
            try {
                req = new JSONObject(decrypt(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                x.sendResponseHeaders(403, -1);
                return;
            }
            byte[] out = encrypt((pushes ? waitPushes(req.optLong("after")) : ops.handle(req)).toString()).getBytes(StandardCharsets.UTF_8);
            if (!watchOnWifi) return;
            x.sendResponseHeaders(200, out.length);
            x.getResponseBody().write(out);
        } catch (Exception e) {
            x.sendResponseHeaders(500, -1);
        } finally {
            x.close();
        }
    }

    /** Holds the poll up to 50 s until there are pushes after the watch's last sequence number. */
    synchronized JSONObject waitPushes(long after) throws InterruptedException {
        if (after > seq) after = 0;
        JSONArray items = new JSONArray();
        for (int i = 0; i < 50 && items.length() == 0 && watchOnWifi; i++) {
            for (Object[] it : wifiItems) if ((Long) it[0] > after) items.put(it[1]);
            if (items.length() == 0) wait(1000);
        }
        return PhoneOps.o("seq", seq, "items", items);
    }

    // ===== ntfy relay (server side of ntfy.sh, and the phone listening on its topic) =====

    void ntfy(HttpExchange x) throws Exception {
        String[] p = x.getRequestURI().getPath().substring(1).split("/");
        Map<String, String> q = WebStandIn.query(x);
        if (p.length == 2 && "file".equals(p[0])) {
            // Attachments stay in memory for the life of the process with no expiry, whereas
            // ntfy.sh deletes attachments after a time.
            byte[] b = files.get(p[1]);
            WebStandIn.reply(x, b == null ? 404 : 200, "application/octet-stream", b == null ? new byte[0] : b);
        } else if (p.length == 2 && "json".equals(p[1])) {
            subscribe(x, p[0], q);
        } else if (p.length == 1 && !p[0].isEmpty() && ("POST".equals(x.getRequestMethod()) || "PUT".equals(x.getRequestMethod()))) {
            byte[] body = WebStandIn.body(x);
            // Only the filename and message query parameters are read here. ntfy.sh also takes
            // them from headers such as X-Filename and X-Message, along with options like title,
            // priority and tags, all of which this stub ignores. So a file sent with only a header
            // is stored as a text message.
            boolean file = q.containsKey("filename");
            JSONObject ev = publish(p[0], file ? q.getOrDefault("message", "") : new String(body, StandardCharsets.UTF_8), file ? body : null, q.get("filename"));
            WebStandIn.reply(x, 200, "application/json", ev.toString().getBytes(StandardCharsets.UTF_8));
            if (p[0].equals(topic)) pool.execute(() -> relay(ev, file ? body : null));
        } else {
            WebStandIn.reply(x, 404, "application/json", "{\"code\":40401,\"error\":\"page not found\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    JSONObject publish(String t, String message, byte[] file, String name) {
        JSONObject ev = PhoneOps.o("id", Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE, 36), "time", System.currentTimeMillis() / 1000,
                "event", "message", "topic", t, "message", message);
        if (file != null) {
            String id = ev.optString("id");
            files.put(id, file);
            PhoneOps.put(ev, "attachment", PhoneOps.o("name", name, "size", file.length, "url", "https://ntfy.sh/file/" + id));
        }
        synchronized (ntfy) {
            // A topic keeps at most its last 300 events, with no expiry by age, unlike ntfy.sh's
            // time-limited message cache.
            List<JSONObject> l = ntfy.computeIfAbsent(t, k -> new ArrayList<>());
            l.add(ev);
            while (l.size() > 300) l.remove(0);
            ntfy.notifyAll();
        }
        return ev;
    }

    /** poll=1 answers what is there; otherwise the stream stays open (up to an hour) and sends events as they come. */
    void subscribe(HttpExchange x, String t, Map<String, String> q) throws Exception {
        // Only a plain run of digits is taken as Unix seconds. Anything else falls back to 0 and
        // replays every event kept for the topic, such as a duration like "10m" or a message id,
        // both of which ntfy.sh accepts for since.
        long since = q.getOrDefault("since", "0").matches("\\d+") ? Long.parseLong(q.get("since")) : 0;
        boolean poll = q.containsKey("poll");
        x.getResponseHeaders().set("Content-Type", "application/x-ndjson; charset=utf-8");
        x.sendResponseHeaders(200, 0);
        OutputStream out = x.getResponseBody();
        Set<String> sent = new HashSet<>();
        if (!poll) line(out, PhoneOps.o("id", "open", "time", System.currentTimeMillis() / 1000, "event", "open", "topic", t));
        for (int i = 0; i < 3600; i++) {
            List<JSONObject> now = new ArrayList<>();
            synchronized (ntfy) {
                for (JSONObject ev : ntfy.getOrDefault(t, new ArrayList<>())) if (ev.optLong("time") >= since && sent.add(ev.optString("id"))) now.add(ev);
                if (now.isEmpty() && !poll) ntfy.wait(1000);
            }
            for (JSONObject ev : now) line(out, ev);
            if (poll) break;
            if (i % 30 == 29) line(out, PhoneOps.o("id", "ka" + i, "time", System.currentTimeMillis() / 1000, "event", "keepalive", "topic", t));
        }
    }

    static void line(OutputStream out, JSONObject ev) throws IOException {
        out.write((ev + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** The phone reads a request from its topic and answers on topic-r (a large spoken "file" goes as an attachment). */
    void relay(JSONObject ev, byte[] attachment) {
        try {
            JSONObject req = new JSONObject(ev.optString("message"));
            if (attachment != null && "aesgcm".equals(req.optString("enc"))) PhoneOps.put(req, "aac", Base64.getEncoder().encodeToString(open(attachment)));
            publish(topic + "-r", PhoneOps.o("id", req.opt("id"), "ricevuto", true).toString(), null, null);
            JSONObject r = PhoneOps.put(ops.handle(req), "id", req.opt("id"));
            byte[] file = null;
            if (r.toString().length() > 4000 && r.has("file")) {
                file = r.optString("file").getBytes(StandardCharsets.UTF_8);
                r.remove("file");
            }
            publish(topic + "-r", r.toString(), file, file == null ? null : "voce.txt");
        } catch (Exception e) {
            // not a request envelope: nothing to answer
        }
    }

    // ===== crypto and framing =====

    SecretKeySpec key() throws Exception {
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(Base64.getDecoder().decode(secret)), "AES");
    }

    byte[] seal(byte[] plain) throws Exception {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        byte[] enc = c.doFinal(plain), block = new byte[12 + enc.length];
        System.arraycopy(iv, 0, block, 0, 12);
        System.arraycopy(enc, 0, block, 12, enc.length);
        return block;
    }

    byte[] open(byte[] block) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, block, 0, 12));
        return c.doFinal(block, 12, block.length - 12);
    }

    String encrypt(String text) {
        try { return "e:" + Base64.getEncoder().encodeToString(seal(text.getBytes(StandardCharsets.UTF_8))); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    String decrypt(String text) throws Exception {
        return new String(open(Base64.getMimeDecoder().decode(text.startsWith("e:") ? text.substring(2) : text)), StandardCharsets.UTF_8);
    }

    static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(out)) { z.write(text.getBytes(StandardCharsets.UTF_8)); }
        return out.toByteArray();
    }

    static String gunzip(byte[] data) throws IOException {
        try (GZIPInputStream z = new GZIPInputStream(new ByteArrayInputStream(data))) { return new String(z.readAllBytes(), StandardCharsets.UTF_8); }
    }
}
