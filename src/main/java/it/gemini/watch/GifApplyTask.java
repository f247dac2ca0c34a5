package it.gemini.watch;

import android.graphics.drawable.AnimationDrawable;

/** Task che applica in UI l'animazione caricata (solo se il pulsante e' ancora a schermo). */
final class GifApplyTask implements Runnable
{
	private final GifLoadTask loadTask;
	private final AnimationDrawable drawable;

	GifApplyTask(GifLoadTask t, AnimationDrawable d)
	{
		this.loadTask = t;
		this.drawable = d;
	}

	@Override
	public void run()
	{
		// Stored under the gif id even when the button is off screen; the animation starts only on
		// an attached button.
		MainActivity.getPendingMap(loadTask.activity).put(loadTask.gifId, drawable);
		if (loadTask.button.getParent() != null)
		{
			MainActivity.startAnimation(loadTask.activity, loadTask.button, drawable);
		}
	}
}
