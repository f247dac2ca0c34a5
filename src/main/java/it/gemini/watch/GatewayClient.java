/*
 * Sends operation requests to a phone-side gateway and returns its JSON reply, choosing among a
 * Bluetooth link, a direct Wi-Fi link and the ntfy.sh relay. Callers enter through send,
 * sendChecked or sendWithListener. All three go through sendInternal, which stamps
 * MediaCacheSync.lastActivity for foreground requests, and then sendInternalBody, which calls
 * dispatch and copies the reply's phone language and "wad" flag into the Prefs host. dispatch
 * builds the request with id, version and op, tries the transports in order, and records the one
 * that answered in transport. State shared by all calls: host must be set through setHost before
 * dispatch runs, statusListener is set only while a sendWithListener call runs, and btTask holds
 * the Bluetooth connect attempt in flight.
 */
package it.gemini.watch;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class GatewayClient {

    /**
     * Receives the progress labels "bt", "net" and "uploaded" from dispatch and "received" from
     * pollForReply.
     */
    public interface StatusListener {
        void onStatus(String what);
    }

    /**
     * Read by dispatch for link mode, topic and secret, with no null check, so setHost must run
     * before any send.
     */
    public static Prefs host;

    /**
     * Label of the transport that last produced a reply; it stays empty until the first success
     * and keeps its old value when a call fails. It is volatile so other threads see the latest
     * label.
     */
    public static volatile String transport = "";

    public static String getTransport() {
        return transport;
    }

    public static Prefs getHost() {
        return host;
    }

    public static void setHost(Prefs p) {
        host = p;
    }

    public static volatile StatusListener statusListener;

    /**
     * A null reply becomes a localized exception. A reply without "ok" true becomes an exception
     * carrying its "errore" text, or a default text if that field is absent.
     */
    public static JSONObject sendChecked(String op, JSONObject payload, long timeoutMs) throws Exception {
        JSONObject r = send(op, payload, timeoutMs);
        if (r == null) throw new Exception(Localizer.getText("gwSilent"));
        if (!r.optBoolean("ok")) throw new Exception(r.optString("errore", "errore di Gateway Assistant"));
        return r;
    }

    /**
     * The listener is installed only for this call. The finally block clears it even when the send
     * throws.
     */
    public static JSONObject sendWithListener(String op, JSONObject payload, String attachKey, byte[] attachBytes, long timeoutMs, StatusListener l) throws Exception {
        statusListener = l;
        try {
            JSONObject r = sendInternal(op, payload, timeoutMs, attachKey, attachBytes);
            if (r == null) throw new Exception(Localizer.getText("gwSilent"));
            if (!r.optBoolean("ok")) throw new Exception(r.optString("errore", "errore di Gateway Assistant"));
            return r;
        } finally {
            statusListener = null;
        }
    }

    public static void notifyStatus(String what) {
        // Reading the volatile into a local keeps a concurrent clear from nulling it between the
        // check and the call. Listener exceptions are swallowed so status reporting cannot abort a
        // send.
        StatusListener l = statusListener;
        if (l != null) try { l.onStatus(what); } catch (Throwable ignored) { }
    }

    /**
     * True when Bluetooth is ready or a host with a non-empty topic exists. The direct Wi-Fi link
     * is not checked here.
     */
    public static boolean isAvailable() {
        return BluetoothGateway.isBluetoothReady() ||
                (GatewayClient.getHost() != null && GatewayClient.getHost().getGwTopic().length() > 0);
    }

    public static Future btTask;

    public static boolean waitForBluetooth(long maxMs) {
        return startBluetoothAndWait(maxMs);
    }

    /**
     * Under the class lock a pending task is reused, so concurrent callers share one connect
     * attempt. Each new attempt gets its own single-thread executor, which is shut down right
     * after submit so its thread ends with the task. Connect errors are swallowed; the result is
     * whatever isConnected reports when the wait ends.
     */
    public static boolean startBluetoothAndWait(long maxMs) {
        Future task;
        synchronized (GatewayClient.class) {
            if (btTask == null || btTask.isDone()) {
                ExecutorService ex = Executors.newSingleThreadExecutor();
                btTask = ex.submit(new Runnable() {
                    public void run() {
                        try {
                            BluetoothGateway.ensureConnected();
                        } catch (Exception ignored) {
                        }
                    }
                });
                ex.shutdown();
            }
            task = btTask;
        }
        try {
            // Waiting happens outside the lock so other callers are not blocked. With maxMs 0 the
            // get times out at once unless the task is done, which lets warmUpBluetooth start the
            // attempt without waiting.
            task.get(maxMs, TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {
        }
        return BluetoothGateway.isConnected();
    }

    /**
     * Copies at most max entries from "contatti" and skips items that are not objects. A missing
     * "nome" falls back to "numero", and "numero" and "tipo" default to "". With max 2 and a
     * second item that is a plain string, items one and three are kept. A max of zero or less
     * gives an empty array.
     */
    public static JSONArray extractContacts(JSONObject r, int max) {
        JSONArray out = new JSONArray();
        JSONArray da = r.optJSONArray("contatti");
        if (da == null) return out;
        for (int i = 0; i < da.length() && out.length() < max; i++) {
            JSONObject c = da.optJSONObject(i);
            if (c == null) continue;
            try {
                out.put(new JSONObject().put("nome", c.optString("nome", c.optString("numero"))).put("numero", c.optString("numero", "")).put("tipo", c.optString("tipo", "")));
            } catch (Exception ignored) { }
        }
        return out;
    }

    // Output is the 12-byte IV followed by the AES-GCM ciphertext and tag.
    public static byte[] encryptPayload(byte[] plain, String keyB64) throws java.security.InvalidAlgorithmParameterException, java.security.InvalidKeyException, java.security.NoSuchAlgorithmException, javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException, javax.crypto.NoSuchPaddingException {
        byte[] key = android.util.Base64.decode(keyB64, android.util.Base64.DEFAULT);
        java.security.MessageDigest sha = java.security.MessageDigest.getInstance("SHA-256");
        key = sha.digest(key);
        byte[] iv = new byte[12];
        new java.security.SecureRandom().nextBytes(iv);
        javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        c.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"), new javax.crypto.spec.GCMParameterSpec(128, iv));
        byte[] enc = c.doFinal(plain);
        byte[] out = new byte[12 + enc.length];
        System.arraycopy(iv, 0, out, 0, 12);
        System.arraycopy(enc, 0, out, 12, enc.length);
        return out;
    }

    /**
     * Nothing is logged from the "media-preferiti" thread. "esito_assistente" and "diag_orologio"
     * are logged only above 1.5 s. Time is shown truncated to tenths, so 2345 ms gives 23 / 10.0 =
     * 2.3 s. The host must be set.
     */
    public static void logTiming(String op, long startedMs) {
        if ("media-preferiti".equals(Thread.currentThread().getName())) return;
        long ms = System.currentTimeMillis() - startedMs;
        if (ms > 1500 || (!op.equals("esito_assistente") && !op.equals("diag_orologio")))
            GatewayClient.getHost().appendDiag("Gateway (" + transport + "): " + op + " in " + (ms / 100) / 10.0 + " s");
    }

    /**
     * Posts the text as a fixed-length UTF-8 body. A 429 status raises the localized rate-limit
     * message and any other status of 400 or above raises a generic error. The connection is
     * closed in finally either way.
     */
    public static void sendNtfyMessage(String topic, String message) throws java.io.IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("https://ntfy.sh/" + topic).openConnection();
        try {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            c.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            byte[] body = message.getBytes("UTF-8");
            c.setFixedLengthStreamingMode(body.length);
            java.io.OutputStream os = c.getOutputStream();
            os.write(body);
            os.close();
            int code = c.getResponseCode();
            if (code == 429) throw new java.io.IOException(Localizer.getText("ntfy429"));
            if (code >= 400) throw new java.io.IOException("canale ntfy non raggiungibile (HTTP " + code + ")");
        } finally {
            c.disconnect();
        }
    }

    public static void uploadNtfyAttachment(String topic, byte[] data, String cleartextMsg) throws java.io.IOException {
        // The cleartext goes URL-encoded into the message query parameter, while the bytes form
        // the PUT body under a fixed file name. In dispatch that cleartext is the request JSON and
        // the bytes are encrypted.
        URL url = new URL("https://ntfy.sh/" + topic + "?filename=vocale.bin&message=" + URLEncoder.encode(cleartextMsg, "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        try {
            c.setRequestMethod("PUT");
            c.setDoOutput(true);
            c.setConnectTimeout(10000);
            // The read timeout is twice the one for plain messages, leaving more room for the
            // upload.
            c.setReadTimeout(30000);
            c.setFixedLengthStreamingMode(data.length);
            java.io.OutputStream os = c.getOutputStream();
            os.write(data);
            os.close();
            int code = c.getResponseCode();
            if (code == 429) throw new java.io.IOException(Localizer.getText("ntfy429"));
            if (code >= 400) throw new java.io.IOException("allegato ntfy non accettato (HTTP " + code + ")");
        } finally {
            c.disconnect();
        }
    }

    public static JSONObject send(String op, JSONObject payload, long timeoutMs) throws Exception {
        return sendInternal(op, payload, timeoutMs, null, null);
    }

    /**
     * A payload with "sfondo" true counts as background and leaves lastActivity untouched.
     * Otherwise it is stamped both before and after, so a long request counts as activity at both
     * ends.
     */
    public static JSONObject sendInternal(String op, JSONObject payload, long timeoutMs, String attachKey, byte[] attachBytes) throws Exception {
        boolean isInternal = payload != null && payload.optBoolean("sfondo");
        if (!isInternal) { it.gemini.watch.MediaCacheSync.lastActivity = System.currentTimeMillis();
        }
        try {
        return sendInternalBody(op, payload, timeoutMs, attachKey, attachBytes);
        } finally {
        if (!isInternal) { it.gemini.watch.MediaCacheSync.lastActivity = System.currentTimeMillis();
        }
    }
        }

    /**
     * A null from dispatch is passed through unchanged. The language note is logged only when
     * setLinguaTel returns true. The "wad" value is applied only when the reply contains that key.
     */
    private static JSONObject sendInternalBody(String op, JSONObject payload, long timeoutMs, String attachKey, byte[] attachBytes) throws Exception {
        JSONObject resp = dispatch(op, payload, timeoutMs, attachKey, attachBytes);
        if (resp == null) return null;
        if (host != null) {
            if (host.setLinguaTel(resp.optString("lg", ""))) host.appendDiag("Lingua del telefono: " + resp.optString("lg") + (host.getLingua().length() > 0 ? " (sull'orologio è scelta a mano: " + host.getLingua() + ")" : ""));
        }
        if (host != null && resp.has("wad")
            && host.setGwWad(resp.optBoolean("wad") ? 1 : 0))
            host.appendDiag("WhatsApp diretto di Gateway: "
                + (resp.optBoolean("wad") ? "collegato"
                    : "non collegato (uso quello dell'orologio, se c'è)"));
        return resp;
    }

    public static String newRequestId() {
        // Concatenates the base-36 millisecond clock with a base-36 random number below 1,000,000,
        // with no separator.
        return Long.toString(System.currentTimeMillis(), 36) + Integer.toString((int) (Math.random() * 1000000), 36);
    }

    // Tries Bluetooth first, then direct Wi-Fi, then the ntfy relay.
    public static JSONObject dispatch(String op, JSONObject payload, long timeoutMs, String attachKey, byte[] attachBytes) throws Exception {
        // The payload is copied through its string form, so adding id, v and op leaves the
        // caller's object unchanged.
        JSONObject req = payload != null ? new JSONObject(payload.toString()) : new JSONObject();
        // A caller-supplied id is kept, because pollForReply matches the reply on it.
        String id = req.has("id") ? req.optString("id") : newRequestId();
        if (!req.has("id")) req.put("id", id);
        req.put("v", 1).put("op", op);
        it.gemini.watch.DeviceInfo.addDeviceInfo(req);
        long op0 = System.currentTimeMillis();

        // Link mode "net" turns Bluetooth off.
        boolean preferBluetooth = !"net".equals(host.getLink())
                && BluetoothGateway.isBluetoothReady();
        boolean btReady = preferBluetooth;
        // The short connect wait applies only when a relay topic exists and the mode is not "bt".
        // If the Wi-Fi link connected recently, Bluetooth is skipped instead. In "bt" mode or with
        // no topic, btReady stays true even while disconnected.
        if (preferBluetooth && !BluetoothGateway.isConnected()
                && GatewayClient.getHost().getGwTopic().length() != 0
                && !"bt".equals(host.getLink())) {
            if (!it.gemini.watch.GatewayLink.isRecentlyConnected())
                btReady = GatewayClient.startBluetoothAndWait(2500);
            else
                btReady = false;
        }
        if (btReady) {
            try {
                if (attachBytes != null) notifyStatus("bt");
                JSONObject toSend = req;
                if (attachBytes != null) {
                    // The attachment is added as base64 to a copy, so req stays without it for the
                    // Wi-Fi and relay paths.
                    toSend = new JSONObject(req.toString()).put(attachKey, android.util.Base64.encodeToString(attachBytes, android.util.Base64.NO_WRAP));
                }
                // The request travels as a JSON string inside an envelope. The Bluetooth timeout
                // gets 5 s on top of the caller's.
                JSONObject wrapped = new JSONObject().put("k", "ponte").put("t", toSend.toString());
                JSONObject resp = BluetoothGateway.sendRequest(wrapped, timeoutMs + 5000);
                // Any status other than 200 becomes an IOException, which the catch below handles
                // like a link failure.
                if (resp.optInt("code") != 200) throw new java.io.IOException(resp.optString("err", "errore Bluetooth"));
                transport = "Bluetooth";
                logTiming(op, op0);
                return new JSONObject(resp.optString("b", "{}"));
            } catch (java.io.IOException e2) {
                // Falling back is allowed only within 4 s of the start and when a relay topic
                // exists; otherwise the Bluetooth error is rethrown. Exceptions other than
                // IOException propagate directly.
                if (System.currentTimeMillis() - op0 > 4000 || host.getGwTopic().length() == 0) throw e2;
                host.appendDiag("Gateway via Bluetooth non raggiungibile (" + GeminiClient.truncate(String.valueOf(e2.getMessage()), 40) + "): uso ntfy");
            }
        }

        // Skipped in "bt" mode. A null from postPayload falls through to the relay.
        if (!"bt".equals(host.getLink()) && it.gemini.watch.GatewayLink.isAvailable(host)) {
            JSONObject toSend = req;
            if (attachBytes != null) {
                toSend = new JSONObject(req.toString()).put(attachKey, android.util.Base64.encodeToString(attachBytes, android.util.Base64.NO_WRAP));
            }
            JSONObject r = it.gemini.watch.GatewayLink.postPayload(host, toSend, timeoutMs);
            if (r != null) {
                transport = "Wi-Fi diretto";
                logTiming(op, op0);
                return r;
            }
        }

        String topic = GatewayClient.getHost().getGwTopic();
        if (topic.length() == 0) throw new Exception(Localizer.getText("gwOff"));
        // Epoch seconds, 30 s back, so replies posted up to 30 s before this point are still
        // included. Messages for other requests are filtered out by id.
        long since = System.currentTimeMillis() / 1000 - 30;
        if (attachBytes != null) {
            // An attachment over the relay needs the shared secret, because it is encrypted with
            // it.
            String segreto = GatewayClient.getHost().getVocSegreto();
            if (segreto.length() == 0) {
                throw new Exception(Localizer.pickByLanguage("lontano dal telefono serve prima un collegamento Bluetooth con Gateway (una volta sola)", "away from the phone, the watch must first connect to Gateway via Bluetooth (once)", "lejos del teléfono, antes hace falta una conexión Bluetooth con Gateway (una sola vez)", "loin du téléphone, la montre doit d'abord se connecter à Gateway en Bluetooth (une fois)", "longe do telemóvel, o relógio tem primeiro de se ligar ao Gateway por Bluetooth (uma vez)", "longe do celular, o relógio precisa primeiro se conectar ao Gateway por Bluetooth (uma vez)", "далеч от телефона часовникът трябва първо да се свърже с Gateway през Bluetooth (веднъж)", "telefondan uzaktayken saat önce Bluetooth ile Gateway'e bağlanmalı (bir kez)", "fern vom Telefon muss sich die Uhr zuerst über Bluetooth mit Gateway verbinden (einmal)"));
            }
            // "enc" tells the receiver the attachment is AES-GCM encrypted. The request itself
            // travels in cleartext in the upload's message parameter.
            req.put("enc", "aesgcm");
            notifyStatus("net");
            uploadNtfyAttachment(topic, encryptPayload(attachBytes, segreto), req.toString());
            notifyStatus("uploaded");
        } else {
            sendNtfyMessage(topic, req.toString());
        }
        // A null reply from timeout or interrupt is returned as is, and transport keeps its
        // previous value.
        JSONObject reply = pollForReply(topic, id, since, timeoutMs);
        if (reply != null) {
            transport = "ntfy";
            logTiming(op, op0);
        }
        return reply;
    }

    /**
     * Returns when there is no host or no pending output. A non-urgent call also needs a live
     * Bluetooth link. The worker takes the pending text, sends its non-empty lines as
     * "diag_orologio", and on any failure puts the text back in front through prependDiagOut.
     */
    public static void runDiagnostics(final boolean urgent) {
        if (GatewayClient.getHost() == null || GatewayClient.getHost().getDiagOut().length() == 0) return;
        if (!urgent && !BluetoothGateway.isConnected()) return;
        new Thread(new Runnable() {
            public void run() {
                String diag = GatewayClient.getHost().takeDiagOut();
                if (diag.length() == 0) return;
                try {
                    JSONArray righe = new JSONArray();
                    for (String l : diag.split("\n")) if (l.length() > 0) righe.put(l);
                    JSONObject r = send("diag_orologio", Updater.decorateRequest(new JSONObject().put("righe", righe)), 8000);
                    if (r == null || !r.optBoolean("ok"))
                    GatewayClient.getHost().prependDiagOut(diag);
                } catch (Exception e) {
                    GatewayClient.getHost().prependDiagOut(diag);
                }
            }
        }, "diagnostica").start();
    }

    /**
     * Starts a background connect with a zero wait, only when the link mode allows Bluetooth and
     * it is ready but not yet connected.
     */
    public static void warmUpBluetooth() {
        if (GatewayClient.getHost() == null || "net".equals(host.getLink()) || !BluetoothGateway.isBluetoothReady() || BluetoothGateway.isConnected())
            return;
        new Thread(new Runnable() {
            public void run() {
                waitForBluetooth(0);
            }
        }, "bt-avvio").start();
    }

    // Polls the reply topic until a message carrying the request id arrives; a "ricevuto" ack without "ok" only reports receipt.
    public static JSONObject pollForReply(String topic, String id, long since, long timeoutMs) {
        // The deadline is checked only at the top of the loop, so the last round can overrun by
        // one sleep plus one request.
        long deadline = System.currentTimeMillis() + timeoutMs;
        long wait = 900;
        boolean segnalata = false;
        while (System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                return null;
            }
            // The wait runs 900, 1300, 1700, 2100 and then stays at 2500 ms. After a 429 the next
            // sleep is 5000 ms, and the wait then drops back to 2500.
            wait = Math.min(wait + 400, 2500);
            try {
                // Polls the topic with "-r" appended, asking for messages since the given second.
                HttpURLConnection c = (HttpURLConnection) new URL("https://ntfy.sh/" + topic + "-r/json?poll=1&since=" + since).openConnection();
                c.setConnectTimeout(8000);
                c.setReadTimeout(10000);
                int code = c.getResponseCode();
                if (code == 429) {
                    wait = 5000;
                    c.disconnect();
                    continue;
                }
                // Error bodies are parsed too. Lines that are not JSON, or whose message is not
                // JSON, are skipped by the inner catch.
                java.io.InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
                String body = is == null ? "" : ConnectionRouter.readStream(is);
                c.disconnect();
                for (String line : body.split("\n")) {
                    try {
                        JSONObject msg = new JSONObject(line);
                        String text = msg.optString("message", "");
                        if (text.length() == 0) continue;
                        JSONObject r = new JSONObject(text);
                        // The receipt ack is reported once per call, and polling continues until
                        // the full reply arrives.
                        if (id.equals(r.optString("id")) && r.optBoolean("ricevuto") && !r.has("ok")) {
                            if (!segnalata) { notifyStatus("received"); segnalata = true; }
                            continue;
                        }
                        if (!id.equals(r.optString("id"))) continue;
                        org.json.JSONObject att = msg.optJSONObject("attachment");
                        // The relay's attachment URL, if present, is exposed to the caller under
                        // "_file".
                        if (att != null && att.has("url")) r.put("_file", att.optString("url"));
                        return r;
                    } catch (Exception ignored) {
                    }
                }
            } catch (IOException ignored) {
            }
        }
        // Reached on timeout; network errors within the loop only cost a round.
        return null;
    }

}
