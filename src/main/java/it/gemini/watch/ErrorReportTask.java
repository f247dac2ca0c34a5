/*
 * UI-thread report of a failed query. It does nothing if a newer query has started; otherwise it
 * resets the status indicator, clears images and shows the error text.
 */
package it.gemini.watch;

/** UI part: show the error in the chat. */
public class ErrorReportTask implements Runnable {

    public final SendQueryTask task;
    public final Exception error;

    public ErrorReportTask(SendQueryTask task, Exception error) {
        this.task = task;
        this.error = error;
    }

    @Override
    public void run() {
        // A count mismatch means this query has been superseded, so its error is ignored.
        if (task.count != MainActivity.getCounter(task.activity)) return;
        MainActivity.getStatusIndicator(task.activity).setState(0, "");
        MainActivity.clearImages(task.activity);
        // String.valueOf turns a null message into the text "null" before toErrorMessage sees it.
        MainActivity.showError(task.activity, MainActivity.toErrorMessage(String.valueOf(error.getMessage())));
    }
}
