/*
 * Asks the Gateway's "calendario" service for a month index and posts the reply, or the
 * exception's message, to the activity's handler as a MonthResultHandler. It also records a start
 * time so the handler can log how long the round trip took.
 */
package it.gemini.watch;

import org.json.JSONObject;

// Legge in background l'indice del mese dal Gateway e passa il risultato al thread dell'interfaccia.
    public class MonthLoader implements Runnable {
        public final CalendarioActivity activity;
        public final String month;
        public final int requestId;
        public final JSONObject cached;
        public MonthLoader(CalendarioActivity activity, String month, int requestId, JSONObject cached) {
            this.activity = activity; this.month = month; this.requestId = requestId; this.cached = cached;
        }
        @Override
        public void run() {
            // Taken before the request. The handler subtracts it when it runs, so the logged time
            // also includes the wait in the handler's queue.
            long started = System.currentTimeMillis();
            JSONObject j = null; String err = null;
            try {
                // Una richiesta sola, senza ripetizioni.
                j = GatewayClient.sendChecked("calendario",
                        new JSONObject().put("azione", "mese").put("mese", month), 15000L);
            } catch (Exception e) { err = e.getMessage(); }
            final JSONObject result = j;
            final String error = err;
            CalendarioActivity.getHandler(activity).post(new MonthResultHandler(this, result, error, started));
        }
    }
