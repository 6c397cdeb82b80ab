package app.core.ui;

import android.content.DialogInterface;

import com.meltanix.dnote.DNote;
import com.meltanix.dnote.NDK;

/**
 * Yes in the delete warning of the list: deletes the note and reloads the list.
 */
public class DeleteConfirmListener implements DialogInterface.OnClickListener {
	public final DNote dNote;
	public final int rowId;

	public DeleteConfirmListener(DNote dNote, int rowId) {
		this.dNote = dNote;
		this.rowId = rowId;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		NDK.del(rowId);
		dNote.reloadNotes();
	}
}
