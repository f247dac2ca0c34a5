/*
 * Tests BluetoothGateway's frame format over a loopback TCP pair in both directions. link()
 * connects a socket to a local server and gives the watch end to the gateway's static socket and
 * output stream. It also starts readMessages on a daemon thread, while the accepted end becomes
 * phoneIn and phoneOut. readFrame and writeFrame do the phone's side of the format, so each test
 * can script a phone thread that reads the request and answers. setUp links before every test, and
 * tearDown closes the watch socket through closeConnection.
 */
package it.gemini.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Bluetooth frame (4-byte big-endian length + gzip JSON) both ways, with a phone end written here on a loopback socket. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothGatewayTest {
    /** The phone's end of the link. */
    public DataInputStream phoneIn;
    public DataOutputStream phoneOut;
    /**
     * The watch end of the pair, kept so tearDown can close it through the gateway.
     */
    Socket watch;

    /** Links BluetoothGateway to a loopback socket pair, as connect() would with the RFCOMM socket. */
    public void link() throws IOException {
        Prefs.appContext = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, and the backlog of 1 is enough for the single
        // connection. Closing the listening socket at the end of the try leaves both connected
        // sockets open.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            watch = new Socket("127.0.0.1", server.getLocalPort());
            Socket phone = server.accept();
            phoneIn = new DataInputStream(phone.getInputStream());
            phoneOut = new DataOutputStream(phone.getOutputStream());
        }
        // A final copy, so the reader lambda captures this exact socket.
        final Socket s = watch;
        BluetoothGateway.socket = s;
        BluetoothGateway.socketOutput = new DataOutputStream(s.getOutputStream());
        final DataInputStream in = new DataInputStream(s.getInputStream());
        Thread reader = new Thread(() -> BluetoothGateway.readMessages(s, in));
        // Daemon, so a reader still blocked in readMessages does not keep the JVM alive after the
        // test.
        reader.setDaemon(true);
        reader.start();
    }

    public static JSONObject readFrame(DataInputStream in) throws Exception {
        // readInt takes the 4-byte big-endian length, and readFully blocks until the whole body
        // has arrived.
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return new JSONObject(new String(new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes(), StandardCharsets.UTF_8));
    }

    public static void writeFrame(DataOutputStream out, JSONObject j) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The GZIP stream is closed before the length is taken so that its trailer is already in
        // bytes; writing size() inside the try would send a length that is too short.
        try (GZIPOutputStream zip = new GZIPOutputStream(bytes)) {
            zip.write(j.toString().getBytes(StandardCharsets.UTF_8));
        }
        out.writeInt(bytes.size());
        bytes.writeTo(out);
        out.flush();
    }

    @Before
    public void setUp() throws IOException {
        link();
    }

    @After
    public void tearDown() {
        BluetoothGateway.closeConnection(watch, "fine prova");
    }

    @Test
    public void requestAndReplyTravelAsGzipFrames() throws Exception {
        // Random Base64 text stays over 16 KB after gzip, so the reply is read in chunks.
        StringBuilder sb = new StringBuilder();
        // A fixed seed makes the payload the same on every run.
        Random rnd = new Random(7);
        // 40000 symbols from a 64-letter alphabet carry 6 bits each, so gzip cannot go much below
        // 40000 × 6 / 8 = 30000 bytes, well over 16 KB.
        for (int i = 0; i < 40000; i++) sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(rnd.nextInt(64)));
        final String data = sb.toString();
        Thread phone = new Thread(() -> {
            try {
                JSONObject req = readFrame(phoneIn);
                // Copies the request's id into the reply next to the echoed data.
                writeFrame(phoneOut, new JSONObject().put("id", req.getInt("id")).put("eco", req.getString("data")));
            } catch (Exception ignored) { }
        });
        phone.start();
        JSONObject reply = BluetoothGateway.sendRequest(new JSONObject().put("k", "eco").put("data", data), 10000);
        assertEquals(data, reply.getString("eco"));
        // Progress is expected back at -1 once the chunked reply is complete.
        assertEquals(-1, BluetoothGateway.getProgress());
    }

    @Test
    public void badLengthClosesTheLinkAndWakesTheWaiter() throws Exception {
        Thread phone = new Thread(() -> {
            try {
                readFrame(phoneIn);
                // A zero length prefix, which the gateway is expected to reject by closing the
                // link.
                phoneOut.writeInt(0);
                phoneOut.flush();
            } catch (Exception ignored) { }
        });
        phone.start();
        long t0 = System.currentTimeMillis();
        try {
            BluetoothGateway.sendRequest(new JSONObject().put("k", "ping"), 20000);
            fail("no reply expected");
        } catch (IOException e) {
            assertEquals("collegamento Bluetooth interrotto", e.getMessage());
        }
        // Under 10 s against a 20 s timeout shows that the waiter was woken by the close, not by
        // its own timeout.
        assertTrue(System.currentTimeMillis() - t0 < 10000);
        assertFalse(BluetoothGateway.isConnected());
    }
}
