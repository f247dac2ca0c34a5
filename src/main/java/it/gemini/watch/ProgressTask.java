package it.gemini.watch;

/** Task che aggiorna la percentuale nel pulsante durante lo streaming del video (vedi
 * {@link VideoDownloadTask}), protetta dal gettone. */
final class ProgressTask implements Runnable
{
	private final VideoDownloadTask downloadTask;
	private final int percent;

	ProgressTask(VideoDownloadTask t, int p)
	{
		this.downloadTask = t;
		this.percent = p;
	}

	@Override
	public void run()
	{
		// VideoOpenTask clears the tag first, so late progress posts cannot overwrite the restored
		// label.
		if (downloadTask.button.getTag() != null)
			downloadTask.button.setText("\u23F3 " + percent + "%");
	}
}
