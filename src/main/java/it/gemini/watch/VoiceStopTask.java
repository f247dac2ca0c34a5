/*
 * Posted after a recorder error; on the main thread it only calls setVoiceActive(false), with no
 * generation check.
 */
package it.gemini.watch;

public class VoiceStopTask implements Runnable {
            public final VoiceConfirmListener listener;

            public VoiceStopTask(VoiceConfirmListener voiceConfirmListener) { this.listener = voiceConfirmListener; }
            @Override
            public void run() { MainActivity.setVoiceActive(listener.activity, false); }
        }
