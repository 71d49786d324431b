/*
 * Packs 16-bit samples into a shared 2048-byte buffer and, each time the buffer fills,
 * Base64-encodes it and posts a LivePcmSender to the recorder's main handler. The write position
 * lives in a one-element array and the in-flight count in an AtomicInteger shared with the
 * senders. The buffer is reused for the next chunk, so it must be encoded before more samples are
 * written.
 */
package app.audio;

import android.util.Base64;

import java.util.concurrent.atomic.AtomicInteger;

public final class PcmChunker {

    public final Recorder recorder;
    /**
     * writeCursor[0] is the next byte offset in buffer; it steps by 2 from 0, so it stays even and
     * wraps back to 0 when it reaches 2048.
     */
    public final int[] writeCursor;
    public final byte[] buffer;
    public final AtomicInteger pendingCount;
    public final long generation;
    public final String sessionId;

    public PcmChunker(
            Recorder recorder,
            int[] writeCursor,
            byte[] buffer,
            AtomicInteger pendingCount,
            long generation,
            String sessionId) {
        this.recorder = recorder;
        this.writeCursor = writeCursor;
        this.buffer = buffer;
        this.pendingCount = pendingCount;
        this.generation = generation;
        this.sessionId = sessionId;
    }

    public void writeSample(short sample) {
        int offset = writeCursor[0];
        // Little-endian 16-bit PCM
        buffer[offset] = (byte) sample;
        buffer[offset + 1] = (byte) (sample >> 8);
        // Every 2048 bytes a chunk is sent, with at most four sends in flight
        if ((writeCursor[0] = offset + 2) == 2048) {
            writeCursor[0] = 0;
            // The cursor is already reset, so a chunk skipped here is lost and the next chunk
            // starts at offset 0. For example, 1024 samples fill one chunk, which is 64 ms of
            // audio at 16 kHz; with four sends pending, that chunk is discarded.
            if (pendingCount.get() >= 4
                    || generation != recorder.generation || recorder.stopped) {
                return;
            }
            String data = Base64.encodeToString(buffer, Base64.NO_WRAP);
            pendingCount.incrementAndGet();
            recorder.mainHandler.post(new LivePcmSender(
                    recorder, generation, sessionId, data, pendingCount));
        }
    }
}
