package it.gemini.watch;

/**
 * Updates a voice-note button on the main thread after a send finishes, taking exactly one of
 * three branches based on the send task's flags. A queued send only rebinds the button's action.
 * An unconfirmed send shows an hourglass label, vibrates and binds a retry action. Otherwise the
 * text is shown, with a check mark and a new background when isSentStatus accepts it.
 */
public class TextUpdater implements Runnable {
    public final VoiceSendTask sendTask;
    public final String text;

    public TextUpdater(VoiceSendTask sendTask, String text) {
        this.sendTask = sendTask;
        this.text = text;
    }

    @Override
    public void run() {
        MainActivity.getCardView(this.sendTask.callback.activity);
        this.sendTask.callback.button.setTag(null);
        // inCoda is tested before nonConfermato, so a send flagged as both is handled as queued.
        if (this.sendTask.inCoda[0]) {
            MainActivity.bindAction(this.sendTask.callback.activity, this.sendTask.callback.button, this.sendTask.callback.request, this.sendTask.stampo, this.sendTask.aac);
            return;
        }
        if (this.sendTask.nonConfermato[0]) {
            this.sendTask.callback.button.setText("⏳ " + this.text);
            this.sendTask.callback.button.setBackgroundColor(-12959664);
            this.sendTask.callback.vibrate(60L);
            MainActivity.showMessage(this.sendTask.callback.activity, this.text);
            MainActivity.setLastAnswerTime(this.sendTask.callback.activity, System.currentTimeMillis());
            MainActivity.bindRetryButton(this.sendTask.callback.activity, this.sendTask.callback.button, this.sendTask.callback.request, this.sendTask.stampo);
            return;
        }
        boolean sent = MainActivity.isSentStatus(this.text);
        this.sendTask.callback.button.setText((sent ? "✓ " : "") + this.text);
        if (sent) {
            this.sendTask.callback.button.setBackgroundColor(-14783692);
        }
        // Only this last branch updates the listening state, using the sent flag; the unconfirmed
        // branch leaves it unchanged.
        MainActivity.updateListening(this.sendTask.callback.activity, sent);
        MainActivity.showMessage(this.sendTask.callback.activity, this.text);
        MainActivity.setLastAnswerTime(this.sendTask.callback.activity, System.currentTimeMillis());
    }
}
