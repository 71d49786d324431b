/*
 * One Runnable class carries several steps of microphone capture, picked by kind and posted
 * between a worker thread and the main handler. Kind 0 routes input and opens an AudioRecord
 * through the Recorder. It enables echo cancellation and noise suppression when available, then
 * feeds read blocks to a Resampler with a PcmChunker until the Recorder stops, its generation
 * changes, or 305 seconds pass. Along the way it posts kind 1 to report the start with the device
 * label, and kind 2 with any error once capture ends. Kind 3 forwards a route change, and any
 * other kind delivers a finished RecordingSession clip. Each kind checks its owner's generation
 * and stopped or cancelled flag before acting.
 */
package app.audio;

import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.SystemClock;
import android.util.Base64;

import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

import app.links.AudioInputRouter;
import app.links.RecordingSession;
import app.nativebridge.AudioBridge;
import app.nativebridge.ForwardResultListener;
import app.nativebridge.JsonResultListener;
import org.json.JSONException;
import org.json.JSONObject;

public final class RecordingTask implements Runnable {
    /**
     * kind selects the branch in run. recorder, key and sessionId change meaning per kind:
     * sessionId holds a session key, a device label, a route or PCM bytes.
     */
    public final int kind;
    public final Object recorder;
    public final String key;
    public final long generation;
    public final Serializable sessionId;

    /**
     * Builds a kind 0 capture task. key goes to AudioInputRouter, and sessionId names the session.
     */
    public RecordingTask(Recorder recorder, String key, long generation, String sessionId) {
        kind = 0;
        this.recorder = recorder;
        this.key = key;
        this.generation = generation;
        this.sessionId = sessionId;
    }

