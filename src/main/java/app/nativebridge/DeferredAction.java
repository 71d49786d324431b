/*
 * Holds a target and a payload for later use. isReady reads them as an AudioBridge and its
 * WebView. complete reads them as a MainActivity and a Runnable.
 */
package app.nativebridge;

import android.webkit.WebView;

import com.calrinor.suite.MainActivity;

public final class DeferredAction {
    public final int kind;
    public final Object target;
    public final Object payload;

    public DeferredAction(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Both branches give the same answer: ready when the app is visible and the WebView's current
     * URL passes isAllowedUrl.
     */
    public boolean isReady() {
        switch (kind) {
            default:
                AudioBridge bridge = (AudioBridge) target;
                WebView webView = (WebView) payload;
                return bridge.appVisible && AudioBridge.isAllowedUrl(webView.getUrl());
            case 0:
                AudioBridge bridge2 = (AudioBridge) target;
                WebView webView2 = (WebView) payload;
                return bridge2.appVisible && AudioBridge.isAllowedUrl(webView2.getUrl());
        }
    }

    public void complete(boolean confirmed) {
        MainActivity activity = (MainActivity) target;
        Runnable runnable =
        (Runnable) payload;
        // leaving is reset whether or not the action runs. The Runnable runs only when confirmed
        // and the activity is neither finishing nor destroyed.
        activity.leaving = false;
        if (confirmed && !activity.isFinishing() && !activity.isDestroyed()) {
            runnable.run();
        }
    }
}
