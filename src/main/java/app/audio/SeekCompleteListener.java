package app.audio;

import android.media.MediaPlayer;

/** Runs the playback start task once the player has finished seeking. */
public final class SeekCompleteListener
    implements MediaPlayer.OnSeekCompleteListener
{
    public final MediaPlayer player;
    public final PlaybackStart task;

    public SeekCompleteListener(MediaPlayer player, PlaybackStart task)
    {
        this.player = player;
        this.task = task;
    }

    @Override
    public final void onSeekComplete(MediaPlayer mp)
    {
        // The listener unregisters itself first, so the start task runs once per seek. The task
        // rechecks its own token.
        player.setOnSeekCompleteListener(null);
        task.run();
    }
}
