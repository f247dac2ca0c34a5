/*
 * Shows a Live transcript update on the main thread, but only for the current listen generation
 * and while the scroll view is visible. The title changes only when it is non-empty; the subtitle
 * always changes, even to empty. The view follows the bottom when needed, and every accepted
 * update calls scheduleTimeout with 180000.
 */
package it.gemini.watch;

import android.view.View;

public class UpdateTextTask implements Runnable {
            public final LiveCallbackListener listener;
            public final String subtitle;
            public final String title;

            public UpdateTextTask(LiveCallbackListener liveCallbackListener, String title, String subtitle) { this.listener = liveCallbackListener; this.title = title; this.subtitle = subtitle; }
            @Override
            public void run() {
                if (listener.generation != MainActivity.getListenGeneration(listener.activity) || MainActivity.getScroll(listener.activity).getVisibility() != View.VISIBLE) { return; }
                // Follow the text only when already at the bottom or asked to
                boolean scrollDown = MainActivity.isNavigating(listener.activity) || !MainActivity.getScroll(listener.activity).canScrollVertically(1);
                if (MainActivity.getTitleView(listener.activity) != null && title.length() > 0) { MainActivity.getTitleView(listener.activity).setText(title); }
                if (MainActivity.getSubtitleView(listener.activity) != null) { MainActivity.getSubtitleView(listener.activity).setText(subtitle); }
                // Once set, navigating keeps later updates scrolling even after the text grows
                // past the view. The scroll is posted, so ScrollToBottomTask reads the heights
                // only after this update has been applied.
                if (scrollDown) { MainActivity.setNavigating(listener.activity, true); MainActivity.getScroll(listener.activity).post(new ScrollToBottomTask(this)); }
                MainActivity.scheduleTimeout(listener.activity, 180000);
            }
        }
