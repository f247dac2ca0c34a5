/*
 * Mirrors phone notifications on the watch and keeps both sides in step. show turns an incoming
 * JSON item into a watch notification or popup alert, plus a history record. Each phone key maps
 * to its id through notificationId, so show, dismissNotification, Via and cancelMatching all
 * address the same watch notification. Removals on the watch reach the phone as notif_cancella
 * requests and replies as notif_rispondi, and cancelMatching also sends chat_letta. The receivers
 * and cancelMatching send these requests on new threads, and the receivers call goAsync so they
 * stay alive until the request ends.
 */
package it.gemini.watch;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notifiche del telefono mostrate sull'orologio.
 */
public abstract class Notifiche {

    /** ID dell'avviso sull'orologio per la chiave di una notifica del telefono. */
    public static int notificationId(String key) {
        // Masks the hash to 12 bits and adds 7000, giving ids 7000 to 11095; for example, a hash
        // whose low 12 bits are 0x00A gives 7010.
        return (key.hashCode() & 0xfff) + 7000;
    }

    // Vuoto: nessun aggiornamento da fare dopo una modifica alle notifiche.
    public static void notifyChanged(Context ctx) {
    }

    /** Chiude sull'orologio una notifica del telefono; gli errori vengono ignorati. */
    public static void dismissNotification(final Context ctx, JSONObject notification) {
        // Returns before notifyChanged when either argument is missing.
        if (ctx == null || notification == null) return;
        final Context context = ctx.getApplicationContext();
        NotificationManager mgr =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // optString yields an empty string for a missing key, and step B is then skipped.
        String key = notification.optString("key");
        try {
            // --- A) chiusura dell'avviso della chat (app predefinita: WhatsApp)
            if ("msg".equals(notification.optString("k"))) {
                String app = notification.optString("app", "WhatsApp");
                // The chat alert id comes from the app and chat name, masked to 12 bits and offset
                // into 5000–9095; a missing app falls back to the default name.
                int matchId = ((app + "|" + notification.optString("chi")).hashCode() & 0xfff) + 5000;
                AvvisoPopup.removePendingNotification(matchId);
                mgr.cancel(matchId);
            }

            // --- B) la notifica con questa chiave.
            if (key.length() > 0) {
                // Same id that show used for this key.
                int id = notificationId(key);
                AvvisoPopup.removePendingNotification(id);
                mgr.cancel(id);

                // La chiusura sull'orologio fa sparire l'avviso anche dal telefono.
                context.sendBroadcast(
                    new Intent(context, Via.class).putExtra("key", key).putExtra("id", id));
            }
        } catch (Throwable ignored) {
        }

        // Runs even when a cancel threw, because the catch above swallows every failure.
        notifyChanged(context);
    }

