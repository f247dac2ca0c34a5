/*
 * Drives the whole app under Robolectric against PhoneStandIn over the shadowed Bluetooth link.
 * Each test launches MainActivity, types a question whose JSON becomes the model's answer, and
 * then clicks views found by their text in the answer or footer layouts. say() writes a WAV whose
 * sample bytes are a JSON text and passes it to WatchHost.speak, so dictation and spoken choices
 * are scripted. The phone state is shared across tests, so setUp clears static flags and trims
 * Mario's chat, and tearDown closes any open gateway socket. All waiting goes through until(),
 * which sleeps in real time while advancing the main looper.
 */
package it.gemini.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import it.gemini.waponte.Waponte;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import standin.PhoneStandIn;

/**
 * Jobs 8, 9 and 10: a chat read through the phone or on the watch, with its photo, GIF, video,
 * PDF and voice note; a reply dictated and confirmed by voice, a voice note and a favourite; a chat
 * opened from an intent. The model's answer is
 * the typed question itself (a JSON object), and what the person says is a JSON object too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatchHost.PhoneDevice.class, WatchHost.RfcommSocket.class}, qualifiers = "it-" + WatchHost.SCREEN)
public class ChatJobsTest {
    // A question whose azioni hold one leggi_whatsapp action naming Mario Rossi; typed through
    // ask(), it opens Mario's chat.
    static final String READ_MARIO = "{\"domanda\":\"leggi i messaggi di Mario Rossi\",\"risposta\":\"Ecco.\","
            + "\"azioni\":[{\"tipo\":\"leggi_whatsapp\",\"testo\":\"Mario Rossi\"}]}";
    Application app;
    Prefs prefs;
    ActivityController<MainActivity> screen;
    MainActivity main;
    // The phone's shared JSON state; every read or change here is made while holding its lock.
    JSONObject phone;

    @Before
    public void setUp() throws Exception {
        WatchHost.setUp();
        app = RuntimeEnvironment.getApplication();
        // Static fields outlive a single test, so these are cleared and each test starts without
        // the previous one's alarm, WhatsApp or popup state.
        PhoneAlarm.alarmReady = false;
        WaWatch.started = false;
        AvvisoPopup.wakeReceiver = null;
        AvvisoPopup.pendingIntent = null;
        prefs = PhoneAlarm.getStore(app);
        prefs.setApiKey("chiave-di-prova");
        prefs.setAutoListen(false);
        // WAV, not AAC: the model stand-in reads what was said from the samples.
        prefs.setAac(false);
        // Every media file reports 12000 ms, which is where the "0:12" in the voice-note label
        // comes from.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(12000, 0));
        phone = PhoneStandIn.get().state();
        synchronized (phone) {
            // Mario's chat as the phone began it, whatever other tests sent to it.
            JSONArray mario = phone.getJSONArray("chat").getJSONObject(0).getJSONArray("messaggi");
            while (mario.length() > 7) mario.remove(7);
            // Removing wad undoes the false that the unlinked-WhatsApp test puts there.
            phone.remove("wad");
        }
    }

    @After
    public void tearDown() {
        // The socket is null when a test never connected, and then there is nothing to close.
        if (BluetoothGateway.socket != null) BluetoothGateway.closeConnection(BluetoothGateway.socket, "fine prova");
    }

    // ---- Job 8: chats with their media ----

    @Test
    public void aChatReadThroughThePhoneOpensItsPhotoGifAndVideoAndItsVoiceNotesPlay() throws Exception {
        launch();
        ask(READ_MARIO);
        String chat = texts(main.answerLayout);
        assertTrue(chat, chat.contains("Ciao! Ci vediamo stasera?\n") && chat.contains("Tu: Sì, alle 8\n"));
        TextView photo = button(main.answerLayout, "📷"), gif = button(main.answerLayout, "🎞 GIF");
        // Photo and GIF thumbnails load asynchronously, so the test waits until both drawables
        // have been replaced.
        until(() -> photo.getCompoundDrawables()[1] instanceof BitmapDrawable && gif.getCompoundDrawables()[1] instanceof AnimationDrawable);
        assertEquals(8, ((AnimationDrawable) gif.getCompoundDrawables()[1]).getNumberOfFrames());

        photo.performClick();
        until(() -> main.zoomView instanceof ZoomImageView);
        // The full photo is fetched from the phone by its id, f1.
        assertEquals("f1", PhoneStandIn.get().lastRequest("foto").getString("id"));
        assertEquals(931, ((ZoomImageView) main.zoomView).image.getWidth());
        assertEquals("↩  Rispondi\n", texts(main.footerView));
        main.onBackPressed();
        assertNull(main.footerView);

        button(main.answerLayout, "🎬 Video").performClick();
        started(VideoActivity.class);
        // 49152 bytes is 48 KB; the video has to be written to the cache above that size before it
        // plays.
        assertTrue(new File(app.getCacheDir(), "video_chat.mp4").length() > 49152);

        ask("{\"domanda\":\"fammi sentire i vocali\",\"risposta\":\"Ecco.\",\"azioni\":[{\"tipo\":\"ascolta_vocale\"}]}");
        assertTrue(texts(main.answerLayout).contains("\nVocale di Mario Rossi.\n▶ Mario Rossi  0:12\n"));
        button(main.answerLayout, "▶ Mario Rossi").performClick();
        until(() -> main.footerView instanceof VoiceMessageView && ((VoiceMessageView) main.footerView).playing);
        assertEquals("v1", PhoneStandIn.get().lastRequest("vocale_audio").getString("id"));
    }

    @Test
    public void aPdfOpensPageByPageAndIsSummarisedAndATextDocumentIsRead() throws Exception {
        launch();
        ask(READ_MARIO);
        button(main.answerLayout, "📄 PDF").performClick();
        until(() -> main.footerView != null);
        // On the first page the footer has no ‹, only the counter, ›, ✨ and ↩.
        assertEquals("1 / 2\n›\n✨\n↩\n", texts(main.footerView));
        button(main.footerView, "›").performClick();
        until(() -> texts(main.footerView).startsWith("‹\n2 / 2\n"));
        // The second page is requested as pagina 1, so pages are numbered from 0 on the phone.
        assertEquals(1, PhoneStandIn.get().lastRequest("pdf").getInt("pagina"));
        // The generation is noted first, so the wait needs a new answer and not the one already
        // shown.
        int shown = main.answerGeneration;
        button(main.footerView, "✨").performClick();
        until(() -> main.answerGeneration > shown && main.scroll.getVisibility() == View.VISIBLE);
        assertNull(main.footerView);
        assertTrue(String.valueOf(main.subtitleView.getText()), main.subtitleView.getText().toString().contains("Totale: 1.250 €"));

        ask("{\"domanda\":\"leggi i messaggi di Famiglia\",\"risposta\":\"Ecco.\",\"azioni\":[{\"tipo\":\"leggi_whatsapp\",\"testo\":\"Famiglia\"}]}");
        button(main.answerLayout, "📄 TXT").performClick();
        until(() -> texts(main.answerLayout).startsWith("📄 Spesa.txt\nLatte\nUova\nPane\nFarina per il dolce\n"));
    }

    @Test
    public void whenThePhonesWhatsAppIsNotLinkedTheWatchReadsItsOwnAndRepliesFromThePhoto() throws Exception {
        synchronized (phone) {
            phone.put("wad", false);
        }
        // The watch's own WhatsApp data in files/waponte: wa.json marks it linked, and
        // arrivi/1.json holds an incoming photo message with a 64 × 48 JPEG in Base64.
        File wa = new File(app.getFilesDir(), "waponte");
        new File(wa, "arrivi").mkdirs();
        Files.write(new File(wa, "wa.json").toPath(), "{\"collegato\":true,\"numero\":\"393330000000\",\"messaggi\":[]}".getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpg);
        Files.write(new File(wa, "arrivi/1.json").toPath(), new JSONObject().put("numero", "393331234567").put("nome", "Mario")
                .put("foto", true).put("testo", "Il mare oggi").put("dati", Base64.getEncoder().encodeToString(jpg.toByteArray()))
                .toString().getBytes(StandardCharsets.UTF_8));
        // The phone's last whatsapp request, noted before launch so the end can show that no newer
        // one was made.
        JSONObject sentByPhone = PhoneStandIn.get().lastRequest("whatsapp");
        launch();
        until(WaWatch::isReady);
        ask(READ_MARIO);
        assertTrue(texts(main.answerLayout), texts(main.answerLayout).contains("Il mare oggi\n📷\n"));
        button(main.answerLayout, "📷").performClick();
        until(() -> main.zoomView instanceof ZoomImageView);
        // A width of 64 identifies the watch's own photo and not the phone's 931-pixel one.
        assertEquals(64, ((ZoomImageView) main.zoomView).image.getWidth());

        button(main.footerView, "Rispondi").performClick();
        assertNull(main.footerView);
        say("{\"messaggio\":\"Bellissimo!\"}");
        until(() -> texts(main.answerLayout).contains("➤ Invia a Mario Rossi"));
        button(main.answerLayout, "➤ Invia a Mario Rossi").performClick();
        until(() -> texts(main.answerLayout).contains("✓ "));
        JSONArray all = new JSONArray(Waponte.messaggi());
        assertEquals("Bellissimo!", all.getJSONObject(0).getString("testo"));
        // The reply comes first in Waponte.messaggi() and quotes the message after it, the photo.
        assertEquals(all.getJSONObject(1).getString("id"), all.getJSONObject(0).getString("cita"));
        // The same object means the phone received no new whatsapp request, so the reply went
        // through the watch.
        assertSame(sentByPhone, PhoneStandIn.get().lastRequest("whatsapp"));
    }

    // ---- Job 9: reply and send ----

    @Test
    public void aMessageTheModelPreparesIsSentWhenThePersonSaysInvia() throws Exception {
        prefs.setReadOutcome(true);
        launch();
        ask("{\"domanda\":\"scrivi a Mario Rossi che arrivo alle otto\",\"risposta\":\"Arrivo alle otto.\",\"azioni\":"
                + "[{\"tipo\":\"whatsapp\",\"testo\":\"Mario Rossi\",\"messaggio\":\"Arrivo alle otto.\"}]}");
        // The watch says "Dimmi invia o annulla", then listens.
        until(() -> main.voiceActive);
        assertTrue(texts(main.answerLayout), texts(main.answerLayout).contains("➤ Invia a Mario Rossi\n🎤 Di' «invia» o «annulla»\n"));
        say("{\"scelta\":\"invia\"}");
        until(() -> texts(main.answerLayout).contains("✓ Messaggio inviato a Mario"));
        assertEquals("Arrivo alle otto.", lastMessage().getString("testo"));
    }

    @Test
    public void aReplyFromAPdfKeepsItsQuoteThroughARetryAndAnnullaLeavesItUnsentUntilTapped() throws Exception {
        prefs.setReadOutcome(true);
        launch();
        ask(READ_MARIO);
        button(main.answerLayout, "📄 PDF").performClick();
        until(() -> main.footerView != null);
        button(main.footerView, "↩").performClick();
        // An empty message leads to the "not heard" line and a retry button.
        say("{\"messaggio\":\"\"}");
        until(() -> texts(main.answerLayout).contains("Non ho sentito il messaggio per Mario Rossi.\n🎤 Riprova · Mario Rossi\n"));
        button(main.answerLayout, "🎤 Riprova · Mario Rossi").performClick();
        say("{\"messaggio\":\"Va bene il preventivo.\"}");
        until(() -> main.voiceActive);
        say("{\"scelta\":\"annulla\"}");
        until(() -> texts(main.answerLayout).contains("Non inviato: resta qui se cambi idea"));
        // After annulla the phone's last message is still m7, so nothing was sent.
        assertEquals("m7", lastMessage().getString("id"));
        button(main.answerLayout, "➤ Invia a Mario Rossi").performClick();
        until(() -> texts(main.answerLayout).contains("✓ Messaggio inviato a Mario"));
        assertEquals("Va bene il preventivo.", lastMessage().getString("testo"));
        // The reply quotes m7, the PDF it was started from, even after the retry.
        assertEquals("m7", lastMessage().getString("cita"));
    }

    @Test
    public void aVoiceNoteRecordedOnTheWatchReachesThePhone() throws Exception {
        launch();
        ask(READ_MARIO);
        TextView to = button(main.answerLayout, "🎙 Vocale a Mario Rossi");
        to.performClick();
        send(record());
        until(() -> main.voicePanel == null && to.getText().toString().startsWith("✓ Vocale inviato a Mario Rossi"));
        JSONObject note = lastMessage();
        assertEquals("vocale", note.getString("tipo"));
        assertTrue(note.getBoolean("mio"));
        // The note points at the media id the watch uploaded through wa_audio.
        assertEquals(PhoneStandIn.get().lastRequest("wa_audio").getString("vid"), note.getString("media"));
    }

    @Test
    public void aVoiceNoteThePhoneDoesNotConfirmInTimeIsCheckedAgainByItsButton() throws Exception {
        launch();
        ask("{\"domanda\":\"leggi i messaggi Telegram di Giulia Neri\",\"risposta\":\"Ecco.\",\"azioni\":[{\"tipo\":\"leggi_whatsapp\",\"testo\":\"Giulia Neri su Telegram\"}]}");
        TextView to = button(main.answerLayout, "🎙 Vocale a Giulia Neri · Telegram");
        to.performClick();
        VoiceNoteView recorder = record();
        // Giulia's chat as it is before the send, for comparison once the phone is free again.
        String last = lastMessage(2).toString();
        // The phone is busy and answers nothing for a minute.
        CountDownLatch busy = new CountDownLatch(1), free = new CountDownLatch(1);
        // This thread holds the phone state's lock until free is counted down, and busy confirms
        // the lock is held before the send starts.
        new Thread(() -> {
            synchronized (phone) {
                busy.countDown();
                try {
                    free.await();
                } catch (InterruptedException ignored) {
                }
            }
        }).start();
        try {
            busy.await();
            send(recorder);
            // Waits up to 75 s for the button to show the unconfirmed state.
            assertTrue(until(() -> to.getText().toString().startsWith("⏳ Non confermato: il telefono non risponde"), 75000));
        } finally {
            // Releases the lock even when the assertion fails, so later steps and tests are not
            // blocked.
            free.countDown();
        }
        // The send the phone held back reaches its chat; then the button asks how it went.
        until(() -> {
            try {
                // A failed read counts as not yet changed, and polling goes on.
                return !lastMessage(2).toString().equals(last);
            } catch (Exception e) {
                return false;
            }
        });
        // Tapping the unconfirmed button checks the send again.
        to.performClick();
        until(() -> to.getText().toString().startsWith("✓ Vocale inviato a Giulia Neri"));
        assertEquals(PhoneStandIn.get().lastRequest("wa_audio").getString("vid"), lastMessage(2).getString("media"));
    }

    @Test
    public void aFavouriteChosenInRapidiIsDictatedAndSentOrRecorded() throws Exception {
        launch();
        RapidiActivity quick = favourites();
        // The row's first button dictates a message; the favourites screen finishes and hands over
        // to the main screen.
        rowOf(quick, "Mario Rossi").getChildAt(0).performClick();
        assertTrue(quick.isFinishing());
        // The main screen is brought back to the front, as if it had been uncovered.
        screen.restart().resume();
        assertEquals("WhatsApp a Mario Rossi: detta il messaggio", main.titleText.getText().toString());
        say("{\"messaggio\":\"Ci sentiamo dopo.\"}");
        until(() -> texts(main.answerLayout).contains("➤ Invia a Mario Rossi"));
        button(main.answerLayout, "➤ Invia a Mario Rossi").performClick();
        until(() -> texts(main.answerLayout).contains("✓ Messaggio inviato a Mario"));
        assertEquals("Ci sentiamo dopo.", lastMessage().getString("testo"));

        // A long press is a voice note: the recorder opens over the main screen.
        quick = favourites();
        // A long press on the same button records a voice note instead.
        rowOf(quick, "Mario Rossi").getChildAt(0).performLongClick();
        screen.restart().resume();
        assertTrue(main.voicePanel != null && texts(main.answerLayout).contains("🎙 Mario Rossi"));
    }

    // ---- Job 10: a chat opened from an intent (find my watch stopped from its notification: BackgroundJobsTest) ----

    @Test
    public void aChatOpensFromItsAlertAndFromAFavouriteCard() throws Exception {
        launch();
        PhoneStandIn.get().pushMessage("WhatsApp", "Anna Bianchi", "Ci sei domani?");
        // The alert popup is built from the intent the app started when the message arrived.
        Activity popup = Robolectric.buildActivity(AvvisoPopup.class, started(AvvisoPopup.class)).setup().get();
        button(popup.getWindow().getDecorView(), "Apri chat").performClick();
        // The popup's intent for MainActivity goes to the existing screen as a new intent.
        screen.newIntent(started(MainActivity.class));
        until(() -> main.subtitleView != null && texts(main.answerLayout).contains("Ci sei domani?"));
        assertTrue(texts(main.answerLayout).contains("Messaggi nuovi. "));
        assertEquals("Messaggi aggiornati", main.titleView.getText().toString());
        // The phone marks the chat read.
        until(() -> PhoneStandIn.get().lastRequest("chat_letta") != null
                && "Anna Bianchi".equals(PhoneStandIn.get().lastRequest("chat_letta").optString("chi")));

        // A favourite's card, with the main screen closed: Giulia's chat is on Telegram.
        RapidiActivity quick = favourites();
        screen.destroy();
        ViewGroup row = rowOf(quick, "Giulia Neri"), list = (ViewGroup) row.getParent();
        // A favourite's card is the view just before its row of buttons.
        list.getChildAt(list.indexOfChild(row) - 1).performClick();
        Intent open = started(MainActivity.class);
        assertTrue(open.getBooleanExtra("daPreferiti", false));
        main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        until(() -> main.subtitleView != null && texts(main.answerLayout).contains("Hai visto il mio messaggio?"));
        // Giulia's chat is read from the phone with app set to telegram.
        assertEquals("telegram", PhoneStandIn.get().lastRequest("wa_leggi").getString("app"));
    }

    // ---- helpers ----

    /** The app started from its launcher, once it has joined the phone. */
    void launch() throws Exception {
        // Built from the launcher intent, as a tap on the app's icon would be.
        screen = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        main = screen.get();
        until(BluetoothGateway::isConnected);
    }

    /** A typed question, as the person writes it and sends it. */
    void ask(String question) throws Exception {
        int shown = main.answerGeneration;
        main.typeOrSend();
        main.input.setText(question);
        // The editor's send action, as from the keyboard's send key.
        main.input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        until(() -> main.answerGeneration > shown && main.scroll.getVisibility() == View.VISIBLE);
    }

    /** The person says this: after 0.3 s of quiet, a sound whose samples are the text, which the model hears as its JSON. */
    static void say(String json) throws Exception {
        // 9600 NUL characters are 9600 zero bytes, that is 4800 16-bit samples at 16000 Hz, or 0.3
        // s of silence before the text.
        StringBuilder t = new StringBuilder(new String(new char[9600]) + json);
        while (t.length() < 22000) t.append(' ');
        byte[] d = t.toString().getBytes(StandardCharsets.UTF_8);
        File f = File.createTempFile("detto", ".wav");
        // A 44-byte WAV header: the RIFF size is 36 plus the data, then a 16-byte PCM fmt chunk
        // (mono, 16000 Hz, 32000 bytes/s, 2-byte frames, 16 bits), then the data chunk.
        Files.write(f.toPath(), ByteBuffer.allocate(44 + d.length).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes(StandardCharsets.US_ASCII))
                .putInt(36 + d.length).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(d.length).put(d).array());
        WatchHost.speak(f);
    }

    /** The chat's voice recorder, once it has recorded a second of the person speaking and paused. */
    VoiceNoteView record() throws Exception {
        VoiceNoteView recorder = main.voicePanel;
        until(() -> recorder.getWidth() > 0);
        // cx and cy, read by reflection, are where the recorder's ring is centred.
        float cx = ReflectionHelpers.getField(recorder, "cx"), cy = ReflectionHelpers.getField(recorder, "cy");
        // Tap to start recording, speak, let 1.5 s pass (until with a condition that never holds),
        // then tap to pause.
        tap(recorder, cx, cy);
        say("{\"vocale\":true}");
        until(() -> false, 1500);
        tap(recorder, cx, cy);
        return recorder;
    }

    /** Taps the recorder's send button, right of the row under the ring. */
    static void send(VoiceNoteView recorder) {
        // The send button sits at cx + smallR + gap on the row below the ring.
        float x = (float) ReflectionHelpers.getField(recorder, "cx") + (float) ReflectionHelpers.getField(recorder, "smallR")
                + (float) ReflectionHelpers.getField(recorder, "gap");
        tap(recorder, x, ReflectionHelpers.getField(recorder, "rowY"));
    }

    /** The main screen goes behind RapidiActivity's contacts tab, once the favourites are shown. */
    RapidiActivity favourites() throws Exception {
        // Pausing and stopping the main screen leaves it behind the favourites, as when another
        // screen covers it.
        screen.pause().stop();
        RapidiActivity quick = Robolectric.buildActivity(RapidiActivity.class).setup().get();
        until(() -> texts(quick.getWindow().getDecorView()).contains("Mario Rossi"));
        return quick;
    }

    /** The row of buttons under a favourite's card. */
    static ViewGroup rowOf(Activity a, String name) {
        View card = button(a.getWindow().getDecorView(), name);
        while (!(card.getParent() instanceof ViewGroup && ((ViewGroup) card.getParent()).getChildCount() > 4)) card = (View) card.getParent();
        ViewGroup list = (ViewGroup) card.getParent();
        // The button row is the sibling right after the card.
        return (ViewGroup) list.getChildAt(list.indexOfChild(card) + 1);
    }

    /** The last message of Mario's chat on the phone. */
    JSONObject lastMessage() throws Exception {
        return lastMessage(0);
    }

    /** The last message of the phone's chat at that place: 0 Mario, 2 Giulia on Telegram. */
    JSONObject lastMessage(int chat) throws Exception {
        synchronized (phone) {
            JSONArray ms = phone.getJSONArray("chat").getJSONObject(chat).getJSONArray("messaggi");
            // A copy made through toString, so the caller can read it after the lock is released.
            return new JSONObject(ms.getJSONObject(ms.length() - 1).toString());
        }
    }

    /** The activity of that class the app started (waiting up to 15 s). */
    Intent started(Class<? extends Activity> type) throws Exception {
        Intent[] found = new Intent[1];
        until(() -> {
            // Drains the queue of started activities and stops at the first of the wanted class;
            // intents of other classes are taken off the queue as it goes.
            for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null;) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Both events share the down time t with an event time of t + 50 and no meta state.
            MotionEvent e = MotionEvent.obtain(t, t + 50, action, x, y, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    static TextView button(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertFalse("no \"" + text + "\" in:\n" + texts(root), found.isEmpty());
        // When several views match, a Button is preferred; otherwise the first match is returned.
        for (View v : found) if (v instanceof android.widget.Button) return (TextView) v;
        return (TextView) found.get(0);
    }

    static String texts(View v) {
        // Depth-first, each TextView's text followed by a newline; the assertions above match on
        // that layout.
        StringBuilder out = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) out.append(texts(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        WatchHost.until("condition not met in 15 s", 15000, done);
    }

    /** Lets real time pass with the main looper keeping up, until the condition holds or ms are over. */
    static boolean until(BooleanSupplier done, long ms) throws InterruptedException {
        // Each 20 ms step sleeps for real so background threads can run, then idles the main
        // looper by the same amount. done is checked once more at the end so the result reflects
        // the final state.
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return done.getAsBoolean();
    }
}
