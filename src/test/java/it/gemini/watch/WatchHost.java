package it.gemini.watch;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioTrack;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import org.junit.Assert;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import standin.AdbStandIn;
import standin.PhoneOps;
import standin.PhoneStandIn;
import standin.WebStandIn;

/**
 * The watch around the app, as WatchRun and the job tests give it: Bluetooth on with the phone
 * bonded, whose RFCOMM socket is a loopback TCP link to the phone stand-in; a microphone that hears
 * what {@link #speak} is given; the media codecs the app asks for; every permission granted; the web
 * calls sent to the web stand-ins. Use with {@code @Config(shadows = {WatchHost.PhoneDevice.class,
 * WatchHost.RfcommSocket.class}, qualifiers = WatchHost.SCREEN)} and call {@link #setUp} first.
 */
public final class WatchHost {
    /** A round 466 x 466 px watch screen. */
    public static final String SCREEN = "w233dp-h233dp-round-watch-xhdpi";
    public static final String PHONE_ADDRESS = "5C:A1:B2:C3:D4:E5";

    private static short[] voice = new short[0];
    private static int voiceRate = 16000;
    private static double voicePos;
    private static BluetoothDevice phone;
    /** Ms the speaker has played in real time (see speakerInRealTime). */
    static final AtomicLong played = new AtomicLong();

    private WatchHost() {
    }

