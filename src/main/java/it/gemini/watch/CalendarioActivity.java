/*
 * Runs a calendar screen: a month grid painted on one custom view, the selected day's events, and
 * a form for a new event whose fields can be dictated and transcribed by the model. Each month or
 * day is first filled from the SharedPreferences copy under "m_yyyy-MM" or "d_yyyy-MM-dd".
 * Meanwhile a MonthLoader or DayListLoader thread asks the Gateway again, tagged with a request id
 * bumped on each change. Worker threads return through the main-looper handler, and renderView
 * rebuilds the content column from the fields. The EditTexts and month view are created once and
 * moved into each new layout.
 */
package it.gemini.watch;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Schermata Calendario: il mese con i giorni che hanno eventi e le barre degli eventi di più
 * giorni, gli eventi del giorno scelto e un modulo per aggiungere un evento, con i campi che si
 * possono dettare. Le risposte del Gateway restano in cache con la loro ora e alla riapertura si
 * vedono subito, mentre arriva quella nuova.
 */
public class CalendarioActivity extends Activity {

    /** I campi del modulo, con i nomi che il Gateway riceve. */
    public final String[] FIELDS = {"titolo", "data", "ora", "durata", "avviso", "luogo"};

    /**
     * Main-thread handler that worker threads, here and through getHandler, use to reach views and
     * state.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final VoiceRecorder recorder = new VoiceRecorder();
    /**
     * Filled once in onCreate in FIELDS order; renderForm moves these same EditTexts into each new
     * layout, so typed text survives every rebuild.
     */
    public final Map<String, EditText> fields = new LinkedHashMap<String, EditText>();
    public Prefs prefs;
    public SharedPreferences cache;
    public GeminiClient.LogListener logger;
    public LinearLayout content;
    public View monthView;
    /**
     * Screen size relative to a 466 px reference; toPx and all text sizes multiply by it.
     */
    public float scale;
    /**
     * destroyed is checked by posted callbacks before they touch views; saving blocks a second
     * send while one is running.
     */
    public boolean destroyed, formVisible, saving;
    /**
     * The request ids are bumped by showMonth and selectDay, so a loader started for an earlier
     * month or day holds an id that no longer matches. barRows is the reply's "righe", 0 when
     * absent.
     */
    public int dayRequestId, monthRequestId, barRows;
    /**
     * dictationTarget names the field being dictated and is "" when none; hint is the status line
     * under the form. Days are "yyyy-MM-dd" strings and months "yyyy-MM".
     */
    public String today, month, selectedDay, monthStatus = "", dayStatus = "", dictationTarget = "", hint = "";
    public JSONObject dayCounts, singles; // "giorni" e "singoli": giorno "yyyy-MM-dd" -> numero di eventi
    public JSONArray bars, events; // "barre": {inizio, fine, riga} degli eventi di più giorni

    /**
     * Static accessors over the activity's fields for code outside it; they add no synchronization
     * of their own.
     */
    public static Handler getHandler(CalendarioActivity a) { return a.handler; }
    public static boolean isDestroyed(CalendarioActivity a) { return a.destroyed; }
    public static int getDayRequestId(CalendarioActivity a) { return a.dayRequestId; }
    public static int getMonthRequestId(CalendarioActivity a) { return a.monthRequestId; }
    public static void setEvents(CalendarioActivity a, JSONArray events) { a.events = events; }
    public static void setDayStatus(CalendarioActivity a, String status) { a.dayStatus = status; }
    public static void setMonthStatus(CalendarioActivity a, String status) { a.monthStatus = status; }
    public static GeminiClient.LogListener getLogger(CalendarioActivity a) { return a.logger; }
    public static void setToday(CalendarioActivity a, String day) { a.today = day; }
    public static JSONArray getBars(CalendarioActivity a) { return a.bars; }
    public static boolean isFormVisible(CalendarioActivity a) { return a.formVisible; }
    public static void setDictationTarget(CalendarioActivity a, String field) { a.dictationTarget = field; }
    public static void setHint(CalendarioActivity a, String text) { a.hint = text; }
    public static String noEventsLabel() { return Localizer.getText("noEvents"); }

