/*
 * Tests of the password features: generated passwords, protecting and unprotecting notes,
 * unlocking, copying a protected memo, biometric unlock, export and import, the Settings key and
 * the password dialog's checks. NDK keeps one current password, so tests set it with
 * NDK.setPassword (empty or another value) to stand for a locked session before reading a note.
 * biometric() stores the Settings password and marks the device secure, so BiometricHelper shows a
 * prompt instead of falling back.
 */
package com.meltanix.dnote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;

public class PasswordTest extends AppTest {

	/** Protects the note at pos with pwd in NoteV (Edit, Pwd, password typed twice, back). */
	NoteV protect(int pos, String pwd) {
		// Notes open read-only, so editing is turned on before Pwd; with a null pwd the caller
		// drives the dialog or the biometric prompt itself.
		NoteV noteV = tap(pos);
		noteV.onOptionsItemSelected(new RoboMenuItem(R.id.mnuReadOnly));
		noteV.onOptionsItemSelected(new RoboMenuItem(R.id.mnuPwd));
		if (pwd != null)
			password(noteV, pwd, pwd);
		return noteV;
	}

	void biometric(String pwd) {
		PreferenceManager.getDefaultSharedPreferences(dNote).edit().putString("pwd4biometric", pwd).commit();
		// Without a secure device, BiometricHelper goes straight to the password dialog.
		shadowOf(dNote.getSystemService(android.app.KeyguardManager.class)).setIsDeviceSecure(true);
	}

