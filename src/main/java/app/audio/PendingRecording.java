/*
 * Tracks one in-flight recording request, keyed by account, learning epoch and requested speech.
 * It holds the request's Future, the resulting speech, its listeners and a last-used time.
 */
package app.audio;

import java.util.ArrayList;
import java.util.concurrent.Future;

public final class PendingRecording {
    public final String accountId;
    public final String learningEpoch;
    public final SpeechItem request;
    public Future pending;
    public SpeechItem current;
    public final ArrayList listeners = new ArrayList();
    public long lastUsed;

    public PendingRecording(String accountId, String learningEpoch, SpeechItem request) {
        super();
        this.accountId = accountId;
        this.learningEpoch = learningEpoch;
        this.request = request;
    }

    /**
     * A match needs the same account and epoch and an item whose recording isSameAs the requested
     * one. A null item never matches, and request.recording is dereferenced, so the stored request
     * must carry a recording.
     */
    public final boolean matches(String accountId, String learningEpoch, SpeechItem item) {
        return this.accountId.equals(accountId) && this.learningEpoch.equals(learningEpoch)
                && item != null && this.request.recording.isSameAs(item.recording);
    }
}
