/*
 * Keeps one RFCOMM link from the watch to a Gateway service on a bonded phone and runs a request
 * and reply protocol over it. Each frame is a 4-byte big-endian length followed by a
 * GZIP-compressed UTF-8 JSON object. sendRequest tags a request with a fresh id, parks a
 * PendingRequest in pendingRequests and waits on its latch until the reader thread started by
 * connect matches a reply by id. The connection lives in static volatile fields shared by all
 * callers, and closeConnection is the one place that clears them, failing every waiting request.
 * Push frames skip the id table and go to alert, notification or PushListener handlers.
 */
package it.gemini.watch;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state and methods are static, so the process holds at most one Gateway connection at a time.
 */
public abstract class BluetoothGateway {

    /**
     * Receives every line passed to log, including the connect, close and test reports.
     */
    public static interface LogListener {
        void onLog(String m);
    }

    /**
     * onPush gets frames whose push value is not msg, trova, notif or notif_via; onClosed runs
     * each time closeConnection clears the current socket, and exceptions from either are
     * swallowed.
     */
    public static interface PushListener {
        void onPush(JSONObject j);

        void onClosed();
    }

    /**
     * The phone-side service must register this same UUID, or createRfcommSocketToServiceRecord
     * finds nothing to connect to.
     */
    public static final UUID serviceUuid = UUID.fromString("6c1b6f3e-5a0e-4c9b-9a51-7e3a1d2b8f01");
    /**
     * Serializes the length-then-payload writes so frames from concurrent senders cannot
     * interleave on the stream.
     */
    public static final Object writeLock = new Object();
    /**
     * Non-null means connected. It is held as a Closeable so closeConnection can compare by
     * identity against the socket a caller captured earlier.
     */
    public static volatile Closeable socket;
    public static volatile DataOutputStream socketOutput;
    /**
     * Maps Integer ids to PendingRequest. The HashMap is not thread-safe, so every access
     * synchronizes on the map itself.
     */
    public static final Map pendingRequests = new HashMap();
    /**
     * Only incremented under the BluetoothGateway.class lock. Starting at 1 keeps request ids
     * apart from the 0 sent by sendWithoutReply.
     */
    public static int requestCounter = 1;
    public static volatile Prefs settings;
    public static volatile LogListener logListener;
    public static volatile String connectedDeviceName = "";
    /**
     * Stamped when connect runs out of candidates, and ensureConnected refuses to retry for 8000
     * ms after it.
     */
    public static volatile long lastConnectFailureTime = 0;

    /**
     * A one-shot rendezvous. Either the reader sets response or closeConnection sets error, and
     * then the latch is counted down; the latch makes those writes visible to the thread returning
     * from await.
     */
    public static final class PendingRequest {
        public final CountDownLatch latch = new CountDownLatch(1);
        public JSONObject response;
        public String error;

        public PendingRequest() {
        }
    }
    public static volatile PushListener pushListener;
    /**
     * Progress of the large frame being read, with totalBytes at 0 whenever no such frame is in
     * flight.
     */
    public static volatile int receivedBytes = 0;
    public static volatile int totalBytes = 0;
    public static volatile long pendingTimestamp = 0;
    /**
     * 0 while the phone reports internet, otherwise the time of the latest report that it has
     * none.
     */
    public static volatile long internetLostTime = 0;

    public static void setSettingsAndLogger(Prefs s, LogListener l) {
        settings = s;
        logListener = l;
    }

    public static void setPushListener(PushListener p) {
        pushListener = p;
    }

    /**
     * Only checks the field and does not probe the link, so a dead socket counts as connected
     * until the reader notices.
     */
    public static boolean isConnected() {
        return socket != null;
    }

    /** Internet dal telefono e Gateway collegato: il Bluetooth è più veloce (la regola di ChatSession.chooseRoute). */
    public static boolean prefersBluetooth() {
        return isConnected() && "telefono".equals(ConnectionRouter.getNetworkType());
    }

