/*
 * Main-thread step after ScorersFetchTask succeeds. It stores the scorers array in the activity's
 * image cache under the fetch key, then binds it as choices to the fetch task's reply and view.
 */
package it.gemini.watch;

import org.json.JSONArray;

public class ScorersApplyTask implements Runnable {
    public final ScorersFetchTask fetchTask;
    public final JSONArray scorers;

    public ScorersApplyTask(ScorersFetchTask fetchTask, JSONArray scorers) {
        this.fetchTask = fetchTask;
        this.scorers = scorers;
    }

    @Override
    public void run() {
        MainActivity.getImageCache(this.fetchTask.activity).put(this.fetchTask.key, this.scorers);
        MainActivity.bindChoices(this.fetchTask.activity, this.fetchTask.target, this.fetchTask.view, this.scorers);
    }
}
