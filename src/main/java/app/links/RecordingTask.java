/*
 * Runs one deferred step of recording or playback, chosen by mode. Mode 0 is the capture worker:
 * it opens a microphone, schedules a 20-second stop and a start notice on the session's
 * main-looper handler, reads up to 20 seconds of mono 16-bit audio, converts it to 16 kHz and
 * posts the result and failure code back through that handler. Mode 1 stops capture on timeout,
 * and mode 2 tells the waiting listener that recording began. Any other mode resumes buffered
 * playback of an audio service.
 */
package app.links;

import app.audio.RecordingHandle;
import app.nativebridge.JsonResultListener;

import android.media.AudioRecord;
import android.os.SystemClock;

import com.calrinor.englishmaster.AudioService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class RecordingTask implements Runnable {
    public final int mode;
    public final Object target;
    /**
     * Generation captured when the task was scheduled; every mode compares it with the target's
     * current generation and does nothing once they differ.
     */
    public final long sessionId;

    public RecordingTask(Object target, long sessionId, int mode) {
        this.mode = mode;
        this.target = target;
        this.sessionId = sessionId;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                RecordingSession session = (RecordingSession) target;
                RecordingHandle handle = null;
                AudioRecord record = null;
                int sampleRate = 16000;
                // Stays the reported code if capture ends through an exception type other than
                // SecurityException or IOException; set to null when the loop ends normally.
                String failureCode = "microphone_in_use";
                AudioInputRouter inputRouter =
                        new AudioInputRouter(session.activity, "", null);
                // Sized for 20 seconds at 16 kHz: 16000 × 2 bytes × 20 = 640000 bytes; higher
                // rates make the stream grow.
                ByteArrayOutputStream collected = new ByteArrayOutputStream(16000 * 2 * 20);
                try {
                    // An early return skips the result post, but finally still closes the router
                    // and releases any recorder.
                    if (sessionId != session.generation || session.cancelled) return;
                    inputRouter.enableCommunication();
                    handle = session.openRecorder(sessionId, inputRouter);
                    record = handle.record;
                    sampleRate = handle.sampleRate;
                    session.activeRecord = record;
                    inputRouter.attachRecord(record);
                    if (sessionId != session.generation || session.cancelled) return;
                    session.handler.postDelayed(new RecordingTask(session, sessionId, 1), 20000L);
                    session.handler.post(new RecordingTask(session, sessionId, 2));
                    short[] pcmS = new short[1024];
                    byte[] pcmB = new byte[2048];
                    long started = SystemClock.elapsedRealtime();
                    long total = 0;
                    // Limited by sample count, e.g. 48000 × 20 = 960000 samples at 48 kHz, while
                    // the elapsed-time check adds a 20.5 s wall-clock cap in case reads stall.
                    while (sessionId == session.generation
                            && !session.cancelled
                            && !session.stopRequested
                            && total < (long) sampleRate * 20) {
                        if (SystemClock.elapsedRealtime() - started >= 20500L) break;
                        int count = (int) Math.min(pcmS.length, (long) sampleRate * 20 - total);
                        int read = record.read(pcmS, 0, count, AudioRecord.READ_BLOCKING);
                        if (read < 0) {
                            // A stop from the timeout or from reset can make read fail; that ends
                            // capture without an error code.
                            if (session.stopRequested || sessionId != session.generation) break;
                            throw new IOException(read == AudioRecord.ERROR_DEAD_OBJECT
                                    ? "microphone_in_use" : "recording_failed");
                        }
                        if (read == 0) {
                            Thread.sleep(10L);
                            continue;
                        }
                        // Stores each sample low byte first, giving little-endian PCM; for example
                        // -2 (0xFFFE) becomes 0xFE, 0xFF.
                        for (int i = 0; i < read; i++) {
                            short sample = pcmS[i];
                            pcmB[i * 2] = (byte) sample;
                            pcmB[i * 2 + 1] = (byte) (sample >> 8);
                        }
                        collected.write(pcmB, 0, read * 2);
                        total += read;
                    }
                    failureCode = null;
                } catch (SecurityException problem) {
                    failureCode = "microphone_denied";
                } catch (Exception problem) {
                    if (sessionId == session.generation && !session.stopRequested) {
                        if (problem instanceof IOException) {
                            failureCode = problem.getMessage();
                        }
                    } else {
                        failureCode = null;
                    }
                } finally {
                    // Clears activeRecord only if it still refers to this recorder, so a newer one
                    // stays reachable for stopping.
                    if (record != null) {
                        try {
                            if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) record.stop();
                        } catch (Exception ignored) {
                        }
                        record.release();
                        if (session.activeRecord == record) session.activeRecord = null;
                    }
                    inputRouter.close();
                }
                if (sessionId == session.generation && !session.cancelled) {
                    byte[] pcm;
                    if (failureCode == null) {
                        pcm = collected.toByteArray();
                        if (sampleRate != 16000) {
                            if ((sampleRate == 48000 || sampleRate == 44100) && (pcm.length & 1) == 0) {
                                pcm = resample(pcm, sampleRate);
                            } else {
                                throw new IllegalArgumentException("PCM rate");
                            }
                        }
                    } else {
                        pcm = new byte[0];
                    }
                    session.handler.post(new app.audio.RecordingTask(session, sessionId, failureCode, pcm, 4));
                }
                return;
            case 1:
                session = (RecordingSession) target;
                // Acts only for the same generation of a started, uncancelled session; stopping
                // the recorder frees a blocked read so the loop sees stopRequested.
                if (this.sessionId == session.generation && session.started && !session.cancelled) {
                    session.stopRequested = true;
                    AudioRecord active = session.activeRecord;
                    if (active != null) {
                        try {
                            active.stop();
                        } catch (Exception ignored) {
                        }
                    }
                }
                return;
            case 2:
                session = (RecordingSession) target;
                if (this.sessionId != session.generation || !session.started) return;
                // Reports 16000 because delivered audio is resampled to that rate; the callback is
                // cleared before it is called, so it fires once.
                JsonResultListener cb = session.callback;
                if (cb != null) {
                    session.callback = null;
                    try {
                        cb.onResult(null, new JSONObject().put("sampleRate", 16000));
                    } catch (JSONException ignored) {
                        cb.onResult("recording_failed", null);
                    }
                }
                return;
            default:
                // A different generation means a newer timeout replaced this one.
                if (this.sessionId != ((AudioService) target).generation) return;
                AudioService service = (AudioService) target;
                if (service.playlist == null) return;
                if (service.buffering) {
                    service.buffering = false;
                    service.playCurrent();
                }
        }
    }

    /**
     * Converts 16-bit little-endian PCM at 44.1 or 48 kHz to 16 kHz with a
     * windowed-sinc polyphase low-pass filter of 64 taps.
     */
    private static byte[] resample(byte[] pcm, int sampleRate) {
        int inputSamples = pcm.length / 2;
        int outputSamples = (int) (inputSamples * 16000L / sampleRate);
        if (outputSamples == 0) {
            return new byte[0];
        }
        // Reduces the rate ratio to whole numbers: 44.1 kHz gives 160 phases and step 441, so
        // output i maps to input i × 441 / 160; 48 kHz gives 1 phase and step 3.
        int divisor = sampleRate == 44100 ? 100 : 16000;
        int phases = 16000 / divisor;
        int step = sampleRate / divisor;
        double cutoff = 7200.0 / sampleRate;
        double[][] taps = new double[phases][64];
        for (int phase = 0; phase < phases; phase++) {
            double offset = (double) phase / phases;
            double sum = 0.0;
            for (int tap = 0; tap < 64; tap++) {
                // Distance from this tap's input sample to the interpolated point; tap 31 sits on
                // the base sample, shifted back by the phase fraction.
                double x = tap - 31 - offset;
                double sinc = x == 0.0 ? 2.0 * cutoff
                        : Math.sin(cutoff * (2.0 * Math.PI) * x) / (x * Math.PI);
                double weight;
                if (Math.abs(x) > 32.0) {
                    weight = 0.0;
                } else {
                    weight = Math.cos(Math.PI * x / 32.0) * 0.5 + 0.42
                            + Math.cos(x * (2.0 * Math.PI) / 32.0) * 0.08;
                }
                sum += taps[phase][tap] = sinc * weight;
            }
            for (int tap = 0; tap < 64; tap++) {
                // Scaling each phase's taps to sum to one keeps constant signals at the same
                // level.
                taps[phase][tap] /= sum;
            }
        }
        byte[] output = new byte[outputSamples * 2];
        for (int index = 0; index < outputSamples; index++) {
            // Example at 44.1 kHz: index 1 gives position 441, base 2 and phase 121, meaning input
            // position 2 + 121/160 = 2.75625.
            long position = (long) index * step;
            int base = (int) (position / phases);
            int phase = (int) (position % phases);
            double value = 0.0;
            for (int tap = 0; tap < 64; tap++) {
                int source = Math.max(0, Math.min(inputSamples - 1, base + tap - 31)) * 2;
                // Rebuilds the signed sample: the high byte keeps its sign, the low byte is masked
                // to 0..255, and indices past either end reuse the first or last sample.
                value = (short) (pcm[source + 1] << 8 | pcm[source] & 0xff) * taps[phase][tap] + value;
            }
            int sample = (int) Math.max(-32768L, Math.min(32767L, Math.round(value)));
            output[index * 2] = (byte) sample;
            output[index * 2 + 1] = (byte) (sample >> 8);
        }
        return output;
    }
}
