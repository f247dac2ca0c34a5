package it.gemini.watch;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rubrica dell'orologio: l'elenco scaricato viene tenuto in cache (memoria e file
 * rubrica.json) e i nomi si risolvono direttamente sull'orologio.
 */
public abstract class ContactBook {

  // --- rubrica locale: cache in memoria, letta una volta sola ---
  public static JSONArray contactCache = null;

  public static File cacheFile(Context ctx) { return new File(ctx.getFilesDir(), "rubrica.json"); }

  /** La rubrica in cache (caricata da file al primo accesso, poi servita da memoria). */
  public static synchronized JSONArray loadContacts(Context ctx) {
    // Once set, the cache is never reloaded from file. An empty array stored after a missing or
    // unreadable file stays in use until refreshContacts replaces it.
    if (contactCache != null) return contactCache;
    try {
      File f = cacheFile(ctx);
      // A missing file is cached as an empty book, so the file check runs only once per process.
      if (!f.exists()) { contactCache = new JSONArray(); return contactCache; }
      byte[] b = new byte[(int) f.length()];
      java.io.FileInputStream is = new java.io.FileInputStream(f);
      // read may return fewer bytes than asked, so loop until the buffer is full or the stream
      // ends.
      try { int off = 0; while (off < b.length) { int n = is.read(b, off, b.length - off); if (n < 0) break; off += n; } }
      finally { is.close(); }
      // Any read or parse failure lands in the catch below and is cached as an empty array.
      // Callers never get null.
      contactCache = new JSONArray(new String(b, "UTF-8"));
    } catch (Exception e) { contactCache = new JSONArray(); }
    return contactCache;
  }

  /**
   * Distanza di Levenshtein tra due stringhe: il "numero di errori di scrittura"
   * minimo per passare da una all'altra (0 = identiche).
   */
  public static int levenshteinDistance(String a, String b) {
    if (a.equals(b)) return 0;
    if (a.isEmpty()) return b.length();
    if (b.isEmpty()) return a.length();
    // Only two rows are kept, so memory is O(length of b) instead of a full matrix.
    int[] previous = new int[b.length() + 1];
    int[] current = new int[b.length() + 1];
    for (int j = 0; j <= b.length(); j++) previous[j] = j;
    for (int i = 1; i <= a.length(); i++) {
      current[0] = i;
      for (int j = 1; j <= b.length(); j++) {
        int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
        current[j] = Math.min(Math.min(previous[j] + 1, current[j - 1] + 1), previous[j - 1] + cost);
      }
      // After the swap, previous holds the row just computed. That is why the result is read from
      // previous, not current.
      int[] swap = previous; previous = current; current = swap;
    }
    return previous[b.length()];
  }

  /** Nome di un numero dalla rubrica locale (confronto sulle ultime 9 cifre); "" se sconosciuto. */
  public static String findNameByNumber(Context ctx, String tel) {
    String digits = tel == null ? "" : tel.replaceAll("[^0-9]", "");
    if (digits.length() < 6) return "";
    // Only the last 9 digits are compared. For example, "+39 333 123 4567" becomes "393331234567",
    // then "331234567", so numbers with or without a country prefix both match.
    if (digits.length() > 9) digits = digits.substring(digits.length() - 9);
    JSONArray ar = loadContacts(ctx);
    for (int i = 0; i < ar.length(); i++) {
      JSONObject o = ar.optJSONObject(i);
      if (o == null) continue;
      String t = o.optString("t").replaceAll("[^0-9]", "");
      // The first contact whose digits end with the key wins. Duplicates later in the list are
      // never returned.
      if (t.endsWith(digits)) return o.optString("n");
    }
    return "";
  }

  // --- Risoluzione "fuzzy" dei nomi ---

  /** Riduce un testo a parole minuscole/senza accenti, separate da spazi. */
  public static String normalizeText(String t) {
    String s = java.text.Normalizer.normalize(t.toLowerCase(), java.text.Normalizer.Form.NFD);
    // Accents are stripped by removing combining marks after NFD. For example, "José" becomes
    // "jose". Punctuation becomes a space, so "d'Amico" gives the two words "d amico".
    return s.replaceAll("\\p{Mn}+", "").replaceAll("[^\\p{L}\\p{N} ]", " ").replaceAll("\\s+", " ").trim();
  }

