/*
 * Keeps per-account listening progress on disk under audio/<accountId>: a ledger of listened time
 * per session item, a list of pending sync events, and the saved queue and playback position.
 * accountId and learningEpoch must be set first, and recordListening and saveQueuePosition refuse
 * a SpeechQueue from another account or epoch. Writes go through writeJson, which replaces
 * events.json, queue.json or position.json atomically. The in-memory ledger and pending list are
 * swapped in only after that write succeeds. acknowledge drops synced events, and resetLearning
 * wipes progress, the queue files and the cache directory.
 */
package app.audio;

import android.util.AtomicFile;

import com.calrinor.englishmaster.AudioService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.UUID;

import app.links.AppLinkUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ListeningStore {
    public final AudioService audioService;

    /**
     * These are the account and epoch the loaded ledger belongs to. Both are compared with each
     * SpeechQueue's fields before recording or saving a position.
     */
    public String accountId = "";
    public String learningEpoch = "";
    /**
     * Maps "sessionId|itemId" to an object with milliseconds and completed.
     */
    public JSONObject ledger = new JSONObject();
    /**
     * Unsent events. recordListening keeps at most one per session and item, and each event is
     * identified by its random id for acknowledge.
     */
    public JSONArray pending = new JSONArray();
    /**
     * The last queue written to queue.json. It is compared by identity, so an unchanged queue is
     * not written again.
     */
    public SpeechQueue currentQueue;

    public ListeningStore(AudioService audioService) {
        this.audioService = audioService;
    }

    /**
     * Rejects an account id that fails SpeechQueue.isValidId before it becomes a path component, and
     * creates the directory on first use.
     */
    public File accountDir() {
        if (!SpeechQueue.isValidId(accountId)) throw new IllegalStateException("account_required");
        // The path is filesDir/audio/<accountId>, and every file of this class lives inside it.
        File dir = new File(audioService.getFilesDir(), "audio/".concat(accountId));
        // If a regular file sits at this path, isDirectory is false and mkdirs fails, so
        // storage_unavailable is thrown.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IllegalStateException("storage_unavailable");
        return dir;
    }

    /**
     * Writes value as UTF-8 JSON through AtomicFile, so readers see either the old file or the
     * complete new one. A failure before finishWrite is rolled back with failWrite and then
     * rethrown.
     */
    public void writeJson(String name, JSONObject value) throws IOException {
        AtomicFile file = new AtomicFile(new File(accountDir(), name));
        FileOutputStream out = null;
        try {
            out = file.startWrite();
            out.write(value.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(out);
        } catch (Exception e) {
            // out is still null when startWrite itself failed, so there is nothing to roll back.
            if (out != null) file.failWrite(out);
            throw e;
        }
    }

    public JSONObject readJson(String name) throws IOException, JSONException {
        AtomicFile file = new AtomicFile(new File(accountDir(), name));
        // A file that was never written gives null instead of an exception.
        if (!file.getBaseFile().exists()) return null;
        byte[] bytes = file.readFully();
        // Content over 12,000,000 bytes raises history_limit instead of being parsed.
        if (bytes.length > 12_000_000) throw new IOException("history_limit");
        return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }

    // Adds listened time for the current item to the ledger and queues one sync event per item.
    public void recordListening(SpeechQueue playlist, long deltaMs, boolean completed) {
        // A queue built for another account or epoch is refused here, outside the try, so this
        // exception is not wrapped.
        if (!accountId.equals(playlist.accountId) || !learningEpoch.equals(playlist.learningEpoch)) throw new IllegalStateException("learning_epoch_mismatch");
        try {
            // The key joins session and item with '|': session s1 and item w7 give "s1|w7".
            String ledgerKey = playlist.sessionId + "|" + playlist.currentItem().itemId;
            JSONObject current = ledger.optJSONObject(ledgerKey);
            // A negative delta counts as zero, so the total never drops. Stored 4000 plus -500
            // stays 4000; plus 2500 gives 6500.
            long milliseconds = (current == null ? 0 : current.optLong("milliseconds")) + Math.max(0, deltaMs);
            // Completion is sticky: once stored as true, a later false does not clear it.
            boolean newComplete = completed || (current != null && current.optBoolean("completed"));
            // The write is skipped only when the delta is zero and the completed flag is
            // unchanged. Example: stored 6500 and not completed, delta 0, completed true gives
            // newComplete true against false, so an event is still written.
            if (deltaMs == 0 && newComplete == (current != null && current.optBoolean("completed"))) return;
            // The event carries the cumulative total, not the delta, in seconds: 6500 ms becomes
            // 6.5.
            JSONObject event = new JSONObject().put("id", UUID.randomUUID().toString())
                    .put("accountId", accountId).put("learningEpoch", learningEpoch)
                    .put("sessionId", playlist.sessionId).put("key", playlist.currentItem().itemId)
                    .put("seconds", milliseconds / 1000.0).put("completed", newComplete)
                    .put("at", System.currentTimeMillis());
            // Rebuilds pending without older events for this session and item, so only the latest
            // total per item waits for sync.
            JSONArray nextPending = new JSONArray();
            for (int i = 0; i < pending.length(); i++) {
                JSONObject item = pending.getJSONObject(i);
                if (!item.optString("sessionId").equals(playlist.sessionId)
                        || !item.optString("key").equals(playlist.currentItem().itemId)) nextPending.put(item);
            }
            // The cap counts the other items' events. With 2000 of them queued, the new event is
            // refused until acknowledge shrinks the list.
            if (nextPending.length() >= 2000) throw new IllegalStateException("listening_sync_required");
            nextPending.put(event);
            // A deep copy through toString, so the live ledger stays untouched if the write below
            // fails.
            JSONObject nextLedger = new JSONObject(ledger.toString());
            nextLedger.put(ledgerKey, new JSONObject().put("milliseconds", milliseconds).put("completed", newComplete));
            // ledger and pending are replaced only after events.json is saved, which keeps memory
            // and disk in step.
            writeJson("events.json", new JSONObject().put("learningEpoch", learningEpoch)
                    .put("ledger", nextLedger).put("pending", nextPending));
            ledger = nextLedger;
            pending = nextPending;
        } catch (Exception e) {
            // JSON errors, I/O errors and the sync cap are all wrapped as listening_record_failed,
            // with the cause attached.
            throw new IllegalStateException("listening_record_failed", e);
        }
    }

    public void acknowledge(JSONArray ids) {
        // At most 2000 ids per call, the same size as the pending cap.
        if (ids.length() > 2000) throw new IllegalArgumentException("ack_limit");
        HashSet acknowledged = new HashSet<>();
        for (int i = 0; i < ids.length(); i++) acknowledged.add(ids.optString(i));
        JSONArray remaining = new JSONArray();
        for (int i = 0; i < pending.length(); i++) {
            JSONObject item = pending.optJSONObject(i);
            // Unknown ids change nothing. Entries that are not JSON objects are dropped from the
            // list.
            if (item != null && !acknowledged.contains(item.optString("id"))) remaining.put(item);
        }
        try {
            // The ledger is written back unchanged; only pending shrinks.
            writeJson("events.json", new JSONObject().put("learningEpoch", learningEpoch)
                    .put("ledger", ledger).put("pending", remaining));
            pending = remaining;
        } catch (Exception e) {
            throw new IllegalStateException("listening_save_failed", e);
        }
    }

    public void resetLearning() {
        // Clears the ledger, pending events, saved queue and cached audio of the current account.
        if (!SpeechQueue.isValidId(accountId)) return;
        try {
            // events.json is cleared first, keeping the same learningEpoch; then the queue files
            // and the cache are removed. A failure stops the reset partway and is wrapped as
            // learning_reset_failed.
            writeJson("events.json", new JSONObject().put("learningEpoch", learningEpoch)
                    .put("ledger", new JSONObject()).put("pending", new JSONArray()));
            ledger = new JSONObject();
            pending = new JSONArray();
            clearQueueFiles();
            File cache = new File(accountDir(), "cache");
            if (cache.exists()) {
                // Canonical paths resolve links, and the cache must sit directly inside the
                // account directory or nothing in it is deleted.
                if (!cache.getCanonicalFile().getParentFile().equals(
                        accountDir().getCanonicalFile())) throw new IOException("unsafe_cache");
                File[] children = cache.listFiles();
                if (children == null) throw new IOException("cache_unreadable");
                for (File child : children) {
                    // Each entry must be a plain file directly in cache. Its name must be a 64-hex
                    // key ending in .wav or .partial, optionally followed by the -<UUID> form
                    // PendingDownload builds. The first entry that fails these checks aborts
                    // cleanup; files deleted before it stay deleted.
                    if (!child.isFile() || !child.getCanonicalFile().getParentFile().equals(
                            cache.getCanonicalFile()) || !child.getName().matches(
                            "[a-f0-9]{64}\\.(wav|partial(?:-[a-f0-9]{8}-[a-f0-9]{4}-"
                                    + "[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12})?)")) {
                        throw new IOException("cache_cleanup_failed");
                    }
                    if (!child.delete()) throw new IOException("cache_cleanup_failed");
                }
                // delete succeeds only on an empty directory, which holds once every child was
                // removed.
                if (!cache.delete()) throw new IOException("cache_cleanup_failed");
            }
        } catch (Exception e) {
            throw new IllegalStateException("learning_reset_failed", e);
        }
    }

    public void saveQueuePosition(SpeechQueue playlist, int position) {
        if (playlist == null) return;
        if (!accountId.equals(playlist.accountId) || !learningEpoch.equals(playlist.learningEpoch)) throw new IllegalStateException("learning_epoch_mismatch");
        try {
            // The check is by reference, so a new SpeechQueue object is always written even if its
            // content is equal. Reusing the same object rewrites only position.json.
            if (currentQueue != playlist) {
                writeJson("queue.json", AppLinkUtils.queueToJson(playlist));
                currentQueue = playlist;
            }
            // Saves index, segment, chunk and milliseconds, with sessionId and epoch to tie the
            // position to the queue.
            writeJson("position.json", new JSONObject()
                    .put("learningEpoch", learningEpoch).put("sessionId", playlist.sessionId)
                    .put("index", playlist.itemIndex).put("segment", playlist.segmentIndex)
                    .put("chunk", playlist.chunkIndex).put("positionMs", position));
        } catch (Exception e) {
            throw new IllegalStateException("queue_save_failed", e);
        }
    }

    public void clearQueueFiles() {
        if (!SpeechQueue.isValidId(accountId)) return;
        // Both files are deleted and currentQueue is cleared, so the next saveQueuePosition writes
        // queue.json again.
        new AtomicFile(new File(accountDir(), "queue.json")).delete();
        new AtomicFile(new File(accountDir(), "position.json")).delete();
        currentQueue = null;
    }
}
