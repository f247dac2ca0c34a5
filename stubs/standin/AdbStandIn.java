// Stands for the watch's own adb daemon (Wi-Fi debugging) on 127.0.0.1: the adb wire protocol
// (CNXN, AUTH with RSA keys it accepts and then checks, OPEN/OKAY/WRTE/CLSE), "shell,v2" with
// output and exit code for `wm density` (reads, sets and resets a density it keeps) and `echo`,
// and "exec:cmd package install -S N", which takes the APK and records it. A density set or reset
// reaches the display the host gives; an install prints the APK's size.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntConsumer;

import javax.crypto.Cipher;

public final class AdbStandIn {
    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f, CLSE = 0x45534c43, WRTE = 0x45545257;
    /** The screen's own density, as `wm density` calls it "Physical". */
    public static final int PHYSICAL = 320;
    /** The density set by `wm density N`, 0 when none. */
    public static volatile int override;
    /** Where a density set or reset goes (the density in effect): the watch's display, when the host gives one. */
    public static volatile IntConsumer display;
    /** Every APK installed: its bytes, in order. */
    public static final List<byte[]> installed = new ArrayList<>();
    /** Keys the "user" allowed; a known key is checked against the signed token. */
    static final Set<RSAPublicKey> keys = ConcurrentHashMap.newKeySet();
    static ServerSocket server;

