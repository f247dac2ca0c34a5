/*
 * Posted to the scroll view by UpdateTextTask. The bottom offset is the answer layout height minus
 * the scroll height, and the view only ever scrolls down. For example, with 900 and 400 the target
 * is 500; at scrollY 500 or more it does not move.
 */
package it.gemini.watch;

public class ScrollToBottomTask implements Runnable {
                    public final UpdateTextTask task;

                    public ScrollToBottomTask(UpdateTextTask updateTextTask) { this.task = updateTextTask; }
                    @Override
                    public void run() {
                        int height = MainActivity.getAnswerLayout(task.listener.activity).getHeight() - MainActivity.getScroll(task.listener.activity).getHeight();
                        if (height > MainActivity.getScroll(task.listener.activity).getScrollY()) { MainActivity.getScroll(task.listener.activity).smoothScrollTo(0, height); }
                    }
                }
