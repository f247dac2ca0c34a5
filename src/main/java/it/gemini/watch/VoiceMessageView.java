/*
 * Full-screen player for one voice-message audio file, drawn entirely on a canvas with a progress
 * ring, a play/pause circle, a back button and, for incoming messages only, a reply button. The
 * constructor prepares a MediaPlayer synchronously; attaching the view starts playback after a
 * short delay, and detaching releases the player and every pending handler callback. Layout
 * numbers are computed once per size change and shared by drawing and touch hit-testing. A
 * repeating task redraws and notifies the listener while audio plays, and touches are turned into
 * play/pause, rewind or reply callbacks.
 */
package it.gemini.watch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

/** Schermata di riproduzione a tutto schermo per un messaggio vocale. Include i comandi
 *  (pausa/riprendi, indietro, rispondi) e rilascia il player quando la vista viene staccata. */
public final class VoiceMessageView extends View {
    /**
     * Callbacks to the host: onTick fires on every progress tick during playback and on every
     * touch event, onStatus receives diagnostic text from the constructor, and onRewind/onReply
     * fire when the matching button is tapped. The listener is used without null checks, so it
     * must be non-null.
     */
    public interface VoiceMessageListener {
        void onTick();
        void onStatus(String status);
        void onRewind();
        void onReply();
    }

    public final String title;
    public final String detail;
    public final VoiceMessageListener listener;
    public final boolean outgoing;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // Stato del player: ogni accesso a MediaPlayer è controllato per null e racchiuso in try/catch;
    // il player viene rilasciato in onDetachedFromWindow.
    public MediaPlayer player;
    /**
     * Set only after prepare() succeeds; while false, play() does nothing and onDraw shows 0:00
     * instead of reading the player.
     */
    public boolean prepared;
    public boolean playing;
    /**
     * True after the completion callback; the next play() seeks back to the start, and onDraw
     * paints the ring as full.
     */
    public boolean completed;
    /**
     * Non-null only when preparation failed; it replaces the time text and dims the central
     * circle.
     */
    public String errorText;
    public int replyState = 0; // 0: icona microfono, altrimenti colore del pulsante rispondi
    /**
     * Which control the current touch went down on: 0 none, 1 centre circle, 2 back, 3 reply,
     * matching the codes returned by hitTest.
     */
    public int pressedButton = 0;

    /**
     * Redraws every 100 ms while playing; once playing turns false it does one last redraw and
     * stops reposting itself.
     */
    public final Runnable progressTask = new Runnable() {
        public void run() {
            invalidate();
            if (playing) {
                listener.onTick();
                handler.postDelayed(this, 100);
            }
        }
    };

