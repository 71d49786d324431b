/*
 * Runs an Android media service that plays spoken English lessons for one account at a time and
 * meters how long the user listens. setAccount restores the account's saved epoch, ledger, meter
 * and queue. configureAccess stores credentials and starts an access check through requestAccess.
 * loadPlaylist and play then call playCurrent, either directly or as pendingAction once the check
 * completes. playCurrent feeds startPlayback from a cached recording, a cached WAV file or a new
 * synthesis job. The generation counter, pendingAction, download and pendingRecording are shared
 * by these steps, and release, pause and error paths clear them so that late callbacks from an
 * older player or job can be recognised. pushState publishes each change to the media session, the
 * notification and the native bridge.
 */
package com.calrinor.englishmaster;

import app.audio.BecomingNoisyReceiver;
import app.audio.CaptureState;
import app.audio.AudioEntry;
import app.audio.CompletionHandler;
import app.audio.FileModifiedTime;
import app.audio.FileTask;
import app.audio.FocusListener;
import app.audio.ForegroundNotifier;
import app.audio.ListeningStore;
import app.audio.PendingDownload;
import app.audio.PendingRecording;
import app.audio.PlayRequest;
import app.audio.PlaybackErrorListener;
import app.audio.PlaybackTicker;
import app.audio.PreparedHandler;
import app.audio.RecordingCache;
import app.audio.RecordingEntry;
import app.audio.ServiceBinder;
import app.audio.ServiceTask;
import app.audio.SessionCallback;
import app.audio.SpeechFetchTask;
import app.audio.SpeechItem;
import app.audio.SpeechQueue;
import app.audio.SpeechRecording;
import app.audio.SynthesisTask;
import app.audio.UiTask;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import app.links.AppLinkUtils;
import app.links.OfflineAudioSet;
import app.links.SpeechSynthesizer;

import app.nativebridge.CancelMessageSender;
import app.nativebridge.ResultNotifier;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All public methods mutate unsynchronized fields, so they are meant to run on the main looper;
 * the two executors only receive task objects that take this service as a parameter.
 */
public final class AudioService extends Service {
    public static final int NONE = 0;
    private static final String CHANNEL = "english_master_audio";
    /**
     * The same id is used both to start the foreground notification and to re-post it from
     * pushState, so the update replaces the existing notification instead of adding a second one.
     */
    public static final int NOTIFICATION = 301;
    private static final String ACTION_FOREGROUND = "foreground";
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ServiceBinder binder = new ServiceBinder(this);
    /**
     * A single thread runs download synthesis jobs one after another, plus the shutdown task
     * queued in onDestroy.
     */
    public final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    private final Random cacheRandom = new Random();
    /**
     * A separate single thread runs recording jobs submitted by synthesizeItem, after the startup
     * task queued in onCreate.
     */
    public final ExecutorService synthesisExecutor = Executors.newSingleThreadExecutor();
    public AudioManager audioManager;
    public AudioFocusRequest focusRequest;
    public PowerManager.WakeLock wakeLock;
    public MediaSession mediaSession;
    public MediaPlayer player;
    public final BecomingNoisyReceiver noisyReceiver = new BecomingNoisyReceiver(this);
    public ListeningStore store;
    public RecordingCache recordingCache;
    public SpeechSynthesizer synthesizer;
    public final PlaybackTicker ticker = new PlaybackTicker(this);
    public String accountId = "";
    public CaptureState capture;
    public SpeechQueue playlist;
    public CancelMessageSender cancelSender;
    /**
     * Values set here are idle, checking, preparing, paused, ended and error; statusJson also
     * recognises waiting.
     */
    public String state = "idle";
    public String error = "";
    public boolean playing;
    public boolean preparing;
    public boolean buffering;
    public boolean ended;
    public boolean resumeOnFocusGain;
    public boolean foreground;
    public boolean speechBusy;
    public int positionMs;
    public long lastSaveTime;
    public long lastTickTime;
    public long lastCheckTime;
    public long requestDeadline;
    public long sessionListenMs;
    /**
     * unreportedMs is listened time not yet sent to the server. pendingMs is the amount, capped at
     * 30000, attached to the request identified by requestId. All three are persisted through
     * saveMeter.
     */
    public long unreportedMs;
    public long pendingMs;
    public String requestId;
    public boolean requestPending;
    /**
     * Work deferred until an access check finishes; any release or pause sets it back to null.
     */
    public Runnable pendingAction;
    /**
     * Bumped by startPlayback, releasePlayer and pausePlayback; player listeners receive the value
     * current when they were created, so a later bump tells them their player is stale.
     */
    public long generation;
    public float playbackSpeed = 1f;
    /**
     * -1 means there is no baseline position yet, so the next tick counts nothing and only records
     * the position.
     */
    public long lastPlayerPosition = -1;
    /**
     * download is the synthesis job currently running. waitingDownload is the job whose completion
     * should start playback; it is null when the job only prepares audio.
     */
    public PendingDownload download;
    public PendingRecording pendingRecording;
    public PendingDownload waitingDownload;
    /**
     * Volatile because isCurrentEntry, which reads it, may be reached from work finishing on the
     * executor threads.
     */
    public volatile boolean destroyed;

