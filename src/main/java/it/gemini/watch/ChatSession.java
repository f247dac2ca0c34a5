/*
 * Runs a spoken conversation with the Gemini Live bidirectional streaming service and plays the
 * spoken reply on the watch. The socket goes either straight over a WebSocket or through
 * BluetoothGateway. connect and openSocket choose a route and a model, open the socket and send
 * the setup from buildSetupMessage. Until setupComplete arrives, outgoing messages wait in
 * pendingMessages, and handleServerMessage then flushes them in order through the single sender
 * thread. A turn is startTurn, then sendAudio chunks, then endUserTurn. Everything sent in the
 * turn is also kept in replayBuffer, so tryReconnect can replay the question once on a fresh
 * socket. Server messages update the LiveListener transcripts, hand function calls to
 * ToolCallbacks on a worker thread, and push decoded audio into audioQueue, which one voice thread
 * prebuffers and writes to an AudioTrack until an END_MARKER closes the turn.
 */
package it.gemini.watch;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Base64;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/** Gemini Live voice session for the watch. */
public final class ChatSession {
    /**
     * Implemented by the caller and invoked from handleToolCall on a background thread, one method
     * per declared function; each returned string becomes the "result" of that call in the
     * toolResponse sent back to the model.
     */
    public interface ToolCallbacks {
        /** Headlines for a news query. */
        String searchHeadlines(String query);
        /** Runs a command on the watch, phone or home. */
        String runCommand(String request) throws InterruptedException, JSONException;
        /** Headline photo of the latest news on a subject. */
        String fetchNewsPhoto(String query, String site);
        /** Result card of a match. */
        String fetchResultCard(JSONObject args);
        /** Displays a formula (or a graph, with "plot:"), returning a short result text for the model. */
        String renderFormula(String latex);
        /**
         * Backs the image-display function; its text goes back to the model, with the
         * do-not-repeat note appended when the reply had already begun.
         */
        String showImage(String subject);
    }

    /**
     * Callbacks arrive on different threads: transcript updates and onFirstVoice on the thread
     * delivering server messages, onTurnComplete on the voice thread, onError on whichever thread
     * ran endWithError.
     */
    public interface LiveListener {
        /**
         * Called at most once per turn, when the first audio chunk of the reply is decoded and
         * queued, before any of it has been heard.
         */
        void onFirstVoice();
        /** Live transcription updated while the exchange is in progress. */
        void onTranscriptUpdate(String question, String answer);
        /** Turn played out, with the final transcripts. */
        void onTurnComplete(String question, String answer);
        /** Session failed; the flag tells whether the reply's voice had already started. */
        void onError(String message, boolean voiceStarted);
    }

    /**
     * Settings store read for the key, link mode, voice and model names, and the sink for every
     * diagnostic line this class writes through appendDiag.
     */
    public final Prefs host;
    /**
     * Handlers for the function calls the model makes; see handleToolCall.
     */
    public final ToolCallbacks tools;
    /**
     * Common transport for both routes. sendAudio takes raw PCM captured at 16 kHz, and sendText
     * takes one complete JSON message. In the shown code both are called only from the
     * sendExecutor thread, through sendToSocket.
     */
    public interface LiveSocket {
        void sendAudio(byte[] pcm) throws IOException, JSONException;
        void sendText(String text) throws IOException, JSONException;
        void close();
        boolean isOpen();
    }

    /** Direct connection: the watch talks to Google itself. */
    public static final class DirectLiveSocket implements LiveSocket {
        /**
         * WebSocket opened by openSocket; this class only forwards sends, close and the open check
         * to it.
         */
        public final WebSocketClient ws;
        public DirectLiveSocket(WebSocketClient ws) { this.ws = ws; }
        /**
         * Each captured buffer becomes its own realtimeInput message, with no batching; NO_WRAP
         * keeps the base64 free of line breaks inside the JSON string.
         */
        @Override public void sendAudio(byte[] pcm) throws IOException {
            // Gemini can take base64 audio inline, here directly.
            ws.send("{\"realtimeInput\":{\"audio\":{\"mimeType\":\"audio/pcm;rate=16000\","
                    + "\"data\":\"" + Base64.encodeToString(pcm, Base64.NO_WRAP) + "\"}}}");
        }
        /**
         * The text is already a complete JSON message and is passed through unchanged.
         */
        @Override public void sendText(String s) throws IOException { ws.send(s); }
        @Override public void close() { ws.close(); }
        @Override public boolean isOpen() { return ws.isOpen(); }
    }

    /** Gateway relay: the watch sends everything over Bluetooth to the Gateway, which talks to Google. */
    public static final class GatewayLiveSocket implements LiveSocket {
        /**
         * Session id that tags every relay message and lets the push listener ignore pushes for
         * other sessions. It joins the current time in base 36 with a random base-36 suffix.
         */
        public final String id = Long.toString(System.currentTimeMillis(), 36)
                + Integer.toString((int) (Math.random() * 1_000_000), 36);
        /**
         * The same listener the direct route uses, so handleServerMessage and handleClosed see
         * identical callbacks whichever route is active.
         */
        public final WebSocketClient.WebSocketListener listener;
        /**
         * Cleared by close, by a "closed" push, by a Bluetooth drop or by a failed live_open; this
         * class never sets it back to true.
         */
        public volatile boolean open = true;
        /**
         * PCM gathered between relay sends; it is touched only by sendAudio, sendText and
         * flushPending, which all run on the sender thread.
         */
        public final java.io.ByteArrayOutputStream pending = new java.io.ByteArrayOutputStream();
        public GatewayLiveSocket(WebSocketClient.WebSocketListener l) { listener = l; }
        @Override public void sendAudio(byte[] pcm) throws IOException, JSONException {
            // Batch ~100 ms and send mu-law (half the size).
            pending.write(pcm, 0, pcm.length);
            // At 16 kHz, 16-bit mono, 3200 bytes is 16000 × 2 × 0.1 s, so a batch goes out about
            // every 100 ms rather than once per captured buffer.
            if (pending.size() >= 3200) flushPending();
        }
        @Override public void sendText(String s) throws IOException, JSONException {
            // Flushing first makes any batched audio reach the relay before this text message, for
            // example before activityEnd, so the order the model sees matches the order of the
            // calls.
            flushPending();
            BluetoothGateway.sendWithoutReply(new JSONObject()
                    .put("k", "live_send").put("s", id).put("t", s));
        }
        /**
         * Idempotent through the open flag. The live_close message goes out on its own thread so
         * the caller does not wait on Bluetooth, and a failure to send it is ignored.
         */
        @Override public void close() {
            if (!open) return;
            open = false;
            new Thread(() -> {
                try { BluetoothGateway.sendWithoutReply(
                        new JSONObject().put("k", "live_close").put("s", id)); }
                catch (Exception ignored) { }
            }, "live-chiudi").start();
        }
        /**
         * Takes the buffer's bytes and resets it before encoding, so the next sendAudio starts
         * empty even if the send throws. Mu-law uses one byte per 16-bit sample, so a 3200-byte
         * batch travels as 1600 bytes.
         */
        public final void flushPending() throws IOException, JSONException {
            if (pending.size() == 0) return;
            byte[] raw = pending.toByteArray();
            pending.reset();
            byte[] mu = MuLawCodec.encodeMuLaw(raw, 0, raw.length);
            BluetoothGateway.sendWithoutReply(new JSONObject()
                    .put("k", "live_send").put("s", id)
                    .put("mu", Base64.encodeToString(mu, Base64.NO_WRAP)));
        }
        /**
         * Reports open only while this session has not been closed and BluetoothGateway still
         * reports a connection.
         */
        @Override public boolean isOpen() { return open && BluetoothGateway.isConnected(); }

        /**
         * Registers the push listener first, so no push for this id is missed, then asks the relay
         * to open Live at url with the given setup message. It waits up to 15000 ms for the reply
         * and must finish before any send.
         */
        public void openGatewaySession(String url, String setup) throws Exception {
            BluetoothGateway.setPushListener(new BluetoothGateway.PushListener() {
                @Override public void onPush(JSONObject m) {
                    // Pushes for a different session id, such as an older socket, are dropped
                    // here.
                    if (!id.equals(m.optString("s"))) return;
                    if (m.has("m")) listener.onMessage(m.optString("m"));
                    // open is cleared before notifying, so isOpen already reports false while
                    // handleClosed runs.
                    if (m.has("closed")) { open = false; listener.onClosed(m.optInt("closed", -1),
                            m.optString("reason")); }
                }
                // A Bluetooth drop is reported as close code -1. The open check keeps it from
                // being reported again after a "closed" push or close().
                @Override public void onClosed() {
                    if (!open) return;
                    open = false;
                    listener.onClosed(-1, "Bluetooth interrotto");
                }
            });
            JSONObject r = BluetoothGateway.sendRequest(new JSONObject()
                    .put("k", "live_open").put("s", id).put("u", url).put("setup", setup),
                    15000L);
            // A refused open marks the socket closed and throws with the relay's error text, which
            // sends openSocket into its catch for a retry or a failure.
            if (!r.optBoolean("ok")) {
                open = false;
                throw new Exception(r.optString("err",
                        "Gateway non ha aperto Live (serve Gateway 1.63)"));
            }
        }
    }

