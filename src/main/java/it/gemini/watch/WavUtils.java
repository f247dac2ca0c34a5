/*
 * Reads and builds WAV containers held in byte arrays. On the reading side, findChunk walks the
 * RIFF chunk list and extractPcmData and readSampleRate use it to locate the sample bytes and the
 * rate. On the writing side, wrapPcmAsWav builds a fixed 44-byte header for 16-bit mono PCM from
 * the little-endian helpers.
 */
package it.gemini.watch;

import java.io.ByteArrayOutputStream;

/**
 * Lettura e scrittura di contenitori WAV PCM.
 */
public abstract class WavUtils {
    /**
     * Cerca un chunk ("data", "fmt ", …) dal byte 12 (dopo l'intestazione RIFF)
     * a fine file, saltando gli altri; restituisce l'offset del suo ID, o -1.
     */
    public static int findChunk(byte[] bytes, String id) {
        // The scan needs 8 readable bytes for each chunk header. A 4-character id is compared byte
        // by byte, so the id must be at least 4 chars long.
        int pos = 12;
        while (pos + 8 <= bytes.length) {
            boolean match = true;
            for (int i = 0; i < 4; i++) {
                if (bytes[pos + i] != id.charAt(i)) {
                    match = false;
                    break;
                }
            }
            if (match) return pos;
            // The size is a little-endian 32-bit value. A size with the top bit set reads as
            // negative and, like a size larger than the array, ends the search with −1.
            int size = (bytes[pos + 4] & 0xFF) | ((bytes[pos + 5] & 0xFF) << 8)
                    | ((bytes[pos + 6] & 0xFF) << 16) | ((bytes[pos + 7] & 0xFF) << 24);
            if (size < 0 || size > bytes.length) return -1;
            // Example: a "fmt " chunk at 12 with size 16 moves to 36, and a size of 17 moves to 38
            // because of the pad byte.
            pos += 8 + size + (size & 1); // chunk padding a pari
        }
        return -1;
    }

    public static boolean isRiffHeader(byte[] bytes) {
        return bytes != null && bytes.length > 12
                && bytes[0] == 'R' && bytes[1] == 'I' && bytes[2] == 'F' && bytes[3] == 'F';
    }

    public static byte[] extractPcmData(byte[] wav) {
        int offset = findChunk(wav, "data");
        // Without a "data" chunk this falls back to the standard 44-byte header offset, and it
        // clamps to the array end, so short input gives an empty array.
        int start = offset >= 0 ? offset + 8 : 44;
        if (start > wav.length) start = wav.length;
        int length = wav.length - start;
        // Everything from start to the end of the array is copied, trimmed to an even length so
        // that no half 16-bit sample remains.
        length -= length % 2;
        byte[] pcm = new byte[length];
        System.arraycopy(wav, start, pcm, 0, length);
        return pcm;
    }

    public static int readSampleRate(byte[] wav) {
        int fmt = findChunk(wav, "fmt ");
        // The rate sits 4 bytes into the fmt body, at chunk offset 12. A missing or truncated
        // chunk gives 24000.
        if (fmt < 0 || fmt + 16 > wav.length) return 24000;
        return (wav[fmt + 12] & 0xFF) | ((wav[fmt + 13] & 0xFF) << 8)
                | ((wav[fmt + 14] & 0xFF) << 16) | ((wav[fmt + 15] & 0xFF) << 24);
    }

    /** Incapsula PCM 16 bit mono in un file WAV. */
    public static byte[] wrapPcmAsWav(byte[] pcm, int sampleRate) {
        int payload = pcm.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream(payload + 44);
        writeFourCc(out, "RIFF");
        // The RIFF size counts everything after these 8 bytes: the 36 header bytes that remain
        // plus the payload. For 48000 PCM bytes it is 48036.
        writeIntLE(out, 36 + payload);
        writeFourCc(out, "WAVE");
        writeFourCc(out, "fmt ");
        writeIntLE(out, 16);
        writeShortLE(out, 1);   // PCM
        writeShortLE(out, 1);   // mono
        writeIntLE(out, sampleRate);
        // 16-bit mono means 2 bytes per sample, so at 24000 Hz this writes 48000.
        writeIntLE(out, sampleRate * 2); // byte al secondo
        writeShortLE(out, 2);   // block align
        writeShortLE(out, 16);  // bit per campione
        writeFourCc(out, "data");
        writeIntLE(out, payload);
        out.write(pcm, 0, pcm.length);
        return out.toByteArray();
    }

    /**
     * Writes the low byte first, as RIFF needs. Only the lowest 8 bits of each write are used.
     */
    public static void writeIntLE(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
        out.write((v >> 16) & 0xFF);
        out.write((v >> 24) & 0xFF);
    }

    public static void writeShortLE(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
    }

    public static void writeFourCc(ByteArrayOutputStream out, String s) {
        // Each char becomes one byte, so only single-byte ASCII ids come out as written.
        for (int i = 0; i < s.length(); i++) out.write(s.charAt(i));
    }
}
