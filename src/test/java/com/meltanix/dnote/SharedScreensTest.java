/*
 * Tests the shared screens (about, note, query, signature) against rows the test writes straight
 * into the app's SQLite file, then reads that file back to check what was saved. The input helper
 * runs setup SQL and a final count query, and entry builds each screen's launch intent for one
 * row. The tests cover loading, editing, the saved-or-cancelled result code, and the errors for an
 * unknown row or native command.
 */
package com.meltanix.dnote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.widget.TableLayout;
import android.widget.TextView;

import com.meltanix.shared.JNI;
import com.meltanix.shared.Note;
import com.meltanix.shared.Query;
import com.meltanix.shared.Signature;
import com.meltanix.shared.SignatureView;
import com.meltanix.shared.dlgAbout;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

public class SharedScreensTest extends AppTest {

	/** Rows that nothing in the app creates: the shared screens' input, written beside the app. */
	long input(String... sql) {
		// Runs every statement but the last, then returns the last one's single long value.
		// Callers needing no count end with "SELECT 0". DELETE journal mode keeps writes in the
		// database file itself rather than a write-ahead log.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(dNote.getFilesDir(), "dNote.db"),
				new SQLiteDatabase.OpenParams.Builder().setJournalMode("DELETE").build());
		for (int i = 0; i < sql.length - 1; i++)
			db.execSQL(sql[i]);
		long count = DatabaseUtils.longForQuery(db, sql[sql.length - 1], null);
		db.close();
		return count;
	}

	static Intent entry(Class<?> cls, int rowId) {
		// An explicit intent for the app's package carrying the row id as the "rowid" extra, the
		// one extra every screen here reads.
		return new Intent().setClassName("com.meltanix.dnote", cls.getName()).putExtra("rowid", rowId);
	}

	@Test
	public void aboutWithoutExtraAsksNativeCore() {
		dlgAbout about = Robolectric.buildActivity(dlgAbout.class).setup().get();
		assertTrue(((TextView) about.findViewById(R.id.tvAbout)).getText().toString().contains("SQLite"));
	}

	@Test
	public void noteLoadsChoosesClearsSavesAndScans() {
		input("INSERT INTO entries(id,kdnr,znr,notes) VALUES(1,'K-42','Z-7','first')", "INSERT INTO items VALUES('Oil'),('Filter')", "SELECT 0");
		Note note = open(Note.class, entry(Note.class, 1));
		// The label must show the row's kdnr and then its znr, possibly across lines.
		assertTrue(note.textLabel.getText().toString().matches("(?s).*K-42.*Z-7"));
		assertFalse(note.modified);
		note.chooseButton.performClick();
		pick(0);
		// A picked item is appended to existing text after ", ", so "first" plus "Oil" becomes
		// "first, Oil". After Clear, picking item 1 leaves just "Filter".
		assertEquals("first, Oil", note.descriptionField.getText().toString());
		note.onOptionsItemSelected(new RoboMenuItem(R.id.mnuClear));
		note.chooseButton.performClick();
		pick(1);
		note.onOptionsItemSelected(new RoboMenuItem(R.id.mnuSave));
		assertTrue(note.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(note).getResultCode());
		note = open(Note.class, entry(Note.class, 1));
		assertEquals("Filter", note.descriptionField.getText().toString());
		// A scan result is appended the same way, and back then saves the text without the Save
		// menu.
		note.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4711"));
		note.onBackPressed();
		assertEquals(1, input("SELECT count(*) FROM entries WHERE notes='Filter, 4711'"));
		note = open(Note.class, entry(Note.class, 1));
		note.onBackPressed();
		// Reopening and leaving without changes reports RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(note).getResultCode());
	}

	@Test
	public void queryLoadsChangesSavesAndShowsHistory() {
		// Six questions for query 5 of different types, one of them a header of type 99. Only
		// question 2 of entry 1 has a stored answer.
		input("INSERT INTO entries(id) VALUES(1),(2)",
				"INSERT INTO questions VALUES(5,1,0,'Checked',NULL),(5,2,1,'Short',NULL),(5,3,2,'Pick','yes;no'),"
						+ "(5,4,3,'Long',NULL),(5,5,4,'Sign',NULL),(5,6,99,'Header',NULL)",
				"INSERT INTO answers VALUES(1,5,2,'abc')", "SELECT 0");
		Intent intent = entry(Query.class, 1).putExtra("query", 5).putExtra("title", "Service");
		ActivityController<Query> controller = Robolectric.buildActivity(Query.class, intent).setup();
		Query query = controller.get();
		assertEquals(6, query.questions.size());
		EditTextPreference shortText = (EditTextPreference) query.questions.get(1).preference;
		assertEquals("abc", shortText.getText());
		shortText.setText("xyz");
		((CheckBoxPreference) query.questions.get(0).preference).setChecked(true);
		((ListPreference) query.questions.get(2).preference).setValue("no");
		// The text change is reported by hand, because setText alone does not call the change
		// listener.
		query.onPreferenceChange(shortText, "xyz");
		Query.SignaturePreference sign = (Query.SignaturePreference) query.questions.get(4).preference;
		query.onPreferenceClick(sign);
		AlertDialog pad = dialog();
		NoteViewerTest.draw((SignatureView) shadowOf(pad).getView(), 10, 10, 90, 60);
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(sign.signature.startsWith("|"));
		// Destroying the activity must persist the checkbox, list, text and signature answers, as
		// the rebuilt instance shows.
		controller.pause().stop().destroy();
		query = Robolectric.buildActivity(Query.class, intent).setup().get();
		assertTrue(((CheckBoxPreference) query.questions.get(0).preference).isChecked());
		assertEquals("no", ((ListPreference) query.questions.get(2).preference).getValue());
		assertEquals("xyz", ((EditTextPreference) query.questions.get(1).preference).getText());
		assertTrue(((Query.SignaturePreference) query.questions.get(4).preference).signature.startsWith("|"));
		controller = Robolectric.buildActivity(Query.class, entry(Query.class, 2).putExtra("query", 5)).setup();
		query = controller.get();
		query.onLongClick(((EditTextPreference) query.questions.get(1).preference).getEditText());
		// A long press on the text field offers answers that other entries gave to the same
		// question, here entry 1's "xyz".
		assertArrayEquals(new CharSequence[] {"xyz"}, shadowOf(dialog()).getItems());
		controller.pause().stop().destroy();
		// Opening and closing entry 2 without edits writes no answer rows.
		assertEquals(0, input("SELECT count(*) FROM answers WHERE entry=2"));
	}

	@Test
	public void signatureLoadsAndSavesOnlyWhenDrawn() {
		input("INSERT INTO entries(id,kdnr,znr,kunde) VALUES(1,'K-42','Z-7','|GEAAGEAAIAAAGEAA')", "SELECT 0");
		Signature signature = open(Signature.class, entry(Signature.class, 1));
		// The title table has two rows, and the stored customer drawing loads as one stroke.
		assertEquals(2, ((TableLayout) signature.findViewById(R.id.tblTitle)).getChildCount());
		assertEquals(1, signature.kundeView.strokes.size());
		signature.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(signature).getResultCode());
		signature = open(Signature.class, entry(Signature.class, 1));
		signature.onOptionsItemSelected(new RoboMenuItem(R.id.mnuClearKunde));
		assertEquals(0, signature.kundeView.strokes.size());
		NoteViewerTest.draw(signature.monteurView, 10, 10, 90, 60);
		signature.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(signature).getResultCode());
		// Clearing the customer pad and drawing on the fitter pad saves an empty kunde and a
		// monteur value starting with "|".
		assertEquals(1, input("SELECT count(*) FROM entries WHERE kunde='' AND monteur LIKE '|%'"));
	}

	@Test
	public void unknownRowOrCommandIsAnError() {
		Note note = open(Note.class, entry(Note.class, 99));
		// An id with no row shows "not found".
		assertEquals("not found", shadowOf(dialog()).getMessage().toString());
		note.descriptionField.setText("kept");
		note.onBackPressed();
		assertNotEquals(Activity.RESULT_OK, shadowOf(note).getResultCode());
		// Back after an edit does not finish and does not return RESULT_OK.
		assertTrue(note.modified && !note.isFinishing());
		long handle = JNI.prepare("dropAll");
		assertNull(JNI.getStr(handle));
		// An unknown native command yields no string, and finalize returns the error text.
		assertEquals("unknown command: dropAll", JNI.finalize(handle));
	}
}
