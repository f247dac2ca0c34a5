/*
 * Plays the cached chat video full screen on a TextureView, with a dark overlay for the back arrow
 * and a text overlay for the pause, restart and error states. Playback starts only after the
 * texture's surface exists: onSurfaceTextureAvailable builds the MediaPlayer, whose prepared,
 * size, completion and error callbacks set the shared flags and video size. Touches go first to
 * the pinch detector and then to the tap and drag detector, and they change zoom, panX and panY
 * through zoomAround. updateTransform turns the video size, view size, zoom and pan into the
 * matrix that is drawn. The player and its Surface are released together when the texture is
 * destroyed or the activity ends.
 */
package it.gemini.watch;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;

/**
 * Riproduce a schermo intero il video salvato in cache come "video_chat.mp4".
 * Tocco singolo mette in pausa/riprende (a fine video lo fa ricominciare),
 * doppio tocco ingrandisce attorno al punto toccato o torna a 1×, il
 * pizzicamento e la rotella regolano lo zoom, e da ingranditi il dito
 * trascina il riquadro. Un tocco sulla freccia a sinistra chiude, oppure, se
 * il video è ingrandito, lo riporta a 1×.
 */
public class VideoActivity extends Activity implements TextureView.SurfaceTextureListener {

    public TextureView textureView;
    public MediaPlayer mediaPlayer;
    public TextView overlayText; // "❚❚" in pausa, "↻" a fine video, o il messaggio d'errore
    /**
     * Both video dimensions stay 0 until the player reports a size, and updateTransform does
     * nothing while either is 0.
     */
    public int videoWidth;
    public int videoHeight;
    public float zoom = 1f; // 1 = video adattato allo schermo
    /**
     * Translation in view pixels, applied after scaling about the view centre and clamped by
     * updateTransform so that no black border shows.
     */
    public float panX;
    public float panY;
    public GestureDetector gestureDetector;
    public ScaleGestureDetector scaleDetector;
    public boolean hintVisible; // tocco sulla freccia già gestito: il tocco singolo non agisce sul video
    public boolean finished; // video finito: il tocco lo fa ricominciare
    public View rootLayout; // per misurare la zona del gesto di ritorno
    public boolean prepared; // il lettore ha finito la preparazione e non è in errore
    public Surface videoSurface; // superficie passata al lettore

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops the screen from going off during playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FrameLayout root = new FrameLayout(this);
        rootLayout = root;
        root.setBackgroundColor(0xFF000000);

        textureView = new TextureView(this);
        textureView.setSurfaceTextureListener(this);
        root.addView(textureView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        overlayText = new TextView(this);
        overlayText.setTextColor(0xFFFFFFFF);
        // The text size follows the screen width: 466 px wide gives 40 px, and 233 px gives 20 px.
        float sp = getResources().getDisplayMetrics().widthPixels * 40f / 466f;
        overlayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp);
        overlayText.setGravity(Gravity.CENTER);
        overlayText.setVisibility(View.GONE);
        root.addView(overlayText, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        // A full-size transparent view that only draws a dark circle with a left-pointing chevron
        // near the left edge, over the area that isInLeftZone tests.
        View hint = new View(this) {
            public final Paint hintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override
            public void onDraw(Canvas canvas) {
                // On a 466×466 screen the radius is about 30.3 px and the centre sits at about x
                // 65.2, so the circle starts 7.5% of the width from the edge.
                float radius = Math.min(getWidth(), getHeight()) * 0.065f;
                float cx = getWidth() * 0.075f + radius, cy = getHeight() / 2f;
                hintPaint.setStyle(Paint.Style.FILL);
                hintPaint.setColor(0x99000000);
                canvas.drawCircle(cx, cy, radius, hintPaint);
                hintPaint.setStyle(Paint.Style.STROKE);
                hintPaint.setStrokeCap(Paint.Cap.ROUND);
                hintPaint.setStrokeWidth(radius * 0.22f);
                hintPaint.setColor(0xFFFFFFFF);
                float half = radius * 0.45f, dx = radius * 0.25f;
                // The two strokes meet at cx − 0.25·radius, which makes the chevron point left.
                canvas.drawLine(cx + radius * 0.20f, cy - half, cx - dx, cy, hintPaint);
                canvas.drawLine(cx - dx, cy, cx + radius * 0.20f, cy + half, hintPaint);
            }
        };
        root.addView(hint, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(root);

        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) { return true; }

            // This runs on every tap before the double-tap check ends. A tap on the arrow acts at
            // once here and sets hintVisible, so the later confirmed single tap does not also
            // toggle playback.
            @Override public boolean onSingleTapUp(MotionEvent e) {
                if (isInLeftZone(e.getX(), e.getY())) {
                    hintVisible = true;
                    if (zoom > 1.01f) { // un tocco a sinistra non chiude mentre si è zoomati
                        zoom = 1f; panX = 0f; panY = 0f; updateTransform();
                    } else {
                        finish();
                    }
                }
                return true;
            }

            // This arrives only when no second tap followed. It consumes the flag that a tap on
            // the arrow left, and otherwise toggles playback.
            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                if (hintVisible) { hintVisible = false; return true; }
                togglePlayback();
                return true;
            }

