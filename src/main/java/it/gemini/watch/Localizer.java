/*
 * Holds the watch app's user-facing texts in nine languages and decides which language is active.
 * The static block fills a map from a key to an array of texts ordered by language index. getText
 * picks the active text from that array and fills in the {0}, {1}… placeholders. getLanguageIndex
 * resolves the index from the shared preferences and the system locale, then caches it in
 * languageIndex, which every lookup here reads; resetLanguage clears the cache so the next call
 * resolves again. The parallel arrays languageNames, languageCodes, localeTags, shortCodes and
 * languageDisplayNames share that index, so one resolved index selects the same language in all of
 * them.
 */
package it.gemini.watch;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Traduzioni e nomi delle lingue. La lingua attiva viene dalla scelta salvata,
 *  poi da quella del telefono, poi da quella del sistema; altrimenti si resta
 *  in inglese. */
public abstract class Localizer {

  /**
   * Maps a key to its texts indexed 0 Italian, 1 English, 2 Spanish, 3 French, 4 European
   * Portuguese, 5 Brazilian Portuguese, 6 Bulgarian, 7 Turkish, 8 German, the same order as
   * localeTags. The static initializer fills it when the class loads, so any lookup through this
   * class sees those entries. Later addTranslations calls write into the same map.
   */
  public static final Map<String, String[]> translations = new HashMap<>();

  /**
   * Packs the three fixed languages and the varargs tail into one array and stores it under key.
   * The tail keeps its order, so others[0] lands at index 3 (French) and others[5] at index 8
   * (German). A key that is already present is replaced by the new array. An entry with fewer than
   * six extra texts gives a short array, and pickForLanguage answers the missing indexes with
   * English.
   */
  public static void addTranslations(String key, String italian, String english, String spanish, String... others) {
    // The length follows the argument count, so an entry is not forced to hold nine texts; for
    // example, three texts plus two extras give a five-element array.
    String[] joinedTranslations = new String[3 + others.length];
    joinedTranslations[0] = italian;
    joinedTranslations[1] = english;
    joinedTranslations[2] = spanish;
    // With an empty tail this copies nothing, and the stored array holds only the three fixed
    // languages.
    System.arraycopy(others, 0, joinedTranslations, 3, others.length);
    translations.put(key, joinedTranslations);
  }

