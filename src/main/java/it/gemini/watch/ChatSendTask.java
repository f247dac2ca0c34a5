/*
 * Runs off the UI thread to deliver a chat message or start a call, choosing a route and falling
 * back when it fails. A linked Telegram chat goes straight through TgWatch when that is ready, and
 * a message with a WhatsApp chat id goes through WaWatch when that is ready. Everything else goes
 * through the Gateway. If a direct send fails, it is retried through the Gateway, and if the
 * Gateway fails, the direct route is tried. Any exception that escapes becomes a localized error
 * text, and ChatSendDone is posted with the outcome either way.
 */
package it.gemini.watch;

/** Sends a WhatsApp/Telegram message or starts a call, directly from the watch or through the Gateway. */
public class ChatSendTask implements Runnable {

    /** The host activity. */
    public final MainActivity activity;

    public final org.json.JSONObject object;
    public final boolean isMessage;
    public final String text;
    public final android.widget.Button button;

    public ChatSendTask(MainActivity activity, org.json.JSONObject object, boolean isMessage, String text, android.widget.Button button) {
        this.activity = activity;
        this.object = object;
        this.isMessage = isMessage;
        this.text = text;
        this.button = button;
    }

    @Override
    public void run() {
        String result;
        try {
            // Every Gateway route uses this same payload. The quoted text "cita" is added only for
            // messages, and only when it is not empty.
            org.json.JSONObject payload = new org.json.JSONObject()
                .put("chi", object.optString("nome")).put("numero", object.optString("numero"));
            if (isMessage) payload.put("testo", text);
            if (isMessage && object.optString("cita").length() > 0) payload.put("cita", object.optString("cita"));
            // chat id for sending WhatsApp directly from the watch; empty for calls
            String watchId = isMessage ? MainActivity.getSenderName(activity, object) : "";
            // Telegram chats can be sent directly from the watch when linked
            boolean tg = isMessage && object.optString("nome").endsWith(" · Telegram") && TgWatch.isLinked();
            // Telegram is sent directly only when the chat is Telegram, linked and ready. A linked
            // chat that is not ready falls through to the later branches.
            if (tg && TgWatch.isReady()) {
                try {
                    result = TgWatch.sendTextMessage(object.optString("nome"), text, object.optString("cita"));
                } catch (Exception directError) {
                    MainActivity.getDebugLog(activity).appendDiag("Telegram dall'orologio non riuscito (" + GeminiClient.truncate(String.valueOf(directError.getMessage()), 80) + "): provo con Gateway");
                    // The fallback uses the 30 s message timeout, and a missing "esito" field
                    // reads as the localized sent text. If this Gateway call throws too, the outer
                    // catch turns it into the error result.
                    result = GatewayClient.sendChecked("whatsapp", payload, 30000L).optString("esito", Localizer.getText("sent"));
                }
            } else if (watchId.length() > 0 && WaWatch.isReady()) {
                try {
                    result = WaWatch.sendTextQuote(object.optString("nome"), watchId, text, object.optString("cita"));
                } catch (Exception directError) {
                    MainActivity.getDebugLog(activity).appendDiag("WhatsApp dall'orologio non riuscito (" + GeminiClient.truncate(String.valueOf(directError.getMessage()), 80) + "): provo con Gateway");
                    result = GatewayClient.sendChecked("whatsapp", payload, 30000L).optString("esito", Localizer.getText("sent"));
                }
            } else {
                try {
                    // Calls wait 15 s and messages 30 s. The default result text also depends on
                    // which of the two was sent.
                    result = GatewayClient.sendChecked(isMessage ? "whatsapp" : "chiama", payload, isMessage ? 30000L : 15000L).optString("esito", isMessage ? Localizer.getText("sent") : Localizer.getText("callStarted"));
                } catch (Exception sendError) {
                    // When the Gateway fails, a Telegram chat is retried directly, and then a chat
                    // that has a WhatsApp id. Anything else is rethrown to the outer catch,
                    // including every call, because tg is false and watchId is empty for calls.
                    if (tg) {
                        MainActivity.getDebugLog(activity).appendDiag("Gateway non risponde (" + GeminiClient.truncate(String.valueOf(sendError.getMessage()), 60) + "): Telegram dall'orologio");
                        result = TgWatch.sendTextMessage(object.optString("nome"), text, object.optString("cita"));
                    } else if (watchId.length() > 0) {
                        MainActivity.getDebugLog(activity).appendDiag("Gateway non risponde (" + GeminiClient.truncate(String.valueOf(sendError.getMessage()), 60) + "): WhatsApp dall'orologio");
                        result = WaWatch.sendTextQuote(object.optString("nome"), watchId, text, object.optString("cita"));
                    } else throw sendError;
                }
            }
            // Reached only when one of the routes returned a result.
            MainActivity.getDebugLog(activity).appendDiag((isMessage ? "WhatsApp a " : "Chiamata a ") + object.optString("nome") + ": " + result);
        } catch (Exception e) {
            // This error text reaches the user through ChatSendDone in the same way as a normal
            // result.
            result = Localizer.getText("error", e.getMessage());
        }
        // Posting to the main handler moves the button and view updates onto the UI thread.
        MainActivity.getMainHandler(activity).post(new ChatSendDone(this, result));
    }
}
