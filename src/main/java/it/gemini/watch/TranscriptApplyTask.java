package it.gemini.watch;

/** Apply the reply: run watch-side actions and render it. */
public class TranscriptApplyTask implements Runnable {

    public final SendQueryTask task;
    public final WatchAssistant.Reply reply;
    public final boolean finalPass;

    public TranscriptApplyTask(SendQueryTask task, WatchAssistant.Reply reply, boolean finalPass) {
        this.task = task;
        this.reply = reply;
        this.finalPass = finalPass;
    }

    @Override
    public void run() {
        // The reply belongs to an older request and is discarded.
        if (task.count != MainActivity.getCounter(task.activity)) return;
        // run the actions in the reply on the watch and append their outcome
        if (reply.actionsList.length() > 0) {
            String followUp = Actions.executeCommands(task.activity, MainActivity.getDebugLog(task.activity), reply.actionsList);
            // The reply is modified in place. Action output is appended after a space and turns
            // off the next suggestion.
            if (followUp.length() > 0) { reply.answer = reply.answer + " " + followUp; reply.suggestNext = false; }
        }
        MainActivity.renderMessage(task.activity, reply, finalPass);
        // check the Gateway again after 8 s
        MainActivity.getMainHandler(task.activity).postDelayed(new GatewayResetTask(this), 8000L);
    }
}
