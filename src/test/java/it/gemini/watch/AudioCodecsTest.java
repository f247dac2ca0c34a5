/*
 * Checks the audio helpers behind the voice notes by calling their static methods on small
 * hand-built inputs and comparing exact bytes. The WAV tests build a file with
 * `WavUtils.wrapPcmAsWav`, then splice or corrupt it to exercise the chunk walk. The mu-law test
 * checks both the encoder's fixed points and a round trip. The Ogg/Opus tests group 20 ms packets,
 * build a complete file, walk its pages and recheck every CRC. The last test checks that the
 * waveform bars are scaled so the loudest one reads 100.
 */
package it.gemini.watch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** The WAV, mu-law and Ogg/Opus rules the voice notes rest on. */
public class AudioCodecsTest {

    @Test
    public void wavRoundTripKeepsRateAndSamples() {
        byte[] pcm = {1, 2, 3, 4, -5, -6};
        byte[] wav = WavUtils.wrapPcmAsWav(pcm, 16000);
        // The wrapped file is a fixed 44-byte header followed by the PCM bytes unchanged, so 6 PCM
        // bytes give 50.
        assertEquals(44 + pcm.length, wav.length);
        assertTrue(WavUtils.isRiffHeader(wav));
        assertEquals(16000, WavUtils.readSampleRate(wav));
        assertArrayEquals(pcm, WavUtils.extractPcmData(wav));
    }

    @Test
    public void wavSkipsOddChunksAndRefusesBrokenHeaders() {
        byte[] wav = WavUtils.wrapPcmAsWav(new byte[] {7, 8}, 8000);
        // A "LIST" chunk of odd size 3 plus its pad byte, between "fmt " and "data".
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first 36 bytes are the 12-byte RIFF/WAVE preamble plus the 24-byte "fmt " chunk, so
        // writing here places the new chunk just before "data".
        out.write(wav, 0, 36);
        // Four id bytes, a little-endian size of 3, three data bytes and one pad byte: RIFF chunks
        // are padded to an even length, so the walker must skip 4 bytes of body, not 3.
        out.write(new byte[] {'L', 'I', 'S', 'T', 3, 0, 0, 0, 9, 9, 9, 0}, 0, 12);
        out.write(wav, 36, wav.length - 36);
        assertArrayEquals(new byte[] {7, 8}, WavUtils.extractPcmData(out.toByteArray()));
        assertFalse(WavUtils.isRiffHeader("RIFX0000WAVE".getBytes()));
        // The 12-byte prefix carries correct "RIFF" and "WAVE" tags yet is refused, so the check
        // needs more than the tags before it accepts a file.
        assertFalse(WavUtils.isRiffHeader(Arrays.copyOf(wav, 12)));
        // An unknown first chunk whose size runs past the end stops the search: default rate.
        byte[] broken = wav.clone();
        // Byte 15 is the last letter of the "fmt " id, so the first chunk becomes an unknown
        // "fmtX".
        broken[15] = 'X';
        // Byte 17 is the second byte of that chunk's little-endian size, turning 16 into 0xFF10 =
        // 65296, far past this file's end.
        broken[17] = (byte) 0xFF;
        assertEquals(-1, WavUtils.findChunk(broken, "data"));
        // With no readable "fmt " chunk, the reader falls back to 24000 Hz rather than failing.
        assertEquals(24000, WavUtils.readSampleRate(broken));
    }