    public static String getTimeoutMessage() {
        return Localizer.pickByLanguage(
                "timeout: Gateway non ha risposto via Bluetooth",
                "timeout: Gateway did not answer via Bluetooth",
                "timeout: Gateway no respondió por Bluetooth",
                "délai dépassé : Gateway n'a pas répondu en Bluetooth",
                "tempo esgotado: o Gateway não respondeu por Bluetooth",
                "tempo esgotado: o Gateway não respondeu por Bluetooth",
                "изтече времето: Gateway не отговори през Bluetooth",
                "zaman aşımı: Gateway Bluetooth ile yanıt vermedi",
                "Zeitüberschreitung: Gateway hat über Bluetooth nicht geantwortet");
    }

    /**
     * Example: 50,000 of 200,000 bytes gives 25. The result is capped at 99 while reading and is
     * -1 when no large frame is pending. The long arithmetic keeps the product from overflowing
     * int.
     */
    public static int getProgress() {
        int total = totalBytes;
        if (total <= 0) {
            return -1;
        }
        return Math.min(99, (int) ((long) receivedBytes * 100 / (long) total));
    }

    /**
     * True only with an enabled adapter and at least one bonded device; any throwable from the
     * platform gives false.
     */
    public static boolean isBluetoothReady() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter != null && adapter.isEnabled() && !adapter.getBondedDevices().isEmpty();
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * The window runs 60 seconds from the most recent no-internet report, not from the first one.
     */
    public static boolean isInternetLostRecently() {
        long lost = internetLostTime;
        return lost > 0
                && System.currentTimeMillis() - lost < 60000;
    }

    public static void clearConnectFailure() {
        lastConnectFailureTime = 0;
    }

    /**
     * The socket is read under the class lock and closed through closeConnection, which does
     * nothing if another thread has already replaced or cleared it.
     */
    public static void disconnect() {
        Closeable s;
        synchronized (BluetoothGateway.class) {
            s = socket;
        }
        if (s != null) {
            closeConnection(s, "chiuso dall'app");
        }
    }

