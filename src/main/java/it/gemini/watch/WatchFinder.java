/*
 * Lets the watch be found and reports its position. startOrologioTrova raises the alarm volume,
 * posts a high-importance notification and runs a main-thread tone-and-vibration loop, then sends
 * a position; stopOrologioTrova or a one-minute cap ends the loop. requestAndSendOrologioPosition
 * runs fetchLocation on a worker thread and posts the fix to the Gateway as posizione_orologio;
 * fetchLocation returns a recent precise cached fix or waits for a fresh one. Static state ties
 * these together: orologioLastTs throttles routine sends, orologioTrovaActive and
 * orologioTrovaGiro end old loops, and orologioTone and orologioTrovaSavedVolume hold what stop
 * releases and restores. Other helpers manage continuous updates, cached fixes and walking
 * navigation.
 */
package it.gemini.watch;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * "Trova l'orologio" e posizione dell'orologio mandata al Gateway.
 *
 * Il contesto resta sempre un parametro, mai un campo statico.
 */
public abstract class WatchFinder {

    /**
     * Bound to the main looper, so the search loop's ticks run on the main thread whichever thread
     * called startOrologioTrova.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Momento dell'ultimo invio della posizione dell'orologio. */
    public static volatile long orologioLastTs = 0;

    // --- effetto "Trova l'orologio": suono forte + vibrazione fino a fermarlo

    public static volatile boolean orologioTrovaActive = false;
    /** Numero dell'ultimo ciclo avviato: i cicli più vecchi si fermano da soli. */
    private static volatile int orologioTrovaGiro = 0;
    /**
     * Created by startOrologioTrova on the alarm stream and released and nulled by
     * stopOrologioTrova; it is also null when creation failed, and the loop then skips the tone.
     */
    public static ToneGenerator orologioTone;

    /**
     * Called by the worker thread once a fix is obtained, and returns the value it stores. Because
     * the field starts at zero, the first routine request is never throttled.
     */
    public static long setOrologioLastTs(final long value) {
        orologioLastTs = value;
        return value;
    }

    /** True finché l'effetto "Trova l'orologio" del lato orologio è in corso. */
    public static boolean isOrologioTrovaActive() {
        return orologioTrovaActive;
    }
    /** Volume del flusso ALLARME prima dell'effetto, per ripristinarlo. */
    public static int orologioTrovaSavedVolume = -1;

