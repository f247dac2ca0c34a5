// Stands for the phone app Gateway Assistant (with PhoneStandIn, its transports): the state the phone
// keeps (contacts and favourites, quick commands, home devices, alarms, calendar, notifications, chats
// with their photos, GIFs, videos, documents and voice notes, history) and its answer to every op
// the watch app sends, computed from the request and that state; requests change the state.
package standin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PhoneOps {
    static { if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true"); }
    static final Locale IT = Locale.ITALIAN;
    /** Ops that leave the state alone (drawing, speech, questions to Gemini): answered without the lock. */
    static final Set<String> STATELESS = Set.of("verifica", "confronta", "marcatori", "tts", "tts_aac", "tts_gemini",
            "formula", "grafico", "immagine", "notizia_foto");

    final PhoneStandIn phone;
    /**
     * The phone's state always starts from the fixed SEED data, with its relative minutes and day
     * offsets turned into clock times by seed(). It is held only in memory, so nothing done during
     * a run is kept for the next.
     */
    final JSONObject state = seed();
    final Map<String, JSONObject> last = new ConcurrentHashMap<>();
    /** Voice notes the watch sent (AAC), by id. */
    final Map<String, byte[]> sentAudio = new ConcurrentHashMap<>();
    /** Pictures drawn for "immagine" / "notizia_foto", kept while the watch fetches them in pieces. */
    final Map<String, byte[]> drawn = new ConcurrentHashMap<>();
    int counter = 100;

    PhoneOps(PhoneStandIn phone) { this.phone = phone; }

    static final String SEED = """
        {"lingua":"it","versione":"1.63","chiaveGemini":"chiave-gemini-del-telefono","chiaveGroq":"chiave-groq-del-telefono",
         "contatti":[
          {"nome":"Mario Rossi","numero":"+393331234567","tipo":"cellulare","preferito":true},
          {"nome":"Anna Bianchi","numero":"+393477654321","tipo":"cellulare","preferito":true,"emergenza":true},
          {"nome":"Luca Verdi","numero":"+393205550001","tipo":"lavoro"},
          {"nome":"Mamma","numero":"+393391112223","tipo":"casa","preferito":true,"emergenza":true},
          {"nome":"Famiglia","numero":"","tipo":"gruppo","gruppo":true,"preferito":true},
          {"nome":"Giulia Neri · Telegram","numero":"","tipo":"Telegram","wa":"no","tg":"si","preferito":true}],
         "comandi":[{"nome":"Luce soggiorno","frase":"accendi la luce del soggiorno"},
          {"nome":"Buonanotte","frase":"spegni tutte le luci"},
          {"nome":"Riscaldamento 21°","frase":"imposta il termostato a 21 gradi"}],
         "risposte":"Arrivo!\\nSono in riunione, ti richiamo\\nOk, grazie",
         "dnd":{"attivo":false,"fino":""},
         "casa":{"modo":"completa","dispositivi":[
          {"nome":"Luce soggiorno","tipo":"luce","acceso":false,"livello":80},
          {"nome":"Luce cucina","tipo":"luce","acceso":true,"livello":100},
          {"nome":"Termostato","tipo":"termostato","temperatura":20.5},
          {"nome":"Tapparella camera","tipo":"tapparella","posizione":100},
          {"nome":"Porta di ingresso","tipo":"serratura","bloccata":true},
          {"nome":"Cancello","tipo":"interruttore","acceso":false}]},
         "sveglie":[{"ora":"07:00","attiva":true,"giorni":"1-5","nome":"Lavoro"},
          {"ora":"09:30","attiva":false,"giorni":"6,7","nome":""}],
         "suona":false,
         "eventi":[{"titolo":"Dentista","giorno":0,"ora":"17:30","durata":45,"avviso":30,"luogo":"Studio Bianchi"},
          {"titolo":"Cena da Marco","giorno":1,"ora":"20:00","durata":120,"avviso":60,"luogo":"Via Roma 12"},
          {"titolo":"Vacanze al mare","giorno":5,"ora":"","durata":4320,"avviso":1440,"luogo":"Rimini"}],
         "notifiche":[{"key":"n1","app":"Gmail","titolo":"Banca","testo":"Il tuo estratto conto è disponibile",
          "pkg":"com.google.android.gm","cat":"email","rispondi":false}],
         "chat":[
          {"chi":"Mario Rossi","app":"WhatsApp","numero":"+393331234567","gruppo":false,"messaggi":[
           {"id":"m1","testo":"Ciao! Ci vediamo stasera?","fa":180,"letto":true},
           {"id":"m2","testo":"Sì, alle 8","mio":true,"fa":170,"letto":true},
           {"id":"m3","tipo":"foto","media":"f1","testo":"Guarda che tramonto","fa":60},
           {"id":"m4","tipo":"vocale","media":"v1","fa":50},
           {"id":"m5","tipo":"gif","media":"g1","fa":40},
           {"id":"m6","tipo":"video","media":"vd1","fa":30},
           {"id":"m7","tipo":"documento","media":"d1","testo":"Ecco il preventivo","fa":20}]},
          {"chi":"Famiglia","app":"WhatsApp","numero":"","gruppo":true,"messaggi":[
           {"id":"m8","da":"Anna Bianchi","testo":"Chi porta il dolce domenica?","fa":15},
           {"id":"m9","da":"Mamma","tipo":"documento","media":"d2","fa":12}]},
          {"chi":"Giulia Neri","app":"Telegram","numero":"","gruppo":false,"messaggi":[
           {"id":"t1","testo":"Hai visto il mio messaggio?","fa":10}]}],
         "media":{
          "f1":{"tipo":"foto","titolo":"Tramonto al mare","w":1200,"h":900},
          "v1":{"tipo":"vocale","secondi":12},
          "g1":{"tipo":"gif","titolo":"Gatto che saluta"},
          "vd1":{"tipo":"video","titolo":"Onde","secondi":4},
          "d1":{"tipo":"documento","formato":"pdf","nome":"Preventivo.pdf","pagine":[
           "Preventivo n. 42\\n\\nCliente: Mario Rossi\\nLavori: tinteggiatura di soggiorno e cucina\\n\\nManodopera: 900 €\\nMateriali: 350 €",
           "Totale: 1.250 € IVA inclusa\\n\\nValidità: 30 giorni\\nPagamento: bonifico a fine lavori"]},
          "d2":{"tipo":"documento","formato":"txt","nome":"Spesa.txt","pagine":["Latte\\nUova\\nPane\\nFarina per il dolce"]}},
         "posizione":{"lat":45.4642,"lon":9.1900,"precisione":12},
         "trova":{"suona":false},"emergenza":{"attiva":false},"orologio":{},
         "telegram":{"id":123456,"hash":"0f1e2d3c4b5a69788796a5b4c3d2e1f0"},
         "assistente":{},"note":[],"chiamate":[],"cronologia":[],"segnalazioni":[],"diag":[]}
        """;

    static JSONObject seed() {
        try {
            JSONObject s = new JSONObject(SEED);
            long now = System.currentTimeMillis();
            for (JSONObject c : list(s, "chat")) for (JSONObject m : list(c, "messaggi")) put(m, "quando", now - m.optLong("fa") * 60000L, "fa", null);
            for (JSONObject e : list(s, "eventi")) put(e, "data", today().plusDays(e.optInt("giorno")).toString(), "giorno", null);
            put(s.optJSONObject("posizione"), "ts", now - 120000L);
            return s;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Answers one request envelope; the reply carries the phone's language and whether its WhatsApp link works ("wad"). */
    JSONObject handle(JSONObject req) {
        String op = req.optString("op");
        last.put(op, req);
        JSONObject r;
        try {
            if (STATELESS.contains(op)) r = answer(op, req);
            else synchronized (state) { ring(); r = answer(op, req); }
        } catch (Exception e) {
            r = no(String.valueOf(e.getMessage()));
        }
        // The request id comes back unless the answer has an "id" of its own (tg_orologio's api id).
        return put(r, "id", r.has("id") ? r.opt("id") : req.opt("id"), "lg", state.optString("lingua"), "wad", state.optBoolean("wad", true));
    }

    JSONObject answer(String op, JSONObject q) throws Exception {
        switch (op) {
            case "assistente": {
                String frase = q.optString("frase").trim();
                if (frase.isEmpty()) return no("frase vuota");
                int id = ++counter;
                put(state.optJSONObject("assistente"), String.valueOf(id), o("frase", frase, "testo", assistant(frase)));
                return o("ok", true, "assistId", id, "esito", "Chiesto all'Assistente Google: " + frase);
            }
            case "esito_assistente": {
                JSONObject a = state.optJSONObject("assistente").optJSONObject(q.optString("id"));
                return a == null ? no("richiesta all'Assistente non trovata") : o("ok", true, "pronto", true, "testo", a.optString("testo"));
            }
            case "cmd": {
                JSONArray esiti = new JSONArray(), risposte = new JSONArray(), cmds = q.optJSONArray("cmds");
                for (int i = 0; cmds != null && i < cmds.length(); i++) {
                    JSONObject c = cmds.optJSONObject(i);
                    if (c == null) continue;
                    if ("assistente".equals(c.optString("comando"))) {
                        risposte.put(assistant(c.optString("testo")));
                        esiti.put("Assistente: " + c.optString("testo"));
                        continue;
                    }
                    JSONObject d = device(c.optInt("numero"), c.optString("dispositivo"));
                    esiti.put(d == null ? c.optString("dispositivo", "#" + c.optInt("numero")) + ": errore (non trovato)"
                            : command(d, c.optString("comando"), c.opt("valore")));
                }
                return o("ok", true, "esiti", esiti, "risposte", risposte);
            }
            case "list": {
                List<JSONObject> ds = list(state.optJSONObject("casa"), "dispositivi");
                StringBuilder casa = new StringBuilder();
                for (int i = 0; i < ds.size(); i++) {
                    casa.append(i + 1).append(". ").append(ds.get(i).optString("nome")).append(" (").append(ds.get(i).optString("tipo"))
                            .append("): ").append(describe(ds.get(i))).append('\n');
                }
                return o("ok", true, "casa", casa.toString().trim(), "modo", state.optJSONObject("casa").optString("modo", "completa"), "tot", ds.size());
            }
            case "whatsapp": {
                JSONObject chat = chatFor(q.optString("chi"), q.optString("numero"), true);
                if (chat == null) return no("contatto non trovato: " + q.optString("chi"));
                if (q.optString("testo").trim().isEmpty()) return no("messaggio vuoto");
                // The reply says the message was sent, but here it is only appended to the chat in
                // the state. Nothing goes out over WhatsApp or Telegram.
                addMessage(chat, o("testo", q.optString("testo").trim(), "mio", true, "letto", true, "cita", q.optString("cita")));
                return o("ok", true, "esito", "Messaggio inviato a " + shown(chat));
            }
            case "chiama": {
                String chi = q.optString("chi").trim(), num = q.optString("numero").trim();
                if (num.isEmpty() && chi.replaceAll("[\\s+()-]", "").matches("\\d{3,}")) num = chi;
                if (num.isEmpty()) {
                    List<JSONObject> found = contacts(bare(chi), false);
                    if (found.isEmpty()) return no("nessun contatto «" + chi + "» in rubrica");
                    if (found.size() > 1 && !found.get(0).optString("nome").equalsIgnoreCase(chi)) {
                        return o("ok", true, "esito", "Quale " + chi + "?", "contatti", choices(found));
                    }
                    chi = found.get(0).optString("nome");
                    num = found.get(0).optString("numero");
                }
                // The reply says the number is being called, but no call is placed. The call is
                // only appended to the "chiamate" list of the state.
                arr(state, "chiamate").put(o("chi", chi, "numero", num, "quando", System.currentTimeMillis()));
                return o("ok", true, "esito", "Chiamo " + (chi.isEmpty() ? num : chi));
            }
            case "wa_cerca": {
                JSONArray found = choices(contacts(bare(q.optString("chi")), true));
                return found.length() > 0 ? o("ok", true, "contatti", found)
                        : o("ok", true, "contatti", found, "esito", "Nessun contatto «" + q.optString("chi") + "»");
            }
            case "wa_leggi": {
                String name = bare(q.optString("chi")), app = q.optString("app").replaceFirst("(?i)^prima:", "");
                boolean tg = telegram(q.optString("chi")) || "telegram".equalsIgnoreCase(app);
                List<JSONObject> chats = list(state, "chat");
                chats.sort(Comparator.comparingLong(c -> -lastTime(c)));
                JSONArray out = new JSONArray();
                for (JSONObject c : chats) {
                    boolean ctg = "Telegram".equals(c.optString("app"));
                    if (name.isEmpty() ? !app.isEmpty() && tg != ctg : !matches(name, c.optString("chi")) || tg && !ctg) continue;
                    out.put(render(c, name.isEmpty() ? 5 : 10));
                }
                return out.length() > 0 ? o("ok", true, "chat", out)
                        : o("ok", true, "chat", out, "esito", name.isEmpty() ? "Nessun messaggio" : "Nessuna chat con " + name);
            }
            case "vocali_lista": {
                String name = bare(q.optString("chi"));
                List<JSONObject> notes = new ArrayList<>();
                for (JSONObject c : list(state, "chat")) {
                    if (!name.isEmpty() && !matches(name, c.optString("chi"))) continue;
                    for (JSONObject m : list(c, "messaggi")) if ("vocale".equals(m.optString("tipo"))) notes.add(voice(c, m));
                }
                notes.sort(Comparator.comparingLong(v -> -v.optLong("quando")));
                JSONArray out = new JSONArray();
                for (int i = 0; i < notes.size() && i < 8; i++) out.put(notes.get(i));
                return out.length() > 0 ? o("ok", true, "vocali", out)
                        : o("ok", true, "vocali", out, "esito", "Nessun messaggio vocale" + (name.isEmpty() ? "" : " da " + name));
            }
            case "vocale_audio": {
                String id = q.optString("id").replaceFirst("^mio\\|", "");
                JSONObject m = media(id);
                if (m == null || !"vocale".equals(m.optString("tipo"))) return no("vocale non trovato");
                put(m, "ascoltato", true);
                byte[] a = sentAudio.get(id);
                // Notes the watch sent come back as the AAC bytes it uploaded. Any other note gets
                // a generated 16 kHz murmur (voiceNote) of its stored length in seconds, with 5
                // seconds when none is stored, and never recorded speech.
                return o("ok", true, "audio", b64(a != null ? a : ModelStandIn.wav(voiceNote(m.optInt("secondi", 5)), 16000)));
            }
            case "wa_audio": {
                JSONObject chat = chatFor(q.optString("chi"), q.optString("numero"), true);
                if (chat == null) return no("contatto non trovato: " + q.optString("chi"));
                byte[] aac = Base64.getMimeDecoder().decode(q.optString("aac"));
                // Without audio the watch asks how the send with this "vid" went.
                if (aac.length == 0) return sentAudio.containsKey(q.optString("vid")) ? o("ok", true, "esito", "Vocale inviato a " + shown(chat), "coda", false) : no("vocale vuoto");
                String id = q.optString("vid").isEmpty() ? "v" + ++counter : q.optString("vid");
                // The uploaded AAC is kept only in sentAudio. The note reaches no one: it only
                // joins the chat in the state, with its length estimated by seconds().
                sentAudio.put(id, aac);
                put(state.optJSONObject("media"), id, o("tipo", "vocale", "secondi", Math.max(1, seconds(aac)), "ascoltato", true));
                addMessage(chat, o("tipo", "vocale", "media", id, "mio", true, "letto", true, "cita", q.optString("cita")));
                return o("ok", true, "esito", "Vocale inviato a " + shown(chat), "coda", false);
            }
            case "rubrica": {
                JSONArray out = new JSONArray();
                for (JSONObject c : list(state, "contatti")) if (!c.optString("numero").isEmpty()) out.put(o("n", c.optString("nome"), "t", c.optString("numero")));
                return o("ok", true, "contatti", out);
            }
            case "rapidi": {
                JSONArray pref = new JSONArray();
                for (JSONObject c : list(state, "contatti")) {
                    if (c.optBoolean("preferito")) pref.put(withChats(o("nome", bare(c.optString("nome")), "numero", c.optString("numero"),
                            "wa", c.optString("wa", "si"), "tg", c.optString("tg", "no"), "gruppo", c.optBoolean("gruppo"))));
                }
                return o("ok", true, "comandi", arr(state, "comandi"), "preferiti", pref,
                        "dnd", state.optJSONObject("dnd").optBoolean("attivo"), "risposte", state.optString("risposte"));
            }
            case "non_disturbare": {
                JSONObject d = state.optJSONObject("dnd");
                String a = q.optString("azione", "stato");
                if ("attiva".equals(a)) {
                    String fino = q.optString("ora");
                    if (fino.isEmpty() && q.optInt("minuti") > 0) fino = at(System.currentTimeMillis() + q.optInt("minuti") * 60000L).toLocalTime().truncatedTo(ChronoUnit.MINUTES).toString();
                    put(d, "attivo", true, "fino", fino);
                } else if ("disattiva".equals(a)) {
                    put(d, "attivo", false, "fino", "");
                }
                boolean on = d.optBoolean("attivo");
                return o("ok", true, "attivo", on, "esito", on ? "Non disturbare attivo" + (d.optString("fino").isEmpty() ? "" : " fino alle " + d.optString("fino"))
                        : "disattiva".equals(a) ? "Non disturbare disattivato" : "Non disturbare non attivo");
            }
            case "sveglia": return alarm(q);
            case "sveglie": {
                long next = nextAlarm();
                return o("ok", true, "elenco", arr(state, "sveglie"), "suona", state.optBoolean("suona"), "prossimaTesto", next == 0 ? "" : when(next),
                        "interruttore", true, "fonte", "app", "letto", System.currentTimeMillis());
            }
            case "calendario": return calendar(q);
            case "emergenza": {
                List<String> who = new ArrayList<>();
                for (JSONObject c : list(state, "contatti")) if (c.optBoolean("emergenza")) who.add(c.optString("nome"));
                if ("annulla".equals(q.optString("azione"))) {
                    put(state.optJSONObject("emergenza"), "attiva", false);
                    return o("ok", true, "esito", "Emergenza annullata: avvisati " + String.join(", ", who));
                }
                if (who.isEmpty()) return o("ok", true, "inviato", false, "esito", "Nessun contatto di emergenza in Gateway");
                // No SMS is sent, although the reply says one went to each emergency contact. The
                // only effects are that "emergenza" is marked active and the watch's name and
                // position are stored.
                put(state.optJSONObject("emergenza"), "attiva", true, "orologio", q.optString("orologio"), "lat", q.opt("lat"), "lon", q.opt("lon"),
                        "quando", System.currentTimeMillis());
                return o("ok", true, "inviato", true, "esito", "SMS di emergenza inviato a " + String.join(", ", who) + (q.has("lat") ? " con la posizione" : ""));
            }
            case "trova_telefono": {
                JSONObject t = state.optJSONObject("trova"), p = state.optJSONObject("posizione");
                String a = q.optString("azione");
                if ("suona".equals(a) || "ferma".equals(a)) {
                    // Ringing is only the "suona" flag in the state, and no sound plays. "ferma"
                    // clears the flag again.
                    put(t, "suona", "suona".equals(a));
                    return o("ok", true, "suona", t.optBoolean("suona"), "esito", t.optBoolean("suona") ? "Il telefono sta suonando" : "Il telefono ha smesso di suonare");
                }
                JSONObject r = o("ok", true, "lat", p.optDouble("lat"), "lon", p.optDouble("lon"), "precisione", p.optInt("precisione"),
                        "eta", Math.max(0, System.currentTimeMillis() - p.optLong("ts")), "suona", t.optBoolean("suona"));
                if (q.has("olat")) {
                    put(r, "distanza", (int) meters(q.optDouble("olat"), q.optDouble("olon"), p.optDouble("lat"), p.optDouble("lon")),
                            "direzione", (int) bearing(q.optDouble("olat"), q.optDouble("olon"), p.optDouble("lat"), p.optDouble("lon")));
                }
                // The map is a drawn six-by-six street grid with the phone's dot in the middle,
                // and the watch's dot when "olat" is given. It contains no real map data.
                return put(r, "mappa", b64(image(map(size(q.optInt("w", 300)), size(q.optInt("h", 300)), p, q), "png")));
            }
            case "posizione_orologio": {
                put(state, "orologio", o("lat", q.opt("lat"), "lon", q.opt("lon"), "precisione", q.opt("precisione"), "orologio", q.optString("orologio"),
                        "tipo", q.optString("tipo"), "cercato", q.optBoolean("cercato"), "quando", System.currentTimeMillis()));
                return o("ok", true);
            }
            case "foto": {
                JSONObject m = media(q.optString("id"));
                if (m == null || !"foto".equals(m.optString("tipo"))) return no("foto non trovata");
                int ow = m.optInt("w", 1200), oh = m.optInt("h", 900);
                double k = Math.min(1, Math.min(q.optInt("w", ow) / (double) ow, q.optInt("h", oh) / (double) oh));
                int w = Math.max(1, (int) (ow * k)), h = Math.max(1, (int) (oh * k));
                // The photo is generated by picture(): sky, sea and sun in colours taken from the
                // id's hash, plus the title. It is scaled down from the stored size and never up.
                // For example, 1200x900 asked at w=300, h=300 gives k = min(1, 0.25, 0.333) =
                // 0.25, so the image is 300x225.
                return o("ok", true, "foto", b64(image(picture(w, h, m.optString("titolo"), q.optString("id").hashCode()), "jpg")), "w", w, "h", h);
            }
            case "gif": {
                JSONObject m = media(q.optString("id"));
                if (m == null || !"gif".equals(m.optString("tipo"))) return no("GIF non trovata");
                int side = size(q.optInt("lato", 200)), n = Math.max(2, Math.min(8, q.optInt("max", 12)));
                JSONArray frames = new JSONArray();
                for (int i = 0; i < n; i++) {
                    // Each frame is the same generated picture with an orange dot moved a further
                    // 1/n of a circle. The frame count is clamped to 2..8, so the default "max" of
                    // 12 gives 8 frames shown 100 ms apart.
                    BufferedImage im = picture(side, side, m.optString("titolo"), q.optString("id").hashCode());
                    Graphics2D g = im.createGraphics();
                    g.setColor(Color.ORANGE);
                    double a = 2 * Math.PI * i / n;
                    g.fillOval((int) (side / 2 + side / 4 * Math.cos(a)) - side / 10, (int) (side / 2 + side / 4 * Math.sin(a)) - side / 10, side / 5, side / 5);
                    g.dispose();
                    frames.put(b64(image(im, "png")));
                }
                return o("ok", true, "fotogrammi", frames, "ms", 100);
            }
            case "video": {
                JSONObject m = media(q.optString("id"));
                if (m == null || !"video".equals(m.optString("tipo"))) return no("video non trovato");
                // The video is an MP4 whose moov box holds only a movie header with the stated
                // length and no track. Its mdat is random bytes seeded by the id's hash, 25000 per
                // second, so a player finds nothing to play. For 4 seconds, mdat holds 100000
                // bytes. Pieces are "dim" bytes, at least 1024; a piece past the end is empty.
                byte[] v = mp4(m.optInt("secondi", 4), q.optString("id"));
                int dim = Math.max(1024, q.optInt("dim", 49152)), from = q.optInt("pezzo") * dim;
                return o("ok", true, "video", b64(from >= v.length ? new byte[0] : Arrays.copyOfRange(v, from, Math.min(v.length, from + dim))), "tot", v.length);
            }
            case "documento": {
                JSONObject m = media(q.optString("id"));
                if (m == null || !"documento".equals(m.optString("tipo"))) return no("documento non trovato");
                JSONArray pages = m.optJSONArray("pagine");
                StringBuilder text = new StringBuilder();
                for (int i = 0; i < pages.length(); i++) text.append(i > 0 ? "\n\n" : "").append(pages.optString(i));
                JSONObject r = o("ok", true, "nome", m.optString("nome"), "tipo", m.optString("formato"), "testo", text.toString());
                return "pdf".equals(m.optString("formato")) ? put(r, "pagine", pages.length()) : r;
            }
            case "pdf": {
                JSONObject m = media(q.optString("id"));
                if (m == null || !"documento".equals(m.optString("tipo"))) return no("PDF non trovato");
                JSONArray pages = m.optJSONArray("pagine");
                int n = pages.length(), pg = Math.max(0, Math.min(n - 1, q.optInt("pagina"))), w = Math.max(200, Math.min(1400, q.optInt("w", 800))), h = (int) (w * 1.414);
                BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = pen(im, Color.WHITE);
                g.setColor(Color.BLACK);
                // No PDF file is read. Each page is its stored text, wrapped and drawn in black on
                // a white page of height w × 1.414, with "page / total" at the foot.
                write(g, pages.optString(pg), w / 12, w / 8, w - w / 6, w / 28f);
                write(g, (pg + 1) + " / " + n, w / 2 - w / 20, h - w / 12, w, w / 40f);
                g.dispose();
                return o("ok", true, "foto", b64(image(im, "png")), "pagine", n, "pagina", pg);
            }
            case "immagine": case "notizia_foto": {
                String subject = q.optString("q").trim();
                if (subject.isEmpty()) return no("manca il soggetto");
                if (q.optBoolean("prepara")) return o("ok", true, "pezzi", true);
                boolean news = "notizia_foto".equals(op);
                int w = size(q.optInt("w", 560)), h = size(q.optInt("h", 700));
                if (drawn.size() > 20) drawn.clear();
                // Nothing is searched or fetched from a news site. The image is drawn from the
                // subject's hash and cached by op, subject and size, and the cache is emptied once
                // it holds more than 20 entries. "sito" only labels the source in the reply.
                byte[] jpg = drawn.computeIfAbsent(op + "|" + subject + "|" + w + "x" + h, k -> image(picture(w, h, subject, subject.hashCode()), "jpg"));
                JSONObject r = news ? o("ok", true, "fonte", q.optString("sito").isEmpty() ? "Notizie" : q.optString("sito"), "titolo", subject)
                        : o("ok", true, "titolo", Character.toUpperCase(subject.charAt(0)) + subject.substring(1));
                if (!q.has("pezzo")) return put(r, "foto", b64(jpg));
                int dim = Math.max(1024, q.optInt("dim", 16384)), from = q.optInt("pezzo") * dim;
                return put(r, "foto", b64(from >= jpg.length ? new byte[0] : Arrays.copyOfRange(jpg, from, Math.min(jpg.length, from + dim))), "tot", jpg.length);
            }
            case "formula": {
                String text = texText(q.optString("tex"));
                if (text.isEmpty()) return no("formula vuota");
                int w = size(q.optInt("w", 640)), h = w / 4;
                BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = pen(im, Color.WHITE);
                float fs = h / 2f;
                g.setFont(new Font(Font.SERIF, Font.PLAIN, (int) fs));
                while (fs > 8 && g.getFontMetrics().stringWidth(text) > w - 20) g.setFont(new Font(Font.SERIF, Font.PLAIN, (int) (fs -= 2)));
                g.setColor(Color.BLACK);
                g.drawString(text, (w - g.getFontMetrics().stringWidth(text)) / 2, h / 2 + g.getFontMetrics().getAscent() / 3);
                g.dispose();
                return o("ok", true, "foto", b64(image(im, "png")), "come", "scritta dal telefono");
            }
            case "grafico": return plot(q);
            case "marcatori": {
                JSONObject scorer = o("type", "OBJECT", "properties", o("squadra", o("type", "STRING"), "nome", o("type", "STRING"),
                        "minuto", o("type", "STRING"), "tipo", o("type", "STRING")), "required", new JSONArray().put("squadra").put("nome").put("minuto"));
                JSONObject j = gemini("Domanda: chi ha segnato in " + q.optString("casa") + " - " + q.optString("ospite") + " (" + q.optString("competizione")
                        + ", " + q.optString("data") + "), finita " + q.optInt("gol_casa") + "-" + q.optInt("gol_ospite") + "?\nElenca i marcatori in ordine di tempo.",
                        o("type", "OBJECT", "properties", o("marcatori", o("type", "ARRAY", "items", scorer)), "required", new JSONArray().put("marcatori")));
                return o("ok", true, "marcatori", j.optJSONArray("marcatori") != null ? j.optJSONArray("marcatori") : new JSONArray());
            }
            case "verifica": case "confronta": {
                String prompt = "verifica".equals(op)
                        ? "Domanda: " + q.optString("domanda") + "\nRisposta data: " + q.optString("risposta")
                                + (q.has("scheda") ? "\nScheda del risultato: " + q.opt("scheda") : "")
                                + "\nControlla con la ricerca Google se la risposta è corretta."
                        : "Fatti: " + q.optString("fatti") + "\nDomanda: la risposta «" + q.optString("risposta") + "» è coerente con i fatti?";
                JSONObject j = gemini(prompt + "\nSe non lo è, corretta=false e in correzione la risposta giusta in una frase, in lingua " + q.optString("lingua", "it") + ".",
                        o("type", "OBJECT", "properties", o("corretta", o("type", "BOOLEAN"), "correzione", o("type", "STRING"),
                                "risultato", o("type", "OBJECT", "properties", o("casa", o("type", "STRING"), "ospite", o("type", "STRING"),
                                        "gol_casa", o("type", "INTEGER"), "gol_ospite", o("type", "INTEGER")))),
                                "required", new JSONArray().put("corretta").put("correzione")));
                return put(o("ok", true), "corretta", j.optBoolean("corretta", true), "correzione", j.optString("correzione"), "risultato", j.optJSONObject("risultato"));
            }
            case "tts": {
                String text = q.optString("text").trim();
                if (text.isEmpty()) return no("testo vuoto");
                return o("ok", true, "file", b64(ModelStandIn.wav(ModelStandIn.speech(text, 16000), 16000)));
            }
            case "tts_aac": {
                String text = q.optString("text").trim();
                if (text.isEmpty()) return no("testo vuoto");
                byte[] pcm = ModelStandIn.speech(text, 24000), aac = aac(pcm, 24000);
                // Without an AAC encoder the reply has no "aac", and the watch asks for the WAV ("tts").
                return aac == null ? o("ok", true, "esito", "voce AAC non disponibile sul telefono")
                        : o("ok", true, "aac", b64(aac), "rate", 24000, "ms", pcm.length / 48);
            }
            case "tts_gemini": {
                String key = q.optString("chiave").isEmpty() ? state.optString("chiaveGemini") : q.optString("chiave");
                JSONObject r = post("https://generativelanguage.googleapis.com/v1beta/interactions", o("model", q.optString("modello"),
                        "input", new JSONArray().put(o("type", "user_input", "content", new JSONArray().put(o("type", "text", "text", q.optString("text"))))),
                        "response_format", o("type", "audio", "mime_type", "audio/l16", "sample_rate", 24000),
                        "generation_config", o("speech_config", new JSONArray().put(o("voice", q.optString("voce"))))), key);
                JSONObject out = r.optJSONArray("outputs") == null ? null : r.optJSONArray("outputs").optJSONObject(0);
                if (out == null || out.optString("data").isEmpty()) return no("Gemini non ha dato la voce");
                Matcher rate = Pattern.compile("rate=(\\d+)").matcher(out.optString("mime_type"));
                int hz = rate.find() ? Integer.parseInt(rate.group(1)) : 24000;
                byte[] pcm = Base64.getMimeDecoder().decode(out.optString("data")), aac = aac(pcm, hz);
                return aac == null ? no("codifica AAC non disponibile sul telefono") : o("ok", true, "aac", b64(aac), "rate", hz, "ms", pcm.length * 500L / hz);
            }
            case "tg_orologio": {
                JSONObject tg = state.optJSONObject("telegram");
                if (!q.has("link")) return o("ok", true, "id", tg.optInt("id"), "hash", tg.optString("hash"));
                if (!q.optString("link").startsWith("tg://login")) return no("link di accesso a Telegram non valido");
                put(tg, "link", q.optString("link"), "accettato", System.currentTimeMillis());
                return o("ok", true, "esito", "Accesso a Telegram accettato dal telefono");
            }
            case "tg_visto": {
                for (JSONObject c : list(state, "chat")) {
                    if (!"Telegram".equals(c.optString("app")) || !matches(bare(q.optString("key")), c.optString("chi"))) continue;
                    for (JSONObject m : list(c, "messaggi")) if (q.optLong("quando") <= 0 || m.optLong("quando") <= q.optLong("quando")) put(m, "letto", true);
                    dropNotifications(c.optString("chi"));
                }
                return o("ok", true);
            }
            case "notif_cancella": {
                removeNotification(q.optString("key"));
                return o("ok", true);
            }
            case "notif_rispondi": {
                JSONObject n = null;
                for (JSONObject x : list(state, "notifiche")) if (x.optString("key").equals(q.optString("key"))) n = x;
                if (n == null) return no("notifica non più presente sul telefono");
                if (!n.optBoolean("rispondi")) return no("questa notifica non permette di rispondere");
                arr(n, "risposte").put(q.optString("testo"));
                JSONObject chat = chatFor(n.optString("titolo") + ("Telegram".equals(n.optString("app")) ? " · Telegram" : ""), "", false);
                if (chat != null) addMessage(chat, o("testo", q.optString("testo"), "mio", true, "letto", true));
                removeNotification(n.optString("key"));
                return o("ok", true, "esito", "Risposta inviata");
            }
            case "chat_letta": {
                String name = bare(q.optString("chi")), app = q.optString("app");
                for (JSONObject c : list(state, "chat")) {
                    if (!matches(name, c.optString("chi")) || !app.isEmpty() && !app.equalsIgnoreCase(c.optString("app"))) continue;
                    for (JSONObject m : list(c, "messaggi")) put(m, "letto", true);
                    dropNotifications(c.optString("chi"));
                }
                return o("ok", true);
            }
            case "cronologia": {
                JSONArray voci = new JSONArray();
                for (JSONObject v : list(state, "cronologia")) if (v.optLong("quando") >= q.optLong("dal")) voci.put(v);
                return o("ok", true, "voci", voci);
            }
            case "segnala": {
                if (q.optString("testo").trim().isEmpty()) return no("segnalazione vuota");
                arr(state, "segnalazioni").put(o("testo", q.optString("da") + q.optString("testo"), "quando", System.currentTimeMillis()));
                return o("ok", true, "esito", "Segnalazione inviata allo sviluppatore, grazie");
            }
            case "diag_orologio": {
                JSONArray diag = arr(state, "diag"), righe = q.optJSONArray("righe");
                for (int i = 0; righe != null && i < righe.length(); i++) diag.put(righe.optString(i));
                while (diag.length() > 1000) diag.remove(0);
                return o("ok", true);
            }
            default: return no("richiesta sconosciuta: " + op);
        }
    }

    // ===== pushes that change the state (called by PhoneStandIn) =====

    JSONObject received(String app, String chi, String testo) {
        synchronized (state) {
            String a = app == null || app.isEmpty() ? "WhatsApp" : app;
            boolean tg = "Telegram".equals(a);
            JSONObject chat = chatFor(chi + (tg ? " · Telegram" : ""), "", false);
            if (chat == null) {
                JSONObject c = contact(chi);
                chat = o("chi", chi, "app", a, "numero", c == null ? "" : c.optString("numero"), "gruppo", false, "messaggi", new JSONArray());
                arr(state, "chat").put(chat);
            }
            JSONObject m = addMessage(chat, o("testo", testo));
            arr(state, "cronologia").put(o("quando", m.optLong("quando"), "tipo", "msg", "app", a, "chi", chi, "testo", testo, "key", m.optString("id"), "rispondi", true));
            return o("push", "msg", "app", a, "chi", chi, "testo", testo, "key", m.optString("id"), "quando", m.optLong("quando"));
        }
    }

    JSONObject notification(String app, String titolo, String testo, boolean rispondi) {
        synchronized (state) {
            String key = "n" + ++counter, pkg = "WhatsApp".equals(app) ? "com.whatsapp" : "Telegram".equals(app) ? "org.telegram.messenger"
                    : "com." + app.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "") + ".android";
            long now = System.currentTimeMillis();
            arr(state, "notifiche").put(o("key", key, "app", app, "titolo", titolo, "testo", testo, "pkg", pkg, "cat", rispondi ? "msg" : "", "rispondi", rispondi));
            arr(state, "cronologia").put(o("quando", now, "tipo", "notif", "app", app, "chi", titolo, "testo", testo, "key", key, "rispondi", rispondi,
                    "pkg", pkg, "cat", rispondi ? "msg" : ""));
            return o("push", "notif", "key", key, "app", app, "titolo", titolo, "testo", testo, "rispondi", rispondi, "muto", state.optJSONObject("dnd").optBoolean("attivo"), "pkg", pkg, "cat", rispondi ? "msg" : "");
        }
    }

    JSONObject removed(String key) {
        synchronized (state) { removeNotification(key); }
        return o("push", "notif_via", "key", key);
    }

    void removeNotification(String key) {
        JSONArray a = arr(state, "notifiche");
        for (int i = a.length() - 1; i >= 0; i--) if (key.equals(a.optJSONObject(i).optString("key"))) a.remove(i);
    }

    void dropNotifications(String chi) {
        for (JSONObject n : list(state, "notifiche")) if (matches(bare(chi), n.optString("titolo"))) removeNotification(n.optString("key"));
    }

    // ===== home =====

    List<JSONObject> devices() { return list(state.optJSONObject("casa"), "dispositivi"); }

    JSONObject device(int numero, String name) {
        List<JSONObject> ds = devices();
        if (numero > 0 && numero <= ds.size() && (name.isEmpty() || matches(name, ds.get(numero - 1).optString("nome")))) return ds.get(numero - 1);
        for (JSONObject d : ds) if (d.optString("nome").equalsIgnoreCase(name.trim())) return d;
        for (JSONObject d : ds) if (!name.isEmpty() && matches(name, d.optString("nome"))) return d;
        return null;
    }

    static String command(JSONObject d, String c, Object v) {
        Double val = null;
        if (v instanceof Number) val = ((Number) v).doubleValue();
        else if (v != null && String.valueOf(v).trim().matches("-?\\d+([.,]\\d+)?")) val = Double.valueOf(String.valueOf(v).trim().replace(',', '.'));
        boolean ok = true;
        switch (c) {
            case "accendi": case "spegni": case "inverti":
                if (ok = d.has("acceso")) put(d, "acceso", "inverti".equals(c) ? !d.optBoolean("acceso") : "accendi".equals(c));
                break;
            case "livello":
                if (ok = d.has("livello") && val != null) put(d, "livello", (int) Math.max(0, Math.min(100, val)), "acceso", val > 0);
                break;
            case "temperatura":
                if (ok = d.has("temperatura") && val != null) put(d, "temperatura", val);
                break;
            case "apri": case "chiudi": case "posizione":
                if (d.has("posizione") && (val != null || !"posizione".equals(c))) {
                    put(d, "posizione", "apri".equals(c) ? 100 : "chiudi".equals(c) ? 0 : (int) Math.max(0, Math.min(100, val)));
                } else if (ok = d.has("acceso") && "apri".equals(c)) {
                    put(d, "acceso", true); // a gate on a relay opens with "apri"
                }
                break;
            case "blocca": case "sblocca":
                if (ok = d.has("bloccata")) put(d, "bloccata", "blocca".equals(c));
                break;
            default: ok = false;
        }
        return d.optString("nome") + ": " + (ok ? describe(d) : "errore (comando " + c + " non supportato)");
    }

    static String describe(JSONObject d) {
        switch (d.optString("tipo")) {
            case "termostato": return String.format(IT, "%.1f °C", d.optDouble("temperatura"));
            case "tapparella": return d.optInt("posizione") == 0 ? "chiusa" : "aperta al " + d.optInt("posizione") + "%";
            case "serratura": return d.optBoolean("bloccata") ? "bloccata" : "sbloccata";
            case "luce": return d.optBoolean("acceso") ? "accesa (" + d.optInt("livello", 100) + "%)" : "spenta";
            default: return d.optBoolean("acceso") ? "acceso" : "spento";
        }
    }

    /** The phone's assistant: a phrase that names home devices commands them; any other is noted. */
    String assistant(String frase) {
        // The assistant here is a regex over the phrase: the first verb found and a "number +
        // gradi/°/%/per cento" value are applied to each seeded device whose name words all appear
        // in the phrase. With "tutt", devices whose type minus its last letter appears are also
        // included. A phrase that commands no device is only stored in "note" and answered "Fatto:
        // …".
        String f = frase.toLowerCase(IT);
        String verb = f.matches(".*\\b(spegni|spegnere|disattiva)\\b.*") ? "spegni" : f.matches(".*\\b(accendi|accendere|attiva)\\b.*") ? "accendi"
                : f.matches(".*\\b(apri|alza)\\b.*") ? "apri" : f.matches(".*\\b(chiudi|abbassa)\\b.*") ? "chiudi"
                : f.matches(".*\\bsblocca\\b.*") ? "sblocca" : f.matches(".*\\bblocca\\b.*") ? "blocca" : "";
        Matcher n = Pattern.compile("(\\d+(?:[.,]\\d+)?)\\s*(gradi|°|%|per cento)").matcher(f);
        String value = n.find() ? n.group(1) : null;
        List<String> done = new ArrayList<>();
        for (JSONObject d : devices()) {
            String tipo = d.optString("tipo");
            boolean named = matches(d.optString("nome"), f) || f.contains("tutt") && f.contains(tipo.substring(0, tipo.length() - 1));
            if (!named) continue;
            String c = value != null ? (d.has("temperatura") ? "temperatura" : d.has("posizione") ? "posizione" : "livello") : verb;
            if (!c.isEmpty()) done.add(command(d, c, value));
        }
        if (!done.isEmpty()) return "Ok. " + String.join("; ", done);
        arr(state, "note").put(o("testo", frase, "quando", System.currentTimeMillis()));
        return "Fatto: " + frase;
    }

    // ===== chats and contacts =====

    static boolean telegram(String chi) {
        return chi.toLowerCase(Locale.ROOT).matches(".*(·|\\b(su|on|en|in|por|per|via|da))\\s*telegram\\s*$");
    }

    static String bare(String chi) {
        return chi.replaceFirst("(?i)\\s*(·|\\b(su|on|en|in|por|per|via|da))\\s*telegram\\s*$", "").trim();
    }

    /** Every word of the query is in the name (case aside). */
    static boolean matches(String query, String name) {
        String n = name.toLowerCase(IT);
        String[] words = query.toLowerCase(IT).trim().split("\\s+");
        if (words[0].isEmpty()) return false;
        for (String w : words) if (!n.contains(w)) return false;
        return true;
    }

    JSONObject contact(String name) {
        List<JSONObject> found = contacts(bare(name), true);
        return found.isEmpty() ? null : found.get(0);
    }

    List<JSONObject> contacts(String query, boolean all) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : list(state, "contatti")) {
            if ((all || !c.optString("numero").isEmpty()) && matches(query, c.optString("nome"))) {
                if (c.optString("nome").equalsIgnoreCase(query)) out.add(0, c); else out.add(c);
            }
        }
        return out;
    }

    static JSONArray choices(List<JSONObject> found) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < found.size() && i < 8; i++) out.put(o("nome", found.get(i).optString("nome"), "numero", found.get(i).optString("numero"), "tipo", found.get(i).optString("tipo")));
        return out;
    }

    /** The chat for a name (" · Telegram" picks Telegram), made from the address book when asked to. */
    JSONObject chatFor(String chi, String numero, boolean create) {
        boolean tg = telegram(chi);
        String name = bare(chi);
        JSONObject best = null;
        for (JSONObject c : list(state, "chat")) {
            if (tg != "Telegram".equals(c.optString("app"))) continue;
            if (c.optString("chi").equalsIgnoreCase(name)) return c;
            if (best == null && (matches(name, c.optString("chi")) || !numero.isEmpty() && numero.equals(c.optString("numero")))) best = c;
        }
        if (best != null || !create) return best;
        JSONObject contact = contact(chi);
        if (contact == null && numero.isEmpty()) return null;
        JSONObject c = o("chi", contact != null ? bare(contact.optString("nome")) : name, "app", tg ? "Telegram" : "WhatsApp",
                "numero", contact != null ? contact.optString("numero") : numero, "gruppo", contact != null && contact.optBoolean("gruppo"), "messaggi", new JSONArray());
        arr(state, "chat").put(c);
        return c;
    }

    static String shown(JSONObject chat) {
        return chat.optString("chi") + ("Telegram".equals(chat.optString("app")) ? " · Telegram" : "");
    }

    JSONObject addMessage(JSONObject chat, JSONObject m) {
        arr(chat, "messaggi").put(put(m, "id", "m" + ++counter, "quando", System.currentTimeMillis()));
        return m;
    }

    static long lastTime(JSONObject chat) {
        List<JSONObject> ms = list(chat, "messaggi");
        return ms.isEmpty() ? 0 : ms.get(ms.size() - 1).optLong("quando");
    }

    JSONObject media(String id) { return state.optJSONObject("media").optJSONObject(id); }

    /** A favourite with, per app it is on, its chat's last message ("ultimoWa" / "ultimoTg") and unread count ("nuoviWa" / "nuoviTg"). */
    JSONObject withChats(JSONObject f) {
        for (String app : new String[] {"Wa", "Tg"}) {
            boolean tg = "Tg".equals(app);
            JSONObject c = "no".equals(f.optString(app.toLowerCase(Locale.ROOT))) ? null
                    : chatFor(f.optString("nome") + (tg ? " · Telegram" : ""), tg ? "" : f.optString("numero"), false);
            if (c == null || list(c, "messaggi").isEmpty()) continue;
            JSONObject last = render(c, 1);
            int nuovi = 0;
            for (JSONObject m : list(c, "messaggi")) if (!m.optBoolean("mio") && !m.optBoolean("letto")) nuovi++;
            put(f, "ultimo" + app, o("testo", last.optJSONArray("messaggi").optString(0), "mio", last.optJSONArray("mio").optBoolean(0),
                    "quando", lastTime(c), "app", c.optString("app")), "nuovi" + app, nuovi);
        }
        return f;
    }

    /** A chat as the watch reads it: the last n messages as texts, with parallel arrays per message. */
    JSONObject render(JSONObject c, int n) {
        List<JSONObject> all = list(c, "messaggi");
        List<JSONObject> ms = all.subList(Math.max(0, all.size() - n), all.size());
        JSONArray testi = new JSONArray(), mio = new JSONArray(), orari = new JSONArray(), nuoviMsg = new JSONArray(), vid = new JSONArray(),
                fid = new JSONArray(), cit = new JSONArray(), gif = new JSONArray(), video = new JSONArray(), doc = new JSONArray(), dtipo = new JSONArray(), vocali = new JSONArray();
        boolean nuovi = false;
        for (JSONObject m : ms) {
            boolean mine = m.optBoolean("mio"), fresh = !mine && !m.optBoolean("letto");
            nuovi |= fresh;
            String tipo = m.optString("tipo"), id = m.optString("media");
            JSONObject md = media(id) == null ? new JSONObject() : media(id);
            String text;
            switch (tipo) {
                case "vocale": {
                    int s = md.optInt("secondi");
                    text = "messaggio vocale di " + s / 60 + ":" + (s % 60 < 10 ? "0" : "") + s % 60;
                    vocali.put(voice(c, m));
                    break;
                }
                case "foto": text = "📷 " + (m.optString("testo").isEmpty() ? "Foto" : m.optString("testo")); break;
                case "gif": text = "GIF"; break;
                case "video": text = "🎬 Video (" + md.optInt("secondi") + " s)"; break;
                case "documento": text = "📄 " + md.optString("nome") + (m.optString("testo").isEmpty() ? "" : " · " + m.optString("testo")); break;
                default: text = m.optString("testo");
            }
            testi.put((c.optBoolean("gruppo") && !mine ? m.optString("da") + ": " : "") + text);
            mio.put(mine);
            orari.put(m.optLong("quando"));
            nuoviMsg.put(fresh);
            vid.put("vocale".equals(tipo) ? (mine ? "mio|" : "") + id : "");
            fid.put("foto".equals(tipo) ? id : "");
            gif.put("gif".equals(tipo) ? id : "");
            video.put("video".equals(tipo) ? id : "");
            doc.put("documento".equals(tipo) ? id : "");
            dtipo.put("documento".equals(tipo) ? md.optString("formato") : "");
            cit.put(m.optString("id"));
        }
        return o("chi", shown(c), "app", c.optString("app"), "gruppo", c.optBoolean("gruppo"), "numero", c.optString("numero"), "nuovi", nuovi,
                "messaggi", testi, "mio", mio, "orari", orari, "nuoviMsg", nuoviMsg, "vid", vid, "fid", fid, "cit", cit,
                "gif", gif, "video", video, "doc", doc, "dtipo", dtipo, "vocali", vocali, "minuti", (System.currentTimeMillis() - lastTime(c)) / 60000L);
    }

    JSONObject voice(JSONObject c, JSONObject m) {
        JSONObject md = media(m.optString("media")) == null ? new JSONObject() : media(m.optString("media"));
        boolean mine = m.optBoolean("mio");
        return o("id", (mine ? "mio|" : "") + m.optString("media"), "nome", shown(c), "numero", c.optString("numero"), "secondi", md.optInt("secondi"),
                "quando", m.optLong("quando"), "nuovo", !mine && !md.optBoolean("ascoltato"), "mio", mine, "src", "gw");
    }

    // ===== alarms =====

    JSONObject alarm(JSONObject q) {
        String a = q.optString("azione"), ora = q.optString("ora").trim();
        if (ora.matches("\\d:\\d{2}")) ora = "0" + ora;
        List<JSONObject> all = list(state, "sveglie");
        switch (a) {
            case "stato": return o("ok", true, "ts", nextAlarm(), "suona", state.optBoolean("suona"));
            case "prossima": {
                long n = nextAlarm();
                return o("ok", true, "ts", n, "esito", n == 0 ? "Nessuna sveglia attiva sul telefono" : "La prossima sveglia suona " + when(n));
            }
            case "imposta": {
                if (!ora.matches("\\d{2}:\\d{2}")) return no("manca l'ora della sveglia");
                JSONObject s = null;
                for (JSONObject x : all) if (x.optString("ora").equals(ora) && x.optString("giorni").isEmpty()) s = x;
                if (s == null) arr(state, "sveglie").put(s = o("ora", ora, "giorni", ""));
                put(s, "attiva", true, "nome", q.optString("testo"));
                return o("ok", true, "fatto", true, "esito", "Sveglia impostata sul telefono per le " + ora);
            }
            case "ferma": case "posticipa": case "disattiva": {
                if (state.optBoolean("suona") && ("disattiva".equals(a) ? q.optBoolean("forza") || ora.isEmpty() : true)) {
                    put(state, "suona", false);
                    // The alarms ringing: a one-time one is off, a repeating one waits for its next day.
                    for (JSONObject x : all) {
                        if (ringing(x)) put(x, "attiva", !x.optString("giorni").isEmpty(), "scatta", null);
                    }
                    if (!"posticipa".equals(a)) return o("ok", true, "fatto", true, "esito", "Sveglia fermata");
                    String later = at(System.currentTimeMillis() + 600000L).toLocalTime().truncatedTo(ChronoUnit.MINUTES).toString();
                    arr(state, "sveglie").put(o("ora", later, "attiva", true, "giorni", "", "nome", "Posticipata"));
                    return o("ok", true, "fatto", true, "esito", "Sveglia posticipata alle " + later);
                }
                if (!"disattiva".equals(a)) return o("ok", true, "fallita", true, "esito", "Nessuna sveglia sta suonando");
                List<JSONObject> off = new ArrayList<>();
                long next = nextAlarm();
                for (JSONObject x : all) {
                    boolean pick = q.optBoolean("tutte") || (ora.isEmpty() ? nextTime(x) == next : x.optString("ora").equals(ora));
                    if (x.optBoolean("attiva") && pick) off.add(x);
                }
                if (off.isEmpty()) return o("ok", true, "fallita", true, "esito", "Nessuna sveglia attiva" + (ora.isEmpty() ? "" : " alle " + ora));
                for (JSONObject x : off) put(x, "attiva", false);
                return o("ok", true, "fatto", true, "esito", off.size() == 1 ? "Sveglia delle " + off.get(0).optString("ora") + " disattivata" : "Disattivate " + off.size() + " sveglie");
            }
            case "attiva": case "spegni": {
                for (JSONObject x : all) {
                    if (!x.optString("ora").equals(ora) || q.has("giorni") && !x.optString("giorni").equals(q.optString("giorni"))
                            || q.has("testo") && !x.optString("nome").equals(q.optString("testo"))) continue;
                    put(x, "attiva", "attiva".equals(a));
                    return o("ok", true, "fatto", true, "esito", "Sveglia delle " + ora + ("attiva".equals(a) ? " attivata" : " disattivata"));
                }
                return no("sveglia delle " + ora + " non trovata");
            }
            default: return no("azione della sveglia sconosciuta: " + a);
        }
    }

    /** As the phone's alarm clock: an active alarm rings from its minute ("scatta") until stopped or snoozed. */
    void ring() {
        for (JSONObject x : list(state, "sveglie")) {
            if (!x.optBoolean("attiva")) put(x, "scatta", null);
            else if (!x.has("scatta")) put(x, "scatta", nextTime(x));
            if (ringing(x)) put(state, "suona", true);
        }
    }

    /** An active alarm whose minute has come. */
    static boolean ringing(JSONObject x) {
        return x.optBoolean("attiva") && x.optLong("scatta") > 0 && x.optLong("scatta") <= System.currentTimeMillis();
    }

    long nextAlarm() {
        long best = 0;
        for (JSONObject a : list(state, "sveglie")) {
            long t = a.optBoolean("attiva") ? nextTime(a) : 0;
            if (t > 0 && (best == 0 || t < best)) best = t;
        }
        return best;
    }

    static long nextTime(JSONObject a) {
        if (!a.optString("ora").matches("\\d{2}:\\d{2}")) return 0;
        LocalDateTime now = at(System.currentTimeMillis());
        LocalTime t = LocalTime.parse(a.optString("ora"));
        Set<Integer> days = new HashSet<>();
        for (String part : a.optString("giorni").split(",")) {
            if (!part.matches("[1-7](-[1-7])?")) continue;
            for (int d = part.charAt(0) - '0'; d <= part.charAt(part.length() - 1) - '0'; d++) days.add(d);
        }
        for (int i = 0; i < 8; i++) {
            LocalDateTime c = now.toLocalDate().plusDays(i).atTime(t);
            if (c.isAfter(now) && (days.isEmpty() || days.contains(c.getDayOfWeek().getValue()))) return c.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        }
        return 0;
    }

    static String when(long ms) {
        LocalDateTime t = at(ms);
        return dayText(t.toLocalDate()) + " alle " + t.toLocalTime().truncatedTo(ChronoUnit.MINUTES);
    }

    // ===== calendar =====

    JSONObject calendar(JSONObject q) {
        String a = q.optString("azione");
        List<JSONObject> events = list(state, "eventi");
        if (a.isEmpty()) {
            if (q.optString("titolo").trim().isEmpty()) return no("manca il titolo dell'evento");
            if (!q.optString("data").matches("\\d{4}-\\d{2}-\\d{2}")) return no("manca la data dell'evento");
            String ora = q.optString("ora");
            int avviso = q.optInt("avviso", 30);
            arr(state, "eventi").put(o("titolo", q.optString("titolo").trim(), "data", q.optString("data"), "ora", ora, "durata", q.optInt("durata", 60),
                    "avviso", avviso, "luogo", q.optString("luogo")));
            return o("ok", true, "esito", "Evento «" + q.optString("titolo").trim() + "» aggiunto al calendario " + dayText(LocalDate.parse(q.optString("data")))
                    + (ora.isEmpty() ? ", tutto il giorno" : " alle " + ora) + (avviso > 0 ? ", con avviso " + minutes(avviso) + " prima" : ""));
        }
        events.sort(Comparator.comparing(e -> e.optString("data") + e.optString("ora")));
        if ("elenco".equals(a)) {
            LocalDate from = q.optString("data").matches("\\d{4}-\\d{2}-\\d{2}") ? LocalDate.parse(q.optString("data")) : today();
            int n = Math.max(1, q.optInt("giorni", 1));
            JSONArray out = new JSONArray();
            for (JSONObject e : events) {
                LocalDate s = LocalDate.parse(e.optString("data")), end = lastDay(e);
                if (end.isBefore(from) || !s.isBefore(from.plusDays(n))) continue;
                boolean intero = e.optString("ora").isEmpty();
                String quando = n == 1 && !intero ? e.optString("ora") : dayText(s) + (intero ? "" : " " + e.optString("ora"));
                out.put(o("quando", quando, "intero", intero, "titolo", e.optString("titolo"), "luogo", e.optString("luogo"),
                        "data", e.optString("data"), "ora", e.optString("ora"), "durata", e.optInt("durata")));
            }
            return o("ok", true, "eventi", out);
        }
        if ("mese".equals(a)) {
            YearMonth ym;
            try { ym = YearMonth.parse(q.optString("mese")); } catch (Exception e) { return no("mese non valido: " + q.optString("mese")); }
            JSONObject giorni = new JSONObject(), singoli = new JSONObject();
            JSONArray barre = new JSONArray();
            List<LocalDate> rowEnds = new ArrayList<>();
            for (JSONObject e : events) {
                LocalDate s = LocalDate.parse(e.optString("data")), end = lastDay(e);
                if (end.isBefore(ym.atDay(1)) || s.isAfter(ym.atEndOfMonth())) continue;
                for (LocalDate d = s; !d.isAfter(end); d = d.plusDays(1)) {
                    if (YearMonth.from(d).equals(ym)) put(giorni, d.toString(), giorni.optInt(d.toString()) + 1);
                }
                if (end.equals(s)) {
                    put(singoli, s.toString(), singoli.optInt(s.toString()) + 1);
                } else {
                    int row = 0;
                    while (row < rowEnds.size() && !rowEnds.get(row).isBefore(s)) row++;
                    if (row == rowEnds.size()) rowEnds.add(end); else rowEnds.set(row, end);
                    barre.put(o("titolo", e.optString("titolo"), "inizio", s.toString(), "fine", end.toString(), "riga", row));
                }
            }
            return o("ok", true, "giorni", giorni, "singoli", singoli, "barre", barre, "righe", rowEnds.size(), "oggi", today().toString());
        }
        return no("azione del calendario sconosciuta: " + a);
    }

    static LocalDate lastDay(JSONObject e) {
        LocalDate s = LocalDate.parse(e.optString("data"));
        int min = Math.max(1, e.optInt("durata", 60));
        if (e.optString("ora").isEmpty()) return s.plusDays((min - 1) / 1440);
        return s.atTime(LocalTime.parse(e.optString("ora"))).plusMinutes(min - 1).toLocalDate();
    }

    static String minutes(int m) {
        return m % 1440 == 0 ? m / 1440 + " giorni" : m % 60 == 0 ? m / 60 + " ore" : m + " minuti";
    }

    static String dayText(LocalDate d) {
        long diff = ChronoUnit.DAYS.between(today(), d);
        return diff == 0 ? "oggi" : diff == 1 ? "domani" : diff == -1 ? "ieri"
                : d.getDayOfWeek().getDisplayName(TextStyle.FULL, IT) + " " + d.getDayOfMonth() + " " + d.getMonth().getDisplayName(TextStyle.FULL, IT);
    }

    static LocalDateTime at(long ms) { return LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault()); }
    static LocalDate today() { return at(System.currentTimeMillis()).toLocalDate(); }

    // ===== map, place =====

    static double meters(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
        return (Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(p2), Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl))) + 360) % 360;
    }

    /** The phone (blue) in the middle and, when known, the watch (red), on a street grid. */
    static BufferedImage map(int w, int h, JSONObject phone, JSONObject q) {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = pen(im, new Color(0xE8E4D8));
        g.setColor(Color.WHITE);
        g.setStroke(new BasicStroke(Math.max(2, w / 60f)));
        for (int i = 1; i < 6; i++) { g.drawLine(i * w / 6, 0, i * w / 6, h); g.drawLine(0, i * h / 6, w, i * h / 6); }
        int r = Math.max(4, w / 25);
        if (q.has("olat")) {
            double d = meters(q.optDouble("olat"), q.optDouble("olon"), phone.optDouble("lat"), phone.optDouble("lon"));
            double b = Math.toRadians(bearing(q.optDouble("olat"), q.optDouble("olon"), phone.optDouble("lat"), phone.optDouble("lon")));
            double k = d < 1 ? 0 : Math.min(w, h) * 0.4 / Math.max(d, 1);
            g.setColor(Color.RED);
            g.fillOval((int) (w / 2 - Math.sin(b) * d * k) - r / 2, (int) (h / 2 + Math.cos(b) * d * k) - r / 2, r, r);
        }
        g.setColor(new Color(0x1A73E8));
        g.fillOval(w / 2 - r, h / 2 - r, 2 * r, 2 * r);
        g.dispose();
        return im;
    }

    // ===== drawing =====

    static int size(int v) { return Math.max(16, Math.min(2000, v)); }

    static Graphics2D pen(BufferedImage im, Color background) {
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(background);
        g.fillRect(0, 0, im.getWidth(), im.getHeight());
        return g;
    }

    /** A picture of its subject: sky and sea in colours of its own, a sun, the title. */
    static BufferedImage picture(int w, int h, String title, int seed) {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = pen(im, Color.BLACK);
        float hue = (seed & 0xffff) / 65536f;
        g.setPaint(new GradientPaint(0, 0, Color.getHSBColor(hue, 0.5f, 0.95f), 0, h * 0.6f, Color.getHSBColor(hue + 0.08f, 0.8f, 0.9f)));
        g.fillRect(0, 0, w, (int) (h * 0.6));
        g.setPaint(new GradientPaint(0, h * 0.6f, Color.getHSBColor(hue + 0.5f, 0.7f, 0.6f), 0, h, Color.getHSBColor(hue + 0.55f, 0.8f, 0.3f)));
        g.fillRect(0, (int) (h * 0.6), w, h - (int) (h * 0.6));
        g.setColor(new Color(255, 230, 120));
        int s = Math.min(w, h) / 4;
        g.fillOval(w / 2 - s / 2, (int) (h * 0.6) - s / 2, s, s);
        g.setColor(Color.WHITE);
        write(g, title, w / 16, h - h / 6, w - w / 8, Math.max(10, Math.min(w, h) / 14f));
        g.dispose();
        return im;
    }

    /** Text wrapped to the width, from (x, y) down. */
    static void write(Graphics2D g, String text, int x, int y, int width, float size) {
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.round(size)));
        int line = g.getFontMetrics().getHeight();
        for (String para : text.split("\n")) {
            StringBuilder row = new StringBuilder();
            for (String word : para.split(" ")) {
                if (row.length() > 0 && g.getFontMetrics().stringWidth(row + " " + word) > width) {
                    g.drawString(row.toString(), x, y);
                    y += line;
                    row.setLength(0);
                }
                row.append(row.length() > 0 ? " " : "").append(word);
            }
            g.drawString(row.toString(), x, y);
            y += line;
        }
    }

    static byte[] image(BufferedImage im, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(im, format, out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** LaTeX as plain text with its symbols. */
    static String texText(String tex) {
        String t = tex.trim().replaceAll("^\\$+|\\$+$", "");
        String old;
        do {
            old = t;
            t = t.replaceAll("\\\\frac\\s*\\{([^{}]*)\\}\\s*\\{([^{}]*)\\}", "($1)/($2)").replaceAll("\\\\sqrt\\s*\\{([^{}]*)\\}", "√($1)");
        } while (!t.equals(old));
        String[][] symbols = {{"\\cdot", "·"}, {"\\times", "×"}, {"\\pi", "π"}, {"\\alpha", "α"}, {"\\beta", "β"}, {"\\gamma", "γ"}, {"\\theta", "θ"},
                {"\\lambda", "λ"}, {"\\sigma", "σ"}, {"\\Delta", "Δ"}, {"\\infty", "∞"}, {"\\leq", "≤"}, {"\\geq", "≥"}, {"\\le", "≤"}, {"\\ge", "≥"},
                {"\\neq", "≠"}, {"\\pm", "±"}, {"\\sum", "Σ"}, {"\\int", "∫"}, {"\\left", ""}, {"\\right", ""}, {"^{2}", "²"}, {"^2", "²"}, {"^{3}", "³"}, {"^3", "³"}};
        for (String[] s : symbols) t = t.replace(s[0], s[1]);
        return t.replaceAll("\\\\([a-zA-Z]+)", "$1").replace("{", "").replace("}", "").trim();
    }

    /** "grafico": each function of x sampled across [x_min, x_max] and drawn with its axes. */
    JSONObject plot(JSONObject q) {
        JSONArray fs = q.optJSONArray("funzioni");
        if (fs == null || fs.length() == 0) return no("nessuna funzione da disegnare");
        double x0 = q.optDouble("x_min", -10), x1 = q.optDouble("x_max", 10);
        if (!(x1 > x0)) { x0 = -10; x1 = 10; }
        int w = size(q.optInt("w", 640)), h = size(q.optInt("h", 480));
        double[][] ys = new double[fs.length()][w];
        List<Double> finite = new ArrayList<>();
        for (int f = 0; f < fs.length(); f++) {
            Expr e = new Expr(fs.optString(f));
            for (int i = 0; i < w; i++) {
                try { ys[f][i] = e.at(x0 + (x1 - x0) * i / (w - 1)); } catch (IllegalArgumentException bad) { return no("funzione non valida: " + fs.optString(f)); }
                if (Double.isFinite(ys[f][i])) finite.add(ys[f][i]);
            }
        }
        if (finite.isEmpty()) return no("nessun valore da disegnare");
        finite.sort(null);
        double y0 = finite.get(finite.size() / 50), y1 = finite.get(finite.size() - 1 - finite.size() / 50);
        if (y1 - y0 < 1e-9) { y0 -= 1; y1 += 1; }
        double pad = (y1 - y0) * 0.1;
        y0 -= pad;
        y1 += pad;
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = pen(im, Color.WHITE);
        g.setColor(Color.GRAY);
        int ax = (int) ((0 - x0) / (x1 - x0) * (w - 1)), ay = (int) ((y1 - 0) / (y1 - y0) * (h - 1));
        if (ax >= 0 && ax < w) g.drawLine(ax, 0, ax, h);
        if (ay >= 0 && ay < h) g.drawLine(0, ay, w, ay);
        Color[] colors = {new Color(0x1A73E8), new Color(0xD93025), new Color(0x188038)};
        g.setStroke(new BasicStroke(Math.max(2, w / 200f)));
        for (int f = 0; f < fs.length(); f++) {
            g.setColor(colors[f % colors.length]);
            for (int i = 1; i < w; i++) {
                double a = ys[f][i - 1], b = ys[f][i];
                if (!Double.isFinite(a) || !Double.isFinite(b) || Math.abs(b - a) > (y1 - y0)) continue;
                g.drawLine(i - 1, (int) ((y1 - a) / (y1 - y0) * (h - 1)), i, (int) ((y1 - b) / (y1 - y0) * (h - 1)));
            }
            write(g, "y = " + fs.optString(f), 10, 10 + (f + 1) * Math.max(14, h / 20), w, Math.max(10, h / 24f));
        }
        g.dispose();
        return o("ok", true, "foto", b64(image(im, "png")), "come", "grafico disegnato dal telefono");
    }

    /** A function of x: + - * / ^, brackets, implicit products (2x), sin cos tan sqrt exp ln log abs, pi and e. */
    static final class Expr {
        final String s;
        int p;
        double x;
        Expr(String s) { this.s = s.toLowerCase(Locale.ROOT).replaceAll("\\s+", "").replace("**", "^").replaceFirst("^y=", ""); }
        double at(double x) {
            this.x = x;
            p = 0;
            double v = sum();
            if (p < s.length()) throw new IllegalArgumentException(s);
            return v;
        }
        boolean eat(char c) { if (p < s.length() && s.charAt(p) == c) { p++; return true; } return false; }
        double sum() {
            double v = term();
            while (true) { if (eat('+')) v += term(); else if (eat('-')) v -= term(); else return v; }
        }
        double term() {
            double v = unary();
            while (p < s.length()) {
                char c = s.charAt(p);
                if (eat('*')) v *= unary();
                else if (eat('/')) v /= unary();
                else if (c == '(' || Character.isLetter(c)) v *= unary();
                else break;
            }
            return v;
        }
        double unary() { return eat('-') ? -unary() : eat('+') ? unary() : power(); }
        double power() { double b = atom(); return eat('^') ? Math.pow(b, unary()) : b; }
        double atom() {
            if (eat('(')) { double v = sum(); if (!eat(')')) throw new IllegalArgumentException(s); return v; }
            int start = p;
            if (p < s.length() && (Character.isDigit(s.charAt(p)) || s.charAt(p) == '.')) {
                while (p < s.length() && (Character.isDigit(s.charAt(p)) || s.charAt(p) == '.')) p++;
                return Double.parseDouble(s.substring(start, p));
            }
            while (p < s.length() && Character.isLetter(s.charAt(p))) p++;
            String name = s.substring(start, p);
            switch (name) {
                case "x": return x;
                case "pi": return Math.PI;
                case "e": return Math.E;
                case "": throw new IllegalArgumentException(s);
                default:
            }
            double a = power();
            switch (name) {
                case "sin": return Math.sin(a);
                case "cos": return Math.cos(a);
                case "tan": return Math.tan(a);
                case "sqrt": return Math.sqrt(a);
                case "exp": return Math.exp(a);
                case "ln": return Math.log(a);
                case "log": return Math.log10(a);
                case "abs": return Math.abs(a);
                default: throw new IllegalArgumentException(name);
            }
        }
    }

    // ===== sound and video =====

    /** A voice note: a murmur at speaking pace, 16 kHz mono. */
    static byte[] voiceNote(int seconds) {
        int n = 16000 * Math.max(1, Math.min(120, seconds));
        ByteBuffer b = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < n; i++) {
            double t = i / 16000.0, f = 150 + 30 * Math.sin(2 * Math.PI * 0.5 * t);
            b.putShort((short) (5000 * (0.5 + 0.5 * Math.sin(2 * Math.PI * 3 * t)) * Math.sin(2 * Math.PI * f * t)));
        }
        return b.array();
    }

    /** Length of an ADTS AAC stream (1024 samples a frame); other bytes count at 4 KB a second. */
    public static int seconds(byte[] aac) {
        int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
        if (aac.length < 7 || (aac[0] & 0xFF) != 0xFF || (aac[1] & 0xF0) != 0xF0) return aac.length / 4000;
        int frames = 0;
        for (int at = 0; at + 6 < aac.length && (aac[at] & 0xFF) == 0xFF; frames++) {
            int len = ((aac[at + 3] & 3) << 11) | ((aac[at + 4] & 0xFF) << 3) | ((aac[at + 5] & 0xFF) >> 5);
            if (len <= 0) break;
            at += len;
        }
        return (int) Math.round(frames * 1024.0 / rates[Math.min(12, (aac[2] >> 2) & 0xF)]);
    }

    /** AAC-LC with ADTS headers from 16-bit mono PCM, through the platform's MediaCodec encoder; null when there is none. */
    static byte[] aac(byte[] pcm, int rate) {
        android.media.MediaCodec c = null;
        try {
            android.media.MediaFormat f = android.media.MediaFormat.createAudioFormat("audio/mp4a-latm", rate, 1);
            f.setInteger(android.media.MediaFormat.KEY_AAC_PROFILE, 2);
            f.setInteger(android.media.MediaFormat.KEY_BIT_RATE, 64000);
            f.setInteger(android.media.MediaFormat.KEY_MAX_INPUT_SIZE, 4096);
            c = android.media.MediaCodec.createEncoderByType("audio/mp4a-latm");
            c.configure(f, null, null, android.media.MediaCodec.CONFIGURE_FLAG_ENCODE);
            c.start();
            int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
            int fi = 3;
            for (int i = 0; i < rates.length; i++) if (rates[i] == rate) fi = i;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            android.media.MediaCodec.BufferInfo info = new android.media.MediaCodec.BufferInfo();
            int off = 0;
            boolean fed = false;
            for (int guard = pcm.length / 512 + 200; guard > 0; guard--) {
                if (!fed) {
                    int i = c.dequeueInputBuffer(10000);
                    if (i >= 0) {
                        ByteBuffer in = c.getInputBuffer(i);
                        int n = Math.min(Math.min(in.remaining(), 2048), pcm.length - off);
                        in.put(pcm, off, n);
                        off += n;
                        fed = off >= pcm.length;
                        c.queueInputBuffer(i, 0, n, off * 500000L / rate, fed ? android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    }
                }
                int o = c.dequeueOutputBuffer(info, 10000);
                if (o < 0) continue;
                if ((info.flags & android.media.MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    ByteBuffer b = c.getOutputBuffer(o);
                    byte[] d = new byte[info.size];
                    b.position(info.offset);
                    b.get(d);
                    int len = d.length + 7;
                    out.write(new byte[] {(byte) 0xFF, (byte) 0xF1, (byte) (0x40 | fi << 2), (byte) (0x40 | len >> 11), (byte) (len >> 3), (byte) ((len & 7) << 5 | 0x1F), (byte) 0xFC});
                    out.write(d);
                }
                c.releaseOutputBuffer(o, false);
                if ((info.flags & android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
            }
            return out.size() > 0 ? out.toByteArray() : null;
        } catch (Throwable t) {
            return null;
        } finally {
            try { if (c != null) { c.stop(); c.release(); } } catch (Throwable ignored) { }
        }
    }

    /** An MP4 file: ftyp, moov with the movie header (its length), and the media data. */
    static byte[] mp4(int seconds, String id) {
        ByteBuffer mvhd = ByteBuffer.allocate(100);
        mvhd.putInt(0).putInt(0).putInt(0).putInt(1000).putInt(seconds * 1000).putInt(0x00010000).putShort((short) 0x0100).put(new byte[10]);
        for (int v : new int[] {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000}) mvhd.putInt(v);
        mvhd.put(new byte[24]).putInt(1);
        byte[] data = new byte[seconds * 25000];
        new Random(id.hashCode()).nextBytes(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        box(out, "ftyp", "isom\0\0\2\0isomiso2mp41".getBytes(StandardCharsets.ISO_8859_1));
        ByteArrayOutputStream moov = new ByteArrayOutputStream();
        box(moov, "mvhd", mvhd.array());
        box(out, "moov", moov.toByteArray());
        box(out, "mdat", data);
        return out.toByteArray();
    }

    static void box(ByteArrayOutputStream out, String type, byte[] body) {
        out.writeBytes(ByteBuffer.allocate(8).putInt(8 + body.length).put(type.getBytes(StandardCharsets.ISO_8859_1)).array());
        out.writeBytes(body);
    }

    // ===== Gemini, asked by the phone with its own key =====

    JSONObject gemini(String prompt, JSONObject schema) throws Exception {
        JSONObject r = post("https://generativelanguage.googleapis.com/v1beta/models/gemini-2.5-flash:generateContent",
                o("contents", new JSONArray().put(o("role", "user", "parts", new JSONArray().put(o("text", prompt)))),
                        "generationConfig", o("responseMimeType", "application/json", "responseSchema", schema)), state.optString("chiaveGemini"));
        JSONObject c = r.optJSONArray("candidates") == null ? null : r.optJSONArray("candidates").optJSONObject(0);
        JSONArray parts = c == null || c.optJSONObject("content") == null ? null : c.optJSONObject("content").optJSONArray("parts");
        if (parts == null || parts.optJSONObject(0) == null) throw new Exception("Gemini non ha risposto al telefono");
        return new JSONObject(parts.optJSONObject(0).optString("text"));
    }

    static JSONObject post(String url, JSONObject body, String key) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setRequestMethod("POST");
            c.setConnectTimeout(15000);
            c.setReadTimeout(60000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("x-goog-api-key", key);
            try (OutputStream o = c.getOutputStream()) { o.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            int code = c.getResponseCode();
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            JSONObject r = new JSONObject(in == null ? "{}" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (code >= 400) throw new Exception("Gemini: " + (r.optJSONObject("error") != null ? r.optJSONObject("error").optString("message") : "HTTP " + code));
            return r;
        } finally {
            c.disconnect();
        }
    }

    // ===== JSON helpers =====

    static JSONObject o(Object... kv) { return put(new JSONObject(), kv); }

    /** Puts key, value pairs (a null value removes the key) and returns the object. */
    static JSONObject put(JSONObject j, Object... kv) {
        try {
            for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
            return j;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONObject no(String errore) { return o("ok", false, "errore", errore); }

    static JSONArray arr(JSONObject j, String name) {
        JSONArray a = j.optJSONArray(name);
        if (a == null) put(j, name, a = new JSONArray());
        return a;
    }

    /** The objects of an array (the same objects, so changes stay in the state). */
    static List<JSONObject> list(JSONObject j, String name) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = j == null ? null : j.optJSONArray(name);
        for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONObject(i) != null) out.add(a.optJSONObject(i));
        return out;
    }

    static String b64(byte[] b) { return Base64.getEncoder().encodeToString(b); }
}
