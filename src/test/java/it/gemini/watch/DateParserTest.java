/*
 * Checks that Italian written dates and relative day words become date strings, that spoken
 * 12-hour Italian or English times become 24-hour "HH:mm", and that text with no date or an
 * impossible hour yields an empty string.
 */
package it.gemini.watch;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import org.junit.Test;

public class DateParserTest {

    @Test
    public void readsWrittenDatesAndSpokenTimes() {
        assertEquals("2030-06-23", DateParser.parseDate("ricordami il 23 giugno 2030"));
        // The expected value goes through the same formatDate, so this check holds whatever date
        // format that method produces.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(DateParser.formatDate(tomorrow), DateParser.parseDate("domani"));
        assertEquals("07:15", DateParser.parseTimeOfDay("alle 7 e un quarto"));
        assertEquals("20:00", DateParser.parseTimeOfDay("alle 8 di sera"));
        assertEquals("20:00", DateParser.parseTimeOfDay("at 8pm"));
    }

    @Test
    public void refusesTextWithoutDateOrValidTime() {
        assertEquals("", DateParser.parseDate("accendi la luce"));
        assertEquals("", DateParser.parseTimeOfDay("alle 25"));
        assertEquals("", DateParser.parseTimeOfDay("nessun orario"));
    }
}
