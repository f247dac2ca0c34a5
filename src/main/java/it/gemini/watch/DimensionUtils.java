package it.gemini.watch;

import android.content.Context;

/**
 * Piccole scorciatoie per ridurre le misure quando lo schermo non è rotondo.
 */
public abstract class DimensionUtils {

    /** Dimezza la misura se lo schermo non è rotondo. */
    public static int adjustSize(Context ctx, int size) {
        // isRoundScreen always returns true, so every size is returned unchanged.
        if (isRoundScreen(ctx)) {
            return size;
        }
        return size / 2;
    }

    /** Se lo schermo non è rotondo riduce la misura a un quarto, ma non sotto i 6 dp. */
    public static int adjustMinSize(Context ctx, int pixels) {
        if (isRoundScreen(ctx)) {
            return pixels;
        }
        // Reached only for a non-round screen. At density 2.0, 100 px gives max(25, 12) = 25,
        // while 20 px gives max(5, 12) = 12.
        int half = pixels / 4;
        int small = Math.round(6f * ctx.getResources().getDisplayMetrics().density);
        return Math.max(half, small);
    }

    // Lo schermo è sempre considerato rotondo.
    public static boolean isRoundScreen(Context context) {
        return true;
    }
}
