/*
 * Robolectric tests that open the watch's screens for quick commands and favourites, replies,
 * alarms, finding the phone, emergency and history, tap their views by visible text, and check
 * both what is shown and the JSON state of the simulated phone from PhoneStandIn. setUp resets
 * WatchHost, gives Prefs and GatewayClient a fresh Prefs set to Italian, and keeps the phone state
 * as text; tearDown closes any open Bluetooth socket and writes that text back through restore.
 * Tests change phone state inside synchronized(phone), the same lock restore and device take. Work
 * done in the background is awaited with WatchHost.until, which polls a condition under a time
 * limit.
 */
package it.gemini.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static it.gemini.watch.WatchHost.texts;
import static it.gemini.watch.WatchHost.until;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import standin.PhoneStandIn;

/** The screens opened from the home and contacts tabs, driven by taps, with the stand-in phone answering. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatchHost.PhoneDevice.class, WatchHost.RfcommSocket.class}, qualifiers = WatchHost.SCREEN)
public class ScreenJobsTest {
    Application app;
    Prefs prefs;
    // The phone's live state object, the one the phone side answers from; tests read it directly
    // and change it only under its own lock.
    JSONObject phone;
    // Taken as text so that later changes to phone cannot alter the snapshot.
    String before;

    @Before
    public void setUp() throws Exception {
        WatchHost.setUp();
        app = RuntimeEnvironment.getApplication();
        Prefs.appContext = app;
        prefs = new Prefs(app);
        // Every expected label below is Italian, so the language is fixed before any screen is
        // built.
        prefs.setLingua("it");
        GatewayClient.setHost(prefs);
        phone = PhoneStandIn.get().state();
        before = phone.toString();
    }

    @After
    public void tearDown() throws Exception {
        // A socket left open by a test would carry its connection into the next one.
        if (BluetoothGateway.socket != null) BluetoothGateway.closeConnection(BluetoothGateway.socket, "fine prova");
        restore(phone, before);
    }

    /** Puts the phone's state back as it was, so that no test sees what another did. */
    static void restore(JSONObject phone, String was) throws Exception {
        // The snapshot is parsed anew each time, so the values put back are fresh objects and the
        // saved text stays untouched.
        JSONObject old = new JSONObject(was);
        // Holding the lock keeps the phone from answering from a half-cleared or half-refilled
        // state.
        synchronized (phone) {
            // Keys are removed through the iterator of phone.keys(), which empties the same object
            // in place, so everyone holding this reference sees the restored state.
            for (java.util.Iterator<String> k = phone.keys(); k.hasNext(); k.remove()) k.next();
            for (java.util.Iterator<String> k = old.keys(); k.hasNext();) {
                String key = k.next();
                phone.put(key, old.get(key));
            }
        }
    }

    static String screen(Activity a) {
        // All texts of the window joined into one string; the checks below show each text followed
        // by a newline, such as "Telefono\n…\n".
        return texts(a.getWindow().getDecorView());
    }

    /** The shown view that reads this text (exactly, else in part). */
    static View find(View v, String text, boolean exact) {
        // A hidden view ends the search of its whole subtree, so text inside a hidden branch is
        // never matched.
        if (!v.isShown()) return null;
        String t = v instanceof TextView ? ((TextView) v).getText().toString() : null;
        // A matching TextView, which includes buttons and fields, is returned before its children
        // are looked at; otherwise children are searched in order and the first hit wins.
        if (t != null && (exact ? t.equals(text) : t.contains(text))) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text, exact);
            if (f != null) return f;
        }
        return null;
    }

    /** The first shown text field. */
    static EditText field(View v) {
        // Same depth-first walk as find: hidden fields are passed over, and the first shown
        // EditText in child order is returned.
        if (v instanceof EditText && v.isShown()) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText f = field(((ViewGroup) v).getChildAt(i));
            if (f != null) return f;
        }
        return null;
    }

    /** Taps what reads this text, as a finger does: the view, or the one holding it that takes taps. */
    static void tap(Activity a, String text) {
        tap(a.getWindow().getDecorView(), text);
    }

    static void tap(View root, String text) {
        // The exact match is tried over the whole tree first, so tapping "Annulla" reaches that
        // button and not "Annulla l'avviso", which also contains the word.
        View v = find(root, text, true);
        if (v == null) v = find(root, text, false);
        // If no view is clickable, the climb stops at the root, and performClick then fails the
        // assertion when nothing handles the click.
        assertNotNull("nothing on screen reads " + text, v);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        assertTrue(v.performClick());
    }

    static Intent started(Activity a) {
        // Each call consumes the next recorded intent, so a started activity can be checked only
        // once, in the order they were started; it is null when none is left.
        return shadowOf(a).getNextStartedActivity();
    }

    JSONObject device(String name) {
        synchronized (phone) {
            // Walks casa.dispositivi by name under the phone's lock; returns null when no device
            // has that name.
            for (int i = 0; i < phone.optJSONObject("casa").optJSONArray("dispositivi").length(); i++) {
                JSONObject d = phone.optJSONObject("casa").optJSONArray("dispositivi").optJSONObject(i);
                if (d.optString("nome").equals(name)) return d;
            }
        }
        return null;
    }

    @Test
    public void homeTabRunsAQuickCommandTogglesDoNotDisturbAndOpensItsScreens() throws Exception {
        // The light is forced off first so that the tap's effect shows as acceso turning true.
        synchronized (phone) { device("Luce soggiorno").put("acceso", false); }
        RapidiActivity a = Robolectric.buildActivity(RapidiActivity.class, new Intent().putExtra("tab", "casa")).setup().get();
        until("commands listed", 10000, () -> screen(a).contains("Buonanotte"));
        tap(a, "Luce soggiorno");
        // The screen records each command's outcome in the "gemini" preferences as "name|ok";
        // waiting on it makes sure the phone has already applied the command before its state is
        // read.
        until("command outcome polled", 10000, () -> "Luce soggiorno|ok".equals(a.getSharedPreferences("gemini", 0).getString("lastQuick", "")));
        assertTrue(device("Luce soggiorno").optBoolean("acceso"));

        // The button is found by the label for the current state: with attivo false it reads
        // dndOff, and after the switch it reads dndOn while the phone's flag is true.
        boolean dnd = phone.optJSONObject("dnd").optBoolean("attivo");
        tap(a, Localizer.getText(dnd ? "dndOn" : "dndOff"));
        until("do-not-disturb switched", 10000, () -> a.dndButton.getText().toString().equals(Localizer.getText(dnd ? "dndOff" : "dndOn")));
        assertEquals(!dnd, phone.optJSONObject("dnd").optBoolean("attivo"));

        tap(a, "Sveglie");
        assertEquals(SveglieActivity.class.getName(), started(a).getComponent().getClassName());
        tap(a, "Trova il telefono");
        assertEquals(TrovaActivity.class.getName(), started(a).getComponent().getClassName());
        tap(a, "Calendario");
        assertEquals(CalendarioActivity.class.getName(), started(a).getComponent().getClassName());
    }

    /** The action buttons under a favourite's card: WhatsApp, Telegram, call, as the favourite has them. */
    static ViewGroup actions(RapidiActivity a, String name) {
        // Stops one short of the end because the row after a card holds its buttons; a card
        // matches only when its first line is exactly the name.
        for (int i = 0; i < a.listLayout.getChildCount() - 1; i++) {
            if (texts(a.listLayout.getChildAt(i)).startsWith(name + "\n")) return (ViewGroup) a.listLayout.getChildAt(i + 1);
        }
        throw new AssertionError("no favourite " + name);
    }

    RapidiActivity contacts() throws Exception {
        // Without a "tab" extra the screen opens on the favourites, which this waits for.
        RapidiActivity a = Robolectric.buildActivity(RapidiActivity.class).setup().get();
        until("favourites listed", 10000, () -> screen(a).contains("Giulia Neri"));
        return a;
    }

    @Test
    public void contactsTabCallsMessagesAndOpensFavouritesAndHistory() throws Exception {
        RapidiActivity a = contacts();
        int calls = phone.optJSONArray("chiamate").length();
        // Child positions depend on which buttons a favourite has; here position 1 places the
        // call.
        actions(a, "Mario Rossi").getChildAt(1).performClick();
        until("call placed", 10000, () -> screen(a).contains("Chiamo Mario Rossi"));
        // A placed call adds one entry to the phone's chiamate list and sends the number in the
        // chiama request.
        assertEquals(calls + 1, phone.optJSONArray("chiamate").length());
        assertEquals("+393331234567", PhoneStandIn.get().lastRequest("chiama").optString("numero"));

        tap(a, "Cronologia");
        assertEquals(CronologiaActivity.class.getName(), started(a).getComponent().getClassName());
        // Tapping a favourite's name opens its chat: the intent carries the contact and app as
        // avvisoChi and avvisoApp, and the favourites screen closes, hence the fresh screens b, c
        // and d below.
        tap(a, "Mario Rossi");
        Intent chat = started(a);
        assertEquals("Mario Rossi", chat.getStringExtra("avvisoChi"));
        assertEquals("whatsapp", chat.getStringExtra("avvisoApp"));
        assertTrue(a.isFinishing());

        // A tap on the WhatsApp button hands the contact to the main screen; a long press on the
        // Telegram one asks for a voice message.
        RapidiActivity b = contacts();
        actions(b, "Mario Rossi").getChildAt(0).performClick();
        // pendingFavorite is a static that carries the choice to the main screen; comparing its
        // whole text checks both keys and their order.
        assertEquals("{\"nome\":\"Mario Rossi\",\"numero\":\"+393331234567\"}", RapidiActivity.pendingFavorite.toString());
        assertTrue(b.isFinishing());
        RapidiActivity c = contacts();
        actions(c, "Giulia Neri").getChildAt(0).performLongClick();
        // A long press marks the choice with " · Telegram" after the name and sets audio, for a
        // voice message.
        assertEquals("Giulia Neri · Telegram", RapidiActivity.pendingFavorite.optString("nome"));
        assertTrue(RapidiActivity.pendingFavorite.optBoolean("audio"));

        // A message from a favourite shows on its card with a badge; opening the chat reads it.
        PhoneStandIn.get().pushMessage("WhatsApp", "Anna Bianchi", "Arrivo tra poco");
        RapidiActivity d = Robolectric.buildActivity(RapidiActivity.class).setup().get();
        // The unread count shows as its own line, "1", between the name and the preview.
        until("preview shown", 10000, () -> screen(d).contains("Anna Bianchi\n1\nArrivo tra poco\n"));
        tap(d, "Arrivo tra poco");
        // MainActivity is built from the intent the favourites screen started, as the system would
        // launch it, and opening the chat is what sends chat_letta.
        Robolectric.buildActivity(MainActivity.class, started(d)).setup();
        // String.valueOf turns a request not yet made into the text "null", so the wait keeps
        // polling instead of throwing.
        until("chat read", 10000, () -> String.valueOf(PhoneStandIn.get().lastRequest("chat_letta")).contains("Anna Bianchi"));
        RapidiActivity e = Robolectric.buildActivity(RapidiActivity.class).setup().get();
        // With the chat read, the preview follows the name directly, with no count line between
        // them.
        until("badge gone", 10000, () -> screen(e).contains("Anna Bianchi\nArrivo tra poco\n"));
    }

    RispostaActivity reply(String chi, String via, String key) {
        return Robolectric.buildActivity(RispostaActivity.class,
                RispostaActivity.buildIntent(app, chi, via, "Ci vediamo stasera?", key, false)).setup().get();
    }

    /** Waits for the reply screen to close and returns what the phone was asked, by that op, to send. */
    String sent(RispostaActivity a, String op) throws Exception {
        // The reply screen closes once it has sent, so the request is read only after that.
        until("reply sent", 10000, a::isFinishing);
        return PhoneStandIn.get().lastRequest(op).optString("testo");
    }

    @Test
    public void quickReplySendsASuggestionAnEmojiAPresetOrTypedTextOrOpensDictation() throws Exception {
        // With a model key set the suggestion request goes ahead; the reply test further down
        // shows the failure without one.
        prefs.setApiKey("chiave-gemini-di-prova");
        RispostaActivity a = reply("Mario Rossi", "WhatsApp", "");
        tap(a, "✨ Suggerisci con Gemini");
        until("suggestions shown", 10000, () -> texts(a.sugBox).contains("Ci vediamo stasera?"));
        // Each suggestion is one line of sugBox, and the text sent is the label without its first
        // two characters.
        String suggestion = texts(a.sugBox).split("\n")[0];
        tap(a, suggestion);
        assertEquals(suggestion.substring(2), sent(a, "whatsapp"));
        assertEquals("Mario Rossi", PhoneStandIn.get().lastRequest("whatsapp").optString("chi"));
        // The emoji and the preset are sent as their labels; "Scrivi" instead shows a text field,
        // which is filled and sent with the send button.
        for (String choice : new String[] {"👍", "Arrivo!", "Scrivi"}) {
            RispostaActivity b = reply("Mario Rossi", "WhatsApp", "");
            tap(b, choice);
            if (choice.equals("Scrivi")) {
                field(b.root).setText("A dopo");
                tap(b, "➤ Invia");
            }
            assertEquals(choice.equals("Scrivi") ? "A dopo" : choice, sent(b, "whatsapp"));
        }
        RispostaActivity c = reply("Giulia Neri", "Telegram", "");
        // Dictation is left to the chat itself: the screen opens the chat with the same two extras
        // as a favourite's tap and closes.
        tap(c, "Detta (apre la chat)");
        Intent chat = started(c);
        assertEquals("Giulia Neri", chat.getStringExtra("avvisoChi"));
        assertEquals("Telegram", chat.getStringExtra("avvisoApp"));
        assertTrue(c.isFinishing());
    }

    @Test
    public void alarmsScreenListsThePhoneAlarmsAndSwitchesStopsAndSnoozesThem() throws Exception {
        SveglieActivity a;
        // Holding the lock keeps the phone from answering while the screen opens, so the loading
        // line can be caught, and the alarm put here is what the phone answers with afterwards.
        synchronized (phone) { // the phone answers once this block ends
            phone.put("sveglie", new org.json.JSONArray("[{\"ora\":\"07:00\",\"attiva\":true,\"giorni\":\"1-5\",\"nome\":\"Lavoro\"}]")).put("suona", true);
            a = Robolectric.buildActivity(SveglieActivity.class).setup().get();
            // Meanwhile the status line shows that the list is loading.
            assertTrue(screen(a).contains("Telefono\n…\n"));
        }
        // ✓ marks an active alarm, and its days "1-5" are shown as formatDays reads them.
        until("alarms listed", 10000, () -> screen(a).contains("07:00  ✓\nlun-ven · Lavoro"));
        tap(a, "Spegni");
        // busy is cleared once the request has finished, so the wait covers both the request and
        // the phone's state.
        until("ringing alarm stopped", 10000, () -> !a.busy && !phone.optBoolean("suona"));
        // The alarm rings again so that the snooze below has something to act on.
        synchronized (phone) { phone.put("suona", true); }
        tap(a, "07:00  ✓");
        until("alarm switched off and list reloaded", 10000, () -> screen(a).contains("07:00  ✗"));
        assertFalse(phone.optJSONArray("sveglie").optJSONObject(0).optBoolean("attiva"));
        tap(a, "Posticipa");
        // A snooze stops the ringing and adds a second alarm, named Posticipata.
        until("ringing alarm snoozed", 10000, () -> !phone.optBoolean("suona") && phone.optJSONArray("sveglie").length() == 2);
        assertEquals("Posticipata", phone.optJSONArray("sveglie").optJSONObject(1).optString("nome"));
    }

    @Test
    public void findThePhoneLocatesItFromTheWatchRingsItAndNavigatesThere() throws Exception {
        // orologio is emptied so its lat can only come from this screen, and the ringing flag
        // starts off so the button starts by offering to ring.
        synchronized (phone) { phone.put("orologio", new JSONObject()).optJSONObject("trova").put("suona", false); }
        // The phone is looked up from where the watch last was, and again from each new fix,
        // which also goes to the phone: it is 1 km north.
        WatchHost.gps(45.4552, 9.19);
        TrovaActivity a = Robolectric.buildActivity(TrovaActivity.class).setup().get();
        WatchHost.gps(45.4552, 9.19);
        // The phone sits at 45.4642 and the watch at 45.4552 on the same longitude: 0.009 degrees
        // of latitude is about 1.0 km, straight north.
        until("distance shown", 10000, () -> screen(a).contains("📱 a 1,0 km ⬆ N") && phone.optJSONObject("orologio").has("lat"));
        assertEquals(45.4552, phone.optJSONObject("orologio").optDouble("lat"), 1e-9);
        assertEquals(45.4552, PhoneStandIn.get().lastRequest("trova_telefono").optDouble("olat"), 1e-9);
        assertTrue(screen(a).contains("± 12 m"));

        tap(a, "🔔 Fai suonare il telefono");
        until("phone ringing", 10000, () -> screen(a).contains("■ Ferma la suoneria"));
        assertTrue(phone.optJSONObject("trova").optBoolean("suona"));
        tap(a, "■ Ferma la suoneria");
        until("phone quiet", 10000, () -> screen(a).contains("🔔 Fai suonare il telefono"));
        assertFalse(phone.optJSONObject("trova").optBoolean("suona"));

        tap(a, "🧭 Portami lì");
        // Walking navigation goes to the phone's position, the same one as in the distance above.
        assertEquals("google.navigation:q=45.4642,9.19&mode=w", started(a).getDataString());
    }

    @Test
    public void emergencyCountsDownSendsTheAlertWithThePositionAndCancelsIt() throws Exception {
        // The fix is given before the screen opens so that the alert carries it.
        WatchHost.gps(45.47, 9.18);
        EmergenzaActivity a = Robolectric.buildActivity(EmergenzaActivity.class, new Intent().putExtra("da", "prova")).setup().get();
        // Counting starts at 5 as soon as the screen is set up, before the looper has run.
        assertEquals("5", a.countdownView.getText().toString());
        until("alert sent", 10000, () -> "✓".contentEquals(a.countdownView.getText()));
        assertEquals("SMS di emergenza inviato a Anna Bianchi, Mamma con la posizione", a.statusView.getText().toString());
        JSONObject sent = phone.optJSONObject("emergenza");
        assertTrue(sent.optBoolean("attiva"));
        assertEquals(45.47, sent.optDouble("lat"), 1e-9);
        assertEquals(9.18, sent.optDouble("lon"), 1e-9);
        // A cancel that cannot reach the phone leaves the alert to cancel again.
        WatchHost.bluetooth(false);
        tap(a, "Annulla l'avviso");
        // "!" marks a cancel that failed; the longer wait leaves room for the failed Bluetooth
        // attempt.
        until("cancel failed", 20000, () -> "!".contentEquals(a.countdownView.getText()));
        assertTrue(phone.optJSONObject("emergenza").optBoolean("attiva"));
        WatchHost.bluetooth(true);
        tap(a, "Annulla l'avviso");
        until("alert cancelled", 20000, () -> a.statusView.getText().toString().startsWith("Emergenza annullata"));
        assertFalse(phone.optJSONObject("emergenza").optBoolean("attiva"));
        tap(a, "Chiudi");
        assertTrue(a.isFinishing());
    }

    @Test
    public void historyListsWhatCameWhileLiveWasOffAndOpensRepliesShowsDeletesAndClears() throws Exception {
        // Both entries are timed after the start given to setBuco, 60 and 30 seconds against 120
        // seconds back, so both fall in the span the history shows.
        long now = System.currentTimeMillis();
        synchronized (phone) {
            // A media entry f9 lets the photo button of the first entry open something.
            phone.optJSONObject("media").put("f9", new JSONObject("{\"tipo\":\"foto\",\"titolo\":\"Gita\"}"));
            // The notification n900 is put on the phone so that deleting its history entry can be
            // seen removing it there.
            phone.optJSONArray("notifiche").put(new JSONObject().put("key", "n900").put("app", "Gmail").put("titolo", "Banca"));
            phone.optJSONArray("cronologia")
                    .put(new JSONObject().put("quando", now - 60000).put("tipo", "msg").put("app", "WhatsApp").put("chi", "Mario Rossi")
                            .put("testo", "Guarda che foto").put("foto", "f9"))
                    .put(new JSONObject().put("quando", now - 30000).put("tipo", "notif").put("app", "Gmail").put("chi", "Banca")
                            .put("testo", "Estratto conto pronto").put("key", "n900").put("pkg", "com.google.android.gm"));
        }
        prefs.setBuco(now - 120000);
        CronologiaActivity a = Robolectric.buildActivity(CronologiaActivity.class).setup().get();
        until("history fetched from the phone", 10000, () -> screen(a).contains("Estratto conto pronto"));
        assertTrue(screen(a).contains("Mario Rossi\nGuarda che foto\n"));

        // The parent of the text is that entry's row; looking only inside it picks that entry's
        // buttons and not those of the other entry.
        View mario = (View) find(a.content, "Guarda che foto", true).getParent();
        tap(mario, "📷 Foto");
        assertEquals("f9", started(a).getStringExtra("id"));
        tap(mario, "↩️ Rispondi");
        Intent reply = started(a);
        assertEquals(RispostaActivity.class.getName(), reply.getComponent().getClassName());
        assertEquals("Mario Rossi", reply.getStringExtra("chi"));
        assertEquals("WhatsApp", reply.getStringExtra("app"));

        // Deleting the notification's entry also removes the notification from the phone.
        tap((View) find(a.content, "Estratto conto pronto", true).getParent(), "🗑 Cancella");
        // The row goes at once, while the removal on the phone happens in the background and is
        // waited for.
        assertFalse(screen(a).contains("Estratto conto pronto"));
        until("notification removed on the phone", 10000, () -> !phone.optJSONArray("notifiche").toString().contains("n900"));

        tap(a, "Guarda che foto");
        Intent chat = started(a);
        assertEquals("Mario Rossi", chat.getStringExtra("avvisoChi"));
        assertEquals("WhatsApp", chat.getStringExtra("avvisoApp"));
        assertTrue(a.isFinishing());
        tap(a, "Cancella cronologia");
        // With the history cleared, the screen shows its empty text, and the stored history is
        // empty too.
        assertTrue(screen(a).contains("Ancora niente"));
        assertEquals(0, NotificationHistory.loadHistory(app).length());
    }

    @Test
    public void quickCommandsAndFavouritesKeepTheirLastCopyAndAnOutcomeThatNeverComesIsAFailure() throws Exception {
        prefs.setLink("net"); // no Wi-Fi address and no relay: the phone cannot be reached
        RapidiActivity a = Robolectric.buildActivity(RapidiActivity.class).setup().get();
        // With no saved copy, the status line shows the gwOff message.
        until("error shown without a copy", 10000, () -> a.statusText.getText().toString().equals(Localizer.getText("gwOff")));
        // A saved copy of commands and favourites, which a screen shows when the phone cannot be
        // reached.
        prefs.setRapidi("{\"comandi\":[{\"nome\":\"Luce soggiorno\"}],\"preferiti\":[{\"nome\":\"Mario Rossi\",\"numero\":\"+39333\"}]}");
        RapidiActivity b = Robolectric.buildActivity(RapidiActivity.class).setup().get();
        // Waits for the background threads named rapidi, then runs what they posted to the main
        // looper, so the copy is on screen before the checks.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("rapidi")) t.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(b).contains("Mario Rossi"));
        // An empty status line means no error is shown while a copy is available.
        assertEquals("", b.statusText.getText().toString());

        prefs.setLink("auto");
        RapidiActivity c = Robolectric.buildActivity(RapidiActivity.class, new Intent().putExtra("tab", "casa")).setup().get();
        // The outcome for this id never comes, so polling ends in "name|no", a failure; the phone
        // is still asked about the same id.
        c.scheduleAssist(987654, 0, 0, "Luce soggiorno");
        until("polls given up", 10000, 500, () -> "Luce soggiorno|no".equals(c.getSharedPreferences("gemini", 0).getString("lastQuick", "")));
        assertEquals(987654, PhoneStandIn.get().lastRequest("esito_assistente").optInt("id"));
    }

    @Test
    public void replyGoesThroughThePhoneNotificationWhileItLastsThenToTheChatByName() throws Exception {
        synchronized (phone) {
            // rispondi true lets this notification take a reply directly on the phone.
            phone.optJSONArray("notifiche").put(new JSONObject().put("key", "n901").put("app", "Telegram").put("titolo", "Giulia Neri").put("rispondi", true));
        }
        RispostaActivity a = reply("Giulia Neri · Telegram", "Telegram", "n901");
        // The title drops the " · Telegram" part of the name.
        assertTrue(screen(a).startsWith("↩ Giulia Neri\n"));
        tap(a, "Ok 👍");
        assertEquals("Ok 👍", sent(a, "notif_rispondi"));
        assertEquals("n901", PhoneStandIn.get().lastRequest("notif_rispondi").optString("key"));
        // That notification is gone from the phone now, so the reply goes to the Telegram chat.
        RispostaActivity b = reply("Giulia Neri · Telegram", "Telegram", "n901");
        tap(b, "Grazie!");
        // The reply goes by the whatsapp request even for Telegram, with the full name, suffix
        // included, as chi.
        assertEquals("Grazie!", sent(b, "whatsapp"));
        assertEquals("Giulia Neri · Telegram", PhoneStandIn.get().lastRequest("whatsapp").optString("chi"));
        // Without a model key no suggestion comes, and the button offers to try again.
        RispostaActivity c = reply("Mario Rossi", "WhatsApp", "");
        tap(c, "✨ Suggerisci con Gemini");
        until("suggestion failed", 10000, () -> texts(c.sugBox).equals("✨ Riprova\n"));
    }

    @Test
    public void emergencyCancelledDuringTheCountdownOrWithoutAGatewaySendsNothing() throws Exception {
        // The last emergency request before this test; if it is the same afterwards, nothing new
        // was sent.
        JSONObject last = PhoneStandIn.get().lastRequest("emergenza");
        EmergenzaActivity a = Robolectric.buildActivity(EmergenzaActivity.class).setup().get();
        // Two seconds of the main looper take the count from 5 to 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("3", a.countdownView.getText().toString());
        tap(a, "Annulla");
        assertTrue(a.isFinishing());
        // Ten seconds is well past the countdown's end, and the short sleep gives any background
        // send time to arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(300);
        assertEquals(last, PhoneStandIn.get().lastRequest("emergenza"));

        // With the adapter off there is no gateway, so the screen shows "!" at once and stays on
        // it.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        EmergenzaActivity b = Robolectric.buildActivity(EmergenzaActivity.class).setup().get();
        assertEquals("!", b.countdownView.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("!", b.countdownView.getText().toString());
        tap(b, "Chiudi");
        assertTrue(b.isFinishing());
    }

    @Test
    public void daysDistancesAndBearingsReadAsTheWatchShowsThem() {
        // Days are numbered 1 to 7 from Monday: a full week reads as every day, an empty string as
        // a single alarm, and "1,3-5" comes back unchanged.
        assertEquals("lun-ven, dom", SveglieActivity.formatDays("1-5,7"));
        assertEquals("ogni giorno", SveglieActivity.formatDays("1-7"));
        assertEquals("una volta", SveglieActivity.formatDays(""));
        assertEquals("1,3-5", SveglieActivity.formatDays("1,3-5"));
        // Under 1 km the distance reads in metres and at 1 km or more in km with one decimal and a
        // comma, so 1540 reads "1,5 km"; 29 m reads as nearby.
        assertEquals("qui vicino", TrovaActivity.formatDistance(29));
        assertEquals("a 999 m", TrovaActivity.formatDistance(999));
        assertEquals("a 1,5 km", TrovaActivity.formatDistance(1540));
        // 350 degrees falls in the north sector, -90 reads as west (O), and 150 reads as
        // south-east.
        assertEquals("⬆ N", TrovaActivity.formatBearing(350));
        assertEquals("⬅ O", TrovaActivity.formatBearing(-90));
        assertEquals("↘ SE", TrovaActivity.formatBearing(150));
    }
}
