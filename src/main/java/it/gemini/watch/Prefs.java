/*
 * Keeps the app's settings and diagnostic log in one private SharedPreferences file named
 * "gemini", with a typed getter and setter per key, each getter supplying its own default. The
 * first constructor call also stores the application context in a static field, so the static
 * textScale can read the same file without an instance. Most writes use apply and return before
 * reaching disk; setBuco and setSpento use commit instead. The diagnostic log uses two keys
 * written together by appendDiag: "diag" shows the newest lines first and keeps 60, and "diagOut"
 * is a queue in time order that keeps 80 lines and is emptied by takeDiagOut. Setting the language
 * through setLingua or setLinguaTel resets Localizer after the write.
 */
package it.gemini.watch;

import android.content.Context;
import android.content.SharedPreferences;

/** Preferenze: chiave API, cronologia */
public final class Prefs {

    /**
     * Every accessor reads and writes through this one object, and getSharedPreferences returns it
     * as is.
     */
    public final SharedPreferences p;
    /**
     * Set only once, by the first constructor; until then textScale returns 1.
     */
    public static volatile android.content.Context appContext;

    public Prefs(Context c) {
        p = c.getSharedPreferences("gemini", Context.MODE_PRIVATE);
        // Keeping the application context rather than c stops the static field from holding a
        // shorter-lived context such as an Activity.
        if (appContext == null) appContext = c.getApplicationContext();
    }

    public static float textScale() {
        // Any exception, for example getInt on a key stored with another type, gives 1f.
        try {
            int L = appContext != null
                    ? appContext.getSharedPreferences("gemini", android.content.Context.MODE_PRIVATE).getInt("textSize", 0) : 0;
            // Uses 1.15 and 1.3, not the 1.2 and 1.4 of getTextMultiplier, for the same stored
            // level, and does not clamp it: level 1 gives 1.15f, 7 gives 1.3f, and -1 gives 1f.
            return L >= 2 ? 1.3f : (L == 1 ? 1.15f : 1f);
        } catch (Exception e) { return 1f; }
    }

    /** Tiene al massimo n righe non vuote: le prime se fromStart, altrimenti le ultime. */
    public static String tailLines(String s, int n, boolean fromStart) {
        // split drops trailing empty strings, so a final "\n" adds no element; "" gives one empty
        // element and the result is "".
        String[] lines = s.split("\n");
        StringBuilder sb = new StringBuilder();
        // The window of n lines is taken over all lines, empty ones included, and only then are
        // empty lines skipped, so fewer than n can come back: "a\n\nb\nc" with n=2 and fromStart
        // false gives "b\nc\n", and with fromStart true gives "a\n".
        int from = fromStart ? 0 : Math.max(0, lines.length - n);
        for (int i = from; i < lines.length && i < from + n; i++)
            if (lines[i].length() > 0) sb.append(lines[i]).append('\n');
        return sb.toString();
    }

    /** Ripulisce la chiave da spazi/a-capo e toglie "AIza" davanti a una chiave che prosegue con "AQ.". */
    public static String cleanApiKey(String k) {
        if (k == null) k = "";
        // Strips all whitespace, including spaces inside the key, not only at the ends.
        k = k.replaceAll("\\s", "");
        // Example: " AIzaAQ.xyz\n" becomes "AIzaAQ.xyz" after stripping, then "AQ.xyz" here.
        if (k.startsWith("AIzaAQ.")) k = k.substring(4);
        return k;
    }

    /**
     * Cleaned on read as well, so a value stored without going through setApiKey still comes back
     * stripped.
     */
    public String getApiKey() { return cleanApiKey(p.getString("apiKey", "")); }
    public void setApiKey(String k) { p.edit().putString("apiKey", cleanApiKey(k)).apply(); }

    public String getEngine() { return p.getString("engine", "auto"); }
    public void setEngine(String e) { p.edit().putString("engine", e).apply(); }

    public String getModel() {
        return p.getString("model", "gemini-3.8-flash");
    }

    public String getTtsModel() { return p.getString("ttsModel", "gemini-3.8-flash-lite-tts"); }