    /**
     * Either fine or coarse location is enough; the location readers below return null early when
     * neither is granted.
     */
    public static boolean hasLocationPermission(final Context context) {
        return context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == android.content.pm.PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                   == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Chiede aggiornamenti della posizione ogni 2 s da GPS e rete, passandoli a sink;
     * null se nessuno dei due provider è attivo.
     */
    public static LocationListener startLocationUpdates(
            final Context context, final java.util.function.Consumer<Location> sink) {
        // Missing permission returns null without a diagnostic line.
        if (!hasLocationPermission(context)) return null;
        try {
            final LocationManager lm =
                    (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // One listener serves both providers, so sink may get GPS and network fixes
            // interleaved, and a single removeUpdates in stopLocationUpdates detaches both.
            final LocationListener ll = createLocationListener(sink);
            int started = 0;
            for (final String provider : new String[]{
                    LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                // A provider is used only when the device has it and it is switched on. A 2000 ms
                // interval with a 0 m minimum distance keeps fixes coming even when the watch
                // stays still, and they are delivered on the main looper.
                if (lm.getAllProviders().contains(provider)
                        && lm.isProviderEnabled(provider)) {
                    lm.requestLocationUpdates(provider, 2_000, 0, ll,
                            android.os.Looper.getMainLooper());
                    started++;
                }
            }
            // If neither provider was started, the listener is dropped and null tells the caller
            // there is nothing to stop.
            if (started > 0) return ll;
        } catch (Exception e) {
            new Prefs(context).appendDiag("Posizione dell'orologio non letta: "
                    + GeminiClient.truncate(String.valueOf(e.getMessage()), 60));
            return null;
        }
        return null;
    }

    /** Toglie gli aggiornamenti della posizione avviati con startLocationUpdates. */
    public static void stopLocationUpdates(
            final Context context, final LocationListener listener) {
        // A null listener, as returned when no provider started, does nothing, so callers can pass
        // the startLocationUpdates result straight back.
        if (listener == null) return;
        try {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                    .removeUpdates(listener);
        } catch (Exception ignored) {
        }
    }

    /** LocationListener che passa ogni nuova posizione a sink. */
    public static LocationListener createLocationListener(final Consumer<Location> sink) {
        // Only onLocationChanged acts; the provider and status callbacks are empty, so a provider
        // switched off simply stops sending fixes.
        return new LocationListener() {
            @Override
            public void onLocationChanged(final Location location) {
                sink.accept(location);
            }

            @Override
            public void onProviderDisabled(final String provider) {
            }

            @Override
            public void onProviderEnabled(final String provider) {
            }

            @Override
            public void onStatusChanged(final String provider, final int status, final Bundle extras) {
            }
        };
    }

    /**
     * Ultima posizione conosciuta senza chiedere nuove letture al provider:
     * la più recente fra i provider attivi, se ha meno di due minuti.
     */
    public static Location getRecentLocation(final Context context) {
        if (!hasLocationPermission(context)) return null;
        try {
            final LocationManager lm =
                    (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            // getProviders(true) lists only enabled providers, and the fix with the latest
            // timestamp wins whatever its accuracy.
            for (final String provider : lm.getProviders(true)) {
                final Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
            // Age is measured against wall-clock time: a fix taken 90 s ago is returned, one taken
            // 130 s ago gives null. Any exception also gives null.
            return best != null
                    && System.currentTimeMillis() - best.getTime() < 120_000
                    ? best : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Navigazione a piedi verso le coordinate: Google Maps, altrimenti un'app di mappe. */
    public static boolean openNavigation(final Context context, final double lat,
            final double lon, final String label) {
        try {
            // First choice is the Google Maps walking-navigation URI, e.g. lat 45.5 and lon 9.2
            // give google.navigation:q=45.5,9.2&mode=w. If that package cannot take it,
            // startActivity throws and the generic fallback runs. FLAG_ACTIVITY_NEW_TASK lets a
            // non-activity context start it.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("google.navigation:q=" + lat + "," + lon + "&mode=w"))
                    .setPackage("com.google.android.apps.maps")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            new Prefs(context).appendDiag("Trova il telefono: navigazione con Google Maps");
            return true;
        } catch (Exception e) {
            try {
                // The fallback is a geo: URI any map app may claim, with the URL-encoded label in
                // parentheses as the pin name, e.g. geo:45.5,9.2?q=45.5,9.2(Casa).
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("geo:" + lat + "," + lon + "?q=" + lat + "," + lon
                                + "(" + Uri.encode(label) + ")"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                new Prefs(context).appendDiag("Trova il telefono: navigazione con un'app di mappe");
                return true;
            } catch (Exception e2) {
                // Reached when neither intent could be started, so the caller gets false.
                new Prefs(context).appendDiag("Trova il telefono: nessuna app di navigazione sull'orologio");
                return false;
            }
        }
    }

    public static String getDeviceKey() {
        // Joins device type and id with a vertical bar; it reads the static Prefs.appContext
        // rather than taking a context.
        return DeviceInfo.getDeviceType() + "|" + DeviceInfo.getDeviceId(Prefs.appContext);
    }

    public static boolean isOrologioTrovaRunning() {
        return orologioTrovaActive;
    }

    /** Già segnalato in diagnostica che manca il permesso di posizione. */
    public static volatile boolean orologioPosizioneGrigia = false;

    public static ToneGenerator getOrologioTone() {
        return orologioTone;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * Effetto "Trova l'orologio": suono forte + vibrazione continui, fermi
     * toccando la notifica o il pulsante. Suona anche se l'orologio è
     * silenzioso: alza il volume del flusso ALLARME, poi lo ripristina.
     */
    public static void startOrologioTrova(final Context context) {
        // Repeated starts while active do nothing, so only stopOrologioTrova re-arms the effect;
        // the flag is set before any other step.
        if (orologioTrovaActive) return;
        orologioTrovaActive = true;
        new Prefs(context).appendDiag("Trova l'orologio: Gateway lo cerca");
        // Notifica che, toccata, riapre l'app e ferma la ricerca.
        try {
            final android.app.NotificationManager nm = (android.app.NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only once, and its importance is fixed at creation, so
            // changed constructor arguments do not affect a channel that already exists.
            if (nm.getNotificationChannel("trova") == null) {
                final android.app.NotificationChannel ch =
                        new android.app.NotificationChannel("trova", Localizer.pickByLanguage("Trova l'orologio", "Find the watch", "Buscar el reloj", "Trouver la montre", "Encontrar o relógio", "Encontrar o relógio", "Намери часовника", "Saati bul", "Die Uhr finden"), android.app.NotificationManager.IMPORTANCE_HIGH);
                ch.enableVibration(true);
                nm.createNotificationChannel(ch);
            }
            // Request code and notification id are both 4321, and stopOrologioTrova cancels that
            // same id. FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent, and
            // Android 12 and later require an explicit mutability flag.
            final android.app.PendingIntent open = android.app.PendingIntent.getActivity(context,
                    4321,
                    new Intent(context, MainActivity.class).putExtra("trova", "trovato")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT);
            // Tapping opens MainActivity with the extra trova=trovato, and setAutoCancel removes
            // the notification at the same time.
            nm.notify(4321, new android.app.Notification.Builder(context, "trova")
                    .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                    .setContentTitle("⌚ " + Localizer.pickByLanguage("Eccomi!", "Here I am!", "¡Aquí estoy!", "Me voici !", "Estou aqui!", "Estou aqui!", "Тук съм!", "Buradayım!", "Hier bin ich!"))
                    .setContentText(Localizer.pickByLanguage("Il telefono cerca l'orologio: tocca per fermare", "The phone is looking for the watch: tap to stop", "El teléfono busca el reloj: toca para detener", "Le téléphone cherche la montre : touchez pour arrêter", "O telemóvel procura o relógio: toque para parar", "O celular procura o relógio: toque para parar", "Телефонът търси часовника: докоснете, за да спрете", "Telefon saati arıyor: durdurmak için dokunun", "Das Telefon sucht die Uhr: tippen zum Stoppen"))
                    .setContentIntent(open).setAutoCancel(true).build());
        } catch (Exception ignored) {
        }
        // Suono forte + vibrazione continui, fino a STOP.
        try {
            final AudioManager am =
                    (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // The current alarm volume is saved before the maximum is forced, so stopOrologioTrova
            // can restore it. If a later step in this block throws, the saved value is still kept
            // and restored.
            orologioTrovaSavedVolume = am.getStreamVolume(AudioManager.STREAM_ALARM);
            am.setStreamVolume(AudioManager.STREAM_ALARM,
                    am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
            // 100 is the top of ToneGenerator's 0 to 100 volume scale, on the alarm stream just
            // raised.
            orologioTone = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
        } catch (Exception e) {
            // Without a tone the loop still vibrates.
            orologioTone = null;
            new Prefs(context).appendDiag("Trova l'orologio: suono non disponibile ("
                    + GeminiClient.truncate(String.valueOf(e.getMessage()), 50) + ")");
        }
        // start bounds this run to one minute, and giro identifies it to the loop.
        final long start = System.currentTimeMillis();
        // Incremented before posting, so the loop's first check already sees its own number as
        // current.
        final int giro = ++orologioTrovaGiro;
        mainHandler.post(new Runnable() {
            public void run() {
                // Checking the flag and the loop number first is what ends the loop after
                // stopOrologioTrova or a newer start. Nothing removes the posted callback.
                if (!isOrologioTrovaActive() || giro != orologioTrovaGiro) return;
                // With a tick every 1.5 s, the cap is reached after about 40 rounds.
                if (System.currentTimeMillis() - start > 60_000) {
                    // Mai più di un minuto, anche se non lo si ferma.
                    stopOrologioTrova(context);
                    return;
                }
                // Each tick vibrates with the pattern {0, 800} and plays tone type 93 for 700 ms.
                // The tone re-reads orologioTone because stopOrologioTrova can release and null it
                // between ticks.
                Actions.vibrate(context, new long[]{0, 800});
                try {
                    if (getOrologioTone() != null)
                        getOrologioTone().startTone(93, 700);
                } catch (Exception ignored) {
                }
                // Re-posting the same Runnable keeps a single callback per run in the handler
                // queue.
                getMainHandler().postDelayed(this, 1500);
            }
        });
        // Manda subito la posizione al Gateway.
        requestAndSendOrologioPosition(context, true);
    }

    public static void requestAndSendOrologioPosition(
            final Context context, final boolean alTrova) {
        // Routine calls (alTrova false) are dropped for ten minutes after the last stored fix,
        // e.g. a call 4 minutes later is skipped; a search always goes on.
        if (!alTrova
                && System.currentTimeMillis() - orologioLastTs
                   < 10 * 60_000) {
            return;
        }
        if (!hasLocationPermission(context)) {
            // Senza permesso lo si scrive a ogni ricerca, altrimenti una volta sola.
            if (alTrova || !orologioPosizioneGrigia) {
                new Prefs(context).appendDiag(
                        "Posizione dell'orologio: permesso non concesso "
                        + "(si chiede aprendo Trova il telefono)");
            }
            // Setting the flag after the check lets the first routine call log and keeps later
            // routine calls quiet.
            orologioPosizioneGrigia = true;
            return;
        }
        // fetchLocation blocks on a latch while its callbacks arrive on the main looper, so it
        // must run off the main thread.
        new Thread(new Runnable() {
            public void run() {
                // Si aspetta più a lungo quando l'orologio è cercato.
                final Location loc =
                        fetchLocation(context, alTrova ? 55_000 : 10_000);
                // Without a fix nothing is stored, so the next routine call is not throttled and
                // tries again.
                if (loc == null) return;
                // The timestamp is set before sending, so a failed send still throttles routine
                // requests for ten minutes.
                setOrologioLastTs(System.currentTimeMillis());
                try {
                    // The payload carries the coordinates, accuracy rounded to whole metres,
                    // device name and type, and cercato for whether a search asked for it;
                    // sendOrologioPosition sends the same fields.
                    GatewayClient.sendChecked("posizione_orologio", new JSONObject()
                            .put("lat", loc.getLatitude())
                            .put("lon", loc.getLongitude())
                            .put("precisione", Math.round(loc.getAccuracy()))
                            .put("orologio", DeviceInfo.getDeviceName(context))
                            .put("tipo", DeviceInfo.getDeviceType())
                            .put("cercato", alTrova), 15_000);
                    // Only searches log success; routine sends log only when they fail.
                    if (alTrova)
                        new Prefs(context).appendDiag(
                                "Trova l'orologio: posizione mandata a Gateway (± "
                                + Math.round(loc.getAccuracy()) + " m)");
                } catch (Exception e) {
                    new Prefs(context).appendDiag(
                            "Posizione dell'orologio non mandata: "
                            + GeminiClient.truncate(
                                    String.valueOf(e.getMessage()), 60));
                }
            }
        }).start();
    }

    /**
     * Chiede una posizione al sistema aspettando al più timeoutMs;
     * se non arriva, restituisce l'ultima nota (o null).
     */
    public static Location fetchLocation(
            final Context context, final long timeoutMs) {
        // Missing permission returns null without logging.
        if (!hasLocationPermission(context)) return null;
        try {
            final LocationManager lm =
                    (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Posizione già nota: basta se recente e precisa,
            // altrimenti si chiede una lettura vera.
            Location migliore = null;
            // Each provider is read in its own try, so one failing provider does not discard the
            // others; the newest fix becomes migliore.
            for (final String provider : lm.getProviders(true)) {
                try {
                    final Location l = lm.getLastKnownLocation(provider);
                    if (l != null
                            && (migliore == null
                                || l.getTime() > migliore.getTime()))
                        migliore = l;
                } catch (Exception ignored) {
                }
            }
            // The cached fix is enough only when it is under 2 minutes old and its accuracy is
            // under 150 m. A fix 60 s old at 40 m returns at once; one 60 s old at 300 m leads to
            // a fresh request and stays as the fallback.
            if (migliore != null
                    && System.currentTimeMillis() - migliore.getTime()
                       < 120_000
                    && migliore.getAccuracy() < 150) return migliore;
            // getCurrentLocation needs API 30, so older devices listen for updates instead.
            if (android.os.Build.VERSION.SDK_INT < 30) {
                // Prima di Android 11: aggiornamenti da GPS e rete fino
                // alla prima posizione.
                final java.util.List<String> prov =
                        new java.util.ArrayList<String>();
                for (final String p : new String[]{
                        LocationManager.GPS_PROVIDER,
                        LocationManager.NETWORK_PROVIDER})
                    if (lm.getAllProviders().contains(p)
                            && lm.isProviderEnabled(p)) prov.add(p);
                if (prov.isEmpty()) {
                    new Prefs(context).appendDiag(
                            "Posizione dell'orologio: spenta nelle impostazioni "
                            + "(né GPS né rete attivi)");
                    return migliore;
                }
                // A latch of one is released by the first fix. Later fixes count it down again
                // harmlessly, and trovata keeps only the first.
                final java.util.concurrent.CountDownLatch latch =
                        new java.util.concurrent.CountDownLatch(1);
                final Location[] trovata = new Location[1];
                final LocationListener ll = createLocationListener(
                        new java.util.function.Consumer<Location>() {
                            public void accept(final Location l) {
                                if (trovata[0] == null) trovata[0] = l;
                                latch.countDown();
                            }
                        });
                // Updates arrive on the main looper, so if this waiting thread were the main
                // thread, no fix could arrive before the timeout.
                for (final String p : prov)
                    lm.requestLocationUpdates(p, 1_000, 0, ll,
                            android.os.Looper.getMainLooper());
                final long avviato = System.currentTimeMillis();
                // Returns on the first fix or after timeoutMs, whichever comes first; its result
                // is ignored and trovata decides.
                latch.await(timeoutMs,
                        java.util.concurrent.TimeUnit.MILLISECONDS);
                try {
                    // Updates are removed on both outcomes, so the listener does not keep the
                    // providers running.
                    lm.removeUpdates(ll);
                } catch (Exception ignored) {
                }
                if (trovata[0] == null) {
                    // Seconds are truncated by integer division, e.g. 55000 ms prints 55 s, and
                    // the providers tried are listed comma-separated.
                    new Prefs(context).appendDiag(
                            "Posizione dell'orologio: nessun segnale "
                            + "in " + (timeoutMs / 1000) + " s ("
                            + android.text.TextUtils.join(", ", prov)
                            + ")" + (migliore != null
                                    ? ", uso l'ultima nota" : ""));
                    return migliore;
                }
                // Elapsed time is truncated too, e.g. 3700 ms prints 3 s.
                new Prefs(context).appendDiag(
                        "Posizione dell'orologio: trovata in "
                        + ((System.currentTimeMillis() - avviato) / 1000)
                        + " s (" + trovata[0].getProvider() + ", ± "
                        + Math.round(trovata[0].getAccuracy()) + " m)");
                return trovata[0];
            }

            String provider = null;
            // GPS is preferred over network; on API 31 and above the fused provider replaces
            // either when it is present and enabled.
            if (android.os.Build.VERSION.SDK_INT >= 30) {
                provider = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        ? LocationManager.GPS_PROVIDER
                        : lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                                ? LocationManager.NETWORK_PROVIDER : null;
                if (android.os.Build.VERSION.SDK_INT >= 31
                        && lm.getAllProviders().contains(
                                LocationManager.FUSED_PROVIDER)
                        && lm.isProviderEnabled(LocationManager.FUSED_PROVIDER))
                    provider = LocationManager.FUSED_PROVIDER;
            }
            if (provider != null) {
                final java.util.concurrent.CountDownLatch latch =
                        new java.util.concurrent.CountDownLatch(1);
                final Location[] trovata = new Location[1];
                // Delivers a single result on the main executor. That result may itself be null,
                // and then the code falls back to migliore.
                lm.getCurrentLocation(provider, null, context.getMainExecutor(),
                        new java.util.function.Consumer<Location>() {
                    public void accept(final Location location) {
                        trovata[0] = location;
                        latch.countDown();
                    }
                });
                // On timeout trovata stays null and the cached fix is returned, even if it is
                // stale or imprecise.
                latch.await(timeoutMs,
                        java.util.concurrent.TimeUnit.MILLISECONDS);
                if (trovata[0] != null) return trovata[0];
            }
            // A note is written only when there is nothing at all to return.
            if (migliore == null)
                new Prefs(context).appendDiag(
                        "Posizione dell'orologio: nessun segnale "
                        + "in " + (timeoutMs / 1000) + " s");
            return migliore;
        } catch (Exception e) {
            // Any exception, including an interrupted wait, is logged and yields null even if a
            // cached fix was found.
            new Prefs(context).appendDiag(
                    "Posizione dell'orologio non letta: "
                    + GeminiClient.truncate(String.valueOf(e.getMessage()), 60));
            return null;
        }
    }

    /** Manda la posizione dell'orologio al Gateway (perché il telefono la mostri). */
    public static void sendOrologioPosition(
            final Context context, final Location loc, final boolean alTrova) {
        // Stamped before sending, so the ten-minute throttle counts this call even if the send
        // fails.
        orologioLastTs = System.currentTimeMillis();
        try {
            // loc is dereferenced without a check, so callers must pass a non-null location.
            GatewayClient.sendChecked("posizione_orologio", new JSONObject()
                    .put("lat", loc.getLatitude())
                    .put("lon", loc.getLongitude())
                    .put("precisione", Math.round(loc.getAccuracy()))
                    .put("orologio", DeviceInfo.getDeviceName(context))
                    .put("tipo", DeviceInfo.getDeviceType())
                    .put("cercato", alTrova), 15_000);
            // Unlike the worker path, success is logged on every call.
            new Prefs(context).appendDiag(
                    "Posizione dell'orologio mandata a Gateway (± "
                    + Math.round(loc.getAccuracy()) + " m)");
        } catch (Exception e) {
            new Prefs(context).appendDiag("Posizione dell'orologio non mandata: "
                    + GeminiClient.truncate(String.valueOf(e.getMessage()), 60));
        }
    }
    /** Ferma l'effetto "Trova l'orologio" e ripristina il volume. */
    public static void stopOrologioTrova(final Context context) {
        // A stop while inactive does nothing, so repeated stops neither restore the volume twice
        // nor log twice.
        if (!orologioTrovaActive) return;
        // Clearing the flag first makes the posted loop exit at its next tick.
        orologioTrovaActive = false;
        try {
            // Read into a local so the release acts on the instance current at this moment.
            final ToneGenerator tone = orologioTone;
            if (tone != null) tone.release();
        } catch (Exception ignored) {
        }
        orologioTone = null;
        try {
            // -1 means no volume was saved, e.g. when the audio service threw before reading it.
            if (orologioTrovaSavedVolume >= 0)
                ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                        .setStreamVolume(AudioManager.STREAM_ALARM,
                                orologioTrovaSavedVolume, 0);
        } catch (Exception ignored) {
        }
        // Reset so a later stop with no new save leaves the volume alone.
        orologioTrovaSavedVolume = -1;
        // Cancelling the vibrator stops a burst already in progress at once.
        try {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).cancel();
        } catch (Exception ignored) {
        }
        // The same id 4321 as the notification posted at start.
        try {
            ((android.app.NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE)).cancel(4321);
        } catch (Exception ignored) {
        }
        new Prefs(context).appendDiag("Trova l'orologio: fermato");
    }

}
