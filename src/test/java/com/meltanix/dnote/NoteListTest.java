/*
 * Tests of the note list screen, driven through AppTest's user-like helpers: adding notes by the
 * Add menu, sizes, sorting and its persistence, folders and filtering, opening, deleting, the
 * about box and back-button handling. Most checks read DNote.notes through titles(), so each
 * expectation is the list order produced by creation order (set in startDNote) or by the sort a
 * test picks.
 */
package com.meltanix.dnote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.meltanix.shared.dlgAbout;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import app.util.AppUtil;

public class NoteListTest extends AppTest {

	@Test
	public void startListsNotes() {
		add(0, "Shopping", "milk");
		add(1, "Sketch", null);
		assertEquals("Shopping Sketch", titles());
		// The Text pick (slot 0) stores type 3 and the Graph pick (slot 1) type 2, matching the
		// type extra AddNoteListener sends.
		assertEquals(3, DNote.notes[0].type);
		assertEquals(2, DNote.notes[1].type);
		View row = dNote.adapter.getView(0, null, dNote.listView);
		assertEquals("Shopping", ((TextView) row.findViewById(R.id.textTitle)).getText().toString());
		// The four-character memo "milk" is shown as "4b"; small sizes are in bytes with a b
		// suffix.
		assertEquals("4b", ((TextView) row.findViewById(R.id.textSize)).getText().toString());
		// A note without password or position hides both indicator icons.
		assertEquals(View.GONE, row.findViewById(R.id.imgPwd).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.imgGlobe).getVisibility());
		assertEquals(2, dNote.listView.getAdapter().getCount());
	}

	@Test
	public void startEndsWhenTheStoreCannotOpen() {
		NDK.setStoragePath(dNote.getCacheDir().getPath());
		File db = new File(dNote.getFilesDir(), "dNote.db");
		// Both steps must succeed, so the test cannot pass without the database file really being
		// replaced by a directory of the same name.
		assertTrue(db.delete() && db.mkdir());
		DNote failed = Robolectric.buildActivity(DNote.class).setup().get();
		// Opening the store fails there, and the new DNote must finish itself and show a toast
		// containing "unable to open".
		assertTrue(failed.isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("unable to open"));
	}

	@Test
	public void sizeShowsKilobytesAbove1000() {
		// Rows stay in creation order: 2500 characters show as "2KB", dropping the fraction, while
		// exactly 1000 still show as "1000b", so kilobytes start only above 1000.
		add(0, "big", new String(new char[2500]).replace('\0', 'x'));
		add(0, "edge", new String(new char[1000]).replace('\0', 'x'));
		assertEquals("2KB", ((TextView) dNote.adapter.getView(0, null, null).findViewById(R.id.textSize)).getText().toString());
		assertEquals("1000b", ((TextView) dNote.adapter.getView(1, null, null).findViewById(R.id.textSize)).getText().toString());
	}

	@Test
	public void sortIsKeptAcrossRestart() {
		// Added b then a, so creation order lists "b a" and the title sort (slot 1) lists "a b".
		add(0, "b", "");
		add(0, "a", "");
		AlertDialog sort = menu(dNote, R.id.mnuSort);
		// The sort dialog offers seven choices, mapped through sortByValue.
		assertEquals(7, shadowOf(sort).getItems().length);
		pick(1);
		assertEquals("a b", titles());
		// The first activity is torn down fully before a new DNote is built, so sortBy and its
		// column must come back from the preferences.
		list.pause().stop().destroy();
		DNote again = Robolectric.buildActivity(DNote.class).setup().get();
		assertEquals(1, again.sortBy);
		assertEquals("title", again.sortColumn);
		assertEquals("a b", titles());
		menu(again, R.id.mnuSort);
		// Slot 2 returns to creation order, "b a".
		pick(2);
		assertEquals("b a", titles());
	}

	@Test
	public void sortColumnIsChosenNotPasted() {
		add(0, "b", "");
		add(0, "a", "");
		// An unknown column string does not reach the query as written: the list still comes back
		// with rowid 1 (note b) first, while "title" puts a (rowid 2) first; a folder filter
		// matching nothing gives an empty JSON array.
		assertTrue(NDK.list("title; DROP TABLE notes", null).startsWith("[{\"rowid\":1,"));
		assertTrue(NDK.list("title", null).startsWith("[{\"rowid\":2,"));
		assertTrue(NDK.list("size", "nothing").equals("[]"));
	}

	@Test
	public void moveToNewAndExistingFolder() {
		add(0, "one", "");
		add(0, "two", "");
		context(R.id.mnuFolder, 0);
		// No slot is checked in the folder dialog for a note without a folder.
		assertEquals(-1, dialog().getListView().getCheckedItemPosition());
		// Slot 0 opens MoveFolderListener's name dialog, whose OK moves the note to "Work".
		pick(0);
		AlertDialog name = dialog();
		((android.widget.EditText) shadowOf(name).getView()).setText("Work");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Work", DNote.notes[0].folder);
		context(R.id.mnuFolder, 1);
		// Once it exists, the folder appears after slot 0.
		assertEquals("Work", shadowOf(dialog()).getItems()[1].toString());
		pick(1);
		assertEquals("Work", DNote.notes[1].folder);
		// Moving a second note to the same name still lists one folder.
		assertEquals("[\"Work\"]", NDK.listFolders());
	}

	@Test
	public void filterByFolder() {
		add(0, "one", "");
		add(0, "two", "");
		NDK.setFolder(DNote.notes[1].rowId, "Home");
		menu(dNote, R.id.mnuFilter);
		// Slot 1 is the only folder, Home, so only its note remains.
		pick(1);
		assertEquals("two", titles());
		NoteV added = add(0, "three", "");
		// A note added while filtering goes into the viewed folder, since AddNoteListener passes
		// folderFilter as the "folder" extra.
		assertEquals("Home", added.getIntent().getStringExtra("folder"));
		assertEquals("two three", titles());
		menu(dNote, R.id.mnuFilter);
		// Slot 0 resets the filter to null and every note shows again.
		pick(0);
		assertNull(dNote.folderFilter);
		assertEquals("one two three", titles());
	}

	@Test
	public void addTextAndGraph() {
		menu(dNote, R.id.mnuAdd);
		pick(1);
		Intent intent = started(dNote);
		// Rowid 0 in the intent marks a new note; a Graph note shows the drawing view and hides
		// the text switcher.
		assertEquals(0, intent.getIntExtra("rowid", -1));
		NoteV graph = open(NoteV.class, intent);
		assertEquals(View.VISIBLE, graph.signatureView.getVisibility());
		assertEquals(View.GONE, graph.memoSwitcher.getVisibility());
		add(0, "text", "hello");
		assertEquals(3, DNote.notes[0].type);
		assertEquals("hello", NoteViewerTest.memo(DNote.notes[0].rowId));
	}

	@Test
	public void openNoteByTapOrMenuAndReloadOnReturn() {
		add(0, "first", "a");
		NoteV noteV = tap(0);
		assertEquals("first", noteV.titleView.getText().toString());
		context(R.id.mnuOpen, 0);
		Intent intent = started(dNote);
		assertEquals(DNote.notes[0].rowId, intent.getIntExtra("rowid", 0));
		NDK.setFolder(DNote.notes[0].rowId, "x");
		// A cancelled result leaves the loaded list as it was, so the folder change stays unseen;
		// only RESULT_OK reloads it.
		shadowOf(dNote).receiveResult(intent, android.app.Activity.RESULT_CANCELED, null);
		assertEquals("", DNote.notes[0].folder);
		shadowOf(dNote).receiveResult(intent, android.app.Activity.RESULT_OK, null);
		assertEquals("x", DNote.notes[0].folder);
	}

	@Test
	public void deleteAfterConfirming() {
		add(0, "keep", "");
		add(0, "drop", "");
		context(R.id.mnuDelete, 1);
		// No leaves the note; only Yes, through DeleteConfirmListener, deletes and reloads.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("keep drop", titles());
		context(R.id.mnuDelete, 1);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("keep", titles());
	}

	@Test
	public void aboutShowsNativeText() {
		dNote.onOptionsItemSelected(new RoboMenuItem(R.id.mnuAbout));
		Intent intent = shadowOf(dNote).getNextStartedActivity();
		dlgAbout about = Robolectric.buildActivity(dlgAbout.class, intent).setup().get();
		String text = ((TextView) about.findViewById(R.id.tvAbout)).getText().toString();
		assertTrue(text, text.startsWith("dNote") && text.contains("SQLite"));
	}

	@Test
	public void backTwiceWithinThreeSecondsExits() {
		// With the stored last press at 0, the first back only shows the tap-again toast and the
		// second one right after exits; a DNote built after a recent press still needs a first
		// press of its own.
		AppUtil.lastBackPressTime = 0;
		dNote.onBackPressed();
		assertFalse(dNote.isFinishing());
		assertEquals(dNote.getString(R.string.tap2Exit), ShadowToast.getTextOfLatestToast());
		dNote.onBackPressed();
		assertTrue(dNote.isFinishing());
		AppUtil.lastBackPressTime = System.currentTimeMillis() - 1;
		DNote late = Robolectric.buildActivity(DNote.class).setup().get();
		late.onBackPressed();
		assertFalse(late.isFinishing());
	}

	@Test
	public void subClosesAtOnceByBackAndUp() {
		// With the "sub" extra, DNote closes on the first back or on the Up (home) item, without
		// the tap-again step.
		Intent sub = new Intent().putExtra("sub", true);
		DNote byBack = open(DNote.class, new Intent(sub).setClass(dNote, DNote.class));
		byBack.onBackPressed();
		assertTrue(byBack.isFinishing());
		DNote byUp = open(DNote.class, new Intent(sub).setClass(dNote, DNote.class));
		byUp.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(byUp.isFinishing());
	}
}