    @Test
    public void muLawEncodesKnownSamplesAndDecodesThemBack() {
        // The encoder stores inverted bits, so silence encodes to 0xFF, the positive extreme to
        // 0x80, and the negative extreme to 0x00.
        assertEquals(0xFF, MuLawCodec.encodeMuLawSample(0));
        assertEquals(0x80, MuLawCodec.encodeMuLawSample(32767));
        assertEquals(0x00, MuLawCodec.encodeMuLawSample(-32768));
        // Four little-endian 16-bit samples: 0, 0x7FFF = 32767, 0x8000 = -32768 and 0x03E8 = 1000.
        // The length argument counts bytes, and each sample yields one mu-law byte.
        byte[] pcm = {0, 0, (byte) 0xFF, 0x7F, 0, (byte) 0x80, (byte) 0xE8, 0x03};
        byte[] mu = MuLawCodec.encodeMuLaw(pcm, 0, pcm.length);
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0x80, 0x00, (byte) 0xCE}, mu);
        byte[] back = MuLawCodec.decodeMuLaw(mu);
        // The curve tops out at 32124, so both extremes come back clipped to ±32124 rather than
        // their original values.
        short[] expected = {0, 32124, -32124, 1000};
        for (int i = 0; i < expected.length; i++) {
            // Decoded output is little-endian 16-bit; shifting the signed high byte keeps the sign
            // of negative samples.
            short s = (short) ((back[2 * i] & 0xFF) | (back[2 * i + 1] << 8));
            // 1000 falls in a 32-wide step of the curve.
            assertTrue(Math.abs(s - expected[i]) <= 16);
        }
    }

    @Test
    public void oggCrcMatchesTheStandardCheckValue() {
        // "123456789" is the usual CRC test input, and 0x89A1897F is the check value for the Ogg
        // CRC-32 variant.
        assertEquals(0x89A1897F, OpusOggEncoder.oggCrc("123456789".getBytes()));
    }

    @Test
    public void opusFileHasHeaderPagesGroupedPacketsAndValidCrcs() {
        // Seven 20 ms single-frame packets (TOC config 15, code 0) become one of 6 frames and one of 1.
        List<byte[]> packets = new ArrayList<>();
        // TOC byte 0x78 followed by a counter byte, so the packets differ and their order can be
        // seen after grouping.
        for (int i = 0; i < 7; i++) packets.add(new byte[] {0x78, (byte) i, 1, 2});
        List<byte[]> grouped = OpusOggEncoder.repacketize(packets);
        assertEquals(2, grouped.size());
        // Code 3 in the low two TOC bits (0x78 | 3) marks a packet carrying an explicit frame
        // count.
        assertEquals(0x7B, grouped.get(0)[0] & 0xFF);
        // The frame-count byte 0x86 has the variable-bitrate bit (0x80) set and a count of 6 in
        // its low six bits.
        assertEquals(0x86, grouped.get(0)[1] & 0xFF);
        // Counts are in 48 kHz samples: six 20 ms frames are 6 × 960 = 5760.
        assertEquals(5760, OpusOggEncoder.packetSamples(grouped.get(0)));
        assertEquals(960, OpusOggEncoder.packetSamples(grouped.get(1)));

        // 16000 is the input rate and 312 the pre-skip; both are read back from the OpusHead
        // fields below.
        byte[] file = OpusOggEncoder.buildOpusFile(grouped, 16000, 312);
        List<Integer> starts = new ArrayList<>();
        for (int pos = 0; pos < file.length; ) {
            assertEquals("OggS", new String(file, pos, 4));
            starts.add(pos);
            // Byte 26 of an Ogg page header is the segment count, and each lacing byte after it
            // adds to the body length.
            int segments = file[pos + 26] & 0xFF, body = 0;
            for (int i = 0; i < segments; i++) body += file[pos + 27 + i] & 0xFF;
            byte[] page = Arrays.copyOfRange(file, pos, pos + 27 + segments + body);
            int stored = (page[22] & 0xFF) | (page[23] & 0xFF) << 8 | (page[24] & 0xFF) << 16 | (page[25] & 0xFF) << 24;
            // The CRC is computed over the whole page with its own four CRC bytes zeroed, so they
            // are cleared before recomputing.
            page[22] = page[23] = page[24] = page[25] = 0;
            assertEquals(stored, OpusOggEncoder.oggCrc(page));
            pos += page.length;
        }
        // Three pages: OpusHead, OpusTags, and one audio page holding both grouped packets.
        assertEquals(3, starts.size());
        assertEquals(0x02, file[5]);
        // Offset 28 is the 27-byte page header plus one lacing byte, where the first page's body
        // begins.
        assertEquals("OpusHead", new String(file, 28, 8));
        assertEquals(312, (file[38] & 0xFF) | (file[39] & 0xFF) << 8);
        assertEquals(16000, (file[40] & 0xFF) | (file[41] & 0xFF) << 8);
        int last = starts.get(2);
        assertEquals(0x04, file[last + 5]);
        // The final granule position is 5760 + 960 = 6720, with the pre-skip not added.
        assertEquals(6720, (file[last + 6] & 0xFF) | (file[last + 7] & 0xFF) << 8);
        // Header byte 18 is the low byte of the page sequence number; counted from 0, the third
        // page is 2.
        assertEquals(2, file[last + 18]);
    }

    @Test
    public void waveformScalesTheLoudestBarTo100() {
        // 1280 bytes are 640 16-bit samples, which make 64 bars of 10 samples each.
        byte[] pcm = new byte[64 * 2 * 10];
        // Bytes 320–639 are samples 160–319, so bars 16–31 get the value 0x4000; bar 20 is among
        // them, while bar 0 stays silent.
        for (int i = 320; i < 640; i += 2) pcm[i + 1] = 0x40;
        byte[] bars = OpusOggEncoder.computeWaveform(pcm);
        assertEquals(64, bars.length);
        assertEquals(0, bars[0]);
        assertEquals(100, bars[20]);
    }
}
