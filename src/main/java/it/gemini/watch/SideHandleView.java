/*
 * Draws a round button with a chevron near the left or right edge, centred vertically, and runs
 * the supplied action when a press starts and ends inside its touch area. The pressed flag, set by
 * touch handling, switches the fill to a highlight colour in onDraw.
 */
package it.gemini.watch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/** Maniglia laterale con freccia: un tocco sul cerchio esegue l'azione indicata. */
public final class SideHandleView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Runnable onTap;
    public final boolean rightSide;
    public boolean pressed;

    public SideHandleView(Context context, Runnable onTap) {
        this(context, onTap, false);
    }

    public SideHandleView(Context context, Runnable onTap, boolean rightSide) {
        super(context);
        this.onTap = onTap;
        this.rightSide = rightSide;
    }

    @Override public void onDraw(Canvas canvas) {
        // The radius is 6.5% of the smaller side, and the circle sits 7.5% of the width in from
        // its edge: on a 400x400 view, that gives radius 26 and a left centre at x 56.
        float radius = Math.min(getWidth(), getHeight()) * 0.065f;
        float cx = rightSide ? getWidth() - getWidth() * 0.075f - radius
                : getWidth() * 0.075f + radius;
        float cy = getHeight() / 2f;
        float dir = rightSide ? -1f : 1f; // la freccia punta verso il bordo vicino
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(pressed ? 0xCC2C3345 : 0x99000000);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(radius * 0.22f);
        paint.setColor(Color.WHITE);
        float tip = dir * radius * 0.20f;
        float back = dir * radius * 0.25f;
        float arm = radius * 0.45f;
        canvas.drawLine(cx + tip, cy - arm, cx - back, cy, paint);
        canvas.drawLine(cx - back, cy, cx + tip, cy + arm, paint);
    }

    public final boolean isInsideHandle(float x, float y) {
        // The touch area is the outer 20% strip on the handle's side, within 18% of the height
        // from the middle. On 400x400 that means x below 80 and y between 128 and 272, which
        // differs from the drawn circle.
        boolean nearSide = rightSide ? x > getWidth() * 0.80f : x < getWidth() * 0.20f;
        return nearSide && Math.abs(y - getHeight() / 2f) < getHeight() * 0.18f;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Returning false for a down outside the area leaves the gesture to other views, and
            // no further events of it arrive here.
            if (!isInsideHandle(event.getX(), event.getY())) return false;
            pressed = true;
            invalidate();
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP && pressed) {
            pressed = false;
            invalidate();
            // The action fires only if the finger lifts inside the area, after a 20 ms vibration.
            if (isInsideHandle(event.getX(), event.getY())) {
                Actions.vibrate(getContext(), new long[]{0, 20});
                onTap.run();
            }
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            pressed = false;
            invalidate();
        }
        // Returning pressed keeps move events coming while the handle is held.
        return pressed;
    }

}
