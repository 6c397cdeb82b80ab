package app.core.ui;

import android.content.DialogInterface;

import com.meltanix.dnote.DNote;

/**
 * Sort dialog: the choice index becomes sortBy, its column sortByValue[sortBy]; DNote keeps sortBy
 * in its preferences.
 */
public class SortListener implements DialogInterface.OnClickListener {
	public final DNote dNote;

	public SortListener(DNote dNote) {
		this.dNote = dNote;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dNote.sortBy = which;
		dNote.sortColumn = dNote.sortByValue[which];
		dNote.reloadNotes();
		dialog.dismiss();
	}
}