  /** Cerca il numero di un contatto per NOME ESATTO. Tollera solo maiuscole/minuscole
   *  e spazi ai bordi. "" se non c'è a rubrica con questo nome. */
  public static String findNumberByName(Context ctx, String name) {
    JSONArray ar = loadContacts(ctx);
    String want = name.trim();
    for (int i = 0; i < ar.length(); i++) {
      JSONObject o = ar.optJSONObject(i);
      if (o == null) continue;
      if (o.optString("n").equalsIgnoreCase(want)) return o.optString("t");
    }
    return "";
  }

  /** Tipi di numero/dispositivo: il chiamante può dirli ("sul cell") ma non
   *  fanno parte del NOME del contatto, quindi vanno scartati prima del confronto col
   *  nome (altrimenti "manuela cell" non combacerebbe mai con il contatto "Manuela"). */
  public static final java.util.Set<String> PHONE_TYPE_WORDS = new java.util.HashSet<>(java.util.Arrays.asList(
    "cellulare","cell","mobile","telefonino","cellphone","movil","celular",
    "casa","fisso","abitazione","home","landline","fijo",
    "lavoro","ufficio","work","office","trabajo","oficina",
    "portable","maison","fixe","travail","bureau",
    "telemovel","telem\u00f3vel","trabalho","escritorio",
    "\u043c\u043e\u0431\u0438\u043b\u0435\u043d","\u0434\u043e\u043c\u0430\u0448\u0435\u043d",
    "\u0441\u043b\u0443\u0436\u0435\u0431\u0435\u043d","\u0440\u0430\u0431\u043e\u0442\u0430",
    "\u043e\u0444\u0438\u0441","mobil","ev","is","ofis"));
  /** Parole di riempimento (articoli, preposizioni, cortesie, "numero"/"phone") in più
   *  lingue, da scartare prima del confronto col nome. */
  public static final java.util.Set<String> FILLER_WORDS = new java.util.HashSet<>(java.util.Arrays.asList(
    "il","lo","la","i","gli","le","a","al","alla","di","del","della","numero","sul","sulla","per","favore",
    "the","to","my","on","at","number","please","phone","el","los","las","mi","en","de","por","favor",
    "les","du","des","au","mon","ma","sur","numero","plait","stp",
    "o","os","as","da","do","meu","minha","no","na","para",
    "\u043d\u0430","\u0434\u043e","\u043c\u043e\u044f","\u043c\u043e\u044f\u0442\u0430",
    "\u043c\u043e\u044f\u0442","\u043d\u043e\u043c\u0435\u0440","\u043d\u043e\u043c\u0435\u0440\u0430",
    "\u043c\u043e\u043b\u044f","numarasi","numara","lutfen","benim","cep","telefonu"));

  public static List<String> tokenize(String t) {
    List<String> out = new ArrayList<>();
    for (String w : normalizeText(t).split(" ")) if (w.length() > 0) out.add(w);
    return out;
  }

  public static double similarity(String a, String b) {
    int m = Math.max(a.length(), b.length());
    // Two empty strings count as identical. This also keeps the division below away from zero.
    if (m == 0) return 1.0;
    // For example, "mario" vs "maria" has distance 1 over length 5, giving 0.8.
    return 1.0 - (double) levenshteinDistance(a, b) / m;
  }

