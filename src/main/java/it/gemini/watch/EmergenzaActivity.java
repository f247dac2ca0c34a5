/*
 * Runs an emergency alert screen that appears over the lock screen and sends the alert to the
 * phone through GatewayClient only when a five-second countdown is left to expire. onCreate builds
 * the layout in code and starts the countdown. tickRunnable then steps it once per second on the
 * main-thread handler and calls sendAlert at zero. sendAlert and cancelSentAlert do their network
 * calls on background threads and post the results back to the handler. The flags countingDown and
 * alertSent decide what handleCancel does: during the countdown it closes quietly, after a
 * confirmed send it asks the phone to cancel, and otherwise it just closes.
 */
package it.gemini.watch;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * "Avviso di emergenza": si mostra anche con l'orologio bloccato. Avvia
 * subito un conto alla rovescia di 5 secondi, con una vibrazione a ogni
 * secondo, durante il quale si puo' annullare senza conseguenze. Solo se
 * si lascia finire il conto alla rovescia viene davvero contattato il
 * telefono tramite il Gateway; anche dopo l'invio l'avviso si puo'
 * annullare con il pulsante "Annulla l'avviso".
 */
public class EmergenzaActivity extends Activity {
    /**
     * Wait used when starting the alert, longer than the 15_000 ms that cancelSentAlert passes
     * inline.
     */
    private static final long SEND_TIMEOUT_MS = 20_000L;
    private static final int START_COUNTDOWN_SECONDS = 5;
    /**
     * Length of the single pulse at activation; the later ticks use a shorter 250 ms pulse.
     */
    private static final long VIBRATE_TIMEOUT = 400L;
    private static final long TICK_MS = 1_000;

    public Prefs log;
    /**
     * The screen's shorter side divided by 466 px; toPixels and every text size multiply by it.
     */
    public float scale;
    public TextView countdownView;
    public TextView statusView;
    public Button primaryButton;
    public Button closeButton;
    // True quando il telefono ha confermato l'invio dell'avviso, finche'
    // non viene annullato.
    public boolean alertSent;
    // True dall'attivazione fino allo scadere del conto (o all'annullamento)
    // prima che parta la richiesta al telefono: e' in quella finestra che
    // l'avviso e' annullabile SENZA avvisare nessuno.
    public boolean countingDown;

