/*
 * Connects the main WebView's browser-side requests to the activity. File choosers are launched as
 * request 40, permission requests are deferred to the main handler, load progress drives the
 * progress bar, and popups open in a dialog. The shared state lives on the activity
 * (filePathCallback and dialog), so at most one chooser callback and one popup dialog are held at
 * a time.
 */
package app.nativebridge;

import android.app.Dialog;
import android.net.Uri;
import android.os.Message;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.audio.UiTask;

import com.calrinor.suite.MainActivity;

public final class MainChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public MainChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * An earlier chooser that was never answered gets null first. Request 40 is answered in
     * MainActivity.onActivityResult.
     */
    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        if (activity.filePathCallback != null) activity.filePathCallback.onReceiveValue(null);
        activity.filePathCallback = callback;
        try {
            activity.startActivityForResult(params.createIntent(), 40);
        } catch (Exception e) {
            // Cleared so that a later result for request 40 finds no callback to answer.
            activity.filePathCallback = null;
            callback.onReceiveValue(null);
        }
        // On every path, true tells the WebView that this client owns the callback; that is why
        // the failure branch must answer the callback itself.
        return true;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Posted rather than handled inline, so the decision runs in a later turn of the main
        // looper.
        activity.mainHandler.post(new UiTask(this, request, 10));
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        activity.progressBar.setProgress(progress);
    }

    /**
     * The page's popup (the sign-in window) opens in a dialog that replaces any earlier one.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        Dialog dialog = new Dialog(activity);
        WebView popup = new WebView(activity);
        popup.getSettings().setJavaScriptEnabled(true);
        popup.getSettings().setDomStorageEnabled(true);
        popup.setWebViewClient(new OAuthWebViewClient(activity, new boolean[] { true }, dialog));
        popup.setWebChromeClient(new DialogWebChromeClient(activity, dialog));
        dialog.setContentView(popup);
        dialog.setOnDismissListener(new WebDialogDismissListener(activity, popup, dialog));
        // Dismissing the old dialog runs the WebDialogDismissListener attached to that earlier
        // popup.
        if (activity.dialog != null) activity.dialog.dismiss();
        activity.dialog = dialog;
        dialog.show();
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(popup);
        // Handing the popup over through the transport and sending the message is what lets the
        // page's new window load into it.
        resultMsg.sendToTarget();
        return true;
    }
}