    /**
     * prepare() is synchronous, so any decoding or I/O error surfaces right here and is caught. On
     * failure prepared stays false and errorText is set, leaving the view drawable but inert. The
     * reported duration is in whole seconds, for example 12 800 ms gives 12.
     */
    public VoiceMessageView(Context context, String title, String detail, File audioFile, VoiceMessageListener listener, boolean outgoing) {
        super(context);
        this.title = title;
        this.detail = detail;
        this.listener = listener;
        this.outgoing = outgoing;
        setBackgroundColor(Color.BLACK);
        setClickable(true);
        setKeepScreenOn(true);
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            player.setDataSource(audioFile.getAbsolutePath());
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    playing = false;
                    completed = true;
                    invalidate();
                }
            });
            player.prepare();
            prepared = true;
            listener.onStatus("Vocale ricevuto: ascolto di " + title + " (" + (player.getDuration() / 1000) + " s)");
        } catch (Exception e) {
            errorText = Localizer.pickByLanguage("Audio non riproducibile","Can't play the audio","Audio no reproducible","Impossible de lire l'audio","Não consigo reproduzir o áudio","Não consigo tocar o áudio","Не мога да пусна аудиото","Ses çalınamıyor","Audio kann nicht abgespielt werden");
            listener.onStatus("Vocale ricevuto: ERRORE riproduzione " + e + " · file " + describeFile(audioFile) + ", " + audioFile.length() + " byte");
        }
    }

    /** Riconosce il formato dell'audio dai primi byte del file. */
    public static String describeFile(File file) {
        // At most 80 bytes come from one read, enough for the container signatures and the codec
        // names checked below.
        byte[] b = new byte[80];
        int n;
        try {
            FileInputStream stream = new FileInputStream(file);
            try { n = stream.read(b); } finally { stream.close(); }
        } catch (Exception e) { return "non leggibile (" + e.getMessage() + ")"; }
        if (n <= 0) return "vuoto";
        // ISO-8859-1 maps each byte to exactly one char, so string offsets equal byte offsets in
        // the header.
        String s = new String(b, 0, n, StandardCharsets.ISO_8859_1);
        if (s.startsWith("OggS")) {
            return s.contains("OpusHead") ? "OGG Opus" : s.contains("vorbis") ? "OGG Vorbis" : "OGG (codec sconosciuto)";
        }
        // MP4 files carry "ftyp" at byte 4 and a brand in bytes 8 to 11; with only 10 bytes read,
        // the brand is substring(8, 10), two characters.
        if (n >= 8 && s.startsWith("ftyp", 4)) return "MP4/M4A (" + s.substring(8, Math.min(n, 12)) + ")";
        // Besides an ID3 tag, this accepts a raw frame whose first 11 bits are all set, the MPEG
        // frame sync.
        if (s.startsWith("ID3") || (n >= 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xe0) == 0xe0)) return "MP3 o AAC grezzo";
        if (s.startsWith("RIFF")) return "WAV";
        if (s.startsWith("#!AMR")) return "AMR";
        // Text that starts like JSON or markup is shown as up to 30 characters with newlines
        // flattened.
        if (s.startsWith("{") || s.startsWith("<")) return "testo (" + s.substring(0, Math.min(n, 30)).replace('\n', ' ') + ")";
        StringBuilder hex = new StringBuilder("sconosciuto, inizio ");
        // Unknown data is reported as its first up to 8 bytes in hex.
        for (int i = 0; i < Math.min(n, 8); i++) hex.append(String.format("%02X", b[i] & 0xff));
        return hex.toString();
    }

    /**
     * Takes 0 to show the microphone icon, or any other value as the ARGB fill of the reply arrow
     * button.
     */
    public void setReplyState(int color) {
        replyState = color;
        invalidate();
    }

    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Autoplay waits 250 ms after attach; release() clears this pending post too if the view
        // is detached first.
        if (prepared) handler.postDelayed(new Runnable() { public void run() { play(); } }, 250);
    }

    public void onDetachedFromWindow() {
        // Release comes before super so the progress task and player stop as soon as the view
        // leaves the window.
        release();
        super.onDetachedFromWindow();
    }

    public void play() {
        // After release() player is null, so this also blocks replay on a detached view.
        if (!prepared || player == null) return;
        try {
            if (completed) {
                player.seekTo(0);
                completed = false;
            }
            player.start();
            playing = true;
            // Starts the tick loop; it keeps reposting itself as long as playing stays true.
            handler.post(progressTask);
        } catch (Exception ignored) {}
        invalidate();
    }

    public void pause() {
        if (player != null && playing) {
            try { player.pause(); } catch (Exception ignored) {}
        }
        // Cleared even when the player was not playing, so the UI always shows the play icon after
        // this call.
        playing = false;
        invalidate();
    }

    public void release() {
        playing = false;
        // Passing null removes every callback on this handler, including the progress task and the
        // delayed autoplay.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
    }

    // Geometria calcolata in onSizeChanged, riutilizzata da onDraw e onTouchEvent così le zone di
    // tocco e la disposizione restano allineate.
    public float viewSize;
    public float centerX;
    public float centerY;
    public float diameter;
    public float radius;
    public float strokeWidth;
    public float sideButtonSize;
    public float buttonGap;
    public float buttonY;

    /**
     * Example with a 400×400 view: centre (200, 164), diameter 160, ring radius 96, stroke 8.8,
     * side buttons 60 wide with 20 gap, buttonY 164+96+30+30+4 = 324. The ring sits 16 px outside
     * the filled circle.
     */
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewSize = Math.min(w, h);
        centerX = w / 2f;
        centerY = h * 0.41f;
        diameter = viewSize * 0.40f;
        radius = diameter / 2f + viewSize * 0.04f;
        strokeWidth = Math.max(8f, viewSize * 0.022f);
        sideButtonSize = viewSize * 0.15f;
        buttonGap = viewSize * 0.05f;
        buttonY = centerY + radius + viewSize * 0.075f + sideButtonSize / 2f + 4f;
    }

    public final int hitTest(float x, float y) {
        // Checked first, so the centre circle wins any overlap; each target gets a few extra
        // pixels of touch slack beyond its drawn radius.
        if (distance(x, y, centerX, centerY) <= diameter / 2f + 6f) return 1;
        if (distance(x, y, centerX - sideButtonSize - buttonGap, buttonY) <= sideButtonSize / 2f + 8f) return 2;
        // The reply target exists only for incoming messages, matching onDraw, which draws no
        // right button when outgoing.
        if (!outgoing && distance(x, y, centerX + sideButtonSize + buttonGap, buttonY) <= sideButtonSize / 2f + 8f) return 3;
        return 0;
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x1 - x2, y1 - y2);
    }

    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.WHITE);
        paint.setTextSize(viewSize * 0.048f);
        // Titles longer than 24 characters are cut to 23 plus an ellipsis, giving 24 visible
        // characters.
        canvas.drawText(title.length() > 24 ? title.substring(0, 23) + "…" : title,
                centerX, centerY - radius - viewSize * 0.04f, paint);

        int duration = 1;
        int position = 0;
        try {
            if (player != null && prepared) {
                // The minimum of 1 keeps the sweep division safe if the player reports zero or
                // negative duration.
                duration = Math.max(1, player.getDuration());
                position = completed ? duration : player.getCurrentPosition();
            }
        } catch (Exception ignored) {}

        // Anello di progresso.
        RectF ring = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xFF2A2F3A);
        canvas.drawArc(ring, 0, 360, false, paint);
        // Sweep starts at the top (-90°) and grows clockwise; 7 500 ms of 30 000 ms gives 90°.
        if (position > 0) {
            paint.setColor(0xFF25D366);
            canvas.drawArc(ring, -90, 360f * position / duration, false, paint);
        }

        // Cerchio centrale con il simbolo play/pausa.
        drawDot(canvas, centerX, centerY, diameter / 2f, errorText != null ? 0xFF3A4050 : 0xFF25D366,
                pressedButton == 1 ? 0xFF : 0xEB);
        // Play/pause glyph is laid out in a square of 42% of the circle's diameter centred on the
        // view centre.
        paint.setColor(Color.WHITE);
        float icon = diameter * 0.42f;
        float left = centerX - icon / 2f;
        float top = centerY - icon / 2f;
        if (playing) {
            float barWidth = icon * 0.20f;
            float barHeight = icon * 0.64f;
            float gap = icon * 0.22f;
            RectF bar1 = new RectF(left + gap, top + (icon - barHeight) / 2f, left + gap + barWidth, top + (icon - barHeight) / 2f + barHeight);
            canvas.drawRoundRect(bar1, barWidth * 0.35f, barWidth * 0.35f, paint);
            RectF bar2 = new RectF(left + icon * 0.78f - barWidth, top + (icon - barHeight) / 2f, left + icon * 0.78f, top + (icon - barHeight) / 2f + barHeight);
            canvas.drawRoundRect(bar2, barWidth * 0.35f, barWidth * 0.35f, paint);
        } else {
            Path triangle = new Path();
            triangle.moveTo(left + icon * 0.30f, top + icon * 0.18f);
            triangle.lineTo(left + icon * 0.30f, top + icon * 0.82f);
            triangle.lineTo(left + icon * 0.84f, top + icon * 0.50f);
            triangle.close();
            // Filling and stroking with round joins softens the triangle's corners; the style is
            // reset to FILL afterwards so later shapes are not stroked.
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(icon * 0.06f);
            canvas.drawPath(triangle, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        paint.setColor(0xFF9AA3B5);
        paint.setTextSize(viewSize * 0.046f);
        // An error message takes the place of the position/duration readout.
        String timeText = errorText != null ? errorText
                : formatTime(position) + " / " + formatTime(duration);
        canvas.drawText(timeText, centerX, centerY + radius + viewSize * 0.06f, paint);

        float leftButtonX = centerX - sideButtonSize - buttonGap;
        float rightButtonX = centerX + sideButtonSize + buttonGap;
        drawDot(canvas, leftButtonX, buttonY, sideButtonSize / 2f, 0xFFFFFFFF,
                pressedButton == 2 ? 0x6E : 0x2D);
        // Freccia indietro: due segmenti a chevron.
        float arrow = sideButtonSize * 0.55f;
        float ax1 = leftButtonX - arrow / 2f;
        float ay1 = buttonY - arrow / 2f;
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(arrow * 0.12f);
        canvas.drawLine(ax1 + arrow * 0.62f, ay1 + arrow * 0.20f, ax1 + arrow * 0.32f, ay1 + arrow * 0.50f, paint);
        canvas.drawLine(ax1 + arrow * 0.32f, ay1 + arrow * 0.50f, ax1 + arrow * 0.62f, ay1 + arrow * 0.80f, paint);
        paint.setStyle(Paint.Style.FILL);

        // A non-zero replyState switches the right button from the microphone icon to a reply
        // arrow drawn in that color.
        if (!outgoing && replyState != 0) {
            drawDot(canvas, rightButtonX, buttonY, sideButtonSize / 2f, replyState,
                    pressedButton == 3 ? 0xFF : 0xDC);
            // Freccia di risposta: linea orizzontale con arco e punta.
            float r = sideButtonSize * 0.26f;
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(sideButtonSize * 0.06f);
            float midY = buttonY - r * 0.35f;
            float tailX = rightButtonX - r * 0.75f;
            canvas.drawLine(tailX, midY, rightButtonX + r * 0.25f, midY, paint);
            RectF curve = new RectF(rightButtonX - r * 0.25f, midY, rightButtonX + r * 0.75f, midY + r * 1.20f);
            canvas.drawArc(curve, 270, 180, false, paint);
            float headSize = r * 0.45f;
            canvas.drawLine(tailX, midY, rightButtonX - r * 0.30f, midY - headSize, paint);
            canvas.drawLine(tailX, midY, rightButtonX - r * 0.30f, midY + headSize, paint);
            paint.setStyle(Paint.Style.FILL);
        } else if (!outgoing) {
            drawDot(canvas, rightButtonX, buttonY, sideButtonSize / 2f, 0xFFFF4D5E,
                    pressedButton == 3 ? 0xFF : 0xC8);
            // Icona microfono: capsula, archetto e gambo.
            float micH = sideButtonSize * 0.28f;
            float micW = micH * 0.38f;
            paint.setColor(Color.WHITE);
            canvas.drawRoundRect(new RectF(rightButtonX - micW, buttonY - micH * 0.95f, rightButtonX + micW, buttonY + micH * 0.15f), micW, micW, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(sideButtonSize * 0.035f);
            float archBottom = buttonY + micH * 0.5f;
            canvas.drawArc(new RectF(rightButtonX - micH * 0.68f, buttonY - micH * 0.6f, rightButtonX + micH * 0.68f, archBottom),
                    10, 160, false, paint);
            canvas.drawLine(rightButtonX, archBottom, rightButtonX, buttonY + micH * 0.85f, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        // Didascalia sotto i comandi.
        paint.setColor(0xFF9AA3B5);
        paint.setTextSize(viewSize * 0.034f);
        // Caption suffix priority: playing state first, then nothing for outgoing messages, then a
        // hint matching whichever reply icon is shown.
        String hint = playing ? " · " + Localizer.pickByLanguage("in ascolto","playing","reproduciendo","lecture","a reproduzir","tocando","възпроизвеждане","çalıyor","spielt ab")
                : outgoing ? ""
                : replyState != 0 ? " · " + Localizer.pickByLanguage("freccia: rispondi","arrow: reply","flecha: responder","flèche : répondre","seta: responder","seta: responder","стрелка: отговор","ok: yanıtla","Pfeil: antworten")
                : " · " + Localizer.pickByLanguage("rosso: rispondi","red: reply","rojo: responder","rouge : répondre","vermelho: responder","vermelho: responder","червено: отговор","kırmızı: yanıtla","rot: antworten");
        canvas.drawText(detail + hint, centerX, buttonY + sideButtonSize / 2f + viewSize * 0.05f, paint);
    }

    /**
     * setAlpha after setColor overrides the color's own alpha; alpha is reset to 255 so later
     * draws with this shared paint stay opaque.
     */
    public final void drawDot(Canvas canvas, float x, float y, float radius, int color, int alpha) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setAlpha(alpha);
        canvas.drawCircle(x, y, radius, paint);
        paint.setAlpha(255);
    }

    /**
     * Whole seconds, truncated, as m:ss; 75 500 ms gives "1:15" and 5 000 ms gives "0:05".
     * Negative input clamps to 0:00.
     */
    public static String formatTime(int millis) {
        int seconds = Math.max(0, millis / 1000);
        return (seconds / 60) + ":" + ((seconds % 60) < 10 ? "0" : "") + (seconds % 60);
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Any touch counts as activity for the host, before the action is even inspected.
        listener.onTick();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            pressedButton = hitTest(event.getX(), event.getY());
            invalidate();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int hit = hitTest(event.getX(), event.getY());
            int wasPressed = pressedButton;
            pressedButton = 0;
            invalidate();
            // A tap fires only when the finger lifts on the same control it went down on; sliding
            // off cancels the action.
            if (hit != 0 && hit == wasPressed) {
                if (hit == 1) {
                    if (playing) pause(); else play();
                } else if (hit == 2) {
                    pause();
                    listener.onRewind();
                } else {
                    pause();
                    listener.onReply();
                }
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            pressedButton = 0;
            invalidate();
        }
        // Returning true consumes the whole gesture so that ACTION_UP and ACTION_CANCEL are
        // delivered here.
        return true;
    }
}
