/*
 * Encodes a whole 16-bit mono PCM byte array to AAC-LC at 32 kbit/s with an Android MediaCodec
 * encoder. It returns an ADTS stream, prefixing each encoded frame with a 7-byte header built
 * here. One loop feeds input buffers until the PCM runs out and then queues an end-of-stream
 * buffer. The same loop drains output until the encoder flags end of stream, with 10 ms waits, and
 * the codec is released on every exit once created.
 */
package it.gemini.watch;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/** PCM 16 bit mono → AAC-LC in flusso ADTS (".aac"), con il codificatore MediaCodec del sistema. */
public abstract class AacEncoder {
    // Indice di frequenza dell'intestazione ADTS.
    public static final int[] RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    /**
     * Only rates listed in RATES are accepted, and the position found is the frequency index
     * written into every header. Throws when the encoder yields no audio.
     */
    public static byte[] encode(byte[] pcm, int sampleRate) throws Exception {
        int rateIndex = -1;
        for (int i = 0; i < RATES.length; i++) if (RATES[i] == sampleRate) rateIndex = i;
        if (rateIndex < 0) throw new Exception("frequenza non adatta ad AAC: " + sampleRate);
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 32000);
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int inPos = 0;
        boolean inputEnded = false, outputEnded = false;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            while (!outputEnded) {
                if (!inputEnded) {
                    int inIndex = codec.dequeueInputBuffer(10000);
                    if (inIndex >= 0) {
                        ByteBuffer inBuf = codec.getInputBuffer(inIndex);
                        inBuf.clear();
                        // Copies as much PCM as the input buffer holds; once inPos reaches the
                        // end, toCopy is 0 and the end-of-stream buffer is queued.
                        int toCopy = Math.min(inBuf.remaining(), pcm.length - inPos);
                        // Timestamp in microseconds from the sample count, at 2 bytes per mono
                        // sample: 32000 bytes at 16000 Hz are 16000 samples, so 1000000 µs.
                        long pts = inPos / 2 * 1_000_000L / sampleRate;
                        if (toCopy > 0) {
                            inBuf.put(pcm, inPos, toCopy);
                            codec.queueInputBuffer(inIndex, 0, toCopy, pts, 0);
                            inPos += toCopy;
                        } else {
                            codec.queueInputBuffer(inIndex, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputEnded = true;
                        }
                    }
                }
                int outIndex = codec.dequeueOutputBuffer(info, 10000);
                if (outIndex >= 0) {
                    // Config buffers (AudioSpecificConfig) are not audio: ADTS carries that in each header.
                    if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        ByteBuffer outBuf = codec.getOutputBuffer(outIndex);
                        // The ADTS frame length counts the 7 header bytes and is split as 2 + 8 +
                        // 3 bits across bytes 3-5. Example: 200 bytes of AAC give len 207, so byte
                        // 3 gets 207 >> 11 = 0 in its low bits, byte 4 gets 207 >> 3 = 25, and
                        // byte 5 gets (7 << 5) | 0x1F. For 16000 Hz, index 8, byte 2 gains 8 << 2
                        // = 0x20.
                        int len = info.size + 7;
                        out.write(new byte[] {(byte) 0xFF, (byte) 0xF1, (byte) (0x40 | (rateIndex << 2)),
                                (byte) (0x40 | (len >> 11)), (byte) (len >> 3), (byte) (((len & 7) << 5) | 0x1F), (byte) 0xFC});
                        byte[] frame = new byte[info.size];
                        outBuf.position(info.offset);
                        outBuf.get(frame);
                        out.write(frame);
                    }
                    codec.releaseOutputBuffer(outIndex, false);
                    outputEnded = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }
        } finally {
            try { codec.stop(); } catch (Exception ignored) { }
            codec.release();
        }
        if (out.size() == 0) throw new Exception("AAC vuoto");
        return out.toByteArray();
    }
}
