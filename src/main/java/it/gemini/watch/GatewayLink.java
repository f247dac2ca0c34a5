package it.gemini.watch;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/** Collegamento diretto in Wi-Fi (HTTP su LAN) con il Gateway: le richieste e le risposte
 *  sono cifrate con AES-GCM, con la chiave derivata dal segreto. */
public abstract class GatewayLink {
    /** Fino a quest'ora il Gateway non viene ritentato (nessun IP ha risposto). */
    public static volatile long retryAfter = 0;
    /** Connessione in corso verso il Gateway (serve per richiedere la chiusura subito). */
    public static volatile HttpURLConnection activeConnection;
    /** Ultimo Gateway a cui ci siamo collegati con successo. */
    public static volatile String lastGateway = "";
    /** Ora dell'ultima risposta valida del Gateway. */
    public static volatile long lastSuccessTime = 0;

    /** Richiede al Gateway tutto cio che e dopo la data (cifrato di andata e ritorno). */
    public static JSONObject fetchAfter(Prefs app, long after)
            throws GatewayException, UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        String reply = request(app, "/a", new JSONObject().put("after", after).toString(),
                65000);
        return reply == null ? null : new JSONObject(reply);
    }

    /** Manda un pacchetto al Gateway. */
    public static JSONObject postPayload(Prefs app, JSONObject payload, long timeoutMs)
            throws GatewayException, UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        // Read timeout is the caller's timeout plus 5 s, capped at 120 s. For example, 30000 gives
        // 35000 and 200000 gives 120000.
        String reply = request(app, "/p", payload.toString(),
                (int) Math.min(timeoutMs + 5000, 120000));
        return reply == null ? null : new JSONObject(reply);
    }

    /** Blocco = 12 byte di IV + cifrato con tag. */
    public static byte[] decrypt(byte[] block, String secret) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        // The IV is read from the first 12 bytes of the block. The rest is ciphertext plus a
        // 128-bit tag.
        c.init(javax.crypto.Cipher.DECRYPT_MODE, deriveKey(secret),
                new javax.crypto.spec.GCMParameterSpec(128, block, 0, 12));
        return c.doFinal(block, 12, block.length - 12);
    }

    public static byte[] encrypt(byte[] plain, String secret) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // Each message gets a fresh random 12-byte IV. The block is the IV followed by the
        // ciphertext with its 16-byte tag.
        byte[] iv = new byte[12];
        new java.security.SecureRandom().nextBytes(iv);
        javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        c.init(javax.crypto.Cipher.ENCRYPT_MODE, deriveKey(secret),
                new javax.crypto.spec.GCMParameterSpec(128, iv));
        byte[] enc = c.doFinal(plain);
        byte[] block = new byte[12 + enc.length];
        System.arraycopy(iv, 0, block, 0, 12);
        System.arraycopy(enc, 0, block, 12, enc.length);
        return block;
    }

    /** IP su cui cercare il Gateway: prima l'ultimo IP usato, poi quelli configurati,
     *  poi l'indirizzo del router. */
    public static java.util.List getCandidateHosts(Prefs app) {
        java.util.List hosts = new java.util.ArrayList();

        // prima l'ultimo Gateway che ha risposto
        if (lastGateway.length() > 0) {
            hosts.add(lastGateway);
        }

        String cfg = app.getGwLan();
        // The configuration is "host1,host2|port". Only the part before '|' lists hosts, and blank
        // or repeated entries are skipped.
        String hosts1 = cfg.contains("|") ? cfg.substring(0, cfg.indexOf('|')) : cfg;
        for (String h : hosts1.split(",")) {
            h = h.trim();
            if (h.length() > 0 && !hosts.contains(h)) {
                hosts.add(h);
            }
        }
        try {
            WifiManager wm = (WifiManager) Prefs.appContext
                    .getSystemService(Context.WIFI_SERVICE);
            int gw = wm.getDhcpInfo().gateway;
            if (gw != 0) {
                // DhcpInfo stores the IPv4 address low byte first. For example, 0x0101A8C0 becomes
                // 192.168.1.1.
                String ip = (gw & 0xff) + "." + ((gw >> 8) & 0xff) + "."
                        + ((gw >> 16) & 0xff) + "." + ((gw >> 24) & 0xff);
                if (!hosts.contains(ip)) hosts.add(ip);
            }
        } catch (Throwable ignored) {
        }
        return hosts;
    }

    /** Deriva la chiave AES dallo SHA-256 del segreto (in base64). */
    public static javax.crypto.spec.SecretKeySpec deriveKey(String secret)
            throws NoSuchAlgorithmException {
        // SHA-256 yields 32 bytes, so the key is AES-256. Flag 0 is Base64 DEFAULT.
        byte[] key = java.security.MessageDigest.getInstance("SHA-256").digest(
                android.util.Base64.decode(secret, android.util.Base64.DEFAULT));
        return new javax.crypto.spec.SecretKeySpec(key, "AES");
    }

    /** Interrompe la connessione in corso e azzera l'attesa prima di ritentare. */
    public static void disconnect() {
        // Clearing the delay lets isAvailable allow a new attempt immediately.
        retryAfter = 0;
        HttpURLConnection c = activeConnection;
        if (c != null) {
            try {
                c.disconnect();
            } catch (Throwable ignored) {
            }
        }
    }

    /** Prova gli IP in ordine e restituisce la prima risposta decifrata. Se un IP non si
     *  collega passa al successivo; se si collega ma la risposta fallisce restituisce null
     *  (o GatewayException per "/p"). Se nessuno risponde, o il segreto e diverso,
     *  restituisce null e rimanda i tentativi. */
    public static String request(Prefs app, String path, String body, int timeoutMs)
            throws GatewayException, UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {

        String secret = app.getVocSegreto();
        // The request is encrypted once and the same bytes are sent to every host tried.
        byte[] data = ("e:" + android.util.Base64.encodeToString(
                encrypt(body.getBytes("UTF-8"), secret), android.util.Base64.NO_WRAP))
                .getBytes("UTF-8");
        int port = getPort(app);

        for (Object obj : getCandidateHosts(app)) {
            String host = (String) obj;
            HttpURLConnection conn = null;
            boolean connected = false;
            try {
                conn = (HttpURLConnection) new URL(
                        "http://" + host + ":" + port + path).openConnection();
                // A recently answering last gateway gets 3000 ms to connect (success within
                // 1800000 ms, 30 minutes). Every other candidate gets 800 ms, so unreachable IPs
                // fail quickly.
                conn.setConnectTimeout(host.equals(lastGateway)
                        && System.currentTimeMillis() - lastSuccessTime < 1800000 ? 3000 : 800);
                conn.setReadTimeout(timeoutMs);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setFixedLengthStreamingMode(data.length);
                // Only "/a" registers its connection, so disconnect() can abort that long read (65
                // s timeout).
                if ("/a".equals(path)) {
                    activeConnection = conn;
                }
                // A failure before this point counts as "not reached" and moves on to the next
                // host. After it, the gateway was reached, so a failure ends the search.
                OutputStream os = conn.getOutputStream();
                // da qui il Gateway e stato raggiunto
                connected = true;
                os.write(data);
                os.flush();
                int code = conn.getResponseCode();
                if (code == 403) throw new IOException("segreto diverso");
                if (code != 200) throw new IOException("HTTP " + code);
                InputStream is = conn.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                for (int n; (n = is.read(buf)) > 0; ) baos.write(buf, 0, n);
                String rsp = baos.toString("UTF-8");
                // The "e:" prefix is optional in the reply, and the remainder is base64.
                if (rsp.startsWith("e:")) rsp = rsp.substring(2);
                // A wrong key or altered data makes the GCM tag check throw a BadPaddingException.
                // That is not an IOException, so it leaves this method instead of being caught
                // below.
                String res = new String(decrypt(
                        android.util.Base64.decode(rsp, android.util.Base64.DEFAULT), secret), "UTF-8");
                // Success time and last gateway are recorded only after decryption succeeds.
                lastSuccessTime = System.currentTimeMillis();
                if (!host.equals(lastGateway)) {
                    lastGateway = host;
                    app.appendDiag("Collegamento diretto con Gateway in Wi-Fi: " + host + " (senza internet)");
                }
                return res;
            } catch (IOException e) {
                // A 403 stops trying the remaining hosts. The break falls through to the 15 s
                // retry delay below.
                if ("segreto diverso".equals(e.getMessage())) {
                    app.appendDiag("Collegamento diretto con Gateway: segreto diverso, ricollega una volta l'orologio via Bluetooth");
                    break;
                }
                if (!connected) {
                    continue;
                }
                // Only "/p" reports a failed exchange to the caller. Other paths return null and
                // leave retryAfter unchanged.
                if ("/p".equals(path)) {
                    throw new GatewayException("Gateway in Wi-Fi: " + e.getMessage());
                }
                return null;
            } finally {
                if (conn != null) conn.disconnect();
                // Clear the shared field only if it still holds this connection, so another
                // connection registered meanwhile is kept.
                if (activeConnection == conn) activeConnection = null;
            }
        }

        // Reached when no host connected or the secret was rejected. isAvailable stays false for
        // the next 15 s.
        retryAfter = System.currentTimeMillis() + 15000;
        return null;
    }

    public static int getPort(Prefs app) {
        String cfg = app.getGwLan();
        // Without '|', or with an unparsable port, 8766 is used.
        if (!cfg.contains("|")) return 8766;
        try {
            return Integer.parseInt(cfg.substring(cfg.indexOf('|') + 1).trim());
        } catch (Exception e) {
            return 8766;
        }
    }

    /** Vero se la rete attiva del telefono e il Wi-Fi. */
    public static boolean isWifiConnected() {
        try {
            ConnectivityManager cm = (ConnectivityManager) Prefs.appContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // Any failure, including a null active network, counts as no Wi-Fi.
            android.net.NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            return caps != null && caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean isAvailable(Prefs app) {
        // This needs a non-empty secret, the retry delay elapsed and Wi-Fi as the active network.
        return app != null
                && app.getVocSegreto().length() != 0
                && System.currentTimeMillis() >= retryAfter
                && isWifiConnected();
    }

    public static final class GatewayException extends IOException {
        public GatewayException(String msg) {
            super(msg);
        }
    }

    /** Vero se un Gateway ha risposto negli ultimi due minuti e il telefono e in Wi-Fi. */
    public static boolean isRecentlyConnected() {
        return lastGateway.length() > 0
                && System.currentTimeMillis() - lastSuccessTime < 120000
                && isWifiConnected();
    }

}
