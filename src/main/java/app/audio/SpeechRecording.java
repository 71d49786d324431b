/*
 * Describes one recorded audio file and rejects malformed values in the constructor.
 */
package app.audio;

public final class SpeechRecording
{
    public final String path;
    public final String hash;
    public final long sizeBytes;
    public final long durationMillis;
    public final String voice;
    public final String id;

    public SpeechRecording(String path, String hash, long sizeBytes, long durationMillis, String voice, 
            String id)
    {
        // The id and hash are each 64 lowercase hex characters, and the path is exactly
        // "speech-recorded/v1/<id>/<a–g>.mp3". The size must be 100–16,777,216 bytes, the duration
        // 1–1,800,000 ms, and the voice 1–256 characters.
        if(path == null || id == null || !id.matches("[a-f0-9]{64}") || !path.matches("speech-recorded/v1/" + id + "/[a-g]\\.mp3") || hash == null || !hash.matches("[a-f0-9]{64}") || sizeBytes < 100L || sizeBytes > 0x1000000L || durationMillis < 1L || durationMillis > 0x1b7740L || voice == null || voice.isEmpty() || voice.length() > 256)
        {
            throw new IllegalArgumentException("invalid_recording");
        } else
        {
            this.path = path;
            this.hash = hash;
            this.sizeBytes = sizeBytes;
            this.durationMillis = durationMillis;
            this.voice = voice;
            this.id = id;
        }
    }

    public final boolean isSameAs(SpeechRecording other)
    {
        // All six fields must match; null gives false.
        return other != null && path.equals(other.path) && hash.equals(other.hash) && sizeBytes == other.sizeBytes && durationMillis == other.durationMillis && voice.equals(other.voice) && id.equals(other.id);
    }
}
