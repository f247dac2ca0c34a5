/*
 * Runs one background thread that fetches encrypted message packets whenever the phone is not on
 * Bluetooth. It first polls the Gateway over direct Wi-Fi by sequence number and otherwise streams
 * a ntfy.sh topic as JSON lines. Every packet goes through handleEncrypted, which decrypts it with
 * AES-GCM, drops stale or repeated packets and hands the rest to Notifiche or AvvisoController.
 * start must run first: it creates the shared settings, registers network and screen-on triggers
 * and launches the thread. wakeUp, called from those triggers on other threads, shares
 * wakeRequested, waitLock and currentConnection with the loop to cut any wait or open read short.
 */
package it.gemini.watch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/** Avvisi dei messaggi quando il telefono non e' collegato via
 *  Bluetooth: li riceve dal Gateway in Wi-Fi diretto o dal canale
 *  internet (ntfy.sh) e decifra ogni pacchetto con la chiave segreta. */
public abstract class AvvisoListener {
    /**
     * Guards start so the callbacks and the thread are created only once per process.
     */
    public static volatile boolean started = false;
    // Ultima segnalazione del canale internet non raggiungibile.
    public static long lastOfflineLog;
    /**
     * Set only by start; runLoop, handleEncrypted and updateWifiLock use it without a null check.
     */
    public static Prefs settings;
    public static WifiManager.WifiLock wifiLock;
    // Ultimo numero di sequenza ricevuto dal Gateway in Wi-Fi diretto.
    public static long lastSeq;
    public static boolean wifiDirectLogged = false;
    /**
     * Published so wakeUp on another thread can disconnect it, which makes the blocking read fail
     * at once.
     */
    public static volatile HttpURLConnection currentConnection;
    /**
     * Set by wakeUp and cleared by the loop. A failure seen while it is true counts as a requested
     * reconnect, not an outage, so it is not logged.
     */
    public static volatile boolean wakeRequested;
    public static final Object waitLock = new Object();
    // Pacchetti gia' ricevuti (chiave -> ora di arrivo), per scartare i doppioni.
    public static final LinkedHashMap<String, Long> recentKeys = new LinkedHashMap<>();
    public static long lastWakeLog = 0L;

    /** Corpo del thread di ascolto. */
    public static void startListening(Context context) {
        runLoop(context);
    }

    public static void wake(String reason) { wakeUp(reason); }