    // Counts listened time from player progress, bounded by elapsed wall-clock time.
    public final void tickListening() {
        // Each tick measures the player's progress since the previous tick. The progress is
        // divided by the playback speed and capped by wall-clock time plus 1.5 s of slack.
        if (!playing || player == null || playlist == null) return;
        try {
            long now = SystemClock.elapsedRealtime();
            long current = player.getCurrentPosition();
            // Example: the previous position was 10000 and the current is 13000 at speed 1.5, so
            // 3000 / 1.5 = 2000. The elapsed wall time is 1800, giving a cap of 3300, so 2000 ms
            // are counted. A backwards position (a new player or a seek), or a speed outside
            // 0.5–2, counts 0 but still resets the baseline.
            long listened = lastPlayerPosition >= 0 && current >= lastPlayerPosition
                    && Float.isFinite(playbackSpeed)
                    && playbackSpeed >= 0.5F
                    && playbackSpeed <= 2.0F && now >= lastTickTime
                    ? Math.min(Math.round((current - lastPlayerPosition) / (double) playbackSpeed),
                    (now - lastTickTime) + 1500L)
                    : 0L;
            lastPlayerPosition = current;
            lastTickTime = now;
            positionMs = (int) current;
            if (listened > 0) {
                sessionListenMs += listened;
                unreportedMs += listened;
            }
            // Listening is persisted at most every five seconds; in between, the total accumulates
            // only in sessionListenMs and unreportedMs.
            if (now - lastSaveTime >= 5000L) saveListening();
        } catch (Exception ex) {
            // The error branch pauses the player but does not release it or bump generation.
            error = "listening_save_failed";
            playing = false;
            try { player.pause(); } catch (Exception ignored) { }
            state = "error";
        }
    }

    @Override public final IBinder onBind(Intent intent) { return binder; }

