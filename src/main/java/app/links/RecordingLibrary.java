/*
 * Serves pre-recorded speech from app assets. A version-2 manifest lists up to 256 buckets keyed
 * by the first two hex characters of a content SHA-256. Each bucket's index file is size- and
 * hash-checked against the manifest, then parsed and kept in an eight-entry LRU cache. findEntry
 * and getValidEntry validate per-voice entries. openRecording returns the matching byte range of a
 * per-prefix pack file. Manifest state and the cache are guarded by the instance monitor.
 */
package app.links;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import app.audio.LibraryPathValidator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class RecordingLibrary {
  /**
   * Position matters: index i maps to file letter 'a'+i in recordingPath, so "MrTech English C
   * (F2)" becomes c.mp3.
   */
  public static final String[] ENGLISH_VOICES = {
    "MrTech English A (F1)",
    "MrTech English B (M1)",
    "MrTech English C (F2)",
    "MrTech English D (M2)",
    "MrTech English E (F3)",
    "MrTech English F (M3)",
    "MrTech English G (F4)",
  };
  /**
   * Positions mirror the English list, so "MrTech Arabic (F1)" also maps to a.mp3.
   */
  public static final String[] ARABIC_VOICES = {
    "MrTech Arabic (F1)",
    "MrTech Arabic (M1)",
    "MrTech Arabic (F2)",
    "MrTech Arabic (M2)",
    "MrTech Arabic (F3)",
    "MrTech Arabic (M3)",
    "MrTech Arabic (F4)",
  };
  public final Context context;
  public final LibraryPathValidator fallback;
  /**
   * A non-empty value routes readAsset and openRecording to the fallback; loadManifest clears it
   * together with all cached state.
   */
  public String sourceKey = "";
  public JSONObject manifest;
  /**
   * Records that a load was attempted, so an unsupported manifest (manifest left null) is not
   * re-read on every call.
   */
  public boolean manifestLoaded;
  /**
   * Access-ordered cache of parsed bucket indexes keyed by two-character prefix.
   */
  public final LruMap bucketCache = new LruMap(8, 0.75f, true);

  public RecordingLibrary(Context context, LibraryPathValidator fallback) {
    this.context = context;
    this.fallback = fallback;
  }

  /**
   * Example: a hash with "MrTech Arabic (M1)" gives "speech-recorded/v1/<hash>/b.mp3"; uppercase
   * hex fails the pattern.
   */
  public static String recordingPath(String sha, String voice) throws IOException {
    if (sha == null || !sha.matches("[a-f0-9]{64}")) throw new IOException("recording_content_invalid");
    var groups = new String[][] {ENGLISH_VOICES, ARABIC_VOICES};
    for (var group : groups)
      for (int i = 0; i < group.length; i++)
        if (group[i].equals(voice)) return "speech-recorded/v1/" + sha + "/" + (char) ('a' + i) + ".mp3";
    throw new IOException("recording_voice_invalid");
  }

  /**
   * The group is chosen by whether the first English name is a key; the entry must have exactly
   * seven keys, each an object named in that group.
   */
  public static void checkVoiceGroups(JSONObject entry) throws IOException {
    var voices = entry.has(ENGLISH_VOICES[0]) ? ENGLISH_VOICES : ARABIC_VOICES;
    if (entry.length() != 7) throw new IOException("recording_voice_group_invalid");
    for (var voice : voices) if (entry.optJSONObject(voice) == null) throw new IOException("recording_voice_group_invalid");
  }

  public final synchronized boolean loadManifest() throws IOException, JSONException {
    if (!"".equals(sourceKey)) {
      sourceKey = "";
      manifestLoaded = false;
      manifest = null;
      bucketCache.clear();
    }
    if (!manifestLoaded) {
      var decoded =
          new JSONObject(
              new String(
                  readAsset("speech-recorded/manifest.json", 4 * 1024 * 1024),
                  StandardCharsets.UTF_8));
      // Any other version leaves manifest null, so callers get false and lookups return null
      // instead of failing.
      if (decoded.getInt("version") == 2) {
        if (decoded.getDouble("baseRate") != 1
            || !"sha256-prefix".equals(decoded.getString("layout"))
            || decoded.getJSONObject("buckets").length() > 256)
          throw new IOException("recording_index_invalid");
        manifest = decoded;
      }
      manifestLoaded = true;
    }
    return manifest != null;
  }

  /**
   * The lock covers loading and caching a bucket; the lookup of the hash in the cached index runs
   * outside it.
   */
  public final JSONObject findEntry(String sha) throws IOException, NoSuchAlgorithmException, JSONException {
    JSONObject index;
    synchronized (this) {
      if (!sha.matches("[a-f0-9]{64}") || !loadManifest()) return null;
      var prefix = sha.substring(0, 2);
      index = bucketCache.get(prefix);
      if (index == null) {
        // A missing bucket means no recording shares the prefix.
        var bucket = manifest.getJSONObject("buckets").optJSONObject(prefix);
        if (bucket == null) return null;
        var data = readAsset("speech-recorded/index/" + prefix + ".json", 2 * 1024 * 1024);
        var actual = new StringBuilder();
        // Size and SHA-256 are compared with the manifest's bucket record before parsing, so a
        // mismatched index never reaches the cache.
        if (data.length != bucket.getInt("bytes"))
          throw new IOException("recording_index_integrity");
        var digest = MessageDigest.getInstance("SHA-256").digest(data);
        for (var part : digest) actual.append(String.format(Locale.ROOT, "%02x", part & 0xff));
        if (!actual.toString().equals(bucket.getString("sha256")))
          throw new IOException("recording_index_integrity");
        index = new JSONObject(new String(data, StandardCharsets.UTF_8));
        if (index.getInt("version") != 2 || index.getJSONObject("entries").length() > 1000)
          throw new IOException("recording_index_limit");
        bucketCache.put(prefix, index);
      }
    }
    var entry = index.getJSONObject("entries").optJSONObject(sha);
    // A present entry with a bad voice group throws rather than being returned.
    if (entry != null) checkVoiceGroups(entry);
    return entry;
  }

  /**
   * Two fixed names pass straight through; any other path must be "v1/<64 hex>/manifest.json" or
   * yields null.
   */
  public final byte[] readManifest(String path) throws IOException, NoSuchAlgorithmException, JSONException {
    if (!loadManifest()) return null;
    if ("words-ready.json".equals(path))
      return readAsset("speech-recorded/words-ready.json", 4 * 1024 * 1024);
    if ("manifest.json".equals(path))
      return readAsset("speech-recorded/manifest.json", 4 * 1024 * 1024);
    if (!path.matches("v1/[a-f0-9]{64}/manifest\\.json")) return null;
    // "v1/" is three characters, so 3..67 is exactly the 64-character hash.
    var sha = path.substring(3, 67);
    var entry = findEntry(sha);
    if (entry == null) return null;
    // Results are discarded; the loop only makes any invalid voice entry throw before the entry is
    // wrapped and returned.
    for (var voice = entry.keys(); voice.hasNext(); ) getValidEntry(sha, voice.next());
    return new JSONObject()
        .put("version", 1)
        .put("baseRate", 1)
        .put("entries", new JSONObject().put(sha, entry))
        .toString()
        .getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Returns null when the hash or voice is absent, but throws when an entry exists with
   * inconsistent fields; accepted ranges are 100 bytes to 16 MiB, 1 ms to 30 min, and a
   * non-negative offset.
   */
  public final JSONObject getValidEntry(String sha, String voice)
      throws IOException, NoSuchAlgorithmException, JSONException {
    var index = findEntry(sha);
    if (index == null) return null;
    var entry = index.optJSONObject(voice);
    if (entry == null) return null;
    if (!recordingPath(sha, voice).equals(entry.getString("path"))
        || !sha.equals(entry.getString("contentSha256"))
        || !voice.equals(entry.getString("voice"))
        || !entry.getString("sha256").matches("[a-f0-9]{64}")
        || entry.getLong("bytes") < 100L
        || entry.getLong("bytes") > 16L * 1024 * 1024
        || entry.getLong("durationMs") < 1L
        || entry.getLong("durationMs") > 30L * 60 * 1000
        || entry.getLong("offset") < 0L)
      throw new IOException("recording_index_invalid");
    return entry;
  }

  public final AssetFileDescriptor openRecording(JSONObject request)
      throws IOException, NoSuchAlgorithmException, JSONException {
    var sha = request.getString("contentSha256");
    var entry = getValidEntry(sha, request.getString("voice"));
    if (entry == null) throw new IOException("recording_not_in_library");
    if (fallback != null && !sourceKey.isEmpty()) {
      fallback.validatePath("packs/" + sha.substring(0, 2) + ".mra");
      // open does not return normally here
      throw null;
    }
    // Each two-character prefix has one pack; a recording is a byte range inside it.
    var base = context.getAssets().openFd("speech-recorded/packs/" + sha.substring(0, 2) + ".mra");
    var offset = entry.getLong("offset");
    var bytes = entry.getLong("bytes");
    // Comparing bytes with length minus offset avoids overflowing offset+bytes: length 1000,
    // offset 900, bytes 200 gives 200 > 100 and is rejected. The base is closed here because it is
    // not handed on.
    if (offset > base.getLength() || bytes > base.getLength() - offset) {
      base.close();
      throw new IOException("recording_pack_bounds");
    }
    // Shares the pack's descriptor with an absolute start of asset start plus entry offset;
    // addExact throws on overflow.
    return new AssetFileDescriptor(
        base.getParcelFileDescriptor(), Math.addExact(base.getStartOffset(), offset), bytes);
  }

  /**
   * The cap is checked before each write, so oversized data throws once it would pass cap; an
   * interrupt is noticed per 16 KiB chunk and raises InterruptedIOException.
   */
  public final byte[] readAsset(String name, int cap) throws IOException {
    if (fallback != null && !sourceKey.isEmpty()) {
      // substring(16) strips the "speech-recorded/" prefix before validation.
      fallback.validatePath(name.substring(16));
      // open does not return normally here
      throw null;
    }
    try (InputStream input = context.getAssets().open(name);
        var output = new ByteArrayOutputStream()) {
      var buffer = new byte[16 * 1024];
      for (int read; (read = input.read(buffer)) != -1; ) {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
        if (output.size() + read > cap) throw new IOException("recording_index_limit");
        output.write(buffer, 0, read);
      }
      return output.toByteArray();
    }
  }
}
