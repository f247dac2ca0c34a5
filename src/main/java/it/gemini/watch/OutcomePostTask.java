/*
 * Main-thread end of one poll round. Stale rounds, where the request count has changed or the
 * status view is gone, are dropped. An unfinished round schedules the next poll with pollCount +
 * 1. A finished round writes the outcome, or a no-outcome message when the text is empty, into the
 * status view.
 */
package it.gemini.watch;

public class OutcomePostTask implements Runnable {
    public final OutcomePollTask poll;
    public final boolean finished;
    public final String text;

    public OutcomePostTask(OutcomePollTask poll, boolean finished, String text) {
        this.poll = poll;
        this.finished = finished;
        this.text = text;
    }

    @Override
    public void run() {
        if (this.poll.check.requestId != MainActivity.getRequestCount(this.poll.check.activity) || MainActivity.getStatusView(this.poll.check.activity) == null) {
            return;
        }
        if (!this.finished) {
            // Not ready yet: poll again.
            MainActivity.updateLayout(this.poll.check.activity, this.poll.check.assistantId, this.poll.check.pollCount + 1, this.poll.check.requestId);
            return;
        }
        MainActivity.getStatusView(this.poll.check.activity).setText(this.text.length() > 0 ? Localizer.getText("googleSays", this.text) : Localizer.getText("noOutcome"));
        // The colour follows the same non-empty test as the text: one colour for an outcome and
        // another for the no-outcome message.
        MainActivity.getStatusView(this.poll.check.activity).setTextColor(this.text.length() > 0 ? -7412056 : -6642763);
        if (this.text.length() > 0) {
            MainActivity.showTime(this.poll.check.activity, 40L);
        }
    }
}
