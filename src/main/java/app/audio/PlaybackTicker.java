/*
 * Runs as a heartbeat for the service, rescheduling itself every second. On each run it adds
 * listening time while playing and renews access once requestDeadline has passed. It pauses with
 * audio_connection_required if the last check is stalled for 30 seconds while a request is still
 * outstanding. While anything is active it keeps the wake lock held, and it always pushes the
 * current state.
 */
package app.audio;

import android.os.SystemClock;

import com.calrinor.englishmaster.AudioService;

public final class PlaybackTicker implements Runnable {
    public final AudioService service;

    public PlaybackTicker(AudioService service) {
        super();
        this.service = service;
    }

    @Override
    public final void run() {
        boolean connectionLost;
        AudioService service = this.service;
        try {
            if (service.playing) {
                service.tickListening();
            }
            // Renewal happens only while something is active, so an idle service makes no access
            // requests.
            if ((service.playing || service.preparing || service.buffering)
                    && SystemClock.elapsedRealtime() >= service.requestDeadline) {
                service.requestAccess(false, false);
            }
            long stalledSince = service.lastCheckTime;
            if ((service.playing || service.preparing || service.buffering) && stalledSince > 0L) {
                // For example, with lastCheckTime 10000 and the clock at 40000, 30000 ms have
                // passed. If a request is pending or has an id, playback is paused and put into
                // the error state.
                connectionLost = (stalledSince <= 0L || SystemClock.elapsedRealtime() - stalledSince >= 30000L)
                        && (service.requestPending || service.requestId != null);
                if (connectionLost) {
                    service.pausePlayback();
                    service.error = "audio_connection_required";
                    service.state = "error";
                }
            }
            if ((service.playing || service.preparing || service.buffering) && !service.wakeLock.isHeld()) {
                // The lock is acquired with a 600000 ms (10 minute) timeout, so it lapses on its
                // own. Later ticks reacquire it whenever it is no longer held.
                service.wakeLock.acquire(600000L);
            }
            service.pushState();
        } catch (Exception exception) {
            service.setError(exception.getMessage());
        }
        // Rescheduling sits outside the try, so ticking continues even after a tick fails.
        service.mainHandler.postDelayed(this, 1000L);
    }
}
