/*
 * Moves one note into a folder picked from a list dialog, then reloads the list through DNote.
 * Slot 0 opens a second dialog whose typed text becomes the folder name; both paths end in moveTo,
 * which stores the folder through NDK and refreshes.
 */
package app.core.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.meltanix.dnote.DNote;
import com.meltanix.dnote.NDK;
import com.meltanix.dnote.R;

/**
 * Folder dialog of one note: slot 0 asks for a new folder's name, any other slot moves the note
 * there.
 */
public class MoveFolderListener implements DialogInterface.OnClickListener {
	public final DNote dNote;
	public final int rowId;
	public final String[] folders;

	public MoveFolderListener(DNote dNote, int rowId, String[] folders) {
		this.dNote = dNote;
		this.rowId = rowId;
		this.folders = folders;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Dismissed before either path, so neither the move nor the name dialog leaves the list
		// dialog open.
		dialog.dismiss();
		if (which > 0) {
			moveTo(folders[which]);
			return;
		}
		final EditText nameEdit = new EditText(dNote);
		new AlertDialog.Builder(dNote)
				.setTitle(R.string.newFolder)
				.setView(nameEdit)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The text is read only when OK is pressed; an empty field is passed on to
						// NDK.setFolder unchanged.
						moveTo(nameEdit.getText().toString());
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	public void moveTo(String folder) {
		NDK.setFolder(rowId, folder);
		dNote.reloadNotes();
	}
}