    /**
     * Decremented once per tick and shown only while it is above zero, so the screen reads 5, 4,
     * 3, 2, 1 and the fifth tick, about 5 s after onCreate, sends the alert.
     */
    public int countdown = START_COUNTDOWN_SECONDS;
    /**
     * Bound to the main looper, so ticks run on the UI thread and the worker threads post their
     * results through it before touching any view.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        log = new Prefs(this);
        GatewayClient.setHost(log);
        // Si accende anche se l'orologio e' bloccato e tiene lo schermo acceso.
        setShowWhenLocked(true);
        setTurnScreenOn(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // A 466×466 screen gives scale 1. A 390 px screen gives about 0.837, so a 24 px button
        // text shrinks to about 20 px.
        scale = Math.min(metrics.widthPixels, metrics.heightPixels) / 466f;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(0xFFE53935);
        int padding = DimensionUtils.adjustSize(this, Math.round(metrics.widthPixels * 0.12f));
        root.setPadding(padding, DimensionUtils.adjustMinSize(this, Math.round(metrics.heightPixels * 0.08f)), padding, DimensionUtils.adjustMinSize(this, Math.round(metrics.heightPixels * 0.08f)));

        TextView title = createTextView("🆘 " + Localizer.pickByLanguage("Emergenza", "Emergency", "Emergencia", "Urgence", "Emergência", "Emergência", "Спешност", "Acil durum", "Notfall"), 30, Color.BLACK);
        root.addView(title);

        countdownView = createTextView(String.valueOf(START_COUNTDOWN_SECONDS), 110, Color.BLACK);
        root.addView(countdownView);

        statusView = createTextView(Localizer.pickByLanguage("Avviso ai contatti di emergenza", "Alerting your emergency contacts", "Aviso a los contactos de emergencia", "Alerte aux contacts d'urgence", "Alerta aos contactos de emergência", "Alerta aos contatos de emergência", "Сигнал до контактите за спешност", "Acil durum kişilerine uyarı", "Alarm an die Notfallkontakte"), 20, Color.BLACK);
        root.addView(statusView);

        primaryButton = createButton(Localizer.pickByLanguage("Annulla", "Cancel", "Cancelar", "Annuler", "Cancelar", "Cancelar", "Отказ", "İptal", "Abbrechen"), Color.BLACK);
        primaryButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { handleCancel(); } });
        root.addView(primaryButton, buttonParams(14));

        closeButton = createButton("", 0xFF3A0D0B);
        closeButton.setVisibility(View.GONE);
        root.addView(closeButton, buttonParams(8));
        setContentView(root);

        // With no gateway the countdown never starts, so countingDown and alertSent stay false.
        // The relabelled "Close" button still calls handleCancel, which then just finishes.
        if (!GatewayClient.isAvailable()) {
            countdownView.setText("!");
            statusView.setText(Localizer.pickByLanguage("Gateway Assistant non è collegato: l'avviso non può partire", "Gateway Assistant is not connected: the alert can't be sent", "Gateway Assistant no está conectado: el aviso no puede enviarse", "Gateway Assistant n'est pas connecté : l'alerte ne peut pas partir", "O Gateway Assistant não está ligado: o alerta não pode ser enviado", "O Gateway Assistant não está conectado: o alerta não pode ser enviado", "Gateway Assistant не е свързан: сигналът не може да тръгне", "Gateway Assistant bağlı değil: uyarı gönderilemez", "Gateway Assistant ist nicht verbunden: der Alarm kann nicht gesendet werden"));
            primaryButton.setText(Localizer.pickByLanguage("Chiudi", "Close", "Cerrar", "Fermer", "Fechar", "Fechar", "Затвори", "Kapat", "Schließen"));
            log.appendDiag("Emergenza: Gateway non configurato");
            return;
        }
        log.appendDiag("Emergenza: conto alla rovescia di " + START_COUNTDOWN_SECONDS + " s (" + getIntent().getStringExtra("da") + ")");
        // Set before the first tick is posted, otherwise tickRunnable would return at its first
        // check and never reschedule.
        countingDown = true;
        Actions.vibrate(this, new long[]{0, VIBRATE_TIMEOUT});
        // The first tick fires after one second and turns 5 into 4.
        handler.postDelayed(tickRunnable, TICK_MS);
    }

    // Alla chiusura della schermata smette di scandire i secondi.
    @Override public void onDestroy() {
        // Clearing the flag as well makes any tick that still runs after this return at once.
        countingDown = false;
        handler.removeCallbacks(tickRunnable);
        super.onDestroy();
    }

    public final Button createButton(String text, int background) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24 * scale * Prefs.textScale());
        button.setPadding(toPixels(16), toPixels(12), toPixels(16), toPixels(12));
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(background);
        shape.setCornerRadius(toPixels(36));
        button.setBackground(shape);
        return button;
    }

    // Annulla l'avviso gia' inviato mandando "annulla" al telefono tramite il Gateway.
    public final void cancelSentAlert() {
        // Disabled so a second tap cannot start a second cancel request while the first one is in
        // flight.
        primaryButton.setEnabled(false);
        new Thread(new Runnable() {
            @Override public void run() {
                String message;
                boolean ok = false;
                try {
                    JSONObject request = new JSONObject().put("azione", "annulla");
                    JSONObject response = GatewayClient.sendChecked("emergenza", request, 15_000L);
                    // An empty string is used when the reply has no "esito" field. Unlike
                    // sendAlert, the exception text is not shown on failure.
                    message = response.optString("esito", "");
                    ok = true;
                } catch (Exception exception) {
                    message = Localizer.pickByLanguage("telefono non raggiungibile", "phone not reachable", "teléfono no disponible", "téléphone injoignable", "telemóvel inalcançável", "celular inacessível", "телефонът е недостъпен", "telefona ulaşılamıyor", "Telefon nicht erreichbar");
                }
                final String finalMessage = message;
                final boolean cancelled = ok;
                log.appendDiag("Emergenza annullata dopo l'invio: " + finalMessage);
                handler.post(new Runnable() {
                    @Override public void run() {
                        // When the user has already closed the screen, the result is only logged
                        // and no views are updated.
                        if (isFinishing()) return;
                        if (!cancelled) {
                            // The alert is still active: keep alertSent so the cancel can be retried.
                            countdownView.setText("!");
                            statusView.setText(finalMessage);
                            primaryButton.setEnabled(true);
                            return;
                        }
                        // With alertSent false, the next press of primaryButton, still bound to
                        // handleCancel, takes the plain finish branch.
                        alertSent = false;
                        countdownView.setText("✓");
                        countdownView.setTextColor(Color.BLACK);
                        statusView.setText(finalMessage);
                        primaryButton.setEnabled(true);
                        primaryButton.setText(Localizer.pickByLanguage("Chiudi", "Close", "Cerrar", "Fermer", "Fechar", "Fechar", "Затвори", "Kapat", "Schließen"));
                        closeButton.setVisibility(View.GONE);
                    }
                });
            }
        }).start();
    }

    public final LinearLayout.LayoutParams buttonParams(int marginDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = toPixels(marginDp);
        return params;
    }

    /**
     * Shared by the button during the countdown, after a successful send and after a cancel, so
     * its outcome depends only on the two flags.
     */
    public final void handleCancel() {
        if (countingDown) {
            countingDown = false;
            // Stops the pending tick so sendAlert can no longer be reached from the countdown.
            handler.removeCallbacks(tickRunnable);
            log.appendDiag("Emergenza: annullata durante il conto alla rovescia");
            finish();
            return;
        }
        if (alertSent) {
            cancelSentAlert();
        } else {
            finish();
        }
    }