  static {
    // Each entry lists its texts in index order: Italian, English, Spanish, French, European
    // Portuguese, Brazilian Portuguese, Bulgarian, Turkish, German. Texts for indexes 4 and 5 are
    // written out separately even where they read the same, because getLanguageIndex can select
    // either one.
    addTranslations("talk", "Parla", "Talk", "Habla", "Parler", "Falar", "Falar", "Говори", "Konuş", "Sprechen");
    addTranslations("write", "Scrivi", "Type", "Escribe", "Écrire", "Escrever", "Digitar", "Пиши", "Yaz", "Schreiben");
    addTranslations("newChat", "Nuova chat", "New chat", "Nuevo chat", "Nouvelle discussion", "Nova conversa",
        "Nova conversa", "Нов чат", "Yeni sohbet", "Neuer Chat");
    addTranslations("newChatAsk", "Nuova chat: fai la tua domanda", "New chat: ask your question",
        "Nuevo chat: haz tu pregunta", "Nouvelle discussion : posez votre question", "Nova conversa: faça a sua pergunta",
        "Nova conversa: faça sua pergunta", "Нов чат: задайте въпроса си", "Yeni sohbet: sorunuzu sorun",
        "Neuer Chat: stell deine Frage");
    // This text, heardNothing and micUnavailable quote the label of the talk entry (Talk, Parla,
    // Habla…). A change to that label has to be repeated here in every language, or the
    // instruction will name a button that does not exist.
    addTranslations("newChatTap", "Nuova chat: tocca Parla", "New chat: tap Talk", "Nuevo chat: toca Habla",
        "Nouvelle discussion : touchez Parler", "Nova conversa: toque em Falar", "Nova conversa: toque em Falar",
        "Нов чат: докоснете Говори", "Yeni sohbet: Konuş'a dokunun", "Neuer Chat: tippe auf Sprechen");
    addTranslations("tapToAsk", "Tocca e fai la tua domanda", "Tap and ask your question", "Toca y haz tu pregunta",
        "Touchez et posez votre question", "Toque e faça a sua pergunta", "Toque e faça sua pergunta",
        "Докоснете и задайте въпроса си", "Dokunun ve sorunuzu sorun", "Tippe und stell deine Frage");
    addTranslations("listening", "Ti ascolto… tocca per inviare", "Listening… tap to send",
        "Te escucho… toca para enviar", "Je vous écoute… touchez pour envoyer", "Estou a ouvir… toque para enviar",
        "Estou ouvindo… toque para enviar", "Слушам ви… докоснете, за да изпратите", "Dinliyorum… göndermek için dokunun",
        "Ich höre zu… tippen zum Senden");
    addTranslations("tapToCancel", "Tocca il pulsante per annullare", "Tap the button to cancel",
        "Toca el botón para cancelar", "Touchez le bouton pour annuler", "Toque no botão para cancelar",
        "Toque no botão para cancelar", "Докоснете бутона, за да откажете", "İptal etmek için düğmeye dokunun",
        "Tippe auf die Taste zum Abbrechen");
    addTranslations("hearing", "Ti sento...", "I hear you...", "Te oigo...", "Je vous entends...", "Estou a ouvi-lo...",
        "Estou ouvindo...", "Чувам ви...", "Sizi duyuyorum...", "Ich höre dich...");
    // getText replaces {0} with String.valueOf of the first argument, and the template carries no
    // unit. The caller therefore supplies whatever the number should read as, for example "3"
    // giving "Sending in 3...".
    addTranslations("sendingIn", "Invio tra {0}...", "Sending in {0}...", "Envío en {0}...", "Envoi dans {0}...",
        "Envio em {0}...", "Envio em {0}...", "Изпращане след {0}...", "{0} içinde gönderiliyor...",
        "Sende in {0}...");
    addTranslations("heardNothing", "Non ho sentito nulla.\nTocca Parla per riprovare",
        "I didn't hear anything.\nTap Talk to try again", "No he oído nada.\nToca Habla para reintentar",
        "Je n'ai rien entendu.\nTouchez Parler pour réessayer",
        "Não ouvi nada.\nToque em Falar para tentar novamente", "Não ouvi nada.\nToque em Falar para tentar de novo",
        "Не чух нищо.\nДокоснете Говори, за да опитате пак", "Hiçbir şey duymadım.\nTekrar denemek için Konuş'a dokunun",
        "Ich habe nichts gehört.\nTippe auf Sprechen, um es erneut zu versuchen");
    addTranslations("micUnavailable", "Microfono non disponibile: tocca Parla", "Microphone unavailable: tap Talk",
        "Micrófono no disponible: toca Habla", "Micro indisponible : touchez Parler",
        "Microfone indisponível: toque em Falar", "Microfone indisponível: toque em Falar",
        "Микрофонът не е достъпен: докоснете Говори", "Mikrofon kullanılamıyor: Konuş'a dokunun",
        "Mikrofon nicht verfügbar: tippe auf Sprechen");
    addTranslations("micDenied", "Permesso microfono negato.\nVedi README (Bugjaeger)",
        "Microphone permission denied.\nSee README (Bugjaeger)", "Permiso de micrófono denegado.\nVer README (Bugjaeger)",
        "Autorisation du micro refusée.\nVoir README (Bugjaeger)",
        "Permissão do microfone negada.\nVer README (Bugjaeger)", "Permissão do microfone negada.\nVeja o README (Bugjaeger)",
        "Разрешението за микрофона е отказано.\nВижте README (Bugjaeger)",
        "Mikrofon izni reddedildi.\nREADME'ye bakın (Bugjaeger)", "Mikrofonberechtigung verweigert.\nSiehe README (Bugjaeger)");
    addTranslations("setKey", "Imposta la chiave API:\ntocca l'ingranaggio", "Set the API key:\ntap the gear",
        "Configura la clave API:\ntoca el engranaje", "Définissez la clé API :\ntouchez l'engrenage",
        "Defina a chave API:\ntoque na roda dentada", "Defina a chave API:\ntoque na engrenagem",
        "Задайте API ключа:\nдокоснете зъбното колело", "API anahtarını ayarlayın:\ndişliye dokunun",
        "API-Schlüssel einstellen:\nauf das Zahnrad tippen");
    addTranslations("noPhoneNet", "📵 Il telefono non ha internet in questo momento. Riprova tra poco.",
        "📵 The phone has no internet right now. Try again soon.",
        "📵 El teléfono no tiene internet ahora. Inténtalo de nuevo en un rato.",
        "📵 Le téléphone n'a pas Internet pour le moment. Réessayez bientôt.",
        "📵 O telemóvel não tem internet neste momento. Tente novamente daqui a pouco.",
        "📵 O celular está sem internet agora. Tente de novo daqui a pouco.",
        "📵 В момента телефонът няма интернет. Опитайте пак след малко.",
        "📵 Telefonun şu anda interneti yok. Birazdan tekrar deneyin.",
        "📵 Das Telefon hat gerade kein Internet. Versuche es gleich noch einmal.");
    addTranslations("noInternet", "Nessuna connessione a internet", "No internet connection", "Sin conexión a internet",
        "Pas de connexion Internet", "Sem ligação à internet", "Sem conexão com a internet",
        "Няма интернет връзка", "İnternet bağlantısı yok", "Keine Internetverbindung");
    addTranslations("badKey", "Chiave API non valida", "Invalid API key", "Clave API no válida", "Clé API invalide",
        "Chave API inválida", "Chave API inválida", "Невалиден API ключ", "Geçersiz API anahtarı",
        "Ungültiger API-Schlüssel");
    addTranslations("quota", "Limite gratuito raggiunto. Riprova tra poco.", "Free limit reached. Try again soon.",
        "Límite gratuito alcanzado. Reinténtalo pronto.", "Limite gratuite atteinte. Réessayez bientôt.",
        "Limite gratuito atingido. Tente novamente daqui a pouco.", "Limite gratuito atingido. Tente de novo daqui a pouco.",
        "Безплатният лимит е достигнат. Опитайте скоро пак.", "Ücretsiz sınıra ulaşıldı. Birazdan tekrar deneyin.",
        "Kostenloses Limit erreicht. Versuche es bald erneut.");
    // A whole-sentence template lets each language place the detail where its grammar needs it. If
    // getText is called with no arguments, the literal {0} stays in the shown text.
    addTranslations("error", "Errore: {0}", "Error: {0}", "Error: {0}", "Erreur : {0}", "Erro: {0}", "Erro: {0}",
        "Грешка: {0}", "Hata: {0}", "Fehler: {0}");
    addTranslations("notHeardWell", "(non ho sentito bene)", "(I didn't hear well)", "(no he oído bien)",
        "(je n'ai pas bien entendu)", "(não ouvi bem)", "(não ouvi bem)", "(не чух добре)", "(iyi duyamadım)",
        "(nicht gut gehört)");
    addTranslations("didntUnderstand", "Non ho capito, puoi ripetere?", "I didn't understand, can you repeat?",
        "No he entendido, ¿puedes repetir?", "Je n'ai pas compris, pouvez-vous répéter ?",
        "Não percebi, pode repetir?", "Não entendi, pode repetir?", "Не разбрах, може ли да повторите?",
        "Anlamadım, tekrar eder misiniz?", "Ich habe nicht verstanden, kannst du das wiederholen?");
    // The Turkish text puts the percent sign before the number, which is why the value goes
    // through a template rather than having a percent sign appended in code. For example,
    // getText("voiceDownloading", 40) gives "Getting the voice… 40%" in English and "Ses alınıyor…
    // %40" in Turkish.
    addTranslations("voiceDownloading", "Scarico la voce… {0}%", "Getting the voice… {0}%",
        "Descargando la voz… {0}%", "Réception de la voix… {0}%", "A receber a voz… {0}%", "Baixando a voz… {0}%",
        "Получавам гласа… {0}%", "Ses alınıyor… %{0}", "Hole die Stimme… {0}%");
    addTranslations("preparingVoice", "Preparo la voce...", "Preparing voice...", "Preparando voz...",
        "Préparation de la voix...", "A preparar a voz...", "Preparando a voz...", "Подготвям гласа...",
        "Ses hazırlanıyor...", "Bereite die Stimme vor...");
    addTranslations("listen", "Ascolta", "Listen", "Escuchar", "Écouter", "Ouvir", "Ouvir", "Слушай", "Dinle", "Anhören");
    addTranslations("listenAgain", "Riascolta", "Play again", "Repetir", "Réécouter", "Ouvir de novo", "Ouvir de novo",
        "Пусни пак", "Tekrar çal", "Erneut abspielen");
    addTranslations("stop", "Stop", "Stop", "Parar", "Stop", "Parar", "Parar", "Стоп", "Durdur", "Stopp");
    addTranslations("newQuestion", "Nuova domanda", "New question", "Nueva pregunta", "Nouvelle question", "Nova pergunta",
        "Nova pergunta", "Нов въпрос", "Yeni soru", "Neue Frage");
    addTranslations("voiceUnavailable", "Voce non disponibile", "Voice not available", "Voz no disponible",
        "Voix non disponible", "Voz não disponível", "Voz não disponível", "Гласът не е наличен", "Ses kullanılamıyor",
        "Stimme nicht verfügbar");
    addTranslations("privacyOn", "Privacy: tocca per scrivere\n(microfono spento)",
        "Privacy: tap to type\n(microphone off)", "Privacidad: toca para escribir\n(micrófono apagado)",
        "Confidentialité : touchez pour écrire\n(micro coupé)", "Privacidade: toque para escrever\n(microfone desligado)",
        "Privacidade: toque para digitar\n(microfone desligado)",
        "Поверителност: докоснете, за да пишете\n(микрофонът е изключен)",
        "Gizlilik: yazmak için dokunun\n(mikrofon kapalı)",
        "Privatsphäre: tippen zum Schreiben\n(Mikrofon aus)");
    addTranslations("typeHint", "Scrivi la domanda", "Type your question", "Escribe tu pregunta",
        "Écrivez votre question", "Escreva a sua pergunta", "Digite sua pergunta", "Напишете въпроса си",
        "Sorunuzu yazın", "Schreib deine Frage");
    // waConfirm quotes this button label in each language (Send, Invia, Enviar…), so a new wording
    // here has to be copied into that entry as well.
    addTranslations("send", "Invia", "Send", "Enviar", "Envoyer", "Enviar", "Enviar", "Изпрати", "Gönder", "Senden");
    addTranslations("cancel", "Annulla", "Cancel", "Cancelar", "Annuler", "Cancelar", "Cancelar", "Отказ", "İptal",
        "Abbrechen");
    addTranslations("update", "⬆ Aggiorna: {0}", "⬆ Update: {0}", "⬆ Actualiza: {0}", "⬆ Mise à jour : {0}",
        "⬆ Atualização: {0}", "⬆ Atualização: {0}", "⬆ Актуализация: {0}", "⬆ Güncelleme: {0}", "⬆ Update: {0}");
    addTranslations("noQuestion", "(nessuna domanda)", "(no question)", "(ninguna pregunta)", "(aucune question)",
        "(nenhuma pergunta)", "(nenhuma pergunta)", "(няма въпрос)", "(soru yok)", "(keine Frage)");
    addTranslations("heardNoQuestion", "Non ho sentito nessuna domanda.", "I didn't hear a question.",
        "No he oído ninguna pregunta.", "Je n'ai pas entendu de question.", "Não ouvi nenhuma pergunta.",
        "Não ouvi nenhuma pergunta.", "Не чух въпрос.", "Bir soru duymadım.", "Ich habe keine Frage gehört.");
    addTranslations("noNews", "Non riesco a recuperare le notizie in questo momento.",
        "I can't get the news right now.", "No puedo obtener las noticias en este momento.",
        "Je ne peux pas obtenir les actualités pour le moment.", "Não consigo obter as notícias agora.",
        "Não consigo pegar as notícias agora.", "Не мога да взема новините в момента.",
        "Şu anda haberleri alamıyorum.", "Ich bekomme die Nachrichten gerade nicht.");
    addTranslations("sorryRepeat", "Scusa, non ho capito bene: puoi ripetere?",
        "Sorry, I didn't catch that: can you repeat?", "Perdona, no te he entendido bien: ¿puedes repetirlo?",
        "Désolé, je n'ai pas saisi : pouvez-vous répéter ?", "Desculpe, não percebi: pode repetir?",
        "Desculpe, não entendi: pode repetir?", "Съжалявам, не разбрах: може ли да повторите?",
        "Üzgünüm, anlayamadım: tekrar eder misiniz?",
        "Entschuldige, ich habe das nicht verstanden: kannst du es wiederholen?");
    addTranslations("sorryRepeatQ", "Scusa, non ho capito bene: puoi ripetere la domanda?",
        "Sorry, I didn't catch that: can you repeat the question?",
        "Perdona, no te he entendido bien: ¿puedes repetir la pregunta?",
        "Désolé, je n'ai pas saisi : pouvez-vous répéter la question ?", "Desculpe, não percebi: pode repetir a pergunta?",
        "Desculpe, não entendi: pode repetir a pergunta?",
        "Съжалявам, не разбрах: може ли да повторите въпроса?", "Üzgünüm, anlayamadım: soruyu tekrar eder misiniz?",
        "Entschuldige, ich habe das nicht verstanden: kannst du die Frage wiederholen?");
    addTranslations("cantCall", "Non riesco a chiamare: {0}.", "I can't make the call: {0}.", "No puedo llamar: {0}.",
        "Je ne peux pas passer l'appel : {0}.", "Não consigo fazer a chamada: {0}.",
        "Não consigo fazer a ligação: {0}.", "Не мога да осъществя обаждането: {0}.",
        "Arama yapamıyorum: {0}.", "Ich kann den Anruf nicht machen: {0}.");
    // Has two placeholders: {0} is the contact and {1} is the message. The key starts with "wa",
    // so when the first argument ends with " · Telegram", getText trims that suffix from the
    // contact and rewrites WhatsApp to Telegram in the text.
    addTranslations("waConfirm", "WhatsApp per {0}: \"{1}\". Tocca Invia per mandarlo.",
        "WhatsApp to {0}: \"{1}\". Tap Send to send it.", "WhatsApp para {0}: \"{1}\". Toca Enviar para mandarlo.",
        "WhatsApp à {0} : \"{1}\". Touchez Envoyer pour l'envoyer.", "WhatsApp para {0}: \"{1}\". Toque em Enviar para o enviar.",
        "WhatsApp para {0}: \"{1}\". Toque em Enviar para mandar.",
        "WhatsApp до {0}: \"{1}\". Докоснете Изпрати, за да го изпратите.",
        "{0} kişisine WhatsApp: \"{1}\". Göndermek için Gönder'e dokunun.",
        "WhatsApp an {0}: \"{1}\". Tippe auf Senden, um sie zu schicken.");
    addTranslations("notInContacts", "non trovo {0} in rubrica", "I can't find {0} in your contacts",
        "no encuentro a {0} en tus contactos", "Je ne trouve pas {0} dans vos contacts",
        "Não encontro {0} nos seus contactos", "Não encontro {0} nos seus contatos",
        "Не намирам {0} в контактите ви", "{0} kişilerinizde bulunamadı", "Ich finde {0} nicht in deinen Kontakten");
    addTranslations("cantPrepareWa", "Non riesco a preparare il messaggio: {0}.",
        "I can't prepare the message: {0}.", "No puedo preparar el mensaje: {0}.",
        "Je ne peux pas préparer le message : {0}.", "Não consigo preparar a mensagem: {0}.",
        "Não consigo preparar a mensagem: {0}.", "Не мога да подготвя съобщението: {0}.",
        "Mesajı hazırlayamıyorum: {0}.", "Ich kann die Nachricht nicht vorbereiten: {0}.");
    addTranslations("noWa", "Nessun messaggio recente su WhatsApp o Telegram.",
        "No recent WhatsApp or Telegram messages.", "No hay mensajes recientes de WhatsApp ni de Telegram.",
        "Aucun message WhatsApp ou Telegram récent.", "Nenhuma mensagem recente de WhatsApp ou Telegram.",
        "Nenhuma mensagem recente de WhatsApp ou Telegram.",
        "Няма скорошни съобщения в WhatsApp или Telegram.", "Yeni WhatsApp veya Telegram mesajı yok.",
        "Keine neuen WhatsApp- oder Telegram-Nachrichten.");
    // This entry and waOld end with a space, and group, however and atPlace start with one. That
    // lets these pieces be joined directly to neighbouring text without the caller adding
    // separators.
    addTranslations("waNew", "Messaggi nuovi. ", "New messages. ", "Mensajes nuevos. ", "Nouveaux messages. ",
        "Novas mensagens. ", "Novas mensagens. ", "Нови съобщения. ", "Yeni mesajlar. ", "Neue Nachrichten. ");
    addTranslations("waOld", "Nessun messaggio nuovo; gli ultimi: ", "No new messages; the latest: ",
        "Ningún mensaje nuevo; los últimos: ", "Pas de nouveaux messages ; les derniers : ", "Sem mensagens novas; as últimas: ",
        "Sem mensagens novas; as últimas: ", "Няма нови съобщения; последните: ",
        "Yeni mesaj yok; son mesajlar: ", "Keine neuen Nachrichten; die letzten: ");
    addTranslations("group", " (gruppo)", " (group)", " (grupo)", " (groupe)", " (grupo)", " (grupo)", " (група)",
        " (grup)", " (Gruppe)");
    addTranslations("cantReadWa", "Non riesco a leggere i messaggi: {0}.", "I can't read the messages: {0}.",
        "No puedo leer los mensajes: {0}.", "Je ne peux pas lire les messages : {0}.",
        "Não consigo ler as mensagens: {0}.", "Não consigo ler as mensagens: {0}.",
        "Не мога да прочета съобщенията: {0}.", "Mesajları okuyamıyorum: {0}.",
        "Ich kann die Nachrichten nicht lesen: {0}.");
    // The spoken phrase and the 30 seconds are wording only; nothing in this class measures time
    // or listens for that reply.
    addTranslations("confirmOpen", "Confermi di aprire {0}? Di' \"sì, apri\" entro 30 secondi.",
        "Do you confirm opening {0}? Say \"yes, open\" within 30 seconds.",
        "¿Confirmas que abro {0}? Di \"sí, abre\" en 30 segundos.",
        "Confirmez-vous l'ouverture de {0} ? Dites \"oui, ouvre\" dans les 30 secondes.",
        "Confirma a abertura de {0}? Diga \"sim, abre\" em 30 segundos.",
        "Confirma a abertura de {0}? Diga \"sim, abre\" em até 30 segundos.",
        "Потвърждавате ли отварянето на {0}? Кажете \"да, отвори\" до 30 секунди.",
        "{0} açılsın mı? 30 saniye içinde \"evet, aç\" deyin.",
        "Bestätigst du das Öffnen von {0}? Sag innerhalb von 30 Sekunden \"ja, öffnen\".");
    addTranslations("theDoor", "la porta", "the door", "la puerta", "la porte", "a porta", "a porta", "вратата", "kapı",
        "die Tür");
    addTranslations("failed", "Non ci sono riuscito: {0}.", "I couldn't do it: {0}.", "No lo he conseguido: {0}.",
        "Je n'ai pas réussi : {0}.", "Não consegui: {0}.", "Não consegui: {0}.", "Не успях: {0}.",
        "Yapamadım: {0}.", "Ich konnte es nicht tun: {0}.");
    // Starts with a space and a capital so it can follow a sentence that already ends, and it
    // closes with its own period.
    addTranslations("however", " Però: {0}.", " However: {0}.", " Pero: {0}.", " Cependant : {0}.", " No entanto: {0}.",
        " Porém: {0}.", " Все пак: {0}.", " Ancak: {0}.", " Allerdings: {0}.");
    addTranslations("noHomeAck", "Non ho avuto conferma dal telefono: controlla che l'app Gateway Assistant sia avviata.",
        "No confirmation from the phone: check that the Gateway Assistant app is running.",
        "No he recibido confirmación del teléfono: comprueba que la app Gateway Assistant esté en marcha.",
        "Aucune confirmation du téléphone : vérifiez que l'app Gateway Assistant est lancée.",
        "Sem confirmação do telemóvel: verifique se a app Gateway Assistant está ativa.",
        "Sem confirmação do celular: verifique se o app Gateway Assistant está rodando.",
        "Няма потвърждение от телефона: проверете дали Gateway Assistant работи.",
        "Telefondan onay yok: Gateway Assistant uygulamasının çalıştığını kontrol edin.",
        "Keine Bestätigung vom Telefon: prüfe, ob die App Gateway Assistant läuft.");
    addTranslations("gwOff", "Gateway Assistant non collegato (Bluetooth spento e codice del canale sconosciuto)",
        "Gateway Assistant not connected (Bluetooth off and channel code unknown)",
        "Gateway Assistant no conectado (Bluetooth apagado y código del canal desconocido)",
        "Gateway Assistant non connecté (Bluetooth désactivé et code du canal inconnu)",
        "Gateway Assistant não ligado (Bluetooth desligado e código do canal desconhecido)",
        "Gateway Assistant não conectado (Bluetooth desligado e código do canal desconhecido)",
        "Gateway Assistant не е свързан (Bluetooth е изключен и кодът на канала е неизвестен)",
        "Gateway Assistant bağlı değil (Bluetooth kapalı ve kanal kodu bilinmiyor)",
        "Gateway Assistant nicht verbunden (Bluetooth aus und Kanalcode unbekannt)");
    addTranslations("gwSilent", "Gateway Assistant non risponde (è avviato sul telefono?)",
        "Gateway Assistant is not responding (is it running on the phone?)",
        "Gateway Assistant no responde (¿está en marcha en el teléfono?)",
        "Gateway Assistant ne répond pas (est-il lancé sur le téléphone ?)",
        "O Gateway Assistant não responde (está ativo no telemóvel?)",
        "O Gateway Assistant não responde (está rodando no celular?)",
        "Gateway Assistant не отговаря (работи ли на телефона?)",
        "Gateway Assistant yanıt vermiyor (telefonda çalışıyor mu?)",
        "Gateway Assistant antwortet nicht (läuft es auf dem Telefon?)");
    addTranslations("gwSlow", "Gateway Assistant lento a rispondere", "Gateway Assistant is slow to respond",
        "Gateway Assistant tarda en responder", "Gateway Assistant tarde à répondre",
        "O Gateway Assistant está a demorar a responder", "O Gateway Assistant está demorando para responder",
        "Gateway Assistant отговаря бавно", "Gateway Assistant geç yanıt veriyor",
        "Gateway Assistant antwortet langsam");
    addTranslations("ntfy429", "canale ntfy: troppe richieste, riprova tra un minuto (HTTP 429)",
        "ntfy channel: too many requests, try again in a minute (HTTP 429)",
        "canal ntfy: demasiadas solicitudes, inténtalo en un minuto (HTTP 429)",
        "Canal ntfy : trop de requêtes, réessayez dans une minute (HTTP 429)",
        "Canal ntfy: demasiados pedidos, tente novamente dentro de um minuto (HTTP 429)",
        "Canal ntfy: muitas solicitações, tente de novo em um minuto (HTTP 429)",
        "Канал ntfy: твърде много заявки, опитайте след минута (HTTP 429)",
        "ntfy kanalı: çok fazla istek, bir dakika sonra tekrar deneyin (HTTP 429)",
        "ntfy-Kanal: zu viele Anfragen, versuche es in einer Minute erneut (HTTP 429)");
    addTranslations("alarmNotStopped", "✗ Sveglia NON fermata", "✗ Alarm NOT stopped", "✗ Alarma NO detenida",
        "✗ Alarme NON arrêtée", "✗ Alarme NÃO parado", "✗ Alarme NÃO parado", "✗ Алармата НЕ е спряна",
        "✗ Alarm DURDURULMADI", "✗ Wecker NICHT gestoppt");
    addTranslations("alarmNotSnoozed", "✗ Sveglia NON posticipata", "✗ Alarm NOT snoozed", "✗ Alarma NO pospuesta",
        "✗ Alarme NON reportée", "✗ Alarme NÃO adiado", "✗ Alarme NÃO adiado", "✗ Алармата НЕ е отложена",
        "✗ Alarm ERTELENMEDİ", "✗ Wecker NICHT schlummernd");
    addTranslations("cantAlarm", "Non riesco a comandare la sveglia del telefono: {0}.",
        "I can't control the phone alarm: {0}.", "No puedo controlar la alarma del teléfono: {0}.",
        "Je ne peux pas gérer l'alarme du téléphone : {0}.", "Não consigo controlar o alarme do telemóvel: {0}.",
        "Não consigo controlar o alarme do celular: {0}.", "Не мога да управлявам алармата на телефона: {0}.",
        "Telefon alarmını kontrol edemiyorum: {0}.", "Ich kann den Wecker des Telefons nicht steuern: {0}.");
    addTranslations("updateGateway", "aggiorna Gateway Assistant all'ultima versione dal sito",
        "update Gateway Assistant to the latest version from the website",
        "actualiza Gateway Assistant a la última versión desde la web",
        "mettez Gateway Assistant à jour avec la dernière version du site",
        "atualize o Gateway Assistant para a versão mais recente do site",
        "atualize o Gateway Assistant para a versão mais recente do site",
        "обновете Gateway Assistant до последната версия от сайта",
        "Gateway Assistant'ı siteden en son sürüme güncelleyin",
        "aktualisiere Gateway Assistant auf die neueste Version von der Website");
    addTranslations("cantCalendar", "Non riesco a usare il calendario del telefono: {0}.",
        "I can't use the phone calendar: {0}.", "No puedo usar el calendario del teléfono: {0}.",
        "Je ne peux pas utiliser l'agenda du téléphone : {0}.",
        "Não consigo usar o calendário do telemóvel: {0}.",
        "Não consigo usar a agenda do celular: {0}.",
        "Не мога да използвам календара на телефона: {0}.",
        "Telefon takvimini kullanamıyorum: {0}.",
        "Ich kann den Kalender des Telefons nicht verwenden: {0}.");
    addTranslations("noEvents", "Nessun evento in calendario.", "No events in your calendar.",
        "No hay eventos en el calendario.", "Aucun événement dans votre agenda.",
        "Nenhum evento no seu calendário.", "Nenhum evento na sua agenda.",
        "Няма събития в календара ви.", "Takviminizde etkinlik yok.", "Keine Termine in deinem Kalender.");
    addTranslations("eventsIntro", "In calendario: ", "In your calendar: ", "En el calendario: ", "Dans votre agenda : ",
        "No seu calendário: ", "Na sua agenda: ", "В календара ви: ", "Takviminizde: ", "In deinem Kalender: ");
    addTranslations("allDay", "tutto il giorno", "all day", "todo el día", "toute la journée", "o dia todo",
        "o dia todo", "цял ден", "tüm gün", "ganztägig");
    // Turkish uses " - {0}" where the other languages use a preposition, so callers must not add
    // their own preposition around the place name.
    addTranslations("atPlace", " a {0}", " at {0}", " en {0}", " à {0}", " em {0}", " em {0}", " в {0}", " - {0}",
        " um {0}");
    addTranslations("noteSent", "Fatto, l'ho scritto a Gemini sul telefono: {0}",
        "Done, I wrote it to Gemini on the phone: {0}", "Hecho, se lo he escrito a Gemini en el teléfono: {0}",
        "C'est fait, je l'ai écrit à Gemini sur le téléphone : {0}", "Feito, escrevi ao Gemini no telemóvel: {0}",
        "Pronto, escrevi para o Gemini no celular: {0}", "Готово, написах го на Gemini в телефона: {0}",
        "Tamam, telefondaki Gemini'ye yazdım: {0}", "Erledigt, ich habe es Gemini auf dem Telefon geschrieben: {0}");
    addTranslations("cantDnd", "Non riesco a cambiare il non disturbare del telefono: {0}.",
        "I can't change the phone's do not disturb: {0}.", "No puedo cambiar el no molestar del teléfono: {0}.",
        "Je ne peux pas changer le mode Ne pas déranger du téléphone : {0}.",
        "Não consigo mudar o Não incomodar do telemóvel: {0}.",
        "Não consigo mudar o Não perturbe do celular: {0}.",
        "Не мога да променя режима Не безпокойте на телефона: {0}.",
        "Telefonun Rahatsız etmeyin modunu değiştiremiyorum: {0}.",
        "Ich kann Nicht stören auf dem Telefon nicht ändern: {0}.");
    addTranslations("cantNote", "Non riesco a passare la richiesta all'assistente del telefono: {0}.",
        "I can't pass the request to the phone assistant: {0}.",
        "No puedo pasar la solicitud al asistente del teléfono: {0}.",
        "Je ne peux pas transmettre la demande à l'assistant du téléphone : {0}.",
        "Não consigo passar o pedido ao assistente do telemóvel: {0}.",
        "Não consigo passar o pedido para o assistente do celular: {0}.",
        "Не мога да предам заявката на асистента в телефона: {0}.",
        "İsteği telefon asistanına iletemiyorum: {0}.",
        "Ich kann die Anfrage nicht an den Assistenten des Telefons weitergeben: {0}.");
    addTranslations("sendTo", "Invia a ", "Send to ", "Enviar a ", "Envoyer à ", "Enviar a ", "Enviar para ", "Изпрати на ",
        "Gönder: ", "Senden an ");
    addTranslations("sending", "Invio...", "Sending...", "Enviando...", "Envoi...", "A enviar...", "Enviando...",
        "Изпращам...", "Gönderiliyor...", "Sende...");
    addTranslations("sent", "Inviato", "Sent", "Enviado", "Envoyé", "Enviado", "Enviado", "Изпратено", "Gönderildi",
        "Gesendet");
    addTranslations("calling", "Chiamo...", "Calling...", "Llamando...", "Appel en cours...", "A ligar...", "Ligando...",
        "Обаждам се...", "Aranıyor...", "Rufe an...");
    addTranslations("callStarted", "Chiamata avviata", "Call started", "Llamada iniciada", "Appel lancé", "Chamada iniciada",
        "Ligação iniciada", "Обаждането започна", "Arama başladı", "Anruf gestartet");
    addTranslations("phoneUnreachable", "Telefono non raggiungibile", "Phone unreachable", "Teléfono no disponible",
        "Téléphone injoignable", "Telemóvel inacessível", "Celular inacessível", "Телефонът е недостъпен",
        "Telefona ulaşılamıyor", "Telefon nicht erreichbar");
    addTranslations("waitOutcome", "Attendo la conferma di Google…", "Waiting for Google to confirm…",
        "Esperando la confirmación de Google…", "En attente de la confirmation de Google…",
        "À espera da confirmação da Google…", "Aguardando a confirmação do Google…",
        "Чакам потвърждение от Google…", "Google'ın onayı bekleniyor…", "Warte auf die Bestätigung von Google…");
    addTranslations("googleSays", "✓ Google: {0}", "✓ Google: {0}", "✓ Google: {0}", "✓ Google : {0}", "✓ Google: {0}",
        "✓ Google: {0}", "✓ Google: {0}", "✓ Google: {0}", "✓ Google: {0}");
    addTranslations("noOutcome", "Nessuna conferma da Google (controlla sul telefono)",
        "No confirmation from Google (check the phone)", "Sin confirmación de Google (revisa el teléfono)",
        "Aucune confirmation de Google (vérifiez le téléphone)", "Sem confirmação da Google (verifique o telemóvel)",
        "Sem confirmação do Google (verifique o celular)", "Няма потвърждение от Google (проверете телефона)",
        "Google'dan onay yok (telefonu kontrol edin)", "Keine Bestätigung von Google (prüfe das Telefon)");
    addTranslations("searchingNews", "Cerco le ultime notizie...", "Searching the latest news...",
        "Busco las últimas noticias...", "Recherche des dernières actualités...", "A procurar as últimas notícias...",
        "Buscando as últimas notícias...", "Търся последните новини...", "Son haberler aranıyor...",
        "Suche die neuesten Nachrichten...");
    addTranslations("noBrightness", "Per cambiare la luminosità dell'orologio serve il permesso: reinstalla l'app da Gateway Assistant.",
        "Changing the watch brightness needs permission: reinstall the app from Gateway Assistant.",
        "Para cambiar el brillo del reloj hace falta permiso: reinstala la app desde Gateway Assistant.",
        "Changer la luminosité de la montre nécessite une autorisation : réinstallez l'app depuis Gateway Assistant.",
        "Mudar o brilho do relógio precisa de permissão: reinstale a app a partir do Gateway Assistant.",
        "Mudar o brilho do relógio precisa de permissão: reinstale o app pelo Gateway Assistant.",
        "Промяната на яркостта на часовника изисква разрешение: инсталирайте приложението отново от Gateway Assistant.",
        "Saatin parlaklığını değiştirmek için izin gerekir: uygulamayı Gateway Assistant'tan yeniden yükleyin.",
        "Zum Ändern der Helligkeit der Uhr wird eine Berechtigung gebraucht: installiere die App über Gateway Assistant neu.");
    addTranslations("noReminderTime", "Non ho capito l'orario del promemoria.", "I didn't get the reminder time.",
        "No he entendido la hora del recordatorio.", "Je n'ai pas compris l'heure du rappel.",
        "Não percebi a hora do lembrete.", "Não entendi o horário do lembrete.",
        "Не разбрах часа на напомнянето.", "Hatırlatıcı saatini anlamadım.",
        "Ich habe die Uhrzeit der Erinnerung nicht verstanden.");
    addTranslations("reminder", "Promemoria", "Reminder", "Recordatorio", "Rappel", "Lembrete", "Lembrete",
        "Напомняне", "Hatırlatıcı", "Erinnerung");
    addTranslations("appNotFound", "Non trovo l'app {0} sull'orologio.", "I can't find the {0} app on the watch.",
        "No encuentro la app {0} en el reloj.", "Je ne trouve pas l'app {0} sur la montre.",
        "Não encontro a app {0} no relógio.", "Não encontro o app {0} no relógio.",
        "Не намирам приложението {0} на часовника.", "Saatte {0} uygulamasını bulamıyorum.",
        "Ich finde die App {0} nicht auf der Uhr.");
    addTranslations("tapToTurnOff", "Tocca per spegnere", "Tap to turn off", "Toca para apagar", "Touchez pour éteindre",
        "Toque para desligar", "Toque para desligar", "Докоснете, за да изключите", "Kapatmak için dokunun",
        "Tippen zum Ausschalten");
    addTranslations("close", "Chiudi", "Close", "Cerrar", "Fermer", "Fechar", "Fechar", "Затвори", "Kapat", "Schließen");
    addTranslations("phoneAlarm", "Sveglia del telefono", "Phone alarm", "Alarma del teléfono", "Alarme du téléphone",
        "Alarme do telemóvel", "Alarme do celular", "Аларма на телефона", "Telefon alarmı", "Wecker des Telefons");
    // alarmOff and stop have the same English and German texts but are separate keys, so either
    // one can be reworded without touching the other.
    addTranslations("alarmOff", "Spegni", "Stop", "Apagar", "Arrêter", "Parar", "Parar", "Спри", "Durdur", "Stopp");
    addTranslations("alarmSnooze", "Posticipa", "Snooze", "Posponer", "Répéter", "Adiar", "Soneca", "Отложи", "Ertele",
        "Schlummern");
    addTranslations("call", "Chiama", "Call", "Llamar", "Appeler", "Ligar", "Ligar", "Обади се", "Ara", "Anrufen");
    addTranslations("dndOn", "🌙 Non disturbare: attivo", "🌙 Do not disturb: on", "🌙 No molestar: activado",
        "🌙 Ne pas déranger : activé", "🌙 Não incomodar: ligado", "🌙 N\u00e3o perturbe: ativado",
        "🌙 Не безпокойте: вкл.", "🌙 Rahatsız etmeyin: açık", "🌙 Nicht stören: an");
    addTranslations("dndOff", "Non disturbare: spento", "Do not disturb: off", "No molestar: desactivado",
        "Ne pas déranger : désactivé", "Não incomodar: desligado", "N\u00e3o perturbe: desativado",
        "Не безпокойте: изкл.", "Rahatsız etmeyin: kapalı", "Nicht stören: aus");
    addTranslations("homeEmpty", "Aggiungi i comandi rapidi in Gateway Assistant sul telefono",
        "Add quick commands in Gateway Assistant on the phone",
        "Añade órdenes rápidas en Gateway Assistant en el teléfono",
        "Ajoutez des commandes rapides dans Gateway Assistant sur le téléphone",
        "Adicione comandos rápidos no Gateway Assistant do telemóvel",
        "Adicione comandos rápidos no Gateway Assistant do celular",
        "Добавете бързи команди в Gateway Assistant на телефона",
        "Telefondaki Gateway Assistant'ta hızlı komutlar ekleyin",
        "Füge Schnellbefehle in Gateway Assistant auf dem Telefon hinzu");
    addTranslations("contactsEmpty", "Aggiungi i contatti preferiti in Gateway Assistant sul telefono",
        "Add favorite contacts in Gateway Assistant on the phone",
        "Añade contactos favoritos en Gateway Assistant en el teléfono",
        "Ajoutez des contacts favoris dans Gateway Assistant sur le téléphone",
        "Adicione contactos favoritos no Gateway Assistant do telemóvel",
        "Adicione contatos favoritos no Gateway Assistant do celular",
        "Добавете любими контакти в Gateway Assistant на телефона",
        "Telefondaki Gateway Assistant'ta favori kişiler ekleyin",
        "Füge Lieblingskontakte in Gateway Assistant auf dem Telefon hinzu");
    addTranslations("waDictate", "WhatsApp a {0}: detta il messaggio", "WhatsApp to {0}: say the message",
        "WhatsApp a {0}: dicta el mensaje", "WhatsApp à {0} : dites le message", "WhatsApp para {0}: diga a mensagem",
        "WhatsApp para {0}: diga a mensagem", "WhatsApp до {0}: кажете съобщението",
        "{0} kişisine WhatsApp: mesajı söyleyin", "WhatsApp an {0}: sag die Nachricht");
    addTranslations("waFor", "WhatsApp per {0}", "WhatsApp to {0}", "WhatsApp para {0}", "WhatsApp à {0}",
        "WhatsApp para {0}", "WhatsApp para {0}", "WhatsApp до {0}", "{0} kişisine WhatsApp", "WhatsApp an {0}");
    addTranslations("homeTitle", "Casa", "Home", "Casa", "Maison", "Casa", "Casa", "Дом", "Ev", "Zuhause");
    addTranslations("contactsTitle", "Contatti", "Contacts", "Contactos", "Contacts", "Contactos", "Contatos",
        "Контакти", "Kişiler", "Kontakte");
    // The \n inside the texts is a real line break that getText passes through unchanged. The
    // placeholder is the feature name and comes first in every language.
    addTranslations("soon", "{0}: in arrivo con il collegamento\na Gateway Assistant",
        "{0}: coming with the\nGateway Assistant link", "{0}: llegará con la conexión\na Gateway Assistant",
        "{0} : arrive avec le lien\nà Gateway Assistant", "{0}: chega com a ligação\nao Gateway Assistant",
        "{0}: chega com a conexão\nao Gateway Assistant", "{0}: идва с връзката\nс Gateway Assistant",
        "{0}: Gateway Assistant\nbağlantısıyla geliyor", "{0}: kommt mit der\nVerbindung zu Gateway Assistant");

  }

