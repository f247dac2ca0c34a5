/*
 * Recorder callbacks for the voice confirmation of a pending send. Finished audio goes to
 * VoiceAudioReadyTask, and an error is logged and handed to VoiceStopTask, both through the main
 * handler; level updates are ignored. The generation, button, data and text it carries let later
 * tasks check that the answer is unchanged.
 */
package it.gemini.watch;

import android.widget.Button;

import org.json.JSONObject;

public class VoiceConfirmListener implements VoiceRecorder.RecordListener {
            public final MainActivity activity;
            public final Button button;
            public final JSONObject data;
            public final int generation;
            public final String text;

        public VoiceConfirmListener(MainActivity activity, int generation, Button button, JSONObject data, String text) { this.activity = activity; this.generation = generation; this.button = button; this.data = data; this.text = text; }
        @Override
        public void onError(String reason) { MainActivity.getDebugLog(this.activity).appendDiag("Conferma a voce: microfono non disponibile (" + reason + ")"); MainActivity.getMainHandler(this.activity).post(new VoiceStopTask(this)); }
        @Override
        public void onFinished(byte[] audio, boolean complete) { MainActivity.getMainHandler(this.activity).post(new VoiceAudioReadyTask(this, audio)); }
        @Override
        public void onLevel(float level, boolean voiced, long elapsedMs, long silenceMs, boolean limited) {}

    }
