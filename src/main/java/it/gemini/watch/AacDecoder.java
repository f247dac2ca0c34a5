/*
 * Decodes a whole ADTS AAC byte array into 16-bit PCM with an Android MediaCodec decoder. It hands
 * each output buffer to a listener as soon as it is drained, downmixed to mono when the decoder
 * reports more than one channel. One loop alternates between feeding one ADTS frame per input
 * buffer and draining one output buffer, each wait capped at 10 ms, until the decoder flags end of
 * stream. Once created, the codec is stopped and released on every exit path.
 */
package it.gemini.watch;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/** AAC in flusso ADTS → PCM 16 bit mono, consegnato a pezzi man mano che il decodificatore lo produce. */
public abstract class AacDecoder {

    /**
     * Called synchronously on the thread running decode, once per non-empty PCM buffer, in output
     * order.
     */
    public interface ChunkListener {
        void onChunk(byte[] pcm);
    }

    /**
     * Throws if a header does not start with the ADTS sync bits, if a frame length is below 7, or
     * if no PCM at all came out.
     */
    public static void decode(byte[] aac, int sampleRate, ChunkListener l) throws Exception {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1);
        format.setInteger(MediaFormat.KEY_IS_ADTS, 1);
        MediaCodec codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        int inPos = 0, frames = 0, channels = 1;
        boolean inputEnded = false, outputEnded = false, any = false;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            codec.configure(format, null, null, 0);
            codec.start();
            while (!outputEnded) {
                if (!inputEnded) {
                    int inIndex = codec.dequeueInputBuffer(10000);
                    if (inIndex >= 0) {
                        // One ADTS frame (header included) per input buffer; frame_length is 13 bits of bytes 3-5.
                        int len = 0;
                        // With fewer than 7 bytes left there is no complete header, so len stays 0
                        // and the end-of-stream buffer is queued instead. Example: bytes 3-5 of
                        // 0x00, 0x19, 0xFF give (0 << 11) | (0x19 << 3) | (0xFF >> 5) = 200 | 7 =
                        // 207 bytes.
                        if (inPos + 7 <= aac.length) {
                            if ((aac[inPos] & 0xFF) != 0xFF || (aac[inPos + 1] & 0xF0) != 0xF0) throw new Exception("AAC non ADTS");
                            len = ((aac[inPos + 3] & 3) << 11) | ((aac[inPos + 4] & 0xFF) << 3) | ((aac[inPos + 5] & 0xFF) >> 5);
                            if (len < 7) throw new Exception("frame AAC non valido");
                            // A frame claiming more bytes than remain is cut at the end of the
                            // array.
                            len = Math.min(len, aac.length - inPos);
                        }
                        // Each AAC frame holds 1024 samples, so at 16000 Hz the third frame
                        // (frames = 2) gets 2 * 1024 * 1000000 / 16000 = 128000 µs.
                        long pts = frames * 1024L * 1_000_000L / sampleRate;
                        if (len > 0) {
                            ByteBuffer inBuf = codec.getInputBuffer(inIndex);
                            inBuf.clear();
                            inBuf.put(aac, inPos, len);
                            codec.queueInputBuffer(inIndex, 0, len, pts, 0);
                            inPos += len;
                            frames++;
                        } else {
                            codec.queueInputBuffer(inIndex, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputEnded = true;
                        }
                    }
                }
                int outIndex = codec.dequeueOutputBuffer(info, 10000);
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Until this arrives, the output is treated as mono.
                    channels = codec.getOutputFormat().getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } else if (outIndex >= 0) {
                    // Codec-config buffers carry no audio and are skipped, but they are still
                    // released below.
                    if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        ByteBuffer outBuf = codec.getOutputBuffer(outIndex);
                        byte[] pcm = new byte[info.size];
                        outBuf.position(info.offset);
                        outBuf.get(pcm);
                        if (channels > 1) {
                            // Downmix: the mean of the channels of each sample.
                            byte[] mono = new byte[pcm.length / channels];
                            // i walks the mono output in 2-byte steps, and the matching
                            // interleaved frame starts at byte i * channels, with 2 more bytes per
                            // channel; for stereo, i = 2 reads bytes 4-5 and 6-7. The division
                            // truncates toward zero.
                            for (int i = 0; i + 1 < mono.length; i += 2) {
                                int sum = 0;
                                for (int c = 0; c < channels; c++) {
                                    int p = i * channels + c * 2;
                                    sum += (short) ((pcm[p] & 0xFF) | (pcm[p + 1] << 8));
                                }
                                int v = sum / channels;
                                mono[i] = (byte) v;
                                mono[i + 1] = (byte) (v >> 8);
                            }
                            pcm = mono;
                        }
                        any = true;
                        l.onChunk(pcm);
                    }
                    codec.releaseOutputBuffer(outIndex, false);
                    // The end-of-stream flag can come on a buffer that also held audio, which has
                    // already been passed to the listener above.
                    outputEnded = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }
        } finally {
            try { codec.stop(); } catch (Exception ignored) { }
            codec.release();
        }
        // Checked after release, so an empty result still frees the codec.
        if (!any) throw new Exception("nessun audio decodificato");
    }
}