    public static void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The language is read again from this test's settings, not kept from an earlier test.
        Localizer.resetLanguage();
        // A request of an earlier test that outlived it may have failed to link between tests: no 8 s pause here.
        BluetoothGateway.clearConnectFailure();
        String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (asked != null) {
            Shadows.shadowOf(app).grantPermissions(asked);
        }
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.RECORD_AUDIO);
        phone = ShadowBluetoothDevice.newInstance(PHONE_ADDRESS);
        PhoneDevice device = Shadow.extract(phone);
        device.setName("Telefono");
        device.setBondState(BluetoothDevice.BOND_BONDED);
        // Major class phone (0x200), minor class smartphone (0x0C).
        device.setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, 0x20C)));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Shadows.shadowOf(adapter).setEnabled(true);
        Shadows.shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singleton(phone)));
        ShadowAudioRecord.setSourceProvider(rec -> new Microphone(rec.getSampleRate()));
        // AAC stand-in: the encoder passes the PCM through in frames of 1024 samples, as AAC-LC
        // frames hold, and the decoder gives it back.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new CodecConfig(2048, 2048, (in, out) -> out.put(in)));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new CodecConfig(8192, 8192, WatchHost::unwrapAdts));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_OPUS,
                new CodecConfig(640, 1500, new Opus()));
        // The system's player: a clip lasts what its file says (an MP4's movie header, or its AAC frames).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(length(source), 100));
        silence();
        WebStandIn.install();
        // What `wm density` sets or resets through the adb stand-in reaches the display, on the main thread.
        AdbStandIn.display = dpi -> new Handler(Looper.getMainLooper()).post(() -> density(dpi));
    }

    /** The display at dpi, as `wm density` sets it: the same 466 px, so fewer dp at a higher density. */
    static void density(int dpi) {
        int dp = Math.round(466 * 160f / dpi);
        RuntimeEnvironment.setQualifiers("+sw" + dp + "dp-w" + dp + "dp-h" + dp + "dp-" + dpi + "dpi");
    }

    /**
     * The watch's speaker from now on (WatchRun): a write to a playing AudioTrack takes the time its
     * 16-bit PCM lasts, cut short when the track pauses or stops, as the microphone hears in real
     * time; {@link #played} counts it. The tests keep Robolectric's, whose writes return at once.
     */
    public static void speakerInRealTime() {
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            long start = System.nanoTime();
            long end = start + data.length * 500_000_000L / format.getChannelCount() / format.getSampleRate();
            try {
                while (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING && System.nanoTime() < end) {
                    Thread.sleep(10);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            played.addAndGet((Math.min(end, System.nanoTime()) - start) / 1000000);
        });
    }

    /** The watch's own Wi-Fi on, with internet the system has validated, or off (the links over it break); the system tells the app's network callbacks. */
    public static void wifi(boolean on) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(caps).addTransportType(on ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        if (on) {
            Shadows.shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            Shadows.shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        PhoneStandIn.get().watchOnWifi(on);
        for (ConnectivityManager.NetworkCallback c : Shadows.shadowOf(cm).getNetworkCallbacks()) {
            c.onAvailable(cm.getActiveNetwork());
        }
    }

    /** The watch's Bluetooth switched on or off, with the system's broadcasts; off drops the links to the phone. */
    public static void bluetooth(boolean on) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        for (RfcommSocket s : on ? Collections.<RfcommSocket>emptySet() : RfcommSocket.open) {
            s.close();
        }
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        app.sendBroadcast(new Intent(on ? BluetoothDevice.ACTION_ACL_CONNECTED : BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, phone));
    }

    /** The watch's GPS on, with a fix here and now. */
    public static void gps(double lat, double lon) {
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        here.setAccuracy(8);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Shadows.shadowOf(lm).simulateLocation(here);
    }

    /** Fires each alarm the app set whose time has come, as the system does. */
    public static void fireDueAlarms() {
        ShadowAlarmManager am = Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms()) {
            boolean wall = a.type == AlarmManager.RTC || a.type == AlarmManager.RTC_WAKEUP;
            if (a.triggerAtTime <= (wall ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
                am.fireAlarm(a);
            }
        }
    }

    /** A clip's length in ms, from the movie header of an MP4 file, else from its ADTS AAC frames. */
    private static int length(org.robolectric.shadows.util.DataSource source) {
        try {
            ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(new File(
                    (String) ReflectionHelpers.getField(source, "dataSource")).toPath()));
            for (int at = 0; at + 8 <= b.limit() && b.getInt(at) >= 8; at += b.getInt(at)) {
                if (b.getInt(at + 4) == 0x6d6f6f76 && b.getInt(at + 12) == 0x6d766864) { // "moov" holding "mvhd"
                    return (int) (b.getInt(at + 32) * 1000L / b.getInt(at + 28));
                }
            }
            return PhoneOps.seconds(b.array()) * 1000;
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * A person says the WAV (16-bit PCM, any rate, channels mixed) from now on, for as long as it
     * lasts; returns that time in ms. Whatever microphone is open hears it, in real time.
     */
    public static synchronized long speak(File wav) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int channels = 1;
        int rate = 16000;
        for (b.position(12); b.remaining() >= 8;) {
            int id = b.getInt();
            int length = b.getInt();
            if (id == 0x20746d66) { // "fmt "
                channels = b.getShort(b.position() + 2);
                rate = b.getInt(b.position() + 4);
                if (b.getShort(b.position() + 14) != 16) {
                    throw new IOException("not 16-bit PCM: " + wav);
                }
            } else if (id == 0x61746164) { // "data"
                short[] s = new short[Math.min(length, b.remaining()) / 2 / channels];
                for (int i = 0; i < s.length; i++) {
                    int sum = 0;
                    for (int c = 0; c < channels; c++) {
                        sum += b.getShort();
                    }
                    s[i] = (short) (sum / channels);
                }
                voice = s;
                voiceRate = rate;
                voicePos = 0;
                return s.length * 1000L / rate;
            }
            b.position(Math.min(b.limit(), b.position() + length + (length & 1)));
        }
        throw new IOException("no audio in " + wav);
    }

    /** The person stops speaking. */
    public static synchronized void silence() {
        voice = new short[0];
    }

    /**
     * Lets real time pass, the main looper keeping up 20 ms a round, until done holds; fails with what
     * and the app's diagnostics log after ms. A round takes 20 ms of real time or more, so ms covers
     * the app's own timeouts of up to ms, on the main looper as on its threads. done is asked once a
     * round, so it may take what it finds (e.g. started activities).
     */
    static void until(String what, long ms, BooleanSupplier done) throws InterruptedException {
        until(what, ms, 20, done);
    }

    /** The same with the main looper moving on step ms a round, for the app's timers on it. */
    static void until(String what, long ms, long step, BooleanSupplier done) throws InterruptedException {
        boolean ok;
        for (long t = 0; !(ok = done.getAsBoolean()) && t < ms; t += 20) {
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
        }
        if (!ok) {
            Assert.fail(what + "; the app's diagnostics, newest first:\n" + new Prefs(RuntimeEnvironment.getApplication()).getDiag());
        }
    }

    /** The texts shown under v, one a line. */
    static String texts(View v) {
        if (!v.isShown()) {
            return "";
        }
        StringBuilder s = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    /** The watch's microphone: reads take real time, and hear the voice being spoken or silence. */
    static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final int rate;

        Microphone(int rate) {
            this.rate = rate;
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            hear(data, offset, size);
            return size;
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            short[] s = new short[size / 2];
            hear(s, 0, s.length);
            ByteBuffer.wrap(data, offset, s.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(s);
            return s.length * 2;
        }

        private void hear(short[] data, int offset, int size) {
            try {
                Thread.sleep(size * 1000L / rate);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            synchronized (WatchHost.class) {
                for (int i = 0; i < size; i++, voicePos += (double) voiceRate / rate) {
                    data[offset + i] = voicePos < voice.length ? voice[(int) voicePos] : 0;
                }
            }
        }
    }

    /** The AAC decoder stand-in: drops the ADTS header of a whole frame and gives back the PCM. */
    static void unwrapAdts(ByteBuffer in, ByteBuffer out) {
        int p = in.position();
        if (in.remaining() >= 7 && (in.get(p) & 0xFF) == 0xFF && (in.get(p + 1) & 0xF0) == 0xF0
                && ((in.get(p + 3) & 3) << 11 | (in.get(p + 4) & 0xFF) << 3 | (in.get(p + 5) & 0xFF) >> 5)
                        == in.remaining()) {
            in.position(p + ((in.get(p + 1) & 1) == 1 ? 7 : 9));
        }
        out.put(in);
    }

    /**
     * The Opus encoder: 20 ms frames of 16-bit mono PCM (16 to 48 kHz) encoded by Concentus, a
     * Java port of libopus; the empty end-of-stream input flushes the last frame.
     */
    static final class Opus implements CodecConfig.Codec {
        private OpusEncoder encoder;
        private byte[] frame;
        private int filled;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            try {
                int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                encoder = new OpusEncoder(rate, 1, OpusApplication.OPUS_APPLICATION_VOIP);
                encoder.setBitrate(format.getInteger(MediaFormat.KEY_BIT_RATE, 24000));
                frame = new byte[rate / 50 * 2];
                filled = 0;
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            boolean end = !in.hasRemaining();
            int n = Math.min(in.remaining(), frame.length - filled);
            in.get(frame, filled, n);
            filled += n;
            if (filled == frame.length || end && filled > 0) {
                Arrays.fill(frame, filled, frame.length, (byte) 0);
                byte[] packet = new byte[1275];
                try {
                    out.put(packet, 0, encoder.encode(frame, 0, frame.length / 2, packet, 0, packet.length));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                filled = 0;
            }
        }
    }

    /** The bonded phone: each RFCOMM socket asked of it is a new one. */
    @Implements(BluetoothDevice.class)
    public static class PhoneDevice extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            return Shadow.newInstanceOf(BluetoothSocket.class);
        }
    }

    /** An RFCOMM socket to the phone: connect() opens a loopback TCP link to the phone stand-in. */
    @Implements(BluetoothSocket.class)
    public static class RfcommSocket {
        static final Set<RfcommSocket> open = ConcurrentHashMap.newKeySet();
        private final Socket link = new Socket();
        private volatile boolean closed;

        @Implementation
        protected void connect() throws IOException {
            if (closed || !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                throw new IOException("socket closed");
            }
            link.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                    PhoneStandIn.get().rfcommPort()), 6000);
            open.add(this);
        }

        @Implementation
        protected InputStream getInputStream() throws IOException {
            return link.getInputStream();
        }

        @Implementation
        protected OutputStream getOutputStream() throws IOException {
            return link.getOutputStream();
        }

        @Implementation
        protected boolean isConnected() {
            return link.isConnected() && !link.isClosed();
        }

        @Implementation
        protected void close() throws IOException {
            closed = true;
            open.remove(this);
            link.close();
        }
    }
}
