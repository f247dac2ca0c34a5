/*
 * Wraps the Waponte library in static calls used by the watch for WhatsApp pairing, status,
 * sending and reading. start must run first: it stores the application context and diagnostic log,
 * then registers one listener that routes the library's string events to the current PairListener
 * and to the log. refreshNetwork reads DNS and proxy from Android's ConnectivityManager and hands
 * them to the library before pairing, logout, each send and each sync. Reading groups the
 * library's messages per chat, picks chats by name match or unread state, may fetch history once
 * and rebuild, and returns parallel JSON arrays per chat.
 */
package it.gemini.watch;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.ProxyInfo;

import it.gemini.waponte.Listener;
import it.gemini.waponte.Waponte;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

// Facciata su Waponte, il client WhatsApp dell'orologio: pairing con QR,
// messaggi e vocali come JSONArray con i campi che la chat si aspetta, invii
// che restituiscono un testo di conferma.
public abstract class WaWatch {

    /**
     * Callbacks fed by the event switch in start; each call is skipped when no listener is
     * installed at that moment.
     */
    public interface PairListener {
        void onQrCode(String qr);
        void onQrExpired();
        void onPairError(String error);
        void onLinked(String nome);
    }

    /**
     * Set by start to the application context; refreshNetwork does nothing while it is still null.
     */
    public static Context appContext;
    /**
     * Receives diagnostic lines through log and is read by isReady for getGwWad; while null, log
     * drops messages and isReady falls through to the gateway checks.
     */
    public static Prefs logger;
    /**
     * Written by startPairing and stopPairing and read inside library events, hence volatile; each
     * event copies it once into a local so the null check and the call see the same listener.
     */
    public static volatile PairListener pairListener;
    /**
     * Turns true only after Waponte.start returns without throwing, so a failed start leaves it
     * false and the next start call tries again.
     */
    public static volatile boolean started;
    // Ultima configurazione di rete rilevata (DNS/proxy), per non ripetere
    // nella diagnostica l'informazione uguale.
    public static String lastNetworkInfo = "";
    // Ultima richiesta della storia per chat, per non ripeterla entro 15 minuti.
    public static final Map<String, Long> historyRequestTimes = new ConcurrentHashMap<>();

    public static void log(String msg) {
        if (logger != null) {
            logger.appendDiag(msg);
        }
    }

    public static PairListener getPairListener() {
        return pairListener;
    }

    /**
     * Synchronized so two concurrent callers cannot both pass the started check and start the
     * library twice; logger and appContext are replaced on every call, even when the library is
     * already running.
     */
    public static synchronized void start(Context context, Prefs prefs) {
        logger = prefs;
        appContext = context.getApplicationContext();
        if (started) {
            return;
        }
        // Runs after appContext is assigned, so on the first start the library already has DNS and
        // proxy before Waponte.start.
        refreshNetwork();
        try {
            // The library gets the absolute path of the app's files directory as its first
            // argument.
            Waponte.start(context.getFilesDir().getAbsolutePath(), new Listener() {
                @Override
                public void onEvent(String type, String data) {
                    PairListener l = getPairListener();
                    switch (type) {
                        case "qr":
                            if (l != null) {
                                l.onQrCode(data);
                            }
                            break;
                        case "qr-scaduto":
                            if (l != null) {
                                l.onQrExpired();
                            }
                            break;
                        case "errore":
                            // The error text is cut to 120 characters by GeminiClient.truncate
                            // before it reaches the log.
                            log("WhatsApp sull'orologio: " + GeminiClient.truncate(data, 120));
                            // Gli errori legati al pairing vanno anche al listener del pairing.
                            if (l != null && data.startsWith("QR")) {
                                l.onPairError(data);
                            }
                            break;
                        case "versione":
                            log("WhatsApp sull'orologio: versione di WhatsApp Web " + data);
                            break;
                        case "collegato":
                            log("WhatsApp sull'orologio: collegato");
                            if (l != null) {
                                // The event data of "collegato" is passed on as the linked name.
                                l.onLinked(data);
                            }
                            break;
                        case "uscito":
                            // Il telefono ha rimosso il collegamento (Dispositivi
                            // collegati di WhatsApp): si registra nei log.
                            log("WhatsApp sull'orologio: scollegato dal telefono (Dispositivi collegati)");
                            break;
                    }
                }
            });
            started = true;
        } catch (Throwable t) {
            log("WhatsApp sull'orologio non avviato: " + t.getMessage());
        }
    }

