/*
 * Runs one of three steps chosen by action. Action 0 applies a loaded recording to the audio
 * service, action 1 frees the speech engine, scores pronunciation and posts a ResultTask, and
 * action 2 delivers a launcher reply to the page. The first constructor serves actions 0 and 1.
 * The second constructor always sets action 2, which the default branch handles.
 */
package app.audio;

import com.k2fsa.sherpa.onnx.OfflineTts;
import com.calrinor.englishmaster.AudioService;
import com.calrinor.suite.MainActivity;

import app.nativebridge.JsonResultListener;
import app.nativebridge.LauncherBridge;
import app.nativebridge.MessageForwarder;
import app.links.PronunciationScorer;
import app.links.SpeechSynthesizer;

import org.json.JSONObject;

public final class PostedTask implements Runnable {

    public final int action;
    public final Object target;
    public final Object payload;
    public final Object extra;
    public final String text;

    /**
     * For action 0, payload, extra and text are a PendingRecording, a RecordingEntry and an open
     * error. For action 1, they are pronunciation JSON, a JsonResultListener and a registration
     * id.
     */
    public PostedTask(AudioService service, Object payload, Object extra, String text, int action) {
        this.action = action;
        this.target = service;
        this.payload = payload;
        this.extra = extra;
        this.text = text;
    }

    /**
     * text holds a string that the default branch splits at its first colon into a save generation
     * and a reply id.
     */
    public PostedTask(LauncherBridge bridge, String error, Object result, String registrationId) {
        this.action = 2;
        this.target = bridge;
        this.text = error;
        this.payload = result;
        this.extra = registrationId;
    }

    @Override
    public void run() {
        switch (action) {
            case 0 -> {
                AudioService context = (AudioService) target;
                PendingRecording pending = (PendingRecording) payload;
                RecordingEntry entry = (RecordingEntry) extra;
                String openError = text;
                // A request that was superseded, arrives after stop, or has a different account or
                // learning epoch is reported unprepared and dropped.
                if (context.pendingRecording != pending || context.destroyed
                        || !pending.accountId.equals(context.accountId)
                        || !pending.learningEpoch.equals(context.store.learningEpoch)) {
                    AudioService.fireRecordingCallbacks(pending, false, null);
                    return;
                }
                // The pending slot is cleared before the callbacks fire, so a new request started
                // from a callback is not overwritten.
                context.pendingRecording = null;
                AudioService.fireRecordingCallbacks(pending, entry != null, openError);
                // The loaded entry only starts playback if the same speech item is still current
                // under the same playback generation. Otherwise it is only reported through the
                // callbacks.
                if (pending.current == null || pending.lastUsed != context.generation
                        || context.playlist == null
                        || context.playlist.currentSpeech() != pending.current) return;
                // On failure the open error becomes the service error; on success the entry plays
                // at the speech item's own rate.
                if (entry == null) context.setError(openError);
                else context.startPlayback(null, entry, pending.current.rate);
            }
            case 1 -> {
                AudioService context = (AudioService) target;
                JSONObject pronunciationData = (JSONObject) payload;
                JsonResultListener callback = (JsonResultListener) extra;
                String registrationId = text;
                JSONObject result = null;
                String error = null;
                try {
                    // Free the speech model before loading the scoring model
                    SpeechSynthesizer synthesizer = context.synthesizer;
                    OfflineTts tts = synthesizer.engine;
                    if (tts != null) {
                        tts.release();
                        // Clearing the field keeps the released engine from being used again.
                        synthesizer.engine = null;
                    }
                    result = PronunciationScorer.assessPronunciation(
                            context, pronunciationData);
                } catch (Exception | LinkageError e) {
                    // IllegalArgumentException messages pass through as error codes. Any other
                    // exception or linkage failure, such as a native library that fails to load,
                    // becomes pronunciation_model_unavailable.
                    error = e instanceof IllegalArgumentException
                            ? e.getMessage() : "pronunciation_model_unavailable";
                }
                // The ResultTask is posted whether scoring succeeded or failed, so the callback is
                // always answered on the main handler.
                context.mainHandler.post(new ResultTask(
                        context, callback, result, registrationId, error));
            }
            default -> {
                LauncherBridge bridge = (LauncherBridge) target;
                String error = text;
                Object result = payload;
                String registrationId = (String) extra;
                // No reply is delivered once the bridge is stopped, or when there is no text
                // string.
                if (!bridge.stopped) {
                    MessageForwarder channel = bridge.replyChannel;
                    if (error != null) {
                        // Delivered only if the "generation:id" prefix matches the current page
                        String[] parts = error.split(":", 2);
                        // Example: with saveGeneration 3, text "3:req7" posts a reply with id
                        // req7. "2:req7" is dropped, and so is a string with no colon, because it
                        // splits into one part.
                        if (parts.length == 2
                                && parts[0].equals(Integer.toString(
                                        ((MainActivity) channel.activity).saveGeneration))
                                && ((MainActivity) channel.activity).isBridgeReady()) {
                            ((MainActivity) channel.activity).postReply(parts[1], result, registrationId);
                        }
                    }
                }
            }
        }
    }
}
