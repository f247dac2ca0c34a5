/*
 * Delayed main-thread task that carries one poll attempt's state; when it fires and the screen
 * still exists, it starts a background AssistPoller that reads these fields.
 */
package it.gemini.watch;

public class QuickCommandRunnable implements Runnable {
    public final int assistId; public final RapidiActivity owner; public final int attempt; public final int slot; public final String name;
    public QuickCommandRunnable(RapidiActivity activity, int assistId, int attempt, int slot, String name) {
        this.owner = activity; this.assistId = assistId; this.attempt = attempt; this.slot = slot; this.name = name;
    }
    @Override public void run() { if (owner.destroyed) return; new Thread(new AssistPoller(this)).start(); }
}
