/*
 * UI-thread completion of VoiceNoteTask. It clears the button's busy tag, then either shows the
 * error on the button or restores the label and passes the audio file to saveImage.
 */
package it.gemini.watch;

import java.io.File;

/** UI part: hand the file on, or show the error. */
public class VoiceNoteDone implements Runnable {

    public final VoiceNoteTask task;
    public final String error;
    public final File file;

    public VoiceNoteDone(VoiceNoteTask task, String error, File file) {
        this.task = task;
        this.error = error;
        this.file = file;
    }

    @Override
    public void run() {
        task.button.setTag(null);
        // On failure the error replaces the label, and the original text is not put back.
        if (error != null) task.button.setText(Localizer.getText("error", error));
        else {
            task.button.setText(task.text);
            MainActivity.saveImage(task.activity, task.button, task.object, file);
        }
    }
}
