/*
 * Edits the notes text of one entry, identified by the "rowid" intent extra. onCreate loads the
 * notes, a label and a list of choices through the native "loadNotes" call. Any text change sets
 * modified, and saveNotes writes the text through "saveNotes" when the user presses back, Home or
 * the save menu item. The screen closes only after modified is false again. Text can also be added
 * from the choose dialog or from a barcode scan, whose result comes back through onActivityResult.
 */
package com.meltanix.shared;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AppUtil;

import com.meltanix.dnote.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class Note extends Activity implements TextWatcher, View.OnClickListener
{
	/**
	 * Entry key from the "rowid" extra; it is 0 when the extra is absent, which skips loading, but
	 * it is still sent on save.
	 */
	public int rowId;
	/**
	 * Choices offered by the choose button; this is filled only when loading succeeds.
	 */
	public String items[];
	public TextView textLabel;
	public EditText descriptionField;
	public Button chooseButton;
	/**
	 * Set by every text change and cleared at the end of onCreate and after a successful save;
	 * saveNotes does nothing while it is false.
	 */
	public boolean modified;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note);
		this.setTitle(R.string.notes);
		if (getActionBar()!=null) getActionBar().setDisplayHomeAsUpEnabled(true);
		rowId = getIntent().getIntExtra("rowid", 0);
		textLabel = findViewById(R.id.textLbl);
		descriptionField = findViewById(R.id.editDesc);
		chooseButton = findViewById(R.id.btnChoose);
		descriptionField.addTextChangedListener(this);
		chooseButton.setOnClickListener(this);

		// load notes for entry
		if (rowId>0) {
			try {
				// Native calls keep one order: prepare a handle for a named node, set its
				// parameters, read the string reply, then finalize, which returns an error text
				// that is empty on success.
				long jni = JNI.prepare("loadNotes");
				JNI.paramInt(jni, "rowid", rowId);
				String json = JNI.getStr(jni);
				String err = JNI.finalize(jni);
				if (!err.isEmpty()) throw new Exception(err);
				// The reply is an object with the string fields notes, kdnr and znr, and an items
				// array of strings.
				JSONObject rdata = new JSONObject(json);
				descriptionField.setText(rdata.getString("notes"));
				textLabel.setText(getResources().getString(R.string.KdNr)+": "+ rdata.getString("kdnr") +"\n"+
						          getResources().getString(R.string.ZNr) +": "+ rdata.getString("znr") );
				JSONArray rows = rdata.getJSONArray("items");
				items = new String[rows.length()];
				for (int r=0; r<rows.length(); r++)
					items[r] = rows.getString(r);
			} catch (Exception e) {
				JNI.showException(Note.this, e);
			}
		}
		
		// Reset here because the setText while loading fires onTextChanged; without it, opening
		// and leaving the screen would save unchanged notes. The result stays cancelled until a
		// save succeeds.
		modified = false;
		setResult(RESULT_CANCELED);
	}


	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		getMenuInflater().inflate( R.menu.menu_note, menu );
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		if (item.getItemId()==android.R.id.home)
			this.onBackPressed();
		else if ( item.getItemId()==R.id.mnuClear ) {
			descriptionField.setText("");
		}
		else if ( item.getItemId()==R.id.mnuSave ) {
			saveNotes();
			// Finishes only when saveNotes left modified false, meaning nothing changed or the
			// save worked; after a failed save the error dialog shows and the screen stays open.
			if (!modified) finish();
		}
		else if ( item.getItemId()==R.id.mnuScan ) {
			// Joins maker and model, e.g. "samsung SM-G389F", so it can be compared with the two
			// models that are sent to the ZXing scanner instead.
			String devModel = android.os.Build.MANUFACTURER +" "+ android.os.Build.MODEL;
			boolean samsungG388 = devModel.equalsIgnoreCase("samsung SM-G388F") ||
					              devModel.equalsIgnoreCase("samsung SM-G389F");
			boolean dgbarcode = AppUtil.isPackageInstalled(this, "com.meltanix.dgbarcode");
			try {
				// Request code 1 links the scanner's reply to onActivityResult; if no app handles
				// the intent, the thrown exception's message is shown as a toast.
				startActivityForResult(dgbarcode && !samsungG388 ?
									   // using DG-Barcode scanner app
                                       new Intent(Intent.ACTION_MAIN).
                                       	setClassName("com.meltanix.dgbarcode", "com.meltanix.dgbarcode.BarcodeActivity").
                                       	putExtra("scan", true) :
                                       // using Zxing scanner, intent
                                       new Intent("com.google.zxing.client.android.SCAN").
                		                    setPackage("com.google.zxing.client.android").
                		                    putExtra("SAVE_HISTORY", false), 1);
			}
			catch ( Exception e ) {
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
		return true;
	}


	/**
	 * Sends the current text for rowId and, on success, sets RESULT_OK and clears modified, so
	 * callers can test modified to see whether the save went through.
	 */
	public void saveNotes() {
		if (!modified) return;
		long jni = JNI.prepare("saveNotes");
		JNI.paramInt(jni, "rowid", rowId);
		JNI.paramStr(jni, "notes", descriptionField.getText().toString());
		String msg = JNI.getStr(jni);
		String err = JNI.finalize(jni);
		// A failed save keeps the result and the modified flag, and the screen stays open.
		if (!err.isEmpty()) { JNI.showError(this, err); return; }
		if (msg==null) msg = "";
		// Replies of zero or one character are not shown; for example "" or "1" gives no toast.
		if (msg.length()>1)
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		this.setResult(RESULT_OK);
		modified = false;
	}


	@Override
	public void onBackPressed() {
		saveNotes();
		// Stays on the screen when the save failed, so the edits are not lost.
		if (!modified) super.onBackPressed();
	}


	@Override
	public void onClick(View v) {
		if (v==chooseButton) {
			new AlertDialog.Builder(Note.this)
				.setTitle(R.string.select)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// An empty field takes the picked item as its text, otherwise the item is
						// appended after a comma; picking "A" and then "B" gives "A, B".
						if (descriptionField.getText().length()==0)
							descriptionField.setText(items[which]);
 						else
							descriptionField.append(", "+ items[which]);
					}
				  })
				.show();
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Request 1 is the scan started from the menu; cancelled scans and other requests go to
	    // the superclass.
	    if (requestCode == 1 && resultCode == RESULT_OK) { // scan-result
	    	String scanQRCode = data != null ? data.getStringExtra("SCAN_RESULT") : "";
	    	// Adds a comma separator only when the field already has text; the append then marks
	    	// the notes modified through onTextChanged.
	    	if (descriptionField.getText().length()>0) descriptionField.append(", ");
	    	descriptionField.append(scanQRCode);
	    } else
	    	super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}


	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Every change counts, including programmatic ones from loading, the clear menu, the
		// chooser and the scanner.
		modified = true;
	}


	@Override
	public void afterTextChanged(Editable s) {}
	
}
