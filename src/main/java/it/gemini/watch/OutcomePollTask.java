/*
 * Background step of outcome polling. It sends the assistant id to the esito_assistente gateway
 * command with a 7-second timeout and treats the answer as ready only when both ok and pronto are
 * true. The text and a done flag then go to OutcomePostTask on the main handler.
 */
package it.gemini.watch;

import org.json.JSONObject;

public class OutcomePollTask implements Runnable {
    public final OutcomeCheckTask check;

    public OutcomePollTask(OutcomeCheckTask check) {
        this.check = check;
    }

    @Override
    public void run() {
        String outcome = "";
        boolean ready = true;
        try {
            JSONObject request = new JSONObject().put("id", this.check.assistantId);
            JSONObject response = GatewayClient.send("esito_assistente", request, 7000L);
            if (response != null && response.optBoolean("ok") && response.optBoolean("pronto")) {
                outcome = response.optString("testo", "");
            } else {
                ready = false;
            }
        } catch (Exception e) {
            // Any exception counts as not ready, so errors are retried like pending outcomes until
            // the attempt cap.
            ready = false;
        }
        // Stop polling once the outcome is ready or after 12 attempts.
        boolean done = ready || this.check.pollCount >= 12;
        String result = outcome;
        MainActivity.getMainHandler(this.check.activity).post(new OutcomePostTask(this, done, result));
    }
}
