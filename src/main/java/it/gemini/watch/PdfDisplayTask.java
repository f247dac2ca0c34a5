/*
 * Builds the full-screen viewer for one rendered PDF page and its toolbar. It first resets the
 * page task's button. With no image it shows an error and stops. Otherwise it places a
 * ZoomImageView and a bottom toolbar in a black FrameLayout, registers the container as the footer
 * view, adds it to the overlay frame and schedules a 120000 ms timeout. Each toolbar listener
 * receives this task and reads pageTask, pageIndex and pageCount back from it.
 */
package it.gemini.watch;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PdfDisplayTask implements Runnable {
    public final Bitmap image;
    public final String errorMessage;
    public final PdfPageTask pageTask;
    public final int pageIndex;
    public final int pageCount;

    public PdfDisplayTask(PdfPageTask pageTask, Bitmap image, String errorMessage, int pageIndex, int pageCount) {
        this.pageTask = pageTask;
        this.image = image;
        this.errorMessage = errorMessage;
        this.pageIndex = pageIndex;
        this.pageCount = pageCount;
    }

    @Override
    public void run() {
        // The button may be null here and is then skipped, unlike PhotoDisplayTask, which uses its
        // button without a check.
        View view = this.pageTask.button;
        if (view != null) {
            view.setTag(null);
            this.pageTask.button.setText(this.pageTask.label);
        }
        if (this.image == null) {
            String error = this.errorMessage;
            // A null errorMessage falls back to a localized "PDF not available" text.
            MainActivity.showError(this.pageTask.activity, error == null ? Localizer.pickByLanguage("PDF non disponibile", "PDF not available", "PDF no disponible", "PDF non disponible", "PDF não disponível", "PDF não disponível", "PDF не е наличен", "PDF yok", "PDF nicht verfügbar") : error);
            return;
        }
        MainActivity.hideKeyboard(this.pageTask.activity);
        ZoomImageView pageView = new ZoomImageView(this.pageTask.activity, this.image, new PdfViewListener(this));
        FrameLayout contenitore = new FrameLayout(this.pageTask.activity);
        contenitore.setBackgroundColor(Color.BLACK);
        contenitore.addView(pageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout toolbar = new LinearLayout(this.pageTask.activity);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbar.setGravity(Gravity.CENTER);
        // The previous and next buttons appear only when such a page exists. With pageCount 3,
        // index 0 shows "1 / 3" with only "›", and index 2 shows only "‹". With pageCount 1,
        // neither button appears.
        if (this.pageIndex > 0) {
            View indietro = MainActivity.createButton(this.pageTask.activity, "‹", -870372300, -13745072, 30.0f);
            indietro.setOnClickListener(new PrevPageClickListener(this));
            toolbar.addView(indietro, new LinearLayout.LayoutParams(MainActivity.dpToPx(this.pageTask.activity, 64.0f), MainActivity.dpToPx(this.pageTask.activity, 54.0f)));
        }
        // The counter is 1-based, so pageIndex 0 displays as page 1.
        TextView contatore = MainActivity.createLabel(this.pageTask.activity, (this.pageIndex + 1) + " / " + this.pageCount, 22.0f, -1);
        contatore.setGravity(Gravity.CENTER);
        contatore.setBackgroundColor(-1442840576);
        toolbar.addView(contatore, new LinearLayout.LayoutParams(MainActivity.dpToPx(this.pageTask.activity, 96.0f), MainActivity.dpToPx(this.pageTask.activity, 54.0f)));
        if (this.pageIndex < this.pageCount - 1) {
            View avanti = MainActivity.createButton(this.pageTask.activity, "›", -870372300, -13745072, 30.0f);
            avanti.setOnClickListener(new NextPageClickListener(this));
            toolbar.addView(avanti, new LinearLayout.LayoutParams(MainActivity.dpToPx(this.pageTask.activity, 64.0f), MainActivity.dpToPx(this.pageTask.activity, 54.0f)));
        }
        // The export button is always added, with a 6 dp gap before it. The reply button after it
        // is added only when the page task carries a message.
        View salva = MainActivity.createButton(this.pageTask.activity, "✨", -866435160, -8626986, 26.0f);
        salva.setOnClickListener(new PdfExportClickListener(this));
        LinearLayout.LayoutParams saveParam = new LinearLayout.LayoutParams(MainActivity.dpToPx(this.pageTask.activity, 64.0f), MainActivity.dpToPx(this.pageTask.activity, 54.0f));
        saveParam.leftMargin = MainActivity.dpToPx(this.pageTask.activity, 6.0f);
        toolbar.addView(salva, saveParam);
        if (this.pageTask.message != null) {
            View rispondi = MainActivity.createButton(this.pageTask.activity, "↩", -871199618, -14298266, 26.0f);
            rispondi.setOnClickListener(new PdfReplyClickListener(this));
            LinearLayout.LayoutParams replyParam = new LinearLayout.LayoutParams(MainActivity.dpToPx(this.pageTask.activity, 64.0f), MainActivity.dpToPx(this.pageTask.activity, 54.0f));
            replyParam.leftMargin = MainActivity.dpToPx(this.pageTask.activity, 6.0f);
            toolbar.addView(rispondi, replyParam);
        }
        // The toolbar sizes to its buttons and sits centred, 20 dp above the bottom edge of the
        // black container.
        FrameLayout.LayoutParams toolbarParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        toolbarParam.bottomMargin = MainActivity.dpToPx(this.pageTask.activity, 20.0f);
        contenitore.addView(toolbar, toolbarParam);
        // The same container is both registered as the footer view and added to the overlay frame,
        // so the two refer to one view.
        MainActivity.setFooterView(this.pageTask.activity, contenitore);
        MainActivity.getOverlayFrame(this.pageTask.activity).addView(contenitore, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // PdfViewListener.onOpened restarts this same 120000 ms timeout when the page is opened.
        MainActivity.scheduleTimeout(this.pageTask.activity, 120000);
    }
}
