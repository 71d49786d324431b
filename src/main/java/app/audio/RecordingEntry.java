package app.audio;

import app.links.RecordingLibrary;

/**
 * Pairs a recording with its RecordingLibrary callback.
 */
public final class RecordingEntry
{
    public final SpeechRecording recording;
    public final RecordingLibrary callback;

    public RecordingEntry(SpeechRecording recording, RecordingLibrary callback)
    {
        this.recording = recording;
        this.callback = callback;
    }
}
