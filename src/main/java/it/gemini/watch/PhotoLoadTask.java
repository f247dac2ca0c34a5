/*
 * Runs off the UI thread to produce a chat photo thumbnail while the button is attached or has a
 * parent. It tries, in order, a local WhatsApp file, the media cache, a Telegram download and
 * finally a gateway request. The bitmap is shrunk to fit a size by size*4/3 box, stored in the
 * activity's bitmap cache and posted to PhotoApplyTask. Any exception or failed lookup ends the
 * task silently.
 */
package it.gemini.watch;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.Button;

import it.gemini.waponte.Waponte;

import org.json.JSONObject;

/** Task del caricamento della miniatura di una foto della chat. */
final class PhotoLoadTask implements Runnable
{
	final MainActivity activity;
	final Button button;
	final String photoId;
	final int size;

	PhotoLoadTask(MainActivity a, Button b, String p, int s)
	{
		this.activity = a;
		this.button = b;
		this.photoId = p;
		this.size = s;
	}

	@Override
	public void run()
	{
		Bitmap miniatura;
		try
		{
			if (button.isAttachedToWindow() || button.getParent() != null)
			{
				// Foto WhatsApp (prefisso wa|) gia' sull'orologio: la miniatura si ricava dal file locale.
				String localPath = "";
				if (photoId.startsWith("wa|") && WaWatch.isConnected())
				{
					try
					{
						// Any Throwable from the local lookup falls through to the other sources
						// instead of ending the task.
						localPath = Waponte.fileFoto(photoId.substring(3));
					}
					catch (Throwable ignored)
					{
						localPath = "";
					}
				}
				if (localPath.length() > 0)
				{
					BitmapFactory.Options opzioni = new BitmapFactory.Options();
					opzioni.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(localPath, opzioni);
					int riduci = 1;
					// Picks the largest power-of-two sample size that keeps the width at least
					// size. For width 1000 and size 120 it steps 2, 4, 8, and 1000/16=62 stops it,
					// so decoding yields about 125 pixels wide.
					while ((opzioni.outWidth / (riduci * 2)) >= size)
						riduci *= 2;
					BitmapFactory.Options decodifica = new BitmapFactory.Options();
					decodifica.inSampleSize = riduci;
					miniatura = BitmapFactory.decodeFile(localPath, decodifica);
				}
				else if (MediaCacheSync.cachedFile(activity, photoId, "jpg") != null)
				{
					miniatura = BitmapFactory.decodeFile(
							MediaCacheSync.cachedFile(activity, photoId, "jpg").getPath());
				}
				else if (photoId.startsWith("tgf|") && TgWatch.isReady())
				{
					byte[] bytes = TgWatch.downloadPhoto(photoId);
					miniatura = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				}
				else
				{
					JSONObject risposta = GatewayClient.sendChecked("foto", new JSONObject().put("id", photoId)
							.put("w", size)
							.put("h", size * 4 / 3)
							.put("fmt", "jpg"), 20000L);
					if (!risposta.optBoolean("ok"))
						return;
					byte[] bytes = Base64.decode(risposta.optString("foto"), Base64.DEFAULT);
					miniatura = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				}
				// Il dispositivo può averne una versione gia' piccola: allora non serve riscalare.
				if (miniatura == null)
					return;
				float fattore = Math.min(size / (float) miniatura.getWidth(), (size * 4 / 3) / (float) miniatura.getHeight());
				// Only shrinks: a 60x60 bitmap with size 120 gets factor 2 and is left unchanged.
				if (fattore < 1f)
				{
					miniatura = Bitmap.createScaledBitmap(miniatura, Math.max(1, (int) (miniatura.getWidth() * fattore)),
							Math.max(1, (int) (miniatura.getHeight() * fattore)), true);
				}
				// Cached before posting, so the thumbnail is kept even if PhotoApplyTask then
				// finds the button detached.
				MainActivity.getBitmapCache(activity).put(photoId, miniatura);
			}
			else
			{
				return;
			}
		}
		catch (Exception e)
		{
			return;
		}
		MainActivity.getMainHandler(activity).post(new PhotoApplyTask(this, miniatura));
	}
}
