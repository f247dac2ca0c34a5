package it.gemini.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The calendar screen's own rules, with no phone: the cache shown on reopening and the month grid. */
@RunWith(RobolectricTestRunner.class)
public class CalendarioActivityTest {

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
        for (int i = 0; i < 100 && (a.monthStatus.length() == 0 || a.dayStatus.length() == 0); i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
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
