package app.audio;

import android.util.Base64;

import java.util.concurrent.atomic.AtomicInteger;

public final class PcmChunker {

    public final Recorder recorder;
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

    /**
     * Appends one sample to the buffer. The cursor lives in a one-element array so the position
     * persists across calls.
     */
    public void writeSample(short sample) {
        Recorder owner = recorder;
        int[] cursor = writeCursor;
        byte[] target = buffer;
        AtomicInteger pending = pendingCount;
        long expectedGeneration = generation;
        String expectedSessionId = sessionId;
        int offset = cursor[0];
        // Little-endian 16-bit PCM
        target[offset] = (byte) sample;
        target[offset + 1] = (byte) (sample >> 8);
        // Every 2048 bytes a chunk is sent, with at most four sends in flight
        if ((cursor[0] = offset + 2) == 2048) {
            // The cursor resets even when the chunk is dropped, so a busy or stale session loses
            // that chunk rather than stalling.
            cursor[0] = 0;
            if (pending.get() >= 4
                    || expectedGeneration != owner.generation || owner.stopped) {
                return;
            }
            // Encoded now because the next samples overwrite the same buffer.
            String data = Base64.encodeToString(target, Base64.NO_WRAP);
            // Incremented here and decremented by LivePcmSender, whether or not it sends.
            pending.incrementAndGet();
            owner.mainHandler.post(new LivePcmSender(
                    owner, expectedGeneration, expectedSessionId, data, pending));
        }
    }
}