    /**
     * Never returns; breaking the inner loop only restarts it immediately with backoff back at 15
     * s and no wait.
     */
    public static void runLoop(Context context) {
        // The "since" value is stored here, so it persists across process restarts and the stream
        // resumes after the last message time saved.
        SharedPreferences prefs = context.getSharedPreferences("avvisi_net", Context.MODE_PRIVATE);
        boolean listeningLogged = false; // messaggio "in ascolto" una volta per sessione
        while (true) {
            long backoff = 15_000L;
            while (true) {
                String topic = settings.getGwTopic();
                String secret = settings.getVocSegreto();
                // Col telefono collegato via Bluetooth (o senza canale) non ascolta.
                if (BluetoothGateway.isConnected() || topic.length() == 0
                        || secret.length() == 0 || isSuppressed(context)) {
                    // While idle, the Wi-Fi lock is released and the loop rechecks every 10 s, or
                    // sooner on wakeUp. listeningLogged is reset so the next internet session logs
                    // again.
                    updateWifiLock(context, false);
                    waitFor(10_000L);
                    listeningLogged = false;
                    continue;
                }
                updateWifiLock(context, true);
                // Prima prova il Gateway in Wi-Fi diretto, senza internet.
                if (GatewayLink.isAvailable(settings)) {
                    try {
                        // A non-null result is handled and the loop restarts at once to poll the
                        // Gateway again; null or an exception falls through to the internet
                        // channel.
                        JSONObject evento = GatewayLink.fetchAfter(settings, lastSeq);
                        if (evento != null) {
                            if (!wifiDirectLogged) {
                                settings.appendDiag("Avvisi dei messaggi in Wi-Fi diretto da Gateway (senza internet)");
                                wifiDirectLogged = true;
                            }
                            // lastSeq keeps its old value when the reply has no "seq"; any
                            // repeated items are then dropped by markIfNew.
                            lastSeq = evento.optLong("seq", lastSeq);
                            JSONArray lista = evento.optJSONArray("items");
                            for (int k = 0; lista != null && k < lista.length(); k++) {
                                handleEncrypted(context, lista.optString(k), secret, "in Wi-Fi diretto");
                            }
                            break;
                        }
                    } catch (Exception ignored) {}
                    // After a wake, the Gateway is tried again before the internet channel.
                    if (wakeRequested) { wakeRequested = false; continue; }
                }
                // Cleared so that a later return to the Gateway logs its message again.
                wifiDirectLogged = false;
                long nowSec = System.currentTimeMillis() / 1000L;
                // Riprende dall'ultimo messaggio letto, al massimo dagli ultimi 10 minuti.
                long since = Math.max(prefs.getLong("since", 0L), nowSec - 600L);
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL("https://ntfy.sh/" + topic
                            + "-a/json?since=" + since).openConnection();
                    currentConnection = connection;
                    connection.setConnectTimeout(15000);
                    // The long read timeout suits the streaming response; a stream silent for 100
                    // s throws and takes the backoff path.
                    connection.setReadTimeout(100000);
                    if (connection.getResponseCode() >= 400)
                        throw new IOException("HTTP " + connection.getResponseCode());
                    if (!listeningLogged) {
                        settings.appendDiag("Avvisi dei messaggi via internet: in ascolto (telefono non collegato via Bluetooth)");
                        listeningLogged = true;
                    }
                    // The connection succeeded, so the next failure restarts the doubling from 15
                    // s.
                    backoff = 15_000L;
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    String line;
                    // Reading stops as soon as Bluetooth connects; the checks at the top of the
                    // loop then park it.
                    while ((line = reader.readLine()) != null && !BluetoothGateway.isConnected()) {
                        JSONObject event;
                        try {
                            event = new JSONObject(line);
                        } catch (Exception ignored) {
                            continue;
                        }
                        // Only "message" events carry packets; other ntfy events, such as open or
                        // keepalive, are skipped.
                        if (!"message".equals(event.optString("event"))) continue;
                        long time = event.optLong("time");
                        if (time > 0L)
                            prefs.edit().putLong("since", time + 1L).apply();
                        handleEncrypted(context, event.optString("message"), secret, "via internet");
                    }
                } catch (Exception reason) {
                    // Logged at most once every 10 minutes, and never for a disconnect forced by
                    // wakeUp.
                    if (!wakeRequested && System.currentTimeMillis() - lastOfflineLog > 600_000L) {
                        lastOfflineLog = System.currentTimeMillis();
                        settings.appendDiag("Avvisi via internet: canale non raggiungibile ("
                                + GeminiClient.truncate(String.valueOf(reason.getMessage()), 60) + "), riprovo");
                    }
                    // Starting from 15 s, the first failure waits 30 s, and later failures wait 60
                    // s.
                    backoff = Math.min(backoff * 2, 60_000L);
                } finally {
                    if (connection != null) connection.disconnect();
                    currentConnection = null;
                }
                // A wake skips the wait and restarts through the outer loop with backoff reset.
                if (wakeRequested) { wakeRequested = false; break; }
                waitFor(backoff);
            }
        }
    }

    /** Attesa spezzabile: wakeUp() la interrompe e si riconnette subito. */
    public static void waitFor(long ms) {
        try {
            // Returns early on notifyAll from wakeUp; an interrupt is ignored and simply ends the
            // wait.
            synchronized (waitLock) { waitLock.wait(ms); }
        } catch (InterruptedException ignored) {}
    }

    /** Decifra con AES-GCM: i primi 12 byte sono l'IV, la chiave e' lo
     *  SHA-256 del segreto in Base64. */
    public static byte[] decryptPayload(byte[] blob, String secret) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // The secret is Base64-decoded and hashed, giving a 32-byte AES-256 key whatever the
        // secret's length.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(Base64.decode(secret, Base64.DEFAULT));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Blob layout: a 12-byte IV, then the ciphertext with its 128-bit tag at the end. A wrong
        // key or altered data makes doFinal throw instead of returning bytes.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, blob, 0, 12));
        return cipher.doFinal(blob, 12, blob.length - 12);
    }

    /** Segna il pacchetto come ricevuto; false se era gia' arrivato
     *  negli ultimi 15 minuti. */
    public static boolean markIfNew(JSONObject data) {
        // The text enters the key only as its hashCode; two packets equal in all these fields
        // count as the same packet.
        String knownKey = data.optString("push") + "|" + data.optString("key")
                + "|" + data.optString("chi") + "|" + data.optString("titolo")
                + "|" + data.optString("testo").hashCode()
                + "|" + data.optLong("quando");
        long now = System.currentTimeMillis();
        synchronized (recentKeys) {
            Long firstSeen = recentKeys.get(knownKey);
            // For example, a key seen at 10:00 and again at 10:10 returns false; seen again at
            // 10:16, it counts as new and its time is refreshed.
            if (firstSeen == null || now - firstSeen >= 15 * 60_000L) {
                // Removing first moves the key to the end of the insertion order; a plain put
                // would keep its old position, and trimming would drop it too early.
                recentKeys.remove(knownKey);
                recentKeys.put(knownKey, now);
                // Tiene 300 voci al massimo, togliendo le piu' vecchie
                while (recentKeys.size() > 300) {
                    // Each call adds at most one entry, so this removes only the single oldest
                    // key.
                    Iterator<String> it = recentKeys.keySet().iterator();
                    it.next(); it.remove();
                }
                return true;
            }
        }
        return false;
    }

    /** Decifra un pacchetto "e:" e lo passa alle notifiche o agli avvisi dei messaggi. */
    public static void handleEncrypted(Context context, String item,
                                       String secret, String channel) {
        // Anything that does not start with "e:" is ignored without a log line.
        if (item == null || !item.startsWith("e:")) return;
        try {
            byte[] blob = Base64.decode(item.substring(2), Base64.DEFAULT);
            JSONObject data = new JSONObject(
                    new String(decryptPayload(blob, secret), "UTF-8"));
            long now = System.currentTimeMillis();
            // Scarta i pacchetti inviati da piu' di 15 minuti.
            long sentAt = data.optLong("ts", now);
            // Age is checked before markIfNew, so stale packets are never recorded as seen. A
            // missing "ts" counts as now and passes, and a sender clock ahead of this one gives a
            // negative age that also passes. For example, a packet sent 20 minutes ago has an age
            // of 1,200,000 ms, over the 900,000 ms limit, so it is dropped.
            if (now - sentAt > 15 * 60_000L) return;
            if (!markIfNew(data)) return;            // gia' ricevuto
            // For example, 42,500 ms after sending prints 42 s, since integer division truncates;
            // negative ages print 0.
            settings.appendDiag("Avviso ricevuto " + channel + " ("
                    + Math.max(0, (now - sentAt) / 1000) + " s dopo l'invio)");
            // Every other type, including "trova", goes to AvvisoController.handleMessage.
            if ("notif".equals(data.optString("push"))
                    || "notif_via".equals(data.optString("push")))
                Notifiche.show(context, data);
            else AvvisoController.handleMessage(data);
        } catch (Exception error) {
            // Bad Base64, a failed GCM check and invalid JSON all end here with one diagnostics
            // line.
            settings.appendDiag("Avviso " + channel + " non leggibile: "
                    + GeminiClient.truncate(String.valueOf(error.getMessage()), 60));
        }
    }

    /** Interrompe l'attesa e la connessione in corso: il ciclo di ascolto
     *  si ricollega subito. */
    public static void wakeUp(String reason) {
        // While Bluetooth is up, nothing is disconnected or woken.
        if (BluetoothGateway.isConnected()) return; // collegato via Bluetooth: nulla da risvegliare
        // The flag is set before the connections are closed, so the loop's catch already sees it
        // and skips the offline log.
        wakeRequested = true;
        GatewayLink.disconnect();
        HttpURLConnection c = currentConnection;
        if (c != null) try { c.disconnect(); } catch (Throwable ignored) {}
        // A null reason, as passed by the network callback, wakes the loop without logging; log
        // lines are limited to one per minute.
        if (reason != null && settings != null
                && System.currentTimeMillis() - lastWakeLog > 60_000L) {
            lastWakeLog = System.currentTimeMillis();
            settings.appendDiag("Avvisi: " + reason + ", mi ricollego subito a Gateway");
        }
        synchronized (waitLock) { waitLock.notifyAll(); }
    }

    public static synchronized void start(Context context) {
        // Spento: non avvisa in nessun modo e non si ricollega.
        if (new Prefs(context.getApplicationContext()).getSpento()) return;
        if (started) return;
        started = true;
        Context app = context.getApplicationContext();
        settings = new Prefs(app);
        // Rete disponibile: si ricollega subito.
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Each new default network wakes the loop, so it reconnects without waiting out the
            // backoff.
            cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network n) { wake(null); }
            });
        } catch (Throwable ignored) {}
        // Schermo acceso: si ricollega subito.
        try {
            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent i) { wake("schermo acceso"); }
            }, new IntentFilter(Intent.ACTION_SCREEN_ON));
        } catch (Throwable ignored) {}
        new Thread(() -> startListening(app), "avvisi-internet").start();
    }

    /** Rilascia il blocco del Wi-Fi. */
    public static void releaseWifiLock(Context context) {
        updateWifiLock(context.getApplicationContext(), false);
    }

    /** Sospensione dell'ascolto: per ora mai. */
    public static boolean isSuppressed(Context context) {
        return false;
    }

    /** Tiene acceso il Wi-Fi anche a schermo spento solo se richiesto e
     *  la rete attiva e' Wi-Fi; altrimenti lo rilascia. */
    public static void updateWifiLock(Context context, boolean held) {
        try {
            // Even when asked to hold the lock, it is taken only if the active network is Wi-Fi;
            // on other networks it is released.
            boolean wanted = held;
            if (wanted) {
                ConnectivityManager cm = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
                wanted = caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            }
            // Called on every loop pass; this null check means a lock is created, and the
            // diagnostics line written, only when none is held.
            if (wanted && wifiLock == null) {
                WifiManager.WifiLock lock = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
                        .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "live:avvisi");
                wifiLock = lock;
                lock.setReferenceCounted(false); // uno solo, anche se piu' trigger
                lock.acquire();
                settings.appendDiag("Avvisi via internet in Wi-Fi: tengo acceso"
                        + " il Wi-Fi anche a schermo spento");
            } else if (!wanted && wifiLock != null) {
                if (wifiLock.isHeld()) wifiLock.release();
                wifiLock = null;
            }
        } catch (Throwable error) {
            // On any failure the field is cleared, so the next call with held set to true tries to
            // create a new lock.
            wifiLock = null;
        }
    }
}