    /** Starts the daemon on an ephemeral port (once) and returns the port. */
    public static synchronized int start() throws IOException {
        if (server != null) return server.getLocalPort();
        server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    Thread c = new Thread(() -> new AdbStandIn().serve(s), "standin-adb");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) { return; }
            }
        }, "standin-adb-accept");
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    OutputStream out;
    int nextId = 1;
    /** Install streams still open: local id → {size expected, bytes so far}; shell streams close at once. */
    final Map<Integer, Object[]> streams = new HashMap<>();

    void serve(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            out = s.getOutputStream();
            byte[] token = new byte[20];
            new SecureRandom().nextBytes(token);
            boolean authed = false;
            while (true) {
                ByteBuffer h = ByteBuffer.wrap(in.readNBytes(24)).order(ByteOrder.LITTLE_ENDIAN);
                if (h.remaining() < 24) return;
                int cmd = h.getInt(), a0 = h.getInt(), a1 = h.getInt(), len = h.getInt();
                byte[] data = in.readNBytes(len);
                if (cmd == CNXN || (cmd == AUTH && a0 == 2 && !signedBy(data, token))) {
                    send(AUTH, 1, 0, token);
                } else if (cmd == AUTH && a0 == 2 || cmd == AUTH && a0 == 3 && accept(data)) {
                    authed = true;
                    send(CNXN, 0x01000000, 256 * 1024, "device::ro.product.name=watch;ro.product.model=Watch;ro.product.device=watch;features=shell_v2,cmd".getBytes(StandardCharsets.UTF_8));
                } else if (!authed) {
                    return;
                } else if (cmd == OPEN) {
                    open(a0, new String(data, StandardCharsets.UTF_8).replace("\0", ""));
                } else if (cmd == WRTE) {
                    send(OKAY, a1, a0, null);
                    Object[] install = streams.get(a1);
                    if (install != null) take(a1, a0, install, data);
                } else if (cmd == CLSE) {
                    if (streams.remove(a1) != null) send(CLSE, a1, a0, null);
                }
            }
        } catch (Exception ignored) {
            // The client went away.
        }
    }

    /** The signature is the token padded for SHA-1 and signed with a private key: undo it with each known key. */
    static boolean signedBy(byte[] sig, byte[] token) {
        for (RSAPublicKey k : keys) {
            try {
                Cipher c = Cipher.getInstance("RSA/ECB/NoPadding");
                c.init(Cipher.ENCRYPT_MODE, k);
                byte[] m = c.doFinal(sig);
                if (Arrays.equals(Arrays.copyOfRange(m, m.length - token.length, m.length), token)) return true;
            } catch (Exception ignored) { }
        }
        return false;
    }

    /** An adb public key ("base64 name\0"): word count, n0inv, modulus and rr as little-endian words, exponent. */
    static boolean accept(byte[] data) {
        try {
            String text = new String(data, StandardCharsets.UTF_8).trim().replace("\0", "");
            ByteBuffer b = ByteBuffer.wrap(Base64.getDecoder().decode(text.split(" ")[0])).order(ByteOrder.LITTLE_ENDIAN);
            int words = b.getInt();
            b.getInt();
            byte[] n = new byte[words * 4];
            b.get(n);
            for (int i = 0; i < n.length / 2; i++) { byte t = n[i]; n[i] = n[n.length - 1 - i]; n[n.length - 1 - i] = t; }
            b.position(b.position() + words * 4);
            keys.add((RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(1, n), BigInteger.valueOf(b.getInt()))));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    void open(int remote, String dest) throws IOException {
        int id = nextId++;
        send(OKAY, id, remote, null);
        if (dest.startsWith("exec:cmd package install")) {
            // The APK follows on the stream: -S gives its size.
            String[] w = dest.split(" ");
            long size = -1;
            for (int i = 0; i + 1 < w.length; i++) if (w[i].equals("-S")) size = Long.parseLong(w[i + 1]);
            streams.put(id, new Object[] {size, new ByteArrayOutputStream()});
            if (size == 0) take(id, remote, streams.get(id), new byte[0]);
            return;
        }
        String out;
        int exit = 0;
        if (dest.startsWith("shell,v2,raw:") || dest.startsWith("shell:")) {
            String[] w = dest.substring(dest.indexOf(':') + 1).trim().split("\\s+");
            StringBuilder o = new StringBuilder();
            if (w[0].equals("echo")) {
                o.append(String.join(" ", Arrays.copyOfRange(w, 1, w.length))).append('\n');
            } else if (w[0].equals("wm") && w.length > 1 && w[1].equals("density")) {
                if (w.length == 2) {
                    o.append("Physical density: ").append(PHYSICAL).append('\n');
                    if (override > 0) o.append("Override density: ").append(override).append('\n');
                } else if (w[2].equals("reset")) {
                    override = 0;
                } else if (w[2].matches("\\d+") && Integer.parseInt(w[2]) >= 72) {
                    override = Integer.parseInt(w[2]);
                } else {
                    o.append("Error: wrong density ").append(w[2]).append('\n');
                    exit = 1;
                }
                if (w.length > 2 && exit == 0 && display != null) display.accept(override > 0 ? override : PHYSICAL);
            } else {
                o.append("/system/bin/sh: ").append(w[0]).append(": inaccessible or not found\n");
                exit = 127;
            }
            out = o.toString();
            if (dest.startsWith("shell,v2")) {
                byte[] text = out.getBytes(StandardCharsets.UTF_8);
                ByteBuffer p = ByteBuffer.allocate(5 + text.length + 6).order(ByteOrder.LITTLE_ENDIAN);
                p.put((byte) (exit == 0 ? 1 : 2)).putInt(text.length).put(text).put((byte) 3).putInt(1).put((byte) exit);
                send(WRTE, id, remote, p.array());
            } else if (!out.isEmpty()) {
                send(WRTE, id, remote, out.getBytes(StandardCharsets.UTF_8));
            }
        } else {
            send(WRTE, id, remote, ("error: unknown service " + dest).getBytes(StandardCharsets.UTF_8));
        }
        send(CLSE, id, remote, null);
    }

    /** Install bytes come in; when all -S bytes are there the package is recorded and "Success" goes back. */
    void take(int id, int remote, Object[] install, byte[] data) throws IOException {
        ByteArrayOutputStream got = (ByteArrayOutputStream) install[1];
        got.write(data);
        if (got.size() < (Long) install[0]) return;
        synchronized (installed) { installed.add(got.toByteArray()); }
        System.out.println("  (adb: APK installed, " + got.size() + " bytes)");
        streams.remove(id);
        send(WRTE, id, remote, "Success\n".getBytes(StandardCharsets.UTF_8));
        send(CLSE, id, remote, null);
    }

    synchronized void send(int cmd, int a0, int a1, byte[] data) throws IOException {
        int len = data == null ? 0 : data.length, sum = 0;
        for (int i = 0; i < len; i++) sum += data[i] & 0xFF;
        ByteBuffer b = ByteBuffer.allocate(24 + len).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(cmd).putInt(a0).putInt(a1).putInt(len).putInt(sum).putInt(~cmd);
        if (len > 0) b.put(data);
        out.write(b.array());
        out.flush();
    }
}
