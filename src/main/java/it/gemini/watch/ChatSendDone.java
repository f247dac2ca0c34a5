/*
 * Runs on the UI thread once a ChatSendTask has finished. It clears the button's busy tag and puts
 * the outcome text on the button. For a message it also marks a successful send, calls
 * updateListening with whether the message was sent and shows the text in the chat.
 */
package it.gemini.watch;

/** UI part: restore the button and update the view. */
public class ChatSendDone implements Runnable {

    public final ChatSendTask task;
    public final String text;

    public ChatSendDone(ChatSendTask task, String text) {
        this.task = task;
        this.text = text;
    }

    @Override
    public void run() {
        task.button.setTag(null);
        // A call always counts as sent here, whatever its text. Only a message is judged by
        // isSentStatus on the result.
        boolean sentOk = !task.isMessage || MainActivity.isSentStatus(text);
        // Labels longer than 30 characters are cut to 29 plus an ellipsis, so a 40-character
        // result shows its first 29 characters and "…". The check mark is added only for a sent
        // message.
        task.button.setText((task.isMessage && sentOk ? "✓ " : "") + (text.length() > 30 ? text.substring(0, 29) + "…" : text));
        if (task.isMessage) {
            if (sentOk) task.button.setBackgroundColor(0xFF1E6B34); // green: sent
            MainActivity.updateListening(task.activity, sentOk);
            MainActivity.showMessage(task.activity, text);
        }
    }
}
