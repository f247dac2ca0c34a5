/*
 * Waits on the main handler while the chat still has pending audio, then stores an
 * ApplyPendingTask as the pending runnable and shows the notice. Each run first returns if the
 * answer generation changed, the scroll view is hidden or the button has been tagged.
 */
package it.gemini.watch;

import android.view.View;
import android.widget.Button;

import org.json.JSONObject;

public class RetryPollTask implements Runnable {
        /**
         * Total waiting time so far. It grows by 300 on each repost and polling stops once it
         * reaches 15000, so a run reposts itself at most 50 times (0, 300, … 14700).
         */
        public int waitedMs = 0;
        public final Button button;
    public final MainActivity activity;
    public final JSONObject data;
    public final int generation;
    public final String notice;
    public final String text;

    public RetryPollTask(MainActivity activity, int generation, Button button, JSONObject data, String text, String notice) { this.activity = activity; this.generation = generation; this.button = button; this.data = data; this.text = text; this.notice = notice; }
        @Override
        public void run() {
            if (generation != MainActivity.getAnswerGeneration(this.activity) || MainActivity.getScroll(this.activity).getVisibility() != View.VISIBLE || button.getTag() != null) { return; }
            // Poll every 300 ms, for at most 15 s, while audio is still pending
            if ((MainActivity.getChat(this.activity) != null && MainActivity.getChat(this.activity).hasPendingAudio()) && waitedMs < 15000) {
                waitedMs = waitedMs + 300;
                MainActivity.getMainHandler(this.activity).postDelayed(this, 300);
                return;
            }
            // This is reached after the wait ends, or at once when no chat exists;
            // ApplyPendingTask repeats the same checks before it binds.
            MainActivity.setPendingRunnable(this.activity, new ApplyPendingTask(this));
            MainActivity.showNotice(this.activity, notice, true);
        }
    }
