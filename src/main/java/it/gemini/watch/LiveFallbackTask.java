/*
 * Reacts on the main thread to a Live error that is not retryable. If recording is still in
 * progress it only re-enables interaction. Otherwise it takes the buffered speech bytes and
 * resends them through handleSpeechBytes.
 */
package it.gemini.watch;

public class LiveFallbackTask implements Runnable {
        public final LiveCallbackListener listener;
        public final boolean retryable;

        public LiveFallbackTask(LiveCallbackListener liveCallbackListener, boolean retryable) { this.listener = liveCallbackListener; this.retryable = retryable; }
        @Override
        public void run() {
            // Stale generations and retryable errors return without changing any state.
            if (listener.generation != MainActivity.getListenGeneration(listener.activity) || retryable) { return; }
            if (MainActivity.getIdleTracker(listener.activity).isRecording()) {
                MainActivity.setInteractive(listener.activity, true);
                return;
            }
            byte[] imageBytes = MainActivity.getImageBytes(listener.activity);
            // The buffer is cleared before the state check, so the bytes are dropped even when the
            // resend below does not happen.
            MainActivity.setImageBytes(listener.activity, null);
            if (imageBytes != null && MainActivity.getStatusIndicator(listener.activity).getState() == 2) {
                MainActivity.getDebugLog(listener.activity).appendDiag("Live non disponibile: uso il metodo classico");
                MainActivity.nextCounter(listener.activity);
                MainActivity.handleSpeechBytes(listener.activity, imageBytes, null);
            }
        }
    }
