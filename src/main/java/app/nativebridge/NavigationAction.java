/*
 * Runs one navigation step chosen by action code: 0 goes back in the WebView, 1 and 2 finish the
 * activity, 3 reloads, and any other value loads launcherUrl.
 */
package app.nativebridge;

import com.calrinor.suite.MainActivity;

public final class NavigationAction implements Runnable {
    public final int action;
    public final MainActivity activity;

    public NavigationAction(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (action) {
            case 0 -> activity.webView.goBack();
            case 1 -> activity.finish();
            case 2 -> activity.finish();
            case 3 -> activity.webView.reload();
            default -> activity.webView.loadUrl(activity.launcherUrl);
        }
    }
}
