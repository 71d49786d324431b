/*
 * Receives JSON messages from web pages over WebMessagePort channels, turns them into native
 * actions and replies through the owning object. Channel 0 treats the owner as an AudioBridge and
 * drives playback, speech preparation and inference, and microphone recording. Any other channel
 * treats the owner as a MainActivity and handles update checks, launcher shortcuts, external
 * sign-in, printing and a chunked file-export protocol. A message is dropped unless the handler's
 * generation and port still match the owner's current ones and the WebView URL passes the owner's
 * check, so handlers bound during an earlier page load go silent. Exceptions are caught and
 * returned to the page as an error string under the message id.
 */
package app.nativebridge;

import android.app.Activity;
import android.content.Context;
import android.media.AudioRecord;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import com.calrinor.englishmaster.AudioService;
import com.calrinor.suite.MainActivity;

import app.audio.PendingDownload;
import app.audio.PendingRecording;
import app.audio.PostedTask;
import app.audio.UiTask;
import app.links.AppLinkUtils;
import app.links.RecordingSession;
import app.update.DialogRunnable;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance is bound per port, and channel decides how owner is cast in onMessage: channel 0
 * needs an AudioBridge owner and any other value needs a MainActivity owner, otherwise the first
 * message throws ClassCastException.
 */
public final class NativeMessageHandler extends WebMessagePort.WebMessageCallback {

    public final int channel;
    /**
     * Snapshot of the owner's generation counter taken when the port was bound; it is compared on
     * every message with AudioBridge.generation or MainActivity.saveGeneration.
     */
    public final int generation;
    public final Object owner;

    public NativeMessageHandler(Object owner, int generation, int channel) {
        this.channel = channel; this.generation = generation; this.owner = owner;
    }

