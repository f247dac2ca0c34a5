/*
 * Supplies a stable device id and a display name, both cached in static fields, and adds them with
 * fixed app identity fields to a JSON request body. The id is created once, stored in the 'gemini'
 * preferences under dispId, and reused afterwards.
 */
package it.gemini.watch;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.security.SecureRandom;
import java.util.Random;

import org.json.JSONObject;

public abstract class DeviceInfo {
    /**
     * These fields are volatile so a value set on one thread is seen by others; empty means not
     * yet resolved.
     */
    public static volatile String cachedDeviceId = "";
    public static volatile String cachedDeviceName = "";

    public static String getDeviceId(Context context) {
        if (cachedDeviceId.length() > 0) return cachedDeviceId;
        // Without a context nothing is cached, so a later call that has one can still resolve the
        // id.
        if (context == null) return "";
        SharedPreferences preferences = context.getSharedPreferences("gemini", Context.MODE_PRIVATE);
        String id = preferences.getString("dispId", "");
        if (id == null || id.length() == 0) {
            String androidId = "";
            try {
                androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception ignored) { }
            // A missing or short Android id, or one specific listed value, is replaced by 12
            // random hex digits; otherwise the last 12 characters of the Android id are used.
            if (androidId == null || androidId.length() < 8 || "9774d56d682e549c".equals(androidId)) {
                StringBuilder random = new StringBuilder();
                Random rng = new SecureRandom();
                for (int i = 0; i < 12; i++) {
                    random.append(Integer.toHexString(rng.nextInt(16)));
                }
                id = random.toString();
            } else {
                id = androidId.length() > 12 ? androidId.substring(androidId.length() - 12) : androidId;
            }
            // apply writes in the background, and the static cache below serves this process in
            // the meantime.
            preferences.edit().putString("dispId", id).apply();
        }
        cachedDeviceId = id;
        return id;
    }

    public static String getDeviceName(Context context) {
        if (cachedDeviceName.length() > 0) return cachedDeviceName;
        String name = "";
        if (context != null) {
            try {
                name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
            } catch (Exception ignored) { }
            // The fallback order is the system device name, then the Bluetooth name, then
            // Build.MODEL.
            if (name == null || name.trim().length() == 0) {
                try {
                    name = Settings.Secure.getString(context.getContentResolver(), "bluetooth_name");
                } catch (Exception ignored) { }
            }
        }
        cachedDeviceName = (name == null || name.trim().length() == 0 ? Build.MODEL : name).trim();
        return cachedDeviceName;
    }

    public static String getDeviceType() {
        return "huawei";
    }

    public static void addDeviceInfo(JSONObject body) {
        Context context = Prefs.appContext;
        // Without the application context in Prefs, the body is left unchanged.
        if (context == null) return;
        try {
            body.put("disp", getDeviceId(context))
                    .put("dispNome", getDeviceName(context))
                    .put("dispTipo", getDeviceType())
                    .put("dispVer", "1.1.195")
                    .put("dispBuild", "503 · 1808174");
            // Only the first 16 characters of a non-empty signature hash are sent. Any exception
            // leaves the fields already put in place.
            String sig = SignatureCheck.getSignatureHash(context);
            if (sig.length() > 0) {
                body.put("dispFirma", sig.substring(0, 16));
            }
        } catch (Exception ignored) { }
    }
}