  /**
   * Punteggio 0..100 di quanto un nome di contatto combacia con le parole dette.
   * Livelli: esatto 100, uguale senza spazi 96, tutte le parole presenti come parole
   * intere 90, tutte presenti come sottostringa 82, contenimento 76; altrimenti match
   * approssimato (Levenshtein) fino a 70.
   */
  public static double scoreMatch(String contactName, List<String> reqWords) {
    String name = normalizeText(contactName);
    StringBuilder sb = new StringBuilder();
    for (String w : reqWords) { if (sb.length() > 0) sb.append(" "); sb.append(w); }
    String req = sb.toString();
    // The tiers are checked from strongest to weakest and the first hit returns, so reordering
    // them changes scores.
    if (name.equals(req)) return 100;
    String nameNs = name.replace(" ", ""), reqNs = req.replace(" ", "");
    if (nameNs.equals(reqNs)) return 96;        // solo spaziatura diversa ("mariarossi" ~ "maria rossi")
    List<String> nameWords = tokenize(contactName);
    if (nameWords.containsAll(reqWords)) return 90;  // tutte le parole richieste presenti come intere parole
    boolean allSub = true;
    for (String w : reqWords) if (!name.contains(w)) { allSub = false; break; }
    if (allSub) return 82;                       // tutte le parole richieste come sottostringa
    // An empty reqWords makes containsAll true and returns 90 above. Callers filter that case out
    // before calling.
    if (nameNs.isEmpty() || reqNs.isEmpty()) return 0;
    // una stringa (senza spazi) contiene per intero l'altra ("pippomaria" per "pippo"):
    // vale solo se la stringa contenuta è lunga almeno 4 caratteri
    if (reqNs.length() >= 4 && (nameNs.contains(reqNs) || (nameNs.length() >= 4 && reqNs.contains(nameNs)))) return 76;
    // match approssimato: per ogni parola richiesta la similarità migliore con una parola
    // del contatto, in media; confrontata con la similarità globale e con quella del prefisso
    double sum = 0;
    for (String w : reqWords) {
      double best = 0;
      for (String x : nameWords) best = Math.max(best, similarity(w, x));
      sum += best;
    }
    double wordAvgWholeWords = sum / reqWords.size();
    double sim = similarity(reqNs, nameNs);          // similarità globale (utile per nomi corti)
    // The prefix is one character longer than the request to allow one missing letter. For
    // example, "ros" vs "ross" gives 0.75.
    double simPrefix = nameNs.length() > reqNs.length()
      ? similarity(reqNs, nameNs.substring(0, Math.min(nameNs.length(), reqNs.length() + 1))) : 0;
    // The result is at most 70, which is below the 76 threshold of findSuggestions. Only the
    // recoveries in computeMatchScore can lift it over.
    double s = Math.max(wordAvgWholeWords, Math.max(sim, simPrefix)) * 70.0;
    return s;
  }

  /** Cerca nella rubrica i nomi più simili a quello detto (punteggio almeno 76),
   * ignorando le parole grammaticali/di tipo numero. Ordinati dal più probabile:
   * al massimo 6, entro 12 punti dal migliore. */
  public static JSONArray findSuggestions(Context ctx, String heard) {
    JSONArray ar = loadContacts(ctx);
    class H { JSONObject c; double score; H(JSONObject c, double s) { this.c = c; this.score = s; } }
    List<H> list = new ArrayList<>();
    for (int i = 0; i < ar.length(); i++) {
      JSONObject o = ar.optJSONObject(i);
      if (o == null) continue;
      double s = computeMatchScore(o.optString("n"), heard);
      if (s >= 76) list.add(new H(o, s));
    }
    Collections.sort(list, new Comparator<H>() {
      @Override public int compare(H a, H b) { return Double.compare(b.score, a.score); }
    });
    JSONArray result = new JSONArray();
    double bestScore = list.isEmpty() ? 0 : list.get(0).score;
    for (H h : list) {
      // The list is sorted best first, so break is correct here. For example, with a best of 96,
      // anything under 84 stops the loop.
      if (h.score < bestScore - 12 || result.length() >= 6) break;
      JSONObject c = h.c;
      try { result.put(new JSONObject().put("nome", c.optString("n")).put("numero", c.optString("t")).put("tipo", "")); } catch (Exception e) {}
    }
    return result;
  }

