/*
 * Acts on the result of a script run in the WebView, removing the returned request and time that
 * NativeAuthManager stored, but only while the stored value still equals the one this callback was
 * built with.
 */
package auth;

import android.content.SharedPreferences;
import android.webkit.ValueCallback;

/**
 * Clears the stored returned request once the page confirms it with "true".
 */
public final class ReturnClearCallback implements ValueCallback {

    public final NativeAuthManager manager;
    public final String expectedRequest;

    public ReturnClearCallback(NativeAuthManager manager, String expectedRequest) {
        this.manager = manager;
        this.expectedRequest = expectedRequest;
    }

    @Override
    public final void onReceiveValue(Object callbackResult) {
        String result = (String) callbackResult;
        SharedPreferences prefs = manager.prefs;
        if ("true".equals(result)) {
            String returned = prefs.getString("returned", "");
            // A different returned request stored since then does not match and is kept.
            if (expectedRequest.equals(returned)) {
                prefs.edit().remove("returned").remove("returnedAt").apply();
            }
        }
    }
}
