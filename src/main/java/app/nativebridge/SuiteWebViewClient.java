/*
 * Controls what the app's WebView loads and ties each page load to the native bridges. Navigation
 * stays inside only for suite URLs, and a few fixed recording and pronunciation paths are answered
 * from native storage and bundled assets instead of the network. onPageStarted invalidates
 * everything bound to the previous page: generations, capture epochs, message ports, pending
 * files, installs and permission requests. onPageFinished injects the bridge script with a fresh
 * nonce and binds or notifies the audio service. Main-frame load errors, most HTTP errors and
 * every TLS error show the connection error screen.
 */
package app.nativebridge;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calrinor.englishmaster.AudioService;
import com.calrinor.suite.MainActivity;

import app.audio.PendingDownload;
import app.audio.PendingRecording;
import app.links.AppLinkUtils;
import auth.PermissionHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

public final class SuiteWebViewClient extends WebViewClient {

    public final MainActivity activity;

    public SuiteWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String u = request.getUrl().toString();
        // A user-initiated main-frame navigation to a site root is checked before the suite test,
        // so it opens externally even when isSuiteUrl would accept it.
        if (request.isForMainFrame() && request.hasGesture() && MainActivity.isSiteRoot(u)) {
            activity.openExternalLink(u);
            return true;
        }
        if (AppLinkUtils.isSuiteUrl(u)) {
            return false;
        }
        // Untrusted pages never load in the WebView; user-initiated ones open outside the app.
        if (request.isForMainFrame() && request.hasGesture()) {
            activity.openExternalLink(u);
        }
        return true;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view,
                                                            WebResourceRequest request) {
        // Only suite URLs are intercepted; returning null lets the WebView fetch the request
        // normally.
        if (!AppLinkUtils.isSuiteUrl(request.getUrl().toString())) return null;
        Uri uri = request.getUrl();
        String path = uri.getEncodedPath();
        if (path != null) {
            String recordingPrefix = null;
            for (String prefix : Arrays.asList(
                    "/BuildYourBusiness/assets/english-master/speech-recorded/",
                    "/ExampleWorkspace/assets/english-master/speech-recorded/")) {
                if (path.startsWith(prefix)) { recordingPrefix = prefix; break; }
            }
            if (recordingPrefix != null) {
                String file = path.substring(recordingPrefix.length());
                // Only words-ready.json, manifest.json and v1/<64 lowercase hex>/manifest.json are
                // served natively; any other name under the prefix, or a manifest name with
                // uppercase hex, goes to the network.
                if (! ("words-ready.json".equals(file) || "manifest.json".equals(file)
                        || file.matches("v1/[a-f0-9]{64}/manifest\\.json"))) return null;
                uri.getQueryParameter("libraryId");
                try {
                    byte[] b = AppLinkUtils.getRecordingBytes(activity, file);
                    // Missing bytes or any exception while reading fall back to the network;
                    // served files carry a one-year private cache header.
                    if (b == null) return null;
                    return new WebResourceResponse("application/json", "UTF-8", HttpURLConnection.HTTP_OK, "OK",
                            Collections.singletonMap("Cache-Control", "private, max-age=31536000"),
                            new ByteArrayInputStream(b));
                } catch (Exception ignored) { return null; }
            }
            // Pronunciation data is served from the bundled assets.
            String pronunciationPrefix = null;
            for (String prefix : Arrays.asList(
                    "/BuildYourBusiness/assets/english-master/pronunciation/",
                    "/ExampleWorkspace/assets/english-master/pronunciation/")) {
                if (path.startsWith(prefix)) { pronunciationPrefix = prefix; break; }
            }
            if (pronunciationPrefix == null) return null;
            String file = path.substring(pronunciationPrefix.length());
            // Only these five names reach getAssets().open, so no other asset path can be
            // requested through this prefix; the license files are sent as text/plain.
            if (! ("vocab-v1.json".equals(file) || "lexicon-v1.json".equals(file)
                    || "regressor-v1.json".equals(file) || "MODEL-LICENSE.txt".equals(file)
                    || "CMUDICT-LICENSE.txt".equals(file))) return null;
            try {
                return new WebResourceResponse(file.endsWith("json") ? "application/json" : "text/plain",
                        "UTF-8", HttpURLConnection.HTTP_OK, "OK",
                        Collections.singletonMap("Cache-Control", "private, max-age=31536000"),
                        activity.getAssets().open("speech/pronunciation/" + file));
            } catch (IOException ignored) { return null; }
        }
        return null;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap icon) {
        // Advancing saveGeneration makes activity-channel handlers stale; any running launcher
        // install is flagged cancelled and its connection dropped.
        activity.saveGeneration++;
        LauncherBridge installer = activity.launcherBridge;
        installer.cancelled = true;
        HttpURLConnection connection = installer.activeConnection;
        if (connection != null) connection.disconnect();
        PermissionHandler permissions = activity.mediaPermissions;
        PermissionRequest pendingRequest = permissions.pendingRequest;
        if (pendingRequest != null) {
            // A media permission request left from the old page is denied and cleared.
            pendingRequest.deny();
            permissions.pendingRequest = null;
        }
        AudioBridge bridge = activity.suiteBridge;
        // A new generation makes handlers bound to the old audio port drop their messages.
        // Advancing captureEpoch outdates epochs captured by pending record or live starts.
        bridge.generation++;
        bridge.captureEpoch += 1L;
        bridge.mediaController.reset();
        bridge.speechController.abortRecording();
        bridge.expectedAccountId = "";
        AudioService service = bridge.audioService;
        if (service != null) {
            PendingDownload download = service.download;
            // Same cancellation rule as speech-prepare-cancel: the current download only if it is
            // not the waiting one, and a recording request only while it has no current recording.
            if (download != null && download != service.waitingDownload) service.cancelDownload();
            PendingRecording recording = service.pendingRecording;
            if (recording != null && recording.current == null) service.cancelRecordingRequest();
        }
        WebMessagePort audioPort = bridge.messagePort;
        if (audioPort != null) {
            audioPort.close();
            bridge.messagePort = null;
        }
        if (bridge.audioService != null && url != null
                && (url.contains("/user-login.php") || url.contains("logout"))) {
            bridge.audioService.setAccount("");
        }
        activity.loading = true;
        activity.workspaceReady = false;
        activity.sessionKey = "";
        activity.offline = false;
        activity.closePendingFiles();
        if (activity.bridgePort != null) { activity.bridgePort.close(); activity.bridgePort = null; }
        // The window stays secure until a state message reports demo as false.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        activity.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        activity.progressBar.setVisibility(View.GONE);
        CookieManager.getInstance().flush();
        // Offline pages and non-app paths get no bridge and no audio service.
        if (activity.offline || !AppLinkUtils.isAppPath(url)) return;
        if (activity.bridgePort == null) {
            // Each injection uses a new nonce substituted into the bridge script;
            // ConnectChannelCallback receives it along with the generation and the URL at
            // injection time.
            String nonce = UUID.randomUUID().toString();
            int generation = activity.saveGeneration;
            String expectedPage = activity.webView.getUrl();
            activity.webView.evaluateJavascript(activity.bridgeScript.replace("__suite_nonce__", nonce),
                    new ConnectChannelCallback(activity, generation, expectedPage, nonce, 1));
        }
        AudioBridge bridge = activity.suiteBridge;
        Context context = bridge.activity;
        if (AudioBridge.isAllowedUrl(bridge.webView.getUrl())) {
            // The service is bound once per activity; on later page loads, if it is already
            // connected, onPageReady is called instead.
            if (!bridge.serviceBound) {
                bridge.serviceBound = context.bindService(new Intent(context, AudioService.class),
                        bridge.serviceConnection, Context.BIND_AUTO_CREATE);
            } else if (bridge.serviceConnected) {
                bridge.onPageReady();
            }
        }
        activity.dispatchExternalAuthReturn();
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) MainActivity.showConnectionError(activity);
    }

    @Override
    public final void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        // 401 and 403 responses are excluded and leave the loaded page showing.
        if (request.isForMainFrame() && response.getStatusCode() >= 400
                && response.getStatusCode() != HttpURLConnection.HTTP_UNAUTHORIZED
                && response.getStatusCode() != HttpURLConnection.HTTP_FORBIDDEN) {
            MainActivity.showConnectionError(activity);
        }
    }

    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Every TLS error cancels the load; there is no path that proceeds.
        handler.cancel();
        MainActivity.showConnectionError(activity);
    }
}
