/*
 * Turns decrypted message packets into a popup, a vibration, a history record and a notification.
 * It also keeps a chain of one-shot alarms that retries the Bluetooth link to the phone.
 * initialize stores the application context and Prefs in static fields that the other methods
 * read; handleMessage and resetReconnect return early while appContext is null. The alarm fires
 * AvvisoReceiver.Riconnetti, which is expected to call retryConnect. Each failed attempt schedules
 * the next alarm with a doubled delay, and success or a reset brings the delay back to one minute.
 */
package it.gemini.watch;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.VibrationEffect;
import android.os.Vibrator;

import org.json.JSONObject;

/** Avvisi dei messaggi: gestione dei pacchetti ricevuti e sveglie di
 *  ricollegamento al telefono. */
public abstract class AvvisoController {
    /**
     * Set by the first initialize call that finds alerts switched on; later calls return early, so
     * that call is the only one that schedules the first alarm.
     */
    public static volatile boolean initialized = false;
    public static volatile Context appContext;
    public static volatile Prefs settings;
    // Ritardo corrente tra i tentativi di ricollegamento (backoff).
    public static volatile long retryDelayMs = 60_000L;

    /** Azzera il ritardo e riprogramma la sveglia di ricollegamento. */
    public static void resetReconnect() {
        Context app = appContext;
        if (app == null) return;
        // The delay is reset before scheduling, so both this alarm and any later failures start
        // from the one-minute step.
        retryDelayMs = 60_000L;
        scheduleReconnect(app, retryDelayMs);
    }

    /** Prova a ricollegarsi al telefono; se non riesce, riprogramma la
     *  sveglia con un'attesa piu' lunga. */
    public static void retryConnect(Context context) {
        // These early returns schedule nothing, so the alarm chain stops while the phone is
        // connected, alerts are off, the link is "net" or no peer is set. Only resetReconnect or
        // initialize starts the chain again.
        if (BluetoothGateway.isConnected()) return;
        Prefs cfg = settings;
        if (cfg != null && cfg.getSpento()) return;
        if (cfg == null || "net".equals(cfg.getLink())) return;
        if (cfg.getBtPeer().length() == 0 || !BluetoothGateway.isBluetoothReady()) return;
        try {
            BluetoothGateway.ensureConnected();
            retryDelayMs = 60_000L; // collegato: riparte dall'attesa corta
        } catch (Exception connectError) {
            // Ancora niente: al prossimo tentativo si aspetta piu' a lungo.
            retryDelayMs = Math.min(retryDelayMs * 2, 15 * 60_000L);
            // The doubling is capped at 15 minutes: 60 s, 120 s, 240 s, 480 s, then 960 s is cut
            // to 900 s and stays there while failures continue.
            scheduleReconnect(context, retryDelayMs);
        }
    }

    /** Toglie la sveglia di ricollegamento programmata. */
    public static void cancelReconnect(Context context) {
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The request code and target class match those in scheduleReconnect, so the
            // PendingIntent matches the scheduled one and cancel removes that alarm.
            PendingIntent flag = PendingIntent.getBroadcast(context, 7301,
                    new Intent(context, AvvisoReceiver.Riconnetti.class),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            am.cancel(flag);
        } catch (Throwable ignored) {}
    }

    /**
     * The same request code and intent give the same PendingIntent, so each call replaces the
     * previously scheduled reconnect alarm rather than adding one. Errors from the alarm service
     * are swallowed.
     */
    public static void scheduleReconnect(Context context, long inMs) {
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent flag = PendingIntent.getBroadcast(context, 7301,
                    new Intent(context, AvvisoReceiver.Riconnetti.class),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // Sveglia non esatta, consentita anche in Doze.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + inMs, flag);
        } catch (Throwable ignored) {}
    }

    /** Avvia il controllo degli avvisi e, se il telefono non e' collegato,
     *  programma la prima sveglia di ricollegamento. */
    public static synchronized void initialize(Context context) {
        Context app = context.getApplicationContext();
        appContext = app;
        // Prefs is created only once; a later call with another context keeps the first instance
        // but still refreshes appContext.
        if (settings == null) settings = new Prefs(app);
        // Spento: non avvisa in nessun modo e non si ricollega.
        if (settings.getSpento()) return;
        // The off check comes before the flag, so a process that starts switched off can still
        // initialize fully on a later call after alerts are turned on.
        if (initialized) return;
        initialized = true;
        // Only the first reconnect alarm is set here; retryConnect keeps the chain going after
        // that.
        if (!BluetoothGateway.isConnected())
            scheduleReconnect(appContext, 60_000L);
    }

