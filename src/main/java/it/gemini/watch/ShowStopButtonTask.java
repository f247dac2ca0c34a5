/*
 * On the first Live voice, renders a placeholder reply (question "…", empty answer) filled from
 * the activity's pending state. It then adds a red Stop button wired to StopClickListener. If the
 * listen generation has changed, it does nothing.
 */
package it.gemini.watch;

import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.Button;

public class ShowStopButtonTask implements Runnable {
            public final LiveCallbackListener listener;

            public ShowStopButtonTask(LiveCallbackListener liveCallbackListener) { this.listener = liveCallbackListener; }
            @Override
            public void run() {
                if (listener.generation != MainActivity.getListenGeneration(listener.activity)) { return; }
                // Clearing the buffered bytes leaves a later LiveFallbackTask with nothing to
                // resend once Live has started speaking.
                MainActivity.setImageBytes(listener.activity, null);
                WatchAssistant.Reply reply = new WatchAssistant.Reply();
                reply.speakAnswer = false;
                reply.question = "…";
                reply.answer = "";
                reply.forecastJson = MainActivity.getPendingResponse(listener.activity);
                reply.imageQuery = MainActivity.getLastSpokenText(listener.activity);
                // The formula list is copied under its own lock, so the reply holds a snapshot of
                // it.
                synchronized (MainActivity.getFormulaList(listener.activity)) { reply.formulas.addAll(MainActivity.getFormulaList(listener.activity)); }
                reply.imageFromSearch = MainActivity.isPaused(listener.activity);
                reply.photoSource = MainActivity.getPrompt(listener.activity);
                reply.placeCard = MainActivity.getLastResult(listener.activity);
                MainActivity.renderMessage(listener.activity, reply, false);
                MainActivity.resetLayout(listener.activity);
                Button createButton = MainActivity.createButton(listener.activity, "■  Stop", Color.parseColor("#D93025"), Color.parseColor("#A8231B"), 24.0f);
                createButton.setTypeface(Typeface.DEFAULT_BOLD);
                createButton.setOnClickListener(new StopClickListener(this));
                // The button is stored on the activity, so other code can reach it as the reply
                // button.
                MainActivity.setReplyButton(listener.activity, createButton);
                // Navigating set to true makes UpdateTextTask keep following the bottom as the
                // transcript grows. In the insert below, 3 children put the button at index 2, and
                // 0 children are kept at index 0 by Math.max.
                MainActivity.setNavigating(listener.activity, true);
                // Insert before the last child of the answer layout
                MainActivity.getAnswerLayout(listener.activity).addView(createButton, Math.max(0, MainActivity.getAnswerLayout(listener.activity).getChildCount() - 1), MainActivity.createLayoutParams(listener.activity, 24));
            }
        }
