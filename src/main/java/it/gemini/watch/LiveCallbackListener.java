/*
 * Receives the callbacks of a Live session and turns each event into a task posted to the main
 * handler. An error becomes LiveFallbackTask, the first voice becomes ShowStopButtonTask, a
 * transcript change becomes UpdateTextTask and a finished turn becomes LiveAnswerTask.
 */
package it.gemini.watch;

/**
 * Forwards Live session events to the main handler. Each task there drops work whose generation no
 * longer matches getListenGeneration.
 */
public class LiveCallbackListener implements ChatSession.LiveListener {
            public final MainActivity activity;
            public final int generation;

            public LiveCallbackListener(MainActivity activity, int generation) { this.activity = activity; this.generation = generation; }
            @Override
            public void onError(String error, boolean retryable) { MainActivity.getMainHandler(this.activity).post(new LiveFallbackTask(this, retryable)); }
            @Override
            public void onFirstVoice() { MainActivity.getMainHandler(this.activity).post(new ShowStopButtonTask(this)); }
            @Override
            public void onTranscriptUpdate(String title, String subtitle) { MainActivity.getMainHandler(this.activity).post(new UpdateTextTask(this, title, subtitle)); }
            @Override
            public void onTurnComplete(String question, String answer) {
                // The question line is logged only when the turn has some text, while the answer
                // line below is logged on every turn, even when it is empty.
                if (question.length() > 0 || answer.length() > 0) {
                    MainActivity.getDebugLog(this.activity).appendDiag("Domanda (Live): " + GeminiClient.truncate(question.length() > 0 ? question : "(non trascritta)", 80));
                }
                MainActivity.getDebugLog(this.activity).appendDiag("Risposta (Live " + MainActivity.getChat(this.activity).getModelName() + "): " + GeminiClient.truncate(answer, 50));
                // The log lines are written before posting, so they appear even when
                // LiveAnswerTask later drops the turn as stale.
                MainActivity.getMainHandler(this.activity).post(new LiveAnswerTask(this, answer, question));
            }
        }
