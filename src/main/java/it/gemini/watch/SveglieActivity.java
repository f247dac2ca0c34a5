/*
 * Shows the phone's alarms, fetched with a gateway request, plus the watch's own next system
 * alarm, and lets the user stop, snooze or switch phone alarms. onCreate builds a black scrolling
 * column sized against a 466-pixel reference, draws a placeholder, then loadAlarms fetches on a
 * worker thread and posts the JSON to showAlarms on the main thread. Every tap goes through
 * sendFullAction, which allows one request at a time through the busy flag and reloads the list
 * 2.5 seconds after the reply. The destroyed flag keeps posted callbacks from touching views once
 * the activity has gone.
 */
package it.gemini.watch;

import android.app.Activity;
import android.app.AlarmManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class SveglieActivity extends Activity {

    /**
     * Worker threads post every view change through this handler, because views may only be
     * touched on the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Used here only to append diagnostic lines after each load and each action.
     */
    public Prefs helper;
    /**
     * Vertical column that showAlarms empties and refills on every render.
     */
    public LinearLayout content;
    /**
     * Shorter screen side divided by 466. For example, a 390-pixel side gives about 0.837, so
     * toPx(30) becomes 25 pixels.
     */
    public float scale;
    /**
     * True while an action request is in flight. Taps made while it is set are dropped without
     * feedback. It is set and cleared on the main thread.
     */
    public volatile boolean busy;
    /**
     * Set in onDestroy and checked by every posted runnable before it touches views or starts
     * another load.
     */
    public boolean destroyed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = new Prefs(this);
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        // Using the shorter side keeps the layout square-safe. A 466-pixel screen gives a scale of
        // exactly 1.
        scale = Math.min(width, height) / 466f;
        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setBackgroundColor(Color.BLACK);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        // Horizontal padding is 14% of the width on each side. The top uses 10% and the bottom 20%
        // of the height, and all three values pass through DimensionUtils.
        int pad = DimensionUtils.adjustSize(this,Math.round(width * 0.14f));
        content.setPadding(pad, DimensionUtils.adjustMinSize(this,Math.round(height * 0.1f)), pad, DimensionUtils.adjustMinSize(this,Math.round(height * 0.20f)));
        scroll.addView(content);
        android.widget.FrameLayout root = new android.widget.FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        root.addView(scroll, new android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
        // The SideHandleView overlay fills the whole frame above the scroll view, and its runnable
        // closes the screen with finish().
        root.addView(new SideHandleView(this, new Runnable() { public void run() { finish(); } }),
            new android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        scroll.requestFocus();
        // Renders the headings with a "…" status straight away, so the screen is not empty while
        // the network request runs.
        showAlarms(null, "…");
        loadAlarms();
    }

    @Override
    public void onDestroy() { destroyed = true; super.onDestroy(); }

    /**
     * Runs the "sveglie" request on a new thread with a 15000 ms timeout. On any exception the
     * result stays null and the exception message becomes the status line. Nothing prevents two
     * loads from overlapping, because it runs at creation and again after every action.
     */
    public final void loadAlarms() {
        new Thread(new Runnable() { public void run() {
            JSONObject alarms = null; String error = null;
            try {
                alarms = GatewayClient.sendChecked("sveglie", new JSONObject(), 15000L);
            } catch (Exception e) { error = e.getMessage(); }
            final JSONObject result = alarms; final String err = error;
            mainHandler.post(new Runnable() { public void run() {
                // The result may arrive after the screen is closed, and content would then belong
                // to a finished activity.
                if (destroyed) return;
                // On success the status is null, so showAlarms adds no status row. On failure it
                // adds the localized error text.
                showAlarms(result, result == null ? Localizer.getText("error", err) : null);
                if (result != null) {
                    // The count is 0 when "elenco" is missing, so the diagnostic line still gets
                    // written.
                    helper.appendDiag("Sveglie: " + (result.optJSONArray("elenco") != null
                        ? result.optJSONArray("elenco").length() : 0) + " dal telefono (" + result.optString("fonte") + ")");
                }
            }});
        }}).start();
    }

    /**
     * Rebuilds the whole column from scratch. A null alarms object means loading or failure: only
     * the headings, the status and the watch section are drawn.
     */
    public final void showAlarms(final JSONObject alarms, String status) {
        content.removeAllViews();
        content.addView(makeLabel("⏰ " + Localizer.pickByLanguage(
            "Sveglie", "Alarms", "Alarmas", "R\u00e9veils", "Alarmes", "Alarmes",
            "\u0411\u0443\u0434\u0438\u043b\u043d\u0438\u0446\u0438", "Alarmlar", "Wecker"), 30, Color.WHITE), marginParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0));
        // Stop and Snooze appear only while the response reports "suona" as true. Both pass
        // rich=true, which adds "forza" to the request.
        if (alarms != null && alarms.optBoolean("suona")) {
            content.addView(makeButton(Localizer.pickByLanguage("Spegni", "Stop", "Apagar", "Arr\u00eater", "Desligar", "Desligar",
                "\u0421\u043f\u0440\u0438", "Kapat", "Stopp"), 0xFFB3261E, new Runnable() { public void run() {
                sendSimpleAction("disattiva", "", true);
            }}), marginParams(60, 12));
            content.addView(makeButton(Localizer.pickByLanguage("Posticipa", "Snooze", "Posponer", "Rappel", "Adiar", "Adiar",
                "\u041e\u0442\u043b\u043e\u0436\u0438", "Ertele", "Schlummern"), 0xFF3A2E6E, new Runnable() { public void run() {
                sendSimpleAction("posticipa", "", true);
            }}), marginParams(60, 10));
        }
        // optString returns "" for a missing key, so the Phone heading then has no "next" suffix.
        String next = alarms != null ? alarms.optString("prossimaTesto") : "";
        content.addView(makeLabel("📱 " + Localizer.pickByLanguage("Telefono", "Phone", "Tel\u00e9fono", "T\u00e9l\u00e9phone", "Telem\u00f3vel", "Celular",
            "\u0422\u0435\u043b\u0435\u0444\u043e\u043d", "Telefon", "Telefon") + (next.length() > 0
            ? " · " + Localizer.pickByLanguage("prossima ", "next ", "pr\u00f3xima ", "prochain ", "pr\u00f3ximo ", "pr\u00f3ximo ",
            "\u0441\u043b\u0435\u0434\u0432\u0430\u0449 ", "sonraki ", "n\u00e4chster ") + next : ""), 19, 0xFF9AA3B5), marginParams(LinearLayout.LayoutParams.WRAP_CONTENT, 14));
        if (status != null) content.addView(makeLabel(status, 18, 0xFF9AA3B5), marginParams(LinearLayout.LayoutParams.WRAP_CONTENT, 8));
        if (alarms != null) {
            JSONArray list = alarms.optJSONArray("elenco");
            // Read once and captured by every row's click handler, so all rows in one render share
            // the same branch choice.
            final boolean toggleable = alarms.optBoolean("interruttore");
            // The null check in the loop condition means a missing "elenco" draws no rows. Entries
            // that are not JSON objects are skipped.
            for (int j = 0; list != null && j < list.length(); j++) {
                JSONObject alarm = list.optJSONObject(j);
                if (alarm == null) continue;
                final boolean active = alarm.optBoolean("attiva");
                final String time = alarm.optString("ora");
                // For example, ora "07:30", attiva true, giorni "1-5" and nome "Work" give "07:30
                // ✓" on one line and "Mon-Fri · Work" on the next, in English.
                String label = time + "  " + (active ? "✓" : "✗") + "\n" + formatDays(alarm.optString("giorni"))
                    + (alarm.optString("nome").length() > 0 ? " · " + alarm.optString("nome") : "");
                // A final reference so the click handler can read "giorni" and "nome" later.
                final JSONObject snapshot = alarm;
                // Active rows are green and inactive rows are dark grey.
                content.addView(makeButton(label, active ? 0xFF1E4D2B : 0xFF1D2230, new Runnable() { public void run() {
                    // There are three outcomes. When the response is toggleable, the tap sends the
                    // opposite state with the alarm's days and name. Otherwise an active alarm can
                    // only be switched off by its time. An inactive one only shows a hint toast
                    // and sends nothing.
                    if (toggleable) {
                        // the phone can switch alarms on and off itself
                        sendFullAction(active ? "spegni" : "attiva", time, false, snapshot.optString("giorni"), snapshot.optString("nome"));
                    } else if (active) {
                        sendSimpleAction("disattiva", time, false);
                    } else {
                        showToast(Localizer.pickByLanguage(
                            "Per riaccenderla usa l'app Orologio del telefono o chiedi a Live",
                            "To turn it back on use the phone's Clock app or ask Live",
                            "Para volver a activarla usa la app Reloj del tel\u00e9fono o p\u00eddeselo a Live",
                            "Pour la r\u00e9activer, utilisez l'app Horloge du t\u00e9l\u00e9phone ou demandez \u00e0 Live",
                            "Para a voltar a ligar use a app Rel\u00f3gio do telem\u00f3vel ou pe\u00e7a ao Live",
                            "Para religar use o app Rel\u00f3gio do celular ou pe\u00e7a ao Live",
                            "\u0417\u0430 \u0434\u0430 \u0433\u043e \u0432\u043a\u043b\u044e\u0447\u0438\u0442\u0435 \u043e\u0442\u043d\u043e\u0432\u043e, \u0438\u0437\u043f\u043e\u043b\u0437\u0432\u0430\u0439\u0442\u0435 \u0427\u0430\u0441\u043e\u0432\u043d\u0438\u043a \u043d\u0430 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430 \u0438\u043b\u0438 \u043f\u043e\u043f\u0438\u0442\u0430\u0439\u0442\u0435 Live",
                            "Yeniden a\u00e7mak i\u00e7in telefonun Saat uygulamas\u0131n\u0131 kullan\u0131n ya da Live'a sorun",
                            "Zum Wiedereinschalten die Uhr-App des Telefons verwenden oder Live fragen"));
                    }
                }}), marginParams(LinearLayout.LayoutParams.WRAP_CONTENT, 8));
            }
            // Empty for an app source or a response without "elenco", and nothing is added then.
            String note = getSourceNote(alarms);
            if (note.length() > 0) content.addView(makeLabel(note, 16, 0xFF9AA3B5), marginParams(LinearLayout.LayoutParams.WRAP_CONTENT, 8));
            // An old gateway reply without the "elenco" key gets an update hint instead of the
            // list.
            if (!alarms.has("elenco")) content.addView(makeLabel(Localizer.pickByLanguage(
                "Aggiorna Gateway Assistant per vedere tutte le sveglie",
                "Update Gateway Assistant to see all alarms",
                "Actualiza Gateway Assistant para ver todas las alarmas",
                "Mettez \u00e0 jour Gateway Assistant pour voir tous les r\u00e9veils",
                "Atualize o Gateway Assistant para ver todos os alarmes",
                "Atualize o Gateway Assistant para ver todos os alarmes",
                "\u0410\u043a\u0442\u0443\u0430\u043b\u0438\u0437\u0438\u0440\u0430\u0439\u0442\u0435 Gateway Assistant, \u0437\u0430 \u0434\u0430 \u0432\u0438\u0434\u0438\u0442\u0435 \u0432\u0441\u0438\u0447\u043a\u0438 \u0431\u0443\u0434\u0438\u043b\u043d\u0438\u0446\u0438",
                "T\u00fcm alarmlar\u0131 g\u00f6rmek i\u00e7in Gateway Assistant'\u0131 g\u00fcncelleyin",
                "Aktualisiere Gateway Assistant, um alle Wecker zu sehen"), 16, 0xFF9AA3B5), marginParams(LinearLayout.LayoutParams.WRAP_CONTENT, 8));
        }
        // The watch section is drawn whatever the phone response was, including null.
        content.addView(makeLabel("⌚ " + Localizer.pickByLanguage("Orologio", "Watch", "Reloj", "Montre", "Rel\u00f3gio", "Rel\u00f3gio",
            "\u0427\u0430\u0441\u043e\u0432\u043d\u0438\u043a", "Saat", "Uhr"), 19, 0xFF9AA3B5), marginParams(LinearLayout.LayoutParams.WRAP_CONTENT, 18));
        // An empty string means there is no scheduled alarm or the lookup failed, and the "no
        // alarm scheduled" text is shown.
        String nextAlarm = getNextAlarmText();
        content.addView(makeLabel(nextAlarm.length() > 0 ? (Localizer.pickByLanguage("Prossima sveglia: ", "Next alarm: ", "Pr\u00f3xima alarma: ", "Prochain r\u00e9veil : ",
            "Pr\u00f3ximo alarme: ", "Pr\u00f3ximo alarme: ",
            "\u0421\u043b\u0435\u0434\u0432\u0430\u0449 \u0431\u0443\u0434\u0438\u043b\u043d\u0438\u043a: ",
            "Sonraki alarm: ", "N\u00e4chster Wecker: ") + nextAlarm)
            : Localizer.pickByLanguage(
            "Nessuna sveglia in programma", "No alarm scheduled", "Ninguna alarma programada",
            "Aucun r\u00e9veil pr\u00e9vu", "Nenhum alarme agendado", "Nenhum alarme agendado",
            "\u041d\u044f\u043c\u0430 \u043d\u0430\u0441\u0440\u043e\u0447\u0435\u043d \u0431\u0443\u0434\u0438\u043b\u043d\u0438\u043a",
            "Planlanm\u0131\u015f alarm yok", "Kein Wecker geplant"), 20, 0xFFFFFFFF), marginParams(LinearLayout.LayoutParams.WRAP_CONTENT, 4));
    }

    /**
     * Explains where the phone list came from. It returns "" when "fonte" is "app" or "elenco" is
     * missing. For "schermo" it states when the list was read and suggests reopening the Clock
     * app. Any other source, including none, gets the one-time setup instruction.
     */
    public final String getSourceNote(JSONObject alarms) {
        String source = alarms.optString("fonte");
        if ("app".equals(source) || !alarms.has("elenco")) return "";
        if ("schermo".equals(source)) {
            // "letto" is read as epoch milliseconds and formatted in the default time zone.
            // Locale.ROOT keeps the digits and order fixed whatever the app language is.
            String when = new SimpleDateFormat("dd/MM HH:mm", java.util.Locale.ROOT).format(new Date(alarms.optLong("letto")));
            return Localizer.pickByLanguage(
            "Lette dall'app Orologio del telefono il ", "Read from the phone's Clock app on ",
            "Le\u00eddas de la app Reloj del tel\u00e9fono el ",
            "Lus dans l'app Horloge du t\u00e9l\u00e9phone le ",
            "Lidos da app Rel\u00f3gio do telem\u00f3vel a ", "Lidos do app Rel\u00f3gio do celular em ",
            "\u041f\u0440\u043e\u0447\u0435\u0442\u0435\u043d\u0438 \u043e\u0442 \u0427\u0430\u0441\u043e\u0432\u043d\u0438\u043a \u043d\u0430 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430 \u043d\u0430 ",
            "Telefonun Saat uygulamas\u0131ndan okundu: ", "Aus der Uhr-App des Telefons gelesen am ") + when + Localizer.pickByLanguage(
            ". Aprila per aggiornarle.", ". Open it to refresh.", ". \u00c1brela para actualizarlas.",
            ". Ouvrez-la pour les actualiser.", ". Abra-a para atualizar.", ". Abra para atualizar.",
            ". \u041e\u0442\u0432\u043e\u0440\u0435\u0442\u0435 \u0433\u043e, \u0437\u0430 \u0434\u0430 \u0433\u0438 \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u0435.",
            ". Yenilemek i\u00e7in a\u00e7\u0131n.", ". \u00d6ffne sie zum Aktualisieren.");
        }
        return Localizer.pickByLanguage(
            "Apri una volta l'app Orologio sul telefono: Gateway legger\u00e0 tutte le sveglie (serve l'accessibilit\u00e0 di Gateway).",
            "Open the Clock app on the phone once: Gateway will read all alarms (Gateway accessibility needed).",
            "Abre una vez la app Reloj en el tel\u00e9fono: Gateway leer\u00e1 todas las alarmas (hace falta la accesibilidad de Gateway).",
            "Ouvrez une fois l'app Horloge sur le t\u00e9l\u00e9phone : Gateway lira tous les r\u00e9veils (accessibilit\u00e9 de Gateway n\u00e9cessaire).",
            "Abra uma vez a app Rel\u00f3gio no telem\u00f3vel: o Gateway vai ler todos os alarmes (\u00e9 preciso a acessibilidade do Gateway).",
            "Abra uma vez o app Rel\u00f3gio no celular: o Gateway vai ler todos os alarmes (precisa da acessibilidade do Gateway).",
            "\u041e\u0442\u0432\u043e\u0440\u0435\u0442\u0435 \u0432\u0435\u0434\u043d\u044a\u0436 \u0427\u0430\u0441\u043e\u0432\u043d\u0438\u043a \u043d\u0430 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430: Gateway \u0449\u0435 \u043f\u0440\u043e\u0447\u0435\u0442\u0435 \u0432\u0441\u0438\u0447\u043a\u0438 \u0431\u0443\u0434\u0438\u043b\u043d\u0438\u0446\u0438 (\u043d\u0443\u0436\u043d\u0430 \u0435 \u0434\u043e\u0441\u0442\u044a\u043f\u043d\u043e\u0441\u0442\u0442\u0430 \u043d\u0430 Gateway).",
            "Telefonda Saat uygulamas\u0131n\u0131 bir kez a\u00e7\u0131n: Gateway t\u00fcm alarmlar\u0131 okuyacak (Gateway eri\u015filebilirli\u011fi gerekir).",
            "\u00d6ffne die Uhr-App auf dem Telefon einmal: Gateway liest dann alle Wecker (Bedienungshilfe von Gateway n\u00f6tig).");
    }

    /**
     * Turns the phone's day key into text. An empty key means a one-off alarm. For example,
     * "1,3,5" gives "Mon, Wed, Fri" and "1-5,7" gives "Mon-Fri, Sun" in English.
     */
    public static String formatDays(String key) {
        if (key.length() == 0) return Localizer.pickByLanguage(
            "una volta", "once", "una vez", "une fois", "uma vez", "uma vez",
            "\u0432\u0435\u0434\u043d\u044a\u0436", "bir kez", "einmalig");
        // Accepts one day or one range, then any number of comma-separated single days, all within
        // 1 to 7. A key such as "1,3-5" fails and is shown unchanged. Passing the check also keeps
        // parseInt and the names index in range.
        if (!key.matches("[1-7](-[1-7])?(,[1-7])*")) return key;
        // Only the exact key "1-7" becomes "every day". A key listing all seven days separately is
        // spelled out day by day.
        if ("1-7".equals(key)) return Localizer.pickByLanguage(
            "ogni giorno", "every day", "cada d\u00eda", "tous les jours", "todos os dias", "todos os dias",
            "\u0432\u0441\u0435\u043a\u0438 \u0434\u0435\u043d", "her g\u00fcn", "jeden Tag");
        // Seven names, Monday first, so day n maps to names[n - 1].
        String[] names = Localizer.pickByLanguage(
            "lun,mar,mer,gio,ven,sab,dom", "Mon,Tue,Wed,Thu,Fri,Sat,Sun",
            "lun,mar,mi\u00e9,jue,vie,s\u00e1b,dom", "lun,mar,mer,jeu,ven,sam,dim",
            "seg,ter,qua,qui,sex,s\u00e1b,dom", "seg,ter,qua,qui,sex,s\u00e1b,dom",
            "\u043f\u043d,\u0432\u0442,\u0441\u0440,\u0447\u0442,\u043f\u0442,\u0441\u0431,\u043d\u0434",
            "Pzt,Sal,\u00c7ar,Per,Cum,Cmt,Paz", "Mo,Di,Mi,Do,Fr,Sa,So").split(",");
        StringBuilder builder = new StringBuilder();
        for (String part : key.split(",")) {
            if (builder.length() > 0) builder.append(", ");
            // A part with a dash prints both ends as "Mon-Fri". The code does not reorder them, so
            // "7-1" would print as "Sun-Mon".
            String[] range = part.split("-");
            if (range.length == 2) builder.append(names[Integer.parseInt(range[0]) - 1]).append('-')
                .append(names[Integer.parseInt(range[1]) - 1]);
            else builder.append(names[Integer.parseInt(part) - 1]);
        }
        return builder.toString();
    }

    /**
     * Days and name are empty, so they are never sent for "disattiva" or "posticipa".
     */
    public final void sendSimpleAction(String mode, String hhmm, boolean rich) {
        sendFullAction(mode, hhmm, rich, "", "");
    }

    /**
     * Sends one alarm command and then refreshes. It vibrates for 25 ms, shows a "…" toast, and
     * builds the request on a worker thread. It shows the reply's "esito" text, or "✓" when that
     * key is absent, or the localized error text. Then it calls PhoneAlarm.checkNow and schedules
     * loadAlarms 2500 ms later.
     */
    public final void sendFullAction(final String mode, final String hhmm, final boolean rich, final String days, final String name) {
        // The check and the set both happen on the main thread from click handlers, so two taps
        // cannot both get past it.
        if (busy) return;
        busy = true;
        Actions.vibrate(this, new long[]{0, 25});
        showToast("…");
        new Thread(new Runnable() { public void run() {
            String result;
            try {
                JSONObject params = new JSONObject().put("azione", mode);
                if (hhmm.length() > 0) params.put("ora", hhmm);
                if (rich) params.put("forza", true);
                // Only the switch-on and switch-off commands carry "giorni" and "testo", which
                // lets the phone tell apart alarms that share a time.
                if ("attiva".equals(mode) || "spegni".equals(mode)) {
                    params.put("giorni", days).put("testo", name);
                }
                result = GatewayClient.sendChecked("sveglia", params, 15000L).optString("esito", "✓");
            } catch (Exception e) { result = Localizer.getText("error", e.getMessage()); }
            // The diagnostic keeps at most 60 characters of the reply. For example, it might
            // record "Sveglie, disattiva 07:30: ✓".
            helper.appendDiag("Sveglie, " + mode + (hhmm.length() > 0 ? " " + hhmm : "") + ": " + GeminiClient.truncate(result, 60));
            final String outcome = result;
            mainHandler.post(new Runnable() { public void run() {
                // Cleared before the destroyed check, so the flag is reset even when the screen
                // has gone.
                busy = false;
                if (destroyed) return;
                showToast(outcome);
                PhoneAlarm.checkNow(SveglieActivity.this, "dalla pagina Sveglie");
                // The delay gives the phone time to apply the change before the list is fetched
                // again.
                mainHandler.postDelayed(new Runnable() { public void run() {
                    if (!destroyed) loadAlarms();
                }}, 2500);
            }});
        }}).start();
    }

    /**
     * The text size is 22 reference units times the user's text scale, in pixels. The pressed
     * state must be added before the empty state set, because the first matching state wins and an
     * empty set matches everything.
     */
    public final Button makeButton(String text, int color, final Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22 * scale * Prefs.textScale());
        button.setPadding(toPx(16), toPx(10), toPx(16), toPx(10));
        StateListDrawable state = new StateListDrawable();
        state.addState(new int[]{android.R.attr.state_pressed}, roundedBackground(0xFF2C3345));
        state.addState(new int[]{}, roundedBackground(color));
        button.setBackground(state);
        button.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { action.run(); } });
        return button;
    }

    /**
     * Width always fills the parent. A negative height such as WRAP_CONTENT passes through
     * unchanged, while a value of 0 or more is scaled with toPx. For example, a height of 60 at
     * scale 0.837 becomes 50 pixels.
     */
    public final LinearLayout.LayoutParams marginParams(int height, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, height < 0 ? LinearLayout.LayoutParams.WRAP_CONTENT : toPx(height));
        params.topMargin = toPx(top);
        return params;
    }

    /**
     * Converts 466-reference units to pixels with the screen ratio, not with display density. For
     * example, 16 at scale 0.837 rounds to 13.
     */
    public final int toPx(float dp) { return Math.round(dp * scale); }

    public final GradientDrawable roundedBackground(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // A radius of 30 units is half of the 60-unit button height used for Stop and Snooze,
        // which gives those buttons pill-shaped ends.
        drawable.setCornerRadius(toPx(30));
        return drawable;
    }

    public final TextView makeLabel(String text, float size, int color) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextColor(color);
        label.setGravity(Gravity.CENTER);
        // Labels scale the same way as buttons, so the size passed in is in 466-reference units.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scale * Prefs.textScale());
        return label;
    }

    public final void showToast(String text) { Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }

    /**
     * Asks AlarmManager for the watch's next alarm clock. It formats the trigger time as an
     * abbreviated weekday plus HH:mm in the app language, for example "Mon 07:30". Any exception
     * or a missing alarm yields "".
     */
    public final String getNextAlarmText() {
        try {
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            AlarmManager.AlarmClockInfo info = am.getNextAlarmClock();
            if (info == null) return "";
            return new SimpleDateFormat("EEE HH:mm", new java.util.Locale(Localizer.getLanguageCode())).format(new Date(info.getTriggerTime()));
        } catch (Exception e) { return ""; }
    }
}
