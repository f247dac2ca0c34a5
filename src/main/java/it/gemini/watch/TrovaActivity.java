/*
 * Shows where the paired phone is, lets the user make it ring or stop ringing, and opens
 * navigation to its coordinates. onCreate builds every view in code and then does one of two
 * things: it asks once for location permission, or it starts watch location tracking and a phone
 * lookup. onRequestPermissionsResult runs the same two calls after the prompt. Gateway requests
 * run on new threads and post their results through the main-thread handler, which checks the
 * destroyed flag before touching views. The first watch fix sends that position and repeats the
 * lookup. The lookup stores the phone coordinates that the navigation button reads.
 */
package it.gemini.watch;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONObject;

public class TrovaActivity extends Activity {
    /**
     * Bound to the main looper, so worker threads use it to hand their results back to the views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Pixels per layout unit: the shorter screen edge divided by 466. dp() and every text size use
     * it.
     */
    private float scale;
    /**
     * Side in pixels of the square map view, also sent as the requested image width and height.
     */
    private int mapSize;
    private Prefs helper;
    /**
     * Set in onDestroy; posted UI callbacks return early on it so they never update views of a
     * finished screen.
     */
    private boolean destroyed;
    private TextView statusText;
    private TextView distanceText;
    private ImageView mapView;
    private Button navButton;
    private Button ringButton;
    /**
     * Phone coordinates from the last lookup that returned "lat". The navigation button is only
     * made visible after they are set.
     */
    private double latitude;
    private double longitude;
    /**
     * Ring state shown on ringButton: taken from the launching intent, then replaced by each ring
     * reply.
     */
    private boolean ringing;
    /**
     * Blocks a second ring request while one is in flight; it is cleared on the main thread when
     * the reply is handled.
     */
    private boolean ringPending;
    /**
     * Volatile because the location callback writes it while the lookup thread reads it.
     */
    private volatile Location watchLocation;
    /**
     * Non-null while tracking is active; startLocationTracking uses it to avoid starting twice,
     * and locatePhone uses it to pick its waiting message.
     */
    private LocationListener locationListener;
    /**
     * Start of the current location request, used to report how many seconds the first fix took.
     */
    private long locationRequestTime;

    /**
     * Delegates unchanged to formatDistance.
     */
    static String getDistanceLabel(int meters) {
        return formatDistance(meters);
    }

    static String getBearingLabel(int degrees) {
        return formatBearing(degrees);
    }

    /**
     * Picks one of eight compass sectors, 45 degrees wide, centred on N, NE, E and so on.
     */
    static String formatBearing(int degrees) {
        String names = Localizer.pickByLanguage("N,NE,E,SE,S,SO,O,NO", "N,NE,E,SE,S,SW,W,NW", "N,NE,E,SE,S,SO,O,NO",
                "N,NE,E,SE,S,SO,O,NO", "N,NE,E,SE,S,SO,O,NO", "N,NE,L,SE,S,SO,O,NO",
                "С,СИ,И,ЮИ,Ю,ЮЗ,З,СЗ", "K,KD,D,GD,G,GB,B,KB", "N,NO,O,SO,S,SW,W,NW");
        // The eight names must follow the arrow order: clockwise from north.
        String[] names8 = names.split(",");
        String[] arrows = {"⬆", "↗", "➡", "↘", "⬇", "↙", "⬅", "↖"};
        // Normalises negative or oversized angles to 0..359, then rounds to the nearest sector;
        // the final % 8 folds a rounded 8 back to north. For example, -30 becomes 330, 330/45 =
        // 7.33 rounds to 7, giving "↖ NW"; 350 gives 7.78, rounds to 8, and wraps to 0, giving
        // north.
        int step = Math.round((((degrees % 360) + 360) % 360) / 45f) % 8;
        return arrows[step] + " " + names8[step];
    }