    /** Elabora un pacchetto ricevuto, in chiaro, allo stesso modo per
     *  Bluetooth e internet. */
    public static void handleMessage(JSONObject data) {
        Context app = appContext;
        if (app == null) return;
        // A "trova" packet is handled separately and never reaches the notification code below.
        String pushType = data.optString("push");
        // Ordine trova: se e' per questo dispositivo (o per tutti), avvia la ricerca.
        if ("trova".equals(pushType)) {
            String aDi = data.optString("per");
            // An empty "per" field targets every device; otherwise it must equal this device's
            // key.
            if (aDi.length() == 0 || aDi.equals(WatchFinder.getDeviceKey()))
                WatchFinder.startOrologioTrova(app);
            return;
        }
        String sender = data.optString("chi");
        // Packets without a sender are dropped silently, before any channel or notification is
        // created.
        if (sender.length() == 0) return;
        // A missing "app" field is treated as WhatsApp; only the exact string "Telegram" switches
        // the title icon and the diagnostics suffix.
        String appName = data.optString("app", "WhatsApp");
        boolean isTelegram = "Telegram".equals(appName);
        try {
            NotificationManager nm =
                    (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only when it is absent, so its importance and vibration
            // pattern are fixed from that first creation.
            if (nm.getNotificationChannel("messaggi_lista") == null) {
                NotificationChannel channel = new NotificationChannel("messaggi_lista",
                        Localizer.pickByLanguage(
                                "Messaggi in arrivo", // it
                                "Incoming messages", // en
                                "Mensajes entrantes", // es
                                "Messages reçus", // fr
                                "Mensagens recebidas", // pt
                                "Mensagens recebidas", // pt-BR
                                "Получени съобщения", // bg
                                "Gelen mesajlar", // tr
                                "Eingehende Nachrichten"), // de
                        NotificationManager.IMPORTANCE_LOW);
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{0, 250, 150, 250});
                nm.createNotificationChannel(channel);
            }
            // The same app and sender always give the same id, so a new message replaces that
            // conversation's entry. Masking to 12 bits keeps ids between 5000 and 9095; for
            // example, a hash ending in 0x345 gives 837, so the id is 5837.
            int id = 5000 + ((appName + "|" + sender).hashCode() & 0xfff);
            Intent showIntent = new Intent(app, MainActivity.class)
                    .putExtra("avvisoChi", sender)
                    .putExtra("avvisoApp", appName)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The id is also the request code, so FLAG_UPDATE_CURRENT refreshes the extras
                    // only of the PendingIntent for the same conversation.
                    PendingIntent pendingIntent = PendingIntent.getActivity(app, id, AvvisoPopup.buildPopupIntent(app, "msg", appName, sender, data.optString("testo"), sender, null),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder builder = new Notification.Builder(app, "messaggi_lista")
                    .setSmallIcon(android.R.drawable.sym_action_chat)
                    .setContentTitle((isTelegram ? "\u2708 " : "\uD83D\uDCAC ") + sender)
                    .setContentText(data.optString("testo"))
                    .setStyle(new Notification.BigTextStyle()
                            .bigText(data.optString("testo") + "\n\n"
                                    + Localizer.pickByLanguage(
                                            "Tocca per la chat e rispondere", // it
                                            "Tap for the chat and reply", // en
                                            "Toca para el chat y responder", // es
                                            "Touchez pour la discussion et répondre", // fr
                                            "Toque para abrir a conversa e responder", // pt
                                            "Toque para abrir a conversa e responder", // pt-BR
                                            "Докоснете за чата и отговор", // bg
                                            "Sohbet ve yanıt için dokunun", // tr
                                            "Tippen für den Chat und antworten")))
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true);
            // These steps run in order: history record, vibration, popup, then the pending
            // notification. A throw in any of them skips the rest and is only written to
            // diagnostics.
            NotificationHistory.addRecord(app, "msg", appName, sender, data.optString("testo"), sender);
            vibrate(app, new long[]{0, 250, 150, 250});
            // Popup col messaggio, poi la notifica.
            AvvisoPopup.showAlert(app, "msg", appName, sender, data.optString("testo"), sender, null);
            AvvisoPopup.addPendingNotification(app, id, builder.build());
            Prefs cfg = settings;
            if (cfg != null)
                cfg.appendDiag("Avviso messaggio da " + GeminiClient.truncate(sender, 30) + (isTelegram ? " (Telegram)" : ""));
            MediaCacheSync.ensureWorker(app);
        } catch (Throwable error) {
            Prefs cfg = settings;
            if (cfg != null)
                cfg.appendDiag("Avviso messaggio non mostrato: " + error.getMessage());
        }
    }

    /** Vibra con lo schema dato, se la vibrazione e' abilitata nelle opzioni. */
    public static void vibrate(Context context, long[] pattern) {
        try {
            if (context == null) return;
            // Prefs is read anew on each call, so a change to the vibration option takes effect
            // immediately.
            Prefs cfg = new Prefs(context);
            if (!cfg.getAlertVibrate()) return;
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // A repeat index of -1 plays the pattern once: start immediately, 250 ms on, 150 ms
            // off, 250 ms on.
            if (vibrator != null && vibrator.hasVibrator())
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
        } catch (Throwable ignored) {
        }
    }
}
