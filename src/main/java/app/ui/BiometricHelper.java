/*
 * Runs a biometric prompt and reports its outcome through the two-method Callback: onSuccess only
 * after a successful scan, onFallback on every other path. The cancel button and the
 * authentication callbacks both run on the activity's main executor, so callers may touch views
 * from either method.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

/**
 * Biometric unlock over Android's BiometricPrompt. Without a secure device or before API 28,
 * and on the cancel button or an error, the caller falls back to its password dialog.
 */
public class BiometricHelper {

    public interface Callback {
        void onSuccess();

        void onFallback();
    }

    public static void authenticate(Activity activity, String title, String cancelText, boolean deviceSecure, final Callback callback) {
        // Checked before BiometricPrompt is touched, since that class exists only from API 28 (P);
        // a device without a secure lock falls back at once and shows no prompt.
        if (!deviceSecure || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            callback.onFallback();
            return;
        }
        new BiometricPrompt.Builder(activity)
                .setTitle(title)
                .setNegativeButton(cancelText, activity.getMainExecutor(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onFallback();
                    }
                })
                .build()
                .authenticate(new CancellationSignal(), activity.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        callback.onSuccess();
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        // Any error, including the user dismissing the prompt, ends in the
                        // fallback; single failed attempts are not overridden, so they do not end
                        // the prompt.
                        callback.onFallback();
                    }
                });
    }
}
