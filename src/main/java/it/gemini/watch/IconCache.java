package it.gemini.watch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;

/** Icone delle notifiche del telefono (foto del contatto o icona dell'app), salvate nei file dell'app per lo storico. */
public abstract class IconCache {

    /** Salva l'immagine Base64 come PNG (le foto dei contatti ritagliate tonde) e restituisce il riferimento; "" se non c'è niente da salvare. Non lancia mai. */
    public static String saveIcon(Context ctx, String base64Image, String name, boolean contact) {
        try {
            if (base64Image == null || base64Image.length() == 0) return "";
            byte[] data = Base64.decode(base64Image, Base64.DEFAULT);
            Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (b == null) return "";
            if (contact) {
                int side = Math.min(b.getWidth(), b.getHeight());
                Bitmap round = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(round);
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                c.drawCircle(side / 2f, side / 2f, side / 2f, p);
                p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                c.drawBitmap(b, (side - b.getWidth()) / 2f, (side - b.getHeight()) / 2f, p);
                b = round;
            }
            File f = file(ctx, name);
            f.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(f);
            try { b.compress(Bitmap.CompressFormat.PNG, 100, out); } finally { out.close(); }
            return name;
        } catch (Throwable t) {
            return "";
        }
    }

    /** L'icona salvata da saveIcon, o null ("" o file mancante). */
    public static Bitmap loadIcon(Context ctx, String stored) {
        if (stored == null || stored.length() == 0) return null;
        File f = file(ctx, stored);
        return f.exists() ? BitmapFactory.decodeFile(f.getPath()) : null;
    }

    static File file(Context ctx, String name) {
        return new File(new File(ctx.getFilesDir(), "icone"), name + ".png");
    }
}
