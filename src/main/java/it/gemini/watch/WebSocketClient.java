/*
 * Opens a WebSocket and exchanges frames on it. open connects over TCP and, for wss, wraps the
 * socket in TLS and checks the host name. It then sends the upgrade request with a random key and
 * reads the status line and headers. On a 101 reply it clears the timeout and starts a reader
 * thread running readLoop. readLoop decodes frames, joins fragments into messages, answers ping
 * and close frames, and reports to the listener. sendFrame is synchronized, so frames written by
 * callers and by the reader thread (pong, close echo) never interleave. close sets closing first,
 * so the read error its socket close causes is reported as code 1000.
 */
package it.gemini.watch;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;

/** WebSocket (RFC 6455) minimo per la connessione diretta a Gemini Live: ws:// o wss://. */
public final class WebSocketClient {

    /** Called from the reader thread, in arrival order; onClosed once (-1 when the link drops). */
    public interface WebSocketListener {
        void onMessage(String text);
        void onClosed(int code, String reason);
    }

    public final SecureRandom random = new SecureRandom();
    public Socket socket;
    public OutputStream out;
    public volatile boolean open;
    public volatile boolean closing;

    /** Connette e fa l'upgrade entro timeoutMs, poi avvia il thread che legge. */
    public void open(String url, int timeoutMs, final WebSocketListener l) throws Exception {
        URI uri = new URI(url);
        boolean tls = "wss".equalsIgnoreCase(uri.getScheme());
        String host = uri.getHost();
        // Without an explicit port the default is 443 for wss and 80 for ws.
        int port = uri.getPort() > 0 ? uri.getPort() : (tls ? 443 : 80);
        Socket s = new Socket();
        s.connect(new InetSocketAddress(host, port), timeoutMs);
        // This timeout also bounds the handshake reads. It is cleared once the upgrade succeeds,
        // so an idle open connection is not dropped by a read timeout.
        s.setSoTimeout(timeoutMs);
        if (tls) {
            // With autoClose true, closing the TLS socket also closes the plain socket beneath it.
            SSLSocket ssl = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(s, host, port, true);
            ssl.startHandshake();
            // An SSLSocket created this way does not check the host name on its own, so the
            // default verifier matches the certificate against host.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.getSession())) {
                ssl.close();
                throw new IOException("certificato non valido per " + host);
            }
            s = ssl;
        }
        // The 16 random bytes, base64-encoded, form the Sec-WebSocket-Key that RFC 6455 requires.
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        String path = (uri.getRawPath() == null || uri.getRawPath().length() == 0 ? "/" : uri.getRawPath())
                + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
        OutputStream o = s.getOutputStream();
        // The Host header carries the port only when the URL named one.
        o.write(("GET " + path + " HTTP/1.1\r\nHost: " + host + (uri.getPort() > 0 ? ":" + port : "")
                + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: "
                + Base64.encodeToString(nonce, Base64.NO_WRAP) + "\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes("UTF-8"));
        o.flush();
        final DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        String status = readLine(in);
        int length = 0;
        // Headers are read up to the blank line; only Content-Length is kept, to size the error
        // body.
        for (String h = readLine(in); h.length() > 0; h = readLine(in)) {
            if (h.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
        }
        if (!status.matches("HTTP/\\d\\.\\d 101.*")) {
            // The body may say why (e.g. "API key not valid"); ChatSession reads the message.
            byte[] body = new byte[Math.min(length, 2000)];
            // A short or failed read of the body is ignored, so the status line is still reported.
            try { in.readFully(body); } catch (IOException ignored) { }
            s.close();
            throw new IOException(status + (body.length > 0 ? ": " + new String(body, "UTF-8").trim() : ""));
        }
        s.setSoTimeout(0);
        socket = s;
        out = o;
        open = true;
        new Thread(new Runnable() { @Override public void run() { readLoop(in, l); } }, "websocket").start();
    }

    public void readLoop(DataInputStream in, WebSocketListener l) {
        // A code of -1 remains when the stream ends or fails without a close frame.
        int code = -1;
        String reason = "";
        try {
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            while (true) {
                int b0 = in.readUnsignedByte();
                int b1 = in.readUnsignedByte();
                int opcode = b0 & 0x0F;
                // A 7-bit length of 126 means a 16-bit length follows, and 127 means a 64-bit
                // length follows.
                long len = b1 & 0x7F;
                if (len == 126) len = in.readUnsignedShort();
                else if (len == 127) len = in.readLong();
                byte[] mask = null;
                // If a frame arrives masked, its payload is unmasked with the 4-byte key cycled
                // through i & 3.
                if ((b1 & 0x80) != 0) { mask = new byte[4]; in.readFully(mask); }
                byte[] payload = new byte[(int) len];
                in.readFully(payload);
                for (int i = 0; mask != null && i < payload.length; i++) payload[i] ^= mask[i & 3];
                if (opcode == 8) {
                    // Close frame: the server's status and reason, then the answer and the end.
                    code = payload.length >= 2 ? ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF) : 1005;
                    reason = payload.length > 2 ? new String(payload, 2, payload.length - 2, "UTF-8") : "";
                    // Echoes the server's status code back. A failure is ignored because the loop
                    // ends in any case.
                    try { sendFrame(8, payload.length >= 2 ? new byte[] {payload[0], payload[1]} : new byte[0]); } catch (IOException ignored) { }
                    break;
                } else if (opcode == 9) {
                    // A ping is answered with a pong carrying the same payload.
                    sendFrame(10, payload);
                } else if (opcode == 0 || opcode == 1 || opcode == 2) {
                    // Text and binary messages both go on as UTF-8 text; continuations are joined.
                    message.write(payload, 0, payload.length);
                    // The FIN bit marks the last fragment; only then is the buffered message
                    // decoded and delivered.
                    if ((b0 & 0x80) != 0) {
                        String text = message.toString("UTF-8");
                        message.reset();
                        l.onMessage(text);
                    }
                }
            }
        } catch (IOException e) {
            // When close() has already run, the read error comes from our own socket close and
            // counts as a normal 1000. Otherwise the exception text becomes the reason.
            if (closing) code = 1000;
            else reason = e.toString();
        }
        open = false;
        try { socket.close(); } catch (IOException ignored) { }
        // The listener gets onClosed exactly once per readLoop, after the socket is closed.
        l.onClosed(code, reason);
    }

    public void send(String text) throws IOException {
        sendFrame(1, text.getBytes("UTF-8"));
    }

    /** Frame completo e mascherato, come deve mandarlo un client. */
    public synchronized void sendFrame(int opcode, byte[] payload) throws IOException {
        // Once open is false, only close frames can still go out.
        if (out == null || (!open && opcode != 8)) throw new IOException("WebSocket chiuso");
        ByteArrayOutputStream f = new ByteArrayOutputStream(payload.length + 14);
        // FIN plus the opcode: every frame is sent whole, never fragmented.
        f.write(0x80 | opcode);
        if (payload.length < 126) {
            // The 0x80 bit on the length byte marks the payload as masked, as every client frame
            // must be.
            f.write(0x80 | payload.length);
        } else if (payload.length < 65536) {
            f.write(0x80 | 126);
            // A 16-bit big-endian length; write keeps only the low 8 bits, so 300 is sent as 0x01,
            // 0x2C.
            f.write(payload.length >> 8);
            f.write(payload.length);
        } else {
            f.write(0x80 | 127);
            // A 64-bit length whose top four bytes are always 0, since the payload length is an
            // int.
            for (int i = 7; i >= 0; i--) f.write(i < 4 ? (int) ((long) payload.length >> (8 * i)) : 0);
        }
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        f.write(mask, 0, 4);
        for (int i = 0; i < payload.length; i++) f.write(payload[i] ^ mask[i & 3]);
        out.write(f.toByteArray());
        out.flush();
    }

    /** Manda la chiusura 1000 e chiude il socket; più chiamate non fanno altro. */
    public void close() {
        // This guard turns repeated calls, or calls after the link has dropped, into no-ops.
        if (!open || closing) return;
        closing = true;
        // Bytes 0x03 and 0xE8 are status 1000, normal closure.
        try { sendFrame(8, new byte[] {0x03, (byte) 0xE8}); } catch (IOException ignored) { }
        open = false;
        try { socket.close(); } catch (IOException ignored) { }
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Reads one byte at a time up to LF and drops CR. An end of stream before LF fails the
     * handshake.
     */
    public static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new IOException("connessione chiusa durante l'handshake");
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }
}
