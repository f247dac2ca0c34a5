/*
 * Tests WebSocketClient against a minimal server written in the test on a loopback port. In each
 * test a peer thread accepts one connection, answers the upgrade with handshake, and then writes
 * and reads raw frames. Meanwhile the test thread drives the client and waits on the latch that
 * the listener releases in onClosed. The listener records messages, the close code and reason, and
 * the number of close reports in fields that the test then asserts on. The tests cover
 * fragmentation, ping replies, long frames, close codes, a refused upgrade and a dropped link.
 */
package it.gemini.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Live socket against a ws:// server on 127.0.0.1 written here with plain sockets. */
@RunWith(RobolectricTestRunner.class)
public class WebSocketClientTest {
    /**
     * Listens on a port the system picks, on loopback only, with a backlog of one since each test
     * accepts a single connection.
     */
    final ServerSocket server;
    /**
     * Updated under its own lock because the listener can be called from a thread other than the
     * one asserting.
     */
    final List<String> received = new ArrayList<>();
    /**
     * Released by onClosed, so tests can wait for the close report with a timeout.
     */
    final CountDownLatch closed = new CountDownLatch(1);
    /**
     * Holds the last reported close code; -1 stands for a link dropped without a close frame, as
     * the third test expects.
     */
    final int[] closeCode = {0};
    final String[] closeReason = {null};
    /**
     * Counts onClosed calls, so tests can check that a close is reported exactly once.
     */
    int closeCalls;

    public WebSocketClientTest() throws IOException {
        server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
    }

    @After
    public void stop() throws IOException {
        // Frees the port after each test; JUnit builds a new instance, and so a new server, for
        // every test.
        server.close();
    }

    final WebSocketClient.WebSocketListener listener = new WebSocketClient.WebSocketListener() {
        @Override public void onMessage(String text) { synchronized (received) { received.add(text); } }
        @Override public void onClosed(int code, String reason) {
            closeCalls++;
            closeCode[0] = code;
            closeReason[0] = reason;
            closed.countDown();
        }
    };

    /**
     * The path and query must come back unchanged in the request line, as asserted in the first
     * test.
     */
    String url() { return "ws://127.0.0.1:" + server.getLocalPort() + "/ws/live?key=abc"; }

