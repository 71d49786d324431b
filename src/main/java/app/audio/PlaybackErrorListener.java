/*
 * Reports a MediaPlayer error as audio_playback_failed, but only if the service is still on the
 * playback generation that was current when this listener was created, so errors from an old
 * player are ignored.
 */
package app.audio;

import android.media.MediaPlayer;

import com.calrinor.englishmaster.AudioService;

public final class PlaybackErrorListener implements MediaPlayer.OnErrorListener {

    public final AudioService service;
    public final long generation;

    public PlaybackErrorListener(AudioService service, long generation) {
        this.service = service;
        this.generation = generation;
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        if (generation == service.generation) {
            service.setError("audio_playback_failed");
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call its
        // completion listener.
        return true;
    }
}
