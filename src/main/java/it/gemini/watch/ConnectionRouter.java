/*
 * Sends HTTP requests either directly with HttpURLConnection or through BluetoothGateway as a JSON
 * envelope. It picks the transport on each call from the link preference ("auto", "bt", "net"),
 * the current connectivity and whether a Google or Groq key is missing. init must run first,
 * because the connectivity checks read appContext and routeRequest reads gateway for the
 * preference and the diagnostic log. Both transports fill a Response with code, body and route,
 * store the route in the shared volatile lastRoute, and leave a timing message in the per-thread
 * statusText that getLastStatus reads back on the same thread.
 */
package it.gemini.watch;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Sceglie come raggiungere i server (momento della chiamata): internet quando e disponibile,
 altrimenti il Bluetooth verso il telefono. */
public abstract class ConnectionRouter {
    public static Context appContext;
    public static Prefs gateway;
    public static volatile String lastRoute = "";
    /**
     * Being a ThreadLocal, the status returned by getLastStatus is the one set by the last request
     * on the calling thread; any other thread sees its own value or "".
     */
    public static final ThreadLocal statusText = new ThreadLocal();
    public static void init(Context ctx, Prefs g) {
        appContext = ctx.getApplicationContext();
        gateway = g;
    }

    public static boolean isInternetAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService("connectivity");
            Network n = cm.getActiveNetwork();
            if (n == null) return false;
            NetworkCapabilities c = cm.getNetworkCapabilities(n);
            // Both capability flags must be present: an active network that lacks either one
            // counts as offline.
            return c != null && c.hasCapability(12) && c.hasCapability(16);
        } catch (Throwable t) {
            // Any failure here, including appContext still being null before init, counts as
            // online, so auto mode then tries HTTP first.
            return true;
        }
    }

    public static String getLastStatus() {
        String s = (String) statusText.get();
        return s == null ? "" : s;
    }

    public static String getNetworkType() {
        try {
            ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService("connectivity");
            Network n = cm.getActiveNetwork();
            NetworkCapabilities c = n == null ? null : cm.getNetworkCapabilities(n);
            if (c == null) return "";
            // Transports 1 or 3 are reported as "wifi", transport 0 as "rete mobile", and any
            // other active transport as "telefono".
            if (c.hasTransport(1) || c.hasTransport(3)) {
                return "wifi";
            }
            return c.hasTransport(0) ? "rete mobile" : "telefono";
        } catch (Throwable t) {
            return "";
        }
    }

    public static String getLastRoute() {
        return lastRoute;
    }

    public static void setStatus(String s) {
        statusText.set(s);
    }

    public static void setInternetStatus(String s) {
        // Marks the route as internet without going through sendHttp; lastRoute is shared by all
        // threads, while the status text belongs to this thread only.
        lastRoute = "internet";
        statusText.set(s);
    }

    public static String getHost(String url) {
        try {
            return new URL(url).getHost();
        } catch (Exception e) {
            // A malformed URL gives "?" so the diagnostic messages can still be built.
            return "?";
        }
    }

    /**
     * Bluetooth goes first when link is "bt"; when the URL is Google's with an empty
     * x-goog-api-key, or Groq's with an Authorization of at most 6 trimmed characters; when link
     * is "auto", the device is offline and Bluetooth is ready; or when link is "auto", the URL is
     * neither API and BluetoothGateway prefers Bluetooth. Example: link "auto", a Groq URL and
     * "Bearer " trims to "Bearer", length 6, so the request goes over Bluetooth. With no gateway
     * the link counts as "auto".
     */
    public static Response routeRequest(String m, String u, Map h, String body, byte[] raw, int timeout) throws IOException, InterruptedException, JSONException {
        Prefs s = gateway;
        String link = s != null ? s.getLink() : "auto";
        String goog = h != null ? (String) h.get("x-goog-api-key") : null;
        String auth = h != null ? (String) h.get("Authorization") : null;
        boolean punoGoogleACaldo = u.contains("googleapis.com") && (goog == null || goog.length() == 0);
        boolean puntoGroqACaldo = u.contains("api.groq.com") && (auth == null || auth.trim().length() <= 6);
        boolean puntoNeroESenzaChiave = punoGoogleACaldo || puntoGroqACaldo;
        boolean bluetoothQuando = "bt".equals(link) || puntoNeroESenzaChiave || ("auto".equals(link) && !isInternetAvailable() && BluetoothGateway.isBluetoothReady()) || ("auto".equals(link) && !u.contains("googleapis.com") && !u.contains("api.groq.com") && BluetoothGateway.prefersBluetooth());
        // "net" overrides every Bluetooth condition, even a missing key, and sends the request
        // straight over HTTP.
        boolean internetAllMenoSeNet = !"net".equals(link) && bluetoothQuando;
        if (internetAllMenoSeNet) {
            try {
                return sendViaBluetooth(m, u, h, body, raw, timeout);
            } catch (IOException e) {
                Prefs prefs = gateway;
                if (prefs != null) {
                    prefs.appendDiag("Bluetooth non riuscito per " + getHost(u) + " (" + GeminiClient.truncate(String.valueOf(e.getMessage()), 60) + ")" + ("auto".equals(link) && !puntoNeroESenzaChiave ? ": provo internet" : ""));
                }
                // Con una chiave mancante riprovare via internet non serve: si rilancia l'errore.
                if ("auto".equals(link) && !puntoNeroESenzaChiave) {
                    // In auto mode a failed Bluetooth send falls back to HTTP once; an IOException
                    // from that fallback propagates, and Bluetooth is not tried again.
                    return sendHttp(m, u, h, body, raw, timeout);
                }
                throw e;
            }
        }
        try {
            return sendHttp(m, u, h, body, raw, timeout);
        } catch (IOException e2) {
            // Logs only when Bluetooth will not be tried next, which happens when the link is not
            // "auto" or Bluetooth is not ready.
            if (s != null && !("auto".equals(link) && BluetoothGateway.isBluetoothReady())) {
                s.appendDiag("Internet non raggiungibile per " + getHost(u) + " e Bluetooth non usato (collegamento: " + link + (!BluetoothGateway.isBluetoothReady() ? ", Bluetooth spento o senza telefono accoppiato" : "") + ")");
            }
            // Non-auto links, an unready Bluetooth and every kind of interruption rethrow, so a
            // cancelled request is never repeated on the other transport.
            if (!"auto".equals(link) || !BluetoothGateway.isBluetoothReady() || Thread.currentThread().isInterrupted() || (e2 instanceof InterruptedIOException) || String.valueOf(e2.getMessage()).contains("interrupted")) {
                throw e2;
            }
            String low = String.valueOf(e2.getMessage()).toLowerCase();
            // Only failures whose lowercased message lacks "http " go on to the Bluetooth retry
            // below.
            if (low.contains("http ")) {
                throw e2;
            }
            if (s != null) {
                s.appendDiag("Internet non raggiungibile (" + GeminiClient.truncate(low, 40) + "): provo il Bluetooth");
            }
            return sendViaBluetooth(m, u, h, body, raw, timeout);
        }
    }

    public static Response request(String m, String u, Map h, String json, int timeout) throws IOException, InterruptedException, JSONException {
        return routeRequest(m, u, h, json, null, timeout);
    }

    /**
     * Packs the request as a JSON object with kind "http", method, URL and headers. A text body
     * goes in "b" and a raw body in "b64" as Base64 without line breaks; if both are given, both
     * are set. The gateway wait is the request timeout plus 20 s, so 30000 becomes 50000 ms.
     */
    public static Response sendViaBluetooth(String m, String u, Map h, String body, byte[] raw, int timeout) throws IOException, InterruptedException, JSONException {
        JSONObject hObj = new JSONObject();
        if (h != null) {
            for (Map.Entry e : (Set<Map.Entry>) h.entrySet()) {
                hObj.put((String) e.getKey(), e.getValue());
            }
        }
        JSONObject req = new JSONObject().put("k", "http").put("m", m).put("u", u).put("h", hObj);
        if (body != null) {
            req.put("b", body);
        }
        if (raw != null) {
            req.put("b64", Base64.encodeToString(raw, Base64.NO_WRAP));
        }
        long t0 = System.currentTimeMillis();
        JSONObject resp = BluetoothGateway.sendRequest(req, (long) timeout + 20000);
        // Elapsed time is truncated to tenths of a second: 1234 ms → 12 → 1.2 s.
        statusText.set("via Bluetooth " + ((System.currentTimeMillis() - t0) / 100 / 10.0) + " s");
        Response out = new Response();
        out.code = resp.optInt("code");
        // A reply with no code, or with code 0, means the gateway failed. Its "err" text becomes
        // an IOException, which routeRequest in auto mode may answer by retrying over HTTP.
        if (out.code == 0) {
            throw new IOException("Gateway: " + resp.optString("err", "errore"));
        }
        out.body = resp.optString("b", "");
        out.route = "Bluetooth";
        lastRoute = "Bluetooth";
        // The size is counted in characters for a text body and in bytes for a raw one. Only
        // transfers above 20000 are logged, so 51200 is shown as "50 KB".
        int sentLen = body != null ? body.length() : raw != null ? raw.length : 0;
        Prefs prefs = gateway;
        if (prefs != null && sentLen > 20000) {
            prefs.appendDiag("Bluetooth: " + sentLen / 1024 + " KB inviati, " + out.body.length() / 1024 + " KB ricevuti in " + ((System.currentTimeMillis() - t0) / 100 / 10.0) + " s");
        }
        return out;
    }

    public static Response requestBytes(String m, String u, Map h, byte[] raw, int timeout) throws IOException, InterruptedException, JSONException {
        return routeRequest(m, u, h, null, raw, timeout);
    }

    /**
     * The connect timeout is always 15 s, and the timeout argument sets only the read timeout. A
     * raw body takes precedence over a text body and is written in fixed-length mode. HTTP error
     * codes are returned in the Response, not thrown.
     */
    public static Response sendHttp(String ma, String u, Map h, String body, byte[] raw, int timeout) throws IOException {
        long t0 = System.currentTimeMillis();
        HttpURLConnection conn = (HttpURLConnection) new URL(u).openConnection();
        try {
            conn.setRequestMethod(ma);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(timeout);
            if (h != null) {
                for (Map.Entry e : (Set<Map.Entry>) h.entrySet()) {
                    conn.setRequestProperty((String) e.getKey(), (String) e.getValue());
                }
            }
            if (body != null || raw != null) {
                conn.setDoOutput(true);
                byte[] data = raw != null ? raw : body.getBytes("UTF-8");
                conn.setFixedLengthStreamingMode(data.length);
                OutputStream os = conn.getOutputStream();
                os.write(data);
                os.close();
            }
            Response out = new Response();
            out.code = conn.getResponseCode();
            long t1 = System.currentTimeMillis();
            // For codes of 400 or more the error stream is read so the caller gets the server's
            // error body; a null stream gives "".
            InputStream in = out.code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            out.body = in == null ? "" : readStream(in);
            long t2 = System.currentTimeMillis();
            // "server" spans from opening the connection to receiving the response code, and
            // "download" spans the body read; both are truncated to tenths, as on the Bluetooth
            // path.
            double server = ((double) ((t1 - t0) / 100)) / 10.0d;
            double download = ((double) ((t2 - t1) / 100)) / 10.0d;
            int kb = out.body.length() / 1024;
            statusText.set("server " + server + " s, download " + kb + " KB in " + download + " s");
            out.route = "internet";
            lastRoute = "internet";
            return out;
        } finally {
            // Runs even when writing or reading throws, so the connection is always released.
            conn.disconnect();
        }
    }

    /**
     * Buffers all the bytes and decodes them as UTF-8 only at the end, so a multibyte character
     * split across two 8 KB reads stays intact; the stream is closed before returning.
     */
    public static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (true) {
            int n = in.read(buf);
            if (n <= 0) {
                in.close();
                return out.toString("UTF-8");
            }
            out.write(buf, 0, n);
        }
    }

    /**
     * Sends a GET with a fixed User-Agent and an 8 s read timeout, routed like any other request.
     */
    public static Response getWithUserAgent(String u) throws IOException, InterruptedException, JSONException {
        Map h = new LinkedHashMap();
        h.put("User-Agent", "voice-assistant-huawei");
        return request("GET", u, h, null, 8000);
    }

    public static final class Response {
        public int code;
        public String body = "";
        public String route = "";
    }
}
