/*
 * Turns a weather JSON object into a vertical Android card showing the place, current conditions
 * with a drawn icon, a row of upcoming hours and up to three following days. buildWeatherCard
 * reads the "current", "daily" and "hourly" objects and assembles views from the small helpers
 * arr, buildText, buildLayoutParams and buildDivider. isDaytime chooses between sun and moon by
 * comparing timestamp strings against the daily sunrise and sunset, and WeatherIconView paints
 * every icon in onDraw from the weather code alone, with no image resources. All sizes are passed
 * in pixels, so each dimension is multiplied by the density argument.
 */
package it.gemini.watch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Builds the local weather UI card. */
public abstract class WeatherCardBuilder {
    /**
     * Every size below is a base value times density, applied as raw pixels. A styled card is
     * always returned, even when the data is incomplete.
     */
    public static View buildWeatherCard(Context context, JSONObject weather, float density) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        int side = Math.round(14 * density), vertical = Math.round(12 * density);
        card.setPadding(side, vertical, side, vertical);
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFF1F3B6E, 0xFF14213D });
        background.setCornerRadius(26 * density);
        card.setBackground(background);
        JSONObject current = weather.optJSONObject("current"), daily = weather.optJSONObject("daily"),
                hourly = weather.optJSONObject("hourly");
        // Without "current" or "daily" only the empty styled card comes back, since the rows below
        // index into the daily arrays.
        if (current == null || daily == null) return card;
        // The daytime flag here applies only to the main icon; each hourly column recomputes it
        // for its own timestamp.
        boolean daytime = isDaytime(current.optString("time"), daily);
        // A missing "luogo" key yields the empty default, and the place line is then skipped.
        String place = weather.optString("luogo", "");
        if (place.length() > 0)
            card.addView(buildText(context, "📍 " + place, 19 * density, 0xFFB8C7E6, true), buildLayoutParams());

        LinearLayout main = new LinearLayout(context);
        main.setOrientation(LinearLayout.HORIZONTAL);
        main.setGravity(Gravity.CENTER_VERTICAL);
        int weatherCode = current.optInt("weather_code");
        main.addView(new WeatherIconView(context, weatherCode, daytime), new LinearLayout.LayoutParams(Math.round(84 * density), Math.round(84 * density)));
        // optDouble gives NaN for a missing key and Math.round(NaN) is 0, so a missing temperature
        // is shown as "0°" instead of failing.
        TextView temperature = buildText(context, Math.round(current.optDouble("temperature_2m")) + "°", 62 * density, 0xFFFFFFFF, false);
        LinearLayout.LayoutParams temperatureParams = buildLayoutParams(); temperatureParams.leftMargin = Math.round(8 * density);
        main.addView(temperature, temperatureParams);

        LinearLayout limits = new LinearLayout(context); limits.setOrientation(LinearLayout.VERTICAL);
        // Index 0 of the daily arrays is treated as today. arr turns a missing array into an empty
        // one, so optDouble(0) falls back to NaN and the value prints as 0.
        limits.addView(buildText(context, "↑" + Math.round(arr(daily, "temperature_2m_max").optDouble(0)) + "°  ↓" + Math.round(arr(daily, "temperature_2m_min").optDouble(0)) + "°", 20 * density, 0xFFFFFFFF, false), buildLayoutParams());
        // Nine translations are passed in a fixed order, and the same order is used for every
        // pickByLanguage call in this class.
        limits.addView(buildText(context, Localizer.pickByLanguage("percepiti ", "feels ", "sensación ", "ressenti ", "sensação ", "sensação ", "усеща се ", "hissedilen ", "gefühlt ") + Math.round(current.optDouble("apparent_temperature")) + "°", 16 * density, 0xFFB8C7E6, false), buildLayoutParams());
        LinearLayout.LayoutParams limitsParams = buildLayoutParams(); limitsParams.leftMargin = Math.round(10 * density); main.addView(limits, limitsParams);
        LinearLayout.LayoutParams mainParams = buildLayoutParams(); mainParams.topMargin = Math.round(4 * density); card.addView(main, mainParams);

        TextView condition = buildText(context, describeWeatherCode(weatherCode), 21 * density, 0xFFE3EAF7, false);
        condition.setGravity(Gravity.CENTER); card.addView(condition, buildLayoutParams());
        // Humidity and wind come from "current", but the rain chance comes from daily index 0.
        // optInt on an empty array yields 0.
        String details = "💧 " + Math.round(current.optDouble("relative_humidity_2m")) + "%   💨 " + Math.round(current.optDouble("wind_speed_10m")) + " km/h   ☔ " + arr(daily, "precipitation_probability_max").optInt(0) + "%";
        LinearLayout.LayoutParams detailsParams = buildLayoutParams(); detailsParams.topMargin = Math.round(4 * density);
        card.addView(buildText(context, details, 16 * density, 0xFFB8C7E6, false), detailsParams);

        if (hourly != null && hourly.optJSONArray("time") != null) {
            JSONArray hourlyTimes = hourly.optJSONArray("time");
            String currentTime = current.optString("time", ""); int startIndex = 0;
            // Finds the first hourly timestamp not earlier than the current one. compareTo only
            // matches time order because both strings share one fixed-width, year-first format. If
            // no entry qualifies, startIndex stays 0.
            for (int index = 0; index < hourlyTimes.length(); index++) if (hourlyTimes.optString(index).compareTo(currentTime) >= 0) { startIndex = index; break; }
            LinearLayout hourlyRow = new LinearLayout(context); hourlyRow.setOrientation(LinearLayout.HORIZONTAL);
            // Starts one entry after startIndex and steps by two, so every other hour is shown,
            // five at most. For example, startIndex 10 gives indices 11, 13, 15, 17 and 19, and
            // the loop stops early if the array ends.
            for (int offset = 1, shown = 0; shown < 5 && startIndex + offset < hourlyTimes.length(); offset += 2, shown++) {
                String time = hourlyTimes.optString(startIndex + offset);
                // The hour label is characters 11–12 of the timestamp, so "…T14:00" shows "14".
                // Zero width with weight 1 splits the row evenly among the columns.
                hourlyRow.addView(buildHourColumn(context, density, time.length() >= 13 ? time.substring(11, 13) : "", arr(hourly, "weather_code").optInt(startIndex + offset), isDaytime(time, daily), Math.round(arr(hourly, "temperature_2m").optDouble(startIndex + offset)) + "°", arr(hourly, "precipitation_probability").optInt(startIndex + offset)), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            // The divider and row are added even when no column fitted, which leaves an empty row.
            card.addView(buildDivider(context, density)); card.addView(hourlyRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        JSONArray dailyTimes = daily.optJSONArray("time");
        // More than one entry is required because day 0 is today, which is already shown above.
        if (dailyTimes != null && dailyTimes.length() > 1) {
            // The weekday names use a Locale built from the app's language code, not from the
            // device locale.
            card.addView(buildDivider(context, density)); Locale locale = new Locale(Localizer.getLanguageCode());
            // Lists days 1 through 3, or fewer if the array is shorter.
            for (int day = 1; day < dailyTimes.length() && day <= 3; day++) {
                LinearLayout row = new LinearLayout(context); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
                String name = day == 1 ? Localizer.pickByLanguage("Domani", "Tomorrow", "Mañana", "Demain", "Amanhã", "Amanhã", "Утре", "Yarın", "Morgen") : formatWeekday(dailyTimes.optString(day), locale);
                // Weights 1.3 and 1.6 share the remaining width around the fixed 34-density icon.
                row.addView(buildText(context, name, 19 * density, 0xFFFFFFFF, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.3f));
                row.addView(new WeatherIconView(context, arr(daily, "weather_code").optInt(day), true), new LinearLayout.LayoutParams(Math.round(34 * density), Math.round(34 * density)));
                // The rain chance is appended only at 20% or more, the same threshold
                // buildHourColumn uses.
                int rain = arr(daily, "precipitation_probability_max").optInt(day); TextView range = buildText(context, Math.round(arr(daily, "temperature_2m_max").optDouble(day)) + "° / " + Math.round(arr(daily, "temperature_2m_min").optDouble(day)) + "°" + (rain >= 20 ? "  ☔" + rain + "%" : ""), 18 * density, 0xFFFFFFFF, false);
                range.setGravity(Gravity.END); row.addView(range, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.6f));
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); rowParams.topMargin = Math.round(4 * density); card.addView(row, rowParams);
            }
        }
        return card;
    }

    /**
     * Stacks the hour label, icon, temperature and an optional rain percentage. The caller
     * supplies already formatted strings.
     */
    public static View buildHourColumn(Context context, float density, String hour, int weatherCode, boolean daytime, String temperature, int rainProbability) {
        LinearLayout column = new LinearLayout(context); column.setOrientation(LinearLayout.VERTICAL); column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.addView(buildText(context, hour, 15 * density, 0xFFB8C7E6, false), buildLayoutParams()); column.addView(new WeatherIconView(context, weatherCode, daytime), new LinearLayout.LayoutParams(Math.round(32 * density), Math.round(32 * density)));
        column.addView(buildText(context, temperature, 17 * density, 0xFFFFFFFF, false), buildLayoutParams());
        // Rain below 20% is omitted, so columns may differ in height.
        if (rainProbability >= 20) column.addView(buildText(context, rainProbability + "%", 13 * density, 0xFF7FB8FF, false), buildLayoutParams());
        return column;
    }

    /**
     * Parses with Locale.ROOT so that reading "yyyy-MM-dd" does not depend on the device locale.
     * The weekday is formatted in the given locale and its first letter upper-cased. On any
     * failure, including an empty weekday, the input string is returned unchanged.
     */
    public static String formatWeekday(String date, Locale locale) {
        try { Date parsed = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(date);
            String weekday = new SimpleDateFormat("EEEE", locale).format(parsed); return weekday.substring(0, 1).toUpperCase(locale) + weekday.substring(1);
        } catch (Exception ignored) { return date; }
    }

    /**
     * Checks run in order. Code 65 is singled out inside the 61–67 rain range, every code from 95
     * up counts as a thunderstorm, and unlisted codes such as 4 or 50 fall through to "variable".
     */
    public static String describeWeatherCode(int code) {
        if (code == 0) return Localizer.pickByLanguage("Sereno", "Clear", "Despejado", "Dégagé", "Céu limpo", "Céu limpo", "Ясно", "Açık", "Klar");
        if (code == 1) return Localizer.pickByLanguage("Prevalentemente sereno", "Mostly clear", "Mayormente despejado", "Plutôt dégagé", "Pouco nublado", "Predomínio de sol", "Предимно ясно", "Çoğunlukla açık", "Überwiegend klar");
        if (code == 2) return Localizer.pickByLanguage("Parzialmente nuvoloso", "Partly cloudy", "Parcialmente nublado", "Partiellement nuageux", "Parcialmente nublado", "Parcialmente nublado", "Променлива облачност", "Parçalı bulutlu", "Teilweise bewölkt");
        if (code == 3) return Localizer.pickByLanguage("Coperto", "Overcast", "Cubierto", "Couvert", "Encoberto", "Encoberto", "Облачно", "Kapalı", "Bedeckt");
        if (code == 45 || code == 48) return Localizer.pickByLanguage("Nebbia", "Fog", "Niebla", "Brouillard", "Nevoeiro", "Neblina", "Мъгла", "Sis", "Nebel");
        if (code >= 51 && code <= 57) return Localizer.pickByLanguage("Pioviggine", "Drizzle", "Llovizna", "Bruine", "Chuvisco", "Garoa", "Ръмеж", "Çisenti", "Nieselregen");
        if (code >= 61 && code <= 67) return code == 65 ? Localizer.pickByLanguage("Pioggia forte", "Heavy rain", "Lluvia fuerte", "Forte pluie", "Chuva forte", "Chuva forte", "Силен дъжд", "Şiddetli yağmur", "Starker Regen") : Localizer.pickByLanguage("Pioggia", "Rain", "Lluvia", "Pluie", "Chuva", "Chuva", "Дъжд", "Yağmur", "Regen");
        if (code >= 71 && code <= 77) return Localizer.pickByLanguage("Neve", "Snow", "Nieve", "Neige", "Neve", "Neve", "Сняг", "Kar", "Schnee");
        if (code >= 80 && code <= 82) return Localizer.pickByLanguage("Rovesci", "Showers", "Chubascos", "Averses", "Aguaceiros", "Pancadas de chuva", "Превалявания", "Sağanak", "Schauer");
        if (code == 85 || code == 86) return Localizer.pickByLanguage("Rovesci di neve", "Snow showers", "Chubascos de nieve", "Averses de neige", "Aguaceiros de neve", "Pancadas de neve", "Снеговалежи", "Kar sağanağı", "Schneeschauer");
        if (code >= 95) return Localizer.pickByLanguage("Temporale", "Thunderstorm", "Tormenta", "Orage", "Trovoada", "Tempestade", "Гръмотевична буря", "Gök gürültülü fırtına", "Gewitter");
        return Localizer.pickByLanguage("Variabile", "Variable", "Variable", "Variable", "Variável", "Variável", "Променливо", "Değişken", "Wechselhaft");
    }

    /**
     * Null or short strings (under 16 characters) count as day. Otherwise it finds the daily date
     * that prefixes the time and, when both sunrise and sunset have at least 16 characters, treats
     * the span from sunrise inclusive to sunset exclusive as day.
     */
    public static boolean isDaytime(String time, JSONObject daily) {
        if (time == null || time.length() < 16) return true;
        JSONArray dates = arr(daily, "time");
        for (int day = 0; day < dates.length(); day++) {
            if (!time.startsWith(dates.optString(day))) continue;
            String sunrise = arr(daily, "sunrise").optString(day), sunset = arr(daily, "sunset").optString(day);
            if (sunrise.length() >= 16 && sunset.length() >= 16)
                return time.compareTo(sunrise) >= 0 && time.compareTo(sunset) < 0;
            // Only the first matching date is tried. Unusable sunrise or sunset values drop to the
            // fixed-hours rule below, as does finding no matching date at all.
            break;
        }
        // Senza alba e tramonto validi per il giorno: giorno dalle 7 alle 19.
        int hour = Integer.parseInt(time.substring(11, 13));
        // For example, "…T06:59" gives hour 6, which counts as night, while "…T18:59" gives 18,
        // which counts as day.
        return hour >= 7 && hour < 19;
    }

    /**
     * Never returns null, so callers can chain optInt or optDouble, which yield defaults on an
     * empty array.
     */
    public static JSONArray arr(JSONObject o, String k) { JSONArray array = o.optJSONArray(k); return array == null ? new JSONArray() : array; }
    /**
     * The divider is at least 1 pixel tall even at low density, drawn in translucent white with
     * asymmetric margins.
     */
    public static View buildDivider(Context c, float d) { View v = new View(c); v.setBackgroundColor(0x33FFFFFF); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, Math.round(d))); p.topMargin = Math.round(8*d); p.bottomMargin = Math.round(6*d); v.setLayoutParams(p); return v; }
    /**
     * Size uses COMPLEX_UNIT_PX, which is why callers pre-multiply by density. Font padding is
     * removed so stacked lines sit tight, and text is capped at two lines.
     */
    public static TextView buildText(Context c, String s, float px, int color, boolean bold) { TextView t = new TextView(c); t.setText(s); t.setTextColor(color); t.setTextSize(TypedValue.COMPLEX_UNIT_PX, px); t.setIncludeFontPadding(false); t.setMaxLines(2); if (bold) t.setTypeface(Typeface.DEFAULT_BOLD); return t; }
    public static LinearLayout.LayoutParams buildLayoutParams() { return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); }
    /**
     * Draws a weather icon with Canvas primitives. The code and day flag are fixed at
     * construction, and one Paint is reused and restyled before each shape.
     */
    public static final class WeatherIconView extends View {
        public final int weatherCode;
        public final boolean daytime;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public WeatherIconView(Context context, int weatherCode, boolean daytime) { super(context); this.weatherCode = weatherCode; this.daytime = daytime; }
        @Override public void onDraw(Canvas canvas) {
            // s is the side of the largest centred square, and ox and oy shift drawing into it, so
            // non-square views keep the icon proportions.
            float w = getWidth(), h = getHeight(), s = Math.min(w,h), ox = (w-s)/2, oy = (h-s)/2;
            // Code 1 counts as clear, partly and cloud at once, while code 0 is only clear. Since
            // cloud is !clear || code 1, every other code, including fog and unknown codes, also
            // gets a cloud.
            boolean clear = weatherCode == 0 || weatherCode == 1, partly = weatherCode == 1 || weatherCode == 2 || (weatherCode >= 80 && weatherCode <= 82), cloud = !clear || weatherCode == 1;
            // Thunderstorm codes also set rain, but the streaks are skipped for them below and a
            // bolt is drawn instead.
            boolean rain = (weatherCode >= 51 && weatherCode <= 67) || (weatherCode >= 80 && weatherCode <= 82) || weatherCode >= 95;
            boolean snow = (weatherCode >= 71 && weatherCode <= 77) || weatherCode == 85 || weatherCode == 86, storm = weatherCode >= 95, fog = weatherCode == 45 || weatherCode == 48;
            if (clear || partly) {
                // Code 0 puts a larger sun (radius .22s) in the centre. The other cases move a
                // smaller one (.17s) toward the upper left so the cloud can overlap it.
                float cx = ox + (clear&&weatherCode==0?.5f:.36f)*s, cy = oy + (clear&&weatherCode==0?.5f:.36f)*s, r = s*(weatherCode==0?.22f:.17f);
                if (daytime) {
                    paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(s*.05f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setColor(0xFFFFC83D);
                    // Draws eight rays 45 degrees apart, each running from 1.35r to 1.75r out from
                    // the centre, which leaves a gap around the disc.
                    for (int i = 0; i < 8; i++) { double angle = i*Math.PI/4; canvas.drawLine(cx+(float)Math.cos(angle)*r*1.35f, cy+(float)Math.sin(angle)*r*1.35f, cx+(float)Math.cos(angle)*r*1.75f, cy+(float)Math.sin(angle)*r*1.75f, paint); }
                    paint.setStyle(Paint.Style.FILL); canvas.drawCircle(cx, cy, r, paint);
                } else {
                    paint.setStyle(Paint.Style.FILL); paint.setColor(0xFFE8E4C9); Path moon = new Path();
                    // The crescent is a 1.15r disc minus a radius-r circle offset up and to the
                    // right.
                    moon.addCircle(cx, cy, r*1.15f, Path.Direction.CW); Path cut = new Path(); cut.addCircle(cx+r*.55f, cy-r*.35f, r, Path.Direction.CW);
                    moon.op(cut, Path.Op.DIFFERENCE); canvas.drawPath(moon, paint);
                }
            }
            // baseY, at 62% of the square, is the cloud's bottom edge, and rain, snow, bolt and
            // fog are all placed below it.
            float baseY = oy + s*.62f; if (cloud && weatherCode != 0) {
                // The cloud is darkest for storms, mid-grey for rain or snow, and near-white
                // otherwise.
                int cloudColor = storm ? 0xFF8A93A6 : (rain || snow) ? 0xFFB7C1D3 : 0xFFE6ECF5; paint.setStyle(Paint.Style.FILL); paint.setColor(cloudColor);
                // The cloud shifts right to .56 of the square when it sits beside a sun with no
                // precipitation, so the sun stays visible.
                float cx = ox + s*((partly&&!rain&&!snow)?.56f:.50f), cy = baseY-s*.17f, rw = s*.62f, rh = s*.34f;
                canvas.drawRoundRect(new RectF(cx-rw/2, cy, cx+rw/2, baseY), s*.09f, s*.09f, paint); canvas.drawCircle(cx-rw*.18f, cy, s*.13f, paint); canvas.drawCircle(cx+rw*.12f, cy-s*.04f, rh/2, paint);
            }
            // Draws three slanted streaks at .33, .50 and .67 of the width, each leaning left as
            // it falls.
            if (rain && !storm) { paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeWidth(s*.055f); paint.setColor(0xFF5AA9FF); for (int i=0;i<3;i++) { float x=ox+s*(.33f+i*.17f); canvas.drawLine(x, baseY+s*.08f, x-s*.06f, baseY+s*.24f, paint); } }
            // The middle flake sits lower (.20 instead of .12) to stagger the three dots.
            if (snow) { paint.setStyle(Paint.Style.FILL); paint.setColor(0xFFFFFFFF); for (int i=0;i<3;i++) canvas.drawCircle(ox+s*(.33f+i*.17f), baseY+s*(i==1?.20f:.12f), s*.045f, paint); }
            // A closed six-point zigzag forms the bolt, in the same yellow as the sun.
            if (storm) { paint.setStyle(Paint.Style.FILL); paint.setColor(0xFFFFC83D); Path bolt=new Path(); bolt.moveTo(ox+s*.52f,baseY+s*.02f); bolt.lineTo(ox+s*.40f,baseY+s*.20f); bolt.lineTo(ox+s*.50f,baseY+s*.20f); bolt.lineTo(ox+s*.44f,baseY+s*.36f); bolt.lineTo(ox+s*.62f,baseY+s*.14f); bolt.lineTo(ox+s*.52f,baseY+s*.14f); bolt.close(); canvas.drawPath(bolt, paint); }
            // Draws three horizontal lines a tenth of the square apart. The middle line is inset
            // by .08 at both ends.
            if (fog) { paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeWidth(s*.05f); paint.setColor(0xFFC9D1DE); for(int i=0;i<3;i++){float y=baseY+s*(.10f+i*.10f); float offset=(i%2)*.08f; canvas.drawLine(ox+s*(.22f+offset), y, ox+s*(.78f-offset), y, paint);} }
        }
    }
}
