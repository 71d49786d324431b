package app.audio;

import app.links.RecordingLibrary;

/**
 * Pairs a recording with the RecordingLibrary it was checked against.
 */
public final class RecordingEntry
{
    public final SpeechRecording recording;
    public final RecordingLibrary library;

    public RecordingEntry(SpeechRecording recording, RecordingLibrary library)
    {
        this.recording = recording;
        this.library = library;
    }
}
