/*
 * Receives partial answer text for a query and, unless that query is stale, prefetches it through
 * the activity's client. The flag passed along is true only when phone voice is on and the Gateway
 * is available.
 */
package it.gemini.watch;

/** Transcript partials pushed to the chat as they arrive. */
public class TranscriptListener implements WatchAssistant.PartialAnswerListener {

    public final SendQueryTask task;

    public TranscriptListener(SendQueryTask task) {
        this.task = task;
    }

    @Override
    public void onPartial(String text) {
        if (task.count != MainActivity.getCounter(task.activity)) return;
        MainActivity.getClient(task.activity).prefetch(text,
                MainActivity.getDebugLog(task.activity).getPhoneVoice() && GatewayClient.isAvailable());
    }
}
