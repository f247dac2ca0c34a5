/*
 * Watch screen that shows either home quick commands or favorite contacts, chosen by the launching
 * intent. It draws the cached payload from Prefs first, then refreshes it from the gateway on a
 * worker thread and redraws only when the payload changed. Every network call runs on its own
 * thread and hands its result back through mainHandler, where the destroyed flag discards late
 * results. Quick commands go through sendRequest, then a chain of delayed QuickCommandRunnable,
 * AssistPoller and AssistResultRunnable steps that poll the outcome and recolor the button.
 * Favorite actions set pendingFavorite or send a call request, and swipes or the side arrow leave
 * the screen.
 */
package it.gemini.watch;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Schermata "Casa e contatti": comandi rapidi oppure contatti preferiti.
 */
public final class RapidiActivity extends Activity {
	/**
	 * Set by saveFavorite and saveFavoriteVoice right before finish(); holds nome, numero and, for
	 * voice messages, audio=true. Being static and volatile, the value outlives this activity and
	 * is visible across threads.
	 */
	public static volatile JSONObject pendingFavorite;
	/**
	 * Local storage for the cached payload, replies, privacy flag and diagnostic log.
	 */
	public Prefs session;
	/**
	 * Every worker thread posts its UI work here, and poll steps are delayed on it.
	 */
	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	public FrameLayout root;
	public ScrollView scrollView;
	public LinearLayout listLayout;
	public TextView statusText;
	public Button dndButton;
	/**
	 * Last known do-not-disturb state; it decides which action the toggle sends.
	 */
	public boolean dnd;
	/**
	 * True while sendRequest has a request in flight; further requests are dropped until the reply
	 * is handled.
	 */
	public boolean sending;
	/**
	 * Shorter screen side divided by 466; dp() and all text sizes multiply by it.
	 */
	public float scale;
	/**
	 * Set in onDestroy; posted results check it and do nothing once the screen is gone.
	 */
	public boolean destroyed;
	/**
	 * Touch-down position, compared at ACTION_UP to detect the back swipe.
	 */
	public float touchDownX;
	public float touchDownY;
	/**
	 * True for the home tab (intent extra tab=casa), false for contacts.
	 */
	public boolean homeTab;
	/**
	 * Quick command buttons in the order render added them; highlightQuickButton colors by
	 * position in this list.
	 */
	public final List quickButtons = new ArrayList();
	/**
	 * Raw JSON last passed to render, compared by loadHomeData to skip identical redraws.
	 */
	public String lastContent = "";

	/**
	 * Receives the gateway reply on the main thread, or null when the request failed.
	 */
	public interface ResultCallback {
		void onResult(JSONObject data);
	}

