package app.audio;

import java.util.ArrayList;
import java.util.concurrent.Future;

/**
 * Tracks one in-flight recording request, the current item, and the listeners waiting for the
 * result.
 */
public final class PendingRecording {
    public final String key;
    public final String voice;
    public final SpeechItem request;
    public Future pending;
    public SpeechItem current;
    public final ArrayList listeners = new ArrayList();
    public long lastUsed;

    public PendingRecording(String key, String voice, SpeechItem request) {
        super();
        this.key = key;
        this.voice = voice;
        this.request = request;
    }

    /**
     * A null item never matches. Recordings are compared with isSameAs, not identity.
     */
    public final boolean matches(String key, String voice, SpeechItem item) {
        return this.key.equals(key) && this.voice.equals(voice) && item != null
                && this.request.recording.isSameAs(item.recording);
    }
}
