/*
 * Applies a month-index reply on the handler's thread, after checking that the activity is alive
 * and the request is still current. There are three outcomes. A failed call shows the cache time
 * or an error. A reply without "giorni" shows its "esito" text or an update prompt. A full reply
 * updates the day counts, caches the month and may reset today. Each outcome is logged, and the
 * view is re-rendered afterwards.
 */
package it.gemini.watch;

import org.json.JSONObject;

public class MonthResultHandler implements Runnable {
        public final MonthLoader loader;
        public final JSONObject result;
        public final String error;
        public final long started;
        public MonthResultHandler(MonthLoader loader, JSONObject result, String error, long started) {
            this.loader = loader; this.result = result; this.error = error; this.started = started;
        }
        @Override
        public void run() {
            // A reply whose requestId no longer matches the activity's month id belongs to an
            // older month request and is dropped.
            if (CalendarioActivity.isDestroyed(loader.activity) || loader.requestId != CalendarioActivity.getMonthRequestId(loader.activity)) return;
            // The call failed. If a cache exists, the month status shows when it was saved;
            // otherwise it shows the error text. Only the status is changed here.
            if (result == null) {
                CalendarioActivity.setMonthStatus(loader.activity,
                        loader.cached != null ? CalendarioActivity.updatedLabel(loader.cached.optLong("t")) : Localizer.getText("error", error));
                CalendarioActivity.getLogger(loader.activity).log("Calendario: mese " + loader.month + " non letto: " + error
                        + (loader.cached != null ? " (mostrato dalla cache)" : ""));
            } else if (result.optJSONObject("giorni") == null) {
                // Risposta senza "giorni": Gateway vecchio o senza permesso.
                CalendarioActivity.setMonthStatus(loader.activity, result.optString("esito").length() > 0
                        ? result.optString("esito")
                        : Localizer.pickByLanguage("Aggiorna Gateway Assistant per vedere i giorni con eventi",
                                "Update Gateway Assistant to see which days have events",
                                "Actualiza Gateway Assistant para ver los días con eventos",
                                "Mettez à jour Gateway Assistant pour voir les jours avec des événements",
                                "Atualize o Gateway Assistant para ver os dias com eventos",
                                "Atualize o Gateway Assistant para ver os dias com eventos",
                                "Актуализирайте Gateway Assistant, за да видите дните със събития",
                                "Etkinlikli günleri görmek için Gateway Assistant'ı güncelleyin",
                                "Aktualisiere Gateway Assistant, um zu sehen, an welchen Tagen es Termine gibt"));
                CalendarioActivity.getLogger(loader.activity).log("Calendario: mese " + loader.month + " senza \"giorni\" (Gateway vecchio o senza permesso)");
            } else {
                // The returned count is used only in the log line below, as the number of days
                // with events.
                int days = CalendarioActivity.applyDayCounts(loader.activity, result);
                // Only "giorni", "singoli", "barre" and "righe" are cached under "m_" plus the
                // month, with "righe" defaulting to 0. A failed write is ignored.
                try { CalendarioActivity.cacheJson(loader.activity, "m_" + loader.month, new JSONObject()
                        .put("giorni", result.optJSONObject("giorni")).put("singoli", result.optJSONObject("singoli"))
                        .put("barre", result.optJSONArray("barre")).put("righe", result.optInt("righe", 0))); }
                catch (Exception ignored) {}
                // "Oggi" come lo vede il Gateway.
                String serverToday = result.optString("oggi");
                // A missing "oggi" yields an empty string and is skipped. Only a value exactly 10
                // characters long replaces the activity's today.
                if (serverToday.length() == 10) CalendarioActivity.setToday(loader.activity, serverToday);
                CalendarioActivity.setMonthStatus(loader.activity, "");
                CalendarioActivity.getLogger(loader.activity).log("Calendario: mese " + loader.month + ", "
                        + days + " giorni con eventi, "
                        + (CalendarioActivity.getBars(loader.activity) != null ? CalendarioActivity.getBars(loader.activity).length() : 0) + " serie (Gateway in "
                        + (System.currentTimeMillis() - started) + " ms"
                        + (loader.cached != null ? ", prima dalla cache" : "") + ")");
            }
            CalendarioActivity.renderView(loader.activity);
        }
    }