    /**
     * Current socket; listener callbacks and failed sends compare against it, so events from a
     * replaced or closed socket are ignored.
     */
    public volatile LiveSocket socket;
    /**
     * connecting lasts from openSocket until setupComplete or failure; ready turns true only on
     * setupComplete; openFailed marks an open that gave up; modelSpeaking tracks whether the
     * server is sending a reply.
     */
    public volatile boolean connecting, ready, openFailed, modelSpeaking;
    /**
     * Set by startTurn when a new question cuts into a reply. Until the server sends interrupted
     * or turnComplete, reply content and tool calls are dropped.
     */
    public volatile boolean interrupting;
    /**
     * Rate of the audio being queued, taken from each chunk's mimeType; used to build the track
     * and for every byte-to-time conversion on the voice thread.
     */
    public volatile int sampleRate;
    /**
     * Holds String JSON or byte[] PCM messages that are waiting for setupComplete. It is also the
     * lock for replayBuffer, ready and the turn bookkeeping in startTurn.
     */
    public final List<Object> pendingMessages = new ArrayList<>();
    /**
     * Transcripts gathered for the current turn, cleared by startTurn and passed to the listener
     * trimmed.
     */
    public final StringBuilder inputText = new StringBuilder(), outputText = new StringBuilder();
    /**
     * Listener for the current session, replaced on every connect even when the socket is kept.
     */
    public volatile LiveListener callback;
    /**
     * sessionActive runs from startTurn until turnComplete, stop, error or close.
     * firstVoiceReceived turns true at the first reply audio of the turn. discardingReplies drops
     * late replies after a stop, until the next startTurn.
     */
    public volatile boolean sessionActive, firstVoiceReceived, discardingReplies;
    /** True once activityEnd was sent for this turn. */
    public volatile boolean activityEnded;
    /** Track playing the reply, null when idle. */
    public volatile android.media.AudioTrack audioTrack;
    /**
     * Frames written to the current track, including the prebuffer and the silence tail.
     * Subtracting the playback head gives what is still unheard. createTrack resets it.
     */
    public volatile long playedFrames;
    /**
     * True while the voice thread has paused a track that ran dry; only the voice thread reads and
     * writes it.
     */
    public boolean trackPaused;
    /**
     * Bytes written since the pause; playback resumes once they reach 0.4 s of audio.
     */
    public long pausedBytes;
    /**
     * Dry-track pauses in this reply, reported and reset at END_MARKER.
     */
    public int pauseCount;
    /**
     * Time activityEnd was sent, used to log how long the first voice took to arrive.
     */
    public long turnEndedAt;
    /** When the last search started, and when the turn's first audio arrived. */
    public volatile long searchStartedAt, audioPendingSince;
    /** 1 once the setup is retried without googleSearch. */
    public int searchRetries;
    /**
     * Set by openSocket; setupComplete logs the time elapsed since.
     */
    public long connectStartedAt;
    /**
     * Updated by connect, startTurn and turnComplete; connect reopens a direct socket idle for
     * over a minute, and closeIfIdle closes any socket idle for three minutes.
     */
    public volatile long lastActivityAt;
    /** Model that runs Live, shown in the connection notice. */
    public volatile String modelName = "";
    /** Last command and its result, to answer a repeat without running it again. */
    public volatile String lastCommand = "", lastCommandResult = "";
    /**
     * Time of the last command call, cache hits included; see handleToolCall.
     */
    public volatile long lastCommandAt;

    /** Watch key refused: from now on the Gateway's is used. */
    public final void checkApiKeyError(String message) {
        // String.valueOf turns a null message into the text "null", so the checks below need no
        // null test.
        String m = String.valueOf(message);
        // Acts only when the watch has its own key and the Gateway key option is on. Emptying the
        // key makes chooseRoute refuse the direct route and makes openSocket leave the key out of
        // the relay URL.
        if ((m.contains("API key") || m.contains("API_KEY")) && host.getApiKey().length() > 0
                && host.getGwKey()) {
            host.setApiKey("");
            host.appendDiag("Chiave Gemini dell'orologio non valida: d'ora in poi uso quella di Gateway");
        }
    }

    /** Reconnects done in this turn. */
    public int reconnects;

    /** Route last logged ("" at startup). */
    public String connectionRoute = "";

    /** Context last sent on this socket. */
    public String lastContext = "";
    /**
     * Instruction placed in the setup's systemInstruction. connect sets it before openSocket, so
     * reconnects and setup retries reuse the same text.
     */
    public String systemContext = "";
    /** Messages sent during the turn: on reconnect they get resent. */
    public final List<Object> replayBuffer = new ArrayList<>();

    /** Sends in order, off the caller's thread. */
    public final ExecutorService sendExecutor = Executors.newSingleThreadExecutor();
    /**
     * Decoded PCM chunks plus the END_MARKER and WAKE_MARKER sentinels, consumed only by the voice
     * thread. The markers are matched by identity, so an empty decoded chunk never passes for one.
     */
    public final LinkedBlockingQueue<byte[]> audioQueue = new LinkedBlockingQueue<>();
    /** Audio collected before the track starts playing. */
    public final java.io.ByteArrayOutputStream prebuffer = new java.io.ByteArrayOutputStream();
    /**
     * The running playback thread, or null; startVoiceThread keeps at most one alive.
     */
    public Thread voiceThread;

    /**
     * Nothing is opened here. Messages sent before connect simply wait in pendingMessages.
     */
    public ChatSession(Prefs host, ToolCallbacks tools) {
        this.host = host;
        this.tools = tools;
    }

    // ---------------- Socket ----------------

    /**
     * Opens the socket for a new session, keeping the open one if it still
     * fits the current route.
     */
    public void connect(final String systemInstruction, LiveListener cb) {
        // The listener is replaced even when the existing socket is kept below.
        callback = cb;
        // idle is measured before lastActivityAt is refreshed, so it spans the whole gap since the
        // last recorded activity.
        long idle = System.currentTimeMillis() - lastActivityAt;
        lastActivityAt = System.currentTimeMillis();
        // A direct socket idle for over a minute may be dead: reopen it.
        if (isSocketBusy() && !viaBluetooth && idle > 60_000) {
            host.appendDiag("Live: fermo da " + idle / 1000 + " s, riapro il collegamento");
            closeSocket();
        }
        // Keeps a busy socket whose route still matches: viaBluetooth == !chooseRoute() holds when
        // the relay socket is open and chooseRoute answers false, or when a direct socket is open
        // and it answers true.
        if (isSocketBusy() && viaBluetooth == !chooseRoute()) return;
        // The route changed, for example the Bluetooth relay came up under "auto", so the socket
        // is rebuilt on the new route.
        if (isSocketBusy()) closeSocket();
        systemContext = systemInstruction;
        // A new session restores googleSearch in the setup and allows one quick retry again.
        searchRetries = 0;
        retryCount = 0;
        openSocket();
    }

    public int retryCount;

    public volatile boolean viaBluetooth;

    /**
     * Opens the socket in the background; sends wait in {@link #pendingMessages}
     * until setupComplete.
     */
    public final void openSocket() {
        // The flags are set before the thread starts, so isSocketBusy reports busy at once and a
        // second connect does not open a parallel socket.
        ready = false;
        connecting = true;
        openFailed = false;
        connectStartedAt = System.currentTimeMillis();
        new Thread(() -> {
            try {
                // The model lookup may issue a network request, so it runs here on the opening
                // thread; any failure lands in the catch below.
                modelName = fetchModelName();
                // The route is evaluated again here instead of reusing connect's answer, because
                // retries and reconnects call openSocket directly.
                viaBluetooth = !chooseRoute();
                // One-element holder so the listener, built before the socket exists, can later
                // compare its own socket against the current one.
                final LiveSocket[] ref = new LiveSocket[1];
                WebSocketClient.WebSocketListener wsListener = new WebSocketClient.WebSocketListener() {
                    @Override public void onMessage(String msg) {
                        // Messages from a socket that has since been replaced, or closed (socket
                        // null), never reach handleServerMessage.
                        if (ref[0] == socket) handleServerMessage(msg);
                    }
                    @Override public void onClosed(int code, String reason) {
                        if (ref[0] == socket) handleClosed(code, reason);
                    }
                };
                if (viaBluetooth) {
                    // The key goes into the relay URL only when the watch has one; with an empty
                    // key the parameter is left out entirely.
                    String url = "wss://generativelanguage.googleapis.com/ws/google.ai"
                            + ".generativelanguage.v1beta.GenerativeService.BidiGenerateContent"
                            + (host.getApiKey().length() > 0 ? "?key=" + host.getApiKey() : "");
                    GatewayLiveSocket gs = new GatewayLiveSocket(wsListener);
                    ref[0] = gs;
                    // socket is published before opening, so events that arrive during the open
                    // already pass the ref check.
                    socket = gs;
                    // The setup is built now, so it reflects the modelName just fetched and the
                    // current searchRetries and thinking settings.
                    gs.openGatewaySession(url, buildSetupMessage().toString());
                } else {
                    WebSocketClient ws = new WebSocketClient();
                    DirectLiveSocket ds = new DirectLiveSocket(ws);
                    ref[0] = ds;
                    socket = ds;
                    // The direct URL always carries the key, since chooseRoute only picks this
                    // route when a key is present.
                    ws.open("wss://generativelanguage.googleapis.com/ws/google.ai"
                            + ".generativelanguage.v1beta.GenerativeService.BidiGenerateContent"
                            + "?key=" + host.getApiKey(), 8000, wsListener);
                    // The setup is the first frame. Nothing else goes out until setupComplete,
                    // because ready stays false and sendOrQueue keeps queuing.
                    ws.send(buildSetupMessage().toString());
                }
            } catch (Exception e) {
                // The half-open socket is closed and cleared first, so its late callbacks fail the
                // ref check.
                checkApiKeyError(e.getMessage());
                LiveSocket s = socket;
                socket = null;
                if (s != null) s.close();
                // The first failure gets one retry after 400 ms, unless its message carries an
                // "HTTP/1.1 4" status line, which is never retried. Then connecting is cleared and
                // the failure goes to endWithError.
                if (retryCount++ == 0 && !String.valueOf(e.getMessage()).contains("HTTP/1.1 4")) {
                    host.appendDiag("Live: collegamento non riuscito ("
                            + GeminiClient.truncate(String.valueOf(e.getMessage()), 60) + "), riprovo");
                    try { Thread.sleep(400); } catch (InterruptedException ignored) { }
                    // The retry resets the flags and runs on a fresh thread; this thread then
                    // ends.
                    openSocket();
                    return;
                }
                // endWithError notifies the listener only if a turn is open; otherwise the failure
                // is just logged, and openFailed lets the next startTurn fail at once.
                connecting = false;
                openFailed = true;
                endWithError(String.valueOf(e.getMessage()));
            }
        }, "live-apri").start();
    }