    /**
     * Costruisce l'intent che apre la chat di una notifica del telefono.
     */
    public static Intent buildOpenIntent(Context ctx, JSONObject item) {
        // Yields null unless the record maps to a source app and a non-empty chat name.
        String pkg = NotificationHistory.getSourceAppName(item);
        if (pkg == null) return null;
        String chat = NotificationHistory.getSenderName(item);
        if (chat.length() == 0) return null;
        // NEW_TASK lets a non-activity context start the activity; SINGLE_TOP delivers to an
        // existing top instance instead of stacking a new one.
        return new Intent(ctx, MainActivity.class)
            .putExtra("avvisoChi", chat)
            .putExtra("avvisoApp", pkg)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /**
     * The normal channel vibrates; the muted one, used for items flagged muto, does not.
     */
    private static final String CHANNEL = "notifiche_telefono_lista";
    private static final String CHANNEL_MUTED = "notifiche_telefono_muto";

    /** Mostra sull'orologio una notifica arrivata dal telefono. */
    public static void show(Context ctx, JSONObject n) {
        if (ctx == null) return;
        // Items whose per field is wear are dropped without any trace.
        String push = n.optString("per");
        if (push.length() > 0) {
            if ("wear".equals(push)) {
                return;
            }
        }
        String key = n.optString("key");
        // Without a key there is no id and no way to cancel the item later, so it is ignored.
        if (key.length() == 0) return;
        NotificationManager mgr =
            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // A notif_via push is a removal: it cancels the watch copy for this key and shows nothing.
        if ("notif_via".equals(n.optString("push"))) {
            AvvisoPopup.removePendingNotification(notificationId(key));
            mgr.cancel(notificationId(key));
            notifyChanged(ctx);
            return;
        }
        try {
            // Channels are created only once, and Android ignores later changes to an existing
            // channel's importance or vibration, so these settings apply only at first creation.
            if (mgr.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL,
                    Localizer.pickByLanguage("Notifiche del telefono",
                        "Phone notifications", "Notificaciones del teléfono",
                        "Notifications du téléphone", "Notificações do telemóvel", "Notificações do celular",
                        "Извещения от телефона", "Telefon bildirimleri", "Telefonbenachrichtigungen"),
                    NotificationManager.IMPORTANCE_LOW);
                ch.enableVibration(true);
                // Starts at once and vibrates for 200 ms.
                ch.setVibrationPattern(new long[]{0, 200L});
                mgr.createNotificationChannel(ch);
            }
            boolean muto = n.optBoolean("muto", false);
            if (muto && mgr.getNotificationChannel(CHANNEL_MUTED) == null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL_MUTED,
                    Localizer.pickByLanguage("Notifiche del telefono (Non disturbare)",
                        "Phone notifications (Do not disturb)",
                        "Notificaciones del teléfono (No molestar)",
                         "Notifications du téléphone (Ne pas déranger)", "Notificações do telemóvel (Não incomodar)",
                        "Notificações do celular (Não perturbe)", "Извещения от телефона (Не безпокойте)",
                         "Telefon bildirimleri (Rahatsız etmeyin)", "Telefonbenachrichtigungen (Nicht stören)"),
                     NotificationManager.IMPORTANCE_LOW);
                ch.enableVibration(false);
                mgr.createNotificationChannel(ch);
            }

            int id = notificationId(key);

            Intent del = new Intent(ctx, Via.class).putExtra("key", key).putExtra("id", id);
            // Using id as the request code keeps one PendingIntent per notification;
            // FLAG_UPDATE_CURRENT refreshes its extras when the same key comes again.
            PendingIntent delPi = PendingIntent.getBroadcast(ctx, id, del,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            String title = n.optString("app");
            String chat  = n.optString("titolo");
            String text  = n.optString("testo");
            String photo = n.optString("foto");
            long sentAt = System.currentTimeMillis();

            // The title prefers the chat name and falls back to the app name, which also appears
            // as subtext.
            Notification.Builder b = new Notification.Builder(ctx, muto ? CHANNEL_MUTED : CHANNEL)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(chat.length() > 0 ? chat : title)
                .setContentText(text)
                .setSubText(title)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setDeleteIntent(delPi)
                .setContentIntent(delPi)
                .setAutoCancel(false)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true);

            buildOpenIntent(ctx, new JSONObject()
                .put("k", "notif").put("pkg", n.optString("pkg"))
                .put("titolo", chat));

            // Asks NotificationHistory whether this item maps to a source app and a sender; if
            // both, a tap opens a msg popup, otherwise a notif popup carrying the photo and
            // arrival time.
            JSONObject notifItem = new JSONObject()
                .put("k", "notif").put("pkg", n.optString("pkg"))
                .put("titolo", chat);
            String notifPkg = NotificationHistory.getSourceAppName(notifItem);
            String notifSender = NotificationHistory.getSenderName(notifItem);

            Intent openIntent;
            if (notifPkg != null && notifSender.length() > 0) {
                openIntent = AvvisoPopup.buildPopupIntent(ctx, "msg",
                    notifPkg, notifSender, text, notifSender, key);
            } else {
                openIntent = AvvisoPopup.buildPopupIntent(ctx, "notif",
                    title, chat.length() > 0 ? chat : title, text, "", key)
                    .putExtra("foto", photo).putExtra("t", sentAt);
            }
            // Replaces the earlier content intent, so a tap opens the popup while dismissing still
            // goes to Via; request code id + 2 gives each notification its own activity
            // PendingIntent.
            b.setContentIntent(PendingIntent.getActivity(ctx, id + 2, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

            // Se dal telefono si può rispondere alla notifica, lo registriamo nello storico.
            boolean canReply = n.optBoolean("rispondi", false);

            // File names come from the key hash in hex, with c for the contact icon and a for the
            // app icon; the contact icon is used when saveIcon returned a non-empty name.
            String safe = "n" + Integer.toHexString(key.hashCode());
            String contactIcon = IconCache.saveIcon(ctx, n.optString("icona"), safe + "c", true);
            String appIcon = IconCache.saveIcon(ctx, n.optString("iconaApp"), safe + "a", false);
            String storedIcon = contactIcon.length() > 0 ? contactIcon : appIcon;
            Bitmap icon = IconCache.loadIcon(ctx, storedIcon);
            // Without a loadable icon the notification keeps only the small icon.
            if (icon != null) b.setLargeIcon(icon);
            // Only muted items are posted here; normal ones get the vibration and alert below and
            // are passed to AvvisoPopup at the end.
            if (muto) mgr.notify(id, b.build());

            // Registra la notifica nello storico.
            NotificationHistory.insertRecord(ctx, "notif", title,
                chat.length() > 0 ? chat : title, text, "",
                key, canReply, n.optString("pkg"), storedIcon,
                n.optString("cat"), photo, sentAt);

            notifyChanged(ctx);
            if (!muto) {
                // Same 200 ms pattern as the channel, issued directly.
                AvvisoController.vibrate(ctx, new long[]{0, 200L});
                // The same app-and-sender check as for the tap intent chooses between a chat alert
                // and a full notification alert.
                JSONObject vibItem = new JSONObject().put("k", "notif")
                    .put("pkg", n.optString("pkg")).put("titolo", chat);
                String vibPkg = NotificationHistory.getSourceAppName(vibItem);
                if (vibPkg != null && NotificationHistory.getSenderName(vibItem).length() > 0) {
                    AvvisoPopup.showAlert(ctx, "msg", vibPkg,
                        NotificationHistory.getSenderName(vibItem), text,
                        NotificationHistory.getSenderName(vibItem), key);
                } else {
                    AvvisoPopup.showAlertFull(ctx, "notif", title,
                        chat.length() > 0 ? chat : title, text, "", key, photo, sentAt);
                }
            }
            // Registered under the same id that every cancel path passes to
            // removePendingNotification.
            if (!muto) AvvisoPopup.addPendingNotification(ctx, id, b.build());
            // Logs the delay since the phone's ts stamp: a stamp 2300 ms old logs 2.3 s,
            // Locale.ROOT keeps the decimal point, a negative gap from clock skew is clamped to 0,
            // and a missing ts leaves the part out.
            new Prefs(ctx).appendDiag("Notifica del telefono: "
                + GeminiClient.truncate(title, 20)
                + (chat.length() > 0 ? " · " + GeminiClient.truncate(chat, 30) : "")
                + (muto ? " (Non disturbare: in silenzio)" : "")
                + (n.optLong("ts") > 0
                    ? " · " + String.format(Locale.ROOT, "%.1f",
                            Math.max(0, System.currentTimeMillis() - n.optLong("ts")) / 1000.0)
                        + " s dopo il telefono"
                    : ""));
        } catch (Throwable t) {
            // Any failure, JSON errors included, is only logged.
            new Prefs(ctx).appendDiag("Notifica del telefono non mostrata: " + t.getMessage());
        }
    }

    /**
     * Handles both the watch notification's delete intent and the broadcast from
     * dismissNotification: it cancels locally, then asks the phone to remove the original.
     */
    public static class Via extends BroadcastReceiver {
        @Override public void onReceive(Context ctx, Intent intent) {
            final String key = intent.getStringExtra("key");
            // Defaults to 0 when the extra is absent.
            int id = intent.getIntExtra("id", 0);
            try {
                AvvisoPopup.removePendingNotification(id);
                ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
            } catch (Throwable ignored) {}
            notifyChanged(ctx);
            // Local cleanup is already done; only the phone request needs the key.
            if (key == null) return;
            // goAsync keeps the broadcast alive past onReceive until finish is called on the
            // worker thread.
            final BroadcastReceiver.PendingResult pending = goAsync();
            GatewayClient.setHost(new Prefs(ctx.getApplicationContext()));
            new Thread(new Runnable() { @Override public void run() {
                try {
                    GatewayClient.sendChecked("notif_cancella", new JSONObject().put("key", key), 15000);
                } catch (Exception ignored) {}
                // Placed after the catch, so a failed request still finishes the broadcast.
                pending.finish();
            }}).start();
        }
    }

    /**
     * Sets the host from stored preferences before each send and lets failures reach the caller.
     */
    public static void sendReply(Context ctx, String key, String text) throws Exception {
        GatewayClient.setHost(new Prefs(ctx.getApplicationContext()));
        GatewayClient.sendChecked("notif_rispondi",
            new JSONObject().put("key", key).put("testo", text), 15000);
    }

    public static class Risposta extends BroadcastReceiver {
        @Override public void onReceive(Context ctx, Intent intent) {
            final String    key   = intent.getStringExtra("key");
            final int       id    = intent.getIntExtra("id", 0);
            // The reply text is read from RemoteInput results under testo.
            Bundle          r     = RemoteInput.getResultsFromIntent(intent);
            final CharSequence rep = r == null ? null : r.getCharSequence("testo");
            // A missing key or empty reply ends here and leaves the notification shown.
            if (key == null || rep == null || rep.length() == 0) return;
            final BroadcastReceiver.PendingResult pending = goAsync();
            new Thread(new Runnable() { @Override public void run() {
                Prefs prefs = new Prefs(ctx.getApplicationContext());
                try {
                    sendReply(ctx, key, rep.toString());
                    prefs.appendDiag("Risposta a una notifica inviata");
                } catch (Exception e) {
                    prefs.appendDiag("Risposta a una notifica non inviata: " + e.getMessage());
                }
                // The notification is cancelled whether or not the reply went through; the log
                // line above records which.
                try {
                    AvvisoPopup.removePendingNotification(id);
                    ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
                } catch (Throwable ignored) {}
                notifyChanged(ctx);
                pending.finish();
            }}).start();
        }
    }

    /**
     * Segna come letta la chat sul telefono e chiude sull'orologio le notifiche dello storico
     * della stessa chat (e della stessa app, se indicata) ancora in tendina, chiedendo poi al
     * telefono di cancellarle.
     */
    public static void cancelMatching(final Context ctx, final String chi, final String app) {
        // Nothing happens for a missing context or an empty chat name.
        if (ctx == null || chi == null || chi.length() == 0) return;

        // The read mark goes to the phone on its own thread and neither waits for nor depends on
        // the local cancellation below.
        new Thread(new Runnable() { @Override public void run() {
            try {
                GatewayClient.setHost(new Prefs(ctx.getApplicationContext()));
                JSONObject read = new JSONObject().put("chi", chi);
                // put returns the same object, so read carries both chi and app; a null app is
                // sent as an empty string.
                GatewayClient.sendChecked("chat_letta", read.put("app", app == null ? "" : app), 12000);
            } catch (Exception ignored) {}
        }}).start();

        // Toglie il suffisso " · Telegram" dal nome della chat.
        final String evento = chi.replace(" · Telegram", "").trim();
        // Compared in lower case with Locale.ROOT; for example, Team · Telegram becomes team.
        String chat = evento.toLowerCase(Locale.ROOT);
        String appWanted = app == null ? "" : app.toLowerCase(Locale.ROOT);

        NotificationManager mgr =
            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Ids currently shown; if listing fails, the set stays empty and nothing is cancelled.
        Set<Integer> nellaTendina = new HashSet<Integer>();
        try {
            for (StatusBarNotification sbn : mgr.getActiveNotifications()) {
                nellaTendina.add(sbn.getId());
            }
        } catch (Throwable ignored) {}

        // Notifiche dello storico della stessa chat ancora in tendina.
        List<String> da = new ArrayList<String>();
        JSONArray history = NotificationHistory.loadHistory(ctx);
        for (int i = 0; i < history.length(); i++) {
            JSONObject r = history.optJSONObject(i);
            // Only notification records count; msg records and records without a source app are
            // skipped.
            if (r == null || "msg".equals(r.optString("k"))) continue;
            String rapp = NotificationHistory.getSourceAppName(r);
            if (rapp == null) continue;

            // The app filter applies only when an app was given.
            if (appWanted.length() > 0 && !rapp.toLowerCase(Locale.ROOT).equals(appWanted)) continue;

            if (!NotificationHistory.getSenderName(r).toLowerCase(Locale.ROOT).equals(chat)) continue;

            String key = r.optString("key");
            int id = notificationId(key);
            // Needs a key, a shown id and a key not yet handled, so duplicate history entries lead
            // to a single request.
            if (key.length() == 0 || !nellaTendina.contains(id) || da.contains(key)) continue;

            mgr.cancel(id);
            da.add(key);
        }

        // With no match there is no change notice and no phone request.
        if (da.isEmpty()) return;

        notifyChanged(ctx);
        // Sends one notif_cancella per cancelled key, in order on a single thread; a failed key
        // does not stop the rest.
        new Thread(new Runnable() { @Override public void run() {
            GatewayClient.setHost(new Prefs(ctx.getApplicationContext()));
            for (String key : da) {
                try {
                    GatewayClient.sendChecked("notif_cancella",
                        new JSONObject().put("key", key), 15000);
                } catch (Exception ignored) {}
            }
        }}).start();
    }
}
