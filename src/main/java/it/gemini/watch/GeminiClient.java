/*
 * Sends a user request to Gemini or Groq, picking the engine from the preferences and falling back
 * from one to the other, and turns text into speech. Gemini calls get their models from
 * pickModels, which skips models on cooldown after a retryable failure.
 * generateWithThinkingFallback lowers the thinking level per model and records the result in
 * static sets shared by every instance. Errors travel as exception messages, so the diagnostic
 * text built by postJson and streamGenerate is what isAuthError and isRetryableError inspect. The
 * history list keeps recent turns in Gemini content format, and AudioStream carries PCM either
 * whole or chunk by chunk from a producer to a reader.
 */
package it.gemini.watch;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Layer dialogo: scelta del modello Gemini (con recupero automatico dai modelli
 * sovraccarichi), ragionamento minimo/basso (ripiego al normale solo per i modelli che
 * rifiutano i livelli bassi, e si ricorda con quali usa il livello basso),
 * cronologia della conversazione, lettura della risposta e sintesi vocale.
 */
public final class GeminiClient {

    /**
     * Each call receives the whole text received so far, not only the new piece, so an
     * implementation can simply replace what it shows.
     */
    public interface ChunkListener {
        void onText(String accumulatedText);
    }

    /**
     * Receives diagnostic lines about model choice, timings and fallbacks.
     */
    public interface LogListener {
        void log(String message);
    }

    public final Prefs prefs;
    public final GroqClient groq;
    public final LogListener logger;
    /**
     * Alternating user and model turns in the Gemini contents format, oldest first; addExchange
     * keeps it at no more than 16 entries.
     */
    public final List<JSONObject> history = new ArrayList<>();
    /**
     * Runs Groq calls for generateGroqWithTimeout so the caller can stop waiting; a cached pool
     * creates threads as needed and reuses idle ones.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();

    // Modelli di riserva, provati dopo quello scelto se non è disponibile.
    public static final String[] TEXT_MODELS = {
        "gemini-3.5-flash-lite", "gemini-3.1-flash-lite"
    };
    /**
     * Tried in this order after the TTS model chosen in the preferences; synthesizeSpeech asks for
     * a declared 24 kHz raw PCM format only for ids containing "3.8".
     */
    public static final String[] AUDIO_MODELS = {
        "gemini-3.8-flash-lite-tts", "gemini-3.8-flash-tts", "gemini-3.1-flash-tts-preview"
    };

    // Reset a ogni riavvio: i modelli in cooldown si provano di nuovo.
    public static final Map<String, Long> cooldowns = new ConcurrentHashMap<>();
    // Modelli che rifiutano anche il ragionamento basso (si usa quello normale).
    public static final Set<String> noThinkingModels = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    // Modelli che rifiutano il ragionamento minimo (si usa quello basso).
    public static final Set<String> lowThinkingModels = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * The Groq client gets the same preferences and logger, so key or engine changes are seen by
     * both clients.
     */
    public GeminiClient(Prefs prefs, LogListener logger) {
        this.prefs = prefs;
        this.logger = logger;
        this.groq = new GroqClient(prefs, logger);
    }

