/*
 * Links MainActivity's launcher bridge to the page. forward posts a JSON object over bridgePort,
 * sendEvent tags an event with a request id and then forwards it, and sendReply hands replies to
 * PostedTask.
 */
package app.nativebridge;

import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import app.audio.PostedTask;

import com.calrinor.suite.MainActivity;

import org.json.JSONObject;

public final class MessageForwarder {
    public final Object activity;

    public MessageForwarder(Object activity) { this.activity = activity; }

    public void forward(JSONObject object) {
        String generationPrefix = ((MainActivity) activity).saveGeneration + ":";
        String requestId = object.optString("request_id");
        // Only ids prefixed with the current saveGeneration and a colon pass: with saveGeneration
        // 7, 7:abc is sent but 6:abc is dropped. The launcher page must also be showing.
        if (!requestId.startsWith(generationPrefix) || !((MainActivity) activity).isLauncherPage()) return;
        WebMessagePort port = ((MainActivity) activity).bridgePort;
        if (port == null) return;

        try {
            // A port that fails to post drops the message without error.
            port.postMessage(new WebMessage(object.toString()));
        } catch (Exception ignored) { }
    }

    /** The launcher bridge's reply, delivered by PostedTask's reply rule. */
    public void sendReply(String id, JSONObject data, String error) {
        new PostedTask(((MainActivity) activity).launcherBridge, id, data, error).run();
    }

    public void sendEvent(String id, JSONObject event) {
        try {
            // put adds request_id to the caller's event object and returns that same object.
            forward(event.put("request_id", id));
        } catch (Exception ignored) { }
    }
}
