package app.ui;

import android.app.Activity;
import android.content.Context;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meltanix.dnote.NDK;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prints a note: its page from NDK.print is loaded into a WebView, whose print adapter goes to
 * Android's print framework once the page has loaded, with the note's title as job name.
 */
public class NotePrinter {
    /**
     * The WebView being printed, held until its page has loaded.
     */
    public static WebView webView;

    public NotePrinter(final Activity activity, int rowId) {
        String title = "";
        try {
            title = new JSONObject(NDK.view(rowId)).getString("title");
        } catch (JSONException ignored) {
        }
        final String jobName = title;
        webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                if (printManager != null)
                    printManager.print(jobName, view.createPrintDocumentAdapter(jobName), null);
                webView = null;
            }
        });
        webView.loadDataWithBaseURL(null, NDK.print(rowId), "text/html", "UTF-8", null);
    }
}
