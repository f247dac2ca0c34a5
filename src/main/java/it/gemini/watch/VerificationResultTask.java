/*
 * Handles a verification result on the main thread. It first clears the status view, cancels any
 * Animator kept in the pending view's tag and removes that view from the answer layout. It
 * continues only if the same reply is still current and the scroll view is visible. A null
 * response logs the error. A real response can replace the place card and then adds either a
 * correction line or a verified line.
 */
package it.gemini.watch;

import android.animation.Animator;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class VerificationResultTask implements Runnable {
    public final VerificationRequestTask requestTask;
    public final JSONObject response;
    public final String error;

    public VerificationResultTask(VerificationRequestTask requestTask, JSONObject response, String error) {
        this.requestTask = requestTask;
        this.response = response;
        this.error = error;
    }

    @Override
    public void run() {
        TextView view;
        // These cleanup steps run before the staleness check, so the pending view is removed even
        // when the result is no longer wanted.
        MainActivity.setStatusView(this.requestTask.activity, null);
        if (this.requestTask.view.getTag() instanceof Animator) {
            ((Animator) this.requestTask.view.getTag()).cancel();
        }
        if (this.requestTask.view.getParent() == MainActivity.getAnswerLayout(this.requestTask.activity)) {
            MainActivity.getAnswerLayout(this.requestTask.activity).removeView(this.requestTask.view);
        }
        if (MainActivity.getCurrentAnswer(this.requestTask.activity) != this.requestTask.target || MainActivity.getScroll(this.requestTask.activity).getVisibility() != View.VISIBLE) {
            return;
        }
        MainActivity.setLastAnswerTime(this.requestTask.activity, System.currentTimeMillis());
        if (this.response == null) {
            MainActivity.getDebugLog(this.requestTask.activity).appendDiag("Verifica non riuscita: " + GeminiClient.truncate(this.error, 60));
            // Without a response the place card stays as it was, and the loading view is bound
            // again from it when that card is valid JSON.
            if (this.requestTask.target.placeCard != null && MainActivity.isValidJson(this.requestTask.target.placeCard) && MainActivity.getLoadingView(this.requestTask.activity) != null) {
                MainActivity.bindMessageView(this.requestTask.activity, this.requestTask.target, MainActivity.getLoadingView(this.requestTask.activity));
            }
            return;
        }
        // A missing corretta field counts as correct, so a response without a verdict shows the
        // verified line.
        boolean correct = this.response.optBoolean("corretta", true);
        String correction = this.response.optString("correzione").trim();
        // Only a non-null value returned by validMatchResult for the risultato object changes the
        // reply's place card.
        JSONObject cardCorrection = WatchAssistant.validMatchResult(this.response.optJSONObject("risultato"));
        StringBuilder append = new StringBuilder().append("Verifica in ");
        long currentTimeMillis = System.currentTimeMillis() - this.requestTask.startTime;
        MainActivity.getDebugLog(this.requestTask.activity).appendDiag(append.append(currentTimeMillis).append(" ms: ").append(correct ? "corretta" : "SBAGLIATA → " + GeminiClient.truncate(correction, 80)).toString());
        if (cardCorrection != null) {
            this.requestTask.target.placeCard = cardCorrection;
            // If the loading view is still inside the answer layout, the corrected scorers are
            // bound into it directly, using an empty array when the result lists none. Otherwise
            // onMessageReady handles the updated reply.
            if (MainActivity.getLoadingView(this.requestTask.activity) != null && MainActivity.getLoadingView(this.requestTask.activity).getParent() == MainActivity.getAnswerLayout(this.requestTask.activity)) {
                JSONArray scorers = cardCorrection.optJSONArray("marcatori");
                MainActivity.bindChoices(this.requestTask.activity, this.requestTask.target, MainActivity.getLoadingView(this.requestTask.activity), scorers == null ? new JSONArray() : scorers);
            } else {
                MainActivity.onMessageReady(this.requestTask.activity, this.requestTask.target);
            }
        }
        // A wrong verdict with an empty correction falls through to the verified line.
        if (!correct && correction.length() != 0) {
            view = MainActivity.createTextView(this.requestTask.activity, "✏️ " + Localizer.pickByLanguage("Correzione: ", "Correction: ", "Corrección: ", "Correction : ", "Correção: ", "Correção: ", "Поправка: ", "Düzeltme: ", "Korrektur: ") + correction, -10929);
            MainActivity.showTime(this.requestTask.activity, 80L);
            // The notice is raised only when no audio is pending, nothing is listening or
            // downloading, and the diagnostic detail flag is off.
            if ((MainActivity.getAudioPlayer(this.requestTask.activity) == null || !MainActivity.getAudioPlayer(this.requestTask.activity).hasPendingAudio()) && !MainActivity.isListening(this.requestTask.activity) && !MainActivity.isDownloading(this.requestTask.activity) && !MainActivity.getDebugLog(this.requestTask.activity).getDiagDetail()) {
                MainActivity.showNotice(this.requestTask.activity, correction, true);
            }
        } else {
            view = MainActivity.createTextView(this.requestTask.activity, Localizer.pickByLanguage("✓ Risposta verificata con Google", "✓ Answer checked with Google", "✓ Respuesta verificada con Google", "✓ Réponse vérifiée avec Google", "✓ Resposta verificada com o Google", "✓ Resposta verificada com o Google", "✓ Отговорът е проверен с Google", "✓ Yanıt Google ile doğrulandı", "✓ Antwort mit Google geprüft"), -8271467);
        }
        // The new line is inserted at the activity's row count rather than appended at the end.
        MainActivity.getAnswerLayout(this.requestTask.activity).addView(view, MainActivity.getRowCount(this.requestTask.activity), MainActivity.createLayoutParams(this.requestTask.activity));
    }
}
