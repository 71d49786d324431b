/*
 * Dispatches by action to small jobs in recording playback, app updates, the launcher bridge and
 * WebView chrome clients. Several branches end by posting a follow-up to a main handler, such as
 * PostedTask action 0 or a CallbackTask. Actions 7, 8 and 9 form a chain: action 7 downloads a
 * package and posts action 8 with the file on success or action 9 with the exception on failure.
 */
package app.audio;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;
import android.widget.Toast;

import com.calrinor.englishmaster.AudioService;
import com.calrinor.suite.MainActivity;

import app.nativebridge.DialogWebChromeClient;
import app.nativebridge.LauncherBridge;
import app.nativebridge.MainChromeClient;
import app.update.UpdateInfo;
import app.update.UpdateManager;
import app.update.UpdateOptionListener;
import auth.PermissionHandler;
import app.links.AppLinkUtils;
import app.links.RecordCallback;
import app.links.RecordingSession;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public final class UiTask implements Runnable {

    /**
     * target and payload are cast according to action, so a mismatched pair throws
     * ClassCastException.
     */
    public final Object target;
    public final Object payload;
    public final int action;

    public UiTask(Object target, Object payload, int action) {
        this.action = action;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (action) {
            case 0 -> {
                AudioService context = (AudioService) target;
                PendingRecording pending = (PendingRecording) payload;
                RecordingEntry entry = null;
                String openError = null;
                try {
                    entry = context.recordingCache.loadRecording(pending.request);
                } catch (Exception e) {
                    // On failure the exception message, or recorded_audio_unavailable when it has
                    // none, is passed on with a null entry.
                    openError = e.getMessage() != null ? e.getMessage() : "recorded_audio_unavailable";
                }
                // The pending request is passed along so PostedTask can check that it is still the
                // service's current request.
                context.mainHandler.post(new PostedTask(context, pending, entry, openError, 0));
            }
            case 1 -> {
                Recorder recorder = (Recorder) target;
                RecordCallback callback = (RecordCallback) payload;
                // Reached through the recorder's executor from stopRecording, so the done callback
                // runs on the main thread after earlier queued work.
                recorder.mainHandler.post(new CallbackTask(callback, 0));
            }
            case 2 -> {
                UpdateManager context = (UpdateManager) target;
                String message = (String) payload;
                Toast.makeText(context.activity, message, Toast.LENGTH_LONG).show();
            }
            case 3 -> {
                UpdateManager context = (UpdateManager) target;
                UpdateInfo info = (UpdateInfo) payload;
                // Nothing happens while an update dialog is already showing, so repeated checks
                // don't stack prompts.
                if (context.progressDialog != null && context.progressDialog.isShowing()) return;
                // The dialog is stored in progressDialog so the check above sees it. Update
                // selects option 0 and Skip this version selects option 1 on UpdateOptionListener.
                context.progressDialog = new AlertDialog.Builder(context.activity)
                        .setTitle(context.appName + " · " + info.version)
                        .setMessage(context.localize(
                                "An update is available. Your account and saved work will be kept. Save your current work before updating.",
                                "يتوفر تحديث جديد. سيبقى حسابك وعملك المحفوظ. احفظ العمل المفتوح قبل التحديث."))
                        .setPositiveButton(
                                context.localize("Update", "تحديث"),
                                new UpdateOptionListener(context, info, 0))
                        .setNegativeButton(
                                context.localize("Skip this version", "تخطي هذا الإصدار"),
                                new UpdateOptionListener(context, info, 1))
                        .create();
                context.progressDialog.show();
            }
            case 4 -> {
                UpdateManager context = (UpdateManager) target;
                Runnable worker = (Runnable) payload;
                // The worker runs only while the manager is open and its activity is neither
                // finishing nor destroyed.
                if (!context.closed && !context.activity.isFinishing()
                        && !context.activity.isDestroyed()) worker.run();
            }
            case 5 -> {
                RecordingSession session = (RecordingSession) target;
                RecordCallback callback = (RecordCallback) payload;
                // Hands the callback to the session's handler as CallbackTask action 1.
                session.handler.post(new CallbackTask(callback, 1));
            }
            case 6 -> {
                LauncherBridge bridge = (LauncherBridge) target;
                String registrationId = (String) payload;
                try {
                    LinkedHashMap loaded = bridge.fetchReleases();
                    // Clearing and refilling inside synchronized(bridge) keeps both steps together
                    // for any code that also locks the bridge.
                    synchronized (bridge) {
                        bridge.releases.clear();
                        bridge.releases.putAll(loaded);
                    }
                    bridge.reply(
                            registrationId,
                            new JSONObject()
                                    .put("ok", true)
                                    .put("state", bridge.buildStatus()),
                            null);
                } catch (Exception e) {
                    // On failure the reply still carries ok false, the current status and
                    // release_feed_unavailable. If building that reply also throws, only the bare
                    // error string is sent.
                    try {
                        bridge.reply(
                                registrationId,
                                new JSONObject()
                                        .put("ok", false)
                                        .put("state", bridge.buildStatus())
                                        .put("error", "release_feed_unavailable"),
                                null);
                    } catch (Exception format) {
                        bridge.reply(registrationId, null, "release_feed_unavailable");
                    }
                }
            }
            case 7 -> {
                LauncherBridge bridge = (LauncherBridge) target;
                JSONObject registrationData = (JSONObject) payload;
                try {
                    File apk = bridge.downloadPackage(registrationData);
                    bridge.mainHandler.post(new UiTask(bridge, apk, 8));
                } catch (Exception e) {
                    bridge.mainHandler.post(new UiTask(bridge, e, 9));
                }
            }
            case 8 -> {
                LauncherBridge bridge = (LauncherBridge) target;
                File apk = (File) payload;
                // If the bridge stopped during the download, the file is deleted and nothing else
                // happens.
                if (bridge.stopped) {
                    apk.delete();
                    return;
                }
                bridge.apkFile = apk;
                // A cancel that came in during the download finishes as cancelled without
                // installing, though apkFile is already set.
                if (bridge.cancelled) {
                    bridge.finishInstall(false, true, null);
                } else {
                    bridge.continueInstall();
                }
            }
            case 9 -> {
                LauncherBridge bridge = (LauncherBridge) target;
                Exception e = (Exception) payload;
                boolean cancelled = bridge.cancelled;
                String code = null;
                // A cancelled install reports no error code
                if (!bridge.cancelled) {
                    code = e.getMessage();
                    // Only messages of 3 to 60 lowercase letters or underscores pass through as
                    // codes. For example, "checksum_mismatch" is kept, while "Network error" or a
                    // null message becomes native_operation_failed.
                    if (code == null || !code.matches("[a-z_]{3,60}")) {
                        code = "native_operation_failed";
                    }
                }
                bridge.finishInstall(false, cancelled, code);
            }
            case 10 -> {
                MainChromeClient chromeClient = (MainChromeClient) target;
                PermissionRequest inbound = (PermissionRequest) payload;
                PermissionHandler attachedHandler = chromeClient.activity.mediaPermissions;
                // Media requests are denied unless the WebView is showing an app path.
                if (!AppLinkUtils.isAppPath(
                        ((MainActivity) attachedHandler.state.activity).webView.getUrl())) {
                    inbound.deny();
                    return;
                }
                String requestingOrigin = inbound.getOrigin().toString();
                String committedUrl = ((MainActivity) attachedHandler.state.activity)
                        .webView.getUrl();
                // An empty origin key is denied even when the committed URL also yields an empty
                // key.
                String requestingOriginKey = PermissionHandler.originOf(requestingOrigin);
                // Only the origin of the page currently shown may capture media
                if (requestingOriginKey.isEmpty()
                        || !requestingOriginKey.equals(PermissionHandler.originOf(committedUrl))) {
                    inbound.deny();
                    return;
                }
                ArrayList<String> missing = new ArrayList<>();
                boolean requestsMedia = false;
                // Audio capture maps to RECORD_AUDIO and video capture to CAMERA, and other
                // resources are ignored. Each ungranted permission is listed once, even if it is
                // requested twice.
                for (String resource : inbound.getResources()) {
                    String permission = null;
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                        permission = Manifest.permission.RECORD_AUDIO;
                    } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                        permission = Manifest.permission.CAMERA;
                    }
                    if (permission != null) {
                        requestsMedia = true;
                        if (attachedHandler.activity.checkSelfPermission(permission)
                                != PackageManager.PERMISSION_GRANTED
                                && !missing.contains(permission)) {
                            missing.add(permission);
                        }
                    }
                }
                // A request with neither audio nor video capture is denied.
                if (!requestsMedia) {
                    inbound.deny();
                    return;
                }
                // Only one request waits at a time: an older one is denied before the new one is
                // stored.
                PermissionRequest obsolete = attachedHandler.pendingRequest;
                if (obsolete != null) {
                    obsolete.deny();
                    attachedHandler.pendingRequest = null;
                }
                attachedHandler.pendingRequest = inbound;
                // The save generation and origin at request time are stored alongside the request,
                // tying it to the page shown now.
                attachedHandler.generation =
                        ((MainActivity) attachedHandler.state.activity).saveGeneration;
                attachedHandler.origin = PermissionHandler.originOf(
                        ((MainActivity) attachedHandler.state.activity).webView.getUrl());
                // If every permission is already granted, resolvePermission runs at once.
                // Otherwise the system prompt opens with request code 42 and the request stays
                // pending.
                if (missing.isEmpty()) {
                    attachedHandler.resolvePermission();
                    return;
                }
                attachedHandler.activity.requestPermissions(
                        missing.toArray(new String[0]), 42);
            }
            default -> {
                DialogWebChromeClient chromeClient = (DialogWebChromeClient) target;
                Dialog dialog = (Dialog) payload;
                // Only the dialog still registered as the activity's current one is dismissed, so
                // a late task cannot close a newer dialog.
                if (chromeClient.activity.dialog == dialog) dialog.dismiss();
            }
        }
    }
}
