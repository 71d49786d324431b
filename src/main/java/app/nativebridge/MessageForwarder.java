package app.nativebridge;

import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import com.calrinor.suite.MainActivity;

import org.json.JSONObject;

public final class MessageForwarder {
    public final Object activity;

    public MessageForwarder(Object activity) { this.activity = activity; }

    /**
     * Forwards only when request_id starts with the current save generation and a colon, e.g.
     * 7:abc for generation 7. Also requires the launcher page and a connected port. Send errors
     * are ignored.
     */
    public void forward(JSONObject object) {
        String generationPrefix = ((MainActivity) activity).saveGeneration + ":";
        String requestId = object.optString("request_id");
        if (!requestId.startsWith(generationPrefix) || !((MainActivity) activity).isLauncherPage()) return;
        WebMessagePort port = ((MainActivity) activity).bridgePort;
        if (port == null) return;

        try {
            port.postMessage(new WebMessage(object.toString()));
        } catch (Exception ignored) { }
    }

    /**
     * The id is "generation:pageId"; the reply reaches the page under its own id, and only while
     * that generation is current and the suite channel is open on the launcher page.
     */
    public void sendReply(String id, JSONObject data, String error) {
        MainActivity main = (MainActivity) activity;
        String[] parts = id == null ? new String[0] : id.split(":", 2);
        if (parts.length == 2 && parts[0].equals(Integer.toString(main.saveGeneration)) && main.isBridgeReady()) {
            main.postReply(parts[1], data, error);
        }
    }

    public void sendEvent(String id, JSONObject event) {
        try {
            forward(event.put("request_id", id));
        } catch (Exception ignored) { }
    }
}
