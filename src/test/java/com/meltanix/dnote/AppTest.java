package com.meltanix.dnote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives the app as a user does, from DNote's start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	public ActivityController<DNote> list;
	public DNote dNote;

	/** Starts DNote with the list sorted by creation ("id"), as a user may have chosen before. */
	@Before
	public void startDNote() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("sortBy", 2).commit();
		list = Robolectric.buildActivity(DNote.class).setup();
		dNote = list.get();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static AlertDialog dialog() {
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public static void pick(int which) {
		shadowOf(dialog()).clickOnItem(which);
		idle();
	}

	public static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	public static AlertDialog menu(Activity activity, int id) {
		activity.onOptionsItemSelected(new RoboMenuItem(id));
		return dialog();
	}

	/** Context menu item id on the list's row pos. */
	public void context(int id, final int pos) {
		dNote.onContextItemSelected(new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, pos, pos);
			}
		});
		idle();
	}

	public static Intent started(Activity activity) {
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	public static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Hands the result of done, started by caller with intent, back to caller. */
	public static void back(Activity caller, Intent intent, Activity done) {
		shadowOf(caller).receiveResult(intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		idle();
	}

	/** Adds a note by the Add menu (0 Text, 1 Graph, 2 Password Note) and NoteV's back. */
	public NoteV add(int which, String title, String memo) {
		menu(dNote, R.id.mnuAdd);
		pick(which);
		Intent intent = started(dNote);
		NoteV noteV = open(NoteV.class, intent);
		noteV.titleEdit.setText(title);
		if (memo != null)
			noteV.memoEdit.setText(memo);
		noteV.onBackPressed();
		back(dNote, intent, noteV);
		return noteV;
	}

	/** Opens the note at list position pos in NoteV by a tap. */
	public NoteV tap(int pos) {
		dNote.onItemClick(null, null, pos, pos);
		return open(NoteV.class, started(dNote));
	}

	public static MenuItem item(NoteV noteV, int id) {
		return shadowOf(noteV).getOptionsMenu().findItem(id);
	}

	/** Types p (and p2 unless asked once) into the password dialog started by caller, and OK. */
	public static dlgPassword password(Activity caller, String p, String p2) {
		Intent intent = started(caller);
		dlgPassword dlg = open(dlgPassword.class, intent);
		dlg.passwordEdit.setText(p);
		dlg.confirmEdit.setText(p2);
		dlg.okButton.performClick();
		back(caller, intent, dlg);
		return dlg;
	}

	public static String titles() {
		StringBuilder sb = new StringBuilder();
		for (DNote.NoteItem n : DNote.notes)
			sb.append(n.title).append(' ');
		return sb.toString().trim();
	}
}
