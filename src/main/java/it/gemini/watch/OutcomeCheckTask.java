/*
 * Scheduled check that starts one OutcomePollTask on a new thread. It does so only while requestId
 * still equals the activity's request count and the scroll view is visible; otherwise this polling
 * chain ends without further work.
 */
package it.gemini.watch;

import android.view.View;

public class OutcomeCheckTask implements Runnable {
    public final MainActivity activity;
    public final int requestId;
    public final int assistantId;
    public final int pollCount;

    public OutcomeCheckTask(MainActivity activity, int requestId, int assistantId, int pollCount) {
        this.activity = activity;
        this.requestId = requestId;
        this.assistantId = assistantId;
        this.pollCount = pollCount;
    }

    @Override
    public void run() {
        if (this.requestId == MainActivity.getRequestCount(this.activity) && MainActivity.getScroll(this.activity).getVisibility() == View.VISIBLE) {
            new Thread(new OutcomePollTask(this)).start();
        }
    }
}
