/*
 * Holds one spoken segment, checked in the constructor so that an invalid item throws
 * IllegalArgumentException instead of being built.
 */
package app.audio;

public final class SpeechItem
{
    public final String text;
    public final String language;
    public final String voice;
    public final float rate;
    public final int pauseMillis;
    public final SpeechRecording recording;

    public SpeechItem(String text, String language, String voice, double rate, int pauseMillis, SpeechRecording recording)
    {
        // Text must be non-blank and at most 5000 characters.
        if (text == null || text.trim().isEmpty() || text.length() > 5000)
        {
            throw new IllegalArgumentException("invalid_text");
        }
        // For example, "en", "ar" and "en-US" pass, while "fr" fails.
        if (language == null || !language.matches("(en|ar)(-[A-Za-z]{2,8})?"))
        {
            throw new IllegalArgumentException("invalid_language");
        }
        // The rate must be finite and within 0.5–2.0 inclusive, and the pause within 0–30000 ms.
        if (voice == null || voice.length() > 256 || !Double.isFinite(rate) || rate < 0.5 || rate > 2.0 || pauseMillis < 0 || pauseMillis > 30000)
        {
            throw new IllegalArgumentException("invalid_voice_rate_or_pause");
        }
        // A recording must have the same voice as the item, and the voice prefix must match the
        // language: Arabic for "ar…", English otherwise.
        if (recording != null && (!recording.voice.equals(voice) || (language.startsWith("ar") ? !voice.startsWith("MrTech Arabic (") : !voice.startsWith("MrTech English "))))
        {
            throw new IllegalArgumentException("recording_voice_mismatch");
        }
        this.text = text;
        this.language = language;
        this.voice = voice;
        // Stored as a float only after the checks have run on the double.
        this.rate = (float)rate;
        this.pauseMillis = pauseMillis;
        this.recording = recording;
    }
}
