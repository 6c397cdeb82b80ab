/*
 * Static helpers shared across activities: a check that a package is present on the device, an
 * alert dialog that reports an exception, and two static fields that DNote.onBackPressed uses for
 * its press-back-twice-to-exit window.
 */
package app.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

@SuppressLint("SdCardPath")
public class AppUtil {

    public static Toast exitToast;
    /**
     * Holds a deadline in milliseconds (the last press time plus 3000), not the press time itself;
     * 0 means no window is open.
     */
    public static long lastBackPressTime = 0;


    public static boolean isPackageInstalled(Context ctx, String Pkg) {
        boolean rtn = false;
        PackageInfo nfo;
        try {
            nfo = ctx.getPackageManager().getPackageInfo(Pkg, 0);
            // False whenever the lookup throws NameNotFoundException or reports a firstInstallTime
            // that is not positive.
            if (nfo.firstInstallTime > 0) rtn = true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return rtn;
    }

    public static void showError(Context ctx, Exception e) {
        String title = e.getClass().getName();
        String message = e.getMessage();
        new AlertDialog.Builder(ctx)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }


}