    public final int toPixels(float dp) {
        return Math.round(dp * scale);
    }

    // Un secondo alla volta: a ogni passo aggiorna il numero e vibra ancora, finche' non si arriva a zero.
    public final Runnable tickRunnable = new Runnable() {
        @Override public void run() {
            // A tick that was already queued when the user cancelled stops here.
            if (!countingDown) return;
            countdown--;
            // On the fifth tick countdown drops from 1 to 0. The flag is cleared before sendAlert,
            // so a Cancel tap from then on no longer counts as a cancel during the countdown.
            if (countdown <= 0) {
                countingDown = false;
                sendAlert();
                return;
            }
            countdownView.setText(String.valueOf(countdown));
            Actions.vibrate(EmergenzaActivity.this, new long[]{0, 250});
            // Reschedules itself, and it stops only through the zero branch, the flag check or
            // removeCallbacks.
            handler.postDelayed(this, TICK_MS);
        }
    };

    public final void sendAlert() {
        countdownView.setText("…");
        statusView.setText(Localizer.pickByLanguage("Invio dell'avviso…", "Sending the alert…", "Enviando el aviso…", "Envoi de l'alerte…", "A enviar o alerta…", "Enviando o alerta…", "Изпращане на сигнала…", "Uyarı gönderiliyor…", "Alarm wird gesendet…"));
        // Stays disabled until showSendResult re-enables it on the main thread, which stops
        // duplicate sends.
        primaryButton.setEnabled(false);
        Actions.vibrate(this, new long[]{0, 120, 80, 120, 80, 120});
        new Thread(new Runnable() {
            @Override public void run() {
                String result;
                boolean ok = false;
                try {
                    JSONObject message = new JSONObject().put("azione", "avvia").put("orologio", Build.MODEL);
                    // A missing or stale position leaves out lat and lon, and the request is still
                    // sent.
                    Location location = findLastKnownLocation();
                    if (location != null) {
                        message.put("lat", location.getLatitude()).put("lon", location.getLongitude());
                    }
                    JSONObject response = GatewayClient.sendChecked("emergenza", message, SEND_TIMEOUT_MS);
                    // With the default of true, a reply without an "inviato" field counts as sent.
                    // Only an explicit false, or an exception, shows the retry path.
                    ok = response.optBoolean("inviato", true);
                    result = response.optString("esito", "");
                } catch (Exception exception) {
                    // The exception message is appended to the localized text, and ok stays false,
                    // so the retry button appears.
                    result = Localizer.pickByLanguage("telefono non raggiungibile", "phone not reachable", "teléfono no disponible", "téléphone injoignable", "telemóvel inalcançável", "celular inacessível", "телефонът е недостъпен", "telefona ulaşılamıyor", "Telefon nicht erreichbar") + " (" + exception.getMessage() + ")";
                }
                log.appendDiag("Emergenza: " + result);
                final boolean success = ok;
                final String finalResult = result;
                handler.post(new Runnable() {
                    @Override public void run() {
                        // When the user has already left the screen, the outcome is logged but not
                        // shown.
                        if (isFinishing()) return;
                        showSendResult(success, finalResult);
                    }
                });
            }
        }).start();
    }

