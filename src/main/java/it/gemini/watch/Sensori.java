/*
 * Reads the watch's step counter, barometer and heart-rate sensor into shared static fields and
 * turns them into status text. startSteps registers a sensor's listener only while that sensor's
 * field is null. The barometer listener removes itself after its first reading, and the heart-rate
 * listener is released by a main-thread callback after 20 s. buildStatusText reads those volatile
 * fields and compares the absolute step count with a per-day base kept in Prefs. MidnightReceiver,
 * armed by scheduleMidnightReset, rewrites that base from a fresh sensor reading shortly after
 * midnight and then re-arms itself.
 */
package it.gemini.watch;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Sensori dell'orologio: passi, frequenza cardiaca (misura breve), barometro. */
public abstract class Sensori {

    public static SensorManager sensorManager;
    public static SensorEventListener stepListener;
    /**
     * A negative value means no count is known yet, and buildStatusText leaves out the step line
     * while it stays negative.
     */
    public static volatile float steps = -1f; // contatore assoluto: passi dall'accensione
    public static Prefs prefs;                // impostazioni: salvano l'ultimo contatore dei passi
    public static SensorEventListener heartRateListener;
    public static volatile float heartRate = 0f;
    public static volatile long heartRateTime = 0L;
    public static SensorEventListener pressureListener;
    public static volatile float pressure = 0f; // hPa; 0 = non disponibile
    /**
     * Set on the first logSensors call and never cleared, so the sensor diagnostics are written at
     * most once per process.
     */
    public static boolean logged = false;

    /** Stima approssimativa: circa 0,72 m a passo. */
    private static final double STEP_LENGTH_M = 0.72;

