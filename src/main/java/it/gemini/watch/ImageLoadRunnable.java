/*
 * Fetches a reply's image through the API obtained from MainActivity. It then hands the filled
 * Reply to the main handler as a ShowImageTask, which also receives this runnable and its fields.
 */
package it.gemini.watch;

/** Loads the image for a reply, retrying once if the first attempt returns nothing. */
public class ImageLoadRunnable implements Runnable {

    public final MainActivity activity;
    public final WatchAssistant.Reply message;
    public final String text;
    public final boolean withImage;
    public final ChatSession session;
    public final String label;

    public ImageLoadRunnable(MainActivity activity, WatchAssistant.Reply message,
                      String text, boolean withImage, ChatSession session, String label) {
        this.activity = activity;
        this.message = message;
        this.text = text;
        this.withImage = withImage;
        this.session = session;
        this.label = label;
    }

    @Override
    public void run() {
        // A fresh Reply gets only the search flag and photo source from the message, so fetchImage
        // writes into it and not into the message already shown.
        WatchAssistant.Reply attempt = new WatchAssistant.Reply();
        attempt.imageFromSearch = message.imageFromSearch;
        attempt.photoSource = message.photoSource;

        MainActivity.getApi(activity).fetchImage(
            text, attempt,
            withImage ? MainActivity.createResult(activity, message, session) : null);

        // Retries only when nothing came back and the message, compared by identity, is still the
        // current answer, so a reply the user has moved past is not fetched again.
        if (attempt.image == null && attempt.caption.length() == 0
                && MainActivity.getCurrentAnswer(activity) == message) {
            MainActivity.getDebugLog(activity).appendDiag(
                "Immagine \"" + GeminiClient.truncate(text, 40) + "\": riprovo");
            // A new Reply keeps the first attempt's partial values out of the retry.
            attempt = new WatchAssistant.Reply();
            attempt.imageFromSearch = message.imageFromSearch;
            attempt.photoSource = message.photoSource;
            MainActivity.getApi(activity).fetchImage(
                text, attempt,
                withImage ? MainActivity.createResult(activity, message, session) : null);
        }

        // Posted even when both attempts came back empty.
        MainActivity.getMainHandler(activity).post(
            new ShowImageTask(this, attempt));
    }
}
