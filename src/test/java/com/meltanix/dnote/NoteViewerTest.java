/*
 * Tests of the viewer NoteV: showing text, drawing and list notes, editing and saving, drawing,
 * clearing and scrolling, moving between notes, notes with a position sent by another app,
 * deleting, and the parsing rules for memos, positions and stroke coordinates. The static helpers
 * feed synthetic input (options-menu picks, touch events, gestures), and memo() reads the stored
 * memo back from NDK's JSON, so saves are checked against the store rather than the views.
 */
package com.meltanix.dnote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.gesture.Gesture;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.view.MotionEvent;
import android.view.View;

import com.meltanix.shared.SignatureView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

public class NoteViewerTest extends AppTest {

	/**
	 * Menu handlers may post work, so the main looper is drained after each pick.
	 */
	static void select(Activity activity, int id) {
		activity.onOptionsItemSelected(new RoboMenuItem(id));
		idle();
	}

	/**
	 * One stroke: down, a move to the midpoint, a move to the end and up, with event times 0, 10,
	 * 20 and 30 ms.
	 */
	static void draw(SignatureView view, int x0, int y0, int x1, int y1) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, x1, y1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	static void swipe(NoteV noteV, float x0, float y0, float x1, float y1) {
		ArrayList<GesturePoint> points = new ArrayList<>();
		// Ten points from start to end with small offsets (i%2*5 on x, i%3*4 on y) so the line is
		// not perfectly straight; for a swipe from (50, 200) to (400, 200), point 1 lies at about
		// (93.9, 204). Times step by 20 ms.
		for (int i = 0; i < 10; i++)
			points.add(new GesturePoint(x0 + (x1 - x0) * i / 9 + i % 2 * 5, y0 + (y1 - y0) * i / 9 + i % 3 * 4, i * 20));
		Gesture gesture = new Gesture();
		gesture.addStroke(new GestureStroke(points));
		// The gesture goes straight to NoteV's listener, skipping the overlay's own recognition.
		noteV.onGesturePerformed(noteV.gestureOverlay, gesture);
	}

	static String memo(int rowId) {
		// Cuts the memo string out of NDK.view's JSON with a regex instead of parsing it.
		return NDK.view(rowId).replaceAll(".*\"memo\":\"([^\"]*)\".*", "$1");
	}

	NoteV addDrawing() {
		menu(dNote, R.id.mnuAdd);
		pick(1);
		Intent intent = started(dNote);
		NoteV noteV = open(NoteV.class, intent);
		draw(noteV.signatureView, 20, 20, 120, 80);
		// signed turns true once a stroke is drawn; the back press saves the drawing and its
		// result goes to DNote to reload.
		assertTrue(noteV.signatureView.signed);
		noteV.onBackPressed();
		back(dNote, intent, noteV);
		return noteV;
	}

	NoteV fromMapApp(String memo) {
		// Opens NoteV without a rowid but with a position and memo, as another app would; the list
		// is reloaded directly because no caller receives the result.
		NoteV noteV = open(NoteV.class, new Intent(dNote, NoteV.class).putExtra("lat", 48.5f).putExtra("lon", 11.25f).putExtra("memo", memo));
		noteV.onBackPressed();
		dNote.reloadNotes();
		return noteV;
	}

	@Test
	public void viewsTextDrawingAndList() {
		add(0, "text", "hello");
		addDrawing();
		// A type-4 note is inserted straight through NDK, as the Add menu offers no such type; its
		// rendering is checked below.
		NDK.add(4, "list", 0, 0, null, "V201milk\u001D10eggs", false);
		dNote.reloadNotes();
		NoteV text = tap(0);
		assertEquals("hello", text.memoView.getText().toString());
		// prevRowId and nextRowId hold the neighbours in list order, 0 at either end.
		assertEquals(0, text.prevRowId);
		assertEquals(DNote.notes[1].rowId, text.nextRowId);
		NoteV drawing = tap(1);
		assertEquals(View.VISIBLE, drawing.signatureView.getVisibility());
		assertEquals(1, drawing.signatureView.strokes.size());
		NoteV list = tap(2);
		assertEquals("+ milk\n\t- eggs", list.memoView.getText().toString());
		assertEquals(DNote.notes[1].rowId, list.prevRowId);
		assertEquals(0, list.nextRowId);
		// The read-only toggle is hidden for a list note.
		assertFalse(list.menu.findItem(R.id.mnuReadOnly).isVisible());
	}

