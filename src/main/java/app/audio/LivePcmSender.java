package app.audio;

import app.nativebridge.AudioBridge;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs on the main thread. It sends one encoded chunk unless the generation is stale, the recorder
 * has stopped or the bridge is not ready.
 */
public final class LivePcmSender implements Runnable {

    public final Recorder recorder;
    public final long generation;
    public final String text;
    public final String encodedAudio;
    public final AtomicInteger pendingSends;

    public LivePcmSender(
            Recorder recorder,
            long generation,
            String text,
            String encodedAudio,
            AtomicInteger pendingSends) {
        this.recorder = recorder;
        this.generation = generation;
        this.text = text;
        this.encodedAudio = encodedAudio;
        this.pendingSends = pendingSends;
    }

    @Override
    public void run() {
        Recorder owner = recorder;
        long expectedGeneration = generation;
        String expectedText = text;
        String expectedAudio = encodedAudio;
        AtomicInteger pending = pendingSends;
        try {
            if (expectedGeneration != owner.generation || owner.stopped
                    || !owner.bridge.isReady()) return;
            AudioBridge.sendEvent(
                    (AudioBridge) owner.host.activity, "live-pcm", expectedText, expectedAudio, null);
        } finally {
            // Always frees the slot taken by PcmChunker, even when the send is skipped or throws,
            // so the cap of four in flight cannot get stuck.
            pending.decrementAndGet();
        }
    }
}
