/*
 * Pairs a recording AudioRecord with the sample rate openRecord chose for it, since the rate may
 * be 16, 44.1 or 48 kHz.
 */
package app.audio;

import android.media.AudioRecord;

public final class RecordingHandle {

    public final AudioRecord record;
    public final int sampleRate;

    public RecordingHandle(AudioRecord record, int sampleRate) {
        this.record = record;
        this.sampleRate = sampleRate;
    }
}