    /**
     * The store and capture state are created first because every later path (setAccount,
     * onDestroy's capture.reset) depends on them.
     */
    @Override public final void onCreate() {
        super.onCreate();
        store = new ListeningStore(this);
        capture = new CaptureState(mainHandler);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":listening");
        // Without reference counting, one release undoes every timed acquire made by
        // synthesizeItem, startPlayback and prepareDownload.
        wakeLock.setReferenceCounted(false);
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                .setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(new FocusListener(this), mainHandler)
                .build();
        mediaSession = new MediaSession(this, "English Master");
        mediaSession.setCallback(new SessionCallback(this));
        mediaSession.setActive(true);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                new NotificationChannel(CHANNEL, "English Master listening",
                        NotificationManager.IMPORTANCE_LOW));
        // From API 33 on, a dynamically registered receiver must declare whether it is exported;
        // older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(noisyReceiver,
                    new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(noisyReceiver,
                    new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }
        synthesizer = new SpeechSynthesizer(this);
        // The synthesis executor has a single thread, so this startup task runs before any
        // recording job submitted later.
        synthesisExecutor.execute(new ServiceTask(this, 1));
        recordingCache = new RecordingCache(this);
        mainHandler.post(ticker);
    }

    /**
     * The play, pause, next, previous and stop actions come from the notification's PendingIntents
     * built by actionIntent. The foreground action promotes the service without starting playback.
     */
    @Override public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_FOREGROUND.equals(action)) {
                Notification notification = buildNotification();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ForegroundNotifier.showForeground(this, notification);
                } else {
                    startForeground(NOTIFICATION, notification);
                }
                foreground = true;
            } else if ("pause".equals(action)) {
                pausePlayback();
            } else if ("play".equals(action)) {
                play();
            } else if ("next".equals(action)) {
                next();
            } else if ("previous".equals(action)) {
                previous();
            } else if ("stop".equals(action)) {
                stopPlayback();
            }
        }
        // Not sticky, so a killed service is not recreated with a null intent; state comes back
        // through setAccount instead.
        return START_NOT_STICKY;
    }

    @Override public final void onDestroy() {
        // Marking the service destroyed first makes isCurrentEntry reject any synthesis result
        // that arrives during teardown. Removing all main-thread callbacks stops the ticker and
        // the delayed download tasks.
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
        try {
            // A final tick and save try to keep the last seconds of listening, and any failure is
            // ignored so teardown continues.
            tickListening();
            saveListening();
        } catch (Exception ignored) { }
        releasePlayer(null, null);
        if (synthesizer != null) {
            synthesizer.generation.incrementAndGet();
            // The synthesizer generation is bumped before the shutdown task is queued. shutdown
            // lets queued io tasks finish, while the synthesis executor is interrupted with
            // shutdownNow.
            ioExecutor.execute(new ServiceTask(this, 2));
        }
        ioExecutor.shutdown();
        synthesisExecutor.shutdownNow();
        if (mediaSession != null) mediaSession.release();
        if (audioManager != null && focusRequest != null) {
            audioManager.abandonAudioFocusRequest(focusRequest);
        }
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        try { unregisterReceiver(noisyReceiver); } catch (Exception ignored) { }
        capture.reset();
        capture.executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Switches the service to another account, or to none when the id is empty or null. Playback
     * is paused and saved under the old account first, then every per-account field is cleared and
     * reloaded from disk. Calling it again with the current id does nothing.
     */
    public final void setAccount(String requestedId) {
        String id = requestedId == null ? "" : requestedId;
        if (!id.isEmpty() && !SpeechQueue.isValidId(id)) {
            throw new IllegalArgumentException("invalid_account");
        }
        if (accountId.equals(id)) return;
        pausePlayback();
        releasePlayer(null, null);
        if (!accountId.isEmpty()) {
            // Learning state in the store is reset only when an account was actually active.
            store.resetLearning();
        }
        audioManager.abandonAudioFocusRequest(focusRequest);
        if (foreground) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            foreground = false;
        }
        capture.reset();
        requestPending = false;
        requestId = null;
        sessionListenMs = 0;
        unreportedMs = 0;
        pendingMs = 0;
        lastCheckTime = 0;
        playlist = null;
        positionMs = 0;
        accountId = id;
        store.currentQueue = null;
        store.accountId = id;
        store.learningEpoch = "";
        store.ledger = new JSONObject();
        store.pending = new JSONArray();
        // The events ledger is accepted only when it carries the same learning epoch as
        // epoch.json. A read failure aborts the switch with an exception, after the in-memory
        // state has already been cleared.
        if (SpeechQueue.isValidId(id)) {
            try {
                JSONObject epoch = store.readJson("epoch.json");
                if (epoch != null && SpeechQueue.isValidSessionId(epoch.optString("learningEpoch"))) {
                    store.learningEpoch = epoch.optString("learningEpoch");
                }
                JSONObject ledger = store.readJson("events.json");
                if (ledger != null && !store.learningEpoch.isEmpty()
                        && store.learningEpoch.equals(ledger.optString("learningEpoch"))) {
                    store.ledger = ledger.optJSONObject("ledger");
                    store.pending = ledger.optJSONArray("pending");
                    if (store.ledger == null) store.ledger = new JSONObject();
                    if (store.pending == null) store.pending = new JSONArray();
                }
            } catch (Exception ex) {
                throw new IllegalStateException("audio_history_unreadable", ex);
            }
        }
        state = "idle";
        error = "";
        ended = false;
        // Only the active account's saved meter and queue are restored.
        if (!id.isEmpty()) {
            try {
                JSONObject meter = store.readJson("meter.json");
                if (meter != null) {
                    unreportedMs = Math.max(0, meter.optLong("unreportedMs", 0));
                    // The restored pending amount is clamped to 0–30000, so a saved 45000 becomes
                    // 30000 and a negative value becomes 0.
                    pendingMs = Math.min(30000L,
                            Math.max(0, meter.optLong("pendingMs", 0)));
                    requestId = meter.isNull("request") ? null : meter.optString("request", null);
                }
            } catch (Exception ex) {
                throw new IllegalStateException("audio_meter_unreadable", ex);
            }
        }
        // The saved queue is used only if it matches the current epoch. The separate position file
        // overrides its index, segment, chunk and offset only when both the epoch and the session
        // id match. Any read or parse failure silently discards the queue rather than failing the
        // switch.
        if (!id.isEmpty()) {
            JSONObject saved = null;
            try {
                saved = store.readJson("queue.json");
                JSONObject position = store.readJson("position.json");
                if (saved != null && !store.learningEpoch.isEmpty()
                        && store.learningEpoch.equals(saved.optString("learningEpoch"))) {
                    if (position != null && store.learningEpoch.equals(position.optString("learningEpoch"))
                            && saved.optString("sessionId").equals(position.optString("sessionId"))) {
                        saved.put("index", position.getInt("index"))
                                .put("segment", position.getInt("segment"))
                                .put("chunk", position.optInt("chunk", 0))
                                .put("positionMs", position.getInt("positionMs"));
                    }
                } else {
                    saved = null;
                }
            } catch (Exception discard) {
                saved = null;
            }
            if (saved != null) {
                try {
                    JSONObject migrated = AppLinkUtils.migrateQueue(saved);
                    SpeechQueue restored = AppLinkUtils.parseQueue(migrated.toString());
                    // A queue saved for a different account is ignored, and the service stays
                    // idle.
                    if (id.equals(restored.accountId)) {
                        playlist = restored;
                        positionMs = Math.max(0, migrated.optInt("positionMs", 0));
                        state = "paused";
                    }
                } catch (Exception ignored) { }
            }
        }
        pushState();
    }

    /**
     * Replaces the queue with a new one and starts playback. Time listened on the old queue is
     * saved first so it is not credited to the new one.
     */
    public final void loadPlaylist(String payloadJson) {
        try {
            tickListening();
            saveListening();
            // The queue must belong to the active account and learning epoch.
            SpeechQueue next = AppLinkUtils.parseQueue(payloadJson);
            if (!accountId.equals(next.accountId)
                    || !next.learningEpoch.equals(store.learningEpoch)
                    || !capture.isActive(accountId)) {
                throw new SecurityException("audio_access_configuration_required");
            }
            // Computing the cache entry before releasePlayer lets an in-flight download or
            // recording job for the same audio survive the release instead of being cancelled and
            // restarted.
            AudioEntry entry = next.currentSpeech().recording == null
                    ? cacheFile(next.currentSpeech(), next.chunkIndex) : null;
            releasePlayer(entry, next.currentSpeech().recording != null
                    ? next.currentSpeech() : null);
            playlist = next;
            ended = false;
            positionMs = next.positionMs;
            store.saveQueuePosition(next, positionMs);
            play();
        } catch (Exception ex) {
            // Every failure, including the access check, ends in setError with the exception's
            // message.
            setError(ex.getMessage());
        }
    }

    /**
     * Starts or resumes the current queue position. It checks the bundled audio set, the account,
     * the epoch and the capture credentials, then either runs immediately or waits for a fresh
     * access check.
     */
    public final void play() {
        try {
            OfflineAudioSet.verify(this);
        } catch (IOException ex) {
            setError(ex.getMessage());
            return;
        }
        if (playlist == null || accountId.isEmpty()
                || !playlist.accountId.equals(accountId)) {
            setError("playlist_required");
            return;
        }
        // Does nothing while a player is running or being set up, so repeated play presses do not
        // create a second player.
        if (playing || preparing || buffering) return;
        // After the end of the queue, playback restarts from the first segment and chunk of the
        // current item; the item index is left as is.
        if (ended) {
            playlist.segmentIndex = 0;
            playlist.chunkIndex = 0;
            positionMs = 0;
            ended = false;
        }
        if (!playlist.learningEpoch.equals(store.learningEpoch)
                || !capture.isActive(accountId)) {
            setError("audio_access_configuration_required");
            return;
        }
        error = "";
        state = "checking";
        // The service goes into the foreground before the access check, so it stays promoted while
        // the network request is in flight.
        Notification notification = buildNotification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundNotifier.showForeground(this, notification);
        } else {
            startForeground(NOTIFICATION, notification);
        }
        foreground = true;
        pendingAction = new ServiceTask(this, 0);
        // Runs at once while the last access check is still valid, else after a new check.
        if (AppLinkUtils.isWithinWindow(lastCheckTime, SystemClock.elapsedRealtime())) {
            Runnable action = pendingAction;
            pendingAction = null;
            action.run();
        } else {
            requestAccess(true, false);
        }
        pushState();
    }

    /**
     * Resolves the current speech to a playable source. A bundled recording goes through
     * synthesizeItem. Otherwise a cached WAV is played directly, or a synthesis download is
     * started whose completion leads to playback.
     */
    public final void playCurrent() {
        if (playlist == null) return;
        // The access window can lapse between play and this call, so it is checked again and this
        // step is deferred behind a new request.
        if (!AppLinkUtils.isWithinWindow(lastCheckTime, SystemClock.elapsedRealtime())) {
            pendingAction = new ServiceTask(this, 3);
            requestAccess(true, false);
            return;
        }
        try {
            OfflineAudioSet.verify(this);
            if (playlist.currentSpeech().recording != null) {
                synthesizeItem(playlist.currentSpeech(), true, null);
                return;
            }
            AudioEntry entry = cacheFile(playlist.currentSpeech(), playlist.chunkIndex);
            File file = entry.file;
            if (hasCachedFile(entry)) {
                // Touching the modification time keeps a file that was just used from being
                // trimmed first by prepareDownload.
                file.setLastModified(System.currentTimeMillis());
                startPlayback(file, null, 1f);
                return;
            }
            prepareDownload(entry, true, null);
        } catch (Exception ex) {
            setError(ex.getMessage() == null ? "speech_synthesis_failed" : ex.getMessage());
        }
    }

    /**
     * Makes the audio for a recording-backed item ready. A cached entry is used immediately.
     * Otherwise a recording job is reused when it matches the account, epoch and item, or a new
     * one replaces it. The notifier, if any, learns the outcome, and play additionally marks the
     * job to start playback.
     */
    public final void synthesizeItem(SpeechItem item, boolean play, ResultNotifier notifier)
            throws IOException, NoSuchAlgorithmException {
        RecordingEntry entry = recordingCache.findCached(item);
        if (entry != null) {
            if (notifier != null) notifier.onResult(true, null);
            if (play) startPlayback(null, entry, item.rate);
            return;
        }
        PendingRecording job = pendingRecording;
        if (job == null || !job.matches(accountId, store.learningEpoch, item)) {
            // Cancelling the old job also reports failure to all of its listeners before the new
            // job is created.
            cancelRecordingRequest();
            job = new PendingRecording(accountId, store.learningEpoch, item);
            pendingRecording = job;
            job.pending = synthesisExecutor.submit(new UiTask(this, job, 0));
        }
        if (notifier != null) {
            // Each job keeps at most four listeners; a fifth caller is told false right away.
            if (job.listeners.size() < 4) job.listeners.add(notifier);
            else notifier.onResult(false, null);
        }
        if (play) {
            job.current = item;
            // The job remembers the generation current at this point, so any later pause or
            // release makes its result stale for playback.
            job.lastUsed = generation;
            preparing = true;
            state = "preparing";
            wakeLock.acquire(120000);
            pushState();
        }
    }

    /**
     * The field is cleared before the future is cancelled and listeners are notified, so any code
     * they trigger sees no pending recording.
     */
    public final void cancelRecordingRequest() {
        PendingRecording recording = pendingRecording;
        pendingRecording = null;
        if (recording == null) return;
        if (recording.pending != null) recording.pending.cancel(true);
        fireRecordingCallbacks(recording, false, null);
    }

    /**
     * Listeners are copied and the list cleared first, so each is called exactly once, and a
     * listener that registers on the job during the callback cannot disturb the loop. Exceptions
     * from one listener do not stop the rest.
     */
    public static void fireRecordingCallbacks(PendingRecording recording, boolean ready,
            String reason) {
        ArrayList<ResultNotifier> listeners = new ArrayList<>(recording.listeners);
        recording.listeners.clear();
        for (ResultNotifier notifier : listeners) {
            try { notifier.onResult(ready, reason); } catch (Exception ignored) { }
        }
    }

    /**
     * Creates a fresh MediaPlayer for either a file or a cached recording and prepares it
     * asynchronously. Playback itself starts in PreparedHandler. If the access window has lapsed,
     * the same arguments are stored in a FileTask and replayed after the check.
     */
    public final void startPlayback(File file, RecordingEntry recording, float speed) {
        if (!AppLinkUtils.isWithinWindow(lastCheckTime, SystemClock.elapsedRealtime())) {
            pendingAction = new FileTask(this, file, recording, speed);
            state = "checking";
            requestAccess(true, false);
            return;
        }
        // The token is this player's generation; its three listeners carry it, so they can tell
        // whether a later release or pause has replaced it.
        final long token = ++generation;
        try {
            preparing = true;
            buffering = false;
            state = "preparing";
            // A 10-minute wake lock covers preparation and playback; the player's own wake mode
            // covers the time while it plays.
            wakeLock.acquire(600000);
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            player.setVolume(1f, 1f);
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            // File playback is always called with speed 1 from playCurrent, because the rate is
            // already part of the synthesized audio and its cache key. Only recordings get a speed
            // applied through PlaybackParams.
            playbackSpeed = speed;
            if (recording == null) {
                player.setDataSource(file.getAbsolutePath());
            } else {
                // The descriptor length must match the recording's recorded size.
                try (AssetFileDescriptor descriptor = recordingCache.openDescriptor(
                        recording.recording, recording.library)) {
                    if (descriptor.getLength() != recording.recording.sizeBytes) {
                        throw new IOException("recording_integrity_failed");
                    }
                    player.setDataSource(descriptor.getFileDescriptor(),
                            descriptor.getStartOffset(), descriptor.getLength());
                }
                player.setPlaybackParams(new PlaybackParams()
                        .allowDefaults().setPitch(1f).setSpeed(speed));
            }
            player.setOnPreparedListener(new PreparedHandler(this, token));
            player.setOnCompletionListener(new CompletionHandler(this, token));
            player.setOnErrorListener(new PlaybackErrorListener(this, token));
            player.prepareAsync();
            pushState();
        } catch (Exception ex) {
            // Any setup failure leaves the half-built player to setError, which pauses and
            // releases it through pausePlayback.
            setError("audio_playback_failed");
        }
    }

    /**
     * Accepts credentials for the active account only. A new learning epoch first resets all
     * learning state. The token, key and API URL are then validated, and changed credentials force
     * a new access check.
     */
    public final void configureAccess(String account, String authToken, String apiUrl,
            String clientKey, String learningEpoch) {
        if (!accountId.equals(account)) {
            throw new IllegalArgumentException("account_mismatch");
        }
        if (!SpeechQueue.isValidSessionId(learningEpoch)) {
            throw new IllegalArgumentException("learning_epoch_required");
        }
        // The epoch is reset before the credentials are validated, so a call with a new epoch and
        // bad credentials still clears learning state.
        if (!learningEpoch.equals(store.learningEpoch)) {
            resetLearningEpoch(learningEpoch);
            error = "";
            state = "idle";
        }
        // The token must be 1–2048 characters with no carriage return or line feed, and the client
        // key must be non-empty.
        if (!SpeechQueue.isValidId(account) || authToken == null || authToken.isEmpty()
                || authToken.length() > 2048 || authToken.indexOf('\r') >= 0
                || authToken.indexOf('\n') >= 0 || clientKey == null || clientKey.isEmpty()) {
            throw new IllegalArgumentException("audio_access_configuration_required");
        }
        boolean validApi;
        try {
            URI uri = new URI(apiUrl);
            // The URL must pass isExactSuiteUrl and have one of the two exact raw paths. The query
            // must be absent or exactly "distribution=google-play", with no fragment. An
            // unparsable URL fails too.
            validApi = AppLinkUtils.isExactSuiteUrl(apiUrl)
                    && Arrays.asList(new String[]{"/example-one/api/english-master.php",
                    "/example-two/api/english-master.php"}).contains(uri.getRawPath())
                    && (uri.getRawQuery() == null || "distribution=google-play".equals(uri.getRawQuery()))
                    && uri.getRawFragment() == null;
        } catch (Exception ex) {
            validApi = false;
        }
        if (!validApi) {
            throw new IllegalArgumentException("invalid_audio_api");
        }
        // Any change in the four credential fields invalidates the last check, clears a pending
        // request and bumps capture.generation, so an answer to the older request can be told
        // apart.
        if (!capture.accountId.equals(account) || !capture.authToken.equals(authToken)
                || !capture.clientKey.equals(clientKey) || !capture.apiUrl.equals(apiUrl)) {
            capture.accountId = account;
            capture.authToken = authToken;
            capture.clientKey = clientKey;
            capture.apiUrl = apiUrl;
            capture.generation++;
            requestPending = false;
            lastCheckTime = 0;
            requestDeadline = 0;
        }
        if (!AppLinkUtils.isWithinWindow(lastCheckTime, SystemClock.elapsedRealtime())) {
            requestAccess(true, true);
        }
        pushState();
    }

    /**
     * Sends listened time to the server and, as a side effect, renews the access window. force
     * requests a check even with no unreported time, and reports missing credentials as an error.
     * A second call while a request is pending does nothing.
     */
    public final void requestAccess(boolean force, boolean initial) {
        if (!capture.isActive(accountId)) {
            if (force) {
                setError("audio_access_configuration_required");
            }
            return;
        }
        if (requestPending || (!force && unreportedMs == 0)) return;
        // A request id is created only when none is outstanding, so a retry after a restart
        // resends the same id and amount. Example: 42000 ms unreported gives pendingMs 30000. The
        // meter is persisted before the request is sent.
        if (requestId == null) {
            requestId = UUID.randomUUID().toString();
            pendingMs = Math.min(30000L, unreportedMs);
            saveMeter();
        }
        requestPending = true;
        // A 15 s deadline is recorded for the request.
        requestDeadline = SystemClock.elapsedRealtime() + 15000;
        PlayRequest callback = new PlayRequest(this, accountId, requestId, pendingMs, initial);
        capture.executor.execute(new SpeechFetchTask(capture, capture.apiUrl, capture.clientKey,
                capture.authToken, capture.accountId, requestId, pendingMs, capture.generation,
                callback));
    }

    /**
     * Starts or reuses a synthesis job for one cache entry, attaches an optional notifier and,
     * when play is set, waits for the result to start playback. A different job is cancelled
     * first, and the cache directory is trimmed before the new job is queued.
     */
    public final void prepareDownload(AudioEntry entry, boolean play, ResultNotifier notifier) {
        File file = entry.file;
        PendingDownload job = download;
        if (job == null || !job.source.isSameAs(entry)) {
            cancelDownload();
            // Trims the cache, oldest files first, leaving the requested file in place.
            File[] files = file.getParentFile().listFiles();
            if (files != null) {
                // Files are sorted by modification time, oldest first, and deleted while the
                // directory holds more than 100 MiB or more than 500 files. Example: 520 small
                // files lose the 20 oldest. The requested file is never deleted, and a failed
                // delete does not lower the totals.
                Arrays.sort(files, Comparator.comparingLong(new FileModifiedTime()));
                long bytes = 0;
                for (File item : files) bytes += item.length();
                int count = files.length;
                for (File item : files) {
                    if ((bytes > 104857600L || count > 500)
                            && !item.equals(file)) {
                        long size = item.length();
                        if (item.delete()) {
                            bytes -= size;
                            count--;
                        }
                    }
                }
            }
            // The job records the synthesizer generation at creation, which cancelDownload later
            // bumps. One task runs the job on the io thread, and a second is posted on the main
            // thread after 120 s, the same span as the wake lock below.
            job = new PendingDownload(entry, synthesizer.generation.get());
            download = job;
            ioExecutor.execute(new SynthesisTask(this, job, 0));
            mainHandler.postDelayed(new SynthesisTask(this, job, 1),
                    120000L);
        }
        if (notifier != null) {
            if (job.listeners.size() < 4) job.listeners.add(notifier);
            else notifier.onResult(false, null);
        }
        if (play) {
            waitingDownload = job;
            preparing = true;
            state = "preparing";
            wakeLock.acquire(120000);
            pushState();
        }
    }

    /**
     * Bumps the synthesizer generation even when no job exists, then deletes the job's partial
     * file and tells its listeners the audio is not ready.
     */
    public final void cancelDownload() {
        PendingDownload job = download;
        download = null;
        if (synthesizer != null) synthesizer.generation.incrementAndGet();
        if (job != null) {
            job.partialFile.delete();
            fireDownloadCallbacks(job, false, null);
        }
    }

    public static void fireDownloadCallbacks(PendingDownload job, boolean ready, String reason) {
        ArrayList<ResultNotifier> listeners = new ArrayList<>(job.listeners);
        job.listeners.clear();
        for (ResultNotifier notifier : listeners) {
            try { notifier.onResult(ready, reason); } catch (Exception ignored) { }
        }
    }

    /**
     * Builds the cache entry for one chunk of an item. The chunk's text, engine voice, language
     * and rate are joined with newlines after a fixed engine tag, then hashed with SHA-256 into 64
     * hex characters that name the WAV file. Any change to voice, rate or text therefore gives a
     * different file. A chunk index beyond the split text throws.
     */
    public final AudioEntry cacheFile(SpeechItem item, int chunk)
            throws IOException, NoSuchAlgorithmException {
        String text = SpeechQueue.splitIntoChunks(item.text).get(chunk);
        String wireLanguage = item.language;
        String wireVoice = item.voice;
        String engineVoice = SpeechSynthesizer.VOICE_NAMES[
                SpeechSynthesizer.findVoiceIndex(wireVoice, wireLanguage)];
        // Cache files live in a cache folder under the account's directory, so accounts never
        // share entries.
        File directory = new File(store.accountDir(), "cache");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("audio_cache_unavailable");
        }
        String key = "supertonic3-int8-20260511\n" + engineVoice
                + "\n" + wireLanguage + "\n" + item.rate + "\n" + text;
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256")
                .digest(key.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format(Locale.ROOT, "%02x", b & 255));
        }
        String digest = hex.toString();
        return new AudioEntry(accountId, store.learningEpoch, digest, text,
                wireLanguage, engineVoice, item.rate,
                new File(directory, digest + ".wav"));
    }

    /**
     * A file of 44 bytes or less holds no more than a standard WAV header. Files above 24 MiB
     * (25165824 bytes) are treated as missing.
     */
    public final boolean hasCachedFile(AudioEntry entry) {
        return isCurrentEntry(entry) && entry.file.isFile()
                && entry.file.length() > 44
                && entry.file.length() <= 25165824L;
    }

    /**
     * Rejects entries created for another account or an older epoch, and all entries after
     * onDestroy, so late synthesis results are not used.
     */
    public final boolean isCurrentEntry(AudioEntry entry) {
        return !destroyed && entry.accountId.equals(accountId)
                && entry.learningEpoch.equals(store.learningEpoch);
    }

    public final void previous() {
        if (playlist == null) return;
        tickListening();
        saveListening();
        releasePlayer(null, null);
        // Moves one step back in the play order. Example: with order [3, 1, 2] and the current
        // item 3, the position becomes -1; a looping queue wraps to the last slot (item 2), while
        // a non-looping one stays on item 3 and restarts it.
        int position = playlist.order.indexOf(playlist.itemIndex) - 1;
        if (position < 0) {
            if (playlist.looping) {
                position = playlist.order.size() - 1;
                playlist.itemIndex = playlist.order.get(position);
            }
        } else {
            playlist.itemIndex = playlist.order.get(position);
        }
        playlist.segmentIndex = 0;
        playlist.chunkIndex = 0;
        ended = false;
        positionMs = 0;
        play();
    }

    public final void next() {
        if (playlist == null) return;
        tickListening();
        saveListening();
        releasePlayer(null, null);
        // advance returns false past the last item of a non-looping queue, which ends playback
        // instead of starting a new item.
        if (playlist.advance(true)) {
            ended = false;
            positionMs = 0;
            play();
        } else {
            onPlaybackEnded();
        }
    }

    /**
     * Ends the session completely: the queue and its saved files are dropped, the notification is
     * removed and the service asks to stop itself.
     */
    public final void stopPlayback() {
        pausePlayback();
        playlist = null;
        positionMs = 0;
        state = "idle";
        ended = false;
        error = "";
        if (!accountId.isEmpty()) store.clearQueueFiles();
        audioManager.abandonAudioFocusRequest(focusRequest);
        if (foreground) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            foreground = false;
        }
        stopSelf();
        pushState();
    }

    /**
     * Saves progress, invalidates every pending callback through generation, cancels downloads and
     * recordings, and releases the player after reading its position. It also releases the wake
     * lock and audio focus.
     */
    public final void pausePlayback() {
        tickListening();
        saveListening();
        // Whether playback was in progress is read before the flags are cleared; it decides the
        // report below.
        boolean hadSession = playing || preparing || buffering
                || "checking".equals(state);
        generation++;
        pendingAction = null;
        buffering = false;
        preparing = false;
        playing = false;
        waitingDownload = null;
        cancelDownload();
        cancelRecordingRequest();
        if (player != null) {
            try {
                if (player.isPlaying()) player.pause();
                positionMs = player.getCurrentPosition();
            } catch (Exception ignored) { }
            player.release();
            player = null;
        }
        lastPlayerPosition = -1;
        if (playlist != null) store.saveQueuePosition(playlist, positionMs);
        if (wakeLock.isHeld()) wakeLock.release();
        audioManager.abandonAudioFocusRequest(focusRequest);
        state = playlist == null ? "idle" : "paused";
        resumeOnFocusGain = false;
        // Leftover time is reported only after an active session, and only when no earlier request
        // is still outstanding.
        if (hadSession && requestId == null && unreportedMs > 0) {
            requestAccess(false, false);
        }
        pushState();
    }

    /**
     * Marks the queue as finished at position 0, so the next play restarts the item. Because the
     * call is not forced, the report below goes out only when unreported time remains.
     */
    public final void onPlaybackEnded() {
        releasePlayer(null, null);
        state = "ended";
        ended = true;
        positionMs = 0;
        if (playlist != null) store.saveQueuePosition(playlist, positionMs);
        requestAccess(false, false);
        if (foreground) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            foreground = false;
        }
        if (wakeLock.isHeld()) wakeLock.release();
        audioManager.abandonAudioFocusRequest(focusRequest);
        pushState();
    }

    /**
     * Moves sessionListenMs into the store's ledger, then persists the queue position and the
     * meter. On failure the player is paused without being released, and the service enters the
     * error state.
     */
    public final void saveListening() {
        if (playlist == null || accountId.isEmpty()) return;
        try {
            if (sessionListenMs > 0) store.recordListening(playlist, sessionListenMs, false);
            sessionListenMs = 0;
            store.saveQueuePosition(playlist, positionMs);
            saveMeter();
            lastSaveTime = SystemClock.elapsedRealtime();
        } catch (Exception ex) {
            error = "listening_save_failed";
            state = "error";
            buffering = false;
            preparing = false;
            playing = false;
            if (player != null) {
                try {
                    player.pause();
                } catch (Exception ignored) { }
            }
        }
    }

    /**
     * Writes unreportedMs, requestId (JSON null when absent) and pendingMs. Unlike the read in
     * setAccount, a write failure is rethrown as an unchecked exception.
     */
    public final void saveMeter() {
        if (accountId.isEmpty()) return;
        try {
            store.writeJson("meter.json", new JSONObject().put("unreportedMs", unreportedMs)
                    .put("request", requestId == null ? JSONObject.NULL : requestId)
                    .put("pendingMs", pendingMs));
        } catch (Exception ex) {
            throw new IllegalStateException("audio_meter_save_failed", ex);
        }
    }

    /**
     * Discards all playback and learning state for the current epoch and persists the new one. The
     * teardown runs before the epoch is validated, so an invalid value still stops playback before
     * the exception.
     */
    public final void resetLearningEpoch(String nextEpoch) {
        tickListening();
        saveListening();
        releasePlayer(null, null);
        playlist = null;
        sessionListenMs = 0;
        positionMs = 0;
        ended = false;
        resumeOnFocusGain = false;
        capture.reset();
        requestPending = false;
        lastCheckTime = 0;
        if (!SpeechQueue.isValidSessionId(nextEpoch)) {
            throw new IllegalArgumentException("learning_epoch_required");
        }
        try {
            // The epoch file is written before the in-memory epoch changes; if the write fails,
            // the old epoch stays in memory.
            store.writeJson("epoch.json", new JSONObject().put("learningEpoch", nextEpoch));
            store.learningEpoch = nextEpoch;
            store.resetLearning();
        } catch (Exception ex) {
            throw new IllegalStateException("learning_reset_failed", ex);
        }
        saveMeter();
        audioManager.abandonAudioFocusRequest(focusRequest);
        if (wakeLock.isHeld()) wakeLock.release();
        if (foreground) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            foreground = false;
        }
    }

    /**
     * Prepares audio for an ad-hoc request without playing it, and reports through notifier true
     * when ready, or false with a reason. Busy states are refused immediately with no reason. Only
     * the first of the one or two segments is used, and text without a recording is limited to 350
     * characters.
     */
    public final void handlePrepare(JSONObject prepare, ResultNotifier notifier) {
        try {
            OfflineAudioSet.verify(this);
            if (destroyed || speechBusy || playing
                    || preparing || buffering || "checking".equals(state)) {
                notifier.onResult(false, null);
                return;
            }
            if (!accountId.equals(prepare.getString("accountId"))
                    || !store.learningEpoch.equals(prepare.getString("learningEpoch"))
                    || !capture.isActive(accountId)) {
                throw new SecurityException("audio_access_configuration_required");
            }
            JSONArray segments = prepare.getJSONArray("segments");
            if (segments.length() < 1
                    || segments.length() > 2) {
                throw new IllegalArgumentException("speech_text_limit");
            }
            JSONObject segment = segments.getJSONObject(0);
            String text = segment.getString("text");
            SpeechRecording recording = RecordingCache.parseEntry(
                    segment.optJSONObject("recording"));
            if (recording == null
                    && text.length() > 350) {
                throw new IllegalArgumentException("speech_text_limit");
            }
            SpeechItem item = new SpeechItem(text, segment.getString("lang"),
                    segment.optString("voice", ""),
                    segment.optDouble("rate", 1), 0, recording);
            if (recording != null) {
                synthesizeItem(item, false, notifier);
                return;
            }
            AudioEntry entry = cacheFile(item, 0);
            if (hasCachedFile(entry)) {
                entry.file.setLastModified(System.currentTimeMillis());
                notifier.onResult(true, null);
                return;
            }
            prepareDownload(entry, false, notifier);
        } catch (Exception ex) {
            notifier.onResult(false, ex.getMessage() == null
                    ? "speech_preparation_failed" : ex.getMessage());
        }
    }

    /**
     * Pausing first stops any player and pending work; a failure there is ignored, so the error is
     * always recorded and published. A null message becomes audio_failed.
     */
    public final void setError(String message) {
        try {
            pausePlayback();
        } catch (Exception ignored) { }
        error = message == null ? "audio_failed" : message;
        state = "error";
        pushState();
    }

    /**
     * Stops the player and invalidates callbacks like pausePlayback, but keeps state, focus and
     * wake lock. A download for the keeping entry and a recording job matching keepingRecording
     * survive; all other work is cancelled.
     */
    public final void releasePlayer(AudioEntry keeping, SpeechItem keepingRecording) {
        generation++;
        pendingAction = null;
        buffering = false;
        preparing = false;
        playing = false;
        waitingDownload = null;
        if (download == null || !download.source.isSameAs(keeping)) cancelDownload();
        if (pendingRecording == null || !pendingRecording.matches(
                accountId, store.learningEpoch, keepingRecording)) {
            cancelRecordingRequest();
        }
        if (player != null) {
            player.release();
            player = null;
        }
        lastPlayerPosition = -1;
        playbackSpeed = 1f;
    }

    public final void pushState() {
        if (mediaSession == null) return;
        // The media session sees only four states: playing, error, stopped when there is no queue,
        // and paused for everything else.
        int playbackState = playing ? PlaybackState.STATE_PLAYING
                : "error".equals(state) ? PlaybackState.STATE_ERROR
                : playlist == null ? PlaybackState.STATE_STOPPED : PlaybackState.STATE_PAUSED;
        mediaSession.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP
                        | PlaybackState.ACTION_SKIP_TO_NEXT
                        | PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                .setState(playbackState, positionMs, playing ? playbackSpeed : 0f)
                .build());
        mediaSession.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE,
                        playlist == null ? "English Master" : playlist.currentItem().title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST,
                        "Example Studio \u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00b7 English Master").build());
        // The notification is re-posted only while the service is in the foreground, so a
        // dismissed notification is not brought back by later state changes.
        if (foreground) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .notify(NOTIFICATION, buildNotification());
        }
        if (cancelSender != null) {
            cancelSender.owner.publishState(statusJson(), voiceList(), queueJson());
        }
    }

    /**
     * Builds the status sent to the native bridge. Checking, preparing and waiting are all
     * reported as playing, while phase carries the exact state. Seconds combine the ledger entry
     * keyed by session id and item id with unsaved session time. Example: 61500 ms in the ledger
     * plus 1500 ms unsaved gives 63.0.
     */
    public final JSONObject statusJson() {
        JSONObject status = new JSONObject();
        try {
            status.put("status", "preparing".equals(state) || "checking".equals(state)
                    || "waiting".equals(state) ? "playing" : state)
                    .put("phase", state)
                    .put("accountId", accountId)
                    .put("learningEpoch", store.learningEpoch)
                    .put("index", playlist == null ? 0 : playlist.itemIndex)
                    .put("segment", playlist == null ? 0 : playlist.segmentIndex)
                    .put("title", playlist == null ? "" : playlist.currentItem().title)
                    .put("key", playlist == null ? "" : playlist.currentItem().itemId)
                    .put("sessionId", playlist == null ? "" : playlist.sessionId)
                    .put("seconds", playlist == null ? 0 : ((store.ledger.optJSONObject(playlist.sessionId
                    + "|" + playlist.currentItem().itemId) == null ? 0
                    : store.ledger.optJSONObject(playlist.sessionId + "|"
                    + playlist.currentItem().itemId).optLong("milliseconds")) + sessionListenMs) / 1000.0)
                    .put("completed", playlist != null && Boolean.TRUE.equals(
                    store.ledger.optJSONObject(playlist.sessionId + "|"
                    + playlist.currentItem().itemId) != null && store.ledger.optJSONObject(playlist.sessionId + "|"
                    + playlist.currentItem().itemId).optBoolean("completed")));
            int position = 0;
            // A live position and duration are reported only for recording-backed speech;
            // synthesized chunks report 0 for both.
            if (playlist != null && playlist.currentSpeech().recording != null) {
                try {
                    position = player == null ? positionMs : Math.max(0, player.getCurrentPosition());
                } catch (Exception ex) {
                    position = positionMs;
                }
            }
            status.put("positionMs", position)
                    .put("durationMs", playlist == null || playlist.currentSpeech().recording == null ? 0
                    : playlist.currentSpeech().recording.durationMillis);
            if (!error.isEmpty()) status.put("error", error);
        } catch (Exception ignored) { }
        return status;
    }

    public final JSONArray queueJson() {
        try {
            // Returns a copy made through the string form, so callers cannot change the store's
            // pending list.
            return new JSONArray(store.pending.toString());
        } catch (JSONException ex) {
            return new JSONArray();
        }
    }

    public static JSONArray voiceList() {
        JSONArray voices = new JSONArray();
        try {
            // Lists the first 14 bundled voices, all marked as local with no network needed.
            for (int i = 0; i < 14; i++) {
                voices.put(new JSONObject()
                        .put("name", SpeechSynthesizer.VOICE_NAMES[i])
                        .put("language", SpeechSynthesizer.VOICE_LANGUAGES[i])
                        .put("local", true)
                        .put("networkRequired", false)
                        .put("bundled", true));
            }
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
        return voices;
    }

    /**
     * Each notification button uses its own request code. The PendingIntent is immutable and
     * targets this service, whose onStartCommand dispatches on the action.
     */
    public final PendingIntent actionIntent(String action, int requestCode) {
        Intent intent = new Intent(this, AudioService.class).setAction(action);
        return PendingIntent.getService(this, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public final Notification buildNotification() {
        final Class<?> main;
        try {
            // The launcher activity is resolved at runtime; without one, building the notification
            // throws.
            main = Class.forName(getPackageManager().getLaunchIntentForPackage(getPackageName())
                    .getComponent().getClassName());
        } catch (Exception ex) {
            throw new IllegalStateException("launcher_unavailable", ex);
        }
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, main).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("mrtech_shortcut_app", "english_master"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Active covers preparation and access checks as well as playback, so the notification
        // shows Pause and stays ongoing during those phases.
        boolean active = playing || preparing || buffering || "checking".equals(state);
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle(playlist == null ? "English Master" : playlist.currentItem().title)
                .setContentText(error.isEmpty()
                        ? active ? "English learning \u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00b7 Listening"
                        : "English learning \u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00b7 Paused" : error)
                .setContentIntent(open)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setOngoing(active)
                .setDeleteIntent(actionIntent("stop", 5))
                .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_previous,
                        "Previous", actionIntent("previous", 1)).build())
                .addAction(new Notification.Action.Builder(active
                        ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        active ? "Pause" : "Play", actionIntent(active ? "pause" : "play", 2))
                        .build())
                .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_next,
                        "Next", actionIntent("next", 3)).build())
                .addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel,
                        "Stop", actionIntent("stop", 4)).build())
                .setStyle(new Notification.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2))
                .build();
    }
}
