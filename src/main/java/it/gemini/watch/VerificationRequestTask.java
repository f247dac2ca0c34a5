/*
 * Checks an answer through the gateway in the background, in one of two ways. With facts, it uses
 * the confronta command against those facts. Without facts, it uses the verifica command against
 * the original question. The possibly null response and the error message both go to
 * VerificationResultTask on the main handler, which decides what to show.
 */
package it.gemini.watch;

import android.widget.TextView;

import org.json.JSONObject;

public class VerificationRequestTask implements Runnable {
    public final MainActivity activity;
    public final String facts;
    public final String answer;
    public final String question;
    public final WatchAssistant.Reply target;
    public final TextView view;
    public final long startTime;

    public VerificationRequestTask(MainActivity activity, String facts, String answer, String question, WatchAssistant.Reply target, TextView view, long startTime) {
        this.activity = activity;
        this.facts = facts;
        this.answer = answer;
        this.question = question;
        this.target = target;
        this.view = view;
        this.startTime = startTime;
    }

    @Override
    public void run() {
        String error = "";
        JSONObject verification = null;
        try {
            // Only an empty facts string selects the question path.
            if (facts.length() > 0) {
                // Compare the answer with the given facts; otherwise verify it against the question.
                JSONObject request = new JSONObject()
                        .put("fatti", facts)
                        .put("risposta", answer)
                        .put("lingua", Localizer.getLanguageCode());
                // Comparing with facts gets a 30-second timeout, half the 60 seconds allowed for
                // checking against the question.
                verification = GatewayClient.sendChecked("confronta", request, 30000L);
            } else {
                JSONObject request = new JSONObject()
                        .put("domanda", question)
                        .put("risposta", answer)
                        .put("lingua", Localizer.getLanguageCode());
                // The reply's place card is added as scheda only when it is non-null.
                if (this.target.placeCard != null) {
                    request.put("scheda", this.target.placeCard);
                }
                verification = GatewayClient.sendChecked("verifica", request, 60000L);
            }
        } catch (Exception e) {
            // On failure verification stays null, which the result task treats as a failed check;
            // String.valueOf turns a null message into "null".
            error = String.valueOf(e.getMessage());
        }
        MainActivity.getMainHandler(this.activity).post(new VerificationResultTask(this, verification, error));
    }
}