  /**
   * Holds the cached active index, where -1 means not yet resolved. getLanguageIndex stores a
   * value from 0 to 8, and resetLanguage puts it back to -1. The arrays below are read with this
   * index, so a value outside 0 to 8 written straight into this public field would make those
   * reads throw ArrayIndexOutOfBoundsException.
   */
  public static int languageIndex = -1;

  // Nomi delle lingue in italiano, usati nel prompt di getVoicePrompt().
  public static final String[] languageNames = {"italiano", "inglese", "spagnolo", "francese",
      "portoghese (del Portogallo)", "portoghese (del Brasile)", "bulgaro", "turco", "tedesco"};
  /**
   * Indexes 4 and 5 both give "pt", so this array alone cannot tell European from Brazilian
   * Portuguese; localeTags and getSpeechLocale carry that difference.
   */
  public static final String[] languageCodes = {"it", "en", "es", "fr", "pt", "pt", "bg", "tr", "de"};
  /**
   * Every tag includes a country, so the two Portuguese variants differ here (pt-PT versus pt-BR)
   * even though their languageCodes are the same.
   */
  public static final String[] localeTags = {"it-IT", "en-US", "es-ES", "fr-FR", "pt-PT", "pt-BR", "bg-BG", "tr-TR", "de-DE"};

