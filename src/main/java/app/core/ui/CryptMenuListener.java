package app.core.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.meltanix.dnote.DNote;
import com.meltanix.dnote.dlgPassword;

/**
 * Data dialog (R.array.cryptArray): Export asks for a new password typed twice (request 3), Import
 * for the export's password (request 4); dlgPassword hands it back as "pwd".
 */
public class CryptMenuListener implements DialogInterface.OnClickListener {
	public final DNote dNote;

	public CryptMenuListener(DNote dNote) {
		this.dNote = dNote;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		final Intent intent = new Intent(dNote, dlgPassword.class).putExtra("return", 1);
		if (which == 0)
			dNote.startActivityForResult(intent, 3);
		else
			dNote.startActivityForResult(intent.putExtra("ask", 1), 4);
	}
}
