/*
 * Handles the result of a meter save posted back for an AudioService. It does nothing if the
 * CaptureState generation moved on, or if the service's accountId and requestId no longer match
 * the request. With isRestart it reduces unreported time by the request offset and saves the
 * meter. It then either resets the learning epoch when key does not match, or runs the waiting
 * action and starts a new request once 15 seconds are unreported. Otherwise it sets a 3 s retry
 * deadline and surfaces the tag as an error only when forced, when an action waits, or when the
 * last check is unset or over 30 s old.
 */
package app.audio;

import android.os.SystemClock;

import com.calrinor.englishmaster.AudioService;

public final class MeterUpdateTask implements Runnable {
    public final CaptureState recorder;
    public final int generation;
    public final PlayRequest request;
    public final boolean isRestart;
    public final boolean isForced;
    public final String tag;
    public final String key;

    public MeterUpdateTask(CaptureState recorder, int generation, PlayRequest request,
                           boolean isRestart, boolean isForced, String tag, String key) {
        this.recorder = recorder;
        this.generation = generation;
        this.request = request;
        this.isRestart = isRestart;
        this.isForced = isForced;
        this.tag = tag;
        this.key = key;
    }

    @Override
    public void run() {
        // Tasks created before the last CaptureState.reset carry an older generation and are
        // dropped.
        if (generation != recorder.generation) {
            return;
        }
        AudioService service = request.service;
        // A different account, or a newer requestId, means a later request replaced this one.
        boolean sameRequest = request.title.equals(service.accountId)
                && request.key.equals(service.requestId);
        if (!sameRequest) {
            return;
        }
        try {
            // This flag is cleared before any branch, including the ones that return early.
            service.requestPending = false;
            if (isRestart) {
                // The request's offset is subtracted, floored at zero: 20000 unreported minus
                // 12000 leaves 8000, and an offset of 25000 leaves 0.
                service.unreportedMs = Math.max(0, service.unreportedMs - request.offset);
                service.requestId = null;
                service.pendingMs = 0;
                service.saveMeter();
                String learningEpoch = service.store.learningEpoch;
                // key must be a valid session id equal to the store's epoch. Otherwise the epoch
                // is reset to key and the error state is pushed instead of resuming.
                if (!SpeechQueue.isValidSessionId(key)
                        || !key.equals(learningEpoch)) {
                    service.resetLearningEpoch(key);
                    service.error = "learning_reset";
                    service.state = "error";
                    service.pushState();
                    return;
                }
                service.lastCheckTime = SystemClock.elapsedRealtime();
                // The action is cleared before it runs, so it runs once even if it posts new work.
                Runnable onStart = service.pendingAction;
                service.pendingAction = null;
                if (onStart != null) {
                    onStart.run();
                }
                // If 15000 ms or more are still unreported after the subtraction, another request
                // starts at once.
                if (service.unreportedMs >= 15_000) {
                    service.requestAccess(false, false);
                    return;
                }
                return;
            } else {
                // Failed save: back off before the next attempt.
                service.requestDeadline = SystemClock.elapsedRealtime() + 3000;
            }
            if (isForced) {
                // A zero lastCheckTime alone meets the lastSave <= 0 test below.
                service.lastCheckTime = 0;
            }
            // A looping request with no waiting action on a live service returns without surfacing
            // an error.
            if (request.loop && service.pendingAction == null
                    && !service.destroyed) {
                return;
            }
            boolean capturePending = service.pendingAction != null;
            long lastSave = service.lastCheckTime;
            long now = SystemClock.elapsedRealtime();
            // Only surface the failure when forced, awaited, or no save succeeded in the last 30 s.
            if (isForced || capturePending
                    || lastSave <= 0 || now - lastSave >= 30_000) {
                // Surfacing stops playback and drops any waiting action before the tag becomes the
                // error. Example: last check at 100000 and now 125000 gives 25000, which stays
                // quiet unless forced or awaited; at 131000 it surfaces.
                service.pendingAction = null;
                service.stopPlayback();
                service.error = tag;
                service.state = "error";
                service.pushState();
            }
        } catch (Exception exception) {
            // Any exception in these steps is reported as audio_meter_save_failed in place of the
            // tag.
            service.setError("audio_meter_save_failed");
        }
    }
}
