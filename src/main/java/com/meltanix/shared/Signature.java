/*
 * Hosts two SignatureView panels, Kunde and Mitarbeiter, for the row id passed in the intent extra
 * "rowid". On creation it fills a title table and preloads both signatures through the JNI
 * commands "getSignatureTitle" and "getSignature". On back or the home button it sends both views'
 * encoded data through "setSignature", but only if either view was drawn on. The activity result
 * stays RESULT_CANCELED unless that save returns "ok". Each JNI exchange runs in the same order:
 * prepare a command, add its parameters, read the string, then finalize and check the returned
 * error text.
 */
package com.meltanix.shared;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.meltanix.dnote.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class Signature extends Activity {
    public int rowId;
    public SignatureView monteurView;
    public SignatureView kundeView;

    @Override
    public void onBackPressed(){
        // signed is set by a touch-down in a view and reset by clear or loadSignature, so a
        // preloaded signature left untouched, or one cleared and not redrawn, is not sent.
        if (kundeView.signed || monteurView.signed){
            long id = JNI.prepare("setSignature");
            JNI.paramInt(id, "rowid", rowId);
            JNI.paramStr(id, "monteur", monteurView.data);
            JNI.paramStr(id, "kunde", kundeView.data);
            String s = JNI.getStr(id);
            String cmdError = JNI.finalize(id);
            if (!cmdError.isEmpty())
                JNI.showError(this, cmdError);
            if (s == null) s = "";
            // The reply is compared case-insensitively; any other text, an empty reply included,
            // is shown as a toast and the result stays canceled.
            if (s.equalsIgnoreCase("ok")) setResult(Activity.RESULT_OK);
            else Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
        }
        // The super call runs whether or not the save succeeded, so the activity closes even after
        // a failed save.
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults the result to canceled; only a successful save in onBackPressed changes it.
        setResult(Activity.RESULT_CANCELED);
        if (this.getActionBar() != null){
            this.getActionBar().setTitle("Unterschrift");
            this.getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        else this.setTitle(" :: Unterschrift");
        setContentView(R.layout.signature);
        // A missing extra gives row id 0, which is still passed to every native command below.
        rowId = getIntent().getIntExtra("rowid", 0);
        FrameLayout frame;
        frame = findViewById(R.id.frameKunde);
        frame.addView(kundeView = new SignatureView(this, null));
        frame = findViewById(R.id.frameMonteur);
        frame.addView(monteurView = new SignatureView(this, null));
        kundeView.setTitle("Kunde");
        monteurView.setTitle("Mitarbeiter");
        TableLayout tblTitle = findViewById(R.id.tblTitle);
        tblTitle.setStretchAllColumns(true);
        tblTitle.setBackgroundColor(this.getResources().getColor(R.color.colorBG2));
        try {
            long id = JNI.prepare("getSignatureTitle");
            JNI.paramInt(id, "rowid", rowId);
            String sJsonTitle = JNI.getStr(id);
            String cmdError = JNI.finalize(id);
            if (!cmdError.isEmpty())
                throw new Exception(cmdError);
            // The title reply is read as an array of arrays, each inner array becoming one table
            // row, e.g. [["A","B"]] gives one row with a padded left cell "A" and a centered cell
            // "B".
            JSONArray jsonTitle = new JSONArray(sJsonTitle);
            for (int i=0; i<jsonTitle.length(); i++){
                TableRow tr = new TableRow(this);
                tblTitle.addView(tr);
                for (int t=0; t<jsonTitle.getJSONArray(i).length(); t++){
                    TextView tv = new TextView(this);
                    tv.setText(jsonTitle.getJSONArray(i).getString(t));
                    tv.setTextColor(this.getResources().getColor(R.color.colorText));
                    tv.setTextSize(16f);
                    if (t > 0) tv.setGravity(Gravity.CENTER_HORIZONTAL);
                    else tv.setPadding(4,0,4,0);
                    tr.addView(tv);
                }
            }
            id = JNI.prepare("getSignature");
            JNI.paramInt(id, "rowid", rowId);
            String sSignature = JNI.getStr(id);
            cmdError = JNI.finalize(id);
            if (!cmdError.isEmpty())
                throw new Exception(cmdError);
            // Both keys must be present or getString throws; any exception in this block skips the
            // remaining steps and is only shown, so a failed title request also leaves both views
            // empty.
            JSONObject jsonSignature = new JSONObject(sSignature);
            kundeView.loadSignature(jsonSignature.getString("kunde"));
            monteurView.loadSignature(jsonSignature.getString("monteur"));
        } catch (Exception e){
            JNI.showException(this, e);
        }

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu_signature, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes through onBackPressed so the up button saves the same way as the back key;
        // every item is reported as handled.
        if (item.getItemId() == android.R.id.home) this.onBackPressed();
        else if (item.getItemId() == R.id.mnuClearMonteur) monteurView.clear();
        else if (item.getItemId() == R.id.mnuClearKunde) kundeView.clear();
        return true;
    }
}
