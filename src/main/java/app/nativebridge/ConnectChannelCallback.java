package app.nativebridge;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import app.links.AppLinkUtils;

import com.calrinor.suite.MainActivity;

/**
 * Kind 0 opens a message channel for an AudioBridge, and other kinds do so for MainActivity. The
 * evaluated value is only cast to String.
 */
public final class ConnectChannelCallback
implements ValueCallback {
    public final int kind;
    public final Object target;
    public final int requestId;
    public final String expectedUrl;
    public final String connectToken;

    public ConnectChannelCallback(Object target, int requestId, String expectedUrl, String connectToken, int kind) {
        this.kind = kind;
        this.target = target;
        this.requestId = requestId;
        this.expectedUrl = expectedUrl;
        this.connectToken = connectToken;
    }

    @Override
    public final void onReceiveValue(Object awaitEvaluation) {
        switch (kind) {
        case 0:
            AudioBridge bridge = (AudioBridge) target;
            int requestId = this.requestId;
            String expectedUrl = this.expectedUrl;
            String token =
            this.connectToken;
            String response = (String) awaitEvaluation;
            WebView webView = bridge.webView;
            // A stale or duplicate callback does nothing. The generation must be unchanged, the
            // URL the same and allowed, and no port open yet.
            if (requestId != bridge.generation || !expectedUrl.equals(webView.getUrl()) || !AudioBridge.isAllowedUrl(expectedUrl) || bridge.messagePort != null) {
                return;
            }
            // Port 0 stays native. Port 1 is transferred to the page with a connect message
            // carrying the token.
            WebMessagePort[] ports = webView.createWebMessageChannel();
            bridge.messagePort = ports[0];
            ports[0].setWebMessageCallback(new NativeMessageHandler(bridge, requestId, 0));
            Uri expectedUri = Uri.parse(expectedUrl);
            WebMessagePort[] portArray2 = new WebMessagePort[0x1];
            String connectMessage = "english-native-connect:" + token;
            portArray2[0] = ports[1];
            webView.postWebMessage(new WebMessage(connectMessage, portArray2), Uri.parse(expectedUri.getScheme() + "://" + expectedUri.getAuthority()));
            return;
        default:
            MainActivity activity2 = (MainActivity) target;
            int processToken = this.requestId;
            String browserUrl = this.expectedUrl;
            String messageToken = this.connectToken;
            String awaitEvaluation2 = (String) awaitEvaluation;
            // Here the token must equal saveGeneration and the URL must be an app path.
            if (processToken != activity2.saveGeneration || !browserUrl.equals(activity2.webView.getUrl()) || !AppLinkUtils.isAppPath(browserUrl)) {
                return;
            }
            WebMessagePort[] messagePortArray4 = activity2.webView.createWebMessageChannel();
            activity2.bridgePort = messagePortArray4[0];
            messagePortArray4[0].setWebMessageCallback(new NativeMessageHandler(activity2, processToken, 1));
            Uri browserUri = Uri.parse(browserUrl);
            WebView webView3 = activity2.webView;
            WebMessagePort[] portArray = new WebMessagePort[0x1];
            String messageString = "mrtech-suite-connect:" + messageToken;
            portArray[0] = messagePortArray4[1];
            webView3.postWebMessage(new WebMessage(messageString, portArray), Uri.parse(browserUri.getScheme() + "://" + browserUri.getAuthority()));
            // Runs only after the connect message has been posted.
            activity2.dispatchExternalAuthReturn();
            return;
        }
    }
}
