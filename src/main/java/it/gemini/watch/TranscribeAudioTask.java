/*
 * Runs on the thread that VoiceAudioReadyTask starts. It passes the recorded audio to confirmSend
 * and posts the returned command to VoiceConfirmResultTask. Any exception is logged and becomes an
 * empty command, which gets the not-understood hint.
 */
package it.gemini.watch;

public class TranscribeAudioTask implements Runnable {
            public final VoiceAudioReadyTask task;
            public TranscribeAudioTask(VoiceAudioReadyTask voiceAudioReadyTask) { this.task = voiceAudioReadyTask; }
            @Override
            public void run() { String command; try { command = MainActivity.getApi(task.listener.activity).confirmSend(task.audio); } catch (Exception e) { MainActivity.getDebugLog(task.listener.activity).appendDiag("Conferma a voce non riuscita: " + GeminiClient.truncate(String.valueOf(e.getMessage()), 60)); command = ""; } MainActivity.getMainHandler(task.listener.activity).post(new VoiceConfirmResultTask(this, command)); }
        }
