/*
 * Applies a day-list reply on the handler's thread. It drops replies for a destroyed activity or
 * an outdated request. Otherwise it either shows the "eventi" array and caches it under "d_" plus
 * the date, or falls back to an error text or the cache's update time. Every reply that passes the
 * guard ends with a re-render.
 */
package it.gemini.watch;

import org.json.JSONArray;
import org.json.JSONObject;

public class DayListResultHandler implements Runnable {
        public final DayListLoader loader;
        public final JSONObject result;
        public final String error;
        public DayListResultHandler(DayListLoader loader, JSONObject result, String error) { this.loader = loader; this.result = result; this.error = error; }
        @Override
        public void run() {
            // Only the reply whose requestId still equals the activity's current day id is
            // applied, so a slower earlier request cannot overwrite a newer day.
            if (CalendarioActivity.isDestroyed(loader.activity) || loader.requestId != CalendarioActivity.getDayRequestId(loader.activity)) return;
            JSONArray day = result != null ? result.optJSONArray("eventi") : null;
            if (day == null) {
                // Senza risposta ma con la cache si mostra quando è stata aggiornata;
                // altrimenti si svuotano gli eventi e si mostra l'errore.
                if (result != null || loader.cached == null) {
                    CalendarioActivity.setEvents(loader.activity, null);
                    CalendarioActivity.setDayStatus(loader.activity, result != null
                            ? result.optString("esito", Localizer.getText("error", "?"))
                            : Localizer.getText("error", error));
                } else {
                    CalendarioActivity.setDayStatus(loader.activity, CalendarioActivity.updatedLabel(loader.cached.optLong("t")));
                }
            } else {
                CalendarioActivity.setEvents(loader.activity, day);
                // A failed cache write is ignored so the fresh events are still shown.
                try { CalendarioActivity.cacheJson(loader.activity, "d_" + loader.date, new JSONObject().put("eventi", day)); } catch (Exception ignored) {}
                CalendarioActivity.setDayStatus(loader.activity, day.length() > 0 ? "" : CalendarioActivity.noEventsLabel());
                CalendarioActivity.getLogger(loader.activity).log("Calendario: " + day.length() + " eventi il " + loader.date);
            }
            CalendarioActivity.renderView(loader.activity);
        }
    }
