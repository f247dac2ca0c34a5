/*
 * Builds the settings screen in code as one scrolling column of captions, toggle buttons, choice
 * rows and text fields, and keeps it in step with Prefs. Most controls write a preference at once
 * and then call refreshUi, which reads every setting back and relabels or recolors the buttons, so
 * the buttons hold no state of their own. The four text fields are written only by the Save
 * button, which then closes the screen. Update checks, the Bluetooth test and the WhatsApp and
 * Telegram link steps run on background threads and hand their results back through uiHandler.
 * onCreate must build every view before refreshUi runs, because refreshUi uses most of the button
 * fields without a null check.
 */
package it.gemini.watch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/** Schermata Impostazioni con tutti i comandi visibili. */
public final class SettingsActivity extends Activity {
    /**
     * Silence lengths in seconds for the send-after-silence row. onCreate turns each into a
     * caption, and refreshUi matches the stored value against these entries with a 0.01 tolerance
     * rather than exact float equality.
     */
    public static final float[] SILENCE_VALUES = {1.5f, 2.0f, 3.0f, 5.0f};
    /**
     * Stored engine keys. They are index-parallel with ENGINE_LABELS and engineButtons: onCreate
     * pairs key i with label i and button i, so the arrays must keep the same length and order.
     */
    public static final String[] ENGINE_KEYS = {"auto", "groq", "gemini"};
    /**
     * Captions for the engine buttons, at the same index as their key. They are shown as they are,
     * without going through the localizer.
     */
    public static final String[] ENGINE_LABELS = {"Auto", "Groq", "Gemini"};
    /**
     * Auto-off delays in seconds, where 0 is captioned as never. onCreate lays them out as exactly
     * two rows of three using index row * 3 + i, so six entries are expected; a different count
     * needs the loop bounds changed too.
     */
    public static final int[] AUTO_OFF_SECONDS = {0, 30, 60, 120, 300, 600};
    /**
     * Stored link-mode keys, index-parallel with TRANSPORT_LABELS and transportButtons. refreshUi
     * highlights the button whose key equals prefs.getLink().
     */
    public static final String[] TRANSPORT_KEYS = {"auto", "bt", "net"};
    public static final String[] TRANSPORT_LABELS = {"Auto", "Bluetooth", "Internet"};

    /**
     * Created first thing in onCreate. Every helper and listener here reads or writes it, so none
     * of them may run before onCreate.
     */
    public Prefs prefs;
    /**
     * Prefilled from Prefs in onCreate and read back only when Save is tapped; typing here changes
     * nothing until then.
     */
    public EditText geminiKeyField;
    public EditText groqKeyField;
    /**
     * Saved as typed, without trimming, when Save is tapped.
     */
    public EditText cityField;
    /**
     * Holds the gateway topic code from prefs.getGwTopic(); saved untrimmed by the Save button, an
     * empty value included.
     */
    public EditText gatewayCodeField;
    /**
     * On/Off label and color come from refreshUi; onCreate gives this button an empty caption.
     */
    public Button spokenAnswerButton;
    public Button autoListenButton;
    public Button quickPauseButton;
    public Button fastVoiceButton;
    public Button compressedQuestionButton;
    public Button geminiGatewayVoiceButton;
    public Button phoneVoiceAllButton;
    public Button readAloudButton;
    /**
     * refreshUi checks this and the next two key buttons for null and skips the ones that are
     * null.
     */
    public Button keyQuickButton;
    public Button keyAssistButton;
    public Button keyHoldButton;
    /**
     * Serves only as a switch: while it is non-null, refreshUi writes the three gesture
     * descriptions into gestureButtons.
     */
    public Button assistantHintButton;
    /**
     * While non-null, refreshUi sets its caption from prefs.getKeyApp(): either the learned app's
     * short name or an invitation to learn one.
     */
    public Button buttonAppLabel;
    public Button geminiLiveButton;
    public Button phoneAlarmsButton;
    public Button whatsAppButton;
    public Button telegramButton;
    public Button vibrateButton;
    public Button wristRaiseButton;
    public Button lowerButton;
    public Button historyToggleButton;
    public Button shakeButton;
    public Button groqVoiceButton;
    public Button shakeTestButton;
    public Button diagnosticsButton;
    /**
     * Index i holds the button for AUTO_OFF_SECONDS[i]; filled by onCreate, and refreshUi skips
     * any slot that is still null.
     */
    public final Button[] autoOffButtons = new Button[AUTO_OFF_SECONDS.length];
    public final Button[] transportButtons = new Button[TRANSPORT_KEYS.length];
    /**
     * Bound to the main looper so worker threads can post view updates; every background task here
     * touches views only through this handler.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public final Button[] engineButtons = new Button[ENGINE_KEYS.length];
    public final Button[] silenceButtons = new Button[SILENCE_VALUES.length];
    /**
     * Index equals the stored text-size level 0, 1 or 2, which refreshUi compares with
     * prefs.getTextSizeLevel().
     */
    public final Button[] textSizeButtons = new Button[3];
    /**
     * Gesture slot n, for n from 1 to 3, is written to index n - 1 by refreshUi.
     */
    public final Button[] gestureButtons = new Button[3];
    /**
     * Shows the whole diagnostic log in monospace, or a localized empty marker when the log is
     * empty.
     */
    public TextView logView;
    public TextView bluetoothStatus;
    public TextView updateStatus;
    public Button bluetoothTestButton;
    public Button updateButton;
    /**
     * Root view of the screen. dispatchGenericMotionEvent also passes it to MotionScrollHelper.
     */
    public ScrollView scrollView;

    /**
     * Returns the caption for the language button. A manually chosen language shows its own name;
     * otherwise the result reads as same-as-phone, followed by the phone's language name in
     * parentheses when Localizer recognizes it.
     */
    public final String buildLanguageLabel() {
        // A negative index is treated as no manual choice, so the method falls through to the
        // phone's language.
        int chosen = Localizer.languageIndexOf(prefs.getLingua());
        if (chosen >= 0) {
            return Localizer.languageNames[chosen];
        }
        int phone = Localizer.languageIndexOf(prefs.getLinguaTel());
        // Example: with no manual language and a phone language that Localizer knows at index k,
        // the caption is the same-as-phone text plus " (" + languageNames[k] + ")"; an unknown
        // phone language leaves just the bare text.
        return Localizer.pickByLanguage("Come il telefono", "Same as phone", "Como el teléfono", "Comme le téléphone", "Como o telemóvel", "Como o celular", "Като телефона", "Telefonla aynı", "Wie das Telefon")
                + (phone >= 0 ? " (" + Localizer.languageNames[phone] + ")" : "");
    }

    /**
     * Turns a plain button into an On/Off indicator: a localized On or Off caption plus a matching
     * background color. Every boolean toggle on the screen goes through this from refreshUi.
     */
    public final void styleToggle(Button button, boolean on) {
        button.setText(on
                ? Localizer.pickByLanguage("Attiva", "On", "Activada", "Activé", "Ligado", "Ativado", "Вкл.", "Açık", "An")
                : Localizer.pickByLanguage("Disattivata", "Off", "Desactivada", "Désactivé", "Desligado", "Desativado", "Изкл.", "Kapalı", "Aus"));
        setButtonColor(button, Color.parseColor(on ? "#2E7D4F" : "#1D2230"));
    }

    /**
     * Rebuilds every indicator from Prefs: toggle captions, highlighted choices in the auto-off,
     * engine, link, silence and text-size rows, the gesture and app captions, and the diagnostic
     * log. It is called after nearly every tap, so a new control only needs its own prefs write
     * plus a line here.
     */
    public final void refreshUi() {
        // Spegnimento automatico: evidenzia l'opzione scelta
        for (int i = 0; i < autoOffButtons.length; i++) {
            if (autoOffButtons[i] == null) {
                continue;
            }
            int seconds = AUTO_OFF_SECONDS[i];
            // Exact int comparison: if the stored delay is not one of AUTO_OFF_SECONDS, none of
            // the six buttons is highlighted.
            boolean active = prefs.getAutoOffSeconds() == seconds;
            setButtonColor(autoOffButtons[i], active ? Color.parseColor("#4C8DFF") : Color.parseColor("#1D2230"));
        }
        styleToggle(spokenAnswerButton, prefs.getVoiceOn());
        styleToggle(autoListenButton, prefs.getAutoListen());
        styleToggle(quickPauseButton, prefs.getFastPause());
        styleToggle(fastVoiceButton, prefs.getVoiceFast());
        styleToggle(compressedQuestionButton, prefs.getAac());
        styleToggle(phoneVoiceAllButton, prefs.getPhoneVoice());
        styleToggle(readAloudButton, prefs.getReadOutcome());
        if (keyQuickButton != null) {
            styleToggle(keyQuickButton, prefs.getKeyQuick());
        }
        if (keyAssistButton != null) {
            styleToggle(keyAssistButton, prefs.getKeyAssist());
        }
        if (keyHoldButton != null) {
            styleToggle(keyHoldButton, prefs.getKeyHold());
        }
        if (assistantHintButton != null) {
            // Slot 1 is a single press, slot 2 a double press, slot 3 a long press, going by the
            // captions chosen below.
            for (int slot = 1; slot <= 3; slot++) {
                String slotValue = prefs.getKeyTargetSlot(slot);
                String name = "Live Assistant";
                // Slot 1 is never shown as nothing: empty means Live Assistant, anything else
                // shows its stored name.
                if (slot == 1) {
                    if (slotValue.length() != 0) {
                        name = prefs.getKeyTargetNameSlot(1);
                    }
                } else if (slotValue.length() == 0) {
                    name = Localizer.pickByLanguage("niente", "nothing", "nada", "rien", "nada", "nada", "нищо", "hiçbir şey", "nichts");
                } else if (!"@live".equals(slotValue)) {
                    name = prefs.getKeyTargetNameSlot(slot);
                }
                String prefix;
                if (slot == 1) {
                    prefix = Localizer.pickByLanguage("Pressione: ", "Press: ", "Pulsación: ", "Appui : ", "Toque: ", "Clique: ", "Натискане: ", "Basma: ", "Drücken: ");
                } else if (slot == 2) {
                    prefix = Localizer.pickByLanguage("Doppia: ", "Double: ", "Doble: ", "Double : ", "Duplo: ", "Duplo: ", "Двойно: ", "Çift: ", "Doppelt: ");
                } else {
                    prefix = Localizer.pickByLanguage("Lunga: ", "Long: ", "Larga: ", "Long : ", "Longo: ", "Longo: ", "Продължително: ", "Uzun: ", "Lang: ");
                }
                String note = "";
                // The long-press caption gets an extra note when the key app value starts with
                // "@", the same marker used below for the orange-button-with-no-app case.
                if (slot == 3 && prefs.getKeyApp().startsWith("@")) {
                    note = Localizer.pickByLanguage(" (non con il tasto arancione)", " (not with the orange button)", " (no con el botón naranja)", " (pas avec le bouton orange)", " (não com o botão laranja)", " (não com o botão laranja)", " (не с оранжевия бутон)", " (turuncu düğmeyle değil)", " (nicht mit der orangen Taste)");
                }
                gestureButtons[slot - 1].setText(prefix + name + note);
            }
        }
        if (buttonAppLabel != null) {
            String appShort;
            // An empty key app means none has been learned, so the button offers to learn it;
            // otherwise it shows the app and offers to forget it.
            if (prefs.getKeyApp().length() > 0) {
                String app = prefs.getKeyApp().startsWith("@")
                        ? Localizer.pickByLanguage("tasto arancione (nessuna app)", "orange button (no app)", "botón naranja (sin app)", "bouton orange (aucune app)", "botão laranja (sem app)", "botão laranja (sem app)", "оранжев бутон (без приложение)", "turuncu düğme (uygulama yok)", "orange Taste (keine App)")
                        : prefs.getKeyApp();
                // The greedy regex removes everything up to and including the last dot, so a value
                // like "a.b.clock" becomes "clock"; a value with no dot stays whole.
                appShort = app.replaceAll(".*\\.", "");
                buttonAppLabel.setText(
                        Localizer.pickByLanguage("App del tasto: ", "Button app: ", "App del botón: ", "App du bouton : ", "App do botão: ", "App do botão: ", "Приложение на бутона: ", "Düğme uygulaması: ", "App der Taste: ")
                                + appShort
                                + Localizer.pickByLanguage(" → Live (tocca per dimenticarla)", " → Live (tap to forget)", " → Live (toca para olvidarla)", " → Live (touchez pour oublier)", " → Live (toque para esquecer)", " → Live (toque para esquecer)", " → Live (докоснете, за да забравите)", " → Live (unutmak için dokunun)", " → Live (tippen zum Vergessen)"));
            } else {
                buttonAppLabel.setText(
                        Localizer.pickByLanguage("Impara l'app del tasto", "Learn the button app", "Aprender la app del botón", "Apprendre l'app du bouton", "Aprender a app do botão", "Aprender o app do botão", "Научи приложението на бутона", "Düğme uygulamasını öğren", "App der Taste lernen"));
            }
        }
        styleToggle(geminiGatewayVoiceButton, prefs.getGwVoice());
        styleToggle(groqVoiceButton, prefs.getGroqPhoneVoice());
        styleToggle(phoneAlarmsButton, prefs.getPhoneAlarms());
        if (geminiLiveButton != null) {
            styleToggle(geminiLiveButton, prefs.getLiveOn());
        }
        styleToggle(shakeButton, prefs.getShake());
        if (vibrateButton != null) {
            styleToggle(vibrateButton, prefs.getAlertVibrate());
        }
        if (wristRaiseButton != null) {
            styleToggle(wristRaiseButton, prefs.getAlertWrist());
        }
        if (lowerButton != null) {
            styleToggle(lowerButton, prefs.getCeliaSwap());
        }
        if (historyToggleButton != null) {
            styleToggle(historyToggleButton, prefs.getHistoryOn());
        }
        styleToggle(shakeTestButton, prefs.getShakeOpen());
        styleToggle(diagnosticsButton, prefs.getDiagDetail());
        for (int i = 0; i < engineButtons.length; i++) {
            // Exact string match against the stored engine; an unknown stored value leaves all
            // three engine buttons unhighlighted.
            boolean active = ENGINE_KEYS[i].equals(prefs.getEngine());
            setButtonColor(engineButtons[i], active ? Color.parseColor("#4C8DFF") : Color.parseColor("#1D2230"));
        }
        for (int i = 0; i < transportButtons.length; i++) {
            boolean active = TRANSPORT_KEYS[i].equals(prefs.getLink());
            setButtonColor(transportButtons[i], active ? Color.parseColor("#4C8DFF") : Color.parseColor("#1D2230"));
        }
        for (int i = 0; i < silenceButtons.length; i++) {
            // Tolerance compare of floats: a stored 1.5f matches the first button, while a stored
            // value such as 2.5 matches none.
            boolean active = Math.abs(prefs.getSilence() - SILENCE_VALUES[i]) < 0.01f;
            setButtonColor(silenceButtons[i], active ? Color.parseColor("#4C8DFF") : Color.parseColor("#1D2230"));
        }
        for (int i = 0; i < textSizeButtons.length; i++) {
            if (textSizeButtons[i] != null) {
                // Null-checked per slot even though onCreate fills all three.
                setButtonColor(textSizeButtons[i], prefs.getTextSizeLevel() == i ? Color.parseColor("#4C8DFF") : Color.parseColor("#1D2230"));
            }
        }
        String diag = prefs.getDiag();
        // Shows the whole diagnostic log, newest entries last as they are stored, or the localized
        // empty marker when the log is "".
        logView.setText(diag.length() == 0 ? Localizer.pickByLanguage("(vuota)", "(empty)", "(vacío)", "(vide)", "(vazio)", "(vazio)", "(празно)", "(boş)", "(leer)") : diag);
    }