	@Test
	public void editAndSave() {
		add(0, "t", "one");
		dNote.onItemClick(null, null, 0, 0);
		ActivityController<NoteV> controller = Robolectric.buildActivity(NoteV.class, started(dNote)).setup();
		NoteV noteV = controller.get();
		int rowId = noteV.rowId;
		// An opened note starts read-only; switching back to read-only after editing saves the
		// memo.
		assertTrue(noteV.readOnly);
		select(noteV, R.id.mnuReadOnly);
		assertFalse(noteV.readOnly);
		noteV.memoEdit.setText("two");
		select(noteV, R.id.mnuReadOnly);
		assertTrue(noteV.readOnly);
		assertEquals("two", memo(rowId));
		select(noteV, R.id.mnuReadOnly);
		noteV.memoEdit.setText("three");
		// Pausing saves too, and the back press saves and returns RESULT_OK.
		controller.pause();
		assertEquals("three", memo(rowId));
		controller.resume();
		noteV.memoEdit.setText("four");
		noteV.onBackPressed();
		assertEquals("four", memo(rowId));
		assertEquals(Activity.RESULT_OK, shadowOf(noteV).getResultCode());
		add(0, "", "untitled");
		// An empty title is replaced by the date and time in yyyy-MM-dd HH:mm form.
		assertTrue(DNote.notes[1].title.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
	}

	@Test
	public void drawClearAndScroll() {
		addDrawing();
		NoteV noteV = tap(0);
		assertEquals(1, noteV.signatureView.strokes.size());
		select(noteV, R.id.mnuReadOnly);
		// Leaving read-only allows drawing; the new stroke joins the one loaded.
		draw(noteV.signatureView, 10, 100, 90, 100);
		assertEquals(2, noteV.signatureView.strokes.size());
		select(noteV, R.id.mnuClear);
		// Yes in the clear warning empties the strokes and saves an empty memo through
		// ClearDrawingListener.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, noteV.signatureView.strokes.size());
		assertEquals("", memo(noteV.rowId));
		select(noteV, R.id.mnuDown);
		// Down moves the offset to -200; two Ups bring it back only to 0, not above.
		assertEquals(-200, noteV.signatureView.offset.y);
		select(noteV, R.id.mnuUp);
		select(noteV, R.id.mnuUp);
		assertEquals(0, noteV.signatureView.offset.y);
	}

	@Test
	public void previousAndNextByMenuAndSwipe() {
		add(0, "a", "");
		add(0, "b", "");
		add(0, "c", "");
		NoteV noteV = tap(1);
		assertTrue(noteV.menu.findItem(R.id.mnuPrev).isEnabled());
		select(noteV, R.id.mnuNext);
		assertEquals("c", noteV.titleView.getText().toString());
		// Next reaches c, the last note, where Next is disabled.
		assertFalse(noteV.menu.findItem(R.id.mnuNext).isEnabled());
		// A left-to-right swipe goes to the previous note and a right-to-left one to the next; at
		// the first note a further previous swipe stays put.
		swipe(noteV, 50, 200, 400, 200);
		assertEquals("b", noteV.titleView.getText().toString());
		select(noteV, R.id.mnuPrev);
		assertEquals("a", noteV.titleView.getText().toString());
		// Moving also rewrites the intent's rowid.
		assertEquals(DNote.notes[0].rowId, noteV.getIntent().getIntExtra("rowid", 0));
		swipe(noteV, 50, 200, 400, 200);
		assertEquals("a", noteV.titleView.getText().toString());
		swipe(noteV, 400, 200, 50, 200);
		assertEquals("b", noteV.titleView.getText().toString());
		select(noteV, R.id.mnuReadOnly);
		swipe(noteV, 400, 200, 50, 200);
		// While editing, the swipe is ignored and the note stays b.
		assertEquals("b", noteV.titleEdit.getText().toString());
		select(noteV, R.id.mnuReadOnly);
		swipe(noteV, 200, 400, 200, 50);
		// Back in read-only, an upward swipe closes the viewer.
		assertTrue(noteV.isFinishing());
	}

	@Test
	public void clearPosition() {
		fromMapApp("");
		add(0, "b", "");
		// The first note has a position from the simulated app; b has none, so the clear item is
		// hidden there.
		assertTrue(DNote.notes[0].hasLocation);
		NoteV noteV = tap(0);
		select(noteV, R.id.mnuNext);
		assertFalse(noteV.menu.findItem(R.id.mnuClearLatLon).isVisible());
		select(noteV, R.id.mnuPrev);
		assertEquals(View.VISIBLE, noteV.findViewById(R.id.llLatLon).getVisibility());
		select(noteV, R.id.mnuClearLatLon);
		assertEquals(View.GONE, noteV.findViewById(R.id.llLatLon).getVisibility());
		// Clearing hides the position row and sets RESULT_OK; after a reload hasLocation is false.
		assertEquals(Activity.RESULT_OK, shadowOf(noteV).getResultCode());
		dNote.reloadNotes();
		assertFalse(DNote.notes[0].hasLocation);
	}

	@Test
	public void showOnMapOnlyWithTheMapApp() {
		fromMapApp("");
		dNote.onItemClick(null, null, 0, 0);
		ActivityController<NoteV> controller = Robolectric.buildActivity(NoteV.class, started(dNote)).setup();
		NoteV noteV = controller.get();
		noteV.updateMenu();
		assertFalse(noteV.menu.findItem(R.id.mnuShowOnMap).isVisible());
		// The map item shows only once a package of the map app's name is installed; the test
		// pauses and resumes before checking again. The started intent carries the position as
		// doubles.
		PackageInfo info = new PackageInfo();
		info.packageName = "com.meltanix.dtrack";
		info.firstInstallTime = 1;
		shadowOf(noteV.getPackageManager()).installPackage(info);
		controller.pause().resume();
		noteV.updateMenu();
		assertTrue(noteV.menu.findItem(R.id.mnuShowOnMap).isVisible());
		select(noteV, R.id.mnuShowOnMap);
		Intent map = shadowOf(noteV).getNextStartedActivity();
		assertEquals("com.meltanix.dtrack.DTrack", map.getComponent().getClassName());
		assertEquals(48.5, map.getDoubleExtra("lat", 0), 1e-6);
		assertEquals(11.25, map.getDoubleExtra("lon", 0), 1e-6);
	}

	@Test
	public void deleteFromViewer() {
		add(0, "a", "");
		add(0, "b", "");
		dNote.onItemClick(null, null, 0, 0);
		Intent intent = started(dNote);
		NoteV noteV = open(NoteV.class, intent);
		select(noteV, R.id.mnuDelete);
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(noteV.isFinishing());
		back(dNote, intent, noteV);
		assertEquals("b", titles());
	}

	@Test
	public void newNoteFromAnotherApp() {
		NoteV noteV = fromMapApp("parked here");
		// The position is shown with seven decimals, the result intent returns it, and the note
		// lands in folder "GPS" with the memo sent.
		assertEquals("48.5000000, 11.2500000", noteV.latLonView.getText().toString());
		Intent result = shadowOf(noteV).getResultIntent();
		assertEquals(48.5, result.getDoubleExtra("lat", 0), 1e-6);
		assertEquals("GPS", DNote.notes[0].folder);
		assertEquals("parked here", memo(DNote.notes[0].rowId));
	}

	@Test
	public void decodeMemoRules() {
		NoteV noteV = open(NoteV.class, new Intent(dNote, NoteV.class));
		assertEquals("\t\t+ a\n- b", noteV.decodeMemo("V221a\u001Dx\u001DX0b"));
		// A malformed memo string yields null instead of text.
		assertNull(noteV.decodeMemo("V1 01a"));
	}

	@Test
	public void latLonRules() {
		NoteV noteV = open(NoteV.class, new Intent(dNote, NoteV.class));
		double[] latlon = new double[2];
		noteV.latLonEdit.setText("1.5, 2.5, 3");
		noteV.parseLatLon(noteV.latLonEdit, latlon);
		// Three numbers leave the array empty, a formatted pair parses back exactly, and a
		// non-number longitude becomes 0 while the latitude is kept.
		assertTrue(noteV.isEmptyLatLon(latlon));
		noteV.latLonEdit.setText(noteV.formatLatLon(-12.25, 7));
		noteV.parseLatLon(noteV.latLonEdit, latlon);
		assertArrayEquals(new double[] {-12.25, 7}, latlon, 0);
		noteV.latLonEdit.setText("4.5, east");
		noteV.parseLatLon(noteV.latLonEdit, latlon);
		assertArrayEquals(new double[] {4.5, 0}, latlon, 0);
	}

	@Test
	public void signatureCoordinateRules() {
		SignatureView view = new SignatureView(dNote, null);
		// Coordinates do not round-trip exactly: 201 comes back as 200, and a code shorter than
		// four characters decodes to 0.
		assertEquals("GEAA", view.encodeCoord(201));
		assertEquals(200, view.decodeCoord("GEAA", 0));
		assertEquals(0, view.decodeCoord("GEA", 0));
		view.loadSignature("x|GEAAGEAAGEAAIAAA|GEAAGEA");
		assertEquals(1, view.strokes.size());
		// Loading gives one stroke but leaves signed false, unlike drawing in addDrawing.
		assertFalse(view.signed);
		view.lineTo(-5, 3, true, true);
		// lineTo with a negative x still appends a code to data, checked by its tail.
		assertTrue(view.data.endsWith("AAAAABAA"));
	}
}
