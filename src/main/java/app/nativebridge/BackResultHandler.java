package app.nativebridge;

import com.calrinor.suite.MainActivity;

/**
 * The back button's answer from the page's back script. Kind 2: the page either handled back, or
 * is at its root, where back does what it does on a page that is not ready.
 */
public final class BackResultHandler {
    public final MainActivity activity;
    public final int kind;

    public BackResultHandler(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    public void onResult(boolean handled) {
        activity.leaving = false;
        if (handled || activity.isFinishing() || activity.isDestroyed()) return;
        activity.confirmLeave(activity.webView.canGoBack() ? new NavigationAction(activity, 0) : new NavigationAction(activity, 1));
    }
}
