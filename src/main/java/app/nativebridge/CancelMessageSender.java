/*
 * Posts a recording-cancelled JSON message with the given error over the bridge's current message
 * port. Nothing is sent while no port is set, and any failure while building or posting the
 * message is swallowed.
 */
package app.nativebridge;

import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import org.json.JSONObject;

public final class CancelMessageSender {
    public final AudioBridge owner;

    public CancelMessageSender(AudioBridge owner) {
        this.owner = owner;
    }

    public void sendCancel(String error) {
        WebMessagePort port = owner.messagePort;
        if (port != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("type", "recording-cancelled");
                json.put("error", error);
                port.postMessage(new WebMessage(json.toString()));
            } catch (Exception ignored) { }
        }
    }
}
