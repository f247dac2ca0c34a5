/*
 * Keeps this accessibility service in the system's list of enabled services. scheduleWatchdog sets
 * an inexact hourly alarm that broadcasts to the nested receiver Controllo. Controllo calls
 * reEnableService, which reads the colon-separated secure setting of enabled services. If this
 * component is missing from it, reEnableService appends it and switches accessibility on. The
 * service does nothing with events; what matters is only that it stays enabled.
 */
package it.gemini.watch;

import android.accessibilityservice.AccessibilityService;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

/** Servizio (accessibilità) del tasto dell'orologio, che l'orologio tiene acceso. */
public class TastoService extends AccessibilityService {

    @Override public void onAccessibilityEvent(AccessibilityEvent event) { }

    @Override public void onInterrupt() { }

    /** Se il sistema ha spento il servizio, lo riaccende (serve WRITE_SECURE_SETTINGS, concesso via adb). */
    public static void reEnableService(Context ctx) {
        ContentResolver cr = ctx.getContentResolver();
        ComponentName me = new ComponentName(ctx, TastoService.class);
        String on = Settings.Secure.getString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // A missing setting counts as an empty list, so the value written back is this component
        // alone, with no leading colon.
        if (on == null) on = "";
        // Each entry is unflattened and compared as a ComponentName, so the short and the full
        // class forms both match. An empty entry unflattens to null and never matches.
        for (String s : on.split(":")) if (me.equals(ComponentName.unflattenFromString(s))) return;
        try {
            Settings.Secure.putString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, (on.length() > 0 ? on + ":" : "") + me.flattenToString());
            Settings.Secure.putInt(cr, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
            new Prefs(ctx).appendDiag("Servizio del tasto riattivato");
        } catch (SecurityException e) {
            // Without the permission the write throws SecurityException, and the failure is only
            // recorded in the diagnostics log.
            new Prefs(ctx).appendDiag("Servizio del tasto spento e non riattivabile (manca WRITE_SECURE_SETTINGS: reinstalla l'app da Gateway)");
        }
    }

    /** Ricontrolla ogni ora che il servizio sia acceso. */
    public static void scheduleWatchdog(Context ctx) {
        // The fixed request code together with FLAG_UPDATE_CURRENT makes every call yield the same
        // PendingIntent, so calling again replaces the alarm instead of adding a second one.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 4712, new Intent(ctx, Controllo.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                android.os.SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR, pi);
    }

    public static final class Controllo extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            reEnableService(context.getApplicationContext());
        }
    }
}
