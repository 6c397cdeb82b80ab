package app.ui;

import android.app.Activity;
import android.content.Intent;

import com.meltanix.dnote.NDK;
import com.meltanix.dnote.NoteV;
import com.meltanix.dnote.dlgPassword;

/**
 * Protecting a note in NoteV by biometrics: success takes the password saved in Settings, as OK in
 * the password dialog does; the fallback is that dialog in set mode (request 2).
 */
public class BiometricPasswordCallback implements BiometricHelper.Callback {
    public final NoteV noteV;
    public final String pwd;

    public BiometricPasswordCallback(NoteV noteV, String pwd) {
        this.noteV = noteV;
        this.pwd = pwd;
    }

    @Override
    public void onSuccess() {
        NDK.setPassword(pwd);
        noteV.onActivityResult(2, Activity.RESULT_OK, null);
    }

    @Override
    public void onFallback() {
        noteV.startActivityForResult(new Intent(noteV, dlgPassword.class).putExtra("set", 1), 2);
    }
}
