/*
 * Shows a scrollable list of saved alert entries read from NotificationHistory, one row per
 * JSONObject, with actions to open the chat, reply, view a photo or delete. populate rebuilds the
 * whole list from scratch, and onResume calls it twice: once at once, and again when syncHistory
 * calls back, unless the screen is finishing. focusTime is read from the "t" extra in onCreate and
 * again in onNewIntent. It picks the row to scroll to and to show fully expanded. All sizes scale
 * by the ratio of the shorter screen side to 466 pixels. onActivityResult sends a typed reply for
 * request code 7 to the key held in chatId on a worker thread and reports the outcome in a toast.
 */
package it.gemini.watch;

import android.app.Activity;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Schermata Cronologia: elenco scorrevole degli avvisi di messaggio e delle
 * notifiche del telefono, con data e ora. Da qui si apre la chat, si risponde,
 * si vede la foto o si cancella.
 */
public class CronologiaActivity extends Activity {

    /**
     * Vertical column that receives the title, the rows and the bottom buttons; populate empties
     * it first, so repeated rebuilds never stack duplicate rows.
     */
    public LinearLayout content;
    public ScrollView scrollView;
    /**
     * Shorter screen side divided by 466, set once in onCreate. Every toPixels result and text
     * size multiplies by it: on a 390-pixel-wide screen it is about 0.837, so toPixels(40) gives
     * 33.
     */
    public float scale;
    public long focusTime; // t dell'avviso toccato, 0 = nessuno
    public String chatId; // chiave a cui inviare la risposta scritta

