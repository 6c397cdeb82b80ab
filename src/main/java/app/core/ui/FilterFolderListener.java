package app.core.ui;

import android.content.DialogInterface;

import com.meltanix.dnote.DNote;

/**
 * Folder filter dialog: slot 0 shows all notes, any other slot only that folder's.
 */
public class FilterFolderListener implements DialogInterface.OnClickListener {
	public final DNote dNote;
	public final String[] folders;

	public FilterFolderListener(DNote dNote, String[] folders) {
		this.dNote = dNote;
		this.folders = folders;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dNote.filterFolderIndex = which;
		dNote.folderFilter = which == 0 ? null : folders[which];
		dNote.reloadNotes();
		dialog.dismiss();
	}
}
