package it.gemini.watch;

import android.content.Intent;
import android.widget.Toast;

import java.io.File;

/** Task che riporta il pulsante e apre VideoActivity riproducendo il file (vedi
 * {@link VideoDownloadTask}). */
final class VideoOpenTask implements Runnable
{
	private final VideoDownloadTask downloadTask;
	private final String error;
	private final File file;

	VideoOpenTask(VideoDownloadTask t, String e, File f)
	{
		this.downloadTask = t;
		this.error = e;
		this.file = f;
	}

	@Override
	public void run()
	{
		// The tag is cleared before the label is restored, which stops any ProgressTask still
		// queued.
		downloadTask.button.setTag(null);
		downloadTask.button.setText(downloadTask.label);
		if (error != null)
		{
			// On error, the downloaded file is removed before the message is shown.
			file.delete();
			Toast.makeText(downloadTask.activity, Localizer.pickByLanguage(
					"Video non disponibile: ", 
					"Video not available: ", 
					"Vídeo no disponible: ", 
					"Vidéo non disponible : ", 
					"Vídeo não disponível: ", 
					"Vídeo não disponível: ", 
					"Видеото не е налично: ", 
					"Video yok: ", 
					"Video nicht verfügbar: ") + error, Toast.LENGTH_LONG).show();
			return;
		}
		// Se nel frattempo e' stato aperto un altro video, il video non si apre.
		if (!downloadTask.fileId.equals(MainActivity.getLastText(downloadTask.activity)))
		{
			file.delete();
			MainActivity.getDebugLog(downloadTask.activity).appendDiag("Video della chat: pronto, ma ne è stato "
					+ "aperto un altro (resta sull\'orologio)");
			return;
		}
		// Se lo spostamento fallisce non si apre VideoActivity.
		File destinazione = new File(downloadTask.activity.getCacheDir(), "video_chat.mp4");
		// Any previous video at this fixed name is removed first, so only the latest one is kept.
		destinazione.delete();
		if (!file.renameTo(destinazione))
		{
			file.delete();
			MainActivity.getDebugLog(downloadTask.activity).appendDiag("Video della chat: ERRORE file non spostato");
			return;
		}
		// No path goes into the intent; the file is left under the fixed name in the cache dir.
		downloadTask.activity.startActivity(new Intent(downloadTask.activity, VideoActivity.class));
	}
}
