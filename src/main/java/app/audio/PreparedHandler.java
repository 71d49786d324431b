/*
 * When a player finishes preparing, starts it through PlaybackStart, seeking first to the saved
 * position when one exists. Callbacks for an outdated generation or a replaced player do nothing.
 */
package app.audio;

import android.media.MediaPlayer;

import com.calrinor.englishmaster.AudioService;

public final class PreparedHandler implements MediaPlayer.OnPreparedListener {
    public final AudioService service;
    public final long generation;

    public PreparedHandler(AudioService audioService, long generation) {
        super();
        this.service = audioService;
        this.generation = generation;
    }

    @Override
    public final void onPrepared(MediaPlayer player) {
        if(this.generation == service.generation && player == service.player) {
            PlaybackStart start = new PlaybackStart(service, this.generation, player);
            if(service.positionMs > 0) {
                // With a saved position, start is handed to SeekCompleteListener instead of being
                // run here.
                player.setOnSeekCompleteListener(new SeekCompleteListener(player, start));
                // The seek is clamped to duration minus 1, so a saved 90000 ms in a 60000 ms clip
                // seeks to 59999. A duration of 0 seeks to 0.
                player.seekTo(Math.min(service.positionMs, Math.max(0, player.getDuration() - 1)));
                return;
            }
            start.run();
        }
    }
}
