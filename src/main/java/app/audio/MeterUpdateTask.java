package app.audio;

import android.os.SystemClock;

import com.calrinor.englishmaster.AudioService;

/**
 * Applies the outcome of one meter save. A result is dropped when the capture generation has moved
 * on or the service is now on another title or key.
 */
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
        if (generation != recorder.generation) {
            return;
        }
        AudioService service = request.service;
        boolean sameRequest = request.title.equals(service.currentTitle)
                && request.key.equals(service.pendingMeterKey);
        if (!sameRequest) {
            return;
        }
        try {
            service.meterSaving = false;
            if (isRestart) {
                // Subtracts the saved amount, floored at zero; for example, 20000 ms unsaved minus
                // an offset of 12000 leaves 8000.
                service.unsavedMs = Math.max(0, service.unsavedMs - request.offset);
                service.pendingMeterKey = null;
                service.savingMs = 0;
                service.onMeterSaved();
                String learningEpoch = service.listeningStore.learningEpoch;
                // A key that is not a valid session id or differs from the local epoch is applied
                // and reported as learning_reset, and any afterMeterSave action is not run.
                if (!Playlist.isValidSessionId(key)
                        || !key.equals(learningEpoch)) {
                    service.applyLearningEpoch(key);
                    service.errorCode = "learning_reset";
                    service.status = "error";
                    service.publishStatus();
                    return;
                }
                service.lastMeterSaveAt = SystemClock.elapsedRealtime();
                Runnable onStart = service.afterMeterSave;
                // Cleared before running, so the action runs only once even if it queues another
                // save.
                service.afterMeterSave = null;
                if (onStart != null) {
                    onStart.run();
                }
                // If 15 s or more built up meanwhile, the next save starts at once.
                if (service.unsavedMs >= 15_000) {
                    service.saveMeter(false, false);
                    return;
                }
                return;
            } else {
                // Failed save: back off before the next attempt.
                service.meterRetryAt = SystemClock.elapsedRealtime() + 3000;
            }
            if (isForced) {
                // Zeroing the last success time makes every later failure report an error, because
                // the check below treats lastSave <= 0 as no recent success.
                service.lastMeterSaveAt = 0;
            }
            // Looping playback with no waiting action and no stop, pause or close request keeps
            // playing after a failed save.
            if (request.loop && service.afterMeterSave == null
                    && !service.stopRequested && !service.pauseRequested && !service.closeRequested) {
                return;
            }
            boolean capturePending = service.afterMeterSave != null;
            long lastSave = service.lastMeterSaveAt;
            long now = SystemClock.elapsedRealtime();
            // Only surface the failure when forced, awaited, or no save succeeded in the last 30 s.
            if (isForced || capturePending
                    || lastSave <= 0 || now - lastSave >= 30_000) {
                service.afterMeterSave = null;
                service.stopPlayback();
                service.errorCode = tag;
                service.status = "error";
                service.publishStatus();
            }
        } catch (Exception exception) {
            service.reportError("audio_meter_save_failed");
        }
    }
}