    /**
     * Relabels the Telegram button from the current link state. TgWatch.init runs before every
     * isLinked check, so this works whether or not Telegram was set up earlier. It runs on the
     * calling thread, which in this class is always the UI thread.
     */
    public final void refreshTelegramLink() {
        if (telegramButton == null) {
            return;
        }
        TgWatch.init(this, prefs);
        boolean linked = TgWatch.isLinked();
        telegramButton.setText(linked
                ? Localizer.pickByLanguage("✓ Telegram collegato · tocca per scollegare", "✓ Telegram linked · tap to unlink", "✓ Telegram vinculado · toca para desvincular", "✓ Telegram associé · touchez pour dissocier", "✓ Telegram associado · toque para desassociar", "✓ Telegram vinculado · toque para desvincular", "✓ Telegram е свързан · докоснете, за да прекъснете", "✓ Telegram bağlı · bağlantıyı kesmek için dokunun", "✓ Telegram verbunden · tippen zum Trennen")
                : Localizer.pickByLanguage("Collega Telegram (dal telefono)", "Link Telegram (from the phone)", "Vincular Telegram (desde el teléfono)", "Associer Telegram (depuis le téléphone)", "Associar o Telegram (a partir do telemóvel)", "Vincular o Telegram (pelo celular)", "Свържи Telegram (от телефона)", "Telegram'ı bağla (telefondan)", "Telegram verbinden (vom Telefon)"));
        // The linked state gets its own color; unlinked uses the same background as the other idle
        // buttons.
        setButtonColor(telegramButton, Color.parseColor(linked ? "#2B7BB9" : "#1D2230"));
    }

