/*
 * UI-thread progress tick posted by RecordingListener.onLevel. It draws the input level and the
 * elapsed-time gauge. When countdown is set, it also shows either the seconds left before sending
 * or a listening label.
 */
package it.gemini.watch;

/** UI part: level and, for hands-free flows, the send countdown. */
public class RecordingProgressUpdate implements Runnable {

    public final RecordingListener listener;
    public final float level;
    public final boolean countdown;
    public final long remainingMs;

    public RecordingProgressUpdate(RecordingListener listener, float level, boolean countdown, long remainingMs) {
        this.listener = listener;
        this.level = level;
        this.countdown = countdown;
        this.remainingMs = remainingMs;
    }

    @Override
    public void run() {
        // The tick is ignored when it is stale or when the indicator is not in state 1. This stops
        // late ticks from redrawing the gauge after listening has ended.
        if (listener.generation != MainActivity.getListenGeneration(listener.activity)
                || MainActivity.getStatusIndicator(listener.activity).getState() != 1) return;
        // the "energy" gauge: how much of the 30 s listening time has gone by
        float energy = Math.min(1f, (System.currentTimeMillis() - MainActivity.getCancelledAt(listener.activity)) / 30000.0F);
        MainActivity.getStatusIndicator(listener.activity).showLevel(level, energy);
        // The countdown appears only once the remaining time is below maxMs minus 700 ms. With a
        // maxMs of 3000, 2200 shows the countdown and 2400 shows the listening label.
        if (countdown && remainingMs >= 0 && remainingMs < listener.maxMs - 700) {
            // Seconds are rounded up: 1200 ms shows 2 and 1 ms shows 1. At 0 ms the result is 0,
            // which shows the listening label instead.
            long seconds = (remainingMs + 999) / 1000;
            MainActivity.getTitleText(listener.activity).setText(seconds > 0 ? Localizer.getText("sendingIn", seconds) : Localizer.getText("hearing"));
        } else if (countdown) MainActivity.getTitleText(listener.activity).setText(Localizer.getText("hearing"));
    }
}