  /** Codici brevi delle lingue, uno per indice. */
  public static final String[] shortCodes = {"it", "en", "es", "fr", "pt", "br", "bg", "tr", "de"};

  /** Nomi delle lingue, ciascuno nella propria lingua. */
  public static final String[] languageDisplayNames = {"Italiano", "English", "Español", "Français",
      "Português", "Português (Brasil)", "Български", "Türkçe", "Deutsch"};

  /** Indice in shortCodes; catalano e spagnolo cadono su spagnolo. */
  public static int languageIndexOf(String code) {
    // The switch below would throw a NullPointerException on a null String, so null is answered as
    // "unknown" first.
    if (code == null) {
      return -1;
    }
    // Matching is exact and case-sensitive, so "EN" or "en-US" return -1. Every entry of
    // shortCodes maps back to its own index. "pt-BR" is also accepted as a whole tag for index 5,
    // while plain "pt" always means European Portuguese (4).
    switch (code) {
      case "it": return 0;
      case "en": return 1;
      case "es": case "ca": return 2;
      case "fr": return 3;
      case "pt": return 4;
      case "br": case "pt-BR": return 5;
      case "bg": return 6;
      case "tr": return 7;
      case "de": return 8;
    }
    // Anything not listed gives -1, including the "" default that getLanguageIndex reads when a
    // preference is absent; the caller then moves on to the next source.
    return -1;
  }

