/*
 * Shows incoming alerts as a full-screen activity that can appear over the lock screen and is
 * scaled to the display, and holds the static state that decides when an alert or its notification
 * is published. showAlertFull either starts the activity at once or, when the wrist preference is
 * on and the screen is off, parks the intent in pendingIntent and arms an accelerometer listener
 * plus a screen-on receiver; the first of them to take pendingIntent launches it. Notifications
 * wait in pendingNotifications until flushPendingNotifications publishes them after a delay, on
 * screen-on, or when the activity resumes, but only while the screen is interactive. Once shown,
 * the activity closes itself after 8 s, or 15 s after the last touch.
 */
package it.gemini.watch;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class AvvisoPopup extends Activity {

    /**
     * Posting and removing dismissRunnable on this handler by identity keeps at most one
     * auto-close timer pending per activity instance.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public final Runnable dismissRunnable = new Runnable() {
        @Override public void run() {
            // timeout avviso: stesso percorso del pulsante di chiusura
            finishFromPopup(AvvisoPopup.this);
        }
    };

    /**
     * Notifications waiting to be published, keyed by notification id; insertion order is publish
     * order, and every access synchronizes on the map itself because handlers and receivers reach
     * it from separate callbacks.
     */
    public static final LinkedHashMap<Integer, Notification> pendingNotifications = new LinkedHashMap<>();
    /**
     * Process-wide main-thread handler for the delayed flushes and the 60 s wrist-listener
     * timeout, independent of any activity instance.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Screen-on receiver used for notification flushing; once set it is reused, so
     * registerScreenOnReceiver registers it at most once successfully.
     */
    public static BroadcastReceiver screenOnReceiver;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch restarts the countdown at 15 s, longer than the 8 s that populateView sets, so
        // the alert stays up while the user interacts.
        uiHandler.removeCallbacks(dismissRunnable);
        uiHandler.postDelayed(dismissRunnable, 15000);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, such as the liveVisibile check in
        // finishAndGoHome, see the newest alert instead of the one that created the activity.
        setIntent(intent);
        populateView(intent);
    }

    @Override
    public void onResume() {
        // The flush is delayed 1.2 s, so queued notifications are published shortly after the
        // alert appears, and only if the screen is interactive by then.
        super.onResume();
        // L'apertura dell'avviso svuota anche l'elenco delle notifiche in attesa.
        uiHandler.postDelayed(new Runnable() {
            @Override public void run() {
                flushPendingNotifications(AvvisoPopup.this);
            }
        }, 1200);
    }

    public static Handler getMainHandler() { return mainHandler; }
    public static Intent getPendingIntent() { return pendingIntent; }
    /**
     * Returns its argument so a caller can store and use the intent in one expression.
     */
    public static Intent setPendingIntent(Intent i) { AvvisoPopup.pendingIntent = i; return i; }
    public static long getPendingTime() { return pendingTime; }
    public static void launch(Context context, Intent i) { startActivitySafely(context, i); }
    /**
     * This is the alias the wrist listener calls; immediate becomes releaseWristListener's
     * dalPolso flag, which alone allows the parked alert to be launched.
     */
    public static void releaseSensors(Context context, boolean immediate) { releaseWristListener(context, immediate); }

    public static void finishFromPopup(AvvisoPopup popup) { popup.finishAndGoHome(); }
    public static void dismissKey(AvvisoPopup popup, String key) { popup.sendDismissBroadcast(key); }

    /**
     * Screen-on receiver for a deferred alert; deferUntilScreenOn reuses it once it is set.
     */
    public static BroadcastReceiver wakeReceiver;
    public static SensorEventListener wristListener;
    /**
     * Partial wake lock held while the accelerometer listener runs; its 62 s timeout outlasts the
     * 60 s listener timeout by 2 s, so the lock ends even if no release call comes.
     */
    public static PowerManager.WakeLock wristWakeLock;
    /**
     * The single alert waiting for the screen or a wrist raise; a newer deferral overwrites it,
     * and whichever path consumes it sets it to null under the class lock.
     */
    public static Intent pendingIntent;
    /**
     * Time pendingIntent was parked; wakeReceiver drops the intent once this is more than 10
     * minutes old.
     */
    public static long pendingTime;

    /**
     * Synchronized on the class so two concurrent callers cannot both create and register a
     * receiver.
     */
    public static synchronized void registerScreenOnReceiver(final Context context) {
        if (screenOnReceiver != null) return;
        screenOnReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent intent) {
                // Piccolo ritardo dopo l'accensione dello schermo.
                getMainHandler().postDelayed(new Runnable() {
                    @Override public void run() {
                        // Uses the context captured at registration, which is the application
                        // context because flushPendingNotifications is the only caller.
                        flushPendingNotifications(context);
                    }
                }, 1500);
            }
        };
        // If registration throws, the field is reset so a later flush can try again.
        try {
            context.registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        } catch (Throwable ignored) {
            screenOnReceiver = null;
        }
    }

    /**
     * Publishes every queued notification, but only while the screen is interactive; with the
     * screen off a non-empty queue is left intact and a screen-on receiver is armed to retry.
     */
    public static void flushPendingNotifications(Context context) {
        // Switching to the application context keeps the receiver that may be registered below
        // tied to the application rather than to the caller.
        context = context.getApplicationContext();
        if (!isScreenInteractive(context)) {
            synchronized (pendingNotifications) {
                // An empty queue needs no retry, so no receiver is registered for it.
                if (pendingNotifications.isEmpty()) return;
            }
            // Schermo spento: si riprova alla prossima accensione.
            registerScreenOnReceiver(context);
            return;
        }
        final ArrayList<Map.Entry<Integer, Notification>> copy;
        synchronized (pendingNotifications) {
            if (pendingNotifications.isEmpty()) return;
            // Entries are copied and the map cleared under the lock, then notify runs outside it,
            // so a concurrent addPendingNotification is not blocked by the system calls and simply
            // waits for the next flush.
            copy = new ArrayList<>(pendingNotifications.entrySet());
            pendingNotifications.clear();
        }
        try {
            NotificationManager nm = (NotificationManager) context.getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            // Entries go out in map order, the order in which their ids were last added.
            for (Map.Entry<Integer, Notification> pn : copy) {
                nm.notify(pn.getKey(), pn.getValue());
            }
            // The count covers the whole flush, so three queued ids log (3); any exception here
            // drops the copied entries, since the map was already cleared.
            new Prefs(context).appendDiag("Voce nell'elenco notifiche aggiunta a schermo acceso ("
                    + copy.size() + ")");
        } catch (Throwable ignored) {}
    }

    /**
     * Queues a notification instead of posting it now; each call schedules its own delayed flush,
     * so an earlier timer may also publish notifications added after it.
     */
    public static void addPendingNotification(Context context, int id, Notification notification) {
        final Context appContext = context.getApplicationContext();
        NotificationManager nm = (NotificationManager) appContext.getSystemService(NOTIFICATION_SERVICE);
        synchronized (pendingNotifications) {
            // Removing before put moves a re-queued id to the end of the order and replaces its
            // older Notification; put alone would keep the original position.
            pendingNotifications.remove(id);
            pendingNotifications.put(id, notification);
        }

        // Pubblicazione differita: 15 s, oppure 10 min se l'avviso aspetta il polso a schermo spento.
        boolean preferisciWatch = new Prefs(appContext).getAlertWrist() && !isScreenInteractive(appContext);
        // The delay is fixed at queue time: 600000 ms (10 min) with the wrist preference on and
        // the screen off, otherwise 15000 ms; an alert's onResume flush can publish sooner.
        mainHandler.postDelayed(new Runnable() {
            @Override public void run() {
                flushPendingNotifications(appContext);
            }
        }, preferisciWatch ? 600000L : 15000L);
    }

    /**
     * Builds the same alert intent as showAlertFull but with no photo or timestamp and
     * liveVisibile false, so closing it through finishAndGoHome opens the home screen;
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it.
     */
    public static Intent buildPopupIntent(Context context, String tipo, String app,
                                          String top, String testo, String chiave, String replyKey) {
        return new Intent(context, AvvisoPopup.class)
                .putExtra("kind", tipo)
                .putExtra("app", app)
                .putExtra("titolo", top)
                .putExtra("testo", testo)
                .putExtra("chi", chiave)
                .putExtra("key", replyKey)
                .putExtra("liveVisibile", false)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
    }

    /**
     * Any Throwable from startActivity is logged with its message instead of propagating, so
     * receivers and sensor callbacks that launch alerts do not crash.
     */
    public static void startActivitySafely(Context context, Intent i) {
        try { context.startActivity(i); }
        catch (Throwable t) { new Prefs(context).appendDiag("Avviso a schermo non aperto: " + t.getMessage()); }
    }

    /**
     * Arms a one-minute accelerometer watch for a wrist raise; it returns without effect if a
     * listener is already registered or there is no accelerometer, and the listener lasts until a
     * raise or the 60 s timer releases it.
     */
    public static synchronized void registerWristListener(final Context context) {
        if (wristListener != null) return;
        try {
            SensorManager sm = (SensorManager) context.getSystemService(SENSOR_SERVICE);
            Sensor acc = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (acc == null) return;
            PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);
            wristWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "live:polso");
            wristWakeLock.acquire(62000);
            wristListener = new SensorEventListener() {
                // armato is the time the wrist first looked level after being lowered, 0 meaning
                // not yet; attesaFermo turns true once a lowered reading is seen and then stays
                // true.
                private long armato;
                private boolean attesaFermo;
                @Override public void onSensorChanged(SensorEvent e) {
                    float x = e.values[0];
                    float y = e.values[1];
                    float z = e.values[2];
                    // Polso abbassato: arma il rilevamento del sollevamento.
                    if (z < 4.5f) {
                        attesaFermo = true;
                        armato = 0;
                        return;
                    }
                    // Level means gravity mostly on z, above 7 m/s², with x under 5.5 and y under
                    // 6.5 in magnitude; for example (1, 2, 9.5) counts and (6, 0, 7.5) does not.
                    boolean oriziontale = z > 7.0f && Math.abs(x) < 5.5f && Math.abs(y) < 6.5f;
                    // A raise is a lowered reading followed by level readings for over 250 ms:
                    // level samples at t=0 and t=300 ms trigger the release, while a non-level
                    // sample between them resets armato and restarts the wait.
                    if (attesaFermo && oriziontale) {
                        long ora = System.currentTimeMillis();
                        if (armato == 0) {
                            armato = ora;
                        } else if (ora - armato > 250) {
                            // Passing true lets releaseWristListener launch the parked alert.
                            releaseSensors(context, true);
                        }
                    } else {
                        armato = 0;
                    }
                }
                @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}
            };
            sm.registerListener(wristListener, acc, SensorManager.SENSOR_DELAY_UI);
            // After 60 s the listener is released without launching anything; if a raise already
            // released it, this call returns early.
            mainHandler.postDelayed(new Runnable() {
                @Override public void run() { releaseSensors(context, false); }
            }, 60000);
        } catch (Throwable t) {
            // On any failure the field is cleared so a later deferral can try again.
            wristListener = null;
        }
    }

    /**
     * Unregisters the accelerometer listener and releases the wake lock; when dalPolso is true and
     * the screen is still off, it also takes pendingIntent and relaunches it with wake=true so the
     * activity turns the screen on.
     */
    public static void releaseWristListener(Context context, boolean dalPolso) {
        Intent intentPreparato = null;
        // The class lock is shared with registerWristListener, deferUntilScreenOn and
        // wakeReceiver, so teardown and taking pendingIntent cannot interleave with a new
        // registration, deferral or screen-on launch.
        synchronized (AvvisoPopup.class) {
            if (wristListener == null) return;
            try {
                ((SensorManager) context.getSystemService(SENSOR_SERVICE)).unregisterListener(wristListener);
            } catch (Throwable ignored) {}
            wristListener = null;
            try {
                if (wristWakeLock != null && wristWakeLock.isHeld()) wristWakeLock.release();
            } catch (Throwable ignored) {}
            wristWakeLock = null;
            // Only a raise with the screen still off launches from here; otherwise pendingIntent
            // is left as it is.
            if (dalPolso && pendingIntent != null && !isScreenInteractive(context)) {
                intentPreparato = pendingIntent;
                pendingIntent = null;
            }
        }
        // Starting the activity after the synchronized block keeps the class lock held only for
        // the field updates.
        if (intentPreparato != null) {
            new Prefs(context).appendDiag("Polso alzato: accendo lo schermo per l'avviso");
            startActivitySafely(context, intentPreparato.putExtra("wake", true));
        }
    }

    /**
     * A missing PowerManager or any exception counts as interactive, which makes callers publish
     * or launch immediately instead of deferring.
     */
    public static boolean isScreenInteractive(Context context) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);
            return pm == null || pm.isInteractive();
        } catch (Throwable ignored) {}
        return true;
    }

    // avviso senza foto né orario
    public static void showAlert(Context context, String tipo, String app, String top, String testo, String chiave, String replyKey) {
        // An empty photo path and a zero timestamp make populateView skip the photo and history
        // buttons.
        showAlertFull(context, tipo, app, top, testo, chiave, replyKey, "", 0);
    }

    // variante completa: porta anche foto e timestamp.
    public static void showAlertFull(Context context, String tipo, String app, String top,
                                     String testo, String chiave, String replyKey,
                                     String fotoPath, long tMs) {
        // A null context is ignored rather than thrown on.
        if (context == null) return;
        // liveVisibile captures MainActivity.appInForeground when the alert is built, and later
        // decides whether closing also opens the home screen; a null photo path is stored as
        // empty.
        Intent popup = new Intent(context, AvvisoPopup.class)
                .putExtra("kind", tipo)
                .putExtra("app", app)
                .putExtra("titolo", top)
                .putExtra("testo", testo)
                .putExtra("chi", chiave)
                .putExtra("key", replyKey)
                .putExtra("liveVisibile", MainActivity.appInForeground)
                .putExtra("foto", fotoPath == null ? "" : fotoPath)
                .putExtra("t", tMs)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Deferral needs both the wrist preference and a dark screen; with the preference on but
        // the screen lit, the alert launches at once.
        boolean preferisciWatch = new Prefs(context).getAlertWrist() && !isScreenInteractive(context);
        if (preferisciWatch) {
            // wake=false because the screen-on path launches with the screen already lit; the
            // wrist path overrides it with true.
            deferUntilScreenOn(context.getApplicationContext(), popup.putExtra("wake", false));
        } else {
            startActivitySafely(context, popup);
        }
    }

    /**
     * Base for the notification ids that sendDismissBroadcast derives from keys.
     */
    static final int NOTIF_BASE = 7000;

    /**
     * Drops a queued notification before its flush so it is never published; an id that was
     * already flushed is unaffected.
     */
    public static void removePendingNotification(int id) {
        synchronized (pendingNotifications) { pendingNotifications.remove(id); }
    }

    /**
     * Parks the alert until the first of two events: a wrist raise with the screen still off, or
     * the screen turning on within 10 minutes. A new call replaces the parked intent and its time
     * but reuses a receiver and wrist listener that are already registered.
     */
    public static synchronized void deferUntilScreenOn(final Context context, Intent i) {
        pendingIntent = i;
        pendingTime = System.currentTimeMillis();
        registerWristListener(context);
        if (wakeReceiver != null) return;
        wakeReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent intent) {
                Intent pending;
                synchronized (AvvisoPopup.class) {
                    pending = pendingIntent;
                    pendingIntent = null;
                    // The intent is taken even when expired, so a stale alert is discarded rather
                    // than shown on a later screen-on; one parked at t=0 is dropped by a screen-on
                    // at 11 min.
                    if (pending == null || System.currentTimeMillis() - pendingTime > 600000L) return;
                }
                // launch goes through startActivitySafely, so a failure is only logged.
                launch(context, pending);
            }
        };
        try {
            context.registerReceiver(wakeReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        } catch (Throwable t) {
            wakeReceiver = null; pendingIntent = null;
            startActivitySafely(context, i.putExtra("wake", true));
        }
    }

    /**
     * Builds the whole view from the intent extras, so both onCreate and onNewIntent call it and a
     * new alert replaces the previous layout.
     */
    public final void populateView(Intent intent) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int minLato = Math.min(dm.widthPixels, dm.heightPixels);
        // Sizes scale from a 466 px reference with a 300 px floor: a 454 px screen gives s ≈ 0.974
        // and a side padding of (int)(50·s) = 48 px, while a 240 px screen is treated as 300,
        // giving s ≈ 0.644.
        float s = Math.max(minLato, 300) / 466f;

        String kind = intent.getStringExtra("kind");
        String app = intent.getStringExtra("app");
        String titolo = intent.getStringExtra("titolo");
        String testo = intent.getStringExtra("testo");
        // Only kind "msg" gets the chat, reply and close buttons; any other or missing kind is
        // handled as a plain alert.
        final boolean eMessaggio = "msg".equals(kind);
        final String key = intent.getStringExtra("key");

        LinearLayout blocco = new LinearLayout(this);
        blocco.setOrientation(LinearLayout.VERTICAL);
        blocco.setGravity(Gravity.CENTER_HORIZONTAL);
        int bordoX = (int)(50 * s);
        blocco.setPadding(bordoX, (int)(44 * s), bordoX, (int)(90 * s));

        TextView top = new TextView(this);
        // Telegram messages get a plane glyph, other messages a speech bubble and non-messages a
        // bell; a null app name leaves just the glyph.
        String prefisso = eMessaggio ? ("Telegram".equals(app) ? "✈ " : "💬 ") : ("🔔 ");
        top.setText(prefisso + (app == null ? "" : app));
        top.setTextColor(0xFF4C8DFF);
        // Text sizes are raw pixels scaled by s and the user text scale, so the system font
        // setting does not change them.
        top.setTextSize(TypedValue.COMPLEX_UNIT_PX, 32 * s * Prefs.textScale());
        top.setGravity(Gravity.CENTER);
        blocco.addView(top);

        TextView middle = new TextView(this);
        middle.setText(titolo == null ? "" : titolo);
        middle.setTextColor(0xFFFFFFFF);
        middle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 44 * s * Prefs.textScale());
        middle.setGravity(Gravity.CENTER);
        middle.setMaxLines(2);
        middle.setPadding(0, (int)(8 * s), 0, (int)(8 * s));
        blocco.addView(middle);

        TextView bottom = new TextView(this);
        bottom.setText(testo == null ? "" : testo);
        bottom.setTextColor(0xFFC9D1E0);
        bottom.setTextSize(TypedValue.COMPLEX_UNIT_PX, 36 * s * Prefs.textScale());
        bottom.setGravity(Gravity.CENTER);
        blocco.addView(bottom);

        LinearLayout comandi = new LinearLayout(this);
        comandi.setOrientation(LinearLayout.HORIZONTAL);
        comandi.setGravity(Gravity.CENTER);
        comandi.setPadding(0, (int)(22 * s), 0, 0);

        // The first button opens the chat for messages and dismisses the notification for other
        // alerts; its fill colour follows the same choice.
        Button DismissA = createButton(eMessaggio ? ("💬 " + Localizer.pickByLanguage("Apri chat", "Open chat", "Abrir chat", "Ouvrir la discussion", "Abrir conversa", "Abrir conversa", "Отвори чата", "Sohbeti aç", "Chat öffnen")) : ("✕ " + Localizer.pickByLanguage("Chiudi notifica", "Dismiss", "Descartar", "Ignorer", "Ignorar", "Ignorar", "Отхвърли", "Kapat", "Verwerfen")),
                eMessaggio ? 0xFF1F7A45 : 0xFF5A1F1F, s);
        DismissA.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (eMessaggio) {
                    // Opening the chat calls finish rather than finishAndGoHome, so no home intent
                    // is started; MainActivity receives the sender and app extras.
                    startActivity(new Intent(AvvisoPopup.this, MainActivity.class)
                            .putExtra("avvisoChi", intent.getStringExtra("chi"))
                            .putExtra("avvisoApp", intent.getStringExtra("app"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    finish();
                } else {
                    dismissKey(AvvisoPopup.this, key);
                    finishFromPopup(AvvisoPopup.this);
                }
            }
        });

        Button replyA = null;
        // replyB is built for both kinds but placed differently: beside the first button for
        // alerts, and on its own row below for messages.
        Button replyB = createButton(eMessaggio ? (Localizer.pickByLanguage("Chiudi", "Close", "Cerrar", "Fermer", "Fechar", "Fechar", "Затвори", "Kapat", "Schließen")) : (Localizer.pickByLanguage("Lascia", "Keep", "Dejar", "Garder", "Manter", "Manter", "Запази", "Tut", "Behalten")),
                0xFF1D2230, s);
        if (eMessaggio) {
            replyA = createButton("↩ " + Localizer.pickByLanguage("Rispondi", "Reply", "Responder", "Répondre", "Responder", "Responder", "Отговори", "Yanıtla", "Antworten"), 0xFF2F5FC4, s);
            replyA.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The last argument is the inverse of liveVisibile, and the extra dalPopup is
                    // set to true on the reply intent.
                    startActivity(RispostaActivity
                            .buildIntent(AvvisoPopup.this,
                                    intent.getStringExtra("chi"),
                                    intent.getStringExtra("app"),
                                    intent.getStringExtra("testo"),
                                    intent.getStringExtra("key"),
                                    !intent.getBooleanExtra("liveVisibile", false))
                            .putExtra("dalPopup", true)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    finish();
                }
            });
        }

        // Per i messaggi 'Chiudi' scarta anche la notifica; 'Lascia' chiude solo l'avviso.
        replyB.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (eMessaggio) dismissKey(AvvisoPopup.this, key);
                finishFromPopup(AvvisoPopup.this);
            }
        });

        // Zero width with weight 1 splits the row evenly between two buttons, each 64·s high with
        // 6·s side margins; every added view gets its own copy of these params.
        LinearLayout.LayoutParams bottoniP = new LinearLayout.LayoutParams(0, (int)(64 * s), 1);
        bottoniP.leftMargin = bottoniP.rightMargin = (int)(6 * s);
        comandi.addView(DismissA, bottoniP);
        if (replyA != null) {
            comandi.addView(replyA, new LinearLayout.LayoutParams(bottoniP));
        } else {
            comandi.addView(replyB, new LinearLayout.LayoutParams(bottoniP));
        }
        blocco.addView(comandi, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        String fotoPath = intent.getStringExtra("foto") == null ? "" : intent.getStringExtra("foto");
        final long msgT = intent.getLongExtra("t", 0);
        // The extra row appears only for non-message alerts with a photo, or with a positive
        // timestamp while history is on; a timestamp with history off and no photo adds nothing.
        if (!eMessaggio && (fotoPath.length() > 0 || (msgT > 0 && new Prefs(this).getHistoryOn()))) {
            LinearLayout riga2 = new LinearLayout(this);
            riga2.setOrientation(LinearLayout.HORIZONTAL);
            riga2.setGravity(Gravity.CENTER);
            riga2.setPadding(0, (int)(10 * s), 0, 0);
            if (fotoPath.length() > 0) {
                final String fotoRef = fotoPath;
                Button foto = createButton("📷 " + Localizer.pickByLanguage("Foto", "Photo", "Foto", "Photo", "Foto", "Foto", "Снимка", "Fotoğraf", "Foto"), 0xFF2F5FC4, s);
                foto.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                    startActivity(FotoActivity.newIntent(AvvisoPopup.this, fotoRef).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    finish();
                }});
                riga2.addView(foto, new LinearLayout.LayoutParams(bottoniP));
            }
            if (msgT > 0 && new Prefs(this).getHistoryOn()) {
                Button storia = createButton("🕘 " + Localizer.pickByLanguage("Cronologia", "History", "Historial", "Historique", "Histórico", "Histórico", "Хронология", "Geçmiş", "Verlauf"), 0xFF1D2230, s);
                storia.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                    startActivity(CronologiaActivity.newIntent(AvvisoPopup.this, msgT).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    finish();
                }});
                riga2.addView(storia, new LinearLayout.LayoutParams(bottoniP));
            }
            blocco.addView(riga2, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        // Con 'Rispondi' presente, il tasto 'Chiudi' va in una riga sotto.
        if (replyA != null) {
            LinearLayout riga = new LinearLayout(this);
            riga.setGravity(Gravity.CENTER);
            riga.setPadding(0, (int)(10 * s), 0, 0);
            riga.addView(replyB, new LinearLayout.LayoutParams((int)(200 * s), (int)(60 * s)));
            blocco.addView(riga, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFF000000);
        scroll.setFillViewport(true);
        // Il LinearLayout e' alto almeno quanto lo schermo e gravity CENTER
        // fa si' che se entra resta centrato; altrimenti sfora e scrolla.
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(blocco, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        blocco.setMinimumHeight(dm.heightPixels);
        blocco.setGravity(Gravity.CENTER);
        setContentView(scroll, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Each build restarts the auto-close timer at 8 s, replacing any pending one.
        uiHandler.removeCallbacks(dismissRunnable);
        uiHandler.postDelayed(dismissRunnable, 8000);
    }

    /**
     * Asks Notifiche.Via to dismiss the notification for key, with an id of NOTIF_BASE plus the
     * low 12 bits of the key's hash, so 7000 to 11095; key "a" hashes to 97, giving 7097. A null
     * or empty key sends nothing.
     */
    public final void sendDismissBroadcast(String key) {
        if (key == null || key.length() == 0) return;
        int id = NOTIF_BASE + (key.hashCode() & 0xFFF);
        sendBroadcast(new Intent(this, Notifiche.Via.class)
                .putExtra("key", key)
                .putExtra("id", id));
    }

    /**
     * Finishes and, unless the alert recorded the live screen as visible, also starts the home
     * screen; a failing home launch is ignored because the popup is already finishing.
     */
    public final void finishAndGoHome() {
        // se la schermata live era visibile basta chiudere il popup,
        // altrimenti si torna alla home.
        boolean liveVisibile = getIntent().getBooleanExtra("liveVisibile", false);
        finish();
        if (!liveVisibile) {
            try {
                startActivity(new android.content.Intent(android.content.Intent.ACTION_MAIN)
                        .addCategory(android.content.Intent.CATEGORY_HOME)
                        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Back behaves like the close buttons.
     */
    @Override public void onBackPressed() { finishAndGoHome(); }

    /**
     * wake defaults to true, so only an explicit false, as set for screen-on deferral, keeps the
     * window from turning the screen on; showing over the lock screen and fullscreen apply in
     * every case.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // wake=false: lo schermo non viene acceso da qui.
        boolean dalleSveglio = getIntent().getBooleanExtra("wake", true);
        // Both the activity setters and the older window flags are set, covering newer and older
        // platform versions.
        setShowWhenLocked(true);
        setTurnScreenOn(dalleSveglio);
        getWindow().addFlags((dalleSveglio
                        ? WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        : 0)
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // -1 is MATCH_PARENT in both directions.
        getWindow().setLayout(-1, -1);
        populateView(getIntent());

        // The log line records whether wake was false and whether the screen is still off once the
        // activity is created.
        new Prefs(this).appendDiag("Avviso a schermo aperto" + (dalleSveglio ? "" : " (polso alzato)")
                + (isScreenInteractive(this) ? "" : " · schermo ancora spento"));
    }

    @Override public void onDestroy() {
        // Removing the timer keeps it from running finishAndGoHome after the activity is
        // destroyed.
        uiHandler.removeCallbacks(dismissRunnable);
        super.onDestroy();
    }

    /**
     * Builds a single-line rounded button with the given fill colour, text at 24·s and corner
     * radius 32·s; removing the state-list animator drops the default press elevation.
     */
    public final Button createButton(String testo, int colore, float s) {
        Button b = new Button(this);
        b.setText(testo);
        b.setAllCaps(false);
        b.setTextColor(0xFFFFFFFF);
        b.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24 * s * Prefs.textScale());
        b.setSingleLine(true);
        b.setStateListAnimator(null);
        b.setPadding((int)(6 * s), 0, (int)(6 * s), 0);
        GradientDrawable sfondo = new GradientDrawable();
        sfondo.setColor(colore);
        sfondo.setCornerRadius(32 * s);
        b.setBackground(sfondo);
        return b;
    }
}