	String clipboard() {
		return ((ClipboardManager) dNote.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
	}

	@Test
	public void passwordNoteHoldsNewPassword() {
		NoteV first = add(2, "pin", null);
		String pwd = first.memoEdit.getText().toString();
		// Twelve letters or digits; a second Password Note gets a different one, stored as a
		// type-3 text note.
		assertTrue(pwd, pwd.matches("[A-Za-z0-9]{12}"));
		assertNotEquals(pwd, add(2, "pin2", null).memoEdit.getText().toString());
		assertEquals(3, DNote.notes[0].type);
		assertTrue(NDK.view(DNote.notes[0].rowId).contains(pwd));
	}

	@Test
	public void protectAndUnprotect() throws Exception {
		add(0, "bank", "secret memo");
		NoteV noteV = protect(0, "s3cret");
		assertTrue(noteV.encrypted);
		assertEquals(dNote.getString(R.string.pwdOff), noteV.menu.findItem(R.id.mnuPwd).getTitle());
		noteV.onBackPressed();
		dNote.reloadNotes();
		assertTrue(DNote.notes[0].hasPassword);
		// The raw database bytes, read as ISO-8859-1 so each byte maps to one char, must not
		// contain the memo as plain text.
		assertFalse(new String(Files.readAllBytes(new File(dNote.getFilesDir(), "dNote.db").toPath()), "ISO-8859-1").contains("secret memo"));
		NDK.setPassword("other");
		// With another password current, the note reports askPassword instead of its memo.
		assertTrue(NDK.view(DNote.notes[0].rowId).contains("\"askPassword\":true"));
		NDK.setPassword("s3cret");
		// Pwd on a protected note removes the protection without a dialog.
		noteV = protect(0, null);
		assertFalse(noteV.encrypted);
		noteV.onBackPressed();
		NDK.setPassword("other");
		assertTrue(NDK.view(DNote.notes[0].rowId).contains("\"memo\":\"secret memo\",\"pwd\":false"));
		biometric("bio");
		noteV = protect(0, null);
		// With a saved biometric password, Pwd shows a prompt; success protects the note through
		// BiometricPasswordCallback and marks it dirty.
		ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
		idle();
		assertTrue(noteV.encrypted && noteV.dirty);
		noteV.onBackPressed();
		NDK.setPassword("other");
		assertTrue(NDK.view(DNote.notes[0].rowId).contains("askPassword"));
	}

	@Test
	public void unlockLockedNote() {
		add(0, "bank", "secret memo");
		protect(0, "s3cret").onBackPressed();
		NDK.setPassword("");
		NoteV noteV = tap(0);
		assertEquals("", noteV.memoView.getText().toString());
		password(noteV, "wrong", "");
		// A wrong password leaves the memo blank; the right one shows it, and cancelling the ask
		// dialog closes the viewer.
		assertEquals("", noteV.memoView.getText().toString());
		password(noteV, "s3cret", "");
		assertEquals("secret memo", noteV.memoView.getText().toString());
		NDK.setPassword("");
		NoteV cancelled = tap(0);
		Intent ask = started(cancelled);
		assertTrue(ask.hasExtra("ask"));
		shadowOf(cancelled).receiveResult(ask, android.app.Activity.RESULT_CANCELED, null);
		assertTrue(cancelled.isFinishing());
	}

	@Test
	public void copyMemoPlainOrAfterPassword() {
		add(0, "plain", "abc");
		add(0, "bank", "secret memo");
		protect(1, "s3cret").onBackPressed();
		context(R.id.mnuCopy2Clipboard, 0);
		// An unprotected memo is copied at once; a protected one first asks for the password
		// through dlgPassword started by DNote.
		assertEquals("abc", clipboard());
		NDK.setPassword("");
		context(R.id.mnuCopy2Clipboard, 1);
		password(dNote, "s3cret", "");
		assertEquals("secret memo", clipboard());
	}

	@Test
	public void copyMemoWithBiometricOrFallback() {
		add(0, "bank", "secret memo");
		protect(0, "s3cret").onBackPressed();
		biometric("s3cret");
		NDK.setPassword("");
		context(R.id.mnuCopy2Clipboard, 0);
		ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
		idle();
		// Successful biometrics copy the memo without a dialog; cancelling the prompt falls back
		// to the ask dialog.
		assertEquals("secret memo", clipboard());
		NDK.setPassword("");
		context(R.id.mnuCopy2Clipboard, 0);
		ShadowBiometricPrompt.cancelCurrentSession();
		idle();
		assertTrue(started(dNote).hasExtra("ask"));
	}

	@Test
	public void exportThenImport() {
		add(0, "open", "plain text");
		add(0, "bank", "secret memo");
		protect(1, "s3cret").onBackPressed();
		menu(dNote, R.id.mnuData);
		pick(0);
		// Export uses set mode (password twice, askMode false) and counts the protected note too.
		assertFalse(password(dNote, "exp", "exp").askMode);
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("2 notes exported"));
		context(R.id.mnuDelete, 0);
		press(AlertDialog.BUTTON_POSITIVE);
		context(R.id.mnuDelete, 0);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, DNote.notes.length);
		menu(dNote, R.id.mnuData);
		pick(1);
		password(dNote, "wrong", "");
		// A wrong import password shows an error message.
		assertEquals("Wrong password", shadowOf(dialog()).getMessage().toString());
		menu(dNote, R.id.mnuData);
		pick(1);
		dlgPassword dlg = password(dNote, "exp", "");
		assertTrue(dlg.askMode);
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("2 notes imported"));
		assertEquals("open bank", titles());
		assertTrue(NDK.view(DNote.notes[1].rowId).contains("secret memo"));
		NDK.setPassword("exp");
		// The protected note still asks for a password while "exp" is current, so the export
		// password does not unlock it.
		assertTrue(NDK.view(DNote.notes[1].rowId).contains("askPassword"));
	}

	@Test
	public void importWithoutExportFile() {
		menu(dNote, R.id.mnuData);
		pick(1);
		password(dNote, "exp", "");
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("No file"));
	}

	@Test
	public void settingsKeepBiometricPassword() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		// The Settings screen stores this preference in the default shared preferences under
		// pwd4biometric.
		EditTextPreference pref = (EditTextPreference) settings.findPreference("pwd4biometric");
		pref.setText("bio");
		assertEquals("bio", PreferenceManager.getDefaultSharedPreferences(dNote).getString("pwd4biometric", ""));
	}

	@Test
	public void passwordDialogRefusesEmptyOrDifferent() {
		NDK.setPassword("kept");
		Intent set = new Intent(dNote, dlgPassword.class);
		dlgPassword dlg = open(dlgPassword.class, set);
		dlg.passwordEdit.setText("a");
		dlg.confirmEdit.setText("b");
		dlg.okButton.performClick();
		assertFalse(dlg.isFinishing());
		// Different entries show the mismatch alert and keep the dialog open; an empty password is
		// refused too, an empty OK in ask mode stays open, and Cancel finishes with
		// RESULT_CANCELED.
		assertEquals(dNote.getString(R.string.pwdNotMatch), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		dlg.confirmEdit.setText("a");
		dlg.passwordEdit.setText("");
		dlg.okButton.performClick();
		assertFalse(dlg.isFinishing());
		dlg = open(dlgPassword.class, new Intent(set).putExtra("ask", 1));
		dlg.okButton.performClick();
		assertFalse(dlg.isFinishing());
		dlg.cancelButton.performClick();
		assertTrue(dlg.isFinishing());
		assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(dlg).getResultCode());
	}
}
