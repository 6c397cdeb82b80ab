/*
 * Shows an about text taken from the "about" intent extra when present, otherwise fetched from the
 * native "about" command, with the home button closing it like back.
 */
package com.meltanix.shared;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.meltanix.dnote.R;

public class dlgAbout extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        this.setTitle(R.string.About);
        if (this.getActionBar() != null) this.getActionBar().setDisplayHomeAsUpEnabled(true);
        String s = getIntent().getStringExtra("about");
        if (s == null){
            long id = JNI.prepare("about");
            s = JNI.getStr(id);
            String cmdError = JNI.finalize(id);
            if (!cmdError.isEmpty())
                JNI.showError(this, cmdError);
            // On a command error the message is shown first, and whatever text came back, or an
            // empty one, is still displayed.
            if (s == null) s = "";
        }
        TextView tv = findViewById(R.id.tvAbout);
        tv.setText(s);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) this.onBackPressed();
        return true;
    }
}
