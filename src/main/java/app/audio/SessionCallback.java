/*
 * Forwards media session transport controls (play, pause, skip to next or previous, stop) to the
 * matching AudioService methods, so external media controls drive the same playback paths as the
 * app.
 */
package app.audio;

import android.media.session.MediaSession;

import com.calrinor.englishmaster.AudioService;

public final class SessionCallback extends MediaSession.Callback {
    public final AudioService service;

    public SessionCallback(AudioService audioService) {
        super();
        this.service = audioService;
    }

    @Override
    public final void onPause() {
        this.service.pausePlayback();
    }

    @Override
    public final void onPlay() {
        this.service.play();
    }

    @Override
    public final void onSkipToNext() {
        this.service.next();
    }

    @Override
    public final void onSkipToPrevious() {
        this.service.previous();
    }

    @Override
    public final void onStop() {
        // Stop goes to stopPlayback, which is separate from the pausePlayback used by onPause.
        this.service.stopPlayback();
    }
}