    /**
     * Dispatches one audio-channel message in this order: speech-prepare and its cancel, the
     * live-* microphone actions, speech-licenses, speech-infer, a switch of playback and account
     * commands, and finally the record-* actions. Replies go through bridge.postResult or
     * postBooleanResult under the message's id.
     */
    private final void handleNativeMessage(WebMessagePort port, WebMessage message) {
        AudioBridge bridge = (AudioBridge) owner;
        // A stale handler, a replaced port or a page whose URL fails isAllowedUrl is ignored with
        // no reply at all.
        if (generation != bridge.generation || port != bridge.messagePort
                || !AudioBridge.isAllowedUrl(bridge.webView.getUrl())) return;
        String rawData = message.getData();
        // id starts empty so that failures before parsing (null data, oversized data, bad JSON)
        // still get a reply, sent under an empty id.
        String id = "";
        try {
            // Size is checked before parsing; the exception's message becomes the reply text in
            // the catch block below.
            if (rawData == null || rawData.length() > 4100000) throw new IllegalArgumentException("message_limit");
            JSONObject data = new JSONObject(rawData);
            id = data.optString("id");
            // A null audioService means the service connection is not up yet. The URL is checked
            // again because it can change between the entry guard and this point.
            if (bridge.audioService == null || !AudioBridge.isAllowedUrl(bridge.webView.getUrl())) throw new IllegalStateException("audio_initializing");
            String type = data.getString("type");
            if ("speech-prepare".equals(type)) {
                // Preparation is refused while the app is not visible; the ResultNotifier captures
                // the current generation and account id.
                if (!bridge.appVisible) throw new IllegalStateException("start_from_visible_app");
                bridge.audioService.handlePrepare(data.getJSONObject("value"),
                        new ResultNotifier(bridge, bridge.generation, bridge.expectedAccountId, id));
                return;
            }
            if ("speech-prepare-cancel".equals(type)) {
                AudioService service = bridge.audioService;
                PendingDownload download = service.download;
                // The download is cancelled only when it is not the one held as waitingDownload,
                // and the recording request only while it has no current recording; the reply is
                // true whether or not anything was cancelled.
                if (download != null && download != service.waitingDownload) service.cancelDownload();
                PendingRecording recording = service.pendingRecording;
                if (recording != null && recording.current == null) service.cancelRecordingRequest();
                bridge.postResult(id, Boolean.TRUE, null);
                return;
            }
            if (!type.startsWith("record-")) {
                if (type.startsWith("live-")) {
                    int liveGeneration = bridge.generation;
                    String liveAccountId = bridge.expectedAccountId;
                    // The listener captures the generation and account id as they are now, before
                    // any later message can change them.
                    ForwardResultListener liveListener = new ForwardResultListener(bridge, liveGeneration, liveAccountId, id);
                    if ("live-devices".equals(type)) {
                        bridge.postResult(id, bridge.speechController.listInputDevices(), null);
                        return;
                    }
                    if ("live-stop".equals(type)) {
                        // Advancing captureEpoch makes the epoch captured by an earlier
                        // live-start stale.
                        bridge.captureEpoch++;
                        bridge.speechController.stopRecording(liveListener);
                        return;
                    }
                    if (!"live-start".equals(type)) throw new IllegalArgumentException("unknown_action");
                    // live-start takes a fresh epoch: with captureEpoch at 7 this start holds 8,
                    // and any later increment (live-stop, an account change, a new page) leaves 8
                    // behind. The increment comes before the account check, so even a start
                    // rejected with account_required outdates an earlier start.
                    long epoch = ++bridge.captureEpoch;
                    if (liveAccountId.isEmpty()) throw new SecurityException("account_required");
                    String session = data.getString("session");
                    String deviceId = data.optString("deviceId", "");
                    // Playback is paused before microphone capture is requested.
                    bridge.audioService.pausePlayback();
                    RecordingSession liveSession = bridge.mediaController;
                    RecordRequestListener startCallback = new RecordRequestListener(bridge, liveGeneration, liveAccountId, epoch, liveListener, session, deviceId);
                    // reset() runs first; if it leaves the session cancelled, the start fails at
                    // once with recording_interrupted, otherwise a UiTask carrying startCallback
                    // is queued on the session's executor.
                    liveSession.reset();
                    if (liveSession.cancelled) {
                        startCallback.onResult("recording_interrupted", null);
                    } else {
                        liveSession.executor.execute(new UiTask(liveSession, startCallback, 5));
                    }
                    return;
                }
                if ("speech-licenses".equals(data.optString("type"))) {
                    Activity hostActivity = bridge.activity;
                    // The dialog is shown on the UI thread, and the reply (no error) is sent right
                    // away without waiting for the dialog.
                    hostActivity.runOnUiThread(new DialogRunnable(hostActivity, 2));
                    bridge.postBooleanResult(id, null);
                    return;
                }
                if ("speech-infer".equals(data.optString("type"))) {
                    int inferGeneration = bridge.generation;
                    AudioService service = bridge.audioService;
                    JSONObject value = data.getJSONObject("value");
                    JsonResultListener inferListener = new JsonResultListener(bridge, inferGeneration, id);
                    // speechBusy is a single-slot guard: a second infer while the flag is set
                    // fails with pronunciation_busy. The flag is set here, on the message thread,
                    // before the work is queued on ioExecutor.
                    if (service.speechBusy) throw new IllegalStateException("pronunciation_busy");
                    service.pausePlayback();
                    service.speechBusy = true;
                    String accountId = service.accountId;
                    service.ioExecutor.execute(new PostedTask(service, value, inferListener, accountId, 1));
                    return;
                }
                // Every case that ends with break falls through to the postBooleanResult below;
                // default throws, and its message becomes the reply.
                switch (type) {
                    case "stop":
                        bridge.audioService.stopPlayback();
                        break;
                    case "pause":
                        bridge.audioService.pausePlayback();
                        break;
                    case "refresh":
                        bridge.publishState(bridge.audioService.statusJson(), AudioService.voiceList(),
                                bridge.audioService.queueJson());
                        break;
                    case "access": {
                        JSONObject accessValue = data.getJSONObject("value");
                        String api = accessValue.getString("api");
                        bridge.audioService.configureAccess(accessValue.getString("accountId"), accessValue.getString("csrf"),
                                api, CookieManager.getInstance().getCookie(api), accessValue.getString("learningEpoch"));
                        break;
                    }
                    case "account":
                        // Switching to a different account, including to the empty one when value
                        // is absent, outdates live captures and resets both recording controllers
                        // before the service and expectedAccountId are updated; the same account
                        // only republishes state.
                        if (!bridge.expectedAccountId.equals(data.optString("value", ""))) {
                            bridge.captureEpoch++;
                            bridge.mediaController.reset();
                            bridge.speechController.abortRecording();
                        }
                        bridge.audioService.setAccount(data.optString("value", ""));
                        bridge.expectedAccountId = data.optString("value", "");
                        bridge.publishState(bridge.audioService.statusJson(), AudioService.voiceList(), bridge.audioService.queueJson());
                        break;
                    case "play":
                        // Each command that can begin playback calls startAudioService before
                        // touching the service.
                        bridge.startAudioService();
                        bridge.audioService.loadPlaylist(data.getString("value"));
                        break;
                    case "resume":
                        bridge.startAudioService();
                        bridge.audioService.play();
                        break;
                    case "previous":
                        bridge.startAudioService();
                        bridge.audioService.previous();
                        break;
                    case "next":
                        bridge.startAudioService();
                        bridge.audioService.next();
                        break;
                    case "ack": {
                        AudioService ackService = bridge.audioService;
                        String acknowledged = data.getString("value");
                        try {
                            // A malformed acknowledgement list is recorded as a service error
                            // instead of failing the message, so the reply is still true.
                            ackService.store.acknowledge(new JSONArray(acknowledged));
                            ackService.pushState();
                        } catch (Exception invalidAck) {
                            ackService.setError("invalid_listening_ack");
                        }
                        break;
                    }
                    default: throw new IllegalArgumentException("unknown_action");
                }
                bridge.postBooleanResult(id, null);
                return;
            }

            // Every record-* message, including an unknown record- type, advances captureEpoch and
            // so outdates any pending start.
            long epoch = ++bridge.captureEpoch;
            int listenGeneration = bridge.generation;
            JsonResultListener listener = new JsonResultListener(bridge, listenGeneration, id);
            if ("record-start".equals(type)) {
                bridge.audioService.pausePlayback();
                // record-start first stops any current recording; RecordStartListener is given the
                // new epoch and the reply listener.
                bridge.speechController.stopRecording(new RecordStartListener(bridge, listenGeneration, epoch, listener));
                return;
            }
            if ("record-stop".equals(type)) {
                RecordingSession recordingSession = bridge.mediaController;
                JSONObject pending = recordingSession.pendingResult;
                // A result that arrived earlier is handed out once and cleared. Otherwise a stop
                // needs a started, unpaused session with no stop already waiting in
                // fallbackCallback; the reply is then left to the stored listener.
                if (pending != null) { recordingSession.pendingResult = null; listener.onResult(null, pending); return; }
                if (!recordingSession.started || recordingSession.paused) { listener.onResult("recording_required", null); return; }
                if (recordingSession.fallbackCallback != null) { listener.onResult("recording_busy", null); return; }
                recordingSession.fallbackCallback = listener;
                recordingSession.stopRequested = true;
                AudioRecord current = recordingSession.activeRecord;
                // stopRequested is already set, so a failure from AudioRecord.stop() is ignored.
                if (current != null) try { current.stop(); } catch (Exception ignored) {}
                return;
            }
            if ("record-cancel".equals(type)) {
                RecordingSession cancelSession = bridge.mediaController;
                cancelSession.reset();
                if (cancelSession.cancelled) {
                    listener.onResult("recording_interrupted", null);
                } else {
                    cancelSession.executor.execute(new UiTask(cancelSession, listener, 5));
                }
                return;
            }
            // Reached by a record- type that none of the three branches names.
            throw new IllegalArgumentException("unknown_action");
        } catch (Exception e) {
            String error = e.getMessage();
            // Any exception becomes the reply's error; one without a message is reported as
            // native_action_failed.
            bridge.postBooleanResult(id, error == null ? "native_action_failed" : error);
        }
    }

