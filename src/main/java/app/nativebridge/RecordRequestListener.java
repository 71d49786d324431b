package app.nativebridge;

import android.content.pm.PackageManager;

import app.audio.Recorder;
import app.audio.RecordingTask;

import app.links.RecordCallback;

import org.json.JSONObject;

public final class RecordRequestListener
implements RecordCallback {
    public final AudioBridge owner;
    public final int version;
    public final String expectedName;
    public final long sessionId;
    public final ForwardResultListener callback;
    public final String token;
    public final String source;

    public RecordRequestListener(AudioBridge owner, int i, String string, long l, ForwardResultListener forwardResultListener, String string2, String string3) {
        this.owner = owner;
        this.version = i;
        this.expectedName = string;
        this.sessionId = l;
        this.callback = forwardResultListener;
        this.token = string2;
        this.source = string3;
    }

    @Override
    public final void onResult(String error, JSONObject result) {
        // A stale generation, changed expectedAccountId or disallowed page gets no reply.
        if (version != owner.generation || !expectedName.equals(owner.expectedAccountId) || !AudioBridge.isAllowedUrl(owner.webView.getUrl())) {
            return;
        }
        // A request from a different session than the current one is refused as
        // recording_interrupted.
        if (sessionId != owner.lastEventTime) {
            callback.onResult("recording_interrupted", null);
        } else {
            String op;
            // These are set before the recorder checks, so they stay set even when the request is
            // then refused.
            owner.readyGeneration = version;
            owner.pairingToken = expectedName;
            Recorder recorder = owner.speechController;
            if (recorder.stopped || !recorder.bridge.isReady()) {
                op = "recording_interrupted";
                callback.onResult(op, null);
            } else if (recorder.recording) {
                op = "recording_busy";
                callback.onResult(op, null);
            } else if (token == null || !token.matches("[a-zA-Z0-9-]{16,80}") || source == null || !source.isEmpty() && !source.matches("native:[0-9]{1,10}")) {
                // The token must be 16 to 80 letters, digits or hyphens. The source must be empty
                // or native: plus 1 to 10 digits, e.g. native:42. A null token or source is
                // refused.
                op = "invalid_microphone";
                callback.onResult(op, null);
            } else {
                // The recorder is claimed with this request's callback, token and source before it
                // starts or waits for permission.
                recorder.recording = true;
                recorder.stopCallback = callback;
                recorder.eventId = token;
                recorder.sessionKey = source;
                long generation = ++recorder.generation;
                // Without permission, busy is set and the request uses recorder.limit as its
                // request code.
                if (recorder.activity.checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                    recorder.busy = true;
                    recorder.activity.requestPermissions(new String[] { "android.permission.RECORD_AUDIO" }, recorder.limit);
                } else {
                    recorder.executor.execute(new RecordingTask(recorder, source, generation, token));
                }
            }
        }
    }
}