    /**
     * Constructor for the posted kinds. The argument order differs from the one above: generation
     * comes before key.
     */
    public RecordingTask(Object recorder, long generation, String key, Serializable sessionId, int kind) {
        this.kind = kind;
        this.recorder = recorder;
        this.generation = generation;
        this.key = key;
        this.sessionId = sessionId;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> {
                // Live capture: streams microphone samples until stopped, replaced or timed out.
                Recorder owner = (Recorder) recorder;
                String sessionKey = (String) sessionId;
                // The error starts as a failure code, so a current capture's non-IOException
                // failure still reports native_capture_unavailable.
                String error = "native_capture_unavailable";
                AudioInputRouter router = new AudioInputRouter(owner.activity, key,
                        new Session(owner, generation, sessionKey));
                AudioRecord record = null;
                AcousticEchoCanceler aec = null;
                NoiseSuppressor ns = null;
                try {
                    // A stale or stopped task returns here. finally still closes the router, and
                    // no kind 2 result is posted.
                    if (generation != owner.generation || owner.stopped) return;
                    // Communication mode is enabled before the record opens, and the router is
                    // given the record once it exists.
                    router.enableCommunication();
                    RecordingHandle handle = owner.openRecord(generation, router);
                    record = handle.record;
                    // finally clears activeRecord only if it still points at this record, so a
                    // newer capture's record is left alone.
                    owner.activeRecord = record;
                    router.attachRecord(record);
                    // Failures while setting up the effects are ignored, and capture goes on
                    // without them.
                    try {
                        if (AcousticEchoCanceler.isAvailable()) {
                            aec = AcousticEchoCanceler.create(record.getAudioSessionId());
                            if (aec != null) aec.setEnabled(true);
                        }
                        if (NoiseSuppressor.isAvailable()) {
                            ns = NoiseSuppressor.create(record.getAudioSessionId());
                            if (ns != null) ns.setEnabled(true);
                        }
                    } catch (RuntimeException ignored) {
                    }

                    // The label is the routed device's product name, or empty when no device is
                    // reported.
                    String deviceLabel = record.getRoutedDevice() == null ? ""
                            : record.getRoutedDevice().getProductName().toString();
                    // The start is reported on the main thread as kind 1 before the first read.
                    owner.mainHandler.post(new RecordingTask(owner, generation, sessionKey, deviceLabel, 1));
                    // Each read takes up to 2048 samples. buffer, filled and sequence are shared
                    // by every PcmChunker, so their state carries across reads for the whole
                    // capture.
                    short[] samples = new short[2048];
                    byte[] buffer = new byte[2048];
                    int[] filled = new int[]{0};
                    AtomicInteger sequence = new AtomicInteger();
                    Resampler processor = new Resampler(handle.sampleRate);
                    long startedAt = SystemClock.elapsedRealtime();
                    // Ends after 305000 ms of elapsed time even if nothing stops the recorder.
                    while (generation == owner.generation && !owner.stopped
                            && SystemClock.elapsedRealtime() - startedAt < 305_000) {
                        int read = record.read(samples, 0, 2048, AudioRecord.READ_BLOCKING);
                        // A negative read is an error only while this capture is current; after a
                        // stop or replacement it just ends the loop.
                        if (read < 0) {
                            if (generation == owner.generation && !owner.stopped) {
                                throw new IOException("native_capture_unavailable");
                            }
                            break;
                        }
                        if (read == 0) {
                            // Nothing was read, so a short sleep avoids spinning.
                            Thread.sleep(5L);
                            continue;
                        }
                        processor.process(samples, read,
                                new PcmChunker(owner, filled, buffer, sequence, generation, sessionKey));
                    }
                    // The loop ended normally, so no error is reported.
                    error = null;
                } catch (SecurityException exception) {
                    // Missing microphone permission.
                    error = "microphone_denied";
                } catch (Exception exception) {
                    // An exception from a replaced or stopped capture reports no error. For a
                    // current capture, only an IOException's message replaces the default code.
                    if (generation == owner.generation && !owner.stopped) {
                        if (exception instanceof IOException) {
                            error = exception.getMessage();
                        }
                    } else {
                        error = null;
                    }
                } finally {
                    // Effects are released before the record. stop is allowed to fail, for example
                    // on a record that never started, before release.
                    if (aec != null) aec.release();
                    if (ns != null) ns.release();
                    if (record != null) {
                        try {
                            record.stop();
                        } catch (Exception ignored) {
                        }
                        record.release();
                        if (owner.activeRecord == record) owner.activeRecord = null;
                    }
                    router.close();
                }
                // This is posted after cleanup, so kind 2 runs only once the record is released.
                owner.mainHandler.post(new RecordingTask(owner, generation, error, sessionKey, 2));
            }
            case 1 -> {
                Recorder owner = (Recorder) recorder;
                String deviceLabel = (String) sessionId;
                // The start is reported only while this capture is current and recording. The
                // callback is taken and cleared, so it fires at most once.
                if (generation == owner.generation && !owner.stopped && owner.recording) {
                    ForwardResultListener callback = owner.startCallback;
                    owner.startCallback = null;
                    if (callback != null) {
                        try {
                            // The reported sampleRate is always 16000, whatever the hardware rate
                            // handed to the Resampler.
                            callback.onResult(null, new JSONObject().put("sampleRate", 16000)
                                    .put("session", key).put("deviceLabel", deviceLabel));
                        } catch (JSONException exception) {
                            callback.onResult("recording_failed", null);
                        }
                    }
                }
            }
            case 2 -> {
                Recorder owner = (Recorder) recorder;
                String sessionKey = (String) sessionId;
                if (generation == owner.generation && !owner.stopped) {
                    // The recorder is marked idle. A start callback that kind 1 never consumed
                    // receives the error here instead.
                    owner.recording = false;
                    ForwardResultListener callback = owner.startCallback;
                    owner.startCallback = null;
                    if (callback != null) {
                        // A null error, which includes a normal end of the loop, is sent as
                        // recording_interrupted.
                        callback.onResult(key == null ? "recording_interrupted" : key, null);
                    }
                    // The live-ended event is sent whether or not a callback was waiting.
                    AudioBridge.sendEvent((AudioBridge) owner.host.activity, "live-ended", sessionKey, null,
                            key == null ? "recording_interrupted" : key);
                }
            }
            case 3 -> {
                Recorder owner = (Recorder) recorder;
                String route = (String) sessionId;
                // Route changes are forwarded only while this capture is current and recording;
                // here key is the session.
                if (generation == owner.generation && !owner.stopped && owner.recording) {
                    AudioBridge.sendEvent((AudioBridge) owner.host.activity, "live-route", key, route, null);
                }
            }
            default -> {
                // Finished clip: hands the PCM data to the waiting callbacks as Base64.
                RecordingSession clip = (RecordingSession) recorder;
                byte[] pcm = (byte[]) sessionId;
                if (generation == clip.generation && !clip.cancelled) {
                    // A given error takes priority. Otherwise under 8000 bytes, which is 4000
                    // 16-bit samples, is too short.
                    if (key != null) {
                        clip.abort(key);
                    } else if (pcm.length < 8000) {
                        clip.abort("recording_too_short");
                    } else {
                        try {
                            // The Base64 result is stored on the clip first. The stop callback
                            // receives only the sample rate, while the fallback callback, if set,
                            // takes the stored result and clears it.
                            clip.pendingResult = new JSONObject()
                                    .put("pcm16Base64", Base64.encodeToString(pcm, Base64.NO_WRAP))
                                    .put("sampleRate", 16000);
                            clip.started = false;
                            JsonResultListener stopCallback = clip.callback;
                            if (stopCallback != null) {
                                clip.callback = null;
                                stopCallback.onResult(null, new JSONObject().put("sampleRate", 16000));
                            }
                            JsonResultListener resultCallback = clip.fallbackCallback;
                            if (resultCallback != null) {
                                clip.fallbackCallback = null;
                                // With no fallback callback, pendingResult stays set on the clip.
                                JSONObject result = clip.pendingResult;
                                clip.pendingResult = null;
                                resultCallback.onResult(null, result);
                            }
                        } catch (JSONException exception) {
                            // Any JSON failure aborts the clip with recording_failed.
                            clip.abort("recording_failed");
                        }
                    }
                }
            }
        }
    }
}
