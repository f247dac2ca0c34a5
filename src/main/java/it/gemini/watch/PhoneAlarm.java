/*
 * Keeps a phone alarm in step with the alarm time the watch gateway reports, and shows it when
 * due. checkNow, scheduleSoon and RefreshReceiver query the gateway off the main thread.
 * checkAlarmWithGateway passes the returned time to scheduleAlarm, which registers a system alarm
 * clock and a one-minute pre-alarm and stores the time in Prefs. At that time FireReceiver calls
 * fireAlarm, which opens AlarmActivity plus a backup full-screen notification. The activity sends
 * stop or snooze to the gateway and plans follow-up checks, while its static showing/lastShownAt
 * state keeps a second alarm from stacking on the first.
 */
package it.gemini.watch;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/* ===================== SVEGLIA DEL TELEFONO ===================== */

public abstract class PhoneAlarm {
    private static final int REQ_ALARM = 7701;     // avviso a schermo intero
    private static final int REQ_REFRESH = 7702;   // controllo ogni 3 ore
    private static final int REQ_PRE = 7705;       // un minuto prima dell'avviso

    /**
     * Cancels every alarm this class schedules with fixed request codes and clears the stored
     * alarm time. Each PendingIntent is rebuilt with the same component and request code used when
     * scheduling; matching ignores extras, so these cancel the scheduled ones even though those
     * carry "ts" or "rc". The 7703/7704 follow-up checks from scheduleSoon are not cancelled here.
     * Any error is swallowed.
     */
    public static void cancelAll(Context ctx) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            am.cancel(PendingIntent.getActivity(ctx, REQ_ALARM,
                            new Intent(ctx, AlarmActivity.class),
                            piFlags()));
            am.cancel(PendingIntent.getBroadcast(ctx, REQ_ALARM,
                            new Intent(ctx, FireReceiver.class),
                            piFlags()));
            am.cancel(PendingIntent.getBroadcast(ctx, REQ_PRE,
                            new Intent(ctx, NightMode.PreReceiver.class),
                            piFlags()));
            am.cancel(PendingIntent.getBroadcast(ctx, REQ_REFRESH,
                    new Intent(ctx, RefreshReceiver.class),
                    piFlags()));
            new Prefs(ctx).setPhoneAlarmTs(0L);
        } catch (Throwable t) { }
    }

    /**
     * IMMUTABLE is required for PendingIntents on recent Android, and UPDATE_CURRENT makes a
     * re-created PendingIntent replace its extras, so a new "ts" reaches the receiver or activity.
     */
    public static int piFlags() {
        return PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
    }

    /**
     * Set once the gateway helpers are initialised; volatile so the unsynchronised first check in
     * getStore sees a write made by another thread.
     */
    public static volatile boolean alarmReady;

    /** Inizializza una sola volta i collegamenti con l'orologio e restituisce
     *  le impostazioni. */
    public static Prefs getStore(Context ctx) {
        // A fresh Prefs is returned on every call; only the initialisation below is guarded.
        final Prefs prefs = new Prefs(ctx);
        // Double-checked locking: the outer test skips the lock once ready, and the inner test
        // stops two threads that both saw false from initialising twice.
        if (!alarmReady) {
            synchronized (PhoneAlarm.class) {
                if (!alarmReady) {
                    ConnectionRouter.init(ctx, prefs);
                    GatewayClient.setHost(prefs);
                    BluetoothGateway.setSettingsAndLogger(prefs, new BluetoothGateway.LogListener() {
                        @Override
                        public void onLog(String line) { prefs.appendDiag(line); }
                    });
                    alarmReady = true;
                }
            }
        }
        return prefs;
    }

    /** Apre l'avviso a schermo intero e, per sicurezza, una notifica. */
    public static void fireAlarm(Context ctx, long ts, String da) {
        // Called first so the gateway helpers are initialised even when the alarm starts from a
        // cold receiver.
        Prefs prefs = getStore(ctx);
        if (AlarmActivity.isRinging()) return;  // partito da pochi secondi: non raddoppiare
        NightMode.restoreAfterAlarm(ctx, da);
        // se è quella programmata, la dimentica
        if (Math.abs(prefs.getPhoneAlarmTs() - System.currentTimeMillis()) < 5 * 60_000L)
            prefs.setPhoneAlarmTs(0L);
        prefs.appendDiag("Sveglia del telefono: apro l'avviso (" + da + ")");

        // SINGLE_TOP reuses an AlarmActivity already on top instead of stacking a second copy;
        // NEW_TASK is needed because ctx may not be an Activity.
        Intent ui = new Intent(ctx, AlarmActivity.class)
                .putExtra("ts", ts)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try { ctx.startActivity(ui); }
        catch (Throwable t) { prefs.appendDiag("Sveglia del telefono: schermata non apribile (" + t.getMessage() + ")"); }

        // rete di sicurezza: se la schermata non si apre, c'è comunque la notifica
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only the first time; later calls reuse it, so changes to its
            // name or DND bypass here do not affect an existing channel.
            if (nm.getNotificationChannel("sveglia") == null) {
                NotificationChannel ch = new NotificationChannel("sveglia",
                        Localizer.getText("phoneAlarm"), NotificationManager.IMPORTANCE_HIGH);
                ch.setBypassDnd(true);
                nm.createNotificationChannel(ch);
            }
            // The same ui intent backs both the full-screen and tap actions, so either path opens
            // the same screen.
            PendingIntent pi = PendingIntent.getActivity(ctx, 7711, ui, piFlags());
            Notification.Builder nb = new Notification.Builder(ctx, "sveglia")
                    .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                    .setContentTitle("\u23F0 " + Localizer.getText("phoneAlarm"))
                    .setCategory(Notification.CATEGORY_ALARM)
                    .setFullScreenIntent(pi, true)
                    .setContentIntent(pi)
                    .setAutoCancel(true);
            // The five-minute timeout matches the time after which AlarmActivity closes itself.
            nb.setTimeoutAfter(5 * 60_000L);
            // The id equals REQ_ALARM, which AlarmActivity.onCreate cancels, so the notification
            // disappears once the screen is actually shown.
            nm.notify(7701, nb.build());
        } catch (Throwable ignored) { }
    }

    /** Interroga l'orologio in un thread a parte, se la funzione è attiva e
     *  l'orologio è raggiungibile. */
    public static void checkNow(final Context ctx, final String da) {
        final Prefs prefs = getStore(ctx);
        // Returns without starting a thread when the feature is off or the gateway is unavailable.
        if (!prefs.getPhoneAlarms() || !GatewayClient.isAvailable()) return;
        new Thread(new Runnable() {
            @Override public void run() { checkAlarmWithGateway(ctx, prefs, da); }
        }, "sveglia-telefono").start();
    }

    /** Programma un controllo tra delayMs; se manca meno di un minuto lo fa
     *  anche da sé in un thread. */
    public static void scheduleSoon(Context ctx, long delayMs) {
        final Context appCtx = ctx.getApplicationContext();
        // Delays under a minute and longer ones use different request codes, so a short and a long
        // check can both be pending; a second call in the same band replaces the earlier alarm of
        // that band.
        scheduleRefreshAlarm(appCtx, delayMs < 60_000L ? 7703 : 7704, delayMs);
        // For short delays an in-process thread also runs the check, because an exact alarm under
        // a minute away may arrive late; the thread re-reads the feature toggle after sleeping.
        if (delayMs < 60_000L) {
            new Thread(new Runnable() {
                @Override public void run() {
                    try { Thread.sleep(delayMs); } catch (InterruptedException ignored) { }
                    Prefs prefs = getStore(appCtx);
                    if (prefs.getPhoneAlarms() && GatewayClient.isAvailable())
                        checkAlarmWithGateway(appCtx, prefs, "dopo il comando");
                }
            }, "sveglia-presto").start();
        }
    }
    /**
     * Asks the gateway for the alarm state with a 10-second limit and reschedules from the reply.
     * A reply without "ts" yields 0, which scheduleAlarm treats as past and cancels everything; on
     * failure only a diagnostic line, message cut to 50 characters, is written.
     */
    public static void checkAlarmWithGateway(Context ctx, Prefs prefs, String da) {
        try {
            JSONObject r = GatewayClient.sendChecked("sveglia",
                    new JSONObject().put("azione", "stato"), 10_000L);
            scheduleAlarm(ctx, prefs, r.optLong("ts", 0L), da);
        } catch (Exception e) {
            prefs.appendDiag("Sveglia del telefono: controllo non riuscito ("
                    + GeminiClient.truncate(String.valueOf(e.getMessage()), 50) + ")");
        }
    }

    /** Programma un controllo dell'orologio tramite RefreshReceiver. */
    public static void scheduleRefreshAlarm(Context ctx, int requestCode, long delayMs) {
        // The request code is also stored as the "rc" extra so RefreshReceiver can tell the
        // periodic check from one-off checks.
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pi = PendingIntent.getBroadcast(ctx, requestCode,
                    new Intent(ctx, RefreshReceiver.class).putExtra("rc", requestCode),
                    piFlags());
            // Times are wall-clock (RTC_WAKEUP), so a change of the device clock shifts when the
            // check fires.
            long when = System.currentTimeMillis() + delayMs;
            // il controllo periodico non ha bisogno di precisione, gli altri sì
            if (requestCode == REQ_REFRESH) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
            else am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
        } catch (Throwable t) { }
    }

    /** Programma l'avviso all'ora ts (e il pre-avviso un minuto prima), oppure
     *  lo annulla se quell'ora è già passata. */
    public static void scheduleAlarm(Context ctx, Prefs prefs, long ts, String da) {
        // The activity and the broadcast share REQ_ALARM but are different PendingIntent kinds, so
        // they do not replace each other.
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        PendingIntent showIntent = PendingIntent.getActivity(ctx, REQ_ALARM,
                new Intent(ctx, AlarmActivity.class).putExtra("ts", ts)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                piFlags());
        PendingIntent fireIntent = PendingIntent.getBroadcast(ctx, REQ_ALARM,
                new Intent(ctx, FireReceiver.class).putExtra("ts", ts),
                piFlags());
        PendingIntent preIntent = PendingIntent.getBroadcast(ctx, REQ_PRE,
                new Intent(ctx, NightMode.PreReceiver.class),
                piFlags());
        // Read before any change so the diagnostic below is written only when the scheduled time
        // actually changes, not on every periodic check.
        long previous = prefs.getPhoneAlarmTs();
        // A zero or past time means no alarm: all three alarms are cancelled and the stored time
        // cleared, with a log line only if something had been stored.
        if (ts <= System.currentTimeMillis()) {
            am.cancel(fireIntent);
            am.cancel(showIntent);
            am.cancel(preIntent);
            prefs.setPhoneAlarmTs(0L);
            if (previous != 0L) prefs.appendDiag("Sveglia del telefono: nessuna in programma (" + da + ")");
            return;
        }
        // Removes any older schedule tied to showIntent before the alarm clock is set again.
        am.cancel(showIntent);
        // sveglia di sistema: l'avviso compare come prossima sveglia
        am.setAlarmClock(new AlarmManager.AlarmClockInfo(ts, showIntent), fireIntent);
        long pre = ts - 60_000L;
        // The pre-alarm is set only when it is still ahead. For ts 30 seconds away, pre is already
        // past and is skipped; otherwise the pre-alarm keeps any earlier pending one if it was not
        // cancelled.
        if (pre > System.currentTimeMillis())
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, pre, preIntent);
        prefs.setPhoneAlarmTs(ts);
        if (previous != ts)
            prefs.appendDiag("Sveglia del telefono: avviso alle " + new SimpleDateFormat("HH:mm, EEE d", Locale.ITALIAN).format(new Date(ts)) + " (" + da + ")");
    }

    /** All'apertura: segnala un avviso passato senza essere partito, interroga
     *  l'orologio e programma il controllo periodico. */
    public static void restoreOnStart(Context ctx) {
        // The application context is used because the scheduled PendingIntents and threads outlive
        // the calling component.
        final Context app = ctx.getApplicationContext();
        Prefs p = new Prefs(app);
        if (!p.getPhoneAlarms()) { cancelAll(app); return; }
        long saved = p.getPhoneAlarmTs();
        // A stored time more than a minute in the past means the alarm never fired; it is logged
        // and cleared. A time 30 seconds past is kept, since the alarm may still be on its way.
        if (saved > 0L && saved < System.currentTimeMillis() - 60_000L) {
            p.appendDiag("Sveglia del telefono: avviso delle "
                    + new SimpleDateFormat("HH:mm, EEE d", Locale.ITALIAN).format(new Date(saved))
                    + " NON partito (l'app era stata chiusa da Huawei)");
            p.setPhoneAlarmTs(0L);
        }
        checkNow(app, "apertura");
        // Starts the three-hour periodic check; RefreshReceiver keeps re-arming it afterwards.
        scheduleRefreshAlarm(app, REQ_REFRESH, 3 * 60 * 60_000L);
    }

    /** Controllo dell'orologio, periodico (ogni 3 ore) o dopo un comando. */
    public static final class RefreshReceiver extends BroadcastReceiver {
        /**
         * Runs the check from either kind of scheduled alarm, told apart by the "rc" extra.
         */
        @Override public void onReceive(final Context ctx, Intent intent) {
            final Context app = ctx.getApplicationContext();
            Prefs p = getStore(app);
            // Called before the feature toggle is checked, so it runs even when phone alarms are
            // off.
            TastoService.reEnableService(app);
            if (!p.getPhoneAlarms()) return;
            // il controllo periodico si ripianifica da sé
            if (intent.getIntExtra("rc", REQ_REFRESH) == REQ_REFRESH)
                scheduleRefresh(app, REQ_REFRESH, 3 * 60 * 60_000L);
            // The periodic re-arm above happens before this return, so an unreachable gateway does
            // not break the cycle.
            if (!GatewayClient.isAvailable()) return;
            final Prefs prefs = p;
            // goAsync keeps the broadcast alive while the network call runs; finish in the finally
            // block releases it even when the check throws.
            final PendingResult pr = goAsync();
            new Thread(new Runnable() {
                @Override public void run() {
                    try { checkAlarmWithGateway(app, prefs, "controllo"); }
                    finally { pr.finish(); }
                }
            }, "sveglia-controllo").start();
        }
    }

    /** Programma un controllo dell'orologio tra delayMs millisecondi. */
    public static void scheduleRefresh(Context ctx, int requestCode, long delayMs) {
        // Thin wrapper over scheduleRefreshAlarm with the same request-code rules.
        scheduleRefreshAlarm(ctx, requestCode, delayMs);
    }

    /** Scatta all'ora della sveglia e apre l'avviso. */
    public static final class FireReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context ctx, Intent intent) {
            final Context app = ctx.getApplicationContext();
            // scattata: verrà riletta dall'orologio al prossimo controllo
            new Prefs(app).setPhoneAlarmTs(0L);
            if (!new Prefs(app).getPhoneAlarms()) return;
            // A missing "ts" extra falls back to now, so the screen shows the current time.
            fireAlarm(app, intent.getLongExtra("ts", System.currentTimeMillis()),
                    "ora della sveglia");
        }
    }

    /** La schermata dell'avviso: ferma o posticipa la sveglia sull'orologio. */
    public static final class AlarmActivity extends Activity {
        /**
         * Static so fireAlarm can see, from outside the activity, whether an alarm screen exists;
         * set in onCreate and cleared in onDestroy.
         */
        public static volatile boolean showing;
        public static volatile long lastShownAt;

        /** Vero mentre l'avviso è aperto o se è stato chiuso da meno di 20 secondi. */
        public static boolean isRinging() {
            // For example, a screen closed at 07:00:00 makes a new fire at 07:00:10 return without
            // opening again; at 07:00:25 it opens.
            return showing || System.currentTimeMillis() - lastShownAt < 20_000L;
        }

        public final Handler handler = new Handler(Looper.getMainLooper());
        public Vibrator vibrator;
        public TextView offView, snoozeView, closeView;
        /**
         * True while a stop or snooze command is in flight; it blocks further taps, the close link
         * and the five-minute auto-close.
         */
        public boolean busy;

        @Override public void onCreate(Bundle b) {
            super.onCreate(b);
            Prefs prefs = getStore(this);
            // si accende sopra la schermata di blocco
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            lastShownAt = System.currentTimeMillis();
            showing = true;
            try {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(REQ_ALARM);
            } catch (Throwable ignored) { }
            // Called here as well as in fireAlarm because the screen can also be opened from the
            // notification or the system alarm clock.
            NightMode.restoreAfterAlarm(getApplicationContext(),
                    "avviso");

            long ts = getIntent().getLongExtra("ts", System.currentTimeMillis());
            // Cleared on show so restoreOnStart does not later report this alarm as missed.
            prefs.setPhoneAlarmTs(0L);
            prefs.appendDiag("Sveglia del telefono: avviso sull'orologio");
            // Re-reads the watch four minutes later to catch a snooze or stop done on the watch
            // itself.
            scheduleSoon(this, 4*60_000L);
            // controllo periodico ogni tre ore
            scheduleRefresh(getApplicationContext(), REQ_REFRESH, 3*3600_000L);

            // Scale factor against the screen's shorter side: 1.0 when that side is 466 px, about
            // 0.84 at 390 px; every size below is multiplied by it.
            float sc = Math.min(getResources().getDisplayMetrics().widthPixels,
                    getResources().getDisplayMetrics().heightPixels) / 466f;
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setGravity(Gravity.CENTER);
            root.setBackgroundColor(0xFF000000);
            int pad = (int) (50 * sc);
            root.setPadding(pad, 0, pad, 0);

            root.addView(makeLabel("\u23F0 " + Localizer.getText("phoneAlarm"), 26 * sc, 0xFF4C8DFF));
            TextView time = makeLabel(new SimpleDateFormat("HH:mm",
                    Locale.ROOT).format(new Date(ts)), 64 * sc, 0xFFFFFFFF);
            time.setPadding(0, (int) (4 * sc), 0, (int) (14 * sc));
            root.addView(time);

            offView = makeButton(Localizer.getText("alarmOff"), 0xFFE5484D, sc);
            root.addView(offView, new LinearLayout.LayoutParams((int) (300 * sc), (int) (72 * sc)));
            snoozeView = makeButton(Localizer.getText("alarmSnooze"), 0xFF2F6FDB, sc);
            LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams((int) (300 * sc), (int) (72 * sc));
            slp.topMargin = (int) (14 * sc);
            root.addView(snoozeView, slp);

            closeView = makeLabel(Localizer.getText("close"), 20 * sc, 0xFF9AA3B5);
            closeView.setPadding(0, (int) (16 * sc), 0, 0);
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { if (!busy) goHomeAndFinish(); }
            });
            root.addView(closeView);

            setContentView(root);

            // Both buttons go through sendAction, which ignores taps while a command is in flight.
            offView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { sendAction("ferma"); }
            });
            snoozeView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { sendAction("posticipa"); }
            });

            try {
                vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                AudioAttributes aa = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM).build();
                long[] pattern = new long[] { 0, 600, 400, 600, 400, 600, 1200 };
                // Repeat index 0 loops the whole pattern until cancelled; the alarm usage lets it
                // vibrate under alarm audio rules.
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0), aa);
            } catch (Throwable ignored) { }
            // Vibration stops after one minute, while the screen itself stays up to five minutes.
            handler.postDelayed(new Runnable() {
                @Override public void run() { stopVibration(); }
            }, 60_000L);
            // dopo cinque minuti la schermata si chiude da sola
            handler.postDelayed(new Runnable() {
                @Override public void run() { if (!busy) goHomeAndFinish(); }
            }, 5*60_000L);
            GatewayClient.warmUpBluetooth();
        }

        /**
         * Sends stop ("ferma") or snooze ("posticipa") to the gateway and updates the screen with
         * the result. The UI is dimmed and busy set on the main thread, the request runs on a
         * worker thread with a 15-second limit, and results return to the main thread through
         * handler.
         */
        public final void sendAction(final String azione) {
            if (busy) return;
            busy = true;
            stopVibration();
            offView.setAlpha(0.4f);
            snoozeView.setAlpha(0.4f);
            closeView.setText("\u2026");
            final Context app = getApplicationContext();
            final Prefs prefs = new Prefs(app);
            new Thread(new Runnable() {
                @Override public void run() {
                    // The reply's "fatto" only decides whether the checkmark is shown; a reply
                    // without "fallita" counts as done even when "fatto" is false.
                    String esito; boolean fallita = false, successo = false;
                    try {
                        JSONObject r = GatewayClient.sendChecked("sveglia",
                                new JSONObject().put("azione", azione).put("forza", true), 15_000L);
                        esito = r.optString("esito", "OK");
                        fallita = r.optBoolean("fallita", false);
                        successo = r.optBoolean("fatto", false);
                    } catch (Exception e) {
                        esito = Localizer.getText("cantAlarm", String.valueOf(e.getMessage()));
                        fallita = true;
                    }
                    prefs.appendDiag("Sveglia del telefono, " + azione
                            + " dall'orologio: " + GeminiClient.truncate(esito, 80)
                            + (fallita
                                ? " (NON riuscito)" : ""));
                    // An explicit "fallita" in the reply or an exception keeps the screen open.
                    if (fallita) {
                        // comando non riuscito: l'avviso resta aperto e si può riprovare
                        final String msg = esito;
                        // Posted to the main thread because views may only be touched there.
                        handler.post(new Runnable() {
                            @Override public void run() {
                                closeView.setTextColor(0xFFFF6B6B);
                                closeView.setText((
                                        "posticipa".equals(azione)
                                        ? Localizer.getText("alarmNotSnoozed")
                                        : Localizer.getText("alarmNotStopped"))
                                        + "\n" + msg);
                                offView.setAlpha(1f);
                                snoozeView.setAlpha(1f);
                                // Clearing busy lets the user try again; the failure vibration
                                // plays once (repeat -1).
                                busy = false;
                                try {
                                    ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(
                                            VibrationEffect.createWaveform(
                                                new long[] { 0, 400, 200, 400, 200, 400 }, -1));
                                } catch (Throwable ignored) { }
                            }
                        });
                        return;
                    }
                    // Snooze and stop leave the night mode in different states through NightMode.
                    if ("posticipa".equals(azione)) NightMode.resumeAfterSnooze(app);
                    else NightMode.clearNightWasOn(app);
                    // ricontrolla l'orologio poco dopo il comando
                    scheduleSoon(app, 8_000L);
                    scheduleSoon(app, 70_000L);
                    final String msg = esito;
                    final boolean done = successo;
                    handler.post(new Runnable() {
                        @Override public void run() {
                            closeView.setText(msg);
                            if (done) showCheckmark();
                            // Closes two seconds after the result so the message or checkmark can
                            // be read.
                            handler.postDelayed(new Runnable() {
                                @Override public void run() { goHomeAndFinish(); }
                            }, 2000L);
                        }
                    });
                }
            }, "sveglia-tasto").start();
        }

        /** Torna alla schermata Home e chiude l'avviso. */
        public final void goHomeAndFinish() {
            // The home screen is opened first so that closing the alarm does not reveal whatever
            // app was underneath.
            try {
                startActivity(new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_HOME)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Throwable ignored) { }
            finish();
        }

        /** Mostra un grande segno di spunta sopra la schermata. */
        public final void showCheckmark() {
            try {
                // The overlay is added to the decor view so it covers the whole window, layout
                // included, with a translucent black background.
                TextView check = new TextView(this);
                check.setText("\u2713");
                check.setTextColor(0xFF34C759);
                check.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 110);
                check.setGravity(Gravity.CENTER);
                check.setBackgroundColor(0xCC000000);
                ((ViewGroup) getWindow().getDecorView()).addView(check,
                        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                Actions.vibrate(this, new long[] { 0L, 60L, 90L, 60L });
            } catch (Throwable ignored) { }
        }

        /**
         * With SINGLE_TOP a second launch lands here; the displayed time and vibration are left as
         * they were.
         */
        @Override public void onNewIntent(Intent intent) { super.onNewIntent(intent); }

        @Override public void onDestroy() {
            showing = false;
            // Starts the 20-second window checked by isRinging.
            lastShownAt = System.currentTimeMillis();
            // Drops every pending timer, including the auto-close and the delayed finish, so none
            // runs after destruction.
            handler.removeCallbacksAndMessages(null);
            stopVibration();
            super.onDestroy();
        }

        public final void stopVibration() {
            try { if (vibrator != null) vibrator.cancel(); } catch (Throwable ignored) { }
        }

        /**
         * Labels and buttons receive sizes already multiplied by sc; makeLabel applies them in
         * pixels after Prefs.textScale.
         */
        public final TextView makeButton(String text, int color, float sc) {
            TextView b = makeLabel(text, 30 * sc, 0xFFFFFFFF);
            android.graphics.drawable.GradientDrawable bg =
                    new android.graphics.drawable.GradientDrawable();
            bg.setColor(color);
            bg.setCornerRadius(36 * sc);
            b.setBackground(bg);
            return b;
        }

        public final TextView makeLabel(String text, float sp, int color) {
            TextView tv = new TextView(this);
            tv.setText(text);
            tv.setTextColor(color);
            // Pixel units are used because the size already includes the screen scale.
            tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                    sp * Prefs.textScale());
            tv.setGravity(Gravity.CENTER);
            return tv;
        }
    }
}
