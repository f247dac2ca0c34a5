/*
 * Turns an Open-Meteo forecast object into a few lines of text: one line for the current
 * conditions, an optional line of hourly slots, and one line per day. Hourly and daily values are
 * read by index from parallel arrays through WeatherCardBuilder.arr. Weather codes become words
 * through describeWeatherCode. Numbers go through add, which rounds them and skips missing ones.
 * join gives "n.d." when a group ends up empty.
 */
package it.gemini.watch;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static it.gemini.watch.WeatherCardBuilder.arr;

/** Riassunto in testo delle previsioni Open-Meteo, per il contesto del modello. */
public abstract class WeatherFormatter {

    /** Adesso, le prossime ore e un rigo per giorno; "" senza "current" o "daily". */
    public static String summarize(JSONObject forecast) {
        JSONObject current = forecast.optJSONObject("current"), daily = forecast.optJSONObject("daily"),
                hourly = forecast.optJSONObject("hourly");
        // Without either of these objects the summary is empty; the hourly object is optional.
        if (current == null || daily == null) return "";
        String now = current.optString("time", "");
        List<String> parts = new ArrayList<>();
        if (current.has("weather_code")) parts.add(WeatherCardBuilder.describeWeatherCode(current.optInt("weather_code")));
        add(parts, "", current.optDouble("temperature_2m"), "°C");
        add(parts, "percepiti ", current.optDouble("apparent_temperature"), "°C");
        add(parts, "umidità ", current.optDouble("relative_humidity_2m"), "%");
        add(parts, "vento ", current.optDouble("wind_speed_10m"), " km/h");
        double rain = current.optDouble("precipitation");
        // Rounded to one decimal place: 2.34 becomes round(23.4) = 23, divided by 10.0, giving
        // "2.3 mm".
        if (!Double.isNaN(rain)) parts.add("precipitazioni " + Math.round(rain * 10) / 10.0 + " mm");
        // For a timestamp in the yyyy-MM-ddTHH:mm form, characters 11 to 15 are the HH:mm part.
        // Anything shorter than 16 characters leaves out the time.
        StringBuilder out = new StringBuilder("Meteo adesso" + (now.length() >= 16 ? " (ore " + now.substring(11, 16) + ")" : "")
                + ": " + join(parts));
        JSONArray times = hourly != null ? hourly.optJSONArray("time") : null;
        if (times != null) {
            // From the first slot not earlier than now, as the weather card finds it; every 2 hours for 12 hours.
            int start = 0;
            // A plain string comparison works here because all slots share one fixed-width ISO
            // format. If no slot is at or after now, start stays 0.
            for (int i = 0; i < times.length(); i++) if (times.optString(i).compareTo(now) >= 0) { start = i; break; }
            List<String> hours = new ArrayList<>();
            // A step of 2 within 12 slots gives at most six entries: start, start+2, …, start+10.
            for (int i = start; i < times.length() && i < start + 12; i += 2) {
                List<String> h = new ArrayList<>();
                // The length check matters because optInt past the end returns 0, which would be
                // described as a weather code. optDouble past the end returns NaN, and add drops
                // it.
                if (arr(hourly, "weather_code").length() > i) h.add(WeatherCardBuilder.describeWeatherCode(arr(hourly, "weather_code").optInt(i)));
                add(h, "", arr(hourly, "temperature_2m").optDouble(i), "°C");
                add(h, "pioggia ", arr(hourly, "precipitation_probability").optDouble(i), "%");
                String t = times.optString(i);
                hours.add((t.length() >= 16 ? t.substring(11, 16) : t) + " " + join(h));
            }
            if (!hours.isEmpty()) out.append("\nProssime ore: ").append(TextUtils.join("; ", hours));
        }
        JSONArray days = arr(daily, "time");
        for (int d = 0; d < days.length(); d++) {
            List<String> p = new ArrayList<>();
            if (arr(daily, "weather_code").length() > d) p.add(WeatherCardBuilder.describeWeatherCode(arr(daily, "weather_code").optInt(d)));
            add(p, "min ", arr(daily, "temperature_2m_min").optDouble(d), "°C");
            add(p, "max ", arr(daily, "temperature_2m_max").optDouble(d), "°C");
            add(p, "pioggia ", arr(daily, "precipitation_probability_max").optDouble(d), "%");
            String sunrise = arr(daily, "sunrise").optString(d, ""), sunset = arr(daily, "sunset").optString(d, "");
            if (sunrise.length() >= 16) p.add("alba " + sunrise.substring(11, 16));
            if (sunset.length() >= 16) p.add("tramonto " + sunset.substring(11, 16));
            // Only the first two days get a word label; later days show the raw date string from
            // the array.
            out.append("\n").append(d == 0 ? "Oggi" : d == 1 ? "Domani" : days.optString(d)).append(": ").append(join(p));
        }
        return out.toString();
    }

    /** Aggiunge il valore arrotondato, se c'è. */
    public static void add(List<String> parts, String label, double value, String unit) {
        // Math.round returns a long, so 21.5 prints as "22" and -0.5 as "0", with no decimals.
        if (!Double.isNaN(value)) parts.add(label + Math.round(value) + unit);
    }

    public static String join(List<String> parts) {
        return parts.isEmpty() ? "n.d." : TextUtils.join(", ", parts);
    }
}
