/*
 * Asks the Gateway's "calendario" service for the events of one date and posts the reply, or the
 * exception's message, to the activity's handler as a DayListResultHandler. The request id and
 * cached JSON are passed along unchanged so the handler can drop late replies and fall back to the
 * cache.
 */
package it.gemini.watch;

import org.json.JSONObject;

// Legge in background gli eventi di un giorno dal Gateway e passa il risultato al thread dell'interfaccia.
    public class DayListLoader implements Runnable {
        public final CalendarioActivity activity;
        public final String date;
        public final int requestId;
        public final JSONObject cached;
        public DayListLoader(CalendarioActivity activity, String date, int requestId, JSONObject cached) {
            this.activity = activity; this.date = date; this.requestId = requestId; this.cached = cached;
        }
        @Override
        public void run() {
            // At most one of j and err is set: j stays null when sendChecked throws, and err can
            // also be null if the exception has no message.
            JSONObject j = null; String err = null;
            try {
                // Un giorno solo (giorni=1).
                j = GatewayClient.sendChecked("calendario",
                        new JSONObject().put("azione", "elenco").put("data", date).put("giorni", 1), 15000L);
            } catch (Exception e) { err = e.getMessage(); }
            final JSONObject result = j;
            final String error = err;
            CalendarioActivity.getHandler(activity).post(new DayListResultHandler(this, result, error));
        }
    }