    /**
     * Route: true = direct connection, false = through the Gateway over Bluetooth.
     * Direct needs a key, internet and a link not forced to Bluetooth; on "auto",
     * with the phone's internet and the Gateway connected, Bluetooth is used.
     */
    public final boolean chooseRoute() {
        // The direct route needs a link mode other than "bt", a watch key and an online check;
        // without any of them the Bluetooth relay is the answer.
        boolean directPossible = !"bt".equals(host.getLink())
                && host.getApiKey().length() != 0 && ConnectionRouter.isInternetAvailable();
        if (!directPossible) return false;
        String net = ConnectionRouter.getNetworkType();
        // Under "auto", with internet coming from the phone and the Gateway connected, the relay
        // is chosen even though direct would work.
        if ("auto".equals(host.getLink())
                && BluetoothGateway.isConnected() && "telefono".equals(net)) {
            // connectionRoute remembers the last logged route ("bt" or a network type), so a
            // diagnostic line is written only when the route changes.
            if (!"bt".equals(connectionRoute)) {
                connectionRoute = "bt";
                host.appendDiag("Live: internet dal telefono e Bluetooth con Gateway"
                        + " collegato: uso il Bluetooth (più veloce)");
            }
            return false;
        }
        // The network type doubles as the route key, so switching between network types also logs
        // a new line.
        if (!net.equals(connectionRoute)) {
            connectionRoute = net;
            host.appendDiag("Live: collegamento diretto (internet: "
                    + (net.length() > 0 ? net : "?")
                    + (BluetoothGateway.isConnected() ? ", Bluetooth con Gateway collegato" : "")
                    + ")");
        }
        return true;
    }

    /** Stops the turn and silences playback. */
    public void stopAll() {
        // discardingReplies is set first, so any chunk still arriving is dropped instead of
        // restarting playback after the clear.
        discardingReplies = true;
        sessionActive = false;
        clearPlayback();
    }

    /** Stops everything and closes the socket. */
    public void release() {
        // Stops the turn and playback but leaves modelSpeaking and interrupting as they are,
        // unlike disconnect.
        stopAll();
        closeSocket();
    }

    /**
     * The socket went down: a question in progress is resent on a new socket
     * (see tryReconnect); otherwise the setup is retried or the turn fails.
     */
    public final void handleClosed(int code, String reason) {
        // Runs on the listener thread. If setup had completed, tryReconnect gets the first chance
        // to replay a question that has no voice yet.
        checkApiKeyError(reason);
        if (ready && tryReconnect()) {
            host.appendDiag("Live chiuso" + (reason != null && reason.length() > 0
                    ? ": " + GeminiClient.truncate(reason, 80) : ""));
            return;
        }
        // Whether setup ever completed on this socket; the retry rules below apply only to
        // failures before setup.
        boolean hadWorked = ready;
        ready = false;
        connecting = false;
        String diag = "Live chiuso" + (code > 0 ? " (" + code + ")" : "")
                + (reason != null && reason.length() > 0 ? ": " + GeminiClient.truncate(reason, 160) : "");
        host.appendDiag(diag);
        // A close reason mentioning quota blocks Live for 60 × 60000 = 3600000 ms through the
        // static quotaBlockedUntil, which canUseLive checks.
        if (String.valueOf(reason).toLowerCase().contains("quota")) {
            quotaBlockedUntil = System.currentTimeMillis() + 60 * 60_000L;
            host.appendDiag("Live: quota esaurita, per un'ora uso il metodo classico");
            if (!hadWorked) openFailed = true;
            if (sessionActive) endWithError(diag);
            return;
        }
        // Closed before the setup completed: retry once without the thinking setting.
        if (!hadWorked && code > 0 && code != 1008
                && !String.valueOf(reason).contains("API key")
                && !String.valueOf(reason).contains("API_KEY")
                && !modelName.equals(host.getLiveThinkKo())) {
            // Recording the model in setLiveThinkKo makes buildSetupMessage leave out
            // thinkingConfig for it, and stops this branch from firing again for the same model.
            host.setLiveThinkKo(modelName);
            host.appendDiag("Live: il modello non accetta il ragionamento al minimo, riprovo senza");
            openSocket();
            return;
        }
        // Second fallback: once the thinking retry has already been used for this model, one more
        // setup goes out without googleSearch. For example, a third failed setup in a row falls
        // through to the failure below.
        if (!hadWorked && searchRetries == 0 && code > 0 && code != 1008
                && !String.valueOf(reason).contains("API key")
                && !String.valueOf(reason).contains("API_KEY")) {
            // searchRetries is reset only by connect, so googleSearch stays off for the rest of
            // this session.
            searchRetries = 1;
            host.appendDiag("Live: riprovo senza la ricerca Google");
            openSocket();
            return;
        }
        // Unknown model: forget the cached one.
        if (!hadWorked && (code == 1008 || (reason != null
                && reason.toLowerCase().contains("not found")))) {
            // An empty cached model makes fetchModelName list the models again next time, unless a
            // model is pinned.
            host.setLiveModel("");
        }
        // openFailed makes the next startTurn fail at once if no socket is opening.
        if (!hadWorked) openFailed = true;
        if (sessionActive) endWithError(diag);
    }

    /** Ends the turn with an error, or only logs it when no turn is open. */
    public final void endWithError(String message) {
        // The check and clear of sessionActive happen under the lock, so when a close and a failed
        // send race, onError fires at most once per turn. The callback then runs outside the lock.
        boolean voiceStarted;
        synchronized (this) {
            if (!sessionActive) {
                host.appendDiag("Live: " + GeminiClient.truncate(message, 200));
                return;
            }
            voiceStarted = firstVoiceReceived;
            sessionActive = false;
        }
        host.appendDiag("ERRORE Live: " + GeminiClient.truncate(message, 200));
        LiveListener cb = callback;
        if (cb != null) cb.onError(message, voiceStarted);
    }

    /** Closes the socket and drops what was waiting to be sent. */
    public void closeSocket() {
        // socket is cleared before close, so callbacks from the old socket fail the ref check.
        // Playback and discardingReplies are left untouched.
        LiveSocket s = socket;
        socket = null;
        ready = false;
        connecting = false;
        sessionActive = false;
        if (s != null) s.close();
        synchronized (pendingMessages) { pendingMessages.clear(); }
    }

    /** True while the socket is opening, or open and ready. */
    public boolean isSocketBusy() {
        LiveSocket s = socket;
        // Counts as busy while opening or when ready and still open; a socket that is open but not
        // yet ready counts only through connecting.
        return connecting || (s != null && ready && s.isOpen());
    }

    /** Model used by the current session. */
    public String getModelName() { return modelName; }

    /** Closes the socket after three minutes without a turn. */
    public void closeIfIdle() {
        // 180000 ms is three minutes since connect, startTurn or the last turnComplete.
        if (!sessionActive && System.currentTimeMillis() - lastActivityAt > 180_000) closeSocket();
    }

    /**
     * Quota exhausted for the Live model: for a while we go straight to the
     * classic route.
     */
    public static volatile long quotaBlockedUntil;

    /** Marks the start of a search, for the pacing of the reply that follows. */
    public void markSearchStart() { searchStartedAt = System.currentTimeMillis(); }

