/*
 * Keeps a Telegram session for the watch open only while it is in use, through the Waponte bridge,
 * with static state shared by every caller. Linking stores an id and hash fetched from the
 * gateway. ensureConnected then starts the session under connectionLock, and an idle thread stops
 * it after about two minutes without activity unless a QR login is pending. Chat lookups rank
 * titles from a list cached for ten minutes; summaries, sends and downloads then address chats by
 * key. Read marks live in a second preferences file, and queued read receipts are delivered by a
 * background thread that afterwards refreshes the quick commands. init must run first, because
 * getPrefs and getVisitPrefs dereference context.
 */
package it.gemini.watch;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Telegram sull'orologio: collegamento, chat, messaggi e conferme di lettura. */
public abstract class TgWatch {

	/**
	 * Set by init to the application context; every preferences and file access goes through it.
	 */
	public static Context context;
	public static Prefs logger;
	/**
	 * True from a successful tgStart until disconnect. It is written under connectionLock, while
	 * the idle thread reads it without the lock, relying on volatile for visibility.
	 */
	public static volatile boolean connected;
	public static final Object connectionLock = new Object();
	/**
	 * Shared with the tgStart listener. Null means no login is pending and "" means a QR login is
	 * waiting. "ok" or "password" is the outcome, and other text is a listener error that began
	 * with "accesso".
	 */
	public static volatile String loginResult;
	/**
	 * Stamped by ensureConnected and by the QR wait loop; the idle watch compares it with a 120000
	 * ms limit.
	 */
	public static volatile long lastActivity;
	/**
	 * Chats from the last refresh, reused for 600000 ms after chatCacheTime. It is replaced as a
	 * whole on refresh and emptied by unlink.
	 */
	public static volatile List chatCache = new ArrayList();
	public static volatile long chatCacheTime = 0;
	/**
	 * Serialises the read-modify-write of the "vistiDaMandare" JSON between queueReadReceipt and
	 * the sender thread.
	 */
	public static final Object visitLock = new Object();

	/**
	 * user is compared without a leading "@" and shown with one. kind is tested against "canale"
	 * and "gruppo", and key is cut by chatKey to its first two colon parts.
	 */
	public static final class Chat {
		public final String key, title, kind, user;

		public Chat(String key, String title, String kind, String user) {
			this.key = key;
			this.title = title;
			this.kind = kind;
			this.user = user;
		}
	}

	public static void init(Context ctx, Prefs log) {
		// Keeping the application context instead of the caller's stops a short-lived Activity
		// from being held by this static field.
		context = ctx.getApplicationContext();
		logger = log;
		// Flushes receipts that were still queued in preferences from an earlier run.
		sendPendingReceipts();
	}

	public static boolean isEnabled() {
		// Defaults to off; the null check lets callers ask before init.
		return context != null && getPrefs().getBoolean("on", false);
	}

	public static SharedPreferences getPrefs() {
		return context.getSharedPreferences("tg_orologio", 0);
	}

	public static void setEnabled(boolean on) {
		if (context == null)
			return;
		getPrefs().edit().putBoolean("on", on).apply();
		// Turning the feature off also closes any open session, while turning it on does not
		// connect.
		if (!on)
			disconnect();
	}

	public static boolean isLinked() {
		return context != null && isEnabled() && getPrefs().getBoolean("linked", false);
	}

	public static boolean isReady() {
		// Linked is not enough: Telegram here is used only while neither BluetoothGateway nor
		// GatewayLink reports a current or recent connection.
		return isLinked() && !BluetoothGateway.isConnected() && !GatewayLink.isRecentlyConnected();
	}

