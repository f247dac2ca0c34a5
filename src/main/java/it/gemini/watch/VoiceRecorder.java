package it.gemini.watch;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * VoiceRecorder
 * Registra dal microfono (16 kHz, mono, PCM 16 bit) e si ferma da solo dopo il silenzio che segue il parlato.
 */
public final class VoiceRecorder {

    /**
     * All callbacks run on the "registrazione" thread, not the caller's thread.
     */
    public interface RecordListener {
        /** @param wav file .wav, o null se la registrazione e' stata annullata */
        void onFinished(byte[] wav, boolean speechDetected);
        void onError(String reason);
        /** Chiamato a ogni blocco letto con il volume normalizzato 0..1 e i ms mancanti allo stop automatico (-1 se non si e' ancora parlato). */
        void onLevel(float level0to1, boolean speechNow, long msToAutoStop, long speechMs, boolean speechDetected);
    }

    public interface FrameListener {
        /** PCM 16 bit appena letto dal microfono. */
        void onAudio(byte[] pcm, int length);
    }

    private static final int SAMPLE_RATE = 16000;

    public volatile boolean recording = false;
    public volatile boolean cancelled = false;
    public volatile FrameListener frameListener;
    public Thread thread;

    public void setFrameListener(FrameListener listener) { this.frameListener = listener; }

    public boolean isRecording() { return recording; }

