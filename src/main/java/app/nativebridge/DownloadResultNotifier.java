/*
 * Reports a finished download on the main thread by posting a JSON reply with the byte count to
 * the page, and shows a short Arabic or English toast when there is no reply target.
 */
package app.nativebridge;

import android.widget.Toast;

import com.calrinor.suite.MainActivity;

public final class DownloadResultNotifier implements Runnable {
    public final MainActivity activity;
    public final String fileUrl;
    public final String error;
    public final long byteCount;
    public final int tabId;

    public DownloadResultNotifier(MainActivity activity, int tabId, String fileUrl, String error, long byteCount) {
        this.activity = activity;
        this.tabId = tabId;
        this.fileUrl = fileUrl;
        this.error = error;
        this.byteCount = byteCount;
    }

    @Override
    public void run() {
        // A result whose tabId no longer equals saveGeneration belongs to a superseded save and is
        // dropped with no reply and no toast.
        if (tabId != activity.saveGeneration) return;
        boolean success = error == null;
        // Any exception, such as a JSON error from put or a failure in postReply, is swallowed,
        // and the toast is then skipped too.
        try {
            activity.postReply(fileUrl,
                    MainActivity.resultJson(success, false).put("bytes", byteCount), error);
            if (fileUrl == null) {
                String message = error == null
                        ? (activity.arabic ? "تم حفظ الملف" : "File saved")
                        : (activity.arabic ? "تعذر التنزيل" : "Download failed");
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {
        }
    }
}
