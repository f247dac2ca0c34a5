package it.gemini.watch;

/** Transcript partials pushed to the chat as they arrive. */
public class TranscriptListener implements WatchAssistant.PartialListener {

    public final SendQueryTask task;

    public TranscriptListener(SendQueryTask task) {
        this.task = task;
    }

    @Override
    public void onPartialText(String text) {
        // Partials from an older request are dropped once the counter has moved on.
        if (task.requestId != MainActivity.getCounter(task.activity)) return;
        // Streaming display needs both the debug streaming switch and an available Gateway.
        MainActivity.getClient(task.activity).showPartial(text,
                MainActivity.getDebugLog(task.activity).isStreamingEnabled() && GatewayClient.isAvailable());
    }
}
