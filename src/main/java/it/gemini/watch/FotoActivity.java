/*
 * Shows one notification photo full screen on a black background. onCreate builds a frame holding
 * a centred status text and a SideHandleView whose callback closes the activity, keeps the screen
 * on, then calls loadPhoto with the "id" extra that newIntent stores. loadPhoto fetches the photo
 * from the Gateway on a background thread, decodes the Base64 image into a Bitmap and posts the
 * outcome back to the UI thread. On failure the status text shows a localized message plus any
 * error detail. On success the frame's views are replaced by a ZoomImageView whose dismissal
 * finishes the activity.
 */
package it.gemini.watch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Mostra a tutto schermo la foto di una notifica, scaricata dal Gateway
 * con il suo id.
 */
public class FotoActivity extends Activity {

    /** Intent per aprire il viewer sulla foto con questo id. */
    public static Intent newIntent(Context context, String id) {
        // The "id" key must match the one onCreate reads with getStringExtra; a missing extra
        // reaches loadPhoto as null.
        return new Intent(context, FotoActivity.class).putExtra("id", id);
    }

    /**
     * Public so the UI-thread callback inside loadPhoto can clear the frame and swap in the zoom
     * view.
     */
    public FrameLayout root;
    /**
     * Stays visible until loadPhoto succeeds, and is reused for the error message on failure.
     */
    public TextView statusText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        int w = getResources().getDisplayMetrics().widthPixels;
        statusText = new TextView(this);
        statusText.setTextColor(0xFFFFFFFF);
        statusText.setGravity(Gravity.CENTER);
        // Sizes scale with screen width: on a 454 px wide screen the text is about 25 px and each
        // side padding is 56 px (454 / 8).
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, w * 0.055f);
        statusText.setPadding(w / 8, 0, w / 8, 0);
        statusText.setText(Localizer.pickByLanguage("Scarico la foto\u2026",
                "Getting the photo\u2026", "Descargando la foto\u2026",
                "R\u00e9cup\u00e9ration de la photo\u2026",
                "A obter a foto\u2026", "Pegando a foto\u2026",
                "\u0412\u0437\u0435\u043c\u0430\u043c \u0441\u043d\u0438\u043c\u043a\u0430\u0442\u0430\u2026",
                "Foto\u011fraf al\u0131n\u0131yor\u2026", "Hole das Foto\u2026"));
        // Filling the whole frame with centred gravity keeps the message in the middle of the
        // screen whatever its length.
        root.addView(statusText, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Added after the status text, so it sits on top of it; its Runnable closes the viewer
        // while the photo is still loading or after a failure.
        root.addView(new SideHandleView(this, new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // Keeps the display awake while the photo is loading and being viewed.
        getWindow().addFlags(
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The id may be null here; loadPhoto turns that into an error rather than sending a
        // request.
        loadPhoto(getIntent().getStringExtra("id"));
    }

    /**
     * Screen size and Prefs are read on the calling thread, then the request, decoding and logging
     * run on a thread named "foto-notifica", and only the view changes go back through
     * runOnUiThread.
     */
    public final void loadPhoto(final String id) {
        final Prefs prefs = new Prefs(this);
        final int sw = getResources().getDisplayMetrics().widthPixels;
        final int sh = getResources().getDisplayMetrics().heightPixels;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bmp = null;
                String err = null;
                try {
                    // The message "id" becomes the detail line shown under the failure text.
                    if (id == null || id.length() == 0) {
                        throw new Exception("id");
                    }
                    // Called with the same Prefs before each request, so the Gateway host comes
                    // from current settings.
                    GatewayClient.setHost(prefs);
                    // Chiede la foto al doppio della risoluzione dello schermo.
                    JSONObject resp = GatewayClient.sendChecked("foto",
                            new JSONObject().put("id", id)
                                    .put("w", sw * 2).put("h", sh * 2)
                                    .put("fmt", "jpg"), 30000L);
                    // A reply without ok=true fails with the Gateway's "errore" text, or a
                    // localized fallback when that field is absent.
                    if (!resp.optBoolean("ok")) {
                        throw new Exception(resp.optString("errore",
                                Localizer.pickByLanguage("foto non disponibile",
                                        "photo not available",
                                        "foto no disponible",
                                        "photo non disponible",
                                        "foto n\u00e3o dispon\u00edvel",
                                        "foto n\u00e3o dispon\u00edvel",
                                        "\u0441\u043d\u0438\u043c\u043a\u0430\u0442\u0430 \u043d\u0435 \u0435 \u043d\u0430\u043b\u0438\u0447\u043d\u0430",
                                        "foto\u011fraf yok",
                                        "Foto nicht verf\u00fcgbar")));
                    }
                    // A reply without "foto" yields an empty string, so decodeByteArray gets no
                    // bytes, returns null and triggers the "not readable" error below; malformed
                    // Base64 throws and is caught the same way.
                    byte[] img = Base64.decode(resp.optString("foto"),
                            Base64.DEFAULT);
                    bmp = BitmapFactory.decodeByteArray(img, 0, img.length);
                    if (bmp == null) {
                        throw new Exception(Localizer.pickByLanguage(
                                "foto non leggibile", "photo can't be read",
                                "foto ilegible", "photo illisible",
                                "foto ileg\u00edvel", "foto ileg\u00edvel",
                                "\u0441\u043d\u0438\u043c\u043a\u0430\u0442\u0430 \u043d\u0435 \u043c\u043e\u0436\u0435 \u0434\u0430 \u0441\u0435 \u043f\u0440\u043e\u0447\u0435\u0442\u0435",
                                "foto\u011fraf okunam\u0131yor",
                                "Foto nicht lesbar"));
                    }
                    // Logs the size the Gateway reports and the payload size in whole KB, e.g.
                    // 150000 bytes gives 146 KB.
                    prefs.appendDiag("Foto della notifica: "
                            + resp.optInt("w") + "x" + resp.optInt("h")
                            + ", " + img.length / 1024 + " KB dal Gateway");
                } catch (Exception e) {
                    // getMessage can be null; the UI code then shows the generic text with no
                    // detail line.
                    err = e.getMessage();
                    prefs.appendDiag("Foto della notifica: ERRORE " + err);
                } finally {
                    // Runs after both success and failure; when getSpento is true the Bluetooth
                    // link is dropped, and any error from doing so is ignored so the result still
                    // reaches the UI.
                    if (prefs.getSpento()) {
                        try {
                            BluetoothGateway.disconnect();
                        } catch (Throwable ignored) {
                        }
                    }
                }
                // Copied into final locals so the UI Runnable can read them.
                final Bitmap foto = bmp;
                final String msg = err;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The side handle may already have closed the activity while the download
                        // ran; the result is then discarded.
                        if (isFinishing()) {
                            return;
                        }
                        // Failure: the localized text plus the error detail after a blank line
                        // when there is one.
                        if (foto == null) {
                            statusText.setText(Localizer.pickByLanguage(
                                    "Foto non disponibile",
                                    "Photo not available",
                                    "Foto no disponible",
                                    "Photo non disponible",
                                    "Foto n\u00e3o dispon\u00edvel",
                                    "Foto n\u00e3o dispon\u00edvel",
                                    "\u0421\u043d\u0438\u043c\u043a\u0430\u0442\u0430 \u043d\u0435 \u0435 \u043d\u0430\u043b\u0438\u0447\u043d\u0430",
                                    "Foto\u011fraf yok",
                                    "Foto nicht verf\u00fcgbar")
                                    + (msg != null && msg.length() > 0
                                            ? "\n\n" + msg : ""));
                            return;
                        }
                        // Removes the status text and the side handle. From here, closing goes
                        // through onDismissed, and taps do nothing.
                        root.removeAllViews();
                        // The zoom view takes over the whole frame; its dismiss callback is now
                        // the way the viewer closes.
                        root.addView(new ZoomImageView(FotoActivity.this,
                                foto, new ZoomImageView.ZoomImageListener() {
                            @Override
                            public void onDismissed() {
                                finish();
                            }

                            // Nothing needs to happen when the zoom view opens.
                            @Override
                            public void onOpened() {
                            }
                        }), new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT));
                    }
                });
            }
        }, "foto-notifica").start();
    }
}