    /** Apre in anticipo le connessioni (Gemini e Groq, oppure il Bluetooth) per le richieste successive. */
    public void warmUpConnections() {
        // Runs on its own thread because opening connections blocks; every failure is ignored,
        // since warming up is only a best effort.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With a Bluetooth link, no watch key or no internet, requests will not go
                // straight to Gemini, so only the Bluetooth gateway is connected in advance.
                if ("bt".equals(prefs.getLink())
                        || prefs.getApiKey().length() == 0
                        || !ConnectionRouter.isInternetAvailable()) {
                    try {
                        if (BluetoothGateway.isBluetoothReady()) {
                            BluetoothGateway.ensureConnected();
                        }
                    } catch (Exception ignored) {}
                    return;
                }
                try {
                    // A cheap listing request for a single model, made only to open the connection
                    // before real requests.
                    HttpURLConnection connection = (HttpURLConnection) new URL(
                        "https://generativelanguage.googleapis.com/v1beta/models?pageSize=1")
                        .openConnection();
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    if (prefs.getApiKey().length() > 0) {
                        connection.setRequestProperty("x-goog-api-key", prefs.getApiKey());
                    }
                    // An error status still has its body read to the end, so a rejected key does
                    // not break the warm-up.
                    InputStream stream = connection.getResponseCode() >= 400
                        ? connection.getErrorStream() : connection.getInputStream();
                    if (stream != null) readFully(stream);
                } catch (Exception ignored) {}
                // Groq is warmed only when the engine may use it (any engine other than "gemini")
                // and a Groq key is set.
                if ("gemini".equals(prefs.getEngine()) || prefs.getGroqKey().length() <= 0) {
                    return;
                }
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(
                        "https://api.groq.com/openai/v1/models").openConnection();
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    connection.setRequestProperty("Authorization", "Bearer " + prefs.getGroqKey());
                    InputStream stream = connection.getResponseCode() >= 400
                        ? connection.getErrorStream() : connection.getInputStream();
                    if (stream != null) readFully(stream);
                } catch (Exception ignored) {}
            }
        }, "preconnessione").start();
    }

    /** Vero se il dialogo passa solo da Groq: motore Groq, o automatico senza chiave Gemini. */
    public boolean isAvailable() {
        String engine = prefs.getEngine();
        // Without an enabled Groq client the answer is false, whatever the engine.
        if (!groq.isEnabled()) return false;
        // In "auto" mode Groq becomes the only path when there is neither a watch key nor
        // permission to use the gateway key.
        return "groq".equals(engine)
            || ("auto".equals(engine) && prefs.getApiKey().length() == 0 && !prefs.getGwKey());
    }

    /** Vero se le richieste al modello vanno dirette su internet (chiave dell'orologio, non via Bluetooth). */
    public boolean isFastLink() {
        // Same test generateStreaming makes before it tries streaming.
        return !"bt".equals(prefs.getLink()) && prefs.getApiKey().length() > 0 && ConnectionRouter.isInternetAvailable();
    }

    // ===== Scelta del modello e fallback =====

    public final List<String> pickModels(String preferred, String[] trusted) {
        // Candidate order is the preferred model first, then the trusted list without duplicates:
        // preferred "a" with trusted {"b","a"} gives [a, b].
        List<String> ordered = new ArrayList<>();
        ordered.add(preferred);
        for (String id : trusted) if (!ordered.contains(id)) ordered.add(id);
        List<String> usable = new ArrayList<>();
        long now = System.currentTimeMillis();
        // Models with no deadline, or whose deadline has passed, are kept; if "a" is cooling until
        // a later time, the example above yields [b].
        for (String id : ordered) {
            Long until = cooldowns.get(id);
            if (until == null || until < now) usable.add(id);
        }
        return usable.isEmpty() ? ordered : usable; // Se tutti sono in cooldown, riprova comunque.
    }

    /**
     * An empty message never matches the quota words, so this cooldown always lasts the short 10
     * minutes.
     */
    public final void markCooldown(String id) { setCooldown(id, ""); }

    public final void setCooldown(String id, String message) {
        // Quota errors ("quota" or "resource_exhausted", any case) cool the model for 60 minutes,
        // i.e. 3,600,000 ms, and any other error for 10; the deadline is absolute epoch time and a
        // new call replaces the old one.
        String lower = message.toLowerCase();
        boolean quota = lower.contains("quota") || lower.contains("resource_exhausted");
        long minutes = quota ? 60 : 10;
        cooldowns.put(id, System.currentTimeMillis() + minutes * 60 * 1000L);
    }

    /**
     * Chiave Gemini dell'orologio non valida: se è ammessa quella di Gateway e il
     * Bluetooth è pronto, la si cancella per usare quella.
     * Torna true se l'ha cancellata.
     */
    public boolean handleInvalidKey(String message) {
        // Nothing changes when the watch key is already empty, the gateway key is not allowed or
        // Bluetooth is not ready; the empty-key test also stops generateWithFallback from
        // recursing more than once.
        if (prefs.getApiKey().length() == 0 || !prefs.getGwKey() || !BluetoothGateway.isBluetoothReady()) {
            return false;
        }
        // The cleared key is stored through Prefs, so afterwards Gemini counts as available only
        // through the gateway permission.
        prefs.setApiKey("");
        logger.log("Chiave Gemini dell'orologio non valida (" + truncate(message, 60) + "): uso quella di Gateway");
        return true;
    }

    // ===== Testo =====

    /**
     * Genera la risposta secondo il motore scelto. In automatico, senza immagini,
     * prova prima Groq (con un'attesa breve se Gemini può subentrare), poi Gemini;
     * se Gemini fallisce e Groq è disponibile, risponde Groq. Le immagini vanno
     * solo a Gemini, se c'è la sua chiave.
     */
    public JSONObject generate(JSONObject body) throws Exception {
        String engine = prefs.getEngine();
        boolean geminiAvailable = prefs.getApiKey().length() > 0 || prefs.getGwKey();
        // An inlineData part anywhere in the serialized body marks the request, and such requests
        // skip the Groq-first attempt in auto mode.
        boolean isTranslation = body.toString().contains("\"inlineData\"");

        // Engine "groq" never touches Gemini, and without a Groq key it fails with a localized
        // message.
        if ("groq".equals(engine)) {
            if (!groq.isEnabled()) {
                throw new Exception(Localizer.pickByLanguage(
                    "Inserisci la chiave API di Groq nelle impostazioni",
                    "Enter the Groq API key in the settings",
                    "Introduce la clave API de Groq en los ajustes",
                    "Saisissez la clé API Groq dans les réglages",
                    "Introduza a chave da API Groq nas definições",
                    "Digite a chave da API Groq nas configurações",
                    "Въведете API ключа на Groq в настройките",
                    "Groq API anahtarını ayarlara girin",
                    "Gib den Groq-API-Schlüssel in den Einstellungen ein"));
            }
            if (isTranslation) { groq.running = true; }
            return groq.completeChat(body);
        }

        // Groq takes part only in "auto" mode; with engine "gemini" this is false and only the
        // Gemini path below runs.
        boolean groqAvailable = "auto".equals(engine) && groq.isEnabled();
        // When Gemini can take over, Groq gets 8 s before the wait ends; when Groq is the only
        // option it gets 60 s.
        long groqWait = geminiAvailable ? 8000 : 60000;
        if (groqAvailable && !isTranslation) {
            try {
                return generateGroqWithTimeout(body, groqWait);
            } catch (Exception groqError) {
                // With no Gemini to fall back to, the Groq error is the final answer.
                if (!geminiAvailable) {
                    throw groqError;
                }
                logger.log("Groq non riuscito (" + truncate(String.valueOf(groqError.getMessage()), 60) + "): rispondo con Gemini");
                // Si scende a Gemini più sotto.
            }
        }
        // Arriving here with Groq available and no Gemini means the body had inlineData, because
        // the plain-text case has already returned or thrown above.
        if (!geminiAvailable) {
            if (groqAvailable) {
                if (isTranslation) { groq.running = true; }
                return groq.completeChat(body);
            }
            throw new Exception(Localizer.pickByLanguage(
                "Inserisci la chiave API di Gemini nelle impostazioni",
                "Enter the Gemini API key in the settings",
                "Introduce la clave API de Gemini en los ajustes",
                "Saisissez la clé API Gemini dans les réglages",
                "Introduza a chave da API Gemini nas definições",
                "Digite a chave da API Gemini nas configurações",
                "Въведете API ключа на Gemini в настройките",
                "Gemini API anahtarını ayarlara girin",
                "Gib den Gemini-API-Schlüssel in den Einstellungen ein"));
        }

        // Gemini with its own model list and thinking fallback; an error it still throws falls
        // back to Groq only when Groq is available.
        try {
            JSONObject result = generateWithFallback(body);
            if (isTranslation) { groq.running = false; }
            return result;
        } catch (Exception geminiError) {
            if (!groqAvailable) {
                throw geminiError;
            }
            logger.log("Gemini non riuscito (" + truncate(String.valueOf(geminiError.getMessage()), 60) + "): rispondo con Groq");
        }
        // Groq answers after a Gemini failure with no timeout, unlike the Groq-first attempt.
        JSONObject result = groq.completeChat(body);
        if (isTranslation) { groq.running = true; }
        return result;
    }

    /**
     * Risposta a flusso: con la chiave Gemini dell'orologio e la rete diretta il testo
     * arriva via via al listener; altrimenti, o se il flusso non riesce, si usa generate().
     */
    public JSONObject generateStreaming(JSONObject body, ChunkListener listener) throws Exception {
        // Streaming needs the watch key and a direct internet link, so the Groq engine, a
        // Bluetooth link or no network take the non-streaming path.
        if ("groq".equals(prefs.getEngine()) || prefs.getApiKey().length() <= 0
                || "bt".equals(prefs.getLink()) || !ConnectionRouter.isInternetAvailable()) {
            return generate(body);
        }
        // Only the first usable model is streamed; the others are left to generateWithFallback if
        // streaming fails.
        List<String> models = pickModels(prefs.getModel(), TEXT_MODELS);
        String model = models.get(0);
        try {
            long start = System.currentTimeMillis();
            JSONObject result = streamGenerate(model, body, listener);
            // Elapsed milliseconds are shown in tenths of a second by integer division: 1234 ms
            // becomes 12, then 1.2 s.
            logger.log("Gemini a flusso (" + model + "): "
                + (System.currentTimeMillis() - start) / 100 / 10.0 + " s ("
                + ConnectionRouter.getLastStatus() + ")");
            if (body.toString().contains("\"inlineData\"")) { groq.running = false; }
            return result;
        } catch (Exception streamError) {
            String message = String.valueOf(streamError.getMessage());
            // A key problem is not retried through generate, because the same key would fail
            // again.
            if (isAuthError(message)) {
                throw streamError;
            }
            // A retryable failure cools the model, so generate, which calls pickModels again,
            // starts from the next model.
            if (isRetryableError(message)) {
                setCooldown(model, message);
            }
            logger.log("Risposta a flusso non riuscita (" + truncate(message, 60) + "): richiesta normale");
            return generate(body);
        }
    }

    public final JSONObject generateGroqWithTimeout(final JSONObject body, long timeoutMillis) throws Exception {
        // The blocking Groq call runs on the shared pool so the wait below can be bounded.
        Future<JSONObject> future = executor.submit(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                return groq.completeChat(body);
            }
        });
        try {
            return future.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException timeout) {
            // Cancelling with interruption tells the worker to stop; the message gives whole
            // seconds, e.g. 8000 ms becomes "8 s".
            future.cancel(true);
            throw new Exception("nessuna risposta in " + (timeoutMillis / 1000) + " s");
        } catch (ExecutionException execution) {
            // The task's own exception is unwrapped so callers see its original message, which
            // isAuthError and isRetryableError inspect.
            Throwable cause = execution.getCause();
            throw cause instanceof Exception ? (Exception) cause : new Exception(cause);
        }
    }

    public final JSONObject generateWithFallback(JSONObject body) throws Exception {
        // Tries every usable model in order; only retryable errors move on to the next one, and
        // any other error ends the loop at once.
        List<String> models = pickModels(prefs.getModel(), TEXT_MODELS);
        Exception lastError = null;
        for (String model : models) {
            try {
                long start = System.currentTimeMillis();
                JSONObject result = generateWithThinkingFallback(model, body);
                // The sets are read after the call, so the logged level is the one finally used,
                // including a downgrade made during this call.
                String thinking = noThinkingModels.contains(model)
                    ? "normale" : (lowThinkingModels.contains(model) ? "basso" : "minimo");
                logger.log("Gemini (" + model + ", ragionamento " + thinking + "): "
                    + (System.currentTimeMillis() - start) / 100 / 10.0 + " s ("
                    + ConnectionRouter.getLastStatus() + ")");
                if (!model.equals(prefs.getModel())) {
                    logger.log("Risposto con il modello di riserva " + model);
                }
                return result;
            } catch (Exception error) {
                String message = String.valueOf(error.getMessage());
                // An auth error restarts the whole list once if handleInvalidKey cleared the watch
                // key; otherwise it is thrown unchanged.
                if (isAuthError(message)) {
                    if (handleInvalidKey(message)) {
                        return generateWithFallback(body);
                    }
                    throw error;
                }
                if (!isRetryableError(message)) {
                    throw error;
                }
                // The failed model is cooled, so later calls skip it while its cooldown lasts.
                setCooldown(model, message);
                logger.log(model + " non disponibile: " + truncate(message, 70));
                lastError = error;
            }
        }
        // Reached when every model failed with a retryable error, and the last such error is
        // rethrown.
        throw lastError != null ? lastError : new Exception("nessun modello disponibile");
    }

    /** Una chiamata streamGenerateContent con il livello di ragionamento ricordato per il modello. */
    public final JSONObject streamGenerate(String model, JSONObject body, ChunkListener listener) throws Exception {
        // The caller's generationConfig is changed in place, so afterwards the body carries the
        // level used here; a body without generationConfig makes getJSONObject throw.
        JSONObject generation = body.getJSONObject("generationConfig");
        if (noThinkingModels.contains(model)) {
            generation.remove("thinkingConfig");
        } else {
            // No downgrade is tried here: a model not yet in either set gets "minimal", and a
            // rejection comes back as an ordinary stream error.
            String level = lowThinkingModels.contains(model) ? "low" : "minimal";
            generation.put("thinkingConfig", new JSONObject().put("thinkingLevel", level));
        }
        long start = System.currentTimeMillis();
        long firstChunkAt = 0;
        // alt=sse asks for a server-sent events stream, one JSON event per data line.
        HttpURLConnection connection = (HttpURLConnection) new URL(
            "https://generativelanguage.googleapis.com/v1beta/models/" + model + ":streamGenerateContent?alt=sse")
            .openConnection();
        try {
            connection.setConnectTimeout(15000);
            // The read timeout applies to each wait for data, so a stream that stalls for more
            // than 7 s fails even after it has started.
            connection.setReadTimeout(7000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("x-goog-api-key", prefs.getApiKey());
            connection.setDoOutput(true);
            byte[] payload = body.toString().getBytes("UTF-8");
            // Fixed-length mode sends the known byte count up front instead of buffering or
            // chunking the body.
            connection.setFixedLengthStreamingMode(payload.length);
            OutputStream stream = connection.getOutputStream();
            stream.write(payload);
            stream.close();

            // Reading the status sends the request and waits for the reply before any body is
            // read.
            int code = connection.getResponseCode();
            // An error body may be a JSON object or an array holding one; either way it becomes
            // e.g. "... [HTTP 429 RESOURCE_EXHAUSTED]", and if parsing fails only "HTTP 429"
            // remains.
            if (code >= 400) {
                String errorText = connection.getErrorStream() != null ? readStream(connection.getErrorStream()) : "";
                String diagnostic = "HTTP " + code;
                try {
                    String trimmed = errorText.trim();
                    JSONObject errorJson = new JSONObject(trimmed.startsWith("[")
                        ? new JSONArray(errorText).getJSONObject(0).toString() : errorText);
                    JSONObject error = errorJson.getJSONObject("error");
                    diagnostic = error.optString("message", diagnostic) + " [HTTP " + code + " " + error.optString("status", "") + "]";
                } catch (Exception ignored) {}
                throw new Exception(diagnostic);
            }

            // The body is decoded as UTF-8 and read line by line as events arrive.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder accumulated = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Only data lines carry events; blank separators and other fields are skipped, and
                // so are data lines that are not valid JSON.
                if (!line.startsWith("data:")) {
                    continue;
                }
                JSONObject event;
                try {
                    event = new JSONObject(line.substring(5).trim());
                } catch (Exception parse) {
                    continue;
                }
                JSONArray candidates = event.optJSONArray("candidates");
                if (candidates == null || candidates.length() == 0) {
                    continue;
                }
                // Only the first candidate is read, and parts marked as thought are left out of
                // the answer.
                JSONObject content = candidates.optJSONObject(0).optJSONObject("content");
                JSONArray parts = content != null ? content.optJSONArray("parts") : null;
                for (int i = 0; parts != null && i < parts.length(); i++) {
                    JSONObject part = parts.optJSONObject(i);
                    if (part != null && !part.optBoolean("thought", false)) {
                        accumulated.append(part.optString("text", ""));
                    }
                }
                // Records when visible text first arrived, for the timing status below.
                if (firstChunkAt == 0 && accumulated.length() > 0) {
                    firstChunkAt = System.currentTimeMillis();
                }
                // After each event, once any text exists, the listener gets all text so far; its
                // exceptions are swallowed so a failing display cannot end the stream.
                if (listener != null && accumulated.length() > 0) {
                    try {
                        listener.onText(accumulated.toString());
                    } catch (Throwable ignored) {}
                }
            }
            reader.close();
            // The status gives time to first text and total time in seconds, with 0 for the first
            // piece when no text came.
            ConnectionRouter.setInternetStatus("primo pezzo "
                + (firstChunkAt > 0 ? (firstChunkAt - start) / 100 / 10.0 : 0)
                + " s, completa " + (System.currentTimeMillis() - start) / 100 / 10.0 + " s");
            // A stream with no visible text counts as a failure, so generateStreaming falls back
            // to a normal request.
            if (accumulated.length() == 0) {
                throw new Exception("risposta a flusso vuota");
            }
            // Rebuilds the candidates/content/parts shape of a non-streaming reply with one text
            // part, so extractText and parseJsonOrWrap treat both alike.
            JSONObject full = new JSONObject();
            JSONArray candidates = new JSONArray();
            JSONObject candidate = new JSONObject();
            JSONArray parts = new JSONArray().put(new JSONObject().put("text", accumulated.toString()));
            candidate.put("content", new JSONObject().put("parts", parts));
            candidates.put(candidate);
            full.put("candidates", candidates);
            return full;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Case-sensitive match on key wording and on the "HTTP 401" and "HTTP 403" markers that the
     * diagnostic format produces.
     */
    public static boolean isAuthError(String message) {
        return message.contains("API key") || message.contains("API_KEY")
            || message.contains("HTTP 401") || message.contains("HTTP 403");
    }

    public static boolean isRetryableError(String message) {
        // Case-insensitive match on overload, server error, quota, missing model and timeout
        // wording; the callers here test isAuthError first.
        String lower = message.toLowerCase();
        return lower.contains("high demand") || lower.contains("overloaded")
            || lower.contains("unavailable") || lower.contains("http 503")
            || lower.contains("http 500") || lower.contains("internal")
            || lower.contains("quota") || lower.contains("rate limit")
            || lower.contains("http 429") || lower.contains("resource_exhausted")
            || lower.contains("not found") || lower.contains("http 404")
            || lower.contains("timeout") || lower.contains("deadline");
    }

    /** Aggiunge lo scambio appena concluso alla cronologia (limite di sicurezza). */
    public void addExchange(String query, String answer) throws JSONException {
        // Each exchange adds two entries, a user turn and a model turn, each holding a single text
        // part.
        history.add(new JSONObject().put("role", "user")
            .put("parts", new JSONArray().put(new JSONObject().put("text", query))));
        history.add(new JSONObject().put("role", "model")
            .put("parts", new JSONArray().put(new JSONObject().put("text", answer))));
        // Trims from the oldest end: with 16 entries present, adding a pair gives 18, and the two
        // oldest go, leaving the last 8 exchanges.
        while (history.size() > 16) {
            history.remove(0);
        }
    }

    public void clearHistory() {
        history.clear();
    }

    public JSONArray historyAsJson() {
        // A fresh array is built on every call, so adding to it does not grow the history list.
        JSONArray array = new JSONArray();
        for (JSONObject exchange : history) {
            array.put(exchange);
        }
        return array;
    }

    /** Testo dell'ultimo messaggio con il ruolo dato, o stringa vuota. */
    public String lastText(String role) {
        // Scans from the newest entry; only the first part of the matching turn is read, and a
        // missing role or part gives an empty string.
        for (int i = history.size() - 1; i >= 0; i--) {
            JSONObject exchange = history.get(i);
            if (role.equals(exchange.optString("role"))) {
                JSONArray parts = exchange.optJSONArray("parts");
                return parts != null && parts.length() > 0 ? parts.optJSONObject(0).optString("text", "") : "";
            }
        }
        return "";
    }

    // ===== Conversione da testo a voce =====

    /** Flusso audio accumulato: costruito subito, riempito pezzo per pezzo durante lo streaming. */
    public static final class AudioStream {
        /**
         * Samples per second, used to turn byte counts into seconds.
         */
        public int sampleRate;
        /**
         * Filled through append while streaming; stays null when the stream holds whole data
         * instead.
         */
        public ArrayList<byte[]> chunks;
        /**
         * Set by finish and, like chunks, read and written under this object's monitor.
         */
        public boolean finished;
        /**
         * Null unless finish was given a message; volatile so it can be read without the lock.
         */
        public volatile String error;
        // Audio PCM completo, quando è già tutto disponibile.
        public byte[] data;

        /**
         * Creates a stream ready for append and chunkAt, with an empty chunk list and no whole
         * data.
         */
        public static AudioStream createWithRate(int rate) {
            AudioStream stream = new AudioStream();
            stream.sampleRate = rate;
            stream.chunks = new ArrayList<>();
            return stream;
        }

        public synchronized void append(byte[] pcm) {
            chunks.add(pcm);
            // Wakes any reader waiting in chunkAt for a chunk not yet present.
            notifyAll();
        }

        /** Pezzo con indice dato, attendendo che arrivi; null a fine flusso o a timeout. */
        public synchronized byte[] chunkAt(int index, long timeoutMillis) throws InterruptedException {
            // The deadline is fixed once, so wake-ups that find nothing new do not stretch the
            // total wait.
            long deadline = System.currentTimeMillis() + timeoutMillis;
            // For example, asking for index 2 while two chunks exist and the stream is open waits
            // until a third chunk is appended, finish is called or time runs out.
            while (index >= chunks.size() && !finished) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    return null;
                }
                wait(remaining);
            }
            // After finish an index past the end gives null, the same return value as a timeout.
            return index < chunks.size() ? chunks.get(index) : null;
        }

        /**
         * Marks the end, with an optional error, and wakes every waiting reader so none sits out
         * its timeout.
         */
        public synchronized void finish(String errorMessage) {
            this.error = errorMessage;
            this.finished = true;
            notifyAll();
        }

        public synchronized double durationSeconds() {
            // Counts two bytes per sample: 48,000 bytes at 24,000 Hz give 1.0 s.
            if (data != null) return data.length / 2.0 / sampleRate;
            long bytes = 0;
            // Without whole data the chunks received so far are summed, so the value grows while
            // streaming.
            if (chunks != null) for (byte[] chunk : chunks) bytes += chunk.length;
            return bytes / 2.0 / sampleRate;
        }
    }

    /** Sintesi vocale: prova i modelli audio in ordine e restituisce il PCM completo. */
    public AudioStream synthesizeSpeech(String text) throws Exception {
        // Same cooldown rules as text, with the TTS model from the preferences first.
        List<String> models = pickModels(prefs.getTtsModel(), AUDIO_MODELS);
        Exception lastError = null;
        for (String model : models) {
            try {
                JSONObject body = new JSONObject();
                // Interactions request with one user input holding a text item, the text cut to
                // 1500 characters.
                body.put("model", model);
                body.put("input", new JSONArray().put(new JSONObject()
                    .put("type", "user_input")
                    .put("content", new JSONArray().put(new JSONObject().put("type", "text").put("text", truncate(text, 1500))))));
                JSONObject responseFormat = new JSONObject().put("type", "audio");
                if (model.contains("3.8")) {
                    // PCM16 grezzo a 24 kHz richiesto in modo dichiarato.
                    responseFormat.put("mime_type", "audio/l16").put("sample_rate", 24000);
                }
                body.put("response_format", responseFormat);
                // The voice name comes from the preferences.
                body.put("generation_config", new JSONObject().put("speech_config",
                    new JSONArray().put(new JSONObject().put("voice", prefs.getVoice()))));

                // Goes through postJson, so errors carry the same "[HTTP code status]" diagnostic
                // that isAuthError and isRetryableError read.
                JSONObject response = postJson("https://generativelanguage.googleapis.com/v1beta/interactions", body);
                String data = findAudioData(response);
                if (data == null) {
                    throw new Exception("nessun audio nella risposta");
                }
                // The decoded audio may be a WAV file or bare PCM, and a RIFF header decides
                // which.
                byte[] raw = Base64.decode(data, Base64.DEFAULT);
                AudioStream stream = new AudioStream();
                if (WavUtils.isRiffHeader(raw)) {
                    stream.sampleRate = WavUtils.readSampleRate(raw);
                    // WAV data is reduced to its PCM payload, with the rate taken from its header.
                    stream.data = WavUtils.extractPcmData(raw);
                } else {
                    int rate = 24000;
                    // Bare PCM takes its rate from the first "rate=" followed by four or five
                    // digits anywhere in the response, such as "rate=24000"; with no match 24000
                    // is kept.
                    Matcher matcher = Pattern.compile("rate=(\\d{4,5})").matcher(response.toString());
                    if (matcher.find()) {
                        rate = Integer.parseInt(matcher.group(1));
                    }
                    stream.sampleRate = rate;
                    stream.data = raw;
                }
                // Fewer than 200 bytes, i.e. 100 samples at two bytes each, is treated as no
                // audio.
                if (stream.data.length < 200) {
                    throw new Exception("audio vuoto");
                }
                return stream;
            } catch (Exception error) {
                String message = String.valueOf(error.getMessage());
                // A key error ends synthesis at once; any other error, retryable or not, moves on
                // to the next model, and only retryable ones cool it.
                if (isAuthError(message)) {
                    throw error;
                }
                if (isRetryableError(message)) {
                    setCooldown(model, message);
                }
                logger.log("Voce: " + model + " non disponibile: " + truncate(message, 60));
                lastError = error;
            }
        }
        // The last model's error is reported when every model failed.
        throw lastError != null ? lastError : new Exception("voce non disponibile");
    }

    /** Cerca un campo "data" audio nella risposta (negli array a partire dall'ultimo elemento). */
    public static String findAudioData(Object node) {
        // Arrays are searched from the last element back, so a later audio part wins over an
        // earlier one.
        if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = array.length() - 1; i >= 0; i--) {
                String found = findAudioData(array.opt(i));
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            // A node typed "audio" with a data field, or an inlineData object with data, is taken
            // as the audio.
            if ("audio".equals(object.optString("type")) && object.has("data")) {
                return object.optString("data");
            }
            JSONObject inline = object.optJSONObject("inlineData");
            if (inline != null && inline.has("data")) {
                return inline.optString("data");
            }
            // Otherwise every value of the object is searched in depth, and the first hit is
            // returned.
            JSONArray names = object.names();
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    String found = findAudioData(object.opt(names.optString(i)));
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    // ===== Utilità HTTP =====

    /** Corpo della risposta all'indirizzo dato; eccezione da HTTP 400 in su. */
    public static String requestOrThrow(String url) throws Exception {
        // Unlike postJson, the error body is not parsed: any status from 400 up becomes just "HTTP
        // <code>".
        ConnectionRouter.Response response = ConnectionRouter.getWithUserAgent(url);
        if (response.code >= 400) {
            throw new Exception("HTTP " + response.code);
        }
        return response.body;
    }

    public final JSONObject postJson(String url, JSONObject body) throws Exception {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("x-goog-api-key", prefs.getApiKey());
        // ConnectionRouter performs the request with a 60 s timeout, and the x-goog-api-key header
        // is always taken from the preferences.
        ConnectionRouter.Response response = ConnectionRouter.request("POST", url, headers, body.toString(), 60000);
        if (response.code < 400) {
            return new JSONObject(response.body);
        }
        // An error body shaped as {"error":{"message","status"}} yields "message [HTTP code
        // status]"; anything else leaves "HTTP code".
        String diagnostic = "HTTP " + response.code;
        try {
            JSONObject error = new JSONObject(response.body).getJSONObject("error");
            diagnostic = error.optString("message", diagnostic) + " [HTTP " + response.code + " " + error.optString("status", "") + "]";
        } catch (Exception ignored) {}
        throw new Exception(diagnostic);
    }

    /** generateContent che arretra da "minimal" a "basso" al normale secondo ciò che il modello ammette. */
    public final JSONObject generateWithThinkingFallback(String model, JSONObject body) throws Exception {
        // Non-streaming generateContent endpoint for the given model.
        String url = "https://generativelanguage.googleapis.com/v1beta/models/" + model + ":generateContent";
        JSONObject generation = body.getJSONObject("generationConfig");
        // Models known to reject thinking levels get no thinkingConfig and a single request.
        if (noThinkingModels.contains(model)) {
            generation.remove("thinkingConfig");
            return postJson(url, body);
        }
        // Unknown models start at "minimal"; an error whose message mentions "thinking" marks the
        // model as low and falls to the next step, and any other error propagates.
        if (!lowThinkingModels.contains(model)) {
            generation.put("thinkingConfig", new JSONObject().put("thinkingLevel", "minimal"));
            try {
                return postJson(url, body);
            } catch (Exception error) {
                if (!String.valueOf(error.getMessage()).toLowerCase().contains("thinking")) {
                    throw error; // Errore vero (quota, chiave): non ripiegare, lo gestisce il fallback.
                }
                // The set is static, so later calls for this model skip the minimal attempt until
                // the process restarts.
                lowThinkingModels.add(model);
                logger.log(model + ": ragionamento minimo non supportato, provo quello basso");
            }
        }
        // Second step, "low", reached after a minimal rejection or directly for models already in
        // lowThinkingModels.
        generation.put("thinkingConfig", new JSONObject().put("thinkingLevel", "low"));
        try {
            return postJson(url, body);
        } catch (Exception error) {
            if (!String.valueOf(error.getMessage()).toLowerCase().contains("thinking")) {
                throw error; // Errore non legato al ragionamento: non si ripiega al normale.
            }
            // A model that rejects "low" is marked for the normal level and the request is
            // repeated without thinkingConfig; errors from that third request propagate unchanged.
            noThinkingModels.add(model);
            generation.remove("thinkingConfig");
            logger.log(model + ": ragionamento basso non supportato, uso quello normale");
            return postJson(url, body);
        }
    }

    /**
     * Parses the reply text as a JSON object; if it is not one, wraps it, e.g. text "ciao" with
     * key "reply" gives {"reply":"ciao"}.
     */
    public static JSONObject parseJsonOrWrap(JSONObject geminiResponse, String key) {
        String text = extractCleanText(geminiResponse);
        try {
            return new JSONObject(text);
        } catch (Exception ignored) {
            JSONObject wrapped = new JSONObject();
            try {
                wrapped.put(key, text.trim());
            } catch (Exception ignored2) {}
            return wrapped;
        }
    }

    public static String extractCleanText(JSONObject response) {
        // Removes a Markdown code fence so a reply such as ```json ... ``` can be parsed as JSON.
        return stripCodeFence(extractText(response));
    }

    public static String stripCodeFence(String text) {
        String trimmed = text.trim();
        // For "```json\n{\"a\":1}\n```" the first line with its language tag is dropped, then the
        // closing fence, giving {"a":1}; text with no newline keeps its opening fence.
        if (trimmed.startsWith("```")) {
            int firstNewline = trimmed.indexOf('\n');
            if (firstNewline > 0) trimmed = trimmed.substring(firstNewline + 1);
            if (trimmed.endsWith("```")) trimmed = trimmed.substring(0, trimmed.length() - 3);
        }
        return trimmed.trim();
    }

    public static String extractText(JSONObject response) {
        // Joins the text of every part of the first candidate, and a missing candidates, content
        // or parts level gives an empty string.
        StringBuilder result = new StringBuilder();
        JSONArray candidates = response.optJSONArray("candidates");
        if (candidates == null || candidates.length() == 0) return "";
        JSONObject content = candidates.optJSONObject(0).optJSONObject("content");
        if (content == null) return "";
        JSONArray parts = content.optJSONArray("parts");
        if (parts == null) return "";
        for (int i = 0; i < parts.length(); i++) {
            JSONObject part = parts.optJSONObject(i);
            if (part != null) {
                result.append(part.optString("text", ""));
            }
        }
        return result.toString();
    }

    public static String readFully(InputStream stream) throws IOException {
        // Reads to the end and closes the stream through readStream.
        return readStream(stream);
    }

    public static String readStream(InputStream stream) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        // Reads in 8 KB blocks until end of stream and decodes all bytes as UTF-8 once, so a
        // multi-byte character split across blocks stays whole.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = stream.read(buffer)) > 0) {
            result.write(buffer, 0, read);
        }
        stream.close();
        return result.toString("UTF-8");
    }

    public static String truncate(String value, int max) {
        // Null becomes empty, and longer values are cut to max characters with no marker, e.g.
        // truncate("abcdef", 4) gives "abcd".
        if (value == null) return "";
        return value.length() > max ? value.substring(0, max) : value;
    }
}
