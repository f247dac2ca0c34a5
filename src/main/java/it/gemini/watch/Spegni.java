/*
 * Powers Live off on request, or after it has stayed out of view for a configured number of
 * seconds. onAppStarted clears the off flag and, once per process, installs lifecycle callbacks
 * that count started activities. When that count drops to zero with auto-off enabled, armShutdown
 * arms a main-thread delayed task and an exact system alarm for the same delay, and starting any
 * activity cancels both. Whichever fires runs shutdownIfIdle, which rechecks the count and
 * settings before powerOff records state, closes connections and kills the process 800 ms later.
 */
package it.gemini.watch;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/** Spegnimento su richiesta e spegnimento automatico da fermo. */
public abstract class Spegni {

    public static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Uses appContext, which only onAppStarted sets. While it is null, shutdownIfIdle returns
     * without doing anything.
     */
    public static final Runnable shutdownTask = new Runnable() {
        @Override
        public void run() {
            shutdownIfIdle(appContext, "");
        }
    };
    public static Context appContext;
    public static boolean callbacksRegistered;
    /**
     * Counts activities started but not yet stopped. Only the lifecycle callbacks on the main
     * thread change it.
     */
    public static int activityCount;

    public static void scheduleShutdown(Context context) {
        armShutdown(context);
    }

    public static void cancelShutdown(Context context) {
        handler.removeCallbacks(shutdownTask);
        // The handler task is removed even without a context. Cancelling the alarm needs a context
        // to rebuild the matching PendingIntent.
        if (context == null) return;
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am != null) am.cancel(shutdownPendingIntent(context));
        } catch (Throwable ignored) {}
    }

    public static String formatDuration(int seconds) {
        // Minutes are truncated: 45 gives "45 s" and 90 gives "1 min".
        if (seconds < 60) return seconds + " s";
        return seconds / 60 + " min";
    }

    /** Spegne Live: salva lo stato, chiude le connessioni e termina il processo. */
    public static void powerOff(Context context, String motivo) {
        Context app = context.getApplicationContext();
        Prefs p = new Prefs(app);
        p.setSpento(true);
        // The current time is stored only when getBuco is not positive, so an earlier value is
        // kept.
        if (p.getBuco() <= 0) p.setBuco(System.currentTimeMillis());
        p.appendDiag("Live spento (" + motivo + "): niente Bluetooth con Gateway, avvisi né scossoni finché non lo riapri");
        // Each step is wrapped on its own, so a failure in one still lets the remaining steps and
        // the process kill run.
        try { GatewayClient.runDiagnostics(false); } catch (Throwable ignored) {}
        try { BluetoothGateway.disconnect(); } catch (Throwable ignored) {}
        try { AvvisoListener.releaseWifiLock(app); } catch (Throwable ignored) {}
        try { AvvisoController.cancelReconnect(app); } catch (Throwable ignored) {}
        // chiude il processo dopo 800 ms
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, 800);
    }

    /** Osserva quando Live torna in vista o va in secondo piano. */
    public static void onAppStarted(Activity activity) {
        Context app = activity.getApplicationContext();
        appContext = app;
        // Riapertura dopo un "Spegni Live": torna tutto attivo
        Prefs p = new Prefs(app);
        if (p.getSpento()) {
            p.setSpento(false);
            p.appendDiag("Live riacceso (avvisi, Bluetooth con Gateway e scossoni di nuovo attivi)");
        }
        // The off flag is checked on every call, but the lifecycle callbacks are registered only
        // once per process.
        if (callbacksRegistered) return;
        callbacksRegistered = true;
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityStarted(Activity a) {
                activityCount++;
                cancelShutdown(a.getApplicationContext());
            }
            @Override public void onActivityStopped(Activity a) {
                // Clamping at zero keeps the count non-negative when a stop arrives for an
                // activity started before the callbacks were registered.
                activityCount = Math.max(0, activityCount - 1);
                if (activityCount == 0 && new Prefs(a).hasAutoOff()) {
                    scheduleShutdown(a.getApplicationContext());
                }
            }
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }

    public static PendingIntent shutdownPendingIntent(Context context) {
        // A fixed request code and the same explicit intent let armShutdown and cancelShutdown
        // refer to one and the same alarm.
        return PendingIntent.getBroadcast(context, 4711, new Intent(context, Sveglia.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void armShutdown(Context context) {
        Prefs p = new Prefs(context);
        int seconds = p.getAutoOffSeconds();
        // The old task is removed before posting, so at most one is pending. A value of zero or
        // below means auto-off is disabled and nothing is posted.
        handler.removeCallbacks(shutdownTask);
        if (seconds <= 0) return;
        long ms = seconds * 1000L;
        handler.postDelayed(shutdownTask, ms);
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                // The elapsed-realtime clock keeps counting through deep sleep, while Handler
                // delays do not, so the alarm still fires when the delayed task would be late.
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + ms, shutdownPendingIntent(context));
            }
        } catch (Throwable ignored) {}
    }

    public static void shutdownIfIdle(Context context, String suffisso) {
        if (context == null) return;
        // Does nothing while any activity is started, so returning to the app before the delay
        // ends prevents the power-off.
        if (activityCount > 0) return;
        Prefs p = new Prefs(context);
        int seconds = p.getAutoOffSeconds();
        // Skips the shutdown if Live is already off. Otherwise it cancels the other trigger before
        // powering off, so the second trigger does not act again.
        if (seconds > 0 && !p.getSpento()) {
            cancelShutdown(context);
            powerOff(context, "da solo, " + formatDuration(seconds) + " dopo l'uso" + suffisso);
        }
    }

    /** Sveglia di sistema: se hai chiuso l'app, lo spegnimento avviene comunque. */
    public static final class Sveglia extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The suffix marks the diagnostic entry as coming from the system alarm rather than
            // from the main-thread task.
            shutdownIfIdle(context.getApplicationContext(), " (sveglia di sistema)");
        }
    }
}
