/*
 * Reports that OS printing has finished. Kind 0 only reposts a kind 1 copy of itself to the main
 * handler. Kind 1 fires the page's afterprint event and replies under tag with stage
 * os_print_finished.
 */
package app.nativebridge;

import android.os.Handler;
import android.webkit.WebView;

import com.calrinor.suite.MainActivity;

public final class PrintFinishTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final int id;
    public final String tag;

    public PrintFinishTask(MainActivity activity, int id, String tag, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.id = id;
        this.tag = tag;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0:
            Handler handler = activity.mainHandler;
            // The WebView call and the reply happen in the kind 1 copy, on the main handler's
            // thread.
            handler.post(new PrintFinishTask(activity, id, tag, 1));
            return;
        default:
            // A newer saveGeneration means the save context changed, so the event and reply are
            // skipped.
            if (id != activity.saveGeneration) {
                return;
            }
            try {
                WebView webView = activity.webView;
                String afterPrintEvent = "window.dispatchEvent(new Event(\"afterprint\"))";
                webView.evaluateJavascript(afterPrintEvent, null);
                // Any exception, e.g. from put, is swallowed and no reply is sent.
                activity.postReply(tag, MainActivity.resultJson(true, false).put("stage", "os_print_finished"), null);
            } catch (Exception ignored) { }
            return;
        }
    }
}
