package it.gemini.watch;

import android.content.Context;

import java.io.File;

// CrashReporter: registra le chiusure dell'app nei diagnostici. Due vie:
//  - un gestore delle eccezioni non catturate annota la caduta in
//    crash.txt PRIMA che il processo muoia; alla riapertura la voce
//    passa nei diagnostici. Questa via non copre le cadute native né
//    le chiusure decise dal sistema.
//  - da API 30, ActivityManager.getHistoricalProcessExitReasons
//    riporta, letto dal sistema, il motivo delle ultime uscite del
//    processo (cadute native comprese), con il messaggio del sistema
//    e la memoria usata.
// Idempotenza: la prima via cancella il file dopo averlo letto; la
// seconda ricorda l'ora dell'ultima uscita vista in SharedPreferences
// (solo numeri, nessun contenuto).

public abstract class CrashReporter {
    public static volatile boolean installed = false;

    // Installa il gestore delle eccezioni non catturate; il gestore
    // già presente viene richiamato dopo.
    public static void installCrashHandler(final Context ctx) {
        // A repeated call returns here, so the previous handler is captured only once and this
        // handler never ends up wrapping itself.
        if (installed) return;
        installed = true;
        // The handler lives as long as the process, so it keeps the application context rather
        // than the context passed in.
        final Context a = ctx.getApplicationContext();
        // Captured before replacing it, so the exception can still be handed on once the line is
        // written.
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                // Writing is best effort. Any failure here is swallowed so that the previous
                // handler still runs.
                try {
                    java.io.StringWriter sw = new java.io.StringWriter();
                    e.printStackTrace(new java.io.PrintWriter(sw));
                    StringBuilder rig = new StringBuilder();
                    rig.append(new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.ITALY).format(new java.util.Date()));
                    rig.append(" (thread ").append(t.getName()).append("): ");
                    String[] righe = sw.toString().split("\n");
                    int usate = 0;
                    for (String r : righe) {
                        r = r.trim();
                        // Keeps the first line, every "Caused by" line, and app frames only while
                        // fewer than 12 lines are kept. "Caused by" lines are not capped.
                        if (usate == 0 || r.startsWith("Caused by") || (r.contains("it.gemini") && usate < 12)) {
                            rig.append(usate == 0 ? "" : " | ").append(r.replace("\tat ", ""));
                            usate++;
                        }
                    }
                    // The file is overwritten, so only the last crash before the next start
                    // survives.
                    java.io.FileOutputStream fos = new java.io.FileOutputStream(getCrashLogFile(a));
                    try { fos.write(rig.toString().getBytes("UTF-8")); } finally { fos.close(); }
                } catch (Throwable ignore) { }
                // This runs after the file is closed, so the entry is on disk before the process
                // ends.
                if (prev != null) prev.uncaughtException(t, e);
            }
        });
    }

    // Dove vive l'annotazione della caduta: file privato dell'app.
    public static File getCrashLogFile(Context ctx) {
        return getCrashFile(ctx);
    }

    public static File getCrashFile(Context ctx) {
        return new File(ctx.getFilesDir(), "crash.txt");
    }

    // Descrizione in italiano del motivo di un'uscita del processo;
    // null per i motivi da non riportare.
    public static String describeExitReason(int r) {
        switch (r) {
            case 2: return "terminata dal sistema (segnale)";
            case 3: return "chiusa dal sistema per memoria esaurita";
            case 4: return "CRASH (errore Java)";
            case 5: return "CRASH NATIVO (libreria WhatsApp o di sistema)";
            case 6: return "APP BLOCCATA (ANR, non rispondeva)";
            case 7: return "avvio non riuscito";
            case 9: return "chiusa dal sistema per consumo eccessivo";
            case 13: return "chiusa dal sistema (altro motivo)";
            case 14: return "congelata dal sistema";
            default: return null; // altri motivi: niente voce
        }
    }

    // Riporta nei diagnostici le chiusure precedenti dell'app.
    public static void reportPreviousCrashes(Context ctx, Prefs p) {
        // via prevista: la caduta annotata da installCrashHandler.
        try {
            File crash = getCrashFile(ctx);
            if (crash.exists()) {
                // At most 4000 bytes are read; a longer entry is cut.
                int len = (int) Math.min(crash.length(), 4000L);
                byte[] data = new byte[len];
                java.io.FileInputStream fis = new java.io.FileInputStream(crash);
                try {
                    int off = 0;
                    while (off < len) {
                        int r = fis.read(data, off, len - off);
                        if (r < 0) break;
                        off += r;
                    }
                } finally { fis.close(); }
                // The file is deleted before the entry is appended, so the same crash is reported
                // at most once.
                crash.delete();
                p.appendDiag("CRASH dell'app alle " + new String(data, "UTF-8"));
            }
        } catch (Throwable ignore) { }
        // via indipendente: le ultime uscite, lette dal sistema (API 30+).
        if (android.os.Build.VERSION.SDK_INT < 30) return;
        try {
            android.content.SharedPreferences sp = ctx.getSharedPreferences("crash", Context.MODE_PRIVATE);
            // Defaults to 0 on first run, so every exit returned counts as new.
            long ultima = sp.getLong("seen", 0);
            android.app.ActivityManager am = (android.app.ActivityManager)
                ctx.getSystemService(Context.ACTIVITY_SERVICE);
            java.util.List<android.app.ApplicationExitInfo> uscite =
                am.getHistoricalProcessExitReasons(ctx.getPackageName(), 0, 8);
            java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("dd/MM HH:mm:ss", java.util.Locale.ITALY);
            long piuRecente = ultima;
            // dalla più vecchia alla più recente
            for (int i = uscite.size() - 1; i >= 0; i--) {
                android.app.ApplicationExitInfo ei = uscite.get(i);
                if (ei.getTimestamp() <= ultima) continue;
                // The timestamp is advanced even for reasons that get no entry, so those exits are
                // not examined again.
                piuRecente = Math.max(piuRecente, ei.getTimestamp());
                String motivo = describeExitReason(ei.getReason());
                if (motivo == null) continue;
                String messaggio = ei.getDescription(); // es. "user requested"
                StringBuilder voce = new StringBuilder();
                voce.append("Chiusura dell'app ").append(df.format(new java.util.Date(ei.getTimestamp())))
                    .append(": ").append(motivo)
                    .append(messaggio == null ? "" : ", " + GeminiClient.truncate(ei.getDescription(), 120));
                if (ei.getProcessName() != null && !ei.getProcessName().equals(ctx.getPackageName()))
                    voce.append(" (").append(ei.getProcessName()).append(")");
                // getPss is in kB, so 153600 kB shows as 150 MB.
                voce.append(", memoria ").append(ei.getPss() / 1024).append(" MB");
                p.appendDiag(voce.toString());
            }
            // Saved only when something newer was seen. apply() writes asynchronously.
            if (piuRecente > ultima)
                sp.edit().putLong("seen", piuRecente).apply();
        } catch (Throwable ignore) { }
    }

}
