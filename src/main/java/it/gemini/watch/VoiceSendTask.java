/*
 * Sends a recorded voice note on a worker thread by trying routes in turn. Telegram chats first
 * try a direct send from the watch, then WhatsApp is sent directly when a sender number exists and
 * WaWatch is ready, and otherwise the phone is used through the gateway. A gateway failure can
 * still fall back to a direct send or, on a Bluetooth timeout, be reported as unconfirmed. In
 * every case a status string reaches TextUpdater on the main handler.
 */
package it.gemini.watch;

import org.json.JSONObject;

/** Task dell'invio di un vocale appena registrato. */
final class VoiceSendTask implements Runnable
{
	final VoiceCallback callback;
	final byte[] aac;
	final long millis;
	final String stampo;
	/**
	 * These are the same arrays VoiceCallback created; writes here are visible to anything holding
	 * this task, such as the TextUpdater posted at the end.
	 */
	final boolean[] inCoda;
	final boolean[] nonConfermato;

	VoiceSendTask(VoiceCallback c, byte[] a, long m, String s, boolean[] q, boolean[] n)
	{
		this.callback = c;
		this.aac = a;
		this.millis = m;
		this.stampo = s;
		this.inCoda = q;
		this.nonConfermato = n;
	}

	@Override
	public void run()
	{
		String esito = "";
		try
		{
			// The panel may be null, so every phase update is guarded.
			VoiceNoteView avanzamento = MainActivity.getVoicePanel(callback.activity);
			// This is the sender name resolved from the request; an empty value rules out the
			// direct WhatsApp route.
			String numero = MainActivity.getSenderName(callback.activity, callback.request);
			// Set by any route that succeeds, not only Telegram; each later step checks it to skip
			// routes already done.
			boolean sentTelegram = false;
			// Chat Telegram: prima si tenta l'invio diretto dall'orologio.
			boolean telegram = callback.chatName.endsWith(" \u00b7 Telegram") && TgWatch.isLinked();
			if (telegram)
			{
				if (TgWatch.isReady())
				{
					try
					{
						if (avanzamento != null)
							avanzamento.setPhase(Localizer.pickByLanguage(
									"Invio dall\'orologio…", 
									"Sending from the watch…", 
									"Enviando desde el reloj…", 
									"Envoi depuis la montre…", 
									"A enviar a partir do relógio…", 
									"Enviando pelo relógio…", 
									"Изпращам от часовника…", 
									"Saatten gönderiliyor…", 
									"Sende von der Uhr…"));
						esito = TgWatch.sendVoiceMessage(
								callback.chatName, aac, 16000,
								callback.request.optString("cita"));
						sentTelegram = true;
					}
					catch (Exception e)
					{
						MainActivity.getDebugLog(callback.activity).appendDiag("Vocale Telegram dall'orologio non riuscito ("
								+ GeminiClient.truncate(String.valueOf(e.getMessage()), 80)
								+ "): provo con Gateway");
					}
				}
			}
			// Reached when the chat is not Telegram, TgWatch is not ready, or the direct Telegram
			// send threw.
			if (!sentTelegram)
			{
				esito = "";
				// WhatsApp: invio diretto dall'orologio se c'e' un numero e WaWatch e' pronto;
				// altrimenti (o se fallisce) si passa al telefono via Gateway.
				if (numero.length() > 0 && WaWatch.isReady())
				{
					try
					{
						if (avanzamento != null)
							avanzamento.setPhase(Localizer.pickByLanguage(
									"Invio dall\'orologio…", 
									"Sending from the watch…", 
									"Enviando desde el reloj…", 
									"Envoi depuis la montre…", 
									"A enviar a partir do relógio…", 
									"Enviando pelo relógio…", 
									"Изпращам от часовника…", 
									"Saatten gönderiliyor…", 
									"Sende von der Uhr…"));
						esito = WaWatch.sendVoiceQuote(callback.chatName, numero, aac,
								16000,
								callback.request.optString("cita"));
						sentTelegram = true;
					}
					catch (Exception e)
					{
						MainActivity.getDebugLog(callback.activity).appendDiag("Vocale dall'orologio non riuscito ("
								+ GeminiClient.truncate(String.valueOf(e.getMessage()), 80)
								+ "): provo con Gateway");
					}
				}
			}
			if (!sentTelegram)
			{ 
				// Invio tramite il telefono (Gateway), in AAC.
				try
				{
					// Only the gateway route passes the recording through AacEncoder; both direct
					// routes receive the raw aac array.
					byte[] voce = AacEncoder.encode(aac, 16000);
					if (avanzamento != null)
						avanzamento.setPhase(Localizer.pickByLanguage(
								"Invio al telefono…", 
								"Sending to the phone…", 
								"Enviando al teléfono…", 
								"Envoi au téléphone…", 
								"A enviar para o telemóvel…", 
								"Enviando para o celular…", 
								"Изпращам към телефона…", 
								"Telefona gönderiliyor…", 
								"Sende an das Telefon…"));
					// Logs duration in whole seconds and size in whole KB, so 7450 ms and 30000
					// bytes log as 7 s, 29 KB.
					MainActivity.getDebugLog(callback.activity).appendDiag("Vocale per " + callback.chatName + ": "
							+ (millis / 1000) + " s, " + (voce.length / 1024) + " KB");
					// Si tocca il telefono -> attesa lunga e barra delle fasi.
					JSONObject raggiunti = new JSONObject()
							.put("chi", callback.chatName)
							.put("numero", callback.request.optString("numero"))
							.put("vid", stampo)
							.put("ts", System.currentTimeMillis());
					String cita = callback.request.optString("cita");
					if (cita.length() > 0)
						raggiunti.put("cita", callback.request.optString("cita"));
					// Waits up to 55 s, with PhaseUpdater as the gateway listener. This payload
					// carries the request's own numero field, not the sender name from
					// getSenderName.
					JSONObject risposta = GatewayClient.sendWithListener("wa_audio", raggiunti, "aac", voce, 55000L, new PhaseUpdater(this, avanzamento));
					// The internet note is logged only when a panel exists and the reported
					// transport is not Bluetooth.
					if (avanzamento != null && !"Bluetooth".equals(GatewayClient.getTransport()))
						MainActivity.getDebugLog(callback.activity).appendDiag("Vocale inviato via internet (allegato cifrato)");
					// A reply without esito reads as the localized sent text, and its coda flag is
					// copied into inCoda[0].
					esito = risposta.optString("esito", Localizer.getText("sent"));
					inCoda[0] = risposta.optBoolean("coda");
					MainActivity.getDebugLog(callback.activity).appendDiag("Vocale a " + callback.chatName + ": " + esito);
				}
				catch (Exception e)
				{
					// Gateway fallito: per Telegram si ripiega sull'invio dall'orologio, se non gia' tentato.
					if (telegram && !TgWatch.isReady())
					{
						// Only a Telegram chat whose direct send was skipped because TgWatch was
						// not ready gets this retry; its exceptions reach the outer catch.
						MainActivity.getDebugLog(callback.activity).appendDiag("Gateway non risponde ("
								+ GeminiClient.truncate(String.valueOf(e.getMessage()), 60)
								+ "): vocale Telegram dall'orologio");
						if (avanzamento != null)
							avanzamento.setPhase(Localizer.pickByLanguage(
									"Invio dall\'orologio…", 
									"Sending from the watch…", 
									"Enviando desde el reloj…", 
									"Envoi depuis la montre…", 
									"A enviar a partir do relógio…", 
									"Enviando pelo relógio…", 
									"Изпращам от часовника…", 
									"Saatten gönderiliyor…", 
									"Sende von der Uhr…"));
						esito = TgWatch.sendVoiceMessage(
								callback.chatName, aac, 16000,
								callback.request.optString("cita"));
						sentTelegram = true;
					}
					// Timeout senza altra via dall'orologio: esito non confermato, da verificare dopo.
					if (!sentTelegram && BluetoothGateway.getTimeoutMessage().equals(e.getMessage())
							&& (numero.length() == 0 || WaWatch.isReady()))
					{
						// This handles a timeout when numero is empty or WaWatch is ready, meaning
						// direct WhatsApp was impossible or already tried. The note then counts as
						// handled but unconfirmed, and no error text is shown.
						nonConfermato[0] = true;
						sentTelegram = true;
						esito = Localizer.pickByLanguage(
								"Non confermato: il telefono non risponde. Può partire "
								+ "lo stesso appena si ricollega, controllo io", 
								"Not confirmed: the phone isn't answering. It may still "
								+ "be sent when it reconnects, I\'ll check", 
								"No confirmado: el teléfono no responde. Puede enviarse "
								+ "igualmente cuando se reconecte, lo compruebo yo", 
								"Non confirmé : le téléphone ne répond pas. Il peut "
								+ "quand même partir dès qu\'il se reconnecte, je vérifie", 
								"Não confirmado: o telemóvel não responde. Pode ser "
								+ "enviado na mesma quando se voltar a ligar, eu verifico", 
								"Não confirmado: o celular não responde. Pode ser "
								+ "enviado mesmo assim quando reconectar, eu verifico", 
								"Не е потвърдено: телефонът не отговаря. Може да бъде "
								+ "изпратено, когато се свърже отново, ще проверя", 
								"Onaylanmadı: telefon yanıt vermiyor. Yeniden bağlanınca "
								+ "yine de gönderilebilir, kontrol edeceğim", 
								"Nicht bestätigt: das Telefon antwortet nicht. Sie "
								+ "kann trotzdem gesendet werden, sobald es wieder "
								+ "verbunden ist, ich prüfe das");
						MainActivity.getDebugLog(callback.activity).appendDiag("Vocale a " + callback.chatName
								+ ": nessuna risposta da Gateway via Bluetooth, non confermato (chiedo l'esito dopo)");
					}
					if (!sentTelegram)
					{
						// As a last resort, when a number exists but WaWatch was not ready
						// earlier, a direct send is tried anyway. Every other case rethrows the
						// gateway error.
						if (numero.length() > 0 && !WaWatch.isReady())
						{
							MainActivity.getDebugLog(callback.activity).appendDiag("Gateway non risponde ("
									+ GeminiClient.truncate(String.valueOf(e.getMessage()), 60)
									+ "): vocale dall'orologio");
							if (avanzamento != null)
								avanzamento.setPhase(Localizer.pickByLanguage(
									"Invio dall\'orologio…", 
									"Sending from the watch…", 
									"Enviando desde el reloj…", 
									"Envoi depuis la montre…", 
									"A enviar a partir do relógio…", 
									"Enviando pelo relógio…", 
									"Изпращам от часовника…", 
									"Saatten gönderiliyor…", 
									"Sende von der Uhr…"));
							esito = WaWatch.sendVoiceQuote(callback.chatName, numero, aac,
									16000,
									callback.request.optString("cita"));
						}
						else
						{
							throw e;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure from the chosen routes becomes the localized error text carrying the
			// exception message.
			esito = Localizer.getText("error", e.getMessage());
			MainActivity.getDebugLog(callback.activity).appendDiag("Vocale a " + callback.chatName + ": ERRORE " + e.getMessage());
		}
		final String finale = esito;
		// The result is applied on the main thread; TextUpdater receives this task, so it can also
		// read the flags.
		MainActivity.getMainHandler(callback.activity).post(new TextUpdater(this, finale));
	}
}
