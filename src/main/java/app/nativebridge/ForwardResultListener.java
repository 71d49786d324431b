package app.nativebridge;

import app.links.RecordCallback;

import org.json.JSONObject;

public final class ForwardResultListener
implements RecordCallback {
    public final AudioBridge owner;
    public final int version;
    public final String expectedName;
    public final String callbackName;

    public ForwardResultListener(AudioBridge owner, int version, String expectedName, String callbackName) {
        this.owner = owner;
        this.version = version;
        this.expectedName = expectedName;
        this.callbackName = callbackName;
    }

    /**
     * Forwards only while generation, expectedAccountId and allowed URL all still match. Otherwise
     * the result is dropped silently.
     */
    @Override
    public final void onResult(String error, JSONObject result) {
        if (version != owner.generation || !expectedName.equals(owner.expectedAccountId) || !AudioBridge.isAllowedUrl(owner.webView.getUrl())) {
            return;
        }
        owner.postResult(callbackName, result, error);
    }
}
