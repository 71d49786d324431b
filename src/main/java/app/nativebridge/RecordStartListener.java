/*
 * Handles a record-start request for the bridge's RecordingSession. After the staleness checks it
 * either reports recording_interrupted or recording_busy through the JsonResultListener, or claims
 * the session. A claimed session then either requests the microphone permission or runs a
 * RecordingTask on the session's executor.
 */
package app.nativebridge;

import android.content.pm.PackageManager;

import app.links.RecordCallback;
import app.links.RecordingSession;
import app.links.RecordingTask;

import org.json.JSONObject;

// Starts a recording only while the requesting page and session are still current.
public final class RecordStartListener
implements RecordCallback {
    public final AudioBridge owner;
    public final int version;
    public final long epoch;
    public final JsonResultListener callback;

    public RecordStartListener(AudioBridge owner, int version, long epoch, JsonResultListener callback) {
        this.owner = owner;
        this.version = version;
        this.epoch = epoch;
        this.callback = callback;
    }

    @Override
    public final void onResult(String error, JSONObject result) {
        // A callback from an older generation or from a page off the allowed list is dropped
        // without any reply.
        if (version != owner.generation || !AudioBridge.isAllowedUrl(owner.webView.getUrl())) {
            return;
        }
        boolean isValid = false;
        // The session must match by captureEpoch, must not be cancelled, and its state listener
        // must be ready. Otherwise the caller gets recording_interrupted.
        if (epoch == owner.captureEpoch) {
            RecordingSession session = owner.mediaController;
            if (!session.cancelled && session.stateListener.isReady()) {
                isValid = true;
            }
        }
        if (!isValid) {
            callback.onResult("recording_interrupted", null);
            return;
        }
        RecordingSession session = owner.mediaController;
        // started marks the session as claimed; any request while it is set gets recording_busy.
        if (session.started) {
            callback.onResult("recording_busy", null);
            return;
        }
        // The session is claimed, and its stop flag and pending result are cleared, before
        // permission is checked or capture starts.
        session.started = true;
        session.stopRequested = false;
        session.pendingResult = null;
        session.callback = callback;
        // The generation goes up by one, and that new value is handed to the RecordingTask for
        // this start.
        long generation = ++session.generation;
        if (session.activity.checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
            // Without RECORD_AUDIO, paused is set and the request uses session.requestCode; no
            // capture starts here in that case.
            session.paused = true;
            session.activity.requestPermissions(new String[] { "android.permission.RECORD_AUDIO" }, session.requestCode);
            return;
        }
        session.executor.execute(new RecordingTask(session, generation, 0));
    }
}
