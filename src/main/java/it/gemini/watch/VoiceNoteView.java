/*
 * A watch screen view records a voice note from the microphone into one shared PCM buffer. It lets
 * the user pause and resume, replay, discard or send the note, and draws the ring, buttons and
 * status text for each step. Touches are resolved by hitTest into a button and handled by
 * handleButton, which moves the view through the idle, recording, paused, review, playing and
 * preparing states. A background thread per recording session appends microphone reads to
 * audioBuffer, and segmentStarts marks where each session begins so buildTrimmedAudio can cut
 * silence at the joins before playback or sending. Both are accessed under the audioBuffer lock,
 * and recGeneration tells outdated recording threads to stop writing.
 */
package it.gemini.watch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Vista per registrare, riascoltare e inviare un messaggio vocale (max 1 minuto).
 *  - cerchio grande al centro: registra / pausa / riascolta / stop
 *  - sotto: elimina o chiudi, riascolta, invia
 *  - l'anello si riempie mentre registri; al minuto pieno
 *    passa a "riascolta / invia".
 * PCM 16 kHz mono 16 bit.
 */
public class VoiceNoteView extends View {

    /**
     * Callbacks to the host. sendAudio receives the trimmed 16 kHz mono 16-bit PCM and its length
     * in milliseconds (bytes / 32). showToast is called from the recording thread as well as the
     * main thread. showNotice is called by cancel with a fixed message. vibrate gets a single
     * duration value, between 25 and 300 here. onInteraction fires on every touch event.
     */
    public interface VoiceNoteListener {
        void sendAudio(byte[] pcm16ByteArray, long durationMs);
        void showToast(String message);
        void showNotice(String persistentMessage);
        void vibrate(long pattern);
        void onInteraction();
    }

    /**
     * Sample rate in Hz. With mono 16-bit samples one millisecond is 32 bytes, the divisor used by
     * durationMillis and prepareAndSend.
     */
    private static final int RATE = 16000;
    /**
     * Recording cap: 60000 ms corresponds to 1,920,000 buffered bytes.
     */
    private static final long MAX_MS = 60000;
    /**
     * View states. PREPARING is entered only by prepareAndSend, and hitTest blocks all taps while
     * it lasts.
     */
    private static final int IDLE = 0, RECORDING = 1, PAUSED = 2, REVIEW = 3,
                             PLAYING = 4, PREPARING = 5;
    /**
     * Button ids returned by hitTest. BTN_NONE means the touch hit nothing tappable.
     */
    private static final int BTN_NONE = 0, BTN_DISCARD = 1, BTN_LISTEN = 2,
                             BTN_SEND = 3, BTN_MAIN = 4;

    private final String chatName;
    private final VoiceNoteListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * All recorded PCM of the current note, across pause and resume sessions. It is shared between
     * the main thread and the recording thread, so every read and write holds its monitor.
     */
    private final ByteArrayOutputStream audioBuffer = new ByteArrayOutputStream();
    /**
     * Byte offsets into audioBuffer where each recording session starts, in ascending order. One
     * Integer is added per startRecording call, even if that session captures nothing, and the
     * list is cleared on discard.
     */
    private final List segmentStarts = new ArrayList();

    /**
     * Current view state, read by hitTest, handleButton and onDraw to decide what is shown and
     * what is tappable.
     */
    private volatile int state = IDLE;
    /**
     * Loop flag for the recording thread. Clearing it ends the read loop after the current read
     * returns, without touching the buffer.
     */
    private volatile boolean recording;
    /**
     * Identifies the current record session. It changes under the audioBuffer lock, and a
     * recording thread whose session is no longer current stops writing and exits.
     */
    private volatile int recGeneration;
    /**
     * Last started recording thread. The next session joins it before opening the microphone, so
     * the previous AudioRecord has been released first.
     */
    private Thread recThread;
    /**
     * Button under the finger since ACTION_DOWN. It is used to draw the pressed look and to
     * require that ACTION_UP lands on the same button.
     */
    private int pressedButton = BTN_NONE;
    /**
     * Message that replaces the normal status line until the next tap, because handleButton clears
     * it.
     */
    private String overrideText = null;
    private AudioTrack playbackTrack;
    /**
     * Time at which prepareAndSend entered PREPARING. It drives the spinner angle, the flying icon
     * and the elapsed seconds in statusText.
     */
    private long phaseStartMillis;
    private volatile String phaseText = "";   // sotto-fase spiegata all'utente
    private volatile String noteText = null;  // nota mostrata durante l'invio
    /**
     * Set by highlight. It turns the phase text light green while preparing.
     */
    private volatile boolean highlighted;

    /**
     * Layout values computed in onSizeChanged. btnR and smallR are diameters: the discs are drawn
     * with half of them as radius.
     */
    private float cx, cy, ringR, btnR, smallR, rowY, gap, stroke, minSize;

