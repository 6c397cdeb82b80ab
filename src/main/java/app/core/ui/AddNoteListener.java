package app.core.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.meltanix.dnote.DNote;
import com.meltanix.dnote.NDK;
import com.meltanix.dnote.NoteV;

/**
 * New note dialog: "Graph" opens an empty drawing, "Text" an empty text note and "Password Note" a
 * text note holding a new password, in the folder being viewed.
 */
public class AddNoteListener implements DialogInterface.OnClickListener {
	public final DNote dNote;
	public final CharSequence[] items;

	public AddNoteListener(DNote dNote, CharSequence[] items) {
		this.dNote = dNote;
		this.items = items;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		final String item = items[which].toString();
		final Intent intent = new Intent(dNote, NoteV.class)
				.putExtra("rowid", 0)
				.putExtra("type", item.equals("Graph") ? 2 : 3)
				.putExtra("folder", dNote.folderFilter);
		if (item.equals("Password Note"))
			intent.putExtra("memo", NDK.makePassword());
		dNote.startActivityForResult(intent, 0);
	}
}