    /**
     * "" when unset; callers can test for emptiness to tell whether a fixed model is set.
     */
    public String getLiveModelFixed() { return p.getString("liveModelFixed", "").trim(); }
    public boolean getFastPause() { return p.getBoolean("fastPause", true); }
    public void setFastPause(boolean v) { p.edit().putBoolean("fastPause", v).apply(); }
    /** 0 normale, 1 grande, 2 molto grande */
    public int getTextSizeLevel() { return Math.max(0, Math.min(2, p.getInt("textSize", 0))); }
    public float getTextMultiplier() {
        int L = getTextSizeLevel();
        // Level 0 gives 1.0, 1 gives 1.2, 2 gives 1.4.
        return L >= 2 ? 1.40f : (L == 1 ? 1.20f : 1.0f);
    }
    public void setTextSize(int level) { p.edit().putInt("textSize", Math.max(0, Math.min(2, level))).apply(); }
    public float getSilence() { return p.getFloat("silence", 1.5f); }
    public void setSilence(float s) { p.edit().putFloat("silence", s).apply(); }

    // Live
    public boolean getLiveOn() { return p.getBoolean("liveOn", true); }
    public void setLiveOn(boolean v) { p.edit().putBoolean("liveOn", v).apply(); }
    public String getRapidi() {
        return p.getString("rapidi", "");
    }

    public void setRapidi(String r) { p.edit().putString("rapidi", r).apply(); }
    public String getRisposte() { return p.getString("risposte", ""); }

    public void setRisposte(String r) { p.edit().putString("risposte", r == null ? "" : r).apply(); }
    public boolean getAac() { return p.getBoolean("aac", true); }
    public void setAac(boolean v) { p.edit().putBoolean("aac", v).apply(); }
    public String getCity() { return p.getString("city", "").trim(); }
    public void setCity(String c) { p.edit().putString("city", c == null ? "" : c.trim()).apply(); }
    public String getVocab() { return p.getString("vocab", "").trim(); }
    public String getGwTopic() { return p.getString("gwTopic", "").trim(); }
    public void setGwTopic(String t) { p.edit().putString("gwTopic", t == null ? "" : t.trim()).apply(); }
    public String getGwLan() { return p.getString("gwLan", ""); }
    public void setGwLan(String s) { p.edit().putString("gwLan", s == null ? "" : s).apply(); }
    public boolean getGwVoice() { return p.getBoolean("gwVoice", true); }
    public void setGwVoice(boolean v) { p.edit().putBoolean("gwVoice", v).apply(); }
    public boolean getGroqWav2() { return p.getBoolean("groqWav2", false); }
    public void setGroqWav2(boolean v) { p.edit().putBoolean("groqWav2", v).apply(); }
    public String getGroqKey() { return p.getString("groqKey", "").trim(); }
    public void setGroqKey(String s) { p.edit().putString("groqKey", s == null ? "" : s.trim()).apply(); }
    /**
     * -1 is the default only, so an explicit setGwWad(-1) cannot be told apart from never set.
     */
    public int getGwWad() { return p.getInt("gwWad", -1); } // -1 = mai impostato
    /** Salva il valore; false se era gia' quello. */
    public boolean setGwWad(int v) {
        // When unset, setGwWad(-1) returns false and writes nothing, because the default already
        // equals -1.
        if (v == getGwWad()) return false;
        p.edit().putInt("gwWad", v).apply();
        return true;
    }
    /** "" se non impostato */
    public String getVocSegreto() { return p.getString("vocSegreto", "").trim(); }
    /**
     * Null or blank input is ignored, so this setter cannot clear the value once set.
     */
    public void setVocSegreto(String s) { if (s != null && s.trim().length() > 0) p.edit().putString("vocSegreto", s.trim()).apply(); }
    public boolean getGwKey() { return p.getBoolean("gwKey", false); }
    public boolean getGwGroq() { return p.getBoolean("gwGroq", false); }
    public void setGwGroq(boolean v) { p.edit().putBoolean("gwGroq", v).apply(); }
    public void setGwKey(boolean v) { p.edit().putBoolean("gwKey", v).apply(); }
    /** Vero se c'e' almeno una chiave o una modalita' alternativa attiva. */
    public boolean isConfigured() {
        // True if any one of the four sources is present: Gemini key, gwKey flag, Groq key, or
        // gwGroq flag.
        return getApiKey().length() > 0 || getGwKey() || getGroqKey().length() > 0 || getGwGroq();
    }
    public boolean getVoiceFast() { return p.getBoolean("voiceFast", true); }
    public void setVoiceFast(boolean v) { p.edit().putBoolean("voiceFast", v).apply(); }

