/*
 * Runs after a page evaluation finishes and, if the page is still the expected one, opens a
 * WebMessage channel to it. Kind 0 serves the AudioBridge and any other kind serves MainActivity.
 * The native end is kept on the target and wired to a NativeMessageHandler. The other end is
 * posted to the page with a connect message carrying the token.
 */
package app.nativebridge;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import app.links.AppLinkUtils;

import com.calrinor.suite.MainActivity;

public final class ConnectChannelCallback
implements ValueCallback {
    public final int kind;
    public final Object target;
    public final int generation;
    public final String expectedUrl;
    public final String connectToken;

    public ConnectChannelCallback(Object target, int generation, String expectedUrl, String connectToken, int kind) {
        this.kind = kind;
        this.target = target;
        this.generation = generation;
        this.expectedUrl = expectedUrl;
        this.connectToken = connectToken;
    }

    @Override
    public final void onReceiveValue(Object awaitEvaluation) {
        switch (kind) {
        case 0:
            AudioBridge bridge = (AudioBridge) target;
            String response = (String) awaitEvaluation;
            WebView webView = bridge.webView;
            // Stale callbacks are dropped: a newer generation, a page that moved off expectedUrl,
            // a URL failing isAllowedUrl, or an existing port all stop here. An existing port is
            // never replaced by this branch.
            if (generation != bridge.generation || !expectedUrl.equals(webView.getUrl()) || !AudioBridge.isAllowedUrl(expectedUrl) || bridge.messagePort != null) {
                return;
            }
            WebMessagePort[] ports = webView.createWebMessageChannel();
            bridge.messagePort = ports[0];
            ports[0].setWebMessageCallback(new NativeMessageHandler(bridge, generation, 0));
            Uri expectedUri = Uri.parse(expectedUrl);
            String connectMessage = "english-native-connect:" + connectToken;
            webView.postWebMessage(new WebMessage(connectMessage, new WebMessagePort[] { ports[1] }), Uri.parse(expectedUri.getScheme() + "://" + expectedUri.getAuthority()));
            return;
        default:
            MainActivity activity = (MainActivity) target;
            String suiteResponse = (String) awaitEvaluation;
            // Here the generation must equal saveGeneration and the URL must be an app path.
            if (generation != activity.saveGeneration || !expectedUrl.equals(activity.webView.getUrl()) || !AppLinkUtils.isAppPath(expectedUrl)) {
                return;
            }
            // Unlike kind 0, an existing bridgePort is not checked, so a new channel overwrites
            // it.
            WebMessagePort[] suitePorts = activity.webView.createWebMessageChannel();
            activity.bridgePort = suitePorts[0];
            suitePorts[0].setWebMessageCallback(new NativeMessageHandler(activity, generation, 1));
            Uri browserUri = Uri.parse(expectedUrl);
            String messageString = "mrtech-suite-connect:" + connectToken;
            activity.webView.postWebMessage(new WebMessage(messageString, new WebMessagePort[] { suitePorts[1] }), Uri.parse(browserUri.getScheme() + "://" + browserUri.getAuthority()));
            // The external auth return is dispatched only after the port has been handed to the
            // page.
            activity.dispatchExternalAuthReturn();
            return;
        }
    }
}