    /**
     * Under 30 m returns a phrase instead of a number, under 1000 m whole metres, and otherwise
     * kilometres with one decimal. Locale.ITALY uses a comma separator, so 1500 gives "1,5 km"
     * with the language prefix.
     */
    static String formatDistance(int meters) {
        if (meters < 30) {
            return Localizer.pickByLanguage("qui vicino", "close by", "aquí cerca", "tout près", "aqui perto",
                    "aqui perto", "наблизо", "yakında", "ganz in der Nähe");
        }
        // Per-language prefix before the number; it is empty for some languages.
        String around = Localizer.pickByLanguage("a ", "", "a ", "à ", "a ", "a ", "на ", "", "");
        return meters < 1000 ? around + meters + " m"
                : around + String.format(Locale.ITALY, "%.1f", meters / 1000f) + " km";
    }

    /**
     * Runs the lookup on a new thread. It uses the live watch fix if there is one, or else the
     * recent location from WatchFinder. It then posts the outcome to the UI, where a missing
     * result, a missing "lat" and a full answer each get their own display.
     */
    private void locatePhone() {
        statusText.setText(Localizer.pickByLanguage("Cerco il telefono…",
                "Looking for the phone…",
                "Buscando el teléfono…",
                "Je cherche le téléphone…",
                "A procurar o telemóvel…",
                "Procurando o celular…",
                "Търся телефона…",
                "Telefon aranıyor…",
                "Suche das Telefon…"));
        new Thread(new Runnable() {
            @Override
            public void run() {
                long t = System.currentTimeMillis();
                // Read once so the same fix is used for the request and for hasWatchFix below.
                Location known = watchLocation != null ? watchLocation
                        : WatchFinder.getRecentLocation(TrovaActivity.this);
                JSONObject fetched = null;
                String err = null;
                try {
                    JSONObject req = new JSONObject().put("azione", "posizione").put("w", mapSize).put("h", mapSize);
                    // Watch coordinates go out only when a fix is known; hasWatchFix later
                    // explains why a distance may be missing.
                    if (known != null) req.put("olat", known.getLatitude()).put("olon", known.getLongitude());
                    // Any exception, including a timeout after 30 s, leaves fetched null and keeps
                    // its message for the error text.
                    fetched = GatewayClient.sendChecked("trova_telefono", req, 30000L);
                } catch (Exception ex) {
                    err = ex.getMessage();
                }
                Bitmap mapImage = null;
                // A "mappa" value of 100 characters or fewer is treated as no map. A decode
                // failure is swallowed, and undecodable bytes make decodeByteArray return null, so
                // mapImage can stay null even when a map was sent.
                if (fetched != null && fetched.optString("mappa").length() > 100) {
                    try {
                        byte[] bytes = Base64.decode(fetched.optString("mappa"), Base64.DEFAULT);
                        mapImage = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    } catch (Exception ignored) {
                    }
                }
                // Final copies so the posted Runnable can capture them.
                final JSONObject result = fetched;
                final String errorText = err;
                final Bitmap mapImg = mapImage;
                final boolean hasWatchFix = known != null;
                // The timing is logged only when the reply carries coordinates.
                if (result != null && result.has("lat")) {
                    // Integer division by 100 then division by 10.0 keeps one decimal of seconds:
                    // 2345 ms gives 23, then 2.3.
                    double secs = (System.currentTimeMillis() - t) / 100 / 10.0;
                    helper.appendDiag("Trova il telefono: mappa in " + secs + " s"
                            + (result.has("distanza") ? ", telefono a " + result.optInt("distanza") + " m" : ""));
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (destroyed) return;
                        // A null result means the request threw, so only the error text is shown.
                        if (result == null) {
                            statusText.setText(Localizer.getText("error", errorText));
                            return;
                        }
                        // Without "lat" the reply's "esito" text is shown; if that is empty, a
                        // prompt to update the phone side is shown instead.
                        if (!result.has("lat")) {
                            statusText.setText(result.optString("esito").length() > 0 ? result.optString("esito")
                                    : Localizer.pickByLanguage("Aggiorna Gateway Assistant per vedere dov'è il telefono",
                            "Update Gateway Assistant to see where the phone is",
                            "Actualiza Gateway Assistant para ver dónde está el teléfono",
                            "Mettez à jour Gateway Assistant pour voir où est le téléphone",
                            "Atualize o Gateway Assistant para ver onde está o telemóvel",
                            "Atualize o Gateway Assistant para ver onde está o celular",
                            "Актуализирайте Gateway Assistant, за да видите къде е телефонът",
                            "Telefonun nerede olduğunu görmek için Gateway Assistant'ı güncelleyin",
                            "Aktualisiere Gateway Assistant, um zu sehen, wo das Telefon ist"));
                            return;
                        }
                        // If no image was decoded, the previous map stays on screen.
                        if (mapImg != null) mapView.setImageBitmap(mapImg);
                        latitude = result.optDouble("lat");
                        longitude = result.optDouble("lon");
                        navButton.setVisibility(View.VISIBLE);
                        // Never filled in, so it only serves as the empty suffix for a recent fix.
                        String dist = "";
                        if (result.has("distanza")) {
                            int meters = result.optInt("distanza");
                            // The bearing is left out under 30 m, where the distance reads as a
                            // "close by" phrase.
                            String bearing = !result.has("direzione") || meters < 30 ? ""
                                    : " " + getBearingLabel(result.optInt("direzione"));
                            distanceText.setText("📱 " + getDistanceLabel(meters) + bearing);
                        } else if (!hasWatchFix && locationListener != null) {
                            distanceText.setText("📡 " + Localizer.pickByLanguage("Cerco il GPS dell'orologio…",
                                    "Looking for the watch GPS…",
                                    "Buscando el GPS del reloj…",
                                    "Recherche du GPS de la montre…",
                                    "A procurar o GPS do relógio…",
                                    "Procurando o GPS do relógio…",
                                    "Търся GPS на часовника…",
                                    "Saatin GPS'i aranıyor…",
                                    "Suche das GPS der Uhr…"));
                        } else if (!hasWatchFix) {
                            distanceText.setText(Localizer.pickByLanguage("Distanza: serve la posizione dell'orologio",
                                    "Distance: the watch location is needed",
                                    "Distancia: hace falta la ubicación del reloj",
                                    "Distance : la position de la montre est nécessaire",
                                    "Distância: é preciso a localização do relógio",
                                    "Distância: precisa da localização do relógio",
                                    "Разстояние: нужно е местоположението на часовника",
                                    "Mesafe: saatin konumu gerekli",
                                    "Entfernung: der Standort der Uhr wird gebraucht"));
                        }
                        // "eta" is in milliseconds, cut to whole minutes. Under 2 minutes no age
                        // is shown; 185000 ms gives 3, so " · 3 min ago" in English.
                        long ageMin = result.optLong("eta") / 60000;
                        String age = ageMin < 2 ? dist
                                : " · " + Localizer.pickByLanguage("di " + ageMin + " min fa",
                                ageMin + " min ago",
                                "de hace " + ageMin + " min",
                                "il y a " + ageMin + " min",
                                "de há " + ageMin + " min",
                                "de " + ageMin + " min atrás",
                                "преди " + ageMin + " мин",
                                ageMin + " dk önce",
                                "vor " + ageMin + " Min.");
                        statusText.setText("± " + result.optInt("precisione") + " m" + age);
                    }
                });
            }
        }).start();
    }

    /**
     * Always full width. A negative height means wrap content, which covers callers passing
     * WRAP_CONTENT (-2); other values are layout units converted by dp().
     */
    private LinearLayout.LayoutParams createLayoutParams(int heightDp, int marginTopDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                heightDp < 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : dp(heightDp));
        params.topMargin = dp(marginTopDp);
        return params;
    }

    /**
     * Example: 20 units on a 390-pixel short edge gives 20 × 0.837 = 16.7, rounded to 17 px.
     */
    private int dp(float dp) {
        return Math.round(dp * scale);
    }

    /**
     * Requests ring or stop on a worker thread with a 15 s timeout, after a short vibration. Taps
     * while a request is pending are ignored.
     */
    private void ring(final boolean on) {
        if (ringPending) return;
        ringPending = true;
        Actions.vibrate(this, new long[]{0L, 25L});
        new Thread(new Runnable() {
            @Override
            public void run() {
                String message = "ferma";
                // Defaults to the current state, so a failed request leaves the button as it was.
                boolean nowRinging = ringing;
                try {
                    JSONObject request = new JSONObject()
                            .put("azione", on ? "suona" : "ferma")
                            .put("orologio", Build.MODEL);
                    JSONObject result = GatewayClient.sendChecked("trova_telefono", request, 15000L);
                    // On success the reply decides: "esito" text or "✓", and "suona" falling back
                    // to the requested state.
                    message = result.optString("esito", "✓");
                    nowRinging = result.optBoolean("suona", on);
                } catch (Exception ex) {
                    message = Localizer.getText("error", ex.getMessage());
                }
                // The result is logged in both the success and failure cases, cut to 60
                // characters.
                helper.appendDiag("Trova il telefono: " + (on ? "suona" : "ferma") + " → "
                        + GeminiClient.truncate(message, 60));
                final boolean finalRinging = nowRinging;
                final String repliedMessage = message;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before the destroyed check, so the guard is always released once
                        // the reply arrives.
                        ringPending = false;
                        if (destroyed) return;
                        ringing = finalRinging;
                        refreshRingButton();
                        Toast.makeText(TrovaActivity.this, repliedMessage, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }

    /**
     * Rounded background with a 30-unit corner radius, shared by both buttons.
     */
    private GradientDrawable makeRoundedDrawable(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(30.0f));
        return drawable;
    }

    /**
     * Sets the label and background colour from ringing; red while ringing, blue otherwise.
     */
    private void refreshRingButton() {
        ringButton.setText(ringing
                ? "■ " + Localizer.pickByLanguage("Ferma la suoneria", "Stop ringing", "Detener el sonido",
                "Arrêter la sonnerie", "Parar o toque", "Parar o toque",
                "Спри звъненето", "Çalmayı durdur", "Klingeln stoppen")
                : "🔔 " + Localizer.pickByLanguage("Fai suonare il telefono", "Make the phone ring",
                "Hacer sonar el teléfono", "Faire sonner le téléphone", "Fazer tocar o telemóvel",
                "Fazer o celular tocar", "Накарай телефона да звъни", "Telefonu çaldır", "Das Telefon klingeln lassen"));
        StateListDrawable states = new StateListDrawable();
        // The pressed state is added first because StateListDrawable uses the first matching
        // entry, and the empty state set below matches everything.
        states.addState(new int[]{android.R.attr.state_pressed}, makeRoundedDrawable(0xFF2C3345));
        states.addState(new int[]{}, makeRoundedDrawable(ringing ? 0xFFB3261E : 0xFF24406E));
        ringButton.setBackground(states);
    }

    /**
     * Does nothing if tracking already runs. Without permission, it only logs. Otherwise it starts
     * updates and watches for the first fix.
     */
    private void startLocationTracking() {
        if (locationListener != null) return;
        if (!WatchFinder.hasLocationPermission(this)) {
            helper.appendDiag("Posizione dell'orologio: permesso non concesso (Impostazioni → App → Live Assistant → Autorizzazioni)");
            return;
        }
        locationRequestTime = System.currentTimeMillis();
        locationListener = WatchFinder.startLocationUpdates(this, new Consumer<Location>() {
            @Override
            public void accept(final Location location) {
                // Every fix updates watchLocation. Only the first one, on a live screen, goes on
                // to be logged, sent and followed by a new lookup.
                boolean first = watchLocation == null;
                watchLocation = location;
                if (!first || destroyed) return;
                helper.appendDiag("Posizione dell'orologio: primo segnale dopo "
                        + (System.currentTimeMillis() - locationRequestTime) / 1000 + " s ("
                        + location.getProvider() + ", ± " + Math.round(location.getAccuracy()) + " m)");
                // First fix: send it in the background, then look for the phone right away.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Sent on its own thread so the callback is not blocked by the network
                        // call.
                        WatchFinder.sendOrologioPosition(TrovaActivity.this, location, false);
                    }
                }).start();
                // The new lookup can now send watch coordinates and get a distance back.
                locatePhone();
            }
        });
        // A null listener is logged as location being off in settings. The field stays null, so a
        // later call may try again.
        if (locationListener == null) {
            helper.appendDiag("Posizione dell'orologio: spenta nelle impostazioni (né GPS né rete attivi)");
            return;
        }
        // A one-off check after 60 s logs a note if still no fix has arrived.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && watchLocation == null) {
                    helper.appendDiag("Posizione dell'orologio: ancora nessun segnale dopo 60 s con la pagina aperta (meglio all'aperto)");
                }
            }
        }, 60000L);
    }

    /**
     * Centred text sized in pixels as sp × scale × the user text scale.
     */
    private TextView makeTextView(String txt, float sp, int color) {
        TextView textView = new TextView(this);
        textView.setText(txt);
        textView.setTextColor(color);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * scale * Prefs.textScale());
        return textView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = new Prefs(this);
        int screenW = getResources().getDisplayMetrics().widthPixels;
        int screenH = getResources().getDisplayMetrics().heightPixels;
        // A 466-pixel short edge gives a scale of 1.0; a 390-pixel edge gives 0.837.
        scale = Math.min(screenW, screenH) / 466.0f;
        // Map side: 62% of the shorter screen edge
        mapSize = Math.round(Math.min(screenW, screenH) * 0.62f);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setBackgroundColor(Color.BLACK);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        // The paddings start at 14% of the width at the sides, 10% of the height on top and 20% at
        // the bottom, before the DimensionUtils adjustments.
        int horizontalPadding = DimensionUtils.adjustSize(this, Math.round(screenW * 0.14f));
        int verticalPadding = DimensionUtils.adjustMinSize(this, Math.round(screenH * 0.10f));
        int bottomPadding = DimensionUtils.adjustMinSize(this, Math.round(screenH * 0.20f));
        layout.setPadding(horizontalPadding, verticalPadding, horizontalPadding, bottomPadding);
        scrollView.addView(layout);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        root.addView(scrollView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Overlay covering the whole screen whose action closes this activity.
        root.addView(new SideHandleView(this, new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, true), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        scrollView.requestFocus();

        layout.addView(makeTextView("📱 " + Localizer.pickByLanguage("Trova il telefono",
                        "Find the phone", "Buscar el teléfono", "Trouver le téléphone", "Encontrar o telemóvel",
                        "Encontrar o celular", "Намери телефона", "Telefonu bul", "Telefon finden"),
                28, 0xFF4C8DFF), createLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0));

        ringButton = new Button(this);
        ringButton.setAllCaps(false);
        ringButton.setTextColor(Color.WHITE);
        ringButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * 22 * Prefs.textScale());
        ringButton.setPadding(dp(16.0f), dp(10.0f), dp(16.0f), dp(10.0f));
        ringButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap asks for the opposite of the state currently shown.
                ring(!ringing);
            }
        });
        layout.addView(ringButton, createLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 12));

        distanceText = makeTextView("", 24, 0xFFFFFFFF);
        layout.addView(distanceText, createLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 10));

        mapView = new ImageView(this);
        // Tapping the map repeats the lookup and refreshes the image and texts.
        mapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                locatePhone();
            }
        });
        // Square view of exactly the size requested from the gateway, so the image fills it pixel
        // for pixel.
        LinearLayout.LayoutParams mapParams = new LinearLayout.LayoutParams(mapSize, mapSize);
        mapParams.topMargin = dp(8.0f);
        layout.addView(mapView, mapParams);

        statusText = makeTextView("", 17, 0xFF9AA3B5);
        layout.addView(statusText, createLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 6));

        navButton = new Button(this);
        navButton.setAllCaps(false);
        navButton.setTextColor(Color.WHITE);
        navButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * 20 * Prefs.textScale());
        navButton.setPadding(dp(16.0f), dp(8.0f), dp(16.0f), dp(8.0f));
        navButton.setText("🧭 " + Localizer.pickByLanguage("Portami lì", "Take me there", "Llévame allí",
                "Emmène-moi là-bas", "Leva-me lá", "Me leve até lá", "Заведи ме там", "Beni oraya götür", "Bring mich hin"));
        StateListDrawable navStates = new StateListDrawable();
        navStates.addState(new int[]{android.R.attr.state_pressed}, makeRoundedDrawable(0xFF2C3345));
        navStates.addState(new int[]{}, makeRoundedDrawable(0xFF24406E));
        navButton.setBackground(navStates);
        // Hidden until a lookup has produced coordinates.
        navButton.setVisibility(View.GONE);
        navButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Actions.vibrate(TrovaActivity.this, new long[]{0L, 25L});
                // When openNavigation reports false, a toast says no navigation app is present.
                if (!WatchFinder.openNavigation(TrovaActivity.this, latitude, longitude,
                        Localizer.pickByLanguage("Telefono", "Phone", "Teléfono", "Téléphone", "Telemóvel",
                                "Celular", "Телефон", "Telefon", "Telefon"))) {
                    Toast.makeText(TrovaActivity.this,
                            Localizer.pickByLanguage("Nessuna app di navigazione sull'orologio",
                                    "No navigation app on the watch",
                                    "Ninguna app de navegación en el reloj",
                                    "Aucune app de navigation sur la montre",
                                    "Nenhuma app de navegação no relógio",
                                    "Nenhum app de navegação no relógio",
                                    "Няма приложение за навигация на часовника",
                                    "Saatte navigasyon uygulaması yok",
                                    "Keine Navigations-App auf der Uhr"),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        layout.addView(navButton, createLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 8));

        layout.addView(makeTextView(Localizer.pickByLanguage(
                "Punto blu: telefono · arancione: orologio. Tocca la mappa per aggiornarla.",
                "Blue dot: phone · orange: watch. Tap the map to refresh it.",
                "Punto azul: teléfono · naranja: reloj. Toca el mapa para actualizarlo.",
                "Point bleu : téléphone · orange : montre. Touchez la carte pour l'actualiser.",
                "Ponto azul: telemóvel · laranja: relógio. Toque no mapa para o atualizar.",
                "Ponto azul: celular · laranja: relógio. Toque no mapa para atualizar.",
                "Синя точка: телефон · оранжева: часовник. Докоснете картата, за да я обновите.",
                "Mavi nokta: telefon · turuncu: saat. Yenilemek için haritaya dokunun.",
                "Blauer Punkt: Telefon · orange: Uhr. Tippe auf die Karte, um sie zu aktualisieren."),
                15, 0xFF9AA3B5), createLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 4));

        // The intent may say the phone is already ringing
        ringing = getIntent().getBooleanExtra("suona", false);
        // Must run after ringing is read from the intent so the first label and colour match it.
        refreshRingButton();
        // Ask for the location permission only once
        if (!WatchFinder.hasLocationPermission(this)
                && !helper.getSharedPreferences().getBoolean("locAsked", false)) {
            // The flag is stored before asking, so the prompt appears at most once. On later
            // launches without permission, the else branch runs: tracking only logs the missing
            // permission, and the lookup goes ahead without a watch fix.
            helper.getSharedPreferences().edit().putBoolean("locAsked", true).apply();
            // Code 21 is not checked in onRequestPermissionsResult, which reacts to any result the
            // same way.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 21);
        } else {
            startLocationTracking();
            locatePhone();
        }
    }

    @Override
    public void onDestroy() {
        // Set first so callbacks posted after this point skip their view updates; updates are
        // stopped and the listener cleared.
        destroyed = true;
        WatchFinder.stopLocationUpdates(this, locationListener);
        locationListener = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Runs whether permission was granted or not; startLocationTracking checks permission
        // itself, and locatePhone works without a watch fix.
        startLocationTracking();
        locatePhone();
    }
}
