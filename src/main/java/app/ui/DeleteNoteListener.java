package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

import com.meltanix.dnote.NDK;
import com.meltanix.dnote.NoteV;

/**
 * Yes in the viewer's delete warning: deletes the note, returns OK so that the list reloads, and
 * closes the viewer.
 */
public class DeleteNoteListener implements DialogInterface.OnClickListener {
    public final NoteV noteV;

    public DeleteNoteListener(NoteV noteV) {
        this.noteV = noteV;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        NDK.del(noteV.rowId);
        noteV.setResult(Activity.RESULT_OK);
        noteV.finish();
    }
}
