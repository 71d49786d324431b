/*
 * Moves playback forward when a MediaPlayer finishes its clip. It first tries the next text chunk
 * of the same speech, then the next segment, then the next playlist item. A new chunk starts at
 * once, while a new segment or item starts only after the current speech's pause. The handler
 * keeps the generation it was created for, and any completion whose generation or player no longer
 * matches the service is ignored. The playlist position is saved through the store before each
 * step.
 */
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

    @Override
    public final void onCompletion(MediaPlayer player) {
        // A newer generation or a replaced player means this completion belongs to playback that
        // has already been superseded, so nothing is touched.
        if(this.generation != service.generation || player != service.player) {
            return;
        }
        service.tickListening();
        service.playing = false;
        service.preparing = false;
        service.positionMs = 0;
        // The finished player is released and cleared before anything else runs, so playCurrent or
        // a later task always builds a fresh player.
        player.release();
        service.player = null;
        service.lastPlayerPosition = -1L;
        if (service.playlist == null) {
            return;
        }
        try {
            service.saveListening();
            if ("error".equals(service.state)) {
                return;
            }
            int nextChunk = service.playlist.chunkIndex + 1;
            SpeechItem speech = service.playlist.currentSpeech();
            // A speech without a recording plays one piece per entry of splitIntoChunks, while a
            // recorded speech counts as a single chunk. For example, text split into 3 chunks with
            // chunkIndex 1 gives nextChunk 2 < 3, so chunk 2 plays immediately with no pause.
            if (nextChunk < (speech.recording == null
                    ? SpeechQueue.splitIntoChunks(speech.text).size()
                    : 1)) {
                service.playlist.chunkIndex += 1;
                service.store.saveQueuePosition(service.playlist, 0);
                service.playCurrent();
                return;
            }
            service.playlist.chunkIndex = 0;
            int pauseMillis = service.playlist.currentSpeech().pauseMillis;
            // On the item's last segment, listening is recorded as complete before advancing. When
            // advance returns false there is nothing left, and the service is told playback ended.
            if (service.playlist.segmentIndex + 1 >= service.playlist.currentItem().segments.size()) {
                service.store.recordListening(service.playlist, 0L, true);
                service.pushState();
                if (!service.playlist.advance(false)) {
                    service.onPlaybackEnded();
                    return;
                }
            } else {
                service.playlist.segmentIndex += 1;
            }
            service.store.saveQueuePosition(service.playlist, 0);
            // Bumping the generation makes callbacks tied to the old value stale, and the delayed
            // RecordingTask is bound to the new value.
            long nextGeneration = service.generation += 1L;
            service.buffering = true;
            service.state = "waiting";
            service.pushState();
            // The next segment starts only after the finished speech's pauseMillis has elapsed.
            service.mainHandler.postDelayed(new RecordingTask(service, nextGeneration, 3), pauseMillis);
        } catch (Exception unused) {
            service.setError("listening_save_failed");
        }
    }
}
