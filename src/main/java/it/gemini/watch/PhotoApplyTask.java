package it.gemini.watch;

import android.graphics.Bitmap;

/** Task che applica in UI la miniatura della foto caricata (vedi {@link PhotoLoadTask}). */
final class PhotoApplyTask implements Runnable
{
	private final PhotoLoadTask loadTask;
	private final Bitmap bitmap;

	PhotoApplyTask(PhotoLoadTask t, Bitmap b)
	{
		this.loadTask = t;
		this.bitmap = b;
	}

	@Override
	public void run()
	{
		// The button may have been removed while the image loaded; then nothing is applied.
		if (bitmap != null && loadTask.button.getParent() != null)
		{
			MainActivity.setButtonImage(loadTask.activity, loadTask.button, bitmap);
		}
	}
}
