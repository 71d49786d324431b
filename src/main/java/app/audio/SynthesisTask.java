package app.audio;

import com.calrinor.englishmaster.AudioService;

/**
 * Action 0 synthesizes on a worker and posts the outcome. Any other action runs as a timeout check
 * for the job.
 */
public final class SynthesisTask implements Runnable {

    public final int action;
    public final AudioService service;
    public final PendingDownload job;

    public SynthesisTask(AudioService service, PendingDownload job, int action) {
        this.action = action;
        this.service = service;
        this.job = job;
    }

    @Override
    public void run() {
        switch (action) {
            case 0 -> {
                AudioService owner = service;
                PendingDownload current = job;
                String error = null;
                try {
                    owner.synthesizer.synthesizeToFile(
                            current.source.text,
                            current.source.language,
                            current.source.voice,
                            current.source.rate,
                            current.partialFile,
                            current.expectedSize);
                } catch (Exception | LinkageError e) {
                    // LinkageError is caught too, so a failing native library still reports back.
                    error = e.getMessage() != null ? e.getMessage() : "speech_synthesis_failed";
                }
                String completedError = error;
                // Always posted, with a null error on success, so the main thread learns that the
                // job ended.
                owner.mainHandler.post(new ActionTask(owner, current, completedError, 0));
            }
            default -> {
                AudioService owner = service;
                PendingDownload current = job;
                // Ignored once the service has moved on to another job.
                if (owner.download != current) return;
                boolean timedOut = owner.waitingDownload == current;
                owner.waitingDownload = null;
                owner.cancelDownload();
                // The timeout is reported only if the job was still pending, and only after the
                // queue has advanced.
                if (timedOut) owner.setError("voice_synthesis_timeout");
            }
        }
    }
}
