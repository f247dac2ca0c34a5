/*
 * Applies one poll result on the main thread. Null schedules the next attempt; otherwise the
 * slot's button is colored, the outcome is saved under lastQuick for later renders, and success is
 * confirmed.
 */
package it.gemini.watch;

public class AssistResultRunnable implements Runnable {
    public final AssistPoller poller; public final Boolean result;
    public AssistResultRunnable(AssistPoller p, Boolean r) { this.poller = p; this.result = r; }
    @Override public void run() {
        if (poller.parent.owner.destroyed) return;
        if (result == null) { poller.parent.owner.scheduleAssist(poller.parent.assistId, poller.parent.attempt + 1, poller.parent.slot, poller.parent.name); return; }
        poller.parent.owner.highlightQuickButton(poller.parent.slot, result ? 0xFF34A853 : 0xFFD9822B);
        // Stored as name|ok or name|no, which render matches by prefix and suffix to restore the
        // color.
        poller.parent.owner.getSharedPreferences("gemini", 0).edit().putString("lastQuick", poller.parent.name + "|" + (result ? "ok" : "no")).apply();
        if (result) poller.parent.owner.showSentConfirmation();
    }
}
