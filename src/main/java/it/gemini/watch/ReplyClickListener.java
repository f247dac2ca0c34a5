/*
 * Handles the photo viewer's reply button. It hides the keyboard and adds a chat entry from the
 * message and input captured when the viewer was built, so a click replies to those values even if
 * MainActivity's last watch data has changed since.
 */
package it.gemini.watch;

import android.view.View;

import org.json.JSONObject;

public class ReplyClickListener implements View.OnClickListener {
    public final PhotoDisplayTask displayTask;
    public final JSONObject messaggio;
    public final String input;

    public ReplyClickListener(PhotoDisplayTask displayTask, JSONObject messaggio, String input) {
        this.displayTask = displayTask;
        this.messaggio = messaggio;
        this.input = input;
    }

    @Override
    public void onClick(View view) {
        MainActivity.hideKeyboard(this.displayTask.loadTask.activity);
        MainActivity.addChatEntry(this.displayTask.loadTask.activity, this.messaggio, this.input);
    }
}
