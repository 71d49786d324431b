package app.audio;

import android.media.MediaPlayer;
import android.os.SystemClock;

import com.calrinor.englishmaster.AudioService;

/** Starts a prepared player and prefetches audio for the next chunk. */
public final class PlaybackStart
    implements Runnable
{
    public final AudioService service;
    public final long token;
    public final MediaPlayer player;

    public PlaybackStart(AudioService service, long token, MediaPlayer player)
    {
        this.service = service;
        this.token = token;
        this.player = player;
    }

    @Override
    public final void run()
    {
        AudioService service = this.service;
        long token = this.token;
        MediaPlayer player = this.player;
        // A newer token or a replaced player makes this start stale, so an abandoned player is
        // never started.
        if(token != service.currentToken || player != service.player)
            return;
        service.seekPending = 0;
        // The position is recorded before start, so progress counts from where playback actually
        // begins.
        service.resumePosition = player.getCurrentPosition();
        service.updatedAt = SystemClock.elapsedRealtime();
        player.start();
        service.playing = true;
        service.paused = false;
        service.state = "playing";
        service.updateState();
        // Prefetch happens only for synthesized speech, with no download in flight and advancing
        // allowed.
        if(service.stopped || !service.playing || service.queue == null || service.queue.currentSpeech().recording != null || service.activeDownload != null || service.skipAdvance)
            return;
        
        // Any failure while prefetching is ignored, because playback has already started.
        try
        {
            SpeechItem item = service.queue.currentSpeech();
            int chunk = service.queue.chunkOffset + 1;
            // Past the last chunk, the next choice of the current item is used. Failing that, the
            // first choice of the next item in play order is used, wrapping only when looping.
            if(chunk >= SpeechQueue.splitIntoChunks(item.text).size())
            {
                if(service.queue.chunkIndex + 1 < service.queue.currentItem().choices.size())
                    item = (SpeechItem)service.queue.currentItem().choices.get(service.queue.chunkIndex + 1);
                else
                {
                    if(!service.queue.repeatable)
                        return;
                    int i = service.queue.order.indexOf(Integer.valueOf(service.queue.itemIndex)) + 1;
                    if(i >= service.queue.order.size())
                    {
                        if(!service.queue.looping)
                            return;
                        i = 0;
                    }
                    item = (SpeechItem)((AudioItem)service.queue.items.get(((Integer)service.queue.order.get(i)).intValue())).choices.get(0);
                }
                chunk = 0;
            }
            
            // Recorded clips are not prefetched.
            if(item.recording != null)
                return;
            AudioEntry source = service.createEntry(item, chunk);
            if(!service.prepare(source))
                service.playEntry(source, false, null);
        }
        catch(Exception ignored) { }
    }
}
