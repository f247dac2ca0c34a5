/*
 * Interprets a JSON array of command objects, each with a "tipo" plus optional "testo", "valore"
 * or "ora", and applies them to the watch: a screen torch, media volume, brightness, display
 * density, text size, reminders, app launching and button-to-app mappings. executeCommands loops
 * over the array, hands each entry to executeCommand, logs the outcome to the Prefs diagnostics
 * and joins any returned messages into one string to be spoken. Reminders are kept as a JSON
 * string in Prefs. schedule, restore and cancelAll each read it through load and write it back,
 * and each saved id doubles as the PendingIntent request code, so cancelAll can rebuild and cancel
 * the same alarm. BootReceiver reschedules the surviving reminders after a reboot, and
 * ReminderActivity prunes expired ones when it is shown.
 */
package it.gemini.watch;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Esegue i comandi sull'orologio (torcia, volume, luminosità, densità, promemoria, app, tasti…). */
public abstract class Actions {

    /**
     * The eleven type strings that executeCommand branches on. Any other type falls through every
     * branch and returns null.
     */
    public static final String[] commandTypes = {
            "torcia", "volume", "luminosita", "luminosita_auto", "densita",
            "promemoria", "annulla_promemoria", "apri_app",
            "dimensione_testo", "tasto_app", "tasto_imposta" };

    /** Esegue i comandi e restituisce i messaggi da pronunciare, separati da spazi. */
    public static String executeCommands(Activity context, Prefs prefs, JSONArray commands) {
        // Collects only non-null messages. Commands that succeed silently add nothing to the
        // spoken text.
        StringBuilder spoken = new StringBuilder();
        // A null array skips the loop and yields an empty string. Entries that are not JSON
        // objects are skipped without a log line.
        for (int i = 0; commands != null && i < commands.length(); i++) {
            JSONObject command = commands.optJSONObject(i);
            if (command == null) continue;
            String type = command.optString("tipo");
            // Each command has its own try, so a failing command is logged with its exception
            // message and the later commands still run.
            try {
                String message = executeCommand(context, prefs, type, command);
                prefs.appendDiag("Comando sull'orologio: " + type + (message != null ? " -> " + message : " ok"));
                if (message != null) {
                    // Every message is prefixed with a space. The trim on the result removes the
                    // first one, so two messages come out as "A B".
                    spoken.append(' ');
                    spoken.append(message);
                }
            } catch (Exception e) {
                prefs.appendDiag("Comando sull'orologio " + type + ": ERRORE " + e.getMessage());
            }
        }
        return spoken.toString().trim();
    }