    public long getBuco() { return p.getLong("buco", 0L); }
    public void setBuco(long ms) { p.edit().putLong("buco", ms).commit(); } // commit: scrittura sincrona

    public boolean getHistoryOn() { return p.getBoolean("historyOn", true); }
    public void setHistoryOn(boolean v) { p.edit().putBoolean("historyOn", v).apply(); }

    public String getInstructions() {
        // Trimmed, so a custom value of only spaces falls back to the built-in prompt.
        String custom = p.getString("instructions", "").trim();
        if (custom.length() > 0) return custom;
        // The language name is looked up on each call, so a language change shows up in the next
        // prompt without rewriting any key.
        return "Sei un assistente vocale su uno smartwatch. Rispondi in " + Localizer.getLanguageName()
                + " in modo breve e diretto: al massimo 2-3 frasi, niente elenchi, niente markdown, niente emoji, perché la risposta verrà letta su uno schermo piccolo e ascoltata ad alta voce.";
    }

    public String getLinguaTel() { return p.getString("linguaTel", ""); }

    public boolean setLinguaTel(String codice) {
        // Rejects null and any code Localizer.languageIndexOf does not know.
        if (codice == null || Localizer.languageIndexOf(codice) < 0) return false;
        // The same code again returns false with no write and no Localizer reset; true means the
        // value really changed.
        if (codice.equals(getLinguaTel())) return false;
        p.edit().putString("linguaTel", codice).apply();
        // Runs after apply, when the new value can already be read from p even though it may not
        // be on disk yet.
        Localizer.resetLanguage();
        return true;
    }
    public String getVoice() { return p.getString("voice", "Kore"); }
    public String getLink() { return p.getString("link", "auto"); }
    public void setLink(String s) { p.edit().putString("link", s).apply(); }

    public String getBtPeer() { return p.getString("btPeer", ""); }
    public void setBtPeer(String s) { p.edit().putString("btPeer", s).apply(); }

    public String getDiag() { return p.getString("diag", ""); }
    public void clearDiag() { p.edit().putString("diag", "").apply(); }
    /** Intestazione col giorno, solo alla prima riga di ogni giorno. */
    public final String dayHeader() {
        // Only day and month, in Locale.ITALY, are compared.
        String day = new java.text.SimpleDateFormat("dd/MM", java.util.Locale.ITALY).format(new java.util.Date());
        // Has a side effect: the first call of a day records the day and returns the header, and
        // every later call that day returns "".
        if (day.equals(p.getString("diagDay", ""))) return "";
        p.edit().putString("diagDay", day).apply();
        return "— " + day + " —\n";
    }

    /** 0 se non impostata. */
    public long getPhoneAlarmTs() { return p.getLong("phoneAlarmTs", 0); }

    public void setPhoneAlarmTs(long ts) { p.edit().putLong("phoneAlarmTs", ts).apply(); }