    /**
     * Can be called repeatedly, because each sensor is registered only while its listener field is
     * null. Steps need ACTIVITY_RECOGNITION, heart rate needs BODY_SENSORS, and the barometer
     * needs no permission. A repeat call starts a new barometer reading once the previous one has
     * finished, and any failure is swallowed.
     */
    public static void startSteps(Context context) {
        if (prefs == null) prefs = new Prefs(context);
        // Finché il sensore non risponde si usa l'ultimo contatore salvato.
        if (steps < 0f && prefs.getStepsLast() >= 0f) steps = prefs.getStepsLast();
        try {
            SensorManager sm = ensureSensorManager(context);
            if (stepListener == null && hasPermission(context, android.Manifest.permission.ACTIVITY_RECOGNITION)) {
                Sensor counter = sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
                if (counter != null) {
                    stepListener = new SensorEventListener() {
                        @Override public void onSensorChanged(SensorEvent e) {
                            // The value is also persisted, so a later startSteps in a new process,
                            // where steps is still -1, shows this count before the sensor reports
                            // again.
                            setSteps(e.values[0]);
                            if (getPrefs() != null) getPrefs().setStepsLast(e.values[0]); // riallineamento
                        }
                        @Override public void onAccuracyChanged(Sensor s, int a) {}
                    };
                    sm.registerListener(stepListener, counter, SensorManager.SENSOR_DELAY_NORMAL);
                }
            }
            if (pressureListener == null) {
                Sensor bar = sm.getDefaultSensor(Sensor.TYPE_PRESSURE);
                if (bar != null) {
                    pressureListener = new SensorEventListener() {
                        @Override public void onSensorChanged(SensorEvent e) {
                            float v = e.values[0];
                            // Only readings between 300 and 1100 hPa are kept. An out-of-range
                            // reading leaves pressure unchanged but still ends this one-shot
                            // measurement.
                            if (v > 300f && v < 1100f) setPressure(v);
                            // Unregistering and clearing the field lets the next startSteps
                            // request a fresh barometer reading.
                            try { getSensorManager().unregisterListener(this); } catch (Throwable ignored) {}
                            setPressureListener(null);
                        }
                        @Override public void onAccuracyChanged(Sensor s, int a) {}
                    };
                    sm.registerListener(pressureListener, bar, SensorManager.SENSOR_DELAY_NORMAL);
                }
            }
            if (heartRateListener == null && hasPermission(context, android.Manifest.permission.BODY_SENSORS)) {
                Sensor hr = sm.getDefaultSensor(Sensor.TYPE_HEART_RATE);
                if (hr != null) {
                    heartRateListener = new SensorEventListener() {
                        @Override public void onSensorChanged(SensorEvent e) {
                            // Readings outside 30–230 bpm, or with less than LOW accuracy, are
                            // dropped, so heartRate and heartRateTime keep their previous values.
                            if (e.values.length > 0 && e.values[0] > 30 && e.values[0] < 230
                                    && e.accuracy >= SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
                                setHeartRate(e.values[0]);
                                setHeartRateTime(System.currentTimeMillis());
                            }
                        }
                        @Override public void onAccuracyChanged(Sensor s, int a) {}
                    };
                    sm.registerListener(heartRateListener, hr, SensorManager.SENSOR_DELAY_NORMAL);
                    // The instance is captured so that the timeout stops only this measurement. If
                    // the listener was stopped and another was started within 20 s, the reference
                    // differs and the newer one keeps running. The lock on Sensori.class matches
                    // the synchronized static stopHeartRateMonitor.
                    final SensorEventListener mine = heartRateListener;
                    // misura breve: dopo 20 s il sensore del battito viene comunque rilasciato
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override public void run() {
                            synchronized (Sensori.class) { if (heartRateListener == mine) stopHeartRateMonitor(); }
                        }
                    }, 20000L);
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Also ends any heart-rate measurement, but leaves a pending barometer listener registered.
     */
    public static void stopSteps() {
        stopHeartRateMonitor();
        if (stepListener != null && sensorManager != null) sensorManager.unregisterListener(stepListener);
        stepListener = null;
    }

    /** Rilascia il sensore del battito e ferma la sua misura (sicurezza a 20 s). */
    public static synchronized void stopHeartRateMonitor() {
        if (heartRateListener != null && sensorManager != null) sensorManager.unregisterListener(heartRateListener);
        heartRateListener = null;
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Permessi dei sensori non ancora concessi. */
    public static String[] missingPermissions(Context context) {
        // Returns an empty array when both permissions are granted, and lists ACTIVITY_RECOGNITION
        // before BODY_SENSORS.
        List<String> missing = new ArrayList<>();
        if (!hasPermission(context, android.Manifest.permission.ACTIVITY_RECOGNITION)) {
            missing.add(android.Manifest.permission.ACTIVITY_RECOGNITION);
        }
        if (!hasPermission(context, android.Manifest.permission.BODY_SENSORS)) {
            missing.add(android.Manifest.permission.BODY_SENSORS);
        }
        return missing.toArray(new String[0]);
    }

    public static SensorManager ensureSensorManager(Context context) {
        if (sensorManager == null) {
            // The application context is used so that the cached static manager does not keep an
            // Activity reachable.
            sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        }
        return sensorManager;
    }

    public static void logSensors(Context context, Prefs prefs) {
        if (logged) return;
        logged = true;
        try {
            SensorManager sm = ensureSensorManager(context);
            java.util.List<Sensor> sensors = sm.getSensorList(Sensor.TYPE_ALL);
            StringBuilder names = new StringBuilder();
            for (Sensor s : sensors) {
                int t = s.getType();
                if (t == Sensor.TYPE_HEART_RATE || t == Sensor.TYPE_STEP_COUNTER
                        || t == Sensor.TYPE_STEP_DETECTOR || t == Sensor.TYPE_PRESSURE
                        || t == Sensor.TYPE_HEART_BEAT || t >= 65536) { // tipo 65536+: sensori dei fabbricanti
                    names.append(names.length() > 0 ? ", " : "").append(s.getName());
                }
            }
            prefs.appendDiag("Live Assistant 1.1.195 \u00b7 compilazione 503 \u00b7 1808174 \u00b7 " + Build.MODEL
                    + " (Android " + Build.VERSION.RELEASE + ")");
            // The count covers every sensor on the device, while the name list holds only the
            // matched types.
            prefs.appendDiag("Sensori (" + sensors.size() + "): " + GeminiClient.truncate(names.toString(), 200));
        } catch (Throwable ignored) {}
    }

    public static String buildPressureText() {
        // A value of zero or below means no barometer reading, so buildStatusText adds nothing for
        // pressure.
        if (pressure <= 0f) return "";
        // Altitude comes from standard sea-level pressure, 1013.25 hPa. For example, 1000 hPa
        // gives about 111 m.
        float alt = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, pressure);
        return "Pressione atmosferica (barometro dell'orologio): " + Math.round(pressure)
                + " hPa, altitudine stimata circa " + Math.round(alt) + " m"
                + " (approssimativa: dipende dal tempo; se c'\u00e8 la quota del luogo, \u00e8 pi\u00f9 precisa quella)";
    }

    public static void scheduleMidnightReset(Context context) {
        try {
            // Always targets 00:00:05 of the next calendar day, even when it is called just after
            // midnight. A call at 00:00:02 therefore schedules the following night, not the moment
            // 3 s later.
            java.util.Calendar c = java.util.Calendar.getInstance();
            c.add(java.util.Calendar.DAY_OF_MONTH, 1);
            c.set(java.util.Calendar.HOUR_OF_DAY, 0);
            c.set(java.util.Calendar.MINUTE, 0);
            c.set(java.util.Calendar.SECOND, 5);
            android.app.AlarmManager am = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The fixed request code and FLAG_UPDATE_CURRENT give the same PendingIntent each
            // time, so rescheduling replaces the earlier alarm instead of adding a second one.
            android.app.PendingIntent pi = android.app.PendingIntent.getBroadcast(context, 4242,
                    new android.content.Intent(context, MidnightReceiver.class),
                    android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);
            am.setExactAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
        } catch (Throwable ignored) {}
    }

    /** Dopo la mezzanotte: azzera la base del nuovo giorno col primo contatore del sensore. */
    public static final class MidnightReceiver extends android.content.BroadcastReceiver {
        @Override public void onReceive(Context context, android.content.Intent intent) {
            // goAsync keeps the broadcast alive until pending.finish. That call runs on every
            // path: no counter, the first reading, the 8 s timeout, or an exception.
            final android.content.BroadcastReceiver.PendingResult pending = goAsync();
            final Prefs p = new Prefs(context);
            scheduleMidnightReset(context); // riprogramma sempre la sveglia del giorno dopo
            try {
                final SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                Sensor counter = sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
                if (counter == null) { pending.finish(); return; }
                final Handler h = new Handler(Looper.getMainLooper());
                // A one-element array lets the give Runnable, which is built first, unregister the
                // listener that is created afterwards.
                final SensorEventListener[] one = new SensorEventListener[1];
                Runnable give = new Runnable() { @Override public void run() {
                    try { sm.unregisterListener(one[0]); } catch (Throwable ignored) {}
                    pending.finish();
                } };
                // Callbacks are delivered on the main-looper handler, the same thread as the
                // timeout, so the reading and the timeout cannot run at once.
                sm.registerListener(one[0] = new SensorEventListener() {
                    @Override public void onSensorChanged(SensorEvent e) {
                        java.util.Calendar c = java.util.Calendar.getInstance();
                        // The day key is year × 1000 + day-of-year, for example day 33 becomes
                        // year × 1000 + 33. It matches the key in buildStatusText, so that method
                        // treats the day as already reset.
                        p.resetSteps(c.get(java.util.Calendar.YEAR) * 1000 + c.get(java.util.Calendar.DAY_OF_YEAR), e.values[0]);
                        // Removing the pending timeout keeps give from running a second time.
                        h.removeCallbacks(give);
                        give.run();
                    }
                    @Override public void onAccuracyChanged(Sensor s, int a) {}
                }, counter, SensorManager.SENSOR_DELAY_NORMAL, h);
                h.postDelayed(give, 8000); // senza lettura entro 8 s si rilascia il sensore
            } catch (Throwable ignored) {
                pending.finish();
            }
        }
    }

    public static float setHeartRate(float heartRate) {
        Sensori.heartRate = heartRate;
        return heartRate;
    }

    public static long setHeartRateTime(long heartRateTime) {
        Sensori.heartRateTime = heartRateTime;
        return heartRateTime;
    }

    public static float setPressure(float pressure) {
        Sensori.pressure = pressure;
        return pressure;
    }

    public static SensorEventListener setPressureListener(SensorEventListener pressureListener) {
        Sensori.pressureListener = pressureListener;
        return pressureListener;
    }

    public static Prefs getPrefs() {
        return prefs;
    }

    public static float setSteps(float steps) {
        Sensori.steps = steps;
        return steps;
    }

    public static SensorManager getSensorManager() {
        return sensorManager;
    }

    public static String buildStatusText(Prefs prefs) {
        StringBuilder sb = new StringBuilder(buildPressureText());
        // Heart rate is shown only if it was measured within the last 10 minutes, 600000 ms. The
        // minutes are floored, so 59 s reads "adesso" and 90 s reads "1 minuti fa".
        if (Sensori.heartRate > 0 && System.currentTimeMillis() - Sensori.heartRateTime < 600000L) {
            if (sb.length() > 0) sb.append("\n");
            sb.append("Battito cardiaco: ").append(Math.round(Sensori.heartRate)).append(" bpm");
            long minutes = (System.currentTimeMillis() - Sensori.heartRateTime) / 60000L;
            sb.append(" (misurato ").append(minutes < 1 ? "adesso" : minutes + " minuti fa").append(")");
        }
        if (Sensori.steps >= 0) {
            Calendar now = Calendar.getInstance();
            int day = now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR);
            // After a reboot the counter restarts near zero. For example, with base 8000 and a new
            // count of 120, the base becomes 120 and today shows 0 from there.
            if (prefs.getStepsDay() != day || Sensori.steps < prefs.getStepsBase()) {
                // nuovo giorno, o primo contatore dopo un riavvio del dispositivo
                prefs.resetSteps(day, Sensori.steps);
            }
            // For example, steps 12500 and base 8000 give 4500 steps, and 4500 × 0.72 / 1000 =
            // 3.24, printed with the Italian locale as "3,2" km.
            long oggi = Math.round(Sensori.steps - prefs.getStepsBase());
            if (sb.length() > 0) sb.append("\n");
            sb.append("Passi di oggi: ").append(oggi)
                    .append(", distanza stimata ")
                    .append(String.format(Locale.ITALY, "%.1f", oggi * STEP_LENGTH_M / 1000.0))
                    .append(" km");
            String base = prefs.getStepsBaseTime();
            // The "counted since" suffix is left out when the base time reads "00:00", meaning
            // counting began at midnight.
            if (!"00:00".equals(base)) sb.append(" (contati dalle ").append(base).append(")");
        }
        return sb.toString();
    }
}
