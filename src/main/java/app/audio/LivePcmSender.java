/*
 * Runs on the recorder's main handler to send one Base64 chunk of live microphone audio to the
 * page as a live-pcm event, unless the recording that produced the chunk has since ended.
 */
package app.audio;

import app.nativebridge.AudioBridge;

import java.util.concurrent.atomic.AtomicInteger;

public final class LivePcmSender implements Runnable {

    public final Recorder recorder;
    public final long generation;
    public final String sessionId;
    public final String encodedAudio;
    public final AtomicInteger pendingSends;

    public LivePcmSender(
            Recorder recorder,
            long generation,
            String sessionId,
            String encodedAudio,
            AtomicInteger pendingSends) {
        this.recorder = recorder;
        this.generation = generation;
        this.sessionId = sessionId;
        this.encodedAudio = encodedAudio;
        this.pendingSends = pendingSends;
    }

    @Override
    public void run() {
        try {
            // The chunk is dropped if a stop bumped the recorder generation after the chunk was
            // queued, if the recorder is stopped, or if the bridge is not ready yet.
            if (generation != recorder.generation || recorder.stopped
                    || !recorder.bridge.isReady()) return;
            AudioBridge.sendEvent(
                    (AudioBridge) recorder.host.activity, "live-pcm", sessionId, encodedAudio, null);
        } finally {
            // The in-flight slot that PcmChunker reserved is released here even when the chunk is
            // dropped or sending throws, so the four-send cap cannot stay full.
            pendingSends.decrementAndGet();
        }
    }
}
