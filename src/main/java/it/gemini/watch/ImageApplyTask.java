/*
 * Runs on the main thread after ImageLoadTask has rendered a bitmap. It stores the bitmap in the
 * activity's text cache under the load task's key before any check, so the cache is filled even
 * when nothing is shown. It then displays the image only if the same reply is still the current
 * answer and the scroll view is visible.
 */
package it.gemini.watch;

import android.view.View;

public class ImageApplyTask implements Runnable {
    public final ImageLoadTask loadTask;
    public final android.graphics.Bitmap bitmap;

    public ImageApplyTask(ImageLoadTask loadTask, android.graphics.Bitmap bitmap) {
        this.loadTask = loadTask;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        MainActivity.getTextCache(this.loadTask.activity).put(this.loadTask.key, this.bitmap);
        // Only show the image if the same answer is still on screen.
        if (MainActivity.getCurrentAnswer(this.loadTask.activity) == this.loadTask.target && MainActivity.getScroll(this.loadTask.activity).getVisibility() == View.VISIBLE) {
            MainActivity.showAnswerImage(this.loadTask.activity, this.loadTask.target, this.bitmap, this.loadTask.key);
        }
    }
}
