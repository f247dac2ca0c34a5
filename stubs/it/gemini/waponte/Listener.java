// Stand-in for it.gemini.waponte.Listener, the event interface of the WhatsApp/Telegram bridge
// library the watch app calls (WaWatch and TgWatch implement it). The real library cannot be had
// here; see Waponte.java beside this file.
package it.gemini.waponte;

/** Receives the library's events ("qr", "collegato", "tg-collegato", ...) on a library thread. */
public interface Listener {
    void onEvent(String type, String data);
}