            // A double tap at zoom 1 zooms to 2.5× with the tapped point held fixed. If the video
            // is already zoomed, it returns to 1×.
            @Override public boolean onDoubleTap(MotionEvent e) {
                hintVisible = false; // dopo un doppio tocco non segue alcun tocco singolo confermato
                if (isInLeftZone(e.getX(), e.getY())) return true; // nessuno zoom su "indietro"
                if (zoom > 1.05f) { zoom = 1f; panX = 0f; panY = 0f; } // già ingrandito: torna a 1×
                else zoomAround(2.5f, e.getX(), e.getY());
                updateTransform();
                return true;
            }

            // dx and dy are the distance moved since the previous event, so subtracting them moves
            // the image along with the finger. updateTransform then clamps the result.
            @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (zoom <= 1.01f) return false; // a schermo intero non c'è nulla da trascinare
                panX -= dx;
                panY -= dy;
                updateTransform();
                return true;
            }
        });

        scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector scale) {
                // The new zoom is the current zoom times the pinch factor, kept between 1× and 5×.
                // For example, at 4× a factor of 1.5 gives 5×, not 6×.
                zoomAround(Math.max(1f, Math.min(5f, zoom * scale.getScaleFactor())),
                        scale.getFocusX(), scale.getFocusY());
                updateTransform();
                return true;
            }
        });

        root.setOnTouchListener(new android.view.View.OnTouchListener() {
            @Override public boolean onTouch(android.view.View v, MotionEvent event) {
                // The pinch detector sees every event. The tap and drag detector is skipped while
                // a pinch is running, so a pinch does not also pan or count as a tap. The listener
                // returns true so that the whole gesture keeps arriving.
                scaleDetector.onTouchEvent(event);
                if (!scaleDetector.isInProgress()) gestureDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    /**
     * On a 466×466 view the zone is x < 93.2 with y between 116.5 and 349.5, which is the band
     * around the arrow.
     */
    public final boolean isInLeftZone(float x, float y) {
        return x < rootLayout.getWidth() * 0.2f
                && Math.abs(y - rootLayout.getHeight() / 2f) < rootLayout.getHeight() * 0.25f;
    }

    /**
     * The player has three states: after completion a tap restarts from 0, while playing it pauses
     * and shows the pause sign, and otherwise it resumes and hides the overlay. Nothing happens
     * until onPrepared has set prepared, or after an error has cleared it.
     */
    public final void togglePlayback() {
        MediaPlayer player = mediaPlayer;
        if (player == null || !prepared) return;
        try {
            if (finished) {
                finished = false;
                overlayText.setVisibility(View.GONE);
                mediaPlayer.seekTo(0);
                mediaPlayer.start();
            } else if (player.isPlaying()) {
                mediaPlayer.pause();
                overlayText.setText("❚❚");
                overlayText.setVisibility(View.VISIBLE);
            } else {
                overlayText.setVisibility(View.GONE);
                mediaPlayer.start();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Porta lo zoom al valore dato tenendo fermo il punto (focusX, focusY);
     * sotto 1,01× torna a 1× e azzera lo spostamento.
     */
    public final void zoomAround(float zoom, float focusX, float focusY) {
        // The new pan keeps the focus point still on screen. For a 400 px view, zoom 1, pan 0 and
        // focus x 300 zoomed to 2.5, panX = 100 − 100·2.5 = −150. Scaling about the centre puts
        // that point at 450, and the shift brings it back to 300.
        float cx = textureView.getWidth() / 2f, cy = textureView.getHeight() / 2f;
        float ratio = zoom / this.zoom;
        panX = (focusX - cx) - (focusX - cx - panX) * ratio;
        panY = (focusY - cy) - (focusY - cy - panY) * ratio;
        this.zoom = zoom;
        // Values at or below 1.01 snap to exactly 1× with no pan, so a small leftover from
        // rounding does not leave the view a little off.
        if (zoom <= 1.01f) { this.zoom = 1f; panX = 0f; panY = 0f; }
    }

    /**
     * La rotella regola lo zoom attorno al centro, di circa il 15% per scatto.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent ev) {
        if ((ev.getAction() == MotionEvent.ACTION_SCROLL)) {
            // The sign is flipped so that a positive value zooms in by 1.15 and a negative one
            // zooms out by the same step, clamped to 1×–5×. Two steps up from 1× give 1.3225×.
            float scroll = -ev.getAxisValue(MotionEvent.AXIS_SCROLL);
            if (scroll != 0) {
                zoomAround(Math.max(1f, Math.min(5f,
                                zoom * (scroll > 0 ? 1.15f : (1f / 1.15f)))),
                        textureView.getWidth() / 2f, textureView.getHeight() / 2f);
                updateTransform();
                return true;
            }
        }
        return super.onGenericMotionEvent(ev);
    }

    @Override
    public void onDestroy() {
        // This releases the player and surface even if the texture was not destroyed first.
        // releasePlayer checks for null, so a second call does no harm.
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Mette in pausa il video in riproduzione e mostra il simbolo di pausa.
     */
    @Override
    public void onPause() {
        // The video is not resumed on return. The pause sign stays until the user taps, which
        // togglePlayback handles as a resume.
        super.onPause();
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                overlayText.setText("❚❚");
                overlayText.setVisibility(View.VISIBLE);
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        try {
            // A new player is built each time a surface becomes available, because releasePlayer
            // drops the old one when the texture goes away.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(new File(getCacheDir(), "video_chat.mp4").getPath());
            // The Surface is kept in a field so that releasePlayer can free it after the player.
            videoSurface = new Surface(surface);
            mediaPlayer.setSurface(videoSurface);
            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    videoWidth = width;
                    videoHeight = height;
                    updateTransform();
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override public void onPrepared(MediaPlayer mp) {
                    // Takes the size from the player directly, in case no size-change callback
                    // came before preparation.
                    videoWidth = mp.getVideoWidth();
                    videoHeight = mp.getVideoHeight();
                    updateTransform();
                    // Set before start so that taps can control playback from the first frame.
                    prepared = true;
                    mp.start();
                }
            });
            // Only sets the restart state. The next tap goes through togglePlayback, which seeks
            // to 0.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer mp) {
                    finished = true;
                    overlayText.setText("↻");
                    overlayText.setVisibility(View.VISIBLE);
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Clearing prepared makes togglePlayback ignore taps after an error.
                    prepared = false;
                    new Prefs(VideoActivity.this).appendDiag("Video della chat: " +
                            "l'orologio non riesce a riprodurlo (" + what + "/" + extra + ")");
                    overlayText.setText(Localizer.pickByLanguage(
                            "Video non riproducibile su questo orologio", "This watch can't play the video",
                            "Este reloj no puede reproducir el vídeo",
                            "Cette montre ne peut pas lire la vidéo",
                            "Este relógio não consegue reproduzir o vídeo",
                            "Este relógio não consegue tocar o vídeo",
                            "Този часовник не може да пусне видеото",
                            "Bu saat videoyu oynatamıyor",
                            "Diese Uhr kann das Video nicht abspielen"));
                    overlayText.setVisibility(View.VISIBLE);
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener and the restart sign never replaces the error text.
                    return true;
                }
            });
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            new Prefs(this).appendDiag("Video della chat: " + e.getMessage());
            overlayText.setText(Localizer.pickByLanguage(
                    "Video non riproducibile su questo orologio", "This watch can't play the video",
                    "Este reloj no puede reproducir el vídeo",
                    "Cette montre ne peut pas lire la vidéo",
                    "Este relógio não consegue reproduzir o vídeo",
                    "Este relógio não consegue tocar o vídeo",
                    "Този часовник не може да пусне видеото",
                    "Bu saat videoyu oynatamıyor",
                    "Diese Uhr kann das Video nicht abspielen"));
            overlayText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Recomputes the fit, because the scale factors depend on the view size.
        updateTransform();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself once the player no
        // longer draws to it.
        releasePlayer();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {}

    public final void releasePlayer() {
        if (mediaPlayer != null) {
            // The player is released before the Surface it renders into, and any exception from
            // release is ignored so the surface is still freed.
            try { mediaPlayer.release(); } catch (Exception ignored) {}
            mediaPlayer = null;
        }
        prepared = false;
        if (videoSurface != null) {
            videoSurface.release();
            videoSurface = null;
        }
    }

    /**
     * Adatta il video al riquadro mantenendone le proporzioni, applica zoom e
     * spostamento e limita quest'ultimo ai bordi del video ingrandito.
     */
    public final void updateTransform() {
        int viewWidth = textureView.getWidth(), viewHeight = textureView.getHeight();
        if (viewWidth == 0 || viewHeight == 0 || videoWidth == 0 || videoHeight == 0) return;
        // Example: a 400×400 view and a 1280×720 video give fit = min(0.3125, 0.556) = 0.3125. The
        // video is shown at 400×225, so the X scale is 1 and the Y scale is 0.5625, undoing the
        // stretch that the TextureView applies by default.
        float fit = Math.min((float) viewWidth / videoWidth, (float) viewHeight / videoHeight);
        float buttonScaleX = videoWidth * fit / viewWidth;
        float buttonScaleY = videoHeight * fit / viewHeight;

        // lo spostamento non può portare i bordi del video ingrandito dentro lo schermo
        float maxPanX = Math.max(0f, (videoWidth * fit * zoom - viewWidth) / 2f);
        float maxPanY = Math.max(0f, (videoHeight * fit * zoom - viewHeight) / 2f);
        panX = Math.max(-maxPanX, Math.min(maxPanX, panX));
        panY = Math.max(-maxPanY, Math.min(maxPanY, panY));

        Matrix matrix = new Matrix();
        // Scaling about the view centre and then translating matches the geometry that zoomAround
        // assumes when it computes pan.
        matrix.setScale(buttonScaleX * zoom, buttonScaleY * zoom, viewWidth / 2f, viewHeight / 2f);
        matrix.postTranslate(panX, panY);
        textureView.setTransform(matrix);
        textureView.invalidate();
    }
}