    public final void showSendResult(boolean sent, String message) {
        // Only a confirmed send sets this, so only then does handleCancel send the cancel request
        // to the phone.
        alertSent = sent;
        primaryButton.setEnabled(true);
        countdownView.setText(sent ? "✓" : "!");
        countdownView.setTextColor(Color.BLACK);
        statusView.setText(message);
        if (sent) {
            // Avviso inviato: il tasto principale ora annulla l'avviso.
            primaryButton.setText(Localizer.pickByLanguage("Annulla l'avviso", "Cancel the alert", "Cancelar el aviso", "Annuler l'alerte", "Cancelar o alerta", "Cancelar o alerta", "Отмени сигнала", "Uyarıyı iptal et", "Alarm abbrechen"));
            // Rebound because an earlier failure may have pointed this button at sendAlert.
            primaryButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { handleCancel(); } });
            closeButton.setText(Localizer.pickByLanguage("Chiudi", "Close", "Cerrar", "Fermer", "Fechar", "Fechar", "Затвори", "Kapat", "Schließen"));
        } else {
            primaryButton.setText(Localizer.pickByLanguage("Riprova", "Try again", "Reintentar", "Réessayer", "Tentar de novo", "Tentar de novo", "Опитай пак", "Tekrar dene", "Erneut versuchen"));
            // Retry calls sendAlert directly and skips the countdown, because the user has already
            // confirmed once.
            primaryButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { sendAlert(); } });
            closeButton.setText(Localizer.pickByLanguage("Chiudi", "Close", "Cerrar", "Fermer", "Fechar", "Fechar", "Затвори", "Kapat", "Schließen"));
        }
        closeButton.setVisibility(View.VISIBLE);
        // Unlike primaryButton after a send, this button always just closes, even while an alert
        // is active.
        closeButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { finish(); } });
    }

    public final TextView createTextView(String text, float size, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        // The size is in pixels: the requested size times scale times Prefs.textScale(). For
        // example, 110 at scale 1 gives the large countdown digits.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scale * Prefs.textScale());
        return view;
    }

    // Usa la posizione piu' recente gia' nota al sistema tra i provider attivi, se abbastanza recente.
    public final Location findLastKnownLocation() {
        try {
            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            // Only enabled providers are asked, and each may return null when it has no cached
            // fix.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                // The fix with the newest timestamp wins, whichever provider it came from.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            // 30 × 60_000 = 1,800,000 ms. A fix from 10 minutes ago is used, but one from 45
            // minutes ago gives null.
            if (best != null && System.currentTimeMillis() - best.getTime() < 30 * 60_000L) {
                // Ultima posizione non piu' vecchia di 30 minuti
                return best;
            }
        } catch (Throwable ignored) {
        }
        // Any throwable, such as a SecurityException when location permission is missing, also
        // ends here, so sendAlert goes on without coordinates.
        return null;
    }
}
