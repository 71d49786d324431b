/*
 * Relays a result to the page under requestId only while the bridge's generation matches the
 * captured version and its page passes isAllowedUrl. No account id is compared, unlike
 * ForwardResultListener.
 */
package app.nativebridge;

import app.links.RecordCallback;

import org.json.JSONObject;

public final class JsonResultListener
implements RecordCallback {
    public final AudioBridge owner;
    public final int version;
    public final String requestId;

    public JsonResultListener(AudioBridge owner, int version, String requestId) {
        this.owner = owner;
        this.version = version;
        this.requestId = requestId;
    }

    @Override
    public void onResult(String error, JSONObject result) {
        if (version == owner.generation && AudioBridge.isAllowedUrl(owner.webView.getUrl())) {
            owner.postResult(requestId, result, error);
        }
    }
}
