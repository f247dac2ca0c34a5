/*
 * Tests the WhatsApp side of the watch app through WaWatch. setUp resets its static state, writes
 * a one-entry contact cache and only then starts WaWatch, so the start sees that file. The first
 * test links by QR through a PairListener, sends a text, a quoted reply and a voice note, and
 * reads the chat back. The second checks how phone numbers become chat ids and how message ids are
 * taken from quote ids.
 */
package it.gemini.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** WhatsApp on the watch, through the bridge stand-in: link by QR, send, read the chat back. */
@RunWith(RobolectricTestRunner.class)
public class WaWatchTest {

    private Context ctx;

    @Before
    public void setUp() throws Exception {
        System.setProperty("waponte.scan.ms", "0");
        // Static fields outlive a test in the same JVM, so they are cleared before WaWatch.start
        // runs again.
        WaWatch.started = false;
        ContactBook.contactCache = null;
        ctx = RuntimeEnvironment.getApplication();
        Files.write(ContactBook.cacheFile(ctx).toPath(),
                "[{\"n\":\"Mario Rossi\",\"t\":\"+39 333 1234567\"}]".getBytes(StandardCharsets.UTF_8));
        WaWatch.start(ctx, new Prefs(ctx));
    }

    @Test
    public void linksByQrThenSendsAndReadsBackInTheChat() throws Exception {
        assertFalse(WaWatch.isConnected());
        // A one-slot array, because the anonymous listener cannot assign a local; onQrCode leaves
        // the code here for the PNG below.
        final String[] qr = new String[1];
        // onLinked counts this down; the await gives pairing at most 5 seconds.
        final CountDownLatch linked = new CountDownLatch(1);
        WaWatch.startPairing(new WaWatch.PairListener() {
            @Override public void onQrCode(String q) { qr[0] = q; }
            @Override public void onQrExpired() { }
            @Override public void onPairError(String error) { }
            @Override public void onLinked(String nome) { linked.countDown(); }
        });
        assertTrue(linked.await(5, TimeUnit.SECONDS));
        assertTrue(WaWatch.isConnected());
        // The PNG is decoded to check that it is as wide as the 240 px asked for.
        byte[] png = WaWatch.generateQrPng(qr[0], 240);
        Bitmap bmp = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(240, bmp.getWidth());

        String chat = WaWatch.normalizeChatId(ctx, "Mario Rossi", "333 123 4567");
        assertEquals("393331234567", chat);
        assertTrue(WaWatch.sendTextQuote("Mario Rossi", chat, "Arrivo alle otto", "").contains("Mario Rossi"));
        // Each chat object holds parallel arrays, one slot a message, oldest first: text, whether
        // it is mine, and the id to quote.
        JSONObject first = WaWatch.getMessages(ctx, "Mario").getJSONObject(0);
        assertEquals("Mario Rossi", first.getString("chi"));
        assertEquals("Arrivo alle otto", first.getJSONArray("messaggi").getString(0));
        assertTrue(first.getJSONArray("mio").getBoolean(0));

        // A reply quoting it, then a voice note: both come back in the same chat, oldest first.
        WaWatch.sendTextQuote("Mario Rossi", chat, "Anzi alle nove", first.getJSONArray("cit").getString(0));
        // 32000 zero bytes read as 16-bit samples at 16000 Hz last 16000 samples, that is 1 s,
        // which the secondi check expects.
        WaWatch.sendVoiceQuote("Mario Rossi", chat, new byte[32000], 16000, "");
        JSONObject c = WaWatch.getMessages(ctx, "Mario").getJSONObject(0);
        JSONArray testi = c.getJSONArray("messaggi");
        assertEquals(3, testi.length());
        assertEquals("Anzi alle nove", testi.getString(1));
        // Slot 2 is the voice note, and its id marks it as sent from the watch.
        assertTrue(c.getJSONArray("vid").getString(2).startsWith("mio|"));
        JSONObject voce = c.getJSONArray("vocali").getJSONObject(0);
        assertEquals(1, voce.getInt("secondi"));
        assertTrue(new File(voce.getString("file")).length() > 0);

        WaWatch.logout();
        assertFalse(WaWatch.isConnected());
    }

    @Test
    public void chatAndQuoteIdsFollowTheWatchRules() {
        // Only the digits are kept: "+39 333 1234567" gives 393331234567.
        assertEquals("393331234567", WaWatch.normalizeChatId(ctx, "x", "+39 333 1234567"));
        // A leading 00 is dropped: "0044 1234 567890" gives 441234567890.
        assertEquals("441234567890", WaWatch.normalizeChatId(ctx, "x", "0044 1234 567890"));
        // A group id is only trimmed.
        assertEquals("12345@g.us", WaWatch.normalizeChatId(ctx, "x", " 12345@g.us "));
        // Too short a number falls back to the contact book, by name.
        assertEquals("+39 333 1234567", WaWatch.normalizeChatId(ctx, "Mario Rossi", "12"));
        // Both wa forms yield the last field, and a tg id yields an empty string.
        assertEquals("ABC", WaWatch.extractMessageId("wa|mio|ABC"));
        assertEquals("ABC", WaWatch.extractMessageId("wa|ABC"));
        assertEquals("", WaWatch.extractMessageId("tg|1:2|3"));
    }
}
