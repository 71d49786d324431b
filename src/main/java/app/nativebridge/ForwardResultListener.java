/*
 * Relays a record result to the page through postResult under requestId. It does so only while the
 * bridge's generation and expectedAccountId still equal the values captured at creation and the
 * current page passes isAllowedUrl; otherwise the result is dropped silently.
 */
package app.nativebridge;

import app.links.RecordCallback;

import org.json.JSONObject;

public final class ForwardResultListener
implements RecordCallback {
    public final AudioBridge owner;
    public final int version;
    public final String expectedAccountId;
    public final String requestId;

    public ForwardResultListener(AudioBridge owner, int version, String expectedAccountId, String requestId) {
        this.owner = owner;
        this.version = version;
        this.expectedAccountId = expectedAccountId;
        this.requestId = requestId;
    }

    @Override
    public final void onResult(String error, JSONObject result) {
        if (version != owner.generation || !expectedAccountId.equals(owner.expectedAccountId) || !AudioBridge.isAllowedUrl(owner.webView.getUrl())) {
            return;
        }
        owner.postResult(requestId, result, error);
    }
}