    @Override
    public final void onMessage(WebMessagePort port, WebMessage message) {
        switch (channel) {
            case 0:
                handleNativeMessage(port, message);
                return;
            default:
                MainActivity bridge = (MainActivity) owner;
                if (generation != bridge.saveGeneration || port != bridge.bridgePort
                        || !AppLinkUtils.isAppPath(bridge.webView.getUrl())) return;
                String rawData = message.getData();
                String id = null;
                try {
                    // This channel accepts at most 400,000 characters, a tenth of the audio
                    // channel's limit.
                    if (rawData == null || rawData.length() > 400_000) throw new IllegalArgumentException("message_too_large");
                    JSONObject data = new JSONObject(rawData);
                    id = data.optString("id");
                    String type = data.optString("type");
                    Object result;
                    if ("app-update-check".equals(type)) {
                        if (!AppLinkUtils.isAppPath(bridge.webView.getUrl())) throw new SecurityException("trusted_page_required");
                        bridge.updateManager.checkForUpdates(true);
                        result = Boolean.TRUE;
                    } else if (type.equals("state")) {
                        // language "ar" sets arabic, which is also saved in the "launcher"
                        // preferences. demo defaults to true, and while it is set the window keeps
                        // FLAG_SECURE. workspaceReady is true only when the tool id is in
                        // SuiteApps.appIds.
                        bridge.arabic = "ar".equals(data.optString("language", "en"));
                        bridge.updateToolbarLabels();
                        bridge.getSharedPreferences("launcher", Context.MODE_PRIVATE).edit().putBoolean("arabic", bridge.arabic).apply();
                        bridge.loading = data.optBoolean("demo", true);
                        bridge.sessionKey = data.optString("tool");
                        bridge.workspaceReady = SuiteApps.appIds.contains(bridge.sessionKey);
                        if (bridge.loading) bridge.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                        else bridge.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                        result = MainActivity.resultJson(true, false);
                    } else if (type.equals("workspace-close")) {
                        if (!AppLinkUtils.isAppPath(bridge.webView.getUrl())) throw new SecurityException("trusted_page_required");
                        // The reply is sent before confirmLeave, and the return skips the shared
                        // reply at the end.
                        bridge.postReply(id, Boolean.TRUE, null);
                        bridge.confirmLeave(new NavigationAction(bridge, 2));
                        return;
                    } else if (type.equals("launcher-shortcuts") || type.equals("launcher-shortcut-state")) {
                        if (!bridge.isLauncherPage()) throw new SecurityException("launcher_page_required");
                        // launcher-shortcut-state passes null to read the current state;
                        // launcher-shortcuts passes the enabled flag to change it.
                        result = AppLinkUtils.setAppEnabled(bridge, data.optString("app"), type.equals("launcher-shortcut-state")
                                ? null : Boolean.valueOf(data.optBoolean("enabled")));
                    } else if (type.equals("external-auth")) {
                        String externalUrl = data.optString("url");
                        if (!AppLinkUtils.isAppPath(bridge.webView.getUrl()) || !AppLinkUtils.isAllowedConnectUrl(externalUrl)) throw new SecurityException("invalid_auth_url");
                        // Personal drive-connect URLs and folder URLs matching the pattern (an id
                        // of 10 to 200 letters, digits, '_' or '-') open externally; every other
                        // allowed connect URL is launched through authManager.
                        if (AppLinkUtils.isPersonalDriveConnectUrl(externalUrl)) {
                            bridge.openExternalLink(externalUrl);
                        } else if (!(externalUrl != null && externalUrl.matches("https://drive\\.google\\.com/drive/folders/[A-Za-z0-9_-]{10,200}"))) {
                            bridge.authManager.launchAuthUrl(externalUrl);
                        } else {
                            bridge.openExternalLink(externalUrl);
                        }
                        result = Boolean.TRUE;
                    } else if (type.equals("launcher-pin")) {
                        if (!bridge.isLauncherPage()) throw new SecurityException("launcher_page_required");
                        result = AppLinkUtils.requestPinShortcut(bridge, data.optString("app"), data.optString("title"), data.optString("icon"));
                    } else if (type.startsWith("launcher-")) {
                        if (!bridge.isLauncherPage()) throw new SecurityException("launcher_page_required");
                        // launcherBridge replies on its own. Its key prefixes the id with
                        // saveGeneration, so generation 3 and id "a1" give "3:a1".
                        bridge.launcherBridge.handle(bridge.saveGeneration + ":" + id, type, data.optString("app"), data.optJSONObject("authorization"));
                        return;
                    } else {
                        // The remaining types form the export protocol keyed by ticket: discard
                        // works at any time, while every other type needs an active workspace.
                        String ticket = data.optString("ticket");
                        if (type.equals("discard")) {
                            TempExportHandle discarded = bridge.pendingFiles.remove(ticket);
                            if (discarded != null) discarded.close();
                            result = MainActivity.resultJson(true, false);
                        } else if (!bridge.isWorkspaceActive()) {
                            throw new IllegalStateException("demo_export_blocked");
                        } else {
                            TempExportHandle pendingExport = bridge.pendingFiles.get(ticket);
                            if (type.equals("prepare")) { bridge.startSaveExport(id, data.optString("name"), data.optString("mime"), null, null); return; }
                            if (type.equals("url")) {
                                bridge.startSaveExport(id, data.optString("name"), "application/octet-stream", data.optString("url"), data.optJSONObject("outputAuthorization"));
                                return;
                            }
                            if (type.equals("print")) {
                                PrintManager printer = (PrintManager) bridge.getSystemService(Context.PRINT_SERVICE);
                                // Size in millimetres defaults to A4 (210 by 297) and must lie
                                // within 80–420 by 80–594; NaN and infinity are rejected. As an
                                // example, 210 mm becomes round(210 / 25.4 * 1000) = 8268 mils.
                                double widthMm = data.optDouble("paperWidth", 210.0);
                                double heightMm = data.optDouble("paperHeight", 297.0);
                                if (!Double.isFinite(widthMm) || !Double.isFinite(heightMm)
                                        || widthMm < 80 || widthMm > 420 || heightMm < 80 || heightMm > 594)
                                    throw new IllegalArgumentException("invalid_paper_size");
                                // MediaSize takes its dimensions in mils (thousandths of an inch).
                                PrintAttributes.MediaSize media = new PrintAttributes.MediaSize(
                                        "SUITE_CUSTOM", "Document",
                                        (int) Math.round(widthMm / 25.4 * 1000.0),
                                        (int) Math.round(heightMm / 25.4 * 1000.0));
                                // Generation, session key, origin and the cookies for origin plus
                                // "/BuildYourBusiness/" are captured on this thread; the print
                                // runs on backgroundExecutor and PrintJob sends the reply.
                                int attempt = bridge.saveGeneration;
                                String sessionKeyValue = bridge.sessionKey;
                                String origin = bridge.currentOrigin();
                                String cookies = CookieManager.getInstance().getCookie(origin + "/BuildYourBusiness/");
                                JSONObject authorization = data.optJSONObject("outputAuthorization");
                                bridge.backgroundExecutor.execute(new PrintJob(bridge, authorization, attempt,
                                        sessionKeyValue, origin, cookies, id, printer, media));
                                return;
                            }
                            // The later steps need the ticket's handle to exist with mode equal to
                            // the current saveGeneration; after a page reload the mode no longer
                            // matches and the step fails with save_context_changed.
                            if (pendingExport == null || pendingExport.mode != bridge.saveGeneration) throw new IllegalStateException("save_context_changed");
                            if (type.equals("begin")) {
                                if (pendingExport.exportFile != null) throw new IllegalStateException("transfer_already_started");
                                // A handle gets one temporary file, sized from the message; a
                                // second begin fails.
                                pendingExport.exportFile = new TempExportFile(bridge.getCacheDir(), data.getInt("size"));
                                bridge.postReply(id, MainActivity.resultJson(true, false), null);
                                return;
                            }
                            if (type.equals("chunk")) {
                                TempExportFile exportFile = pendingExport.exportFile;
                                if (exportFile == null) throw new IllegalStateException("transfer_not_started");
                                byte[] chunk = Base64.decode(data.getString("data"), Base64.DEFAULT);
                                // Each chunk must decode to 1–262,144 bytes and fit the remaining
                                // space: size 500,000 at position 400,000 allows at most 100,000
                                // more bytes. Writes are sequential, with position as the running
                                // offset.
                                if (chunk.length == 0 || chunk.length > 262_144 || chunk.length > exportFile.size - exportFile.position)
                                    throw new IOException("invalid_chunk");
                                exportFile.randomAccess.write(chunk);
                                exportFile.position += chunk.length;
                                bridge.postReply(id, MainActivity.resultJson(true, false), null);
                                return;
                            }
                            if (!type.equals("finish")) throw new IllegalArgumentException("unsupported_message");
                            TempExportFile finished = pendingExport.exportFile;
                            // finish requires exactly size bytes to have been written.
                            if (finished == null || finished.position != finished.size) throw new IllegalArgumentException("incomplete_file");
                            int attempt = bridge.saveGeneration;
                            String sessionKeyValue = bridge.sessionKey;
                            String origin = bridge.currentOrigin();
                            String cookies = CookieManager.getInstance().getCookie(origin + "/BuildYourBusiness/");
                            JSONObject authorization = data.optJSONObject("outputAuthorization");
                            bridge.backgroundExecutor.execute(new SaveFileTask(bridge, authorization,
                                    attempt, sessionKeyValue, origin, cookies, pendingExport, id));
                            // The ticket leaves pendingFiles without being closed once the save is
                            // queued, so SaveFileTask holds the handle and a later discard finds
                            // nothing.
                            bridge.pendingFiles.remove(ticket);
                            return;
                        }
                    }
                    bridge.postReply(id, result, null);
                } catch (Exception e) {
                    String error = e.getMessage();
                    // Only messages of 3 to 50 lowercase letters or underscores reach the page:
                    // the IOException "invalid_chunk" passes, while a Base64 or JSONException
                    // sentence becomes native_operation_failed.
                    bridge.postReply(id, null, error != null && error.matches("[a-z_]{3,50}") ? error : "native_operation_failed");
                }
                return;
        }
    }
}
