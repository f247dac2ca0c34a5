/*
 * Sends a spoken or typed question and posts the outcome to the main handler. On success it posts
 * TranscriptApplyTask with the reply; on any exception it posts ErrorReportTask. A stored match
 * JSON sends the request to transcribeMessage; without one it goes to ask.
 */
package it.gemini.watch;

import org.json.JSONObject;

public class SendQueryTask implements Runnable {
        public final MainActivity activity;
        public final byte[] audio;
        public final int count;
        public final long startedAt;
        public final String text;

        public SendQueryTask(MainActivity activity, byte[] audio, String text, int count, long startedAt) { this.activity = activity; this.audio = audio; this.text = text; this.count = count; this.startedAt = startedAt; }
        @Override
        public void run() {
            try {
                // The logged length subtracts 44 bytes and divides by 32000 per second. For
                // example, 64044 bytes logs 2.0 s and 64044 / 1024 = 62 KB.
                if (audio != null) { MainActivity.getDebugLog(this.activity).appendDiag("Invio: audio " + ((((double) (audio.length - 44)) / 32000.0d)) + " s, " + (audio.length / 1024) + " KB"); }
                JSONObject matchJson = MainActivity.getMatchJson(this.activity);
                // The match JSON is cleared before the request, so it serves one query only, even
                // when the call throws.
                MainActivity.setMatchJson(this.activity, null);
                TranscriptListener transcriptListener = null;
                // A transcript listener is attached only for spoken questions (text null) with no
                // match JSON, voice on and privacy off.
                if (matchJson == null && text == null && MainActivity.getDebugLog(this.activity).getVoiceOn() && !MainActivity.getDebugLog(this.activity).getPrivacy()) { transcriptListener = new TranscriptListener(this); }
                WatchAssistant.Reply answer = matchJson != null ? MainActivity.getApi(this.activity).transcribeMessage(this.audio, this.text, matchJson) : MainActivity.getApi(this.activity).ask(this.audio, this.text, transcriptListener);
                // Elapsed time in seconds with one decimal
                MainActivity.getDebugLog(this.activity).appendDiag("Risposta (" + ConnectionRouter.getLastRoute() + ") " + (System.currentTimeMillis() - this.startedAt) / 100L / 10.0 + " s dopo la fine della domanda: " + GeminiClient.truncate(answer.answer, 50));
                // Typed questions (text not null) are never spoken, whatever the reply asks for.
                boolean speak = answer.speakAnswer && this.text == null && MainActivity.getDebugLog(this.activity).getVoiceOn() && !MainActivity.getDebugLog(this.activity).getPrivacy();
                MainActivity.getMainHandler(this.activity).post(new TranscriptApplyTask(this, answer, speak));
            } catch (Exception e) {
                // If getMessage() returns null, string concatenation logs it as "null".
                MainActivity.getDebugLog(this.activity).appendDiag("ERRORE: " + e.getMessage());
                MainActivity.getMainHandler(this.activity).post(new ErrorReportTask(this, e));
            }
        }
    }
