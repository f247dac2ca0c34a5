package it.gemini.watch;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dialogo con Groq (API compatibile OpenAI): riceve la richiesta nel formato Gemini,
 * trascrive prima l'audio con Whisper e risponde nel formato Gemini.
 */
public final class GroqClient {
    public static final String BASE_URL = "https://api.groq.com/openai/v1";
    public static final String CHAT_MODEL = "llama-3.3-70b-versatile";
    public static final String WHISPER_MODEL = "whisper-large-v3-turbo";
    // Frequenze dell'intestazione ADTS, per indice.
    public static final int[] ADTS_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    public final Prefs prefs;
    public final GeminiClient.LogListener logger;
    /** True when the last audio request was answered by Groq; GeminiClient sets it. */
    public volatile boolean running;

    public GroqClient(Prefs prefs, GeminiClient.LogListener logger) {
        this.prefs = prefs;
        this.logger = logger;
    }

    /** Con la chiave Groq dell'orologio, o con quella di Gateway. */
    public boolean isEnabled() {
        return prefs.getGroqKey().length() > 0 || prefs.getGwGroq();
    }

    /** Richiesta Gemini (generateContent) → chat Groq → risposta nella forma Gemini. */
    public JSONObject completeChat(JSONObject geminiRequest) throws Exception {
        JSONArray messages = new JSONArray();
        StringBuilder system = new StringBuilder();
        JSONObject sys = geminiRequest.optJSONObject("systemInstruction");
        if (sys != null) system.append(joinText(sys.optJSONArray("parts")));
        JSONObject config = geminiRequest.optJSONObject("generationConfig");
        boolean json = config != null && "application/json".equals(config.optString("responseMimeType"));
        if (json) {
            system.append("\n\nRispondi solo con un oggetto JSON")
                    .append(config.has("responseSchema") ? " secondo questo schema: " + config.optJSONObject("responseSchema") : "")
                    .append(".");
        }
        if (system.length() > 0) messages.put(new JSONObject().put("role", "system").put("content", system.toString().trim()));
        JSONArray contents = geminiRequest.optJSONArray("contents");
        for (int i = 0; contents != null && i < contents.length(); i++) {
            JSONObject c = contents.getJSONObject(i);
            JSONArray parts = c.optJSONArray("parts");
            StringBuilder text = new StringBuilder();
            for (int j = 0; parts != null && j < parts.length(); j++) {
                JSONObject part = parts.getJSONObject(j);
                JSONObject inline = part.optJSONObject("inlineData");
                if (inline == null) {
                    text.append(text.length() > 0 ? "\n" : "").append(part.optString("text", ""));
                    continue;
                }
                String mime = inline.optString("mimeType");
                if (!mime.startsWith("audio/")) throw new Exception("Groq non legge le immagini");
                String heard = transcribe(Base64.decode(inline.optString("data"), Base64.DEFAULT), mime);
                // The Future running this call is cancelled with an interrupt.
                if (Thread.interrupted()) throw new InterruptedException("Groq interrotto");
                text.append(text.length() > 0 ? "\n" : "").append(heard.length() > 0
                        ? "Trascrizione dell'audio: «" + heard + "»" : "Trascrizione dell'audio: (nessuna parola riconosciuta)");
            }
            messages.put(new JSONObject().put("role", "model".equals(c.optString("role")) ? "assistant" : "user")
                    .put("content", text.toString()));
        }
        JSONObject body = new JSONObject().put("model", CHAT_MODEL).put("messages", messages);
        if (json) body.put("response_format", new JSONObject().put("type", "json_object"));
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Authorization", "Bearer " + prefs.getGroqKey());
        ConnectionRouter.Response r = ConnectionRouter.request("POST", BASE_URL + "/chat/completions", headers, body.toString(), 60000);
        String answer = checked(r).getJSONArray("choices").getJSONObject(0).getJSONObject("message").optString("content", "");
        return new JSONObject().put("candidates", new JSONArray().put(new JSONObject().put("content",
                new JSONObject().put("parts", new JSONArray().put(new JSONObject().put("text", answer))))));
    }

    /** Whisper di Groq; l'AAC (ADTS) che Groq non accetta diventa prima WAV. */
    public String transcribe(byte[] audio, String mime) throws Exception {
        if (mime.contains("aac")) {
            final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            int rate = audio.length > 2 ? ADTS_RATES[Math.min(12, (audio[2] >> 2) & 0xF)] : 16000;
            AacDecoder.decode(audio, rate, new AacDecoder.ChunkListener() {
                @Override public void onChunk(byte[] chunk) { pcm.write(chunk, 0, chunk.length); }
            });
            audio = WavUtils.wrapPcmAsWav(pcm.toByteArray(), rate);
            mime = "audio/wav";
        }
        String ext = mime.contains("wav") ? "wav" : mime.substring(6).replaceAll("[^a-z0-9].*", "");
        String boundary = "----groq" + Long.toHexString(System.nanoTime());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String[][] fields = {{"model", WHISPER_MODEL}, {"language", Localizer.getLanguageCode()}, {"response_format", "json"}};
        for (String[] f : fields) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n").getBytes("UTF-8"));
        }
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"audio." + ext
                + "\"\r\nContent-Type: " + mime + "\r\n\r\n").getBytes("UTF-8"));
        out.write(audio);
        out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "multipart/form-data; boundary=" + boundary);
        headers.put("Authorization", "Bearer " + prefs.getGroqKey());
        long t0 = System.currentTimeMillis();
        ConnectionRouter.Response r = ConnectionRouter.requestBytes("POST", BASE_URL + "/audio/transcriptions", headers, out.toByteArray(), 60000);
        String text = checked(r).optString("text", "").trim();
        logger.log("Groq: audio trascritto in " + (System.currentTimeMillis() - t0) + " ms");
        return text;
    }

    /** Corpo JSON di una risposta riuscita; altrimenti eccezione "messaggio [HTTP codice tipo]". */
    public static JSONObject checked(ConnectionRouter.Response r) throws Exception {
        if (r.code < 400) return new JSONObject(r.body);
        String diagnostic = "HTTP " + r.code;
        try {
            JSONObject error = new JSONObject(r.body).getJSONObject("error");
            diagnostic = error.optString("message", diagnostic) + " [HTTP " + r.code + " " + error.optString("type", "") + "]";
        } catch (Exception ignored) {}
        throw new Exception(diagnostic);
    }

    public static String joinText(JSONArray parts) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; parts != null && i < parts.length(); i++) {
            JSONObject p = parts.optJSONObject(i);
            if (p != null && p.has("text")) out.append(out.length() > 0 ? "\n" : "").append(p.optString("text"));
        }
        return out.toString();
    }
}