  /**
   * Resolves in this order: the saved choice under "lingua", then the phone's language under
   * "linguaTel", then the system default locale, then English (1). The result is therefore always
   * 0 to 8. For example, "lingua" empty and "linguaTel" set to "fr" gives 3, and both empty on a
   * Japanese system locale gives 1.
   */
  public static int getLanguageIndex() {
    // The preferences and locale are read only while the cache is unresolved. Later changes to
    // either go unnoticed until resetLanguage clears it.
    if (languageIndex < 0) {
      // La lingua scelta ha la precedenza su quella del telefono.
      Context context = Prefs.appContext;
      // Starts empty so that, without a context, languageIndexOf("") returns -1 and resolution
      // falls through to the phone value and then the locale.
      String mine = "";
      String phone;
      if (context != null) {
        // Mode 0 is Context.MODE_PRIVATE. The file name "gemini" and the keys "lingua" and
        // "linguaTel" must match the ones used where these values are saved, or the lookup always
        // finds "".
        SharedPreferences prefs = context.getSharedPreferences("gemini", 0);
        mine = prefs.getString("lingua", "");
        phone = prefs.getString("linguaTel", "");
      } else {
        phone = "";
      }
      // A recognised saved choice ends the search at once. For example, "lingua" set to "ca" gives
      // 2, and "linguaTel" is never consulted.
      int found = languageIndexOf(mine);
      if (found < 0) {
        found = languageIndexOf(phone);
      }
      if (found < 0) {
        // Lingua e paese del sistema: il portoghese del Brasile ha un indice a sé.
        Locale locale = Locale.getDefault();
        // Locale.getLanguage returns a lowercase language code such as "de", which the switch
        // matches directly.
        String language = locale.getLanguage();
        // A Brazilian system locale (pt, BR) becomes "br" and so index 5. A Portuguese locale with
        // any other country stays "pt" and gets index 4.
        if ("pt".equals(language) && "BR".equals(locale.getCountry())) {
          language = "br";
        }
        found = languageIndexOf(language);
        if (found < 0) {
          // Unsupported system languages fall back to English, so a resolved index is never
          // negative.
          found = 1;
        }
      }
      // Senza contesto la scelta non si salva: si rilegge al prossimo uso.
      if (context == null) {
        // Without Prefs.appContext the preferences cannot be read, so the result is returned but not
        // cached. A later call that has a context resolves again and can pick up the saved choice.
        return found;
      }
      // The cache is written only here, after all sources have been tried with a context
      // available.
      languageIndex = found;
    }
    return languageIndex;
  }

