/*
 * Drives the app's media and alert screens under Robolectric: message and notification alerts, the
 * full-screen photo, the chat video, WhatsApp linking by QR, and alerts held until the screen
 * comes on. open() shows a screen: it pauses and stops the one on top and keeps each controller in
 * opened, so tearDown can close them newest first. started() takes the next launched activity of a
 * type from the application's queue, and its Intent is passed on to open(). Waiting goes through
 * WatchHost.until or pass(), which sleeps and idles the main looper in 20 ms steps so background
 * work and its posts to the screen both move on.
 */
package it.gemini.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static it.gemini.watch.WatchHost.until;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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

/** Jobs 19, 20, 21 and 23: a notification's photo, a chat video, WhatsApp linked by QR, the full-screen alert. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WatchHost.PhoneDevice.class, WatchHost.RfcommSocket.class}, qualifiers = "it-" + WatchHost.SCREEN)
public class MediaJobsTest {
    private Application app;
    // Controllers of the screens a test opened, newest last. closeAll walks the list backwards.
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        WatchHost.setUp();
        app = RuntimeEnvironment.getApplication();
        // A new app for each test: what earlier tests left in static fields goes.
        Prefs.appContext = app;
        ConnectionRouter.appContext = null;
        AvvisoPopup.wakeReceiver = null;
        AvvisoPopup.pendingIntent = null;
    }

    @After
    public void tearDown() throws Exception {
        closeAll(opened);
        // The QR tests shorten the scan wait through this property. Clearing it keeps later tests
        // from inheriting it.
        System.clearProperty("waponte.scan.ms");
    }

    @Test
    public void aPushedMessageRaisesItsAlertWhoseReplyOpensTheReplyScreen() throws Exception {
        launch();
        PhoneStandIn.get().pushMessage("WhatsApp", "Anna Bianchi", "Ci vediamo alle 8?");
        AvvisoPopup popup = open(started(AvvisoPopup.class));
        // The whole alert in screen order, one line for each text view.
        assertEquals("💬 WhatsApp\nAnna Bianchi\nCi vediamo alle 8?\n💬 Apri chat\n↩ Rispondi\nChiudi\n", texts(popup));
        find(popup, "Rispondi").performClick();
        Intent reply = started(RispostaActivity.class);
        assertEquals("Anna Bianchi", reply.getStringExtra("chi"));
        assertEquals("Ci vediamo alle 8?", reply.getStringExtra("testo"));
        // The reply screen receives the sender and the text, and the alert finishes.
        assertTrue(popup.isFinishing());
    }

    @Test
    public void aNotificationsPhotoOpensFullScreenAndZooms() throws Exception {
        launch();
        // f1 is the photo id that the watch later asks the phone for, as checked below.
        PhoneStandIn.get().pushNotification("Ring", "Campanello", "Qualcuno alla porta", false, "f1");
        AvvisoPopup popup = open(started(AvvisoPopup.class));
        find(popup, "📷 Foto").performClick();
        FotoActivity foto = open(started(FotoActivity.class));
        // The zoom view takes the place of root's first child once the photo has loaded.
        until("timed out", 10000, () -> foto.root.getChildAt(0) instanceof ZoomImageView);
        JSONObject asked = PhoneStandIn.get().lastRequest("foto");
        assertEquals("f1", asked.getString("id"));
        assertEquals(932, asked.getInt("w"));
        ZoomImageView zoom = (ZoomImageView) foto.root.getChildAt(0);
        assertTrue(zoom.image.getWidth() > 900);
        // Two taps at the same point 100 ms apart make a double tap, which zooms to 2.5x. The 400
        // ms after the second keep a third tap from joining.
        tap(zoom, 300, 233, 100);
        tap(zoom, 300, 233, 400);
        assertEquals(2.5f, zoom.zoom, 0.01f);
        tap(zoom, 40, 233, 400); // the arrow: back to 1x
        assertEquals(1f, zoom.zoom, 0.01f);
        assertFalse(foto.isFinishing());
        tap(zoom, 40, 233, 400); // the arrow again: closed
        assertTrue(foto.isFinishing());
    }

    @Test
    public void aChatVideoPlaysPausesAndZooms() throws Exception {
        // The decoder reports the frame size of the 360p video the watch asked for.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // The shadow keeps the frame size in private fields, set here by reflection on each
            // new player.
            ReflectionHelpers.setField(shadow, "videoWidth", 640);
            ReflectionHelpers.setField(shadow, "videoHeight", 360);
        });
        // MainActivity opened from a message notification's intent. Its chat shows a video button.
        MainActivity main = launch(Notifiche.buildOpenIntent(app, new JSONObject().put("k", "msg").put("chi", "Mario Rossi").put("app", "WhatsApp")));
        until("timed out", 10000, () -> find(main, "🎬 Video") != null);
        find(main, "🎬 Video").performClick();
        VideoActivity video = open(started(VideoActivity.class));
        assertEquals(360, PhoneStandIn.get().lastRequest("video").getInt("h"));
        // The video file is already in the cache by the time the screen has opened.
        assertTrue(new File(app.getCacheDir(), "video_chat.mp4").length() > 100000);
        // The system hands the screen's surface to the player.
        video.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 466, 466);
        until("timed out", 10000, () -> video.mediaPlayer.isPlaying());
        // A single tap in the middle toggles playback. Here it pauses, and the overlay shows the
        // pause sign.
        tap(video.rootLayout, 233, 233, 400);
        assertFalse(video.mediaPlayer.isPlaying());
        assertEquals("❚❚", video.overlayText.getText().toString());
        // A double tap off the centre zooms to 2.5x while the video stays paused.
        tap(video.rootLayout, 300, 233, 100);
        tap(video.rootLayout, 300, 233, 400);
        assertEquals(2.5f, video.zoom, 0.01f);
        Matrix m = new Matrix();
        video.textureView.getTransform(m);
        float[] v = new float[9];
        m.getValues(v);
        // 640x360 fitted to 466 px keeps its shape (height 0.5625 of the width), then 2.5x.
        assertEquals(2.5f, v[Matrix.MSCALE_X], 0.01f);
        assertEquals(2.5f * 0.5625f, v[Matrix.MSCALE_Y], 0.01f);
        tap(video.rootLayout, 233, 233, 400);
        assertTrue(video.mediaPlayer.isPlaying());
        // At the end it offers to play again, and a tap does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("↻", video.overlayText.getText().toString());
        tap(video.rootLayout, 233, 233, 400);
        assertTrue(video.mediaPlayer.isPlaying());
        assertEquals(View.GONE, video.overlayText.getVisibility());
    }

    @Test
    public void whatsAppIsLinkedOnTheWatchByQrFromSettings() throws Exception {
        // A 1 s scan wait, so the link is made well within the 10 s waits below.
        System.setProperty("waponte.scan.ms", "1000");
        WaWatch.started = false;
        WatchHost.wifi(true);
        find(launch(), "⚙").performClick();
        SettingsActivity settings = open(started(SettingsActivity.class));
        until("timed out", 10000, () -> find(settings, "Collega con il QR") != null);
        find(settings, "Collega con il QR").performClick();
        WaQrActivity qr = open(started(WaQrActivity.class));
        until("timed out", 10000, () -> qr.qrImage.getDrawable() instanceof BitmapDrawable);
        // The QR bitmap is drawn exactly qrSize pixels wide.
        assertEquals(qr.qrSize, ((BitmapDrawable) qr.qrImage.getDrawable()).getBitmap().getWidth());
        assertFalse(WaWatch.isConnected());
        // The contacts request sent before the scan, kept to show below that the link sends a new
        // one.
        JSONObject copied = PhoneStandIn.get().lastRequest("rubrica");
        // Scanned on the phone: linked, the phone's contacts copied again, and the screen closes 3 s later.
        until("timed out", 10000, () -> qr.statusText.getText().toString().equals("Collegato ✓\n4 contatti sull'orologio"));
        assertTrue(WaWatch.isConnected());
        assertNotSame(copied, PhoneStandIn.get().lastRequest("rubrica"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(qr.isFinishing());
        // Undoes the link so that later tests start unlinked.
        WaWatch.logout();
    }

    @Test
    public void aNotificationsAlertDismissesItAtThePhoneOrJustCloses() throws Exception {
        launch();
        String key = PhoneStandIn.get().pushNotification("Gmail", "Banca", "Bonifico ricevuto", false);
        AvvisoPopup popup = open(started(AvvisoPopup.class));
        assertEquals("🔔 Gmail\nBanca\nBonifico ricevuto\n✕ Chiudi notifica\nLascia\n🕘 Cronologia\n", texts(popup));
        find(popup, "Chiudi notifica").performClick();
        assertTrue(popup.isFinishing());
        // The phone removes the notification in the background, so the test waits until the key is
        // gone from its list.
        until("timed out", 10000, () -> !phoneShows(key));
        assertEquals(key, PhoneStandIn.get().lastRequest("notif_cancella").getString("key"));
        // "Lascia" closes the alert only: the phone keeps its notification.
        String kept = PhoneStandIn.get().pushNotification("Gmail", "Banca", "Estratto conto", false);
        AvvisoPopup second = open(started(AvvisoPopup.class));
        find(second, "Lascia").performClick();
        assertTrue(second.isFinishing());
        // Half a second for a dismissal request to reach the phone, if one were sent, before
        // checking the notification is still there.
        pass(500);
        assertTrue(phoneShows(kept));
    }

    @Test
    public void aMessageAlertOpensTheChatAndClosesItselfWhenLeftAlone() throws Exception {
        // The alert intent is built directly, with no push from the phone.
        Intent intent = AvvisoPopup.buildPopupIntent(app, "msg", "Telegram", "Giulia Neri", "Ci sei?", "Giulia Neri", null);
        AvvisoPopup popup = open(intent);
        assertTrue(texts(popup).startsWith("✈ Telegram"));
        find(popup, "Apri chat").performClick();
        Intent chat = started(MainActivity.class);
        assertEquals("Giulia Neri", chat.getStringExtra("avvisoChi"));
        assertEquals("Telegram", chat.getStringExtra("avvisoApp"));
        // Left alone it closes after 8 s and goes home; a touch gives it 15 s more.
        AvvisoPopup idle = open(intent);
        // Seven of the 8 seconds go by, then a touch. The 15 s count from the touch, so after 14
        // more seconds the alert is still open, and 2 seconds later (16 > 15) it has closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        long t = SystemClock.uptimeMillis();
        idle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertFalse(idle.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(idle.isFinishing());
        // An alert that closes on its own goes to the home screen.
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void withWristAlertsAndTheScreenOffTheAlertWaitsForTheScreen() throws Exception {
        new Prefs(app).setAlertWrist(true);
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        // With the screen off and wrist alerts on, the alert is held and not started.
        AvvisoPopup.showAlert(app, "msg", "WhatsApp", "Mario Rossi", "Sei arrivato?", "Mario Rossi", null);
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Intent shown = started(AvvisoPopup.class);
        assertEquals("Sei arrivato?", shown.getStringExtra("testo"));
        // Shown only after the screen came on, the extra is false and not missing, since the
        // default asked for here is true.
        assertFalse(shown.getBooleanExtra("wake", true));
        // One deferred more than 10 minutes ago is dropped.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        AvvisoPopup.showAlert(app, "msg", "WhatsApp", "Mario Rossi", "Ci sei?", "Mario Rossi", null);
        // Moves the held alert's time back 601 s, just past the 10-minute limit.
        AvvisoPopup.pendingTime -= 601_000L;
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        pass(300);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aPhotoThatCannotBeHadShowsWhy() throws Exception {
        FotoActivity missing = open(FotoActivity.newIntent(app, "f9"));
        until("timed out", 10000, () -> missing.statusText.getText().toString().startsWith("Foto non disponibile"));
        // The phone's reason follows the heading after a blank line.
        assertEquals("Foto non disponibile\n\nfoto non trovata", missing.statusText.getText().toString());
        FotoActivity noId = open(FotoActivity.newIntent(app, null));
        until("timed out", 10000, () -> noId.statusText.getText().toString().startsWith("Foto non disponibile"));
        // With a null id the reason shown is just "id".
        assertEquals("Foto non disponibile\n\nid", noId.statusText.getText().toString());
        // Without an id the phone is not asked.
        assertEquals("f9", PhoneStandIn.get().lastRequest("foto").getString("id"));
    }

    @Test
    public void leavingTheQrScreenBeforeScanningLeavesWhatsAppUnlinked() throws Exception {
        System.setProperty("waponte.scan.ms", "2000");
        WaWatch.started = false;
        WatchHost.wifi(true);
        WaQrActivity qr = open(new Intent(app, WaQrActivity.class));
        until("timed out", 10000, () -> qr.qrImage.getDrawable() instanceof BitmapDrawable);
        // Closes the QR screen before the 2 s scan wait ends. 2.5 s later the link must still not
        // be there.
        closeAll(opened);
        pass(2500);
        assertFalse(WaWatch.isConnected());
    }

    // ---- the watch around the app

    private static boolean phoneShows(String key) {
        // Synchronized on the state object, since the phone side may change it from another
        // thread.
        synchronized (PhoneStandIn.get().state()) {
            // Searches the JSON text of the notification list for the key in quotes, so a key that
            // only prefixes another one does not match.
            return PhoneStandIn.get().state().optJSONArray("notifiche").toString().contains("\"" + key + "\"");
        }
    }

    private MainActivity launch() throws InterruptedException {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** MainActivity started from this intent, once its link to the phone is up. */
    private MainActivity launch(Intent intent) throws InterruptedException {
        MainActivity main = open(intent);
        // Tests that push from the phone need this link up before anything is pushed.
        until("timed out", 10000, BluetoothGateway::isConnected);
        return main;
    }

    private <T extends Activity> T open(Intent intent) {
        return open(opened, intent);
    }

    /** The activity of this intent opens over the others, which are paused and stopped as the system does. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(List<ActivityController<?>> screens, Intent intent) {
        try {
            // Only the top screen is paused and stopped here; the lower ones were when they were
            // covered.
            if (!screens.isEmpty()) screens.get(screens.size() - 1).pause().stop();
            // The class comes from the intent's component, so the intent must name one.
            ActivityController<T> c = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
            screens.add(c);
            return c.get();
        } catch (ClassNotFoundException e) {
            // Wrapped as unchecked so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** Every screen closes, and what the app still does in the background ends within the test. */
    static void closeAll(List<ActivityController<?>> screens) throws InterruptedException {
        // Newest first: the top screen is paused and stopped before destroy, while the others were
        // stopped when they were covered.
        for (int i = screens.size() - 1; i >= 0; i--) (i == screens.size() - 1 ? screens.get(i).pause().stop() : screens.get(i)).destroy();
        screens.clear();
        WatchHost.silence();
        // 300 ms of sleeping and idling lets background work end before the next test.
        pass(300);
    }

    /** The next activity of this type the app starts (others it starts are passed over). */
    static Intent started(Class<? extends Activity> type) throws InterruptedException {
        Intent[] found = new Intent[1];
        until("timed out", 10000, () -> {
            // Drains the queue: started activities of other types are taken and lost, so a later
            // started() cannot see them.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        // The lambda fills found[0], because a lambda may change an array element but not a local
        // variable.
        return found[0];
    }

    static void pass(long ms) throws InterruptedException {
        // Rounds up to 20 ms steps: pass(300) runs 15 rounds, and pass(10) runs one.
        for (long done = 0; done < ms; done += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** A finger down on (x, y) of v for 50 ms, then ms go by. */
    static void tap(View v, float x, float y, long ms) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // The up event keeps t as its down time and is stamped 50 ms later, matching the idle
        // between the two events.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String texts(Activity a) {
        return WatchHost.texts(a.getWindow().getDecorView());
    }

    /** The view reading this text or description (exactly, else in part), or null. */
    static View find(Activity a, String text) {
        // An exact match over the whole tree comes first, then a substring match, so a button is
        // found by its own text before a longer text that contains it.
        View v = find(a.getWindow().getDecorView(), text, true);
        return v != null ? v : find(a.getWindow().getDecorView(), text, false);
    }

    static View find(View v, String text, boolean exact) {
        // TextViews are matched by their text and other views by their content description.
        // valueOf turns a missing one into "null". Unlike the other test's find, this one also
        // searches hidden views.
        String says = String.valueOf(v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription());
        if (exact ? says.equals(text) : says.contains(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text, exact);
            if (f != null) return f;
        }
        return null;
    }
}