    /** Accepts one connection and answers the upgrade; returns the request line. */
    static String handshake(Socket s, String status) throws Exception {
        DataInputStream in = new DataInputStream(s.getInputStream());
        String first = WebSocketClient.readLine(in), key = "";
        // Headers end at the first empty line; 18 is the length of "Sec-WebSocket-Key:".
        for (String h = WebSocketClient.readLine(in); h.length() > 0; h = WebSocketClient.readLine(in)) {
            if (h.startsWith("Sec-WebSocket-Key:")) key = h.substring(18).trim();
        }
        // The accept value is the Base64 SHA-1 of the client key plus the fixed WebSocket GUID, as
        // the protocol defines it.
        String accept = java.util.Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes("UTF-8")));
        String body = "{\"error\":\"API key not valid\"}";
        // A 101 status gets the upgrade headers. Any other status gets a JSON error body with its
        // length, which the failed-upgrade test expects to find in the exception message.
        s.getOutputStream().write((status.startsWith("HTTP/1.1 101")
                ? status + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: " + accept + "\r\n\r\n"
                : status + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes("UTF-8"));
        return first;
    }

    /** Unmasked server frame. */
    static void frame(OutputStream out, int first, byte[] p) throws IOException {
        // The first byte carries FIN and opcode as given. The length byte has the mask bit clear,
        // because server frames are unmasked.
        out.write(first);
        if (p.length < 126) out.write(p.length);
        else { out.write(126); out.write(p.length >> 8); out.write(p.length); }
        out.write(p);
        out.flush();
    }

    /** Reads a client frame, checking that it is masked; returns {opcode, payload}. */
    static Object[] readFrame(DataInputStream in) throws IOException {
        int b0 = in.readUnsignedByte(), b1 = in.readUnsignedByte();
        // The 0x80 bit of the second byte is the mask flag, which every client frame must set.
        assertTrue("client frames are masked", (b1 & 0x80) != 0);
        int len = b1 & 0x7F;
        // 126 means a 16-bit length follows and 127 a 64-bit one; the 70000-character message
        // needs the 64-bit form.
        if (len == 126) len = in.readUnsignedShort();
        else if (len == 127) len = (int) in.readLong();
        byte[] mask = new byte[4], p = new byte[len];
        in.readFully(mask);
        in.readFully(p);
        // Each payload byte is XORed with the mask byte at its index modulo 4.
        for (int i = 0; i < len; i++) p[i] ^= mask[i & 3];
        return new Object[] {b0 & 0x0F, p};
    }

    @Test
    public void exchangesMessagesAnswersPingAndReportsTheServerClose() throws Exception {
        WebSocketClient ws = new WebSocketClient();
        final Object[][] got = new Object[3][];
        final String[] requestLine = new String[1];
        Thread peer = new Thread(() -> {
            try (Socket s = server.accept()) {
                requestLine[0] = handshake(s, "HTTP/1.1 101 Switching Protocols");
                DataInputStream in = new DataInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();
                got[0] = readFrame(in);
                got[1] = readFrame(in);
                // A text message in two fragments, with a ping between them, then a long binary one.
                frame(out, 0x01, "{\"setup".getBytes("UTF-8"));
                frame(out, 0x89, "hi".getBytes("UTF-8"));
                frame(out, 0x80, "Complete\":{}}".getBytes("UTF-8"));
                got[2] = readFrame(in);
                // A 300-byte binary frame with FIN set, which the test expects through onMessage
                // as a 300-character string.
                frame(out, 0x82, new String(new char[300]).replace('\0', 'x').getBytes("UTF-8"));
                // A close frame whose first two bytes give code 0x03F0, which is 1008, followed by
                // the reason quota.
                frame(out, 0x88, new byte[] {0x03, (byte) 0xF0, 'q', 'u', 'o', 't', 'a'});
                // Waits for the client's answering close frame before the socket is closed.
                readFrame(in);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        peer.start();
        ws.open(url(), 5000, listener);
        assertTrue(ws.isOpen());
        ws.send("{\"setup\":{}}");
        String big = new String(new char[70000]).replace('\0', 'a');
        ws.send(big);
        assertTrue(closed.await(5, TimeUnit.SECONDS));
        peer.join(5000);
        assertEquals("GET /ws/live?key=abc HTTP/1.1", requestLine[0]);
        assertEquals(1, got[0][0]);
        assertEquals("{\"setup\":{}}", new String((byte[]) got[0][1], "UTF-8"));
        assertEquals(big, new String((byte[]) got[1][1], "UTF-8"));
        // Opcode 10 is pong, which must echo the ping payload.
        assertEquals("pong", 10, got[2][0]);
        assertEquals("hi", new String((byte[]) got[2][1], "UTF-8"));
        assertEquals(2, received.size());
        assertEquals("{\"setupComplete\":{}}", received.get(0));
        assertEquals(300, received.get(1).length());
        assertEquals(1008, closeCode[0]);
        assertEquals("quota", closeReason[0]);
        assertFalse(ws.isOpen());
        assertEquals(1, closeCalls);
    }

    @Test
    public void failedUpgradeThrowsWithTheStatusLine() throws Exception {
        Thread peer = new Thread(() -> {
            try (Socket s = server.accept()) {
                // Exceptions are ignored because the client may drop the connection first.
                handshake(s, "HTTP/1.1 403 Forbidden");
            } catch (Exception ignored) { }
        });
        peer.start();
        WebSocketClient ws = new WebSocketClient();
        try {
            ws.open(url(), 5000, listener);
            fail("the upgrade was refused");
        } catch (Exception e) {
            // The exception message starts with the status line and includes the response body.
            assertTrue(e.getMessage(), e.getMessage().startsWith("HTTP/1.1 403 Forbidden"));
            assertTrue(e.getMessage(), e.getMessage().contains("API key"));
        }
        assertFalse(ws.isOpen());
        peer.join(5000);
    }

    @Test
    public void droppedLinkIsReportedOnceAsMinusOne() throws Exception {
        Thread peer = new Thread(() -> {
            try (Socket s = server.accept()) {
                // The socket closes right after the handshake without a close frame, which the
                // client must report as a dropped link.
                handshake(s, "HTTP/1.1 101 Switching Protocols");
            } catch (Exception ignored) { }
        });
        peer.start();
        WebSocketClient ws = new WebSocketClient();
        ws.open(url(), 5000, listener);
        assertTrue(closed.await(5, TimeUnit.SECONDS));
        assertEquals(-1, closeCode[0]);
        // Closing after the drop must not produce a second onClosed, and send must then throw
        // IOException.
        ws.close();
        try {
            ws.send("late");
            fail("sending on a closed socket");
        } catch (IOException expected) { }
        // Gives any late callback time to run before the count is checked.
        Thread.sleep(100);
        assertEquals(1, closeCalls);
    }
}
