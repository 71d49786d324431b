package app.audio;

import android.os.SystemClock;

import com.calrinor.englishmaster.AudioService;

/**
 * Runs once per second. The repost sits outside the try, so the loop continues after a reported
 * error.
 */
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
                service.syncPlayback();
            }
            if ((service.playing || service.paused || service.waiting)
                    && SystemClock.elapsedRealtime() >= service.idleDeadlineMillis) {
                service.stopSpeech(false, false);
            }
            long stalledSince = service.stalledSinceMillis;
            // After 30 s of stall, pauses and sets an error, but only when a connection is
            // required or an audio device is set.
            if ((service.playing || service.paused || service.waiting) && stalledSince > 0L) {
                connectionLost = (stalledSince <= 0L || SystemClock.elapsedRealtime() - stalledSince >= 30000L)
                        && (service.connectionRequired || service.audioDevice != null);
                if (connectionLost) {
                    service.pause();
                    service.errorCode = "audio_connection_required";
                    service.state = "error";
                }
            }
            if ((service.playing || service.paused || service.waiting) && !service.wakeLock.isHeld()) {
                // The timed 10-minute (600000 ms) wake lock is re-acquired on any tick where it is
                // no longer held.
                service.wakeLock.acquire(600000L);
            }
            service.updateState();
        } catch (Exception exception) {
            service.reportError(exception.getMessage());
        }
        service.handler.postDelayed(this, 1000L);
    }
}
