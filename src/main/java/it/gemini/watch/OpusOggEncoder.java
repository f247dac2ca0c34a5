/*
 * Turns 16-bit mono PCM into an Ogg Opus file in memory, and separately reduces PCM to a 64-bar
 * loudness profile. encodePcmToOpus feeds the PCM to the platform Opus encoder, collects the
 * packets and reads the pre-skip from the codec's configuration data with readPreSkip. repacketize
 * then merges runs of single-frame packets sharing a TOC byte into multi-frame packets through
 * emitPacket and writeLacing. buildOpusFile wraps the result in an OpusHead page, an OpusTags page
 * and audio pages from buildOggPage, whose CRC comes from oggCrc and the shared crcTable, and uses
 * packetSamples to advance the granule position. computeWaveform works on the raw PCM and shares
 * no state with the encoder path.
 */
package it.gemini.watch;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Codifica audio PCM 16-bit mono in Opus dentro un contenitore Ogg,
 * raggruppando i pacchetti a un frame in pacchetti fino a 6 frame, e
 * calcola la forma d'onda della nota.
 */
public abstract class OpusOggEncoder {

    /**
     * pcm is read as little-endian 16-bit mono samples at sampleRate, encoded at 24000 bit/s; an
     * empty input produces no packets and ends in the "Opus vuoto" exception.
     */
    public static byte[] encodePcmToOpus(byte[] pcm, int sampleRate) throws Exception {
        String mime = MediaFormat.MIMETYPE_AUDIO_OPUS;
        MediaFormat format = MediaFormat.createAudioFormat(mime, sampleRate, 1);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 24000);
        MediaCodec codec = MediaCodec.createEncoderByType(mime);
        List<byte[]> packets = new ArrayList<byte[]>();
        // Fallback used when neither the output format nor a codec-config buffer carries a
        // readable OpusHead.
        int preSkip = 312;
        int inPos = 0;
        boolean inputEnded = false;
        boolean outputEnded = false;
        // Converts a byte offset into a presentation time in microseconds: at 16000 Hz, 32000
        // bytes/s gives 0.032 bytes/us, so offset 3200 is stamped 100000 us.
        double bytesPerUs = (sampleRate * 2) / 1000000.0;
        MediaCodec.BufferInfo outInfo = new MediaCodec.BufferInfo();
        try {
            codec.configure(format, null, null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            // Input feeding and output draining alternate in one loop with 10000 us dequeue
            // timeouts, so the encoder never blocks waiting for input while its output is full.
            while (!outputEnded) {
                if (!inputEnded) {
                    int inIndex = codec.dequeueInputBuffer(10000);
                    if (inIndex >= 0) {
                        ByteBuffer inBuf = codec.getInputBuffer(inIndex);
                        inBuf.clear();
                        int toCopy = Math.min(inBuf.remaining(),
                                pcm.length - inPos);
                        // Once all PCM is queued, the next free input buffer carries an empty
                        // end-of-stream marker; the loop then drains until the encoder echoes that
                        // flag on output.
                        if (toCopy > 0) {
                            inBuf.put(pcm, inPos, toCopy);
                            codec.queueInputBuffer(inIndex, 0, toCopy,
                                    (long) (inPos / bytesPerUs), 0);
                            inPos += toCopy;
                        } else {
                            codec.queueInputBuffer(inIndex, 0, 0,
                                    (long) (inPos / bytesPerUs),
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputEnded = true;
                        }
                    }
                }
                int outIndex = codec.dequeueOutputBuffer(outInfo, 10000);
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat oformat = codec.getOutputFormat();
                    // duplicate() reads the configuration bytes without moving the format's own
                    // buffer position.
                    java.nio.ByteBuffer csdBuf = oformat.getByteBuffer("csd-0");
                    if (csdBuf != null) {
                        byte[] csd = new byte[csdBuf.remaining()];
                        csdBuf.duplicate().get(csd);
                        Integer ps = readPreSkip(csd);
                        if (ps != null) {
                            preSkip = ps;
                        }
                    }
                } else if (outIndex >= 0) {
                    ByteBuffer outBuf = codec.getOutputBuffer(outIndex);
                    if (outInfo.size > 0) {
                        byte[] data = new byte[outInfo.size];
                        outBuf.position(outInfo.offset);
                        outBuf.get(data);
                        // Codec-config buffers hold header data, not audio, so they only update
                        // preSkip and are kept out of the packet list.
                        if ((outInfo.flags
                                & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            Integer ps = readPreSkip(data);
                            if (ps != null) {
                                preSkip = ps;
                            }
                        } else {
                            packets.add(data);
                        }
                    }
                    // Every dequeued buffer is handed back, otherwise the encoder runs out of
                    // output buffers and stalls.
                    codec.releaseOutputBuffer(outIndex, false);
                    if ((outInfo.flags
                            & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        outputEnded = true;
                    }
                }
            }
        } finally {
            try {
                // stop may throw if the codec never started; release still runs so the encoder is
                // freed on every path.
                codec.stop();
            } catch (Exception ignored) {
            }
            codec.release();
        }
        if (packets.isEmpty()) {
            throw new Exception("Opus vuoto");
        }
        return buildOpusFile(repacketize(packets), sampleRate, preSkip);
    }

    /** Pacchetto Opus (RFC 6716) con piu' frame della stessa config TOC. */
    public static void emitPacket(List<byte[]> packets, List<byte[]> frames,
                                  int toc) {
        // An empty group is a no-op, so callers can flush at any boundary, including before the
        // first group exists.
        if (frames.isEmpty()) {
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (frames.size() == 1) {
            out.write(toc); // code 0: un solo frame
            out.write(frames.get(0), 0, frames.get(0).length);
        } else {
            // Code 3 keeps the top six TOC bits and sets the low two; the count byte sets the VBR
            // flag, leaves the padding flag clear and stores the frame count (at most 6 here) in
            // its low bits.
            out.write((toc & 0xFC) | 3); // code 3: frame multipli, VBR
            out.write(0x80 | frames.size()); // count + bit VBR = 1
            // Only the first n-1 frames get a length; the decoder derives the last frame's length
            // from the packet size.
            for (int i = 0; i < frames.size() - 1; i++) {
                writeLacing(out, frames.get(i).length);
            }
            for (byte[] f : frames) {
                out.write(f, 0, f.length);
            }
        }
        packets.add(out.toByteArray());
        // Cleared so the caller can keep filling the same list for the next group.
        frames.clear();
    }

    /** Lacing RFC 6716: l < 252 -> un byte, altrimenti 252 + resto con quarti. */
    public static void writeLacing(ByteArrayOutputStream out, int l) {
        // Two-byte form: 301 gives first = 253 and second = 12, decoded as 12 * 4 + 253 = 301; the
        // 1275-byte maximum gives 255 and 255, still one byte each.
        if (l < 252) {
            out.write(l);
        } else {
            int first = 252 + (l & 3);
            out.write(first);
            out.write((l - first) >> 2);
        }
    }

    public static void writeLeInt(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
        out.write((v >> 16) & 0xFF);
        out.write((v >> 24) & 0xFF);
    }

    /** Contenitore .opus standard: header OpusHead/OpusTags + pagine OGG. */
    public static byte[] buildOpusFile(List<byte[]> packets, int sampleRate,
                                       int preSkip) {
        // Masked to a non-negative value so the serial differs from call to call.
        int serial = (int) (System.nanoTime() & 0x7FFFFFFF);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // OpusHead is 19 bytes: magic, version, channel count, 16-bit pre-skip, 32-bit input rate,
        // 16-bit gain and mapping family, all little-endian; readPreSkip relies on the same
        // offsets.
        byte[] magic = "OpusHead".getBytes();
        head.write(magic, 0, magic.length);
        head.write(1); // versione
        head.write(1); // un canale (mono)
        head.write(preSkip & 0xFF);
        head.write((preSkip >> 8) & 0xFF);
        writeLeInt(head, sampleRate);
        head.write(0);
        head.write(0); // output gain 0
        head.write(0); // mapping family 0
        List<byte[]> headSeg = new ArrayList<byte[]>();
        headSeg.add(head.toByteArray());
        // Flag 0x02 marks the beginning-of-stream page; header pages carry granule 0 and sequence
        // numbers 0 and 1.
        byte[] headPage = buildOggPage(0x02, 0, serial, 0, headSeg);
        file.write(headPage, 0, headPage.length);
        ByteArrayOutputStream tags = new ByteArrayOutputStream();
        byte[] tmagic = "OpusTags".getBytes();
        tags.write(tmagic, 0, tmagic.length);
        byte[] vendor = "Live Assistant".getBytes();
        writeLeInt(tags, vendor.length);
        tags.write(vendor, 0, vendor.length);
        writeLeInt(tags, 0); // nessun tag utente
        List<byte[]> tagSeg = new ArrayList<byte[]>();
        tagSeg.add(tags.toByteArray());
        byte[] tagsPage = buildOggPage(0, 0, serial, 1, tagSeg);
        file.write(tagsPage, 0, tagsPage.length);
        // Pagine audio: ~4000 byte ciascuna (ben sotto i 255 segmenti/65 KB).
        int pageNo = 2;
        long granule = 0;
        List<byte[]> seg = new ArrayList<byte[]>();
        int segSize = 0;
        int lacing = 0;
        for (byte[] pkt : packets) {
            // Lacing values this packet needs: a 600-byte packet needs 3 (255, 255, 90), and
            // exactly 255 bytes needs 2 because a terminating 0 is required.
            int incr = pkt.length / 255 + 1;
            // A page is flushed before adding a packet that would exceed 255 lacing values or once
            // it already holds over 4000 bytes, so a page always has at least one packet.
            if (!seg.isEmpty() && (lacing + incr > 255 || segSize > 4000)) {
                byte[] pg = buildOggPage(0, granule, serial, pageNo++, seg);
                file.write(pg, 0, pg.length);
                seg = new ArrayList<byte[]>();
                segSize = 0;
                lacing = 0;
            }
            seg.add(pkt);
            segSize += pkt.length;
            lacing += incr;
            // Granule counts 48 kHz samples whatever sampleRate is; each flushed page is stamped
            // with the total after its last packet.
            granule += packetSamples(pkt);
        }
        // Flag 0x04 marks end of stream; an empty packet list still yields this page, with no
        // segments.
        byte[] lastPg = buildOggPage(0x04, granule, serial, pageNo++, seg);
        file.write(lastPg, 0, lastPg.length);
        return file.toByteArray();
    }

    public static byte[] buildOggPage(int type, long granule, int serial,
                                      int seq, List<byte[]> segs) {
        // Each segment becomes a run of 255 values plus its remainder, which is 0 for exact
        // multiples of 255, matching the count buildOpusFile predicts.
        ByteArrayOutputStream lacing = new ByteArrayOutputStream();
        int payload = 0;
        for (byte[] s : segs) {
            int l = s.length;
            while (l >= 255) {
                lacing.write(255);
                l -= 255;
            }
            lacing.write(l);
            payload += s.length;
        }
        byte[] laceBytes = lacing.toByteArray();
        // 27 bytes of fixed header precede the lacing table and payload.
        ByteArrayOutputStream out =
                new ByteArrayOutputStream(27 + laceBytes.length + payload);
        out.write('O');
        out.write('g');
        out.write('g');
        out.write('S');
        out.write(0); // versione
        out.write(type);
        for (int i = 0; i < 8; i++) {
            out.write((int) ((granule >> (8 * i)) & 0xFF));
        }
        writeLeInt(out, serial);
        writeLeInt(out, seq);
        // The CRC is computed over the page with this field zeroed, then patched into bytes 22 to
        // 25.
        writeLeInt(out, 0); // checksum, calcolato dopo
        // One byte, so callers must keep a page at 255 lacing values or fewer.
        out.write(laceBytes.length);
        out.write(laceBytes, 0, laceBytes.length);
        for (byte[] s : segs) {
            out.write(s, 0, s.length);
        }
        byte[] page = out.toByteArray();
        int crc = oggCrc(page);
        page[22] = (byte) (crc & 0xFF);
        page[23] = (byte) ((crc >> 8) & 0xFF);
        page[24] = (byte) ((crc >> 16) & 0xFF);
        page[25] = (byte) ((crc >> 24) & 0xFF);
        return page;
    }

    /**
     * Filled once when the class loads; oggCrc reads it without locking.
     */
    public static final int[] crcTable = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            // Most-significant-bit-first table: each byte is shifted through eight steps of the
            // polynomial.
            int r = i << 24;
            for (int k = 0; k < 8; k++) {
                r = (r & 0x80000000) != 0 ? (r << 1) ^ 0x04C11DB7 : r << 1;
            }
            crcTable[i] = r;
        }
    }

    /** CRC-32/OGG (poly 0x04C11DB7, senza reflection), come in libogg. */
    public static int oggCrc(byte[] data) {
        // Starts from 0 and has no final inversion, processing one byte per table lookup.
        int crc = 0;
        for (byte b : data) {
            crc = crcTable[((crc >>> 24) ^ (b & 0xFF)) & 0xFF]
                    ^ (crc << 8);
        }
        return crc;
    }

    /** Legge il pre-skip dall'header "OpusHead" nel CSD del codec. */
    public static Integer readPreSkip(byte[] csd) {
        byte[] magic = "OpusHead".getBytes();
        // i + 19 <= length keeps the magic and the pre-skip at offsets 10 and 11 inside the array;
        // a match with a value outside 1..20000 is skipped and the scan continues, and null makes
        // the caller keep its current preSkip.
        for (int i = 0; i + 19 <= csd.length; i++) {
            boolean match = true;
            for (int j = 0; j < magic.length; j++) {
                if (csd[i + j] != magic[j]) {
                    match = false;
                    break;
                }
            }
            if (match) {
                int ps = (csd[i + 10] & 0xFF) | ((csd[i + 11] & 0xFF) << 8);
                if (ps >= 1 && ps <= 20000) {
                    return ps;
                }
            }
        }
        return null;
    }

    /** Durata (a 48 kHz, unita' native Opus) di un pacchetto. */
    public static int packetSamples(byte[] pkt) {
        if (pkt.length == 0) {
            return 0;
        }
        // The top five TOC bits select the mode and frame size, the low two the frame-count code.
        int config = (pkt[0] & 0xFF) >> 3;
        int frameUs;
        if (config < 12) {
            // Example: TOC 0xF8 is config 31, CELT index 3, 20000 us per frame, so 960 units per
            // frame.
            frameUs = new int[] {10000, 20000, 40000, 60000}[config & 3];
        } else if (config < 16) {
            frameUs = new int[] {10000, 20000}[config & 1];
        } else {
            frameUs = new int[] {2500, 5000, 10000, 20000}[config & 3];
        }
        int code = pkt[0] & 3;
        int frames;
        if (code == 0) {
            frames = 1;
        } else if (code == 3) {
            // Code 3 reads the count from the low six bits of the second byte: 0x86 means 6
            // frames, 6 * 960 = 5760 at 20 ms.
            frames = pkt.length > 1 ? (pkt[1] & 0x3F) : 1;
        } else {
            frames = 2;
        }
        return 48 * frameUs / 1000 * frames;
    }

    /**
     * Raggruppa i pacchetti Opus a 1 frame in pacchetti a fino a 6 frame con
     * la stessa config TOC (pacchetti pre-riconfezionati non vengono toccati).
     * Opus accetta max 120 ms (5760 unita' a 48 kHz) e max 1275 byte/frame.
     */
    public static List<byte[]> repacketize(List<byte[]> packets) {
        List<byte[]> out = new ArrayList<byte[]>();
        List<byte[]> group = new ArrayList<byte[]>();
        int groupToc = -1;
        for (byte[] pkt : packets) {
            int toc = pkt.length == 0 ? -1 : (pkt[0] & 0xFF);
            // Groupable means a non-empty code-0 packet whose six frames fit in 5760 units and
            // whose frame stays within 1275 bytes; 20 ms frames qualify (6 * 960), 40 ms frames do
            // not (6 * 1920).
            boolean groupable = toc >= 0 && (toc & 3) == 0
                    && 6 * packetSamples(pkt) <= 5760
                    && pkt.length - 1 <= 1275;
            // The pending group is flushed first so packet order is kept around packets passed
            // through unchanged.
            if (!groupable) {
                emitPacket(out, group, groupToc);
                out.add(pkt);
                continue;
            }
            // A new TOC or a full group of six starts a new group; the initial -1 never matches a
            // real TOC, and flushing the empty group is a no-op.
            if (toc != groupToc || group.size() >= 6) {
                emitPacket(out, group, groupToc);
                groupToc = toc;
            }
            // Only the frame body is kept; emitPacket writes one TOC for the whole group.
            byte[] frame = new byte[pkt.length - 1];
            System.arraycopy(pkt, 1, frame, 0, frame.length);
            group.add(frame);
        }
        emitPacket(out, group, groupToc);
        return out;
    }

    /**
     * Indice di onda della nota: 64 campioni 0-100 del livello RMS a finestre
     * sull'audio 16-bit mono.
     */
    public static byte[] computeWaveform(byte[] pcm) {
        // Always returns 64 bytes; with no complete sample all are 0.
        final int bars = 64;
        int samples = pcm.length / 2;
        byte[] waveform = new byte[bars];
        if (samples == 0) {
            return waveform;
        }
        double[] rms = new double[bars];
        double maxRms = 0;
        for (int b = 0; b < bars; b++) {
            // Splits samples into 64 windows: with 1000 samples bar 0 covers 0..14 and bar 1
            // covers 15..30; with fewer than 64 samples the lo + 1 floor keeps every window
            // non-empty, so some bars repeat one sample.
            int lo = (int) ((long) b * samples / bars);
            int hi = Math.max(lo + 1, (int) ((long) (b + 1) * samples / bars));
            double sum = 0;
            for (int i = lo; i < hi && i < samples; i++) {
                // Low byte masked, high byte shifted with its sign, then narrowed to short to get
                // the signed sample.
                int s = (short) ((pcm[2 * i] & 0xFF)
                        | (pcm[2 * i + 1] << 8));
                sum += (double) s * s;
            }
            rms[b] = Math.sqrt(sum / (hi - lo));
            maxRms = Math.max(maxRms, rms[b]);
        }
        // Silence gives all zeros instead of a division by zero.
        if (maxRms <= 0) {
            maxRms = 1;
        }
        for (int b = 0; b < bars; b++) {
            // Normalized so the loudest bar is 100 and the others are percentages of it, e.g. half
            // its RMS gives 50.
            waveform[b] = (byte) Math.max(0, Math.min(100,
                    (int) (rms[b] / maxRms * 100)));
        }
        return waveform;
    }
}
