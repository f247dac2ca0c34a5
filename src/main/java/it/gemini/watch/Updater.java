package it.gemini.watch;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import dadb.AdbKeyPair;
import dadb.Dadb;

/** Aggiornamento dell'app: ultima versione dal sito, download dell'APK e installazione con l'adb dell'orologio stesso (debug via Wi-Fi). */
public abstract class Updater {

    /** Indirizzo del sito degli aggiornamenti (non presente nel primo commit: da sostituire con quello vero). Prefs "updSite" lo cambia. */
    public static final String SITE = "https://aggiornamenti.example/gemini-watch/";

    public interface ProgressListener {
        void onProgress(String text);
    }

    /** Ultima versione sul sito; code 0 = nessuna versione. */
    public static final class UpdateInfo {
        public String name = "";
        public int code;
    }

    /** Aggiunge alla richiesta i dati del dispositivo e della versione; restituisce lo stesso oggetto. */
    public static JSONObject decorateRequest(JSONObject j) {
        DeviceInfo.addDeviceInfo(j);
        return j;
    }

    /** Legge "versione.json" ({"name","code"}) dal sito; un sito senza il file vale "nessuna versione". */
    public static UpdateInfo fetchLatest() throws Exception {
        ConnectionRouter.Response r = ConnectionRouter.getWithUserAgent(new Prefs(Prefs.appContext).getUpdSite() + "versione.json");
        UpdateInfo info = new UpdateInfo();
        if (r.code == 404) return info;
        if (r.code != 200) throw new IOException("sito degli aggiornamenti: HTTP " + r.code);
        JSONObject j = new JSONObject(r.body);
        info.name = j.optString("name");
        info.code = j.optInt("code");
        return info;
    }

    public static int installedVersionCode(Context ctx) {
        try {
            return (int) installed(ctx).getLongVersionCode();
        } catch (Exception e) { return 0; }
    }

    public static String installedVersionName(Context ctx) {
        try {
            return installed(ctx).versionName;
        } catch (Exception e) { return ""; }
    }

    static PackageInfo installed(Context ctx) throws Exception {
        return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
    }

    /** Scarica l'APK dal sito e lo installa con l'adb dell'orologio. */
    public static void install(Context ctx, ProgressListener l) throws Exception {
        File apk = new File(ctx.getCacheDir(), "aggiornamento.apk");
        HttpURLConnection c = (HttpURLConnection) new URL(new Prefs(ctx).getUpdSite() + "gemini-watch.apk").openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            if (c.getResponseCode() != 200) throw new IOException("APK: HTTP " + c.getResponseCode());
            long tot = c.getContentLengthLong(), got = 0;
            int shown = -1;
            InputStream in = c.getInputStream();
            OutputStream out = new FileOutputStream(apk);
            try {
                byte[] buf = new byte[16384];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    got += n;
                    // Progress is reported in steps of 10 %, or every 512 KB when the size is unknown.
                    int step = tot > 0 ? (int) (got * 10 / tot) : (int) (got >> 19);
                    if (step != shown) {
                        shown = step;
                        l.onProgress(Localizer.pickByLanguage("Scarico… ", "Downloading… ", "Descargando… ", "Téléchargement… ", "A transferir… ", "Baixando… ", "Изтегляне… ", "İndiriliyor… ", "Lade herunter… ")
                                + (tot > 0 ? got * 100 / tot + "%" : got / 1024 + " KB"));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            c.disconnect();
        }
        Dadb adb = connectAdb(ctx, l);
        try {
            l.onProgress(Localizer.pickByLanguage("Installo…", "Installing…", "Instalando…", "Installation…", "A instalar…", "Instalando…", "Инсталирам…", "Yükleniyor…", "Installiere…"));
            adb.install(apk, "-r");
        } finally {
            adb.close();
            apk.delete();
        }
    }

    /** Collega dadb all'adb dell'orologio (Prefs "adb", di serie 127.0.0.1:5555), con una coppia di chiavi creata una volta nei file dell'app. */
    public static Dadb connectAdb(Context ctx, ProgressListener l) throws Exception {
        File priv = new File(ctx.getFilesDir(), "adbkey"), pub = new File(ctx.getFilesDir(), "adbkey.pub");
        if (!priv.exists() || !pub.exists()) AdbKeyPair.generate(priv, pub);
        String adb = new Prefs(ctx).getAdb();
        int colon = adb.lastIndexOf(':');
        l.onProgress(Localizer.pickByLanguage("Collego adb (" + adb + "): se l'orologio lo chiede, consenti il debug",
                "Connecting adb (" + adb + "): if the watch asks, allow debugging",
                "Conectando adb (" + adb + "): si el reloj lo pide, permite la depuración",
                "Connexion adb (" + adb + ") : si la montre le demande, autorisez le débogage",
                "A ligar o adb (" + adb + "): se o relógio pedir, permita a depuração",
                "Conectando o adb (" + adb + "): se o relógio pedir, permita a depuração",
                "Свързвам adb (" + adb + "): ако часовникът попита, разрешете отстраняването на грешки",
                "adb bağlanıyor (" + adb + "): saat sorarsa hata ayıklamaya izin verin",
                "Verbinde adb (" + adb + "): wenn die Uhr fragt, Debugging erlauben"));
        return Dadb.create(adb.substring(0, colon), Integer.parseInt(adb.substring(colon + 1).trim()), AdbKeyPair.read(priv, pub));
    }
}