    /**
     * Refreshes the WhatsApp button without blocking the UI: WaWatch.start, the connection check
     * and the contact count run on a new thread, and only setText and the color change are posted
     * back. Each call starts its own thread, so overlapping calls each post a result and the last
     * post wins.
     */
    public final void refreshWhatsAppLink() {
        if (whatsAppButton == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                WaWatch.start(SettingsActivity.this, prefs);
                final boolean linked = WaWatch.isConnected();
                // The contact count is read on the worker and copied into a final local so the
                // posted Runnable can use it in the linked caption.
                final int contacts = ContactBook.contactCount(SettingsActivity.this);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        whatsAppButton.setText(linked
                                ? Localizer.pickByLanguage("✓ Collegato (" + contacts + " contatti) · tocca per scollegare", "✓ Linked (" + contacts + " contacts) · tap to unlink", "✓ Vinculado (" + contacts + " contactos) · toca para desvincular", "✓ Associé (" + contacts + " contacts) · touchez pour dissocier", "✓ Associado (" + contacts + " contactos) · toque para desassociar", "✓ Vinculado (" + contacts + " contatos) · toque para desvincular", "✓ Свързан (" + contacts + " контакта) · докоснете, за да прекъснете", "✓ Bağlandı (" + contacts + " kişi) · bağlantıyı kesmek için dokunun", "✓ Verbunden (" + contacts + " Kontakte) · tippen zum Trennen")
                                : Localizer.pickByLanguage("Collega con il QR", "Link with QR code", "Vincular con QR", "Associer avec le code QR", "Associar com código QR", "Vincular com código QR", "Свържи с QR код", "QR koduyla bağla", "Mit QR-Code verbinden"));
                        setButtonColor(whatsAppButton, Color.parseColor(linked ? "#1E6B34" : "#1D2230"));
                    }
                });
            }
        }).start();
    }

    /**
     * Checks for a newer build and installs it if there is one. The button stays disabled and the
     * screen-on flag is added while the worker runs; status text goes through showUpdateStatus, so
     * each step is also written to the diagnostic log.
     */
    public final void checkForUpdates() {
        // Disabled until the closing post re-enables it, so a second tap cannot start a parallel
        // check.
        updateButton.setEnabled(false);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        updateStatus.setText(Localizer.pickByLanguage("Controllo…", "Checking…", "Comprobando…", "Vérification…", "A verificar…", "Verificando…", "Проверявам…", "Denetleniyor…", "Prüfe…"));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Updater.UpdateInfo info = Updater.fetchLatest();
                    // The fetched name and code are stored with the current time before comparing,
                    // so an up-to-date result is recorded too.
                    prefs.setUpdateInfo(System.currentTimeMillis(), info.name, info.code);
                    int installedCode = Updater.installedVersionCode(SettingsActivity.this);
                    // Example: installed code 12 and site code 12 gives the latest-version
                    // message; site code 13 starts the install. A site code of 0 also lands here
                    // and adds the no-version-on-site note.
                    if (info.code <= installedCode) {
                        showUpdateStatus(Localizer.pickByLanguage("Versione ", "Version ", "Versión ", "Version ", "Versão ", "Versão ", "Версия ", "Sürüm ", "Version ") + Updater.installedVersionName(SettingsActivity.this)
                                + Localizer.pickByLanguage(": è l'ultima", ": it is the latest", ": es la última", " : c'est la plus récente", ": é a mais recente", ": é a mais recente", ": това е най-новата", ": en yeni sürüm bu", ": das ist die neueste")
                                + (info.code == 0 ? Localizer.pickByLanguage(" (nessuna versione sul sito)", " (no version on the site)", " (ninguna versión en la web)", " (aucune version sur le site)", " (nenhuma versão no site)", " (nenhuma versão no site)", " (няма версия на сайта)", " (sitede sürüm yok)", " (keine Version auf der Website)") : ""));
                    } else {
                        showUpdateStatus(Localizer.pickByLanguage("Nuova versione ", "New version ", "Nueva versión ", "Nouvelle version ", "Nova versão ", "Nova versão ", "Нова версия ", "Yeni sürüm ", "Neue Version ")
                                + info.name + Localizer.pickByLanguage(": installo…", ": installing…", ": instalando…", " : installation…", ": a instalar…", ": instalando…", ": инсталирам…", ": yükleniyor…", ": installiere…"));
                        // Install progress text is passed straight through to showUpdateStatus,
                        // which logs it and posts it to updateStatus.
                        Updater.install(SettingsActivity.this, new Updater.ProgressListener() {
                            @Override
                            public void onProgress(String text) {
                                showUpdateStatus(text);
                            }
                        });
                    }
                } catch (Exception error) {
                    // Any failure from fetching, comparing or installing ends up here, with the
                    // exception message after a localized error prefix.
                    showUpdateStatus(Localizer.pickByLanguage("ERRORE: ", "ERROR: ", "ERROR: ", "ERREUR : ", "ERRO: ", "ERRO: ", "ГРЕШКА: ", "HATA: ", "FEHLER: ") + error.getMessage());
                }
                // Runs after both the success and failure paths, re-enabling the button and
                // calling refreshUi so the log view shows the lines added during the check.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateButton.setEnabled(true);
                        refreshUi();
                    }
                });
            }
        }, "aggiornamento").start();
    }

    /**
     * Runs the Bluetooth gateway test on a thread named "prova-bt" and shows a check mark or a
     * cross with the result. The button is disabled for the length of the run.
     */
    public final void testBluetooth() {
        bluetoothTestButton.setEnabled(false);
        bluetoothStatus.setText(Localizer.pickByLanguage("Collegamento a Gateway via Bluetooth…", "Connecting to Gateway via Bluetooth…", "Conectando con Gateway por Bluetooth…", "Connexion à Gateway en Bluetooth…", "A ligar ao Gateway por Bluetooth…", "Conectando ao Gateway por Bluetooth…", "Свързвам се с Gateway през Bluetooth…", "Gateway'e Bluetooth ile bağlanılıyor…", "Verbinde über Bluetooth mit Gateway…"));
        new Thread(new Runnable() {
            @Override
            public void run() {
                String statusText;
                try {
                    // Throwing here sends a not-ready state through the same catch as a failed
                    // test, so both show as a cross with a message and are logged.
                    if (!BluetoothGateway.isBluetoothReady()) {
                        throw new Exception(Localizer.pickByLanguage("Bluetooth spento o nessun telefono accoppiato", "Bluetooth off or no paired phone", "Bluetooth apagado o ningún teléfono emparejado", "Bluetooth désactivé ou aucun téléphone associé", "Bluetooth desligado ou nenhum telemóvel emparelhado", "Bluetooth desligado ou nenhum celular pareado", "Bluetooth е изключен или няма сдвоен телефон", "Bluetooth kapalı veya eşleşmiş telefon yok", "Bluetooth aus oder kein gekoppeltes Telefon"));
                    }
                    // On success the text returned by testConnection follows the check mark;
                    // success is not logged to diagnostics.
                    statusText = "✓ " + BluetoothGateway.testConnection();
                } catch (Exception error) {
                    statusText = "✗ " + error.getMessage();
                    // Only failures go to the diagnostic log; refreshUi in the post below makes
                    // the new line visible.
                    prefs.appendDiag("Prova Bluetooth: " + statusText);
                }
                final String result = statusText;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        bluetoothStatus.setText(result);
                        bluetoothTestButton.setEnabled(true);
                        refreshUi();
                    }
                });
            }
        }, "prova-bt").start();
    }

    /**
     * Asks for the two-step verification password and passes it to TgWatch on a worker thread. A
     * rejected password shows the error and opens this dialog again, so the user can retry until
     * they cancel.
     */
    public final void showTelegramPasswordDialog() {
        // Password input type masks the characters as they are typed.
        final EditText input = createEditText("", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(this)
                .setTitle(Localizer.pickByLanguage("Password di Telegram", "Telegram password", "Contraseña de Telegram", "Mot de passe Telegram", "Palavra-passe do Telegram", "Senha do Telegram", "Парола за Telegram", "Telegram şifresi", "Telegram-Passwort"))
                .setMessage(Localizer.pickByLanguage("Hai la verifica in due passaggi: scrivi la password di Telegram", "You have two-step verification: type your Telegram password", "Tienes verificación en dos pasos: escribe la contraseña de Telegram", "Vous avez la validation en deux étapes : saisissez votre mot de passe Telegram", "Tem a verificação em dois passos: escreva a sua palavra-passe do Telegram", "Você tem a verificação em duas etapas: digite sua senha do Telegram", "Имате потвърждаване в две стъпки: въведете паролата си за Telegram", "İki adımlı doğrulamanız var: Telegram şifrenizi yazın", "Du hast die zweistufige Bestätigung: gib dein Telegram-Passwort ein"))
                .setView(input)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text is read on the UI thread, before the worker starts, because the view
                // must not be read from the background thread.
                final String password = input.getText().toString();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String errorMessage = null;
                        try {
                            // A normal return counts as accepted; any exception counts as a
                            // rejection and its message is shown.
                            TgWatch.linkWithPassword(password);
                        } catch (Exception error) {
                            errorMessage = error.getMessage();
                        }
                        final String result = errorMessage;
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshTelegramLink();
                                Toast.makeText(SettingsActivity.this,
                                        result == null ? Localizer.pickByLanguage("Telegram collegato ✓", "Telegram linked ✓", "Telegram vinculado ✓", "Telegram associé ✓", "Telegram associado ✓", "Telegram vinculado ✓", "Telegram е свързан ✓", "Telegram bağlandı ✓", "Telegram verbunden ✓")
                                                : Localizer.pickByLanguage("Password non accettata: ", "Password not accepted: ", "Contraseña no aceptada: ", "Mot de passe refusé : ", "Palavra-passe não aceite: ", "Senha não aceita: ", "Паролата не е приета: ", "Şifre kabul edilmedi: ", "Passwort nicht akzeptiert: ") + result,
                                        Toast.LENGTH_LONG).show();
                                // A non-null result means a rejection, so the dialog is shown
                                // again after the toast.
                                if (result != null) {
                                    showTelegramPasswordDialog();
                                }
                            }
                        });
                    }
                }).start();
            }
        })
                .setNegativeButton(Localizer.pickByLanguage("Annulla", "Cancel", "Cancelar", "Annuler", "Cancelar", "Cancelar", "Отказ", "İptal", "Abbrechen"), null)
                .show();
    }

    /** Collega o scollega Telegram sull'orologio. */
    public final void linkOrUnlinkTelegram() {
        // Telegram button handler. If already linked it confirms and unlinks; otherwise it starts
        // a QR link on a worker and reacts to the returned status string.
        TgWatch.init(this, prefs);
        if (TgWatch.isLinked()) {
            new AlertDialog.Builder(this)
                    .setMessage(Localizer.pickByLanguage("Scollegare Telegram dall'orologio?", "Unlink Telegram from the watch?", "¿Desvincular Telegram del reloj?", "Dissocier Telegram de la montre ?", "Desassociar o Telegram do relógio?", "Desvincular o Telegram do relógio?", "Да се прекъсне ли Telegram от часовника?", "Telegram saatten ayrılsın mı?", "Telegram von der Uhr trennen?"))
                    .setPositiveButton(Localizer.pickByLanguage("Scollega", "Unlink", "Desvincular", "Dissocier", "Desassociar", "Desvincular", "Прекъсни", "Bağlantıyı kes", "Trennen"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Unlink first, then disable, then log; refreshTelegramLink is
                                    // posted afterwards so the button reflects the new state.
                                    TgWatch.unlink();
                                    TgWatch.setEnabled(false);
                                    prefs.appendDiag("Telegram sull'orologio scollegato");
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshTelegramLink();
                                        }
                                    });
                                }
                            }).start();
                        }
                    })
                    .setNegativeButton(Localizer.pickByLanguage("Annulla", "Cancel", "Cancelar", "Annuler", "Cancelar", "Cancelar", "Отказ", "İptal", "Abbrechen"), null)
                    .show();
            // Stops here so the linking path below does not also run for an already linked
            // account.
            return;
        }
        // Interim caption while the QR link runs; refreshTelegramLink replaces it once the worker
        // posts back.
        telegramButton.setText(Localizer.pickByLanguage("Collego Telegram…", "Linking Telegram…", "Vinculando Telegram…", "Association de Telegram…", "A associar o Telegram…", "Vinculando o Telegram…", "Свързвам Telegram…", "Telegram bağlanıyor…", "Verbinde Telegram…"));
        new Thread(new Runnable() {
            @Override
            public void run() {
                String status;
                try {
                    status = TgWatch.linkWithQr();
                } catch (Exception error) {
                    // A leading "!" marks a failure so the UI code can tell errors apart from real
                    // status values; the message follows the marker.
                    status = "!" + error.getMessage();
                    prefs.appendDiag("Telegram sull'orologio: collegamento non riuscito (" + error.getMessage() + ")");
                }
                final String result = status;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshTelegramLink();
                        // The literal "password" status means two-step verification is on, so the
                        // password dialog follows; any status without the "!" marker is treated as
                        // success.
                        if ("password".equals(result)) {
                            // Serve la password della verifica in due passaggi.
                            showTelegramPasswordDialog();
                        } else if (result.startsWith("!")) {
                            // substring(1) drops the "!" marker so only the error message is
                            // shown.
                            Toast.makeText(SettingsActivity.this, result.substring(1), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(SettingsActivity.this, Localizer.pickByLanguage("Telegram collegato ✓", "Telegram linked ✓", "Telegram vinculado ✓", "Telegram associé ✓", "Telegram associado ✓", "Telegram vinculado ✓", "Telegram е свързан ✓", "Telegram bağlandı ✓", "Telegram verbunden ✓"), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * A new GradientDrawable is made on each call so that recoloring one button never changes
     * another's background; the corners use a 22 dp radius.
     */
    public final void setButtonColor(Button button, int color) {
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(dpToPx(22));
        button.setBackground(bg);
    }

    /**
     * Wraps a toggle action so that every tap runs it and then refreshUi; the action only needs to
     * flip the preference. The caption starts empty and is set by the first refreshUi.
     */
    public final Button createActionButton(final Runnable action) {
        Button button = createButton("", Color.parseColor("#1D2230"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                action.run();
                refreshUi();
            }
        });
        return button;
    }

    /**
     * Can be called from any thread: the diag append runs on the caller's thread, while setText is
     * posted to the main thread.
     */
    public final void showUpdateStatus(final String text) {
        prefs.appendDiag("Aggiornamento: " + text);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                updateStatus.setText(text);
            }
        });
    }

    /**
     * If WhatsApp is not connected this opens the QR screen; otherwise it asks before logging out.
     */
    public final void toggleWhatsApp() {
        if (!WaWatch.isConnected()) {
            // onResume calls refreshWhatsAppLink again when the user comes back from the QR
            // screen, so the button picks up a new link.
            startActivity(new Intent(this, WaQrActivity.class));
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(Localizer.pickByLanguage("Scollegare WhatsApp dall'orologio?", "Unlink WhatsApp from the watch?", "¿Desvincular WhatsApp del reloj?", "Dissocier WhatsApp de la montre ?", "Desassociar o WhatsApp do relógio?", "Desvincular o WhatsApp do relógio?", "Да се прекъсне ли WhatsApp от часовника?", "WhatsApp saatten ayrılsın mı?", "WhatsApp von der Uhr trennen?"))
                .setPositiveButton(Localizer.pickByLanguage("Scollega", "Unlink", "Desvincular", "Dissocier", "Desassociar", "Desvincular", "Прекъсни", "Bağlantıyı kes", "Trennen"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Logout runs on a worker; success and failure each add their
                                    // own diagnostic line.
                                    WaWatch.logout();
                                    prefs.appendDiag("WhatsApp sull'orologio scollegato");
                                } catch (Exception error) {
                                    prefs.appendDiag("WhatsApp sull'orologio: scollegamento non riuscito (" + error.getMessage() + ")");
                                }
                                // Called in both outcomes. It starts its own thread and posts its
                                // view changes, so calling it from this worker does not touch
                                // views here.
                                refreshWhatsAppLink();
                            }
                        }).start();
                    }
                })
                .setNegativeButton(Localizer.pickByLanguage("Annulla", "Cancel", "Cancelar", "Annuler", "Cancelar", "Cancelar", "Отказ", "İptal", "Abbrechen"), null)
                .show();
    }

    /**
     * Builds a single-line text field with white text, a rounded dark background and padding. Its
     * size follows Prefs.textScale() like the rest of the screen.
     */
    public final EditText createEditText(String text, int inputType) {
        EditText field = new EditText(this);
        field.setInputType(inputType);
        field.setSingleLine(true);
        field.setText(text);
        field.setTextColor(Color.WHITE);
        field.setHintTextColor(Color.parseColor("#6B7385"));
        // 15 sp multiplied by Prefs.textScale(), the same base size the buttons use.
        field.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15 * Prefs.textScale());
        int pad = dpToPx(12);
        field.setPadding(pad, dpToPx(10), pad, dpToPx(10));
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(Color.parseColor("#1D2230"));
        bg.setCornerRadius(dpToPx(10));
        field.setBackground(bg);
        return field;
    }

    /**
     * Builds a styled button in the given background color. setAllCaps(false) keeps the mixed-case
     * labels as written.
     */
    public final Button createButton(String text, int color) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15 * Prefs.textScale());
        setButtonColor(button, color);
        return button;
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. Example: density 1.5 and 22 dp gives
     * 33.0 + 0.5 = 33.5, which truncates to 33; density 2.0 gives 44.5, which becomes 44.
     */
    public final int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Caption helper: size is in sp times Prefs.textScale(), with 14 dp above and 6 dp below to
     * space the sections.
     */
    public final TextView createTextView(String text, int size, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size * Prefs.textScale());
        view.setPadding(0, dpToPx(14), 0, dpToPx(6));
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new Prefs(this);
        scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(Color.BLACK);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        // Side padding and top/bottom padding go through DimensionUtils; the bottom gets 60 dp
        // before adjusting.
        int pad = DimensionUtils.adjustSize(this, dpToPx(28));
        column.setPadding(pad, DimensionUtils.adjustMinSize(this, dpToPx(30)), pad, DimensionUtils.adjustMinSize(this, dpToPx(60)));
        scrollView.addView(column);
        TextView title = createTextView(Localizer.pickByLanguage("Impostazioni", "Settings", "Ajustes", "Réglages", "Definições", "Configurações", "Настройки", "Ayarlar", "Einstellungen"), 20, Color.WHITE);
        title.setGravity(Gravity.CENTER);
        column.addView(title);

        // Shuts Live down via Spegni.powerOff, with a reason string for the log, and then closes
        // the app's activities.
        Button powerOff = createButton(Localizer.pickByLanguage("⏻ Spegni Live", "⏻ Turn Live off", "⏻ Apagar Live", "⏻ Éteindre Live", "⏻ Desligar o Live", "⏻ Desligar o Live", "⏻ Изключи Live", "⏻ Live'ı kapat", "⏻ Live ausschalten"), Color.parseColor("#8E2B2B"));
        powerOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Spegni.powerOff(SettingsActivity.this, "dal tasto Spegni");
                // finishAffinity closes this activity and the ones below it in the same task, so
                // no other screen of the app stays on top after power-off.
                finishAffinity();
            }
        });
        column.addView(powerOff);
        column.addView(createTextView(
                Localizer.pickByLanguage("Risparmia batteria: niente collegamento con Gateway, avvisi né scossoni finché non riapri Live (icona, tasto o \"Apri\" da una notifica). I messaggi arrivano con le notifiche normali dell'orologio.", "Saves battery: no Gateway link, alerts or shakes until you open Live again (icon, button or \"Open\" from a notification). Messages arrive as the watch's normal notifications.", "Ahorra batería: sin conexión con Gateway, avisos ni sacudidas hasta que vuelvas a abrir Live (icono, botón o \"Abrir\" desde una notificación). Los mensajes llegan como notificaciones normales del reloj.", "Économise la batterie : pas de lien avec Gateway, ni alertes ni secousses jusqu'à ce que vous rouvriez Live (icône, bouton ou \"Ouvrir\" depuis une notification). Les messages arrivent comme notifications normales de la montre.", "Poupa bateria: sem ligação ao Gateway, avisos nem abanões até voltar a abrir o Live (ícone, botão ou \"Abrir\" a partir de uma notificação). As mensagens chegam como notificações normais do relógio.", "Economiza bateria: sem conexão com o Gateway, avisos nem chacoalhadas até você abrir o Live de novo (ícone, botão ou \"Abrir\" em uma notificação). As mensagens chegam como notificações normais do relógio.", "Пести батерия: без връзка с Gateway, известия и разклащания, докато не отворите Live отново (икона, бутон или \"Отвори\" от известие). Съобщенията идват като обикновени известия на часовника.", "Pil tasarrufu: Live'ı yeniden açana kadar (simge, düğme veya bir bildirimden \"Aç\") Gateway bağlantısı, uyarı ve sallama yok. Mesajlar saatin normal bildirimleri olarak gelir.", "Spart Akku: keine Verbindung zu Gateway, keine Hinweise und kein Schütteln, bis du Live wieder öffnest (Symbol, Taste oder \"Öffnen\" in einer Benachrichtigung). Nachrichten kommen als normale Benachrichtigungen der Uhr."),
                11, Color.parseColor("#6B7385")));

        // Spegnimento automatico dopo l'uso: sei durate in due righe da tre.
        column.addView(createTextView(
                Localizer.pickByLanguage("Spegni da solo dopo l'uso", "Turn off by itself after use", "Apagar solo después del uso", "S'éteindre tout seul après l'utilisation", "Desligar sozinho depois de usar", "Desligar sozinho depois do uso", "Изключвай се сам след употреба", "Kullanımdan sonra kendiliğinden kapan", "Nach der Nutzung von selbst ausschalten"), 14, Color.parseColor("#9AA3B5")));
        // Two rows of three fill autoOffButtons at index row * 3 + i, that is 0-2 on the first row
        // and 3-5 on the second.
        for (int row = 0; row < 2; row++) {
            LinearLayout line = new LinearLayout(this);
            line.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < 3; i++) {
                final int seconds = AUTO_OFF_SECONDS[row * 3 + i];
                // A delay of 0 gets the localized never caption; any other delay is formatted by
                // Spegni.formatDuration.
                Button choice = createButton(seconds == 0
                        ? Localizer.pickByLanguage("Mai", "Never", "Nunca", "Jamais", "Nunca", "Nunca", "Никога", "Asla", "Nie")
                        : Spegni.formatDuration(seconds), Color.parseColor("#1D2230"));
                // Padding and minimum widths are cleared so three equal-weight buttons fit in one
                // row.
                choice.setPadding(0, 0, 0, 0);
                choice.setMinWidth(0);
                choice.setMinimumWidth(0);
                choice.setSingleLine(true);
                // Autosize from 9 sp up to the scaled 15 sp, in steps of 1 (unit 2 is
                // COMPLEX_UNIT_SP). The max is kept at 10 or more so it stays above the 9 sp
                // minimum: a scale of 0.6 gives round(9.0) = 9, which is raised to 10.
                choice.setAutoSizeTextTypeUniformWithConfiguration(9, Math.max(10, Math.round(15 * Prefs.textScale())), 1, 2);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dpToPx(44), 1);
                params.setMargins(dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2));
                choice.setLayoutParams(params);
                choice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The captured seconds value is saved and logged (never, or the formatted
                        // duration), then refreshUi moves the highlight.
                        prefs.setAutoOffSeconds(seconds);
                        prefs.appendDiag("Spegnimento automatico: " + (seconds == 0 ? "mai" : Spegni.formatDuration(seconds) + " dopo l'uso"));
                        refreshUi();
                    }
                });
                autoOffButtons[row * 3 + i] = choice;
                line.addView(choice);
            }
            column.addView(line);
        }

        column.addView(createTextView(Localizer.pickByLanguage("Chiave API Gemini", "Gemini API key", "Clave API de Gemini", "Clé API Gemini", "Chave da API Gemini", "Chave da API Gemini", "API ключ на Gemini", "Gemini API anahtarı", "Gemini-API-Schlüssel"), 14, Color.parseColor("#9AA3B5")));
        // Prefilled with the stored key; the password input type masks it on screen.
        geminiKeyField = createEditText(prefs.getApiKey(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Hint order: a stored key shows saved; otherwise prefs.getGwKey() decides between the
        // uses-Gateway's text and a paste prompt.
        geminiKeyField.setHint(prefs.getApiKey().length() > 0
                ? Localizer.pickByLanguage("salvata", "saved", "guardada", "enregistrée", "guardada", "salva", "запазен", "kaydedildi", "gespeichert")
                : (prefs.getGwKey() ? Localizer.pickByLanguage("usa quella di Gateway", "uses Gateway's", "usa la de Gateway", "utilise celle de Gateway", "usa a do Gateway", "usa a do Gateway", "използва този от Gateway", "Gateway'inkini kullanır", "verwendet den von Gateway") : Localizer.pickByLanguage("incolla la chiave", "paste the key", "pega la clave", "collez la clé", "cole a chave", "cole a chave", "поставете ключа", "anahtarı yapıştırın", "Schlüssel einfügen")));
        column.addView(geminiKeyField);
        column.addView(createTextView(Localizer.pickByLanguage("Motore delle risposte", "Answer engine", "Motor de respuestas", "Moteur de réponse", "Motor de resposta", "Motor de resposta", "Двигател за отговори", "Yanıt motoru", "Antwort-Engine"), 14, Color.parseColor("#9AA3B5")));
        LinearLayout engineRow = new LinearLayout(this);
        engineRow.setOrientation(LinearLayout.HORIZONTAL);
        // One equal-weight button per engine key; tapping stores that key and lets refreshUi move
        // the highlight.
        for (int i = 0; i < ENGINE_KEYS.length; i++) {
            final String choice = ENGINE_KEYS[i];
            Button button = createButton(ENGINE_LABELS[i], Color.parseColor("#1D2230"));
            // The row uses a smaller 12 sp base so three captions fit side by side.
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12 * Prefs.textScale());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dpToPx(44), 1);
            params.setMargins(dpToPx(2), 0, dpToPx(2), 0);
            button.setLayoutParams(params);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    prefs.setEngine(choice);
                    refreshUi();
                }
            });
            engineButtons[i] = button;
            engineRow.addView(button);
        }
        column.addView(engineRow);
        column.addView(createTextView(Localizer.pickByLanguage("Auto: Gemini ascolta le domande; Groq risponde in un attimo a notizie, meteo di altri luoghi e domande scritte, e sostituisce Gemini se non risponde.", "Auto: Gemini listens to questions; Groq answers news, weather elsewhere and typed questions in a flash, and stands in if Gemini fails.", "Auto: Gemini escucha las preguntas; Groq responde al instante noticias, tiempo de otros lugares y preguntas escritas, y sustituye a Gemini si falla.", "Auto : Gemini écoute les questions ; Groq répond en un éclair aux actualités, à la météo ailleurs et aux questions écrites, et prend le relais si Gemini échoue.", "Auto: o Gemini ouve as perguntas; o Groq responde num instante a notícias, meteorologia noutros sítios e perguntas escritas, e substitui o Gemini se falhar.", "Auto: o Gemini ouve as perguntas; o Groq responde num instante a notícias, clima em outros lugares e perguntas digitadas, e substitui o Gemini se ele falhar.", "Авто: Gemini слуша въпросите; Groq отговаря мигновено за новини, времето другаде и написани въпроси и заменява Gemini, ако не успее.", "Otomatik: Gemini soruları dinler; Groq haberleri, başka yerlerin havasını ve yazılı soruları anında yanıtlar ve Gemini başarısız olursa onun yerine geçer.", "Auto: Gemini hört die Fragen; Groq beantwortet Nachrichten, Wetter anderswo und geschriebene Fragen blitzschnell und springt ein, wenn Gemini ausfällt."), 11, Color.parseColor("#6B7385")));

        column.addView(createTextView(Localizer.pickByLanguage("Chiave API Groq", "Groq API key", "Clave API de Groq", "Clé API Groq", "Chave da API Groq", "Chave da API Groq", "API ключ на Groq", "Groq API anahtarı", "Groq-API-Schlüssel"), 14, Color.parseColor("#9AA3B5")));
        groqKeyField = createEditText(prefs.getGroqKey(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Hint order: saved if a key is stored, else the uses-Gateway's text when
        // prefs.getGwGroq() is set, else a fixed placeholder.
        groqKeyField.setHint(prefs.getGroqKey().length() > 0
                ? Localizer.pickByLanguage("salvata", "saved", "guardada", "enregistrée", "guardada", "salva", "запазен", "kaydedildi", "gespeichert")
                : (prefs.getGwGroq() ? Localizer.pickByLanguage("usa quella di Gateway", "uses Gateway's", "usa la de Gateway", "utilise celle de Gateway", "usa a do Gateway", "usa a do Gateway", "използва този от Gateway", "Gateway'inkini kullanır", "verwendet den von Gateway") : "gsk_\u2026"));
        column.addView(groqKeyField);
        column.addView(createTextView(Localizer.pickByLanguage("Con Groq: voce del telefono (Groq non ha voci italiane gratuite)", "With Groq: phone voice (Groq has no free Italian voices)", "Con Groq: voz del teléfono (Groq no tiene voces gratuitas en español)", "Avec Groq : voix du téléphone (Groq n'a pas de voix françaises gratuites)", "Com o Groq: voz do telemóvel (o Groq não tem vozes portuguesas gratuitas)", "Com o Groq: voz do celular (o Groq não tem vozes gratuitas em português)", "С Groq: гласът на телефона (Groq няма безплатни български гласове)", "Groq ile: telefonun sesi (Groq'un ücretsiz Türkçe sesi yok)", "Mit Groq: Stimme des Telefons (Groq hat keine kostenlosen deutschen Stimmen)"), 14, Color.parseColor("#9AA3B5")));
        // This and the following toggles are built with createActionButton, so each one only flips
        // its own preference.
        groqVoiceButton = createActionButton(new Runnable() {
            @Override
            public void run() {
                prefs.setGroqPhoneVoice(!prefs.getGroqPhoneVoice());
            }
        });
        column.addView(groqVoiceButton);

        column.addView(createTextView(Localizer.pickByLanguage("Città", "City", "Ciudad", "Ville", "Cidade", "Cidade", "Град", "Şehir", "Stadt"), 14, Color.parseColor("#9AA3B5")));
        // CAP_WORDS asks the keyboard to capitalize each word of the city name.
        cityField = createEditText(prefs.getCity(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        cityField.setHint(Localizer.pickByLanguage("es. Roma", "e.g. London", "p. ej. Madrid", "ex. Paris", "ex. Lisboa", "ex. São Paulo", "напр. София", "ör. İstanbul", "z. B. Berlin"));
        column.addView(cityField);

        column.addView(createTextView(Localizer.pickByLanguage("Lingua", "Language", "Idioma", "Langue", "Idioma", "Idioma", "Език", "Dil", "Sprache"), 14, Color.parseColor("#9AA3B5")));
        // Final so the click listener can relabel it; refreshUi does not handle this caption, so
        // the listener sets it itself.
        final Button languageButton = createButton(buildLanguageLabel(), Color.parseColor("#1D2230"));
        languageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cycles through the manual languages and then back to following the phone.
                // Example: with no manual choice the index is -1, so the next is 0 and
                // shortCodes[0] is stored; from the last code the next index equals the length,
                // and "" is stored.
                int currentIndex = Localizer.languageIndexOf(prefs.getLingua());
                int nextIndex = currentIndex + 1;
                String[] codes = Localizer.shortCodes;
                prefs.setLingua(nextIndex < codes.length ? codes[nextIndex] : "");
                prefs.appendDiag("Lingua scelta a mano: " + (prefs.getLingua().length() > 0 ? prefs.getLingua() : "come il telefono"));
                // Only this caption changes here; other captions on the screen keep the language
                // they were built with.
                languageButton.setText(buildLanguageLabel());
            }
        });
        column.addView(languageButton);
        column.addView(createTextView(
                Localizer.pickByLanguage("Di base Live parla la lingua del telefono, anche se l'orologio è in un'altra lingua. Tocca per sceglierne una.", "By default Live speaks the phone's language, even if the watch is set to another one. Tap to choose one.", "Por defecto Live habla el idioma del teléfono, aunque el reloj esté en otro. Toca para elegir uno.", "Par défaut Live parle la langue du téléphone, même si la montre est dans une autre langue. Touchez pour en choisir une.", "Por predefinição o Live fala o idioma do telemóvel, mesmo que o relógio esteja noutro. Toque para escolher um.", "Por padrão o Live fala o idioma do celular, mesmo que o relógio esteja em outro. Toque para escolher um.", "По подразбиране Live говори езика на телефона, дори ако часовникът е на друг език. Докоснете, за да изберете.", "Live varsayılan olarak saat başka bir dilde olsa bile telefonun dilini konuşur. Seçmek için dokunun.", "Standardmäßig spricht Live die Sprache des Telefons, auch wenn die Uhr auf eine andere eingestellt ist. Tippe, um eine zu wählen."),
                11, Color.parseColor("#6B7385")));

        column.addView(createTextView(Localizer.pickByLanguage("Codice di Gateway Assistant", "Gateway Assistant code", "Código de Gateway Assistant", "Code Gateway Assistant", "Código do Gateway Assistant", "Código do Gateway Assistant", "Код на Gateway Assistant", "Gateway Assistant kodu", "Code von Gateway Assistant"), 14, Color.parseColor("#9AA3B5")));
        // NO_SUGGESTIONS stops the keyboard from offering suggestions for the code.
        gatewayCodeField = createEditText(prefs.getGwTopic(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        gatewayCodeField.setHint(Localizer.pickByLanguage("gw… (sezione 3 in Gateway)", "gw… (section 3 in Gateway)", "gw… (sección 3 en Gateway)", "gw… (section 3 dans Gateway)", "gw… (secção 3 no Gateway)", "gw… (seção 3 no Gateway)", "gw… (раздел 3 в Gateway)", "gw… (Gateway'de 3. bölüm)", "gw… (Abschnitt 3 in Gateway)"));
        column.addView(gatewayCodeField);

        column.addView(createTextView(Localizer.pickByLanguage("Risposta a voce", "Spoken answer", "Respuesta hablada", "Réponse vocale", "Resposta falada", "Resposta falada", "Гласов отговор", "Sesli yanıt", "Gesprochene Antwort"), 14, Color.parseColor("#9AA3B5")));
        // Uses createButton with its own listener that flips voiceOn and calls refreshUi, the same
        // thing createActionButton does for the other toggles.
        spokenAnswerButton = createButton("", Color.parseColor("#1D2230"));
        spokenAnswerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefs.setVoiceOn(!prefs.getVoiceOn());
                refreshUi();
            }
        });
        column.addView(spokenAnswerButton);
        column.addView(createTextView(Localizer.pickByLanguage("Ascolto automatico all'apertura", "Listen automatically on open", "Escuchar al abrir", "Écouter automatiquement à l'ouverture", "Ouvir automaticamente ao abrir", "Ouvir automaticamente ao abrir", "Слушай автоматично при отваряне", "Açılınca otomatik dinle", "Beim Öffnen automatisch zuhören"), 14, Color.parseColor("#9AA3B5")));
        autoListenButton = createActionButton(new Runnable() {
            @Override
            public void run() {
                prefs.setAutoListen(!prefs.getAutoListen());
            }
        });
        column.addView(autoListenButton);
        column.addView(createTextView(Localizer.pickByLanguage("Pausa rapida (frasi brevi: invio dopo 1,1 s)", "Quick pause (short phrases: send after 1.1 s)", "Pausa rápida (frases cortas: envío tras 1,1 s)", "Pause rapide (phrases courtes : envoi après 1,1 s)", "Pausa rápida (frases curtas: envia após 1,1 s)", "Pausa rápida (frases curtas: envia após 1,1 s)", "Бърза пауза (кратки фрази: изпращане след 1,1 s)", "Hızlı duraklama (kısa cümleler: 1,1 s sonra gönder)", "Kurze Pause (kurze Sätze: senden nach 1,1 s)"), 14, Color.parseColor("#9AA3B5")));
        quickPauseButton = createActionButton(new Runnable() {
            @Override
            public void run() {
                prefs.setFastPause(!prefs.getFastPause());
            }
        });
        column.addView(quickPauseButton);

        column.addView(createTextView(Localizer.pickByLanguage("Voce rapida (due pezzi in parallelo)", "Fast voice (two parts in parallel)", "Voz rápida (dos partes en paralelo)", "Voix rapide (deux parties en parallèle)", "Voz rápida (duas partes em paralelo)", "Voz rápida (duas partes em paralelo)", "Бърз глас (две части паралелно)", "Hızlı ses (iki parça paralel)", "Schnelle Stimme (zwei Teile parallel)"), 14, Color.parseColor("#9AA3B5")));
        fastVoiceButton = createActionButton(new Runnable() {
            @Override
            public void run() {
                prefs.setVoiceFast(!prefs.getVoiceFast());
            }
        });
        column.addView(fastVoiceButton);

        column.addView(createTextView(Localizer.pickByLanguage("Voce di Gemini tramite Gateway (Bluetooth, più rapida)", "Gemini voice via Gateway (Bluetooth, faster)", "Voz de Gemini a través de Gateway (Bluetooth, más rápida)", "Voix Gemini via Gateway (Bluetooth, plus rapide)", "Voz do Gemini através do Gateway (Bluetooth, mais rápida)", "Voz do Gemini pelo Gateway (Bluetooth, mais rápida)", "Глас на Gemini през Gateway (Bluetooth, по-бързо)", "Gateway üzerinden Gemini sesi (Bluetooth, daha hızlı)", "Gemini-Stimme über Gateway (Bluetooth, schneller)"), 14, Color.parseColor("#9AA3B5")));
        geminiGatewayVoiceButton = createActionButton(new Runnable() {
            @Override
            public void run() {
                prefs.setGwVoice(!prefs.getGwVoice());
            }
        });
        column.addView(geminiGatewayVoiceButton);

        column.addView(createTextView(Localizer.pickByLanguage("Voce del telefono per tutte le risposte (più rapida)", "Phone voice for all answers (faster)", "Voz del teléfono para todas las respuestas (más rápida)", "Voix du téléphone pour toutes les réponses (plus rapide)", "Voz do telemóvel para todas as respostas (mais rápida)", "Voz do celular para todas as respostas (mais rápida)", "Гласът на телефона за всички отговори (по-бързо)", "Tüm yanıtlar için telefonun sesi (daha hızlı)", "Stimme des Telefons für alle Antworten (schneller)"), 14, Color.parseColor("#9AA3B5")));
        phoneVoiceAllButton = createActionButton(new Runnable() {
            @Override
            public void run() {
                prefs.setPhoneVoice(!prefs.getPhoneVoice());
            }
        });
        column.addView(phoneVoiceAllButton);

        column.addView(createTextView(Localizer.pickByLanguage("Leggi a voce i messaggi pronti (poi dimmi «invia») e l'esito (comodo alla guida)", "Read ready messages aloud (then say «send») and the result (handy when driving)", "Leer en voz alta los mensajes listos (luego di «envía») y el resultado (útil al conducir)", "Lire à voix haute les messages prêts (puis dites « envoie ») et le résultat (pratique en voiture)", "Ler em voz alta as mensagens prontas (depois diga «envia») e o resultado (útil a conduzir)", "Ler em voz alta as mensagens prontas (depois diga «envia») e o resultado (útil dirigindo)", "Чети на глас готовите съобщения (после кажете «изпрати») и резултата (удобно при шофиране)", "Hazır mesajları ve sonucu sesli oku (sonra «gönder» deyin; araba kullanırken pratik)", "Fertige Nachrichten vorlesen (dann «senden» sagen) und das Ergebnis (praktisch beim Fahren)"), 14, Color.parseColor("#9AA3B5")));
        readAloudButton = createActionButton(new Runnable() {
            @Override
            public void run() {
                prefs.setReadOutcome(!prefs.getReadOutcome());
            }
        });
        column.addView(readAloudButton);

        column.addView(createTextView(Localizer.pickByLanguage("Domanda compressa (AAC, più veloce)", "Compressed question (AAC, faster)", "Pregunta comprimida (AAC, más rápida)", "Question compressée (AAC, plus rapide)", "Pergunta comprimida (AAC, mais rápida)", "Pergunta comprimida (AAC, mais rápida)", "Компресиран въпрос (AAC, по-бързо)", "Sıkıştırılmış soru (AAC, daha hızlı)", "Komprimierte Frage (AAC, schneller)"), 14, Color.parseColor("#9AA3B5")));
        compressedQuestionButton = createActionButton(new Runnable() {
            @Override
            public void run() {
                prefs.setAac(!prefs.getAac());
            }
        });
        column.addView(compressedQuestionButton);

        // When a Live model name is stored, it is added to the caption on a second line.
        column.addView(createTextView(Localizer.pickByLanguage("Gemini Live: voce in diretta (serve il Wi-Fi o l'LTE dell'orologio)", "Gemini Live: live voice (needs the watch's Wi-Fi or LTE)", "Gemini Live: voz en directo (necesita el Wi-Fi o LTE del reloj)", "Gemini Live : voix en direct (nécessite le Wi-Fi ou la LTE de la montre)", "Gemini Live: voz em direto (precisa do Wi-Fi ou LTE do relógio)", "Gemini Live: voz ao vivo (precisa do Wi-Fi ou LTE do relógio)", "Gemini Live: глас на живо (нужни са Wi-Fi или LTE на часовника)", "Gemini Live: canlı ses (saatin Wi-Fi'ı veya LTE'si gerekir)", "Gemini Live: Live-Stimme (braucht WLAN oder LTE der Uhr)") + (prefs.getLiveModel().length() > 0 ? "\n" + prefs.getLiveModel() : ""), 14, Color.parseColor("#9AA3B5")));
        geminiLiveButton = createActionButton(new Runnable() {
            @Override
            public void run() {
                prefs.setLiveOn(!prefs.getLiveOn());
            }
        });
        column.addView(geminiLiveButton);

        column.addView(createTextView(Localizer.pickByLanguage("Sveglie del telefono: avviso con Spegni e Posticipa", "Phone alarms: alert with Stop and Snooze", "Alarmas del teléfono: aviso con Apagar y Posponer", "Alarmes du téléphone : alerte avec Arrêter et Répéter", "Alarmes do telemóvel: aviso com Parar e Adiar", "Alarmes do celular: aviso com Parar e Soneca", "Аларми на телефона: известие със Спри и Отложи", "Telefon alarmları: Durdur ve Ertele ile uyarı", "Wecker des Telefons: Hinweis mit Stopp und Schlummern"), 14, Color.parseColor("#9AA3B5")));
        phoneAlarmsButton = createActionButton(new Runnable() {
            @Override
            public void run() {
                // The new value is read back after the flip: on restores the phone alarms, off
                // cancels all of them.
                prefs.setPhoneAlarms(!prefs.getPhoneAlarms());
                if (prefs.getPhoneAlarms()) {
                    PhoneAlarm.restoreOnStart(SettingsActivity.this);
                } else {
                    PhoneAlarm.cancelAll(SettingsActivity.this);
                }
            }
        });
        column.addView(phoneAlarmsButton);

        column.addView(createTextView(Localizer.pickByLanguage("WhatsApp sull'orologio: se il telefono non è raggiungibile, i messaggi partono dall'orologio (serve internet)", "WhatsApp on the watch: if the phone can't be reached, messages are sent from the watch (needs internet)", "WhatsApp en el reloj: si el teléfono no responde, los mensajes salen del reloj (necesita internet)", "WhatsApp sur la montre : si le téléphone est injoignable, les messages partent de la montre (Internet nécessaire)", "WhatsApp no relógio: se o telemóvel estiver inacessível, as mensagens saem do relógio (precisa de internet)", "WhatsApp no relógio: se o celular estiver inacessível, as mensagens saem do relógio (precisa de internet)", "WhatsApp на часовника: ако телефонът е недостъпен, съобщенията тръгват от часовника (нужен е интернет)", "Saatte WhatsApp: telefona ulaşılamazsa mesajlar saatten gönderilir (internet gerekir)", "WhatsApp auf der Uhr: wenn das Telefon nicht erreichbar ist, werden Nachrichten von der Uhr gesendet (braucht Internet)"), 14, Color.parseColor("#9AA3B5")));
        // Starts with an empty caption; the thread started by refreshWhatsAppLink two lines below
        // fills it once it posts back.
        whatsAppButton = createButton("", Color.parseColor("#1D2230"));
        whatsAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleWhatsApp();
            }
        });
        column.addView(whatsAppButton);
        // Also runs from onResume, so on first open the WhatsApp state is read twice.
        refreshWhatsAppLink();

        column.addView(createTextView(Localizer.pickByLanguage("Telegram sull'orologio: se il telefono non è collegato via Bluetooth, leggi e mandi i Telegram dall'orologio (LTE o Wi-Fi). Si collega una volta, vicino al telefono, con Telegram diretto attivo in Gateway", "Telegram on the watch: when the phone isn't connected via Bluetooth, read and send Telegram from the watch (LTE or Wi-Fi). Link it once, near the phone, with Direct Telegram on in Gateway", "Telegram en el reloj: si el teléfono no está conectado por Bluetooth, lees y envías Telegram desde el reloj (LTE o Wi-Fi). Se vincula una vez, cerca del teléfono, con Telegram directo activo en Gateway", "Telegram sur la montre : quand le téléphone n'est pas connecté en Bluetooth, lisez et envoyez Telegram depuis la montre (LTE ou Wi-Fi). Associez-le une fois, près du téléphone, avec Telegram direct activé dans Gateway", "Telegram no relógio: quando o telemóvel não está ligado por Bluetooth, leia e envie Telegram a partir do relógio (LTE ou Wi-Fi). Associe uma vez, perto do telemóvel, com o Telegram direto ativo no Gateway", "Telegram no relógio: quando o celular não está conectado por Bluetooth, leia e envie Telegram pelo relógio (LTE ou Wi-Fi). Vincule uma vez, perto do celular, com o Telegram direto ativado no Gateway", "Telegram на часовника: когато телефонът не е свързан през Bluetooth, четете и пращайте Telegram от часовника (LTE или Wi-Fi). Свържете го веднъж, близо до телефона, с включен Директен Telegram в Gateway", "Saatte Telegram: telefon Bluetooth ile bağlı değilken Telegram'ı saatten okuyun ve gönderin (LTE veya Wi-Fi). Bir kez, telefonun yanında, Gateway'de Doğrudan Telegram açıkken bağlayın", "Telegram auf der Uhr: wenn das Telefon nicht über Bluetooth verbunden ist, Telegram von der Uhr lesen und senden (LTE oder WLAN). Einmal in der Nähe des Telefons verbinden, mit Telegram direkt in Gateway eingeschaltet"), 14, Color.parseColor("#9AA3B5")));
        telegramButton = createButton("", Color.parseColor("#1D2230"));
        telegramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                linkOrUnlinkTelegram();
            }
        });
        column.addView(telegramButton);
        // Runs on the UI thread here, so the Telegram caption is set before the screen is shown;
        // onResume runs it again.
        refreshTelegramLink();

        // Cronologia di avvisi e notifiche: resta su memoria dell'orologio e scade da sola.
        column.addView(createTextView(Localizer.pickByLanguage("Cronologia degli avvisi e delle notifiche (resta solo sull'orologio, ultimi 3 giorni). Si apre anche da Contatti", "History of alerts and notifications (kept only on the watch, last 3 days). Also opens from Contacts", "Historial de avisos y notificaciones (solo en el reloj, últimos 3 días). También se abre desde Contactos", "Historique des alertes et notifications (gardé seulement sur la montre, 3 derniers jours). S'ouvre aussi depuis Contacts", "Histórico de avisos e notificações (guardado só no relógio, últimos 3 dias). Também abre a partir de Contactos", "Histórico de avisos e notificações (guardado só no relógio, últimos 3 dias). Também abre em Contatos", "Хронология на известията (пази се само в часовника, последните 3 дни). Отваря се и от Контакти", "Uyarı ve bildirim geçmişi (yalnızca saatte tutulur, son 3 gün). Kişiler'den de açılır", "Verlauf der Hinweise und Benachrichtigungen (nur auf der Uhr gespeichert, letzte 3 Tage). Öffnet sich auch über Kontakte"), 14, Color.parseColor("#9AA3B5")));
        // Only flips the history preference; the history itself is opened by the next button.
        historyToggleButton = createActionButton(new Runnable() {
            @Override
            public void run() {
                prefs.setHistoryOn(!prefs.getHistoryOn());
            }
        });
        column.addView(historyToggleButton);
        // Opens CronologiaActivity on top; that screen is not needed to turn history on or off.
        Button historyButton = createButton("🕘 " + Localizer.pickByLanguage("Apri la cronologia", "Open history", "Abrir el historial", "Ouvrir l'historique", "Abrir histórico", "Abrir histórico", "Отвори хронологията", "Geçmişi aç", "Verlauf öffnen"), Color.parseColor("#1D2230"));
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SettingsActivity.this, CronologiaActivity.class));
            }
        });
        column.addView(historyButton);

        column.addView(createTextView(Localizer.pickByLanguage("Vibra con gli avvisi dei messaggi e le notifiche del telefono", "Vibrate with message alerts and phone notifications", "Vibrar con los avisos de mensajes y las notificaciones del teléfono", "Vibrer avec les alertes de messages et les notifications du téléphone", "Vibrar com avisos de mensagens e notificações do telemóvel", "Vibrar com avisos de mensagens e notificações do celular", "Вибрирай при известия за съобщения и от телефона", "Mesaj uyarıları ve telefon bildirimlerinde titreşim", "Bei Nachrichtenhinweisen und Telefonbenachrichtigungen vibrieren"), 14, Color.parseColor("#9AA3B5")));
        vibrateButton = createActionButton(new Runnable() {
            @Override
            public void run() {
                prefs.setAlertVibrate(!prefs.getAlertVibrate());
            }
        });
        column.addView(vibrateButton);

        column.addView(createTextView(Localizer.pickByLanguage("Avvisi al polso alzato: lo schermo non si accende, l'avviso compare quando alzi il polso (serve \"Alza per attivare\" nelle impostazioni dell'orologio)", "Alerts on wrist raise: the screen doesn't turn on, the alert appears when you raise your wrist (needs \"Raise to wake\" in the watch settings)", "Avisos al levantar la muñeca: la pantalla no se enciende, el aviso aparece al levantar la muñeca (necesita \"Levantar para activar\" en los ajustes del reloj)", "Alertes au lever du poignet : l'écran ne s'allume pas, l'alerte apparaît quand vous levez le poignet (nécessite \"Lever pour activer\" dans les réglages de la montre)", "Avisos ao levantar o pulso: o ecrã não acende, o aviso aparece quando levanta o pulso (precisa de \"Levantar para ativar\" nas definições do relógio)", "Avisos ao levantar o pulso: a tela não acende, o aviso aparece quando você levanta o pulso (precisa de \"Levantar para ativar\" nas configurações do relógio)", "Известия при вдигане на китката: екранът не светва, известието се показва, когато вдигнете китката (нужно е \"Вдигни за събуждане\" в настройките на часовника)", "Bilek kaldırınca uyarı: ekran açılmaz, bileğinizi kaldırınca uyarı görünür (saat ayarlarında \"Kaldırınca uyandır\" gerekir)", "Hinweise beim Anheben des Handgelenks: der Bildschirm schaltet sich nicht ein, der Hinweis erscheint, wenn du das Handgelenk hebst (braucht \"Zum Aktivieren anheben\" in den Einstellungen der Uhr)"), 14, Color.parseColor("#9AA3B5")));
        wristRaiseButton = createActionButton(new Runnable() {
            @Override
            public void run() {
                prefs.setAlertWrist(!prefs.getAlertWrist());
            }
        });
        column.addView(wristRaiseButton);

        column.addView(createTextView(
                Localizer.pickByLanguage("Tasto inferiore: apre Live al posto di Celia (spento: il tasto apre Celia come di serie)", "Lower button: opens Live instead of Celia (off: the button opens Celia as usual)", "Botón inferior: abre Live en lugar de Celia (apagado: el botón abre Celia como de serie)", "Bouton du bas : ouvre Live au lieu de Celia (désactivé : le bouton ouvre Celia comme d'habitude)", "Botão inferior: abre o Live em vez da Celia (desligado: o botão abre a Celia como sempre)", "Botão de baixo: abre o Live em vez da Celia (desativado: o botão abre a Celia como sempre)", "Долен бутон: отваря Live вместо Celia (изключено: бутонът отваря Celia както обикновено)", "Alt düğme: Celia yerine Live'ı açar (kapalı: düğme her zamanki gibi Celia'yı açar)", "Untere Taste: öffnet Live statt Celia (aus: die Taste öffnet Celia wie gewohnt)"),
                14, Color.parseColor("#9AA3B5")));
        // Flips the preference shown by the lower-button caption above.
        lowerButton = createActionButton(new Runnable() {
            @Override
            public void run() {
                prefs.setCeliaSwap(!prefs.getCeliaSwap());
            }
        });
        column.addView(lowerButton);

        column.addView(createTextView(Localizer.pickByLanguage("Scossoni: uno invia la domanda o ferma la voce, due chiudono l'app", "Shakes: one sends the question or stops the voice, two close the app", "Sacudidas: una envía la pregunta o para la voz, dos cierran la app", "Secousses : une envoie la question ou arrête la voix, deux ferment l'app", "Abanões: um envia a pergunta ou para a voz, dois fecham a app", "Chacoalhadas: uma envia a pergunta ou para a voz, duas fecham o app", "Разклащания: едно изпраща въпроса или спира гласа, две затварят приложението", "Sallama: bir kez soruyu gönderir veya sesi durdurur, iki kez uygulamayı kapatır", "Schütteln: einmal sendet die Frage oder stoppt die Stimme, zweimal schließt die App"), 14, Color.parseColor("#9AA3B5")));
        // Flips the shake-gesture preference.
        shakeButton = createActionButton(new Runnable() {
            @Override
            public void run() {
                prefs.setShake(!prefs.getShake());
            }
        });
        column.addView(shakeButton);

        column.addView(createTextView(Localizer.pickByLanguage("Prova: due scossoni forti aprono l'app (schermo acceso)", "Trial: two strong shakes open the app (screen on)", "Prueba: dos sacudidas fuertes abren la app (pantalla encendida)", "Essai : deux fortes secousses ouvrent l'app (écran allumé)", "Teste: dois abanões fortes abrem a app (ecrã ligado)", "Teste: duas chacoalhadas fortes abrem o app (tela ligada)", "Проба: две силни разклащания отварят приложението (екранът включен)", "Deneme: iki güçlü sallama uygulamayı açar (ekran açıkken)", "Test: zweimal kräftig schütteln öffnet die App (Bildschirm an)"), 14, Color.parseColor("#9AA3B5")));
        // Flips the two-shakes-open preference.
        shakeTestButton = createActionButton(new Runnable() {
            @Override
            public void run() {
                prefs.setShakeOpen(!prefs.getShakeOpen());
            }
        });
        column.addView(shakeTestButton);

        column.addView(createTextView(Localizer.pickByLanguage("Diagnostica dettagliata: registra le schermate dell'orologio (consuma un po' di più, solo per cercare problemi)", "Detailed diagnostics: logs the watch screens (uses a bit more battery, only for troubleshooting)", "Diagnóstico detallado: registra las pantallas del reloj (consume un poco más, solo para buscar problemas)", "Diagnostic détaillé : enregistre les écrans de la montre (un peu plus de batterie, seulement pour les problèmes)", "Diagnóstico detalhado: regista os ecrãs do relógio (gasta um pouco mais de bateria, só para problemas)", "Diagnóstico detalhado: registra as telas do relógio (gasta um pouco mais de bateria, só para problemas)", "Подробна диагностика: записва екраните на часовника (малко повече батерия, само при проблеми)", "Ayrıntılı tanılama: saat ekranlarını kaydeder (biraz daha pil harcar, sadece sorun giderme için)", "Ausführliche Diagnose: protokolliert die Bildschirme der Uhr (braucht etwas mehr Akku, nur zur Fehlersuche)"), 14, Color.parseColor("#9AA3B5")));
        // Flips the detailed-diagnostics preference.
        diagnosticsButton = createActionButton(new Runnable() {
            @Override
            public void run() {
                prefs.setDiagDetail(!prefs.getDiagDetail());
            }
        });
        column.addView(diagnosticsButton);

        column.addView(createTextView(Localizer.pickByLanguage(
                "Invio dopo silenzio di", "Send after silence of", "Enviar tras un silencio de", "Envoyer après un silence de", "Enviar após silêncio de", "Enviar após silêncio de", "Изпрати след тишина от", "Şu kadar sessizlikten sonra gönder:", "Senden nach einer Stille von"), 14, Color.parseColor("#9AA3B5")));
        LinearLayout silenceRow = new LinearLayout(this);
        silenceRow.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < SILENCE_VALUES.length; i++) {
            final float value = SILENCE_VALUES[i];
            // Whole values drop the decimals and the others use a comma: 2.0 becomes "2 s" and 1.5
            // becomes "1,5 s".
            Button button = createButton((value % 1 == 0 ? String.valueOf((int) value) : String.valueOf(value).replace('.', ',')) + " s", Color.parseColor("#1D2230"));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dpToPx(44), 1);
            params.setMargins(dpToPx(2), 0, dpToPx(2), 0);
            button.setLayoutParams(params);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    prefs.setSilence(value);
                    refreshUi();
                }
            });
            silenceButtons[i] = button;
            silenceRow.addView(button);
        }
        column.addView(silenceRow);

        column.addView(createTextView(Localizer.pickByLanguage("Dimensione del testo (risposte, chat, cronologia, casa, sveglie…)", "Text size (answers, chats, history, home, alarms…)", "Tamaño del texto (respuestas, chats, historial, casa, alarmas…)", "Taille du texte (réponses, discussions, historique, maison, réveils…)", "Tamanho do texto (respostas, conversas, histórico, casa, alarmes…)", "Tamanho do texto (respostas, conversas, histórico, casa, alarmes…)", "Размер на текста (отговори, чатове, хронология, дом, будилници…)", "Metin boyutu (yanıtlar, sohbetler, geçmiş, ev, alarmlar…)", "Textgröße (Antworten, Chats, Verlauf, Startseite, Wecker…)"), 14, Color.parseColor("#9AA3B5")));
        LinearLayout sizeRow = new LinearLayout(this);
        sizeRow.setOrientation(LinearLayout.HORIZONTAL);
        String[] sizeNames = {Localizer.pickByLanguage("Normale", "Normal", "Normal", "Normal", "Normal", "Normal", "Нормален", "Normal", "Normal"),
                Localizer.pickByLanguage("Grande", "Large", "Grande", "Grand", "Grande", "Grande", "Голям", "Büyük", "Groß"),
                Localizer.pickByLanguage("Molto gr.", "Extra L", "Muy gr.", "Très grand", "Muito grande", "Muito grande", "Много голям", "Çok büyük", "Extra L")};
        for (int i = 0; i < 3; i++) {
            Button button = createButton(sizeNames[i], Color.parseColor("#1D2230"));
            // getTextSize returns pixels, so PX is used to scale it directly: level 0, 1 and 2
            // show at 1.00, 1.12 and 1.24 times the base size, as a preview of each level.
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, button.getTextSize() * (1f + i * 0.12f));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dpToPx(48), 1);
            params.setMargins(dpToPx(2), 0, dpToPx(2), 0);
            button.setLayoutParams(params);
            // Copied to a final local so each listener keeps its own level.
            final int size = i;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    prefs.setTextSize(size);
                    refreshUi();
                }
            });
            textSizeButtons[i] = button;
            sizeRow.addView(button);
        }
        column.addView(sizeRow);

        // Salva i campi di testo e chiude; i pulsanti qui sopra salvano subito da soli.
        Button saveSettings = createButton(Localizer.pickByLanguage("Salva", "Save", "Guardar", "Enregistrer", "Guardar", "Salvar", "Запази", "Kaydet", "Speichern"), Color.parseColor("#4C8DFF"));
        // The Save button spans the full width with a gap above it. Everything below it, such as
        // the link mode, the Bluetooth test, updates, DPI and diagnostics, acts on its own without
        // Save.
        LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(50));
        saveParams.setMargins(0, dpToPx(18), 0, 0);
        saveSettings.setLayoutParams(saveParams);
        saveSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Keys are trimmed, and a blank field leaves the stored key as it is, so Save
                // never overwrites a key with an empty one.
                String geminiKey = geminiKeyField.getText().toString().trim();
                if (geminiKey.length() > 0) {
                    prefs.setApiKey(geminiKey);
                }
                String groqKey = groqKeyField.getText().toString().trim();
                if (groqKey.length() > 0) {
                    prefs.setGroqKey(groqKey);
                }
                // City and gateway code are written as typed: not trimmed, and an empty field
                // stores "".
                prefs.setCity(cityField.getText().toString());
                prefs.setGwTopic(gatewayCodeField.getText().toString());
                // Only the key's length goes into the log, never the key text.
                prefs.appendDiag("Impostazioni salvate" + (geminiKey.length() > 0 ? " (chiave " + geminiKey.length() + " caratteri)" : ""));
                Toast.makeText(SettingsActivity.this, Localizer.pickByLanguage("Salvato", "Saved", "Guardado", "Enregistré", "Guardado", "Salvo", "Запазено", "Kaydedildi", "Gespeichert"), Toast.LENGTH_SHORT).show();
                // Closes the screen after saving; the toggles above were already saved when they
                // were tapped.
                finish();
            }
        });
        column.addView(saveSettings);

        // Collegamento col telefono: Bluetooth, Internet o automatico.
        column.addView(createTextView(Localizer.pickByLanguage("Collegamento", "Connection", "Conexión", "Connexion", "Ligação", "Conexão", "Връзка", "Bağlantı", "Verbindung"), 14, Color.parseColor("#9AA3B5")));
        LinearLayout transportRow = new LinearLayout(this);
        transportRow.setOrientation(LinearLayout.HORIZONTAL);
        // Same pattern as the engine row: one weighted button per key, and tapping stores that key
        // via prefs.setLink.
        for (int i = 0; i < TRANSPORT_KEYS.length; i++) {
            final String transport = TRANSPORT_KEYS[i];
            Button button = createButton(TRANSPORT_LABELS[i], Color.parseColor("#1D2230"));
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12 * Prefs.textScale());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dpToPx(44), 1);
            params.setMargins(dpToPx(2), 0, dpToPx(2), 0);
            button.setLayoutParams(params);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    prefs.setLink(transport);
                    refreshUi();
                }
            });
            transportButtons[i] = button;
            transportRow.addView(button);
        }
        column.addView(transportRow);
        column.addView(createTextView(Localizer.pickByLanguage("Auto: internet dell'orologio se c'è, altrimenti Bluetooth con Gateway Assistant sul telefono.", "Auto: the watch's internet if available, otherwise Bluetooth with Gateway Assistant on the phone.", "Auto: internet del reloj si hay, si no Bluetooth con Gateway Assistant en el teléfono.", "Auto : Internet de la montre si disponible, sinon Bluetooth avec Gateway Assistant sur le téléphone.", "Auto: a internet do relógio se houver, senão Bluetooth com o Gateway Assistant no telemóvel.", "Auto: a internet do relógio se houver, senão Bluetooth com o Gateway Assistant no celular.", "Авто: интернетът на часовника, ако има, иначе Bluetooth с Gateway Assistant на телефона.", "Otomatik: varsa saatin interneti, yoksa telefondaki Gateway Assistant ile Bluetooth.", "Auto: das Internet der Uhr, wenn verfügbar, sonst Bluetooth mit Gateway Assistant auf dem Telefon."), 11, Color.parseColor("#6B7385")));
        // Empty until the first Bluetooth test posts its result.
        bluetoothStatus = createTextView("", 12, Color.parseColor("#C8CEDA"));
        column.addView(bluetoothStatus);
        bluetoothTestButton = createButton(Localizer.pickByLanguage("Prova Bluetooth con Gateway", "Test Bluetooth with Gateway", "Probar Bluetooth con Gateway", "Tester le Bluetooth avec Gateway", "Testar o Bluetooth com o Gateway", "Testar o Bluetooth com o Gateway", "Тествай Bluetooth с Gateway", "Gateway ile Bluetooth'u test et", "Bluetooth mit Gateway testen"), Color.parseColor("#1D2230"));
        bluetoothTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                testBluetooth();
            }
        });
        column.addView(bluetoothTestButton);

        column.addView(createTextView(Localizer.pickByLanguage("Aggiornamenti", "Updates", "Actualizaciones", "Mises à jour", "Atualizações", "Atualizações", "Актуализации", "Güncellemeler", "Updates"), 14, Color.parseColor("#9AA3B5")));
        // Starts with the installed version name; checkForUpdates and showUpdateStatus replace it.
        updateStatus = createTextView(Localizer.pickByLanguage("Versione ", "Version ", "Versión ", "Version ", "Versão ", "Versão ", "Версия ", "Sürüm ", "Version ") + Updater.installedVersionName(this), 13, Color.parseColor("#C8CEDA"));
        column.addView(updateStatus);
        updateButton = createButton(Localizer.pickByLanguage("Controlla e installa", "Check and install", "Comprobar e instalar", "Vérifier et installer", "Verificar e instalar", "Verificar e instalar", "Провери и инсталирай", "Denetle ve yükle", "Prüfen und installieren"), Color.parseColor("#2F6FDB"));
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkForUpdates();
            }
        });
        column.addView(updateButton);
        column.addView(createTextView(Localizer.pickByLanguage("Serve il Debug via Wi-Fi attivo nelle Opzioni sviluppatore. La prima volta l'orologio chiede di consentire il collegamento: tocca Consenti sempre.", "Wi-Fi debugging must be on in Developer options. The first time the watch asks to allow the connection: tap Always allow.", "Hace falta la depuración por Wi-Fi activa en Opciones de desarrollador. La primera vez el reloj pide permitir la conexión: toca Permitir siempre.", "Le débogage Wi-Fi doit être activé dans les Options pour les développeurs. La première fois, la montre demande d'autoriser la connexion : touchez Toujours autoriser.", "A depuração por Wi-Fi tem de estar ativa nas Opções de programador. Da primeira vez o relógio pede para permitir a ligação: toque em Permitir sempre.", "A depuração por Wi-Fi precisa estar ativada nas Opções do desenvolvedor. Na primeira vez o relógio pede para permitir a conexão: toque em Sempre permitir.", "Отстраняването на грешки през Wi-Fi трябва да е включено в Опции за програмисти. Първия път часовникът пита дали да разреши връзката: докоснете Винаги разрешавай.", "Geliştirici seçeneklerinde Wi-Fi hata ayıklama açık olmalı. İlk seferde saat bağlantıya izin vermenizi ister: Her zaman izin ver'e dokunun.", "WLAN-Debugging muss in den Entwickleroptionen eingeschaltet sein. Beim ersten Mal fragt die Uhr, ob die Verbindung erlaubt werden soll: tippe auf Immer zulassen."), 11, Color.parseColor("#6B7385")));

        // DPI dello schermo: valore attuale e di fabbrica, ripristino e passi da 10.
        column.addView(createTextView(
                Localizer.pickByLanguage("DPI dello schermo: ", "Screen DPI: ", "DPI de la pantalla: ", "DPI de l'écran : ", "DPI do ecrã: ", "DPI da tela: ", "DPI на екрана: ", "Ekran DPI'ı: ", "Bildschirm-DPI: ") + DisplayDensity.getDensityDpi(this)
                        + Localizer.pickByLanguage(" (di fabbrica ", " (factory ", " (de fábrica ", " (usine ", " (de fábrica ", " (de fábrica ", " (фабрично ", " (fabrika ", " (Werk ") + DisplayDensity.getLcdDensity(this) + Localizer.pickByLanguage(", si cambiano a voce)", ", change them by voice)", ", se cambian por voz)", ", modifiables à la voix)", ", altere-os por voz)", ", altere por voz)", ", променят се с глас)", ", sesle değiştirin)", ", per Sprache ändern)"),
                14, Color.parseColor("#9AA3B5")));
        // Passes 0 to setDensity, meaning the factory density. Unlike the step buttons, this
        // always shows a toast: the success text or the error.
        Button resetDpi = createButton(Localizer.pickByLanguage("Ripristina i DPI", "Reset DPI", "Restablecer DPI", "Réinitialiser le DPI", "Repor DPI", "Restaurar DPI", "Нулирай DPI", "DPI'ı sıfırla", "DPI zurücksetzen"), Color.parseColor("#1D2230"));
        resetDpi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 0 = densità di fabbrica.
                DisplayDensity.setDensity(SettingsActivity.this, 0, new DisplayDensity.DensityCallback() {
                    @Override
                    public void onResult(String error) {
                        Toast.makeText(SettingsActivity.this,
                                error == null ? Localizer.pickByLanguage("DPI ripristinati", "DPI reset", "DPI restablecidos", "DPI réinitialisé", "DPI reposto", "DPI restaurado", "DPI е нулиран", "DPI sıfırlandı", "DPI zurückgesetzt") : error,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        column.addView(resetDpi);

        LinearLayout dpiRow = new LinearLayout(this);
        dpiRow.setOrientation(LinearLayout.HORIZONTAL);
        // One step button per entry: the negative entry gives the smaller button and the positive
        // one the bigger button.
        int[] deltas = {-10, 10};
        for (int i = 0; i < deltas.length; i++) {
            final int delta = deltas[i];
            Button dpiButton = createButton(delta < 0
                    ? Localizer.pickByLanguage("− più piccolo", "− smaller", "− más pequeño", "− plus petit", "− mais pequeno", "− menor", "− по-малко", "− daha küçük", "− kleiner")
                    : Localizer.pickByLanguage("+ più grande", "+ bigger", "+ más grande", "+ plus grand", "+ maior", "+ maior", "+ по-голямо", "+ daha büyük", "+ größer"), Color.parseColor("#1D2230"));
            dpiButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The target is read from the live density on each tap. Example: at 320 dpi,
                    // smaller asks for 310 and bigger for 330.
                    int target = DisplayDensity.getDensityDpi(SettingsActivity.this) + (delta < 0 ? -10 : 10);
                    DisplayDensity.setDensity(SettingsActivity.this, target, new DisplayDensity.DensityCallback() {
                        @Override
                        public void onResult(String error) {
                            // Success shows nothing here; only an error message gets a toast.
                            if (error != null) {
                                Toast.makeText(SettingsActivity.this, error, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });
            // Zero width with weight 1 splits the row evenly between the two buttons.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(dpToPx(3), dpToPx(4), dpToPx(3), 0);
            dpiRow.addView(dpiButton, params);
        }
        column.addView(dpiRow);

        column.addView(createTextView(Localizer.pickByLanguage("Diagnostica", "Diagnostics", "Diagnóstico", "Diagnostic", "Diagnóstico", "Diagnóstico", "Диагностика", "Tanılama", "Diagnose"), 14, Color.parseColor("#9AA3B5")));
        // Monospace, as the diagnostic log text is shown as it is stored.
        logView = createTextView("", 11, Color.parseColor("#C8CEDA"));
        logView.setTypeface(Typeface.MONOSPACE);
        column.addView(logView);
        Button sendDiagnostics = createButton(Localizer.pickByLanguage("Invia a Gateway Assistant", "Send to Gateway Assistant", "Enviar a Gateway Assistant", "Envoyer à Gateway Assistant", "Enviar para o Gateway Assistant", "Enviar para o Gateway Assistant", "Изпрати към Gateway Assistant", "Gateway Assistant'a gönder", "An Gateway Assistant senden"), Color.parseColor("#2F6FDB"));
        sendDiagnostics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Le righe più recenti per prime.
                String[] entries = prefs.getDiag().split("\n");
                // The log is rebuilt newest-first with empty lines dropped. Example: a log of
                // "a\nb\n" splits into "a" and "b" and becomes "b\na\n".
                StringBuilder window = new StringBuilder();
                for (int i = entries.length - 1; i >= 0; i--) {
                    if (entries[i].length() > 0) {
                        window.append(entries[i]).append('\n');
                    }
                }
                // Order matters here: takeDiagOut runs before prependDiagOut, and
                // runDiagnostics(true) runs only after both. The send therefore works from the
                // window built just above.
                prefs.takeDiagOut();
                prefs.prependDiagOut(window.toString());
                // Called with true after the two Prefs calls above; a toast then confirms the
                // send.
                GatewayClient.runDiagnostics(true);
                Toast.makeText(SettingsActivity.this, Localizer.pickByLanguage("Inviata: la trovi in Gateway → Installa sull'orologio Huawei", "Sent: find it in Gateway → Install on the Huawei watch", "Enviado: lo encuentras en Gateway → Instalar en el reloj Huawei", "Envoyé : retrouvez-le dans Gateway → Installer sur la montre Huawei", "Enviado: encontra-o no Gateway → Instalar no relógio Huawei", "Enviado: encontre no Gateway → Instalar no relógio Huawei", "Изпратено: намирате го в Gateway → Инсталирай на часовника Huawei", "Gönderildi: Gateway → Huawei saate yükle bölümünde bulabilirsiniz", "Gesendet: du findest es in Gateway → Auf der Huawei-Uhr installieren"), Toast.LENGTH_LONG).show();
            }
        });
        column.addView(sendDiagnostics);
        Button clearLog = createButton(Localizer.pickByLanguage("Cancella diagnostica", "Clear diagnostics", "Borrar diagnóstico", "Effacer le diagnostic", "Limpar diagnóstico", "Limpar diagnóstico", "Изчисти диагностиката", "Tanılamayı temizle", "Diagnose löschen"), Color.parseColor("#1D2230"));
        clearLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the stored log, and refreshUi then shows the empty marker in logView.
                prefs.clearDiag();
                refreshUi();
            }
        });
        column.addView(clearLog);

        // The view tree goes on screen first, and then refreshUi fills the toggle captions and
        // highlights that were left empty during building.
        setContentView(scrollView);
        refreshUi();
    }

    @Override
    public void onResume() {
        // Runs after onCreate on first open as well as on every return, for example after the QR
        // screen.
        super.onResume();
        // Aggiorna lo stato di WhatsApp e Telegram al ritorno.
        refreshWhatsAppLink();
        // TgWatch.init is called again inside, so the link state is read fresh each time.
        refreshTelegramLink();
    }

    @Override
    public void onUserLeaveHint() {
        // Logs the exit, with the screen name, before the default handling.
        NavigationLogger.logSystemExit(this, "Impostazioni");
        super.onUserLeaveHint();
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // MotionScrollHelper gets the event first with scrollView; the default dispatch runs only
        // if the helper returns false.
        return MotionScrollHelper.handleScrollEvent(this, event, scrollView) || super.dispatchGenericMotionEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Logs the back navigation with the screen name, then the default handling finishes this
        // activity.
        NavigationLogger.logBackNavigation(this, "Impostazioni", "torno alla schermata principale");
        super.onBackPressed();
    }
}
