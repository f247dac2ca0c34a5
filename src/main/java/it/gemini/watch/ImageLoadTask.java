/*
 * Does the background half of image rendering. It asks the activity's API to render the formula
 * for the key and drops a null result. Otherwise it posts an ImageApplyTask to the main handler,
 * so the bitmap is cached and shown on the UI thread.
 */
package it.gemini.watch;

public class ImageLoadTask implements Runnable {
    public final MainActivity activity;
    public final String key;
    public final WatchAssistant.Reply target;

    public ImageLoadTask(MainActivity activity, String key, WatchAssistant.Reply target) {
        this.activity = activity;
        this.key = key;
        this.target = target;
    }

    @Override
    public void run() {
        final android.graphics.Bitmap bitmap = MainActivity.getApi(this.activity).renderFormula(this.key);
        if (bitmap == null) {
            return;
        }
        MainActivity.getMainHandler(this.activity).post(new ImageApplyTask(this, bitmap));
    }
}
