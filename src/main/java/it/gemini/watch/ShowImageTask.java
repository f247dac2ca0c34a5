/*
 * Applies a fetched image on the main thread. The loader's message gets the image and caption and
 * is re-sent only if it is still the current answer, the scroll view is visible and the message
 * has no image yet. Otherwise the image is dropped and the drop is logged.
 */
package it.gemini.watch;

import android.view.View;

public class ShowImageTask implements Runnable {
        public final ImageLoadRunnable loader;
    public final WatchAssistant.Reply reply;

    public ShowImageTask(ImageLoadRunnable imageLoadRunnable, WatchAssistant.Reply reply) { this.loader = imageLoadRunnable; this.reply = reply; }
        @Override
        public void run() {
            // When the reply carries an image, it is made the current answer before the check
            // below. That check then compares the current answer with loader.message by identity.
            if (reply.image != null) { MainActivity.getPendingLabel(this.loader.activity, this.loader.label); MainActivity.setCurrentAnswer(this.loader.activity, this.reply); }
            if (MainActivity.getCurrentAnswer(this.loader.activity) == this.loader.message && MainActivity.getScroll(this.loader.activity).getVisibility() == View.VISIBLE && this.loader.message.image == null) {
                this.loader.message.image = reply.image;
                this.loader.message.caption = reply.caption;
                MainActivity.onMessageSent(this.loader.activity, this.loader.message);
                return;
            }
            MainActivity.getDebugLog(this.loader.activity).appendDiag("Immagine \"" + GeminiClient.truncate(this.loader.text, 40) + "\" arrivata a risposta chiusa o cambiata: non mostrata");
        }
    }
