/*
 * Handles two steps of producing a speech file for a pending download. Action 0 synthesizes the
 * job's text into its partial file and posts an ActionTask with any error to the main handler. Any
 * other action cancels the job if it is still the service's current download, and sets a timeout
 * error when the service was still waiting on it.
 */
package app.audio;

import com.calrinor.englishmaster.AudioService;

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
                String error = null;
                try {
                    service.synthesizer.synthesizeToFile(
                            job.source.text,
                            job.source.language,
                            job.source.voice,
                            job.source.rate,
                            job.partialFile,
                            job.expectedSize);
                } catch (Exception | LinkageError e) {
                    // A null exception message falls back to speech_synthesis_failed, so a failure
                    // always carries a non-null error.
                    error = e.getMessage() != null ? e.getMessage() : "speech_synthesis_failed";
                }
                service.mainHandler.post(new ActionTask(service, job, error, 0));
            }
            default -> {
                // A job that is no longer the current download is left alone.
                if (service.download != job) return;
                // Read before waitingDownload is cleared, because clearing it would lose whether
                // the job was still awaited.
                boolean timedOut = service.waitingDownload == job;
                service.waitingDownload = null;
                service.cancelDownload();
                if (timedOut) service.setError("voice_synthesis_timeout");
            }
        }
    }
}
