/*
 * Reads the screen density and forces or resets it for the default display. setDensity first tries
 * setDensityViaServices on the calling thread, which calls the window manager service through
 * reflection and then falls back to shell commands. Only if that fails does it run
 * setDensityViaAdb on a background thread over a local ADB connection. Each attempt is logged
 * through Prefs.appendDiag, and the callback gets null on success or a localized message,
 * delivered on the main thread for the ADB path.
 */
package it.gemini.watch;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import dadb.AdbShellResponse;
import dadb.Dadb;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

import org.lsposed.hiddenapibypass.HiddenApiBypass;

public abstract class DisplayDensity {
    /**
     * Caches the result of getLcdDensity for the process; -1 means it has not been read yet.
     */
    public static int cachedDpi = -1;

    public static int getDensityDpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    public interface DensityCallback { void onResult(String error); }

    public static int getLcdDensity(Context context) {
        if (cachedDpi > 0) return cachedDpi;
        int value = 0;
        try {
            // Reads the ro.sf.lcd_density system property through reflection, defaulting to "0"
            // when it is unset.
            String text = String.valueOf(Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class, String.class)
                    .invoke(null, "ro.sf.lcd_density", "0")).trim();
            value = Integer.parseInt(text);
        } catch (Throwable ignored) { }
        // Unset, unreadable or implausible values fall back to 320; for instance, 0 or 1000 both
        // give 320.
        if (value < 90 || value > 800) {
            value = 320;
        }
        cachedDpi = value;
        return value;
    }

    public static String readStream(InputStream stream) {
        try {
            // Any read failure becomes an empty string, so callers can concatenate outputs.
            return ConnectionRouter.readStream(stream);
        } catch (Throwable t) {
            return "";
        }
    }

    public static void setDensity(final Context context, final int dpi, final DensityCallback callback) {
        // Zero or negative means reset and becomes 0. Other values are clamped to 90..400, so 500
        // gives 400 and 50 gives 90.
        final int target = dpi <= 0 ? 0 : Math.max(90, Math.min(400, dpi));
        final Prefs prefs = new Prefs(context);
        // This runs synchronously on the caller's thread and may wait for the shell commands; null
        // means success.
        final String firstError = setDensityViaServices(context, target);
        if (firstError == null) {
            prefs.appendDiag("DPI " + (target <= 0 ? "ripristinati" : "a " + target) + " (dall'app)");
            callback.onResult(null);
            return;
        }
        prefs.appendDiag("DPI dall'app non riuscito (" + firstError + "): provo via ADB locale");
        final Handler main = new Handler(Looper.getMainLooper());
        // The ADB attempt runs on a thread named dpi, and its result is posted back to the main
        // looper before the callback runs.
        new Thread(new Runnable() {
            @Override public void run() {
                final String adbError = setDensityViaAdb(context, target);
                prefs.appendDiag(adbError == null ? "DPI " + (target <= 0 ? "ripristinati" : "a " + target) + " (via ADB)"
                        : "DPI via ADB non riuscito: " + adbError);
                main.post(new Runnable() {
                    @Override public void run() {
                        callback.onResult(adbError == null ? null : Localizer.pickByLanguage(
                                "DPI non cambiati: attiva il Debug via Wi-Fi nelle Opzioni sviluppatore e riprova.",
                                "DPI not changed: turn on Wi-Fi debugging in Developer options and try again.",
                                "DPI no cambiados: activa la depuración por Wi-Fi en Opciones de desarrollador y vuelve a intentarlo.",
                                "DPI non modifié : activez le débogage Wi-Fi dans les Options pour les développeurs et réessayez.",
                                "DPI não alterado: ative a depuração por Wi-Fi nas Opções de programador e tente novamente.",
                                "DPI não alterado: ative a depuração por Wi-Fi nas Opções do desenvolvedor e tente de novo.",
                                "DPI не е променен: включете отстраняването на грешки през Wi-Fi в Опции за програмисти и опитайте пак.",
                                "DPI değişmedi: Geliştirici seçeneklerinde Wi-Fi hata ayıklamayı açın ve tekrar deneyin.",
                                "DPI nicht geändert: schalte WLAN-Debugging in den Entwickleroptionen ein und versuche es erneut."));
                    }
                });
            }
        }, "dpi").start();
    }

    public static String setDensityViaAdb(Context context, int dpi) {
        try {
            Dadb dadb = Updater.connectAdb(context, new Updater.ProgressListener() {
                @Override public void onProgress(String message) { }
            });
            try {
                String command = "wm density " + (dpi <= 0 ? "reset" : String.valueOf(dpi));
                AdbShellResponse response = dadb.shell(command);
                // Exit code 0 is success; otherwise the trimmed output, cut to 60 characters, is
                // the error.
                if (response.getExitCode() == 0) return null;
                return GeminiClient.truncate(response.getAllOutput().trim(), 60);
            } finally {
                // Closing in finally releases the connection whether the command succeeds or
                // throws.
                dadb.close();
            }
        } catch (Throwable t) {
            // Connection failures are reported through the exception message, cut to 90
            // characters.
            return GeminiClient.truncate(String.valueOf(t.getMessage()), 90);
        }
    }

    @SuppressWarnings({"PrivateApi", "JavaReflectionMemberAccess"})
    public static String setDensityViaServices(Context context, int dpi) {
        boolean reset = dpi <= 0;
        StringBuilder report = new StringBuilder();
        // The report opens with whether WRITE_SECURE_SETTINGS is granted, which helps explain
        // later failures.
        report.append(context.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS")
                == android.content.pm.PackageManager.PERMISSION_GRANTED
                ? "permesso sì; " : "permesso WRITE_SECURE_SETTINGS NO; ");
        try {
            // The prefix L exempts every class from hidden API restrictions, so the reflective
            // calls below can reach them.
            HiddenApiBypass.addHiddenApiExemptions("L");
            Class<?> serviceManager = Class.forName("android.os.ServiceManager");
            IBinder windowBinder = (IBinder) serviceManager
                    .getMethod("getService", String.class).invoke(null, "window");
            Class<?> stub = Class.forName("android.view.IWindowManager$Stub");
            Object windowManager = stub.getMethod("asInterface", IBinder.class)
                    .invoke(null, windowBinder);
            // Tries the app's own Android user first (the uid divided by the 100000 per-user
            // range), then -2. Display 0 is the default display.
            int[] userIds = {android.os.Process.myUid() / 100000, -2};
            InvocationTargetException lastError = null;
            for (int userId : userIds) {
                try {
                    if (reset) {
                        windowManager.getClass()
                                .getMethod("clearForcedDisplayDensityForUser", int.class, int.class)
                                .invoke(windowManager, 0, userId);
                    } else {
                        windowManager.getClass()
                                .getMethod("setForcedDisplayDensityForUser", int.class, int.class, int.class)
                                .invoke(windowManager, 0, dpi, userId);
                    }
                    // The first user id that succeeds ends the method.
                    return null;
                } catch (InvocationTargetException e) {
                    lastError = e;
                }
            }
            // The error is rethrown so the catch below records the last service failure; other
            // reflection errors land there directly.
            if (lastError != null) throw lastError;
        } catch (Throwable t) {
            // Reflection wraps the service's exception, so its cause is reported when present.
            Throwable cause = t.getCause() != null ? t.getCause() : t;
            report.append("1: ").append(cause.getClass().getSimpleName())
                    .append(cause.getMessage() != null ? " " + GeminiClient.truncate(cause.getMessage(), 160) : "");
        }
        String[] prefixes = {"cmd window density ", "wm density "};
        for (String prefix : prefixes) {
            try {
                // The command string is split on spaces into an argument array, so 'wm density
                // 320' becomes wm, density, 320.
                Process process = Runtime.getRuntime().exec((prefix + (reset ? "reset" : String.valueOf(dpi))).split(" "));
                String output = readStream(process.getInputStream()) + readStream(process.getErrorStream());
                int exit = process.waitFor();
                // Success needs exit 0 and no 'exception' or 'error' in the combined output;
                // otherwise a 50-character excerpt is appended.
                if (exit == 0 && !output.toLowerCase(Locale.ROOT).contains("exception")
                        && !output.toLowerCase(Locale.ROOT).contains("error")) return null;
                report.append("; ").append(prefix.trim()).append(": ")
                        .append(GeminiClient.truncate(output.trim().replace('\n', ' '), 50));
            } catch (Throwable t) {
                report.append("; ").append(prefix.trim()).append(": ").append(t.getClass().getSimpleName());
            }
        }
        // The report is non-null only when the service call and both commands failed, and it lists
        // each failure.
        return report.toString();
    }

}
