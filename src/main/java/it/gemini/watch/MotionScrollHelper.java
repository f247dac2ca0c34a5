/*
 * Turns a scroll MotionEvent into a smooth vertical scroll of a visible ScrollView, returning true
 * only when it consumed the event. Rotary encoder events are read from AXIS_SCROLL and all others
 * from AXIS_VSCROLL.
 */
package it.gemini.watch;

import android.content.Context;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

// Fa scorrere una ScrollView con la rotella o la corona rotante.
public abstract class MotionScrollHelper {

    public static boolean handleScrollEvent(Context context, MotionEvent event, ScrollView scrollView) {
        if (scrollView == null || scrollView.getVisibility() != View.VISIBLE) {
            return false;
        }

        if (event.getAction() != MotionEvent.ACTION_SCROLL) {
            return false;
        }

        float axis;
        if (event.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER)) {
            axis = event.getAxisValue(MotionEvent.AXIS_SCROLL);
        } else {
            axis = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
        }
        if (axis == 0) {
            return false;
        }

        // Fattore di scroll del sistema, con ripiego sulla densità dello schermo
        float factor;
        try {
            factor = ViewConfiguration.get(context).getScaledVerticalScrollFactor();
        } catch (Throwable t) {
            // Used when the system factor cannot be read; on a density 2 screen it gives 128 px
            // per axis unit.
            factor = context.getResources().getDisplayMetrics().density * 64f;
        }
        // The sign is inverted so a positive axis moves the content toward the top. Example: axis
        // 1 with factor 64 gives a delta of -96 px.
        int delta = Math.round(-axis * factor * 1.5f);
        scrollView.smoothScrollBy(0, delta);
        return true;
    }
}