	/**
	 * Returns a copy of favorite, made by serializing and reparsing, with nome replaced, so the
	 * original stays unchanged; if copying fails, the original is returned without the new name.
	 */
	public static JSONObject withName(JSONObject favorite, String name) {
		try {
			return new JSONObject(favorite.toString()).put("nome", name);
		} catch (Exception ignored) {
			return favorite;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		session = new Prefs(this);
		homeTab = "casa".equals(getIntent().getStringExtra("tab"));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		int screenHeight = getResources().getDisplayMetrics().heightPixels;
		// Example: a 466 px wide square screen gives scale 1.0 and a 390 px one about 0.84, so
		// dp(36) becomes 30 px there.
		scale = Math.min(screenWidth, screenHeight) / 466f;

		root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);

		scrollView = new ScrollView(this);
		scrollView.setVerticalScrollBarEnabled(false);
		listLayout = new LinearLayout(this);
		listLayout.setOrientation(LinearLayout.VERTICAL);
		listLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		// Margine sui lati per lo schermo rotondo del watch.
		int sidePadding = DimensionUtils.adjustSize(this, Math.round(screenWidth * 0.17f));
		// Top padding is 10% and bottom padding 20% of screen height; for example, 454 px tall
		// gives 45 and 91 px before DimensionUtils adjusts them.
		listLayout.setPadding(sidePadding, DimensionUtils.adjustMinSize(this, Math.round(screenHeight * 0.10f)),
				sidePadding, DimensionUtils.adjustMinSize(this, Math.round(screenHeight * 0.20f)));
		scrollView.addView(listLayout);
		root.addView(scrollView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		final int arrowWidth = dp(36);
		final int arrowHeight = dp(70);
		// Invisible tap target, larger than the arrow and on the same side, so a tap near that
		// edge also leaves the screen.
		View backTouch = new View(this);
		backTouch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				vibrateAndFinish();
			}
		});
		// Width is at least 44 dp, or the side padding minus 4 dp when that is larger, so it
		// covers the padded margin beside the list.
		int margine = Math.max(dp(44), sidePadding - dp(4));
		FrameLayout.LayoutParams splitParams = new FrameLayout.LayoutParams(margine, dp(170),
				(homeTab ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL);
		root.addView(backTouch, splitParams);

		ImageButton backButton = new ImageButton(this);
		backButton.setBackgroundColor(Color.TRANSPARENT);
		backButton.setPadding(0, 0, 0, 0);
		backButton.setScaleType(ImageButton.ScaleType.FIT_CENTER);
		StateListDrawable icon = new StateListDrawable();
		icon.addState(new int[] { android.R.attr.state_pressed },
				getDrawable(homeTab ? ResIds.arrowEndPressed : ResIds.arrowStartPressed));
		// The empty state set matches every state, so it is added after the pressed one; added
		// first, it would hide the pressed image.
		icon.addState(new int[0], getDrawable(homeTab ? ResIds.arrowEnd : ResIds.arrowStart));
		backButton.setImageDrawable(icon);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				vibrateAndFinish();
			}
		});
		FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(arrowWidth, arrowHeight,
				(homeTab ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL);
		backParams.leftMargin = dp(4);
		backParams.rightMargin = dp(4);
		root.addView(backButton, backParams);

		setContentView(root);

		// Draws the cached payload at once (an empty cache shows the … placeholder), then fetches
		// fresh data.
		render(session.getRapidi());
		loadHomeData();
	}

	/**
	 * Scarica comandi rapidi, preferiti, risposte e stato DND; ridisegna solo
	 * se il contenuto è cambiato, altrimenti aggiorna solo lo stato DND.
	 */
	public final void loadHomeData() {
		new Thread(new Runnable() {
			public void run() {
				JSONObject data = null;
				String error = null;
				try {
					// Any exception here, from the request or from building the JSON, leaves data
					// null and keeps its message for the status line.
					JSONObject response = GatewayClient.sendChecked("rapidi", new JSONObject(), 8000);
					// Replies are cached only when the key is present, so a response without it
					// leaves the stored value alone.
					if (response.has("risposte")) {
						session.setRisposte(response.optString("risposte"));
					}
					// Missing arrays become empty ones, so the cached form always has comandi and
					// preferiti; dnd defaults to false.
					data = new JSONObject()
							.put("comandi", response.optJSONArray("comandi") != null
									? response.optJSONArray("comandi")
									: new JSONArray())
							.put("preferiti", response.optJSONArray("preferiti") != null
									? response.optJSONArray("preferiti")
									: new JSONArray())
							.put("dnd", response.optBoolean("dnd"));
				} catch (Exception exception) {
					error = exception.getMessage();
				}

				final JSONObject result = data;
				final String errorMessage = error;
				mainHandler.post(new Runnable() {
					public void run() {
						if (destroyed) {
							return;
						}
						// On failure the current screen stays as it is; the error shows only when
						// no cache exists, with the generic unreachable text when the exception
						// had no message.
						if (result == null) {
							if (session.getRapidi().length() == 0) {
								setStatusText(errorMessage == null ? Localizer.getText("phoneUnreachable")
										: errorMessage);
							}
							return;
						}
						// The cache is written even when unchanged, so the next onCreate starts
						// from the latest payload.
						session.setRapidi(result.toString());
						// Compares serialized text with what render last drew; equal text only
						// refreshes DND and avoids a rebuild, which would drop any pending
						// quick-button highlight.
						if (!result.toString().equals(lastContent)) {
							render(result.toString());
						} else {
							applyDndState(result.optBoolean("dnd"));
						}
					}
				});
			}
		}, "rapidi").start();
	}

	/**
	 * Rebuilds the whole list from a raw payload: title, status line, then either the home
	 * controls or the favorite cards. It recreates statusText and quickButtons, so earlier
	 * references no longer point at visible views.
	 */
	public final void render(String raw) {
		lastContent = raw;
		listLayout.removeAllViews();
		quickButtons.clear();

		TextView title = createText(Localizer.getText(homeTab ? "homeTitle" : "contactsTitle"), 30, 0xFF4C8DFF);
		listLayout.addView(title);
		statusText = createText("", 20, 0xFF9AA3B5);
		listLayout.addView(statusText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// Empty or unparseable input leaves data null and shows only the title and a …
		// placeholder.
		JSONObject data = null;
		try {
			if (raw.length() > 0) {
				data = new JSONObject(raw);
			}
		} catch (Exception ignored) {
		}
		if (data == null) {
			setStatusText("…");
			return;
		}

		if (homeTab) {
			JSONArray commands = data.optJSONArray("comandi");
			SharedPreferences prefs = getSharedPreferences("gemini", 0);
			String lastQuick = prefs.getString("lastQuick", "");
			// A null array skips the loop; null entries are skipped but still use up their index.
			for (int index = 0; commands != null && index < commands.length(); index++) {
				final JSONObject command = commands.optJSONObject(index);
				if (command == null) {
					continue;
				}
				// The label falls back to frase when nome is absent and is cut to 22 by
				// GeminiClient.truncate; this same label is the lastQuick key.
				final String name = GeminiClient.truncate(command.optString("nome", command.optString("frase")), 22);
				int color = 0xFF1D2230;
				// Restores the last outcome color for a command whose label matches lastQuick; for
				// example, stored Lights|ok gives Lights the success color and Lights|no the
				// failure color. Every command with that same label gets the color.
				if (lastQuick.startsWith(name + "|")) {
					color = lastQuick.endsWith("|ok") ? 0xFF34A853 : 0xFFD9822B;
				}
				Button button = createButton(name, color, 26);
				// The array index is passed on as the slot to highlight.
				final int position = index;
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						runQuickCommand(command, position, name);
					}
				});
				quickButtons.add(button);
				// The first button gets a 12 dp top margin, the rest 10 dp.
				listLayout.addView(button, buttonParams(62, index == 0 ? 12 : 10));
			}

			dnd = data.optBoolean("dnd");
			dndButton = createButton("", 0xFF1D2230, 24);
			dndButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					toggleDndFromButton();
				}
			});
			listLayout.addView(dndButton, buttonParams(62, 20));
			// Sets the toggle's label and color from the payload's DND flag.
			applyDndState(dnd);

			Button alarms = createButton("⏰ " + Localizer.pickByLanguage("Sveglie", "Alarms", "Alarmas", "Réveils",
					"Alarmes", "Alarmes", "Будилници", "Alarmlar", "Wecker"),
					0xFF1D2230, 24);
			alarms.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					startActivity(new Intent(RapidiActivity.this, SveglieActivity.class));
				}
			});
			listLayout.addView(alarms, buttonParams(62, 10));
			Button find = createButton("📱 " + Localizer.pickByLanguage("Trova il telefono", "Find the phone",
					"Buscar el teléfono", "Trouver le téléphone", "Encontrar o telemóvel", "Encontrar o celular",
					"Намери телефона", "Telefonu bul", "Telefon finden"), 0xFF1D2230, 24);
			find.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					startActivity(new Intent(RapidiActivity.this, TrovaActivity.class));
				}
			});
			listLayout.addView(find, buttonParams(62, 10));
			Button calendar = createButton("📅 " + Localizer.pickByLanguage("Calendario", "Calendar", "Calendario", "Agenda", "Calendário", "Agenda", "Календар", "Takvim", "Kalender"), 0xFF1D2230, 24);
			calendar.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { startActivity(new Intent(RapidiActivity.this, CalendarioActivity.class)); } });
			listLayout.addView(calendar, buttonParams(62, 10));
			// The empty notice appears below the fixed buttons, which are added on the home tab in
			// every case.
			if (commands == null || commands.length() == 0) {
				listLayout.addView(createText(Localizer.getText("homeEmpty"), 20, 0xFF9AA3B5),
						buttonParams(120, 16));
			}
		} else {
			Button history = createButton("🕘 " + Localizer.pickByLanguage("Cronologia", "History", "Historial",
					"Historique", "Histórico", "Histórico", "Хронология", "Geçmiş", "Verlauf"), 0xFF1D2230, 24);
			history.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					startActivity(new Intent(RapidiActivity.this, CronologiaActivity.class));
				}
			});
			listLayout.addView(history, buttonParams(58, 10));

			JSONArray favorites = data.optJSONArray("preferiti");
			for (int index = 0; favorites != null && index < favorites.length(); index++) {
				final JSONObject favorite = favorites.optJSONObject(index);
				if (favorite == null) {
					continue;
				}
				View card = createFavoriteCard(favorite);
				listLayout.addView(card, topMarginParams(index == 0 ? 12 : 16));

				// Fino a tre pulsanti affiancati: WhatsApp, Telegram, chiamata
				// (pressione lunga sui primi due: messaggio vocale).
				LinearLayout actions = new LinearLayout(this);
				actions.setOrientation(LinearLayout.HORIZONTAL);
				actions.setGravity(Gravity.CENTER);
				// The copy is named nome · Telegram (or number · Telegram when nome is absent);
				// the Telegram button uses it and the save methods read the suffix to log
				// Telegram, while WhatsApp and call use the original.
				final JSONObject contact = withName(favorite, favorite.optString("nome", favorite.optString("numero"))
						+ " · Telegram");
				// A non-empty number enables the call button and is also needed for WhatsApp;
				// Telegram only needs tg not set to no.
				boolean call = contact.optString("numero").trim().length() > 0;
				boolean wa = call && !"no".equals(contact.optString("wa"));
				boolean tg = !"no".equals(contact.optString("tg"));
				if (wa) {
					actions.addView(createCircleButton(0xFF25D366, ResIds.whatsappIcon, new Runnable() {
						public void run() {
							saveFavorite(favorite);
						}
					}, new Runnable() {
						public void run() {
							saveFavoriteVoice(favorite);
						}
					}));
				}
				// fit=true makes the Telegram icon fill the button with no colored circle behind
				// it.
				if (tg) {
					actions.addView(createIconButton(0xFF2AABEE, ResIds.telegramIcon, new Runnable() {
						public void run() {
							saveFavorite(contact);
						}
					}, new Runnable() {
						public void run() {
							saveFavoriteVoice(contact);
						}
					}, true));
				}
				// Tap and long press share this action, so a long press just places the call after
				// its vibration.
				final Runnable callAction = new Runnable() {
					public void run() {
						callContactNow(favorite);
					}
				};
				// Groups get no call button, even when they have a number.
				if (call && !contact.optBoolean("gruppo")) {
					actions.addView(createCircleButton(0xFF4285F4, ResIds.callIcon, callAction, callAction));
				}
				// la riga d'azioni esce dal padding orizzontale del contenuto
				LinearLayout.LayoutParams actionsParams = buttonParams(76, 6);
				// Negative margins widen the row by 32 dp on each side beyond the list padding;
				// three buttons take 3 × (72 + 44) = 348 dp.
				actionsParams.leftMargin = -dp(32);
				actionsParams.rightMargin = -dp(32);
				listLayout.addView(actions, actionsParams);
			}
			if (favorites == null || favorites.length() == 0) {
				listLayout.addView(createText(Localizer.getText("contactsEmpty"), 20, 0xFF9AA3B5),
						buttonParams(120, 16));
			}
		}
	}

	/**
	 * Stores the chosen contact as pendingFavorite (the name falls back to the number), logs which
	 * app was picked from the Telegram suffix, and closes the screen.
	 */
	public final void saveFavorite(JSONObject favorite) {
		try {
			pendingFavorite = new JSONObject()
					.put("nome", favorite.optString("nome", favorite.optString("numero")))
					.put("numero", favorite.optString("numero"));
		} catch (Exception ignored) {
		}
		session.appendDiag("Preferito: "
				+ (favorite.optString("nome").endsWith(" · Telegram") ? "Telegram" : "WhatsApp") + " a "
				+ favorite.optString("nome", favorite.optString("numero")));
		finish();
	}

	/**
	 * Same as saveFavorite but with audio=true; long presses use it for a voice message.
	 */
	public final void saveFavoriteVoice(JSONObject favorite) {
		try {
			pendingFavorite = new JSONObject()
					.put("nome", favorite.optString("nome", favorite.optString("numero")))
					.put("numero", favorite.optString("numero")).put("audio", true);
		} catch (Exception ignored) {
		}
		session.appendDiag("Preferito: vocale "
				+ (favorite.optString("nome").endsWith(" · Telegram") ? "Telegram" : "WhatsApp") + " a "
				+ favorite.optString("nome", favorite.optString("numero")));
		finish();
	}

	/**
	 * Asks for the opposite of the current dnd state. The callback reads dnd before applyDndState
	 * updates it, so !dnd is the requested state, and the check mark appears only when the phone
	 * reports that state; for example, off → attiva → attivo=true shows it. A reply without attivo
	 * changes nothing.
	 */
	public final void toggleDndFromButton() {
		try {
			sendRequest("non_disturbare", new JSONObject().put("azione", dnd ? "disattiva" : "attiva"), null, false,
					new ResultCallback() {
						public void onResult(JSONObject data) {
							if (data != null && data.has("attivo")) {
								boolean wasOn = !dnd;
								applyDndState(data.optBoolean("attivo"));
								if (data.optBoolean("attivo") == wasOn) {
									showSentConfirmation();
								}
							}
						}
					});
		} catch (Exception ignored) {
		}
	}

	/**
	 * Updates dnd even without a button (contacts tab), then relabels and recolors the button when
	 * it exists.
	 */
	public final void applyDndState(boolean value) {
		dnd = value;
		if (dndButton == null) {
			return;
		}
		dndButton.setText(Localizer.getText(value ? "dndOn" : "dndOff"));
		styleButton(dndButton, value ? 0xFF34A853 : 0xFF1D2230);
	}

	/**
	 * Sends chiama with name and number; the status line shows the calling text while waiting and
	 * the gateway esito or the sent text afterwards, and no callback runs.
	 */
	public final void callContactNow(JSONObject favorite) {
		session.appendDiag("Preferito: chiamata a " + favorite.optString("nome", favorite.optString("numero")));
		try {
			sendRequest("chiama",
					new JSONObject().put("chi", favorite.optString("nome")).put("numero", favorite.optString("numero")),
					Localizer.getText("calling"), false, null);
		} catch (Exception ignored) {
		}
	}

	// Sends a quick command to the assistant, then polls for its outcome and
	// colors the button: green if it worked, red otherwise.
	public final void runQuickCommand(final JSONObject command, final int slot, final String name) {
		session.appendDiag("Comando rapido: " + name);
		// The press is logged even when it is dropped; checking sending before the highlight keeps
		// the button out of the pending color when sendRequest would ignore the call.
		if (sending) {
			return;
		}
		highlightQuickButton(slot, 0xFF5A5F2A);
		try {
			// Silent, so the status line changes only if the request fails; the phrase falls back
			// to nome.
			sendRequest("assistente", new JSONObject().put("frase", command.optString("frase", command.optString("nome"))),
					null, true, new ResultCallback() {
						public void onResult(JSONObject data) {
							// No positive assistId means there is nothing to poll; slot -1 matches
							// no button, so every button returns to the default color.
							if (data == null || data.optInt("assistId", 0) <= 0) {
								highlightQuickButton(-1, 0);
							} else {
								scheduleAssist(data.optInt("assistId"), 0, slot, name);
							}
						}
					});
		} catch (Exception ignored) {
		}
	}

	// After this many unanswered polls the quick command counts as failed.
	static final int ASSIST_POLLS = 12;

	/**
	 * The first poll waits 2500 ms and later ones 1500 ms. Attempts run from 0 to ASSIST_POLLS, so
	 * up to 13 polls happen, and the waits alone add 2500 + 12 × 1500 = 20500 ms before the
	 * command counts as failed.
	 */
	public final void scheduleAssist(int assistId, int attempt, int slot, String name) {
		mainHandler.postDelayed(new QuickCommandRunnable(this, assistId, attempt, slot, name), attempt == 0 ? 2500 : 1500);
	}

	/**
	 * Colors the button at slot and resets every other quick button to the default, so only one
	 * shows a state at a time.
	 */
	public final void highlightQuickButton(int slot, int color) {
		for (int index = 0; index < quickButtons.size(); index++) {
			styleButton((Button) quickButtons.get(index), index == slot ? color : 0xFF1D2230);
		}
	}

	/**
	 * Runs one gateway action on a worker thread with a 15 s timeout, then updates the status line
	 * and invokes the callback on the main thread. A call made while another is in flight is
	 * dropped and its callback never runs.
	 */
	public final void sendRequest(final String action, final JSONObject data, final String pendingText, final boolean silent,
			final ResultCallback callback) {
		if (sending) {
			return;
		}
		sending = true;
		Actions.vibrate(this, new long[] { 0, 25 });
		// silent only hides the pending and success text; errors are shown in both cases.
		if (!silent) {
			setStatusText(pendingText == null ? Localizer.getText("sending") : pendingText);
		}
		new Thread(new Runnable() {
			public void run() {
				JSONObject result = null;
				String error = null;
				try {
					result = GatewayClient.sendChecked(action, data, 15000);
				} catch (Exception exception) {
					error = exception.getMessage();
				}
				final JSONObject reply = result;
				final String errorMessage = error;
				mainHandler.post(new Runnable() {
					public void run() {
						// Cleared before the destroyed check, so the flag cannot stay set after
						// the reply.
						sending = false;
						if (destroyed) {
							return;
						}
						if (reply == null) {
							setStatusText(Localizer.getText("error", errorMessage));
						} else if (!silent) {
							// Capitalizes the gateway's esito; for example, luce accesa becomes
							// Luce accesa. An empty esito shows the sent text.
							String esito = reply.optString("esito", "");
							setStatusText(esito.length() > 0
									? Character.toUpperCase(esito.charAt(0)) + esito.substring(1)
									: Localizer.getText("sent"));
						}
						// Receives null on failure, so every callback must handle null.
						if (callback != null) {
							callback.onResult(reply);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Does nothing before render has created statusText; null shows as empty text.
	 */
	public final void setStatusText(String value) {
		if (statusText != null) {
			statusText.setText(value == null ? "" : value);
		}
	}

	// Brief full-screen ✓ overlay, double vibration and, unless privacy is
	// on, a short tone.
	public final void showSentConfirmation() {
		// The overlay stays opaque for 1300 ms, fades over 500 ms, then removes itself. The tone
		// lasts 250 ms and its generator is released 600 ms after it starts. Exceptions here are
		// swallowed, so the confirmation cannot break the caller.
		session.appendDiag("Conferma: ✓ comando di casa eseguito");
		try {
			final TextView overlay = new TextView(this);
			overlay.setText("✓");
			overlay.setTextColor(0xFF34C759);
			overlay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 110);
			overlay.setGravity(Gravity.CENTER);
			overlay.setBackgroundColor(0xCC000000);
			root.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			overlay.animate().alpha(0f).setStartDelay(1300).setDuration(500)
					.withEndAction(new Runnable() {
						public void run() {
							root.removeView(overlay);
						}
					}).start();
			Actions.vibrate(this, new long[] { 0, 60, 90, 60 });
			if (!session.getPrivacy()) {
				final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 70);
				tone.startTone(ToneGenerator.TONE_PROP_ACK, 250);
				mainHandler.postDelayed(new Runnable() {
					public void run() {
						tone.release();
					}
				}, 600);
			}
		} catch (Exception ignored) {
		}
	}

	public final LinearLayout.LayoutParams topMarginParams(int dp) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = dp(dp);
		return params;
	}

	// Rounded text button.
	public final Button createButton(String text, int color, float sp) {
		// Text size is in pixels, sp × scale × text scale, so it follows the screen size and not
		// the system font setting; for example, 26 at scale 1 and text scale 1 is 26 px.
		Button button = new Button(this);
		button.setText(text);
		button.setAllCaps(false);
		button.setTextColor(Color.WHITE);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * scale * Prefs.textScale());
		button.setPadding(dp(8), 0, dp(8), 0);
		// No elevation animation on press, so only the background change shows.
		button.setStateListAnimator(null);
		button.setSingleLine(true);
		styleButton(button, color);
		return button;
	}

	// Round icon button: tap runs onClick, long press vibrates and runs
	// onLongClick.
	public final View createIconButton(int color, int resId, final Runnable onClick, final Runnable onLongClick,
			boolean fit) {
		// A 72 dp square with 22 dp side margins. A long press vibrates before running its action
		// and returns true, so no click follows it.
		int size = dp(72);
		android.widget.ImageView icon = new android.widget.ImageView(this);
		GradientDrawable circle = new GradientDrawable();
		circle.setShape(GradientDrawable.OVAL);
		circle.setColor(color);
		// con fit l'icona riempie il pulsante, senza il cerchio colorato dietro
		if (!fit) {
			icon.setBackground(circle);
		}
		icon.setImageResource(resId);
		icon.setScaleType(fit ? android.widget.ImageView.ScaleType.FIT_CENTER
				: android.widget.ImageView.ScaleType.CENTER_INSIDE);
		int padding = fit ? 0 : dp(14);
		icon.setPadding(padding, padding, padding, padding);
		icon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onClick.run();
			}
		});
		icon.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View view) {
				Actions.vibrate(RapidiActivity.this, new long[] { 0, 40 });
				onLongClick.run();
				return true;
			}
		});
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
		params.leftMargin = dp(22);
		params.rightMargin = dp(22);
		icon.setLayoutParams(params);
		return icon;
	}

	// Round icon button on a colored circle.
	public final View createCircleButton(int color, int resId, final Runnable onClick, final Runnable onLongClick) {
		return createIconButton(color, resId, onClick, onLongClick, false);
	}

	// Favorite contact card: name, unread badges and latest message previews.
	public final View createFavoriteCard(JSONObject favorite) {
		LinearLayout card = new LinearLayout(this);
		card.setOrientation(LinearLayout.VERTICAL);
		card.setPadding(dp(14), dp(8), dp(14), dp(10));
		StateListDrawable background = new StateListDrawable();
		GradientDrawable pressedBackground = new GradientDrawable();
		pressedBackground.setColor(0xFF2C3345);
		pressedBackground.setCornerRadius(dp(22));
		GradientDrawable normalBackground = new GradientDrawable();
		normalBackground.setColor(0xFF1D2230);
		normalBackground.setCornerRadius(dp(22));
		background.addState(new int[] { android.R.attr.state_pressed }, pressedBackground);
		background.addState(new int[0], normalBackground);
		card.setBackground(background);

		LinearLayout header = new LinearLayout(this);
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.setGravity(Gravity.CENTER);
		TextView name = createText((favorite.optBoolean("gruppo") ? "👥 " : "")
				+ favorite.optString("nome", favorite.optString("numero")), 24, 0xFFFFFFFF);
		name.setSingleLine(true);
		name.setEllipsize(TextUtils.TruncateAt.END);
		header.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		// Unread counts per app; a badge appears only for a count above zero.
		int waUnread = favorite.optInt("nuoviWa"), tgUnread = favorite.optInt("nuoviTg");
		if (waUnread > 0) {
			header.addView(createBadge(waUnread, 0xFF25D366));
		}
		if (tgUnread > 0) {
			header.addView(createBadge(tgUnread, 0xFF2AABEE));
		}
		card.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// Up to two previews, newest first: WhatsApp is added, then Telegram goes in front when
		// its quando is later or WhatsApp is absent, and equal times keep WhatsApp first. For
		// example, WhatsApp at 1000 and Telegram at 2000 gives Telegram, then WhatsApp.
		List previews = new ArrayList();
		JSONObject preferredWa = favorite.optJSONObject("ultimoWa");
		JSONObject preferredTg = favorite.optJSONObject("ultimoTg");
		if (preferredWa != null && preferredWa.optString("testo").length() > 0) {
			previews.add(preferredWa);
		}
		if (preferredTg != null && preferredTg.optString("testo").length() > 0) {
			if (previews.isEmpty() || preferredTg.optLong("quando") > ((JSONObject) previews.get(0)).optLong("quando")) {
				previews.add(0, preferredTg);
			} else {
				previews.add(preferredTg);
			}
		}
		// fallback: generic last message
		if (previews.isEmpty()) {
			// Used only when neither app preview has text.
			JSONObject legacy = favorite.optJSONObject("ultimo");
			if (legacy != null && legacy.optString("testo").length() > 0) {
				previews.add(legacy);
			}
		}
		for (Iterator it = previews.iterator(); it.hasNext(); ) {
			JSONObject entry = (JSONObject) it.next();
			// Any entry whose app is not exactly Telegram, including the fallback one, is treated
			// as WhatsApp.
			boolean fromTelegram = "Telegram".equals(entry.optString("app"));
			// The bright text depends on the card's per-app unread count, not on the message
			// itself.
			boolean unread = fromTelegram ? tgUnread > 0 : waUnread > 0;

			LinearLayout item = new LinearLayout(this);
			item.setOrientation(LinearLayout.VERTICAL);
			item.setPadding(dp(12), dp(5), dp(12), dp(6));
			StateListDrawable itemBackground = new StateListDrawable();
			GradientDrawable itemPressed = new GradientDrawable();
			itemPressed.setColor(fromTelegram ? 0xFF2F5C88 : 0xFF175A4C);
			itemPressed.setCornerRadius(dp(14));
			GradientDrawable itemNormal = new GradientDrawable();
			itemNormal.setColor(fromTelegram ? 0xFF22405E : 0xFF0E3B33);
			itemNormal.setCornerRadius(dp(14));
			itemBackground.addState(new int[] { android.R.attr.state_pressed }, itemPressed);
			itemBackground.addState(new int[0], itemNormal);
			item.setBackground(itemBackground);
			item.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Tapping a preview opens that app's chat, though openMain may still override
					// the app.
					openMain(favorite, fromTelegram ? "telegram" : "whatsapp");
				}
			});
			TextView messageText = createText((entry.optBoolean("mio")
					? Localizer.pickByLanguage("Tu: ", "You: ", "Tú: ", "Vous : ", "Eu: ", "Eu: ", "Аз: ", "Ben: ",
							"Du: ")
					: "")
					+ entry.optString("testo"), 22, unread ? 0xFFFFFFFF : 0xFFD0D5E0);
			messageText.setSingleLine(true);
			messageText.setEllipsize(TextUtils.TruncateAt.END);
			item.addView(messageText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			long timestamp = entry.optLong("quando");
			// The time prefix appears only for a positive quando.
			TextView metaText = createText((timestamp > 0 ? formatTime(timestamp) + " · " : "")
					+ (fromTelegram ? "Telegram" : "WhatsApp"), 19, fromTelegram ? 0xFF8CC4F0 : 0xFF7FD9A8);
			item.addView(metaText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			itemParams.topMargin = dp(5);
			card.addView(item, itemParams);
		}
		if (previews.isEmpty()) {
			card.addView(createText(Localizer.pickByLanguage("Tocca per le ultime chat",
					"Tap for the latest chats", "Toca para los últimos chats",
					"Touchez pour les dernières discussions", "Toque para as últimas conversas",
					"Toque para as últimas conversas", "Докоснете за последните чатове",
					"Son sohbetler için dokunun", "Tippen für die letzten Chats"), 19, 0xFFB4BCCC),
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		// A card tap opens the app of the newest preview, or passes an empty filter when there are
		// none.
		String openApp = previews.isEmpty() ? ""
				: "Telegram".equals(((JSONObject) previews.get(0)).optString("app")) ? "telegram" : "whatsapp";
		card.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				openMain(favorite, openApp);
			}
		});
		return card;
	}

	/**
	 * Today means the same year and day of year in the default time zone; today's times show as
	 * HH:mm (e.g. 14:05), other days as day/month. The same calendar day in another year does not
	 * count as today.
	 */
	public static String formatTime(long when) {
		Calendar now = Calendar.getInstance();
		Calendar moment = Calendar.getInstance();
		moment.setTimeInMillis(when);
		boolean today = now.get(Calendar.YEAR) == moment.get(Calendar.YEAR)
				&& now.get(Calendar.DAY_OF_YEAR) == moment.get(Calendar.DAY_OF_YEAR);
		return new SimpleDateFormat(today ? "HH:mm" : "dd/MM", Locale.ITALY).format(new Date(when));
	}

	public final View createBadge(int count, int color) {
		// Counts above 99 show 99+, so 150 becomes 99+; the 28 dp minimum width and 14 dp radius
		// keep short counts round.
		TextView badge = createText(count > 99 ? "99+" : String.valueOf(count), 17, 0xFFFFFFFF);
		GradientDrawable background = new GradientDrawable();
		background.setColor(color);
		background.setCornerRadius(dp(14));
		badge.setBackground(background);
		badge.setPadding(dp(8), 0, dp(8), 0);
		badge.setMinWidth(dp(28));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(28));
		params.leftMargin = dp(6);
		badge.setLayoutParams(params);
		return badge;
	}

	/**
	 * Forces the app when the contact lacks one: tg=no picks WhatsApp first; otherwise wa=no or a
	 * missing number picks Telegram; else the given filter, possibly empty, is kept. For example,
	 * no number and tg unset gives telegram.
	 */
	public final void openMain(JSONObject favorite, String filter) {
		String number = favorite.optString("numero").trim();
		boolean call = number.length() > 0;
		if ("no".equals(favorite.optString("tg"))) {
			filter = "whatsapp"; // this chat is not on Telegram: open straight on WhatsApp
		} else if ("no".equals(favorite.optString("wa")) || !call) {
			filter = "telegram";
		}
		// Brings up an existing MainActivity instance instead of stacking a new one, then closes
		// this screen without a transition.
		startActivity(new Intent(this, MainActivity.class)
				.putExtra("avvisoChi", favorite.optString("nome", favorite.optString("numero")))
				.putExtra("avvisoApp", filter).putExtra("daPreferiti", true)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_NO_ANIMATION));
		finish();
		overridePendingTransition(0, 0);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		// When MotionScrollHelper reports that it handled the event, the event is consumed here.
		if (MotionScrollHelper.handleScrollEvent(this, event, scrollView)) {
			return true;
		}
		return super.dispatchGenericMotionEvent(event);
	}

	// A clear horizontal swipe to the right returns to MainActivity.
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Each new gesture resets the start point.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			touchDownX = event.getX();
			touchDownY = event.getY();
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			float dx = event.getX() - touchDownX;
			float dy = Math.abs(event.getY() - touchDownY);
			// soglia: 120px su uno schermo largo 454px, in proporzione
			int stretch = getResources().getDisplayMetrics().widthPixels;
			// On a 390 px wide screen the threshold is 390 × 120 / 454 ≈ 103 px.
			float soglia = stretch * 120 / 454f;
			// Only rightward swipes count, and vertical drift must stay under half the horizontal
			// distance; a dx of 200 px allows less than 100 px of dy.
			if (dx > soglia && dy < dx / 2) {
				// A cancel copy goes to the views, so a button under the finger does not register
				// a click from this touch.
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
				NavigationLogger.logBackNavigation(this, "Casa e contatti", "torno alla schermata principale (scorrimento)");
				startActivity(new Intent(this, MainActivity.class).addFlags(
						Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
				finish();
				return true;
			}
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	public void onBackPressed() {
		// Logged before the default back handling finishes the activity.
		NavigationLogger.logBackNavigation(this, "Casa e contatti", "torno alla schermata principale");
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		// Callbacks still queued on mainHandler run later but return early on this flag.
		destroyed = true;
		super.onDestroy();
	}

	@Override
	public void onUserLeaveHint() {
		// Logs leaving through the home button or another app taking over.
		NavigationLogger.logSystemExit(this, "Casa e contatti");
		super.onUserLeaveHint();
	}

	public final void vibrateAndFinish() {
		Actions.vibrate(this, new long[] { 0, 25 });
		finish();
	}

	/**
	 * Not density based: it converts by the screen-size scale only, with rounding; for example,
	 * dp(22) at scale 0.84 is 18 px.
	 */
	public final int dp(float dp) {
		return Math.round(dp * scale);
	}

	public final TextView createText(String text, float sp, int color) {
		// Centered text sized in pixels from sp × scale × text scale, the same as createButton.
		TextView view = new TextView(this);
		view.setText(text);
		view.setTextColor(color);
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * scale * Prefs.textScale());
		view.setGravity(Gravity.CENTER);
		return view;
	}

	public final GradientDrawable roundedBackground(int color) {
		GradientDrawable background = new GradientDrawable();
		background.setColor(color);
		// A radius of 31 dp is half the usual 62 dp button height, which gives pill-shaped ends at
		// text scale 1.
		background.setCornerRadius(dp(31));
		return background;
	}

	/**
	 * The pressed color is the same for every button; the given color applies only to the normal
	 * state. Each call builds new drawables.
	 */
	public final void styleButton(Button button, int color) {
		StateListDrawable background = new StateListDrawable();
		background.addState(new int[] { android.R.attr.state_pressed }, roundedBackground(0xFF2C3345));
		background.addState(new int[0], roundedBackground(color));
		button.setBackground(background);
	}

	public final LinearLayout.LayoutParams buttonParams(int heightDp, int topDp) {
		// Height grows with the text scale but the top margin does not; for example, 62 at text
		// scale 1.5 is dp(93).
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(heightDp * Prefs.textScale()));
		params.topMargin = dp(topDp);
		return params;
	}

}
