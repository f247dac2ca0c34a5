/*
 * Hashes the app's current signing certificate with SHA-256, compares it with a fixed fingerprint,
 * and when they differ writes a diagnostic line and shows a localized long toast. warnIfUnofficial
 * calls isSignatureValid, which calls getSignatureHash; the hash is computed once and cached in
 * cachedSig for the rest of the process.
 */
package it.gemini.watch;

/** Avvisa con un toast se la firma dell'app non e' l'originale. */
public abstract class SignatureCheck {

    /** Fingerprint SHA-256 del certificato di firma ufficiale. */
    private static final String OFFICIAL_SIGNATURE =
            "8657A678E1E65B209C6A3B2D82E313623908857EAB6556C819F77C4313DD2550";

    /**
     * Volatile so any thread sees the cached value; an empty result is cached too, so a failed
     * lookup is not repeated.
     */
    public static volatile String cachedSig;

    /** Registra nel log e avvisa con un toast se la copia non e' originale. */
    public static void warnIfUnofficial(android.content.Context ctx, Prefs prefs) {
        // Nothing is logged or shown when the check passes.
        if (isSignatureValid(ctx)) {
            return;
        }
        prefs.appendDiag("Firma dell'app diversa dall'originale: "
                + "copia non ufficiale di Live Assistant");
        // Any exception while building or showing the toast is swallowed, so the diagnostic line
        // above is still the record.
        try {
            android.widget.Toast.makeText(ctx, Localizer.pickByLanguage(
                    "\u26a0\ufe0f Questa copia di Live Assistant non \u00e8 "
                            + "quella originale. Scarica quella ufficiale "
                            + "con Gateway Assistant.",
                    "\u26a0\ufe0f This copy of Live Assistant is not the "
                            + "original. Get the official one with "
                            + "Gateway Assistant.",
                    "\u26a0\ufe0f Esta copia de Live Assistant no es la "
                            + "original. Instala la oficial con Gateway "
                            + "Assistant.",
                    "\u26a0\ufe0f Cette copie de Live Assistant n'est pas "
                            + "l'originale. Installez la version officielle "
                            + "avec Gateway Assistant.",
                    "\u26a0\ufe0f Esta c\u00f3pia do Live Assistant n\u00e3o "
                            + "\u00e9 a original. Instale a oficial com o "
                            + "Gateway Assistant.",
                    "\u26a0\ufe0f Esta c\u00f3pia do Live Assistant n\u00e3o "
                            + "\u00e9 a original. Instale a oficial com o "
                            + "Gateway Assistant.",
                    "\u26a0\ufe0f \u0422\u043e\u0432\u0430 \u043a\u043e\u043f"
                            + "\u0438\u0435 \u043d\u0430 Live Assistant "
                            + "\u043d\u0435 \u0435 \u043e\u0440\u0438\u0433"
                            + "\u0438\u043d\u0430\u043b\u043d\u043e\u0442\u043e"
                            + ". \u0418\u043d\u0441\u0442\u0430\u043b\u0438"
                            + "\u0440\u0430\u0439\u0442\u0435 \u043e\u0444"
                            + "\u0438\u0446\u0438\u0430\u043b\u043d\u043e"
                            + "\u0442\u043e \u0441 Gateway Assistant.",
                    "\u26a0\ufe0f Live Assistant'\u0131n bu kopyas\u0131 "
                            + "orijinal de\u011fil. Resmi olan\u0131 Gateway "
                            + "Assistant ile y\u00fckleyin.",
                    "\u26a0\ufe0f Diese Kopie von Live Assistant ist nicht "
                            + "das Original. Installiere die offizielle "
                            + "Version mit Gateway Assistant."),
                    android.widget.Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {
        }
    }

    /** SHA-256 (maiuscolo esadecimale) del certificato di firma corrente. */
    public static String getSignatureHash(android.content.Context ctx) {
        // Threads racing here may each compute the hash; they store the same value.
        if (cachedSig != null) {
            return cachedSig;
        }
        String sig = "";
        try {
            String pkg = ctx.getPackageName();
            // GET_SIGNING_CERTIFICATES and SigningInfo exist from Android 9 (API 28); on failure
            // the catch below leaves the hash empty.
            android.content.pm.PackageInfo pi = ctx.getPackageManager()
                    .getPackageInfo(pkg,
                            android.content.pm.PackageManager
                                    .GET_SIGNING_CERTIFICATES);
            android.content.pm.SigningInfo info = pi.signingInfo;
            // With several signers the APK contents signers are used, otherwise the signing
            // certificate history; in either case the last array entry is hashed.
            android.content.pm.Signature[] signing = info == null ? null
                    : (info.hasMultipleSigners() ? info.getApkContentsSigners()
                            : info.getSigningCertificateHistory());
            if (signing != null && signing.length > 0) {
                java.security.MessageDigest md =
                        java.security.MessageDigest.getInstance("SHA-256");
                byte[] digest = md.digest(
                        signing[signing.length - 1].toByteArray());
                StringBuilder sb = new StringBuilder();
                for (byte b : digest) {
                    // Two uppercase hex digits per byte give 64 characters, the form the
                    // comparison in isSignatureValid expects.
                    sb.append(String.format("%02X", b));
                }
                sig = sb.toString();
            }
        } catch (Exception ignored) {
        }
        // Written even when empty, so later calls return without touching the PackageManager.
        cachedSig = sig;
        return sig;
    }

    /**
     * The comparison is exact and case-sensitive; an empty hash, meaning it could not be read,
     * also counts as valid.
     */
    public static boolean isSignatureValid(android.content.Context ctx) {
        String sig = getSignatureHash(ctx);
        return sig.length() == 0 || sig.equals(OFFICIAL_SIGNATURE);
    }
}