    /**
     * The listener is installed before pairQR so the first "qr" event finds it; an exception from
     * pairQR propagates and leaves the listener set.
     */
    public static void startPairing(PairListener listener) throws Exception {
        pairListener = listener;
        refreshNetwork();
        Waponte.pairQR();
    }

    public static void stopPairing() {
        // Cleared first, so events that arrive while or after the library stops pairing are
        // dropped; failures of stopPair are swallowed.
        pairListener = null;
        try {
            Waponte.stopPair();
        } catch (Throwable t) {
            // ignorato
        }
    }

    /**
     * Returns the library's status string while started, and "spento" both before a successful
     * start and when the status call throws.
     */
    public static String getStatus() {
        try {
            return started ? Waponte.status() : "spento";
        } catch (Throwable t) {
            return "spento";
        }
    }

    public static boolean isConnected() {
        // Only the exact status "collegato" counts as connected.
        return "collegato".equals(getStatus());
    }

    // Pronto quando collegato e, salvo getGwWad() == 0, solo se il gateway
    // Bluetooth non e' connesso e il collegamento non e' stato usato di recente.
    public static boolean isReady() {
        if (!isConnected()) {
            return false;
        }
        // A zero from getGwWad short-circuits to ready; any other value, or a null logger, leads
        // to the Bluetooth gateway and recent-link checks.
        if (logger != null && logger.getGwWad() == 0) {
            return true;
        }
        return !BluetoothGateway.isConnected() && !GatewayLink.isRecentlyConnected();
    }

    /**
     * Exceptions from the library propagate to the caller.
     */
    public static void logout() throws Exception {
        refreshNetwork();
        Waponte.logout();
    }

