package app.audio;

import android.media.MediaPlayer;

import com.calrinor.englishmaster.AudioService;

import app.links.RecordingTask;

public final class CompletionHandler implements MediaPlayer.OnCompletionListener {
    public final AudioService service;
    public final long generation;

    public CompletionHandler(AudioService audioService, long generation) {
        super();
        this.service = audioService;
        this.generation = generation;
    }

    /**
     * Ignores stale players. Otherwise releases the finished player, then moves to the next chunk,
     * the next item, or the end of the queue.
     */
    @Override
    public final void onCompletion(MediaPlayer player) {
        AudioService service = this.service;
        if(this.generation != service.generation || player != service.player) {
            return;
        }
        service.syncPlayback();
        service.playing = false;
        service.paused = false;
        service.seekOnStart = 0;
        player.release();
        service.player = null;
        service.positionMillis = -1L;
        if (service.queue == null) {
            return;
        }
        try {
            service.prepareNext();
            if ("error".equals(service.state)) {
                return;
            }
            SpeechQueue speechQueue = service.queue;
            int nextChunk = speechQueue.chunkOffset + 1;
            SpeechItem speech = speechQueue.currentSpeech();
            // A recorded speech counts as one chunk. Synthesized text has one chunk per
            // splitIntoChunks piece.
            if (nextChunk < (speech.recording == null
                    ? SpeechQueue.splitIntoChunks(speech.text).size()
                    : 1)) {
                service.queue.chunkOffset += 1;
                service.scheduler.savePosition(service.queue, 0);
                service.announceProgress();
                return;
            }
            service.queue.chunkOffset = 0;
            int pauseMillis = service.queue.currentSpeech().pauseMillis;
            // On the last item of the group, marks the group complete and advances. If no group
            // remains, the queue finishes.
            if (service.queue.chunkIndex + 1 >= service.queue.currentItem().items.size()) {
                service.scheduler.saveProgress(service.queue, 0L, true);
                service.updateState();
                if (!service.queue.advance(false)) {
                    service.finishQueue();
                    return;
                }
            } else {
                service.queue.chunkIndex += 1;
            }
            service.scheduler.savePosition(service.queue, 0);
            // Bumping the generation makes earlier scheduled tasks stale. The next recording
            // starts after pauseMillis.
            long nextGeneration = service.generation += 1L;
            service.waiting = true;
            service.state = "waiting";
            service.updateState();
            service.handler.postDelayed(new RecordingTask(service, nextGeneration, 3), pauseMillis);
        } catch (Exception unused) {
            service.reportError("listening_save_failed");
        }
    }
}
