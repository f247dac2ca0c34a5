package it.gemini.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.view.View;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import standin.PhoneStandIn;

/**
 * The background jobs from their real triggers: pushes from the stand-in phone on the Bluetooth
 * link the started app opens, alarms the app scheduled fired through ShadowAlarmManager, system
 * and outside broadcasts; and the gateway link over Wi-Fi and the relay.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatchHost.PhoneDevice.class, WatchHost.RfcommSocket.class}, qualifiers = "it-" + WatchHost.SCREEN)
public class BackgroundJobsTest {
    Application app;
    Prefs prefs;
    WatchRun watch;
    PhoneStandIn phone;
    // The phone's shared JSON state; every read-modify-write here takes its lock, so the phone
    // side never sees a half-made change.
    JSONObject state;
    // Text copy of the phone's alarm list, taken in `setUp` and written back in `tearDown` so
    // tests that replace the alarms do not affect later ones.
    String alarmsBefore;
    NotificationManager nm;
    AlarmManager am;
    ContentResolver settings;

    @Before
    public void setUp() throws Exception {
        // Host-level setup runs before the application context is fetched and before any app class
        // is touched.
        WatchHost.setUp();
        app = RuntimeEnvironment.getApplication();
        // A new process: the app's statics start over, as when the watch starts the app.
        BluetoothGateway.disconnect();
        PhoneAlarm.alarmReady = false;
        PhoneAlarm.AlarmActivity.showing = false;
        PhoneAlarm.AlarmActivity.lastShownAt = 0;
        Prefs.appContext = null;
        AvvisoController.settings = null;
        AvvisoController.initialized = false;
        AvvisoListener.started = false;
        CrashReporter.installed = false;
        Spegni.callbacksRegistered = false;
        Spegni.activityCount = 0;
        AvvisoPopup.pendingNotifications.clear();
        WatchFinder.orologioTrovaActive = false;
        GatewayLink.lastGateway = "";
        GatewayLink.retryAfter = 0;
        prefs = new Prefs(app);
        prefs.setAutoListen(false);
        watch = new WatchRun();
        watch.app = app;
        phone = PhoneStandIn.get();
        state = phone.state();
        // Snapshot taken under the lock; `JSONArray.toString` gives text that `tearDown` can parse
        // back into a fresh array.
        synchronized (state) { alarmsBefore = state.getJSONArray("sveglie").toString(); }
        nm = app.getSystemService(NotificationManager.class);
        am = app.getSystemService(AlarmManager.class);
        settings = app.getContentResolver();
    }

    @After
    public void tearDown() throws Exception {
        // The checks the app set off a few seconds after an alarm command end before the next test.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("sveglia-presto")) t.join(15000);
        // Stops any find-my-watch ringing and drops the link before the phone state is reset.
        WatchFinder.stopOrologioTrova(app);
        BluetoothGateway.disconnect();
        synchronized (state) {
            // Restores the alarms, marks the phone not ringing and turns Do Not Disturb off,
            // matching what the tests change.
            state.put("sveglie", new JSONArray(alarmsBefore)).put("suona", false);
            state.getJSONObject("dnd").put("attivo", false);
        }
    }

    /** The person opens the app from its launcher icon. */
    void start() {
        watch.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Lets the app and the phone work (real time, main looper kept up) until the condition holds, 15 s at most. */
    void until(String what, BooleanSupplier done) throws Exception {
        // At most 300 rounds of 50 ms each, which is the 15 s limit; the check stops early once
        // the condition holds.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) watch.pass(50);
        // The final check is asserted again so a timeout fails with the app's diagnostics
        // attached.
        assertTrue(what + "; the app's diagnostics, newest first:\n" + prefs.getDiag(), done.getAsBoolean());
    }

    /** The activity on top, or null before any. */
    Activity top() {
        try {
            return watch.top();
        } catch (IndexOutOfBoundsException none) {
            return null;
        }
    }

    /** A finger on what reads this text: the view, or the one holding it that takes taps. */
    void tap(String text) throws Exception {
        View v = watch.find(text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        assertTrue(v.performClick());
        watch.pass(100);
    }

    /** The alarm the app set for this receiver or activity (and request code, unless -1). */
    ScheduledAlarm alarm(Class<?> target, int code) {
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            // Alarms set with a listener have no `PendingIntent` and are skipped.
            Intent i = a.operation == null ? null : shadowOf(a.operation).getSavedIntent();
            // The first alarm whose saved intent targets the class wins; a code of -1 accepts any
            // request code.
            if (i != null && target.getName().equals(i.getComponent().getClassName())
                    && (code < 0 || shadowOf(a.operation).getRequestCode() == code)) return a;
        }
        return null;
    }

    void fire(ScheduledAlarm a) throws Exception {
        shadowOf(am).fireAlarm(a);
        // 100 ms lets the receiver or activity the alarm starts do its main-thread work.
        watch.pass(100);
    }

    Notification shown(int id) {
        return shadowOf(nm).getNotification(id);
    }

    boolean inHistory(String chi, String testo) {
        // Both strings only have to appear somewhere in the history text, not necessarily in the
        // same entry.
        return NotificationHistory.loadHistory(app).toString().contains(testo) && NotificationHistory.loadHistory(app).toString().contains(chi);
    }

    static long at(LocalDateTime t) {
        // Converts in the system default zone, the same epoch milliseconds the scheduled alarms
        // report.
        return t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    void phoneAlarmAt(LocalDateTime t) throws Exception {
        synchronized (state) {
            // Replaces the phone's list with a single active alarm, its time written by
            // `LocalTime.toString`.
            state.put("sveglie", new JSONArray().put(new JSONObject().put("ora", t.toLocalTime().toString()).put("attiva", true).put("giorni", "")));
        }
    }

    // ----- 24: a chat message pushed by the phone -----

    @Test
    public void chatMessagePushedByThePhoneShowsThePopupTheNotificationAndAHistoryEntry() throws Exception {
        start();
        until("linked to the phone", BluetoothGateway::isConnected);
        phone.pushMessage("WhatsApp", "Anna Bianchi", "Ci vediamo alle 8?");
        until("popup shown", () -> top() instanceof AvvisoPopup);
        Intent popup = top().getIntent();
        assertEquals("msg", popup.getStringExtra("kind"));
        assertEquals("Anna Bianchi", popup.getStringExtra("chi"));
        assertEquals("Ci vediamo alle 8?", popup.getStringExtra("testo"));
        assertTrue(inHistory("Anna Bianchi", "Ci vediamo alle 8?"));
        // Shown, the popup lists the message among the notifications; a tap there opens the popup again.
        int id = 5000 + (("WhatsApp|Anna Bianchi").hashCode() & 0xfff);
        until("notification listed", () -> shown(id) != null);
        assertEquals("💬 Anna Bianchi", shown(id).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(AvvisoPopup.class.getName(), shadowOf(shown(id).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    // ----- 25: a phone notification mirrored -----

    @Test
    public void phoneNotificationIsShownOpenedAndRepliedToOnThePhone() throws Exception {
        start();
        until("linked to the phone", BluetoothGateway::isConnected);
        String key = phone.pushNotification("WhatsApp", "Mario Rossi", "Sei arrivato?", true);
        until("popup shown", () -> top() instanceof AvvisoPopup);
        assertEquals(key, top().getIntent().getStringExtra("key"));
        assertTrue(inHistory("Mario Rossi", "Sei arrivato?"));
        int id = Notifiche.notificationId(key);
        until("notification listed", () -> shown(id) != null);
        Intent open = shadowOf(shown(id).contentIntent).getSavedIntent();
        assertEquals(AvvisoPopup.class.getName(), open.getComponent().getClassName());
        assertEquals(key, open.getStringExtra("key"));
        tap("↩ Rispondi");
        until("reply screen", () -> top() instanceof RispostaActivity);
        tap("Arrivo!");
        until("reply sent through the notification", () -> phone.lastRequest("notif_rispondi") != null);
        assertEquals(key, phone.lastRequest("notif_rispondi").getString("key"));
        assertEquals("Arrivo!", phone.lastRequest("notif_rispondi").getString("testo"));
        // A reply through the notification also removes that notification from the phone's list.
        synchronized (state) { assertFalse(state.getJSONArray("notifiche").toString().contains(key)); }
        until("the chat's notification closed on the watch", () -> shown(id) == null);
    }

    @Test
    public void mutedNotificationIsListedWithoutAlertAndLeavesWhenThePhoneRemovesIt() throws Exception {
        start();
        until("linked to the phone", BluetoothGateway::isConnected);
        // With the phone in Do Not Disturb, the pushed notification is expected to arrive muted.
        synchronized (state) { state.getJSONObject("dnd").put("attivo", true); }
        String key = phone.pushNotification("Gmail", "Banca", "Bonifico ricevuto", false);
        int id = Notifiche.notificationId(key);
        until("listed at once", () -> shown(id) != null);
        assertEquals("notifiche_telefono_muto", shown(id).getChannelId());
        // A muted notification opens no popup, so the main screen stays on top.
        assertTrue(top() instanceof MainActivity);
        phone.removeNotification(key);
        until("gone with the phone's", () -> shown(id) == null);
    }

    // ----- 26: the phone's alarm mirrored -----

    @Test
    public void phoneAlarmRingsOnTheWatchAndSnoozesAroundNightMode() throws Exception {
        // Whole minutes only: the copied alarm carries just hours and minutes, so the trigger time
        // must equal `ts` exactly.
        LocalDateTime when = LocalDateTime.now().plusMinutes(30).truncatedTo(ChronoUnit.MINUTES);
        long ts = at(when);
        phoneAlarmAt(when);
        // Night mode starts on, so the tests can watch the app switch it off before the ring and
        // back on afterwards.
        Settings.Global.putInt(settings, "sleep_mode", 1);
        // The boot broadcast is what makes the app read the phone's alarms and copy them into the
        // system alarm.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        until("alarm copied from the phone", () -> alarm(PhoneAlarm.FireReceiver.class, -1) != null);
        ScheduledAlarm clock = alarm(PhoneAlarm.FireReceiver.class, -1);
        assertEquals(ts, clock.triggerAtTime);
        assertEquals(ts, clock.getAlarmClockInfo().getTriggerTime());
        ScheduledAlarm before = alarm(NightMode.PreReceiver.class, -1);
        // A second alarm, one minute (60 000 ms) earlier, switches night mode off before the ring.
        assertEquals(ts - 60_000L, before.triggerAtTime);
        fire(before);
        until("night mode off a minute before", () -> Settings.Global.getInt(settings, "sleep_mode", -1) == 0);
        // Marks the phone as ringing, so the snooze request sent from the watch's alarm screen
        // finds something to act on.
        synchronized (state) { state.put("suona", true); }
        fire(clock);
        until("alarm screen", () -> top() instanceof PhoneAlarm.AlarmActivity);
        // The last request is kept by reference, so the next wait can tell a new request from this
        // one by identity.
        JSONObject asked = phone.lastRequest("sveglia");
        tap(Localizer.getText("alarmSnooze"));
        until("snoozed on the phone", () -> phone.lastRequest("sveglia") != asked && "posticipa".equals(phone.lastRequest("sveglia").optString("azione")));
        until("night mode back on", () -> Settings.Global.getInt(settings, "sleep_mode", -1) == 1);
        // Shortly after, the watch reads the phone again: the snoozed alarm comes sooner.
        until("snoozed alarm copied", () -> alarm(PhoneAlarm.FireReceiver.class, -1) != null
                && alarm(PhoneAlarm.FireReceiver.class, -1).triggerAtTime < ts);
        until("alarm screen closed", () -> !(top() instanceof PhoneAlarm.AlarmActivity));
    }

    @Test
    public void stopOnlyWhenThePhoneRingsKeepsNightModeOffAndTheCheckFollowsThePhone() throws Exception {
        LocalDateTime when = LocalDateTime.now().plusMinutes(30).truncatedTo(ChronoUnit.MINUTES);
        phoneAlarmAt(when);
        Settings.Global.putInt(settings, "sleep_mode", 1);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        until("alarm copied from the phone", () -> alarm(PhoneAlarm.FireReceiver.class, -1) != null);
        fire(alarm(PhoneAlarm.FireReceiver.class, -1));
        until("alarm screen", () -> top() instanceof PhoneAlarm.AlarmActivity);
        // With no pre-alarm fired, the ring itself has already switched night mode off.
        assertEquals(0, Settings.Global.getInt(settings, "sleep_mode", -1));
        // The phone is not ringing: the screen stays and says so, to try again.
        tap(Localizer.getText("alarmOff"));
        until("not stopped", () -> ((PhoneAlarm.AlarmActivity) top()).closeView.getText().toString().startsWith(Localizer.getText("alarmNotStopped")));
        // Now the phone rings and has no alarms left, so the second stop works and the later check
        // finds nothing to copy.
        synchronized (state) { state.put("suona", true).put("sveglie", new JSONArray()); }
        tap(Localizer.getText("alarmOff"));
        until("stopped on the phone", () -> !state.optBoolean("suona"));
        until("alarm screen closed", () -> !(top() instanceof PhoneAlarm.AlarmActivity));
        assertEquals(0, Settings.Global.getInt(settings, "sleep_mode", -1));
        // After a stop, the flag that night mode was on is cleared, so night mode stays off.
        assertFalse(prefs.getNightWasOn());
        // The check every 3 hours: it sets itself again and drops the copy, the phone having no alarm left.
        ScheduledAlarm check = alarm(PhoneAlarm.RefreshReceiver.class, 7702);
        fire(check);
        until("copy dropped", () -> alarm(PhoneAlarm.FireReceiver.class, -1) == null && prefs.getPhoneAlarmTs() == 0);
        // The rescheduled check lands about 3 hours out; one minute of slack absorbs the test's
        // own running time.
        assertTrue(alarm(PhoneAlarm.RefreshReceiver.class, 7702).triggerAtTime >= System.currentTimeMillis() + 3 * 3_600_000L - 60_000L);
    }

    // ----- 28: find my watch -----

    @Test
    public void findMyWatchRingsSendsThePositionAndStopsWhenItsNotificationIsTapped() throws Exception {
        // A fixed GPS fix, so the coordinates the watch reports to the phone can be compared
        // exactly.
        WatchHost.gps(45.0703, 7.6869);
        // An empty object for the phone to fill with the watch's reported position.
        synchronized (state) { state.put("orologio", new JSONObject()); }
        start();
        until("linked to the phone", BluetoothGateway::isConnected);
        // A search for another watch is not for this one.
        app.sendBroadcast(new Intent().setComponent(new ComponentName(app, AvvisoReceiver.class))
                .putExtra("m", Base64.getEncoder().encodeToString("{\"push\":\"trova\",\"per\":\"huawei|000000000000\"}".getBytes(StandardCharsets.UTF_8))));
        watch.pass(300);
        assertFalse(WatchFinder.isOrologioTrovaRunning());
        phone.findWatch();
        until("ringing with its notification", () -> shown(4321) != null && WatchFinder.isOrologioTrovaRunning());
        // The exact double comparison holds because the position is passed through unchanged.
        until("position at the phone", () -> state.optJSONObject("orologio").optDouble("lat") == 45.0703);
        assertTrue(state.optJSONObject("orologio").optBoolean("cercato"));
        // Sending the notification's content intent stands for the person tapping it.
        shown(4321).contentIntent.send();
        until("stopped", () -> !WatchFinder.isOrologioTrovaRunning() && shown(4321) == null);
        assertTrue(top() instanceof MainActivity);
    }

    // ----- 29: power-off, boot, midnight, reconnects, Wi-Fi pushes, outside broadcast -----

    @Test
    public void autoOffPowersDownAfterUseUnlessTheAppComesBackAndReopeningWakesIt() throws Exception {
        // A 60 s delay is what gives the diagnostics text "1 min" checked below.
        prefs.setAutoOffSeconds(60);
        start();
        until("linked to the phone", BluetoothGateway::isConnected);
        // Finishing the only activity counts as leaving the app and arms the power-off alarm.
        top().finish();
        watch.pass(100);
        assertNotNull("armed when the app is left", alarm(Spegni.Sveglia.class, 4711));
        start();
        // Reopening the app cancels the pending power-off.
        assertNull("dropped when it comes back", alarm(Spegni.Sveglia.class, 4711));
        top().finish();
        watch.pass(100);
        ScheduledAlarm off = alarm(Spegni.Sveglia.class, 4711);
        fire(off);
        assertTrue(prefs.getSpento());
        // Once powered off, no reconnect alarm is left to link the phone again.
        assertNull(alarm(AvvisoReceiver.Riconnetti.class, 7301));
        assertTrue(prefs.getDiag().contains("Live spento (da solo, 1 min dopo l'uso (sveglia di sistema))"));
        watch.pass(900);
        // 900 ms after power-off, the app has ended its own process.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // Drops the link as a new process would start without it; opening the app again clears the
        // power-off flag.
        BluetoothGateway.disconnect();
        start();
        assertFalse(prefs.getSpento());
        until("linked again", BluetoothGateway::isConnected);
    }

    @Test
    public void bootRestoresRemindersPhoneAlarmChecksAndButtonServiceAndMidnightResetsTheSteps() throws Exception {
        long remind = System.currentTimeMillis() + 3_600_000L;
        // One reminder is due in an hour; the other is an hour overdue (now + 1 h − 2 h).
        prefs.setReminders(new JSONArray().put(new JSONObject().put("at", remind).put("testo", "Medicina").put("id", 11))
                .put(new JSONObject().put("at", remind - 7_200_000L).put("testo", "Scaduto").put("id", 12)).toString());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        until("phone alarm copied", () -> alarm(PhoneAlarm.FireReceiver.class, -1) != null);
        // The pending reminder is restored with its id, 11, as the alarm's request code.
        assertEquals(remind, alarm(Actions.ReminderActivity.class, 11).triggerAtTime);
        // The overdue reminder is removed from the stored list instead of being rescheduled.
        assertFalse(prefs.getReminders().contains("Scaduto"));
        assertTrue(alarm(PhoneAlarm.RefreshReceiver.class, 7702).triggerAtTime > System.currentTimeMillis() + 3 * 3_600_000L - 60_000L);
        assertNotNull(alarm(TastoService.Controllo.class, 4712));
        // Boot also re-enables the button accessibility service in the secure settings.
        assertTrue(Settings.Secure.getString(settings, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).contains(TastoService.class.getName()));
        ScheduledAlarm midnight = alarm(Sensori.MidnightReceiver.class, 4242);
        // Compared at whole seconds: the reset is set for 00:00:05 on the next day.
        assertEquals(at(LocalDate.now().plusDays(1).atTime(0, 0, 5)) / 1000, midnight.triggerAtTime / 1000);
        // After midnight the step counter's reading becomes the new day's base.
        SensorManager sm = app.getSystemService(SensorManager.class);
        Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sm).addSensor(counter);
        fire(midnight);
        // The midnight job registers a step-counter listener, and the test waits for it before
        // sending the reading.
        until("counter read", () -> !shadowOf(sm).getListeners().isEmpty());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, new float[] {15230f}).build());
        Calendar c = Calendar.getInstance();
        assertEquals(15230f, prefs.getStepsBase(), 0f);
        // The day key is year × 1000 + day of year, for example 2024 day 45 → 2024045.
        assertEquals(c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR), prefs.getStepsDay());
        // The listener unregisters after a single reading.
        assertTrue(shadowOf(sm).getListeners().isEmpty());
        assertNotNull("set for the next night", alarm(Sensori.MidnightReceiver.class, 4242));
    }

    @Test
    public void bluetoothComingBackOrTheReconnectAlarmLinksThePhoneAgain() throws Exception {
        start();
        until("linked to the phone", BluetoothGateway::isConnected);
        watch.pass(1500);
        // The phone walks away: the link drops and an attempt fails, which holds further ones for 8 s.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        // With no bonded devices, an attempt to link finds no phone and throws `IOException`.
        shadowOf(adapter).setBondedDevices(new HashSet<>());
        BluetoothGateway.disconnect();
        try {
            BluetoothGateway.ensureConnected();
            fail("no phone in reach");
        } catch (IOException expected) { }
        shadowOf(adapter).setBondedDevices(bonded);
        // The ACL-connected broadcast for the restored phone is the trigger that relinks it.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, bonded.iterator().next()));
        until("linked again when Bluetooth is back", BluetoothGateway::isConnected);
        assertTrue(prefs.getDiag().contains("Bluetooth del telefono tornato: ricollego Gateway"));
        // Dropped again: the reconnect alarm the drop set links it.
        BluetoothGateway.disconnect();
        ScheduledAlarm retry = alarm(AvvisoReceiver.Riconnetti.class, 7301);
        // The reconnect alarm set by the drop lies more than 50 s ahead.
        assertTrue(retry.triggerAtTime > System.currentTimeMillis() + 50_000L);
        fire(retry);
        until("linked again by the alarm", BluetoothGateway::isConnected);
    }

    @Test
    public void withoutBluetoothPushesComeOverWifiAndFromAnOutsideBroadcast() throws Exception {
        // Bluetooth off and Wi-Fi on, so pushes can only arrive by the direct Wi-Fi path.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        WatchHost.wifi(true);
        // What one Bluetooth test with the phone stored.
        prefs.setGwTopic(phone.topic());
        prefs.setVocSegreto(phone.secret());
        // The LAN address is stored as "host|port", pointing at the phone's local Wi-Fi listener.
        prefs.setGwLan("127.0.0.1|" + phone.wifiPort());
        start();
        watch.pass(500);
        phone.pushMessage("WhatsApp", "Luca Verdi", "Sono sotto casa");
        until("message over Wi-Fi", () -> top() instanceof AvvisoPopup && inHistory("Luca Verdi", "Sono sotto casa"));
        assertTrue(prefs.getDiag().contains("Avviso ricevuto in Wi-Fi diretto"));
        // Off Wi-Fi, once the system reports the new network, they come through the relay's channel.
        WatchHost.wifi(false);
        phone.pushMessage("WhatsApp", "Mamma", "Hai mangiato?");
        until("message through the relay", () -> top() instanceof AvvisoPopup && "Mamma".equals(top().getIntent().getStringExtra("chi")));
        assertTrue(prefs.getDiag().contains("Avviso ricevuto via internet"));
        String m = new JSONObject().put("push", "msg").put("app", "Telegram").put("chi", "Giulia Neri").put("testo", "Ci sei?").toString();
        // The outside message is JSON encoded as Base64 in the "m" extra of an explicit broadcast
        // to the receiver.
        app.sendBroadcast(new Intent().setComponent(new ComponentName(app, AvvisoReceiver.class))
                .putExtra("m", Base64.getEncoder().encodeToString(m.getBytes(StandardCharsets.UTF_8))));
        until("popup of the outside message", () -> top() instanceof AvvisoPopup
                && "Giulia Neri".equals(top().getIntent().getStringExtra("chi")));
        assertEquals("Telegram", top().getIntent().getStringExtra("app"));
        assertTrue(inHistory("Giulia Neri", "Ci sei?"));
    }

    // ----- 30: crash reports -----

    @Test
    public void crashIsReportedAtTheNextStartAndSentToThePhone() throws Exception {
        start();
        until("linked to the phone", BluetoothGateway::isConnected);
        // An uncaught exception on a named thread; the reporter installed at start writes it to
        // the crash file.
        Thread t = new Thread(() -> { throw new IllegalStateException("lettura del sensore fallita"); }, "sensore");
        t.start();
        t.join();
        assertTrue(CrashReporter.getCrashFile(app).exists());
        // Leaving and reopening the app is what makes the stored crash get reported.
        top().finish();
        watch.pass(100);
        start();
        until("reported at the next start", () -> prefs.getDiag().contains("CRASH dell'app"));
        assertTrue(prefs.getDiag().contains("(thread sensore): java.lang.IllegalStateException: lettura del sensore fallita"));
        // The crash file is deleted once reported, so the crash is reported only once.
        assertFalse(CrashReporter.getCrashFile(app).exists());
        tap("⚙");
        // Sends the diagnostics, including the crash line, to the phone, where they show up in its
        // "diag" list.
        tap("Invia a Gateway Assistant");
        until("at the phone", () -> state.optJSONArray("diag").toString().contains("lettura del sensore fallita"));
    }

    @Test
    public void systemExitReasonsAreReportedOnceAndOrdinaryExitsNot() throws Exception {
        ShadowActivityManager sam = shadowOf(app.getSystemService(android.app.ActivityManager.class));
        long t = System.currentTimeMillis() - 60_000L;
        // Reason 6 is the system's ANR code; a PSS of 153600 KB is reported as 153600 / 1024 = 150
        // MB.
        sam.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setProcessName(app.getPackageName())
                .setReason(6).setTimestamp(t).setDescription("input dispatching timed out").setPss(153600).build());
        // Reason 10, a user request, counts as an ordinary exit and must not be reported.
        sam.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setProcessName(app.getPackageName())
                .setReason(10).setTimestamp(t + 1000).setDescription("user request").build());
        CrashReporter.reportPreviousCrashes(app, prefs);
        String diag = prefs.getDiag();
        assertTrue(diag.contains("APP BLOCCATA (ANR, non rispondeva), input dispatching timed out, memoria 150 MB"));
        assertFalse(diag.contains("user request"));
        CrashReporter.reportPreviousCrashes(app, prefs);
        // Counting the split pieces shows the second pass added no new "APP BLOCCATA" line.
        assertEquals(diag.split("APP BLOCCATA").length, prefs.getDiag().split("APP BLOCCATA").length);
    }

    // ----- 31: the gateway link -----

    @Test
    public void afterOneBluetoothTestThePhoneAnswersOverWifiAndThroughTheRelay() throws Exception {
        start();
        until("linked to the phone", BluetoothGateway::isConnected);
        tap("⚙");
        tap("Prova Bluetooth con Gateway");
        // The secret is stored alongside the relay topic and LAN address, so a non-empty secret
        // means the test reply has been saved.
        until("channel, secret and address stored", () -> prefs.getVocSegreto().length() > 0);
        assertEquals(phone.topic(), prefs.getGwTopic());
        assertEquals("127.0.0.1|" + phone.wifiPort(), prefs.getGwLan());
        // Bluetooth goes off; on Wi-Fi the request goes encrypted to the phone's address.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BluetoothGateway.disconnect();
        WatchHost.wifi(true);
        // The last argument is a timeout of 8000 ms.
        JSONObject r = GatewayClient.send("sveglie", new JSONObject(), 8000);
        assertEquals("Wi-Fi diretto", GatewayClient.getTransport());
        assertTrue(r.getBoolean("ok") && r.has("elenco"));
        // The phone's address does not answer: the relay, and Wi-Fi rests for 15 s.
        prefs.setGwLan("127.0.0.1|1");
        r = GatewayClient.send("sveglie", new JSONObject(), 8000);
        assertEquals("ntfy", GatewayClient.getTransport());
        assertTrue(r.getBoolean("ok") && r.has("elenco"));
        // After that failure, Wi-Fi is held unavailable until its retry time passes.
        assertFalse(GatewayLink.isAvailable(prefs));
        // Off Wi-Fi, straight to the relay.
        prefs.setGwLan("127.0.0.1|" + phone.wifiPort());
        // The retry time is cleared, so only the Wi-Fi switching off below stops the direct path.
        GatewayLink.retryAfter = 0;
        WatchHost.wifi(false);
        // The phone's contact list answers through the relay; its first contact's name is under
        // "n".
        assertEquals("Mario Rossi", GatewayClient.sendChecked("rubrica", new JSONObject(), 8000).getJSONArray("contatti").getJSONObject(0).getString("n"));
        assertEquals("ntfy", GatewayClient.getTransport());
    }
}
