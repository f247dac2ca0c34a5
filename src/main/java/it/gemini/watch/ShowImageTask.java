package it.gemini.watch;

/**
 * Attaches a loaded image to the answer it was requested for, if that answer is still on screen.
 */
public class ShowImageTask implements Runnable {
        public final ImageLoadRunnable loader;
    public final Reply reply;

    public ShowImageTask(ImageLoadRunnable imageLoadRunnable, Reply reply) { this.loader = imageLoadRunnable; this.reply = reply; }
        @Override
        public void run() {
            if (reply.image != null) { MainActivity.getPendingLabel(this.loader.activity, this.loader.label); MainActivity.setCurrentAnswer(this.loader.activity, this.reply); }
            // Skips answers that were replaced or hidden, or that already have an image. Those
            // cases are only logged.
            if (MainActivity.getCurrentAnswer(this.loader.activity) == this.loader.reply && MainActivity.getScroll(this.loader.activity).getVisibility() == 0 && this.loader.reply.image == null) {
                this.loader.reply.image = reply.image;
                this.loader.reply.caption = reply.caption;
                MainActivity.onMessageSent(this.loader.activity, this.loader.reply);
                return;
            }
            MainActivity.getDebugLog(this.loader.activity).log("Immagine \"" + GeminiClient.truncate(this.loader.name, 40) + "\" arrivata a risposta chiusa o cambiata: non mostrata");
        }
    }