    /** Apre la cronologia posizionata sull'avviso con l'istante dato. */
    public static Intent newIntent(Context context, long t) {
        // The time travels as a String extra and is parsed back with Long.parseLong. With
        // SINGLE_TOP, an instance already on top receives it through onNewIntent instead of being
        // recreated.
        return new Intent(context, CronologiaActivity.class).putExtra("t", String.valueOf(t))
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /** Quante altre notifiche sono raccolte nella voce, se ce ne sono. */
    public static String moreSuffix(JSONObject avviso) {
        // A missing or non-positive "altri" yields an empty string. For example, altri = 3 in
        // English gives " · +3 more", which is appended after the time in the row header.
        int altri = avviso.optInt("altri", 0);
        return altri > 0
                ? " \u00b7 " + Localizer.pickByLanguage("+" + altri + " altri", "+" + altri + " more", "+" + altri + " m\u00e1s",
                "+" + altri + " autres", "+" + altri + " outras", "+" + altri + " outras",
                "+" + altri + " \u043e\u0449\u0435", "+" + altri + " daha", "+" + altri + " weitere") : "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // Width and height are both read, so the ratio uses the short side whatever the
        // orientation: 466x466 gives exactly 1.0.
        scale = Math.min(width, height) / 466.0f;

        scrollView = new ScrollView(this);
        try {
            // When the extra is absent, String.valueOf(null) yields "null", which parseLong
            // rejects. The catch then sets focusTime to 0, meaning no row is targeted.
            focusTime = Long.parseLong(String.valueOf(getIntent().getStringExtra("t")));
        } catch (Exception ignored) {
            focusTime = 0;
        }
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setBackgroundColor(0xFF000000);

        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        // Side padding is 14% of the width, top padding 10% of the height and bottom padding 20%
        // of the height, each passed through the DimensionUtils helpers before use.
        int np = DimensionUtils.adjustSize(this, Math.round(width * 0.14f));
        content.setPadding(np,
                DimensionUtils.adjustMinSize(this, Math.round(height * 0.10f)),
                np,
                DimensionUtils.adjustMinSize(this, Math.round(height * 0.20f)));
        scrollView.addView(content);

        // Sopra la lista, una vista a tutto schermo che chiude la schermata.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        root.addView(scrollView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Added after the scroll view, so it sits above it in the FrameLayout; its only callback
        // here finishes the activity.
        root.addView(new SideHandleView(this, new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
    }

    /** Riempie la lista, e la riempie di nuovo quando l'archivio richiama, se la schermata è ancora aperta. */
    @Override
    public void onResume() {
        super.onResume();
        // The first populate shows what is stored right away, so the screen is not blank while
        // syncHistory runs. The isFinishing check stops a late callback from rebuilding a screen
        // that is closing.
        populate();
        NotificationHistory.syncHistory(this, new Runnable() {
            @Override public void run() {
                if (!isFinishing()) {
                    populate();
                }
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the new extras. The focusTime set below is
        // used by the populate that runs in onResume, which the platform calls after onNewIntent.
        setIntent(intent);
        try {
            focusTime = Long.parseLong(String.valueOf(intent.getStringExtra("t")));
        } catch (Exception ignored) {
            focusTime = 0;
        }
    }

    /** Ricostruisce la pagina dall'archivio. */
    public final void populate() {
        // Every call rebuilds from nothing, so the delete and clear handlers can just call
        // populate again to refresh.
        content.removeAllViews();

        // --- Intestazione ---
        TextView titolo = createTextView(Localizer.pickByLanguage(
                "Cronologia", "History", "Historial", "Historique", "Hist\u00f3rico",
                "Hist\u00f3rico", "\u0425\u0440\u043e\u043d\u043e\u043b\u043e\u0433\u0438\u044f",
                "Ge\u00e7mi\u015f", "Verlauf"), 30.0f, 0xFF4C8DFF);
        titolo.setGravity(Gravity.CENTER);
        content.addView(titolo, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Le voci salvate nell'archivio.
        JSONArray avvisi = NotificationHistory.loadHistory(this);

        // Cronologia spenta nelle impostazioni, oppure ancora vuota.
        if (!new Prefs(this).getHistoryOn()) {
            TextView spenta = createTextView(Localizer.pickByLanguage(
                    "Cronologia spenta (si accende nelle impostazioni)",
                    "History off (turn it on in settings)",
                    "Historial apagado (se activa en los ajustes)",
                    "Historique d\u00e9sactiv\u00e9 (activez-le dans les r\u00e9glages)",
                    "Hist\u00f3rico desligado (ative-o nas defini\u00e7\u00f5es)",
                    "Hist\u00f3rico desativado (ative nas configura\u00e7\u00f5es)",
                    "\u0425\u0440\u043e\u043d\u043e\u043b\u043e\u0433\u0438\u044f\u0442\u0430 \u0435 \u0438\u0437\u043a\u043b\u044e\u0447\u0435\u043d\u0430 (\u0432\u043a\u043b\u044e\u0447\u0435\u0442\u0435 \u044f \u0432 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438\u0442\u0435)",
                    "Ge\u00e7mi\u015f kapal\u0131 (ayarlardan a\u00e7\u0131n)",
                    "Verlauf aus (in den Einstellungen einschalten)"), 20.0f, 0xFF9AA3B5);
            spenta.setGravity(Gravity.CENTER);
            content.addView(spenta, paramsWithMargin(LinearLayout.LayoutParams.WRAP_CONTENT, 16));
        } else if (avvisi.length() == 0) {
            TextView vuoto = createTextView(Localizer.pickByLanguage(
                    "Ancora niente: qui trovi gli avvisi dei messaggi e le notifiche del telefono",
                    "Nothing yet: message alerts and phone notifications show up here",
                    "Nada todav\u00eda: aqu\u00ed ver\u00e1s los avisos de mensajes y las notificaciones del tel\u00e9fono",
                    "Rien pour l'instant : les alertes de messages et les notifications du t\u00e9l\u00e9phone apparaissent ici",
                    "Ainda nada: os avisos de mensagens e as notifica\u00e7\u00f5es do telem\u00f3vel aparecem aqui",
                    "Ainda nada: os avisos de mensagens e as notifica\u00e7\u00f5es do celular aparecem aqui",
                    "\u041e\u0449\u0435 \u043d\u044f\u043c\u0430 \u043d\u0438\u0449\u043e: \u0438\u0437\u0432\u0435\u0441\u0442\u0438\u044f\u0442\u0430 \u0437\u0430 \u0441\u044a\u043e\u0431\u0449\u0435\u043d\u0438\u044f \u0438 \u043e\u0442 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430 \u0441\u0435 \u043f\u043e\u043a\u0430\u0437\u0432\u0430\u0442 \u0442\u0443\u043a",
                    "Hen\u00fcz bir \u015fey yok: mesaj uyar\u0131lar\u0131 ve telefon bildirimleri burada g\u00f6r\u00fcn\u00fcr",
                    "Noch nichts: Nachrichtenhinweise und Telefonbenachrichtigungen erscheinen hier"), 20.0f, 0xFF9AA3B5);
            vuoto.setGravity(Gravity.CENTER);
            content.addView(vuoto, paramsWithMargin(
                    LinearLayout.LayoutParams.WRAP_CONTENT, 16));
        }

        // --- Una voce per avviso ---
        View bersaglio = null;
        // Entries that are not JSON objects are skipped. The first row gets a 14-unit top margin
        // and the rest 10. If several entries share focusTime, the last match becomes the scroll
        // target.
        for (int i = 0; i < avvisi.length(); i++) {
            JSONObject avviso = avvisi.optJSONObject(i);
            if (avviso == null) {
                continue;
            }
            View voce = buildEntryView(avviso);
            content.addView(voce, paramsWithMargin(
                    LinearLayout.LayoutParams.WRAP_CONTENT, i == 0 ? 14 : 10));
            // The check on focusTime > 0 keeps entries that lack "t" (optLong gives 0) from
            // matching when there is no focus.
            if (focusTime > 0 && avviso.optLong("t") == focusTime) {
                bersaglio = voce;
            }
        }

        // Se la cronologia si è aperta su un avviso preciso, si scorre fino a quella voce.
        if (bersaglio != null) {
            final View puntato = bersaglio;
            // Posting defers the scroll until after layout, so getTop holds a real position. The
            // row lands 40 scaled units below the top, clamped at 0 for rows near the start.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, Math.max(0, puntato.getTop() - toPixels(40)));
                }
            });
        }

        // In fondo: un solo pulsante per cancellare tutte le notifiche, come se fossero
        // state cancellate in mano una per una, e uno per svuotare l'elenco.
        if (avvisi.length() > 0) {
            Button cancellaTutte = new Button(this);
            cancellaTutte.setText("\uD83D\uDDD1 " + Localizer.pickByLanguage(
                    "Cancella le notifiche",
                    "Delete notifications",
                    "Borrar notificaciones",
                    "Supprimer les notifications",
                    "Apagar notifica\u00e7\u00f5es",
                    "Apagar notifica\u00e7\u00f5es",
                    "\u0418\u0437\u0442\u0440\u0438\u0439 \u0438\u0437\u0432\u0435\u0441\u0442\u0438\u044f\u0442\u0430",
                    "Bildirimleri sil",
                    "Benachrichtigungen l\u00f6schen"));
            cancellaTutte.setAllCaps(false);
            cancellaTutte.setTextColor(Color.WHITE);
            cancellaTutte.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24.0f * scale * Prefs.textScale());
            cancellaTutte.setPadding(0, 0, 0, 0);
            cancellaTutte.setStateListAnimator(null);
            cancellaTutte.setBackground(pressableBackground(0xFF5A1F1F, 31));
            cancellaTutte.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Walks the array captured when this list was built, so entries added later by
                    // a sync are not dismissed. The stored history itself is left untouched and no
                    // rebuild follows.
                    for (int i = 0; i < avvisi.length(); i++) {
                        Notifiche.dismissNotification(CronologiaActivity.this, avvisi.optJSONObject(i));
                    }
                    Toast.makeText(CronologiaActivity.this, Localizer.pickByLanguage(
                            "Notifiche cancellate",
                            "Notifications deleted",
                            "Notificaciones borradas",
                            "Notifications supprim\u00e9es",
                            "Notifica\u00e7\u00f5es apagadas",
                            "Notifica\u00e7\u00f5es apagadas",
                            "\u0418\u0437\u0432\u0435\u0441\u0442\u0438\u044f\u0442\u0430 \u0441\u0430 \u0438\u0437\u0442\u0440\u0438\u0442\u0438",
                            "Bildirimler silindi",
                            "Benachrichtigungen gel\u00f6scht"), Toast.LENGTH_SHORT).show();
                }
            });
            // The height is already converted with toPixels, while paramsWithMargin converts only
            // the top margin.
            content.addView(cancellaTutte, paramsWithMargin(toPixels(68), 20));

            Button svuota = new Button(this);
            svuota.setText(Localizer.pickByLanguage(
                    "Cancella cronologia",
                    "Clear history",
                    "Borrar historial",
                    "Effacer l'historique",
                    "Limpar hist\u00f3rico",
                    "Limpar hist\u00f3rico",
                    "\u0418\u0437\u0447\u0438\u0441\u0442\u0438 \u0445\u0440\u043e\u043d\u043e\u043b\u043e\u0433\u0438\u044f\u0442\u0430",
                    "Ge\u00e7mi\u015fi temizle",
                    "Verlauf l\u00f6schen"));
            svuota.setAllCaps(false);
            svuota.setTextColor(Color.WHITE);
            svuota.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24.0f * scale * Prefs.textScale());
            svuota.setPadding(0, 0, 0, 0);
            svuota.setStateListAnimator(null);
            svuota.setBackground(pressableBackground(0xFF5A1F1F, 31));
            svuota.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the stored entries, then rebuilds, so the empty-history message
                    // replaces the list and both bottom buttons disappear.
                    NotificationHistory.clearHistory(CronologiaActivity.this);
                    populate();
                }
            });
            content.addView(svuota, paramsWithMargin(toPixels(68), 20));
        }
    }

    /** Una voce dell'elenco: chi ti ha scritto, quando, e un bottone per cancellarla. */
    public final View buildEntryView(final JSONObject avviso) {
        // Le voci con una chat collegata si aprono sulla chat e hanno il pulsante per rispondere.
        final boolean haChat = NotificationHistory.getSourceAppName(avviso) != null;
        String app = avviso.optString("app");

        LinearLayout voce = new LinearLayout(this);
        voce.setOrientation(LinearLayout.VERTICAL);
        voce.setPadding(toPixels(22), toPixels(14), toPixels(22), toPixels(16));
        voce.setBackground(pressableBackground(0xFF1D2230, 26));

        // This prefix is used only when no icon loads: one symbol for a chat whose app is exactly
        // "Telegram", another for other chats, a third for plain notifications.
        String guidaWhatsApp = haChat
                ? ("Telegram".equals(app) ? "\u2708 " : "\uD83D\uDCAC ")
                : "\uD83D\uDD14 ";

        // Con l'icona dell'app si mostra l'icona; senza, un simbolo davanti al nome.
        Bitmap icona = IconCache.loadIcon(this, avviso.optString("ico"));
        if (icona != null) {
            LinearLayout intestazione = new LinearLayout(this);
            intestazione.setOrientation(LinearLayout.HORIZONTAL);
            intestazione.setGravity(Gravity.CENTER_VERTICAL);
            ImageView logo = new ImageView(this);
            logo.setImageBitmap(icona);
            intestazione.addView(logo, new LinearLayout.LayoutParams(toPixels(40), toPixels(40)));
            // Example header: app "Telegram", today at 14:05, altri 2 and a non-empty foto gives "
            // Telegram · 14:05 · +2 more" followed by the photo marker. The two leading spaces
            // separate the text from the 40-unit icon.
            TextView nome = createTextView("  " + app + " \u00b7 " + formatTime(avviso.optLong("t")) + moreSuffix(avviso)
                    + (avviso.optString("foto").length() > 0 ? "  \uD83D\uDCF7" : ""), 19.0f, 0xFF4C8DFF);
            intestazione.addView(nome);
            voce.addView(intestazione);
        } else {
            TextView nome = createTextView(guidaWhatsApp + app + " \u00b7 "
                    + formatTime(avviso.optLong("t")) + moreSuffix(avviso)
                    + (avviso.optString("foto").length() > 0 ? "  \uD83D\uDCF7" : ""), 19.0f, 0xFF4C8DFF);
            voce.addView(nome);
        }

        String titolo = avviso.optString("titolo");
        // The title row is added only when "titolo" is non-empty. It is capped at two lines with
        // an ellipsis, so a long title cannot push the body off screen.
        if (titolo.length() > 0) {
            TextView titoloView = createTextView(titolo, 24.0f, 0xFFFFFFFF);
            titoloView.setTypeface(titoloView.getTypeface(), Typeface.BOLD);
            titoloView.setMaxLines(2);
            titoloView.setEllipsize(TextUtils.TruncateAt.END);
            voce.addView(titoloView);
        }

        // Corpo del messaggio. La voce che è stata toccata si apre già intera;
        // le altre stanno raccolte sulle prime righe, e si apre solo toccando.
        final TextView testo = createTextView(avviso.optString("testo"), 21.0f, 0xFFC9D1E0);
        // The focused row starts expanded at 100 lines and every other row at 3. The row tap
        // handler later toggles between these same two values.
        testo.setMaxLines(focusTime > 0 && avviso.optLong("t") == focusTime ? 100 : 3);
        testo.setEllipsize(TextUtils.TruncateAt.END);
        voce.addView(testo);

        // Se l'avviso ha una foto, un bottone per aprirla.
        final String foto = avviso.optString("foto");
        // Any non-empty foto string gets a button that hands that same string to FotoActivity.
        if (foto.length() > 0) {
            Button mostraFoto = new Button(this);
            mostraFoto.setText("\uD83D\uDCF7 " + Localizer.pickByLanguage("Foto", "Photo", "Foto",
                    "Photo", "Foto", "Foto", "\u0421\u043D\u0438\u043C\u043A\u0430", "Foto\u011Fraf", "Foto"));
            mostraFoto.setAllCaps(false);
            mostraFoto.setTextColor(Color.WHITE);
            mostraFoto.setTextSize(TypedValue.COMPLEX_UNIT_PX, 23.0f * scale * Prefs.textScale());
            mostraFoto.setPadding(0, 0, 0, 0);
            mostraFoto.setStateListAnimator(null);
            mostraFoto.setBackground(pressableBackground(0xFF2F5FC4, 24));
            mostraFoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(FotoActivity.newIntent(CronologiaActivity.this, foto));
                }
            });
            LinearLayout.LayoutParams lpFoto = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, toPixels(64));
            lpFoto.topMargin = toPixels(8);
            voce.addView(mostraFoto, lpFoto);
        }

        if (haChat) {
            TextView guida = createTextView(Localizer.pickByLanguage(
                    "Tocca per la chat", "Tap for the chat", "Toca para el chat",
                    "Touchez pour la discussion", "Toque para abrir a conversa",
                    "Toque para abrir a conversa",
                    "\u0414\u043e\u043a\u043e\u0441\u043d\u0435\u0442\u0435 \u0437\u0430 \u0447\u0430\u0442\u0430",
                    "Sohbet i\u00e7in dokunun", "Tippen f\u00fcr den Chat"), 17.0f, 0xFF9AA3B5);
            voce.addView(guida);
        }

        // Se ha una chat, un pulsante per rispondere (RispostaActivity).
        // Senza chat resta il solo pulsante «Cancella».
        if (haChat) {
            Button rispondi = new Button(this);
            rispondi.setText("\u21A9\uFE0F " + Localizer.pickByLanguage("Rispondi", "Reply",
                    "Responder", "R\u00e9pondre", "Responder", "Responder",
                    "\u041e\u0442\u0433\u043e\u0432\u043e\u0440\u0438", "Yan\u0131tla", "Antworten"));
            rispondi.setAllCaps(false);
            rispondi.setTextColor(Color.WHITE);
            rispondi.setTextSize(TypedValue.COMPLEX_UNIT_PX, 23.0f * scale * Prefs.textScale());
            rispondi.setPadding(0, 0, 0, 0);
            rispondi.setStateListAnimator(null);
            rispondi.setBackground(pressableBackground(0xFF2F5FC4, 24));
            rispondi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The reply screen receives the sender, the source app, the original text and
                    // the entry's "key", with false as the last argument.
                    startActivity(RispostaActivity.buildIntent(CronologiaActivity.this,
                        NotificationHistory.getSenderName(avviso),
                        NotificationHistory.getSourceAppName(avviso),
                        avviso.optString("testo"), avviso.optString("key"), false));
                }
            });
            LinearLayout.LayoutParams lpRisp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, toPixels(64));
            lpRisp.topMargin = toPixels(8);
            voce.addView(rispondi, lpRisp);
        }

        Button cancella = new Button(this);
        cancella.setText("\uD83D\uDDD1 " + Localizer.pickByLanguage(
                "Cancella", "Delete", "Borrar", "Supprimer", "Apagar", "Apagar",
                "\u0418\u0437\u0442\u0440\u0438\u0439", "Sil", "L\u00f6schen"));
        cancella.setAllCaps(false);
        cancella.setTextColor(Color.WHITE);
        cancella.setTextSize(TypedValue.COMPLEX_UNIT_PX, 23.0f * scale * Prefs.textScale());
        cancella.setPadding(0, 0, 0, 0);
        cancella.setStateListAnimator(null);
        cancella.setBackground(pressableBackground(0xFF5A1F1F, 24));
        cancella.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses the notification, removes the stored entry whose "t" equals this
                // one's, then rebuilds the list so the row disappears.
                Notifiche.dismissNotification(CronologiaActivity.this, avviso);
                NotificationHistory.deleteEntry(CronologiaActivity.this, avviso.optLong("t"));
                populate();
            }
        });
        LinearLayout.LayoutParams lpCancella = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, toPixels(64));
        lpCancella.topMargin = toPixels(8);
        voce.addView(cancella, lpCancella);

        // Tocco sulla voce: con una chat si apre la chat, altrimenti il testo si allarga o si richiude.
        final boolean apriDallaNotifica = haChat;
        voce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A chat row whose buildOpenIntent returns null falls through to the expand
                // toggle, just like a row without a chat.
                Intent apri = apriDallaNotifica ? Notifiche.buildOpenIntent(CronologiaActivity.this, avviso) : null;
                if (apri != null) {
                    // CLEAR_TOP plus NO_ANIMATION, together with finish and
                    // overridePendingTransition(0, 0), swap this screen for the chat without a
                    // visible transition. The extra marks that the chat was opened from here.
                    startActivity(apri.putExtra("daCronologia", true)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NO_ANIMATION));
                    finish();
                    overridePendingTransition(0, 0);
                } else {
                    // A row showing 3 or fewer lines expands to 100, and any other row collapses
                    // back to 3, so repeated taps alternate.
                    boolean molti = testo.getMaxLines() <= 3;
                    testo.setMaxLines(molti ? 100 : 3);
                }
            }
        });
        return voce;
    }

    // --- Stile comune -------------------------------------------------------

    public final LinearLayout.LayoutParams paramsWithMargin(int altezza, int top) {
        // altezza is used as is, so it must already be pixels or WRAP_CONTENT. Only top is scaled:
        // top 20 at scale 0.837 gives a 17-pixel margin.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, altezza);
        p.topMargin = toPixels(top);
        return p;
    }

    public final int toPixels(float dp) {
        // Rounds to the nearest pixel: 22 at scale 0.837 is 18.4, which becomes 18.
        return Math.round(dp * scale);
    }

    public final GradientDrawable roundedBackground(int colore, int raggioDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(colore);
        // The radius is scaled like every other size, so corners keep the same look across screen
        // sizes.
        shape.setCornerRadius(toPixels(raggioDp));
        return shape;
    }

    /** Sfondo a stati: un colore fisso quando è premuto, altrimenti il colore dato. */
    public final StateListDrawable pressableBackground(int normale, int raggioDp) {
        StateListDrawable stato = new StateListDrawable();
        // StateListDrawable uses the first state set that matches. The pressed entry must come
        // before the empty set, which matches every state, or the pressed color would never show.
        stato.addState(new int[]{android.R.attr.state_pressed}, roundedBackground(0xFF2C3345, raggioDp));
        stato.addState(new int[]{}, roundedBackground(normale, raggioDp));
        return stato;
    }

    public final TextView createTextView(String testo, float dimensioneMedia, int colore) {
        TextView view = new TextView(this);
        view.setText(testo);
        view.setTextColor(colore);
        // Size in pixels is the base size times scale times Prefs.textScale(). For example, 24 ×
        // 0.837 × 1.0 gives about 20 pixels, which bypasses the system's sp scaling.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimensioneMedia * scale * Prefs.textScale());
        return view;
    }

    /** Solo l'ora se l'avviso è di oggi, altrimenti giorno, mese e ora. */
    public final String formatTime(long quando) {
        // Compares the entry's year-month-day string with today's in the default time zone. An
        // entry from today at 09:30 gives "09:30", and one from the day before gives "dd/MM
        // 09:30".
        java.text.SimpleDateFormat oggi = new java.text.SimpleDateFormat(
                "yyyyMMdd", java.util.Locale.ROOT);
        String formato = oggi.format(new java.util.Date(quando)).equals(oggi.format(new java.util.Date()))
                ? "HH:mm"
                : "dd/MM HH:mm";
        return new java.text.SimpleDateFormat(formato, java.util.Locale.ROOT)
                .format(new java.util.Date(quando));
    }

    /** Risposta scritta con RemoteInput: si invia in un thread a parte e l'esito esce in un toast. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 7 with RESULT_OK, non-null data and a set chatId goes further. Every
        // other case returns silently with no toast.
        if (requestCode != 7 || resultCode != RESULT_OK || data == null || chatId == null) {
            return;
        }
        android.os.Bundle risultati = RemoteInput.getResultsFromIntent(data);
        // The reply text is read under the "testo" key. Missing results or an empty string end
        // here without sending.
        CharSequence testo = risultati == null ? null : risultati.getCharSequence("testo");
        if (testo == null || testo.length() == 0) {
            return;
        }
        // Captured into final locals for the worker thread, so later changes to chatId do not
        // affect this send.
        final String keyFinale = chatId;
        final CharSequence testoFinale = testo;
        new Thread(new Runnable() {
            @Override public void run() {
                String errore;
                try {
                    // sendReply runs off the UI thread. Any exception becomes the error text,
                    // using its message or, when that is null, its toString.
                    Notifiche.sendReply(CronologiaActivity.this, keyFinale, testoFinale.toString());
                    errore = null;
                } catch (Exception e) {
                    errore = e.getMessage() != null ? e.getMessage() : e.toString();
                }
                final String esito = (errore == null)
                        ? Localizer.pickByLanguage("Risposta inviata \u2713", "Reply sent \u2713",
                            "Respuesta enviada \u2713", "R\u00e9ponse envoy\u00e9e \u2713",
                            "Resposta enviada \u2713", "Resposta enviada \u2713",
                            "\u041e\u0442\u0433\u043e\u0432\u043e\u0440\u044a\u0442 \u0435 \u0438\u0437\u043f\u0440\u0430\u0442\u0435\u043d \u2713",
                            "Yan\u0131t g\u00f6nderildi \u2713", "Antwort gesendet \u2713")
                        : Localizer.pickByLanguage("Non inviata: ", "Not sent: ", "No enviada: ",
                            "Non envoy\u00e9 : ", "N\u00e3o enviado: ", "N\u00e3o enviado: ",
                            "\u041d\u0435 \u0435 \u0438\u0437\u043f\u0440\u0430\u0442\u0435\u043d\u043e: ",
                            "G\u00f6nderilmedi: ", "Nicht gesendet: ") + errore;
                // Toasts must be shown from the UI thread, so the result is posted back with
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        Toast.makeText(CronologiaActivity.this, esito, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // Logs the back navigation before super finishes the activity.
        NavigationLogger.logBackNavigation(this, "Cronologia", "torno alla schermata principale");
        super.onBackPressed();
    }

    @Override
    public void onUserLeaveHint() {
        // Called when the user leaves through a system action such as Home. The exit is logged
        // before the default handling.
        NavigationLogger.logSystemExit(this, "Cronologia");
        super.onUserLeaveHint();
    }
}
