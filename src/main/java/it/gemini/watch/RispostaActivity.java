/*
 * Shows a full-screen reply panel for one incoming chat message and sends the chosen reply.
 * onCreate reads the contact, app, text and notification key from the launching intent and builds
 * the UI in code. The UI offers a suggestion button, an emoji row, preset or custom quick replies,
 * a hidden free-text field and a dictation button. Every choice ends in sendReply, which runs on a
 * background thread: it tries the notification's own reply first and falls back to the gateway,
 * then reports back on the UI thread. The shared sending flag lets only one send or suggestion
 * request run at a time.
 */
package it.gemini.watch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RispostaActivity extends Activity {
    /**
     * sending is set on the UI thread before a worker starts and cleared only in the worker's
     * runOnUiThread callback, so taps that arrive meanwhile are ignored. s is the scale factor
     * computed in onCreate, and every size helper reads it, so none of them may be called before
     * onCreate sets it.
     */
    public String chi, app, testo, key; public boolean sending; public float s;
    public LinearLayout root, sugBox;

    /**
     * A null key becomes "", so closeWithPopup and sendReply can call length() on it. The
     * "dalPopup" extra is not set here, so intents built by this method only finish on close.
     */
    public static Intent buildIntent(Context ctx, String chi, String app, String testo, String key, boolean home){
        return new Intent(ctx, RispostaActivity.class).putExtra("chi", chi).putExtra("app", app).putExtra("testo", testo)
            .putExtra("key", key == null ? "" : key).putExtra("home", home);
    }

    // adattivo: tutte le metriche sono scalate per la risoluzione reale
    public final int dp(float v) { return Math.round(v * s); }
    /**
     * h is already in pixels (callers pass dp(58) or -2, which is WRAP_CONTENT), while top is in
     * design units and is scaled here.
     */
    public final LinearLayout.LayoutParams lp(int h, int top){ LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h); p.topMargin = dp(top); return p; }

    /**
     * The text size and the 29-unit corner radius both scale with s, so buttons keep the same
     * proportions on any screen. The pressed state uses a fixed dark fill, and every other state
     * uses bg.
     */
    public final Button btn(String label, int bg){
        Button b = new Button(this); b.setText(label); b.setAllCaps(false); b.setTextColor(0xFFFFFFFF);
        // Size is in raw pixels: 22 design units times s, times the user's text scale.
        b.setTextSize(TypedValue.COMPLEX_UNIT_PX, s * 22 * Prefs.textScale());
        b.setSingleLine(true); b.setEllipsize(TextUtils.TruncateAt.END);
        // Removing the state list animator drops the default elevation and press animation, so
        // only the drawable swap shows the press.
        b.setStateListAnimator(null); b.setPadding(dp(10), 0, dp(10), 0);
        StateListDrawable sl = new StateListDrawable();
        GradientDrawable pr = new GradientDrawable(); pr.setColor(0xFF2C3345); pr.setCornerRadius(dp(29));
        GradientDrawable nm = new GradientDrawable(); nm.setColor(bg); nm.setCornerRadius(dp(29));
        // The pressed state must be added before the empty catch-all state, because a
        // StateListDrawable uses the first state that matches.
        sl.addState(new int[]{android.R.attr.state_pressed}, pr); sl.addState(new int[]{}, nm);
        b.setBackground(sl); return b;
    }

    /**
     * Back, like the side handle, goes through closeWithPopup so the popup can be restored.
     */
    @Override public void onBackPressed(){ closeWithPopup(); }

    /**
     * When the screen was opened from the popup, the popup is rebuilt with the same contact, app,
     * text and key before finishing. An empty key is passed as null.
     */
    public final void closeWithPopup(){
        if(getIntent().getBooleanExtra("dalPopup", false)){
            startActivity(AvvisoPopup.buildPopupIntent(this, "msg", app, chi, testo, chi, key.length()>0?key:null));
        }
        finish();
    }

    /**
     * Intent extras are normalized first so later code never meets null fields. chi loses any " ·
     * Telegram" suffix here, and sendReply adds it back for the gateway.
     */
    @Override public void onCreate(Bundle b) {
        super.onCreate(b); Intent it = getIntent();
        chi = it.getStringExtra("chi")==null ? "" : it.getStringExtra("chi").replace(" · Telegram","");
        app = it.getStringExtra("app")==null ? "WhatsApp" : it.getStringExtra("app");
        testo = it.getStringExtra("testo")==null ? "" : it.getStringExtra("testo");
        key = it.getStringExtra("key")!=null ? it.getStringExtra("key") : "";

        android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
        int w = dm.widthPixels; int h = dm.heightPixels; int sm = Math.min(w, h);
        // The layout is designed for a 466 px square. On a 400 px short side, s is about 0.858,
        // and dp(58) gives round(49.8) = 50 px.
        s = sm / 466f;   // fattore di scala sulla base di 466px
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(0xFF000000); sv.setVerticalScrollBarEnabled(false);
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = DimensionUtils.adjustSize(this, Math.round(w*0.13f));
        // Side padding is 13% of the width, top padding 10% and bottom padding 18% of the height,
        // each passed through DimensionUtils.
        root.setPadding(pad, DimensionUtils.adjustMinSize(this, Math.round(h*0.10f)), pad, DimensionUtils.adjustMinSize(this, Math.round(h*0.18f)));
        sv.addView(root);
        FrameLayout screen = new FrameLayout(this);
        screen.addView(sv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        // The handle view is added after the scroll view and fills the screen on top of it. Its
        // callback closes the screen the same way Back does.
        screen.addView(new SideHandleView(this, new Runnable(){ @Override public void run(){ closeWithPopup(); } }), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(screen);

        // The header is coloured blue for Telegram and green for any other app name.
        TextView head = lbl("↩ "+chi, 28, "Telegram".equals(app)?0xFF2AABEE:0xFF25D366, true); head.setGravity(Gravity.CENTER); root.addView(head, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        // The message preview appears only when there is text, and is cut to three lines with an
        // ellipsis.
        if(testo.length()>0){ TextView pv = lbl(testo, 19, 0xFF9AA3B5, false); pv.setGravity(Gravity.CENTER); pv.setMaxLines(3); pv.setEllipsize(TextUtils.TruncateAt.END); root.addView(pv, lp(-2, 6)); }

        // box suggerimenti Gemini (al primo "Suggerisci con Gemini" si riempie con fino a 3 frasi)
        sugBox = new LinearLayout(this); sugBox.setOrientation(LinearLayout.VERTICAL);
        // All labels pass nine translations to Localizer.pickByLanguage, in the same language
        // order that getReplyOptions switches on.
        Button bSug = btn("✨ "+Localizer.pickByLanguage("Suggerisci con Gemini", "Suggest with Gemini", "Sugerir con Gemini", "Suggérer avec Gemini", "Sugerir com o Gemini", "Sugerir com o Gemini", "Предложи с Gemini", "Gemini ile öner", "Mit Gemini vorschlagen"), 0xFF3B2A6B);
        // The clicked button itself is passed in, so requestSuggestions can change its label while
        // it waits.
        bSug.setOnClickListener(new OnClickListener(){ @Override public void onClick(View v){ requestSuggestions((Button) v); } });
        sugBox.addView(bSug, lp(dp(58), 12));
        root.addView(sugBox, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        // reazioni rapide (emoji grandi): una riga
        LinearLayout erow = new LinearLayout(this); erow.setOrientation(LinearLayout.HORIZONTAL); erow.setGravity(Gravity.CENTER);
        // The six reactions share the row equally, using weight 1 and width 0, and each sends its
        // emoji unchanged.
        for(final String em : reactions){
            Button be = btn(em, 0xFF1D2230); be.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * s * Prefs.textScale()); be.setPadding(0,0,0,0);
            be.setOnClickListener(new OnClickListener(){ @Override public void onClick(View v2){ sendReply(em); } });
            LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(0, dp(56), 1f); elp.leftMargin = dp(2); elp.rightMargin = dp(2);
            erow.addView(be, elp);
        }
        root.addView(erow, lp(-2, 12));
        // risposte rapide: prima quelle personalizzate nelle impostazioni, altrimenti nella lingua dell'app (9 lingue)
        for(final String r : getReplyOptions()){ Button bb = btn(r, 0xFF1D2230);
            // emoji-only grandi
            if(isEmojiOnly(r)) bb.setTextSize(TypedValue.COMPLEX_UNIT_PX, 34 * s * Prefs.textScale());
            // Each quick reply sends its text exactly as shown on the button.
            bb.setOnClickListener(new OnClickListener(){ public void onClick(View v){ sendReply(r);} }); root.addView(bb, lp(dp(56), 8)); }
        final EditText inp = new EditText(this);
        inp.setHint(Localizer.pickByLanguage("Scrivi la risposta…", "Type the reply…", "Escribe la respuesta…", "Écrivez la réponse…", "Escreva a resposta…", "Digite a resposta…", "Напишете отговора…", "Yanıtı yazın…", "Antwort schreiben…"));
        inp.setTextColor(0xFFFFFFFF); inp.setHintTextColor(0xFF6B7385);
        inp.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22 * s * Prefs.textScale()); inp.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        inp.setImeOptions(EditorInfo.IME_ACTION_SEND); inp.setPadding(dp(16), dp(10), dp(16), dp(10));
        GradientDrawable fld = new GradientDrawable(); fld.setColor(0xFF1D2230); fld.setCornerRadius(dp(18)); inp.setBackground(fld);
        // The input field and the Send button stay hidden until Type is tapped.
        inp.setVisibility(View.GONE);
        final Button bSend = btn("➤ "+Localizer.pickByLanguage("Invia", "Send", "Enviar", "Envoyer", "Enviar", "Enviar", "Изпрати", "Gönder", "Senden"), 0xFF2F5FC4); bSend.setVisibility(View.GONE);
        // Whitespace is trimmed, and an empty field sends nothing.
        bSend.setOnClickListener(new OnClickListener(){ public void onClick(View v){ String t = inp.getText().toString().trim(); if(t.length()>0) sendReply(t); }});
        inp.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            // Any editor action triggers the send, not only IME_ACTION_SEND. It returns true, so
            // the action is consumed even when the field is empty.
            public boolean onEditorAction(TextView v, int a, KeyEvent e){ String t = inp.getText().toString().trim(); if(t.length()>0) sendReply(t); return true; }});
        final Button bType = btn("⌨ "+Localizer.pickByLanguage("Scrivi", "Type", "Escribir", "Écrire", "Escrever", "Digitar", "Пиши", "Yaz", "Schreiben"), 0xFF2F5FC4);
        bType.setOnClickListener(new OnClickListener(){ public void onClick(View v){
            // Type hides itself and reveals the field and Send, so this reveal can happen only
            // once per screen.
            v.setVisibility(View.GONE); inp.setVisibility(View.VISIBLE); bSend.setVisibility(View.VISIBLE);
            inp.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard request is skipped when the system returns no InputMethodManager.
            if(imm!=null) imm.showSoftInput(inp, InputMethodManager.SHOW_IMPLICIT);
        }});
        // campo di testo e Invia compaiono dopo il tocco su Scrivi
        root.addView(bType, lp(dp(58), 14));
        root.addView(inp, lp(-2, 14));
        root.addView(bSend, lp(dp(56), 8));
        // dettatura vocale: apre la chat nella MainActivity
        Button dic = btn("🎤 "+Localizer.pickByLanguage("Detta (apre la chat)", "Dictate (opens the chat)", "Dictar (abre el chat)", "Dicter (ouvre la discussion)", "Ditar (abre a conversa)", "Ditar (abre a conversa)", "Диктувай (отваря чата)", "Dikte et (sohbeti açar)", "Diktieren (öffnet den Chat)"), 0xFF1F7A45);
        dic.setOnClickListener(new OnClickListener(){ public void onClick(View v){
            // NEW_TASK with SINGLE_TOP reuses an existing top MainActivity and passes it the
            // contact and app names.
            startActivity(new Intent(RispostaActivity.this, MainActivity.class)
                .putExtra("avvisoChi", getContactName()).putExtra("avvisoApp", getAppName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            // The screen finishes directly rather than through closeWithPopup, so the popup is not
            // restored.
            finish();
        }});
        root.addView(dic, lp(dp(58), 14));
    }

    /**
     * Non-blank custom replies from Prefs take priority over the built-in lists. Otherwise the
     * language index picks a list, and index 1 and any unknown index fall back to English.
     */
    public final String[] getReplyOptions(){
        Prefs p = new Prefs(this);
        String custom = p.getRisposte();
        // Lines are split on newlines together with the whitespace around them. "Ok\n\n  Dopo \n"
        // is trimmed to "Ok\n\n  Dopo" and gives ["Ok","Dopo"], because the blank line is absorbed
        // by the pattern.
        if(custom.trim().length()>0) return custom.trim().split("\\s*\\n\\s*");
        switch(Localizer.getLanguageIndex()){
            case 0: return repliesIt;
            case 2: return repliesEs; case 3: return repliesFr; case 4: return repliesPt;
            case 5: return repliesPtBr; case 6: return repliesRu; case 7: return repliesTr;
            case 8: return repliesDe; default: return repliesEn;
        }
    }

    // matrice risposte rapide per le 9 lingue
    public static final String[] repliesIt = {"Ok 👍", "Arrivo!", "Ti chiamo dopo", "Adesso non posso", "Sto guidando", "Grazie!"};
    public static final String[] repliesEn = {"Ok 👍", "On my way!", "I'll call you later", "Can't talk now", "I'm driving", "Thanks!"};
    public static final String[] repliesEs = {"Ok 👍", "¡Voy!", "Te llamo luego", "Ahora no puedo", "Estoy conduciendo", "¡Gracias!"};
    public static final String[] repliesFr = {"Ok 👍", "J'arrive !", "Je t'appelle plus tard", "Je ne peux pas maintenant", "Je conduis", "Merci !"};
    public static final String[] repliesPt = {"Ok 👍", "Vou a caminho!", "Ligo-te mais tarde", "Agora não posso", "Estou a conduzir", "Obrigado!"};
    public static final String[] repliesPtBr = {"Ok 👍", "Tô chegando!", "Te ligo depois", "Agora não posso", "Tô dirigindo", "Valeu!"};
    public static final String[] repliesRu = {"\u041e\u043a 👍", "Идвам!", "Ще ти се обадя после", "Сега не мога", "Шофирам", "Благодаря!"};
    public static final String[] repliesTr = {"Tamam 👍", "Geliyorum!", "Sonra ararım", "Şu an konuşamam", "Araba kullanıyorum", "Teşekkürler!"};
    public static final String[] repliesDe = {"Ok 👍", "Bin unterwegs!", "Ich rufe dich später an", "Kann gerade nicht", "Ich fahre gerade", "Danke!"};

    // riga di emoji-reazione rapida
    public static final String[] reactions = {"👍","❤️","😂","😮","😢","🙏"};

    // emoji tutta sola (anche con spazi) -> renderizzata grande
    public static boolean isEmojiOnly(String t){
        // Whitespace is removed first, so "👍 👍" is judged as two emoji with nothing else.
        String n = t.replaceAll("\\s", "");
        // After whitespace is removed, an empty or all-space string is not treated as emoji.
        if(n.length() == 0) return false;
        for(int i = 0; i < n.length();){
            // Stepping by code point keeps surrogate pairs together. 👍 is the single code point
            // 0x1F44D, not two chars.
            int cp = n.codePointAt(i); i += Character.charCount(cp);
            // qualunque lettera/cifra = NON e' emoji-only
            if(Character.isLetterOrDigit(cp)) return false;
            // simboli/emoji reali = da 0x2000 in su; fanno eccezione © ® (0xA9/0xAE)
            boolean emoji = (cp >= 0x2000) || cp == 0x00A9 || cp == 0x00AE;
            // Any code point below 0x2000 that is not © or ® rejects the string. "!" (0x21) fails
            // here, while "❤️" passes because both U+2764 and U+FE0F are at or above 0x2000.
            if(!emoji) return false;
        }
        // Reaching this line means every code point passed both checks.
        return true;
    }

    private String getContactName(){ return chi; }

    private String getAppName(){ return app; }

    /**
     * Toasts and UI changes happen on the UI thread, while the network and notification work runs
     * on a new thread.
     */
    public final void sendReply(final String replyText){
        // Checked and set on the UI thread, so a double tap sends only once.
        if(sending) return; sending = true;
        Toast.makeText(this, Localizer.pickByLanguage("Invio…", "Sending…", "Enviando…", "Envoi…", "A enviar…", "Enviando…", "Изпращам…", "Gönderiliyor…", "Sende…"), Toast.LENGTH_SHORT).show();
        new Thread(new Runnable(){ public void run(){
            Prefs p = new Prefs(RispostaActivity.this); String msg;
            try{
                // 1) risposta diretta dalla notifica
                // 2) se manca la key o fallisce -> invio tramite gateway
                //    (chi + " · Telegram" per i Telegram).
                boolean viaNotifica = false;
                // An empty key skips the notification reply and goes straight to the gateway.
                if(getNotificationKey().length() > 0){
                    // If the notification reply throws, the error is logged with at most 60
                    // characters of its message and the gateway path runs instead.
                    try { Notifiche.sendReply(RispostaActivity.this, getNotificationKey(), replyText); viaNotifica = true; }
                    catch(Exception eR){ p.appendDiag("Risposta dalla notifica non riuscita ("+GeminiClient.truncate(String.valueOf(eR.getMessage()),60)+"): la mando come messaggio"); }
                }
                // A failure on the gateway path propagates to the outer catch and becomes the "not
                // sent" message.
                if(!viaNotifica){
                    GatewayClient.setHost(p);
                    String destin = "Telegram".equals(getAppName()) ? getContactName() + " · Telegram" : getContactName();
                    // The gateway receives the contact name with the Telegram suffix restored for
                    // Telegram, an empty number and the reply text, with a 30000 ms timeout.
                    GatewayClient.sendChecked("whatsapp", new JSONObject().put("chi", destin).put("numero", "").put("testo", replyText), 30000L);
                }
                msg=Localizer.pickByLanguage("Inviato ✓", "Sent ✓", "Enviado ✓", "Envoyé ✓", "Enviado ✓", "Enviado ✓", "Изпратено ✓", "Gönderildi ✓", "Gesendet ✓");
                p.appendDiag("Risposta veloce a "+GeminiClient.truncate(getContactName(),30)+" ("+getAppName()+")");
                // Matching notifications are cleared only after one of the two paths has
                // succeeded.
                Notifiche.cancelMatching(RispostaActivity.this, getContactName(), getAppName());
            }catch(Exception e){ msg = Localizer.pickByLanguage("Non inviato: ", "Not sent: ", "No enviado: ", "Non envoyé : ", "Não enviado: ", "Não enviado: ", "Не е изпратено: ", "Gönderilmedi: ", "Nicht gesendet: ") + e.getMessage(); }
            final String msg2=msg;
            // Every success string ends in "✓", so this suffix check is how the UI thread tells
            // success from failure. sending is cleared in both cases, so the user can retry after
            // a failure.
            runOnUiThread(new Runnable(){ public void run(){ sending=false; Toast.makeText(RispostaActivity.this, msg2, Toast.LENGTH_LONG).show(); if(msg2.endsWith("✓")) {
                // On success the screen finishes, and it then goes to the home screen if the
                // "home" extra was set.
                finish();
                // se richiesto, torna alla home
                if(getIntent().getBooleanExtra("home", false)) try { startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); } catch(Throwable __){ }
            } }});
        }}).start();
    }

    // Chiede a Gemini fino a 3 frasi di risposta (nella lingua dell'app) sull'ultimo messaggio.
    public final void requestSuggestions(final Button bSug){
        // Uses the same sending flag as sendReply, so a reply tap is ignored while suggestions are
        // loading, and the reverse.
        if(sending) return; sending = true;
        bSug.setText("✨ "+Localizer.pickByLanguage("Penso…", "Thinking…", "Pensando…", "Je réfléchis…", "A pensar…", "Pensando…", "Мисля…", "Düşünüyorum…", "Denke nach…"));
        new Thread(new Runnable(){ public void run(){
            final List<String> sug = new ArrayList<String>(); String err = null;
            try{
                final Prefs p = new Prefs(RispostaActivity.this);
                GeminiClient g = new GeminiClient(p, new GeminiClient.LogListener(){ public void log(String m){ p.appendDiag(m); }});
                // The instruction asks for three replies of at most eight words each, in the
                // chosen language, and the contact and up to 500 characters of the message are
                // added after it.
                String lang = Localizer.pickByLanguage("Proponi 3 risposte brevi e naturali (al massimo 8 parole ciascuna, in italiano, tono informale)", "Suggest 3 short natural replies (at most 8 words each, in English, casual tone)", "Propón 3 respuestas breves y naturales (máximo 8 palabras cada una, en español, tono informal)", "Propose 3 réponses courtes et naturelles (8 mots maximum chacune, en français, ton familier)", "Sugere 3 respostas curtas e naturais (no máximo 8 palavras cada, em português europeu, tom informal)", "Sugira 3 respostas curtas e naturais (no máximo 8 palavras cada, em português do Brasil, tom informal)", "Предложи 3 кратки естествени отговора (най-много по 8 думи, на български, неформален тон)", "3 kısa ve doğal yanıt öner (her biri en fazla 8 kelime, Türkçe, samimi bir dille)", "Schlage 3 kurze, natürliche Antworten vor (höchstens 8 Wörter jede, auf Deutsch, lockerer Ton)");
                String prompt = lang + " " + Localizer.pickByLanguage("al messaggio di", "to the message from", "al mensaje de", "au message de", "à mensagem de", "à mensagem de", "на съобщението от", "şu kişinin mesajına:", "auf die Nachricht von") + " " + getContactName()
                    + ": \"" + GeminiClient.truncate(getMessageText(),500) + "\". " +
                    Localizer.pickByLanguage("Rispondi solo con un array JSON di 3 stringhe.", "Reply only with a JSON array of 3 strings.", "Responde solo con un array JSON de 3 cadenas.", "Réponds uniquement avec un tableau JSON de 3 chaînes.", "Responde apenas com um array JSON de 3 strings.", "Responda apenas com um array JSON de 3 strings.", "Отговори само с JSON масив от 3 низа.", "Yalnızca 3 dizeden oluşan bir JSON dizisiyle yanıt ver.", "Antworte nur mit einem JSON-Array aus 3 Strings.");
                // The request has one user turn holding the prompt, and asks for a JSON response
                // shaped as an object with a required "risposte" array of strings.
                JSONObject req = new JSONObject().put("contents", new JSONArray().put(new JSONObject().put("role","user")
                    .put("parts", new JSONArray().put(new JSONObject().put("text", prompt))))).put("generationConfig", new JSONObject().put("responseMimeType", "application/json").put("responseSchema", new JSONObject().put("type", "OBJECT").put("properties", new JSONObject().put("risposte", new JSONObject().put("type", "ARRAY").put("items", new JSONObject().put("type", "STRING")))).put("required", new JSONArray().put("risposte"))));
                String txt = GeminiClient.extractCleanText(g.generate(req));
                // tieni solo l'array JSON se c'e' (Gemini puo' aggiungere testo/markdown)
                int a = txt.indexOf('['), b = txt.lastIndexOf(']');
                // Without a valid bracket pair the text is left as it is, and new JSONArray then
                // usually throws, which ends up in err.
                if(a>=0 && b>a) txt = txt.substring(a, b+1);
                JSONArray arr = new JSONArray(txt);
                // At most three non-blank entries are kept, and entries that are blank after
                // trimming are skipped.
                for(int i=0;i<arr.length() && sug.size()<3;i++){ String x=arr.optString(i).trim(); if(x.length()>0) sug.add(x); }
            }catch(Exception e){ err = e.getMessage(); }
            final String err2 = err;
            runOnUiThread(new Runnable(){ public void run(){ sending = false;
                // With no suggestions, the original button stays in place with a retry label, and
                // a toast shows up to 60 characters of any error.
                if(sug.isEmpty()){ bSug.setText("✨ "+Localizer.pickByLanguage("Riprova", "Try again", "Reintentar", "Réessayer", "Tentar novamente", "Tentar de novo", "Опитай пак", "Tekrar dene", "Erneut versuchen")); Toast.makeText(RispostaActivity.this, Localizer.pickByLanguage("Nessun suggerimento", "No suggestions", "Sin sugerencias", "Aucune suggestion", "Sem sugestões", "Sem sugestões", "Няма предложения", "Öneri yok", "Keine Vorschläge")+(err2!=null?": "+GeminiClient.truncate(err2,60):""), Toast.LENGTH_SHORT).show(); return; }
                // On success the suggestion button is replaced by one button per suggestion, so a
                // second request is not possible from this screen.
                sugBox.removeAllViews();
                for(final String sgg : sug){
                    Button b = btn("✨ "+sgg, 0xFF3B2A6B); b.setOnClickListener(new OnClickListener(){ public void onClick(View v){ sendReply(sgg); }});
                    sugBox.addView(b, lp(dp(58), 8));
                }
            }});
        }}).start();
    }

    public final TextView lbl(String t, float sz, int color, boolean bold){
        // The size follows the same rule as btn: design units times s times the user's text scale,
        // in raw pixels.
        TextView tv = new TextView(this); tv.setText(t); tv.setTextColor(color); tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sz * s * Prefs.textScale());
        if(bold) tv.setTypeface(tv.getTypeface(), android.graphics.Typeface.BOLD); return tv;
    }

    private String getMessageText(){ return testo; }

    private String getNotificationKey(){ return key; }
}
