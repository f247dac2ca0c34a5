/*
 * Runs GatewayClient against two fake phone ends: a local HTTP server that decrypts each request
 * with the shared-secret cipher and answers encrypted, and a simulated Bluetooth link whose phone
 * thread answers frames with scripted codes. setUp clears static link state, points the LAN
 * preference at the server's port, and switches Wi-Fi on and Bluetooth off, so a test must call
 * phone(...) before it can use Bluetooth. The server thread and the tests share the seen list and
 * the lanOk flag, which is why those use thread-safe types. The tests cover route choice,
 * fallback, error reporting and the diagnostics queue.
 */
package it.gemini.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How GatewayClient picks Bluetooth, the phone's Wi-Fi address (LAN) or neither, and the diagnostics it sends. */
@RunWith(RobolectricTestRunner.class)
public class GatewayClientTest {
    Application app;
    Prefs prefs;
    HttpServer lan;
    /** Requests the LAN end received, decrypted. */
    final List<JSONObject> seen = new CopyOnWriteArrayList<>();
    /**
     * The server thread reads this on each request; false makes the LAN reply carry ok=false,
     * which the refused-diagnostics test uses.
     */
    volatile boolean lanOk = true;
    /**
     * Set only by phone(); tearDown closes the Bluetooth link through the static socket, not
     * through this field.
     */
    BluetoothGatewayTest bt;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The static context is set before constructing Prefs and handing it to GatewayClient, so
        // each test starts on the fresh Robolectric application.
        Prefs.appContext = app;
        prefs = new Prefs(app);
        GatewayClient.setHost(prefs);
        // Static link state outlives a single test in the same JVM; clearing the last gateway and
        // the retry time stops an earlier test's route or delay from steering this one.
        GatewayLink.lastGateway = "";
        GatewayLink.retryAfter = 0;
        // Port 0 lets the system pick a free port, which is read back when the LAN preference is
        // written below.
        lan = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        lan.createContext("/p", ex -> {
            try {
                // Drops the two-character prefix before the Base64 text; the reply puts "e:" in
                // the same place.
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).substring(2);
                // Decrypts with the test's own phone-side cipher, so a request is accepted only if
                // the app's encryption matches that independent rule.
                JSONObject req = new JSONObject(new String(GatewayLinkTest.phoneCipher(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(body), GatewayLinkTest.SECRET), StandardCharsets.UTF_8));
                seen.add(req);
                // Echoing the request id lets the client pair reply and request; "via" tells the
                // test which path answered.
                JSONObject reply = new JSONObject().put("id", req.getString("id")).put("ok", lanOk).put("via", "lan");
                byte[] out = ("e:" + Base64.getEncoder().encodeToString(GatewayLinkTest.phoneCipher(Cipher.ENCRYPT_MODE, reply.toString().getBytes(StandardCharsets.UTF_8), GatewayLinkTest.SECRET))).getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, out.length);
                ex.getResponseBody().write(out);
            } catch (Exception e) {
                // Any decode, decrypt or JSON failure answers 500 with no body, which the client
                // sees as a failed LAN call.
                ex.sendResponseHeaders(500, -1);
            }
            ex.close();
        });
        lan.start();
        prefs.setVocSegreto(GatewayLinkTest.SECRET);
        // The LAN address is stored as "host|port".
        prefs.setGwLan("127.0.0.1|" + lan.getAddress().getPort());
        // Wi-Fi on and Bluetooth off by default, so tests that never call phone() can only reach
        // the LAN server.
        WatchHost.wifi(true);
        bluetooth(false);
    }

    @After
    public void tearDown() {
        lan.stop(0);
        // Closes a link left open by a test that paired the phone, so the next test does not start
        // with Bluetooth connected.
        if (BluetoothGateway.socket != null) BluetoothGateway.closeConnection(BluetoothGateway.socket, "fine prova");
    }

    void bluetooth(boolean ready) {
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        shadowOf(a).setEnabled(ready);
        // When not ready the bonded set is empty, so the client finds no paired phone even though
        // the permission is granted.
        shadowOf(a).setBondedDevices(ready ? Collections.singleton(a.getRemoteDevice("00:11:22:33:44:55")) : Collections.emptySet());
    }

    /** A linked phone that answers each "ponte" frame with the given HTTP-like codes in turn. */
    List<JSONObject> phone(final int... codes) throws Exception {
        bluetooth(true);
        bt = new BluetoothGatewayTest();
        bt.link();
        final List<JSONObject> got = new CopyOnWriteArrayList<>();
        // Reads one frame per code and answers with that frame's id; 200 carries a body with the
        // inner request id and via=bt, any other code carries the error text "telefono occupato".
        // With phone(200, 500) the first send is answered over Bluetooth and the second gets the
        // error.
        Thread t = new Thread(() -> {
            try {
                for (int code : codes) {
                    JSONObject f = BluetoothGatewayTest.readFrame(bt.phoneIn);
                    got.add(f);
                    JSONObject inner = new JSONObject(f.getString("t"));
                    BluetoothGatewayTest.writeFrame(bt.phoneOut, new JSONObject().put("id", f.getInt("id")).put("code", code)
                            .put(code == 200 ? "b" : "err", code == 200 ? new JSONObject().put("id", inner.getString("id")).put("ok", true).put("via", "bt").toString() : "telefono occupato"));
                }
            } catch (Exception ignored) { }
        });
        // Daemon, so a thread still waiting for a frame that never comes does not keep the JVM
        // alive after the test.
        t.setDaemon(true);
        t.start();
        return got;
    }

    @Test
    public void withoutBluetoothTheRequestGoesEncryptedOverWifi() throws Exception {
        // The extra field x is merged into the request next to op, the protocol version v=1, a
        // non-empty id and the device-type field.
        JSONObject r = GatewayClient.send("list", new JSONObject().put("x", 1), 5000);
        assertEquals("lan", r.getString("via"));
        assertEquals("Wi-Fi diretto", GatewayClient.getTransport());
        JSONObject req = seen.get(0);
        assertEquals("list", req.getString("op"));
        assertEquals(1, req.getInt("v"));
        assertEquals(1, req.getInt("x"));
        assertTrue(req.getString("id").length() > 0);
        assertEquals("huawei", req.getString("dispTipo"));
    }

    @Test
    public void bluetoothFirstThenWifiWhenThePhoneFails() throws Exception {
        // With a channel set, a Bluetooth error is rerouted: the first send is answered by the
        // phone and the LAN sees nothing, then the 500 on the second frame sends the same request
        // on to the LAN.
        prefs.setGwTopic("canale");
        List<JSONObject> frames = phone(200, 500);
        assertEquals("bt", GatewayClient.send("list", new JSONObject(), 5000).getString("via"));
        assertEquals("Bluetooth", GatewayClient.getTransport());
        assertEquals("ponte", frames.get(0).getString("k"));
        assertEquals("list", new JSONObject(frames.get(0).getString("t")).getString("op"));
        assertTrue(seen.isEmpty());
        assertEquals("lan", GatewayClient.send("list", new JSONObject(), 5000).getString("via"));
        assertEquals(2, frames.size());
        assertEquals(1, seen.size());
    }

    @Test
    public void netLinkLeavesBluetoothAlone() throws Exception {
        prefs.setLink("net");
        List<JSONObject> frames = phone(200);
        assertEquals("lan", GatewayClient.send("list", new JSONObject(), 5000).getString("via"));
        // Gives the phone thread time to receive a stray frame before checking that none arrived.
        Thread.sleep(200);
        assertTrue(frames.isEmpty());
    }

    @Test
    public void failuresWithoutChannelAreReportedNotRerouted() throws Exception {
        // No channel is set here, so the phone's 500 is not rerouted and surfaces as an
        // IOException carrying the phone's error text.
        phone(500);
        try {
            GatewayClient.send("list", new JSONObject(), 5000);
            fail("a Bluetooth failure without a channel must be reported");
        } catch (IOException e) {
            assertEquals("telefono occupato", e.getMessage());
        }
        BluetoothGateway.closeConnection(BluetoothGateway.socket, "fine prova");
        bluetooth(false);
        // Forcing the Bluetooth link with no paired phone fails with the localized gwOff message;
        // the LAN is never tried even though Wi-Fi is on.
        prefs.setLink("bt");
        try {
            GatewayClient.send("list", new JSONObject(), 5000);
            fail("no way to the phone");
        } catch (Exception e) {
            assertEquals(Localizer.getText("gwOff"), e.getMessage());
        }
        assertTrue(seen.isEmpty());
    }

    @Test
    public void diagnosticsAreTakenFromTheQueueAndSent() throws Exception {
        prefs.appendDiag("riga da mandare");
        // Not urgent and without Bluetooth, the line stays queued; the urgent call then sends it
        // over the LAN in the background, so the test polls for up to 10 seconds.
        GatewayClient.runDiagnostics(false);
        Thread.sleep(300);
        assertTrue("not urgent and no Bluetooth: kept for later", seen.isEmpty() && prefs.getDiagOut().contains("riga da mandare"));
        GatewayClient.runDiagnostics(true);
        WatchHost.until("diagnostics sent", 10000, () -> !seen.isEmpty());
        JSONObject req = seen.get(0);
        assertEquals("diag_orologio", req.getString("op"));
        assertTrue(req.getJSONArray("righe").toString().contains("riga da mandare"));
        assertEquals("1.1.195", req.getString("dispVer"));
        assertFalse(prefs.getDiagOut().contains("riga da mandare"));
    }

    @Test
    public void diagnosticsRefusedByThePhoneGoBackInTheQueue() throws Exception {
        // The LAN answers ok=false, so the sent line must be put back in the queue; only one
        // request arrives within the wait.
        lanOk = false;
        prefs.appendDiag("riga da mandare");
        GatewayClient.runDiagnostics(true);
        WatchHost.until("refused diagnostics back in the queue", 10000, () -> !seen.isEmpty() && prefs.getDiagOut().contains("riga da mandare"));
        assertEquals(1, seen.size());
        assertTrue(prefs.getDiagOut().contains("riga da mandare"));
    }
}
