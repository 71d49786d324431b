/*
 * Performs one deferred WebView action on payload: open an app in the launcher, load a URL, or
 * send a denied reply.
 */
package app.nativebridge;

import android.net.Uri;

import com.calrinor.suite.MainActivity;

public final class UrlLoadTask implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final String payload;

    public UrlLoadTask(MainActivity activity, String payload, int action) {
        this.action = action;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (action) {
            case 0 -> activity.webView.loadUrl(activity.launcherUrl + "?open_app=" + Uri.encode(payload));
            case 1 -> {
                // When offline, contentFrame is reset to hold only the WebView before the load.
                if (activity.offline) {
                    activity.contentFrame.removeAllViews();
                    activity.contentFrame.addView(activity.webView);
                }
                activity.webView.loadUrl(payload);
            }
            // Here payload is the reply target, and the reply carries no JSON body, only the
            // output_authorization_denied error.
            default -> activity.postReply(payload, null, "output_authorization_denied");
        }
    }
}