    // Rileva la configurazione di rete dell'orologio e la passa alla libreria.
    // DNS: quelli assegnati al collegamento attivo. Proxy: quello del
    // collegamento, altrimenti quello predefinito o del sistema, se c'e'.
    public static void refreshNetwork() {
        Context ctx = appContext;
        if (ctx == null) {
            return;
        }
        StringBuilder dns = new StringBuilder();
        String proxy = "";
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network net = cm.getActiveNetwork();
            LinkProperties lp = net == null ? null : cm.getLinkProperties(net);
            if (lp != null) {
                for (InetAddress addr : lp.getDnsServers()) {
                    dns.append(dns.length() > 0 ? "," : "").append(addr.getHostAddress());
                }
                ProxyInfo p = lp.getHttpProxy();
                if (p != null && p.getHost() != null && p.getHost().length() > 0) {
                    proxy = "http://" + p.getHost() + ":" + p.getPort();
                }
            }
            if (proxy.length() == 0) {
                // The default proxy is read only when the active link gave none.
                ProxyInfo dp = cm.getDefaultProxy();
                if (dp != null && dp.getHost() != null && dp.getHost().length() > 0) {
                    proxy = "http://" + dp.getHost() + ":" + dp.getPort();
                }
            }
        } catch (Throwable t) {
            // API o configurazione mancante: si prova il proxy di sistema della JVM.
        }
        if (proxy.length() == 0) {
            // Last fallback is the JVM properties; if http.proxyPort is unset the port becomes 80.
            String h = System.getProperty("http.proxyHost");
            if (h != null && h.length() > 0) {
                proxy = "http://" + h + ":" + System.getProperty("http.proxyPort", "80");
            }
        }
        try {
            // Both values may be empty, meaning no DNS list and no proxy; a failure here is
            // ignored and the summary below is still logged.
            Waponte.setNetwork(dns.toString(), proxy);
        } catch (Throwable t) {
            // ignorato
        }
        // E.g. no DNS and no proxy gives "DNS -, senza proxy"; it is logged only when it differs
        // from the previous call, so refreshing before every send does not repeat the line.
        String info = "DNS " + (dns.length() > 0 ? dns.toString() : "-")
                + (proxy.length() > 0 ? ", proxy " + proxy : ", senza proxy");
        if (!info.equals(lastNetworkInfo)) {
            lastNetworkInfo = info;
            log("WhatsApp sull'orologio, rete: " + info);
        }
    }

    /**
     * citatoId in the "wa|" forms becomes the bare quoted id, anything else an empty id; the log
     * line and the nine-language confirmation run only when the send returns without throwing.
     */
    public static String sendTextQuote(String chi, String numero, String testo, String citatoId) throws Exception {
        refreshNetwork();
        Waponte.sendTextCita(numero, testo, extractMessageId(citatoId));
        log("WhatsApp a " + chi + " inviato dall'orologio");
        return Localizer.pickByLanguage(
                "messaggio WhatsApp inviato a " + chi + " dall'orologio",
                "WhatsApp message sent to " + chi + " from the watch",
                "mensaje de WhatsApp enviado a " + chi + " desde el reloj",
                "Message WhatsApp envoyé à " + chi + " depuis la montre",
                "Mensagem de WhatsApp enviada a " + chi + " a partir do relógio",
                "Mensagem de WhatsApp enviada para " + chi + " pelo relógio",
                "Съобщение в WhatsApp е изпратено до " + chi + " от часовника",
                chi + " kişisine saatten WhatsApp mesajı gönderildi",
                "WhatsApp-Nachricht von der Uhr an " + chi + " gesendet");
    }

    public static String sendVoiceQuote(String chi, String numero, byte[] pcm, int sampleRate, String citatoId) throws Exception {
        refreshNetwork();
        long t0 = System.currentTimeMillis();
        // Codifica il PCM a 16 bit in OGG Opus.
        byte[] ogg = OpusOggEncoder.encodePcmToOpus(pcm, sampleRate);
        // Treats the PCM as one 16-bit channel, 2 bytes per sample: 96000 bytes at 16000 Hz give
        // 48000 samples, 3 s; integer division truncates and the minimum is 1 s.
        int durata = Math.max(1, pcm.length / 2 / sampleRate);
        // Size is whole KB by integer division, and the time covers only the encoding.
        log("Vocale per " + chi + ": " + durata + " s, " + (ogg.length / 1024)
                + " KB in OGG Opus (" + (System.currentTimeMillis() - t0) + " ms)");
        // The waveform is computed from the original PCM, not from the encoded OGG.
        Waponte.sendVoiceCita(numero, ogg, durata, OpusOggEncoder.computeWaveform(pcm),
                extractMessageId(citatoId));
        log("Vocale a " + chi + " inviato dall'orologio");
        return Localizer.pickByLanguage(
                "messaggio vocale inviato a " + chi + " dall'orologio",
                "voice message sent to " + chi + " from the watch",
                "mensaje de voz enviado a " + chi + " desde el reloj",
                "message vocal envoyé à " + chi + " depuis la montre",
                "mensagem de voz enviada a " + chi + " a partir do relógio",
                "áudio enviado para " + chi + " pelo relógio",
                "гласово съобщение е изпратено до " + chi + " от часовника",
                chi + " kişisine saatten sesli mesaj gönderildi",
                "Sprachnachricht von der Uhr an " + chi + " gesendet");
    }

    // Da "wa|<id>" o "wa|mio|<id>" restituisce il solo id WhatsApp; per ogni
    // altro valore una stringa vuota.
    public static String extractMessageId(String fil) {
        // Null-safe: "wa|ABC" and "wa|mio|ABC" both give "ABC", while "mio|ABC" or null give "".
        if (fil == null || !fil.startsWith("wa|")) {
            return "";
        }
        String id = fil.substring(3);
        return id.startsWith("mio|") ? id.substring(4) : id;
    }

    public static String normalizeChatId(Context context, String chi, String destinatario) {
        // A value with "@" is taken as a full chat id and only trimmed.
        if (destinatario != null && destinatario.contains("@")) {
            return destinatario.trim();
        }
        // Keeps digits and "+", so "+39 333 1234567" becomes "+393331234567"; the "+" counts
        // toward the 7-character minimum.
        String numero = destinatario == null ? "" : destinatario.replaceAll("[^0-9+]", "");
        if (numero.length() >= 7) {
            if (numero.startsWith("+")) {
                return numero.substring(1);
            }
            if (numero.startsWith("00")) {
                return numero.substring(2);
            }
            // Without "+" or "00", up to 10 characters get "39" in front ("3331234567" becomes
            // "393331234567"), longer ones are kept as they are.
            return (numero.length() <= 10 ? "39" : "") + numero;
        }
        // Too short or missing, the number is looked up by the name chi in the contact book.
        return ContactBook.findNumberByName(context, chi);
    }

    public static JSONArray getMessages(Context context, String domanda) {
        // Called with duranteStoria false, so a thin result may trigger one history request and
        // one rebuild.
        return buildMessageSummaries(context, domanda, false);
    }

    // Struttura dell'elenco messaggi della chat:
    // {chi, gruppo, numero, app, nuovi, messaggi[], vocali[], orari[], nuoviMsg[],
    // mio[], vid[], fid[], cit[]}. Se le chat trovate per nome hanno pochi testi
    // ricevuti, si chiede la storia al telefono con Waponte.storia e si compone
    // l'elenco una seconda volta.
    public static JSONArray buildMessageSummaries(Context context, String domanda, boolean duranteStoria) {
        JSONArray result = new JSONArray();
        try {
            JSONArray messaggi = new JSONArray(Waponte.messaggi());
            LinkedHashMap<String, List<JSONObject>> chatMessages = new LinkedHashMap<>();
            for (int i = 0; i < messaggi.length(); i++) {
                JSONObject msg = messaggi.getJSONObject(i);
                // Group messages and messages without a number are keyed by chat id; the others by
                // "n:" plus number, so messages from one number merge even under different chat
                // ids. The LinkedHashMap keeps the order in which chats first appear in the
                // library list.
                String key = msg.optString("gruppo").length() > 0 || msg.optString("chat").endsWith("@g.us")
                        || msg.optString("numero").length() == 0 ? msg.optString("chat") : "n:" + msg.optString("numero");
                List<JSONObject> list = chatMessages.get(key);
                if (list == null) {
                    list = new ArrayList<>();
                    chatMessages.put(key, list);
                }
                list.add(msg);
            }
            boolean haDomanda = domanda != null && domanda.trim().length() > 0;
            List<List<JSONObject>> trovati = new ArrayList<>();
            if (haDomanda) {
                List<List<JSONObject>> nomi = new ArrayList<>();
                for (List<JSONObject> chat : chatMessages.values()) {
                    JSONObject riferimento = pickRepresentative(chat);
                    String chi = getChatName(context, riferimento);
                    // A chat matches when its display name scores at least 76.0 against the query,
                    // or when its representative is a received message whose sender "nome" does.
                    if (ContactBook.computeMatchScore(chi, domanda) >= 76.0
                            || (!riferimento.optBoolean("mio")
                            && ContactBook.computeMatchScore(riferimento.optString("nome"), domanda) >= 76.0)) {
                        nomi.add(chat);
                    }
                }
                trovati = nomi;
            } else {
                // Without a query, chats with any unread received message come first, then the
                // rest in their original order, cut to 3.
                List<List<JSONObject>> nuove = new ArrayList<>();
                for (List<JSONObject> chat : chatMessages.values()) {
                    boolean nuovo = false;
                    for (JSONObject msg : chat) {
                        if (!msg.optBoolean("letto") && !msg.optBoolean("mio")) {
                            nuovo = true;
                        }
                    }
                    if (nuovo) {
                        nuove.add(chat);
                    }
                }
                trovati.addAll(nuove);
                for (List<JSONObject> chat : chatMessages.values()) {
                    if (!trovati.contains(chat)) {
                        trovati.add(chat);
                    }
                }
                if (trovati.size() > 3) {
                    trovati = trovati.subList(0, 3);
                }
            }
            // Se nessuna chat trovata ha almeno 3 testi ricevuti, si chiede la
            // storia al telefono (al piu' 2 chat, ciascuna non piu' di una volta
            // ogni 15 minuti) e si compone di nuovo l'elenco.
            boolean magro = true;
            // magro stays true unless at least one found chat has 3 or more received non-voice
            // messages.
            for (List<JSONObject> chat : trovati) {
                int testi = 0;
                for (JSONObject msg : chat) {
                    if (!msg.optBoolean("vocale") && !msg.optBoolean("mio")) {
                        testi++;
                    }
                }
                if (testi >= 3) {
                    magro = false;
                }
            }
            // Only on the first pass with a query; the recursive call passes duranteStoria true,
            // so there is at most one rebuild, and it happens even when every request was skipped
            // or failed.
            if (haDomanda && !duranteStoria && !trovati.isEmpty() && magro) {
                long portati = 0;
                int limite = Math.min(trovati.size(), 2);
                for (int i = 0; i < limite; i++) {
                    // The chat id comes from the first message of the list, which for a
                    // number-keyed group is the chat of that message.
                    String chat = trovati.get(i).get(0).optString("chat");
                    Long ultima = historyRequestTimes.get(chat);
                    // 15 * 60 * 1000 is 900000 ms; the time is stored before the request, so a
                    // failed request also waits 15 minutes before retrying.
                    if (ultima == null || System.currentTimeMillis() - ultima >= 15 * 60 * 1000) {
                        historyRequestTimes.put(chat, System.currentTimeMillis());
                        try {
                            // The counts returned by each storia call are summed only for the log
                            // line.
                            portati += Waponte.storia(trovati.get(i).get(0).optString("chat"), 20, 7);
                        } catch (Throwable t) {
                            log("WhatsApp sull'orologio: messaggi precedenti non arrivati (" + t.getMessage() + ")");
                        }
                    }
                }
                if (portati > 0) {
                    log("WhatsApp sull'orologio: " + portati + " messaggi precedenti");
                }
                return buildMessageSummaries(context, domanda, true);
            }
            StringBuilder voci = new StringBuilder();
            // With a query at most 2 chats are built; without one at most 5, though that branch
            // already cut the list to 3.
            int limite = haDomanda ? 2 : 5;
            for (int i = 0; i < trovati.size() && i < limite; i++) {
                List<JSONObject> chat = trovati.get(i);
                JSONObject riferimento = pickRepresentative(chat);
                boolean gruppo = riferimento.optString("gruppo").length() > 0 || riferimento.optString("chat").endsWith("@g.us");
                String chi = getChatName(context, riferimento);
                boolean nuovi = false;
                for (JSONObject msg : chat) {
                    if (!msg.optBoolean("letto") && !msg.optBoolean("mio")) {
                        nuovi = true;
                    }
                }
                List<JSONObject> recenti = new ArrayList<>();
                recenti.addAll(chat);
                // Takes the first 10 entries with a query or 5 without, in library order, and
                // reverses them, so the arrays run opposite to Waponte.messaggi().
                recenti = recenti.subList(0, Math.min(recenti.size(), haDomanda ? 10 : 5));
                Collections.reverse(recenti);
                JSONArray testi = new JSONArray();
                JSONArray vocali = new JSONArray();
                JSONArray orari = new JSONArray();
                JSONArray nuoviMsg = new JSONArray();
                JSONArray mioArr = new JSONArray();
                JSONArray citArr = new JSONArray();
                JSONArray vidArr = new JSONArray();
                JSONArray fidArr = new JSONArray();
                // Every message adds exactly one entry to testi, orari, nuoviMsg, mio, vid, fid
                // and cit, so these arrays share an index; vocali is not parallel and gets entries
                // only for playable voice notes.
                for (JSONObject m : recenti) {
                    boolean mio = m.optBoolean("mio");
                    String id = m.optString("id");
                    citArr.put("wa|" + id);
                    // A photo id gets "wa|id" in fid only when fileFoto returns a non-empty path.
                    String foto = m.optBoolean("foto") ? Waponte.fileFoto(id) : "";
                    String audioMio = mio && m.optBoolean("vocale") ? Waponte.fileMio(id) : "";
                    fidArr.put(foto.length() > 0 ? "wa|" + id : "");
                    // vid holds "mio|id" for an own voice note with a local file, the bare id for
                    // a received voice note, and "" otherwise.
                    vidArr.put(audioMio.length() > 0 ? "mio|" + id : (!mio && m.optBoolean("vocale") ? id : ""));
                    orari.put(m.optLong("quando"));
                    nuoviMsg.put(!mio && !m.optBoolean("letto"));
                    mioArr.put(mio);
                    // In groups each received message is prefixed with the sender's contact name
                    // by number, or else its "nome", plus ": ".
                    String chiNel = gruppo && !mio
                            ? (ContactBook.findNameByNumber(context, m.optString("numero")).length() > 0
                            ? ContactBook.findNameByNumber(context, m.optString("numero")) : m.optString("nome")) + ": "
                            : "";
                    if (mio) {
                        if (m.optBoolean("vocale")) {
                            int secondi = m.optInt("secondi");
                            // Duration is written as m:ss, e.g. 75 s gives "1:15" and 5 s gives
                            // "0:05".
                            testi.put(Localizer.pickByLanguage("messaggio vocale di ", "voice message of ", "audio de ",
                                    "message vocal de ", "mensagem de voz de ", "áudio de ",
                                    "гласово съобщение от ", "sesli mesaj: ", "Sprachnachricht von ") + (secondi / 60) + ":"
                                    + (secondi % 60 < 10 ? "0" : "") + (secondi % 60));
                            if (audioMio.length() > 0) {
                                vocali.put(new JSONObject().put("id", "mio|" + id).put("nome", chi)
                                        .put("numero", riferimento.optString("numero")).put("secondi", secondi)
                                        .put("quando", m.optLong("quando")).put("src", "wa").put("file", audioMio).put("mio", true));
                            }
                        } else {
                            testi.put(m.optString("testo"));
                        }
                        // Own messages stop here, so their ids never reach the read list.
                        continue;
                    }
                    if (m.optBoolean("vocale")) {
                        int secondi = m.optInt("secondi");
                        testi.put(chiNel + Localizer.pickByLanguage("messaggio vocale di ", "voice message of ", "audio de ",
                                "message vocal de ", "mensagem de voz de ", "áudio de ",
                                "гласово съобщение от ", "sesli mesaj: ", "Sprachnachricht von ") + (secondi / 60) + ":"
                                + (secondi % 60 < 10 ? "0" : "") + (secondi % 60));
                        // The matching preview is searched in getVoiceNotes, which returns at most
                        // 8 entries, so an older voice note keeps its text line but gets no vocali
                        // entry; its "nome" is replaced by the chat name.
                        JSONArray anteprime = getVoiceNotes(context, "");
                        JSONObject suo = null;
                        for (int j = 0; j < anteprime.length(); j++) {
                            if (anteprime.getJSONObject(j).optString("id").equals(m.optString("id"))) {
                                suo = anteprime.getJSONObject(j);
                            }
                        }
                        if (suo != null) {
                            vocali.put(suo.put("nome", chi));
                        }
                    } else {
                        testi.put(chiNel + m.optString("testo"));
                        // Only the ids of received text messages shown here are collected for
                        // marking as read; voice notes are left out.
                        voci.append(voci.length() > 0 ? "," : "").append(m.optString("id"));
                    }
                }
                result.put(new JSONObject()
                        .put("chi", chi).put("gruppo", gruppo).put("messaggi", testi)
                        .put("app", "WhatsApp").put("nuovi", nuovi)
                        .put("numero", gruppo ? "" : riferimento.optString("numero"))
                        .put("vocali", vocali).put("orari", orari).put("nuoviMsg", nuoviMsg)
                        .put("mio", mioArr)
                        .put("vid", vidArr).put("fid", fidArr)
                        .put("cit", citArr));
            }
            // Gli id dei messaggi di testo ricevuti e mostrati vengono segnati come letti.
            if (voci.length() > 0) {
                Waponte.messaggiLetti(voci.toString(), false);
            }
        } catch (Throwable t) {
            // errore: si restituisce quanto composto finora
        }
        return result;
    }

    // Il primo messaggio non mio della chat, altrimenti il primo in assoluto.
    public static JSONObject pickRepresentative(List<JSONObject> chat) {
        // The chat list is never empty, because each is created with its first message, so
        // chat.get(0) cannot fail.
        for (JSONObject msg : chat) {
            if (!msg.optBoolean("mio")) {
                return msg;
            }
        }
        return chat.get(0);
    }

    // Vocali ricevuti (al piu' 8), filtrati per nome, contatto o gruppo se c'e'
    // una domanda.
    public static JSONArray getVoiceNotes(Context context, String domanda) {
        JSONArray result = new JSONArray();
        try {
            JSONArray all = new JSONArray(Waponte.vocali());
            // Stops after 8 kept entries, in library order; with a query an entry is kept when the
            // contact name, the sender "nome" or the group name scores at least 76.0.
            for (int i = 0; i < all.length() && result.length() < 8; i++) {
                JSONObject msg = all.getJSONObject(i);
                String numero = msg.optString("numero");
                String chi = ContactBook.findNameByNumber(context, numero);
                if (chi.length() == 0) {
                    chi = msg.optString("nome").length() > 0 ? msg.optString("nome") : numero;
                }
                String etichetta = chi;
                if (msg.optString("gruppo").length() > 0) {
                    // In a group the label becomes, e.g., "Anna (Family)".
                    etichetta = chi + " (" + msg.optString("gruppo") + ")";
                }
                if (domanda != null && domanda.trim().length() > 0
                        && ContactBook.computeMatchScore(chi, domanda) < 76.0
                        && ContactBook.computeMatchScore(msg.optString("nome"), domanda) < 76.0
                        && ContactBook.computeMatchScore(msg.optString("gruppo"), domanda) < 76.0) {
                    continue;
                }
                result.put(new JSONObject()
                        .put("id", msg.optString("id"))
                        .put("nome", etichetta)
                        .put("numero", numero)
                        .put("secondi", msg.optInt("secondi"))
                        .put("quando", msg.optLong("quando"))
                        .put("nuovo", !msg.optBoolean("ascoltato"))
                        .put("src", "wa")
                        .put("file", msg.optString("file")));
            }
        } catch (Throwable t) {
            // ignorato
        }
        return result;
    }

    /**
     * Priority: group name, then contact name by number, then the message "nome", then the bare
     * number.
     */
    public static String getChatName(Context context, JSONObject msg) {
        if (msg.optString("gruppo").length() > 0) {
            return msg.optString("gruppo");
        }
        String chi = ContactBook.findNameByNumber(context, msg.optString("numero"));
        if (chi.length() > 0) {
            return chi;
        }
        return msg.optString("nome").length() > 0 ? msg.optString("nome") : msg.optString("numero");
    }

    public static byte[] generateQrPng(String dati, int lato) throws Exception {
        // Passes the data and the side length straight to the library and returns its PNG bytes.
        return Waponte.qrPng(dati, lato);
    }

    public static void markVoiceListened(String id) {
        try {
            // Library errors are swallowed, so the caller cannot tell whether the mark was stored.
            Waponte.vocaleAscoltato(id);
        } catch (Throwable t) {
            // ignorato
        }
    }

    // Sincronizza con il telefono; restituisce il numero di vocali nuovi.
    public static int syncVoiceNotes(int jobs) throws Exception {
        refreshNetwork();
        // The library's long count is cast to int for the return value and logged in full.
        long nuovi = Waponte.sync(jobs);
        log("WhatsApp sull'orologio: sincronizzato, " + nuovi + " vocali nuovi");
        return (int) nuovi;
    }
}
