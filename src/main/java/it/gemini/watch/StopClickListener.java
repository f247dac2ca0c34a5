/*
 * Stop button handler: it calls showTime with 25, calls the chat's stopAll, then resets the
 * layout.
 */
package it.gemini.watch;

import android.view.View;

public class StopClickListener implements View.OnClickListener {
                    public final ShowStopButtonTask task;

                    public StopClickListener(ShowStopButtonTask showStopButtonTask) { this.task = showStopButtonTask; }
                    @Override
                    public void onClick(View view) { MainActivity.showTime(task.listener.activity, 25); MainActivity.getChat(task.listener.activity).stopAll(); MainActivity.resetLayout(task.listener.activity); }
                }