    /**
     * Connects if needed and pings with an 8 s timeout. It then copies the Gateway's reported
     * keys, topic, secret and LAN address into settings, and times three echo round trips of a
     * 65,536-character payload.
     */
    public static String testConnection() throws IOException, InterruptedException, JSONException {
        long start = System.currentTimeMillis();
        boolean alreadyConnected = isConnected();
        ensureConnected();
        long connectTime = System.currentTimeMillis() - start;
        long pingStart = System.currentTimeMillis();
        JSONObject ping = sendRequest(Updater.decorateRequest(new JSONObject().put("k", "ping")), 8000);
        long pingTime = System.currentTimeMillis() - pingStart;
        if (settings != null) {
            settings.setGwKey(ping.optBoolean("chiave"));
            settings.setGwGroq(ping.optBoolean("chiaveGroq"));
            if (ping.optString("canale").length() > 0) {
                settings.setGwTopic(ping.optString("canale"));
            }
            settings.setVocSegreto(ping.optString("segreto"));
            if (ping.optJSONArray("lan") != null) {
                settings.setGwLan(ping.optJSONArray("lan").toString().replace("[", "").replace("]", "").replace("\"", "")
                        + "|" + ping.optInt("lanPorta", 8766));
            }
        }
        StringBuilder pacco = new StringBuilder();
        // The fixed seed produces the same payload on every run. Random characters keep GZIP from
        // shrinking the frame much, so the timing reflects near-full-size transfers.
        Random rnd = new Random(1);
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        for (int i = 0; i < 65536; i++) {
            pacco.append(chars.charAt(rnd.nextInt(64)));
        }
        String pacchetto = pacco.toString();
        long echoStart = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            sendRequest(new JSONObject().put("k", "eco").put("data", pacchetto), 30000);
        }
        // The floor of 1 ms prevents division by zero. Example: the three echoes taking 2000 ms
        // report 288 / 2 = 144 KB/s.
        long echoTime = Math.max(1L, System.currentTimeMillis() - echoStart);
        double kbSec = 288.0 / (echoTime / 1000.0);
        String report = "Gateway " + ping.optString("gw")
                + " su " + connectedDeviceName
                + (alreadyConnected ? "" : ", collegato in " + connectTime + " ms")
                + "\nRisposta in " + pingTime + " ms, velocità circa "
                + Math.round(kbSec) + " KB/s"
                + "\nChiave Gemini in Gateway: " + (ping.optBoolean("chiave") ? "sì" : "no")
                + ", chiave Groq: " + (ping.optBoolean("chiaveGroq") ? "sì" : "no");
        log("Prova Bluetooth: " + report.replace('\n', ' '));
        return report;
    }

    /**
     * Blocks until the matching reply arrives, the timeout passes, or the connection closes. A
     * timeout only abandons this request and leaves the link open, while a write failure tears the
     * link down.
     */
    public static JSONObject sendRequest(JSONObject request, long timeoutMs)
            throws IOException, InterruptedException, JSONException {
        ensureConnected();
        PendingRequest pending = new PendingRequest();
        int messageId;
        Closeable s;
        DataOutputStream out;
        // The id and the socket snapshot are taken together, so the request stays bound to one
        // connection even if another thread reconnects meanwhile.
        synchronized (BluetoothGateway.class) {
            messageId = requestCounter++;
            s = socket;
            out = socketOutput;
        }
        if (s == null || out == null) {
            throw new IOException(Localizer.pickByLanguage(
                    "Bluetooth non collegato",
                    "Bluetooth not connected",
                    "Bluetooth no conectado",
                    "Bluetooth non connecté",
                    "Bluetooth não ligado",
                    "Bluetooth não conectado",
                    "Bluetooth не е свързан",
                    "Bluetooth bağlı değil",
                    "Bluetooth nicht verbunden"));
        }
        // This modifies the caller's JSONObject, which keeps the added id.
        request.put("id", messageId);
        // Registered before writing, because the reader drops any reply whose id is not yet in the
        // map.
        synchronized (pendingRequests) {
            pendingRequests.put(messageId, pending);
        }
        byte[] data = compress(request.toString());
        try {
            synchronized (writeLock) {
                out.writeInt(data.length);
                out.write(data);
                out.flush();
            }
        } catch (IOException e) {
            // The entry is removed before closing, because closeConnection would otherwise fail it
            // with the generic interrupted error.
            synchronized (pendingRequests) {
                pendingRequests.remove(messageId);
            }
            closeConnection(s, String.valueOf(e.getMessage()));
            throw e;
        }
        if (!pending.latch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
            synchronized (pendingRequests) {
                pendingRequests.remove(messageId);
            }
            throw new IOException(getTimeoutMessage());
        }
        // Set by closeConnection when the link dropped while waiting.
        if (pending.error != null) {
            throw new IOException(pending.error);
        }
        return pending.response;
    }

    /**
     * Fire-and-forget. No entry is registered, so any frame coming back with id 0 matches nothing
     * and is dropped by the reader.
     */
    public static void sendWithoutReply(JSONObject request) throws IOException, JSONException {
        ensureConnected();
        Closeable s;
        DataOutputStream out;
        synchronized (BluetoothGateway.class) {
            s = socket;
            out = socketOutput;
        }
        if (s == null || out == null) {
            throw new IOException(Localizer.pickByLanguage(
                    "Bluetooth non collegato",
                    "Bluetooth not connected",
                    "Bluetooth no conectado",
                    "Bluetooth non connecté",
                    "Bluetooth não ligado",
                    "Bluetooth não conectado",
                    "Bluetooth не е свързан",
                    "Bluetooth bağlı değil",
                    "Bluetooth nicht verbunden"));
        }
        request.put("id", 0).put("nr", true);
        byte[] data = compress(request.toString());
        try {
            synchronized (writeLock) {
                out.writeInt(data.length);
                out.write(data);
                out.flush();
            }
        } catch (IOException e) {
            closeConnection(s, String.valueOf(e.getMessage()));
            throw e;
        }
    }

    /**
     * Tries bonded devices in order: the saved peer first, then other phone-class devices, and
     * every bonded device only when both of those give none. The list is cut to three. On success
     * it publishes the socket, saves the peer address and starts the reader thread.
     */
    public static void connect() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            throw new IOException(Localizer.pickByLanguage(
                    "Bluetooth spento",
                    "Bluetooth off",
                    "Bluetooth apagado",
                    "Bluetooth désactivé",
                    "Bluetooth desligado",
                    "Bluetooth desligado",
                    "Bluetooth е изключен",
                    "Bluetooth kapalı",
                    "Bluetooth aus"));
        }
        try {
            // Ongoing discovery slows RFCOMM connects, and failures here are ignored because
            // connecting can still proceed.
            adapter.cancelDiscovery();
        } catch (Throwable ignored) {
        }
        String savedAddress = settings != null ? settings.getBtPeer() : "";
        List candidates = new ArrayList();
        Set bonded = adapter.getBondedDevices();
        for (Iterator it = bonded.iterator(); it.hasNext();) {
            BluetoothDevice d = (BluetoothDevice) it.next();
            if (d.getAddress().equals(savedAddress)) {
                candidates.add(d);
            }
        }
        for (Iterator it = bonded.iterator(); it.hasNext();) {
            BluetoothDevice d = (BluetoothDevice) it.next();
            if (!candidates.contains(d) && isPhone(d)) {
                candidates.add(d);
            }
        }
        if (candidates.isEmpty()) {
            for (Iterator it = bonded.iterator(); it.hasNext();) {
                BluetoothDevice d = (BluetoothDevice) it.next();
                candidates.add(d);
            }
        }
        // Example: five bonded phones and no saved peer means only the first three are tried, so
        // at most about 18 s is spent on connect timeouts.
        while (candidates.size() > 3) {
            candidates.remove(candidates.size() - 1);
        }
        long start = System.currentTimeMillis();
        IOException lastError = null;
        for (Iterator it = candidates.iterator(); it.hasNext();) {
            BluetoothDevice device = (BluetoothDevice) it.next();
            final BluetoothSocket candidateSocket;
            try {
                candidateSocket = device.createRfcommSocketToServiceRecord(serviceUuid);
            } catch (IOException e) {
                lastError = e;
                continue;
            }
            // Chiude il socket se la connessione non riesce entro 6 secondi
            Thread timer = new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(6000);
                        candidateSocket.close();
                    } catch (Exception ignored) {
                    }
                }
            });
            timer.setDaemon(true);
            timer.start();
            try {
                candidateSocket.connect();
                // Stops the watchdog's sleep so it cannot close a socket that has just connected.
                timer.interrupt();
            } catch (IOException e) {
                lastError = e;
                timer.interrupt();
                try {
                    candidateSocket.close();
                } catch (IOException ignored) {
                }
                continue;
            }
            // socket is published before socketOutput, which is why senders check both fields for
            // null.
            socket = candidateSocket;
            socketOutput = new DataOutputStream(candidateSocket.getOutputStream());
            connectedDeviceName = deviceName(device);
            if (settings != null) {
                settings.setBtPeer(device.getAddress());
            }
            log("Bluetooth: collegato a Gateway su " + connectedDeviceName
                    + " in " + (System.currentTimeMillis() - start) + " ms");

            // The reader is bound to this exact socket, so when it fails it closes this connection
            // and never a newer one.
            final DataInputStream input = new DataInputStream(candidateSocket.getInputStream());
            Thread reader = new Thread(new Runnable() {
                public void run() {
                    readMessages(candidateSocket, input);
                }
            }, "bt-lettura");
            reader.setDaemon(true);
            reader.start();
            return;
        }
        // Starts the retry back-off. The error text appends the last low-level message, cut to 50
        // characters.
        lastConnectFailureTime = System.currentTimeMillis();
        throw new IOException(Localizer.pickByLanguage(
                "Gateway non trovato via Bluetooth (Gateway avviato sul telefono, con il permesso Bluetooth?)",
                "Gateway not found via Bluetooth (is Gateway running on the phone, with the Bluetooth permission?)",
                "Gateway no encontrado por Bluetooth (¿Gateway iniciado en el teléfono, con el permiso Bluetooth?)",
                "Gateway introuvable en Bluetooth (Gateway est-il lancé sur le téléphone, avec l'autorisation Bluetooth ?)",
                "Gateway não encontrado por Bluetooth (o Gateway está ativo no telemóvel, com a permissão de Bluetooth?)",
                "Gateway não encontrado por Bluetooth (o Gateway está ativo no celular, com a permissão de Bluetooth?)",
                "Gateway не е намерен през Bluetooth (работи ли Gateway на телефона, с разрешение за Bluetooth?)",
                "Gateway Bluetooth ile bulunamadı (Gateway telefonda Bluetooth izniyle çalışıyor mu?)",
                "Gateway über Bluetooth nicht gefunden (läuft Gateway auf dem Telefon, mit der Bluetooth-Berechtigung?)")
                + (lastError != null ? ": " + GeminiClient.truncate(String.valueOf(lastError.getMessage()), 50) : ""));
    }

    /**
     * Synchronized on the class, so concurrent callers wait for one connect attempt and then find
     * the socket set. Example: a failure at time t makes calls before t+8000 ms throw at once.
     * clearConnectFailure lets the next call retry immediately.
     */
    public static synchronized void ensureConnected() throws IOException {
        if (socket != null) {
            return;
        }
        if (System.currentTimeMillis() - lastConnectFailureTime < 8000) {
            throw new IOException(Localizer.pickByLanguage(
                    "Gateway non raggiungibile via Bluetooth (riprovo tra poco)",
                    "Gateway not reachable via Bluetooth (retrying shortly)",
                    "Gateway no disponible por Bluetooth (reintento en breve)",
                    "Gateway injoignable en Bluetooth (nouvel essai sous peu)",
                    "Gateway inacessível por Bluetooth (nova tentativa em breve)",
                    "Gateway inacessível por Bluetooth (nova tentativa em breve)",
                    "Gateway не е достъпен през Bluetooth (нов опит скоро)",
                    "Gateway'e Bluetooth ile ulaşılamıyor (birazdan yeniden denenecek)",
                    "Gateway über Bluetooth nicht erreichbar (neuer Versuch gleich)"));
        }
        connect();
    }

    /**
     * The identity check makes repeated calls harmless and keeps a stale socket's reader from
     * tearing down a newer connection.
     */
    public static synchronized void closeConnection(Closeable s, String reason) {
        if (socket != s) {
            return;
        }
        // The fields are cleared before anything else, so new senders see the link as down and
        // reconnect instead of writing to the closing socket.
        socket = null;
        socketOutput = null;
        try {
            s.close();
        } catch (IOException ignored) {
        }
        log("Bluetooth: collegamento chiuso (" + GeminiClient.truncate(reason, 50) + ")");
        AvvisoController.resetReconnect();
        PushListener listener = pushListener;
        if (listener != null) {
            try {
                listener.onClosed();
            } catch (Throwable ignored) {
            }
        }
        // Every waiter is woken with an error rather than being left until its timeout.
        synchronized (pendingRequests) {
            for (Iterator it = pendingRequests.values().iterator(); it.hasNext();) {
                PendingRequest p = (PendingRequest) it.next();
                p.error = "collegamento Bluetooth interrotto";
                p.latch.countDown();
            }
            pendingRequests.clear();
        }
    }

    /**
     * Runs on the reader thread until any exception, including a JSON parse or GZIP error, ends
     * the loop and closes this socket.
     */
    public static void readMessages(Closeable s, DataInputStream input) {
        try {
            while (true) {
                int length = input.readInt();
                // Rejects zero, negative and over-16 MiB lengths before allocating, because a
                // corrupt length would otherwise size the buffer.
                if (length <= 0 || length > 16 * 1024 * 1024) {
                    throw new IOException("messaggio non valido");
                }
                byte[] data = new byte[length];
                // Frames over 16,384 bytes are read in 8 KB chunks to feed getProgress. The
                // finally block resets totalBytes so progress returns to -1 even when the read
                // fails.
                if (length > 16384) {
                    receivedBytes = 0;
                    totalBytes = length;
                    int got = 0;
                    try {
                        while (got < length) {
                            int n = input.read(data, got, Math.min(8192, length - got));
                            if (n < 0) {
                                throw new EOFException();
                            }
                            got += n;
                            receivedBytes = got;
                        }
                    } finally {
                        totalBytes = 0;
                    }
                } else {
                    input.readFully(data);
                }
                JSONObject message = new JSONObject(decompress(data));
                // msg and trova reach AvvisoController only the first time markIfNew sees them.
                // For notifications, notif_via is always shown, while notif is deduplicated the
                // same way.
                if ("msg".equals(message.optString("push")) || "trova".equals(message.optString("push"))) {
                    if (AvvisoListener.markIfNew(message)) {
                        AvvisoController.handleMessage(message);
                    }
                } else if ("notif".equals(message.optString("push")) || "notif_via".equals(message.optString("push"))) {
                    if ("notif_via".equals(message.optString("push")) || AvvisoListener.markIfNew(message)) {
                        Notifiche.show(Prefs.appContext, message);
                    }
                } else if (message.has("push")) {
                    PushListener listener = pushListener;
                    if (listener != null) {
                        try {
                            listener.onPush(message);
                        } catch (Throwable ignored) {
                        }
                    }
                } else {
                    // Diagnostics are written only on a change of state. Example: repeated
                    // no-internet reports refresh internetLostTime but add one diagnostic line;
                    // the first report with internet clears it and adds another.
                    if (message.has("pn")) {
                        boolean phoneNet = message.optInt("pn", 1) != 0;
                        if (!phoneNet && internetLostTime == 0) {
                            notifyUser("Gateway: il telefono non ha internet");
                        } else if (phoneNet && internetLostTime > 0) {
                            notifyUser("Gateway: internet del telefono tornato");
                        }
                        internetLostTime = phoneNet ? 0 : System.currentTimeMillis();
                    }
                    PendingRequest pending;
                    synchronized (pendingRequests) {
                        // Replies whose id is unknown, timed out or missing are dropped, because
                        // optInt then returns 0, which is never registered.
                        pending = (PendingRequest) pendingRequests.remove(message.optInt("id"));
                    }
                    if (pending != null) {
                        pending.response = message;
                        pending.latch.countDown();
                    }
                }
            }
        } catch (Exception e) {
            closeConnection(s, String.valueOf(e.getMessage()));
        }
    }

    /**
     * Any throwable while reading the device class counts as not a phone.
     */
    public static boolean isPhone(BluetoothDevice d) {
        try {
            BluetoothClass cls = d.getBluetoothClass();
            // 512: classe principale "telefono"
            return cls != null && cls.getMajorDeviceClass() == 512;
        } catch (Throwable e) {
            return false;
        }
    }

    public static void log(String message) {
        LogListener listener = logListener;
        if (listener != null) {
            listener.onLog(message);
        }
    }

    /**
     * Falls back to the address when the name is null or empty, and to "?" if the platform throws.
     */
    public static String deviceName(BluetoothDevice d) {
        try {
            String n = d.getName();
            return n != null && n.length() > 0 ? n : d.getAddress();
        } catch (Throwable e) {
            return "?";
        }
    }

    /**
     * Records the message in the diagnostic log through a fresh Prefs. Nothing happens without an
     * app context, and failures are swallowed.
     */
    public static void notifyUser(String message) {
        try {
            if (Prefs.appContext != null) {
                new Prefs(Prefs.appContext).appendDiag(message);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Closing the GZIP stream writes its trailer, so toByteArray must come after close.
     */
    public static byte[] compress(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream zip = new GZIPOutputStream(out);
        zip.write(text.getBytes("UTF-8"));
        zip.close();
        return out.toByteArray();
    }

    public static String decompress(byte[] data) throws IOException {
        GZIPInputStream zip = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        // Reads until the stream reports its end, then decodes the whole buffer as UTF-8 at once,
        // so multi-byte characters split across chunks stay intact.
        while ((n = zip.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        zip.close();
        return out.toString("UTF-8");
    }
}
