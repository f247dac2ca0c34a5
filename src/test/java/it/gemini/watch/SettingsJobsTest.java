/*
 * Robolectric tests of SettingsActivity: every switch and choice writes its own key in the
 * "gemini" preferences, Salva copies the text fields into Prefs, and the screen's actions reach
 * the simulated phone, a local adb server from AdbStandIn, and the WhatsApp and Telegram links.
 * setUp mirrors ScreenJobsTest and keeps the phone state as text; tearDown puts it back through
 * ScreenJobsTest.restore, disconnects TgWatch and clears the scan property, so a test's links and
 * state do not reach the next one. changedBy compares the saved map before and after a tap to find
 * which keys it wrote.
 */
package it.gemini.watch;

import static it.gemini.watch.ScreenJobsTest.field;
import static it.gemini.watch.ScreenJobsTest.screen;
import static it.gemini.watch.ScreenJobsTest.started;
import static it.gemini.watch.ScreenJobsTest.tap;
import static it.gemini.watch.WatchHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Button;
import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipInputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import standin.AdbStandIn;
import standin.PhoneStandIn;

/** The settings screen: each control saves its setting, and the actions that reach the phone, the web and the watch's adb. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatchHost.PhoneDevice.class, WatchHost.RfcommSocket.class}, qualifiers = WatchHost.SCREEN)
public class SettingsJobsTest {
    Application app;
    Prefs prefs;
    // The "gemini" preferences read directly, which changedBy compares before and after a tap.
    SharedPreferences saved;
    String before;

    @Before
    public void setUp() throws Exception {
        WatchHost.setUp();
        app = RuntimeEnvironment.getApplication();
        Prefs.appContext = app;
        prefs = new Prefs(app);
        prefs.setLingua("it");
        GatewayClient.setHost(prefs);
        saved = app.getSharedPreferences("gemini", 0);
        before = PhoneStandIn.get().state().toString();
    }

    @After
    public void tearDown() throws Exception {
        if (BluetoothGateway.socket != null) BluetoothGateway.closeConnection(BluetoothGateway.socket, "fine prova");
        ScreenJobsTest.restore(PhoneStandIn.get().state(), before);
        TgWatch.disconnect();
        System.clearProperty("waponte.scan.ms");
    }

    SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** The settings a tap changed. */
    Set<String> changedBy(Runnable tap) {
        // A copy, so the values from before the tap stay as they were.
        Map<String, ?> before = new HashMap<>(saved.getAll());
        tap.run();
        // Keys from before and after are joined, so both added and removed keys count.
        Set<String> keys = new HashSet<>(saved.getAll().keySet());
        keys.addAll(before.keySet());
        // Unchanged keys are dropped, and so are diag, diagOut and diagDay, the only three the
        // pattern matches, which change with logging and not with the tap.
        keys.removeIf(k -> Objects.equals(before.get(k), saved.getAll().get(k)) || k.matches("diag(Out|Day)?"));
        return keys;
    }

    static void confirm() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Confirms the most recent dialog with its positive button.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void everyControlSavesItsOwnSettingAndSaveKeepsTheFields() throws Exception {
        SettingsActivity a = open();
        Set<String> all = new HashSet<>();
        int toggles = 0;
        // Walks the switches by index until nextToggle finds no more; each tap must flip its
        // label.
        for (Button b; (b = nextToggle(a, toggles)) != null; toggles++) {
            String was = b.getText().toString();
            final Button t = b;
            Set<String> keys = changedBy(t::performClick);
            assertNotEquals(was, b.getText().toString());
            // Each switch saves a setting of its own.
            assertTrue(was + " #" + toggles + " " + keys, all.addAll(keys));
        }
        // The count of switches on the screen.
        assertEquals(18, toggles);
        assertEquals(Set.of("engine"), changedBy(() -> tap(a, "Groq")));
        assertEquals(Set.of("link"), changedBy(() -> tap(a, "Internet")));
        assertEquals(Set.of("silence"), changedBy(() -> tap(a, "3 s")));
        assertEquals(Set.of("textSize"), changedBy(() -> tap(a, "Grande")));
        assertEquals(Set.of("autoSpegniSec"), changedBy(() -> tap(a, "5 min")));
        // "5 min" is stored as 300 seconds.
        assertEquals(300, prefs.getAutoOffSeconds());
        tap(a, "italiano");
        // Tapping the language label switches from Italian to English, and the label then reads
        // inglese.
        assertEquals("en", prefs.getLingua());
        assertTrue(screen(a).contains("\ninglese\n"));
        // Choices made before the language change are still saved afterwards.
        assertEquals("groq", prefs.getEngine());
        assertEquals("net", prefs.getLink());

        // The fields are written to Prefs only by Salva, which also closes the screen.
        a.geminiKeyField.setText("AIzaChiaveDiProva");
        a.groqKeyField.setText("gsk_chiave");
        a.cityField.setText("Torino");
        a.gatewayCodeField.setText("gwcanale");
        tap(a, "Salva");
        assertEquals("AIzaChiaveDiProva", prefs.getApiKey());
        assertEquals("gsk_chiave", prefs.getGroqKey());
        assertEquals("Torino", prefs.getCity());
        assertEquals("gwcanale", prefs.getGwTopic());
        assertTrue(a.isFinishing());
    }

    @Test
    public void testsBluetoothSendsTheDiagnosticsOpensHistoryAndPowersOff() throws Exception {
        // The line is logged before the screen opens, so logView shows it.
        prefs.appendDiag("riga dalle impostazioni");
        SettingsActivity a = open();
        assertTrue(a.logView.getText().toString().contains("riga dalle impostazioni"));
        tap(a, "Prova Bluetooth con Gateway");
        // The test button is enabled again only once the Bluetooth test has finished.
        until("Bluetooth tested", 10000, () -> a.bluetoothTestButton.isEnabled());
        assertTrue(a.bluetoothStatus.getText().toString(), a.bluetoothStatus.getText().toString().startsWith("✓ Gateway Gateway Assistant 1.63 su Telefono"));
        tap(a, "Invia a Gateway Assistant");
        until("diagnostics at the phone", 10000, () -> PhoneStandIn.get().state().optJSONArray("diag").toString().contains("riga dalle impostazioni"));
        tap(a, "Cancella diagnostica");
        assertFalse(a.logView.getText().toString().contains("riga dalle impostazioni"));

        tap(a, "🕘 Apri la cronologia");
        assertEquals(CronologiaActivity.class.getName(), started(a).getComponent().getClassName());
        tap(a, "⏻ Spegni Live");
        assertTrue(prefs.getSpento());
        // Switching Live off stores a positive time for the gap as well as the off flag, then the
        // screen closes and the process is killed.
        assertTrue(prefs.getBuco() > 0);
        assertTrue(a.isFinishing());
        until("process ended", 10000, () -> ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void installsTheNewerVersionAndChangesTheDensityThroughTheWatchAdb() throws Exception {
        // start() gives the port the local adb server listens on, and "adb" is set to that address
        // before the screen reads it.
        saved.edit().putString("adb", "127.0.0.1:" + AdbStandIn.start()).commit();
        // The number of packages installed so far; the new one is the entry at this index.
        int installed = AdbStandIn.installed.size();
        SettingsActivity a = open();
        tap(a, "Controlla e installa");
        until("update installed", 10000, () -> a.updateButton.isEnabled() && AdbStandIn.installed.size() > installed);
        assertEquals("Installo…", a.updateStatus.getText().toString());
        // The installed bytes are read as a zip whose first entry, versione.json, holds code 504.
        ZipInputStream apk = new ZipInputStream(new ByteArrayInputStream(AdbStandIn.installed.get(installed)));
        assertEquals("versione.json", apk.getNextEntry().getName());
        assertTrue(new String(apk.readAllBytes(), "UTF-8").contains("\"code\":504"));

        int dpi = DisplayDensity.getDensityDpi(a);
        tap(a, "+ più grande");
        // One tap on the bigger button raises the density override by 10 dpi over the current
        // density; reset brings the override back to 0.
        until("density set", 10000, () -> AdbStandIn.override == dpi + 10);
        tap(a, "Ripristina i DPI");
        until("density reset", 10000, () -> AdbStandIn.override == 0);
    }

    @Test
    public void linksAndUnlinksWhatsAppAndTelegramOnTheWatch() throws Exception {
        // The scan delay is set to 0 for this test and cleared in tearDown.
        System.setProperty("waponte.scan.ms", "0");
        WaWatch.started = false;
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity a = screen.get();
        until("WhatsApp state shown", 10000, () -> a.whatsAppButton.getText().length() > 0);
        tap(a, "Collega con il QR");
        assertEquals(WaQrActivity.class.getName(), started(a).getComponent().getClassName());
        // Linked there, back here the button offers to unlink.
        WaWatch.startPairing(new WaWatch.PairListener() {
            @Override public void onQrCode(String qr) { }
            @Override public void onQrExpired() { }
            @Override public void onPairError(String error) { }
            @Override public void onLinked(String nome) { }
        });
        until("WhatsApp linked", 10000, WaWatch::isConnected);
        // Pausing and resuming makes the screen show the state again, now linked.
        screen.pause().resume();
        until("unlink offered", 10000, () -> a.whatsAppButton.getText().toString().endsWith("tocca per scollegare"));
        a.whatsAppButton.performClick();
        // Unlinking asks for confirmation first.
        confirm();
        until("WhatsApp unlinked", 10000, () -> a.whatsAppButton.getText().toString().equals("Collega con il QR"));
        assertFalse(WaWatch.isConnected());

        tap(a, "Collega Telegram (dal telefono)");
        until("Telegram linked", 10000, () -> a.telegramButton.getText().toString().startsWith("✓ Telegram collegato"));
        assertTrue(PhoneStandIn.get().state().optJSONObject("telegram").optString("link").startsWith("tg://login"));
        a.telegramButton.performClick();
        confirm();
        until("Telegram unlinked", 10000, () -> !TgWatch.isLinked() && a.telegramButton.getText().toString().startsWith("Collega Telegram"));

        // With two-step verification the password is asked until Telegram accepts it.
        System.setProperty("waponte.tg.password", "segreta");
        try {
            a.telegramButton.performClick();
            for (String password : new String[] {"sbagliata", "segreta"}) {
                AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
                // The dialog shown before is kept so the wait ends only when a new password dialog
                // appears: first a wrong password is typed, then the one the property names.
                until("password asked", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != asked);
                field(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).setText(password);
                confirm();
            }
            until("Telegram linked with the password", 10000, TgWatch::isLinked);
        } finally {
            System.clearProperty("waponte.tg.password");
        }
    }

    /** The n-th On/Off switch on the screen. */
    static Button nextToggle(SettingsActivity a, int n) {
        // Counts only direct children of the scroll view's first child that are buttons reading
        // Attiva or Disattivata, and returns the one at position n, counting from 0.
        for (int i = 0, seen = 0; i < ((android.view.ViewGroup) a.scrollView.getChildAt(0)).getChildCount(); i++) {
            android.view.View v = ((android.view.ViewGroup) a.scrollView.getChildAt(0)).getChildAt(i);
            String t = v instanceof Button ? ((Button) v).getText().toString() : "";
            if ((t.equals("Attiva") || t.equals("Disattivata")) && seen++ == n) return (Button) v;
        }
        return null;
    }
}
