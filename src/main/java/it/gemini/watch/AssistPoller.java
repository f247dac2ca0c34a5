/*
 * Polls the gateway once, off the main thread, for a quick command's assistant outcome and posts a
 * tri-state result back to the main handler.
 */
package it.gemini.watch;

import org.json.JSONObject;

public class AssistPoller implements Runnable {
    public final QuickCommandRunnable parent;
    public AssistPoller(QuickCommandRunnable p) { this.parent = p; }
    @Override public void run() {
        Boolean result = null;
        // Ready with text means success and ready without text means failure; errors or a
        // not-ready reply leave null, which means poll again.
        try { JSONObject response = GatewayClient.send("esito_assistente", new JSONObject().put("id", parent.assistId), 7000); if (response != null && response.optBoolean("ok") && response.optBoolean("pronto")) result = response.optString("testo").length() > 0; } catch (Exception e) {}
        if (result == null && parent.attempt >= RapidiActivity.ASSIST_POLLS) result = Boolean.FALSE;
        parent.owner.mainHandler.post(new AssistResultRunnable(this, result));
    }
}
