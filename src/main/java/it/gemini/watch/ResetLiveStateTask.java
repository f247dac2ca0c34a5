/*
 * Posted by LiveAnswerTask 4 s after each Live answer; it only calls
 * GatewayClient.runDiagnostics(false).
 */
package it.gemini.watch;

public class ResetLiveStateTask implements Runnable {
        public final LiveAnswerTask task;
        public ResetLiveStateTask(LiveAnswerTask liveAnswerTask) { this.task = liveAnswerTask; }
        @Override
        public void run() { GatewayClient.runDiagnostics(false); }
    }
