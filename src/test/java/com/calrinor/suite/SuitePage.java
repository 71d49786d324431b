package com.calrinor.suite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.calrinor.englishmaster.AudioService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;

/**
 * Plays the web page for tests, as shared/PROJECT.md describes: the app starts from its launcher
 * intent, page loads finish, the page's scripts answer and the page talks over the message ports
 * that the app creates.
 */
public final class SuitePage {
    public static final String SITE = "https://vendor.example";
    public static final String ENGLISH_TOOL = SITE + "/BuildYourBusiness/tools/english-master.php";

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public AudioService service;

    private SuitePage(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    /** Starts the app from the manifest's launcher intent. */
    public static SuitePage start() {
        Application app = RuntimeEnvironment.getApplication();
        return new SuitePage(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public static SuitePage start(Intent intent) {
        return new SuitePage(intent);
    }

    /** The URL the WebView was last told to load, or its current page. */
    public String url() {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    /** Finishes loading the page that the WebView was last told to load. */
    public void finishLoad() {
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        client.onPageStarted(activity.webView, url(), null);
        client.onPageFinished(activity.webView, url());
        idle();
    }

    /** Navigates to a page of the site and finishes its load. */
    public void open(String url) {
        activity.webView.loadUrl(url);
        finishLoad();
    }

    /** Answers the last script that the app evaluated in the page. */
    @SuppressWarnings("unchecked")
    public void answerScript(String value) {
        ValueCallback<String> callback = shadowOf(activity.webView).getLastEvaluatedJavascriptCallback();
        callback.onReceiveValue(value);
        idle();
    }

    /** The page's end of the newest message channel that the app created. */
    public RoboWebMessagePort pagePort() {
        List<RoboWebMessagePort[]> ports = shadowOf(activity.webView).getCreatedPorts();
        return ports.isEmpty() ? null : ports.get(ports.size() - 1)[1];
    }

    /** Finishes the launcher's load and runs the injected bridge script: the suite channel. */
    public RoboWebMessagePort connectSuite() {
        finishLoad();
        answerScript("true");
        return pagePort();
    }

    /**
     * Opens the English tool's page with the audio service bound as the system would bind it, and
     * answers the audio channel's script: the audio channel.
     */
    public RoboWebMessagePort connectAudio() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.binder);
        open(ENGLISH_TOOL);
        answerScript("true");
        return pagePort();
    }

    /** Posts a message from the page and returns the reply carrying its id. */
    public JSONObject ask(RoboWebMessagePort port, JSONObject message) throws Exception {
        String id = message.optString("id");
        int seen = port.getReceivedMessages().size();
        port.postMessage(new WebMessage(message.toString()));
        JSONObject[] reply = new JSONObject[1];
        await(() -> {
            List<String> received = port.getReceivedMessages();
            for (int index = seen; index < received.size(); index++) {
                JSONObject json = parse(received.get(index));
                if (json != null && id.equals(json.optString("id", null))) {
                    reply[0] = json;
                    return true;
                }
            }
            return false;
        });
        return reply[0];
    }

    /** Every message the page has received on the port, parsed. */
    public static List<JSONObject> received(RoboWebMessagePort port) {
        List<JSONObject> messages = new ArrayList<>();
        for (String raw : port.getReceivedMessages()) {
            JSONObject json = parse(raw);
            if (json != null) messages.add(json);
        }
        return messages;
    }

    /** The newest message of the given type that the page has received, or null. */
    public static JSONObject lastOfType(RoboWebMessagePort port, String type) {
        List<JSONObject> messages = received(port);
        for (int index = messages.size() - 1; index >= 0; index--) {
            if (type.equals(messages.get(index).optString("type"))) return messages.get(index);
        }
        return null;
    }

    /** A request of the page, as the WebView hands it to the app's client. */
    public static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static JSONObject parse(String raw) {
        try {
            return new JSONObject(raw);
        } catch (Exception notJson) {
            return null;
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while background threads work, until the condition holds (20 s at most). */
    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