  /** Punteggio di combaciamento tra un nome di contatto e l'intero testo detto, scartate
   *  le parole di riempimento e di tipo numero. Applica controlli contro i match
   *  "accidentali" e alcuni recuperi per nomi storpiati. */
  public static double computeMatchScore(String contactName, String heard) {
    List<String> reqWords = new ArrayList<>();
    for (String w : tokenize(heard)) if (!FILLER_WORDS.contains(w) && !PHONE_TYPE_WORDS.contains(w)) reqWords.add(w);
    // Text made only of filler or type words scores 0 and is never suggested.
    if (reqWords.isEmpty()) return 0;
    double s = scoreMatch(contactName, reqWords);
    List<String> nameWords = tokenize(contactName);

    // PIÙ parole dette ma combaciate su MENO di quelle:
    if (reqWords.size() >= 2 && s >= 76 && s < 90) {
      // si confrontano le PAROLE, non le intere stringhe: almeno 2 parole dette devono
      // avere una parola del nome simile o contenuta, altrimenti il punteggio scende a 60
      int matched = 0;
      for (String rw : reqWords) {
        for (String nw : nameWords) {
          if (similarity(rw, nw) >= 0.75 || (rw.length() >= 4 && nw.contains(rw)) || (nw.length() >= 4 && rw.contains(nw))) { matched++; break; }
        }
      }
      // For example, "maria bianchi rossi" vs "Maria Verdi" matches only "maria", so the score is
      // capped at 60 and drops below the threshold.
      if (matched < Math.min(2, reqWords.size())) return Math.min(s, 60);
    }

    // ogni parola del nome ha una parola detta molto simile: 78, sopra la soglia
    // ma distinguibile da un match "esatto/certo" (≥90)
    if (s < 76 && nameWords.size() >= 2) {
      boolean allClose = true;
      for (String nw : nameWords) {
        boolean close = false; for (String rw : reqWords) if (similarity(rw, nw) >= 0.75) { close = true; break; }
        if (!close) { allClose = false; break; }
      }
      // The 78 is set only when every name word has a close spoken word. Extra spoken words do not
      // block it.
      if (allClose) s = 78;
    }

    // fallback: le parole dette concatenate (almeno 8 caratteri) confrontate con le parole
    // del nome concatenate man mano; al più 1 errore vale 80
    if (s < 76) {
      StringBuilder reqBig = new StringBuilder(); for (String w : reqWords) reqBig.append(w);
      // Short joined requests are skipped, since one edit on a few letters would match too easily.
      if (reqBig.length() >= 8) {
        StringBuilder nameBig = new StringBuilder();
        // The name is grown one word at a time, so a spoken form that matches only the first name
        // words also counts.
        for (String nw : nameWords) { nameBig.append(nw); if (levenshteinDistance(reqBig.toString(), nameBig.toString()) <= 1) { s = 80; break; } }
      }
    }
    return s;
  }

  /** Quanti contatti ci sono in rubrica. */
  public static int contactCount(Context ctx) { return loadContacts(ctx).length(); }

  /**
   * Scarica la rubrica se ha almeno 12 ore (o se forzato, o se non c'è ancora nulla)
   * e aggiorna cache e file. Best-effort: l'esito finisce nel diario.
   */
  public static void refreshContacts(final Context ctx, final Prefs prefs, final boolean force) {
    long at = ctx.getSharedPreferences("rubrica", Context.MODE_PRIVATE).getLong("at", 0);
    // 12 hours is 43,200,000 ms. A missing timestamp reads as 0, which is always stale.
    boolean stale = System.currentTimeMillis() - at >= 12L * 3600L * 1000L;
    if (!force && !stale && contactCount(ctx) > 0) return;
    try {
      JSONObject r = GatewayClient.sendChecked("rubrica", new JSONObject(), 20000L);
      JSONArray ar = r.optJSONArray("contatti");
      // A reply without the array leaves file, cache and timestamp untouched, so the next call
      // tries again.
      if (ar == null) return;
      FileOutputStream fos = new FileOutputStream(cacheFile(ctx));
      // The file is written before the cache swap. If the write fails, memory keeps the old list
      // and the timestamp is not advanced.
      try { fos.write(ar.toString().getBytes("UTF-8")); } finally { fos.close(); }
      // This uses the same lock as the static synchronized loadContacts, so readers never see a
      // half-set cache.
      synchronized (ContactBook.class) { contactCache = ar; }
      ctx.getSharedPreferences("rubrica", Context.MODE_PRIVATE).edit().putLong("at", System.currentTimeMillis()).apply();
      prefs.appendDiag("Rubrica copiata sull'orologio: " + ar.length() + " contatti");
    } catch (Exception e) { prefs.appendDiag("Rubrica non copiata: " + GeminiClient.truncate(String.valueOf(e.getMessage()), 60)); }
  }
}
