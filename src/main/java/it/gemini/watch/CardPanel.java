/*
 * Turns accelerometer readings into shake gestures. onSensorChanged takes the length of each
 * acceleration vector and compares it with a fixed threshold. It calls OnShakeListener with
 * strength 1 or 2, while the optional OnPeakListener hears about each beat and about weaker peaks.
 * The start methods register through a main-looper handler, so callbacks and the shared timing
 * fields are used on the main thread, and they reset the per-session statistics. In double-beat
 * mode two hits within 2 s give strength 2; otherwise a shake 500–1200 ms after the previous one
 * gives strength 2 and a later one gives strength 1.
 */
package it.gemini.watch;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Rileva le scosse del polso dall'accelerometro: una scossa oltre la soglia, oppure, in
 * modalità doppio colpo, due scosse ravvicinate.
 */
public final class CardPanel implements SensorEventListener {

    /**
     * Optional and set directly by the caller; it is read fresh on every event, and null means
     * peaks are not reported.
     */
    public OnPeakListener peakListener;
    /**
     * Event-clock time in ms of the last accepted single-mode shake; it starts at 0.
     */
    public long lastShakeMs;
    public boolean nearMissReported;
    public boolean registered;
    public long lastBeatMs;
    public long lastWeakReportMs;
    /**
     * startedAt, eventCount and maxMagnitude are per-session statistics reset by each start call;
     * onSensorChanged updates the last two.
     */
    public long startedAt;
    public int eventCount;
    public double maxMagnitude;
    /**
     * Set by startWakeUp to its registration result and cleared by startWithLatency; stop leaves
     * it unchanged.
     */
    public boolean wakeUp;
    /**
     * Hits counted in the current double-beat run, reset to 0 after each strength-2 report.
     */
    public int beatCount;
    /**
     * Sensor events are delivered through this main-looper handler, so onSensorChanged runs on the
     * main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * May be null when the service is unavailable; hasWakeUpSensor and both start methods check
     * for that.
     */
    public final SensorManager sensorManager;
    /**
     * Same unit as the computed magnitude, m/s².
     */
    public final float threshold;
    public final boolean doubleBeat;
    public final OnShakeListener listener;

    /**
     * Single-shake mode: doubleBeat is false.
     */
    public CardPanel(Context context, float threshold, OnShakeListener listener) {
        this(context, threshold, false, listener);
    }