  /** Codice ISO della lingua attiva. */
  public static String getLanguageCode() {
    // Gives "pt" for both Portuguese indexes; use getSpeechLocale or getLocaleTag where the
    // variant matters.
    return languageCodes[getLanguageIndex()];
  }

  public static String getLanguageName() {
    // Returns the Italian name of the language, for example "tedesco" for index 8, because
    // getVoicePrompt puts it inside an Italian sentence.
    return languageNames[getLanguageIndex()];
  }

  /** Tag BCP 47 della lingua attiva. */
  public static String getLocaleTag() {
    // For example, index 5 gives "pt-BR" and index 1 gives "en-US", ready for APIs that take a
    // language tag.
    return localeTags[getLanguageIndex()];
  }

  /** La voce per la lingua attiva; il portoghese brasiliano ripiega sul
   *  portoghese, il resto sull'inglese. */
  public static String pickForLanguage(String[] options) {
    int requested = getLanguageIndex();
    // Short arrays and null slots skip to the fallbacks instead of throwing. For example, an entry
    // of three texts asked for index 6 returns options[1].
    if (requested < options.length && options[requested] != null) {
      return options[requested];
    }
    // Only Brazilian Portuguese has an intermediate step: when options[5] is missing or null, it
    // takes the European Portuguese text at index 4 before falling back to English.
    if (requested == 5 && options.length > 4 && options[4] != null) {
      return options[4];
    }
    // English is the last resort, so options needs at least two elements, and a null options[1] is
    // returned as null.
    return options[1];
  }