    /** Esegue un comando e restituisce un eventuale messaggio da pronunciare (o null). */
    public static String executeCommand(final Activity context, Prefs prefs, String type, JSONObject command)
            throws org.json.JSONException {
        if ("torcia".equals(type)) {
            // The colour is chosen by case-insensitive substring, so any "testo" containing
            // "ross", "red" or "roja" gives the red torch, for example "torcia rossa".
            boolean red = command.optString("testo").toLowerCase(java.util.Locale.ROOT).contains("ross")
                    || command.optString("testo").toLowerCase(java.util.Locale.ROOT).contains("red")
                    || command.optString("testo").toLowerCase(java.util.Locale.ROOT).contains("roja");
            // TorchActivity reads the "rossa" extra to pick its colour and brightness.
            context.startActivity(new Intent(context, TorchActivity.class).putExtra("rossa", red));
            return null;
        }
        if ("dimensione_testo".equals(type)) {
            String testo = command.optString("testo").toLowerCase(java.util.Locale.ROOT);
            int level = prefs.getTextSizeLevel();
            // The first matching branch wins, so the order of the keyword tests matters. Starting
            // from level 1: "molto grande" gives 2, "piu piccolo" gives 0 because it contains
            // "piccol", "grande" alone gives 1, and any other text such as "piu grande" adds one,
            // giving 2. The level is not clamped here before it is passed to setTextSize.
            if (testo.contains("molto") || testo.contains("extra") || testo.contains("max")) level = 2;
            else if (testo.contains("normal") || testo.contains("standard") || testo.contains("reset")) level = 0;
            else if (testo.contains("meno") || testo.contains("piccol") || testo.contains("small")
                    || testo.contains("less") || testo.contains("riduc")) level = level - 1;
            else if (testo.contains("grand") && !testo.contains("piu") && !testo.contains("più")) level = 1;
            else level = level + 1;
            prefs.setTextSize(level);
            return null;
        }
        if ("volume".equals(type)) {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // A missing "valore" means 50 percent, and the value is clamped to 0..100 before
            // scaling.
            double percent = Math.max(0, Math.min(100, command.optDouble("valore", 50)));
            // Scales the percent to the stream's own range. With a maximum of 15, 70 percent gives
            // round(10.5) = 11. A flags value of 0 requests no volume UI.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, (int) Math.round(percent * max / 100.0), 0);
            return null;
        }
        if ("luminosita".equals(type) || "luminosita_auto".equals(type)) {
            // Without the write-settings permission, a manual level falls back to this activity's
            // window brightness only. Both types then return the noBrightness message, and the
            // automatic type changes nothing.
            if (!Settings.System.canWrite(context)) {
                if ("luminosita".equals(type)) {
                    android.view.WindowManager.LayoutParams layout = context.getWindow().getAttributes();
                    // The window brightness is a fraction clamped to 0.01..1, so "valore" 30 gives
                    // 0.3, and 0 or a negative value gives 0.01.
                    layout.screenBrightness = (float) Math.max(0.01, Math.min(1, command.optDouble("valore", 50) / 100.0));
                    context.getWindow().setAttributes(layout);
                }
                return Localizer.getText("noBrightness");
            }
            // Automatic mode only switches the mode. A manual level must set the mode to manual
            // first, or the brightness value written next may not take effect.
            if ("luminosita_auto".equals(type)) {
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            } else {
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                // Converts a percent clamped to 1..100 into the 0..255 setting range: 40 gives
                // 102, 100 gives 255 and 1 gives 3.
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
                        (int) Math.round(Math.max(1, Math.min(100, command.optDouble("valore", 50))) * 2.55));
            }
            return null;
        }
        if ("densita".equals(type)) {
            String testo = command.optString("testo").toLowerCase(java.util.Locale.ROOT);
            // A reset is chosen when "valore" is missing, zero or negative, or when the text
            // contains one of the reset words. A reset passes a target of 0 to setDensity.
            boolean reset = !command.has("valore") || command.optDouble("valore", 0) <= 0
                    || testo.contains("reset") || testo.contains("ripristin") || testo.contains("standard")
                    || testo.contains("predefin") || testo.contains("default") || testo.contains("restaur");
            int target = reset ? 0 : (int) Math.round(command.optDouble("valore",
                    DisplayDensity.getLcdDensity(context)));
            // The 90..400 clamp here only shapes the log line. setDensity receives target
            // unchanged.
            prefs.appendDiag("DPI: " + DisplayDensity.getDensityDpi(context) + " → "
                    + (reset ? "ripristino" : String.valueOf(Math.max(90, Math.min(400, target)))));
            // The result arrives through a callback, and a non-null message is shown as a long
            // Toast on the calling activity.
            DisplayDensity.setDensity(context, target, new DisplayDensity.DensityCallback() {
                @Override
                public void onResult(String message) {
                    if (message != null) android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_LONG).show();
                }
            });
            return null;
        }
        if ("promemoria".equals(type)) {
            long alarmAt;
            // A non-empty result must have the hour in its first two characters and the minutes
            // from index 3 onward, as in "07:30". Otherwise the parseInt calls throw, and
            // executeCommands logs the error.
            String time = DateParser.normalizeTime(command.optString("ora"));
            if (time.length() > 0) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
                calendar.set(Calendar.MINUTE, Integer.parseInt(time.substring(3)));
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                // A time that is already past, or less than 5 seconds away, moves to the next day.
                // At 14:00, "09:15" is scheduled for 09:15 tomorrow.
                if (calendar.getTimeInMillis() <= System.currentTimeMillis() + 5000) {
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
                alarmAt = calendar.getTimeInMillis();
            } else {
                // Without a clock time, "valore" counts seconds from now, so 90 gives now plus
                // 90,000 ms. A missing, zero or negative value returns the noReminderTime message
                // and schedules nothing.
                double seconds = command.optDouble("valore", 0);
                if (seconds <= 0) return Localizer.getText("noReminderTime");
                alarmAt = System.currentTimeMillis() + Math.round(seconds * 1000.0);
            }
            String text = command.optString("testo", "").trim();
            // Blank reminder text falls back to the localized "reminder" string.
            if (text.length() <= 0) text = Localizer.getText("reminder");
            Reminders.schedule(context, prefs, alarmAt, text);
            return null;
        }
        if ("annulla_promemoria".equals(type)) {
            Reminders.cancelAll(context, prefs);
            return null;
        }
        // This type is accepted and does nothing, returning no message.
        if ("tasto_imposta".equals(type)) {
            return null;
        }
        if ("tasto_app".equals(type)) {
            // Slot 1 is a single press, 2 a double press and 3 a long press, going by the
            // localized names. Out-of-range or missing values fall back to slot 1.
            int slot = command.optInt("valore", 1);
            if (slot < 1 || slot > 3) slot = 1;
            // slotName is used only in the diagnostic line written after a successful app mapping.
            String slotName = slot == 1
                    ? Localizer.pickByLanguage("il tasto", "the button", "el botón", "le bouton",
                            "o botão", "o botão", "бутона", "düğme", "die Taste")
                    : slot == 2
                    ? Localizer.pickByLanguage("la doppia pressione del tasto", "double press", "la doble pulsación",
                            "double appui", "duplo toque no botão", "duplo clique no botão",
                            "двойно натискане", "çift basma", "zweimal drücken")
                    : Localizer.pickByLanguage("la pressione lunga del tasto", "long press", "la pulsación larga",
                            "appui long", "toque longo no botão", "pressionar e segurar",
                            "продължително натискане", "uzun basma", "lang drücken");
            String dest = command.optString("testo").trim();
            String destNorm = normalize(dest);
            // A "nothing" word, or an empty target after normalization, clears the slot. Slot 1
            // keeps the label "Live" and other slots get an empty label.
            if (destNorm.length() == 0 || destNorm.equals("niente") || destNorm.equals("nessuna")
                    || destNorm.equals("nothing") || destNorm.equals("nada")) {
                prefs.setKeyTargetSlot(slot, "", slot == 1 ? "Live" : "");
            } else if (destNorm.equals("live") || destNorm.contains("live assistant") || destNorm.equals("assistente")) {
                // The assistant target is stored differently per slot: an empty package for slot 1
                // and the marker "@live" for slots 2 and 3, both labelled "Live Assistant".
                prefs.setKeyTargetSlot(slot, slot == 1 ? "" : "@live", "Live Assistant");
            } else {
                // The spoken name is matched fuzzily against launcher apps. An intent without a
                // component is treated like no match, and the appNotFound message echoes the
                // spoken name.
                Intent launch = findLaunchIntent(context, dest);
                if (launch == null || launch.getComponent() == null) {
                    return Localizer.getText("appNotFound", dest);
                }
                String pkg = launch.getComponent().getPackageName();
                String label = dest;
                // If the installed app's label cannot be read, the spoken name is stored as the
                // label instead.
                try {
                    label = String.valueOf(context.getPackageManager().getApplicationLabel(
                            context.getPackageManager().getApplicationInfo(pkg, 0)));
                } catch (Exception ignored) { }
                prefs.setKeyTargetSlot(slot, pkg, label);
                prefs.appendDiag("Guardiano dei tasti (a voce): " + slotName + " → " + label);
            }
            return null;
        }
        if ("apri_app".equals(type)) {
            // Starts the best fuzzy match. If nothing scores, the appNotFound message is returned
            // instead.
            Intent launch = findLaunchIntent(context, command.optString("testo"));
            if (launch == null) return Localizer.getText("appNotFound", command.optString("testo"));
            context.startActivity(launch);
            return null;
        }
        return null;
    }

    // ---- App discovery --------------------------------------------------

    /** Normalizza un testo per il confronto: minuscolo, senza accenti/apostrofi/simboli. */
    public static String normalize(String s) {
        // Lowercases, splits accented letters with NFD and drops the combining marks, then turns
        // every character outside a-z, 0-9 and space into a space. "Caffè d'Italia!" becomes
        // "caffe d italia". Inner runs of spaces are not collapsed, and null becomes "".
        return java.text.Normalizer.normalize(s == null ? "" : s.toLowerCase(java.util.Locale.ROOT),
                java.text.Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").replaceAll("[^a-z0-9 ]", " ").trim();
    }

    /** Un foglio che mostra un promemoria a schermo (svegliando lo schermo). */
    public static final class ReminderActivity extends Activity {
        /**
         * Uses both the activity methods and the matching window flags so the reminder shows over
         * the lock screen and wakes the display.
         */
        @Override public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            getWindow().addFlags(
                    android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

            // Sizes are designed for a 466-pixel-wide screen. On a 233-pixel screen, scale is 0.5
            // and the 30 px title becomes 15 px before the text-size factor is applied.
            float scale = getResources().getDisplayMetrics().widthPixels / 466f;
            android.widget.LinearLayout root = new android.widget.LinearLayout(this);
            root.setOrientation(android.widget.LinearLayout.VERTICAL);
            root.setGravity(android.view.Gravity.CENTER);
            root.setBackgroundColor(0xFF000000);
            int pad = (int) (60 * scale);
            root.setPadding(pad, 0, pad, 0);

            android.widget.TextView title = new android.widget.TextView(this);
            title.setText("⏰ " + Localizer.getText("reminder"));
            title.setTextColor(0xFF4C8DFF);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * scale * Prefs.textScale());
            title.setGravity(android.view.Gravity.CENTER);
            root.addView(title);

            android.widget.TextView body = new android.widget.TextView(this);
            // The reminder text comes from the "testo" extra set by createPendingIntent.
            body.setText(getIntent().getStringExtra("testo"));
            body.setTextColor(0xFFFFFFFF);
            body.setTextSize(TypedValue.COMPLEX_UNIT_PX, 34 * scale * Prefs.textScale());
            body.setGravity(android.view.Gravity.CENTER);
            body.setPadding(0, (int) (20 * scale), 0, (int) (30 * scale));
            root.addView(body);

            android.widget.TextView close = new android.widget.TextView(this);
            close.setText(Localizer.getText("close"));
            close.setTextColor(0xFFFFFFFF);
            close.setTextSize(TypedValue.COMPLEX_UNIT_PX, 26 * scale * Prefs.textScale());
            close.setGravity(android.view.Gravity.CENTER);
            android.graphics.drawable.GradientDrawable pill = new android.graphics.drawable.GradientDrawable();
            pill.setColor(0xFF4C8DFF);
            pill.setCornerRadius(30 * scale);
            close.setBackground(pill);
            // Tapping the button only closes this screen. The saved entry is removed by the
            // pruning below once its time is more than a minute past.
            close.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) { finish(); }
            });
            android.widget.LinearLayout.LayoutParams largs =
                    new android.widget.LinearLayout.LayoutParams((int) (200 * scale), (int) (60 * scale));
            root.addView(close, largs);

            setContentView(root);
            // Pattern values are in milliseconds, with no initial pause: three 400 ms pulses 200
            // ms apart, an 800 ms gap, then three more.
            vibrate(this, new long[] { 0, 400, 200, 400, 200, 400, 800, 400, 200, 400, 200, 400 });
            // Elimina dalla lista i promemoria già scaduti.
            Reminders.restore(this, new Prefs(this), false);
        }
    }

    /** Promemoria: pianificazione con AlarmManager, persistenza, ripristino al boot. */
    public static abstract class Reminders {

        public static void schedule(Context context, Prefs prefs, long timeMillis, String text)
                throws org.json.JSONException {
            // Reads the current list first, so the new id can be checked against the saved ones.
            JSONArray list = load(prefs);
            // The request code is the alarm time in whole seconds modulo 1,000,000, e.g.
            // 12,345,678,900 ms gives 345,678. It repeats every 1,000,000 seconds, and a code
            // already in the saved list is raised by one until it is free.
            int requestCode = (int) ((timeMillis / 1000L) % 1000000L);
            while (isIdUsed(list, requestCode)) requestCode++;
            // Each entry stores its time in epoch milliseconds, its text and the request code.
            // restore and cancelAll need all three.
            list.put(new JSONObject().put("at", timeMillis).put("testo", text).put("id", requestCode));
            prefs.setReminders(list.toString());
            // The list is saved before the alarm is set. An alarm failure therefore still leaves
            // the entry saved, and restore will retry it after a reboot.
            setAlarm(context, timeMillis, text, requestCode);
        }

        /** Elimina i promemoria scaduti e, se richiesto, riprogramma quelli rimasti. */
        public static void restore(Context context, Prefs prefs, boolean reschedule) {
            // Rebuilds the list from scratch, so entries that are not JSON objects are dropped
            // along with expired ones.
            JSONArray list = load(prefs);
            JSONArray kept = new JSONArray();
            long now = System.currentTimeMillis();
            for (int i = 0; i < list.length(); i++) {
                JSONObject reminder = list.optJSONObject(i);
                if (reminder == null) continue;
                // Keeps reminders up to one minute past due. One due 30 seconds ago is kept and,
                // when rescheduling, is set again.
                if (reminder.optLong("at") < now - 60000) continue;   // già scaduto
                kept.put(reminder);
                if (reschedule) {
                    setAlarm(context, reminder.optLong("at"), reminder.optString("testo"), reminder.optInt("id"));
                }
            }
            // The pruned list always replaces the stored one, even when nothing is rescheduled.
            prefs.setReminders(kept.toString());
        }

        public static void cancelAll(Context context, Prefs prefs) {
            JSONArray list = load(prefs);
            AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            for (int i = 0; i < list.length(); i++) {
                JSONObject reminder = list.optJSONObject(i);
                if (reminder == null) continue;
                // An identical PendingIntent is rebuilt from the saved id and target activity.
                // Extras are not part of PendingIntent matching, so the text does not affect which
                // alarm is cancelled.
                alarms.cancel(createPendingIntent(context, reminder.optString("testo"), reminder.optInt("id")));
            }
            // The stored list is emptied even if some entries could not be read or cancelled.
            prefs.setReminders("[]");
        }

        public static JSONArray load(Prefs prefs) {
            // Any failure to parse the stored string yields an empty list, so callers never handle
            // a parse error.
            try { return new JSONArray(prefs.getReminders()); } catch (Exception e) { return new JSONArray(); }
        }

        /**
         * A linear scan over the saved entries. Ids of alarms not in the list are not seen.
         */
        private static boolean isIdUsed(JSONArray list, int id) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject reminder = list.optJSONObject(i);
                if (reminder != null && reminder.optInt("id") == id) return true;
            }
            return false;
        }

        /**
         * FLAG_UPDATE_CURRENT makes a matching PendingIntent carry the latest text. NEW_TASK is
         * needed because the alarm starts the activity from outside any task.
         */
        public static android.app.PendingIntent createPendingIntent(Context context, String text, int id) {
            return android.app.PendingIntent.getActivity(context, id,
                    new Intent(context, ReminderActivity.class).putExtra("testo", text)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);
        }

        public static void setAlarm(Context context, long timeMillis, String text, int id) {
            AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            android.app.PendingIntent pending = createPendingIntent(context, text, id);
            // setAlarmClock registers an alarm-clock alarm, and the same intent serves as the one
            // shown for it in the system UI.
            alarms.setAlarmClock(new AlarmManager.AlarmClockInfo(timeMillis, pending), pending);
        }

        public static String describeReminders(Prefs prefs) {
            JSONArray list = load(prefs);
            StringBuilder out = new StringBuilder();
            long now = System.currentTimeMillis();
            // The format uses the Italian locale for weekday names, as in "lun 3 07:30".
            java.text.DateFormat format = new java.text.SimpleDateFormat("EEE d HH:mm", Locale.ITALIAN);
            for (int i = 0; i < list.length(); i++) {
                JSONObject reminder = list.optJSONObject(i);
                // Only reminders not yet due are listed, unlike restore, which keeps those up to a
                // minute past. Entries are joined with "; ".
                if (reminder == null || reminder.optLong("at") < now) continue;
                if (out.length() > 0) out.append("; ");
                out.append(format.format(new java.util.Date(reminder.optLong("at")))).append(" ")
                   .append(reminder.optString("testo"));
            }
            return out.toString();
        }
    }

    /** Riprogramma i promemoria al riavvio del dispositivo e riattiva il servizio dei tasti. */
    public static final class BootReceiver extends android.content.BroadcastReceiver {
        /**
         * Reschedules the saved reminders with reschedule on, then restarts the other components'
         * timers and the key service using the application context.
         */
        @Override public void onReceive(Context context, Intent intent) {
            Reminders.restore(context, new Prefs(context), true);
            Sensori.scheduleMidnightReset(context);
            PhoneAlarm.restoreOnStart(context);
            TastoService.reEnableService(context.getApplicationContext());
            TastoService.scheduleWatchdog(context.getApplicationContext());
        }
    }

    // ---- Misc ------------------------------------------------------------

    /** Vibrazione (1° elemento = pausa iniziale). */
    public static void vibrate(Context context, long[] pattern) {
        // Any failure, including a missing permission, is swallowed, so vibration never interrupts
        // the caller.
        try {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator == null) return;
            // A repeat index of -1 plays the waveform once. The first value is the initial pause,
            // and the rest alternate on and off.
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
        } catch (Throwable ignored) { }
    }

    /** Descrive lo stato dell'orologio. */
    public static String describeState(Context context, Prefs prefs) {
        // Each section has its own try, so a failing reading drops only its own line from the
        // report.
        StringBuilder out = new StringBuilder();
        try {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Volume as a percent of the stream maximum: 11 of 15 gives 73. Math.max guards
            // against a zero maximum.
            out.append("Volume dell'orologio: ").append(Math.round(audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                    * 100.0f / Math.max(1, max))).append("%");
        } catch (Throwable ignored) { }
        try {
            // This getInt has no default and throws when the setting is missing, which skips the
            // brightness line. The 0..255 value 102 reports as 40 percent.
            int brightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            int mode = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            out.append("\nLuminosità: ").append(Math.round(brightness * 100.0f / 255.0f)).append("%")
               .append(mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC ? " (automatica)" : "");
        } catch (Throwable ignored) { }
        try {
            out.append("\nDPI dello schermo: ").append(DisplayDensity.getDensityDpi(context))
               .append(" (di fabbrica ").append(DisplayDensity.getLcdDensity(context)).append(")");
        } catch (Throwable ignored) { }
        String reminders = Reminders.describeReminders(prefs);
        // The reminder line is always present and reads "nessuno" when none are pending.
        out.append("\nPromemoria impostati sull'orologio: ").append(reminders.length() > 0 ? reminders : "nessuno");
        return out.toString();
    }

    /** Cerca un'app tra quelle lanciabili per nome (approssimato). Intent già configurato, o null. */
    public static Intent findLaunchIntent(Context context, String query) {
        // Returns null for a query that normalizes to nothing, before any package lookup.
        String want = normalize(query).replace('_', ' ');
        if (want.length() == 0) return null;
        PackageManager pm = context.getPackageManager();
        ResolveInfo best = null;
        int bestScore = 0;
        List<ResolveInfo> activities = pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        for (ResolveInfo activity : activities) {
            // The app's own launcher entries are excluded, so it never matches itself.
            if (context.getPackageName().equals(activity.activityInfo.packageName)) continue;
            String name = normalize(String.valueOf(activity.loadLabel(pm)));
            if (name.length() == 0) continue;
            int score = 0;
            // Scores are 100 for an equal label, 80 when either string starts with the other, 60
            // when either contains the other, and 40 when any query word of four or more
            // characters appears in the label. "maps" against "google maps" scores 60, and
            // "whatsapp messenger" against "whatsapp" scores 80.
            if (name.equals(want)) score = 100;
            else if (name.startsWith(want) || want.startsWith(name)) score = 80;
            else if (name.contains(want) || want.contains(name)) score = 60;
            if (score == 0) {
                // any meaningful token (4+ letters) found in the label
                for (String token : want.split(" ")) {
                    if (token.length() >= 4 && name.contains(token)) score = Math.max(score, 40);
                }
            }
            // Only a strictly higher score replaces the best match, so on a tie the first activity
            // returned by the package manager wins. An app that scores 0 never becomes best.
            if (score > bestScore) { bestScore = score; best = activity; }
        }
        if (best == null) return null;
        // A fresh explicit intent is built for the chosen activity. NEW_TASK lets it be started
        // from any Context.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(best.activityInfo.packageName, best.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Mantiene lo schermo acceso con colore pieno/rosso (torcia). Tocca per spegnere. */
    public static final class TorchActivity extends Activity {
        @Override public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            boolean red = getIntent().getBooleanExtra("rossa", false);
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            android.view.WindowManager.LayoutParams layout = getWindow().getAttributes();
            // Red mode uses 60 percent window brightness and a dark red background. Otherwise the
            // screen is white at full brightness. Only this window's brightness changes, not the
            // system setting.
            layout.screenBrightness = red ? 0.6f : 1.0f;
            getWindow().setAttributes(layout);
            TextView label = new TextView(this);
            label.setBackgroundColor(red ? Color.rgb(200, 0, 0) : Color.WHITE);
            label.setText(Localizer.getText("tapToTurnOff"));
            label.setTextColor(red ? Color.rgb(120, 0, 0) : Color.rgb(170, 170, 170));
            label.setGravity(android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL);
            label.setPadding(0, 0, 0, 40);
            // The whole full-screen label is the tap target, and a tap closes the torch.
            label.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) { finish(); }
            });
            setContentView(label);
        }
    }
}
