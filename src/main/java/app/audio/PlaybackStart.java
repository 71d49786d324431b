/*
 * Starts a prepared player, but only if the service's generation and player still match the ones
 * captured at construction, then records a position baseline and publishes the "playing" state. It
 * then works out the next chunk to be played: the next chunk of the segment, else the next
 * segment, else the first segment of the next item in play order. If that audio is not yet cached,
 * it requests a download of it.
 */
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
        // A task created for an earlier generation or a replaced player does nothing, so old start
        // requests cannot restart playback.
        if(token != service.generation || player != service.player)
            return;
        // The position baseline and tick time are recorded just before start, so progress is
        // measured from this moment.
        service.positionMs = 0;
        service.lastPlayerPosition = player.getCurrentPosition();
        service.lastTickTime = SystemClock.elapsedRealtime();
        player.start();
        service.playing = true;
        service.preparing = false;
        service.state = "playing";
        service.pushState();
        // Prefetching runs only while playing, with a queue loaded, a current segment that is not
        // a recording, no download in flight and speech not busy.
        if(service.destroyed || !service.playing || service.playlist == null || service.playlist.currentSpeech().recording != null || service.download != null || service.speechBusy)
            return;
        
        try
        {
            SpeechItem item = service.playlist.currentSpeech();
            // For example, if the text splits into 2 chunks and chunkIndex is 1, chunk becomes 2,
            // so the next segment is used.
            int chunk = service.playlist.chunkIndex + 1;
            // Past the last chunk, the next segment of the current item is used. Failing that, the
            // first segment of the next item in play order is used, wrapping only when looping.
            if(chunk >= SpeechQueue.splitIntoChunks(item.text).size())
            {
                if(service.playlist.segmentIndex + 1 < service.playlist.currentItem().segments.size())
                    item = service.playlist.currentItem().segments.get(service.playlist.segmentIndex + 1);
                else
                {
                    if(!service.playlist.autoNext)
                        return;
                    int i = service.playlist.order.indexOf(service.playlist.itemIndex) + 1;
                    if(i >= service.playlist.order.size())
                    {
                        if(!service.playlist.looping)
                            return;
                        i = 0;
                    }
                    item = service.playlist.items.get(service.playlist.order.get(i)).segments.get(0);
                }
                chunk = 0;
            }
            
            // Recorded segments are not downloaded here.
            if(item.recording != null)
                return;
            AudioEntry source = service.cacheFile(item, chunk);
            if(!service.hasCachedFile(source))
                service.prepareDownload(source, false, null);
        }
        catch(Exception ignored) { }
    }
}
