/*
 * Runs the QR screen that links WhatsApp on the watch. onCreate builds a black vertical layout in
 * code (header, square QR image, status label) and calls startLinking, which works on a background
 * thread named "wa-qr". That thread calls WaWatch.start and stops early if already connected or
 * offline; otherwise it calls WaWatch.startPairing with a listener whose callbacks draw the QR,
 * blank it when it expires, report errors, or, once linked, copy contacts and close the screen
 * after three seconds. Every view change is posted through mainHandler. The volatile flags linked
 * and destroyed are shared between threads and decide whether taps retry, whether the delayed
 * finish runs, and whether onDestroy stops pairing.
 */
package it.gemini.watch;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Associa WhatsApp sull'orologio come "dispositivo collegato" (QR). Mostra il QR a schermo,
 * lo si inquadra dal telefono (WhatsApp → Dispositivi collegati → Collega un dispositivo), poi
 * l'orologio copia la rubrica del telefono. Se il QR scade prima che lo si inquadri, basta
 * toccare lo schermo per riprovare.
 */
public final class WaQrActivity extends Activity {

    /**
     * Bound to the main looper, because the worker thread and the pairing callbacks may not touch
     * views directly; every UI update in this class is posted here.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created in onCreate before the first startLinking call. It is passed to WaWatch.start and
     * ContactBook.refreshContacts and also receives diagnostic lines.
     */
    public Prefs watchBridge;
    public ImageView qrImage;
    public TextView statusText;

    /**
     * Set in onDestroy; the delayed finish after linking checks it so finish is skipped on an
     * activity that is already destroyed.
     */
    public volatile boolean destroyed;
    /**
     * Written from the worker thread or the onLinked callback and read on the main thread by the
     * tap listener and onDestroy, hence volatile. Once true, taps no longer restart linking and
     * onDestroy leaves pairing alone.
     */
    public volatile boolean linked;

    /**
     * Side length in pixels used both for the image view's layout size and for the PNG requested
     * from generateQrPng, so the bitmap matches the view.
     */
    public int qrSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Schermo sempre acceso mentre si mostra il QR.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        watchBridge = new Prefs(this);

