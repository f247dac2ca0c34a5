/*
 * Turns one spoken or typed question from the watch into a Reply, and carries out the phone, home
 * and watch actions the model returns. ask builds a context from clockContext, the sensors, a
 * cached position and weather text and the home device list. It sends that with the audio and a
 * JSON response schema to GeminiClient, and can stream the first sentence of the answer to a
 * listener. A second model call replaces the answer when the model asks for a news search
 * (searchNews) or another place's forecast (fetchOtherPlaceWeather). handleActions checks each
 * returned action against the wording of the question before sending it to GatewayClient or
 * reading chats on the watch. Background reads share one cached thread pool, and results are
 * cached in instance fields with their timestamps; the history is appended only at the end of ask,
 * so handleActions still sees the previous exchange.
 */
package it.gemini.watch;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.BatteryManager;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the questions asked on the watch with Gemini and carries out the
 * actions it returns (home, calls, WhatsApp and Telegram, alarms, calendar,
 * notes), adding location, weather, news and pictures when needed.
 */
public final class WatchAssistant {

    /** What a question produced: the question, the answer and what goes with it. */
    public static final class Reply {
        /**
         * The question shown on the watch: ask fills it with the typed text or the transcription,
         * while refreshMessages and transcribeMessage put a localized title here instead.
         */
        public String question = "";
        /**
         * The text shown and, when speakAnswer is true, spoken; handleActions may already have
         * replaced the model's words with the outcome reported by the gateway.
         */
        public String answer = "";
        /**
         * Starts true; ask clears it for typed questions and for audio with no question, and
         * handleActions, refreshMessages and transcribeMessage clear it whenever a list of choices
         * or a confirmation is shown instead.
         */
        public boolean speakAnswer = true;
        /**
         * True when ask received a typed question, or when transcribeMessage used a preset text
         * instead of transcribing audio.
         */
        public boolean fromText;
        /** Contacts, chats or voice notes to choose from on the watch. */
        public JSONArray actions;
        /** Chats read, as received. */
        public JSONArray chats;
        /** Contact whose messages were read. */
        public String contact = "";
        /** App the messages refer to ("" for any). */
        public String appName = "";
        /** What the list of actions is for: "messaggi", "chiama", "ascolta_vocale", "whatsapp_audio" or "whatsapp". */
        public String kind = "";
        /** Text of the WhatsApp message to confirm. */
        public String whatsappText = "";
        /**
         * Set only from a positive "assistId" returned by the gateway for a phone note or a home
         * command; it stays zero otherwise.
         */
        public int assistId;
        /** Commands for the watch itself. */
        public JSONArray actionsList = new JSONArray();
        /** True when a command was carried out and the short answer needs nothing else. */
        public boolean commandDone;
        /** Starts true; cleared when the outcome of the watch's own commands was appended, so no next suggestion follows. */
        public boolean suggestNext = true;
        /** Forecast of another place, when one was asked. */
        public JSONObject forecastJson;
        /** Formulas in LaTeX or plots ("plot:" followed by the JSON). */
        public List<String> formulas = new ArrayList<>();
        /** What to show a picture of. */
        public String imageQuery = "";
        public int pendingCount;
        /** The picture comes from the news search instead of Wikipedia. */
        public boolean imageFromSearch;
        /**
         * Passed as "sito" through newsParams by fetchNewsPhoto; left empty, an empty site is
         * sent.
         */
        public String photoSource = "";
        /** Match result found in the news. */
        public JSONObject placeCard;
        /**
         * Decoded by fetchImage or fetchNewsPhoto and set back to null whenever the download or
         * decoding fails, so a caption can be present while the picture is not.
         */
        public Bitmap image;
        /** Caption under the picture. */
        public String caption = "";
    }

    /** A place with its coordinates. */
    public static final class Place {
        /**
         * A display name such as "city, region, country" built by joinDistinct; callers take the
         * text before the first comma as the short place name.
         */
        public String name;
        /**
         * Read with optDouble, so a missing coordinate becomes NaN rather than an error.
         */
        public double latitude;
        public double longitude;

        /**
         * The fields are filled one by one by geocode and locateByIp.
         */
        public Place() {}
    }

    /** Receives the first sentence of the answer while it is still being generated. */
    public interface PartialAnswerListener {
        /**
         * Called at most once per ask, with the first complete sentence, and never with an empty
         * string.
         */
        void onPartial(String text);
    }

    /** Tells whether the voice of the answer is already arriving. */
    public interface CancelCheck {
        /**
         * Polled once before each piece in fetchImageBytes; a true result is only counted for the
         * log and does not stop the download, while an InterruptedException ends it.
         */
        boolean isCancelled() throws InterruptedException;
    }

    /** When set, pictures are downloaded from the gateway in pieces. */
    public static volatile boolean chunkedAudio;

    /**
     * The only "comando" values handleActions accepts for a "casa" action; ask also sends this
     * list as the enum of "comando" in the response schema, so both sides agree on the same words.
     */
    public static final String[] HOME_COMMANDS = {"accendi", "spegni", "inverti", "livello", "temperatura", "apri",
            "chiudi", "posizione", "blocca", "sblocca", "assistente"};

    /** Words that show a question is about the home (text already lowercased and without accents). */
    public static final Pattern HOME_INTENT = Pattern.compile(
            "accend|spegn|\\bapri|\\bapr[ae]|chiud|\\balz|abbass|impost|\\bmett|attiv|\\bluc[ei]\\b|lamp|termostat|grad[io]\\b|riscald|condizion|clima|tapparell|serrand|\\btend[ae]\\b|\\bport[ae]\\b|portone|cancell|serratur|\\bpres[ae]\\b|\\btv\\b|televis|volume|aspirapolver|robot|routine|buonanotte|buongiorno|scena|\\bcasa\\b|ventilator|stufa|caldaia|temperatura|interruttor|google|turn on|turn off|switch|\\blights?\\b|thermostat|degree|heat|\\bac\\b|blind|shutter|curtain|\\bdoors?\\b|gate|lock|plug|\\bhome\\b|\\bhouse\\b|fan\\b|vacuum|enciend|apag|\\babr[ea]\\b|cierr|\\bsub[ea]\\b|\\bbaj[ea]\\b|\\bluz\\b|luces|termostato|grados|calefacc|aire acondicionado|persiana|cortina|puerta|port[oó]n|cerradura|enchufe|ventilador|aspiradora|rutina|buenas noches|buenos d[ií]as|allum|etein|\\bouvr|\\bferm|lumiere|lampe|chauffage|volet|\\bstore|rideau|portail|serrure|\\bprise\\b|climatis|ventilat|aspirateur|maison|degres?\\b|\\bmonte|\\bbaisse|bonne nuit|bonjour|acend|deslig|\\babr[ae]\\b|\\bfecha|\\bluzes\\b|lampada|aquecimento|ar condicionado|estore|portao|fechadura|tomada|ventoinha|aspirador|graus\\b|boa noite|bom dia|включ|изключ|светн|угас|отвор|затвор|лампа|осветлен|светлин|термостат|градус|отоплен|климатик|щори|завес|врата|ключалк|контакт|вентилатор|прахосмукач|вкъщи|къща|лека нощ|добро утро|isig|isik|lamba|termostat|derece|isitma|klima|panjur|perde|kapiyi|kilit|priz|vantilator|supurge|evdeki|iyi geceler|gunaydin");

    /**
     * Guarded by the lock on this in startLocationFetch, which hands back the running read instead
     * of starting another, so at most one location read is in flight.
     */
    public Future<String> locationFuture;
    /** Whether a tool of the phone or the gateway was used for the last answer. */
    public boolean toolUsed;
    /**
     * The raw Open-Meteo response written by fetchForecast on every download, even when its
     * summary is empty; forecastWithPlace copies it before adding the place name.
     */
    public volatile JSONObject lastForecast;
    /** Forecast of the other place asked in the last question. */
    public volatile JSONObject placeForecast;
    /**
     * Guarded by the lock on this; refreshHomeStatus replaces it only after the previous read has
     * finished, and waitForHome waits on whichever read is current.
     */
    public Future<?> updateFuture;
    /** Last city looked up, with its place. */
    public Place cityPlace;
    /**
     * Cached result of locateByIp, reused for 15 minutes after ipLocationTime; a failed lookup
     * leaves both the old place and the old time in place.
     */
    public Place ipLocation;
    /**
     * Milliseconds of the last successful IP lookup; it starts at 0, so the first check never
     * finds a valid cache.
     */
    public long ipLocationTime;
    /**
     * Time forecastText was stored; together with forecastKey it lets fetchForecast serve the same
     * text for 15 minutes.
     */
    public long forecastTime;
    /**
     * Short name of the current position, the text before the first comma, set by
     * buildLocationContext and added as "luogo" by forecastWithPlace.
     */
    public volatile String placeName = "";
    /**
     * Shared by every background read and by runWithTimeout; a cached pool starts a new thread
     * whenever none is idle, so one slow task never queues behind another.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();
    /** Home devices, mode and error as last read from the gateway. */
    public String homeDevices = "";
    /**
     * Read from the gateway's "modo": "assistente" means commands are spoken to Google through the
     * gateway, "nessuna" means no home is set up, and the default "completa" means a device list
     * with numbered commands.
     */
    public String homeMode = "";
    /**
     * Empty after a good read; otherwise the error or notice to show, which ask puts into the
     * model's context in place of the device list.
     */
    public String homeStatus = "";
    /**
     * Time of the last good device read; 0 means never read or invalidated, which
     * refreshHomeStatus does after a gateway error and handleActions after commands in "completa"
     * mode, forcing the next ask to read the state again.
     */
    public long lastHomeRefresh = 0L;
    /**
     * Time homeStatus was last set; waitForHome uses it to avoid making a question wait again
     * within a minute of an error.
     */
    public long homeStatusTime = 0L;
    /** Unlock waiting for a spoken confirmation. */
    public long unlockTime = 0L;
    /** When a report without a description was asked to be described. */
    public long reportTime = 0L;
    /**
     * Device number of the unlock waiting for a spoken confirmation; it is only matched when above
     * zero.
     */
    public int pendingDeviceNumber = 0;
    /**
     * Lowercased and trimmed device name of that unlock; it is only matched when not empty.
     */
    public String pendingDeviceName = "";
    /** Last note passed to the phone, so that it is not sent twice. */
    public String lastNote = "";
    /**
     * Time lastNote was sent; handleActions drops the same note text repeated within two minutes
     * of it.
     */
    public long noteTime = 0L;
    /**
     * The exact city text cityPlace belongs to; any different text makes lookupLocation geocode
     * again.
     */
    public String cityName = "";
    /**
     * Coordinates rounded to two decimals, identifying which place forecastText describes.
     */
    public String forecastKey = "";
    public String forecastText = "";
    /**
     * Position and weather text last built by buildLocationContext; only non-empty results are
     * stored, so a failed read keeps the previous text.
     */
    public volatile String locationText = "";
    /**
     * Set together with locationText; startLocationFetch starts no new read within 10 minutes of
     * it, and cachedLocationText trusts the text for 30 minutes.
     */
    public volatile long locationTime = 0L;
    /** When the current question was cancelled. */
    public volatile long cancelledAt = 0L;
    /**
     * Piece count and voice overlap of the last fetchImageBytes call, appended to the picture
     * logs; it is reset to "" at the start of each download, so a whole picture adds nothing.
     */
    public volatile String chunkInfo = "";
    /**
     * The application context, used to start TrovaActivity, read the battery and search the watch
     * contacts.
     */
    public final Context appContext;
    /**
     * Provides the user's instructions, city, frequent names and settings, and receives every log
     * line.
     */
    public final Prefs host;
    /**
     * Makes the model calls and holds the conversation history that ask, searchNews and
     * fetchOtherPlaceWeather send with their requests.
     */
    public final GeminiClient gemini;

    public WatchAssistant(Context context, Prefs host, GeminiClient gemini) {
        // getApplicationContext keeps the instance independent of the lifetime of the Activity or
        // Service that created it.
        this.appContext = context.getApplicationContext();
        this.host = host;
        this.gemini = gemini;
    }

    /** The message of an error, or a hint to update the gateway when it does not know the request. */
    public static String errorText(Exception e) {
        // String.valueOf turns a null message into "null", so the test below never sees null; a
        // message containing "sconosciuta", "unknown" or "desconocida", in any case, is taken as
        // the gateway not knowing the request.
        String m = String.valueOf(e.getMessage());
        return matchesPattern("sconosciuta|unknown|desconocida", m) ? Localizer.getText("updateGateway") : m;
    }

    public static JSONObject findByType(List<JSONObject> actions, String type) {
        // Returns the first action whose "tipo" equals type, or null; handleActions uses it so
        // only one action of each such kind is carried out, while calls and notes take the last
        // match instead.
        for (JSONObject a : actions) {
            if (type.equals(a.optString("tipo"))) {
                return a;
            }
        }
        return null;
    }

    /**
     * Extracts the first sentence of the answer from the JSON still being
     * generated. "" if it must not be spoken ahead, null if it is not there yet.
     */
    public static String extractAnswer(String received) {
        // Nothing is checked until the key "risposta" has arrived; ask orders that property last
        // in the schema, so everything before it, kept as head, is already complete.
        int key = received.indexOf("\"risposta\"");
        if (key < 0) {
            return null;
        }
        String head = received.substring(0, key);
        // Looks for a closed "domanda" string, escaped characters allowed; an unfinished or blank
        // question gives "", which the stream listener treats as final, so nothing is spoken ahead
        // for this answer.
        Matcher q = Pattern.compile("\"domanda\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(head);
        if (!q.find() || q.group(1).trim().length() == 0) {
            return ""; // The question has not been transcribed
        }
        // A search or a weather lookup will replace the answer.
        if (Pattern.compile("\"(cerca_notizie|meteo_luogo)\"\\s*:\\s*\"[^\"]").matcher(head).find()) {
            // A non-empty cerca_notizie or meteo_luogo value means ask will replace the answer
            // with a second model call, so the draft first sentence must not be spoken.
            return "";
        }
        // The actions can change the answer.
        if (Pattern.compile("\"azioni\"\\s*:\\s*\\[\\s*\\{").matcher(head).find()) {
            // An array that starts with an object holds at least one action, and handleActions can
            // replace the answer with the outcome of that action.
            return "";
        }
        // The value of risposta: a string that may still be cut.
        int start = received.indexOf(':', key);
        // Finds the colon after the key and then the opening quote of the value; if that quote has
        // not been streamed yet, null asks the listener to wait for a longer chunk.
        start = start < 0 ? -1 : received.indexOf('"', start + 1);
        if (start < 0) {
            return null;
        }
        StringBuilder v = new StringBuilder();
        boolean done = false;
        // Unescapes the partial value: \n and \t become spaces, any other escaped character is
        // kept as it is (so \" gives a quote), and an unescaped quote ends the value and sets
        // done.
        for (int i = start + 1; i < received.length(); i++) {
            char c = received.charAt(i);
            if (c == '\\' && i + 1 < received.length()) {
                char e = received.charAt(++i);
                v.append(e == 'n' || e == 't' ? ' ' : e);
            } else if (c == '"') {
                done = true;
                break;
            } else {
                v.append(c);
            }
        }
        // The search starts at index 11, so a terminator in the first eleven characters never ends
        // the sentence. Example: "Sono le dieci. Buona" has its full stop at index 13 followed by
        // a space, so "Sono le dieci." is returned; in "Sì. Certo…" the stop at index 2 is
        // skipped.
        for (int i = 11; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c == '.' || c == '!' || c == '?') {
                if (i + 1 < v.length() && v.charAt(i + 1) == ' ') {
                    return v.substring(0, i + 1).trim();
                }
                // A terminator not followed by a space counts only as the last character of a
                // closed value, so "3.5" inside a growing string is never taken as a sentence end.
                if (done && i == v.length() - 1) {
                    return v.toString().trim();
                }
            }
        }
        // Also returned for a closed value with no terminator after index 11; the listener keeps
        // receiving null from then on, so nothing is spoken early for that answer.
        return null; // no complete sentence yet
    }

    /** True if the text only asks to send a report, without saying what the problem is. */
    public static boolean isEmptyReport(String t) {
        // A null text is treated as empty, so it counts as a report without a description.
        String s = t == null ? "" : t;
        final String L =
                "(?iu)\\b(segnal\\w*|mand\\w*|invi\\w*|avvis\\w*|inform\\w*|report\\w*|send|tell|file|"
                        + "un|uno|una|un'|il|lo|la|al|allo|alla|a|di|del|dello|della|che|c|è|e|ho|un|per|favore|"
                        + "problem\\w*|bug|malfunzionament\\w*|sviluppator\\w*|developer|dev|the|an|to|this|questo|"
                        + "me|mi|please|i|have|there|is|enviar|env[ií]a\\w*|reporta\\w*|desarrollador\\w*|"
                        + "signal\\w*|envoie\\w*|le|au|une|d[ée]veloppeur|relat\\w*|probl[eè]me|sorun\\w*|"
                        + "bildir\\w*|hata|сигнал\\w*|проблем\\w*|изпрат\\w*|съобщ\\w*)\\b";
        // Each filler word (verbs of sending, articles, "problem", "developer" and similar words
        // in several languages) is replaced by a space; the text is lowercased first and the
        // pattern also ignores case.
        String left = s.toLowerCase(Locale.ROOT).replaceAll(L, " ");
        // Only letters and digits that remain are counted, and fewer than four means nothing
        // describes the problem. Example: "manda una segnalazione" leaves nothing, so true;
        // "segnala che il meteo non va" leaves "meteononva", ten characters, so false.
        return left.replaceAll("[^\\p{L}\\p{N}]+", "").length() < 4;
    }

    public static boolean matchesPattern(String regex, String text) {
        // The pattern is compiled on every call, case-insensitive for non-ASCII letters too, and
        // found anywhere in the text; a null text is searched as "".
        return Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                .matcher(text == null ? "" : text)
                .find();
    }

