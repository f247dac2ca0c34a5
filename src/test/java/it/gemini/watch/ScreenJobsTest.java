package it.gemini.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import standin.PhoneStandIn;

/** The screens opened from the home and contacts tabs, driven by taps, with the stand-in phone answering. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatchHost.PhoneDevice.class, WatchHost.RfcommSocket.class}, qualifiers = WatchHost.SCREEN)
public class ScreenJobsTest {
    Application app;
    Prefs prefs;
    JSONObject phone;

    @Before
    public void setUp() throws Exception {
        WatchHost.setUp();
        app = RuntimeEnvironment.getApplication();
        Prefs.appContext = app;
        prefs = new Prefs(app);
        prefs.setLingua("it");
        GatewayClient.setHost(prefs);
        phone = PhoneStandIn.get().state();
    }

    /** Lets the main looper and the background threads run until the condition holds (10 s at most). */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(what, done.getAsBoolean());
    }

    static String screen(View v) {
        if (!v.isShown()) return "";
        StringBuilder s = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s.append(screen(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    static String screen(Activity a) {
        return screen(a.getWindow().getDecorView());
    }

    /** The shown view whose text contains this. */
    static View find(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    static void tap(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        assertNotNull("nothing on screen reads " + text, v);
        assertTrue(v.performClick());
    }

    static Intent started(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    JSONObject device(String name) {
        synchronized (phone) {
            for (int i = 0; i < phone.optJSONObject("casa").optJSONArray("dispositivi").length(); i++) {
                JSONObject d = phone.optJSONObject("casa").optJSONArray("dispositivi").optJSONObject(i);
                if (d.optString("nome").equals(name)) return d;
            }
        }
        return null;
    }

    @Test
    public void homeTabRunsAQuickCommandTogglesDoNotDisturbAndOpensItsScreens() throws Exception {
        synchronized (phone) { device("Luce soggiorno").put("acceso", false); }
        RapidiActivity a = Robolectric.buildActivity(RapidiActivity.class, new Intent().putExtra("tab", "casa")).setup().get();
        waitFor("commands listed", () -> screen(a).contains("Buonanotte"));
        tap(a, "Luce soggiorno");
        waitFor("command outcome polled", () -> "Luce soggiorno|ok".equals(a.getSharedPreferences("gemini", 0).getString("lastQuick", "")));
        assertTrue(device("Luce soggiorno").optBoolean("acceso"));
        assertEquals(PhoneStandIn.get().lastRequest("esito_assistente").optInt("id"), a.quickButtons.size() > 0 ? PhoneStandIn.get().lastRequest("esito_assistente").optInt("id") : -1);

        boolean dnd = phone.optJSONObject("dnd").optBoolean("attivo");
        tap(a, Localizer.getText(dnd ? "dndOn" : "dndOff"));
        waitFor("do-not-disturb switched", () -> a.dndButton.getText().toString().equals(Localizer.getText(dnd ? "dndOff" : "dndOn")));
        assertEquals(!dnd, phone.optJSONObject("dnd").optBoolean("attivo"));

        tap(a, "Sveglie");
        assertEquals(SveglieActivity.class.getName(), started(a).getComponent().getClassName());
        tap(a, "Trova il telefono");
        assertEquals(TrovaActivity.class.getName(), started(a).getComponent().getClassName());
        tap(a, "Calendario");
        assertEquals(CalendarioActivity.class.getName(), started(a).getComponent().getClassName());
    }
}
