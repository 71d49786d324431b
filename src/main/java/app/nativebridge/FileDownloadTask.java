/*
 * Downloads a file from a suite URL into a content Uri in the background, then posts a
 * DownloadResultNotifier to the main thread. The export is authorized first, redirects are
 * followed one at a time, and the body is copied in 32 KiB chunks. The tabId captured at creation
 * is compared with the activity's saveGeneration before each request and after each chunk, so a
 * newer save stops this one.
 */
package app.nativebridge;

import android.net.Uri;

import com.calrinor.suite.MainActivity;

import app.links.AppLinkUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class FileDownloadTask implements Runnable {
    public final JSONObject params;
    public final int tabId;
    public final Uri targetUri;
    public final String userAgent;
    public final String url;
    public final String baseUrl;
    public final String cookie;
    public final String fileName;
    public final String mimeType;
    public final String title;
    public final MainActivity activity;

    public FileDownloadTask(MainActivity activity, JSONObject params, int tabId, String baseUrl, String fileName, String mimeType, String url, String userAgent, String cookie, Uri targetUri, String title) {
        this.activity = activity;
        this.params = params;
        this.tabId = tabId;
        this.baseUrl = baseUrl;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.url = url;
        this.userAgent = userAgent;
        this.cookie = cookie;
        this.targetUri = targetUri;
        this.title = title;
    }

    @Override
    public void run() {
        // The redirect loop moves url on, so it works on a copy of the field.
        String url = this.url;
        // Stays "download_failed" unless the copy completes; every exception below is swallowed,
        // so any failure reports this same string.
        String message = "download_failed";
        long downloadedBytes = 0L;
        try {
            // If authorization throws, nothing is fetched and the failure is reported.
            activity.authorizeExport(params, "save", tabId, baseUrl, fileName, mimeType);
            // Redirects are followed by hand so that every hop is checked against the trusted hosts.
            for (int redirectCount = 0; AppLinkUtils.isExactSuiteUrl(url) && redirectCount <= 3 && tabId == activity.saveGeneration; redirectCount++) {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(15000); connection.setReadTimeout(25000);
                connection.setRequestProperty("User-Agent", userAgent);
                if (cookie != null) connection.setRequestProperty("Cookie", cookie);
                try {
                    int code = connection.getResponseCode();
                    if (code >= 300 && code < 400) {
                        url = new URL(new URL(url), connection.getHeaderField("Location")).toString();
                        continue;
                    }
                    // Only 200 is accepted. A declared length over 64 MiB fails before anything is
                    // written, while an unknown length (-1) passes and is limited by the byte
                    // count below.
                    if (code != HttpURLConnection.HTTP_OK || connection.getContentLengthLong() > 64 * 1024 * 1024L) throw new IOException("download_failed");
                    // The target is opened in "wt" mode, which truncates earlier content, and both
                    // streams close even when the copy aborts.
                    try (InputStream remote = connection.getInputStream();
                         OutputStream local = activity.getContentResolver().openOutputStream(targetUri, "wt")) {
                        if (local == null) throw new IOException("save_failed");
                        byte[] buffer = new byte[32 * 1024];
                        int read;
                        while ((read = remote.read(buffer)) != -1) {
                            downloadedBytes += read;
                            // The total is checked after each chunk is counted, so the 64 MiB cap
                            // holds even without a declared length, and a change of saveGeneration
                            // aborts mid-file.
                            if (downloadedBytes > 64 * 1024 * 1024L || tabId != activity.saveGeneration) throw new IOException("download_cancelled");
                            local.write(buffer, 0, read);
                        }
                    }
                    message = null;
                    break;
                } finally {
                    connection.disconnect();
                }
            }
            // Reached when the loop ends without a finished copy: too many redirects, a hop that
            // is not a suite URL, or a stale generation.
            if (message != null) throw new IOException("download_blocked");
        } catch (Exception ignored) {
        }
        // Posted on success and on failure alike; title goes in as the notifier's reply target,
        // and downloadedBytes may be a partial count.
        activity.mainHandler.post(new DownloadResultNotifier(activity, tabId, title, message, downloadedBytes));
    }
}
