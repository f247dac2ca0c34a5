// Stands for the Gemini REST API (models list, generateContent, streamGenerateContent over SSE, the
// interactions call that speaks) and the Groq API (models, chat completions, audio transcriptions).
// Every answer is computed from the request: the question is the typed text, or for audio its
// length; a question that is itself a JSON object comes back as the model's output, so that any
// action the app offers the model can be asked for.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class ModelStandIn {
    /** Model names known to the service: two to start with, then every Gemini one asked for (others are not found). */
    static final Set<String> MODELS = ConcurrentHashMap.newKeySet(), GROQ = ConcurrentHashMap.newKeySet();
    static { MODELS.add("gemini-3.8-flash"); MODELS.add("gemini-3.8-flash-live"); }

    // ===== Gemini =====

    static void gemini(HttpExchange x) throws Exception {
        String path = x.getRequestURI().getPath();
        Map<String, String> q = WebStandIn.query(x);
        String key = x.getRequestHeaders().getFirst("x-goog-api-key");
        if ((key == null || key.isEmpty()) && q.getOrDefault("key", "").isEmpty()) {
            error(x, 403, "Method doesn't allow unregistered callers. Please use an API key.", "PERMISSION_DENIED");
            return;
        }
        if (path.equals("/v1beta/models") && "GET".equals(x.getRequestMethod())) {
            JSONArray list = new JSONArray();
            for (String m : new java.util.TreeSet<>(MODELS)) {
                boolean live = m.contains("live") || m.contains("native-audio");
                list.put(new JSONObject().put("name", "models/" + m).put("displayName", m)
                        .put("supportedGenerationMethods", new JSONArray().put(live ? "bidiGenerateContent" : "generateContent")
                                .put(live ? "countTokens" : "streamGenerateContent")));
            }
            int size = Math.max(1, Integer.parseInt(q.getOrDefault("pageSize", "50")));
            int from = Integer.parseInt(q.getOrDefault("pageToken", "0"));
            JSONObject page = new JSONObject().put("models", new JSONArray());
            for (int i = from; i < list.length() && i < from + size; i++) page.getJSONArray("models").put(list.get(i));
            if (from + size < list.length()) page.put("nextPageToken", String.valueOf(from + size));
            WebStandIn.reply(x, 200, "application/json", page.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONObject req;
        try {
            req = new JSONObject(new String(WebStandIn.body(x), StandardCharsets.UTF_8));
        } catch (Exception e) {
            error(x, 400, "Invalid JSON payload received.", "INVALID_ARGUMENT");
            return;
        }
        if (path.equals("/v1beta/interactions")) { speak(x, req); return; }
        Matcher m = Pattern.compile("/v1beta/models/([^:/]+):(generateContent|streamGenerateContent)").matcher(path);
        if (!m.matches()) { error(x, 404, "Method not found: " + path, "NOT_FOUND"); return; }
        if (!m.group(1).startsWith("gemini-")) { error(x, 404, "models/" + m.group(1) + " is not found for API version v1beta, or is not supported for " + m.group(2) + ".", "NOT_FOUND"); return; }
        MODELS.add(m.group(1));
        JSONObject config = req.optJSONObject("generationConfig");
        JSONObject schema = config == null ? null : config.optJSONObject("responseSchema");
        JSONObject turn = lastUser(req.optJSONArray("contents"));
        if (turn == null) { error(x, 400, "* GenerateContentRequest.contents: contents is not specified", "INVALID_ARGUMENT"); return; }
        String[] heard = question(turn.optJSONArray("parts"));
        String text = output(heard[0], schema, heard[1] != null);
        if (m.group(2).startsWith("generate")) {
            WebStandIn.reply(x, 200, "application/json", candidate(text, m.group(1), true).toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Server-sent events: the text in four pieces, the last one with the finish reason.
        x.getResponseHeaders().set("Content-Type", "text/event-stream");
        x.sendResponseHeaders(200, 0);
        int step = Math.max(1, (text.length() + 3) / 4);
        for (int i = 0; i < text.length(); i += step) {
            boolean last = i + step >= text.length();
            String piece = text.substring(i, Math.min(text.length(), i + step));
            x.getResponseBody().write(("data: " + candidate(piece, m.group(1), last) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            x.getResponseBody().flush();
        }
    }

    static JSONObject candidate(String text, String model, boolean last) throws Exception {
        JSONObject c = new JSONObject().put("content", new JSONObject().put("role", "model")
                .put("parts", new JSONArray().put(new JSONObject().put("text", text)))).put("index", 0);
        if (last) c.put("finishReason", "STOP");
        return new JSONObject().put("candidates", new JSONArray().put(c)).put("modelVersion", model)
                .put("usageMetadata", new JSONObject().put("candidatesTokenCount", text.length() / 4 + 1));
    }

    /** The interactions call: PCM at the asked rate ("audio/l16"), otherwise a 24 kHz WAV. */
    static void speak(HttpExchange x, JSONObject req) throws Exception {
        StringBuilder text = new StringBuilder();
        JSONArray input = req.optJSONArray("input");
        for (int i = 0; input != null && i < input.length(); i++) {
            JSONArray content = input.getJSONObject(i).optJSONArray("content");
            for (int j = 0; content != null && j < content.length(); j++) text.append(content.getJSONObject(j).optString("text"));
        }
        if (text.toString().trim().isEmpty()) { error(x, 400, "input: the text to speak is empty", "INVALID_ARGUMENT"); return; }
        if (req.optString("model").length() > 0) MODELS.add(req.optString("model"));
        JSONObject format = req.optJSONObject("response_format");
        boolean raw = format != null && format.optString("mime_type").equalsIgnoreCase("audio/l16");
        int rate = raw ? format.optInt("sample_rate", 24000) : 24000;
        byte[] pcm = speech(text.toString(), rate);
        byte[] data = raw ? pcm : wav(pcm, rate);
        JSONObject out = new JSONObject().put("id", "int-" + Long.toHexString(System.nanoTime())).put("model", req.optString("model"))
                .put("status", "completed").put("outputs", new JSONArray().put(new JSONObject().put("type", "audio")
                        .put("mime_type", raw ? "audio/l16;rate=" + rate : "audio/wav").put("data", Base64.getEncoder().encodeToString(data))));
        WebStandIn.reply(x, 200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void error(HttpExchange x, int code, String message, String status) throws IOException {
        String body = "{\"error\":{\"code\":" + code + ",\"message\":" + JSONObject.quote(message) + ",\"status\":\"" + status + "\"}}";
        WebStandIn.reply(x, code, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    static JSONObject lastUser(JSONArray contents) {
        for (int i = contents == null ? -1 : contents.length() - 1; i >= 0; i--) {
            JSONObject c = contents.optJSONObject(i);
            if (c != null && !"model".equals(c.optString("role"))) return c;
        }
        return null;
    }

    /** {question, "audio" when it was heard}: audio comes first, then the text parts from the last. */
    static String[] question(JSONArray parts) {
        for (int i = 0; parts != null && i < parts.length(); i++) {
            JSONObject inline = parts.optJSONObject(i) == null ? null : parts.optJSONObject(i).optJSONObject("inlineData");
            if (inline != null && inline.optString("mimeType").startsWith("audio/")) {
                return new String[] {heard(Base64.getMimeDecoder().decode(inline.optString("data")), inline.optString("mimeType")), "audio"};
            }
        }
        String found = null, lastText = "";
        for (int i = parts == null ? -1 : parts.length() - 1; i >= 0 && found == null; i--) {
            if (parts.optJSONObject(i) == null || !parts.optJSONObject(i).has("text")) continue;
            String t = parts.optJSONObject(i).optString("text");
            if (lastText.isEmpty()) lastText = t;
            found = asked(t);
        }
        return new String[] {found != null ? found : lastText.trim(), null};
    }

    /** The question inside a prompt: a "Domanda: …" line, else the last «…», else the last ': "…".'; null if none. */
    static String asked(String text) {
        for (String p : new String[] {"(?m)^Domanda: (.*)$", "«(.*)»", ": \"(.*)\"\\."}) {
            Matcher m = Pattern.compile(p).matcher(text);
            String found = null;
            while (m.find()) found = m.group(1);
            if (found != null) return found.trim();
        }
        return null;
    }

    /** What the service hears in audio: text written into it if it is a JSON object, otherwise its length. */
    static String heard(byte[] audio, String mime) {
        int rate = 16000;
        Matcher r = Pattern.compile("rate=(\\d+)").matcher(mime);
        if (r.find()) rate = Integer.parseInt(r.group(1));
        double seconds;
        if (audio.length > 1 && (audio[0] & 0xFF) == 0xFF && (audio[1] & 0xF0) == 0xF0) {
            // ADTS AAC: 1024 samples a frame, the rate index in the first header.
            int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
            int frames = 0;
            for (int at = 0; at + 6 < audio.length && (audio[at] & 0xFF) == 0xFF; frames++) {
                int len = ((audio[at + 3] & 3) << 11) | ((audio[at + 4] & 0xFF) << 3) | ((audio[at + 5] & 0xFF) >> 5);
                if (len <= 0) break;
                at += len;
            }
            seconds = frames * 1024.0 / rates[Math.min(12, (audio[2] >> 2) & 0xF)];
        } else {
            byte[] pcm = audio;
            if (audio.length > 44 && new String(audio, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) {
                ByteBuffer b = ByteBuffer.wrap(audio).order(ByteOrder.LITTLE_ENDIAN);
                rate = b.getInt(24);
                int at = 12;
                while (at + 8 <= audio.length && !new String(audio, at, 4, StandardCharsets.US_ASCII).equals("data")) at += 8 + b.getInt(at + 4);
                pcm = at + 8 <= audio.length ? java.util.Arrays.copyOfRange(audio, at + 8, Math.min(audio.length, at + 8 + b.getInt(at + 4))) : new byte[0];
            }
            String written = new String(pcm, StandardCharsets.UTF_8).trim();
            if (written.startsWith("{") && json(written) != null) return written;
            seconds = pcm.length / 2.0 / rate;
        }
        return seconds < 0.05 ? "" : String.format(Locale.ROOT, "(audio %.1f s)", seconds);
    }

    static JSONObject json(String s) {
        try { return new JSONObject(s.trim()); } catch (Exception e) { return null; }
    }

    /** The answer to a question: it names the question and counts its words and letters. */
    static String answer(String q) {
        if (q.trim().isEmpty()) return "";
        int words = q.trim().split("\\s+").length;
        return "«" + q.trim() + "»: " + words + (words == 1 ? " parola, " : " parole, ") + q.replaceAll("\\s", "").length() + " caratteri.";
    }

    /** The model's text: a JSON question as it is, else an object in the schema's shape, else the answer. */
    static String output(String q, JSONObject schema, boolean audio) throws Exception {
        if (q.trim().startsWith("{") && json(q) != null) return q.trim();
        if (schema == null) return answer(q);
        return String.valueOf(fill(schema, q, answer(q), audio));
    }

    /**
     * Only required properties are filled (all of them when none is marked). Among the required
     * plain strings the first holds the question when there are two or more; a single one holds
     * the answer, or what was heard for audio. Enums take the value the question names, else the
     * first; numbers the question's word count.
     */
    static Object fill(JSONObject s, String q, String a, boolean audio) throws Exception {
        String type = s.optString("type").toUpperCase(Locale.ROOT);
        JSONArray choices = s.optJSONArray("enum");
        if (choices != null) {
            for (int i = 0; i < choices.length(); i++) {
                String c = choices.optString(i);
                if (!c.isEmpty() && q.toLowerCase(Locale.ROOT).contains(c.toLowerCase(Locale.ROOT))) return c;
            }
            return choices.optString(0);
        }
        switch (type) {
            case "OBJECT": {
                JSONObject props = s.optJSONObject("properties"), out = new JSONObject();
                if (props == null) return out;
                JSONArray order = s.optJSONArray("propertyOrdering"), req = s.optJSONArray("required");
                List<String> keys = new ArrayList<>(), texts = new ArrayList<>();
                if (order != null) for (int i = 0; i < order.length(); i++) keys.add(order.optString(i));
                for (Iterator<String> it = props.keys(); it.hasNext(); ) { String k = it.next(); if (!keys.contains(k)) keys.add(k); }
                keys.removeIf(k -> !props.has(k) || (req != null && !req.toString().contains("\"" + k + "\"")));
                for (String k : keys) {
                    JSONObject p = props.getJSONObject(k);
                    if ("STRING".equalsIgnoreCase(p.optString("type")) && !p.has("enum")) texts.add(k);
                }
                for (String k : keys) {
                    int at = texts.indexOf(k);
                    out.put(k, at < 0 ? fill(props.getJSONObject(k), q, a, audio)
                            : texts.size() > 1 ? (at == 0 ? q : a) : (audio ? q : a));
                }
                return out;
            }
            case "ARRAY": return new JSONArray().put(fill(s.optJSONObject("items") != null ? s.optJSONObject("items") : new JSONObject(), q, a, audio));
            case "INTEGER": case "NUMBER": return q.trim().isEmpty() ? 0 : q.trim().split("\\s+").length;
            case "BOOLEAN": return !q.trim().isEmpty();
            default: return a;
        }
    }

    /** Speech for a text: 60 ms of tone a character (silence for spaces), 16-bit mono at the rate. */
    static byte[] speech(String text, int rate) {
        int per = rate * 60 / 1000;
        ByteBuffer b = ByteBuffer.allocate(text.length() * per * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (char c : text.toCharArray()) {
            double f = 180 + (c % 40) * 8;
            for (int i = 0; i < per; i++) {
                double fade = Math.min(1, Math.min(i, per - i) / (per / 6.0));
                b.putShort(Character.isWhitespace(c) ? 0 : (short) (6000 * fade * Math.sin(2 * Math.PI * f * i / rate)));
            }
        }
        return b.array();
    }

    static byte[] wav(byte[] pcm, int rate) {
        ByteBuffer b = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length).put(pcm);
        return b.array();
    }

    // ===== Groq =====

    static void groq(HttpExchange x) throws Exception {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
            WebStandIn.reply(x, 401, "application/json", "{\"error\":{\"message\":\"Invalid API Key\",\"type\":\"invalid_request_error\",\"code\":\"invalid_api_key\"}}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String path = x.getRequestURI().getPath();
        if (path.equals("/openai/v1/models")) {
            JSONArray data = new JSONArray();
            for (String m : GROQ) data.put(new JSONObject().put("id", m).put("object", "model"));
            WebStandIn.reply(x, 200, "application/json", new JSONObject().put("object", "list").put("data", data).toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/openai/v1/chat/completions")) {
            JSONObject req = new JSONObject(new String(WebStandIn.body(x), StandardCharsets.UTF_8));
            GROQ.add(req.optString("model"));
            JSONArray messages = req.optJSONArray("messages");
            String system = "", user = "";
            for (int i = 0; messages != null && i < messages.length(); i++) {
                JSONObject msg = messages.getJSONObject(i);
                if ("system".equals(msg.optString("role"))) system = msg.optString("content");
                if ("user".equals(msg.optString("role"))) user = msg.optString("content");
            }
            // An audio part that gave no words reaches the chat as a transcription line without «…».
            String q = asked(user) != null ? asked(user) : user.contains("Trascrizione dell'audio") ? "" : user.trim();
            JSONObject format = req.optJSONObject("response_format");
            JSONObject schema = null;
            if (format != null && format.optJSONObject("json_schema") != null) schema = format.getJSONObject("json_schema").optJSONObject("schema");
            // In JSON mode without a schema field the schema is read from the system message.
            for (int at = system.indexOf('{'); format != null && schema == null && at >= 0; at = system.indexOf('{', at + 1)) {
                try {
                    Object v = new JSONTokener(system.substring(at)).nextValue();
                    if (v instanceof JSONObject && ((JSONObject) v).has("properties")) schema = (JSONObject) v;
                } catch (Exception ignored) { }
            }
            String text = output(q, schema, user.contains("«" + q + "»"));
            if (format != null && schema == null && json(text) == null) text = new JSONObject().put("answer", text).toString();
            JSONObject out = new JSONObject().put("id", "chatcmpl-" + Long.toHexString(System.nanoTime())).put("object", "chat.completion")
                    .put("created", System.currentTimeMillis() / 1000).put("model", req.optString("model"))
                    .put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("finish_reason", "stop")
                            .put("message", new JSONObject().put("role", "assistant").put("content", text))));
            WebStandIn.reply(x, 200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/openai/v1/audio/transcriptions")) {
            String type = x.getRequestHeaders().getFirst("Content-Type");
            Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
            byte[] body = WebStandIn.body(x), file = null;
            String mime = "audio/wav";
            if (bm.find()) {
                String all = new String(body, StandardCharsets.ISO_8859_1), sep = "--" + bm.group(1);
                for (String part : all.split(Pattern.quote(sep))) {
                    int head = part.indexOf("\r\n\r\n");
                    if (head < 0 || !part.substring(0, head).contains("name=\"file\"")) continue;
                    Matcher ct = Pattern.compile("(?i)Content-Type: *(\\S+)").matcher(part.substring(0, head));
                    if (ct.find()) mime = ct.group(1);
                    String data = part.substring(head + 4);
                    file = (data.endsWith("\r\n") ? data.substring(0, data.length() - 2) : data).getBytes(StandardCharsets.ISO_8859_1);
                }
            }
            if (file == null) {
                WebStandIn.reply(x, 400, "application/json", "{\"error\":{\"message\":\"file is required\",\"type\":\"invalid_request_error\"}}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String text = heard(file, mime);
            WebStandIn.reply(x, 200, "application/json", new JSONObject().put("text", text).toString().getBytes(StandardCharsets.UTF_8));
        } else {
            WebStandIn.reply(x, 404, "application/json", "{\"error\":{\"message\":\"Unknown request URL\",\"type\":\"invalid_request_error\"}}".getBytes(StandardCharsets.UTF_8));
        }
    }
}
