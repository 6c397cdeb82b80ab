/*
 * Shows one stored note, fetched as JSON from the native library, and lets the user switch it
 * between read-only display and editing, save, encrypt, print or delete it, clear its coordinates
 * and step to neighbouring notes. loadNote fills the views from NDK.view and finds prevRowId and
 * nextRowId in DNote.notes. setReadOnly flips each ViewSwitcher and attaches the TextWatcher only
 * while editing, so typing sets dirty. hasUnsavedChanges joins dirty with the drawing's signed
 * flag, and saveNote writes through NDK.add or NDK.save when leaving, pausing, navigating or
 * toggling read-only. Password dialogs report back through onActivityResult with request code 1
 * for unlocking and 2 for setting a password.
 */
package com.meltanix.dnote;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import app.ui.BiometricHelper;
import app.ui.BiometricPasswordCallback;
import app.ui.ClearDrawingListener;
import app.ui.DeleteNoteListener;
import app.ui.NotePrinter;
import app.util.AppPaths;
import app.util.AppUtil;

import com.meltanix.shared.SignatureView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteV extends Activity implements TextWatcher, GestureOverlayView.OnGesturePerformedListener {

    static {
        // The static block runs once when the class is initialised, so the native library is
        // loaded before any NDK call in this activity.
        System.loadLibrary("dNote");
    }

    // note types: 3 = text memo, 2 = drawing, 1 and 4 = lists
    public int rowId;
    /**
     * Starts as the intent's "type" extra and is then overwritten by the type stored with the
     * note.
     */
    public int type;
    /**
     * True while the TextViews are shown. Because setReadOnly returns early when the value does
     * not change, onCreate assigns this field directly before the first load.
     */
    public boolean readOnly;
    /**
     * Set by onTextChanged, which runs only while the editors carry the watcher. Cleared after
     * each load and each successful save.
     */
    public boolean dirty;
    /**
     * Passed to NDK.add and NDK.save. It turns on only after a password has been set through
     * request code 2 or BiometricPasswordCallback.
     */
    public boolean encrypted;

    public TextView titleView, latLonView, memoView;
    public EditText titleEdit, latLonEdit, memoEdit;
    public ViewSwitcher titleSwitcher, latLonSwitcher, memoSwitcher;
    public SignatureView signatureView;
    /**
     * Stays null when the gesture library fails to load, so setReadOnly checks it before use.
     */
    public GestureOverlayView gestureOverlay = null;
    public GestureLibrary gestureLibrary;

    /**
     * Zero means there is no neighbour in that direction; updateMenu then greys out and disables
     * the matching item.
     */
    public int prevRowId, nextRowId;
    /**
     * Refreshed in every onResume by checking whether the external package is installed.
     */
    public boolean dTrackAvailable;

    /**
     * Kept from onCreateOptionsMenu so updateMenu can run at any time; it is null until the menu
     * has been created.
     */
    public Menu menu;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The storage path must be set before loadNote calls NDK.view at the end of onCreate.
        NDK.setStoragePath(AppPaths.storagePath(this));

        setContentView(R.layout.notev);

        titleSwitcher = findViewById(R.id.swTitle);
        latLonSwitcher = findViewById(R.id.swLatLon);
        memoSwitcher = findViewById(R.id.swMemo);

        titleView = findViewById(R.id.tvTitle);
        titleEdit = findViewById(R.id.edTitle);

        latLonView = findViewById(R.id.tvLatLon);
        latLonEdit = findViewById(R.id.edLatLon);

        memoView = findViewById(R.id.tvMemo);
        memoEdit = findViewById(R.id.edMemo);

        signatureView = findViewById(R.id.mView);

        if (getActionBar() != null) getActionBar().setDisplayHomeAsUpEnabled(true);

        // If loading fails, the library is nulled and the overlay never gets this listener, so
        // onGesturePerformed never runs with a null library.
        gestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
        if (gestureLibrary.load()) {
            gestureOverlay = findViewById(R.id.gestures);
            gestureOverlay.setGestureVisible(false);
            gestureOverlay.addOnGesturePerformedListener(this);
        }
        else gestureLibrary = null;

        // The switchers start out showing the TextViews. loadNote's setReadOnly(rowId > 0) then
        // flips a new note (rowId 0) into edit mode.
        readOnly = true;
        signatureView.setReadOnly(true);
        // A rowid of 0 stands for a new note that is not yet stored.
        rowId = getIntent().getIntExtra("rowid", 0);
        type = getIntent().getIntExtra("type", 3);
        loadNote();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        this.menu = menu;
        inflater.inflate(R.menu.menu_notev, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateMenu();
        return super.onPrepareOptionsMenu(menu);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Both items toggle encryption. Turning it off only marks the note changed. Turning it
            // on first needs a password: with API 23 or later and a stored biometric password,
            // BiometricPasswordCallback handles it; otherwise dlgPassword opens in set mode and
            // answers as request code 2.
            case R.id.mnuPwd:
            case R.id.mnuEncrypted:
                if (encrypted) {
                    encrypted = false;
                    dirty = true;
                }
                else {
                    String pwd4fp = PreferenceManager.getDefaultSharedPreferences(NoteV.this).getString("pwd4biometric", "");
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !pwd4fp.isEmpty()) {
                        KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
                        if (km != null)
                            BiometricHelper.authenticate(this, getString(R.string.app_name), getString(android.R.string.cancel), km.isDeviceSecure(), new BiometricPasswordCallback(this, pwd4fp));
                    }
                    else {
                        Intent i = new Intent(NoteV.this, dlgPassword.class);
                        i.putExtra("set", 1);
                        startActivityForResult(i, 2);
                    }

                }

                // This runs at once, so while a password dialog is pending the item still shows
                // the old state until onActivityResult calls updateMenu again.
                updateMenu();
                return true;
            case R.id.mnuReadOnly:
                // Edits are saved before switching, because setReadOnly only copies text between
                // the editors and the views.
                if (hasUnsavedChanges()) saveNote(false);
                setReadOnly(!readOnly);
                updateMenu();
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.mnuClear:
                new AlertDialog.Builder(this)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.warn_clear)
                        .setPositiveButton(android.R.string.yes, new ClearDrawingListener(this))
                        .setNegativeButton(android.R.string.no, null)
                        .show();
                return true;
            case R.id.mnuClearLatLon:
                latLonEdit.setText("");
                latLonView.setText("");
                findViewById(R.id.llLatLon).setVisibility(View.GONE);
                // Coordinates of 0,0 count as none, the same rule loadNote uses to hide the row.
                // The message from the native call is shown as a toast.
                String err = NDK.saveLatLon(rowId, 0, 0);
                setResult(RESULT_OK);
                Toast.makeText(NoteV.this, err, Toast.LENGTH_SHORT).show();
                updateMenu();
                return true;
            case R.id.mnuDelete:
                new AlertDialog.Builder(this)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.warn_delete)
                        .setPositiveButton(android.R.string.yes, new DeleteNoteListener(this))
                        .setNegativeButton(android.R.string.no, null)
                        .show();
                return true;
            case R.id.mnuPrev:
            case R.id.mnuNext:
                // If saving fails, the user stays on the current note. The new rowid goes into the
                // intent, so a recreated activity reloads the note now shown.
                if (hasUnsavedChanges()) if (!saveNote(false)) return true;
                rowId = item.getItemId() == R.id.mnuPrev ? prevRowId : nextRowId;
                getIntent().putExtra("rowid", rowId);
                loadNote();
                updateMenu();
                return true;
            case R.id.mnuPrint:
                new NotePrinter(this, rowId);
                return true;
            case R.id.mnuShowOnMap:
                if (dTrackAvailable) {
                    try {
                        // The coordinates are read back from the edit text. A 0,0 or unparsable
                        // value starts nothing, and any exception from starting the activity is
                        // shown as a toast.
                        double[] latlon = new double[2];
                        parseLatLon(latLonEdit, latlon);
                        if (!isEmptyLatLon(latlon))
                            startActivity(new Intent(Intent.ACTION_MAIN)
                                    .setClassName("com.meltanix.dtrack", "com.meltanix.dtrack.DTrack")
                                    .putExtra("lat", latlon[0])
                                    .putExtra("lon", latlon[1])
                                    .putExtra("dNote", true));
                    } catch (Exception e) {
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            case R.id.mnuUp:
                // Positive and negative amounts of 200 scroll the drawing in opposite directions.
                signatureView.scrollVertical(200);
                return true;
            case R.id.mnuDown:
                signatureView.scrollVertical(-200);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called from loadNote when the JSON carries "askPassword". On biometric success the stored
     * password goes to the native layer and onActivityResult(1, RESULT_OK) is called directly,
     * which reloads the note. The fallback and non-biometric paths open dlgPassword in ask mode,
     * where cancelling finishes this activity.
     */
    public void askPassword() {
        final String pwd4fp = PreferenceManager.getDefaultSharedPreferences(NoteV.this).getString("pwd4biometric", "");
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !pwd4fp.isEmpty()) {
            KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
            if (km == null) return;

            BiometricHelper.authenticate(this, getString(R.string.app_name), getString(android.R.string.cancel), km.isDeviceSecure(),
                    new BiometricHelper.Callback() {
                        @Override
                        public void onSuccess() {
                            NDK.setPassword(pwd4fp);
                            onActivityResult(1, RESULT_OK, null);
                        }

                        @Override
                        public void onFallback() {
                            Intent i = new Intent(NoteV.this, dlgPassword.class);
                            i.putExtra("ask", 1);
                            startActivityForResult(i, 1);
                        }
                    });
        }
        else {
            Intent i = new Intent(NoteV.this, dlgPassword.class);
            i.putExtra("ask", 1);
            startActivityForResult(i, 1);
        }
    }

    /**
     * The text watcher covers only the text fields, so changes to the drawing are tracked by the
     * signature view's signed flag.
     */
    public boolean hasUnsavedChanges() {
        return dirty || signatureView.signed;
    }

    public void loadNote() {
        double lat = 0, lon = 0;
        // These are reset first so values from the previous note cannot carry over when
        // navigating.
        encrypted = false;
        nextRowId = prevRowId = 0;

        if (rowId != 0)
            try {
                // Reads type, lat, lon, title, memo and pwd. Text goes into whichever of the view
                // or the editor is currently showing.
                JSONObject obj = new JSONObject(NDK.view(rowId));
                type = obj.getInt("type");
                lat = obj.getDouble("lat");
                lon = obj.getDouble("lon");
                if (readOnly) titleView.setText(obj.getString("title"));
                else titleEdit.setText(obj.getString("title"));

                if (type == 3)
                    if (readOnly) memoView.setText(obj.getString("memo"));
                    else memoEdit.setText(obj.getString("memo"));
                else if (type == 2)
                    signatureView.loadSignature(obj.getString("memo"));
                else if ((type == 1) || (type == 4)) {
                    // List notes are stored encoded and are shown as indented lines with a leading
                    // + or -.
                    String text = decodeMemo(obj.getString("memo"));
                    if (readOnly) memoView.setText(text);
                    else memoEdit.setText(text);
                }

                encrypted = obj.getBoolean("pwd");

                if (obj.has("askPassword")) askPassword();
                // Linear scan for this rowId. For example, at index 0 of three notes, prevRowId
                // stays 0 and nextRowId becomes notes[1].rowId.
                if (DNote.notes != null)
                    for (int i = 0; i < DNote.notes.length; i++)
                        if (DNote.notes[i].rowId == rowId) {
                            if (i > 0) prevRowId = DNote.notes[i - 1].rowId;
                            if (i < DNote.notes.length - 1)
                                nextRowId = DNote.notes[i + 1].rowId;
                            break;
                        }
            }
            catch (JSONException e) {
                AppUtil.showError(this, e);
            }
        else {
            // A new note takes its coordinates from float intent extras.
            lat = getIntent().getFloatExtra("lat", 0);
            lon = getIntent().getFloatExtra("lon", 0);
        }

        // Stored notes open read-only; new notes open for editing.
        setReadOnly(rowId > 0);
        memoSwitcher.setVisibility(type == 2 ? View.GONE : View.VISIBLE);
        findViewById(R.id.llLatLon).setVisibility((lat != 0 || lon != 0) ? View.VISIBLE : View.GONE);
        if (!((lat == 0) && (lon == 0))) {
            latLonView.setText(formatLatLon(lat, lon));
            latLonEdit.setText(formatLatLon(lat, lon));
        } else {
            latLonView.setText("");
            latLonEdit.setText("");
        }
        signatureView.setVisibility(type == 2 ? View.VISIBLE : View.GONE);

        // Cleared after the fields are filled, because setText on an editor carrying the watcher
        // has already set dirty.
        dirty = false;
        signatureView.signed = false;

        // This comes after the reset, so in edit mode a prefilled memo marks the new note as
        // changed.
        if (rowId == 0) memoEdit.setText(getIntent().getStringExtra("memo"));
    }

    public void setReadOnly(boolean readOnly) {
        // The early return matters: showNext and showPrevious would otherwise move the switchers
        // out of step with readOnly.
        if (this.readOnly == readOnly) return;

        this.readOnly = readOnly;
        toggleField(titleSwitcher, titleView, titleEdit, readOnly);
        toggleField(latLonSwitcher, latLonView, latLonEdit, readOnly);
        toggleField(memoSwitcher, memoView, memoEdit, readOnly);
        if (!this.readOnly) titleEdit.requestFocus();
        signatureView.setReadOnly(readOnly);

        // The overlay intercepts touches only in read-only mode, so swipes do not interfere with
        // typing or drawing.
        if (gestureOverlay != null) gestureOverlay.setEventsInterceptionEnabled(readOnly);
    }

    /**
     * In read-only mode the watcher is removed before the editor text is copied to the view. In
     * edit mode it is attached only after the view text is copied in, so the copy itself does not
     * set dirty.
     */
    public void toggleField(ViewSwitcher sw, TextView tv, EditText ed, boolean readOnly) {
        if (readOnly) {
            ed.removeTextChangedListener(this);
            sw.showPrevious();
            tv.setText(ed.getText());
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(ed.getWindowToken(), 0);
        }
        else {
            sw.showNext();
            ed.setText(tv.getText());
            ed.addTextChangedListener(this);
        }
    }

    public String decodeMemo(String str) {
        String result = null;
        str = str.substring(0, 2).equals("V2") ? str.substring(2) : "";
        for (String line: str.split("\u001D"))
            if (line.length() >= 2) {
                int p = line.charAt(0) - '0';
                if ((p < 0) || (p > 9)) p = 0;
                String ch = line.charAt(1) == '1' ? "+" : "-";
                String line2 = ch + " " + line.substring(2);
                for (int i = 0; i < p; i++) line2 = "\t" + line2;
                if (result == null) result = line2;
                else result = result + "\n" + line2;
            }

        return result;
    }

    public void updateMenu() {
        // Returns until onCreateOptionsMenu has stored the menu.
        if (menu == null) return;

        menu.findItem(R.id.mnuReadOnly).setVisible((type == 2) || (type == 3));
        menu.findItem(R.id.mnuPrev).setIcon((prevRowId > 0) ? R.drawable.prev : R.drawable.prev_grey);
        menu.findItem(R.id.mnuPrev).setEnabled(prevRowId > 0);
        menu.findItem(R.id.mnuPrev).setVisible(rowId > 0);
        menu.findItem(R.id.mnuNext).setIcon((nextRowId > 0) ? R.drawable.next : R.drawable.next_grey);
        menu.findItem(R.id.mnuNext).setEnabled(nextRowId > 0);
        menu.findItem(R.id.mnuNext).setVisible(rowId > 0);
        menu.findItem(R.id.mnuClear).setVisible(!readOnly && (type == 2));
        menu.findItem(R.id.mnuReadOnly).setTitle(readOnly ? R.string.editable : R.string.readOnly);
        menu.findItem(R.id.mnuPwd).setTitle(encrypted ? R.string.pwdOff : R.string.pwdOn);
        menu.findItem(R.id.mnuPwd).setVisible(!readOnly);
        menu.findItem(R.id.mnuUp).setVisible((type == 2) && !readOnly);
        menu.findItem(R.id.mnuDown).setVisible((type == 2) && !readOnly);
        // Coordinate actions need a stored note whose coordinate text is non-empty; the map item
        // also needs the external package.
        boolean hasLatLon = (rowId > 0) && !latLonEdit.getText().toString().isEmpty();
        menu.findItem(R.id.mnuShowOnMap).setVisible(dTrackAvailable && hasLatLon);
        menu.findItem(R.id.mnuClearLatLon).setVisible(hasLatLon);
        menu.findItem(R.id.mnuEncrypted).setIcon(encrypted ? R.drawable.pwd : R.drawable.pwd_grey);
        menu.findItem(R.id.mnuEncrypted).setEnabled(!readOnly);
    }

    public void onResume() {
        super.onResume();

        dTrackAvailable = AppUtil.isPackageInstalled(this, "com.meltanix.dtrack");
    }

    @Override
    public void onBackPressed() {
        // The activity closes only when nothing changed or the save succeeds; a failed save keeps
        // it open.
        if (!hasUnsavedChanges() || saveNote(true)) super.onBackPressed();
    }

    public boolean isEmptyLatLon(double[] latlon) {
        // An array of the wrong length counts as empty.
        return (latlon.length != 2) || ((latlon[0] == 0) && (latlon[1] == 0));
    }

    /**
     * Expects exactly one comma, e.g. "52.5000000, 13.4000000" gives [52.5, 13.4], since
     * Double.parseDouble trims spaces. Any other shape leaves zeros.
     */
    public void parseLatLon(EditText ed, double[] latlon) {
        if (latlon.length != 2) return;

        latlon[0] = latlon[1] = 0;
        String[] sa = ed.getText().toString().split(",");
        if (sa.length != 2) return;
        try {
            latlon[0] = Double.parseDouble(sa[0]);
            latlon[1] = Double.parseDouble(sa[1]);
        } catch (Exception e) {}
    }

    public boolean saveNote(boolean returnResult) {
        // Only the back path passes true, so pausing, navigating or toggling never adds a new
        // note.
        if ((rowId == 0) && !returnResult) return true;

        String memo = "";
        if (type == 3) memo = memoEdit.getText().toString();
        else if (type == 2) memo = signatureView.data;

        // An empty title is replaced with the current date and time and written back into the
        // editor.
        if (titleEdit.getText().toString().isEmpty())
            titleEdit.setText(DateFormat.format("yyyy-MM-dd kk:mm", new Date()));
        String title = titleEdit.getText().toString();

        String folder = getIntent().getStringExtra("folder");
        Intent result = null;
        double[] latlon = new double[2];

        parseLatLon(latLonEdit, latlon);

        // A new note with coordinates is filed in the "GPS" folder, and the coordinates go back to
        // the caller in the result intent.
        if (!isEmptyLatLon(latlon)) {
            if (rowId == 0) folder = "GPS";
            result = new Intent().putExtra("lat", latlon[0]).putExtra("lon", latlon[1]);
        }

        String err;
        if (rowId == 0) err = NDK.add(type, title, latlon[0], latlon[1], folder, memo, encrypted);
        else err = NDK.save(rowId, latlon[0], latlon[1], title, memo, encrypted);

        // an empty message means the note was not stored
        if (err.isEmpty()) return false;

        // A non-empty message means success and is shown as given.
        Toast.makeText(this, err, Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK, result);

        dirty = false;
        signatureView.signed = false;
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 is unlocking: OK reloads the note, and anything else closes it. Code 2 is setting
        // a password: only OK turns encryption on.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) loadNote();
            else finish();
        }
        else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                encrypted = true;
                dirty = true;
            }
            updateMenu();
        }
        else super.onActivityResult(requestCode, resultCode, data);
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // This only fires while the watcher is attached, which means in edit mode.
        dirty = true;
    }

    public void afterTextChanged(Editable s) {}

    /**
     * The English locale keeps '.' as the decimal point so parseLatLon can split on the comma. For
     * example, formatLatLon(52.5, 13.4) gives "52.5000000, 13.4000000".
     */
    public String formatLatLon(double lat, double lon) { return String.format(Locale.ENGLISH, "%.7f, %.7f", lat, lon); }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restoring view state can set editor text and fire the watcher, so the flag from before
        // the restore is put back.
        boolean modified = dirty;
        super.onRestoreInstanceState(savedInstanceState);
        dirty = modified;
    }

    public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
        // Nothing happens without a prediction or outside read-only mode. The first prediction
        // decides: "Up" acts like back, "Right" goes to the previous note and "Left" to the next.
        ArrayList<Prediction> predictions = gestureLibrary.recognize(gesture);

        if ((predictions.size() == 0) || !readOnly) return;
        Prediction prediction = predictions.get(0);

        if (prediction.name.equals("Up")) { onBackPressed(); return; }
        else if (prediction.name.equals("Right") && (prevRowId != 0)) rowId = prevRowId;
        else if (prediction.name.equals("Left") && (nextRowId != 0)) rowId = nextRowId;
        else return;

        getIntent().putExtra("rowid", rowId);
        loadNote();
        updateMenu();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing false keeps a new note from being added on pause; only stored notes are saved
        // here.
        if (hasUnsavedChanges()) saveNote(false);
    }
}
