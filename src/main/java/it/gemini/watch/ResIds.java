/*
 * Holds public static int fields that are not final, in an abstract class that is never
 * instantiated. attrA to attrZ and attrUpperA are 27 consecutive values from 0x7f010000 to
 * 0x7f01001a. The seven image fields copy their values from R.drawable when the class is
 * initialized.
 */
package it.gemini.watch;

/**
 * ResIds - identificatori numerici di risorse.
 */
public abstract class ResIds {
	/**
	 * These fields are not final, so they are not compile-time constants: they cannot be used as
	 * switch case labels, and any code can reassign them.
	 */
	public static int attrA = 0x7f010000;
	public static int attrB = 0x7f010001;
	public static int attrC = 0x7f010002;
	public static int attrD = 0x7f010003;
	public static int attrE = 0x7f010004;
	public static int attrF = 0x7f010005;
	public static int attrG = 0x7f010006;
	public static int attrH = 0x7f010007;
	public static int attrI = 0x7f010008;
	public static int attrJ = 0x7f010009;
	public static int attrK = 0x7f01000a;
	public static int attrL = 0x7f01000b;
	public static int attrM = 0x7f01000c;
	public static int attrN = 0x7f01000d;
	public static int attrO = 0x7f01000e;
	public static int attrP = 0x7f01000f;
	public static int attrQ = 0x7f010010;
	public static int attrR = 0x7f010011;
	public static int attrS = 0x7f010012;
	public static int attrT = 0x7f010013;
	public static int attrU = 0x7f010014;
	public static int attrV = 0x7f010015;
	public static int attrW = 0x7f010016;
	public static int attrX = 0x7f010017;
	public static int attrY = 0x7f010018;
	public static int attrZ = 0x7f010019;
	public static int attrUpperA = 0x7f01001a;

	/** Immagini di RapidiActivity (segnaposto in res/drawable). */
	public static int arrowStart = R.drawable.arrow_start;
	/**
	 * Read from R.drawable once, at class initialization; a later change to one of these fields
	 * has no effect on R.drawable.
	 */
	public static int arrowStartPressed = R.drawable.arrow_start_pressed;
	public static int arrowEnd = R.drawable.arrow_end;
	public static int arrowEndPressed = R.drawable.arrow_end_pressed;
	public static int whatsappIcon = R.drawable.whatsapp_icon;
	public static int telegramIcon = R.drawable.telegram_icon;
	public static int callIcon = R.drawable.call_icon;
}
