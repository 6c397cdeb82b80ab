package app.ui;

import android.content.DialogInterface;

import com.meltanix.dnote.NoteV;

/**
 * Yes in the clear warning: empties the drawing and saves it.
 */
public class ClearDrawingListener implements DialogInterface.OnClickListener {
    public final NoteV noteV;

    public ClearDrawingListener(NoteV noteV) {
        this.noteV = noteV;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        noteV.signatureView.clear();
        noteV.dirty = true;
        noteV.saveNote(false);
    }
}