  /** Istruzione per Gemini sulla lingua dell'utente e sull'audio poco chiaro. */
  public static String getVoicePrompt() {
    // The instruction is in Italian and names the language in Italian, but the reply phrase is
    // fetched with getText in the active language. The assistant is therefore told to answer with
    // the exact localized text; for German it quotes "Ich habe nicht verstanden, kannst du das
    // wiederholen?". The leading blank line keeps it apart when appended to a longer prompt.
    String language = getLanguageName();
    return "\n\nLINGUA E AUDIO POCO CHIARO: l'utente parla " + language
        + ". Rispondi sempre in " + language + ", anche se ti sembra di sentire parole di un'altra lingua;"
        + " cambia lingua solo se l'utente te lo chiede esplicitamente."
        + " Se l'audio è vuoto, è solo rumore o musica, è troppo confuso o"
        + " non sei sicuro di cosa abbia detto, NON indovinare e NON inventare"
        + " una domanda: rispondi soltanto \"" + getText("didntUnderstand")
        + "\" e non fare nessuna azione.";
  }

  /** Forza il rileggere la lingua al prossimo uso. */
  public static void resetLanguage() {
    // The next getLanguageIndex call reads the preferences and locale again. Without this call, a
    // newly saved choice has no effect while the cached value is set.
    languageIndex = -1;
  }

