package it.gemini.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import standin.PhoneStandIn;

/** Job 22 through the phone stand-in; then the screen's own rules, with no phone: the cache shown on reopening and the month grid. */
@RunWith(RobolectricTestRunner.class)
public class CalendarioActivityTest {

    @Test
    @Config(shadows = {WatchHost.PhoneDevice.class, WatchHost.RfcommSocket.class}, qualifiers = "it-" + WatchHost.SCREEN)
    public void showsThePhonesMonthAndDaysAndSavesADictatedEventThere() throws Exception {
        WatchHost.setUp();
        Application app = RuntimeEnvironment.getApplication();
        Prefs.appContext = app;
        // The watch's own Gemini key, for the dictation.
        new Prefs(app).setApiKey("chiave-gemini-dell-orologio");
        List<ActivityController<?>> screens = new ArrayList<>();
        try {
            MainActivity main = MediaJobsTest.open(screens, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            WatchHost.until("timed out", 10000, BluetoothGateway::isConnected);
            MediaJobsTest.find(main, "🏠").performClick();
            RapidiActivity home = MediaJobsTest.open(screens, MediaJobsTest.started(RapidiActivity.class));
            WatchHost.until("timed out", 10000, () -> MediaJobsTest.find(home, "📅 Calendario") != null);
            MediaJobsTest.find(home, "📅 Calendario").performClick();
            CalendarioActivity a = MediaJobsTest.open(screens, MediaJobsTest.started(CalendarioActivity.class));
            // The phone's month: today has the dentist, and its events are listed (each request to the phone may take 15 s).
            WatchHost.until("timed out", 15000, () -> a.dayCounts != null && a.events != null && a.monthStatus.isEmpty());
            assertEquals(1, a.dayCounts.optInt(a.today));
            assertTrue(screenText(a.content).contains("17:30\nDentista a Studio Bianchi"));
            // A tap on tomorrow in the grid lists its events.
            String tomorrow = DateParser.addDays(a.toCalendar(a.today), 1);
            if (!tomorrow.startsWith(a.month)) MediaJobsTest.find(a, "›").performClick();
            WatchHost.until("timed out", 10000, () -> a.month.equals(tomorrow.substring(0, 7)));
            int cell = 0;
            while (!a.cellDate(cell).equals(tomorrow)) cell++;
            float side = a.monthView.getWidth() / 7f;
            MediaJobsTest.tap(a.monthView, (cell % 7 + 0.5f) * side, side * 0.6f + (cell / 7 + 0.5f) * side * 0.9f, 0);
            WatchHost.until("timed out", 15000, () -> tomorrow.equals(a.selectedDay) && screenText(a.content).contains("Cena da Marco"));
            // A new event that day: the title typed, the place dictated, saved on the phone and listed.
            MediaJobsTest.find(a, "＋ Nuovo evento").performClick();
            a.fields.get("titolo").setText("Palestra");
            a.fields.get("ora").setText("18:30");
            ((ViewGroup) a.fields.get("luogo").getParent()).getChildAt(1).performClick();
            File wav = File.createTempFile("luogo", ".wav");
            wav.deleteOnExit();
            // Quiet first: the recorder takes the first sound it hears as the room's noise, not as speech.
            Files.write(wav.toPath(), WavUtils.wrapPcmAsWav(MainScreenJobsTest.tone(1.2), 16000));
            WatchHost.speak(wav);
            // The dictation ends, filled or with a hint why not, within the recorder's 30 s and the model request's 60 s (80 s through the phone).
            WatchHost.until("dictation ended", 110000, () -> a.dictationTarget.isEmpty());
            String place = a.text("luogo");
            assertTrue(a.hint, place.startsWith("(audio "));
            MediaJobsTest.find(a, "Salva").performClick();
            WatchHost.until("timed out", 25000, () -> !a.formVisible && screenText(a.content).contains("Palestra"));
            JSONObject saved = null;
            synchronized (PhoneStandIn.get().state()) {
                JSONArray all = PhoneStandIn.get().state().getJSONArray("eventi");
                for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).optString("titolo").equals("Palestra")) saved = all.getJSONObject(i);
            }
            assertEquals(tomorrow, saved.getString("data"));
            assertEquals("18:30", saved.getString("ora"));
            assertEquals(60, saved.getInt("durata"));
            assertEquals(place, saved.getString("luogo"));
        } finally {
            MediaJobsTest.closeAll(screens);
        }
    }

    @Test
    public void reopeningShowsTheCachedMonthAndDayAndWhenTheyWereSavedIfThePhoneFails() throws Exception {
        String today = DateParser.formatDate(Calendar.getInstance());
        long saved = System.currentTimeMillis() - 3_600_000L;
        RuntimeEnvironment.getApplication().getSharedPreferences("calendario", 0).edit()
                .putString("m_" + today.substring(0, 7), "{\"giorni\":{\"" + today + "\":2},\"singoli\":{\"" + today + "\":1},"
                        + "\"barre\":[{\"inizio\":\"" + today + "\",\"fine\":\"" + today + "\",\"riga\":0}],\"righe\":1,\"t\":" + saved + "}")
                .putString("d_" + today, "{\"eventi\":[{\"quando\":\"10:00\",\"titolo\":\"Dentista\",\"luogo\":\"Via Roma\"}],\"t\":" + saved + "}")
                .commit();
        CalendarioActivity a = Robolectric.buildActivity(CalendarioActivity.class).setup().get();
        // At once, before the phone has answered.
        assertEquals(1, CalendarioActivity.getBars(a).length());
        assertTrue(screenText(a.content).contains("Dentista"));
        // No phone is set up, so both requests fail: the cached copy stays, labelled with its time.
        WatchHost.until("both requests failed", 15000, () -> a.monthStatus.length() > 0 && a.dayStatus.length() > 0);
        assertEquals(CalendarioActivity.updatedLabel(saved), a.monthStatus);
        assertEquals(CalendarioActivity.updatedLabel(saved), a.dayStatus);
        assertTrue(screenText(a.content).contains("Dentista"));
        assertTrue(screenText(a.content).contains(CalendarioActivity.updatedLabel(saved)));
    }

    @Test
    public void monthGridStartsOnMondayWithTheNeighbouringMonthsDays() {
        CalendarioActivity a = Robolectric.buildActivity(CalendarioActivity.class).setup().get();
        // 1 September 2024 is a Sunday: the last column of the first of six weeks.
        a.showMonth("2024-09", "2024-09-15");
        assertEquals(6, a.weekRows());
        assertEquals("2024-08-26", a.dayAt(10, 40, 350));
        assertEquals("2024-09-01", a.dayAt(330, 40, 350));
        assertEquals("2024-10-06", a.cellDate(41));
    }

    private static String screenText(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder out = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) out.append(screenText(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }
}
