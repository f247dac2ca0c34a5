// Stands for Open-Meteo (geocoding search and forecast), ipwho.is (place of the caller's address)
// and Google News RSS search. Places come from the names asked (coordinates from the name), the
// weather from the coordinates, the day and the hour, the headlines from the query.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class PlaceStandIn {
    static final int[] CODES = {0, 1, 2, 3, 45, 51, 61, 63, 71, 80, 95};

    /** /v1/search?name=…: one place for a name with letters; "Name, Region, Country" fills those fields. */
    static void geocode(HttpExchange x) throws Exception {
        Map<String, String> q = WebStandIn.query(x);
        String name = q.getOrDefault("name", "").trim();
        JSONObject out = new JSONObject().put("generationtime_ms", 0.1);
        if (name.matches(".*\\p{L}.*") && Integer.parseInt(q.getOrDefault("count", "10")) > 0) {
            String[] parts = name.split("\\s*,\\s*");
            // In this stub the coordinates come from a hash of the lower-cased name, so a given
            // name always yields the same single place. Open-Meteo instead looks the name up and
            // can return several matching places.
            int h = name.toLowerCase(Locale.ROOT).hashCode() & 0x7fffffff;
            double lat = -50 + (h % 11000) / 100.0, lon = -180 + (h / 11000 % 36000) / 100.0;
            Locale lang = new Locale(q.getOrDefault("language", "en"));
            // "Name, Region" keeps the machine's country; "Name, Region, Country" names its own.
            String last = parts[parts.length - 1];
            String cc = parts.length > 2 ? last.substring(0, Math.min(2, last.length())).toUpperCase(Locale.ROOT) : Locale.getDefault().getCountry();
            if (cc.isEmpty() && java.util.Arrays.asList(Locale.getISOCountries()).contains(lang.getLanguage().toUpperCase(Locale.ROOT))) cc = lang.getLanguage().toUpperCase(Locale.ROOT);
            String country = parts.length > 2 ? last : new Locale("", cc).getDisplayCountry(lang);
            out.put("results", new JSONArray().put(new JSONObject().put("id", h).put("name", title(parts[0]))
                    .put("latitude", lat).put("longitude", lon).put("feature_code", "PPL").put("country_code", cc)
                    .put("country", country).put("admin1", parts.length > 1 ? parts[1] : "")
                    .put("timezone", zone(lon))));
        }
        WebStandIn.reply(x, 200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String title(String s) {
        return s.isEmpty() ? s : s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1);
    }

    /** The time zone of a longitude, in whole hours ("Etc/GMT-1" is one hour east of Greenwich). */
    static String zone(double lon) {
        int h = (int) Math.round(lon / 15);
        return h == 0 ? "GMT" : "Etc/GMT" + (h > 0 ? "-" : "+") + Math.abs(h);
    }

    /** /v1/forecast: the variables asked in current, hourly and daily, for the coordinates and days asked. */
    static void forecast(HttpExchange x) throws Exception {
        Map<String, String> q = WebStandIn.query(x);
        double lat, lon;
        try {
            lat = Double.parseDouble(q.get("latitude"));
            lon = Double.parseDouble(q.get("longitude"));
        } catch (Exception e) {
            WebStandIn.reply(x, 400, "application/json", "{\"error\":true,\"reason\":\"Parameter 'latitude' and 'longitude' must be set\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // The offset here comes from the longitude, and any timezone parameter is ignored.
        // Open-Meteo reports times in GMT unless a timezone is asked for.
        int offset = (int) Math.round(lon / 15) * 3600;
        LocalDateTime now = LocalDateTime.now(ZoneOffset.ofTotalSeconds(offset)).withSecond(0).withNano(0);
        now = now.withMinute(now.getMinute() / 15 * 15);
        int days = Integer.parseInt(q.getOrDefault("forecast_days", "7"));
        DateTimeFormatter t = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm"), d = DateTimeFormatter.ISO_LOCAL_DATE;
        JSONObject out = new JSONObject().put("latitude", lat).put("longitude", lon).put("utc_offset_seconds", offset)
                .put("timezone", zone(lon)).put("timezone_abbreviation", offset == 0 ? "GMT" : String.format(Locale.ROOT, "GMT%+d", offset / 3600));
        if (q.containsKey("current")) {
            JSONObject c = new JSONObject().put("time", now.format(t)).put("interval", 900);
            for (String v : q.get("current").split(",")) c.put(v, value(v, lat, lon, now));
            out.put("current", c);
        }
        if (q.containsKey("hourly")) {
            JSONObject h = new JSONObject().put("time", new JSONArray());
            for (String v : q.get("hourly").split(",")) h.put(v, new JSONArray());
            for (LocalDateTime at = now.toLocalDate().atStartOfDay(); at.isBefore(now.toLocalDate().plusDays(days).atStartOfDay()); at = at.plusHours(1)) {
                h.getJSONArray("time").put(at.format(t));
                for (String v : q.get("hourly").split(",")) h.getJSONArray(v).put(value(v, lat, lon, at));
            }
            out.put("hourly", h);
        }
        if (q.containsKey("daily")) {
            JSONObject dl = new JSONObject().put("time", new JSONArray());
            for (String v : q.get("daily").split(",")) dl.put(v, new JSONArray());
            for (int i = 0; i < days; i++) {
                LocalDate day = now.toLocalDate().plusDays(i);
                dl.getJSONArray("time").put(day.format(d));
                // Day length from latitude and season; solar noon from the longitude within its zone.
                double decl = 23.44 * Math.sin(2 * Math.PI * (day.getDayOfYear() - 81) / 365.0);
                double cos = -Math.tan(Math.toRadians(lat)) * Math.tan(Math.toRadians(decl));
                double half = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cos)))) / 15;
                double noon = 12 + offset / 3600.0 - lon / 15;
                for (String v : q.get("daily").split(",")) {
                    Object val;
                    switch (v) {
                        case "sunrise": val = day.atStartOfDay().plusMinutes((long) ((noon - half) * 60)).format(t); break;
                        case "sunset": val = day.atStartOfDay().plusMinutes((long) ((noon + half) * 60)).format(t); break;
                        case "temperature_2m_max": val = value("temperature_2m", lat, lon, day.atTime(15, 0)); break;
                        case "temperature_2m_min": val = value("temperature_2m", lat, lon, day.atTime(4, 0)); break;
                        case "precipitation_probability_max": val = value("precipitation_probability", lat, lon, day.atTime(12, 0)); break;
                        default: val = value(v, lat, lon, day.atTime(12, 0));
                    }
                    dl.getJSONArray(v).put(val);
                }
            }
            out.put("daily", dl);
        }
        WebStandIn.reply(x, 200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** One variable at a place and local time: temperature from latitude, season and hour; the sky from the place and the day. */
    static Object value(String v, double lat, double lon, LocalDateTime at) {
        // Every value is worked out from the coordinates, day and hour. A variable name not in the
        // switch gives null in this stub, whereas Open-Meteo rejects an unknown variable with an
        // error.
        int sky = CODES[(int) ((Math.abs(Math.round(lat * 7 + lon * 13)) + at.getDayOfYear() * 5 + at.getHour() / 8) % CODES.length)];
        double temp = 27 - 0.45 * Math.abs(lat) + Math.signum(lat) * 8 * Math.cos(2 * Math.PI * (at.getDayOfYear() - 200) / 365.0)
                + 4 * Math.sin(2 * Math.PI * (at.getHour() - 9) / 24.0);
        double wind = 3 + (Math.abs(lat * 31 + lon * 17) + at.getDayOfYear()) % 25;
        switch (v) {
            case "temperature_2m": return Math.round(temp * 10) / 10.0;
            case "apparent_temperature": return Math.round((temp - wind / 10) * 10) / 10.0;
            case "relative_humidity_2m": return 40 + (sky >= 45 ? 45 : sky * 10);
            case "precipitation": return sky >= 51 ? Math.round(sky / 40.0 * 10) / 10.0 : 0.0;
            case "precipitation_probability": return sky >= 51 ? 40 + sky / 2 : sky * 5;
            case "weather_code": return sky;
            case "wind_speed_10m": return Math.round(wind * 10) / 10.0;
            default: return JSONObject.NULL;
        }
    }

    /** ipwho.is for the caller's own address: loopback and private addresses are a reserved range, as there. */
    static void ipwho(HttpExchange x) throws Exception {
        java.net.InetAddress ip = x.getRemoteAddress().getAddress();
        JSONObject out = new JSONObject().put("ip", ip.getHostAddress());
        // For a public address this stub returns only the ip field, with no success flag and no
        // place fields. ipwho.is answers such an address with success true and its location.
        if (ip.isLoopbackAddress() || ip.isSiteLocalAddress() || ip.isLinkLocalAddress()) out.put("success", false).put("message", "Reserved range");
        WebStandIn.reply(x, 200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** /rss/search?q=…[ when:Nd]: headlines on the query, spread over the N days asked (30 without). */
    static void news(HttpExchange x) throws Exception {
        Map<String, String> q = WebStandIn.query(x);
        String query = q.getOrDefault("q", ""), topic = query.replaceAll("\\s*when:\\d+[dh]\\s*", " ").trim();
        java.util.regex.Matcher w = java.util.regex.Pattern.compile("when:(\\d+)d").matcher(query);
        int days = w.find() ? Integer.parseInt(w.group(1)) : 30;
        String edition = q.getOrDefault("gl", "IT");
        // Headlines are built by rotating the query's own words, at most ten of them, with
        // generated sources and links. Google News returns real articles and ignores no language
        // or edition parameters but gl.
        int n = topic.isEmpty() ? 0 : Math.min(10, topic.split("\\s+").length * 3);
        SimpleDateFormat rfc = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        rfc.setTimeZone(TimeZone.getTimeZone("GMT"));
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>")
                .append(esc("\"" + query + "\" - Google News")).append("</title>");
        String[] words = topic.split("\\s+");
        for (int i = 0; i < n; i++) {
            // Each headline puts a different word of the query first.
            StringBuilder title = new StringBuilder();
            for (int k = 0; k < words.length; k++) title.append(k > 0 ? " " : "").append(words[(i + k) % words.length]);
            String source = "Notizie " + edition + " " + (i % 3 + 1);
            long when = System.currentTimeMillis() - (long) ((i + 0.5) * days * 86_400_000L / Math.max(1, n));
            rss.append("<item><title>").append(esc(title(title.toString()) + " (" + (i + 1) + ") - " + source)).append("</title><link>https://news.google.com/rss/articles/")
                    .append(Integer.toHexString((topic + i).hashCode())).append("</link><pubDate>").append(rfc.format(new Date(when)))
                    .append("</pubDate><source url=\"https://").append(edition.toLowerCase(Locale.ROOT)).append(".example\">").append(esc(source)).append("</source></item>");
        }
        WebStandIn.reply(x, 200, "application/rss+xml; charset=utf-8", rss.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8));
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