    /** Registra una riga nel log diagnostico (piu' recenti in cima) e la accoda a quelle da inviare. */
    public synchronized void appendDiag(String t) {
        // appendDiag calls dayHeader once and uses the result in both keys, so both get the header
        // on the same line.
        String time = new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.ITALY).format(new java.util.Date());
        String header = dayHeader();
        // Newlines in t become spaces, so each entry is a single line for tailLines to count.
        String line = time + "  " + t.replace('\n', ' ');
        // Both keys go in one edit. "diag" puts the new line above any header and the older text
        // and keeps the first 60 lines, which are the newest; "diagOut" appends the header and
        // then the line, and keeps the last 80. The header counts as a line in both limits.
        p.edit().putString("diag", tailLines(line + "\n" + header + getDiag(), 60, true))
         .putString("diagOut", tailLines(getDiagOut() + header + line + "\n", 80, false)).apply();
    }

    /** Mette delle righe davanti alla coda da inviare. */
    public synchronized void prependDiagOut(String s) {
        // Because the last 80 lines are kept, the prepended lines are the first dropped when the
        // total goes over 80; if s does not end with "\n", its last line joins the first queued
        // line.
        p.edit().putString("diagOut", tailLines(s + getDiagOut(), 80, false)).apply();
    }

    /** Righe in coda da inviare. */
    public String getDiagOut() { return p.getString("diagOut", ""); }

    /** Restituisce e svuota la coda da inviare. */
    public synchronized String takeDiagOut() {
        // The lock is this Prefs object, so read-and-clear is ordered only against appendDiag and
        // prependDiagOut called on the same instance.
        String s = getDiagOut();
        p.edit().putString("diagOut", "").apply();
        return s;
    }
    public boolean getDiagDetail() { return p.getBoolean("diagDetail", false); }

    public void setDiagDetail(boolean v) { p.edit().putBoolean("diagDetail", v).apply(); }

    public long getUpdAt() { return p.getLong("updAt", 0L); }
    public String getUpdName() { return p.getString("updName", ""); }
    public int getUpdCode() { return p.getInt("updCode", 0); }
    /** Sito degli aggiornamenti (di serie Updater.SITE). */
    public String getUpdSite() { return p.getString("updSite", Updater.SITE); }
    /** adb dell'orologio stesso, "host:porta" (debug via Wi-Fi). */
    public String getAdb() { return p.getString("adb", "127.0.0.1:5555"); }

    public void setVoiceOn(boolean v) { p.edit().putBoolean("voiceOn", v).apply(); }

    public void setShakeOpen(boolean v) { p.edit().putBoolean("shakeOpen", v).apply(); }

    public void setAutoListen(boolean v) { p.edit().putBoolean("autoListen", v).apply(); }

    public void setShake(boolean v) { p.edit().putBoolean("shake", v).apply(); }

    public void setAlertVibrate(boolean v) { p.edit().putBoolean("alertVibrate", v).apply(); }

    public void setAlertWrist(boolean v) { p.edit().putBoolean("alertWrist", v).apply(); }

    /** Spegnimento automatico: 0 = mai, altrimenti secondi. */
    public int getAutoOffSeconds() {
        // migrazione: chi aveva il vecchio interruttore secco "autoSpegni" (60 s) lo conserva come 60
        return p.getInt("autoSpegniSec", p.getBoolean("autoSpegni", false) ? 60 : 0);
    }

    /**
     * Negative values are stored as 0, which means never. Once written, this key also overrides
     * the fallback from the old "autoSpegni" flag.
     */
    public void setAutoOffSeconds(int s) { p.edit().putInt("autoSpegniSec", Math.max(0, s)).apply(); }

    public boolean hasAutoOff() { return getAutoOffSeconds() > 0; }

    public boolean getSpento() { return p.getBoolean("spento", false); }

    /**
     * Like setBuco, written with commit, so the value has been saved by the time the call returns.
     */
    public void setSpento(boolean v) { p.edit().putBoolean("spento", v).commit(); }

    public boolean getNightWasOn() { return p.getBoolean("nightWasOn", false); }
    public void setNightWasOn(boolean v) { p.edit().putBoolean("nightWasOn", v).apply(); }

    /**
     * -1 means no reading has been saved yet.
     */
    public float getStepsLast() { return p.getFloat("stepsLast", -1f); }
    public void setStepsLast(float v) { p.edit().putFloat("stepsLast", v).apply(); }
    public float getStepsBase() { return p.getFloat("stepsBase", 0f); }
    public int getStepsDay() { return p.getInt("stepsDay", 0); }
    public void resetSteps(int day, float base) {
        // Day, base and the current HH:mm time are written in one edit, so getStepsBaseTime
        // matches the base saved with it.
        p.edit().putInt("stepsDay", day).putFloat("stepsBase", base)
         .putString("stepsBaseTime", new java.text.SimpleDateFormat("HH:mm", java.util.Locale.ITALY).format(new java.util.Date())).apply();
    }

    /** Ora (HH:mm) in cui e' stata fissata la base dei passi */
    public String getStepsBaseTime() { return p.getString("stepsBaseTime", ""); }

    public void setPhoneAlarms(boolean v) { p.edit().putBoolean("phoneAlarms", v).apply(); }

    public void markSensorsAsked() { p.edit().putBoolean("sensorsAsked", true).apply(); }

    public boolean getReadOutcome() { return p.getBoolean("readOutcome", false); }

    public boolean getShakeOpen() { return p.getBoolean("shakeOpen", false); }
    public boolean getAlertVibrate() { return p.getBoolean("alertVibrate", true); }
    public boolean getAlertWrist() { return p.getBoolean("alertWrist", false); }
    public boolean getCeliaSwap() { return p.getBoolean("celiaSwap", true); }
    public void setCeliaSwap(boolean v) { p.edit().putBoolean("celiaSwap", v).apply(); }
    public boolean getSensorsAsked() { return p.getBoolean("sensorsAsked", false); }
    public boolean getShake() { return p.getBoolean("shake", true); }
    public boolean getAutoListen() { return p.getBoolean("autoListen", true); }
    public boolean getPhoneAlarms() { return p.getBoolean("phoneAlarms", true); }
    public void setReadOutcome(boolean v) { p.edit().putBoolean("readOutcome", v).apply(); }
    public boolean getVoiceOn() { return p.getBoolean("voiceOn", true); }

    public void setPhoneVoice(boolean v) { p.edit().putBoolean("phoneVoice", v).apply(); }
    public boolean getPhoneVoice() { return p.getBoolean("phoneVoice", false); }

    public boolean getGroqPhoneVoice() { return p.getBoolean("groqPhoneVoice", true); }
    public void setGroqPhoneVoice(boolean v) { p.edit().putBoolean("groqPhoneVoice", v).apply(); }

    public void setUpdateInfo(long ts, String name, int code) {
        p.edit().putLong("updAt", ts).putString("updName", name).putInt("updCode", code).apply();
    }

    public boolean getKeyAssist() { return p.getBoolean("keyAssist", false); }
    public boolean getKeyHold() { return p.getBoolean("keyHold", true); }
    public boolean getKeyQuick() { return p.getBoolean("keyQuick", true); }
    public void setKeyApp(String pkg) { p.edit().putString("keyApp", pkg).apply(); }

    public String getKeyApp() { return p.getString("keyApp", ""); }
    public void setKeyLearnVoice(boolean v) { p.edit().putBoolean("keyLearnVoice", v).apply(); }

    public boolean getKeyLearnVoice() { return p.getBoolean("keyLearnVoice", false); }
    public void setKeyLearnUntil(long until) { p.edit().putLong("keyLearnUntil", until).apply(); }

    public long getKeyLearnUntil() { return p.getLong("keyLearnUntil", 0); }
    /** Slot 1: chiavi "keyTarget"/"keyTargetName" senza numero; gli altri slot hanno il numero in coda. */
    public void setKeyTarget(String pkg, String component) { p.edit().putString("keyTarget", pkg).putString("keyTargetName", component).apply(); }

    public String getKeyTarget() { return p.getString("keyTarget", ""); }
    public void setKeyTargetSlot(int slot, String value, String displayName) {
        // Slot 1 uses the unnumbered keys; slot 3, for example, uses "keyTarget3" and
        // "keyTargetName3".
        if (slot == 1) setKeyTarget(value, displayName);
        else p.edit().putString("keyTarget" + slot, value).putString("keyTargetName" + slot, displayName).apply();
    }

    public String getKeyTargetSlot(int slot) {
        return slot == 1 ? getKeyTarget() : p.getString("keyTarget" + slot, "");
    }

    public String getKeyTargetNameSlot(int slot) {
        // Slot 1's name defaults to "Live", while every other slot defaults to "".
        return slot == 1 ? getKeyTargetName() : p.getString("keyTargetName" + slot, "");
    }

    public String getKeyTargetName() { return p.getString("keyTargetName", "Live"); }
    public String getLingua() { return p.getString("lingua", ""); }

    public void setLingua(String tag) {
        // Null is stored as "", the same value getLingua returns when unset.
        p.edit().putString("lingua", tag == null ? "" : tag).apply();
        Localizer.resetLanguage();
    }

    public void setPrivacy(boolean v) { p.edit().putBoolean("privacy", v).apply(); }

    public boolean getPrivacy() { return p.getBoolean("privacy", false); }

    /** JSON di una lista, "[]" se vuota. */
    public String getReminders() { return p.getString("reminders", "[]"); }

    public void setReminders(String json) { p.edit().putString("reminders", json).apply(); }

    /** Salva il modello insieme al momento in cui e' stato registrato. */
    public void setLiveModel(String slug) { p.edit().putString("liveModel", slug).putLong("liveModelAt", System.currentTimeMillis()).apply(); }

    public String getLiveModel() { return p.getString("liveModel", ""); }

    /**
     * 0 when setLiveModel has never been called.
     */
    public long getLiveModelAt() { return p.getLong("liveModelAt", 0); }
    public void setLiveThinkKo(String ko) { p.edit().putString("liveThinkKo", ko).apply(); }

    public String getLiveThinkKo() { return p.getString("liveThinkKo", ""); }

    public SharedPreferences getSharedPreferences() { return p; }
}
