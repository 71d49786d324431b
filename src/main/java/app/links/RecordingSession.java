/*
 * Holds the shared state of one recording session, and the logic to open a microphone and to end a
 * session. Capture tasks carry the generation value they were scheduled with and give up once it
 * differs, so a reset voids every older task and its result. The stop flag and active recorder are
 * volatile because the capture loop reads them while other threads, such as the main-looper
 * handler, write them. reset and abort both clear the flags and notify each pending listener once
 * with an error code.
 */
package app.links;

import app.audio.RecordingHandle;
import app.nativebridge.CancelMessageSender;
import app.nativebridge.DeferredAction;
import app.nativebridge.JsonResultListener;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.calrinor.suite.MainActivity;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class RecordingSession {
    public final MainActivity activity;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final DeferredAction stateListener;
    public final CancelMessageSender errorListener;
    public final int requestCode;
    /**
     * Incremented only by reset; tasks holding an older value treat themselves as stale.
     */
    public volatile long generation;
    public boolean started;
    public boolean cancelled;
    public boolean paused;
    public boolean finishing;
    public volatile boolean stopRequested;
    public volatile AudioRecord activeRecord;
    public JsonResultListener callback;
    public JsonResultListener fallbackCallback;
    public JSONObject pendingResult;

    public RecordingSession(MainActivity activity, DeferredAction stateListener,
                            CancelMessageSender errorListener) {
        this.activity = activity;
        this.stateListener = stateListener;
        this.requestCode = 46;
        this.errorListener = errorListener;
    }

    public final void reset() {
        // Computed before the flags are cleared, so only a session that had started or held an
        // unsent result gets the cancel notice.
        boolean owned = started || pendingResult != null;
        generation += 1;
        stopRequested = true;
        started = false;
        paused = false;
        finishing = false;
        pendingResult = null;
        // Stopping the recorder lets a capture loop blocked in read return and see stopRequested.
        AudioRecord active = activeRecord;
        if (active != null) {
            try { active.stop(); } catch (Exception ignored) {}
        }
        // Listeners are detached before they are called, so each fires at most once even if one
        // re-enters the session.
        JsonResultListener cb = callback;
        JsonResultListener fallback = fallbackCallback;
        fallbackCallback = null;
        callback = null;
        if (cb != null) cb.onResult("recording_interrupted", null);
        if (fallback != null) fallback.onResult("recording_interrupted", null);
        if (owned) errorListener.sendCancel("recording_interrupted");
    }

    /**
     * Unlike reset, this leaves the generation and the recorder as they are, and it sends the
     * cancel code whether or not the session had started.
     */
    public final void abort(String code) {
        started = false;
        paused = false;
        finishing = false;
        pendingResult = null;
        JsonResultListener cb = callback;
        JsonResultListener fallback = fallbackCallback;
        fallbackCallback = null;
        callback = null;
        if (cb != null) cb.onResult(code, null);
        if (fallback != null) fallback.onResult(code, null);
        errorListener.sendCancel(code);
    }

    /**
     * Tries 16, 44.1 and 48 kHz in that order, with three sources per rate, and returns the first
     * recorder that actually reaches the recording state; the finally block releases every other
     * recorder it creates. Between steps it throws recording_interrupted once the session is reset
     * or cancelled.
     */
    public final RecordingHandle openRecorder(long sequence, AudioInputRouter router) throws IOException {
        int[] rates = {16000, 44100, 48000};
        boolean microphoneInUse = false;
        for (int sampleRate : rates) {
            int minimum = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (minimum <= 0) continue;
            int[] sources = {
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                MediaRecorder.AudioSource.MIC
            };
            for (int source : sources) {
                if (sequence != generation || cancelled) throw new IOException("recording_interrupted");
                AudioRecord record = null;
                boolean prepared = false;
                boolean initialized = false;
                try {
                    record = new AudioRecord(source, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, Math.max(minimum, 8192));
                    if (record.getState() != AudioRecord.STATE_INITIALIZED) continue;
                    initialized = true;
                    if (sequence != generation || cancelled) throw new IOException("recording_interrupted");
                    router.attachRecord(record);
                    record.startRecording();
                    if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        if (sequence != generation || cancelled) throw new IOException("recording_interrupted");
                        prepared = true;
                        return new RecordingHandle(record, sampleRate);
                    }
                    // Started without an exception but not recording, so the attempt counts as the
                    // microphone being busy.
                    microphoneInUse = true;
                } catch (IllegalArgumentException | IllegalStateException unavailable) {
                    // A recorder that was created but could not start means the microphone is busy
                    if (initialized) microphoneInUse = true;
                } finally {
                    if (record != null && !prepared) {
                        try { if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) record.stop(); } catch (Exception ignored) {}
                        record.release();
                    }
                }
            }
        }
        // Example: if some recorder initialized at 16 kHz but never recorded and every later
        // attempt failed, the code is microphone_in_use; if none ever initialized, it is
        // microphone_unavailable.
        throw new IOException(microphoneInUse ? "microphone_in_use" : "microphone_unavailable");
    }
}
