package it.gemini.watch;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Gestione della modalità notte dell'orologio.
 */
public abstract class NightMode {

    /**
     * Only the exact value 1 counts as on; a missing setting or any exception while reading it
     * counts as off.
     */
    public static boolean isSleepModeOn(Context ctx) {
        boolean on = false;
        try {
            on = Settings.Global.getInt(ctx.getContentResolver(), "sleep_mode", 0) == 1;
        } catch (Throwable ignored) {}
        return on;
    }

    /**
     * True only when the first global put returns true and neither global put throws. The System
     * copy is attempted in every case and its outcome ignored.
     */
    public static boolean setSleepMode(Context ctx, int value) {
        ContentResolver cr = ctx.getContentResolver();
        boolean done = false;
        try {
            done = Settings.Global.putInt(cr, "sleep_mode", value);
            Settings.Global.putInt(cr, "sleep_locked_mode", value);
        } catch (Throwable ignored) {
            done = false;
        }
        try { Settings.System.putInt(cr, "sleep_mode", value); } catch (Throwable ignored) {}
        return done;
    }

    /** Un minuto prima di una sveglia del telefono: se l'orologio è in modalità notte, la spegne. */
    public static final class PreReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Solo se le sveglie del telefono sono attive.
            if (!new Prefs(context).getPhoneAlarms()) return;
            restoreAfterAlarm(context.getApplicationContext(), "un minuto prima");
        }
    }

    public static void restoreAfterAlarm(Context ctx, String when) {
        // Se la modalità notte è già spenta, non c'è niente da fare.
        if (!isSleepModeOn(ctx)) return;

        Prefs prefs = new Prefs(ctx);
        // The flag records whether night mode was actually turned off here, so resumeAfterSnooze
        // turns it back on only in that case.
        boolean done = setSleepMode(ctx, 0);
        prefs.setNightWasOn(done);
        prefs.appendDiag(done
            ? "Modalità notte spenta per la sveglia del telefono (" + when + ")"
            : "Modalità notte: non posso spegnerla (" + when + "), reinstalla l'app da Gateway");
    }

    /**
     * After this, resumeAfterSnooze does nothing until restoreAfterAlarm succeeds again.
     */
    public static void clearNightWasOn(Context ctx) {
        new Prefs(ctx).setNightWasOn(false);
    }

    public static void resumeAfterSnooze(Context ctx) {
        Prefs prefs = new Prefs(ctx);
        if (!prefs.getNightWasOn()) return;
        // Spegniamo subito il "ricorda", anche se mancano i permessi: deve succedere una volta sola.
        prefs.setNightWasOn(false);
        // The write's result is not checked, so the log line appears even when turning night mode
        // back on fails.
        setSleepMode(ctx, 1);
        prefs.appendDiag("Modalità notte riaccesa (sveglia posticipata)");
    }
}
