/*
 * Asks for a password, in one of two modes picked by intent extras: with "ask" the confirmation
 * field is hidden and one entry is enough; otherwise the user types the password twice. On OK, a
 * non-empty password is either returned as a "pwd" extra when the "return" extra is present, or
 * handed to NDK.setPassword along with RESULT_OK. Cancel finishes without setting a result.
 */
package com.meltanix.dnote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class dlgPassword extends Activity implements View.OnClickListener {
    public TextView confirmLabel;
    public EditText passwordEdit, confirmEdit;
    public Button okButton, cancelButton;
    public boolean askMode;

    public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
        setContentView(R.layout.pwd);

        okButton = findViewById(R.id.btnOK);
        cancelButton = findViewById(R.id.btnCancel);
        TextView passwordLabel = findViewById(R.id.tv1);
        confirmLabel = findViewById(R.id.tv2);
        passwordEdit = findViewById(R.id.ed1);
        confirmEdit = findViewById(R.id.ed2);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // The assignment inside the condition stores the mode for onClick while choosing the
        // layout and title.
        if (askMode = getIntent().hasExtra("ask")) {
            confirmLabel.setVisibility(View.GONE);
            confirmEdit.setVisibility(View.GONE);
            setTitle(R.string.pwdAsk);
        }
        else setTitle(R.string.pwdSet);

        // The keyboard is forced visible while the dialog is open; onDestroy asks for it to be
        // hidden again.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
         getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onClick(View view) {
        if (view == okButton) {
            String p1 = passwordEdit.getText().toString();
            String p2 = confirmEdit.getText().toString();
            // In set mode, entries that differ are rejected. An empty password is rejected in both
            // modes with the same message, and the dialog stays open.
            if (!askMode && !p1.equals(p2)) new AlertDialog.Builder(this).setMessage(R.string.pwdNotMatch).show();
            else if (p1.isEmpty()) new AlertDialog.Builder(this).setMessage(R.string.pwdNotMatch).show();
            else {
                if (getIntent().hasExtra("return")) setResult(RESULT_OK, new Intent().putExtra("pwd", p1));
                else {
                    setResult(RESULT_OK);
                    NDK.setPassword(p1);
                }
                finish();
            }
        }
        else if (view == cancelButton) finish();
    }
}
