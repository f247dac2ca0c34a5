/*
 * Adapts VoiceNoteView events for one chat to the activity. Notices go to the debug log, and
 * interactions push back the inactivity timeout. A finished recording marks the button busy and
 * starts VoiceSendTask on a worker thread.
 */
package it.gemini.watch;

import android.widget.Button;

import org.json.JSONObject;

/** Callback della registrazione vocale di una chat. */
final class VoiceCallback implements VoiceNoteView.VoiceNoteListener
{
	final MainActivity activity;
	final Button button;
	final JSONObject request;
	final String chatName;

	VoiceCallback(MainActivity a, Button b, JSONObject j, String c)
	{
		this.activity = a;
		this.button = b;
		this.request = j;
		this.chatName = c;
	}

	@Override
	public void showToast(String s)
	{
		MainActivity.getDebugLog(activity).appendDiag(s);
	}

	@Override
	public void onInteraction()
	{
		MainActivity.setLastAnswerTime(activity, System.currentTimeMillis());
		// Each touch restarts a two-minute timeout counted from now.
		MainActivity.scheduleTimeout(activity, 120000L);
	}

	@Override
	public void showNotice(String s)
	{
		MainActivity.getDebugLog(activity).appendDiag("Vocale WhatsApp " + s);
		MainActivity.getCardView(activity);
	}

	@Override
	public void sendAudio(final byte[] aac, final long millis)
	{
		// Base-36 current time plus a base-36 random number; the gateway route sends it as vid.
		final String stampo = Long.toString(System.currentTimeMillis(), 36)
				+ Integer.toString((int) (Math.random() * 1000000), 36);
		// One-element arrays act as mutable flags that the worker thread sets.
		final boolean[] inCoda = new boolean[]{false};
		final boolean[] nonConfermato = new boolean[]{false};
		button.setTag("busy");
		button.setText(Localizer.getText("sending"));
		new Thread(new VoiceSendTask(this, aac, millis, stampo, inCoda, nonConfermato), "vocale").start();
	}

	@Override
	public void vibrate(long ms)
	{
		MainActivity.showTime(activity, (int) ms);
	}
}
