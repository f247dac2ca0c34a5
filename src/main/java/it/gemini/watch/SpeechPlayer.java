/*
 * Turns a reply text into one or two speech pieces and synthesizes each on a cached thread pool,
 * using the phone's engine, the Bluetooth gateway or the Gemini client. It then streams the 16-bit
 * mono PCM into one AudioTrack that keeps playing. speak, optionally after prefetch, fills pieces
 * with Futures. playPieces waits on them in order on a background thread and writes each through
 * writeClip and writeChunks. A shared volatile generation counter ties it together: each command
 * increments it, and every loop, track swap and listener callback compares its captured number
 * with the current one and stops quietly when stale.
 */
package it.gemini.watch;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

// Riproduzione e sintesi in sottofondo, divise per "generazione": ogni nuovo comando
// scarta quel che aveva in coda e tronca quel che stava suonando.
public final class SpeechPlayer {
    /**
     * Callbacks reach the main thread through postResult and only while the run's generation is
     * still current; onStart fires at most once per playPieces run.
     */
    public interface PlaybackListener {
        void onDone();    // finito, o annullato
        void onStart();   // primo pezzo pronto, si parte
        void onError(String message);
    }

    public final GeminiClient service;
    public final Prefs config;
    /**
     * Runs the synthesis tasks, the playback loop and the AAC decoders; shutdownNow in shutdown
     * interrupts them, and scheduleSynthesis checks isShutdown to avoid a last Gemini request.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The one streaming track; it is swapped only inside this object's lock (stopTrack, writeClip)
     * and is null whenever playback is stopped.
     */
    public volatile AudioTrack audioTrack;
    // Sintesi anticipata della prima frase (prefetch): speak la riusa se il testo
    // completo inizia con essa.
    public volatile String pendingText;
    /**
     * Future of the prefetch synthesis; pendingPhone records which engine produced it and
     * pendingTime feeds the 60-second freshness check in speak.
     */
    public volatile Future pendingFuture;
    public volatile boolean pendingPhone;
    public volatile long pendingTime;
    // Quando è stato scritto il testo (azzerato quando parte la voce), per misurare
    // il ritardo della voce.
    public long textStartTime;
    // Il telefono non conosce "tts_aac": non lo si richiede più.
    public static volatile boolean phoneTtsUnsupported;
    /**
     * Futures of AudioStream in playback order, replaced as a whole by speak; playPieces keeps its
     * own reference, so a later speak does not alter a run in progress.
     */
    public List pieces = new ArrayList();
    // Ogni nuovo comando incrementa questo numero; produttore e consumatore si
    // fermano da soli se non corrisponde più al proprio.
    public volatile int generation = 0;

    public SpeechPlayer(GeminiClient service, Prefs config) {
        this.service = service;
        this.config = config;
    }

