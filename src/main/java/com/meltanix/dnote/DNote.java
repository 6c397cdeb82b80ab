/*
 * Main screen of a notes app whose storage lives in a native library reached through NDK, which
 * hands back JSON strings that are parsed here. onCreate points the library at its storage path,
 * runs init, builds the list and adapter, restores the sort choice and calls reloadNotes.
 * reloadNotes then fills the static notes array that NoteAdapter and the click handlers index by
 * list position. Menu actions either open dialogs driven by separate listener classes or start
 * activities with request codes. Their results come back through onActivityResult: 0 reloads, 2
 * opens a search hit, 3 exports, 4 imports and 5 copies a locked note after authentication.
 */
package com.meltanix.dnote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AppPaths;
import app.util.AppUtil;

import app.core.ui.AddNoteListener;
import app.core.ui.CryptMenuListener;
import app.core.ui.DeleteConfirmListener;
import app.core.ui.FilterFolderListener;
import app.core.ui.MoveFolderListener;
import app.core.ui.SortListener;
import app.ui.BiometricHelper;
import app.ui.NotePrinter;

import com.meltanix.shared.SearchActivity;
import com.meltanix.shared.dlgAbout;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DNote extends Activity implements AdapterView.OnItemClickListener {

	static {
		// Runs when the class is initialized, so the native library is loaded before onCreate
		// makes any NDK call.
		System.loadLibrary("dNote");
	}

	/**
	 * One row of the JSON array from NDK.list; created and modified are in seconds, because
	 * formatTime multiplies them by 1000, and type values 1 to 4 choose the row icon.
	 */
	public static class NoteItem {
		public int rowId;
		public String title;
		public int type, size;
		public boolean hasPassword;
		public long created, modified;
		public String folder;
		public boolean hasLocation;
	}

	/**
	 * Set to null at the start of every reloadNotes; while it is null the adapter reports zero
	 * rows.
	 */
	public static NoteItem[] notes;

	/**
	 * A single Date that every formatTime call overwrites, instead of allocating one per list row.
	 */
	public static Date sharedDate = new Date();

	/**
	 * Column name passed to NDK.list, taken from sortByValue at index sortBy.
	 */
	public String sortColumn;

	public ListView listView;
	public DNote.NoteAdapter adapter;
	/**
	 * Row of a password-protected note whose memo waits for authentication; request 5 reads it
	 * back.
	 */
	public int pendingRowId;

	/**
	 * Passed to NDK.list with each reload; it is null as initialized here.
	 */
	public String folderFilter;

	/**
	 * Indexed by sortBy, so the default 3 gives "modtime" and index 0 gives a null column.
	 */
	public String[] sortByValue = {null, "title", "id", "modtime", "type", "folder", "size"};
	public int sortBy = 3;
	/**
	 * Checked entry of the filter dialog, where index 0 is the "none" entry.
	 */
	public int filterFolderIndex = 0;

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {

			case 0:
				if (resultCode == RESULT_OK)
					reloadNotes();
				break;

			case 2:
				if (resultCode == RESULT_OK && data != null) {
					final int rowId = data.getIntExtra("rowid", 0);
					// Reopens the chosen note under request 0, so closing that note with RESULT_OK
					// reloads the list.
					startActivityForResult(new Intent(this, NoteV.class).putExtra("rowid", rowId), 0);

				}
				break;

			case 3:
				if (resultCode == RESULT_OK && data != null && data.hasExtra("pwd")) {
					exportTo(data.getStringExtra("pwd"));

				}
				break;

			case 4:
				if (resultCode == RESULT_OK && data != null && data.hasExtra("pwd")) {
					importFrom(data.getStringExtra("pwd"));

				}
				break;

			case 5:
				if (resultCode == RESULT_OK) {
					// Request 5 also arrives from the biometric success callback with null data,
					// which is why data is not checked here; the note is read again now that a
					// password is set.
					final String noteJson = NDK.view(pendingRowId);
					try {
						final JSONObject jo = new JSONObject(noteJson);
						copyMemo(jo.getString("memo"));
					} catch (JSONException e) {
						AppUtil.showError(this, e);
					}
				}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A start with the "sub" extra makes back simply close this screen. Otherwise a first press
	 * opens a 3-second window and a second press inside it exits. Example: a press at t=10000 sets
	 * the deadline to 13000; a press at 12000 exits; a press at 14000 instead opens a new window
	 * ending at 17000.
	 */
	@Override
	public void onBackPressed() {
		final Intent starter = getIntent();
		if (starter.getBooleanExtra("sub", false))
			finish();
		else {
			long currentTime = System.currentTimeMillis();
			if (AppUtil.lastBackPressTime > currentTime) {
				if (AppUtil.exitToast != null) {
					AppUtil.exitToast.cancel();
					AppUtil.exitToast = null;
				}
				// The field is static and outlives this activity, so it is cleared so that a later
				// instance in the same process does not exit on its first press.
				AppUtil.lastBackPressTime = 0;
				finish();
			} else {
				AppUtil.lastBackPressTime = currentTime + 3000;
				AppUtil.exitToast = Toast.makeText(DNote.this, R.string.tap2Exit, Toast.LENGTH_LONG);
				AppUtil.exitToast.show();
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The adapter uses positions as ids, so this position indexes notes directly.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final int idx = info.position;
		if (idx < 0)
			return false;

		final NoteItem note = notes[idx];
		final int rowId = note.rowId;
		switch (item.getItemId()) {
			case R.id.mnuOpen:
				onItemClick(null, null, idx, 0);
				return true;

			case R.id.mnuCopy2Clipboard:
				final String noteJson = NDK.view(rowId);
				try {
					final JSONObject jo = new JSONObject(noteJson);
					// A view result carrying "askPassword" has no readable memo yet, so the row is
					// remembered and authentication runs; the copy finishes in request 5.
					if (jo.has("askPassword")) {
						pendingRowId = rowId;
						authenticate();
					} else
						copyMemo(jo.getString("memo"));
				} catch (JSONException e) {
					AppUtil.showError(this, e);
				}
				return true;

			case R.id.mnuFolder:
				final String curFolder = note.folder;
				final ArrayList<String> listFolders = new ArrayList<>();
				// The new-folder entry takes index 0, so real folders start at 1. indexOf gives -1
				// when the current folder is not listed, and the dialog then starts with nothing
				// checked.
				listFolders.add("(" + getString(R.string.newFolder) + ")");

				try {
					final String foldersJson = NDK.listFolders();
					final JSONArray ja = new JSONArray(foldersJson);
					for (int i = 0; i < ja.length(); i++)
						listFolders.add(ja.getString(i));
				} catch (JSONException e) {
					// The dialog still opens afterwards, with whichever folders were parsed before
					// the error.
					AppUtil.showError(this, e);
				}

				final String[] folders = listFolders.toArray(new String[0]);
				new AlertDialog.Builder(this)
						.setTitle(R.string.changeFolder)
						.setSingleChoiceItems(folders, listFolders.indexOf(curFolder), new MoveFolderListener(this, rowId, folders))
						.show();
				return true;

			case R.id.mnuDelete:
				new AlertDialog.Builder(DNote.this)
						.setTitle(R.string.warning)
						.setMessage(R.string.warn_delete)
						.setPositiveButton(android.R.string.yes, new DeleteConfirmListener(DNote.this, rowId))
						.setNegativeButton(android.R.string.no, null)
						.show();
				return true;

			case R.id.mnuPrint:
				// Created only for what its constructor does; the instance is not kept.
				new NotePrinter(this, rowId);
				return true;
		}
		return false;
	}

	/**
	 * Cases that return at once start an activity; cases that break only build a dialog, which is
	 * shown after the switch.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		AlertDialog.Builder dlgBuilder = null;
		switch (item.getItemId()) {
			case R.id.mnuSearch:
				startActivityForResult(new Intent(DNote.this, SearchActivity.class), 2);
				return true;

			case R.id.mnuSort:
				dlgBuilder = new AlertDialog.Builder(this)
						.setIcon(R.drawable.sort)
						.setTitle(R.string.sort)
						.setSingleChoiceItems(R.array.SortByLabel, this.sortBy, new SortListener(DNote.this));
				break;

			case R.id.mnuAdd:
				// The same labels go to AddNoteListener along with the dialog.
				final CharSequence[] items = {"Text", "Graph", "Password Note"};
				dlgBuilder = new AlertDialog.Builder(this)
						.setIcon(R.drawable.add)
						.setTitle("New Note")
						.setItems(items, new AddNoteListener(DNote.this, items));
				break;

			case R.id.mnuFilter:
				final ArrayList<String> listFolders = new ArrayList<>();
				// This entry sits at index 0, matching filterFolderIndex's default of 0.
				listFolders.add(getString(R.string.none));

				try {
					final String foldersJson = NDK.listFolders();
					final JSONArray ja = new JSONArray(foldersJson);
					for (int i = 0; i < ja.length(); i++)
						listFolders.add(ja.getString(i));
				} catch (JSONException e) {
					AppUtil.showError(this, e);
				}
				final String[] folders = listFolders.toArray(new String[0]);
				dlgBuilder = new AlertDialog.Builder(this)
						.setIcon(R.drawable.filter)
						.setTitle(R.string.filterByFolder)
						.setSingleChoiceItems(folders, filterFolderIndex, new FilterFolderListener(DNote.this, folders));
				break;

			case R.id.mnuData:
				dlgBuilder = new AlertDialog.Builder(this)
						.setIcon(R.drawable.pwd)
						.setTitle(R.string.cryptTitle)
						.setItems(R.array.cryptArray, new CryptMenuListener(DNote.this));
				break;

			case R.id.mnuSettings:
				startActivity(new Intent(this, Settings.class));
				return true;

			case R.id.mnuAbout:
				// The about text comes from the native library and is handed to the about screen
				// as an extra.
				final String about = NDK.about();
				startActivity(new Intent(DNote.this, dlgAbout.class).putExtra("about", about));
				return true;

			case android.R.id.home:
				onBackPressed();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
		if (dlgBuilder != null)
			dlgBuilder.show();

		return true;

	}

	/**
	 * Takes seconds and converts them to milliseconds. A time falling today shows only the clock
	 * time; any other day shows date and time, both in the device's locale formats.
	 */
	public String formatTime(long time) {
		sharedDate.setTime(time * 1000);
		if (DateUtils.isToday(sharedDate.getTime()))
			return DateFormat.getTimeFormat(this).format(sharedDate);
		else
			return DateFormat.getDateFormat(this).format(sharedDate) + " " + DateFormat.getTimeFormat(this).format(sharedDate);
	}

	/**
	 * Biometric unlock is offered only on API 23 and above when a password is stored under
	 * "pwd4biometric". In every other case the password dialog opens with "ask" set to 1 under
	 * request 5. A null KeyguardManager returns without any prompt. On success the stored password
	 * is given to the library and request 5 is replayed by a direct call.
	 */
	public void authenticate() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final String savedPassword = prefs.getString("pwd4biometric", "");
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !savedPassword.isEmpty()) {
			final KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			final boolean KeyguardSecure;
			if (keyguardManager != null) {
				KeyguardSecure = keyguardManager.isDeviceSecure();
			} else {
				return;
			}
			BiometricHelper.authenticate(this, getString(R.string.app_name), getString(android.R.string.cancel),
					KeyguardSecure, new BiometricHelper.Callback() {
						@Override
						public void onSuccess() {
							NDK.setPassword(savedPassword);
							onActivityResult(5, RESULT_OK, null); // repeat request
						}

						@Override
						public void onFallback() {
							startActivityForResult(new Intent(DNote.this, dlgPassword.class)
									.putExtra("ask", 1), 5);
						}
					});
		} else {
			startActivityForResult(new Intent(DNote.this, dlgPassword.class)
					.putExtra("ask", 1), 5);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The storage path is set before init runs.
		NDK.setStoragePath(AppPaths.storagePath(this));
		try {
			final String msg = NDK.init(Locale.getDefault().getLanguage());
			// Only a message longer than one character is shown.
			if (msg.length() > 1)
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			// If init throws, the screen closes before any view or adapter is created.
			finish();
			return;
		}
		listView = new ListView(DNote.this);
		setContentView(listView);

		listView.setOnItemClickListener(this);
		listView.setOnCreateContextMenuListener(this);
		listView.setAdapter(adapter = new NoteAdapter());

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		this.sortBy = prefs.getInt("sortBy", 3);
		// sortColumn must be set before reloadNotes, because NDK.list receives it.
		this.sortColumn = sortByValue[sortBy];

		final Intent starter = getIntent();
		// The up arrow routes through android.R.id.home to onBackPressed, which with "sub" set
		// just finishes.
		if (starter.getBooleanExtra("sub", false) && getActionBar() != null)
			getActionBar().setDisplayHomeAsUpEnabled(true);

		reloadNotes();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		getMenuInflater().inflate(R.menu.menu_item, menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		// Saves the sort choice that onCreate reads back under the same key.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putInt("sortBy", this.sortBy)
				.apply();
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The context menu's Open item also calls this, passing null views and only a position.
		final NoteItem note = notes[position];
		startActivityForResult(new Intent(DNote.this, NoteV.class)
				.putExtra("rowid", note.rowId), 0);
	}

	public void copyMemo(String text) {
		final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		// The toast appears even when no clipboard service is returned and nothing is copied.
		final ClipData clip = ClipData.newPlainText("password", text);
		if (clipboard != null)
			clipboard.setPrimaryClip(clip);
		Toast.makeText(this, R.string.noteCopied, Toast.LENGTH_SHORT).show();
	}

	public void importFrom(String pwd) {
		// Both flags are false, meaning not an export and not CSV; the returned message is shown
		// and the list reloads, because the stored notes may have changed.
		final String msg = NDK.impExp(false, false, pwd, AppPaths.exportPath(this));
		new AlertDialog.Builder(this)
				.setTitle(R.string.Information)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, null)
				.show();
		reloadNotes();
	}

	public void exportTo(String pwd) {
		final String msg = NDK.impExp(true, false, pwd, AppPaths.exportPath(this));
		new AlertDialog.Builder(this)
				.setTitle(R.string.Information)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, null)
				.show();
		reloadNotes();
	}

	/**
	 * Reads the static notes array and returns positions as ids, which keeps context-menu
	 * positions and notes indexes the same.
	 */
	public class NoteAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return notes != null ? notes.length : 0;
		}

		@Override
		public Object getItem(int position) {
			return notes[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflates only when there is no recycled row to reuse; a reused row is filled
				// again below.
				convertView = getLayoutInflater().inflate(R.layout.item, null, true);
			}

			final ImageView imgIco = convertView.findViewById(R.id.imgIco);
			final ImageView imgPwd = convertView.findViewById(R.id.imgPwd);
			final ImageView imgGlobe = convertView.findViewById(R.id.imgGlobe);
			final TextView textTitle = convertView.findViewById(R.id.textTitle);
			final TextView textSize = convertView.findViewById(R.id.textSize);
			final TextView textCreated = convertView.findViewById(R.id.textCreated);
			final TextView textModified = convertView.findViewById(R.id.textModified);
			final TextView textFolder = convertView.findViewById(R.id.textFolder);

			final NoteItem note = notes[position];
			final int resIco;
			// Types 1 to 4 map to the list, graph, text and checklist icons; any other type gets
			// resource 0.
			switch (note.type) {
				case 1:
					resIco = R.drawable.list;
					break;

				case 2:
					resIco = R.drawable.graph;
					break;

				case 3:
					resIco = R.drawable.text;
					break;

				case 4:
					resIco = R.drawable.checklist;
					break;

				default:
					resIco = 0;
			}
			imgIco.setImageResource(resIco);
			imgPwd.setVisibility(note.hasPassword ? View.VISIBLE : View.GONE);
			imgGlobe.setVisibility(note.hasLocation ? View.VISIBLE : View.GONE);
			textTitle.setText(note.title);
			// Size is hidden for password-protected notes and shown for all others.
			textSize.setVisibility(note.hasPassword ? View.GONE : View.VISIBLE);
			if (!note.hasPassword) {
				// Sizes above 1000 are shown in whole thousands: 2500 gives "2KB", while exactly
				// 1000 gives "1000b".
				textSize.setText((note.size > 1000 ? (note.size / 1000) + "KB" : (note.size) + "b"));
			}

			textCreated.setText(formatTime(note.created));
			textModified.setText(formatTime(note.modified));
			textFolder.setText(note.folder);
			return convertView;
		}
	}

	/**
	 * Maps the JSON keys onto NoteItem fields; "pwd" becomes hasPassword and "hasLatLon" becomes
	 * hasLocation. After a JSON error the error dialog is shown and the adapter is still notified.
	 */
	public void reloadNotes() {
		notes = null;
		try {
			final String notesJson = NDK.list(this.sortColumn, this.folderFilter);
			final JSONArray ja = new JSONArray(notesJson);
			notes = new NoteItem[ja.length()];
			for (int i = 0; i < ja.length(); i++) {
				final JSONObject jo = ja.getJSONObject(i);
				notes[i] = new NoteItem();
				notes[i].rowId = jo.getInt("rowid");
				notes[i].title = jo.getString("title");
				notes[i].type = jo.getInt("type");
				notes[i].size = jo.getInt("size");
				notes[i].hasPassword = jo.getBoolean("pwd");
				notes[i].created = jo.getLong("created");
				notes[i].modified = jo.getLong("modified");
				notes[i].folder = jo.getString("folder");
				notes[i].hasLocation = jo.getBoolean("hasLatLon");
			}
		} catch (JSONException e) {
			AppUtil.showError(this, e);
		}

		adapter.notifyDataSetChanged();

	}
}
