/*
 * Chrome client for a WebView shown in a dialog: a close request from the page is handled after a
 * short delay, and every page permission request is refused.
 */
package app.nativebridge;

import android.app.Dialog;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.calrinor.suite.MainActivity;

import app.audio.UiTask;

public final class DialogWebChromeClient extends WebChromeClient {
    public final MainActivity activity;
    public final Dialog dialog;

    public DialogWebChromeClient(MainActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onCloseWindow(WebView window) {
        // The close is not done here; a UiTask with code 11 and the dialog is posted to the main
        // handler to run 250 ms later.
        activity.mainHandler.postDelayed(new UiTask(this, dialog, 11), 250);
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        request.deny();
    }
}