  /** La traduzione di una stringa nella lingua attiva, con {0}, {1}... sostituiti.
   *  Per le voci "wa" con un contatto Telegram, WhatsApp diventa Telegram. */
  public static String getText(String key, Object... args) {
    // An unknown key is returned as the text itself, so a missing translation shows up as its
    // identifier instead of failing.
    String[] options = translations.get(key);
    if (options == null) {
      return key;
    }
    String text = pickForLanguage(options);
    // The prefix test matches any key that starts with "wa", and the replace changes only texts
    // that contain the word WhatsApp. For example, getText("waFor", "Mum · Telegram") in English
    // gives "Telegram to Mum".
    if (key.startsWith("wa") && args.length > 0 && String.valueOf(args[0]).endsWith(" · Telegram")) {
      // Works on a copy so the array the caller passed as varargs keeps the suffixed name.
      args = args.clone();
      // Removes exactly the 11 characters of " · Telegram" from the end, leaving the bare contact
      // name for {0}.
      args[0] = String.valueOf(args[0]).substring(0, String.valueOf(args[0]).length() - " · Telegram".length());
      text = text.replace("WhatsApp", "Telegram");
    }
    // Each {i} is replaced everywhere it occurs with String.valueOf(args[i]), so null becomes
    // "null". Extra arguments are ignored and missing ones leave their placeholder in the text.
    // For example, getText("waConfirm", "Mum", "hi") in English gives WhatsApp to Mum: "hi". Tap
    // Send to send it.
    for (int i = 0; i < args.length; i++) {
      text = text.replace("{" + i + "}", String.valueOf(args[i]));
    }
    return text;
  }

  // Sceglie tra testi passati direttamente: italiano, inglese, spagnolo e poi
  // le altre lingue nell'ordine degli indici; il portoghese brasiliano ripiega
  // sul portoghese, il resto sull'inglese.
  public static String pickByLanguage(String it, String en, String es, String... extra) {
    // Index 1 has no branch of its own and reaches the final return of en, which also serves every
    // failed lookup.
    int idx = getLanguageIndex();
    // Unlike pickForLanguage, the Italian and Spanish arguments are returned as given, even when
    // they are null.
    if (idx == 0) {
      return it;
    }
    if (idx == 2) {
      return es;
    }
    // extra starts at French, so idx - 3 maps 3 to French, 4 to European Portuguese, 5 to
    // Brazilian Portuguese, 6 to Bulgarian, 7 to Turkish and 8 to German. For example, idx 7 with
    // four extras fails idx - 3 < 4 and returns en.
    if (idx >= 3 && idx - 3 < extra.length && extra[idx - 3] != null) {
      return extra[idx - 3];
    }
    // extra[1] is the European Portuguese text, used when the Brazilian slot is absent or null.
    if (idx == 5 && extra.length > 1 && extra[1] != null) {
      return extra[1];
    }
    return en;
  }

  /** Codice della lingua attiva, con "pt-BR" per il portoghese brasiliano. */
  public static String getSpeechLocale() {
    // Gives "pt-BR" only for index 5; index 4 gives "pt", and the rest give their two-letter code
    // such as "de". languageIndexOf accepts "pt-BR", so this value maps back to index 5.
    return getLanguageIndex() == 5 ? "pt-BR" : getLanguageCode();
  }

}
