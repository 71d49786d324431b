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
    public final String expectedAccountId;
    public final long epoch;
    public final ForwardResultListener callback;
    public final String sessionToken;
    public final String deviceId;

    public RecordRequestListener(AudioBridge owner, int version, String expectedAccountId, long epoch, ForwardResultListener callback, String sessionToken, String deviceId) {
        this.owner = owner;
        this.version = version;
        this.expectedAccountId = expectedAccountId;
        this.epoch = epoch;
        this.callback = callback;
        this.sessionToken = sessionToken;
        this.deviceId = deviceId;
    }

    @Override
    public final void onResult(String error, JSONObject result) {
        // A stale generation, changed expectedAccountId or disallowed page gets no reply.
        if (version != owner.generation || !expectedAccountId.equals(owner.expectedAccountId) || !AudioBridge.isAllowedUrl(owner.webView.getUrl())) {
            return;
        }
        // A request from a different session than the current one is refused as
        // recording_interrupted.
        if (epoch != owner.captureEpoch) {
            callback.onResult("recording_interrupted", null);
        } else {
            String op;
            // These are set before the recorder checks, so they stay set even when the request is
            // then refused.
            owner.readyGeneration = version;
            owner.pairingToken = expectedAccountId;
            Recorder recorder = owner.speechController;
            if (recorder.stopped || !recorder.bridge.isReady()) {
                op = "recording_interrupted";
                callback.onResult(op, null);
            } else if (recorder.recording) {
                op = "recording_busy";
                callback.onResult(op, null);
            } else if (sessionToken == null || !sessionToken.matches("[a-zA-Z0-9-]{16,80}") || deviceId == null || !deviceId.isEmpty() && !deviceId.matches("native:[0-9]{1,10}")) {
                // The session token must be 16 to 80 letters, digits or hyphens. The device id must
                // be empty or native: plus 1 to 10 digits, e.g. native:42. A null token or device
                // id is refused.
                op = "invalid_microphone";
                callback.onResult(op, null);
            } else {
                // The recorder is claimed with this request's callback, session token and device id
                // before it starts or waits for permission.
                recorder.recording = true;
                recorder.startCallback = callback;
                recorder.sessionToken = sessionToken;
                recorder.deviceId = deviceId;
                long generation = ++recorder.generation;
                // Without permission, busy is set and permission is requested with
                // recorder.permissionRequestCode.
                if (recorder.activity.checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                    recorder.busy = true;
                    recorder.activity.requestPermissions(new String[] { "android.permission.RECORD_AUDIO" }, recorder.permissionRequestCode);
                } else {
                    recorder.executor.execute(new RecordingTask(recorder, deviceId, generation, sessionToken));
                }
            }
        }
    }
}