    /** True if the question is about the home or names one of the commanded devices. */
    public static boolean mentionsHome(String question, List<JSONObject> homeActions) {
        // Lowercased and stripped of accents, so HOME_INTENT, written without accents, matches
        // "lumière" through "lumiere".
        String q = normalize(question);
        if (q.trim().length() == 0) {
            return false;
        }
        // A single keyword anywhere in the question is enough.
        if (HOME_INTENT.matcher(q).find()) {
            return true;
        }
        // Otherwise the question must name one of the commanded devices.
        Set<String> words = new HashSet<>();
        // Only words of four or more letters or digits are kept, so short articles and
        // prepositions cannot link a question to a device name.
        for (String w : q.split("[^\\p{L}0-9]+")) {
            if (w.length() >= 4) {
                words.add(w);
            }
        }
        // A command counts when any word of four or more characters in its device name or text
        // also appears in the question. Example: "la lavatrice ha finito?" and a command for
        // device "Lavatrice bagno" share "lavatrice", so the result is true.
        for (JSONObject c : homeActions) {
            String dev = normalize(c.optString("dispositivo") + " " + c.optString("testo"));
            for (String w : dev.split("[^\\p{L}0-9]+")) {
                if (w.length() >= 4 && words.contains(w)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static JSONObject imageParams(String description) throws JSONException {
        // Request fields for the gateway's "immagine" call: the query, the language code and a
        // 560×700 size; prepareChunked adds "prepara" to a fresh object and fetchImageBytes adds
        // "pezzo" and "dim" to copies.
        return new JSONObject()
                .put("q", description)
                .put("lingua", Localizer.getLanguageCode())
                .put("w", 560)
                .put("h", 700);
    }

    public static boolean matchesWeatherQuestion(String question) {
        // A null question is never about the weather.
        if (question == null) {
            return false;
        }
        // Setting words are tested first: "imposta il termostato a 20 gradi" contains "gradi" but
        // returns false because "imposta" is found before the weather words are checked.
        if (Pattern.compile(
                        "(?i)(imposta|metti|alza|abbassa|termostat|riscaldament|condizionator|set the|thermostat|pon |sube|baja)")
                .matcher(question)
                .find()) {
            return false;
        }
        // Weather terms in Italian, English and Spanish; the leading \b applies to the start only,
        // so "piov" also matches "pioverà".
        return Pattern.compile("(?i)\\b(meteo|che tempo|tempo fa|tempo far[àa]|previsioni|piov|pioggia|nevic|neve"
                        + "|temperatur|gradi|caldo|freddo|ombrello|sole domani|nuvol"
                        + "|weather|forecast|rain|snow|temperature|tiempo|lluv|nieve|pron[oó]stico)")
                .matcher(question)
                .find();
    }

    public static String joinDistinct(String... parts) {
        // Example: ("Roma", "Lazio", "Italia") gives "Roma, Lazio, Italia", while ("Monaco", "",
        // "Monaco") gives "Monaco".
        StringBuilder out = new StringBuilder();
        Set<String> seen = new HashSet<>();
        for (String p : parts) {
            // Null and empty parts are skipped, and seen.add is false for a repeat, so only the
            // first copy is joined; the comparison is exact, case included.
            if (p != null && p.length() != 0 && seen.add(p)) {
                if (out.length() > 0) {
                    out.append(", ");
                }
                out.append(p);
            }
        }
        return out.toString();
    }

    /** The objects of the array, skipping anything else. */
    public static List<JSONObject> toList(JSONArray arr) {
        List<JSONObject> out = new ArrayList<>();
        // optJSONObject gives null for any element that is not an object, so strings, numbers and
        // nulls are dropped; the result is a new ArrayList that callers may grow.
        for (int i = 0; i < arr.length(); i++) {
            JSONObject a = arr.optJSONObject(i);
            if (a != null) {
                out.add(a);
            }
        }
        return out;
    }

    public static JSONObject newsParams(String description, String site) throws JSONException {
        // Same shape as imageParams but for the "notizia_foto" call, with the locale tag, a
        // 640×480 size and the site, where null becomes "".
        return new JSONObject()
                .put("q", description)
                .put("lingua", Localizer.getLocaleTag())
                .put("w", 640)
                .put("h", 480)
                .put("sito", site == null ? "" : site);
    }

    public static boolean isChunkedEnabled() {
        // Reads the static flag last set by prepareChunked.
        return chunkedAudio;
    }

    /** Lowercase text without accents. */
    public static String normalize(String s) {
        // NFD splits each accented letter into a base letter and combining marks, and \p{M}
        // deletes the marks: "Città" becomes "citta"; null becomes "".
        return Normalizer.normalize(s == null ? "" : s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
    }

    /** A match result is only shown when both teams are known. */
    public static JSONObject validMatchResult(JSONObject r) {
        if (r == null) {
            return null;
        }
        // A blank or missing team name rejects the whole result, so the caller's placeCard stays
        // null.
        if (r.optString("casa").trim().length() != 0 && r.optString("ospite").trim().length() != 0) {
            return r;
        }
        return null;
    }

    public static List<String> toStringList(JSONArray arr) {
        List<String> out = new ArrayList<>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                // Empty strings are skipped; a null array gives an empty list.
                if (arr.optString(i).length() > 0) {
                    out.add(arr.optString(i));
                }
            }
        }
        return out;
    }

    public static String capitalize(String s) {
        if (s == null) {
            s = "";
        }
        // Only the first character is upper-cased and the rest left as it is: "luce accesa"
        // becomes "Luce accesa"; null becomes "".
        return s.length() != 0 ? Character.toUpperCase(s.charAt(0)) + s.substring(1) : s;
    }

    /** Capitalised text ending with a full stop. */
    public static String withPeriod(String text) {
        String T = capitalize(text);
        // (?s) lets the dot cross line breaks, so only the final character is checked. Example:
        // "fatto" gives "Fatto.", "ok!" stays "Ok!", and an empty or null text gives ".".
        return !T.matches("(?s).*[.?!]$") ? T + "." : T;
    }

    /** Reads the chats of a contact (all of them for "") and describes them. */
    public final String readWhatsApp(Reply r, String contact, boolean sent) {
        // Stored before reading, so the Reply names the contact even when the read fails.
        r.contact = contact;
        String out;
        try {
            // fetchChats decides whether the watch or the gateway supplies the chats, and
            // r.appName narrows the read to one app.
            JSONObject resp = fetchChats(contact, r.appName);
            JSONArray chats = resp.optJSONArray("chat");
            // A non-empty "esito" is shown instead of the chats, even when chats came with it.
            if (resp.optString("esito").length() > 0) {
                out = withPeriod(resp.optString("esito"));
            } else if (chats != null && chats.length() != 0) {
                StringBuilder text = new StringBuilder();
                JSONArray buttons = new JSONArray();
                boolean anyNew = false;
                for (int ci = 0; ci < chats.length(); ci++) {
                    JSONObject c = chats.getJSONObject(ci);
                    // One chat flagged "nuovi" is enough for the opening words to announce new
                    // messages.
                    if (c.optBoolean("nuovi")) {
                        anyNew = true;
                    }
                    JSONArray msgs = c.optJSONArray("messaggi");
                    JSONArray mine = c.optJSONArray("mio");
                    StringBuilder readable = new StringBuilder();
                    if (msgs != null) {
                        for (int j = 0; j < msgs.length(); j++) {
                            // "mio" runs parallel to "messaggi": element j tells whether message j
                            // was sent by the user; with no "mio" array every message counts as
                            // received.
                            boolean fromMe = mine != null && mine.optBoolean(j);
                            // The user's own messages are left out unless sent is true, which
                            // handleActions sets when the question asks what the user wrote.
                            if (fromMe && !sent) {
                                continue;
                            }
                            // Messages are joined with ". ", and each of the user's own gets a
                            // "You: " prefix in the current language.
                            readable
                                    .append(readable.length() > 0 ? ". " : "")
                                    .append(fromMe
                                            ? Localizer.pickByLanguage(
                                                    "Tu: ", "You: ", "Tú: ", "Vous : ", "Eu: ", "Eu: ", "Аз: ", "Ben: ", "Du: ")
                                            : "")
                                    .append(msgs.optString(j));
                        }
                    }
                    // One block per chat: sender, a group mark when "gruppo" is set, a colon and
                    // the messages; blocks are separated by ". ".
                    text.append(ci > 0 ? ". " : "")
                            .append(c.optString("chi"))
                            .append(c.optBoolean("gruppo") ? Localizer.getText("group") : "")
                            .append(": ")
                            .append(readable);
                    // The " · Telegram" suffix is removed from the name and added back only for
                    // Telegram chats, so a button name carries it exactly once.
                    String via =
                            "Telegram".equals(c.optString("app")) ? " · Telegram" : "";
                    String who = c.optString("chi").replace(" · Telegram", "");
                    // A reply button needs a phone number, except for Telegram chats, which are
                    // answered by name.
                    if (c.optString("numero").length() > 0 || via.length() > 0) {
                        buttons.put(new JSONObject()
                                .put("azione", "rispondi")
                                .put("nome", who + via)
                                .put("numero", c.optString("numero")));
                    }
                    // A button for each voice note of the chat.
                    JSONArray voices = c.optJSONArray("vocali");
                    // JSONObject.put returns the same object, so these voice-note entries are
                    // changed in place and also carry "azione" inside r.chats.
                    for (int x = 0; voices != null && x < voices.length(); x++) {
                        buttons.put(voices.getJSONObject(x).put("azione", "ascolta_vocale"));
                    }
                }
                // The "waNew" or "waOld" opening is followed by the text passed through
                // GeminiClient.truncate with a limit of 700.
                out = (anyNew ? Localizer.getText("waNew") : Localizer.getText("waOld")) + GeminiClient.truncate(text.toString(), 700);
                r.actions = buttons;
                // "messaggi" marks the buttons as a chat list; ask keeps the real answer in the
                // history only for this kind of list.
                r.kind = "messaggi";
                r.chats = chats;
            } else {
                // No chats and no outcome: the contact is named when one was asked for, otherwise
                // the general "noWa" text is used.
                out = contact.length() > 0
                        ? Localizer.pickByLanguage(
                                "Nessun messaggio recente di " + contact + ".",
                                "No recent messages from " + contact + ".",
                                "Ningún mensaje reciente de " + contact + ".",
                                "Aucun message récent de " + contact + ".",
                                "Nenhuma mensagem recente de " + contact + ".",
                                "Nenhuma mensagem recente de " + contact + ".",
                                "Няма скорошни съобщения от " + contact + ".",
                                contact + " kişisinden yeni mesaj yok.",
                                "Keine neuen Nachrichten von " + contact + ".")
                        : Localizer.getText("noWa");
            }
            // The log counts the chats read, zero when the array is missing.
            log("WhatsApp letti: " + (chats == null ? 0 : chats.length()) + " chat"
                    + (contact.length() > 0 ? " di " + contact : ""));
        } catch (Exception e) {
            // Any failure, JSON errors included, becomes the "cantReadWa" text with the exception
            // message; nothing is thrown to the caller.
            out = Localizer.getText("cantReadWa", e.getMessage());
        }
        return out;
    }

    /** Draws a LaTeX formula, or a plot when the text starts with "plot:". */
    public Bitmap renderFormula(String expr) {
        long t0 = System.currentTimeMillis();
        try {
            JSONObject r;
            // "plot:" is followed by the JSON of the "grafico" object built in ask; the size is
            // added to it, and malformed JSON throws and ends in null like any other failure.
            if (expr.startsWith("plot:")) {
                r = GatewayClient.sendChecked(
                        "grafico",
                        new JSONObject(expr.substring(5)).put("w", 640).put("h", 480),
                        25_000L);
            } else {
                r = GatewayClient.sendChecked(
                        "formula", new JSONObject().put("tex", expr).put("w", 640), 25_000L);
            }
            // The gateway returns the picture as Base64 in "foto"; BitmapFactory.decodeByteArray
            // returns null for bytes that are not an image, and that null is returned as it is.
            byte[] png = Base64.decode(r.optString("foto"), Base64.DEFAULT);
            Bitmap b = BitmapFactory.decodeByteArray(png, 0, png.length);
            // The size is logged in whole kilobytes, with the gateway's "come" field at the end.
            log("Formula \""
                    + GeminiClient.truncate(expr, 40)
                    + "\": "
                    + (png.length / 1024)
                    + " KB in "
                    + (System.currentTimeMillis() - t0)
                    + " ms ("
                    + r.optString("come")
                    + ")");
            return b;
        } catch (Exception e) {
            log("Formula \"" + GeminiClient.truncate(expr, 40) + "\" non disegnata: "
                    + GeminiClient.truncate(String.valueOf(e.getMessage()), 60));
            // Network and decoding failures alike give null, so callers must cope with a missing
            // bitmap.
            return null;
        }
    }

    public final Place geocode(String place) throws Exception {
        // The Open-Meteo geocoding search asks for up to five matches, named in the app's
        // language; the place text is URL-encoded as UTF-8.
        String searchURL = "https://geocoding-api.open-meteo.com/v1/search?count=5&format=json&language="
                + Localizer.getLanguageCode()
                + "&name="
                + URLEncoder.encode(place, "UTF-8");
        JSONArray res = new JSONObject(GeminiClient.requestOrThrow(searchURL)).optJSONArray("results");
        // No match gives null; fetchOtherPlaceWeather then retries with the part of the name
        // before a comma.
        if (res == null || res.length() == 0) {
            return null;
        }
        // A result in the user's country comes first.
        String mine = Locale.getDefault().getCountry();
        // The first result is the default; the device locale's country may be empty, and then it
        // stays the choice.
        JSONObject first = res.getJSONObject(0);
        // Example: results in FR, US and IT with device country "IT" pick the Italian result even
        // though it is third; with no country match the first result is used.
        for (int i = 0; i < res.length(); i++) {
            JSONObject c = res.getJSONObject(i);
            if (mine.length() > 0 && mine.equalsIgnoreCase(c.optString("country_code"))) {
                first = c;
                break;
            }
        }
        Place p = new Place();
        // Name, region and country are joined with repeats removed.
        p.name = joinDistinct(first.optString("name"), first.optString("admin1"), first.optString("country"));
        p.latitude = first.optDouble("latitude");
        p.longitude = first.optDouble("longitude");
        return p;
    }

    /** Makes sure the home devices are known, waiting at most the given milliseconds. */
    public final void waitForHome(long timeoutMs) {
        // Age of the last good device read; it is huge when lastHomeRefresh is 0, so the first
        // test below fails.
        long age = System.currentTimeMillis() - lastHomeRefresh;
        // A good list under 20 minutes old is used at once; past 5 minutes a background read also
        // starts for the next question, and this call still returns without waiting.
        if (lastHomeRefresh > 0L && homeStatus.length() == 0 && age < 20 * 60_000L) {
            if (age > 5 * 60_000L) {
                refreshHomeStatus(); // use them now and refresh them for next time
            }
            return;
        }
        // An error noted less than a minute ago: read again in the background but do not make this
        // question wait a second time.
        if (homeStatus.length() > 0 && System.currentTimeMillis() - homeStatusTime < 60_000L) {
            refreshHomeStatus();
            return;
        }
        // Otherwise the list is missing or stale: start a read, or join the running one, and wait
        // at most timeoutMs for it.
        refreshHomeStatus();
        try {
            // updateFuture is non-null here because refreshHomeStatus has just set it or left a
            // running read in it.
            updateFuture.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {
            // A timeout leaves the read running; only when no list was ever read is the "gwSlow"
            // status set, so ask can describe the home as unreachable instead of leaving it out.
            if (lastHomeRefresh == 0L) {
                homeStatus = Localizer.getText("gwSlow");
                homeStatusTime = System.currentTimeMillis();
            }
        }
    }

    /** Picture for the answer: the Wikipedia image, or the news photo. */
    public void fetchImage(String description, Reply r, CancelCheck aborted) {
        long t0 = System.currentTimeMillis();
        // For news questions the picture comes from the news search, which writes its own caption.
        if (r.imageFromSearch) {
            fetchNewsPhoto(description, r, aborted);
            return;
        }
        try {
            // The one-element array lets fetchImageBytes hand back the first gateway response
            // together with the bytes.
            JSONObject[] keep = new JSONObject[1];
            byte[] jpg = fetchImageBytes("immagine", imageParams(description), aborted, keep);
            JSONObject resp = keep[0];
            // A null bitmap from unreadable bytes is turned into an exception, so the catch below
            // clears the picture.
            r.image = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
            if (r.image == null) {
                throw new Exception("immagine non leggibile");
            }
            // Caption: the Wikipedia article, with author and licence when available.
            StringBuilder cap = new StringBuilder(resp.optString("titolo", description));
            // Caption example: a response with titolo "T", autore "A" and licenza "L" gives "T · A
            // · L · Wikipedia"; without a title the description is used.
            for (String extra : new String[] {"autore", "licenza"}) {
                if (resp.optString(extra).length() > 0) {
                    cap.append(" · ").append(resp.optString(extra));
                }
            }
            r.caption = cap.append(" · Wikipedia").toString();
            log(
                    "Immagine \""
                            + GeminiClient.truncate(description, 40)
                            + "\": "
                            + (jpg.length / 1024)
                            + " KB in "
                            + (System.currentTimeMillis() - t0)
                            + " ms ("
                            + GatewayClient.getTransport()
                            + chunkInfo
                            + ")");
        } catch (Exception e) {
            r.image = null;
            String em = String.valueOf(e.getMessage());
            log(
                    "Immagine \""
                            + GeminiClient.truncate(description, 40)
                            + "\" non mostrata: "
                            + GeminiClient.truncate(em, 80));
            // Only a message containing "sconosciut" or "unknown" replaces the caption with the
            // update hint; other failures leave the caption unchanged.
            if (em.contains("sconosciut") || em.contains("unknown")) {
                r.caption = Localizer.pickByLanguage(
                        "Per vedere le immagini aggiorna Gateway Assistant.",
                        "Update Gateway Assistant to see images.",
                        "Actualiza Gateway Assistant para ver imágenes.",
                        "Mettez à jour Gateway Assistant pour voir les images.",
                        "Atualize o Gateway Assistant para ver imagens.",
                        "Atualize o Gateway Assistant para ver imagens.",
                        "Обновете Gateway Assistant, за да виждате изображения.",
                        "Görselleri görmek için Gateway Assistant'ı güncelleyin.",
                        "Aktualisiere Gateway Assistant, um Bilder zu sehen.");
            }
        }
    }

    /** The last forecast, with the name of the place. */
    public JSONObject forecastWithPlace() {
        // The volatile field is read once, so a concurrent fetchForecast cannot swap it between
        // the null check and the copy.
        JSONObject f = this.lastForecast;
        if (f == null) {
            return null;
        }
        try {
            // Copying through the JSON text means adding "luogo" never changes the shared
            // lastForecast; any failure gives null.
            return new JSONObject(f.toString()).put("luogo", placeName);
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Location and weather read in the last half hour, or "" while they are read again. */
    public String cachedLocationText() {
        // Read once, since the background read may replace it at any time.
        String cached = locationText;
        // Valid only when under 30 minutes old and containing "Open-Meteo", which
        // buildLocationContext appends only when the weather was read, so a text with the position
        // alone counts as missing.
        if (cached.length() > 0 && System.currentTimeMillis() - locationTime < 30 * 60_000L
                && cached.contains("Open-Meteo")) {
            return cached;
        }
        // Starts a background read, which startLocationFetch skips within 10 minutes of the last
        // good one, and returns "" without waiting.
        startLocationFetch();
        return "";
    }

    /** Chats read on the watch itself: WhatsApp and/or Telegram. */
    public final JSONObject chatsFromWatch(String contact, String what, boolean wantPhone, boolean wantTelegram) {
        try {
            // A "prima:" prefix is removed before the app name is compared; null means any app.
            String clean = "";
            if (what != null) {
                clean = what.toLowerCase().replaceFirst("^prima:", "");
            }
            // "whatsapp" alone excludes Telegram; "telegram", or a contact ending with "su
            // telegram", "on telegram", "· telegram" and similar, excludes WhatsApp.
            boolean allowTelegram = !clean.equals("whatsapp");
            boolean allowWhatsApp = !clean.equals("telegram")
                    && !contact.toLowerCase().matches(".*(·|\\b(su|on|en|in|por|per|via|da))\\s*telegram\\s*$");
            JSONArray out = new JSONArray();
            Exception failure = null;
            // WaWatch.syncVoiceNotes is called with 12 before the WhatsApp messages of the contact
            // are read.
            if (wantPhone && allowWhatsApp) {
                try {
                    WaWatch.syncVoiceNotes(12);
                    JSONArray chats = WaWatch.getMessages(appContext, contact);
                    for (int i = 0; i < chats.length(); i++) {
                        out.put(chats.get(i));
                    }
                } catch (Exception e) {
                    failure = e;
                }
            }
            // Telegram chats are appended after the WhatsApp ones, in the same array.
            if (wantTelegram && allowTelegram) {
                try {
                    JSONArray chats = TgWatch.getUnreadSummaries(contact);
                    for (int i = 0; i < chats.length(); i++) {
                        out.put(chats.get(i));
                    }
                } catch (Exception e) {
                    failure = e;
                    log("Telegram sull'orologio: " + GeminiClient.truncate(String.valueOf(e.getMessage()), 80));
                }
            }
            // A failure matters only when nothing was read: with one source answering, the other's
            // error is dropped, and when both fail the Telegram error, stored last, is the one
            // thrown.
            if (out.length() == 0 && failure != null) {
                throw failure;
            }
            // The array goes under "chat", the key readWhatsApp reads, with "ok" set and no
            // "esito".
            return new JSONObject().put("ok", true).put("chat", out);
        } catch (Exception e) {
            // sneakyThrow rethrows the checked exception unchanged without a throws clause on this
            // method.
            throw sneakyThrow(e);
        }
    }

    public final JSONArray readVoiceFromWatch(String who) throws Exception {
        // Voice notes are synced with the same argument, 12, as in chatsFromWatch before the list
        // for who is read.
        WaWatch.syncVoiceNotes(12);
        JSONArray voice = WaWatch.getVoiceNotes(appContext, who);
        log("Vocali ricevuti sull'orologio: " + voice.length());
        return voice;
    }

    /** Approximate position from the IP address, kept for 15 minutes. */
    public final Place locateByIp() throws Exception {
        // A cached place under 15 minutes old is returned without a request.
        if (ipLocation != null && System.currentTimeMillis() - ipLocationTime < 15 * 60_000L) {
            return ipLocation;
        }
        String language = Localizer.getLanguageCode();
        // ipwho.is answers in the app's language; request errors propagate, and
        // buildLocationContext, which calls this under runWithTimeout, turns them into null.
        JSONObject j = new JSONObject(GeminiClient.requestOrThrow("https://ipwho.is/?lang=" + language));
        // A missing "success" counts as true, but a result without a city is rejected and not
        // cached, so the next call asks again.
        if (j.optBoolean("success", true) && j.optString("city").length() != 0) {
            Place p = new Place();
            p.name = joinDistinct(j.optString("city"), j.optString("region"), j.optString("country"));
            p.latitude = j.optDouble("latitude");
            p.longitude = j.optDouble("longitude");
            ipLocation = p;
            ipLocationTime = System.currentTimeMillis();
            return p;
        }
        return null;
    }

    /** Answers again with the latest news headlines. */
    public final String searchNews(String query, String question, String context, String fallback, Reply r) {
        log("Cerco notizie: " + query);
        // Headlines get at most 7 seconds; a timeout or error gives "", which makes the prompt
        // tell the model to answer from memory with a warning.
        String headlines = runWithTimeout(() -> NewsFeed.fetchHeadlines(query, Localizer.getLanguageCode()), 7_000L, "");
        try {
            // The request repeats the user's instructions with the language rule, then sends the
            // history plus a new user turn with the context, the question and either the headlines
            // or the no-results note.
            JSONObject req = new JSONObject()
                    .put("systemInstruction", new JSONObject()
                            .put("parts", new JSONArray()
                                    .put(new JSONObject()
                                            .put(
                                                    "text",
                                                    host.getInstructions()
                                                            + "\n\nLINGUA: rispondi in "
                                                            + Localizer.getLanguageName()
                                                            + "."))))
                    .put("contents", gemini.historyAsJson()
                            .put(new JSONObject()
                                    .put("role", "user")
                                    .put("parts", new JSONArray()
                                            .put(new JSONObject()
                                                    .put(
                                                            "text",
                                                            "Dati attuali:\n"
                                                                    + context
                                                                    + "\n\nDomanda: "
                                                                    + question
                                                                    + "\n\n"
                                                                    + (headlines.length() > 0
                                                                            ? "Titoli più recenti da Google News (data e ora locali tra parentesi quadre):\n"
                                                                                    + headlines
                                                                                    + "\n\nRispondi alla domanda basandoti su questi titoli, in modo breve (2-3 frasi), citando se utile la fonte. Se i titoli non bastano per rispondere con certezza, dillo. Se la domanda riguarda una partita (risultato, punteggio, prossima partita) e i titoli lo dicono con certezza, compila anche 'risultato' (squadre come le chiamano i tifosi, gol, competizione, data breve es. '7 nov', stato 'finale', 'in corso' o 'programmata' senza gol; in 'marcatori' chi ha segnato con squadra 'casa' o 'ospite', cognome, minuto e tipo 'rigore'/'autogol', solo se i titoli lo dicono); altrimenti lascialo vuoto."
                                                                            : "La ricerca di notizie non ha dato risultati: rispondi con quello che sai, avvisando che potrebbe non essere aggiornato."))))))
                    .put("generationConfig", new JSONObject()
                            .put("responseMimeType", "application/json")
                            .put("responseSchema", new JSONObject()
                                    .put("type", "OBJECT")
                                    .put("properties", new JSONObject()
                                            .put("risposta", new JSONObject().put("type", "STRING"))
                                            .put("risultato", new JSONObject()
                                                    .put("type", "OBJECT")
                                                    .put("properties", new JSONObject()
                                                            .put("casa", new JSONObject().put("type", "STRING"))
                                                            .put("ospite", new JSONObject().put("type", "STRING"))
                                                            .put("gol_casa", new JSONObject().put("type", "INTEGER"))
                                                            .put("gol_ospite", new JSONObject().put("type", "INTEGER"))
                                                            .put("competizione", new JSONObject().put("type", "STRING"))
                                                            .put("data", new JSONObject().put("type", "STRING"))
                                                            .put("stato", new JSONObject().put("type", "STRING"))
                                                            .put("marcatori", new JSONObject()
                                                                    .put("type", "ARRAY")
                                                                    .put("items", new JSONObject()
                                                                            .put("type", "OBJECT")
                                                                            .put("properties", new JSONObject()
                                                                                    .put(
                                                                                            "squadra",
                                                                                            new JSONObject().put("type", "STRING"))
                                                                                    .put(
                                                                                            "nome",
                                                                                            new JSONObject().put("type", "STRING"))
                                                                                    .put(
                                                                                            "minuto",
                                                                                            new JSONObject().put("type", "STRING"))
                                                                                    .put(
                                                                                            "tipo",
                                                                                            new JSONObject()
                                                                                                    .put(
                                                                                                            "type",
                                                                                                            "STRING"))))))))
                                    .put("required", new JSONArray().put("risposta"))));
            // The reply is parsed by GeminiClient.parseJsonOrWrap with "risposta" as the key.
            JSONObject parsed = GeminiClient.parseJsonOrWrap(gemini.generate(req), "risposta");
            String ans = parsed.optString("risposta", "").trim();
            // "risultato" becomes placeCard only when both teams are named; otherwise it is null
            // even if other fields were filled.
            r.placeCard = validMatchResult(parsed.optJSONObject("risultato"));
            if (r.placeCard != null) {
                log("Scheda del risultato: " + GeminiClient.truncate(r.placeCard.toString(), 100));
            }
            // The logged count is the number of headline lines.
            log(headlines.length() > 0 ? "Risposta basata su " + headlines.split("\n").length + " notizie" : "Nessuna notizia trovata");
            // An empty answer keeps the caller's fallback, which is the model's first answer.
            return ans.length() <= 0 ? fallback : ans;
        } catch (Exception e) {
            log("ERRORE seconda risposta: " + e.getMessage());
            // Any failure gives the "noNews" text rather than the fallback.
            return Localizer.getText("noNews");
        }
    }

    /** The photo of the news found, with its source and title. */
    public final void fetchNewsPhoto(String description, Reply r, CancelCheck aborted) {
        long t0 = System.currentTimeMillis();
        try {
            JSONObject[] keep = new JSONObject[1];
            // The same download as fetchImage but for "notizia_foto", which sends photoSource as
            // the site.
            byte[] jpg = fetchImageBytes("notizia_foto", newsParams(description, r.photoSource), aborted, keep);
            JSONObject resp = keep[0];
            r.image = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
            if (r.image == null) {
                throw new Exception("immagine non leggibile");
            }
            String source = resp.optString("fonte");
            String title = resp.optString("titolo");
            // Example: fonte "S" and titolo "T" give "📰 S · T"; with no source the caption reads
            // "📰 ?".
            r.caption = "📰 " + (source.length() > 0 ? source : "?") + (title.length() > 0 ? " · " + title : "");
            log(
                    "Foto della notizia \""
                            + GeminiClient.truncate(description, 40)
                            + "\": "
                            + (jpg.length / 1024)
                            + " KB in "
                            + (System.currentTimeMillis() - t0)
                            + " ms ("
                            + source
                            + chunkInfo
                            + ")");
        } catch (Exception e) {
            r.image = null;
            log(
                    "Foto della notizia \""
                            + GeminiClient.truncate(description, 40)
                            + "\" non mostrata: "
                            + GeminiClient.truncate(String.valueOf(e.getMessage()), 80));
            // After a failure the caption becomes "-", while fetchImage leaves the caption as it
            // was.
            r.caption = "-";
        }
    }

    /** Answers again with the forecast of another place. */
    public final String fetchOtherPlaceWeather(String place, String question, String context, String fallback) {
        log("Meteo per un altro luogo: " + place);
        // Geocoding and forecast together get six seconds; past that, or on any error, the result
        // is "".
        String weather = runWithTimeout(
                () -> {
                    Place p = geocode(place);
                    // Example: "Town, Province" with no match is retried as "Town".
                    if (p == null && place.contains(",")) {
                        // Try again with the part before the comma.
                        p = geocode(place.substring(0, place.indexOf(',')).trim());
                    }
                    if (p == null) {
                        return "";
                    }
                    // Locale.ROOT keeps a dot as the decimal separator in the URL whatever the
                    // device language; the query asks for the same fields as fetchForecast, four
                    // days in the place's time zone.
                    String weatherURL = String.format(
                                    Locale.ROOT,
                                    "https://api.open-meteo.com/v1/forecast?latitude=%.3f&longitude=%.3f",
                                    p.latitude,
                                    p.longitude)
                            + "&current=temperature_2m,apparent_temperature,relative_humidity_2m,precipitation,"
                            + "weather_code,wind_speed_10m"
                            + "&hourly=temperature_2m,precipitation_probability,weather_code"
                            + "&daily=weather_code,temperature_2m_max,temperature_2m_min,"
                            + "precipitation_probability_max,sunrise,sunset"
                            + "&timezone=auto&forecast_days=4";
                    JSONObject data = new JSONObject(GeminiClient.requestOrThrow(weatherURL));
                    // The raw forecast, with the short place name as "luogo", goes to
                    // placeForecast for ask to attach to the Reply; lastForecast and the forecast
                    // cache are not touched.
                    placeForecast = data.put("luogo", p.name.split(",")[0].trim());
                    // The model receives the full place name and the summary made by
                    // WeatherFormatter.summarize.
                    return "Luogo: " + p.name + "\n" + WeatherFormatter.summarize(data);
                },
                6_000L,
                "");

        try {
            // Same request layout as searchNews with only "risposta" in the schema; an empty
            // weather text turns the prompt into a request to say the place was not found.
            JSONObject req = new JSONObject()
                    .put("systemInstruction", new JSONObject()
                            .put("parts", new JSONArray()
                                    .put(new JSONObject()
                                            .put(
                                                    "text",
                                                    host.getInstructions()
                                                            + "\n\nLINGUA: rispondi in "
                                                            + Localizer.getLanguageName()
                                                            + "."))))
                    .put("contents", gemini.historyAsJson()
                            .put(new JSONObject()
                                    .put("role", "user")
                                    .put("parts", new JSONArray()
                                            .put(new JSONObject()
                                                    .put(
                                                            "text",
                                                            "Dati attuali:\n"
                                                                    + context
                                                                    + "\n\nDomanda: "
                                                                    + question
                                                                    + "\n\n"
                                                                    + (weather.length() > 0
                                                                            ? "Meteo aggiornato del luogo richiesto (fonte: Open-Meteo):\n"
                                                                                    + weather
                                                                                    + "\n\nRispondi alla domanda con questi dati, in modo breve (2-3 frasi)."
                                                                            : "Il luogo '"
                                                                                    + place
                                                                                    + "' non è stato trovato: dillo brevemente e chiedi di ripetere il nome."))))))
                    .put("generationConfig", new JSONObject()
                            .put("responseMimeType", "application/json")
                            .put("responseSchema", new JSONObject()
                                    .put("type", "OBJECT")
                                    .put("properties", new JSONObject()
                                            .put("risposta", new JSONObject().put("type", "STRING")))
                                    .put("required", new JSONArray().put("risposta"))));
            String ans = GeminiClient.parseJsonOrWrap(gemini.generate(req), "risposta")
                    .optString("risposta", "")
                    .trim();
            // An empty answer keeps the model's first answer.
            return ans.length() <= 0 ? fallback : ans;
        } catch (Exception e) {
            log("ERRORE meteo del luogo: " + e.getMessage());
            // Errors also keep the first answer, so the user still gets a reply.
            return fallback;
        }
    }

    /**
     * Downloads a picture from the gateway; in pieces when the gateway supports
     * them and the voice of the answer may arrive at the same time.
     */
    public final byte[] fetchImageBytes(String ask, JSONObject p, CancelCheck aborted, JSONObject[] resp) throws Exception {
        // Cleared first, so a whole download does not log the piece count of a previous one.
        chunkInfo = "";
        // Pieces are used only when the caller passed a cancel check and prepareChunked found the
        // gateway able to send them.
        if (aborted != null && chunkedAudio) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int aborts = 0;
            int piece = 0;
            JSONObject r;
            byte[] bytes;
            // Each round requests the next piece. The loop stops on an empty piece, when the
            // collected bytes reach "tot", or after piece 64 (65 requests). Example: tot 40000
            // arrives as 16384, 16384 and 7232 bytes, after which out.size() is 40000 and the loop
            // ends with piece = 3.
            do {
                if (aborted.isCancelled()) {
                    aborts++;
                }
                // Each request copies p and adds the piece index and a piece size of 16384 bytes,
                // with 30 seconds allowed per piece.
                r = GatewayClient.sendChecked(ask, new JSONObject(p.toString()).put("pezzo", piece).put("dim", 16_384), 30_000L);
                // The first response is kept for the caption fields; later pieces do not replace
                // it.
                if (resp[0] == null) {
                    resp[0] = r;
                }
                bytes = Base64.decode(r.optString("foto"), Base64.DEFAULT);
                piece++;
                // No "tot" means the gateway ignored the piece request and sent the whole picture
                // in this answer.
                if (!r.has("tot")) {
                    return bytes; // the gateway sent it whole
                }
                out.write(bytes, 0, bytes.length);
            } while (bytes.length != 0 && out.size() < r.optInt("tot") && piece <= 64);
            // Example: ", 3 pezzi, 0 con la voce che arrivava" when no piece was requested while
            // the voice arrived.
            chunkInfo = ", " + piece + " pezzi, " + aborts + " con la voce che arrivava";
            return out.toByteArray();
        }
        // One request, with its response stored in resp[0] in the same expression before the
        // picture is decoded.
        return Base64.decode((resp[0] = GatewayClient.sendChecked(ask, p, 30_000L)).optString("foto"), Base64.DEFAULT);
    }

    /** Position (the user's city, or the network estimate) and its weather, for the context. */
    public final String buildLocationContext() {
        // A city set by the user takes precedence over the network estimate.
        String city = host.getCity();
        Place p;
        String form;
        if (city.length() > 0) {
            // lookupLocation caches the city, so only the first question after a change waits for
            // geocoding, four seconds at most.
            p = runWithTimeout(() -> lookupLocation(city), 4_000L, null);
            if (p != null) {
                form = "Posizione: " + p.name + " (città impostata dall'utente)";
            } else {
                log("Città \"" + city + "\" non trovata");
                form = "";
            }
        } else {
            // The IP position is also limited to four seconds and is cached for 15 minutes by
            // locateByIp.
            p = runWithTimeout(this::locateByIp, 4_000L, null);
            if (p != null) {
                form = "Posizione approssimativa: " + p.name + " (stimata dalla rete)";
            } else {
                form = "";
            }
        }
        // No position means no weather either, and an empty context.
        if (p == null) {
            return "";
        }
        // Example: "Roma, Lazio, Italia" gives placeName "Roma".
        placeName = p.name.split(",")[0].trim();
        // A final copy for the lambda, since p is assigned in two branches.
        Place found = p;
        // fetchForecast keeps its own 15-minute cache; four seconds at most, "" on failure.
        String weather = runWithTimeout(() -> fetchForecast(found.latitude, found.longitude), 4_000L, "");
        // The " (fonte: Open-Meteo)" mark is what cachedLocationText checks to know the weather is
        // included.
        return form + (weather.length() > 0 ? "\n" + weather + " (fonte: Open-Meteo)" : "");
    }

    public void refreshContext() {
        // Same five-minute rule as ask for the home list, then a location read unless the last
        // good one is under ten minutes old.
        if (GatewayClient.isAvailable() && System.currentTimeMillis() - lastHomeRefresh > 5 * 60_000L) {
            refreshHomeStatus();
        }
        startLocationFetch();
    }

    /** Reads position and weather in the background, at most every 10 minutes. */
    public final Future<String> startLocationFetch() {
        // The lock makes checking and submitting one step, so two callers never start two reads.
        synchronized (this) {
            Future<String> running = locationFuture;
            // A read in progress is returned as is, so the caller can wait on it.
            if (running == null || running.isDone()) {
                // Returns null when the last good read is under 10 minutes old; ask then uses
                // locationText without waiting.
                if (System.currentTimeMillis() - locationTime < 10 * 60_000L) {
                    return null;
                }
                return locationFuture = executor.submit(() -> {
                    long t0 = System.currentTimeMillis();
                    // Only a non-empty context updates the text and its time, so after a failed
                    // read the next call tries again at once.
                    String ctx = buildLocationContext();
                    if (ctx.length() > 0) {
                        locationText = ctx;
                        locationTime = System.currentTimeMillis();
                    }
                    log("Posizione e meteo letti in " + (System.currentTimeMillis() - t0) + " ms");
                    // The result is returned even when empty, so a caller waiting on the Future
                    // gets "".
                    return ctx;
                });
            }
            return locationFuture;
        }
    }

    /** Asks the gateway whether it can send the picture in pieces. */
    public void prepareChunked(String query, boolean news, String site) {
        try {
            // The gateway is asked with the same request plus "prepara", within six seconds; its
            // "pezzi" flag becomes the static chunkedAudio used by every later download, and on
            // failure the previous value stays.
            chunkedAudio = GatewayClient.sendChecked(
                            news ? "notizia_foto" : "immagine",
                            (news ? newsParams(query, site) : imageParams(query)).put("prepara", true),
                            6_000L)
                    .optBoolean("pezzi");
        } catch (Exception ignored) {
        }
    }

    /**
     * Chats of a contact: from the watch when it reads WhatsApp or Telegram
     * itself, otherwise from the gateway, falling back to the watch when the
     * gateway does not answer.
     */
    public final JSONObject fetchChats(String contact, String appName) throws Exception {
        // A "prima:" prefix is removed in any case; null becomes "".
        String app = appName != null ? appName.replaceFirst("(?i)^prima:", "") : "";
        // The watch reads WhatsApp itself only when it is both connected and ready.
        boolean watchWhatsApp = WaWatch.isConnected() && WaWatch.isReady();
        // Telegram is wanted when named as the app or when the contact ends with "su telegram",
        // "on telegram", "· telegram" and similar.
        boolean wantTelegram = "telegram".equalsIgnoreCase(app)
                || contact.toLowerCase().matches(".*(·|\\b(su|on|en|in|por|per|via|da))\\s*telegram\\s*$");
        // With WhatsApp on the watch, the watch serves unless Telegram is wanted but not linked;
        // Telegram chats are added whenever it is linked.
        if (watchWhatsApp && (!wantTelegram || TgWatch.isLinked())) {
            return chatsFromWatch(contact, appName, true, TgWatch.isLinked());
        }
        // Telegram alone from the watch when WhatsApp cannot be read there.
        if (wantTelegram && TgWatch.isReady()) {
            return chatsFromWatch(contact, appName, false, true);
        }
        try {
            // Otherwise the gateway reads the chats, within 12 seconds.
            return GatewayClient.sendChecked("wa_leggi", new JSONObject().put("chi", contact).put("app", appName), 12_000L);
        } catch (Exception e) {
            // With neither app on the watch the gateway error reaches the caller; otherwise the
            // watch serves whatever app it is connected to.
            if (!WaWatch.isConnected() && !TgWatch.isLinked()) {
                throw e;
            }
            log("Gateway non risponde (" + GeminiClient.truncate(String.valueOf(e.getMessage()), 50)
                    + "): messaggi dall'orologio");
            return chatsFromWatch(contact, appName, WaWatch.isConnected(), TgWatch.isLinked());
        }
    }

    /** Reads the chats again for the refresh button. */
    public Reply refreshMessages(String contact, String what) {
        Reply r = new Reply();
        // Refreshed chats are shown but not spoken.
        r.speakAnswer = false;
        r.question = Localizer.pickByLanguage(
                "Messaggi aggiornati",
                "Messages updated",
                "Mensajes actualizados",
                "Messages mis à jour",
                "Mensagens atualizadas",
                "Mensagens atualizadas",
                "Съобщенията са обновени",
                "Mesajlar güncellendi",
                "Nachrichten aktualisiert");
        try {
            // what selects the app just as in readWhatsApp, and the user's own messages are left
            // out.
            r.appName = what;
            r.answer = readWhatsApp(r, contact, false);
        } catch (Exception e) {
            // readWhatsApp catches its own errors, so this covers only failures outside it.
            r.answer = Localizer.getText("cantReadWa", e.getMessage());
        }
        return r;
    }

    /** Voice notes received, from the watch when it reads WhatsApp itself, otherwise from the gateway. */
    public final JSONArray fetchVoiceNotes(String who) throws Exception {
        // The watch's own WhatsApp is used first when connected and ready.
        if (WaWatch.isConnected() && WaWatch.isReady()) {
            return readVoiceFromWatch(who);
        }
        try {
            // Otherwise the gateway lists the voice notes, within 12 seconds.
            JSONObject r = GatewayClient.sendChecked("vocali_lista", new JSONObject().put("chi", who), 12_000L);
            JSONArray got = r.optJSONArray("vocali");
            // An empty gateway list falls back to the watch whenever WhatsApp is connected there,
            // even when not ready.
            if ((got == null || got.length() == 0) && WaWatch.isConnected()) {
                return readVoiceFromWatch(who);
            }
            if (got == null || got.length() == 0) {
                // With no notes and no watch, a gateway "esito" becomes the exception message,
                // which the catch below rethrows because the watch is not connected.
                if (r.optString("esito").length() > 0) {
                    throw new Exception(r.optString("esito"));
                }
                return new JSONArray();
            }
            for (int i = 0; i < got.length(); i++) {
                // Each gateway note is tagged with "src": "gw"; notes read on the watch carry no
                // such tag here.
                got.getJSONObject(i).put("src", "gw");
            }
            log("Vocali ricevuti dal Gateway: " + got.length());
            return got;
        } catch (Exception e) {
            // Errors reach the caller only when WhatsApp is not connected on the watch; otherwise
            // the watch list is returned.
            if (!WaWatch.isConnected()) {
                throw e;
            }
            log(
                    "Gateway non risponde ("
                            + GeminiClient.truncate(String.valueOf(e.getMessage()), 50)
                            + "): vocali da WhatsApp sull'orologio");
            return readVoiceFromWatch(who);
        }
    }

    /** Reads the home devices from the gateway in the background. */
    public final void refreshHomeStatus() {
        synchronized (this) {
            Future<?> running = this.updateFuture;
            // At most one read runs; a call made while one is running does nothing.
            if (running == null || running.isDone()) {
                this.updateFuture = executor.submit(() -> {
                    long t0 = System.currentTimeMillis();
                    try {
                        // "list" is sent with the version added by Updater.decorateRequest and eight
                        // seconds allowed; a null response is treated below as no answer.
                        JSONObject r = GatewayClient.send("list", Updater.decorateRequest(new JSONObject()), 8_000L);
                        // The fields are written under the lock on this, so they change together.
                        synchronized (WatchAssistant.this) {
                            // No answer: the status is set but lastHomeRefresh is left as it was,
                            // so an earlier device list stays usable.
                            if (r == null) {
                                homeStatus = Localizer.getText("gwSilent");
                                homeStatusTime = System.currentTimeMillis();
                            } else if (!r.optBoolean("ok")) {
                                // An error from the gateway also sets lastHomeRefresh to 0, so
                                // waitForHome and ask will read again.
                                homeStatus = r.optString("errore", "errore del ponte");
                                homeStatusTime = System.currentTimeMillis();
                                lastHomeRefresh = 0L;
                            } else {
                                // A good read stores devices and mode, with "completa" when no
                                // mode is sent, and clears the status.
                                homeDevices = r.optString("casa", "");
                                homeMode = r.optString("modo", "completa");
                                homeStatus = "";
                                lastHomeRefresh = System.currentTimeMillis();
                            }
                        }
                        // The time is logged with one decimal: 2345 ms gives 2345 / 100 = 23 in
                        // integer division, then 23 / 10.0 = 2.3 s.
                        log(
                                "Casa: "
                                        + (homeStatus.length() > 0
                                                ? homeStatus
                                                : "assistente".equals(homeMode)
                                                        ? "Gateway Assistant pronto (modalità Assistente Google)"
                                                        : "nessuna".equals(homeMode)
                                                                ? "Gateway Assistant collegato (domotica non configurata)"
                                                                : r.optInt("tot") + " dispositivi letti in "
                                                                        + (System.currentTimeMillis() - t0) / 100L / 10.0 + " s"));
                    } catch (Exception e) {
                        // An exception becomes the status text, while lastHomeRefresh keeps its
                        // value.
                        synchronized (WatchAssistant.this) {
                            homeStatus = String.valueOf(e.getMessage());
                            homeStatusTime = System.currentTimeMillis();
                        }
                    }
                    return null;
                });
            }
        }
    }

    /** A message for a favourite contact: the preset text, or the one dictated in the audio. */
    public Reply transcribeMessage(byte[] wav, String preset, JSONObject target) throws Exception {
        // The recipient's name, or its number when there is none; it appears in the prompt, the
        // title and the action.
        String app = target.optString("nome", target.optString("numero"));
        // The preset text is used as it is: nothing to transcribe.
        String text = preset != null ? preset.trim() : "";
        // The audio goes to the model only without a preset; the request carries no history, so
        // earlier questions cannot enter the message.
        if (preset == null) {
            JSONObject req = new JSONObject()
                    .put("systemInstruction", new JSONObject()
                            .put("parts", new JSONArray()
                                    .put(new JSONObject()
                                            .put(
                                                    "text",
                                                    "Trascrivi messaggi dettati. Scrivi in "
                                                            + Localizer.getLanguageName()
                                                            + " se l'utente parla "
                                                            + Localizer.getLanguageName()
                                                            + "."))))
                    .put("contents", new JSONArray()
                            .put(new JSONObject()
                                    .put("role", "user")
                                    .put("parts", new JSONArray()
                                            .put(encodeAudio(wav))
                                            .put(new JSONObject()
                                                    .put(
                                                            "text",
                                                            "Questo audio è un messaggio WhatsApp che l'utente detta per "
                                                                    + app
                                                                    + ". Scrivilo in 'messaggio' esattamente come detto, ben scritto (maiuscole, punteggiatura), senza aggiungere né togliere nulla e senza rispondere. "
                                                                    + "Se nell'audio non c'è una persona che parla chiaramente, lascia 'messaggio' vuoto.")))))
                    .put("generationConfig", new JSONObject()
                            .put("responseMimeType", "application/json")
                            .put("responseSchema", new JSONObject()
                                    .put("type", "OBJECT")
                                    .put("properties", new JSONObject()
                                            .put("messaggio", new JSONObject().put("type", "STRING")))
                                    .put("required", new JSONArray().put("messaggio"))));
            JSONObject msgObj = GeminiClient.parseJsonOrWrap(gemini.generate(req), "messaggio");
            // The schema asks for an empty "messaggio" when no one speaks clearly, which leads to
            // the retry branch below.
            text = msgObj.optString("messaggio", "").trim();
        }

        // Only the length of the message is logged, not its text.
        log("WhatsApp a un preferito ("
                + app
                + "): "
                + (text.length() > 0 ? text.length() + " caratteri" : "nessun messaggio"));
        Reply out = new Reply();
        // A preset text counts as written rather than spoken.
        out.fromText = preset != null;
        out.speakAnswer = false;
        out.question = Localizer.getText("waFor", app);
        // Nothing to send: one "rispondi" button with "riprova" set is offered for the same
        // recipient, keeping "cita" when the target had one; a preset made only of spaces also
        // ends here.
        if (text.length() == 0) {
            out.answer = Localizer.pickByLanguage(
                            "Non ho sentito il messaggio per ",
                            "I didn't hear the message for ",
                            "No he oído el mensaje para ",
                            "Je n'ai pas entendu le message pour ",
                            "Não ouvi a mensagem para ",
                            "Não ouvi a mensagem para ",
                            "Не чух съобщението за ",
                            "Mesajın alıcısını duyamadım: ",
                            "Ich habe die Nachricht nicht gehört für ")
                    + app.replace(" · Telegram", "") + ".";
            JSONObject d = new JSONObject()
                    .put("azione", "rispondi")
                    .put("riprova", true)
                    .put("nome", app)
                    .put("numero", target.optString("numero", ""));
            if (target.optString("cita").length() > 0) {
                d.put("cita", target.optString("cita"));
            }
            out.actions = new JSONArray().put(d);
            out.kind = "messaggi";
            return out;
        }
        // Otherwise the text waits for confirmation: waConfirm shows recipient and text, and a
        // single entry with an empty "tipo" under kind "whatsapp" carries the recipient, while
        // whatsappText carries the message.
        out.answer = Localizer.getText("waConfirm", app, text);
        JSONObject entry = new JSONObject()
                .put("nome", app)
                .put("numero", target.optString("numero", ""))
                .put("tipo", "");
        if (target.optString("cita").length() > 0) {
            entry.put("cita", target.optString("cita"));
        }
        out.actions = new JSONArray().put(entry);
        out.kind = "whatsapp";
        out.whatsappText = text;
        return out;
    }

    /** Contacts found in the watch address book. */
    public final JSONObject contactsFromWatch(String who) throws JSONException {
        // ContactBook.findSuggestions looks up the name in the watch address book.
        JSONArray found = ContactBook.findSuggestions(appContext, who);
        log("Rubrica dell'orologio: " + found.length() + " contatti per " + who);
        // "esito" is empty when contacts were found, so callers show the choices; otherwise it
        // holds the notInContacts text.
        return new JSONObject().put("ok", true).put("contatti", found)
                .put("esito", found.length() == 0 ? Localizer.getText("notInContacts", who) : "");
    }

    /** Contacts to write to: from the watch, from Telegram or from the gateway. */
    public final JSONObject findContacts(String contact) throws Exception {
        // Telegram is detected only when a preposition and a space precede the word, as in "mamma
        // su telegram"; the "·" form accepted by fetchChats is not recognized here.
        boolean telegram = contact.toLowerCase().matches(".*\\b(su|on|en|in|por|per|via|da)\\s+telegram\\s*$");
        // The watch address book is considered only for non-Telegram names, when it holds contacts
        // and WhatsApp is connected on the watch.
        boolean watchBook = !telegram && ContactBook.contactCount(appContext) > 0 && WaWatch.isConnected();
        // It is used first only when WhatsApp on the watch is also ready.
        if (watchBook && WaWatch.isReady()) {
            return contactsFromWatch(contact);
        }
        // Telegram chats come from the watch when it is ready there.
        if (telegram && TgWatch.isReady()) {
            return TgWatch.findChatContacts(contact);
        }
        try {
            // Otherwise the gateway searches the contacts, within 12 seconds.
            return GatewayClient.sendChecked("wa_cerca", new JSONObject().put("chi", contact), 12_000L);
        } catch (Exception e) {
            // On a gateway failure a linked Telegram is used even when not ready.
            if (telegram && TgWatch.isLinked()) {
                log("Gateway non risponde (" + GeminiClient.truncate(String.valueOf(e.getMessage()), 50)
                        + "): chat da Telegram sull'orologio");
                return TgWatch.findChatContacts(contact);
            }
            // Without a usable watch address book the gateway error reaches the caller; with one,
            // the watch contacts are returned even if WhatsApp there is not ready.
            if (!watchBook) {
                throw e;
            }
            log("Gateway non risponde (" + GeminiClient.truncate(String.valueOf(e.getMessage()), 50)
                    + "): contatti dalla rubrica dell'orologio");
            return contactsFromWatch(contact);
        }
    }

    /** Weather at the coordinates, kept for 15 minutes. */
    public final String fetchForecast(double latitude, double longitude) throws Exception {
        Locale locale = Locale.ROOT;
        // Example: 41.9028, 12.4964 gives the key "41.90,12.50", so any position rounding to the
        // same key reuses the cached text for 15 minutes.
        String key = String.format(locale, "%.2f,%.2f", latitude, longitude);
        if (key.equals(forecastKey) && System.currentTimeMillis() - forecastTime < 15 * 60_000L) {
            return forecastText;
        }
        // Locale.ROOT keeps a dot as the decimal separator, both in the key and in the URL.
        String weatherURL = String.format(locale, "https://api.open-meteo.com/v1/forecast?latitude=%.3f&longitude=%.3f",
                latitude, longitude)
                + "&current=temperature_2m,apparent_temperature,relative_humidity_2m,precipitation,"
                + "weather_code,wind_speed_10m"
                + "&hourly=temperature_2m,precipitation_probability,weather_code"
                + "&daily=weather_code,temperature_2m_max,temperature_2m_min,"
                + "precipitation_probability_max,sunrise,sunset"
                + "&timezone=auto&forecast_days=4";
        // lastForecast is replaced by every download, while the text cache changes only when the
        // summary is not empty.
        String text = WeatherFormatter.summarize(lastForecast = new JSONObject(GeminiClient.requestOrThrow(weatherURL)));
        if (text.length() > 0) {
            forecastKey = key;
            forecastText = text;
            forecastTime = System.currentTimeMillis();
        }
        return text;
    }

    /** Runs the task in the background; the fallback if it fails or takes too long. */
    public final <T> T runWithTimeout(Callable<T> task, long timeoutMs, T fallback) {
        // Each call runs the task on a pool thread, so this thread only waits.
        Future<T> future = executor.submit(task);
        try {
            // A timeout, an interruption or an exception thrown by the task all give fallback.
            return future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // cancel(true) interrupts the task's thread; work that does not react to interruption
            // keeps running in the background.
            future.cancel(true);
            return fallback;
        }
    }

    /**
     * Carries out the actions for the phone and the home that Gemini returned,
     * keeping only those the question really asks for, and returns the answer
     * to show.
     */
    public final String handleActions(JSONArray actions, String question, String answer, boolean homeEnabled, Reply reply)
            throws JSONException {
        // Reset so that commandDone in ask reflects only this answer.
        toolUsed = false;
        List<JSONObject> list = toList(actions);
        List<JSONObject> homeCommands = new ArrayList<>();
        for (JSONObject a : list) {
            // Only "casa" actions are collected here; every other type is handled further down.
            if (!"casa".equals(a.optString("tipo"))) {
                continue;
            }
            String command = a.optString("comando");
            boolean known = false;
            // The command must be one of HOME_COMMANDS.
            for (String c : HOME_COMMANDS) {
                if (c.equals(command)) {
                    known = true;
                }
            }
            // At most 15 home commands; each is rebuilt with only numero, dispositivo, comando,
            // valore (JSON null when absent) and testo, so other fields from the model never reach
            // the gateway.
            if (known && homeCommands.size() < 15) {
                homeCommands.add(new JSONObject().put("numero", a.optInt("numero", 0))
                        .put("dispositivo", a.optString("dispositivo", "")).put("comando", command)
                        .put("valore", a.has("valore") ? a.opt("valore") : JSONObject.NULL)
                        .put("testo", a.optString("testo", "")));
            }
        }
        String result = answer;
        // Home commands are dropped unless the question has a home word or names a commanded
        // device, except an unlock while one waits for its spoken confirmation; if the answer only
        // announced asking Google, it is replaced with a request to repeat.
        if (!homeCommands.isEmpty() && !mentionsHome(question, homeCommands)) {
            log("Casa: comandi ignorati, la domanda non riguarda la casa");
            if (System.currentTimeMillis() - unlockTime < 45_000L) {
                for (int i = homeCommands.size() - 1; i >= 0; i--) {
                    if (!"sblocca".equals(homeCommands.get(i).optString("comando"))) {
                        homeCommands.remove(i);
                    }
                }
            } else {
                homeCommands.clear();
            }
            if (matchesPattern("^\\s*(chiedo a google|i'?ll ask google|asking google|le pido a google|pido a google)", answer)) {
                result = Localizer.getText("sorryRepeat");
            }
        }
        // When the last answer asked something, the question is read together with the previous one.
        String lastModel = gemini.lastText("model");
        String lastUser = gemini.lastText("user");
        // The previous answer asked something when it ends with "?" or contains "dimmi", "tell me"
        // or "dime"; the previous question is then appended for the keyword checks below. Example:
        // after "A che ora?", the reply "alle 7" is checked as "alle 7 svegliami domani" and
        // passes the alarm check.
        boolean followUp = lastModel.length() > 0 && matchesPattern("\\?\\s*$|dimmi|tell me|dime", lastModel);
        String fullQuestion = question + (followUp ? " " + lastUser : "");

        // Phone call
        JSONObject call = null;
        // The last "chiama" action with a name wins.
        for (JSONObject a : list) {
            if ("chiama".equals(a.optString("tipo")) && a.optString("testo").trim().length() > 0) {
                call = a;
            }
        }
        // Words for calling in Italian, English and Spanish, searched in the question joined with
        // any follow-up.
        boolean wantsCall = matchesPattern(
                "chiam|telefon|squill|contatt|\\bcall|\\bring\\b|\\bphone\\b|\\bdial\\b|llam|marca a\\b|contact",
                fullQuestion);
        // A call the question did not ask for is skipped, and an answer that announced calling is
        // replaced with a request to repeat the question.
        if (call != null && !wantsCall) {
            log("Chiamata ignorata: la domanda non chiede di chiamare");
            if (matchesPattern("^\\s*(chiamo|ho trovato|calling|i found|llamando|llamo|he encontrado)", result)) {
                result = Localizer.getText("sorryRepeatQ");
            }
        }
        if (call != null && wantsCall) {
            log("Chiamata: " + call.optString("testo"));
            try {
                // Set before the request, so it stays true even when the request fails.
                toolUsed = true;
                JSONObject request = new JSONObject().put("chi", call.optString("testo").trim());
                JSONObject r = GatewayClient.sendChecked("chiama", request, 12_000L);
                String outcome = r.optString("esito", "");
                // The gateway's outcome replaces the model's "Chiamo …" text; an empty outcome
                // keeps it.
                if (outcome.length() > 0) {
                    result = withPeriod(outcome);
                }
                // GatewayClient.extractContacts is called with the response and 8; any choices
                // become the reply's list, and the later steps that check reply.actions then add
                // no list of their own.
                JSONArray choices = GatewayClient.extractContacts(r, 8);
                if (choices.length() > 0) {
                    reply.actions = choices;
                    reply.kind = "chiama";
                }
                log("Chiamata, esito: " + outcome);
            } catch (Exception e) {
                log("Chiamata: ERRORE " + e.getMessage());
                // Any failure becomes the "cantCall" text with the exception message.
                result = Localizer.getText("cantCall", e.getMessage());
            }
        }

        // Tasks and notes in Google apps go to the phone assistant.
        if (findByType(list, "sveglia_telefono") == null
                && matchesPattern("\\btasks?\\b|attivit[aà]|\\btareas?\\b|\\bto-?do\\b|su google|in google|con google|en google|on google|sul telefono|nel telefono|on (?:my|the) phone|en el tel[eé]fono",
                question)) {
            // When the question mentions tasks, Google or the phone and no phone alarm was
            // prepared, calendar events and phone notes are all replaced by one "nota_telefono":
            // the model's note text when it gave one, otherwise the question. Example: "ricordami
            // domani alle 9 su Google" goes to the phone assistant, not to the calendar.
            List<JSONObject> kept = new ArrayList<>();
            JSONObject phoneNote = null;
            for (JSONObject a : list) {
                String type = a.optString("tipo");
                if ("nota_telefono".equals(type) && a.optString("testo").trim().length() > 0) {
                    phoneNote = a;
                }
                if (!"calendario_aggiungi".equals(type) && !"nota_telefono".equals(type)) {
                    kept.add(a);
                }
            }
            // The added note is always the last element of the new list.
            kept.add(new JSONObject().put("tipo", "nota_telefono")
                    .put("testo", phoneNote != null ? phoneNote.optString("testo") : question));
            list = kept;
        }

        // Listening to voice notes
        JSONObject listen = findByType(list, "ascolta_vocale");
        // Skipped when a call already put choices in the reply, so only one list is ever shown.
        if (listen != null && reply.actions == null) {
            // An empty name asks for voice notes from anyone.
            String who = listen.optString("testo", "").trim();
            try {
                JSONArray notes = fetchVoiceNotes(who);
                // No notes: the text names the contact when one was asked for.
                if (notes.length() == 0) {
                    if (who.length() > 0) {
                        result = Localizer.pickByLanguage(
                                "Nessun vocale recente di " + who + ".",
                                "No recent voice message from " + who + ".",
                                "Ningún audio reciente de " + who + ".",
                                "Aucun message vocal récent de " + who + ".",
                                "Nenhuma mensagem de voz recente de " + who + ".",
                                "Nenhum áudio recente de " + who + ".",
                                "Няма скорошно гласово съобщение от " + who + ".",
                                who + " kişisinden yeni sesli mesaj yok.",
                                "Keine neue Sprachnachricht von " + who + ".");
                    } else {
                        result = Localizer.pickByLanguage(
                                "Nessun vocale ricevuto di recente.",
                                "No voice messages received recently.",
                                "Ningún audio recibido recientemente.",
                                "Aucun message vocal reçu récemment.",
                                "Nenhuma mensagem de voz recebida recentemente.",
                                "Nenhum áudio recebido recentemente.",
                                "Няма скоро получени гласови съобщения.",
                                "Son zamanlarda sesli mesaj gelmedi.",
                                "Keine Sprachnachrichten in letzter Zeit empfangen.");
                    }
                } else {
                    JSONArray shown = new JSONArray();
                    // Without a name, only notes flagged "nuovo" are offered; when none is new,
                    // the first five in the order received.
                    if (who.length() <= 0) {
                        // The new ones, or else the latest five.
                        for (int i = 0; i < notes.length(); i++) {
                            if (notes.getJSONObject(i).optBoolean("nuovo")) {
                                shown.put(notes.getJSONObject(i));
                            }
                        }
                        if (shown.length() == 0) {
                            for (int i = 0; i < Math.min(5, notes.length()); i++) {
                                shown.put(notes.getJSONObject(i));
                            }
                        }
                    } else {
                        // With a name, only the first note returned is offered.
                        shown.put(notes.getJSONObject(0));
                    }
                    reply.actions = shown;
                    reply.kind = "ascolta_vocale";
                    // The list replaces the spoken answer.
                    reply.speakAnswer = false;
                    // Several notes ask the user to choose; a single one names its sender. The
                    // list is never empty here, because the notes array was not.
                    if (shown.length() != 1) {
                        result = Localizer.pickByLanguage(
                                "Scegli il vocale da ascoltare.",
                                "Choose the voice message to play.",
                                "Elige el audio que quieres escuchar.",
                                "Choisissez le message vocal à écouter.",
                                "Escolha a mensagem de voz a ouvir.",
                                "Escolha o áudio para ouvir.",
                                "Изберете гласовото съобщение за слушане.",
                                "Dinlenecek sesli mesajı seçin.",
                                "Wähle die Sprachnachricht zum Abspielen.");
                    } else {
                        String name = shown.getJSONObject(0).optString("nome");
                        result = Localizer.pickByLanguage(
                                "Vocale di " + name + ".",
                                "Voice message from " + name + ".",
                                "Audio de " + name + ".",
                                "Message vocal de " + name + ".",
                                "Mensagem de voz de " + name + ".",
                                "Áudio de " + name + ".",
                                "Гласово съобщение от " + name + ".",
                                name + " kişisinden sesli mesaj.",
                                "Sprachnachricht von " + name + ".");
                    }
                }
            } catch (Exception e) {
                // Any failure shows the message after a localized "can't get the voice messages"
                // text.
                result = Localizer.pickByLanguage(
                        "Non riesco a leggere i vocali: ",
                        "I can't get the voice messages: ",
                        "No puedo leer los audios: ",
                        "Impossible de récupérer les messages vocaux : ",
                        "Não consigo obter as mensagens de voz: ",
                        "Não consigo obter os áudios: ",
                        "Не мога да взема гласовите съобщения: ",
                        "Sesli mesajları alamıyorum: ",
                        "Ich bekomme die Sprachnachrichten nicht: ")
                        + e.getMessage();
            }
        }

        // A voice message asked for in words, even when the model prepared something else.
        JSONObject voiceMessage = findByType(list, "whatsapp_audio");
        // The default app for reading messages, narrowed later by the words of the question.
        String app = "whatsapp";
        // Only when the model prepared neither a voice message nor listening are the question's
        // words checked for one.
        if (voiceMessage == null && findByType(list, "ascolta_vocale") == null) {
            // Example: "manda un vocale a mamma su whatsapp" captures "mamma su whatsapp", and the
            // suffix is removed below to leave "mamma"; in "manda un vocale su telegram a mamma"
            // the optional group takes " su telegram" and the capture is "mamma".
            Matcher m = Pattern.compile("(?iu)\\b(?:invia|inviare|manda|mandare|mandagli|registra|fai|send|record)\\b.*?\\b(?:vocale|audio|voice(?:\\s+(?:message|note))?)\\b(?:\\s+(?:su|on|via)?\\s*(?:whatsapp|telegram))?\\s+(?:a|ad|al|alla|allo|ai|per|to)\\s+(.+)")
                    .matcher(question);
            if (m.find()) {
                String to = m.group(1).replaceAll("(?iu)\\s+(su|in|on|via)\\s+(whatsapp|telegram)\\s*$", "")
                        .replaceAll("[.?!]+$", "").trim();
                // When the question names Telegram but the captured name does not, " su Telegram"
                // is added so findContacts looks in Telegram.
                if (matchesPattern("telegram", question) && !matchesPattern("telegram", to)) {
                    to = to + " su Telegram";
                }
                // Text-message actions are removed and a "whatsapp_audio" action added, so the
                // text message path below does not also fire.
                if (to.length() > 0) {
                    List<JSONObject> kept = new ArrayList<>();
                    for (JSONObject a : list) {
                        if (!"whatsapp".equals(a.optString("tipo"))) {
                            kept.add(a);
                        }
                    }
                    kept.add(new JSONObject().put("tipo", "whatsapp_audio").put("testo", to));
                    log("Vocale chiesto ma il modello aveva preparato un'altra azione: apro la schermata del vocale per "
                            + to);
                    list = kept;
                }
            }
        }
        // Looked up again, since the list may have changed above.
        voiceMessage = findByType(list, "whatsapp_audio");
        // Blocked when an earlier step already set a list of choices.
        if (voiceMessage != null && reply.actions == null) {
            String to = voiceMessage.optString("testo", "").trim();
            if (to.length() > 0) {
                log("Vocale " + (matchesPattern("telegram", to) ? "Telegram" : "WhatsApp") + " per " + to);
                try {
                    // findContacts picks the watch, Telegram or the gateway as its source.
                    JSONObject found = findContacts(to);
                    JSONArray choices = GatewayClient.extractContacts(found, 8);
                    // No choices: the source's "esito", or the notInContacts text, is shown as a
                    // sentence.
                    if (choices.length() <= 0) {
                        result = withPeriod(found.optString("esito", Localizer.getText("notInContacts", to)));
                    } else {
                        reply.actions = choices;
                        reply.kind = "whatsapp_audio";
                        reply.speakAnswer = false;
                        // Several contacts ask the user to choose; a single one is named.
                        if (choices.length() != 1) {
                            result = Localizer.pickByLanguage(
                                    "Scegli a chi mandare il vocale.",
                                    "Choose who gets the voice message.",
                                    "Elige a quién enviar el audio.",
                                    "Choisissez le destinataire du message vocal.",
                                    "Escolha quem recebe a mensagem de voz.",
                                    "Escolha quem recebe o áudio.",
                                    "Изберете кой да получи гласовото съобщение.",
                                    "Sesli mesajın kime gideceğini seçin.",
                                    "Wähle, wer die Sprachnachricht bekommt.");
                        } else {
                            String name = choices.getJSONObject(0).optString("nome");
                            result = Localizer.pickByLanguage(
                                    "Vocale per " + name + ".",
                                    "Voice message for " + name + ".",
                                    "Audio para " + name + ".",
                                    "Message vocal pour " + name + ".",
                                    "Mensagem de voz para " + name + ".",
                                    "Áudio para " + name + ".",
                                    "Гласово съобщение за " + name + ".",
                                    name + " için sesli mesaj.",
                                    "Sprachnachricht für " + name + ".");
                        }
                    }
                } catch (Exception e) {
                    // Any failure gives the "cantPrepareWa" text with the exception message.
                    result = Localizer.getText("cantPrepareWa", e.getMessage());
                }
            }
        }

        // Writing and reading messages
        JSONObject message = findByType(list, "whatsapp");
        // The recipient comes from "testo", or from "dispositivo" when "testo" is empty.
        String recipient = message == null ? ""
                : (message.optString("testo", "").length() > 0 ? message.optString("testo")
                        : message.optString("dispositivo", "")).trim();
        // The text to send is "messaggio"; when it is empty, the current answer is used, since the
        // instructions in ask tell the model to write only the message in 'risposta'.
        String text = message == null ? ""
                : (message.optString("messaggio", "").length() > 0 ? message.optString("messaggio") : result).trim();
        // A read action can come from the model or, below, from the wording of the question.
        JSONObject read = findByType(list, "leggi_whatsapp");
        // Reading is added only when no other message action was prepared. Example: "leggi i
        // messaggi di mamma" captures "mamma"; "ci sono messaggi?" captures nothing and reads
        // every chat.
        if (read == null && message == null && findByType(list, "whatsapp_audio") == null
                && findByType(list, "ascolta_vocale") == null) {
            Matcher m = Pattern.compile("(?i)(?:ultim[aeio]|leggi|leggimi|mostra|mostrami|fammi vedere|apri|ci sono)\\b.*?\\b(?:chat|messagg\\w*|whatsapp|telegram)\\b(?:\\s+(?:whatsapp|telegram))?(?:\\s+(?:con|di|da|del|della|dello)\\s+(.+))?")
                    .matcher(question);
            if (m.find()) {
                String who = m.group(1) == null ? ""
                        : m.group(1).replaceAll("(?i)\\s+(su|in|on)\\s+(whatsapp|telegram)\\s*$", "")
                                .replaceAll("[.?!]+$", "").trim();
                // " su Telegram" is added only when a name was captured; without a name the app is
                // chosen below from the question.
                if (matchesPattern("telegram", question) && who.length() > 0) {
                    who = who + " su Telegram";
                }
                read = new JSONObject().put("tipo", "leggi_whatsapp").put("testo", who);
                // list is always a mutable ArrayList here, either from toList or rebuilt above.
                list.add(read);
                log("Messaggi: letti anche se il modello non l'ha chiesto (" + (who.length() <= 0 ? "tutti" : who) + ")");
            }
        }
        // Words about messages gate both sending and reading.
        boolean aboutMessages = matchesPattern(
                "whats|telegram|chat|messagg|scriv|scritt|vocal|rispond|manda|invia|message|\\btext|write|reply|send|\\bread\\b|mensaj|escrib|respond|env[ií]a|\\blee\\b",
                fullQuestion);
        // Each skipped action is only logged.
        if ((message != null || read != null) && !aboutMessages) {
            log("WhatsApp ignorato: la domanda non parla di messaggi");
        }
        // Sending needs a recipient, a text, a question about messages and no earlier list of
        // choices.
        if (message != null && recipient.length() > 0 && text.length() > 0 && aboutMessages && reply.actions == null) {
            log("WhatsApp per " + recipient + ": " + text);
            try {
                JSONObject found = findContacts(recipient);
                JSONArray choices = GatewayClient.extractContacts(found, 8);
                if (choices.length() > 0) {
                    reply.actions = choices;
                    reply.kind = "whatsapp";
                    reply.whatsappText = text;
                    reply.speakAnswer = false;
                    // With one contact the confirmation names it; with several it repeats the
                    // recipient as spoken.
                    result = Localizer.getText("waConfirm",
                            choices.length() == 1 ? choices.getJSONObject(0).optString("nome") : recipient, text);
                } else {
                    // No contact found: the source's "esito", or the notInContacts text, as a
                    // sentence.
                    result = withPeriod(found.optString("esito", Localizer.getText("notInContacts", recipient)));
                }
            } catch (Exception e) {
                result = Localizer.getText("cantPrepareWa", e.getMessage());
            }
        } else if (read != null && aboutMessages) {
            // Telegram only when it is named without WhatsApp; "" (both apps) when neither or both
            // are named; "whatsapp" stays when only WhatsApp is named. Example: "leggi i messaggi"
            // reads both, "leggi WhatsApp" only WhatsApp.
            if (matchesPattern("telegram", fullQuestion) && !matchesPattern("whats", fullQuestion)) {
                app = "telegram";
            } else if (!matchesPattern("whats", fullQuestion) || matchesPattern("telegram", fullQuestion)) {
                app = "";
            }
            reply.appName = app;
            // The user's own messages are included only when the question asks what the user wrote
            // or sent.
            result = readWhatsApp(reply, read.optString("testo", "").trim(),
                    matchesPattern("ho scritto|ho mandato|ho risposto|i miei messaggi|did i (write|send|say)|my messages|he escrito|mis mensajes",
                            fullQuestion));
        }

        // Alarms of the phone
        JSONObject alarm = findByType(list, "sveglia_telefono");
        // Without an alarm action, a follow-up may still set one.
        if (alarm == null && followUp) {
            // The user answered only with the time asked for an alarm.
            if (matchesPattern("svegli|alarm|despertador", lastUser) && DateParser.parseTimeOfDay(question).length() > 0) {
                // Example: the previous question asked for an alarm and this one holds a time that
                // DateParser.parseTimeOfDay finds, so an "imposta" alarm is made with that time even
                // though the model returned no action.
                alarm = new JSONObject().put("tipo", "sveglia_telefono").put("testo", "imposta")
                        .put("ora", DateParser.parseTimeOfDay(question));
            }
        }
        if (alarm != null) {
            // The model's time is normalized; when that fails, a time is looked for in the
            // question, and the action is updated only with a non-empty time.
            String time = DateParser.normalizeTime(alarm.optString("ora"));
            if (time.length() == 0) {
                time = DateParser.parseTimeOfDay(question);
            }
            if (time.length() > 0) {
                alarm.put("ora", time);
            }
        }
        // Alarm words in the question or its follow-up, including snooze and postpone words.
        boolean aboutAlarm = matchesPattern("svegli|alarm|despertador|snooze|posticip|pospon", fullQuestion);
        if (alarm != null && !aboutAlarm) {
            log("Sveglia del telefono ignorata: la domanda non parla di sveglie");
            // When the alarm is skipped and the answer spoke of alarms, a request to repeat
            // replaces it.
            if (matchesPattern("svegli|alarm", result)) {
                result = Localizer.getText("sorryRepeat");
            }
        }
        if (alarm != null && aboutAlarm && reply.actions == null) {
            // A missing "testo" defaults to "disattiva"; the value is lowercased before checking.
            String what = alarm.optString("testo", "disattiva").trim().toLowerCase(Locale.ROOT);
            // "disattiva_tutte" becomes "disattiva" with "tutte" set to true.
            boolean all = "disattiva_tutte".equals(what);
            if (all) {
                what = "disattiva";
            }
            // Any value other than the four known ones becomes "disattiva".
            if (!what.matches("disattiva|posticipa|imposta|prossima")) {
                what = "disattiva";
            }
            log("Sveglia del telefono: " + what + (all ? " (tutte)" : "") + " " + alarm.optString("ora"));
            try {
                toolUsed = true;
                // The gateway's outcome replaces the answer; the alarm label comes from
                // "messaggio".
                result = withPeriod(GatewayClient.sendChecked("sveglia",
                        new JSONObject().put("azione", what).put("ora", alarm.optString("ora", ""))
                                .put("testo", alarm.optString("messaggio", "")).put("tutte", all), 10_000L)
                        .optString("esito", ""));
                // PhoneAlarm.scheduleSoon is scheduled twice, after 8 and after 70 seconds.
                PhoneAlarm.scheduleSoon(appContext, 8_000L);
                PhoneAlarm.scheduleSoon(appContext, 70_000L);
            } catch (Exception e) {
                result = Localizer.getText("cantAlarm", errorText(e));
            }
        }

        // Calendar and notes
        JSONObject addEvent = findByType(list, "calendario_aggiungi");
        // Adding and reading events are exclusive below: adding wins when both are present.
        JSONObject readEvents = findByType(list, "calendario_leggi");
        JSONObject note = null;
        // The last note with a text wins.
        for (JSONObject a : list) {
            if ("nota_telefono".equals(a.optString("tipo")) && a.optString("testo").trim().length() > 0) {
                note = a;
            }
        }
        // Calendar words in several languages, checked against the question and any follow-up.
        boolean aboutCalendar = matchesPattern(
                "calendar|agenda|appuntament|impegn|event|riunion|promemoria|ricord|avvis|segna|fissa|remind|appointment|meeting|schedule|plans?\\b|busy|cita|reuni|recu[eé]rd|evento|ocupad|planes|apunta|dentist|medic|m[eé]dic|visita|compleanno|birthday|cumplea",
                fullQuestion);
        boolean noteAllowed;
        // A note is allowed only with note, list or reminder words; even then the same text as
        // lastNote within 120 seconds of noteTime is refused.
        if (matchesPattern(
                "not[ae]|notes?\\b|list|keep|spesa|shopping|grocer|compra|apunt|anot|annot|appunt|segna|scriv|aggiung|ricord|memo|\\badd\\b|write|remind|a[nñ]ad|recu[eé]rd|task|attivit|tarea|google|telefono|phone|tel[eé]fono",
                fullQuestion)) {
            // The same note is not sent again within two minutes.
            noteAllowed = !(note != null && note.optString("testo").trim().equals(lastNote)
                    && System.currentTimeMillis() - noteTime < 120_000L);
        } else {
            noteAllowed = false;
        }
        // The date in the user's words wins over the model's; on a follow-up the previous question
        // is tried as well.
        String date = DateParser.parseDate(question);
        if (date.length() == 0 && followUp) {
            date = DateParser.parseDate(lastUser);
        }
        // Adding needs calendar words and no earlier list of choices.
        if (addEvent != null && aboutCalendar && reply.actions == null) {
            // Without a date in the words, the model's "data" is read as text first and only then
            // normalized as a date.
            if (date.length() <= 0) {
                if (DateParser.parseDate(addEvent.optString("data")).length() > 0) {
                    date = DateParser.parseDate(addEvent.optString("data"));
                } else {
                    date = DateParser.normalizeIsoDate(addEvent.optString("data"));
                }
            }
            // The time is looked for in order: the model's "ora", a time inside its "data", the
            // question, then the previous question on a follow-up.
            String time = DateParser.normalizeTime(addEvent.optString("ora"));
            if (time.length() == 0) {
                time = DateParser.normalizeTime(addEvent.optString("data"));
            }
            if (time.length() == 0) {
                time = DateParser.parseTimeOfDay(question);
            }
            if (time.length() == 0 && followUp) {
                time = DateParser.parseTimeOfDay(lastUser);
            }
            // The title comes from "testo" or "messaggio"; durata is "valore" rounded to minutes,
            // default 60, so 90.4 gives 90; avviso is kept when present and not negative, so 0
            // stays 0, otherwise 30.
            JSONObject event = new JSONObject()
                    .put("titolo",
                            (addEvent.optString("testo").length() > 0 ? addEvent.optString("testo")
                                    : addEvent.optString("messaggio")).trim())
                    .put("data", date)
                    .put("ora", time)
                    .put("durata",
                            addEvent.optDouble("valore", 0.0) > 0.0 ? (int) Math.round(addEvent.optDouble("valore")) : 60)
                    .put("avviso",
                            addEvent.has("avviso") && addEvent.optInt("avviso", -1) >= 0 ? addEvent.optInt("avviso") : 30)
                    .put("luogo", addEvent.optString("luogo", "").trim());
            log("Calendario, nuovo evento: " + GeminiClient.truncate(event.toString(), 160));
            try {
                toolUsed = true;
                // Singular fixes on the outcome: "1 ore" becomes "un'ora", "1 giorni" becomes "1
                // giorno", with the same for English and Spanish.
                result = withPeriod(GatewayClient.sendChecked("calendario", event, 10_000L).optString("esito", "")
                        .replaceAll("\\b1 ore\\b", "un'ora").replaceAll("\\b1 giorni\\b", "1 giorno")
                        .replaceAll("\\b1 hours\\b", "1 hour").replaceAll("\\b1 days\\b", "1 day")
                        .replaceAll("\\b1 horas\\b", "1 hora").replaceAll("\\b1 días\\b", "1 día"));
            } catch (Exception e) {
                // errorText turns an unknown-request error into the update hint before it is
                // shown.
                result = Localizer.getText("cantCalendar", errorText(e));
            }
        } else if (readEvents != null && aboutCalendar && reply.actions == null) {
            // The date from the words, else the model's normalized date; "giorni" defaults to 1
            // when missing or not positive.
            JSONObject request = new JSONObject().put("azione", "elenco")
                    .put("data", date.length() <= 0 ? DateParser.normalizeIsoDate(readEvents.optString("data")) : date)
                    .put("giorni", readEvents.optInt("giorni", 0) > 0 ? readEvents.optInt("giorni") : 1);
            log("Calendario, leggo: " + request.optString("data") + " per " + request.optInt("giorni") + " giorni");
            try {
                JSONObject r = GatewayClient.sendChecked("calendario", request, 10_000L);
                JSONArray events = r.optJSONArray("eventi");
                // No "eventi" array: the outcome, or "noEvents" when there is none.
                if (events == null) {
                    result = withPeriod(r.optString("esito", Localizer.getText("noEvents")));
                } else if (events.length() == 0) {
                    result = Localizer.getText("noEvents");
                } else {
                    StringBuilder agenda = new StringBuilder();
                    // At most 12 events, each with its time, an all-day mark, its title and its
                    // place, joined with "; "; the text is limited with GeminiClient.truncate to
                    // 700 and closed with a full stop.
                    for (int i = 0; i < events.length() && i < 12; i++) {
                        JSONObject ev = events.getJSONObject(i);
                        agenda.append(i > 0 ? "; " : "");
                        agenda.append(ev.optString("quando"));
                        agenda.append(ev.optBoolean("intero") ? " (" + Localizer.getText("allDay") + ")" : "");
                        agenda.append(", ");
                        agenda.append(ev.optString("titolo"));
                        agenda.append(ev.optString("luogo").length() > 0
                                ? Localizer.getText("atPlace", ev.optString("luogo")) : "");
                    }
                    result = Localizer.getText("eventsIntro") + GeminiClient.truncate(agenda.toString(), 700) + ".";
                }
            } catch (Exception e) {
                result = Localizer.getText("cantCalendar", errorText(e));
            }
        }
        // A refused note is only logged.
        if (note != null && !noteAllowed) {
            log("Nota ignorata: la domanda non parla di note, liste o promemoria");
        }
        // Sent only when no earlier step set a list of choices.
        if (note != null && noteAllowed && reply.actions == null) {
            String phrase = note.optString("testo").trim();
            // lastNote and noteTime are set before sending, so even a failed note blocks the same
            // text for two minutes.
            lastNote = phrase;
            noteTime = System.currentTimeMillis();
            log("Nota per l'assistente del telefono: " + phrase);
            try {
                toolUsed = true;
                // The phrase goes to the phone assistant through the gateway, within 10 seconds.
                JSONObject r = GatewayClient.sendChecked("assistente", new JSONObject().put("frase", phrase), 10_000L);
                if (r.optInt("assistId", 0) > 0) {
                    reply.assistId = r.optInt("assistId");
                }
                String outcome = r.optString("esito", "");
                // An outcome that does not say it was sent, in any of the listed languages, is
                // shown as is; a "sent" outcome or none becomes the "noteSent" text quoting the
                // phrase.
                if (outcome.length() != 0 && !matchesPattern("inviat|sent|enviad|envoy|изпрат|gönderil", outcome)) {
                    result = withPeriod(outcome);
                } else {
                    result = Localizer.getText("noteSent", phrase);
                }
            } catch (Exception e) {
                result = Localizer.getText("cantNote", errorText(e));
            }
        }

        // Find the phone
        JSONObject findPhone = findByType(list, "trova_telefono");
        // Blocked when an earlier step set a list of choices.
        if (findPhone != null && reply.actions == null) {
            // Stop ringing when the model says "ferma" or the question has a stop or "found" word.
            boolean stop = "ferma".equalsIgnoreCase(findPhone.optString("testo").trim())
                    || matchesPattern("ferma|basta|smetti|trovato|stop|found|para|encontr|arrête|trouvé", question);
            try {
                toolUsed = true;
                JSONObject r = GatewayClient.sendChecked("trova_telefono",
                        new JSONObject().put("azione", stop ? "ferma" : "suona").put("orologio", "Live"), 10_000L);
                String outcome = withPeriod(r.optString("esito", ""));
                if (!stop) {
                    // Only while ringing is TrovaActivity opened, with "suona" from the gateway
                    // defaulting to true; FLAG_ACTIVITY_NEW_TASK is required to start an activity
                    // from the application context.
                    appContext.startActivity(new Intent(appContext, TrovaActivity.class)
                            .putExtra("suona", r.optBoolean("suona", true)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                result = outcome;
            } catch (Exception e) {
                // Failures show the "error" text built from errorText.
                result = Localizer.getText("error", errorText(e));
            }
        }

        // Do not disturb
        JSONObject dnd = findByType(list, "non_disturbare");
        // Do-not-disturb words in the question or its follow-up.
        boolean aboutDnd = matchesPattern("disturb|molest|silenzi|silent|silenc|\\bdnd\\b|muto|mute", fullQuestion);
        if (dnd != null && !aboutDnd) {
            log("Non disturbare ignorato: la domanda non ne parla");
        }
        if (dnd != null && aboutDnd && reply.actions == null) {
            // A missing "testo" defaults to "attiva".
            String what = dnd.optString("testo", "attiva").trim().toLowerCase(Locale.ROOT);
            // An unknown value is replaced by "disattiva" when the question has an off word,
            // otherwise by "attiva".
            if (!what.matches("attiva|disattiva|stato")) {
                if (matchesPattern("togli|spegn|disattiv|off|quita|desactiv|apaga", question)) {
                    what = "disattiva";
                } else {
                    what = "attiva";
                }
            }
            String until;
            // An end time is used only when turning it on: the model's "ora", normalized, or one
            // from the question.
            if ("attiva".equals(what)) {
                until = DateParser.normalizeTime(dnd.optString("ora"));
                // Example: "fino alle 23" becomes "alle 23" before DateParser.parseTimeOfDay reads
                // it.
                if (until.length() == 0 && matchesPattern("\\b(?:fino|until|hasta)\\b", question)) {
                    until = DateParser.parseTimeOfDay(
                            question.replaceAll("(?i)\\b(?:fino a(?:lle)?|until|hasta las?)\\b", "alle"));
                }
            } else {
                until = "";
            }
            // Minutes only when turning it on with a positive "valore", rounded; 0 sends no
            // duration.
            int minutes = "attiva".equals(what) && dnd.optDouble("valore", 0.0) > 0.0
                    ? (int) Math.round(dnd.optDouble("valore")) : 0;
            try {
                toolUsed = true;
                // The gateway's outcome replaces the answer.
                result = withPeriod(GatewayClient.sendChecked("non_disturbare",
                        new JSONObject().put("azione", what).put("ora", until).put("minuti", minutes), 10_000L)
                        .optString("esito", ""));
            } catch (Exception e) {
                result = Localizer.getText("cantDnd", errorText(e));
            }
        }

        // Reports to the developer: without a description, the next question is the description.
        JSONObject report = findByType(list, "segnala_problema");
        // describing is true when this question is the description asked for in the previous turn.
        boolean describing;
        // Within 60 seconds of the request, a question longer than three characters that does not
        // start with a refusal word counts as the description, even when the model returned no
        // report action.
        if (report == null) {
            describing = System.currentTimeMillis() - reportTime < 60_000L && question.trim().length() > 3
                    && !matchesPattern("^\\W*(no|niente|lascia|annulla|cancel|nothing|nada|rien|nada|не|hayır|vazgeç)\\b",
                            question.trim().toLowerCase(Locale.ROOT));
        } else {
            describing = false;
        }
        // Any other question closes the waiting window.
        if (report == null && reportTime > 0L && !describing) {
            reportTime = 0L;
        }
        String reportWords = "segnal|report|bug|sviluppat|problem|malfunzion|informa";
        // Both the model's text and the question must be empty reports; then the user is asked
        // what the problem is and the 60-second window opens. Example: "manda una segnalazione"
        // asks, and "il tasto non va" said next is sent.
        if (report != null && matchesPattern(reportWords, fullQuestion)
                && isEmptyReport(report.optString("testo", "")) && isEmptyReport(question)) {
            reportTime = System.currentTimeMillis();
            log("Segnalazione senza descrizione: chiedo qual è il problema");
            result = Localizer.pickByLanguage(
                    "Qual è il problema? Descrivimelo e lo mando con il diario.",
                    "What's the problem? Describe it and I'll send it with the log.",
                    "¿Cuál es el problema? Descríbemelo y lo envío con el registro.",
                    "Quel est le problème ? Décrivez-le et je l'envoie avec le journal.",
                    "Qual é o problema? Descreva-mo e envio-o com o registo.",
                    "Qual é o problema? Descreva e eu envio com o registro.",
                    "Какъв е проблемът? Опишете го и ще го изпратя с дневника.",
                    "Sorun ne? Anlatın, günlükle birlikte göndereyim.",
                    "Was ist das Problem? Beschreib es und ich sende es mit dem Protokoll.");
        } else if (describing || (report != null && matchesPattern(reportWords, fullQuestion))) {
            // The description is the question when it answers the request, otherwise the model's
            // text, falling back to the question when that is empty.
            String description = describing ? question.trim() : report.optString("testo", "").trim();
            if (description.length() == 0) {
                description = question.trim();
            }
            reportTime = 0L;
            log("Segnalazione: " + GeminiClient.truncate(description, 80));
            try {
                toolUsed = true;
                // GatewayClient.runDiagnostics is called with true before the report is sent.
                GatewayClient.runDiagnostics(true);
                result = withPeriod(GatewayClient.sendChecked("segnala",
                        new JSONObject().put("testo", description).put("da", "[dall'orologio Huawei] "), 10_000L)
                        .optString("esito", ""));
            } catch (Exception e) {
                // Failures show the error text, with an unknown-request error becoming the update
                // hint.
                result = errorText(e);
                if (matchesPattern("sconosciuta|unknown|desconocida", result)) {
                    result = Localizer.getText("updateGateway");
                }
            }
        }

        // Unlocking always asks a spoken confirmation first.
        JSONObject unlock = null;
        // Only the first unlock command is considered.
        for (JSONObject c : homeCommands) {
            if ("sblocca".equals(c.optString("comando")) && unlock == null) {
                unlock = c;
            }
        }
        if (unlock != null) {
            String device = unlock.optString("dispositivo").trim().toLowerCase(Locale.ROOT);
            int number = unlock.optInt("numero");
            // Confirmed when an unlock was asked less than 45 seconds ago for the same device
            // number, or the same lowercased name. Example: "apri la serratura" stores the pending
            // device, and "sì" within 45 seconds, repeated by the model as the same unlock, runs
            // it.
            boolean confirmed = System.currentTimeMillis() - unlockTime < 45_000L
                    && (number > 0 && number == pendingDeviceNumber
                            || device.length() > 0 && device.equals(pendingDeviceName));
            if (confirmed) {
                unlockTime = 0L;
                log("Casa: apertura confermata per " + (device.length() <= 0 ? "#" + number : device));
            } else {
                // Not confirmed: the device is remembered, the 45 seconds start and the answer
                // asks for confirmation.
                unlockTime = System.currentTimeMillis();
                pendingDeviceNumber = number;
                pendingDeviceName = device;
                result = Localizer.getText("confirmOpen",
                        unlock.optString("dispositivo").length() > 0 ? unlock.optString("dispositivo")
                                : Localizer.getText("theDoor"));
            }
            // Walks backwards so removals do not shift unvisited indexes; when confirmed only the
            // confirmed unlock stays, otherwise every unlock is removed, and the other home
            // commands still run.
            for (int i = homeCommands.size() - 1; i >= 0; i--) {
                if ("sblocca".equals(homeCommands.get(i).optString("comando"))
                        && (!confirmed || homeCommands.get(i) != unlock)) {
                    homeCommands.remove(i);
                }
            }
        }

        // Home commands
        if (!homeCommands.isEmpty() && homeEnabled) {
            // Home commands run only when ask found home data for this question.
            JSONArray cmds = new JSONArray();
            for (JSONObject c : homeCommands) {
                cmds.put(c);
            }
            log("Casa: " + GeminiClient.truncate(cmds.toString(), 150));
            try {
                toolUsed = true;
                // "assistente" mode gets 15 seconds and the others 8.
                JSONObject r = GatewayClient.send("cmd", new JSONObject().put("cmds", cmds),
                        "assistente".equals(homeMode) ? 15_000L : 8_000L);
                // After commands in "completa" mode the stored states are no longer current, so
                // lastHomeRefresh is set to 0 to force a new read before the next question.
                if ("completa".equals(homeMode)) {
                    lastHomeRefresh = 0L;
                }
                // No answer and errors from the gateway are thrown so the catch below shows
                // "noHomeAck".
                if (r == null) {
                    throw new Exception(Localizer.getText("gwSilent"));
                }
                if (!r.optBoolean("ok")) {
                    throw new Exception(r.optString("errore", "errore del ponte"));
                }
                if (r.optInt("assistId", 0) > 0) {
                    reply.assistId = r.optInt("assistId");
                }
                // "esiti" holds one outcome line per command, "risposte" any replies spoken back.
                List<String> outcomes = toStringList(r.optJSONArray("esiti"));
                List<String> answers = toStringList(r.optJSONArray("risposte"));
                log("Casa, esito: " + GeminiClient.truncate(outcomes.toString(), 150));
                // In Assistant mode, spoken replies replace the answer entirely. An outcome such
                // as "Luce: errore (timeout)" yields "timeout", and only when every outcome is an
                // error does the "failed" text list them.
                if ("assistente".equals(homeMode)) {
                    List<String> errors = new ArrayList<>();
                    for (String o : outcomes) {
                        if (matchesPattern(": (errore|error) \\(", o)) {
                            errors.add(o.replaceAll("^.*?: (errore|error) \\(", "").replaceAll("\\)$", ""));
                        }
                    }
                    if (!answers.isEmpty()) {
                        return TextUtils.join(" ", answers);
                    }
                    if (!outcomes.isEmpty() && errors.size() == outcomes.size()) {
                        return Localizer.getText("failed", TextUtils.join("; ", errors));
                    }
                    return result;
                }
                // In the other modes an outcome is an error when it has a failure word in Italian,
                // English or Spanish.
                List<String> errors = new ArrayList<>();
                for (String o : outcomes) {
                    if (matchesPattern("errore|non trovato|non si può|non è|non ha|non supportato|manca|disattivata|serve un|nessuna|error|not found|cannot|can't|is not|isn't|has no|not supported|missing|disabled|needs a|no encontrad|no se puede|no es|no tiene|no compatible|falta|desactivad|hace falta|ninguna",
                            o)) {
                        errors.add(o);
                    }
                }
                // All failed: the "failed" text with the errors; none failed: the answer as is;
                // some failed: the answer plus the "however" text listing them.
                if (!outcomes.isEmpty() && errors.size() == outcomes.size()) {
                    return Localizer.getText("failed", TextUtils.join("; ", errors));
                }
                if (errors.isEmpty()) {
                    return result;
                }
                return result + Localizer.getText("however", TextUtils.join("; ", errors));
            } catch (Exception e) {
                log("Casa: ERRORE " + e.getMessage());
                // Any failure replaces the answer with "noHomeAck"; toolUsed stays true.
                result = Localizer.getText("noHomeAck");
            }
        }
        return result;
    }

    /**
     * Answers a question, spoken (wav) or written (typed), with the data of the
     * watch, the position, the weather and the home, then carries out the
     * actions. The listener gets the first sentence while the answer is generated.
     */
    public Reply ask(byte[] wav, String typed, PartialAnswerListener listener) throws JSONException {
        try {
            // A cancellation time at or after this moment discards the question below.
            long startTime = System.currentTimeMillis();
            boolean gateway = GatewayClient.isAvailable();
            // The home list is read again in the background when older than five minutes.
            if (gateway && System.currentTimeMillis() - lastHomeRefresh > 5 * 60_000L) {
                refreshHomeStatus();
            }
            long t0 = System.currentTimeMillis();
            String sensors = Sensori.buildStatusText(host);
            // Clock, watch state from Actions.describeState and sensor data form the base context.
            String context = clockContext() + "\n" + Actions.describeState(appContext, host)
                    + (sensors.length() > 0 ? "\n" + sensors : "");
            // Returns the running read, a new one, or null when the last good read is under ten
            // minutes old.
            Future<String> future = startLocationFetch();
            String location = locationText;
            // Waits at most 2.5 seconds, and only when no text is cached; on a timeout or error
            // whatever locationText holds is used.
            if (future != null && location.length() == 0) {
                try {
                    location = future.get(2_500L, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    location = locationText;
                }
            }
            if (location.length() > 0) {
                context = context + "\n" + location;
            }
            if (gateway) {
                // Home data may wait up to 1.5 seconds more.
                waitForHome(1_500L);
            }
            long elapsed = System.currentTimeMillis() - t0;
            // Only a context that took over 300 ms is logged.
            if (elapsed > 300L) {
                log("Contesto pronto in " + elapsed + " ms");
            }
            // Home data is included with a gateway, a mode other than "nessuna", and either a list
            // read once or a status to report.
            boolean home = gateway && !"nessuna".equals(homeMode) && (lastHomeRefresh > 0L || homeStatus.length() > 0);
            // Three texts: Assistant mode without an error says no device list is available, a
            // list is given when known, and otherwise the error with advice to check the gateway
            // app.
            String data = home
                    ? context + "\n\n"
                            + ("assistente".equals(homeMode) && homeStatus.length() == 0
                                    ? "Casa: collegata tramite l'Assistente Google (elenco dei dispositivi non disponibile)."
                                    : homeDevices.length() > 0
                                            ? "Dispositivi di casa (Google Home) con il loro stato attuale:\n" + homeDevices
                                            : "Dispositivi di casa: al momento non raggiungibili (" + homeStatus
                                                    + "). Se l'utente chiede di comandare la casa, spiegagli che il telefono non risponde e di controllare l'app Gateway Assistant.")
                    : context;
            // Frequent names with the city; the leading ", " is removed when there are no names,
            // so "" plus ", Roma" becomes "Roma".
            String names = (host.getVocab() + (host.getCity().length() > 0 ? ", " + host.getCity() : ""))
                    .replaceAll("^, ", "");
            String language = Localizer.getLanguageName();
            // The user's instructions come first, then the rule that a first sentence stays short
            // because it is read aloud while the rest is prepared, the language rules and the
            // watch commands; home, phone, image and formula sections are added only when home
            // data or a gateway is available.
            String instructions = new StringBuilder().append(host.getInstructions())
                    .append(" Quando la risposta ha più di una frase, la prima frase deve essere breve (al massimo 8-10 parole): viene letta ad alta voce mentre si prepara il resto.\n\nLINGUA: la lingua dell'utente è ")
                    .append(language)
                    .append(". Scrivi 'domanda' esattamente come detta nell'audio (vuota se non si capisce); scrivi 'risposta', i messaggi WhatsApp e le frasi da dire a Google in ")
                    .append(language).append(".").append(Localizer.getVoicePrompt())
                    .append("\n\nPuoi anche eseguire comandi sull'orologio aggiungendoli in 'azioni' (lascia 'azioni' vuoto se l'utente non chiede un comando):\n- torcia: accende la torcia (schermo bianco). testo='rossa' se chiede luce rossa/notturna.\n- volume: valore = nuovo volume 0-100. Per 'alza/abbassa' parti dal volume attuale nei dati e cambia di circa 20.\n- luminosita: valore = nuova luminosità 1-100 (stessa regola per alza/abbassa). luminosita_auto: riattiva la luminosità automatica.\n- densita: DPI (densità) dello schermo dell'orologio, valore = nuovi DPI (quelli di fabbrica sono nei dati dell'orologio; meno DPI = tutto più piccolo). Per 'alza/abbassa i dpi' senza numero parti dai DPI attuali nei dati e cambia di circa 40. Per 'ripristina/resetta i dpi' o 'dpi standard' metti testo='reset' e nessun valore.\n- promemoria: per un orario preciso metti ora='HH:MM' (24 ore, es. '07:00'); per 'tra X minuti' metti valore = secondi. testo = cosa ricordare, nella lingua dell'utente (es. 'Sveglia', 'Chiamare Marco'). Usalo per sveglie, timer e promemoria. Nella risposta chiamalo 'promemoria' (es. 'Promemoria impostato per le 7:00'), non 'sveglia': vibra e compare sull'orologio all'ora giusta, ma non appare nell'app Sveglia di sistema.\n- annulla_promemoria: cancella tutti i promemoria creati da questa app.\nSe chiedono quali sveglie/promemoria ci sono, usa l'elenco nei dati.\n- dimensione_testo: dimensione del testo delle risposte sull'orologio. testo='piu' (più grande), 'meno' (più piccolo), oppure 'normale', 'grande', 'molto grande' se chiede una dimensione precisa.\n- apri_app: testo = il nome dell'app dell'orologio come lo dice l'utente (es. 'meteo', 'cronometro', 'allenamento').\n- tasto_app: sceglie cosa apre il tasto dell'orologio. testo = nome dell'app ('Live' per tornare all'assistente, 'niente' per togliere); valore = 1 pressione singola (predefinito), 2 doppia pressione, 3 pressione lunga (es. 'la doppia pressione apre WhatsApp' → testo='WhatsApp', valore=2).\n- tasto_imposta: l'utente vuole impostare il tasto (arancione) dell'orologio senza dire quale app. Se nei dati il tasto risulta 'non impostato', in 'risposta' digli di premere ora il tasto una volta; se è già impostato, di' cosa aprono pressione, doppia e lunga e chiedi quale app vuole (es. 'Dimmi per esempio: la doppia pressione apre WhatsApp').\nQuando esegui un comando, in 'risposta' conferma in poche parole cosa hai fatto (es. 'Torcia accesa.', 'Ti ricordo di chiamare Marco alle 18:30.').")
                    .append(home
                            ? "assistente".equals(homeMode)
                                    ? "\n- casa: la casa dell'utente si comanda tramite l'Assistente Google. Per ogni richiesta sulla casa (comandi o domande sullo stato, es. 'accendi <dispositivo>', '<dispositivo> è acceso?', 'metti il termostato a <gradi> gradi') aggiungi un'azione casa con comando 'assistente' e testo = la frase nella lingua dell'utente da dire a Google, chiara e completa, con i nomi dei dispositivi come li dice l'utente. Per più comandi, un'azione per ciascuno. Le routine di Google Home non si possono avviare in questa modalità: se l'utente le chiede, diglielo. Aggiungi azioni casa SOLO se in questa domanda l'utente parla davvero della casa: mai per altre domande e mai ripetendo comandi di domande precedenti. In 'risposta' metti una conferma breve (es. 'Chiedo a Google di accendere <dispositivo>.'): se Google risponde qualcosa, il sistema userà la sua risposta."
                                    : "\n- casa: comanda un dispositivo di Google Home dell'elenco 'Dispositivi di casa' nei dati. numero = il numero del dispositivo nell'elenco, dispositivo = il suo nome esatto, comando = uno tra: accendi, spegni, inverti, livello (valore = intensità 0-100 per luci regolabili, volume 0-100 per altoparlanti), temperatura (valore = gradi, per i termostati), apri, chiudi, posizione (valore = percentuale di apertura 0-100, per tapparelle e tende), blocca (chiude a chiave una serratura), sblocca (apre una serratura). Per più dispositivi (es. 'spegni tutte le luci del salotto') aggiungi un'azione per ciascuno. Per 'alza/abbassa' luce, volume o temperatura parti dal valore attuale nell'elenco. Se l'utente chiede solo uno stato (es. 'la luce della cucina è accesa?', 'che temperatura c'è in camera?') rispondi usando l'elenco, senza azioni. Se il dispositivo richiesto non è nell'elenco o è ambiguo, dillo e non inventare. Un cancello o un portone comandato da un relè/interruttore nell'elenco si apre con 'accendi' o 'apri'. sblocca: usalo solo se l'utente chiede chiaramente di aprire quella porta/serratura; il sistema chiede sempre una conferma a voce. Se nella risposta precedente è stata chiesta la conferma e ora l'utente conferma ('sì', 'conferma', 'apri'), rimetti la stessa azione sblocca sullo stesso dispositivo. - casa con comando 'assistente': testo = frase da far dire all'Assistente Google su un altoparlante Google di casa. Usalo per avviare le routine di Google Home oppure, se l'utente lo chiede, per cose che non sono nell'elenco dei dispositivi (es. TV, musica sugli altoparlanti). Nella risposta conferma in poche parole (es. 'Luce del salotto accesa.', 'Avvio la routine buonanotte.')."
                            : "")
                    .append(gateway
                            ? "\n- chiama: fa partire una telefonata dal telefono dell'utente. testo = il nome del contatto come lo dice l'utente (es. 'Mario Rossi', 'mamma') oppure il numero di telefono. Usalo solo se l'utente chiede chiaramente di chiamare qualcuno. In 'risposta' scrivi solo 'Chiamo …': il sistema la sostituisce con l'esito reale.\n- whatsapp: prepara un messaggio WhatsApp. testo = il contatto (nome COMPLETO come lo dice l'utente, con il cognome e tutte le parole, mai accorciato; o gruppo), messaggio = il testo da inviare, scritto bene (maiuscole, punteggiatura), senza aggiungere nulla. L'utente lo conferma sull'orologio. Usalo per 'manda/scrivi un WhatsApp/messaggio a…', 'rispondi a… che…': l'azione whatsapp è OBBLIGATORIA, senza di essa il messaggio non parte. In 'risposta' scrivi solo il messaggio.Per Telegram ('rispondi su Telegram a…', 'scrivi su Telegram a…') usa la stessa azione whatsapp con testo = il nome seguito da ' su Telegram' (es. 'Mario su Telegram'): funziona con qualsiasi contatto, chat o gruppo Telegram, quindi non dire MAI che non puoi mandare messaggi Telegram. Aggiungi ' su Telegram' SOLO se l'utente nomina Telegram come app: se la parola Telegram fa parte del nome del contatto (es. 'Paolo Telegram') lascia il nome così com'è.\n- whatsapp_audio: messaggio VOCALE WhatsApp ('manda un vocale/audio/messaggio vocale a…', 'registra un messaggio per…'): testo = il contatto (nome COMPLETO come lo dice l'utente, con il cognome, mai accorciato: 'Paolo Ferri', non 'Paolo'); niente messaggio, l'utente lo registra sull'orologio dopo aver toccato il contatto. Per un vocale Telegram ('vocale su Telegram a…') testo = il nome seguito da ' su Telegram' (es. 'Mario su Telegram').\n- ascolta_vocale: fa ASCOLTARE i messaggi VOCALI WhatsApp ricevuti ('fammi sentire il vocale di…', 'ascolta l'ultimo vocale', 'ci sono vocali nuovi?', 'riproduci il vocale di…'): testo = il contatto se l'utente lo nomina (nome completo), altrimenti vuoto. Non dire mai che non puoi riprodurre i vocali.\n- leggi_whatsapp: legge e MOSTRA i messaggi WhatsApp e Telegram (anche le chat: 'leggi i messaggi', 'ci sono messaggi nuovi?', 'chi mi ha scritto?', 'leggi i messaggi di Mario', 'ultima chat con Mario', 'ultimi messaggi Telegram con Mario'). Per Telegram testo = il nome seguito da ' su Telegram' (es. 'Mario su Telegram'): funziona, quindi non dire MAI che non puoi accedere a Telegram o a WhatsApp. testo = il contatto o il gruppo se l'utente lo nomina (nome completo), altrimenti vuoto.\n- sveglia_telefono: comanda le sveglie dell'app Orologio del TELEFONO. testo = una tra: disattiva (ferma la sveglia che sta suonando, oppure disattiva la prossima; con ora='HH:MM' quella di quell'orario), disattiva_tutte, posticipa (la sveglia che sta suonando), imposta (crea una sveglia sul telefono: ora='HH:MM', messaggio = etichetta facoltativa; ora è OBBLIGATORIA se l'utente dice un orario), prossima (quando suona la prossima sveglia del telefono). Usala quando l'utente vuole disattivare, fermare, spegnere, togliere, posticipare o controllare 'la sveglia', o quando chiede esplicitamente una sveglia 'sul telefono'. Per 'svegliami alle 7' o 'sveglia alle 7' senza dire 'telefono' usa invece promemoria (sull'orologio). Se hai appena chiesto l'orario e l'utente risponde solo con l'ora, usa sveglia_telefono con testo='imposta' e quell'ora. In 'risposta' metti una conferma breve: il sistema la sostituisce con l'esito reale.\n- calendario_aggiungi: crea un evento nel CALENDARIO del telefono (Google Calendar), con un avviso. testo = titolo breve dell'evento nella lingua dell'utente (es. 'Dentista', 'Cena da Marco'), data = 'YYYY-MM-DD' (OBBLIGATORIA: calcolala dalla data di oggi nei dati: 'domani' = oggi + 1, 'giovedì', 'il 12'), ora = 'HH:MM' di inizio (vuota se è un evento di tutto il giorno), valore = durata in minuti (se non detta lascialo vuoto), avviso = minuti di anticipo del promemoria (es. 'avvisami un'ora prima' = 60, 'il giorno prima' = 1440; se non detto lascialo vuoto), luogo = dove, se detto. Usalo per 'segna/metti/aggiungi in calendario/agenda', 'ho un appuntamento…', 'fissa un evento…', 'ricordami giovedì alle 10 il dentista', e per ogni promemoria in un altro giorno. Se manca il giorno chiedilo.\n- calendario_leggi: legge gli eventi del calendario del telefono. data = 'YYYY-MM-DD' del primo giorno (oggi se non detto), giorni = quanti giorni (1 per 'oggi'/'domani', 7 per 'questa settimana'). Usalo per 'cosa ho oggi/domani?', 'impegni', 'appuntamenti', 'agenda'.\n- nota_telefono: passa una richiesta a Gemini sul TELEFONO, che la scrive nelle app Google: liste e note di Google Keep ('aggiungi latte e uova alla lista della spesa', 'crea una nota: comprare le lampadine') e promemoria di Google Tasks ('ricordami domani alle 9 di chiamare il commercialista' quando l'utente dice Tasks, attività, Google o 'sul telefono'). testo = la frase completa per Gemini, nella lingua dell'utente, con giorno e ora se detti.\n\n- non_disturbare: modalità Non disturbare del TELEFONO. testo = attiva | disattiva | stato; ora = 'HH:MM' di fine se l'utente la dice ('fino alle 7'); valore = minuti se dice una durata ('per un'ora' = 60). Usalo per 'attiva/metti/togli/spegni il non disturbare', 'silenzia il telefono', 'non voglio essere disturbato', 'il non disturbare è attivo?'.\n\n- trova_telefono: l'utente cerca il TELEFONO ('dov'è il mio telefono?', 'fai suonare il telefono', 'non trovo il cellulare', 'trova il telefono'): il telefono suona forte anche se è in silenzioso e l'orologio mostra la mappa. testo = suona (di serie) | ferma ('ferma/basta, l'ho trovato'). In 'risposta' una conferma breve.\n\n- segnala_problema: l'utente vuole SEGNALARE UN PROBLEMA o un malfunzionamento di quest'app a chi la sviluppa ('segnala un problema: il tasto messaggio non va', 'manda una segnalazione', 'avvisa lo sviluppatore che…'). testo = la descrizione del problema con le sue parole. Non usarlo per problemi che non riguardano l'app.\nPer calendario_aggiungi, nota_telefono, non_disturbare e segnala_problema in 'risposta' metti una conferma breve: il sistema la sostituisce con l'esito reale."
                            : "")
                    .append("\n\nRicevi insieme a ogni domanda i dati in tempo reale dell'orologio dell'utente (data, ora, posizione, batteria, battito, passi, barometro) e il meteo aggiornato per la sua posizione. Usali quando servono per rispondere, senza elencarli se non richiesti. Per domande sul meteo rispondi con i dati meteo forniti: non dire che non puoi verificarlo. Se la domanda riguarda notizie, cronaca, sport, risultati, classifiche, politica, borsa o qualunque fatto recente o che potrebbe essere cambiato dopo il tuo addestramento, NON rispondere a memoria: scrivi in 'cerca_notizie' una breve ricerca per Google News (2-6 parole in ")
                    .append(language)
                    .append(", es. 'risultato Roma Lazio', 'cronaca Milano oggi') e in 'risposta' solo 'Cerco le ultime notizie...'. Vale per qualunque squadra, persona o luogo, anche piccoli o locali: non rispondere mai che non li conosci senza prima cercare. Altrimenti lascia 'cerca_notizie' vuoto. Se l'utente chiede il meteo di un luogo DIVERSO dalla sua posizione nei dati (es. 'meteo a Napoli', 'che tempo fa a Roma domani'), scrivi in 'meteo_luogo' il nome del luogo (con la provincia o la nazione se utile a distinguerlo, es. 'San Giorgio del Sannio, Benevento') e in 'risposta' solo 'Controllo il meteo...': il sistema scarica le previsioni di quel luogo. Altrimenti lascia 'meteo_luogo' vuoto. ")
                    .append(gateway
                            ? "IMMAGINI: se la domanda riguarda una cosa concreta che si può vedere (opera d'arte, monumento, luogo, città, animale, pianta, oggetto, personaggio storico; es. 'parlami del Colosseo', 'mostrami la Gioconda', 'com'è fatto un ornitorinco'), scrivi in 'immagine' il titolo della voce di Wikipedia in "
                                    + language
                                    + " (es. 'Colosseo', 'Gioconda', 'Ornithorhynchus anatinus'): il sistema mostra la sua immagine in fondo alla risposta. Se l'utente ha chiesto di mostrarla, in 'risposta' descrivi in una o due frasi quello che si vede; non dire mai che non puoi mostrare immagini. Lascia 'immagine' vuoto per meteo, notizie, comandi, dati personali, persone viventi e domande astratte o generiche. "
                            : "")
                    .append(gateway
                            ? "FORMULE: se nella risposta c'è una formula o un calcolo da far vedere (matematica, fisica, chimica, es. teorema di Pitagora, E = mc², formula risolutiva, area del cerchio, reazioni chimiche), scrivila in LaTeX in 'formule' (al massimo 3, es. 'a^2 + b^2 = c^2', 'x = \\frac{-b \\pm \\sqrt{b^2-4ac}}{2a}', '2H_2 + O_2 \\rightarrow 2H_2O'): il sistema le mostra disegnate in fondo alla risposta. In 'risposta' leggile in parole (es. 'a al quadrato più b al quadrato'), senza simboli. GRAFICI: se l'utente chiede il grafico o l'andamento di una funzione (es. 'grafico di seno di x', 'disegna la parabola x^2-4'), compila 'grafico' con 'funzioni' (fino a 3, in x, sintassi semplice: x^2-4, sin(x), 1/x, sqrt(x), exp(x), ln(x)) e l'intervallo 'x_min', 'x_max' adatto a vederne l'andamento: il sistema lo disegna in fondo alla risposta. "
                            : "").toString();
            JSONArray parts = new JSONArray();
            // The context travels as the first part of the user turn.
            parts.put(new JSONObject().put("text", "Dati attuali dall'orologio:\n" + data));
            // A typed question is quoted in the prompt and no audio is sent.
            if (typed != null) {
                parts.put(new JSONObject()
                        .put("text",
                                "Domanda SCRITTA dall'utente (non c'è audio): \"" + typed
                                        + "\". Copiala così com'è in 'domanda' e rispondi in 'risposta'. L'utente ha scritto perché non può parlare né ascoltare: la risposta sarà solo letta. Se ha scritto solo un nome, una parola o un argomento (es. 'Giuseppe Garibaldi', 'Colosseo', 'meteo domani'), è una richiesta di informazioni su quello: rispondi con le cose essenziali, non dire che non hai capito."));
            } else {
                // Spoken questions carry the encoded audio and the transcription rules, with the
                // user's frequent names when known.
                parts.put(encodeAudio(wav));
                parts.put(new JSONObject()
                        .put("text",
                                new StringBuilder()
                                        .append("Questo audio è la domanda dell'utente. Trascrivila parola per parola in 'domanda' e rispondi in 'risposta'. L'audio viene dal microfono di un orologio e può essere di bassa qualità. Scrivi sempre parole reali della lingua parlata con l'ortografia corretta: se un suono somiglia a un termine esistente (farmaci e termini medici, es. clobetasolo, tachipirina; prodotti, luoghi, squadre, persone) scrivi quel termine, non una trascrizione fonetica a pezzi (es. NON \"club betazzolo\" per \"clobetasolo\"). Scegli il termine che somiglia di più nel SUONO, non uno diverso solo perché più famoso (es. non \"Torino\" se hai sentito \"Avellino\"), e non inventare parti che non senti. ")
                                        .append(names.length() > 0
                                                ? "Nomi che questo utente usa spesso: " + names
                                                        + ". Se senti qualcosa di simile, è uno di questi. "
                                                : "")
                                        .append("Se un nome importante non è chiaro, in 'risposta' chiedi di ripeterlo invece di indovinare. Se nell'audio non c'è una persona che parla chiaramente vicino al microfono (silenzio, rumore, fruscio, vento, passi, TV o voci lontane) lascia 'domanda' vuota: NON inventare mai una domanda e non indovinare parole da suoni confusi.")
                                        .toString()));
            }
            // The new user turn follows the history.
            JSONArray contents = this.gemini.historyAsJson();
            contents.put(new JSONObject().put("role", "user").put("parts", parts));
            // The allowed action types: Actions.commandTypes always, "casa" only with home data, and the
            // phone types only with a gateway.
            JSONArray types = new JSONArray();
            for (String t : Actions.commandTypes) {
                types.put(t);
            }
            if (home) {
                types.put("casa");
            }
            if (gateway) {
                String[] phoneTypes = {"chiama", "whatsapp", "whatsapp_audio", "ascolta_vocale", "leggi_whatsapp",
                        "sveglia_telefono", "calendario_aggiungi", "calendario_leggi", "nota_telefono",
                        "non_disturbare", "trova_telefono", "segnala_problema"};
                for (String t : phoneTypes) {
                    types.put(t);
                }
            }
            // Fields every action may carry.
            JSONObject actionProps = new JSONObject().put("valore", new JSONObject().put("type", "NUMBER"))
                    .put("testo", new JSONObject().put("type", "STRING"))
                    .put("ora", new JSONObject().put("type", "STRING"));
            // Fields present in every answer; the Reply is built from them.
            JSONObject props = new JSONObject().put("domanda", new JSONObject().put("type", "STRING"))
                    .put("risposta", new JSONObject().put("type", "STRING"))
                    .put("cerca_notizie", new JSONObject().put("type", "STRING"))
                    .put("meteo_luogo", new JSONObject().put("type", "STRING"));
            // Pictures, formulas and plots need the gateway to draw them, so these fields exist
            // only with it.
            if (gateway) {
                props.put("immagine", new JSONObject().put("type", "STRING"));
            }
            if (gateway) {
                props.put("formule",
                        new JSONObject().put("type", "ARRAY").put("items", new JSONObject().put("type", "STRING")));
            }
            if (gateway) {
                props.put("grafico",
                        new JSONObject().put("type", "OBJECT")
                                .put("properties",
                                        new JSONObject()
                                                .put("funzioni",
                                                        new JSONObject().put("type", "ARRAY")
                                                                .put("items", new JSONObject().put("type", "STRING")))
                                                .put("x_min", new JSONObject().put("type", "NUMBER"))
                                                .put("x_max", new JSONObject().put("type", "NUMBER"))));
            }
            // "azioni" is offered only when there are types; date, reminder, days and place fields
            // are added, and device fields with the command enum only with home data.
            if (types.length() > 0) {
                actionProps.put("tipo", new JSONObject().put("type", "STRING").put("enum", types));
                actionProps.put("messaggio", new JSONObject().put("type", "STRING"));
                actionProps.put("data", new JSONObject().put("type", "STRING"));
                actionProps.put("avviso", new JSONObject().put("type", "INTEGER"));
                actionProps.put("giorni", new JSONObject().put("type", "INTEGER"));
                actionProps.put("luogo", new JSONObject().put("type", "STRING"));
                if (home) {
                    JSONArray commands = new JSONArray();
                    for (String c : HOME_COMMANDS) {
                        commands.put(c);
                    }
                    actionProps.put("numero", new JSONObject().put("type", "INTEGER"));
                    actionProps.put("dispositivo", new JSONObject().put("type", "STRING"));
                    actionProps.put("comando", new JSONObject().put("type", "STRING").put("enum", commands));
                }
                props.put("azioni",
                        new JSONObject().put("type", "ARRAY")
                                .put("items",
                                        new JSONObject().put("type", "OBJECT").put("properties", actionProps)
                                                .put("required", new JSONArray().put("tipo"))));
            }
            // The schema requires "domanda" and "risposta".
            JSONObject req = new JSONObject()
                    .put("systemInstruction",
                            new JSONObject().put("parts", new JSONArray().put(new JSONObject().put("text", instructions))))
                    .put("contents", contents)
                    .put("generationConfig",
                            new JSONObject().put("responseMimeType", "application/json")
                                    .put("responseSchema",
                                            new JSONObject().put("type", "OBJECT").put("properties", props)
                                                    .put("required", new JSONArray().put("domanda").put("risposta"))));
            JSONObject parsed;
            // Streaming is used only for spoken questions with a listener.
            if (listener != null && typed == null) {
                // The answer comes last, so its first sentence can be spoken once everything else is known.
                JSONArray order = new JSONArray();
                // Only fields present in the schema are ordered, with "risposta" last, so
                // extractAnswer sees everything that could change the answer before the answer
                // itself.
                String[] keys = {"domanda", "cerca_notizie", "meteo_luogo", "immagine", "formule", "grafico", "azioni",
                        "risposta"};
                for (String k : keys) {
                    if (props.has(k)) {
                        order.put(k);
                    }
                }
                req.getJSONObject("generationConfig").getJSONObject("responseSchema")
                        .put("propertyOrdering", order);
                // A one-element array so the anonymous listener can record that it has decided.
                boolean[] spoken = {false};
                parsed = GeminiClient.parseJsonOrWrap(this.gemini.generateStreaming(req, new GeminiClient.ChunkListener() {
                    @Override
                    public void onText(String partial) {
                        // After the first decision every later chunk is ignored.
                        if (spoken[0]) {
                            return;
                        }
                        // null means not decided yet; "" means the sentence must not be spoken,
                        // which ends the checks without calling the listener.
                        String first = extractAnswer(partial);
                        if (first == null) {
                            return;
                        }
                        spoken[0] = true;
                        if (first.length() > 0) {
                            listener.onPartial(first);
                        }
                    }
                }), "risposta");
            } else {
                // Typed questions, or no listener, get a single non-streaming call.
                parsed = GeminiClient.parseJsonOrWrap(this.gemini.generate(req), "risposta");
            }
            Reply reply = new Reply();
            reply.fromText = typed != null;
            reply.speakAnswer = typed == null;
            String question;
            // A typed question is used as written, whatever the model copied into "domanda".
            if (typed != null) {
                question = typed;
            } else {
                question = parsed.optString("domanda", "").trim();
            }
            String answer = parsed.optString("risposta", "").trim();
            // An empty answer becomes the "didntUnderstand" text.
            if (answer.length() == 0) {
                answer = Localizer.getText("didntUnderstand");
            }
            // No question heard: a fixed reply is returned, with no action run and nothing added
            // to the history.
            if (question.length() == 0) {
                log("Nessuna domanda nell'audio (solo rumore o silenzio)");
                reply.question = Localizer.getText("noQuestion");
                reply.answer = Localizer.getText("heardNoQuestion");
                reply.speakAnswer = false;
                return reply;
            }
            // placeForecast is cleared first so a previous place's forecast cannot reach this
            // Reply.
            String otherPlace = parsed.optString("meteo_luogo", "").trim();
            placeForecast = null;
            if (otherPlace.length() > 0) {
                answer = fetchOtherPlaceWeather(otherPlace, question, data, answer);
                reply.forecastJson = placeForecast;
            }
            // The news search runs after the weather call, so its fallback may already be the
            // weather answer.
            String news = parsed.optString("cerca_notizie", "").trim();
            if (news.length() > 0) {
                answer = searchNews(news, question, data, answer, reply);
            }
            JSONArray formulas = parsed.optJSONArray("formule");
            // At most three formulas, and only with a gateway.
            for (int i = 0; gateway && formulas != null && i < formulas.length() && reply.formulas.size() < 3; i++) {
                String f = formulas.optString(i, "").trim();
                if (f.length() > 0) {
                    reply.formulas.add(f);
                }
            }
            // A plot with at least one function is put in front, so the list can hold four
            // entries: "plot:" with the JSON, then up to three formulas.
            JSONObject plot = parsed.optJSONObject("grafico");
            if (gateway && plot != null && plot.optJSONArray("funzioni") != null
                    && plot.optJSONArray("funzioni").length() > 0) {
                reply.formulas.add(0, "plot:" + plot);
            }
            if (!reply.formulas.isEmpty()) {
                log("Formule e grafici da mostrare: " + reply.formulas.size());
            }
            // An explicit picture wins; otherwise a news search lends its query to the news photo.
            String image = parsed.optString("immagine", "").trim();
            if (gateway && image.length() > 0) {
                reply.imageQuery = image;
                log("Immagine da mostrare: " + GeminiClient.truncate(image, 40));
            } else if (gateway && news.length() > 0) {
                reply.imageQuery = news;
                reply.imageFromSearch = true;
            }
            JSONArray given = parsed.optJSONArray("azioni");
            // A missing "azioni" is treated as an empty array.
            JSONArray actions = given == null ? new JSONArray() : given;
            boolean watchCommand = false;
            // Actions whose type is in Actions.commandTypes, up to five, go to actionsList for the watch;
            // handleActions still receives every action and acts only on phone and home types.
            for (int i = 0; i < actions.length(); i++) {
                JSONObject a = actions.optJSONObject(i);
                if (a != null) {
                    for (String t : Actions.commandTypes) {
                        if (t.equals(a.optString("tipo")) && reply.actionsList.length() < 5) {
                            reply.actionsList.put(a);
                            watchCommand = true;
                        }
                    }
                }
            }
            if (reply.actionsList.length() > 0) {
                log("Comandi da Gemini per l'orologio: " + GeminiClient.truncate(reply.actionsList.toString(), 150));
            }
            // A cancellation noted since this question started stops it here: no command runs and
            // the history is not updated.
            if (cancelledAt >= startTime) {
                log("Domanda annullata: comandi non eseguiti");
                throw new Exception(Localizer.pickByLanguage("domanda annullata", "question cancelled", "pregunta cancelada",
                        "question annulée", "pergunta cancelada", "pergunta cancelada",
                        "въпросът е отменен",
                        "soru iptal edildi", "Frage abgebrochen"));
            }
            // Phone and home actions need the gateway.
            if (gateway) {
                answer = handleActions(actions, question, answer, home, reply);
            }
            // True only when a watch command or a tool was used, the answer is at most 90
            // characters, a gateway is present and no list of choices is shown. Example: "Torcia
            // accesa.", 14 characters, after a watch command gives true.
            reply.commandDone = !(!watchCommand && !toolUsed || answer.length() > 90 || !gateway || reply.actions != null);
            reply.question = question;
            reply.answer = answer;
            // The history tells what was shown instead of the list of choices.
            String remembered = answer;
            // For lists other than chats, the history gets a fixed sentence: the message to
            // confirm when whatsappText is set, otherwise the contacts to touch to call.
            if (reply.actions != null && !"messaggi".equals(reply.kind)) {
                if (reply.whatsappText.length() > 0) {
                    remembered = "Ho mostrato sull'orologio il messaggio WhatsApp da confermare.";
                } else {
                    remembered = "Ho mostrato sull'orologio i contatti da toccare per chiamare.";
                }
            }
            // The exchange is added last, so handleActions above still read the previous one.
            this.gemini.addExchange(question, remembered);
            return reply;
        } catch (Throwable e) {
            // sneakyThrow lets checked exceptions pass although only JSONException is declared.
            throw sneakyThrow(e);
        }
    }

    /** The audio for Gemini, compressed to AAC when possible. */
    public final JSONObject encodeAudio(byte[] wav) throws JSONException {
        long t0 = System.currentTimeMillis();
        // AAC is used when enabled, except on a fast link over Wi-Fi, where WAV is kept.
        boolean aac = host.getAac();
        byte[] compressed = null;
        String mime = "audio/wav";
        if (aac && (!gemini.isFastLink() || !GatewayLink.isWifiConnected())) {
            try {
                // AacEncoder.encode receives the PCM samples and the sample rate read by the Wav
                // helpers.
                compressed = AacEncoder.encode(WavUtils.extractPcmData(wav), WavUtils.readSampleRate(wav));
                mime = "audio/aac";
            } catch (Throwable e) {
                // Any Throwable, errors included, falls back to sending the WAV.
                log("Compressione AAC non riuscita (" + GeminiClient.truncate(String.valueOf(e.getMessage()), 50)
                        + "): invio WAV");
            }
        }
        if (compressed != null) {
            // The log compares both sizes in whole kilobytes and the encoding time.
            log("Audio AAC: " + compressed.length / 1024 + " KB invece di " + wav.length / 1024 + " KB, in "
                    + (System.currentTimeMillis() - t0) + " ms");
            wav = compressed;
        }
        // The audio goes inline with its MIME type, Base64-encoded without line breaks.
        return new JSONObject()
                .put("inlineData", new JSONObject().put("mimeType", mime).put("data", Base64.encodeToString(wav, Base64.NO_WRAP)));
    }

    /** Date, time, time zone and battery of the watch. */
    public final String clockContext() {
        StringBuilder out = new StringBuilder();
        Date now = new Date();
        // TimeZone.getOffset at the current date includes daylight saving time; the value is in
        // minutes.
        int offset = TimeZone.getDefault().getOffset(now.getTime()) / 60_000;
        out.append("Data e ora attuali: ");
        // The date is always written in Italian, like the rest of the context.
        out.append(new SimpleDateFormat("EEEE d MMMM yyyy, 'ore' HH:mm", Locale.ITALIAN).format(now));
        // Example: an offset of 120 gives "UTC+02:00", and -330 gives "UTC-05:30".
        out.append(String.format(Locale.ROOT, " (fuso UTC%s%02d:%02d)", offset >= 0 ? "+" : "-",
                Math.abs(offset) / 60, Math.abs(offset) % 60));
        try {
            // BATTERY_PROPERTY_CAPACITY gives the charge in percent; only a positive value is
            // added, and any failure leaves the battery line out.
            int level = ((BatteryManager) appContext.getSystemService(Context.BATTERY_SERVICE))
                    .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            if (level > 0) {
                out.append("\nBatteria dell'orologio: ");
                out.append(level);
                out.append("%");
            }
        } catch (Throwable ignored) {
        }
        return out.toString();
    }

    /** The city set by the user, looked up once. */
    public final Place lookupLocation(String city) throws Exception {
        // A one-entry cache keyed by the exact city text.
        if (city.equals(this.cityName)) {
            Place cached = this.cityPlace;
            if (cached != null) {
                return cached;
            }
        }
        // Geocoding errors propagate; a null result is not cached, so the next call looks the city
        // up again.
        Place p = geocode(city);
        if (p == null) {
            return null;
        }
        this.cityName = city;
        this.cityPlace = p;
        return p;
    }

    /** Spoken confirmation of a message ready to send: "invia", "annulla" or "" if not understood. */
    public String confirmSend(byte[] wav) throws Exception {
        // No history and no system instruction; the enum limits "scelta" to "invia", "annulla" or
        // "", and "detto" records the words heard for the log.
        JSONObject req = new JSONObject()
                .put("contents", new JSONArray()
                        .put(new JSONObject()
                                .put("role", "user")
                                .put("parts", new JSONArray()
                                        .put(encodeAudio(wav))
                                        .put(new JSONObject()
                                                .put(
                                                        "text",
                                                        "All'utente è stato chiesto se inviare un messaggio già pronto. Ascolta l'audio e scegli: "
                                                                + "'invia' se vuole mandarlo (invia, manda, sì, ok, vai, send, envía…), 'annulla' se non vuole "
                                                                + "(no, annulla, lascia stare, cancella…), '' se non si capisce o dice altro. "
                                                                + "Scrivi anche 'detto' con le parole sentite.")))))
                .put("generationConfig", new JSONObject()
                        .put("responseMimeType", "application/json")
                        .put("responseSchema", new JSONObject()
                                .put("type", "OBJECT")
                                .put("properties", new JSONObject()
                                        .put("scelta", new JSONObject()
                                                .put("type", "STRING")
                                                .put("enum", new JSONArray()
                                                        .put("invia")
                                                        .put("annulla")
                                                        .put("")))
                                        .put("detto", new JSONObject().put("type", "STRING")))
                                .put("required", new JSONArray().put("scelta"))));
        JSONObject j = GeminiClient.parseJsonOrWrap(gemini.generate(req), "scelta");
        log("Conferma a voce: \""
                + GeminiClient.truncate(j.optString("detto", ""), 40)
                + "\" → "
                + (j.optString("scelta").length() > 0 ? j.optString("scelta") : "non capito"));
        // A missing choice counts as not understood.
        return j.optString("scelta", "");
    }

    public final void log(String message) {
        // Every log line of this class goes through host.
        host.appendDiag(message);
    }

    /** Rethrows any exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At call sites T is inferred as RuntimeException, and the unchecked cast is erased, so
        // the original throwable is thrown unchanged; the declared return type lets callers write
        // throw sneakyThrow(e) to end a path.
        throw (T) thrown;
    }
}