    /**
     * Keeps the screen on while the view is shown, and makes it clickable so touches reach
     * onTouchEvent.
     */
    public VoiceNoteView(Context ctx, String chatName, VoiceNoteListener l) {
        super(ctx);
        this.chatName = chatName;
        this.listener = l;
        setBackgroundColor(Color.BLACK);
        setClickable(true);
        setKeepScreenOn(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        // Everything scales with the shorter side. For a 466 px square: btnR 186.4 (disc radius
        // 93.2), ringR 111.84, stroke 10.25, smallR 69.9, gap 23.3, cy 191.06 and rowY about
        // 376.8.
        minSize = Math.min(w, h);
        cx = w / 2f;
        cy = h * 0.41f;
        btnR = minSize * 0.40f;
        // The ring sits 4% of the short side outside the main disc.
        ringR = btnR / 2f + minSize * 0.04f;
        stroke = Math.max(8f, minSize * 0.022f);
        smallR = minSize * 0.15f;
        gap = minSize * 0.05f;
        // The row centre is placed so that the top of the small discs stays below the counter
        // text, which is drawn at cy + ringR + 6%.
        rowY = cy + ringR + minSize * 0.075f + smallR / 2f + 4f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every touch event, including moves, counts as interaction for the host.
        listener.onInteraction();
        // A button fires only when press and release land on the same button, so sliding off
        // before lifting cancels the tap.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            pressedButton = hitTest(ev.getX(), ev.getY());
            invalidate();
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            int hit = hitTest(ev.getX(), ev.getY());
            int wasPressed = pressedButton;
            pressedButton = BTN_NONE;
            if (hit != BTN_NONE && hit == wasPressed) {
                handleButton(hit);
            }
            invalidate();
        } else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
            pressedButton = BTN_NONE;
            invalidate();
        }
        // All events are consumed so the view keeps receiving the rest of the gesture.
        return true;
    }

    private int hitTest(float x, float y) {
        // Nothing is tappable while the note is being prepared for sending.
        if (state == PREPARING) return BTN_NONE;
        boolean hasAudio = durationMillis() > 0;
        // The main disc gets 6 px of slop and is tested first, so it wins over any small button
        // overlapping its area.
        if (dist(x, y, cx, cy) <= btnR / 2f + 6f) return BTN_MAIN;
        // Small buttons accept touches up to 8 px beyond their drawn radius.
        float rr = smallR / 2f + 8f;
        if (dist(x, y, cx - smallR - gap, rowY) <= rr) return BTN_DISCARD;
        // These conditions mirror onDraw: listen exists only with audio and while not recording,
        // send only with audio, and discard is always present.
        if (hasAudio && state != RECORDING && dist(x, y, cx, rowY) <= rr) return BTN_LISTEN;
        if (hasAudio && dist(x, y, cx + smallR + gap, rowY) <= rr) return BTN_SEND;
        return BTN_NONE;
    }

    private void handleButton(int b) {
        // Any tap clears an error or "too short" message shown by statusText.
        overrideText = null;
        if (b == BTN_MAIN) {
            // Main disc actions: record or resume from idle or paused, pause while recording, and
            // stop playback. In review (full minute) it plays the note instead of recording.
            if (state == IDLE || state == PAUSED) startRecording();
            else if (state == RECORDING) stopRecording();
            else if (state == PLAYING) stopPlayback();
            else if (state == REVIEW) startPlayback();
        } else if (b == BTN_DISCARD) {
            // With nothing recorded, the discard button acts as close and calls cancel; otherwise
            // it wipes the recording.
            if (durationMillis() == 0) cancel();
            else discardRecording();
        } else if (b == BTN_LISTEN) {
            if (state == PLAYING) stopPlayback(); else startPlayback();
        } else if (b == BTN_SEND) {
            // Send is reachable even while recording, because prepareAndSend stops the loop
            // itself.
            prepareAndSend();
        }
    }

    /** Evidenzia il testo di fase e vibra brevemente. */
    public void highlight() {
        // The flag only affects the text colour in the PREPARING state. postInvalidate lets this
        // be called off the UI thread.
        highlighted = true;
        listener.vibrate(30);
        postInvalidate();
    }

    private void discardRecording() {
        // The read loop and any playback stop before the buffer is emptied.
        recording = false;
        stopPlayback();
        synchronized (audioBuffer) {
            // The generation is bumped inside the lock. A recording thread that already holds a
            // chunk then finds its session outdated and drops the chunk, so no old audio lands in
            // the emptied buffer.
            recGeneration++;
            audioBuffer.reset();
            segmentStarts.clear();
        }
        state = IDLE;
        listener.vibrate(40);
        listener.showToast("Vocale: registrazione eliminata");
        invalidate();
    }

    private void prepareAndSend() {
        // Clearing the flag ends the recording loop after its current read.
        recording = false;
        stopPlayback();
        state = PREPARING;
        // Marks the start of the preparing animation and of the elapsed-time text in statusText.
        phaseStartMillis = System.currentTimeMillis();
        phaseText = Localizer.pickByLanguage("Preparo il vocale\u2026", "Preparing\u2026", "Preparando\u2026", "Préparation\u2026", "A preparar\u2026", "Preparando\u2026", "Подготвям\u2026", "Hazırlanıyor\u2026", "Bereite vor\u2026");
        invalidate();
        mainHandler.postDelayed(new Runnable() {
            public void run() {
                byte[] audio = buildTrimmedAudio();
                // 8000 bytes / 32 = 250 ms of trimmed audio. Shorter notes go back to paused, or
                // to idle if the buffer is empty, with a "too short" message.
                if (audio.length < 8000) { // meno di 0,25 s
                    state = (durationMillis() > 0) ? PAUSED : IDLE;
                    overrideText = Localizer.pickByLanguage("Troppo breve", "Too short", "Demasiado corto", "Trop court", "Demasiado curto", "Curto demais", "Твърде кратко", "Çok kısa", "Zu kurz");
                    invalidate();
                    return;
                }
                // Destination label for the toast: Telegram when the chat name contains that word,
                // otherwise WhatsApp. String.valueOf turns a null name into text.
                String target = String.valueOf(chatName).contains("Telegram") ? "Telegram" : "WhatsApp";
                // The toast duration uses the untrimmed buffer, truncated to tenths: 12345 ms
                // gives 123 / 10.0 = 12.3 s. The segment count is one per recording session.
                listener.showToast("Vocale " + target + " a " + chatName + ": " + (durationMillis() / 100 / 10.0) + " s registrati, " + segmentStarts.size() + " tratti");
                // The sent duration is that of the trimmed audio; for example, 320000 bytes give
                // 10000 ms. State stays PREPARING after this call, and nothing here leaves it.
                listener.sendAudio(audio, audio.length / 32);
            }
        }, 250); // lascia vedere "Preparo il vocale…" all'utente
    }

    /**
     * Stops recording and playback without clearing the buffer, then reports through showNotice.
     */
    public void cancel() {
        recording = false;
        stopPlayback();
        listener.showNotice("annullato");
    }

    /**
     * postInvalidate schedules the redraw on the UI thread, so this may be called from another
     * thread.
     */
    public void setNote(String note) {
        noteText = note;
        postInvalidate();
    }

    public void setPhase(String phase) {
        // Null clears the phase, which makes onDraw fall back to the time counter.
        phaseText = phase == null ? "" : phase;
        postInvalidate();
    }

    private void startRecording() {
        // Resuming from playback stops the track first.
        stopPlayback();
        // A full minute cannot be extended, so the tap does nothing.
        if (durationMillis() >= MAX_MS) return;
        final int gen;
        synchronized (audioBuffer) {
            // cut-fra-tratti: nuovo segmento a partire da qui
            segmentStarts.add(Integer.valueOf(audioBuffer.size()));
            // The new generation is taken together with the segment offset under one lock. A
            // thread of the previous session therefore cannot write between them: its later writes
            // are rejected.
            gen = ++recGeneration;
        }
        // Captured before recThread is replaced, so the new thread can wait for it.
        final Thread prev = recThread;
        state = RECORDING;
        recording = true;
        listener.vibrate(40);
        invalidate();
        Thread th = new Thread(new Runnable() {
            public void run() {
                // Waits for the previous session's thread to finish and release its AudioRecord
                // before the microphone is opened again. That thread leaves its loop because the
                // generation changed.
                if (prev != null) { try { prev.join(); } catch (InterruptedException ignored) {} }
                AudioRecord rec = null;
                try {
                    int min = AudioRecord.getMinBufferSize(RATE,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    rec = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                            Math.max(min, 8192));
                    rec.startRecording();
                    // 1600 bytes = 800 samples = 50 ms per read.
                    byte[] buf = new byte[1600];
                    // Runs until recording is cleared, or until a newer session or a discard
                    // changes the generation.
                    while (recording && gen == recGeneration) {
                        int n = rec.read(buf, 0, buf.length);
                        // A negative read is an error code: the microphone is shown as unavailable.
                        if (n < 0) throw new IllegalStateException("lettura microfono fallita (" + n + ")");
                        if (n > 0) {
                            synchronized (audioBuffer) {
                                // The limit is checked before the write, so the buffer can pass
                                // MAX_MS by less than one read (under 50 ms). Once it is full,
                                // later reads are dropped until onDraw stops the session.
                                if (gen == recGeneration && durationMillis() < MAX_MS) audioBuffer.write(buf, 0, n);
                            }
                        }
                    }
                    rec.stop();
                } catch (final Throwable t) {
                    listener.showToast("Vocale: microfono non disponibile (" + t.getMessage() + ")");
                    mainHandler.post(new Runnable() { public void run() {
                        recording = false;
                        // Keeps what was captured as a paused note, or goes back to idle if
                        // nothing was captured.
                        state = durationMillis() > 0 ? PAUSED : IDLE;
                        overrideText = Localizer.pickByLanguage("Microfono non disponibile", "Microphone unavailable", "Micrófono no disponible", "Micro indisponible", "Microfone indisponível", "Microfone indisponível", "Микрофонът не е достъпен", "Mikrofon kullanılamıyor", "Mikrofon nicht verfügbar");
                        invalidate();
                    }});
                } finally {
                    // The recorder is released on every path, including failures; release errors
                    // are ignored.
                    if (rec != null) { try { rec.release(); } catch (Throwable ignored) {} }
                }
            }
        }, "vocale-rec");
        recThread = th;
        th.start();
    }

    public void stopRecording() {
        // Only acts while recording, so repeated taps and the auto-stop in onDraw take effect
        // once.
        if (state != RECORDING) return;
        recording = false;
        // A full buffer goes to review, where the main disc plays instead of recording.
        state = durationMillis() >= MAX_MS ? REVIEW : PAUSED;
        listener.vibrate(25);
        invalidate();
    }

    /** Costruisce l'audio unendo le registrazioni successive (pausa → riprendi) e
     *  togliendo i silenzi ai punti di giunzione: inizio di ogni tratto tranne il
     *  primo, fine di ogni tratto tranne l'ultimo. */
    private byte[] buildTrimmedAudio() {
        byte[] pcm; Integer[] starts;
        synchronized (audioBuffer) {
            // Both are copied under the lock, so the offsets match the bytes even while the
            // recording thread is still writing.
            pcm = audioBuffer.toByteArray();
            starts = (Integer[]) segmentStarts.toArray(new Integer[0]);
        }
        // With zero or one session, the audio is returned as recorded, with no trimming.
        if (starts.length <= 1) return pcm; // una sola sessione: nulla da trimmare ai bordi
        ByteArrayOutputStream out = new ByteArrayOutputStream(pcm.length);
        for (int i = 0; i < starts.length; i++) {
            int a = starts[i];
            // Each segment runs to the next start offset, and the last one runs to the buffer end.
            int b = (i + 1 < starts.length) ? starts[i + 1] : pcm.length;
            // Only the inner edges are trimmed. For example, with three sessions segment 0 trims
            // its end only, segment 1 trims both edges, and segment 2 trims its start only.
            int[] sp = findSpeechRange(pcm, a, b, i > 0, i < starts.length - 1);
            out.write(pcm, sp[0], sp[1] - sp[0]);
        }
        return out.toByteArray();
    }

    /** Range [start,end) del parlato in pcm[start..end), a blocchi di 20 ms.
     *  trimStart/trimEnd dicono se tagliare il silenzio iniziale/finale. */
    private static int[] findSpeechRange(byte[] pcm, int start, int end,
                                         boolean trimStart, boolean trimEnd) {
        // 640 bytes = 320 samples = 20 ms at 16 kHz.
        final int E = 640;
        // Counts whole frames only; a remainder shorter than a frame is not analysed.
        int n = (end - start) / E;
        // Segments under 10 frames (200 ms) are kept whole.
        if (n < 10) return new int[]{start, end};
        double[] rms = new double[n];
        for (int f = 0; f < n; f++) {
            int a = start + f * E;
            double s = 0;
            for (int i = a; i < a + E; i += 2) {
                // Little-endian sample: the low byte is masked, the high byte is shifted with its
                // sign, and the result is narrowed to 16 bits.
                short v = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
                s += (double) v * v;
            }
            // Root mean square over the 320 samples of the frame.
            rms[f] = Math.sqrt(s / (E / 2.0));
        }
        // soglia: un quarto del livello al 75° percentile, minimo 250
        double[] sorted = rms.clone();
        Arrays.sort(sorted);
        // The level at index n*3/4 of the sorted values, for example index 7 for 10 frames.
        double noise = sorted[sorted.length * 3 / 4];
        // Frames quieter than a quarter of that level, and any frame below 250, count as silence.
        double th = Math.max(250.0, noise * 0.25);
        int first = 0, last = n;
        final int MAX_TRIM = 40;   // mai più di 0,8 s tagliati per lato
        // Leading trim stops at the first loud frame, after 40 frames, or when only 5 frames would
        // remain after it.
        if (trimStart) {
            while (first < n - 5 && first < MAX_TRIM && rms[first] < th) first++;
        }
        // Trailing trim stops at a loud frame, after 40 frames, or when 6 frames remain from
        // first. For example, 100 silent frames give first 40 and last 60, keeping 400 ms.
        if (trimEnd) {
            while (last - 1 > first + 5 && n - last < MAX_TRIM && rms[last - 1] < th) last--;
        }
        // When no tail frame was cut, end is kept as is, so the sub-frame remainder stays.
        // Otherwise the remainder is dropped along with the trimmed frames.
        return new int[]{start + first * E, last == n ? end : start + last * E};
    }

    private void startPlayback() {
        // Plays the same trimmed audio that would be sent.
        byte[] audio = buildTrimmedAudio();
        // Audio under 3200 bytes (100 ms) is not played.
        if (audio.length < 3200) return;
        try {
            // Only one track is held: any previous one is stopped and released first.
            stopPlayback();
            AudioTrack t = new AudioTrack(AudioManager.STREAM_MUSIC, RATE,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    audio.length, AudioTrack.MODE_STATIC);
            t.write(audio, 0, audio.length);
            // Marker at the last frame: a mono 16-bit frame is 2 bytes, so the frame count is
            // length / 2.
            t.setNotificationMarkerPosition(audio.length / 2 - 1);
            // Reaching the end stops and releases the track on the main thread, which returns the
            // state to paused or review.
            t.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                public void onMarkerReached(AudioTrack track) {
                    mainHandler.post(new Runnable() { public void run() {
                        stopPlayback(); invalidate(); }});
                }
                public void onPeriodicNotification(AudioTrack track) {}
            }, mainHandler);
            // The track is stored and PLAYING is set only after it is built and filled, so a
            // failure above leaves no track in the field.
            playbackTrack = t;
            state = PLAYING;
            t.play();
        } catch (Throwable t) {
            // niente riascolto, l'invio resta possibile
            listener.showToast("Vocale: riascolto non riuscito (" + t.getMessage() + ")");
            overrideText = Localizer.pickByLanguage("Riascolto non disponibile", "Playback not available", "Reproducción no disponible", "Lecture non disponible", "Reprodução não disponível", "Reprodução não disponível", "Възпроизвеждането не е налично", "Oynatma kullanılamıyor", "Wiedergabe nicht verfügbar");
        }
        invalidate();
    }

    private void stopPlayback() {
        // The field is cleared before stopping, so a second call, for example from the end marker
        // after a manual stop, finds nothing to release.
        AudioTrack t = playbackTrack;
        playbackTrack = null;
        if (t != null) {
            try { t.stop(); } catch (Throwable ignored) {}
            try { t.release(); } catch (Throwable ignored) {}
        }
        // Leaving playback returns to review for a full minute, otherwise to paused.
        if (state == PLAYING) state = durationMillis() >= MAX_MS ? REVIEW : PAUSED;
    }

    private long durationMillis() {
        // 32 bytes per ms at 16 kHz mono 16-bit; for example, 480000 bytes = 15000 ms. The monitor
        // is reentrant, so calling this inside a block synchronized on audioBuffer works.
        synchronized (audioBuffer) { return audioBuffer.size() / 32; }
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        boolean isRec = state == RECORDING;
        boolean hasAudio = durationMillis() > 0;
        boolean prep = state == PREPARING;
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.WHITE);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTextSize(minSize * 0.048f);
        // Names longer than 24 characters are cut to 23 plus an ellipsis.
        String tag = chatName.length() > 24 ? chatName.substring(0, 23) + "…" : chatName;
        c.drawText(tag, cx, cy - ringR - minSize * 0.04f, p);

        RectF ring = new RectF(cx - ringR, cy - ringR, cx + ringR, cy + ringR);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(stroke);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setColor(0xFF2A2F3A);
        c.drawArc(ring, 0, 360, false, p);
        // Progress is capped at one minute because the buffer can run slightly past it.
        long ms = Math.min(MAX_MS, durationMillis());
        if (ms > 0) {
            p.setColor(0xFFFF4D5E);
            // The arc runs clockwise from 12 o'clock; for example, 15000 ms sweeps 90 degrees.
            c.drawArc(ring, -90, 360f * ms / MAX_MS, false, p);
        }
        p.setStyle(Paint.Style.FILL);
        if (isRec) { // alone di registrazione pulsante
            // Pulse phase over a 1200 ms cycle. Alpha falls from 90 to 30 while the radius grows
            // and shrinks by up to 10 px, scaled relative to a 466 px screen.
            float t = (System.currentTimeMillis() % 1200) / 1200f;
            p.setColor(0xFFFF4D5E);
            p.setAlpha(Math.round(90 - 60 * t));
            c.drawCircle(cx, cy, btnR / 2f + 4f + (float) (Math.sin(t * Math.PI) * 10) * minSize / 466f, p);
            p.setAlpha(255);
        }

        if (!prep) {
            // In review and playback the main disc is grey.
            boolean recordMode = state == REVIEW || state == PLAYING;
            int dc = recordMode ? 0xFF3A4050 : 0xFFFF4D5E;
            boolean mainHit = pressedButton == BTN_MAIN;
            drawDisc(c, cx, cy, btnR / 2f, dc, recordMode || mainHit ? 255 : 235);
            // Shows pause while recording, stop while playing, and play otherwise: record from
            // idle or paused, replay in review.
            String icon = isRec ? "pause" : state == PLAYING ? "stop" : "play";
            drawIcon(c, icon, cx, cy, btnR * 0.42f, recordMode ? 0xFF3A4050 : 0xFFFF4D5E);
        }

        if (prep) { // cerchio che gira + icona che vola via
            long t = System.currentTimeMillis() - phaseStartMillis;
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(stroke);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setColor(0xFF25D366);
            // 0.36 degrees per ms gives one full turn of the 90-degree arc per second.
            c.drawArc(ring, (t * 0.36f) % 360f - 90f, 90f, false, p);
            p.setStyle(Paint.Style.FILL);
            drawDisc(c, cx, cy, btnR / 2f, 0xFF25D366, 235);
            float u = (t % 1100) / 1100f; // ciclo: vola via, ricompare al centro
            // For the first 75% of the cycle (825 ms), the icon slides right by up to 0.42 btnR
            // and up by a quarter of that while fading to about 38 alpha. In the last 25% it sits
            // at the centre and fades back in from 0 to 255.
            float off = (u < 0.75f ? u / 0.75f : 0f) * btnR * 0.42f;
            int alpha = u < 0.75f ? Math.round((1f - u / 0.75f * 0.85f) * 255f)
                                  : Math.round((u - 0.75f) * 255f / 0.25f);
            c.save();
            // Clips to the main disc's square so the moving icon never draws outside it.
            c.clipRect(cx - btnR / 2f, cy - btnR / 2f, cx + btnR / 2f, cy + btnR / 2f);
            // The layer applies one alpha to the whole icon, including its cut-out line.
            int layer = c.saveLayerAlpha(cx - btnR / 2f, cy - btnR / 2f,
                                         cx + btnR / 2f, cy + btnR / 2f, alpha);
            drawIcon(c, "send", cx + off - btnR * 0.02f, cy - off * 0.25f, btnR * 0.42f, 0xFF25D366);
            c.restoreToCount(layer);
            c.restore();
            // Redraws every 40 ms, about 25 frames per second, while preparing.
            postInvalidateDelayed(40);
        }

        // While preparing, the phase text is white, or light green after highlight.
        p.setColor(prep ? (highlighted ? 0xFF8EE6A8 : Color.WHITE) : 0xFF9AA3B5);
        p.setTextSize(minSize * 0.046f);
        // The phase text replaces the time counter only while preparing and only when it is not
        // empty.
        String counter = prep && phaseText.length() > 0 ? phaseText
                         : fmt(ms) + " / 1:00";
        c.drawText(counter, cx, cy + ringR + minSize * 0.06f, p);

        if (!prep) { // i piccoli stanno nascosti durante la preparazione (feedback)
        float dLx = cx - smallR - gap, sLx = cx + smallR + gap;
        // Discard shows a trash can when there is audio, or a close cross when empty; a pressed
        // button gets a higher alpha.
        drawDisc(c, dLx, rowY, smallR / 2f, 0xFFFFFFFF, pressedButton == BTN_DISCARD ? 110 : 45);
        drawIcon(c, hasAudio ? "trash" : "close", dLx, rowY, smallR * 0.55f, 0xFF2D2D2D);
        // Same visibility rules as hitTest.
        if (hasAudio && !isRec) {
            drawDisc(c, cx, rowY, smallR / 2f, 0xFFFFFFFF, pressedButton == BTN_LISTEN ? 110 : 45);
            drawIcon(c, state == PLAYING ? "stop" : "listen", cx, rowY, smallR * 0.55f, 0xFF2D2D2D);
        }
        if (hasAudio) {
            drawDisc(c, sLx, rowY, smallR / 2f, 0xFF25D366, pressedButton == BTN_SEND ? 255 : 200);
            drawIcon(c, "send", sLx, rowY, smallR * 0.55f, 0xFF1FA851);
        }
        }

        p.setColor(0xFF9AA3B5);
        p.setTextSize(minSize * 0.034f);
        c.drawText(statusText(state), cx, rowY + smallR / 2f + minSize * 0.05f, p);
        if (isRec) {
            // Redraws every 80 ms while recording so the ring, counter and pulse advance. This
            // redraw is also what detects the full minute.
            postInvalidateDelayed(80);
            if (ms >= MAX_MS) {
                // Posted rather than called, so the state change happens outside the draw pass.
                // The state check means a repeated post has no further effect.
                mainHandler.post(new Runnable() { public void run() {
                    if (state == RECORDING) {
                        stopRecording();
                        state = REVIEW; // automatico al minuto pieno → riascolto/invio
                        // The long vibration marks the automatic stop at one minute.
                        listener.vibrate(300);
                        invalidate();
                    }
                }});
            }
        }
    }

    /**
     * Fills a circle at the given alpha, then restores full opacity because the Paint is shared by
     * all drawing.
     */
    private void drawDisc(Canvas c, float x, float y, float r, int color, int alpha) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        p.setAlpha(alpha);
        c.drawCircle(x, y, r, p);
        p.setAlpha(255);
    }

    private String statusText(int s) {
        // An override message wins over every state text.
        if (overrideText != null) return overrideText;
        if (s == PAUSED) return Localizer.pickByLanguage("In pausa: tocca il cerchio per continuare", "Paused: tap the circle to continue", "En pausa: toca el círculo para seguir", "En pause : touchez le cercle pour continuer", "Em pausa: toque no círculo para continuar", "Pausado: toque no círculo para continuar", "Пауза: докоснете кръга, за да продължите", "Duraklatıldı: devam etmek için daireye dokunun", "Pausiert: tippe auf den Kreis zum Fortsetzen");
        if (s == REVIEW) return Localizer.pickByLanguage("Minuto finito: ascolta o invia", "Minute used: listen or send", "Minuto agotado: escucha o envía", "Minute écoulée : écoutez ou envoyez", "Minuto esgotado: ouça ou envie", "Minuto esgotado: ouça ou envie", "Минутата изтече: чуйте или изпратете", "Süre doldu: dinleyin veya gönderin", "Minute verbraucht: anhören oder senden");
        if (s == PLAYING) return Localizer.pickByLanguage("Riascolto…", "Playing back…", "Reproduciendo…", "Lecture…", "A reproduzir…", "Tocando…", "Възпроизвеждам…", "Çalınıyor…", "Spiele ab…");
        if (s == RECORDING) return Localizer.pickByLanguage("Registro…", "Recording…", "Grabando…", "Enregistrement…", "A gravar…", "Gravando…", "Записвам…", "Kaydediliyor…", "Nehme auf…");
        if (s == IDLE) return Localizer.pickByLanguage("Tocca il cerchio per registrare", "Tap the circle to record", "Toca el círculo para grabar", "Touchez le cercle pour enregistrer", "Toque no círculo para gravar", "Toque no círculo para gravar", "Докоснете кръга, за да записвате", "Kaydetmek için daireye dokunun", "Tippe auf den Kreis zum Aufnehmen");
        // Only PREPARING reaches this point. A note from the host wins over the timer text.
        if (noteText != null) return noteText;
        // invio: prime 6 s "non chiudere", poi attesa dell'app sul telefono
        long t = (System.currentTimeMillis() - phaseStartMillis) / 1000;
        // For example, at 4 s the user sees the "don't close" text, and at 9 s the waiting text
        // with 9 s.
        if (t < 6) return Localizer.pickByLanguage("Non chiudere: invio in corso", "Don't close: sending", "No cierres: enviando", "Ne fermez pas : envoi en cours", "Não feche: a enviar", "Não feche: enviando", "Не затваряйте: изпращам", "Kapatmayın: gönderiliyor", "Nicht schließen: sende");
        // The app name in the text becomes Telegram only when the chat name ends with " ·
        // Telegram".
        return Localizer.pickByLanguage("WhatsApp sul telefono… " + t + " s", "WhatsApp on the phone… " + t + " s", "WhatsApp en el teléfono… " + t + " s", "WhatsApp sur le téléphone… " + t + " s", "WhatsApp no telemóvel… " + t + " s", "WhatsApp no celular… " + t + " s", "WhatsApp на телефона… " + t + " s", "Telefonda WhatsApp… " + t + " s", "WhatsApp auf dem Telefon… " + t + " s").replace("WhatsApp", String.valueOf(chatName).endsWith(" · Telegram") ? "Telegram" : "WhatsApp");
    }

    /** Icona vettoriale disegnata con Path e forme. */
    private void drawIcon(Canvas c, String kind, float cxx, float cyy, float size, int cutoutColor) {
        // Shapes are laid out as fractions of a size-by-size square centred on the given point.
        float s = size, left = cxx - s / 2f, top = cyy - s / 2f;
        p.setColor(Color.WHITE);
        p.setStyle(Paint.Style.FILL);
        Path path = new Path();
        if ("play".equals(kind)) {
            path.moveTo(left + s * 0.30f, top + s * 0.18f);
            path.lineTo(left + s * 0.30f, top + s * 0.82f);
            path.lineTo(left + s * 0.84f, top + s * 0.50f);
            path.close();
            // The triangle is filled and stroked with round joins, so its corners come out
            // rounded.
            p.setStyle(Paint.Style.FILL_AND_STROKE);
            p.setStrokeJoin(Paint.Join.ROUND);
            p.setStrokeWidth(s * 0.06f); // giunti arrotondati
            c.drawPath(path, p);
        } else if ("stop".equals(kind)) {
            RectF r = new RectF(left + s * 0.24f, top + s * 0.24f,
                                left + s * 0.76f, top + s * 0.76f);
            c.drawRoundRect(r, s * 0.09f, s * 0.09f, p);
        } else if ("pause".equals(kind)) {
            // Two bars, 0.20 s wide and 0.64 s tall, centred vertically, with outer edges at 0.22
            // s and 0.78 s.
            float w = s * 0.20f, h = s * 0.64f, t = top + (s - h) / 2f;
            RectF a = new RectF(left + s * 0.22f, t, left + s * 0.22f + w, t + h);
            c.drawRoundRect(a, w * 0.35f, w * 0.35f, p);
            RectF b = new RectF(left + s * 0.78f - w, t, left + s * 0.78f, t + h);
            c.drawRoundRect(b, w * 0.35f, w * 0.35f, p);
        } else if ("listen".equals(kind)) {
            p.setStyle(Paint.Style.FILL);
            c.drawRect(left + s * 0.10f, top + s * 0.38f,
                       left + s * 0.26f, top + s * 0.62f, p);
            path.moveTo(left + s * 0.24f, top + s * 0.38f);
            path.lineTo(left + s * 0.48f, top + s * 0.16f);
            path.lineTo(left + s * 0.48f, top + s * 0.84f);
            path.lineTo(left + s * 0.24f, top + s * 0.62f);
            path.close();
            c.drawPath(path, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeWidth(s * 0.075f);
            // Two sound waves with radii 0.20 s and 0.34 s around the icon centre, each a
            // 100-degree arc centred on the right.
            for (float r : new float[]{0.20f, 0.34f}) {
                RectF ar = new RectF(left + s * (0.50f - r), top + s * (0.50f - r),
                                     left + s * (0.50f + r), top + s * (0.50f + r));
                c.drawArc(ar, -50f, 100f, false, p);
            }
        } else if ("trash".equals(kind)) {
            // manico del coperchio
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(s * 0.07f);
            RectF handle = new RectF(left + s * 0.40f, top + s * 0.12f,
                                     left + s * 0.60f, top + s * 0.24f);
            c.drawRoundRect(handle, s * 0.03f, s * 0.03f, p);
            p.setStyle(Paint.Style.FILL);
            RectF lid = new RectF(left + s * 0.16f, top + s * 0.21f,
                                  left + s * 0.84f, top + s * 0.30f);
            c.drawRoundRect(lid, s * 0.04f, s * 0.04f, p);
            RectF body = new RectF(left + s * 0.24f, top + s * 0.34f,
                                   left + s * 0.76f, top + s * 0.88f);
            c.drawRoundRect(body, s * 0.08f, s * 0.08f, p);
            // The slots in the can body are drawn in the cut-out colour.
            p.setColor(cutoutColor);
            for (float fx : new float[]{0.39f, 0.50f, 0.61f}) {
                RectF f = new RectF(left + s * (fx - 0.028f), top + s * 0.44f,
                                    left + s * (fx + 0.028f), top + s * 0.78f);
                c.drawRoundRect(f, s * 0.02f, s * 0.02f, p);
            }
        } else if ("close".equals(kind)) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeWidth(s * 0.12f);
            c.drawLine(left + s * 0.26f, top + s * 0.26f,
                       left + s * 0.74f, top + s * 0.74f, p);
            c.drawLine(left + s * 0.74f, top + s * 0.26f,
                       left + s * 0.26f, top + s * 0.74f, p);
        } else { // send
            // Arrow with a notch at 0.30 s; a line in the cut-out colour then runs from the notch
            // toward the tip.
            path.moveTo(left + s * 0.12f, top + s * 0.16f);
            path.lineTo(left + s * 0.88f, top + s * 0.50f);
            path.lineTo(left + s * 0.12f, top + s * 0.84f);
            path.lineTo(left + s * 0.30f, top + s * 0.50f);
            path.close();
            c.drawPath(path, p);
            p.setColor(cutoutColor);
            p.setStrokeWidth(s * 0.06f);
            c.drawLine(left + s * 0.30f, top + s * 0.50f,
                       left + s * 0.62f, top + s * 0.50f, p);
        }
        // Restores FILL on the shared Paint for the next caller.
        p.setStyle(Paint.Style.FILL);
    }

    private static float dist(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x1 - x2, y1 - y2);
    }

    private static String fmt(long ms) {
        // Seconds are capped at 60, so a buffer past one minute still shows 1:00; 7500 ms gives
        // 0:07.
        long s = Math.min(60, ms / 1000);
        return (s / 60) + ":" + (s % 60 < 10 ? "0" : "") + (s % 60);
    }
}
