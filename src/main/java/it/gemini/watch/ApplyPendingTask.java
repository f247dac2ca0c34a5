/*
 * Deferred binding step stored by RetryPollTask: it calls bindChoice only if the answer generation
 * is unchanged, the scroll view is still visible and the button has no tag.
 */
package it.gemini.watch;

import android.view.View;

public class ApplyPendingTask implements Runnable {
        public final RetryPollTask task;
        public ApplyPendingTask(RetryPollTask retryPollTask) { this.task = retryPollTask; }
        @Override
        public void run() { if (task.generation != MainActivity.getAnswerGeneration(task.activity) || MainActivity.getScroll(task.activity).getVisibility() != View.VISIBLE || task.button.getTag() != null) { return; } MainActivity.bindChoice(task.activity, task.button, task.data, task.text, task.generation); }
    }
