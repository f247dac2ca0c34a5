/*
 * Writes one diagnostic line through Prefs when a screen is left by a back action or by a system
 * gesture or key.
 */
package it.gemini.watch;

import android.content.Context;

/** Traccia nella diagnostica i ritorni indietro e le uscite di sistema dagli schermi. */
public abstract class NavigationLogger {

    public static void logBackNavigation(
            final Context context, final String activity, final String sender) {
        try {
            // Any exception while building Prefs or appending is swallowed, so logging cannot
            // break navigation.
            new Prefs(context).appendDiag(
                    "Indietro in " + activity + ": " + sender);
        } catch (Exception ignored) {
        }
    }

    public static void logSystemExit(final Context context, final String activity) {
        try {
            new Prefs(context).appendDiag("Uscita di sistema da " + activity + " (gesto o tasto, senza «indietro»)");
        } catch (Exception ignored) {
        }
    }
}
