/*
 * On dismissal of a dialog that hosts its own WebView, cookies are flushed, the WebView is stopped
 * and destroyed, and activity.dialog is cleared. It is cleared only if it still refers to this
 * dialog, so a newer dialog stays tracked.
 */
package app.nativebridge;

import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.calrinor.suite.MainActivity;

public final class WebDialogDismissListener
implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final WebView webView;
    public final Dialog dialog;

    public WebDialogDismissListener(MainActivity mainActivity, WebView webView, Dialog dialog) {
        this.activity = mainActivity;
        this.webView = webView;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        CookieManager.getInstance().flush();
        this.webView.stopLoading();
        // Loading stops before destroy; this WebView must not be used after this line.
        this.webView.destroy();
        if (activity.dialog == this.dialog) {
            activity.dialog = null;
        }
    }
}