    // Riconosce un annullamento (interruzione o "voce annullata") nella catena delle cause.
    public static boolean isCancellation(Throwable error) {
        // Walks at most six levels of the cause chain; the message test catches the "voce
        // annullata" exceptions thrown by scheduleSynthesis, including "voce annullata: app
        // chiusa".
        for (int depth = 0; error != null && depth < 6; depth++, error = error.getCause()) {
            if (error instanceof InterruptedException || error instanceof InterruptedIOException
                    || error instanceof CancellationException
                    || error.getMessage() != null && error.getMessage().startsWith("voce annullata")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins the entries from index start with single spaces; a start at or past the end gives an
     * empty string. splitSentences uses it on sentence chunks.
     */
    public static String joinWords(List words, int start) {
        StringBuilder result = new StringBuilder();
        for (int index = start; index < words.size(); index++) {
            if (result.length() > 0) result.append(' ');
            result.append((String) words.get(index));
        }
        return result.toString();
    }

    // Sintesi col motore del telefono, ricevuta come WAV.
    public static GeminiClient.AudioStream phoneTts(String text) throws Exception {
        JSONObject params = new JSONObject()
                .put("text", GeminiClient.truncate(text, 1500))
                .put("lang", Localizer.getSpeechLocale());
        // Asks the gateway's "tts" command for a WAV rendition of the text in the speech locale.
        JSONObject data = GatewayClient.sendChecked("tts", params, 20000);
        String audio = data.optString("file", "");
        // Audio normally comes inline in "file"; when that is empty and "_file" is set, the
        // content is fetched through requestOrThrow instead.
        if (audio.length() == 0 && data.optString("_file").length() > 0)
            audio = GeminiClient.requestOrThrow(data.optString("_file"));
        // A blank payload is an error, which makes scheduleSynthesis fall back to the next engine.
        if (audio.trim().length() == 0)
            throw new Exception("audio del telefono mancante");
        // The WAV must start with a RIFF header; its sample rate is kept so writeClip can open a
        // track at the matching rate.
        byte[] wav = Base64.decode(audio.trim(), Base64.DEFAULT);
        if (!WavUtils.isRiffHeader(wav))
            throw new Exception("audio del telefono non leggibile");
        GeminiClient.AudioStream stream = new GeminiClient.AudioStream();
        stream.sampleRate = WavUtils.readSampleRate(wav);
        stream.data = WavUtils.extractPcmData(wav);
        return stream;
    }

    // Spezza il testo in al più due pezzi riproducibili; il primo resta breve.
    public static List splitSentences(String spoken) {
        // Null counts as empty, and whitespace runs collapse to one space so the length limits
        // below count visible characters.
        String text = spoken == null ? "" : spoken.replaceAll("\\s+", " ").trim();
        // Each match is a run without terminators plus any trailing terminators and spaces; text
        // made only of punctuation yields no match, hence the whole-text fallback below.
        Matcher sentences = Pattern.compile("[^.!?…;:]+[.!?…;:]*\\s*").matcher(text);
        List found = new ArrayList();
        while (sentences.find()) {
            String sentence = sentences.group().trim();
            if (sentence.length() > 0) found.add(sentence);
        }
        if (found.isEmpty()) found.add(text);
        // Le frasi oltre 220 caratteri si tagliano a una virgola o a uno spazio.
        List chunks = new ArrayList();
        for (Iterator it = found.iterator(); it.hasNext(); ) {
            String sentence = (String) it.next();
            if (sentence.length() <= 220) {
                chunks.add(sentence);
                continue;
            }
            // A cut needs a comma or space at index 60 or later within the first 200 characters,
            // otherwise it falls at 200. Example: a 300-character sentence with ", " at 150 gives
            // a 151-character chunk ending in the comma and a 148-character remainder, which ends
            // the loop.
            while (sentence.length() > 220) {
                int cut = sentence.lastIndexOf(", ", 200);
                if (cut < 60) cut = sentence.lastIndexOf(' ', 200);
                if (cut < 60) cut = 200;
                chunks.add(sentence.substring(0, cut + 1).trim());
                sentence = sentence.substring(cut + 1).trim();
            }
            if (sentence.length() > 0) chunks.add(sentence);
        }
        String everything = joinWords(chunks, 0);
        // Texts of at most 100 characters stay in one piece; splitting them would save little time
        // before the voice starts.
        if (everything.length() <= 100) {
            found.clear();
            found.add(everything.length() > 0 ? everything : text);
            return found;
        }
        String first = (String) chunks.get(0);
        int frontReach = 1;
        // Whole chunks join the first piece while it is under 80 characters and at least 40
        // characters would remain after the next chunk. Example: chunks of 30, 30 and 60
        // characters (122 joined): 122-30-30=62 allows the second, so first is 61; 122-61-60=1
        // stops before the third.
        while (first.length() < 80 && frontReach < chunks.size()
                && everything.length() - first.length() - ((String) chunks.get(frontReach)).length() >= 40) {
            first = first + " " + (String) chunks.get(frontReach);
            frontReach += 1;
        }
        if (first.length() < 80 && frontReach < chunks.size()) {
            // Primo pezzo ancora corto: gli si aggiunge l'inizio del successivo, fino a
            // una virgola o a uno spazio.
            String front = (String) chunks.get(frontReach);
            // Borrowing from the next chunk searches for ", " from the point where first would
            // reach 80 characters, falling back to a space from 90; it needs 40 characters to
            // remain. In the 30/30/60 example a cut must be at index 20 or less, while the search
            // starts at 19 or 29, so usually nothing is borrowed.
            int startSearch = 80 - first.length();
            int cut = front.indexOf(", ", startSearch);
            if (cut < 0 || cut > 150 - first.length()) cut = front.indexOf(' ', 90 - first.length());
            if (cut > 0 && front.length() - cut >= 40) {
                first = first + " " + front.substring(0, cut + 1).trim();
                chunks.set(frontReach, front.substring(cut + 1).trim());
            }
        }
        // Starts at frontReach, so a chunk trimmed by the borrowing above contributes only its
        // remainder.
        String rest = joinWords(chunks, frontReach);
        // Only a first piece built from a single chunk is shortened: at the first ", " from index
        // 20 if it lies within 110, otherwise at the first space from 60 but only beyond 140
        // characters; a cut leaving 15 characters or fewer is dropped.
        if (first.length() > 70 && frontReach == 1) {
            // Un primo pezzo lungo si spezza a una virgola entro i 110 caratteri, o a
            // uno spazio se supera i 140.
            int cut = first.indexOf(", ", 20);
            if (cut < 0 || cut > 110) cut = first.length() > 140 ? first.indexOf(' ', 60) : -1;
            if (cut > 0 && cut < first.length() - 15) {
                rest = first.substring(cut + 1).trim() + " " + rest;
                rest = rest.trim();
                first = first.substring(0, cut + 1).trim();
            }
        }
        // One or two strings; the second exists only when something is left after the first.
        List result = new ArrayList();
        result.add(first);
        if (rest.length() > 0) result.add(rest);
        return result;
    }

    public final Future scheduleSynthesis(final String text, final boolean phone, final Future dependency) {
        return executor.submit(new Callable() {
            @Override public GeminiClient.AudioStream call() throws Exception {
                // Phone requests wait for the previous piece to finish, whatever its outcome, so
                // the phone handles them one at a time and in order; other engines run in
                // parallel.
                if (phone && dependency != null) {
                    try {
                        dependency.get();
                    } catch (Exception ignored) {
                    }
                }
                long startTime = System.currentTimeMillis();
                GeminiClient.AudioStream result = null;
                // Engine order: phone, then gateway Gemini if enabled and Bluetooth is connected,
                // then the Gemini client directly. Each failure is logged and the next engine is
                // tried.
                if (phone) {
                    try {
                        result = synthesizePhoneAac(text);
                        config.appendDiag("Voce del telefono (" + GatewayClient.getTransport() + ")");
                    } catch (Exception failure) {
                        config.appendDiag("Voce del telefono non disponibile ("
                                + GeminiClient.truncate(String.valueOf(failure.getMessage()), 50) + "): uso Gemini");
                    }
                }
                if (result == null && config.getGwVoice()
                        && BluetoothGateway.isConnected() && !executor.isShutdown()) {
                    try {
                        result = gatewayTts(text);
                    } catch (Exception failure) {
                        // A cancelled gateway request becomes "voce annullata" so playPieces ends
                        // silently instead of reporting an error or falling back.
                        if (isCancellation(failure)) {
                            throw new Exception("voce annullata");
                        }
                        config.appendDiag("Voce tramite Gateway non riuscita ("
                                + GeminiClient.truncate(String.valueOf(failure.getMessage()), 50)
                                + "): la chiedo dall'orologio");
                    }
                }
                // After shutdown or an interrupt no fallback Gemini request is started.
                if (result == null && (executor.isShutdown() || Thread.currentThread().isInterrupted())) {
                    throw new Exception("voce annullata: app chiusa");
                }
                if (result == null) result = service.synthesizeSpeech(text);
                // A chunked stream has no known length yet, so only the time until it can play is
                // logged. Times are shown as tenths of a second, truncated: 1234 ms becomes 12,
                // then 1.2.
                if (result.chunks != null) {
                    config.appendDiag("Voce: " + text.length() + " car., pronta a suonare in "
                            + ((System.currentTimeMillis() - startTime) / 100) / 10.0
                            + " s (" + ConnectionRouter.getLastStatus() + ")");
                } else {
                    config.appendDiag("Voce: " + text.length() + " car. -> "
                            + String.format(Locale.ROOT, "%.1f", result.durationSeconds())
                            + " s di audio in " + ((System.currentTimeMillis() - startTime) / 100) / 10.0
                            + " s (" + ConnectionRouter.getLastStatus() + ")");
                }
                return result;
            }
        });
    }

    public final GeminiClient.AudioStream gatewayTts(String text) throws Exception {
        long startTime = System.currentTimeMillis();
        JSONObject params = new JSONObject()
                .put("text", GeminiClient.truncate(text, 1500))
                .put("voce", config.getVoice())
                .put("modello", config.getTtsModel());
        // The local API key goes along only when getGwKey() is false and the key is non-empty.
        if (!config.getGwKey() && config.getApiKey().length() > 0) params.put("chiave", config.getApiKey());
        JSONObject data = GatewayClient.sendChecked("tts_gemini", params, 45000);
        // A reply that did not travel over Bluetooth is rejected, so the caller falls back to a
        // direct Gemini request.
        if (!"Bluetooth".equals(GatewayClient.getTransport())) throw new Exception("non via Bluetooth");
        return decodeAac(data, startTime, "tramite Gateway: telefono ");
    }

    // Scrive una clip su un'unica AudioTrack sempre in riproduzione: tra un pezzo e
    // l'altro non si sentono pause perché non si ferma mai il motore dell'AudioTrack.
    public final boolean writeClip(GeminiClient.AudioStream stream, int myGeneration) {
        // Works on a local copy because stopTrack can null the field at any moment from another
        // thread.
        AudioTrack currentTrack = audioTrack;
        // Un cambio di frequenza esige una track nuova: prima si aspetta che la
        // vecchia finisca di suonare.
        if (currentTrack == null || currentTrack.getSampleRate() != stream.sampleRate) {
            if (currentTrack != null) {
                // Waits for the old track to drain, then re-checks the generation under the lock
                // so a stale run never stops a track owned by a newer command.
                waitForPlayhead(myGeneration);
                synchronized (this) {
                    if (myGeneration != generation) return false;
                    stopTrack();
                }
            }
            int minimum = AudioTrack.getMinBufferSize(stream.sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // At least twice the minimum and at least sampleRate/2 bytes, a quarter second of
            // 16-bit mono: 12000 bytes at 24 kHz.
            int buffer = Math.max(minimum * 2, stream.sampleRate / 2);
            currentTrack = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(stream.sampleRate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setBufferSizeInBytes(buffer)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            // If a newer command arrived while the track was being built, the new track is
            // released instead of published.
            synchronized (this) {
                if (myGeneration != generation) {
                    currentTrack.release();
                    return false;
                }
                audioTrack = currentTrack;
            }
            // Playing starts before any data is written, so the streamed writes are heard as they
            // land and the track never stops between clips.
            currentTrack.play();
        }
        // Un pezzo in AAC: i blocchi decodificati arrivano uno alla volta e passano
        // alla track appena escono, prima ancora che il resto sia decodificato.
        if (stream.chunks != null) {
            for (int index = 0;; index++) {
                byte[] chunk;
                try {
                    // Blocks until the decoder delivers block index or the wait runs out; null
                    // ends the clip.
                    chunk = stream.chunkAt(index, 8000);
                } catch (InterruptedException cancelled) {
                    return false;
                }
                if (chunk == null) break;
                if (!writeChunks(currentTrack, chunk, stream.sampleRate, myGeneration)) return false;
            }
            // Reports false if the generation changed during the last write, so playPieces stops
            // without a callback.
            return myGeneration == generation;
        }
        return writeChunks(currentTrack, stream.data, stream.sampleRate, myGeneration);
    }

    public final boolean writeChunks(AudioTrack track, byte[] data, int sampleRate, int myGeneration) {
        // Writes in slices of a fifth of a second (sampleRate/5 samples of 2 bytes, 9600 bytes at
        // 24 kHz), so a new command is noticed within about one slice.
        int chunkBytes = (sampleRate / 5) * 2;
        int offset = 0;
        while (offset < data.length) {
            if (myGeneration != generation) return false;
            int toWrite = Math.min(chunkBytes, data.length - offset);
            int written = track.write(data, offset, toWrite);
            // Zero or a negative error code aborts the clip; short writes just advance the offset.
            if (written <= 0) return false;
            offset += written;
        }
        return myGeneration == generation;
    }

    /**
     * Polls every 80 ms, at most 40 times (about 3.2 s), and returns once the playhead stops
     * between two reads, the generation changes or the thread is interrupted.
     */
    public final void waitForPlayhead(int myGeneration) {
        AudioTrack track = audioTrack;
        if (track == null) return;
        try {
            int previous = -1;
            for (int i = 0; i < 40 && myGeneration == generation; i++) {
                int head = track.getPlaybackHeadPosition();
                // Starting from -1 means at least two reads are always needed before returning.
                if (head == previous) return;
                previous = head;
                Thread.sleep(80);
            }
        } catch (InterruptedException ignored) {
        }
    }

    public boolean hasPieces() {
        // Stays true after playback, because pieces is replaced only by speak and never cleared.
        return !pieces.isEmpty();
    }

    // Voce del telefono: prima in AAC ("tts_aac") se il Gateway è connesso, altrimenti
    // come WAV.
    public final GeminiClient.AudioStream synthesizePhoneAac(String text) throws Exception {
        // The AAC request is skipped when the gateway is not connected or the phone has already
        // rejected "tts_aac".
        if (BluetoothGateway.isConnected() && !phoneTtsUnsupported) {
            long started = System.currentTimeMillis();
            try {
                JSONObject params = new JSONObject()
                        .put("text", GeminiClient.truncate(text, 1500))
                        .put("lang", Localizer.getSpeechLocale());
                JSONObject data = GatewayClient.sendChecked("tts_aac", params, 20000);
                // A reply over another transport or without "aac" falls through to a second
                // request for WAV.
                if ("Bluetooth".equals(GatewayClient.getTransport())
                        && data.optString("aac").length() > 0) {
                    return decodeAac(data, started, "voce del telefono: telefono ");
                }
            } catch (Exception failure) {
                String problem = String.valueOf(failure.getMessage());
                // Il telefono non conosce tts_aac: non lo si chiede più.
                if (problem.contains("sconosciut") || problem.contains("unknown")
                        || problem.contains("desconocid")) {
                    phoneTtsUnsupported = true;
                } else {
                    throw failure;
                }
            }
        }
        return phoneTts(text);
    }

    // Riproduce in sottofondo i pezzi preparati da speak.
    public void playPieces(PlaybackListener listener) {
        // Stops whatever was playing and takes a new generation, making every older loop and
        // queued callback stale.
        stopTrack();
        final int id = ++generation;
        final List snapshot = pieces;
        executor.execute(new Runnable() {
            @Override public void run() {
                boolean started = false;
                for (int index = 0; index < snapshot.size(); index++) {
                    GeminiClient.AudioStream stream;
                    try {
                        // Futures are awaited in order, so a second piece that is ready first
                        // still waits for the first.
                        stream = (GeminiClient.AudioStream) ((Future) snapshot.get(index)).get();
                    } catch (Exception failure) {
                        Throwable cause = failure.getCause() != null ? failure.getCause() : failure;
                        // A failure after a newer command, or a cancellation, is logged; if still
                        // current it reports onDone, never onError.
                        if (id != generation || isCancellation(failure)) {
                            // Annullato o generazione scaduta: si chiude senza errore.
                            config.appendDiag("Voce annullata (pezzo " + (index + 1) + ")");
                            if (id == generation) postResult(id, listener, 1, null);
                            return;
                        }
                        String reason = cause.getMessage() != null ? cause.getMessage()
                                : cause.getClass().getSimpleName();
                        config.appendDiag("ERRORE voce (pezzo " + (index + 1) + "): "
                                + GeminiClient.truncate(reason, 70));
                        // Fails before any sound with onError; after the voice has started it ends
                        // with onDone.
                        if (!started) postResult(id, listener, 2, String.valueOf(cause.getMessage()));
                        else postResult(id, listener, 1, null);
                        return;
                    }
                    // Re-checked after the possibly long wait, since a newer command may have
                    // arrived meanwhile.
                    if (id != generation) return;
                    if (!started) {
                        started = true;
                        // Da quando il testo è stato scritto a quando suona la voce.
                        if (textStartTime > 0) {
                            config.appendDiag("Voce partita "
                                    + ((System.currentTimeMillis() - textStartTime) / 100) / 10.0
                                    + " s dopo il testo");
                            textStartTime = 0;
                        }
                        // onStart is posted just before the first clip is written.
                        postResult(id, listener, 0, null); // si parte
                    }
                    // A false result means a newer command or a write failure; no callback is
                    // posted on this path.
                    if (!writeClip(stream, id)) return; // interrotti
                }
                // Si aspetta che la track finisca di suonare.
                waitForPlayhead(id);
                postResult(id, listener, 1, null);
            }
        });
    }

    /**
     * kind 0 is start, 1 is done, anything else is error.
     */
    public final void postResult(final int id, final PlaybackListener listener, final int kind, final String message) {
        if (listener == null) return;
        mainHandler.post(new Runnable() {
            @Override public void run() {
                // Checked again on the main thread, so a callback queued before a newer command is
                // dropped.
                if (id != generation) return;
                if (kind == 0) listener.onStart();
                else if (kind == 1) listener.onDone();
                else listener.onError(message);
            }
        });
    }

    public void prefetch(String spoken, boolean phone) {
        // Trimmed texts under 8 characters are not prefetched; the generation is left untouched so
        // current playback continues.
        if (spoken == null || spoken.trim().length() < 8) return;
        pendingText = spoken.trim();
        pendingPhone = phone;
        pendingTime = System.currentTimeMillis();
        pendingFuture = scheduleSynthesis(pendingText, phone, null);
        config.appendDiag("Voce: prima frase in preparazione mentre arriva il resto ("
                + pendingText.length() + " car.)");
    }

    // Costruisce i pezzi (riconoscendo quello già pronto col prefetch) e li avvia in
    // sottofondo; con play=false li prepara e basta.
    public void speak(final String spoken, final boolean play, boolean phone, final PlaybackListener listener) {
        // cancelPending stops the current playback, then one more increment gives this command its
        // own id.
        cancelPending();
        final int id = ++generation;
        textStartTime = System.currentTimeMillis();
        List chunks = new ArrayList();
        List spokenChunks = null;
        boolean twoPieces = false;
        // Prefetch state is taken and cleared so it can be reused at most once.
        String previousSpeech = pendingText;
        Future previousFuture = pendingFuture;
        pendingText = null;
        pendingFuture = null;
        // Reused only for the same engine, when the full text starts with the prefetched text and
        // within 60 s. Example: prefetched "Ciao." and spoken "Ciao. Oggi piove." give the pieces
        // "Ciao." and "Oggi piove.", the second depending on the first.
        if (previousFuture != null && previousSpeech != null && pendingPhone == phone
                && spoken.trim().startsWith(previousSpeech)
                && System.currentTimeMillis() - pendingTime < 60000) {
            chunks.add(previousFuture);
            spokenChunks = new ArrayList();
            spokenChunks.add(previousSpeech);
            String rest = spoken.trim().substring(previousSpeech.length()).trim();
            if (rest.length() > 0) {
                spokenChunks.add(rest);
                chunks.add(scheduleSynthesis(rest, phone, previousFuture));
            }
            twoPieces = spokenChunks.size() == 2;
            config.appendDiag("Voce: uso la prima frase già pronta"
                    + (rest.length() > 0 ? " + " + rest.length() + " car." : ""));
        } else {
            // A prefetch that does not match is cancelled with an interrupt.
            if (previousFuture != null) previousFuture.cancel(true);
            // Si divide in due pezzi solo se l'opzione è attiva e, con la voce del
            // telefono, il testo supera i 70 caratteri.
            spokenChunks = splitSentences(spoken);
            twoPieces = spokenChunks.size() == 2 && config.getVoiceFast()
                    && (!phone || spoken.length() > 70);
            if (!twoPieces) {
                spokenChunks = new ArrayList();
                spokenChunks.add(spoken);
            }
            // Each piece depends on the previous Future; only the phone path actually waits on it.
            for (Iterator it = spokenChunks.iterator(); it.hasNext(); ) {
                String piece = (String) it.next();
                Future dependency = chunks.isEmpty()
                        ? null : (Future) chunks.get(chunks.size() - 1);
                chunks.add(scheduleSynthesis(piece, phone, dependency));
            }
        }
        pieces = chunks;
        if (twoPieces)
            config.appendDiag("Voce in due pezzi: " + ((String) spokenChunks.get(0)).length()
                    + " + " + ((String) spokenChunks.get(1)).length() + " caratteri");
        // Without play the pieces stay in pieces until a later playPieces call, which takes its
        // own generation.
        if (play) playPieces(listener);
        else generation = id;
    }

    public void shutdown() {
        // After shutdownNow, scheduleSynthesis no longer falls back to Gemini.
        cancelPending();
        executor.shutdownNow();
    }

    public void cancelPending() {
        // The increment alone makes every running loop stale; pending Futures are not cancelled.
        generation++;
        stopTrack();
    }

    public final synchronized void stopTrack() {
        // The field is cleared first, inside the lock, so no writer picks up a track being
        // released.
        AudioTrack currentTrack = audioTrack;
        audioTrack = null;
        if (currentTrack == null) return;
        try {
            // pause and flush drop buffered audio so sound stops at once; their exceptions are
            // ignored and release always runs.
            currentTrack.pause();
            currentTrack.flush();
            currentTrack.stop();
        } catch (Throwable ignored) {
        }
        currentTrack.release();
    }

    public final GeminiClient.AudioStream decodeAac(JSONObject data, long started, String marker) throws Exception {
        // A missing "aac" field decodes to an empty array.
        byte[] aac = Base64.decode(data.optString("aac", ""), Base64.DEFAULT);
        long arrived = System.currentTimeMillis();
        // Frequenza dei campioni, 24 kHz se il telefono non la indica.
        final int rate = data.optInt("rate", 24000);
        // The stream is returned while decoding continues in the background, each PCM block being
        // appended as it is produced.
        final GeminiClient.AudioStream stream = GeminiClient.AudioStream.createWithRate(rate);
        final byte[] encoded = aac;
        final long decodeStart = arrived;
        // Status shows the phone's own time from "ms" and the transfer time, arrival minus request
        // start minus "ms", floored at zero. Example: arrival at 2500 ms with ms=1800 gives "1.8
        // s" and "in 0.7 s".
        ConnectionRouter.setStatus(marker + (data.optLong("ms") / 100) / 10.0
                + " s, Bluetooth " + (aac.length / 1024) + " KB in "
                + Math.max(0, decodeStart - started - data.optLong("ms")) / 100 / 10.0 + " s");
        executor.execute(new Runnable() { @Override public void run() {
            String decodeError;
            try {
                AacDecoder.decode(encoded, rate, new AacDecoder.ChunkListener() {
                    @Override public void onChunk(byte[] pcm) {
                        stream.append(pcm);
                    }
                });
                decodeError = null;
            } catch (Exception failure) {
                decodeError = String.valueOf(failure.getMessage());
                config.appendDiag("Voce tramite Gateway: decodifica non riuscita ("
                        + GeminiClient.truncate(decodeError, 60) + ")");
            }
            // finish runs on both paths, so readers blocked in chunkAt are released.
            stream.finish(decodeError);
            config.appendDiag("Voce decodificata in "
                    + (System.currentTimeMillis() - decodeStart) + " ms ("
                    + String.format(Locale.ROOT, "%.1f", stream.durationSeconds())
                    + " s di audio)");
        }});
        // Si attende fino a 3 s il primo blocco decodificato.
        if (stream.chunkAt(0, 3000) == null) {
            throw new Exception(stream.error != null ? stream.error : "decodifica troppo lenta");
        }
        return stream;
    }
}