    /** True while a turn is open or the model is replying. */
    public boolean isTurnActive() { return sessionActive || modelSpeaking; }

    /** True while audio is queued or playing. */
    public boolean hasPendingAudio() {
        // True while a track exists, even a paused one, or while chunks or markers are still
        // queued.
        return audioTrack != null || !audioQueue.isEmpty();
    }

    /**
     * Checked in order: the Live switch, the quota block, the direct route, then the relay. The
     * relay needs Bluetooth ready, a link mode other than "net", and a key on the watch or the
     * Gateway key option.
     */
    public boolean canUseLive() {
        if (!host.getLiveOn()) return false;
        if (System.currentTimeMillis() < quotaBlockedUntil) return false;
        // A direct connection is possible.
        if (chooseRoute()) return true;
        // Otherwise through the Gateway: Bluetooth ready and a key on either side.
        return !"net".equals(host.getLink()) && BluetoothGateway.isBluetoothReady()
                && (host.getApiKey().length() > 0 || host.getGwKey());
    }

    /**
     * A pinned model always wins, and a cached name is reused for 24 hours. Otherwise the model
     * list is fetched with the watch key and the best-scoring name is cached through setLiveModel.
     */
    public final String fetchModelName() throws Exception {
        String pinned = host.getLiveModelFixed();
        if (pinned.length() > 0) return pinned;
        String cached = host.getLiveModel();
        if (cached.length() > 0
                && System.currentTimeMillis() - host.getLiveModelAt() < 24L * 3600_000L) {
            return cached;
        }
        Map<String, String> h = new LinkedHashMap<>();
        h.put("x-goog-api-key", host.getApiKey());
        // One page with up to 1000 models.
        ConnectionRouter.Response r = ConnectionRouter.request("GET",
                "https://generativelanguage.googleapis.com/v1beta/models?pageSize=1000",
                h, null, 10000);
        // A non-200 listing throws with the status and up to 120 characters of the body, which
        // ends in openSocket's catch.
        if (r.code != 200) throw new Exception("Live: elenco dei modelli non disponibile (HTTP "
                + r.code + " " + GeminiClient.truncate(r.body, 120) + ")");
        org.json.JSONArray arr = new JSONObject(r.body).optJSONArray("models");
        // Score: version first, then "live" over "native-audio", then stable over preview/exp.
        String best = ""; double bestScore = -1; StringBuilder names = new StringBuilder();
        // arr may be null when the body has no "models" array, in which case no names are scored
        // and the method throws below.
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject m = arr.optJSONObject(i);
            if (m == null) continue;
            org.json.JSONArray methods = m.optJSONArray("supportedGenerationMethods");
            // The test is a substring match on the array's JSON text, so any method name
            // containing bidiGenerateContent qualifies.
            if (methods == null || !methods.toString().contains("bidiGenerateContent")) continue;
            String name = m.optString("name").replace("models/", "");
            // Names with tts, translat or image are skipped, and they are also left out of the
            // logged list.
            if (name.contains("tts") || name.contains("translat") || name.contains("image")) continue;
            names.append(names.length() > 0 ? ", " : "").append(name);
            // Worked score: a name with version 2.5 containing "live" and "preview" gives 25 + 3 −
            // 1 = 27; a stable "native-audio" name with 2.0 gives 20 + 2 = 22. A name without
            // "gemini-<n>" starts from 0.
            double s = parseModelVersion(name) * 10
                    + (name.contains("live") ? 3 : name.contains("native-audio") ? 2 : 0)
                    - (name.contains("preview") || name.contains("exp") ? 1 : 0);
            // The strict comparison keeps the first listed of two equal scores.
            if (s > bestScore) { bestScore = s; best = name; }
        }
        host.appendDiag("Live: modelli disponibili: " + (names.length() > 0 ? names : "nessuno"));
        // No qualifying model throws before anything is cached, so the next connect lists the
        // models again.
        if (best.length() == 0) throw new Exception("Live: nessun modello Live disponibile con questa chiave");
        host.setLiveModel(best);
        return best;
    }

    /**
     * Reads the number after "gemini-", with at most one fractional part: "gemini-2.5-flash" gives
     * 2.5, "gemini-2-x" gives 2.0, "gemini-1.5.1" gives 1.5, and no match gives 0.
     */
    public static double parseModelVersion(String s) {
        java.util.regex.Matcher mm = java.util.regex.Pattern
                .compile("gemini-(\\d+(?:\\.\\d+)?)").matcher(s);
        if (!mm.find()) return 0;
        try { return Double.parseDouble(mm.group(1)); } catch (Exception e) { return 0; }
    }

    // ---------------- Conversation ----------------

    public void startTurn(String systemInstruction) {
        // The model is still replying: cut it off.
        if (modelSpeaking) {
            // Until the server acknowledges with interrupted or turnComplete, handleServerMessage
            // drops the rest of the old reply.
            interrupting = true;
            host.appendDiag("Live: interrompo la risposta precedente");
        }
        // Drop what is left of the previous reply.
        clearPlayback();
        // The lock keeps the reset of replayBuffer and the first sendOrQueue calls in order with a
        // concurrent setupComplete flush.
        synchronized (pendingMessages) {
            replayBuffer.clear();
            reconnects = 0;
            inputText.setLength(0); outputText.setLength(0);
            // sessionActive must be true before the sendOrQueue calls below, or the context and
            // activityStart would not enter replayBuffer.
            sessionActive = true;
            firstVoiceReceived = false;
            discardingReplies = false;
            activityEnded = false;
            lastActivityAt = System.currentTimeMillis();
            // The context goes out only when it differs from the last one sent on this socket.
            if (systemInstruction != null && systemInstruction.length() > 0
                    && !systemInstruction.equals(lastContext)) {
                try {
                    // turnComplete false adds the text to the conversation without asking for an
                    // answer; the spoken question that follows completes the turn.
                    sendOrQueue(new JSONObject().put("clientContent", new JSONObject()
                            .put("turns", new org.json.JSONArray().put(new JSONObject()
                                    .put("role", "user").put("parts", new org.json.JSONArray()
                                            .put(new JSONObject().put("text",
                                                    "Dati attuali (non rispondere a questo messaggio):\n"
                                                            + systemInstruction)))))
                            .put("turnComplete", false)).toString());
                    // setupComplete clears lastContext, so the first turn on a new socket always
                    // sends the context again.
                    lastContext = systemInstruction;
                } catch (Exception ignored) { }
            }
            // Manual activity detection: the turn starts here.
            sendOrQueue("{\"realtimeInput\":{\"activityStart\":{}}}");
        }
        // When the last open gave up and nothing is opening, the turn fails at once instead of
        // waiting for a setup that never comes.
        if (openFailed && !connecting && socket == null) endWithError("Live non collegato");
    }

    public void sendAudio(byte[] pcm, int length) {
        // Audio is dropped outside a turn and after endUserTurn.
        if (!sessionActive || activityEnded) return;
        // We queue a copy only: see sendOrQueue.
        byte[] copy = Arrays.copyOf(pcm, length);
        sendOrQueue(copy);
    }

    /** End of the user's voice turn. */
    public void endUserTurn() {
        // Idempotent: activityEnded makes a second call a no-op, and it also stops sendAudio for
        // the rest of the turn.
        if (!sessionActive || activityEnded) return;
        activityEnded = true;
        turnEndedAt = System.currentTimeMillis();
        sendOrQueue("{\"realtimeInput\":{\"activityEnd\":{}}}");
    }

    /** Stops the turn: from now on the model's replies are discarded. */
    public void stopInput() {
        // Clearing pendingMessages keeps queued audio from ever reaching a socket that is still
        // opening.
        if (!sessionActive) return;
        sessionActive = false;
        discardingReplies = true;
        synchronized (pendingMessages) { pendingMessages.clear(); }
        // Close the turn on the server too.
        if (ready && !activityEnded) {
            // Sent through sendToSocket directly, because sendOrQueue would queue it while not
            // ready and sessionActive is already false; it is sent only when ready.
            sendToSocket("{\"realtimeInput\":{\"activityEnd\":{}}}");
        }
    }

    /**
     * Unlike release, it also clears modelSpeaking and interrupting, so the next startTurn does
     * not treat the old reply as still running.
     */
    public void disconnect() {
        stopAll();
        modelSpeaking = false; interrupting = false;
        closeSocket();
    }

    /**
     * The lock makes the ready check and the queue insert atomic with the setupComplete snapshot,
     * so a message is either flushed with the queue or sent directly.
     */
    public final void sendOrQueue(Object msg) {
        synchronized (pendingMessages) {
            // Everything sent during a turn is kept for a resend on reconnect.
            if (sessionActive) replayBuffer.add(msg);
            // While not ready the message only waits; the flush at setupComplete sends it.
            if (!ready) { pendingMessages.add(msg); return; }
        }
        sendToSocket(msg);
    }

    /** Sends on the sender thread; a failed send reopens the socket or ends the turn. */
    public final void sendToSocket(final Object msg) {
        // The socket is captured on the caller's thread; with no socket the message is dropped
        // silently. The single-thread executor keeps sends in call order.
        final LiveSocket s = socket;
        if (s == null) return;
        sendExecutor.execute(() -> {
            try {
                if (msg instanceof byte[]) s.sendAudio((byte[]) msg);
                else s.sendText((String) msg);
            } catch (Exception ex) {
                // Failures from an old socket, or after the turn has ended, are ignored; otherwise
                // one reconnect is attempted, else the turn ends with the exception's class and
                // message.
                if (s == socket && sessionActive) {
                    if (!tryReconnect())
                        endWithError("invio non riuscito: " + ex.getClass().getSimpleName() + " " + ex.getMessage());
                }
            }
        });
    }

    // ---------------- Handling responses ----------------

    public final void handleServerMessage(String text) {
        org.json.JSONObject msg;
        // Text that does not parse as JSON is ignored without any log.
        try { msg = new org.json.JSONObject(text); }
        catch (Exception skip) { return; }
        if (msg.has("setupComplete")) {
            // The time is printed in tenths: for 2345 ms, 2345 / 100 = 23 and 23 / 10.0 = 2.3 s.
            host.appendDiag("Live pronto (" + modelName + (viaBluetooth ? ", via Bluetooth" : "")
                    + ") in " + (System.currentTimeMillis() - connectStartedAt) / 100 / 10.0 + " s");
            List<Object> toSend;
            synchronized (pendingMessages) {
                ready = true;
                connecting = false;
                lastContext = ""; // the new socket needs the context again
                // A snapshot is taken under the lock, so messages are sent outside it and new ones
                // go straight to the socket now that ready is true.
                toSend = new ArrayList<>(pendingMessages);
                pendingMessages.clear();
            }
            // The queued messages go out in their original order through the sender thread.
            for (Object m : toSend) sendToSocket(m);
            return;
        }

        // Function calling: the tools run here and their results go back to the model.
        if (msg.has("toolCall")) {
            // A call that arrives while interrupting or discarding gets no response at all.
            if (!interrupting && !discardingReplies) {
                modelSpeaking = true;
                handleToolCall(msg.optJSONObject("toolCall"));
            }
            return;
        }
        // Only logged; the socket stays in use until the server actually closes it, which
        // handleClosed then handles.
        if (msg.has("goAway")) {
            host.appendDiag("Live: il server chiuderà presto il collegamento");
            return;
        }

        JSONObject part = msg.optJSONObject("serverContent");
        if (part == null) return;
        if (interrupting) {   // just cut off: discard the tail until it goes silent
            if (part.optBoolean("interrupted") || part.optBoolean("turnComplete")) {
                interrupting = false; modelSpeaking = false;
            }
            // During an interruption the user's transcript is still kept, because it belongs to
            // the new question.
            org.json.JSONObject its = part.optJSONObject("inputTranscription");
            if (its != null && its.optString("text").length() > 0) inputText.append(its.optString("text"));
            return;
        }
        // modelSpeaking follows the server stream, and is updated even while replies are being
        // discarded, so startTurn knows whether a cut-off is needed.
        if (part.has("modelTurn") || part.has("outputTranscription")) modelSpeaking = true;
        if (part.optBoolean("interrupted") || part.optBoolean("turnComplete")) modelSpeaking = false;
        // After a stop, replies are dropped.
        if (discardingReplies) return;

        // Tells whether either transcript grew, so the listener is called once per message rather
        // than once per field.
        boolean updated = false;
        // Transcription of the user's voice.
        org.json.JSONObject it = part.optJSONObject("inputTranscription");
        if (it != null && it.optString("text").length() > 0) {
            inputText.append(it.optString("text"));
            updated = true;
        }
        // Transcription of the reply in parallel with the audio.
        JSONObject t = part.optJSONObject("outputTranscription");
        if (t != null && t.optString("text").length() > 0) {
            outputText.append(t.optString("text"));
            updated = true;
        }
        JSONObject modelTurn = part.optJSONObject("modelTurn");
        org.json.JSONArray parts = modelTurn != null ? modelTurn.optJSONArray("parts") : null;
        for (int i = 0; parts != null && i < parts.length(); i++) {
            org.json.JSONObject p = parts.optJSONObject(i);
            org.json.JSONObject inline = p != null ? p.optJSONObject("inlineData") : null;
            if (inline == null) continue;
            // Audio arrives as base64; a mimeType mentioning mulaw is expanded back to PCM before
            // playback.
            byte[] audio = Base64.decode(inline.optString("data"), Base64.DEFAULT);
            String mime = inline.optString("mimeType");
            if (mime.contains("mulaw")) audio = MuLawCodec.decodeMuLaw(audio);
            // The rate defaults to 24000. "audio/pcm;rate=16000" gives 16000, because replaceAll
            // removes everything from the first non-digit, and a failed parse keeps the default.
            int rate = 24000;
            int at = mime.indexOf("rate=");
            if (at >= 0) {
                try {
                    rate = Integer.parseInt(
                            mime.substring(at + 5).replaceAll("[^0-9].*", ""));
                } catch (Exception ignored) { }
            }
            if (!firstVoiceReceived) {
                firstVoiceReceived = true;
                // The delay is measured from activityEnd and printed in tenths of a second; it is
                // left out when no activityEnd has been recorded.
                host.appendDiag("Live: prima voce "
                        + (turnEndedAt > 0 ? (System.currentTimeMillis() - turnEndedAt) / 100 / 10.0
                        + " s dopo la fine della domanda" : ""));
                LiveListener cb = callback;
                if (cb != null) cb.onFirstVoice();
            }
            // Static, so it holds the time of the last chunk across all instances.
            lastAudioAt = System.currentTimeMillis();
            enqueueAudio(audio, rate);
        }

        if (updated) {
            LiveListener cb = callback;
            if (cb != null) cb.onTranscriptUpdate(inputText.toString().trim(), outputText.toString().trim());
        }
        // An interruption discards the audio not yet played; the transcript so far is kept.
        if (part.optBoolean("interrupted")) {
            clearPlayback();
        }
        if (part.optBoolean("turnComplete")) {
            // End of turn: the socket stays open for the next one.
            sessionActive = false;
            lastActivityAt = System.currentTimeMillis();
            // The marker queues behind the remaining audio, so the voice thread drains playback
            // first and only then calls onTurnComplete.
            audioQueue.offer(END_MARKER);
            // The thread is started even when the reply had no audio, so the marker is still
            // consumed and the listener still hears about the end of the turn.
            startVoiceThread();
        }
    }

    /** When the last audio chunk arrived. */
    public static volatile long lastAudioAt;
    /** End of turn, or a change of rate. */
    public static final byte[] END_MARKER = new byte[0];

    /**
     * Synchronized with startVoiceThread. When the rate changes while a track exists, an
     * END_MARKER goes in first so the current track is drained, and the next chunk starts a track
     * at the new rate.
     */
    public final synchronized void enqueueAudio(byte[] pcm, int rate) {
        if (rate != sampleRate && audioTrack != null) audioQueue.offer(END_MARKER);
        sampleRate = rate;
        audioQueue.offer(pcm);
        startVoiceThread();
    }

    /** Wakes the voice thread without audio, e.g. to release a stopped track. */
    public static final byte[] WAKE_MARKER = new byte[0];

    /**
     * At most one voice thread; a thread that has exited after going idle is replaced by a new
     * one.
     */
    public final synchronized void startVoiceThread() {
        if (voiceThread != null && voiceThread.isAlive()) return;
        voiceThread = new Thread(this::runVoiceThread, "live-voce");
        voiceThread.start();
    }

    /**
     * Any Throwable is logged. The finally releases deferred tracks and clears voiceThread, so the
     * next enqueue starts a fresh thread.
     */
    public final void runVoiceThread() {
        try {
            playQueuedAudio();
        } catch (Throwable t) { // includes Error
            host.appendDiag("ERRORE voce di Live: " + t);
        } finally {
            releaseTracks();
            synchronized (this) {
                voiceThread = null;
                if (!audioQueue.isEmpty()) startVoiceThread();
            }
        }
    }

    /**
     * Runs only on the voice thread. Every pass first releases tracks that other threads stopped,
     * since only this thread may release a track it might still be writing to.
     */
    public final void playQueuedAudio() {
        while (true) {
            releaseTracks();
            android.media.AudioTrack track = audioTrack;
            byte[] b;
            try {
                // Short wait while playing, to notice when the track runs dry.
                long wait = track != null && !trackPaused ? 40
                        : prebuffer.size() > 0 ? 3000 : 30000;
                b = audioQueue.poll(wait, java.util.concurrent.TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return;
            }
            // A wake marker only restarts the loop, so the releaseTracks call at the top frees
            // tracks queued by stopTrack.
            if (b == WAKE_MARKER) continue;
            releaseTracks();
            // If stopTrack swapped or cleared audioTrack during the poll, the old local reference
            // is dropped and never written to.
            if (track != audioTrack) track = null;   // changed during the poll
            if (b == null) {   // nothing arrived in time
                if (track != null && !trackPaused) {
                    // Less than 50 ms left to play: pause until more audio arrives.
                    if (playedFrames - (track.getPlaybackHeadPosition() & 0xFFFFFFFFL) < sampleRate / 20) {
                        track.pause();
                        trackPaused = true;
                        pausedBytes = 0;
                        pauseCount++;
                    }
                    continue;
                }
                // After a 3 s gap with no new audio, a prebuffer below the threshold is played
                // anyway.
                if (prebuffer.size() > 0 && track == null && !discardingReplies) {
                    flushPrebuffer();   // nothing more coming for now: play what is buffered
                    continue;
                }
                // After 30 s with no track and no prebuffer, the thread exits; enqueueAudio starts
                // a new one when audio comes back.
                if (track == null && prebuffer.size() == 0) break; // idle, until the next call
                continue;
            }
            if (b == END_MARKER) {
                // A short reply that never filled the prebuffer is played here, and a track paused
                // for lack of audio is resumed before draining.
                if (!discardingReplies && audioTrack == null && prebuffer.size() > 0) flushPrebuffer();
                android.media.AudioTrack e = audioTrack;
                if (e != null) {
                    if (trackPaused) { e.play(); trackPaused = false; }
                    drainTrack(e);
                }
                // Reply after a search: report how it went.
                if (searchStartedAt > 0 && audioPendingSince >= searchStartedAt) {
                    // The first text is printed whenever any pause happened during the reply, the
                    // second when none did.
                    host.appendDiag("Live: risposta dopo la ricerca, partita con "
                            + (pauseCount > 0 ? "1,5 s di riserva" : "1,5 s di riserva, senza pause"));
                    searchStartedAt = 0;
                }
                if (pauseCount > 0) {
                    host.appendDiag("Live: rete lenta, voce in pausa " + pauseCount
                            + " volte per aspettare l'audio");
                }
                // These resets leave the reply state clean for the next turn.
                pauseCount = 0;
                audioPendingSince = 0;
                LiveListener cb = callback;
                // Turn played out.
                if (cb != null && !discardingReplies) {
                    cb.onTurnComplete(inputText.toString().trim(), outputText.toString().trim());
                }
                continue;
            }
            // Chunks are dropped while discarding, but markers have already been handled above.
            if (discardingReplies) continue;   // replies are being discarded

            // Stamps the first audio of the turn; pacingFactor and handleToolCall read it to tell
            // whether the reply has begun.
            if (audioPendingSince == 0) audioPendingSince = System.currentTimeMillis();
            if (track == null) {
                prebuffer.write(b, 0, b.length);
                // The threshold is sampleRate × 2 × factor bytes: at 24000 Hz, 0.6 gives 28800
                // bytes and 1.5, after a search, gives 72000 bytes.
                if (prebuffer.size() >= (int) (sampleRate * 2 * pacingFactor())) flushPrebuffer();
                continue;
            }
            // In stream mode a full track buffer makes write block, which paces this thread to the
            // playback speed.
            track.write(b, 0, b.length);
            // Two bytes per frame, 16-bit mono.
            playedFrames += b.length / 2;
            if (trackPaused) {
                pausedBytes += b.length;
                // Resume once 0.4 s of audio is buffered.
                if (pausedBytes >= (long) (sampleRate * 2 * 0.4)) {
                    track.play();
                    trackPaused = false;
                }
            }
        }
    }

    /** Milliseconds of audio received but not yet heard. */
    public long getBufferedMillis() {
        // Adds the prebuffer, the queued chunks and the frames written to the track but not yet
        // played. For example, 48000 bytes queued at 24000 Hz is 24000 frames, or 1000 ms; with no
        // rate yet, 24000 is assumed.
        int rate = sampleRate > 0 ? sampleRate : 24000;
        long bytes = prebuffer.size();
        for (byte[] b : audioQueue) bytes += b.length;
        long frames = bytes / 2;
        android.media.AudioTrack t = audioTrack;
        if (t != null) {
            try {
                frames += Math.max(0, playedFrames
                        - (t.getPlaybackHeadPosition() & 0xFFFFFFFFL));
            } catch (Exception ignored) { }
        }
        return frames * 1000 / rate;
    }

    /** Seconds of audio to buffer before playing: more within a minute of a search
     *  whose reply has not started yet. */
    public final double pacingFactor() {
        // It counts as searching while a search started less than 60 s ago and no reply audio
        // arrived before it; then 1.5 s is buffered instead of 0.6 s.
        long sa = searchStartedAt;
        boolean searching = sa > 0 && System.currentTimeMillis() - sa < 60_000
                && (audioPendingSince == 0 || audioPendingSince >= sa);
        if (searching) return 1.5;
        return 0.6;
    }

    /** Stopped tracks waiting to be released by the voice thread. */
    public final java.util.concurrent.ConcurrentLinkedQueue<android.media.AudioTrack>
            tracksToRelease = new java.util.concurrent.ConcurrentLinkedQueue<>();

    /**
     * Called only from the voice thread; a release that throws is ignored so the remaining tracks
     * are still freed.
     */
    public final void releaseTracks() {
        android.media.AudioTrack tr;
        while ((tr = tracksToRelease.poll()) != null) {
            try { tr.release(); } catch (Throwable ignored) { }
        }
    }

    /** Lets everything written be heard out, then stops. */
    public final void drainTrack(android.media.AudioTrack e) {
        try {
            // tail is half a second of silence in bytes: 24000 / 2 × 2 = 24000 bytes, or 12000
            // frames at 24000 Hz. It pushes the real audio through the track's buffer before the
            // stop.
            int tail = sampleRate / 2 * 2;
            e.write(new byte[tail], 0, tail);
            // mark is the frame count before the silence; the wait ends once the head passes it,
            // so the silence itself is not waited out.
            long mark = playedFrames;
            playedFrames += tail / 2;
            // Give up after the expected playback time plus 3 s.
            long end = System.currentTimeMillis()
                    + 1000L * mark / Math.max(1, sampleRate) + 3_000;
            // A stop sets discardingReplies and cuts the wait short, so the track is stopped at
            // once.
            while (!discardingReplies && System.currentTimeMillis() < end
                    && (e.getPlaybackHeadPosition() & 0xFFFFFFFFL) < mark) {
                Thread.sleep(50);
            }
        } catch (Throwable ignored) { }
        stopTrack();
    }

    /** Creates and starts a mono 16-bit track at the current rate. */
    public final AudioTrack createTrack() {
        // The buffer is at least sampleRate × 3 bytes, which is 1.5 s of 16-bit mono: 72000 bytes
        // at 24000 Hz.
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(sampleRate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(Math.max(minBufferSize, sampleRate * 6 / 2))
                .setTransferMode(AudioTrack.MODE_STREAM).build();
        // The counters restart for the new track, and play starts before any write, so the audio
        // is heard as soon as it is written.
        playedFrames = 0;
        trackPaused = false;
        track.play();
        audioTrack = track;
        return track;
    }

    /** Starts a track and hands it the audio collected so far. */
    public final void flushPrebuffer() {
        // Only the voice thread calls this, so the prebuffer and the new track are never touched
        // by two threads at once.
        AudioTrack track = createTrack();
        byte[] bytes = prebuffer.toByteArray();
        prebuffer.reset();
        track.write(bytes, 0, bytes.length);
        playedFrames += bytes.length / 2;
    }

    /** Clears the audio waiting to be played and stops the track. */
    public final void clearPlayback() {
        // Can run on any thread: it empties the queue and prebuffer, then stops the track.
        audioQueue.clear();
        prebuffer.reset();
        stopTrack();
    }

    /**
     * audioTrack is cleared first, so the voice thread sees the change and drops its reference;
     * pause plus flush discards the audio not yet played.
     */
    public final void stopTrack() {
        android.media.AudioTrack t = audioTrack;
        audioTrack = null;
        if (t == null) return;
        try { t.pause(); t.flush(); } catch (Throwable ignored) { }
        Thread vt = voiceThread;
        // The voice thread may still be writing to it: let it release the track
        // after waking out of its poll.
        if (vt != null && vt.isAlive() && Thread.currentThread() != vt) {
            tracksToRelease.add(t);
            // The wake marker gets the voice thread out of a poll of up to 30 s, so the deferred
            // release happens promptly.
            audioQueue.offer(WAKE_MARKER);
        } else {
            try { t.release(); } catch (Throwable ignored) { }
        }
    }

    /** Once per turn, before any voice: reopen the socket and resend what the turn had sent. */
    public final boolean tryReconnect() {
        // Reconnects only during a turn, before any voice, and once per turn: reconnects++ > 0
        // fails on the second call, and startTurn resets the count.
        if (!sessionActive || firstVoiceReceived || reconnects++ > 0) return false;
        host.appendDiag("Live: collegamento caduto, riapro e rimando la domanda");
        synchronized (pendingMessages) {
            // Resend everything sent in this turn.
            ready = false;
            pendingMessages.clear();
            pendingMessages.addAll(replayBuffer);
        }
        LiveSocket old = socket;
        socket = null;
        if (old != null) old.close();
        // Setting retryCount to 1 means a failed reopen is not retried again and ends the turn
        // through openSocket's catch.
        retryCount = 1;
        openSocket();
        return true;
    }

    /**
     * Runs on its own thread so a slow command never holds up the listener thread. All results are
     * collected and go back in a single toolResponse; a call whose handler throws is left out of
     * it.
     */
    public final void handleToolCall(org.json.JSONObject tc) {
        new Thread(() -> {
            org.json.JSONArray calls = tc != null ? tc.optJSONArray("functionCalls") : null;
            org.json.JSONArray responses = new org.json.JSONArray();
            // The reply has already started: tell the model not to repeat it.
            boolean spoke = outputText.length() > 0 || audioPendingSince > 0;
            String dontRepeat = spoke
                    ? " Hai già risposto a voce: non ripetere la risposta e non aggiungere altro." : "";
            if (spoke) host.appendDiag("Live: strumento chiesto a risposta già cominciata, gli dico di non ripeterla");
            for (int i = 0; calls != null && i < calls.length(); i++) {
                org.json.JSONObject fc = calls.optJSONObject(i);
                if (fc == null) continue;
                String name = fc.optString("name");
                // The whole args object is sent to renderFormula with a "plot:" prefix, so
                // {"funzioni":["x^2-4"]} becomes plot:{"funzioni":["x^2-4"]}.
                if ("mostra_grafico".equals(name)) {
                    org.json.JSONObject a = fc.optJSONObject("args") != null ? fc.optJSONObject("args") : new JSONObject();
                    host.appendDiag("Live: grafico " + GeminiClient.truncate(a.toString(), 80));
                    try {
                        String fr = tools.renderFormula("plot:" + a);
                        responses.put(new JSONObject().put("id", fc.optString("id")).put("name", name)
                                .put("response", new JSONObject().put("result", fr + dontRepeat)));
                    } catch (Exception ignored) { }
                    continue;
                }
                if ("mostra_formula".equals(name)) {
                    // A call with no args renders an empty formula.
                    String fLatex = fc.optJSONObject("args") != null ? fc.optJSONObject("args").optString("latex") : "";
                    host.appendDiag("Live: formula \"" + GeminiClient.truncate(fLatex, 50) + "\"");
                    try {
                        String fr = tools.renderFormula(fLatex);
                        responses.put(new JSONObject().put("id", fc.optString("id")).put("name", name)
                                .put("response", new JSONObject().put("result", fr + dontRepeat)));
                    } catch (Exception ignored) { }
                    continue;
                }
                // Headlines go back as the bare result, without the do-not-repeat note, and their
                // fetch time is logged in tenths of a second.
                if ("cerca_notizie".equals(name)) {
                    String q = fc.optJSONObject("args") != null
                            ? fc.optJSONObject("args").optString("ricerca") : "";
                    long cs = System.currentTimeMillis();
                    String result = tools.searchHeadlines(q);
                    host.appendDiag("Live: titoli in "
                            + (System.currentTimeMillis() - cs) / 100 / 10.0 + " s");
                    try {
                        responses.put(new JSONObject().put("id", fc.optString("id")).put("name", name)
                                .put("response", new JSONObject().put("result", result)));
                    } catch (Exception ignored) { }
                    continue;
                } else if ("foto_notizia".equals(name) || "scheda_risultato".equals(name)) {
                    // The photo call and the result-card call share one branch; the photo takes
                    // the search text and site, and the card gets the whole args object.
                    boolean photo = "foto_notizia".equals(name);
                    org.json.JSONObject a = fc.optJSONObject("args") != null ? fc.optJSONObject("args") : new JSONObject();
                    host.appendDiag("Live: " + (photo
                            ? "foto della notizia \"" + GeminiClient.truncate(a.optString("ricerca"), 40) + "\""
                            : "scheda del risultato " + GeminiClient.truncate(a.toString(), 90)));
                    try {
                        String card = photo
                                ? tools.fetchNewsPhoto(a.optString("ricerca"), a.optString("sito"))
                                : tools.fetchResultCard(a);
                        responses.put(new JSONObject().put("id", fc.optString("id")).put("name", name)
                                .put("response", new JSONObject().put("result", card + dontRepeat)));
                    } catch (Exception ignored) { }
                    continue;
                } else if ("mostra_immagine".equals(name)) {
                    String subject = fc.optJSONObject("args") != null
                            ? fc.optJSONObject("args").optString("soggetto") : "";
                    host.appendDiag("Live: immagine \"" + GeminiClient.truncate(subject, 40) + "\"");
                    try {
                        String fr = tools.showImage(subject);
                        responses.put(new JSONObject().put("id", fc.optString("id")).put("name", name)
                                .put("response", new JSONObject().put("result", fr + dontRepeat)));
                    } catch (Exception ignored) { }
                    continue;
                }
                // Any other name falls through to the command tool, so an unknown name still runs
                // "richiesta" as a command and its name is echoed back.
                String req = fc.optJSONObject("args") != null ? fc.optJSONObject("args").optString("richiesta") : "";
                long cs = System.currentTimeMillis();
                // The same request within 20 s gets the same answer without running it again.
                String result;
                // A repeat of the same request within 20000 ms reuses the stored result: asking at
                // 0 s runs the command, asking again at 12 s gets the cached answer.
                boolean hit = req.equals(lastCommand) && System.currentTimeMillis() - lastCommandAt < 20_000;
                if (hit) result = lastCommandResult;
                else {
                    try { result = tools.runCommand(req); }
                    catch (Exception ex) { result = "Errore: " + ex.getMessage(); }
                    // The result is cached even when it is an error text, so a quick repeat gets
                    // the same error back.
                    lastCommand = req; lastCommandResult = result;
                }
                // Hits refresh the time too, so requests at 0 s, 15 s and 30 s all hit, because
                // each one comes within 20 s of the one before.
                lastCommandAt = System.currentTimeMillis();
                if (hit) host.appendDiag("Live: comando ripetuto da Gemini, stessa risposta");
                else host.appendDiag("Live: comando \"" + GeminiClient.truncate(req, 50) + "\" in " + (System.currentTimeMillis() - cs) / 100 / 10.0 + " s → " + GeminiClient.truncate(result, 60));
                try {
                    responses.put(new JSONObject().put("id", fc.optString("id"))
                            .put("name", fc.optString("name", "azione_orologio"))
                            .put("response", new JSONObject().put("result", result)));
                } catch (Exception ignored) { }
            }
            try {
                // Sent through sendToSocket rather than sendOrQueue, so it is not kept for replay
                // and is dropped if no socket exists.
                sendToSocket(new JSONObject().put("toolResponse",
                        new JSONObject().put("functionResponses", responses)).toString());
            } catch (Exception ignored) { }
        }, "live-comando").start();
    }

    /**
     * Builds the first message of every socket. It reads modelName, the voice, the model that
     * refused thinking, systemContext and searchRetries at call time, so every retry gets the
     * current settings.
     */
    public final JSONObject buildSetupMessage() throws JSONException {
        JSONObject setup = new JSONObject();
        // The API expects the "models/" prefix, which fetchModelName removed from the listed
        // names.
        setup.put("model", "models/" + modelName);
        JSONObject genConfig = new JSONObject()
                .put("responseModalities", new org.json.JSONArray().put("AUDIO"))
                .put("speechConfig", new JSONObject().put("voiceConfig",
                        new JSONObject().put("prebuiltVoiceConfig",
                                new JSONObject().put("voiceName", host.getVoice()))));
        // Thinking off, unless this model refused it before (see handleClosed).
        if (!modelName.equals(host.getLiveThinkKo())) {
            genConfig.put("thinkingConfig", new JSONObject().put("thinkingBudget", 0));
        }
        setup.put("generationConfig", genConfig);
        // systemContext is the text connect received; per-turn data goes separately through
        // startTurn's clientContent.
        setup.put("systemInstruction", new JSONObject().put("parts",
                new org.json.JSONArray().put(new JSONObject().put("text", systemContext))));
        // The catch-all command function; handleToolCall's final branch reads its "richiesta"
        // argument and passes it to runCommand.
        org.json.JSONObject tool = new org.json.JSONObject()
                .put("name", "azione_orologio")
                .put("description", "Esegue comandi e richieste su orologio, telefono e casa dell'utente: "
                        + "chiamate, messaggi e chat WhatsApp e Telegram (leggere, mostrare, mandare, vocali, foto), "
                        + "dispositivi di Google Home, sveglie e timer, promemoria, torcia, volume, luminosità, "
                        + "DPI (densità) dello schermo, dimensione del testo delle risposte, meteo, notizie, "
                        + "posizione, passi e battito, agenda e qualsiasi cosa riguardi i suoi dispositivi o dati "
                        + "personali.")
                .put("parameters", new org.json.JSONObject().put("type", "OBJECT")
                        .put("properties", new org.json.JSONObject().put("richiesta",
                                new org.json.JSONObject().put("type", "STRING").put("description",
                                        "La richiesta dell'utente, completa e nella sua lingua. "
                                                + "Chiama la funzione una sola volta per richiesta e usa subito il risultato.")))
                        .put("required", new org.json.JSONArray().put("richiesta")));
        // Read by the "cerca_notizie" branch, which passes "ricerca" to searchHeadlines.
        org.json.JSONObject newsTool = new org.json.JSONObject()
                .put("name", "cerca_notizie")
                .put("description", "Cerca con Google, sui siti aggiornati, la risposta su notizie, cronaca, "
                        + "sport, risultati, partite, gare, classifiche, politica, borsa: da usare SEMPRE prima di "
                        + "rispondere su questi argomenti. Restituisce i fatti verificati.")
                .put("parameters", new org.json.JSONObject().put("type", "OBJECT")
                        .put("properties", new org.json.JSONObject().put("ricerca",
                                new org.json.JSONObject().put("type", "STRING").put("description",
                                        "Breve ricerca (2-6 parole) nella lingua dell'utente, es. "
                                                + "'Juventus risultato', 'MotoGP Qatar'.")))
                        .put("required", new org.json.JSONArray().put("ricerca")));
        // Read by the "mostra_immagine" branch, which passes "soggetto" to showImage.
        org.json.JSONObject imageTool = new org.json.JSONObject()
                .put("name", "mostra_immagine")
                .put("description", "Mostra sullo schermo dell'orologio, in fondo alla risposta, l'immagine di "
                        + "Wikipedia di una cosa concreta che si può vedere: opera d'arte, monumento, luogo, città, "
                        + "animale, pianta, oggetto, personaggio storico. Risponde subito.")
                .put("parameters", new org.json.JSONObject().put("type", "OBJECT")
                        .put("properties", new org.json.JSONObject().put("soggetto",
                                new org.json.JSONObject().put("type", "STRING").put("description",
                                        "Titolo della voce di Wikipedia nella lingua dell'utente, "
                                                + "es. 'Colosseo', 'Gioconda'.")))
                        .put("required", new org.json.JSONArray().put("soggetto")));
        // Read by the "mostra_formula" branch, which passes "latex" unchanged to renderFormula.
        org.json.JSONObject formulaTool = new org.json.JSONObject()
                .put("name", "mostra_formula")
                .put("description", "Mostra sullo schermo, disegnata, una formula (matematica, fisica, chimica) o un "
                        + "calcolo scritto in LaTeX. Usala ogni volta che nella risposta c'è una formula da far vedere, "
                        + "anche più volte (una per formula). Risponde subito.")
                .put("parameters", new org.json.JSONObject().put("type", "OBJECT")
                        .put("properties", new org.json.JSONObject().put("latex",
                                new org.json.JSONObject().put("type", "STRING").put("description",
                                        "La formula in LaTeX, senza $, es. 'a^2 + b^2 = c^2', 'E = mc^2', "
                                                + "'x = \\frac{-b \\pm \\sqrt{b^2-4ac}}{2a}'.")))
                        .put("required", new org.json.JSONArray().put("latex")));
        // Only "funzioni" is required; the x range fields reach the renderer inside the plot:
        // JSON, whether or not they are present.
        org.json.JSONObject graphTool = new org.json.JSONObject()
                .put("name", "mostra_grafico")
                .put("description", "Disegna sullo schermo il grafico di una o più funzioni di x (fino a 3), con "
                        + "assi e griglia. Usala quando l'utente chiede il grafico o l'andamento di una funzione. "
                        + "Risponde subito.")
                .put("parameters", new org.json.JSONObject().put("type", "OBJECT")
                        .put("properties", new org.json.JSONObject()
                                .put("funzioni", new org.json.JSONObject().put("type", "ARRAY")
                                        .put("items", new org.json.JSONObject().put("type", "STRING"))
                                        .put("description", "Funzioni di x con sintassi semplice, es. "
                                                + "'x^2-4', 'sin(x)', '1/x', 'sqrt(x)', 'exp(x)', 'ln(x)'"))
                                .put("x_min", new org.json.JSONObject().put("type", "NUMBER")
                                        .put("description", "Inizio dell'intervallo di x"))
                                .put("x_max", new org.json.JSONObject().put("type", "NUMBER")
                                        .put("description", "Fine dell'intervallo di x")))
                        .put("required", new org.json.JSONArray().put("funzioni")));
        // Read by the shared photo branch, which passes "ricerca" and "sito" to fetchNewsPhoto; a
        // missing site arrives as an empty string.
        org.json.JSONObject newsPhotoTool = new org.json.JSONObject()
                .put("name", "foto_notizia")
                .put("description", "Mostra sullo schermo, in fondo alla risposta, la foto della notizia più recente "
                        + "su un argomento di cronaca, attualità o sport, con la fonte. Risponde subito.")
                .put("parameters", new org.json.JSONObject().put("type", "OBJECT")
                        .put("properties", new org.json.JSONObject()
                                .put("ricerca", new org.json.JSONObject().put("type", "STRING").put("description",
                                        "Breve ricerca di notizie (2-6 parole) nella lingua dell'utente, es. 'Salernitana Inter'."))
                                .put("sito", new org.json.JSONObject().put("type", "STRING").put("description",
                                        "Per lo sport: dominio del sito ufficiale del campionato o della "
                                        + "federazione, se c'è (es. motogp.com, formula1.com, legaseriea.it, "
                                        + "uefa.com, atptour.com); altrimenti vuoto.")))
                        .put("required", new org.json.JSONArray().put("ricerca")));
        // Field schema for the result card; fetchResultCard receives these fields as the raw args
        // object, with only the teams required.
        org.json.JSONObject resultsSchema = new org.json.JSONObject()
                .put("casa", new org.json.JSONObject().put("type", "STRING").put("description", "Squadra di casa"))
                .put("ospite", new org.json.JSONObject().put("type", "STRING").put("description", "Squadra ospite"))
                .put("gol_casa", new org.json.JSONObject().put("type", "INTEGER")
                        .put("description", "Gol della squadra di casa (non metterlo se non si è giocata)"))
                .put("gol_ospite", new org.json.JSONObject().put("type", "INTEGER")
                        .put("description", "Gol della squadra ospite (non metterlo se non si è giocata)"))
                .put("competizione", new org.json.JSONObject().put("type", "STRING")
                        .put("description", "Es. 'Serie B', 'Champions League'"))
                .put("data", new org.json.JSONObject().put("type", "STRING")
                        .put("description", "Data breve, es. '7 nov' o 'dom 9 nov 15:00'"))
                .put("stato", new org.json.JSONObject().put("type", "STRING")
                        .put("description", "'finale', 'in corso' o 'programmata'"))
                .put("marcatori", new org.json.JSONObject().put("type", "ARRAY")
                        .put("description", "Chi ha segnato, in ordine di tempo (vuoto se non si sa o se non si è giocata)")
                        .put("items", new org.json.JSONObject().put("type", "OBJECT")
                                .put("properties", new org.json.JSONObject()
                                        .put("squadra", new org.json.JSONObject().put("type", "STRING")
                                                .put("description", "casa o ospite"))
                                        .put("nome", new org.json.JSONObject().put("type", "STRING")
                                                .put("description", "Cognome del giocatore"))
                                        .put("minuto", new org.json.JSONObject().put("type", "STRING")
                                                .put("description", "Es. 23 o 45+2"))
                                        .put("tipo", new org.json.JSONObject().put("type", "STRING")
                                                .put("description", "rigore, autogol o vuoto")))
                                .put("required", new org.json.JSONArray().put("squadra").put("nome"))));
        // Read by the shared branch, which hands the whole args object to fetchResultCard.
        org.json.JSONObject resultTool = new org.json.JSONObject()
                .put("name", "scheda_risultato")
                .put("description", "Mostra sullo schermo la scheda grafica del risultato di una partita (o della "
                        + "prossima partita), con i marcatori e il minuto dei gol. Chiamala ogni volta che dici un "
                        + "risultato, anche se l'hai già mostrata. Risponde subito.")
                .put("parameters", new org.json.JSONObject().put("type", "OBJECT")
                        .put("properties", resultsSchema)
                        .put("required", new org.json.JSONArray().put("casa").put("ospite")));
        // After a failed setup the retry goes without googleSearch.
        org.json.JSONArray tools = new org.json.JSONArray()
                .put(new org.json.JSONObject().put("functionDeclarations", new org.json.JSONArray()
                        .put(tool).put(newsTool).put(imageTool).put(formulaTool)
                        .put(graphTool).put(newsPhotoTool)
                        .put(resultTool)));
        // googleSearch is declared only until handleClosed's second fallback sets searchRetries to
        // 1.
        if (searchRetries == 0) tools.put(new org.json.JSONObject().put("googleSearch", new org.json.JSONObject()));
        setup.put("tools", tools);
        // Automatic activity detection is off, so the turn boundaries come only from the
        // activityStart and activityEnd messages that startTurn and endUserTurn send.
        setup.put("realtimeInputConfig", new org.json.JSONObject()
                .put("automaticActivityDetection", new org.json.JSONObject().put("disabled", true)));
        // Makes the server send inputTranscription, which handleServerMessage adds to inputText.
        setup.put("inputAudioTranscription", new org.json.JSONObject());   // your voice as text
        // Makes the server send outputTranscription, which feeds outputText alongside the audio.
        setup.put("outputAudioTranscription", new org.json.JSONObject()); // the reply as text
        // The setup fields are wrapped under a single "setup" key, the one message the socket
        // sends before setupComplete.
        return new org.json.JSONObject().put("setup", setup);
    }

}
