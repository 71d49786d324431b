package app.nativebridge;

import android.content.Intent;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import app.audio.Recorder;
import app.links.AppLinkUtils;
import app.links.RecordingSession;

import com.calrinor.englishmaster.AudioService;
import com.calrinor.suite.MainActivity;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The English Master page's native side: the audio channel (port 0), the bound AudioService and
 * both microphone captures. Everything runs on the main thread.
 */
public final class AudioBridge {
    public final MainActivity activity;
    public final WebView webView;
    public final AudioServiceConnection serviceConnection;
    public final MessageForwarder forwarder;
    public final RecordingSession mediaController;
    public final Recorder speechController;
    public int generation;
    public WebMessagePort messagePort;
    public AudioService audioService;
    public boolean serviceBound;
    public boolean serviceConnected;
    public boolean appVisible;
    public String expectedAccountId = "";
    public long captureEpoch;
    public int readyGeneration;
    public String pairingToken = "";

    public AudioBridge(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        serviceConnection = new AudioServiceConnection(this);
        forwarder = new MessageForwarder(this);
        mediaController = new RecordingSession(activity, new DeferredAction(this, webView, 0), new CancelMessageSender(this));
        speechController = new Recorder(activity, new DeferredAction(this, webView, 1), forwarder);
    }

    /**
     * The English Master tool page is the only page that gets the audio channel.
     */
    public static boolean isAllowedUrl(String url) {
        try {
            return AppLinkUtils.isAppPath(url) && "/BuildYourBusiness/tools/english-master.php".equals(AppLinkUtils.normalizePath(url));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The script arms the page for "english-native-connect:<token>"; its answer lets
     * ConnectChannelCallback kind 0 open the channel and post the page's port with that message.
     */
    public void injectBridge() {
        String url = webView.getUrl();
        if (messagePort != null || !isAllowedUrl(url)) return;
        String token = UUID.randomUUID().toString();
        webView.evaluateJavascript("(()=>{const t='english-native-connect:" + token + "';addEventListener('message',function h(e){if(e.data!==t||!e.ports||!e.ports[0])return;removeEventListener('message',h);window.EnglishMasterNativePort=e.ports[0];dispatchEvent(new CustomEvent('english-native-port',{detail:e.ports[0]}));});return true;})()",
                new ConnectChannelCallback(this, generation, url, token, 0));
    }

    /**
     * A new page load closed the old port in onPageStarted, so the channel is offered again.
     */
    public void onPageReady() {
        injectBridge();
    }

    /**
     * Playback keeps running after the page unbinds once the service is in the foreground.
     */
    public void startAudioService() {
        activity.startForegroundService(new Intent(activity, AudioService.class).setAction("foreground"));
    }

    public void postResult(String id, Object value, String error) {
        WebMessagePort port = messagePort;
        if (port == null) return;
        try {
            JSONObject reply = new JSONObject().put("id", id);
            if (error == null) reply.put("value", value);
            else reply.put("error", error);
            port.postMessage(new WebMessage(reply.toString()));
        } catch (Exception ignored) { }
    }

    public void postBooleanResult(String id, String error) {
        postResult(id, error == null ? Boolean.TRUE : null, error);
    }

    public void publishState(JSONObject status, JSONArray voices, JSONArray queue) {
        WebMessagePort port = messagePort;
        if (port == null || !isAllowedUrl(webView.getUrl())) return;
        try {
            port.postMessage(new WebMessage(new JSONObject().put("type", "state").put("status", status)
                    .put("voices", voices).put("queue", queue).toString()));
        } catch (Exception ignored) { }
    }

    /**
     * Live capture events reach only the page generation and account that the last accepted
     * live-start came from.
     */
    public static void sendEvent(AudioBridge bridge, String type, String session, String value, String error) {
        WebMessagePort port = bridge.messagePort;
        if (port == null || bridge.readyGeneration != bridge.generation || !bridge.expectedAccountId.equals(bridge.pairingToken)
                || !isAllowedUrl(bridge.webView.getUrl())) return;
        try {
            port.postMessage(new WebMessage(new JSONObject().put("type", type).put("session", session)
                    .put("value", value).put("error", error).toString()));
        } catch (Exception ignored) { }
    }
}