        float screenWidth = getResources().getDisplayMetrics().widthPixels;
        // 62% of the screen width, e.g. 454 px wide gives 454 × 0.62 = 281.48, rounded to 281 px.
        qrSize = Math.round(screenWidth * 0.62f);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.BLACK);

        TextView header = createLabel(
                Localizer.pickByLanguage("WhatsApp sull'orologio", "WhatsApp on the watch",
                        "WhatsApp en el reloj", "WhatsApp sur la montre",
                        "WhatsApp no relógio", "WhatsApp no relógio",
                        "WhatsApp на часовника", "Saatte WhatsApp", "WhatsApp auf der Uhr"), 15,
                Color.parseColor("#25D366"));
        root.addView(header);

        qrImage = new ImageView(this);
        qrImage.setBackgroundColor(Color.WHITE);
        // 2% of the width, e.g. 454 × 0.02 = 9.08, rounded to 9 px. Together with the white
        // background it leaves a white border around the code inside the square, and it is reused
        // as the vertical margin.
        int pad = Math.round(screenWidth * 0.02f);
        qrImage.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(qrSize, qrSize);
        qrParams.topMargin = pad;
        qrParams.bottomMargin = pad;
        root.addView(qrImage, qrParams);

        statusText = createLabel(Localizer.pickByLanguage("Preparo il QR…", "Preparing the QR…",
                "Preparando el QR…", "Préparation du QR…", "A preparar o QR…", "Preparando o QR…",
                "Подготвям QR кода…", "QR hazırlanıyor…", "Bereite den QR-Code vor…"), 12,
                Color.parseColor("#C8CEDB"));
        root.addView(statusText);

        // Tapping anywhere on the screen calls startLinking again as long as linked is false,
        // which is how users retry after an expired QR or an error.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!linked) startLinking();
            }
        });

        setContentView(root);
        // Called after setContentView so statusText and qrImage already exist when the posted
        // updates run.
        startLinking();
    }

    /**
     * Text size is the given sp value times Prefs.textScale(). Horizontal padding is 14% of the
     * screen width on each side, e.g. 454 × 0.14 = 63.56, rounded to 64 px, which keeps the text
     * inset from the edges.
     */
    public final TextView createLabel(String text, int sp, int color) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(color);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp * Prefs.textScale());
        tv.setGravity(Gravity.CENTER);
        int h = Math.round(getResources().getDisplayMetrics().widthPixels * 0.14f);
        tv.setPadding(h, 0, h, 0);
        return tv;
    }

    /**
     * Safe to call from any thread: the text is captured and applied later on the main looper, so
     * the label shows the last posted value.
     */
    public final void showStatus(final String text) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                statusText.setText(text);
            }
        });
    }

    /**
     * QR generation and PNG decoding run on the calling thread; only the view changes are posted.
     * If either step throws, the exception message is shown as "QR: …" instead of being passed
     * back to the pairing listener.
     */
    public final void showQr(final String content) {
        try {
            byte[] png = WaWatch.generateQrPng(content, qrSize);
            final Bitmap bmp = BitmapFactory.decodeByteArray(png, 0, png.length);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The view is made visible again because onLinked sets it to GONE.
                    qrImage.setVisibility(View.VISIBLE);
                    qrImage.setImageBitmap(bmp);
                    statusText.setText(Localizer.pickByLanguage(
                            "Sul telefono: WhatsApp → Dispositivi collegati → Collega un dispositivo, poi inquadra",
                            "On the phone: WhatsApp → Linked devices → Link a device, then scan",
                            "En el teléfono: WhatsApp → Dispositivos vinculados → Vincular un dispositivo, luego escanea",
                            "Sur le téléphone : WhatsApp → Appareils connectés → Connecter un appareil, puis scannez",
                            "No telemóvel: WhatsApp → Dispositivos ligados → Ligar um dispositivo e depois leia o código",
                            "No celular: WhatsApp → Aparelhos conectados → Conectar um aparelho e depois escaneie",
                            "На телефона: WhatsApp → Свързани устройства → Свързване на устройство, после сканирайте",
                            "Telefonda: WhatsApp → Bağlı cihazlar → Cihaz bağla, sonra tarayın",
                            "Auf dem Telefon: WhatsApp → Verknüpfte Geräte → Gerät hinzufügen, dann scannen"));
                }
            });
        } catch (Exception e) {
            showStatus("QR: " + e.getMessage());
        }
    }

    /** Avvia connessione + richiesta QR in un thread dedicato (rete). */
    public final void startLinking() {
        // Runs on every attempt, so a retry first replaces any previous error or expiry text.
        showStatus(Localizer.pickByLanguage("Preparo il QR…", "Preparing the QR…",
                "Preparando el QR…", "Préparation du QR…", "A preparar o QR…",
                "Preparando o QR…", "Подготвям QR кода…", "QR hazırlanıyor…",
                "Bereite den QR-Code vor…"));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // WaWatch.start runs before the connection check on every attempt. If a session is
                // already connected, linked is set, so later taps do nothing and onDestroy does
                // not stop pairing.
                WaWatch.start(WaQrActivity.this, watchBridge);
                if (WaWatch.isConnected()) {
                    linked = true;
                    showStatus(Localizer.pickByLanguage("Già collegato ✓", "Already linked ✓",
                            "Ya vinculado ✓", "Déjà associé ✓", "Já associado ✓", "Já vinculado ✓",
                            "Вече е свързан ✓", "Zaten bağlı ✓", "Bereits verbunden ✓"));
                    return;
                }
                // Checked only after the connection test, so an existing link is still reported as
                // linked while the watch is offline.
                if (!ConnectionRouter.isInternetAvailable()) {
                    showStatus(Localizer.pickByLanguage(
                            "Serve internet sull'orologio (Wi-Fi o LTE)",
                            "The watch needs internet (Wi-Fi or LTE)",
                            "El reloj necesita internet (Wi-Fi o LTE)",
                            "La montre a besoin d'Internet (Wi-Fi ou LTE)",
                            "O relógio precisa de internet (Wi-Fi ou LTE)",
                            "O relógio precisa de internet (Wi-Fi ou LTE)",
                            "Часовникът се нуждае от интернет (Wi-Fi или LTE)",
                            "Saatin internete ihtiyacı var (Wi-Fi veya LTE)",
                            "Die Uhr braucht Internet (WLAN oder LTE)"));
                    return;
                }
                try {
                    WaWatch.startPairing(new WaWatch.PairListener() {
                        @Override public void onQrCode(String content) { showQr(content); }
                        // Only the bitmap is cleared; the view stays visible as an empty white
                        // square until a tap starts a new attempt.
                        @Override public void onQrExpired() {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    qrImage.setImageBitmap(null);
                                    statusText.setText(Localizer.pickByLanguage(
                                            "QR scaduto: tocca per uno nuovo",
                                            "QR expired: tap for a new one",
                                            "QR caducado: toca para uno nuevo",
                                            "QR expiré : touchez pour en avoir un nouveau",
                                            "QR expirado: toque para um novo",
                                            "QR expirado: toque para um novo",
                                            "QR кодът изтече: докоснете за нов",
                                            "QR'ın süresi doldu: yenisi için dokunun",
                                            "QR-Code abgelaufen: tippen für einen neuen"));
                                }
                            });
                        }
                        @Override public void onLinked(String phone) {
                            // Set before contacts are copied, so leaving the screen during the
                            // copy does not trigger stopPairing in onDestroy.
                            linked = true;
                            watchBridge.appendDiag("WhatsApp sull'orologio collegato con il QR");
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    qrImage.setImageBitmap(null);
                                    qrImage.setVisibility(View.GONE);
                                    // Senza il QR il testo di stato diventa più grande.
                                    statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16 * Prefs.textScale());
                                    statusText.setText(Localizer.pickByLanguage(
                                            "Collegato ✓\nCopio la rubrica dal telefono…",
                                            "Linked ✓\nCopying contacts from the phone…",
                                            "Vinculado ✓\nCopiando contactos del teléfono…",
                                            "Associé ✓\nCopie des contacts du téléphone…",
                                            "Associado ✓\nA copiar os contactos do telemóvel…",
                                            "Vinculado ✓\nCopiando os contatos do celular…",
                                            "Свързан ✓\nКопирам контактите от телефона…",
                                            "Bağlandı ✓\nKişiler telefondan kopyalanıyor…",
                                            "Verbunden ✓\nKopiere die Kontakte vom Telefon…"));
                                    Actions.vibrate(WaQrActivity.this, new long[]{0, 60, 80, 60});
                                }
                            });
                            // Copia la rubrica del telefono sull'orologio.
                            ContactBook.refreshContacts(WaQrActivity.this, watchBridge, true);
                            // Java evaluates all nine arguments before pickByLanguage picks one,
                            // so contactCount is called nine times here.
                            showStatus(Localizer.pickByLanguage(
                                    "Collegato ✓\n" + ContactBook.contactCount(WaQrActivity.this)
                                            + " contatti sull'orologio",
                                    "Linked ✓\n" + ContactBook.contactCount(WaQrActivity.this)
                                            + " contacts on the watch",
                                    "Vinculado ✓\n" + ContactBook.contactCount(WaQrActivity.this)
                                            + " contactos en el reloj",
                                    "Associé ✓\n" + ContactBook.contactCount(WaQrActivity.this)
                                            + " contacts sur la montre",
                                    "Associado ✓\n" + ContactBook.contactCount(WaQrActivity.this)
                                            + " contactos no relógio",
                                    "Vinculado ✓\n" + ContactBook.contactCount(WaQrActivity.this)
                                            + " contatos no relógio",
                                    "Свързан ✓\n" + ContactBook.contactCount(WaQrActivity.this)
                                            + " контакта на часовника",
                                    "Bağlandı ✓\nSaatte " + ContactBook.contactCount(WaQrActivity.this)
                                            + " kişi",
                                    "Verbunden ✓\n" + ContactBook.contactCount(WaQrActivity.this)
                                            + " Kontakte auf der Uhr"));
                            // Closes the screen 3000 ms after linking so the contact count stays
                            // visible for that long; the destroyed check skips finish if the user
                            // already left.
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!destroyed) finish();
                                }
                            }, 3000);
                        }
                        @Override public void onPairError(String message) {
                            // The message from the pairing layer is appended unchanged, followed
                            // by a retry hint, and linked stays false so a tap retries.
                            showStatus(Localizer.pickByLanguage("Errore: ", "Error: ", "Error: ",
                                    "Erreur : ", "Erro: ", "Erro: ", "Грешка: ", "Hata: ",
                                    "Fehler: ") + message
                                    + Localizer.pickByLanguage("\nTocca per riprovare",
                                    "\nTap to retry", "\nToca para reintentar",
                                    "\nTouchez pour réessayer", "\nToque para tentar novamente",
                                    "\nToque para tentar de novo",
                                    "\nДокоснете, за да опитате пак",
                                    "\nTekrar denemek için dokunun",
                                    "\nTippen zum Wiederholen"));
                        }
                    });
                } catch (Exception e) {
                    // Covers exceptions thrown by startPairing itself, not errors reported through
                    // onPairError. String.valueOf turns a null message into the text "null", and
                    // the shown text is cut with GeminiClient.truncate to 90 characters.
                    watchBridge.appendDiag("WhatsApp sull'orologio, QR non riuscito: " + e.getMessage());
                    showStatus(Localizer.pickByLanguage("Errore: ", "Error: ", "Error: ",
                            "Erreur : ", "Erro: ", "Erro: ", "Грешка: ", "Hata: ",
                            "Fehler: ")
                            + GeminiClient.truncate(String.valueOf(e.getMessage()), 90)
                            + Localizer.pickByLanguage("\nTocca per riprovare",
                            "\nTap to retry", "\nToca para reintentar",
                            "\nTouchez pour réessayer", "\nToque para tentar novamente",
                            "\nToque para tentar de novo",
                            "\nДокоснете, за да опитате пак",
                            "\nTekrar denemek için dokunun",
                            "\nTippen zum Wiederholen"));
                }
            }
        }, "wa-qr").start();
    }

    @Override
    public void onDestroy() {
        // Set first so a pending delayed finish sees it when it runs.
        destroyed = true;
        // Se si esce prima di completare l'associazione, si interrompe il pairing.
        if (!linked) WaWatch.stopPairing();
        super.onDestroy();
    }
}