	public static void ensureConnected() throws Exception {
		if (context == null)
			throw new Exception("Telegram sull'orologio non pronto");
		// Stamped before the connected check, so every call, even on an open session, postpones
		// the idle close.
		lastActivity = System.currentTimeMillis();
		WaWatch.refreshNetwork();
		// Holding the lock makes the check and tgStart atomic, so two threads cannot both start a
		// session.
		synchronized (connectionLock) {
			if (connected)
				return;
			int id = getPrefs().getInt("id", 0);
			String hash = getPrefs().getString("hash", "");
			// id 0 or an empty hash means linkWithQr never stored the gateway keys.
			if (id == 0 || hash.length() == 0)
				throw new Exception(Localizer.pickByLanguage("Telegram sull'orologio: collegalo dalle impostazioni, vicino al telefono", "Telegram on the watch: link it from the settings, near the phone", "Telegram en el reloj: vincúlalo desde los ajustes, cerca del teléfono", "Telegram sur la montre : associez-le depuis les réglages, près du téléphone", "Telegram no relógio: associe-o nas definições, perto do telemóvel", "Telegram no relógio: vincule nas configurações, perto do celular", "Telegram на часовника: свържете го от настройките, близо до телефона", "Saatte Telegram: telefonun yanında ayarlardan bağlayın", "Telegram auf der Uhr: verbinde es in den Einstellungen, in der Nähe des Telefons"));
			// tgStart gets the files directory, where unlink later deletes telegram.session. The
			// listener only updates loginResult and the log.
			it.gemini.waponte.Waponte.tgStart(context.getFilesDir().getAbsolutePath(), id, hash, new it.gemini.waponte.Listener() {
				@Override
				public void onEvent(String tipo, String md) {
					if ("tg-collegato".equals(tipo))
						loginResult = "ok";
					else if ("tg-password".equals(tipo))
						loginResult = "password";
					else if ("tg-errore".equals(tipo)) {
						logMessage("Telegram sull'orologio: " + GeminiClient.truncate(md, 120));
						// An error becomes the login result only while a QR login is pending
						// (loginResult is "") and its text starts with "accesso". Any other error
						// is just logged.
						if (loginResult != null && loginResult.length() == 0 && md.startsWith("accesso"))
							loginResult = md;
					}
				}
			});
			// Set only after tgStart returns; if tgStart throws, the flag stays false and the next
			// call tries again.
			connected = true;
			logMessage("Telegram sull'orologio: collegamento aperto");
			startIdleWatch();
		}
	}

