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
    public final void onResult(boolean z, String string) {
        AudioBridge owner = this.owner;
        int _version = owner.generation;
        boolean ready = false;
        if (version == _version) {
            String expected =
            owner.expectedAccountId;
            if (expectedUrl.equals(expected)) {
                ready =
                AudioBridge.isAllowedUrl(owner.webView.getUrl());
            }
        }

        if (!ready) {
            return;
        }
        Boolean success = z;

        owner.postResult(callbackName, success, string);
    }
}
