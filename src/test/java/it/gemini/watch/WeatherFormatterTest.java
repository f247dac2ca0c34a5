/*
 * Feeds hand-built JSON in the shape of an Open-Meteo forecast to WeatherFormatter.summarize and
 * checks the Italian text it returns, line by line. The helpers build hourly series whose values
 * follow from their hour, so the numbers expected in each slot can be read off its time. One test
 * covers a full forecast. The other shows that absent fields are dropped and that the result is
 * empty when current or daily data is missing.
 */
package it.gemini.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The weather text the model receives, from an Open-Meteo forecast. */
@RunWith(RobolectricTestRunner.class)
public class WeatherFormatterTest {

    /**
     * Returns 24 local timestamps for the given day, zero-padding single-digit hours, e.g.
     * 2030-06-23T09:00.
     */
    static JSONArray hours(String day) {
        JSONArray a = new JSONArray();
        for (int h = 0; h < 24; h++) a.put(day + "T" + (h < 10 ? "0" : "") + h + ":00");
        return a;
    }

    /**
     * Returns n consecutive values starting at from, so index h holds from + h; with from 10 the
     * 11:00 entry is 21.
     */
    static JSONArray series(int n, double from) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = 0; i < n; i++) a.put(from + i);
        return a;
    }

    @Test
    public void summarizesNowTheNextHoursAndEachDay() throws Exception {
        JSONObject forecast = new JSONObject()
                .put("current", new JSONObject().put("time", "2030-06-23T10:15").put("temperature_2m", 18.4)
                        .put("apparent_temperature", 17.2).put("relative_humidity_2m", 60).put("precipitation", 0.24)
                        .put("weather_code", 0).put("wind_speed_10m", 11.6))
                .put("hourly", new JSONObject().put("time", hours("2030-06-23")).put("temperature_2m", series(24, 10))
                        .put("precipitation_probability", series(24, 0)).put("weather_code", series(24, 0)))
                .put("daily", new JSONObject().put("time", new JSONArray().put("2030-06-23").put("2030-06-24").put("2030-06-25"))
                        .put("weather_code", new JSONArray().put(0).put(61).put(3))
                        .put("temperature_2m_max", new JSONArray().put(24.2).put(20).put(19))
                        .put("temperature_2m_min", new JSONArray().put(12.1).put(11).put(10))
                        .put("precipitation_probability_max", new JSONArray().put(10).put(80).put(30))
                        .put("sunrise", new JSONArray().put("2030-06-23T05:35").put("2030-06-24T05:35").put("2030-06-25T05:36"))
                        .put("sunset", new JSONArray().put("2030-06-23T21:00").put("2030-06-24T21:00").put("2030-06-25T21:00")));
        String text = WeatherFormatter.summarize(forecast);
        String[] lines = text.split("\n");
        // One line for now, one for the coming hours, and one per daily entry.
        assertEquals(5, lines.length);
        // Temperatures and wind are rounded to whole numbers (18.4 to 18, 17.2 to 17, 11.6 to 12),
        // while precipitation keeps one decimal, 0.24 to 0.2.
        assertEquals("Meteo adesso (ore 10:15): " + WeatherCardBuilder.describeWeatherCode(0)
                + ", 18°C, percepiti 17°C, umidità 60%, vento 12 km/h, precipitazioni 0.2 mm", lines[0]);
        // The first slot not earlier than 10:15 is 11:00, then every two hours.
        assertTrue(lines[1], lines[1].startsWith("Prossime ore: 11:00 " + WeatherCardBuilder.describeWeatherCode(11) + ", 21°C, pioggia 11%; 13:00 "));
        // Stepping by two hours from 11:00, the list ends at 21:00 with 31°C and 21%, even though
        // the data also has a 23:00 slot.
        assertTrue(lines[1], lines[1].endsWith("; 21:00 " + WeatherCardBuilder.describeWeatherCode(21) + ", 31°C, pioggia 21%"));
        assertEquals("Oggi: " + WeatherCardBuilder.describeWeatherCode(0)
                + ", min 12°C, max 24°C, pioggia 10%, alba 05:35, tramonto 21:00", lines[2]);
        // The second day is labelled Domani, and later days by their date string.
        assertTrue(lines[3], lines[3].startsWith("Domani: " + WeatherCardBuilder.describeWeatherCode(61) + ", min 11°C"));
        assertTrue(lines[4], lines[4].startsWith("2030-06-25: "));
        // The caller adds the source; cachedLocationText looks for it.
        assertFalse(text.contains("Open-Meteo"));
    }

    @Test
    public void leavesOutMissingFieldsAndNeedsCurrentAndDaily() throws Exception {
        JSONObject current = new JSONObject().put("time", "2030-06-23T10:15").put("temperature_2m", 18);
        JSONObject daily = new JSONObject().put("time", new JSONArray().put("2030-06-23"));
        // The current line shows only the temperature that is present, and no Prossime ore line
        // appears without hourly data. A day with no values reads n.d.
        assertEquals("Meteo adesso (ore 10:15): 18°C\nOggi: n.d.",
                WeatherFormatter.summarize(new JSONObject().put("current", current).put("daily", daily)));
        // Without daily data, or without current data on the next line, the whole summary is
        // empty.
        assertEquals("", WeatherFormatter.summarize(new JSONObject().put("current", current)));
        assertEquals("", WeatherFormatter.summarize(new JSONObject().put("daily", daily)));
    }
}
