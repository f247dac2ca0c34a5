/*
 * Runs on the main thread after FullPhotoLoadTask posts it. It resets the button to its
 * placeholder, then either shows an error or opens the bitmap in a ZoomImageView. When
 * MainActivity holds last watch data, the view is wrapped with a reply button, and the result
 * becomes the footer view added to the overlay frame under a 120000 ms timeout.
 */
package it.gemini.watch;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import org.json.JSONObject;

public class PhotoDisplayTask implements Runnable {
    public final Bitmap image;
    public final String errorMessage;
    public final FullPhotoLoadTask loadTask;

    public PhotoDisplayTask(FullPhotoLoadTask loadTask, Bitmap image, String errorMessage) {
        this.loadTask = loadTask;
        this.image = image;
        this.errorMessage = errorMessage;
    }

    @Override
    public void run() {
        // The button is used without a null check, so FullPhotoLoadTask must be built with a real
        // button.
        this.loadTask.button.setTag(null);
        this.loadTask.button.setText(this.loadTask.placeholder);
        if (this.image == null) {
            String error = this.errorMessage;
            // A null errorMessage, for example from an exception without a message, falls back to
            // a localized "Photo not available".
            MainActivity.showError(this.loadTask.activity, error == null ? Localizer.pickByLanguage("Foto non disponibile", "Photo not available", "Foto no disponible", "Photo non disponible", "Foto não disponível", "Foto não disponível", "Снимката не е налична", "Fotoğraf yok", "Foto nicht verfügbar") : error);
            return;
        }
        ZoomImageView view = new ZoomImageView(this.loadTask.activity, this.image, new PhotoViewListener(this));
        MainActivity.setKeyboard(this.loadTask.activity, view);
        // Message and input are read now, when the photo is shown, and frozen into the
        // ReplyClickListener below.
        JSONObject messaggio = MainActivity.getLastWatchData(this.loadTask.activity);
        String input = MainActivity.getLastInput(this.loadTask.activity);
        if (messaggio != null) {
            FrameLayout contenitore = new FrameLayout(this.loadTask.activity);
            contenitore.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            View rispondi = MainActivity.createButton(this.loadTask.activity, "↩  " + Localizer.pickByLanguage("Rispondi", "Reply", "Responder", "Répondre", "Responder", "Responder", "Отговори", "Yanıtla", "Antworten"), -871199618, -14298266, 22.0f);
            rispondi.setOnClickListener(new ReplyClickListener(this, messaggio, input));
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(MainActivity.dpToPx(this.loadTask.activity, 190.0f), MainActivity.dpToPx(this.loadTask.activity, 54.0f), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            param.bottomMargin = MainActivity.dpToPx(this.loadTask.activity, 22.0f);
            contenitore.addView(rispondi, param);
            MainActivity.setFooterView(this.loadTask.activity, contenitore);
        } else {
            MainActivity.setFooterView(this.loadTask.activity, view);
        }
        // Adds whatever the footer view now is: the container with the reply button, or the bare
        // zoom view.
        MainActivity.getOverlayFrame(this.loadTask.activity).addView(MainActivity.getFooterView(this.loadTask.activity), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        MainActivity.scheduleTimeout(this.loadTask.activity, 120000);
    }
}
