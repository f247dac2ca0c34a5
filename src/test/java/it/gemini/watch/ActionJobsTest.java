package it.gemini.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import standin.AdbStandIn;

/** Jobs 5, 6 and 27: actions the model chooses, run on the watch or through the phone; reminders and torch. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatchHost.PhoneDevice.class, WatchHost.RfcommSocket.class}, qualifiers = "it-" + WatchHost.SCREEN)
public class ActionJobsTest {
    Application app;
    Prefs prefs;
    MainActivity main;
    final List<Intent> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        WatchHost.setUp();
        app = RuntimeEnvironment.getApplication();
        prefs = new Prefs(app);
        prefs.setApiKey("chiave-di-prova");
        prefs.setAutoListen(false);
    }

    // ---- Job 5: watch actions chosen by the model ----

    @Test
    public void typedQuestionRunsTheWatchActionsTheModelChose() throws Exception {
        ResolveInfo stopwatch = new ResolveInfo();
        stopwatch.nonLocalizedLabel = "Cronometro";
        stopwatch.activityInfo = new ActivityInfo();
        stopwatch.activityInfo.packageName = "com.orologio.cronometro";
        stopwatch.activityInfo.name = "com.orologio.cronometro.Avvio";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), stopwatch);
        prefs.p.edit().putString("adb", "127.0.0.1:" + AdbStandIn.start()).commit();
        long before = System.currentTimeMillis();
        String answer = ask("{\"domanda\":\"x\",\"risposta\":\"Fatto.\",\"azioni\":["
                + "{\"tipo\":\"promemoria\",\"valore\":600,\"testo\":\"Chiamare Marco\"},"
                + "{\"tipo\":\"torcia\",\"testo\":\"rossa\"},{\"tipo\":\"volume\",\"valore\":40},"
                + "{\"tipo\":\"apri_app\",\"testo\":\"cronometro\"},{\"tipo\":\"densita\",\"valore\":280}]}");
        assertEquals("Fatto.", answer);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(before + 600_000, alarm.triggerAtTime, 5_000);
        assertEquals("Chiamare Marco", shadowOf(alarm.operation).getSavedIntent().getStringExtra("testo"));
        assertEquals(6, app.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));
        Intent torch = startedOf(Actions.TorchActivity.class.getName());
        assertTrue(torch.getBooleanExtra("rossa", false));
        assertEquals("com.orologio.cronometro.Avvio", startedOf("com.orologio.cronometro.Avvio").getComponent().getClassName());
        waitFor(() -> AdbStandIn.override == 280);
    }

    // ---- helpers ----

    /** Starts the main screen, types the question, sends it and returns the answer shown. */
    String ask(String question) throws Exception {
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class,
                    app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        }
        main.typeOrSend();
        main.input.setText(question);
        main.input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor(() -> main.scroll.getVisibility() == View.VISIBLE && main.subtitleView != null);
        return main.subtitleView.getText().toString();
    }

    Intent startedOf(String className) {
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) started.add(i);
        for (Intent i : started) if (i.getComponent() != null && i.getComponent().getClassName().equals(className)) return i;
        throw new AssertionError("not started: " + className + " in " + started);
    }

    /** Idles the main looper in step with real time until the condition holds (at most 10 s). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue("condition not met in 10 s", done.getAsBoolean());
    }
}