	/**
	 * Checks every 30 s. With activity at the start, the gap is about 120000 ms at the fourth
	 * check and over the limit by the fifth, so the session closes roughly 120 to 150 s after last
	 * use.
	 */
	public static void startIdleWatch() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (connected) {
					try {
						Thread.sleep(30000);
					} catch (InterruptedException e) {
						return;
					}
					// Skipped while loginResult is "", so the session cannot close under a QR
					// login still in progress.
					if (connected && System.currentTimeMillis() - lastActivity > 120000L && (loginResult == null || loginResult.length() > 0)) {
						disconnect();
						return;
					}
				}
			}
		}, "tg-idle").start();
	}

	/**
	 * Does nothing if already closed. Any Throwable from tgStop is swallowed, so the flag stays
	 * cleared whatever the bridge does.
	 */
	public static void disconnect() {
		synchronized (connectionLock) {
			if (!connected)
				return;
			// The flag is cleared and tgStop runs under the lock.
			connected = false;
			try {
				it.gemini.waponte.Waponte.tgStop();
			} catch (Throwable ignored) {
			}
		}
		logMessage("Telegram sull'orologio: collegamento chiuso (2 minuti senza uso)");
	}

	/**
	 * Returns "ok" when linked, or "password" when the account needs linkWithPassword next. Every
	 * failure escapes unchanged through sneakyThrow, even though no exception is declared.
	 */
	public static String linkWithQr() {
		try {
			JSONObject chiavi = it.gemini.watch.GatewayClient.sendChecked("tg_orologio", new JSONObject(), 20000);
			// A reply without "ok" counts as success, because the default is true. A missing or
			// zero id still fails.
			if (!chiavi.optBoolean("ok", true) || chiavi.optInt("id") == 0)
				throw new Exception(chiavi.optString("errore", Localizer.pickByLanguage("Gateway non ha dato le chiavi di Telegram", "Gateway didn't give the Telegram keys", "Gateway no ha dado las claves de Telegram", "Gateway n'a pas donné les clés Telegram", "O Gateway não deu as chaves do Telegram", "O Gateway não passou as chaves do Telegram", "Gateway не даде ключовете за Telegram", "Gateway Telegram anahtarlarını vermedi", "Gateway hat die Telegram-Schlüssel nicht gegeben")));
			// Storing the keys also switches the feature on.
			getPrefs().edit().putInt("id", chiavi.optInt("id")).putString("hash", chiavi.optString("hash")).putBoolean("on", true).apply();
			ensureConnected();
			// A session that is already logged in needs no QR, so it is marked linked at once.
			if ("connesso".equals(it.gemini.waponte.Waponte.tgStatus())) {
				getPrefs().edit().putBoolean("linked", true).apply();
				logMessage("Telegram sull'orologio: già collegato");
				return "ok";
			}
			// Set to "" before the QR is requested so that listener events that follow count as
			// the login outcome and the idle watch holds off.
			loginResult = "";
			String link = it.gemini.waponte.Waponte.tgQrLogin();
			logMessage("Telegram sull'orologio: QR pronto, lo accetta Gateway");
			JSONObject accetta = it.gemini.watch.GatewayClient.sendChecked("tg_orologio", new JSONObject().put("link", link), 30000);
			if (!accetta.optBoolean("ok", true))
				throw new Exception(accetta.optString("errore", "Gateway non ha accettato l'accesso"));
			// Polls up to 120 × 250 ms = 30 s for the listener to replace the "".
			for (int i = 0; i < 120 && loginResult != null && loginResult.length() == 0; i++) {
				lastActivity = System.currentTimeMillis(); // Evita che il controllo d'inattività chiuda il collegamento durante l'accesso.
				Thread.sleep(250);
			}
			String fatto = loginResult != null ? loginResult : "";
			// Reset so that later listener errors are not taken as login results and the idle
			// watch may close the session again.
			loginResult = null;
			if ("ok".equals(fatto)) {
				getPrefs().edit().putBoolean("linked", true).apply();
				logMessage("Telegram sull'orologio: collegato ✓");
				return "ok";
			}
			if ("password".equals(fatto))
				return "password";
			// Still "" after 30 s gives the generic "not confirmed" message; a listener error text
			// is thrown as it came.
			throw new Exception(fatto.length() > 0 ? fatto : Localizer.pickByLanguage("Telegram non ha confermato l'accesso", "Telegram didn't confirm the login", "Telegram no confirmó el acceso", "Telegram n'a pas confirmé la connexion", "O Telegram não confirmou o início de sessão", "O Telegram não confirmou o login", "Telegram не потвърди влизането", "Telegram girişi onaylamadı", "Telegram hat die Anmeldung nicht bestätigt"));
		} catch (Throwable e) {
			// Ends any pending QR login state so the idle watch can close the link again.
			loginResult = null;
			// The throw keyword only satisfies the compiler; sneakyThrow itself raises the
			// original Throwable.
			throw sneakyThrow(e);
		}
	}

	/**
	 * Marks the account linked as soon as tgPassword returns; if tgPassword throws, the flag is
	 * left untouched.
	 */
	public static void linkWithPassword(String password) throws Exception {
		ensureConnected();
		it.gemini.waponte.Waponte.tgPassword(password);
		getPrefs().edit().putBoolean("linked", true).apply();
		logMessage("Telegram sull'orologio: collegato ✓ (con la password)");
	}

	/**
	 * Logout is best effort. The session is still closed, the session file deleted, linked cleared
	 * and the chat cache emptied even if logout fails, while id and hash stay stored.
	 */
	public static void unlink() {
		try {
			ensureConnected();
			it.gemini.waponte.Waponte.tgLogout();
		} catch (Throwable e) {
			logMessage("Telegram sull'orologio: uscita non confermata (" + e.getMessage() + ")");
		}
		disconnect();
		try {
			new File(context.getFilesDir(), "telegram.session").delete();
		} catch (Throwable ignored) {
		}
		getPrefs().edit().putBoolean("linked", false).apply();
		chatCache = new ArrayList();
	}

	public static List getChats() throws Exception {
		// The cache is checked before ensureConnected, so a cached lookup neither opens the
		// session nor stamps lastActivity. An empty list is always refetched.
		if (!chatCache.isEmpty() && System.currentTimeMillis() - chatCacheTime < 600000L)
			return chatCache;
		ensureConnected();
		JSONArray arr = new JSONArray(it.gemini.waponte.Waponte.tgChats());
		List out = new ArrayList();
		for (int i = 0; i < arr.length(); i++) {
			JSONObject c = arr.getJSONObject(i);
			// Chats with a blank title are dropped and never matched.
			if (c.optString("title").trim().length() > 0)
				out.add(new Chat(c.optString("key"), c.optString("title"), c.optString("kind"), c.optString("user")));
		}
		chatCache = out;
		chatCacheTime = System.currentTimeMillis();
		return out;
	}

	/**
	 * Strips only a trailing suffix, in any letter case: "Anna · Telegram" becomes "Anna" and
	 * "Marco su Telegram" becomes "Marco".
	 */
	public static String cleanChatName(String nome) {
		String n = nome.replaceAll("(?i)\\s*·\\s*Telegram\\s*$", "");
		return n.replaceAll("(?i)\\s+(su|on|en|in|por|per|via|da)\\s+telegram\\s*$", "").trim();
	}

	/**
	 * Takes the best of three scores: title, username, and title plus username. matchChats
	 * compares the result with 60 or 76.
	 */
	public static double matchScore(Chat c, String nome) {
		double p = ContactBook.computeMatchScore(c.title, nome);
		if (c.user.length() > 0)
			p = Math.max(p, Math.max(ContactBook.computeMatchScore(c.user, nome), ContactBook.computeMatchScore(c.title + " " + c.user, nome)));
		return p;
	}

	/**
	 * An exact match comes first. It is a title equal ignoring case, or a username equal to the
	 * name with "@" removed. In the narrow mode it is returned alone. Otherwise scored chats fill
	 * the list up to four. For example, with no exact match and scores 90, 80 and 70, the wide
	 * mode returns all three and the narrow mode only 90 and 80.
	 */
	public static List matchChats(String nome, boolean ampio) throws Exception {
		String pulito = cleanChatName(nome);
		List chats = getChats();
		Chat esatta = null;
		for (Iterator i = chats.iterator(); i.hasNext();) {
			Chat c = (Chat) i.next();
			if (c.title.equalsIgnoreCase(pulito) || (c.user.length() > 0 && c.user.equalsIgnoreCase(pulito.replace("@", "")))) {
				esatta = c;
				break;
			}
		}
		List out = new ArrayList();
		if (esatta != null)
			out.add(esatta);
		if (esatta != null && !ampio)
			return out;
		List rank = new ArrayList();
		for (Iterator i = chats.iterator(); i.hasNext();) {
			Chat c = (Chat) i.next();
			// Channels reach the result only through the exact match, and the exact chat is not
			// added a second time.
			if ("canale".equals(c.kind) || c == esatta)
				continue;
			double p = matchScore(c, pulito);
			if (p >= (ampio ? 60 : 76))
				rank.add(new Object[] { c, Double.valueOf(p) });
		}
		// Sorts by descending score; Collections.sort is stable, so chats with equal scores keep
		// their cached order.
		Collections.sort(rank, new Comparator() {
			@Override
			public int compare(Object a, Object b) {
				return Double.compare(((Double) ((Object[]) b)[1]).doubleValue(), ((Double) ((Object[]) a)[1]).doubleValue());
			}
		});
		// The cap of four includes the exact match.
		for (Iterator i = rank.iterator(); i.hasNext() && out.size() < 4;)
			out.add(((Object[]) i.next())[0]);
		return out;
	}

	/**
	 * Uses the narrow search and takes the first result, so an exact match wins over any scored
	 * chat.
	 */
	public static Chat findChat(String nome) throws Exception {
		List trovate = matchChats(nome, false);
		if (trovate.isEmpty())
			throw new Exception(Localizer.pickByLanguage("chat Telegram di " + cleanChatName(nome) + " non trovata sull'orologio", "Telegram chat of " + cleanChatName(nome) + " not found on the watch", "chat de Telegram de " + cleanChatName(nome) + " no encontrado en el reloj", "Discussion Telegram de " + cleanChatName(nome) + " introuvable sur la montre", "Conversa de Telegram de " + cleanChatName(nome) + " não encontrada no relógio", "Conversa de Telegram de " + cleanChatName(nome) + " não encontrada no relógio", "Telegram чатът на " + cleanChatName(nome) + " не е намерен на часовника", cleanChatName(nome) + " kişisinin Telegram sohbeti saatte bulunamadı", "Telegram-Chat von " + cleanChatName(nome) + " auf der Uhr nicht gefunden"));
		return (Chat) trovate.get(0);
	}

	public static JSONObject findChatContacts(String nome) throws Exception {
		JSONArray out = new JSONArray();
		for (Iterator i = matchChats(nome, true).iterator(); i.hasNext();) {
			Chat c = (Chat) i.next();
			out.put(new JSONObject().put("nome", c.title + " · Telegram").put("numero", "").put("tipo", (c.user.length() > 0 ? "@" + c.user + " · " : "") + ("gruppo".equals(c.kind) ? Localizer.pickByLanguage("gruppo", "group", "grupo", "groupe", "grupo", "grupo", "група", "grup", "Gruppe") + " · " : "") + "Telegram"));
		}
		logMessage("Telegram sull'orologio: " + out.length() + " chat per " + cleanChatName(nome));
		return new JSONObject().put("ok", true).put("contatti", out).put("esito", out.length() == 0 ? Localizer.pickByLanguage("Nessuna chat Telegram per " + cleanChatName(nome) + ".", "No Telegram chat for " + cleanChatName(nome) + ".", "Ningún chat de Telegram para " + cleanChatName(nome) + ".", "Aucune discussion Telegram pour " + cleanChatName(nome) + ".", "Nenhuma conversa de Telegram para " + cleanChatName(nome) + ".", "Nenhuma conversa de Telegram para " + cleanChatName(nome) + ".", "Няма Telegram чат за " + cleanChatName(nome) + ".", cleanChatName(nome) + " için Telegram sohbeti yok.", "Kein Telegram-Chat für " + cleanChatName(nome) + ".") : "");
	}

	/**
	 * Keeps the first two colon-separated parts, so "a:b:c" becomes "a:b"; a key with no colon
	 * comes back unchanged. Caches, read marks and the receipt queue all index by this form.
	 */
	public static String chatKey(String key) {
		String[] p = key.split(":");
		return p.length >= 2 ? p[0] + ":" + p[1] : key;
	}

	/**
	 * Holds "id:<chat>", the highest message id shown, and "t:<chat>", the newest message time
	 * shown, per chatKey.
	 */
	public static SharedPreferences getVisitPrefs() {
		return context.getSharedPreferences("tg_visti_orologio", 0);
	}

	/**
	 * Reads quote ids built by getUnreadSummaries, "tg|<key>|<id>". The id is returned only if
	 * that key names the same chat: "tg|u:5|42" against "u:5" gives 42. Any mismatch or non-number
	 * gives 0.
	 */
	public static long parseMessageId(String cit, String chatKey) {
		if (cit != null && cit.startsWith("tg|")) {
			String[] p = cit.split("\\|");
			if (p.length == 3 && chatKey(p[1]).equals(chatKey(chatKey)))
				try {
					return Long.parseLong(p[2]);
				} catch (Exception ignored) {
				}
		}
		return 0;
	}

	/**
	 * Only one entry is kept per chat, so a newer call for a chat overwrites its older pending
	 * receipt. The full key is stored inside the entry.
	 */
	public static void queueReadReceipt(String chatKey, int id, long quando) {
		synchronized (visitLock) {
			try {
				JSONObject da = new JSONObject(getPrefs().getString("vistiDaMandare", "{}"));
				da.put(chatKey(chatKey), new JSONObject().put("key", chatKey).put("id", id).put("quando", quando));
				getPrefs().edit().putString("vistiDaMandare", da.toString()).apply();
			} catch (Exception ignored) {
			}
		}
		sendPendingReceipts();
	}

	public static void sendPendingReceipts() {
		// An empty JSON object is "{}", two characters long, so length 2 or less means nothing is
		// queued.
		if (context == null || getPrefs().getString("vistiDaMandare", "{}").length() <= 2)
			return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean toccato = false;
				// The sends happen while visitLock is held, so queueReadReceipt can block for
				// several 8000 ms timeouts.
				synchronized (visitLock) {
					try {
						JSONObject da = new JSONObject(getPrefs().getString("vistiDaMandare", "{}"));
						List sent = new ArrayList();
						for (Iterator i = da.keys(); i.hasNext();) {
							String k = (String) i.next();
							try {
								it.gemini.watch.GatewayClient.sendChecked("tg_visto", da.getJSONObject(k), 8000);
								sent.add(k);
							} catch (Exception e) {
								String m = String.valueOf(e.getMessage());
								// A reply naming the chat as unknown in any of these languages
								// drops the entry as undeliverable. Any other error stops the loop
								// and keeps the remaining entries for a later call.
								if (m.contains("sconosciut") || m.contains("unknown") || m.contains("desconoc"))
									sent.add(k);
								else
									break;
							}
						}
						for (Iterator i = sent.iterator(); i.hasNext();)
							da.remove((String) i.next());
						toccato = !sent.isEmpty();
						// The object is written back even when nothing was sent.
						getPrefs().edit().putString("vistiDaMandare", da.toString()).apply();
					} catch (Exception ignored) {
					}
				}
				// Quick commands are refreshed only when at least one entry left the queue.
				if (!toccato)
					return;
				try {
					JSONObject rapidi = it.gemini.watch.GatewayClient.sendChecked("rapidi", new JSONObject(), 8000);
					// Missing arrays are stored as empty arrays, and dnd defaults to false.
					logger.setRapidi(new JSONObject().put("comandi", rapidi.optJSONArray("comandi") != null ? rapidi.optJSONArray("comandi") : new JSONArray()).put("preferiti", rapidi.optJSONArray("preferiti") != null ? rapidi.optJSONArray("preferiti") : new JSONArray()).put("dnd", rapidi.optBoolean("dnd")).toString());
				} catch (Exception ignored) {
				}
			}
		}, "tg-visti").start();
	}

	/**
	 * With an empty contatto, the method scans 40 dialogs for chats with unread messages newer
	 * than their "t:" mark. Otherwise it takes the matched chats from a wide search. At most two
	 * chats are summarised, with 5 or 10 messages each. Each summarised chat then gets its read
	 * marks raised and a receipt queued.
	 */
	public static JSONArray getUnreadSummaries(String contatto) throws Exception {
		ensureConnected();
		JSONArray out = new JSONArray();
		JSONArray dialoghi;
		try {
			// With a contact named, a failed dialog fetch still goes on, only without server read
			// data.
			dialoghi = new JSONArray(it.gemini.waponte.Waponte.tgDialoghi(contatto.length() == 0 ? 40 : 100));
		} catch (Exception ignored) {
			if (contatto.length() == 0)
				return out;
			dialoghi = new JSONArray();
		}
		Map unread = new HashMap();
		for (int i = 0; i < dialoghi.length(); i++)
			unread.put(chatKey(dialoghi.getJSONObject(i).optString("key")), dialoghi.getJSONObject(i));
		List chats = new ArrayList();
		if (contatto.length() != 0) {
			for (Iterator i = matchChats(contatto, true).iterator(); i.hasNext() && chats.size() < 2;) {
				Chat c = (Chat) i.next();
				JSONObject u = (JSONObject) unread.get(chatKey(c.key));
				// A chat missing from the dialogs gets readMax Integer.MAX_VALUE, so none of its
				// messages count as new.
				chats.add(new JSONObject().put("key", c.key).put("title", c.title).put("gruppo", "gruppo".equals(c.kind)).put("readMax", u == null ? Integer.MAX_VALUE : u.optInt("readMax")).put("quando", u == null ? 0 : u.optLong("quando")));
			}
		} else {
			for (int i = 0; i < dialoghi.length(); i++) {
				JSONObject d = dialoghi.getJSONObject(i);
				if (d.optInt("unread") > 0 && (getVisitPrefs().getLong("t:" + chatKey(d.optString("key")), 0) < d.optLong("quando")))
					chats.add(d);
			}
		}
		for (int i = 0; i < chats.size() && i < 2; i++) {
			JSONObject chat = (JSONObject) chats.get(i);
			String key = chat.optString("key"), title = chat.optString("title");
			boolean gruppo = chat.optBoolean("gruppo");
			// The effective mark is the higher of the server readMax and the last id shown here,
			// so a message shown once is not flagged new again.
			int readMax = Math.max(chat.optInt("readMax"), getVisitPrefs().getInt("id:" + chatKey(key), 0));
			JSONArray msgs;
			try {
				msgs = new JSONArray(it.gemini.waponte.Waponte.tgMessaggi(key, contatto.length() > 0 ? 10 : 5));
			} catch (Exception ignored) {
				continue;
			}
			if (msgs.length() == 0)
				continue;
			JSONArray ml = new JSONArray(), orari = new JSONArray(), nuovi = new JSONArray(), vocali = new JSONArray(), mio = new JSONArray(), vid = new JSONArray(), fid = new JSONArray(), cits = new JSONArray();
			long whenMax = 0;
			boolean unreadFound = false;
			int maxShown = 0;
			// Walks the messages from last to first and fills every array in the same pass, so
			// index j of messaggi, orari, nuoviMsg, mio, vid, fid and cit describes one message.
			for (int j = msgs.length() - 1; j >= 0; j--) {
				JSONObject m = msgs.getJSONObject(j);
				int messageId = m.optInt("id");
				// The same "tg|key|id" string serves as quote id and voice id; parseMessageId and
				// downloadVoiceFile both split it into three parts.
				String vkey = "tg|" + key + "|" + messageId, quote = vkey;
				cits.put(quote);
				boolean under = m.optBoolean("mio");
				mio.put(under);
				vid.put(m.optBoolean("vocale") ? vkey : "");
				fid.put(m.optBoolean("foto") ? "tgf|" + key + "|" + messageId : "");
				// A message counts as new only if someone else sent it and its id is above the
				// effective mark.
				boolean isNewMessage = !under && messageId > readMax;
				if (isNewMessage)
					unreadFound = true;
				maxShown = Math.max(maxShown, messageId);
				whenMax = Math.max(whenMax, m.optLong("quando"));
				// Sender names are prefixed only in groups.
				String prefix = (gruppo && m.optString("da").length() > 0 ? m.optString("da") + ": " : "");
				orari.put(m.optLong("quando"));
				nuovi.put(isNewMessage);
				if (m.optBoolean("vocale")) {
					int sec = m.optInt("secondi");
					// 75 seconds gives 75 / 60 = 1 and 75 % 60 = 15, shown as "1:15".
					ml.put(prefix + Localizer.pickByLanguage("messaggio vocale di ", "voice message of ", "audio de ", "message vocal de ", "mensagem de voz de ", "áudio de ", "гласово съобщение от ", "sesli mesaj: ", "Sprachnachricht von ") + (sec / 60) + ":" + String.format(Locale.ROOT, "%02d", sec % 60));
					vocali.put(new JSONObject().put("id", quote).put("nome", title + " · Telegram").put("numero", "").put("secondi", sec).put("quando", m.optLong("quando")).put("nuovo", isNewMessage).put("mio", under).put("src", "tg"));
				} else
					ml.put(prefix + m.optString("testo"));
			}
			// "quando" is compared with currentTimeMillis, so it is in milliseconds. A newest time
			// five minutes ago gives minuti 5.
			out.put(new JSONObject().put("chi", title + " · Telegram").put("gruppo", gruppo).put("messaggi", ml).put("app", "Telegram").put("minuti", (System.currentTimeMillis() - Math.max(chat.optLong("quando"), whenMax)) / 60000L).put("nuovi", unreadFound).put("numero", "").put("vocali", vocali).put("orari", orari).put("nuoviMsg", nuovi).put("mio", mio).put("vid", vid).put("fid", fid).put("cit", cits));
			// Both marks only grow because of max. maxShown stays 0 when no message has a positive
			// id.
			if (maxShown > 0)
				getVisitPrefs().edit().putInt("id:" + chatKey(key), Math.max(maxShown, getVisitPrefs().getInt("id:" + chatKey(key), 0))).putLong("t:" + chatKey(key), Math.max(whenMax, getVisitPrefs().getLong("t:" + chatKey(key), 0))).apply();
			if (maxShown > 0)
				queueReadReceipt(key, maxShown, whenMax);
		}
		logMessage("Telegram sull'orologio: lette " + out.length() + " chat" + (contatto.length() > 0 ? " di " + cleanChatName(contatto) : ""));
		return out;
	}

	public static String sendTextMessage(String nome, String testo, String cit) throws Exception {
		Chat c = findChat(nome);
		// A quote pointing at another chat becomes 0 before the call.
		it.gemini.waponte.Waponte.tgSendTextCita(c.key, testo, parseMessageId(cit, c.key));
		logMessage("Telegram a " + c.title + " inviato dall'orologio");
		return Localizer.pickByLanguage("messaggio Telegram inviato a " + c.title + " dall'orologio", "Telegram message sent to " + c.title + " from the watch", "mensaje de Telegram enviado a " + c.title + " desde el reloj", "Message Telegram envoyé à " + c.title + " depuis la montre", "Mensagem de Telegram enviada a " + c.title + " a partir do relógio", "Mensagem de Telegram enviada para " + c.title + " pelo relógio", "Съобщение в Telegram е изпратено до " + c.title + " от часовника", c.title + " kişisine saatten Telegram mesajı gönderildi", "Telegram-Nachricht von der Uhr an " + c.title + " gesendet");
	}

	public static String sendVoiceMessage(String nome, byte[] pcm, int sr, String cit) throws Exception {
		Chat c = findChat(nome);
		byte[] opus = it.gemini.watch.OpusOggEncoder.encodePcmToOpus(pcm, sr);
		// Two bytes per sample: 96000 bytes at 16000 Hz gives 3 s. Division truncates, and
		// anything under a second becomes 1.
		int sec = Math.max(1, (pcm.length / 2) / sr);
		byte[] max = it.gemini.watch.OpusOggEncoder.computeWaveform(pcm);
		byte[] wf = new byte[100];
		for (int i = 0; i < 100; i++)
			wf[i] = (byte) Math.round(((max[i * 64 / 100] & 255) * 31) / 100.0);
		it.gemini.waponte.Waponte.tgSendVoiceCita(c.key, opus, sec, wf, parseMessageId(cit, c.key));
		logMessage("Vocale Telegram a " + c.title + " inviato dall'orologio");
		return Localizer.pickByLanguage("messaggio vocale Telegram inviato a " + c.title + " dall'orologio", "Telegram voice message sent to " + c.title + " from the watch", "mensaje de voz de Telegram enviado a " + c.title + " desde el reloj", "Message vocal Telegram envoyé à " + c.title + " depuis la montre", "Mensagem de voz de Telegram enviada a " + c.title + " a partir do relógio", "Áudio de Telegram enviado para " + c.title + " pelo relógio", "Гласово съобщение в Telegram е изпратено до " + c.title + " от часовника", c.title + " kişisine saatten Telegram sesli mesajı gönderildi", "Telegram-Sprachnachricht von der Uhr an " + c.title + " gesendet");
	}

	public static byte[] downloadPhoto(String id) throws Exception {
		// Expects "tgf|<key>|<id>". Only the part count is checked, and a non-numeric id throws
		// NumberFormatException.
		String[] p = id.split("\\|");
		if (p.length != 3)
			throw new Exception("foto Telegram non valida");
		ensureConnected();
		return it.gemini.waponte.Waponte.tgFoto(p[1], Long.parseLong(p[2]));
	}

	public static File downloadVoiceFile(String id) throws Exception {
		String[] p = id.split("\\|");
		if (p.length != 3)
			throw new Exception("vocale Telegram non valido");
		ensureConnected();
		byte[] ogg = it.gemini.waponte.Waponte.tgVocale(p[1], Long.parseLong(p[2]));
		// The cache file name is fixed, so each download overwrites the previous voice file.
		File f = new File(context.getCacheDir(), "tg_vocale.ogg");
		FileOutputStream o = new FileOutputStream(f);
		try {
			o.write(ogg);
		} finally {
			o.close();
		}
		return f;
	}

	public static void logMessage(String testo) {
		// Messages are dropped before init sets logger.
		if (logger != null)
			logger.appendDiag(testo);
	}

	// Rilancia l'eccezione così com'è, senza doverla dichiarare.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, so no throws clause is required, and
		// erasure makes the cast a no-op at runtime. The RuntimeException return type is never
		// produced; it only lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}
}
