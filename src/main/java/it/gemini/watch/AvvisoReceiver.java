/*
 * Receives broadcasts that carry alert packets or reconnection requests and forwards them to
 * AvvisoController, initializing it first on each broadcast. The main receiver decodes the Base64
 * extra "m" as UTF-8 JSON; the nested receivers run the reconnection on a worker thread while
 * goAsync keeps the broadcast alive until it ends.
 */
package it.gemini.watch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import org.json.JSONObject;

/*
Riceve i pacchetti in Base64 e li passa ad AvvisoController.
*/
public class  AvvisoReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        try {
            String b64 = intent.getStringExtra("m");
            if (b64 == null) return;
            // Bad Base64, bad UTF-8 or invalid JSON all throw and are swallowed below, so a
            // malformed packet is simply dropped.
            JSONObject m = new JSONObject(new String(Base64.decode(b64, Base64.DEFAULT), "UTF-8"));
            AvvisoController.initialize(context);
            AvvisoController.handleMessage(m);
        } catch (Throwable ignored) {
            // pacchetto non valido: niente.
        }
    }

    /*
      Ricollega il gateway in un thread a parte.
     */
    public static class Riconnetti extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            AvvisoController.initialize(context);
            // goAsync lets onReceive return while the thread works; finish in the finally block
            // ends the broadcast even if retryConnect throws.
            final PendingResult pending = goAsync();
            final Context appContext = context.getApplicationContext();
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        AvvisoController.retryConnect(appContext);
                    } finally {
                        pending.finish();
                    }
                }
            }, "bt-riconnetti").start();
        }
    }

    /*
      Bluetooth del telefono tornato: attende 3 s e, se il gateway
      non è già connesso, lo ricollega.
     */
    public static class BtTornato extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            AvvisoController.initialize(context);
            final PendingResult pending = goAsync();
            final Context appContext = context.getApplicationContext();
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        // After 3 s an already connected gateway is left alone; otherwise the
                        // stored connect failure is cleared before retrying, and any error,
                        // including an interrupted sleep, is swallowed.
                        Thread.sleep(3000);
                        if (BluetoothGateway.isConnected()) return;
                        new Prefs(appContext).appendDiag("Bluetooth del telefono tornato: ricollego Gateway");
                        BluetoothGateway.clearConnectFailure();
                        AvvisoController.retryConnect(appContext);
                    } catch (Throwable ignored) {
                    } finally {
                        pending.finish();
                    }
                }
            }).start();
        }
    }
}
