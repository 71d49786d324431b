/*
 * Turns off the WebView's own downloads: a download the page starts only shows a toast telling the
 * user to use the export action inside the app.
 */
package app.nativebridge;

import android.webkit.DownloadListener;
import android.widget.Toast;

import com.calrinor.suite.MainActivity;

public final class DownloadStartListener implements DownloadListener {
    public final MainActivity activity;

    public DownloadStartListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // None of the URL, type or length arguments is used, and nothing is fetched.
        Toast.makeText(activity, activity.arabic
                ? "استخدم زر التصدير المعتمد داخل الأداة."
                : "Use the authorized export action inside the app.", Toast.LENGTH_SHORT).show();
    }
}
