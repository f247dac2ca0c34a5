/*
 * Runs off the UI thread to build a looping animation for a chat GIF. It asks the gateway for up
 * to 12 base64 frames, decodes each one and fits it to the button, then posts GifApplyTask to the
 * main handler. A detached button, an error or a reply with fewer than two frames posts nothing,
 * so the thumbnail stays.
 */
package it.gemini.watch;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.widget.Button;

import org.json.JSONArray;
import org.json.JSONObject;

/** Task del caricamento di una gif della chat: scarica i fotogrammi e li monta in un AnimationDrawable. */
final class GifLoadTask implements Runnable
{
	final MainActivity activity;
	final Button button;
	final String gifId;
	final int size;

	GifLoadTask(MainActivity a, Button b, String g, int s)
	{
		this.activity = a;
		this.button = b;
		this.gifId = g;
		this.size = s;
	}

	@Override
	public void run()
	{
		AnimationDrawable animazione = new AnimationDrawable();
		try
		{
			if (button.getParent() == null)
				return;
			JSONObject risposta = GatewayClient.sendChecked("gif", new JSONObject().put("id", gifId).put("lato", size).put("max", 12), 30000L);
			JSONArray fotogrammi = risposta.optJSONArray("fotogrammi");
			// Frame delay comes from the reply: 120 ms if absent, and never below 60 ms.
			int ms = Math.max(60, risposta.optInt("ms", 120));
			for (int i = 0; fotogrammi != null && i < fotogrammi.length(); i++)
			{
				byte[] bytes = Base64.decode(fotogrammi.optString(i), Base64.DEFAULT);
				Bitmap fotogramma = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				if (fotogramma == null)
					continue;
				// Fits the frame in a size by size*4/3 box using integer math. For size 120 the
				// box is 120x160, so a 240x240 frame gets min(0.5, 0.667)=0.5 and becomes 120x120.
				// Factors within 1% of 1 skip the rescale.
				float fattore = Math.min(size / (float) fotogramma.getWidth(), (size * 4 / 3) / (float) fotogramma.getHeight());
				if (fattore > 1.01f || fattore < 0.99f)
				{
					fotogramma = Bitmap.createScaledBitmap(fotogramma,
							Math.max(1, (int) (fotogramma.getWidth() * fattore)),
							Math.max(1, (int) (fotogramma.getHeight() * fattore)), true);
				}
				animazione.addFrame(new BitmapDrawable(activity.getResources(), fotogramma), ms);
			}
			// One frame or none is not an animation, so nothing is posted and the thumbnail is
			// kept.
			if (animazione.getNumberOfFrames() < 2)
				return;
			animazione.setOneShot(false);
			MainActivity.getDebugLog(activity).appendDiag("GIF nella chat: " + animazione.getNumberOfFrames() + " fotogrammi");
		}
		catch (Exception e)
		{
			// La miniatura rimane comunque visibile.
			MainActivity.getDebugLog(activity).appendDiag("GIF nella chat non caricata ("
					+ GeminiClient.truncate(String.valueOf(e.getMessage()), 50) + "): resta la miniatura");
			return;
		}
		final AnimationDrawable animazioneFinale = animazione;
		MainActivity.getMainHandler(activity).post(new GifApplyTask(this, animazioneFinale));
	}
}
