package it.gemini.watch;

/**
 * Compressione audio G.711 μ-law: mappa il PCM a 16 bit in 8 bit.
 */
public abstract class MuLawCodec {
    public static final short[] decodeTable = new short[256];

    static {
        for (int usValue = 0; usValue < 256; usValue++) {
            // Stored bytes are bit-inverted, so the table inverts first; bit 7 then marks a
            // negative sample.
            int mulawValue = ~usValue;
            int magnitude = (((mulawValue & 0x0F) << 3) + 0x84) << ((mulawValue & 0x70) >> 4);
            decodeTable[usValue] = (short) ((mulawValue & 0x80) != 0 ? (0x84 - magnitude) : (magnitude - 0x84));
        }
    }

    /** Decodifica byte μ-law in PCM 16-bit little-endian. */
    public static byte[] decodeMuLaw(byte[] mulaw) {
        // Two bytes per sample, low byte first.
        byte[] pcm = new byte[mulaw.length << 1]; short sample;
        for (int index = 0, b; index < mulaw.length; index++) {
            sample = decodeTable[b = mulaw[index] & 0xFF]; pcm[index << 1] = (byte) sample; pcm[(index << 1) + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }

    /** Un campione PCM 16-bit con segno → byte μ-law. */
    public static int encodeMuLawSample(int pcm16) {
        int sign = (pcm16 >> 8) & 0x80;
        if (sign != 0) pcm16 = -pcm16;
        // Keeps the biased value within 15 bits: 32635 + 0x84 (132) = 32767. Negated -32768 is
        // capped here too.
        if (pcm16 > 32635) pcm16 = 32635;
        pcm16 += 0x84;
        int exponent = 7;
        // Worked: 0 becomes 0x84, exponent 0, mantissa 0, byte 0xFF, which decodes back to 0.
        for (int mask = 0x4000; (pcm16 & mask) == 0 && exponent > 0; mask >>= 1) exponent--;
        return (~(sign | (exponent << 4) | ((pcm16 >> (exponent + 3)) & 0x0F))) & 0xFF;
    }

    /** Range PCM 16-bit LE → byte μ-law, dimezzati (1 campione per byte). */
    public static byte[] encodeMuLaw(byte[] pcm, int off, int len) {
        // An odd len drops the last byte; off + len must lie within pcm.
        byte[] out = new byte[len / 2];
        for (int i = 0; i < out.length; i++) {
            int low = pcm[off + (i << 1)] & 0xff, high = pcm[off + (i << 1) + 1];
            out[i] = (byte) encodeMuLawSample((short) ((high << 8) | low));
        }
        return out;
    }

}
