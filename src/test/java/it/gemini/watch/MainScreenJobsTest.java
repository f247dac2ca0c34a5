/*
 * Drives MainActivity under Robolectric through the main screen's jobs: the launch, a spoken
 * question answered aloud, a typed one routed through the phone, Gemini Live with its tool calls,
 * rich answers and the failure paths. Each test builds the screen with start(), gives WatchHost a
 * WAV file made by said() or wav(tone()) as speech, and taps views found by their text. It then
 * waits with waitFor, which sleeps and idles the main looper in 20 ms steps because answers come
 * from background work. Results are read from the screen's text, the views held by main, the
 * diagnostic log in Prefs and the last request PhoneStandIn recorded.
 */
package it.gemini.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowToast;
import standin.PhoneStandIn;

/** Jobs 1, 2, 3, 4 and 7: the main screen started, questions by voice, typed and with Live, rich answers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatchHost.PhoneDevice.class, WatchHost.RfcommSocket.class}, qualifiers = "it-" + WatchHost.SCREEN)
public class MainScreenJobsTest {
    Application app;
    Prefs prefs;
    ActivityController<MainActivity> screen;
    // The activity built by start(). Every helper that reads or taps the screen goes through it,
    // so those helpers only work after start().
    MainActivity main;
    /** Bytes of sound played so far. */
    volatile int heard;
    // Registered in setUp and removed in tearDown. It adds the length of every buffer written to
    // an AudioTrack, so heard > 0 means an answer reached the speaker. heard is volatile because
    // the test thread reads it while writes may come from another thread.
    final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> heard += data.length;

    @Before
    public void setUp() throws Exception {
        WatchHost.setUp();
        app = RuntimeEnvironment.getApplication();
        prefs = new Prefs(app);
        prefs.setApiKey("chiave-di-prova");
        // Auto-listen is off so opening the screen does not start listening at once. The Live test
        // turns it on to check exactly that.
        prefs.setAutoListen(false);
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @After
    public void tearDown() {
        // Only if the test opened the screen. The calls pause, stop and destroy it in lifecycle
        // order.
        if (screen != null) screen.pause().stop().destroy();
        WatchHost.silence();
        ShadowAudioTrack.removeAudioDataListener(speaker);
        // The launch test installs its own signing certificate. Resetting the cached value keeps
        // the next test's check from resting on it.
        SignatureCheck.cachedSig = null;
    }

    // ---- Job 1: start ----

    @Test
    public void launcherOpensTheMainScreenAndSetsTheAppGoing() throws Exception {
        // The microphone is denied, so the assert below can see the screen ask for it at launch.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        SigningInfo signer = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(signer)).setSignatures(new Signature[] {new Signature("0badc0de")});
        // Replaces the package's signing info with this signer and clears the cached result, so
        // the next check reads it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signer;
        SignatureCheck.cachedSig = null;
        // A crash file as a previous run would leave it. The launch is expected to report it into
        // the diagnostic log and then delete it.
        Files.write(CrashReporter.getCrashFile(app).toPath(), "09:15:00 (thread main): IllegalStateException: prova".getBytes());
        // Set before launch; the launch must leave getSpento() false, as asserted below.
        prefs.setSpento(true);
        // Reset so the wait below can see this launch start WhatsApp.
        WaWatch.started = false;

        start();
        assertTrue(shown().contains(Localizer.getText("tapToAsk")));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Live Assistant"));
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
        // State 0, the same state a failed question leaves in the cancel test, and not the 1 that
        // a hands-free start reaches.
        assertEquals(0, main.status.getState());
        assertFalse(prefs.getSpento());
        assertTrue(AvvisoListener.started && AvvisoController.appContext == app && TgWatch.context == app);
        // A prefix match, because the installed handler may be a nested class of CrashReporter.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith(CrashReporter.class.getName()));
        // All three effects come from background work, so one wait covers them: the old crash in
        // the log, the contacts copy and WhatsApp started.
        waitFor("crash reported, contacts copied over the gateway link, WhatsApp started", () -> prefs.getDiag().contains("CRASH dell'app alle 09:15:00")
                && prefs.getDiag().contains("Rubrica copiata sull'orologio") && WaWatch.started);
        assertFalse(CrashReporter.getCrashFile(app).exists());
    }

    // ---- Job 2: ask by voice, classic ----

    @Test
    public void spokenQuestionIsAnsweredOnScreenAndAloudItsFirstSentenceEarly() throws Exception {
        // Wi-Fi on and Live off, so the question takes the classic path over the internet, as the
        // "Risposta (internet)" log line confirms.
        WatchHost.wifi(true);
        prefs.setLiveOn(false);
        start();
        // Stopped before a word is said: nothing is sent.
        tap("🎤");
        main.status.performClick();
        waitFor("nothing heard", () -> shown().contains(Localizer.getText("heardNothing")));

        // The speech carries both the question and the answer as JSON. The answer has two
        // sentences so the early first-sentence voice can be checked.
        WatchHost.speak(said("{\"domanda\":\"Che ore sono?\",\"risposta\":\"Sono le dieci e un quarto. Fuori c'è il sole.\"}"));
        tap("🎤");
        waitFor("answer shown", () -> main.scroll.isShown() && main.subtitleView.getText().toString().startsWith("Sono le dieci"));
        assertEquals("Che ore sono?", main.titleView.getText().toString());
        waitFor("answer spoken", () -> heard > 0 && prefs.getDiag().contains("Voce partita"));
        String diag = prefs.getDiag();
        // Of "Sono le dieci e un quarto. Fuori c'è il sole." the first sentence was ready early,
        // and the remainder "Fuori c'è il sole." counts 5+1+3+1+2+1+5 = 18 characters.
        assertTrue(diag, diag.contains("Voce: uso la prima frase già pronta + 18 car."));
        assertTrue(diag, diag.contains("Risposta (internet)"));
    }

    // ---- Job 3: ask by typing ----

    @Test
    public void typedQuestionGoesThroughThePhoneAndIsShownNotSpoken() throws Exception {
        // No API key but gwKey set, so the question can only go to the phone, and the log reports
        // Bluetooth.
        prefs.setApiKey("");
        prefs.p.edit().putBoolean("gwKey", true).commit();
        start();
        ask("Quanto è alto il Monte Bianco?");
        assertEquals("Quanto è alto il Monte Bianco?", main.titleView.getText().toString());
        // The phone's reply quotes the question and counts its words and its characters without
        // spaces: Quanto, è, alto, il, Monte, Bianco? give 6+1+4+2+5+7 = 25.
        assertEquals("«Quanto è alto il Monte Bianco?»: 6 parole, 25 caratteri.", main.subtitleView.getText().toString());
        assertTrue(prefs.getDiag().contains("Risposta (Bluetooth)"));
        // A typed question is only shown: no pieces are queued for speech.
        assertFalse(main.speech.hasPieces());
    }

    // ---- Job 4: ask with Gemini Live ----

    @Test
    public void liveQuestionThroughThePhoneStreamsItsTranscriptWithAStopButton() throws Exception {
        // Opened hands-free, the screen listens at once.
        prefs.setAutoListen(true);
        // A plain tone that carries no JSON, so the title is expected to start with "(audio "
        // instead of a question's text.
        WatchHost.speak(wav(tone(0.5)));
        start();
        assertEquals(1, main.status.getState());
        List<String> added = new ArrayList<>();
        // Stop is added during the stream and removed at its end, so it is caught as it is added
        // rather than looked for afterwards.
        main.answerLayout.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override public void onChildViewAdded(View parent, View child) { if (child instanceof TextView) added.add(((TextView) child).getText().toString()); }
            @Override public void onChildViewRemoved(View parent, View child) { }
        });
        waitFor("answer streamed, Stop gone at the end", () -> main.scroll.isShown()
                && main.subtitleView.getText().toString().contains("parole") && find(main.answerLayout, "Stop") == null);
        assertTrue(added.toString(), added.contains("■  Stop"));
        assertTrue(main.titleView.getText().toString().startsWith("(audio "));
        assertTrue(heard > 0);
        assertTrue(prefs.getDiag().contains("Live pronto (gemini-3.8-flash-live, via Bluetooth)"));
    }

    @Test
    public void liveToolsPutTheirResultsOnTheAnswer() throws Exception {
        WatchHost.wifi(true);
        prefs.setCity("Torino");
        start();
        // Each tool call is spoken as JSON that names the tool and its args. live() returns only
        // after the turn has played out, so the next call starts a fresh answer.
        live("{\"name\":\"mostra_formula\",\"args\":{\"latex\":\"E = mc^2\"}}");
        // The formula's TeX is sent to the phone to be drawn. It comes back as a picture among the
        // answer's extras.
        assertEquals("E = mc^2", PhoneStandIn.get().lastRequest("formula").optString("tex"));
        waitFor("formula drawn", () -> pictures() == 1);
        live("{\"name\":\"scheda_risultato\",\"args\":{\"casa\":\"Inter\",\"ospite\":\"Milan\",\"gol_casa\":2,\"gol_ospite\":1,"
                + "\"marcatori\":[{\"squadra\":\"ospite\",\"nome\":\"Leao\",\"minuto\":\"23\"}]}}");
        // The scorer's squadra is ospite, so Leao is listed with the away side, Milan.
        assertTrue(shown(), shown().contains("Inter  2 - 1  Milan") && shown().contains("⚽ Leao 23' · Milan"));
        live("{\"name\":\"azione_orologio\",\"args\":{\"richiesta\":\"{\\\"domanda\\\":\\\"accendi la torcia\\\","
                + "\\\"risposta\\\":\\\"Torcia accesa.\\\",\\\"azioni\\\":[{\\\"tipo\\\":\\\"torcia\\\"}]}\"}}");
        // The nested request's action is the torch, so the watch starts the torch activity.
        assertEquals(Actions.TorchActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.subtitleView.getText().toString().startsWith("Torcia accesa."));
        live("{\"name\":\"cerca_notizie\",\"args\":{\"ricerca\":\"Inter Milan\"}}");
        assertTrue(shown(), main.subtitleView.getText().toString().contains("Inter Milan"));
        // Not a tool call: a question with no place in it, so the weather card uses the city set
        // to Torino in this test.
        live("{\"domanda\":\"Che tempo fa oggi?\"}");
        waitFor("weather card of the watch's own place", () -> shown().contains("Torino"));
        live("{\"name\":\"foto_notizia\",\"args\":{\"ricerca\":\"Inter Milan\",\"sito\":\"legaseriea.it\"}}");
        assertEquals("legaseriea.it", PhoneStandIn.get().lastRequest("notizia_foto").optString("sito"));
        waitFor("news photo", () -> pictures() == 1);
    }

    // ---- Job 7: rich answers ----

    @Test
    public void answerShowsWeatherNewsMatchPictureFormulaAndGraphAndIsVerified() throws Exception {
        start();
        ask("{\"domanda\":\"Com'è finita Inter Milan?\",\"risposta\":\"Ha vinto l'Inter 2-1.\",\"meteo_luogo\":\"Parigi\","
                + "\"cerca_notizie\":\"Inter Milan\",\"immagine\":\"Colosseo\",\"formule\":[\"E = mc^2\"],\"grafico\":{\"funzioni\":[\"x^2-4\"]},"
                + "\"risultato\":{\"casa\":\"Inter\",\"ospite\":\"Milan\",\"gol_casa\":2,\"gol_ospite\":1,"
                + "\"marcatori\":[{\"squadra\":\"casa\",\"nome\":\"Lautaro\",\"minuto\":\"23\"}]}}");
        // The subtitle holds the plain answer text. The other fields become cards and pictures
        // below it.
        assertEquals("Ha vinto l'Inter 2-1.", main.subtitleView.getText().toString());
        String seen = shown();
        // The scorer's squadra is casa here, so Lautaro is listed with Inter.
        assertTrue(seen, seen.contains("Parigi") && seen.contains("Inter  2 - 1  Milan") && seen.contains("⚽ Lautaro 23' · Inter"));
        assertTrue(prefs.getDiag().contains("Risposta basata su 6 notizie"));
        // Three pictures: the image, the formula and the graph. The weather, the score and the
        // news are text.
        waitFor("picture, formula and graph", () -> pictures() == 3);
        assertEquals("x^2-4", PhoneStandIn.get().lastRequest("grafico").optJSONArray("funzioni").optString(0));
        tap("Verifica con Google");
        waitFor("verification row", () -> shown().contains("✓ Risposta verificata con Google"));
    }

    // ---- Rules the questions rest on ----

    @Test
    public void aCancelledQuestionIsDroppedAndAFailedOneTellsWhy() throws Exception {
        start();
        // type() without waiting for the answer, so the status tap cancels the question while it
        // is still open.
        type("Che ore sono?");
        main.status.performClick();
        assertEquals(Localizer.getText("tapToAsk"), main.titleText.getText().toString());
        // The phone still answers, as the log shows. The extra 300 ms and an idle let any late
        // post to the screen run before the check that it was dropped.
        waitFor("late answer", () -> prefs.getDiag().contains("Risposta (Bluetooth)"));
        Thread.sleep(300);
        idle();
        assertFalse(main.scroll.isShown());

        // With the key emptied, the question cannot be sent and fails. The title shows the reason
        // and the state goes back to 0.
        prefs.setApiKey("");
        type("Che ore sono?");
        waitFor("error shown", () -> main.titleText.getText().toString().contains("Inserisci la chiave API di Gemini"));
        assertEquals(0, main.status.getState());
    }

    @Test
    public void aMissingModelFallsBackToTheNextAndRestsAWhile() throws Exception {
        WatchHost.wifi(true);
        prefs.setLiveOn(false);
        // A saved model that the log is expected to report as unavailable, which leads to the
        // fallback gemini-3.5-flash-lite.
        prefs.p.edit().putString("model", "modello-ritirato").commit();
        start();
        WatchHost.speak(wav(tone(0.5)));
        tap("🎤");
        waitFor("spoken answer", () -> main.scroll.isShown() && main.subtitleView.getText().toString().contains("parole"));
        ask("Ciao");
        // "Ciao": 1 word in the singular form and 4 characters.
        assertEquals("«Ciao»: 1 parola, 4 caratteri.", main.subtitleView.getText().toString());
        String diag = prefs.getDiag();
        assertTrue(diag, diag.contains("Risposta a flusso non riuscita") && diag.contains("Risposto con il modello di riserva gemini-3.5-flash-lite"));
        // Resting after its failure, the missing model is not asked again.
        assertEquals(diag, diag.indexOf("modello-ritirato non disponibile"), diag.lastIndexOf("modello-ritirato non disponibile"));
    }

    @Test
    public void liveThatCannotOpenFallsBackToTheClassicQuestion() throws Exception {
        WatchHost.wifi(true);
        // A fixed Live model that the session closes with code 1008, which forces the classic
        // path. The "(audio " title shows the classic answer came from the same recording.
        prefs.p.edit().putString("liveModelFixed", "gemini-0.9-live-ritirato").commit();
        start();
        WatchHost.speak(wav(tone(0.5)));
        tap("🎤");
        waitFor("classic answer", () -> main.scroll.isShown() && main.subtitleView.getText().toString().contains("parole"));
        assertTrue(main.titleView.getText().toString().startsWith("(audio "));
        assertTrue(prefs.getDiag(), prefs.getDiag().contains("ERRORE Live: Live chiuso (1008)"));
    }

    // ---- helpers ----

    /** Asks Live by voice and waits until the turn has played out. */
    void live(String json) throws Exception {
        // The title view of the current answer. A new answer builds a new one, so a changed
        // reference marks the turn's start.
        TextView before = main.titleView;
        WatchHost.speak(said(json));
        tap("🎤");
        // The first voice shows a new answer with Stop; Stop goes when the turn has played out.
        waitFor("turn played out for " + json, () -> main.titleView != before && find(main.answerLayout, "Stop") == null);
    }

    /** Pictures on the answer. */
    int pictures() {
        int n = 0;
        // Counts only the direct children of extras that are ImageViews.
        for (int i = 0; i < main.extras.getChildCount(); i++) if (main.extras.getChildAt(i) instanceof ImageView) n++;
        return n;
    }

    /** Types the question and waits for its answer. */
    void ask(String question) throws Exception {
        type(question);
        // Waits until the answer's scroll is visible and its subtitle view exists.
        waitFor("answer to " + question, () -> main.scroll.isShown() && main.subtitleView != null);
    }

    void type(String question) {
        // If an answer is showing, back closes it first so that tap can find ⌨ among the shown
        // views.
        if (main.scroll.isShown()) main.onBackPressed();
        tap("⌨");
        main.input.setText(question);
        // Sends through the editor action, as the keyboard's Send key would.
        main.input.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    void start() {
        // Built from the launcher intent, as the home screen starts the app. setup() takes it from
        // create to visible.
        screen = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        main = screen.setup().get();
    }

    void idle() {
        // Runs the main-looper tasks due within the next 20 ms of the looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Idles the main looper in step with real time until the condition holds (at most 15 s). */
    void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // 750 rounds of 20 ms give the 15 s bound. The sleep lets background threads move on, and
        // the idle runs what they posted to the main thread.
        for (int i = 0; i < 750 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        // On a timeout the message carries the screen's text and the diagnostic log, so a failure
        // shows where the flow stopped.
        assertTrue(what + " within 15 s; screen: " + shown() + "\nlog: " + prefs.getDiag(), done.getAsBoolean());
    }

    String shown() {
        return WatchHost.texts(main.getWindow().getDecorView());
    }

    static View find(View v, String text) {
        // Hidden views and everything under them are skipped, so tap never clicks something not on
        // screen.
        if (!v.isShown()) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
        // Depth first, and the first match wins. The instanceof check in the loop ends it at once
        // for views that are not groups.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    void tap(String text) {
        View v = find(main.getWindow().getDecorView(), text);
        assertNotNull("nothing on screen reads " + text + ": " + shown(), v);
        // performClick returns true only if a click listener ran, so this also checks that the
        // view reacts.
        assertTrue(v.performClick());
    }

    /** A fifth of a second of quiet, then a tone of s seconds, at 16 kHz. */
    static byte[] tone(double s) {
        // (s + 0.2) seconds at 16000 samples a second and 2 bytes a sample: tone(0.5) gives 11200
        // samples, or 22400 bytes.
        ByteBuffer b = ByteBuffer.allocate((int) ((s + 0.2) * 16000) * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The first 3200 samples, a fifth of a second, are silent; then a 300 Hz sine of amplitude
        // 8000.
        for (int i = 0; b.hasRemaining(); i++) b.putShort((short) (i < 3200 ? 0 : 8000 * Math.sin(2 * Math.PI * 300 * i / 16000.0)));
        return b.array();
    }

    /** Speech the model stand-ins read as this JSON: its text as the samples, spaces to half a second, after a fifth of quiet. */
    File said(String json) throws Exception {
        // 6400 zero bytes are 3200 samples, a fifth of a second. The 16000 bytes after them are
        // 8000 samples, half a second.
        byte[] j = json.getBytes(StandardCharsets.UTF_8), pcm = new byte[6400 + 16000];
        // The JSON overwrites the start of the spaces, so it must fit in 16000 bytes or arraycopy
        // throws.
        Arrays.fill(pcm, 6400, pcm.length, (byte) ' ');
        System.arraycopy(j, 0, pcm, 6400, j.length);
        return wav(pcm);
    }

    /** 16 kHz mono 16-bit WAV holding these bytes as its samples. */
    File wav(byte[] pcm) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        // The 44-byte header: RIFF size is 36 plus the data, a 16-byte fmt chunk, PCM format 1,
        // one channel, 16000 Hz, byte rate 32000 (16000 × 2), block align 2 and 16 bits.
        b.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(pcm.length).put(pcm);
        File f = File.createTempFile("voce", ".wav");
        // The file is removed when the JVM exits.
        f.deleteOnExit();
        Files.write(f.toPath(), b.array());
        return f;
    }
}
