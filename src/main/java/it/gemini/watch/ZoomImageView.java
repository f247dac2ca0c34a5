/*
 * zoom, panX and panY are the only view state. The gesture callbacks, the wheel handler and
 * zoomAround change them, and onDraw reads them. onDraw clamps the pan, then builds one matrix: it
 * centres the image, scales it around the view centre by fit × zoom, and shifts it by the pan.
 * zoomAround keeps the point under the finger fixed while the scale changes. Each change is
 * followed by invalidate.
 */
package it.gemini.watch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Immagine a schermo intero, adattata e centrata sul nero. Pizzicamento, doppio tocco e rotella
 * ingrandiscono (da 1× a 5×), il dito trascina il riquadro ingrandito. Ogni tocco conta come
 * attività (onOpened); un tocco sulla freccia a sinistra chiude (onDismissed) oppure, da
 * ingranditi, torna a 1×.
 */
public class ZoomImageView extends View {

    public interface ZoomImageListener {
        void onOpened();
        void onDismissed();
    }

    public final Bitmap image;
    public final ZoomImageListener listener;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Matrix matrix = new Matrix();
    public final GestureDetector gestureDetector;
    public final ScaleGestureDetector scaleDetector;
    public float zoom = 1f; // 1 = immagine adattata allo schermo
    /**
     * Offset in screen pixels of the scaled image's centre from the view's centre. onDraw clamps
     * it each frame.
     */
    public float panX;
    public float panY;

    public ZoomImageView(Context context, Bitmap image, ZoomImageListener listener) {
        super(context);
        this.image = image;
        this.listener = listener;
        setBackgroundColor(Color.BLACK);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) { return true; }

            @Override public boolean onSingleTapUp(MotionEvent e) {
                // Taps outside the back zone are consumed but do nothing.
                if (!isInLeftZone(e.getX(), e.getY())) return true;
                // The 1.01 threshold absorbs float drift left by pinching back to 1×.
                if (zoom > 1.01f) { zoom = 1f; panX = 0f; panY = 0f; invalidate(); }
                else if (ZoomImageView.this.listener != null) ZoomImageView.this.listener.onDismissed();
                return true;
            }

            @Override public boolean onDoubleTap(MotionEvent e) {
                // A double tap in the back zone is ignored, so it cannot zoom.
                if (isInLeftZone(e.getX(), e.getY())) return true;
                if (zoom > 1.05f) { zoom = 1f; panX = 0f; panY = 0f; } else zoomAround(2.5f, e.getX(), e.getY());
                invalidate();
                return true;
            }

            @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // At 1× a drag is not consumed, since there is nothing to pan.
                if (zoom <= 1.01f) return false;
                // dx and dy are the distance scrolled since the last event, opposite to the
                // finger's motion, so they are subtracted.
                panX -= dx;
                panY -= dy;
                invalidate();
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector scale) {
                // The new scale is clamped to the 1×–5× range before zoomAround applies it.
                zoomAround(Math.max(1f, Math.min(5f, zoom * scale.getScaleFactor())), scale.getFocusX(), scale.getFocusY());
                invalidate();
                return true;
            }
        });
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /** La zona "indietro": il 20% sinistro della larghezza, nella metà centrale dell'altezza. */
    public final boolean isInLeftZone(float x, float y) {
        // For a 400×400 view the zone is x below 80 with y between 100 and 300.
        return x < getWidth() * 0.2f && Math.abs(y - getHeight() / 2f) < getHeight() * 0.25f;
    }

    /** Porta lo zoom al valore dato tenendo fermo il punto toccato; sotto 1,01× torna a 1×. */
    public final void zoomAround(float newZoom, float focusX, float focusY) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, ratio = newZoom / zoom;
        // The point under the finger sits at (focusX − cx − panX) from the image centre, and
        // rescaling multiplies that distance by ratio. For example, with cx = 200, focusX = 300,
        // panX = 0 and zoom going from 1 to 2: panX = 100 − 100 × 2 = −100, and the point stays at
        // 300.
        panX = (focusX - cx) - (focusX - cx - panX) * ratio;
        panY = (focusY - cy) - (focusY - cy - panY) * ratio;
        zoom = newZoom;
        if (zoom <= 1.01f) { zoom = 1f; panX = 0f; panY = 0f; }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch-down counts as activity, before either detector sees the event.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && listener != null) listener.onOpened();
        scaleDetector.onTouchEvent(event);
        // While a pinch is in progress the gesture detector is skipped, so a two-finger move does
        // not also pan.
        if (!scaleDetector.isInProgress()) gestureDetector.onTouchEvent(event);
        return true;
    }

    /** La rotella regola lo zoom attorno al centro, di circa il 15% per scatto. */
    @Override
    public boolean onGenericMotionEvent(MotionEvent ev) {
        // The axis value is negated so that a positive scroll zooms in; each step multiplies or
        // divides the zoom by 1.15 (2.0 becomes 2.3).
        float scroll = ev.getAction() == MotionEvent.ACTION_SCROLL ? -ev.getAxisValue(MotionEvent.AXIS_SCROLL) : 0f;
        // Any other generic motion goes to the default handling.
        if (scroll == 0f) return super.onGenericMotionEvent(ev);
        if (listener != null) listener.onOpened();
        zoomAround(Math.max(1f, Math.min(5f, zoom * (scroll > 0 ? 1.15f : 1f / 1.15f))), getWidth() / 2f, getHeight() / 2f);
        invalidate();
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (image != null && w > 0 && h > 0) {
            // The fit scale shows the whole image: an 800×600 image in a 400×400 view gets
            // min(0.5, 0.667) = 0.5.
            float fit = Math.min((float) w / image.getWidth(), (float) h / image.getHeight());
            // Lo spostamento non porta i bordi dell'immagine ingrandita dentro lo schermo.
            float maxPanX = Math.max(0f, (image.getWidth() * fit * zoom - w) / 2f);
            float maxPanY = Math.max(0f, (image.getHeight() * fit * zoom - h) / 2f);
            panX = Math.max(-maxPanX, Math.min(maxPanX, panX));
            panY = Math.max(-maxPanY, Math.min(maxPanY, panY));
            // The order matters: centre the unscaled image, scale it around the view centre, then
            // apply the pan in screen pixels.
            matrix.setTranslate((w - image.getWidth()) / 2f, (h - image.getHeight()) / 2f);
            matrix.postScale(fit * zoom, fit * zoom, w / 2f, h / 2f);
            matrix.postTranslate(panX, panY);
            canvas.drawBitmap(image, matrix, paint);
        }
        // Freccia "indietro" a sinistra, come nelle altre schermate.
        float radius = Math.min(w, h) * 0.065f, cx = w * 0.075f + radius, cy = h / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(radius * 0.22f);
        paint.setColor(Color.WHITE);
        float arm = radius * 0.45f, back = radius * 0.25f, tip = radius * 0.20f;
        // These two strokes meet at cx − back and form a chevron that points left.
        canvas.drawLine(cx + tip, cy - arm, cx - back, cy, paint);
        canvas.drawLine(cx - back, cy, cx + tip, cy + arm, paint);
    }
}