    /** Quando è stata salvata la copia in cache che si sta mostrando. */
    public static String updatedLabel(long t) {
        // The prefix follows the app language, while the time is formatted with Locale.ROOT as
        // day/month hour:minute.
        return Localizer.pickByLanguage("Aggiornato il ", "Updated ", "Actualizado el ", "Mis à jour le ",
                "Atualizado a ", "Atualizado em ", "Обновено на ", "Güncellendi: ", "Aktualisiert am ")
                + new SimpleDateFormat("dd/MM HH:mm", Locale.ROOT).format(new Date(t));
    }

    /** Salva la risposta in cache con l'ora in "t". */
    public static void cacheJson(CalendarioActivity a, String key, JSONObject data) throws JSONException {
        // Adds "t" in epoch milliseconds to the passed object itself before storing its text, so
        // the caller's object gains the field too.
        a.cache.edit().putString(key, data.put("t", System.currentTimeMillis()).toString()).apply();
    }

    /** Tiene i dati del mese; restituisce quanti giorni hanno eventi. */
    public static int applyDayCounts(CalendarioActivity a, JSONObject reply) {
        // Each field becomes null when absent from the reply ("righe" becomes 0), and the grid
        // then draws nothing for it.
        a.dayCounts = reply.optJSONObject("giorni");
        a.singles = reply.optJSONObject("singoli");
        a.bars = reply.optJSONArray("barre");
        a.barRows = reply.optInt("righe", 0);
        int days = 0;
        // Counts only keys with a positive count, so two days with counts 3 and 0 give 1; a reply
        // without "giorni" gives 0.
        for (Iterator<String> it = a.dayCounts != null ? a.dayCounts.keys() : null; it != null && it.hasNext(); ) {
            if (a.dayCounts.optInt(it.next()) > 0) days++;
        }
        return days;
    }

    public static void renderView(CalendarioActivity a) {
        // Always rebuilds from empty, so all screen state must live in the fields that renderForm
        // and renderMonth read.
        a.content.removeAllViews();
        if (a.formVisible) a.renderForm();
        else a.renderMonth();
    }

