package app.nativebridge;

public final class ResultNotifier {
    public final AudioBridge owner;
    public final int version;
    public final String expectedUrl;
    public final String callbackName;

    public ResultNotifier(AudioBridge owner, int version, String expectedUrl, String callbackName) {
        this.owner = owner;
        this.version = version;
        this.expectedUrl = expectedUrl;
        this.callbackName = callbackName;
    }

    /**
     * The result is dropped unless the generation is unchanged, expectedUrl still equals
     * expectedAccountId and the current page is allowed. The flag is boxed for postResult.
     */
    public final void onResult(boolean success, String error) {
        boolean ready = false;
        if (version == owner.generation) {
            if (expectedUrl.equals(owner.expectedAccountId)) {
                ready = AudioBridge.isAllowedUrl(owner.webView.getUrl());
            }
        }

        if (!ready) {
            return;
        }

        owner.postResult(callbackName, success, error);
    }
}
