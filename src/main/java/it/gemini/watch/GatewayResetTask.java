/*
 * Runnable that TranscriptApplyTask posts to the main handler eight seconds after a reply. When it
 * runs, it reruns the Gateway diagnostics with false.
 */
package it.gemini.watch;

/** Delayed Gateway check after a reply. */
public class GatewayResetTask implements Runnable {

    public final TranscriptApplyTask task;

    public GatewayResetTask(TranscriptApplyTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        GatewayClient.runDiagnostics(false);
    }
}
