/*
 * Robolectric tests of the actions the model returns. Each question's text is itself the model's
 * JSON output, built by model(). ask sends it through the main screen, assistant().ask sends it
 * straight to WatchAssistant, and run hands bare commands to Actions.executeCommands. The
 * assertions then check scheduled alarms, audio volume, started activities, system settings,
 * toasts, the density the local adb server reports, and the phone state object phone. Helpers
 * register launcher apps, build WAV recordings whose samples are text, drain started intents and
 * poll the main looper until a condition holds.
 */
package it.gemini.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import standin.AdbStandIn;
import standin.PhoneStandIn;

/**
 * Jobs 5, 6 and 27. A typed question that is itself the model's JSON (the model stand-in gives it
 * back as its output) makes the model choose watch actions, or phone and home actions; reminders
 * fire from the alarm the app set and the torch lights up; then the rules these rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatchHost.PhoneDevice.class, WatchHost.RfcommSocket.class}, qualifiers = "it-" + WatchHost.SCREEN)
public class ActionJobsTest {
    // The status text shown while the outcome of a phone assistant request is pending; tests wait
    // for it to change.
    static final String WAITING = "Attendo la conferma di Google…";
    Application app;
    Prefs prefs;
    MainActivity main;
    Activity screen;
    // Live state of the phone side; the tests take its lock while they read or edit it.
    final JSONObject phone = PhoneStandIn.get().state();
    // Intents drained from the shadow queue are kept here, so later lookups still find ones taken
    // out earlier.
    final List<Intent> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        WatchHost.setUp();
        app = RuntimeEnvironment.getApplication();
        PhoneAlarm.alarmReady = false;
        prefs = PhoneAlarm.getStore(app);
        prefs.setApiKey("chiave-di-prova");
        prefs.setAutoListen(false);
        // A plain activity used as the context for executeCommands and as the window whose
        // brightness is checked.
        screen = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Closes a Bluetooth link left open by a test, so the next test starts without it.
        if (BluetoothGateway.socket != null) BluetoothGateway.closeConnection(BluetoothGateway.socket, "fine prova");
    }

    // ---- Job 5: watch actions chosen by the model ----

    @Test
    public void typedQuestionRunsTheWatchActionsTheModelChose() throws Exception {
        launcherApp("Cronometro", "com.orologio.cronometro");
        // Points the adb address at the local adb server this test starts, so density changes can
        // be observed.
        prefs.p.edit().putString("adb", "127.0.0.1:" + AdbStandIn.start()).commit();
        long before = System.currentTimeMillis();
        // The reminder value 600 is in seconds, so the alarm is expected 600 000 ms after now,
        // within 5 s.
        assertEquals("Fatto.", ask(model("Fatto.", "{'tipo':'promemoria','valore':600,'testo':'Chiamare Marco'},"
                + "{'tipo':'torcia','testo':'rossa'},{'tipo':'volume','valore':40},{'tipo':'apri_app','testo':'cronometro'},"
                + "{'tipo':'densita','valore':280}")));
        ShadowAlarmManager.ScheduledAlarm alarm = reminderAlarm();
        assertEquals(before + 600_000, alarm.triggerAtTime, 5_000);
        assertEquals("Chiamare Marco", shadowOf(alarm.operation).getSavedIntent().getStringExtra("testo"));
        // 40% of the music stream's maximum comes to 6 here.
        assertEquals(6, app.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(startedOf(Actions.TorchActivity.class.getName()).getBooleanExtra("rossa", false));
        startedOf("com.orologio.cronometro.Avvio");
        // The density change goes through adb off the main thread, so the test polls until the
        // server sees 280.
        waitFor(() -> AdbStandIn.override == 280, 20);
    }

    // ---- Job 6: phone and home actions chosen by the model ----

    @Test
    public void typedQuestionRunsThePhoneAndHomeActionsTheModelChose() throws Exception {
        String tomorrow = LocalDate.now().plusDays(1).toString();
        synchronized (phone) {
            // The light starts off and the phone is not ringing, so the later checks prove that
            // the actions changed them.
            device(0).put("acceso", false);
            phone.getJSONObject("trova").put("suona", false);
        }
        // The answer shown is the find-phone outcome, not the model's "Ok.".
        assertEquals("Il telefono sta suonando.", ask(model("Ok.",
                "{'tipo':'casa','numero':1,'dispositivo':'Luce soggiorno','comando':'accendi'},{'tipo':'chiama','testo':'Mario Rossi'},"
                + "{'tipo':'sveglia_telefono','testo':'imposta','ora':'6:45','messaggio':'Palestra'},"
                + "{'tipo':'calendario_aggiungi','testo':'Idraulico','data':'" + tomorrow + "','ora':'15:00','valore':30},"
                + "{'tipo':'nota_telefono','testo':'aggiungi il latte alla lista della spesa'},{'tipo':'trova_telefono','testo':'suona'}")));
        synchronized (phone) {
            assertTrue(device(0).getBoolean("acceso"));
            assertEquals("+393331234567", last("chiamate").getString("numero"));
            // The alarm time "6:45" is stored as "06:45".
            assertTrue(phone.getJSONArray("sveglie").toString().contains("{\"ora\":\"06:45\",\"giorni\":\"\",\"attiva\":true,\"nome\":\"Palestra\""));
            JSONObject added = last("eventi");
            assertEquals("Idraulico " + tomorrow + " 15:00 30", added.getString("titolo") + " " + added.getString("data")
                    + " " + added.getString("ora") + " " + added.getInt("durata"));
            assertTrue(phone.getJSONObject("trova").getBoolean("suona"));
        }
        assertTrue(startedOf(TrovaActivity.class.getName()).getBooleanExtra("suona", false));
        // The home list was read for the model, and the phone's assistant took the note: its outcome is shown.
        assertTrue(main.api.homeDevices.startsWith("1. Luce soggiorno (luce): "));
        waitFor(() -> !main.statusView.getText().toString().equals(WAITING), 100);
        assertEquals("✓ Google: Fatto: aggiungi il latte alla lista della spesa", main.statusView.getText().toString());
        // Reads today's calendar for one day; the answer lists the phone's events.
        assertTrue(ask(model("…", "{'tipo':'calendario_leggi','data':'" + LocalDate.now() + "','giorni':1}"))
                .matches("In calendario: .*17:30, Dentista a Studio Bianchi.*"));
    }

    // ---- Job 27: reminders and torch on the watch ----

    @Test
    public void reminderAlarmShowsTheReminderAndTheTorchLightsUntilTapped() throws Exception {
        // A reminder two minutes in the past, which the next save drops.
        prefs.setReminders("[{\"at\":" + (System.currentTimeMillis() - 120_000) + ",\"testo\":\"Scaduto\",\"id\":1}]");
        run("{'tipo':'promemoria','valore':30,'testo':'Chiamare Marco'},{'tipo':'torcia'}");
        ShadowAlarmManager.ScheduledAlarm alarm = reminderAlarm();
        // Advances the main looper by the 30 s the reminder asked for, then fires its alarm.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        Activity reminder = Robolectric.buildActivity(Actions.ReminderActivity.class,
                startedOf(Actions.ReminderActivity.class.getName())).setup().get();
        assertEquals("⏰ Promemoria\nChiamare Marco\nChiudi\n", texts(reminder.getWindow().getDecorView()));
        assertTrue((reminder.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0);
        // The reminder vibrates with a 12-element pattern.
        assertEquals(12, shadowOf(app.getSystemService(Vibrator.class)).getPattern().length);
        // The reminder shown stays listed for a minute; the stale one is dropped.
        assertEquals("Chiamare Marco", Actions.Reminders.load(prefs).getJSONObject(0).getString("testo"));
        assertEquals(1, Actions.Reminders.load(prefs).length());
        find(reminder, "Chiudi").performClick();
        assertTrue(reminder.isFinishing());

        Activity torch = Robolectric.buildActivity(Actions.TorchActivity.class,
                startedOf(Actions.TorchActivity.class.getName())).setup().get();
        View light = find(torch, "Tocca per spegnere");
        assertEquals(0xFFFFFFFF, ((ColorDrawable) light.getBackground()).getColor());
        assertEquals(1f, torch.getWindow().getAttributes().screenBrightness, 0f);
        assertTrue((torch.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        light.performClick();
        assertTrue(torch.isFinishing());
    }

    // ---- Rules of the watch actions ----

    @Test
    public void reminderTimesTextsAndCancelFollowTheRules() throws Exception {
        Calendar past = Calendar.getInstance(), later = Calendar.getInstance();
        past.add(Calendar.MINUTE, -1);
        later.add(Calendar.HOUR_OF_DAY, 1);
        for (Calendar c : new Calendar[] {past, later}) {
            // Times are given as "H.mm" (for example "9.05"), read before seconds and milliseconds
            // are zeroed for the comparison.
            run("{'tipo':'promemoria','ora':'" + c.get(Calendar.HOUR_OF_DAY) + "." + DateParser.padTwo(c.get(Calendar.MINUTE)) + "'}");
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        }
        // An hour already gone today is tomorrow's; an empty text is called "Promemoria".
        past.add(Calendar.DAY_OF_MONTH, 1);
        JSONArray list = Actions.Reminders.load(prefs);
        assertEquals(past.getTimeInMillis(), list.getJSONObject(0).getLong("at"));
        assertEquals(later.getTimeInMillis(), list.getJSONObject(1).getLong("at"));
        assertEquals("Promemoria", list.getJSONObject(1).getString("testo"));
        // Only alarms whose operation opens ReminderActivity are counted.
        assertEquals(2, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .filter(a -> a.operation != null && isReminder(a)).count());
        // Neither a valid time nor seconds: the user is told and nothing is set.
        assertEquals(Localizer.getText("noReminderTime"), run("{'tipo':'promemoria','ora':'25:70','testo':'x'}"));
        assertEquals(2, Actions.Reminders.load(prefs).length());
        run("{'tipo':'annulla_promemoria'}");
        assertEquals(0, Actions.Reminders.load(prefs).length());
        // Cancelling clears the stored list and the alarm as well.
        assertNull(reminderAlarm());
        // Two reminders for the same minute each get their own alarm.
        for (String text : new String[] {"Medicina", "Chiamare Marco"}) {
            run("{'tipo':'promemoria','ora':'" + later.get(Calendar.HOUR_OF_DAY) + "." + DateParser.padTwo(later.get(Calendar.MINUTE)) + "','testo':'" + text + "'}");
        }
        assertEquals(2, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .filter(a -> a.operation != null && isReminder(a)).count());
    }

    @Test
    public void brightnessNeedsTheWritePermissionAndVolumeIsAPercentOfTheStream() throws Exception {
        // Without the permission only this window dims, and the user is told why.
        writeSettings(AppOpsManager.MODE_ERRORED);
        assertEquals(Localizer.getText("noBrightness"), run("{'tipo':'luminosita','valore':40}"));
        // Brightness 40 becomes 0.4 for this window alone.
        assertEquals(0.4f, screen.getWindow().getAttributes().screenBrightness, 0.001f);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        assertEquals("", run("{'tipo':'luminosita','valore':40}"));
        // 40% of 255 gives 102 in the system setting.
        assertEquals(102, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        run("{'tipo':'luminosita_auto'}");
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        AudioManager audio = app.getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // 150 is clamped to the stream maximum; a missing value then gives half the maximum,
        // rounded.
        run("{'tipo':'volume','valore':150}");
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        run("{'tipo':'volume'}");
        assertEquals(Math.round(max / 2.0), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void appsAreFoundByTheirBestLabelAndAMissingOneIsNamed() throws Exception {
        launcherApp("Allenamento di Meteo", "com.orologio.sport");
        launcherApp("Meteo Pro", "com.orologio.meteopro");
        launcherApp("Meteo", "com.orologio.meteo");
        // The exact label wins over longer ones, regardless of case.
        assertEquals("com.orologio.meteo", Actions.findLaunchIntent(screen, "METEO").getComponent().getPackageName());
        // Punctuation in the request is ignored, so the two-word label is matched.
        assertEquals("com.orologio.meteopro", Actions.findLaunchIntent(screen, "meteo pro!").getComponent().getPackageName());
        assertEquals("com.orologio.sport", Actions.findLaunchIntent(screen, "allenamento").getComponent().getPackageName());
        assertEquals("Non trovo l'app Bussola sull'orologio.", run("{'tipo':'apri_app','testo':'Bussola'}"));
    }

    @Test
    public void densityIsClampedResetByWordAndAFailedChangeIsShown() throws Exception {
        prefs.p.edit().putString("adb", "127.0.0.1:" + AdbStandIn.start()).commit();
        // 900 is clamped to 400.
        run("{'tipo':'densita','valore':900}");
        waitFor(() -> AdbStandIn.override == 400, 20);
        // The word "ripristina" resets the density to the default (override 0), whatever the
        // value.
        run("{'tipo':'densita','valore':250,'testo':'ripristina'}");
        waitFor(() -> AdbStandIn.override == 0, 20);
        // Port 1 has no adb server, so the change fails and a toast says so.
        prefs.p.edit().putString("adb", "127.0.0.1:1").commit();
        run("{'tipo':'densita','valore':200}");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 20);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("DPI non cambiati"));
    }

    @Test
    public void onlyKnownWatchCommandsUpToFiveReachTheWatch() throws Exception {
        // An unknown type is dropped and the list stops at five commands.
        WatchAssistant.Reply r = assistant().ask(null, model("Ok.", "{'tipo':'formatta'},{'tipo':'torcia'},{'tipo':'volume'},"
                + "{'tipo':'luminosita'},{'tipo':'densita'},{'tipo':'dimensione_testo'},{'tipo':'annulla_promemoria'}"), null);
        List<Object> types = new ArrayList<>();
        for (int i = 0; i < r.actionsList.length(); i++) types.add(r.actionsList.getJSONObject(i).get("tipo"));
        assertEquals(List.of("torcia", "volume", "luminosita", "densita", "dimensione_testo"), types);
    }

    // ---- Rules of the phone and home actions ----

    @Test
    public void phoneAssistantOutcomeIsPolledUntilThePhoneHasItOrGivesUp() throws Exception {
        ask(model("Ok.", "{'tipo':'nota_telefono','testo':'crea una nota: comprare le lampadine'}"));
        assertEquals(WAITING, main.statusView.getText().toString());
        // The phone has lost the request for a while: the watch keeps asking, then shows the outcome.
        JSONObject held = forget();
        // seen holds the last request object; each new object counts as one more poll.
        Object[] seen = {PhoneStandIn.get().lastRequest("esito_assistente")};
        int[] polls = {0};
        waitFor(() -> {
            if (PhoneStandIn.get().lastRequest("esito_assistente") != seen[0]) {
                seen[0] = PhoneStandIn.get().lastRequest("esito_assistente");
                polls[0]++;
            }
            return polls[0] >= 3;
        }, 250);
        assertEquals(WAITING, main.statusView.getText().toString());
        synchronized (phone) {
            // Putting the record back lets the next poll find the outcome.
            phone.put("assistente", held);
        }
        waitFor(() -> !main.statusView.getText().toString().equals(WAITING), 100);
        assertEquals("✓ Google: Fatto: crea una nota: comprare le lampadine", main.statusView.getText().toString());
        // Never found: after twelve tries the watch gives up.
        ask(model("Ok.", "{'tipo':'nota_telefono','testo':'aggiungi il pane alla lista'}"));
        forget();
        waitFor(() -> !main.statusView.getText().toString().equals(WAITING), 500);
        assertEquals("Nessuna conferma da Google (controlla sul telefono)", main.statusView.getText().toString());
    }

    @Test
    public void phoneActionsTheSpokenQuestionDoesNotAskForAreNotSent() throws Exception {
        prefs.setAac(false);
        String before;
        synchronized (phone) {
            before = phone.getJSONArray("chiamate").toString() + phone.getJSONArray("sveglie") + device(1);
        }
        JSONObject cmd = PhoneStandIn.get().lastRequest("cmd");
        // substring(15) drops the leading {"domanda":"x", from the model's output, so the
        // recording's JSON carries the spoken question "Che ore sono?" instead.
        WatchAssistant.Reply r = assistant().ask(wav("{\"domanda\":\"Che ore sono?\"," + model("Chiamo Mario Rossi",
                "{'tipo':'chiama','testo':'Mario Rossi'},{'tipo':'sveglia_telefono','testo':'disattiva_tutte'},"
                + "{'tipo':'casa','numero':2,'dispositivo':'Luce cucina','comando':'spegni'}").substring(15)), null, null);
        assertEquals("Che ore sono?", r.question);
        assertEquals(Localizer.getText("sorryRepeatQ"), r.answer);
        synchronized (phone) {
            assertEquals(before, phone.getJSONArray("chiamate").toString() + phone.getJSONArray("sveglie") + device(1));
        }
        // The same last "cmd" request means no new command reached the phone.
        assertSame(cmd, PhoneStandIn.get().lastRequest("cmd"));
    }

    @Test
    public void phoneRefusalsAndAmbiguousNamesReachTheUser() throws Exception {
        WatchAssistant api = assistant();
        // A name with no contact is refused, and the reason reaches the user.
        assertEquals("Non riesco a chiamare: nessun contatto «Zorro» in rubrica.",
                api.ask(null, model("Chiamo.", "{'tipo':'chiama','testo':'Zorro'}"), null).answer);
        WatchAssistant.Reply r = api.ask(null, model("Chiamo.", "{'tipo':'chiama','testo':'ma'}"), null);
        // "ma" matches two contacts, so the reply asks which one, with kind "chiama" and both
        // names as actions.
        assertEquals("Quale ma? chiama [\"Mario Rossi\",\"Mamma\"]", r.answer + " " + r.kind + " "
                + new JSONArray(List.of(r.actions.getJSONObject(0).get("nome"), r.actions.getJSONObject(1).get("nome"))));
        assertEquals("Non riesco a comandare la sveglia del telefono: manca l'ora della sveglia.",
                api.ask(null, model("Ok.", "{'tipo':'sveglia_telefono','testo':'imposta'}"), null).answer);
    }

    @Test
    public void unlockingWaitsForAConfirmationAndFailedHomeCommandsAreReported() throws Exception {
        WatchAssistant api = assistant();
        synchronized (phone) {
            // Index 4 is the device with number 5, the front door, here locked.
            device(4).put("bloccata", true);
        }
        String unlock = model("Apro.", "{'tipo':'casa','numero':5,'dispositivo':'Porta di ingresso','comando':'sblocca'}");
        // The first unlock only asks for confirmation; the second identical request within 30 s
        // carries it out.
        assertEquals("Confermi di aprire Porta di ingresso? Di' \"sì, apri\" entro 30 secondi.", api.ask(null, unlock, null).answer);
        assertTrue(device(4).getBoolean("bloccata"));
        assertEquals("Apro.", api.ask(null, unlock, null).answer);
        assertFalse(device(4).getBoolean("bloccata"));
        // A spoken "sì", which the model answers with the same unlock, confirms it too.
        synchronized (phone) {
            device(4).put("bloccata", true);
        }
        api.ask(null, unlock, null);
        prefs.setAac(false);
        // The question "x" becomes "sì" inside a recording, which the model answers with the same
        // unlock.
        assertEquals("Apro.", api.ask(wav(unlock.replace("\"x\"", "\"sì\"")), null, null).answer);
        assertFalse(device(4).getBoolean("bloccata"));
        // Without a number, a device that is not found is reported as a failure.
        assertEquals("Non ci sono riuscito: Garage: errore (non trovato).",
                api.ask(null, model("Fatto.", "{'tipo':'casa','dispositivo':'Garage','comando':'accendi'}"), null).answer);
    }

    // ---- helpers ----

    /** The model's output for a question: its answer and its actions (written with ' for "). */
    static String model(String answer, String actions) {
        // Single quotes in actions become double quotes, so tests can write JSON inline.
        return "{\"domanda\":\"x\",\"risposta\":\"" + answer + "\",\"azioni\":[" + actions.replace('\'', '"') + "]}";
    }

    /** Starts the main screen once, types the question, sends it and returns the answer shown. */
    String ask(String question) throws Exception {
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        }
        // answerGeneration rises with each new answer; the wait below needs it higher and the
        // answer view visible.
        int shown = main.answerGeneration;
        main.typeOrSend();
        main.input.setText(question);
        main.input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor(() -> main.answerGeneration > shown && main.scroll.getVisibility() == View.VISIBLE, 20);
        return main.subtitleView.getText().toString();
    }

    /** Runs watch commands as the main screen does with those of an answer. */
    String run(String commands) throws Exception {
        // Returns the message the commands produced; a successful brightness change gives "".
        return Actions.executeCommands(screen, prefs, new JSONArray("[" + commands.replace('\'', '"') + "]"));
    }

    WatchAssistant assistant() {
        return new WatchAssistant(app, prefs, new GeminiClient(prefs, prefs::appendDiag));
    }

    JSONObject device(int i) throws Exception {
        return phone.getJSONObject("casa").getJSONArray("dispositivi").getJSONObject(i);
    }

    JSONObject last(String list) throws Exception {
        JSONArray a = phone.getJSONArray(list);
        return a.getJSONObject(a.length() - 1);
    }

    /** The phone forgets its assistant's requests; returns them. */
    JSONObject forget() throws Exception {
        synchronized (phone) {
            JSONObject held = phone.getJSONObject("assistente");
            phone.put("assistente", new JSONObject());
            return held;
        }
    }

    /** A recording whose samples are the text: the model stand-in hears a JSON object in it. */
    static byte[] wav(String text) {
        byte[] d = text.getBytes(StandardCharsets.UTF_8);
        // A 44-byte PCM WAV header followed by the text bytes as samples: mono, 16 kHz, 16-bit,
        // byte rate 32000, block align 2. The RIFF size is 36 plus the data length, so 10 text
        // bytes give 54 bytes with a RIFF size of 46.
        return ByteBuffer.allocate(44 + d.length).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes(StandardCharsets.US_ASCII))
                .putInt(36 + d.length).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(d.length).put(d).array();
    }

    void writeSettings(int mode) {
        // The app-op mode decides whether writing system settings is allowed.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    void launcherApp(String label, String pkg) {
        ResolveInfo r = new ResolveInfo();
        r.nonLocalizedLabel = label;
        r.activityInfo = new ActivityInfo();
        r.activityInfo.packageName = pkg;
        r.activityInfo.name = pkg + ".Avvio";
        // Registers a launcher activity named pkg + ".Avvio", which startedOf later looks for.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), r);
    }

    static boolean isReminder(ShadowAlarmManager.ScheduledAlarm a) {
        return shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(Actions.ReminderActivity.class.getName());
    }

    /** The alarm the app set for a reminder: it opens ReminderActivity. */
    ShadowAlarmManager.ScheduledAlarm reminderAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (a.operation != null && isReminder(a)) return a;
        }
        return null;
    }

    Intent startedOf(String className) {
        // Drains every newly started intent into started, then returns the first one for the
        // class, or fails, listing all that were seen.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) started.add(i);
        for (Intent i : started) if (i.getComponent() != null && i.getComponent().getClassName().equals(className)) return i;
        throw new AssertionError("not started: " + className + " in " + started);
    }

    static String texts(View v) {
        // Depth-first concatenation of each TextView's text, one per line.
        StringBuilder out = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) out.append(texts(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }

    static View find(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Returns the first view containing the text; with none, get(0) throws.
        return found.get(0);
    }

    /** Idles the main looper, step ms of its clock each 20 ms of real time, until the condition holds (at most 10 s). */
    static void waitFor(BooleanSupplier done, long step) throws InterruptedException {
        WatchHost.until("condition not met in 10 s", 10000, step, done);
    }
}
