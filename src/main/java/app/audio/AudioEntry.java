package app.audio;

import java.io.File;

/**
 * One synthesized chunk's cache file: the account and learning epoch it belongs to, its 64-hex
 * cache key, and the text, language, engine voice and rate it is made from.
 */
public final class AudioEntry {
    public final String accountId;
    public final String learningEpoch;
    public final String cacheKey;
    public final String text;
    public final String language;
    public final String voice;
    public final float rate;
    public final File file;

    public AudioEntry(String accountId, String learningEpoch, String cacheKey, String text,
            String language, String voice, float rate, File file) {
        this.accountId = accountId;
        this.learningEpoch = learningEpoch;
        this.cacheKey = cacheKey;
        this.text = text;
        this.language = language;
        this.voice = voice;
        this.rate = rate;
        this.file = file;
    }

    /**
     * Compares field by field. null is never the same.
     */
    public final boolean isSameAs(AudioEntry other) {
        return other != null && accountId.equals(other.accountId)
                && learningEpoch.equals(other.learningEpoch) && cacheKey.equals(other.cacheKey)
                && text.equals(other.text) && language.equals(other.language)
                && voice.equals(other.voice) && rate == other.rate && file.equals(other.file);
    }
}
