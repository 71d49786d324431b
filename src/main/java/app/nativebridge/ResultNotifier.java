package app.nativebridge;

public final class ResultNotifier {
    public final AudioBridge owner;
    public final int version;
    public final String expectedAccountId;
    public final String requestId;

    public ResultNotifier(AudioBridge owner, int version, String expectedAccountId, String requestId) {
        this.owner = owner;
        this.version = version;
        this.expectedAccountId = expectedAccountId;
        this.requestId = requestId;
    }

    /**
     * The result is dropped unless the generation and the bridge's expectedAccountId are
     * unchanged and the current page is allowed. The flag is boxed for postResult.
     */
    public final void onResult(boolean success, String error) {
        boolean ready = false;
        if (version == owner.generation) {
            if (expectedAccountId.equals(owner.expectedAccountId)) {
                ready = AudioBridge.isAllowedUrl(owner.webView.getUrl());
            }
        }

        if (!ready) {
            return;
        }

        owner.postResult(requestId, success, error);
    }
}