    /**
     * True only when the service exists and offers a wake-up accelerometer; startWakeUp cannot
     * register in the other cases.
     */
    public boolean hasWakeUpSensor() {
        SensorManager manager = sensorManager;
        if (manager != null) {
            if (manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER, true) != null) {
                return true;
            }
        }
        return false;
    }

    public boolean isRegistered() {
        return registered;
    }

    /**
     * Latency 0 selects the plain registerListener overload, so events are not batched.
     */
    public boolean start(int samplingPeriodUs) {
        return startWithLatency(samplingPeriodUs, 0);
    }

    /** Registra l'accelerometro; con una latenza positiva (in ms) gli eventi arrivano a gruppi. */
    public boolean startWithLatency(int samplingPeriodUs, int maxLatencyMs) {
        // If already registered, returns true without re-registering or resetting the statistics,
        // even if the sampling period differs.
        boolean wasRegistered = this.registered;
        if (!wasRegistered) {
            SensorManager manager = sensorManager;
            if (manager != null) {
                Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                if (sensor == null) {
                    return false;
                }
                // maxLatencyMs is converted to microseconds for the batching overload; for
                // example, 500 ms becomes 500000 µs.
                this.registered = maxLatencyMs > 0
                        ? sensorManager.registerListener(this, sensor, samplingPeriodUs, maxLatencyMs * 1000, handler)
                        : sensorManager.registerListener(this, sensor, samplingPeriodUs, handler);
                // The statistics are reset even when registration fails; the returned flag tells
                // the caller which case happened.
                wakeUp = false;
                startedAt = System.currentTimeMillis();
                eventCount = 0;
                maxMagnitude = 0.0;
                return this.registered;
            }
        }
        // A missing SensorManager falls through to here and returns false.
        return wasRegistered;
    }

    /** Registra l'accelerometro wake-up, che sveglia il dispositivo quando arrivano gli eventi. */
    public boolean startWakeUp(int maxLatencyMs) {
        boolean wasRegistered = this.registered;
        if (!wasRegistered) {
            SensorManager manager = sensorManager;
            if (manager != null) {
                Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER, true);
                if (sensor == null) {
                    return false;
                }
                // Fixed 20000 µs sampling period, which is 50 Hz; wakeUp mirrors whether the
                // registration succeeded.
                wakeUp = this.registered = sensorManager.registerListener(this, sensor, 20000, maxLatencyMs * 1000, handler);
                startedAt = System.currentTimeMillis();
                eventCount = 0;
                maxMagnitude = 0.0;
                return this.registered;
            }
        }
        return wasRegistered;
    }

    public void stop() {
        if (!registered) {
            return;
        }
        // Cleared before unregistering, so a failing unregister still leaves the panel able to
        // start again.
        registered = false;
        try {
            sensorManager.unregisterListener(this);
        } catch (Throwable ignored) {}
    }

    public float getThreshold() {
        return threshold * 1.0F;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] values = event.values;
        float x = values[0];
        float y = values[1];
        float z = values[2];
        // Length of the acceleration vector; the accelerometer includes gravity, so a wrist at
        // rest reads about 9.8.
        double magnitude = Math.sqrt(x * x + y * y + z * z);
        // Event timestamps are in nanoseconds; dividing by 1000000 gives ms on the same clock as
        // the stored last-event times, not wall-clock time.
        long now = event.timestamp / 1000000L;
        eventCount++;
        if (magnitude > maxMagnitude) {
            maxMagnitude = magnitude;
        }
        float threshold = this.threshold;
        if (magnitude < threshold) {
            // Sotto soglia: in modalità doppio colpo segnala al più una volta al secondo i picchi vicini.
            if (this.doubleBeat) {
                OnPeakListener peaks = peakListener;
                // A near peak is at least 70% of the threshold: with threshold 20, readings from
                // 14 up to just under 20 qualify, and they are reported with beats 0 and interval
                // 0.
                if (peaks != null && magnitude >= threshold * 0.7 && now - lastWeakReportMs > 1000L) {
                    lastWeakReportMs = now;
                    peaks.onPeak(magnitude, 0, 0L);
                }
            }
            return;
        }
        if (this.doubleBeat) {
            long lastBeat = this.lastBeatMs;
            // Hits less than 250 ms apart count as one physical hit and are dropped without moving
            // lastBeatMs.
            if (now - lastBeat < 250L) {
                return;
            }
            long interval = now - lastBeat;
            // Un colpo entro 2 s dal precedente si somma, altrimenti si riparte da uno.
            int beats = beatCount = interval <= 2000L ? 1 + beatCount : 1;
            this.lastBeatMs = now;
            OnPeakListener peaks = peakListener;
            if (peaks != null) {
                // The listener sees the count before it is reset; for example, a second hit 600 ms
                // after the first arrives as beats 2 with interval 600.
                peaks.onPeak(magnitude, beats, interval);
            }
            // On the second hit of a run, the count is reset so the next hit starts a new run,
            // then strength 2 is reported.
            if (beatCount >= 2) {
                beatCount = 0;
                listener.onShake(2);
            }
            return;
        }
        long interval = now - this.lastShakeMs;
        // Events within 500 ms of the last accepted shake belong to the same shake and are
        // ignored.
        if (interval < 500L) {
            return;
        }
        if (interval <= 1200L) {
            if (magnitude < 1.0F * threshold) {
                OnPeakListener peaks = peakListener;
                if (peaks != null && !nearMissReported && magnitude >= threshold) {
                    nearMissReported = true;
                    peaks.onPeak(magnitude, -1, interval);
                }
                return;
            }
            // The second shake becomes the new reference, so a third shake 800 ms later also
            // reports strength 2.
            this.lastShakeMs = now;
            listener.onShake(2);
            return;
        }
        // More than 1200 ms since the last shake means a fresh single shake, which also re-arms
        // nearMissReported.
        this.lastShakeMs = now;
        nearMissReported = false;
        listener.onShake(1);
    }

    /**
     * Only the application context is used to look up the service, and no context is stored.
     */
    public CardPanel(Context context, float threshold, boolean doubleBeat, OnShakeListener listener) {
        sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        this.threshold = threshold;
        this.doubleBeat = doubleBeat;
        this.listener = listener;
    }

    /**
     * strength is 1 for a single shake and 2 for a double shake or double beat.
     */
    public interface OnShakeListener {
        void onShake(int strength);
    }

    /**
     * beats is 0 for a peak under the threshold and the running count in double-beat mode;
     * intervalMs is the gap from the previous hit.
     */
    public interface OnPeakListener {
        void onPeak(double magnitude, int beats, long intervalMs);
    }
}