    /**
     * @param stopSilenceMs ms di silenzio dopo aver parlato per smettere
     * @param quickStop     finche' il parlato dura meno di 4 s il silenzio richiesto scende a 1100 ms al massimo
     * @param maxMs         limite assoluto della registrazione
     * @param graceMs       se non si inizia a parlare entro questi ms la registrazione si annulla (0 = mai)
     */
    public void start(RecordListener listener, long stopSilenceMs, boolean quickStop, long maxMs, long graceMs) {
        // A start while already recording is ignored and does not report an error.
        if (recording) return;
        // il vecchio thread puo' essere ancora vivo: breve attesa per non avere due catture sovrapposte
        Thread old = thread;
        // The wait is at most 400 ms; if the old thread is still alive after that, the new capture
        // starts anyway.
        if (old != null && old.isAlive()) try { old.join(400); } catch (InterruptedException ignored) {}
        recording = true;
        cancelled = false;
        thread = new Thread(new Runnable() {
            @Override public void run() {
                int minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                // Error results from getMinBufferSize (zero or negative) fall back to 3200. For
                // example, minBuf 1280 becomes 3200, which gives a 6400-byte buffer.
                int bufSamples = Math.max(minBuf > 0 ? minBuf : 3200, 3200);
                AudioRecord rec;
                try {
                    rec = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSamples * 2);
                } catch (Throwable t) {
                    recording = false;
                    listener.onError("Microfono non disponibile: " + t.getMessage());
                    return;
                }
                if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
                    recording = false;
                    rec.release();
                    listener.onError("Microfono non accessibile (permesso negato?)");
                    return;
                }

                // The initial capacity holds 10 s of audio (320000 bytes), and the stream grows
                // beyond that.
                ByteArrayOutputStream pcm = new ByteArrayOutputStream(SAMPLE_RATE * 2 * 10);
                // Each read is at most 800 samples, which is 50 ms at 16 kHz, and bytesBuf holds
                // the two bytes per sample.
                short[] buf = new short[800];
                byte[] bytesBuf = new byte[1600];
                long started = System.currentTimeMillis();
                long silenceMs = 0;
                long speechMs = 0;
                boolean speechDetected = false;
                double noiseFloor = -1; // stima adattiva del rumore di fondo
                double peakRms = 0;
                // inizio e fine del parlato (in byte), per tagliare l'audio attorno alla voce
                int speechStartByte = -1;
                int speechEndByte = -1;

                try {
                    rec.startRecording();
                    float displayLevel = 0f;
                    while (recording) {
                        int n = rec.read(buf, 0, buf.length);
                        // A negative read is an error code and ends the recording through onError.
                        if (n < 0) throw new IllegalStateException("lettura microfono fallita (" + n + ")");
                        // Reads of zero length are skipped without adding any time.
                        if (n == 0) continue;

                        double sum = 0;
                        for (int i = 0; i < n; i++) {
                            short s = buf[i];
                            sum += (double) s * s;
                            // The low byte is written first, giving the little-endian order used
                            // by WAV PCM.
                            bytesBuf[i * 2] = (byte) (s & 0xff);
                            bytesBuf[i * 2 + 1] = (byte) ((s >> 8) & 0xff);
                        }
                        pcm.write(bytesBuf, 0, n * 2);
                        FrameListener feed = frameListener;
                        // bytesBuf is overwritten by the next read, so a listener that keeps the
                        // data must copy it.
                        if (feed != null) feed.onAudio(bytesBuf, n * 2);
                        double rms = Math.sqrt(sum / n);
                        // Integer division truncates, so 800 samples give 50 ms and 100 samples
                        // give 6 ms.
                        long chunkMs = (n * 1000L) / SAMPLE_RATE;
                        long elapsed = System.currentTimeMillis() - started;

                        // The floor drops at once to a quieter chunk but rises only 0.1% toward
                        // louder ones per chunk.
                        if (noiseFloor < 0 || rms < noiseFloor) noiseFloor = rms;
                        else noiseFloor = noiseFloor * 0.999 + rms * 0.001;
                        // With a floor of 100, speech means above 350 and silence means below 220.
                        // Chunks in between neither add silence nor reset it.
                        double threshold = Math.max(350, noiseFloor * 3);     // voce
                        // conta come silenzio solo sotto questa soglia
                        double quietLimit = Math.max(220, noiseFloor * 1.8);
                        if (rms > peakRms) peakRms = rms;

                        boolean isSpeech = rms > threshold;
                        if (isSpeech) {
                            if (speechStartByte < 0) {
                                // This points to the start of the chunk that first crossed the
                                // threshold.
                                speechStartByte = pcm.size() - n * 2;
                            }
                            speechEndByte = pcm.size();
                            speechMs += chunkMs;
                            // parlato confermato dopo almeno 250 ms di voce
                            if (speechMs >= 250) speechDetected = true;
                            silenceMs = 0;
                        } else if (rms < quietLimit) {
                            // Silenzio e' solo quando il volume torna davvero vicino al rumore di fondo.
                            silenceMs += chunkMs;
                        }

                        // livello per l'animazione: 0 = silenzio vero, 1 = voce piena
                        double target = Math.min(1.0, Math.max(0.0, (rms - noiseFloor) / Math.max(1500, peakRms - noiseFloor)));
                        float level = displayLevel * 0.5f + (float) target * 0.5f;
                        displayLevel = level;

                        // una domanda breve si ferma piu' svelto
                        long stopAfter = quickStop && speechMs < 4000 ? Math.min(stopSilenceMs, 1100) : stopSilenceMs;
                        long autoStopIn = speechDetected ? Math.max(0, stopAfter - silenceMs) : -1;
                        listener.onLevel(level, isSpeech, autoStopIn, speechMs, speechDetected);

                        if (speechDetected && silenceMs >= stopAfter) break;
                        if (elapsed >= maxMs) break;
                        // nessuna voce entro la grazia: si annulla invece di mandare un vuoto
                        if (graceMs > 0 && !speechDetected && elapsed >= graceMs) {
                            // Setting cancelled here means onFinished receives null, just as after
                            // cancel().
                            cancelled = true;
                            break;
                        }
                    }
                } catch (Throwable t) {
                    // On error only onError is called; onFinished is never called.
                    listener.onError("Errore di registrazione: " + t.getMessage());
                    return;
                } finally {
                    recording = false;
                    try { rec.stop(); } catch (Throwable ignored) {}
                    rec.release();
                }

                if (cancelled) {
                    listener.onFinished(null, speechDetected);
                } else {
                    byte[] raw = pcm.toByteArray();
                    if (speechDetected && speechStartByte >= 0 && speechEndByte > speechStartByte) {
                        // The pre-roll is 12800 bytes (0.4 s) and the tail is 16000 bytes (0.5 s),
                        // both clamped to the recorded data.
                        int from = Math.max(0, speechStartByte - SAMPLE_RATE * 2 * 4 / 10); // 0.4 s prima
                        int to = Math.min(raw.length, speechEndByte + SAMPLE_RATE * 2 / 2); // 0.5 s dopo
                        // Offsets are rounded down to even values so a 16-bit sample is never
                        // split.
                        from = from - (from % 2); to = to - (to % 2); // allinea al campione
                        // si taglia solo se resta piu' di 0.5 s
                        if (to - from > SAMPLE_RATE * 2 / 2) raw = Arrays.copyOfRange(raw, from, to);
                    }
                    byte[] wav = WavUtils.wrapPcmAsWav(raw, SAMPLE_RATE);
                    listener.onFinished(wav, speechDetected);
                }
            }
        }, "registrazione");
        thread.start();
    }

    /**
     * Unlike cancel(), stop keeps the audio and still delivers it through onFinished.
     */
    public void stop() { recording = false; }

    /** Annulla la registrazione in corso: onFinished ricevera' null. */
    public void cancel() { cancelled = true; recording = false; }
}
