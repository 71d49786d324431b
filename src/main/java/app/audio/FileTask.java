/*
 * Runnable that calls service.startPlayback with the file, recording entry and gain captured when
 * it was built, so starting playback can be queued and run later.
 */
package app.audio;

import com.calrinor.englishmaster.AudioService;

import java.io.File;

public final class FileTask implements Runnable {
    public final AudioService service;
    public final File file;
    public final RecordingEntry entry;
    public final float gain;

    public FileTask(AudioService audioService, File file, RecordingEntry entry, float gain) {
        super();
        this.service = audioService;
        this.file = file;
        this.entry = entry;
        this.gain = gain;
    }

    @Override
    public final void run() {
        this.service.startPlayback(this.file, this.entry, this.gain);
    }
}