    /** Audio utile per un campo: lo trascrive il modello fuori dal thread dell'interfaccia. */
    public static void onAudioReady(final CalendarioActivity a, final String target, final byte[] wav) {
        // Shown while the transcription runs; the field stays marked as dictating until the result
        // is posted back.
        a.hint = "…";
        renderView(a);
        new Thread(new Runnable() { public void run() {
            String text = null, error = null;
            // The network call stays off the main thread, and any exception becomes an error
            // message instead of a crash.
            try { text = a.transcribe(target, wav); } catch (Exception e) { error = e.getMessage(); }
            a.logger.log("Calendario, dettato il campo " + target + ": "
                    + (text != null ? text.length() + " caratteri" : "ERRORE " + error));
            final String result = text, err = error;
            a.handler.post(new Runnable() { public void run() {
                // Cleared even when the activity is already gone.
                a.dictationTarget = "";
                if (a.destroyed) return;
                if (result != null && result.length() > 0) a.fields.get(target).setText(result);
                // A null result means the call failed and an empty one means no clear speech was
                // heard; in both cases the field keeps its previous text.
                a.hint = result == null ? Localizer.getText("error", err) : result.length() == 0 ? Localizer.getText("notHeardWell") : "";
                // The form may have been closed while waiting, and the month view is then left
                // alone.
                if (a.formVisible) renderView(a);
            }});
        }}, "calendario-dettatura").start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new Prefs(this);
        GatewayClient.setHost(prefs);
        cache = getSharedPreferences("calendario", MODE_PRIVATE);
        // Diagnostic lines from this screen and the helpers it hands this logger to are appended
        // through Prefs.
        logger = new GeminiClient.LogListener() { public void log(String m) { prefs.appendDiag(m); } };
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        // Misure pensate per uno schermo di 466 px, come nelle altre schermate.
        scale = Math.min(width, height) / 466f;
        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setBackgroundColor(Color.BLACK);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = DimensionUtils.adjustSize(this, Math.round(width * 0.14f));
        content.setPadding(pad, DimensionUtils.adjustMinSize(this, Math.round(height * 0.1f)), pad, DimensionUtils.adjustMinSize(this, Math.round(height * 0.20f)));
        scroll.addView(content);
        for (String f : FIELDS) {
            EditText field = new EditText(this);
            field.setSingleLine(true);
            field.setTextColor(Color.WHITE);
            field.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * scale * Prefs.textScale());
            // Only duration and reminder get a numeric keyboard; minutes() still picks the digits
            // out of whatever they hold.
            if (f.equals("durata") || f.equals("avviso")) field.setInputType(InputType.TYPE_CLASS_NUMBER);
            fields.put(f, field);
        }
        monthView = new View(this) {
            public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override public void onMeasure(int widthSpec, int heightSpec) {
                int w = MeasureSpec.getSize(widthSpec);
                // A 0.6-cell header strip plus 0.9 cell per week row: at width 350 the cell is 50,
                // and five rows give 50 * (0.6 + 4.5) = 255 px.
                setMeasuredDimension(w, Math.round(w / 7f * (0.6f + 0.9f * weekRows())));
            }
            @Override public void onDraw(Canvas canvas) { drawMonth(canvas, getWidth(), paint); }
            @Override public boolean onTouchEvent(MotionEvent e) {
                // Dentro lo ScrollView un trascinamento diventa ACTION_CANCEL: qui arrivano i tocchi.
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    // A tap on a day of the neighbouring month shown in the grid switches to that
                    // month and selects that day.
                    String day = dayAt(e.getX(), e.getY(), getWidth());
                    if (day != null && day.startsWith(month)) selectDay(day);
                    else if (day != null) showMonth(day.substring(0, 7), day);
                }
                // Returning true keeps the rest of the gesture coming here, so ACTION_UP arrives.
                return true;
            }
        };
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        root.addView(scroll, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The side handle closes the screen by finishing the activity.
        root.addView(new SideHandleView(this, new Runnable() { public void run() { finish(); } }),
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // showMonth also selects today, which produces the first layout.
        today = DateParser.formatDate(Calendar.getInstance());
        showMonth(today.substring(0, 7), today);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the form, and it leaves the screen only from the month view.
        if (formVisible) closeForm();
        else super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Posted callbacks check this flag and skip their view updates.
        destroyed = true;
        recorder.cancel();
        super.onDestroy();
    }

    /** Mostra il mese "yyyy-MM" (subito dalla cache, se c'è) e lo chiede al Gateway. */
    public final void showMonth(String newMonth, String day) {
        month = newMonth;
        monthRequestId++;
        JSONObject cached = readCache("m_" + month);
        // Cleared before the cache is read, so the dots and bars of the previous month are not
        // drawn under the new title.
        dayCounts = null; singles = null; bars = null; barRows = 0;
        if (cached != null) applyDayCounts(this, cached);
        // "…" is shown only when there is nothing cached to display.
        monthStatus = cached != null ? "" : "…";
        // The loader gets the cached copy and the id that is current when it starts.
        new Thread(new MonthLoader(this, month, monthRequestId, cached), "calendario-mese").start();
        // selectDay triggers the render, so the grid is drawn from whatever was just applied.
        selectDay(day);
    }

    /** Mostra gli eventi del giorno "yyyy-MM-dd" (subito dalla cache, se c'è) e li chiede al Gateway. */
    public final void selectDay(String day) {
        selectedDay = day;
        dayRequestId++;
        JSONObject cached = readCache("d_" + day);
        // With no cache, events is null and the status is "…"; a cached empty list gives the
        // no-events label instead.
        events = cached != null ? cached.optJSONArray("eventi") : null;
        dayStatus = events == null ? "…" : events.length() > 0 ? "" : noEventsLabel();
        new Thread(new DayListLoader(this, day, dayRequestId, cached), "calendario-giorno").start();
        renderView(this);
    }

    public final JSONObject readCache(String key) {
        // A missing key reads as "", which the JSONObject constructor rejects, so absent and
        // unreadable entries both return null.
        try { return new JSONObject(cache.getString(key, "")); } catch (JSONException e) { return null; }
    }

    public final Calendar toCalendar(String day) {
        // Reads year, month and day from fixed positions of "yyyy-MM-dd", with the month made
        // zero-based and the time set to 12:00; a shorter string throws.
        return new GregorianCalendar(Integer.parseInt(day.substring(0, 4)), Integer.parseInt(day.substring(5, 7)) - 1,
                Integer.parseInt(day.substring(8, 10)), 12, 0);
    }

    /** Colonna del primo del mese, con la settimana che comincia di lunedì. */
    public final int firstColumn() { return (toCalendar(month + "-01").get(Calendar.DAY_OF_WEEK) + 5) % 7; }

    /**
     * This is the ceiling of (leading blank cells + days in the month) / 7. firstColumn maps
     * DAY_OF_WEEK (Sunday 1 to Saturday 7) through (d + 5) % 7, so Monday gives 0 and Sunday 6. A
     * 31-day month starting on a Sunday needs (6 + 31 + 6) / 7 = 6 rows.
     */
    public final int weekRows() {
        return (firstColumn() + toCalendar(month + "-01").getActualMaximum(Calendar.DAY_OF_MONTH) + 6) / 7;
    }

    /** Il giorno della casella i della griglia (da 0, riga per riga); le prime e le ultime possono essere del mese accanto. */
    public final String cellDate(int i) { return DateParser.addDays(toCalendar(month + "-01"), i - firstColumn()); }

    public final String dayAt(float x, float y, int width) {
        // Inverts the layout of drawMonth. Example: at width 350 the cell is 50, the header 30 and
        // a row 45, so a tap at (120, 100) is row 1, column 2, cell 9.
        float cell = width / 7f, top = cell * 0.6f;
        int row = (int) ((y - top) / (cell * 0.9f)), col = (int) (x / cell);
        // y is tested against top separately because the int cast truncates small negative rows to
        // 0.
        if (y < top || row >= weekRows() || col < 0 || col > 6) return null;
        return cellDate(row * 7 + col);
    }

    /**
     * Built from Localizer's language code alone, with no country.
     */
    public final Locale locale() { return new Locale(Localizer.getLanguageCode()); }

    /** Griglia del mese: oggi pieno, il giorno scelto cerchiato, un punto per evento e le barre degli eventi di più giorni. */
    public final void drawMonth(Canvas canvas, int width, Paint paint) {
        float cell = width / 7f, top = cell * 0.6f, rowH = cell * 0.9f;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(cell * 0.3f);
        paint.setColor(0xFF9AA3B5);
        String[] names = new DateFormatSymbols(locale()).getShortWeekdays(); // 1 = domenica
        for (int c = 0; c < 7; c++) {
            // Maps column 0 to Monday: c = 0 reads index 2, c = 5 reads index 7 (Saturday), and c
            // = 6 wraps to index 1 (Sunday).
            String name = names[(c + 1) % 7 + 1];
            // Names are cut to at most two characters to fit a cell.
            canvas.drawText(name.substring(0, Math.min(2, name.length())), (c + 0.5f) * cell, top * 0.7f, paint);
        }
        // When the reply had "singoli", the dots come from it instead of "giorni".
        JSONObject dots = singles != null ? singles : dayCounts;
        paint.setTextSize(cell * 0.36f);
        for (int i = 0; i < weekRows() * 7; i++) {
            String d = cellDate(i);
            float left = (i % 7) * cell, cx = left + cell / 2f, rowTop = top + (i / 7) * rowH, cy = rowTop + rowH * 0.38f;
            // Today is a filled blue disc and the selected day a white ring; a day that is both
            // stays filled.
            paint.setStyle(d.equals(today) ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setStrokeWidth(cell * 0.05f);
            paint.setColor(d.equals(today) ? 0xFF4285F4 : Color.WHITE);
            if (d.equals(today) || d.equals(selectedDay)) canvas.drawCircle(cx, cy, cell * 0.3f, paint);
            paint.setStyle(Paint.Style.FILL);
            // Days of the neighbouring months are greyed.
            paint.setColor(d.startsWith(month) ? Color.WHITE : 0xFF5A6275);
            canvas.drawText(String.valueOf(Integer.parseInt(d.substring(8))), cx, cy + cell * 0.12f, paint);
            // At most three dots, centred: with n = 3 they sit at -1, 0 and +1 times 0.14 cell
            // from the centre.
            int n = Math.min(3, dots != null ? dots.optInt(d) : 0);
            paint.setColor(0xFFF2B33D);
            for (int k = 0; k < n; k++) canvas.drawCircle(cx + (k - (n - 1) / 2f) * cell * 0.14f, rowTop + rowH * 0.74f, cell * 0.045f, paint);
            // Le barre: una riga ("riga") per serie, al massimo tre, continue da un giorno all'altro.
            for (int b = 0; bars != null && b < bars.length(); b++) {
                JSONObject bar = bars.optJSONObject(b);
                // A null entry gets lane -1 and is skipped before bar is dereferenced. Lanes at or
                // beyond min(3, barRows) are not drawn, yet lane 0 still draws when barRows is 0.
                int lane = bar != null ? bar.optInt("riga") : -1;
                // The string order of "yyyy-MM-dd" matches date order, so these compareTo tests
                // keep d within inizio..fine, both ends included.
                if (lane < 0 || lane >= Math.min(3, Math.max(barRows, 1)) || d.compareTo(bar.optString("inizio")) < 0 || d.compareTo(bar.optString("fine")) > 0) continue;
                paint.setColor(new int[]{0xFF4285F4, 0xFF34A853, 0xFFEA4335}[lane]);
                float y = rowTop + rowH * (0.84f + lane * 0.07f);
                // Only the first and last day inset the bar by 0.15 cell, so the middle days join
                // edge to edge into one strip.
                canvas.drawRect(left + (d.equals(bar.optString("inizio")) ? cell * 0.15f : 0), y,
                        left + cell - (d.equals(bar.optString("fine")) ? cell * 0.15f : 0), y + rowH * 0.05f, paint);
            }
        }
    }

    public final void renderMonth() {
        // LLLL gives the standalone month name; only its first character is upper-cased
        // afterwards.
        String title = new SimpleDateFormat("LLLL yyyy", locale()).format(toCalendar(month + "-01").getTime());
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(makeButton("‹", 0xFF1D2230, new Runnable() { public void run() { shiftMonth(-1); } }), new LinearLayout.LayoutParams(toPx(60), toPx(54)));
        header.addView(makeLabel(title.substring(0, 1).toUpperCase(locale()) + title.substring(1), 24, Color.WHITE), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        header.addView(makeButton("›", 0xFF1D2230, new Runnable() { public void run() { shiftMonth(1); } }), new LinearLayout.LayoutParams(toPx(60), toPx(54)));
        content.addView(header, marginParams(-1, 0));
        if (monthStatus.length() > 0) content.addView(makeLabel(monthStatus, 16, 0xFF9AA3B5), marginParams(-1, 4));
        // A view can have only one parent, so the shared month view is detached from the layout
        // that renderView just emptied before being added again.
        if (monthView.getParent() != null) ((ViewGroup) monthView.getParent()).removeView(monthView);
        content.addView(monthView, marginParams(-1, 6));
        // The row count can differ between months, so the height is measured again.
        monthView.requestLayout();
        monthView.invalidate();
        String day = new SimpleDateFormat("EEEE d MMMM", locale()).format(toCalendar(selectedDay).getTime());
        content.addView(makeLabel(day.substring(0, 1).toUpperCase(locale()) + day.substring(1), 21, Color.WHITE), marginParams(-1, 12));
        if (dayStatus.length() > 0) content.addView(makeLabel(dayStatus, 17, 0xFF9AA3B5), marginParams(-1, 6));
        for (int i = 0; events != null && i < events.length(); i++) {
            JSONObject ev = events.optJSONObject(i);
            if (ev == null) continue;
            // All-day events show the localized label, others show "quando" as received; an empty
            // value adds no line break.
            String when = ev.optBoolean("intero") ? Localizer.getText("allDay") : ev.optString("quando");
            TextView row = makeLabel(when + (when.length() > 0 ? "\n" : "") + ev.optString("titolo")
                    + (ev.optString("luogo").length() > 0 ? Localizer.getText("atPlace", ev.optString("luogo")) : ""), 19, Color.WHITE);
            row.setBackground(roundedBackground(0xFF1D2230));
            row.setPadding(toPx(16), toPx(10), toPx(16), toPx(10));
            content.addView(row, marginParams(-1, 8));
        }
        content.addView(makeButton("＋ " + newEventLabel(), 0xFF1E4D2B, new Runnable() { public void run() { openForm(); } }), marginParams(60, 14));
    }

    public final void shiftMonth(int delta) {
        // Moving from day 1 keeps the month arithmetic from overflowing at month end. The new
        // month selects today when it contains today, else its first day.
        Calendar c = toCalendar(month + "-01");
        c.add(Calendar.MONTH, delta);
        String m = DateParser.formatDate(c).substring(0, 7);
        showMonth(m, today.startsWith(m) ? today : m + "-01");
    }

    public final String newEventLabel() {
        return Localizer.pickByLanguage("Nuovo evento", "New event", "Nuevo evento", "Nouvel événement", "Novo evento",
                "Novo evento", "Ново събитие", "Yeni etkinlik", "Neuer Termin");
    }

    public final void renderForm() {
        content.addView(makeLabel("＋ " + newEventLabel(), 24, Color.WHITE), marginParams(-1, 0));
        // The labels must stay in FIELDS order, since they are matched to the fields by index.
        String[] labels = {
                Localizer.pickByLanguage("Titolo", "Title", "Título", "Titre", "Título", "Título", "Заглавие", "Başlık", "Titel"),
                Localizer.pickByLanguage("Data", "Date", "Fecha", "Date", "Data", "Data", "Дата", "Tarih", "Datum"),
                Localizer.pickByLanguage("Ora", "Time", "Hora", "Heure", "Hora", "Horário", "Час", "Saat", "Uhrzeit"),
                Localizer.pickByLanguage("Durata (minuti)", "Duration (minutes)", "Duración (minutos)", "Durée (minutes)",
                        "Duração (minutos)", "Duração (minutos)", "Продължителност (минути)", "Süre (dakika)", "Dauer (Minuten)"),
                Localizer.pickByLanguage("Avviso (minuti prima)", "Reminder (minutes before)", "Aviso (minutos antes)",
                        "Rappel (minutes avant)", "Alerta (minutos antes)", "Alerta (minutos antes)",
                        "Напомняне (минути преди)", "Hatırlatma (dakika önce)", "Erinnerung (Minuten vorher)"),
                Localizer.pickByLanguage("Luogo", "Place", "Lugar", "Lieu", "Local", "Local", "Място", "Yer", "Ort")};
        for (int i = 0; i < FIELDS.length; i++) {
            final String f = FIELDS[i];
            content.addView(makeLabel(labels[i], 17, 0xFF9AA3B5), marginParams(-1, 10));
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            EditText field = fields.get(f);
            // Detached from the row of the previous render before joining a new one.
            if (field.getParent() != null) ((ViewGroup) field.getParent()).removeView(field);
            row.addView(field, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            // The field being dictated shows a red stop button, and tapping it ends the recording
            // through dictate.
            boolean listening = f.equals(dictationTarget);
            row.addView(makeButton(listening ? "■" : "🎤", listening ? 0xFFB3261E : 0xFF1D2230,
                    new Runnable() { public void run() { dictate(f); } }), new LinearLayout.LayoutParams(toPx(64), toPx(54)));
            content.addView(row, marginParams(-1, 2));
        }
        if (hint.length() > 0) content.addView(makeLabel(hint, 17, 0xFF9AA3B5), marginParams(-1, 10));
        content.addView(makeButton(Localizer.pickByLanguage("Salva", "Save", "Guardar", "Enregistrer", "Guardar", "Salvar",
                "Запази", "Kaydet", "Speichern"), 0xFF1E4D2B, new Runnable() { public void run() { saveEvent(); } }), marginParams(60, 14));
        content.addView(makeButton(Localizer.getText("cancel"), 0xFF1D2230, new Runnable() { public void run() { closeForm(); } }), marginParams(60, 10));
    }

    public final void openForm() {
        formVisible = true;
        hint = "";
        // The date always follows the selected day. durata and avviso get 60 and 30 only when
        // empty, and the other fields keep what they held.
        fields.get("data").setText(selectedDay);
        if (fields.get("durata").length() == 0) fields.get("durata").setText("60");
        if (fields.get("avviso").length() == 0) fields.get("avviso").setText("30");
        renderView(this);
    }

    public final void closeForm() {
        // Cancels any recording in progress; typed text stays in the fields for the next opening.
        recorder.cancel();
        formVisible = false;
        dictationTarget = "";
        hint = "";
        renderView(this);
    }

    /** Il microfono di un campo: avvia la dettatura, o la chiude se è già in corso su quel campo. */
    public final void dictate(String field) {
        // A second tap on the field being dictated stops the recorder; a tap on another field
        // while one is dictating is ignored.
        if (field.equals(dictationTarget)) { recorder.stop(); return; }
        if (dictationTarget.length() > 0) return;
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Without the permission only the request is made, with code 22; dictation starts on a
            // later tap once it is granted.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 22);
            return;
        }
        dictationTarget = field;
        hint = Localizer.getText("listening");
        // The VoiceListener is given the field name, which ties the recorded audio to this field.
        recorder.start(new VoiceListener(this, field), Math.round(prefs.getSilence() * 1000), prefs.getFastPause(), 30000L, 8000L);
        renderView(this);
    }

    /** Il testo detto per un campo, trascritto dal modello con l'audio mandato come fa WatchAssistant. */
    public final String transcribe(String field, byte[] wav) throws Exception {
        // Called on the dictation thread, and it blocks on the network.
        GeminiClient gemini = new GeminiClient(prefs, logger);
        // The response schema forces a JSON object with a required string "testo"; the prompt asks
        // for the dictated text verbatim with digits for numbers, or empty when no clear speech is
        // heard.
        JSONObject req = new JSONObject()
                .put("systemInstruction", new JSONObject().put("parts", new JSONArray().put(new JSONObject().put("text",
                        "Trascrivi testi dettati. Scrivi in " + Localizer.getLanguageName() + " se l'utente parla " + Localizer.getLanguageName() + "."))))
                .put("contents", new JSONArray().put(new JSONObject().put("role", "user").put("parts", new JSONArray()
                        .put(new WatchAssistant(this, prefs, gemini).encodeAudio(wav))
                        .put(new JSONObject().put("text", "Questo audio è il campo '" + field + "' di un nuovo evento del calendario. "
                                + "Scrivilo in 'testo' esattamente come detto, con i numeri in cifre, senza aggiungere nulla e senza rispondere. "
                                + "Se nell'audio non c'è una persona che parla chiaramente, lascia 'testo' vuoto.")))))
                .put("generationConfig", new JSONObject().put("responseMimeType", "application/json")
                        .put("responseSchema", new JSONObject().put("type", "OBJECT")
                                .put("properties", new JSONObject().put("testo", new JSONObject().put("type", "STRING")))
                                .put("required", new JSONArray().put("testo"))));
        // parseJsonOrWrap is given "testo" as the key; the result is trimmed, and a missing key
        // gives "".
        return GeminiClient.parseJsonOrWrap(gemini.generate(req), "testo").optString("testo", "").trim();
    }

    /**
     * L'evento come lo manda WatchAssistant: data "yyyy-MM-dd" anche da parole ("domani"), ora
     * "HH:mm" o "", durata e avviso in minuti (60 e 30 se mancano).
     */
    public final JSONObject buildEvent() throws JSONException {
        String date = text("data"), time = text("ora");
        // Text starting with four digits and a dash is taken as an ISO date and only normalized.
        // Other text goes through parseDate, and when that yields "" the raw text is normalized as
        // a date instead.
        String parsed = date.matches("\\d{4}-.*") ? "" : DateParser.parseDate(date);
        // A time that normalizeTime recognises is used as is; otherwise the text is read as a time
        // of day from words.
        String hhmm = DateParser.normalizeTime(time).length() > 0 ? DateParser.normalizeTime(time) : DateParser.parseTimeOfDay(time);
        return new JSONObject().put("titolo", text("titolo"))
                .put("data", parsed.length() > 0 ? parsed : DateParser.normalizeIsoDate(date))
                .put("ora", hhmm)
                .put("durata", minutes("durata", 60))
                .put("avviso", minutes("avviso", 30))
                .put("luogo", text("luogo"));
    }

    public final String text(String field) { return fields.get(field).getText().toString().trim(); }

    public final int minutes(String field, int fallback) {
        // Takes the first run of up to five digits anywhere in the text: "90 min" gives 90, "1 h
        // 30" gives 1, and no digits give the fallback. Five digits always fit in an int.
        Matcher m = DateParser.findMatch("\\d{1,5}", text(field));
        return m != null ? Integer.parseInt(m.group()) : fallback;
    }

    public final void saveEvent() {
        // Ignored while a send is in flight or while a field is still being dictated.
        if (saving || dictationTarget.length() > 0) return;
        final JSONObject event;
        // A JSON error leaves the form as it is, with no message.
        try { event = buildEvent(); } catch (JSONException e) { return; }
        if (event.optString("titolo").length() == 0) {
            hint = Localizer.pickByLanguage("Scrivi il titolo", "Write the title", "Escribe el título", "Écrivez le titre",
                    "Escreva o título", "Escreva o título", "Напишете заглавие", "Başlığı yazın", "Gib den Titel ein");
            renderView(this);
            return;
        }
        // Set before the thread starts; it is cleared on the main thread when the reply is
        // handled, even if the activity is gone.
        saving = true;
        hint = Localizer.getText("sending");
        renderView(this);
        logger.log("Calendario, nuovo evento: " + GeminiClient.truncate(event.toString(), 160));
        new Thread(new Runnable() { public void run() {
            String result; boolean ok = false;
            try {
                // A reply without "esito" shows a check mark, and any exception turns into the
                // localized failure text.
                result = GatewayClient.sendChecked("calendario", event, 10000L).optString("esito", "✓");
                ok = true;
            } catch (Exception e) { result = Localizer.getText("cantCalendar", WatchAssistant.errorText(e)); }
            final String outcome = result; final boolean saved = ok;
            handler.post(new Runnable() { public void run() {
                saving = false;
                if (destroyed) return;
                Toast.makeText(CalendarioActivity.this, outcome, Toast.LENGTH_LONG).show();
                // On failure the form and its fields stay as they were, with the error shown as
                // the hint.
                if (!saved) { hint = outcome; if (formVisible) renderView(CalendarioActivity.this); return; }
                // Only title, time and place are cleared; date, duration and reminder are kept for
                // the next event.
                for (String f : new String[]{"titolo", "ora", "luogo"}) fields.get(f).setText("");
                formVisible = false;
                hint = "";
                String day = event.optString("data");
                // Jumps to the saved event's month and day, which reloads both from the Gateway.
                showMonth(day.substring(0, 7), day);
            }});
        }}, "calendario-nuovo").start();
    }

    public final Button makeButton(String text, int color, final Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22 * scale * Prefs.textScale());
        button.setPadding(toPx(8), toPx(4), toPx(8), toPx(4));
        StateListDrawable state = new StateListDrawable();
        // The pressed state is listed first because StateListDrawable uses the first matching
        // entry, and the empty state set matches everything.
        state.addState(new int[]{android.R.attr.state_pressed}, roundedBackground(0xFF2C3345));
        state.addState(new int[]{}, roundedBackground(color));
        button.setBackground(state);
        button.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { action.run(); } });
        return button;
    }

    public final TextView makeLabel(String text, float size, int color) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextColor(color);
        label.setGravity(Gravity.CENTER);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scale * Prefs.textScale());
        return label;
    }

    /**
     * A negative height means wrap content; other heights and the top margin are scaled through
     * toPx.
     */
    public final LinearLayout.LayoutParams marginParams(int height, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, height < 0 ? LinearLayout.LayoutParams.WRAP_CONTENT : toPx(height));
        params.topMargin = toPx(top);
        return params;
    }

    /**
     * Example: 60 at a scale of 0.837 gives 50 px.
     */
    public final int toPx(float dp) { return Math.round(dp * scale); }

    public final GradientDrawable roundedBackground(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // The corner radius is scaled like every other size.
        drawable.setCornerRadius(toPx(30));
        return drawable;
    }
}
