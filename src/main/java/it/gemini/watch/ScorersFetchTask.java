/*
 * Looks up a match's goal scorers in the background. It builds a request from the match's teams,
 * date, competition and goals, then sends it to the gateway with a 45-second timeout. Only a
 * non-empty array is logged with its elapsed time and handed to ScorersApplyTask on the main
 * handler. Failures are logged, and empty results are dropped without a message.
 */
package it.gemini.watch;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScorersFetchTask implements Runnable {
    public final MainActivity activity;
    public final JSONObject match;
    public final String key;
    public final WatchAssistant.Reply target;
    public final View view;

    public ScorersFetchTask(MainActivity activity, JSONObject match, String key, WatchAssistant.Reply target, View view) {
        this.activity = activity;
        this.match = match;
        this.key = key;
        this.target = target;
        this.view = view;
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();
        JSONArray scorers = null;
        try {
            // Missing goal counts are sent as -1, the default given to optInt.
            JSONObject request = new JSONObject()
                    .put("casa", this.match.optString("casa"))
                    .put("ospite", this.match.optString("ospite"))
                    .put("data", this.match.optString("data"))
                    .put("competizione", this.match.optString("competizione"))
                    .put("gol_casa", this.match.optInt("gol_casa", -1))
                    .put("gol_ospite", this.match.optInt("gol_ospite", -1));
            JSONObject response = GatewayClient.sendChecked("marcatori", request, 45000L);
            scorers = response.optJSONArray("marcatori");
        } catch (Exception e) {
            // The exception message is cut to 60 characters for the diagnostic log; String.valueOf
            // turns a null message into "null".
            MainActivity.getDebugLog(this.activity).appendDiag("Marcatori non trovati: " + GeminiClient.truncate(String.valueOf(e.getMessage()), 60));
        }
        if (scorers != null && scorers.length() != 0) {
            MainActivity.getDebugLog(this.activity).appendDiag("Marcatori da Gateway: " + scorers.length() + " in " + (System.currentTimeMillis() - startTime) + " ms");
            MainActivity.getMainHandler(this.activity).post(new ScorersApplyTask(this, scorers));
        }
    }
}
