/*
 * Classifies URLs for the suite website, enables workspace launcher components and pins their
 * shortcuts, serves recorded-speech manifests, converts speech queues to and from JSON, and
 * verifies signed update manifests. The URL checks build on isSuiteUrl and normalizePath. Shortcut
 * pinning depends on validateAppId and loadAppIcon. getRecordingBytes either defers to
 * recordingStore or builds a cache in recordingsByHash and manifestBytes that lives for the whole
 * process. queueToJson and parseQueue share one key set, and migrateQueue resets queues saved
 * under another speech model. verifyUpdateManifest checks the policy, the fields, the URL and then
 * the RSA signature before it returns an UpdateInfo.
 */
package app.links;

import app.audio.AudioItem;
import app.audio.RecordingCache;
import app.audio.SpeechItem;
import app.audio.SpeechQueue;
import app.audio.SpeechRecording;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;

import app.nativebridge.SuiteApps;

import app.update.ControlCharPredicate;
import app.update.UpdateInfo;

import com.calrinor.suite.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AppLinkUtils {
    private static final String DEFAULT_SPEECH_MODEL = "supertonic3-int8-20260511";
    /**
     * Length of the window used by isWithinWindow: 15,000 ms starting at the deadline.
     */
    private static final long RECENT_REQUEST_MILLIS = 15_000L;
    /**
     * parseQueue compares this with the string's length in chars, not with its encoded byte count.
     */
    private static final long MAX_QUEUE_BYTES = 4_000_000;
    private static final int MAX_QUEUE_ITEMS = 500;
    private static final int MAX_SEGMENTS = 5_000;
    private static final int MAX_RECORDING_MANIFEST_ENTRIES = 2_000;
    private static final long MAX_RECORDING_MANIFEST_BYTES = 4L * 1024L * 1024L;
    private static final long MAX_RECORDING_BYTES = 16L * 1024L * 1024L;
    private static final long MAX_RECORDING_DURATION_MILLIS = 30L * 60L * 1000L;
    /**
     * Three dot-separated parts, each 0 or one to five digits without a leading zero, so "1.02.0"
     * fails and every part fits an int in isNewerVersion.
     */
    private static final Pattern RELEASE_VERSION_PATTERN = Pattern.compile(
        "(0|[1-9][0-9]{0,4})\\.(0|[1-9][0-9]{0,4})\\.(0|[1-9][0-9]{0,4})"
    );
    /**
     * The whole URL must match, so a query, a fragment or a trailing slash makes it fail.
     */
    private static final Pattern UPDATE_CLOUD_FOLDER_PATTERN = Pattern.compile(
        "https://drive\\.google\\.com/drive/folders/[A-Za-z0-9_-]{10,200}"
    );
    private static final Pattern SHA256_HEX = Pattern.compile("[a-f0-9]{64}");
    /**
     * Null until getRecordingBytes first takes the asset fallback, then an unmodifiable map from
     * "v1/<hash>/manifest.json" to a single-entry manifest.
     */
    public static Map<String, byte[]> recordingsByHash;
    /**
     * Raw bytes of the bundled manifest asset, returned as-is for the path "manifest.json".
     */
    public static byte[] manifestBytes;
    /**
     * Created on the first getRecordingBytes call with that caller's context and reused by every
     * later call.
     */
    public static RecordingLibrary recordingStore;

    /**
     * True only for canonical paths on a suite host under one of three app prefixes, matched
     * case-insensitively; the share page is excluded. Paths under the legacy prefix count because
     * normalizePath maps them first, and a non-canonical path gives null and therefore false.
     */
    public static boolean isAppPath(String url) {
        if (!isSuiteUrl(url)) return false;
        try {
            String path = normalizePath(url);
            if (path == null) return false;
            String lower = path.toLowerCase(Locale.ROOT);
            if (lower.equals("/buildyourbusiness/share.php")) return false;
            return lower.startsWith("/buildyourbusiness/")
                || lower.startsWith("/buildyoursystem/")
                || lower.startsWith("/aiclinicsuite/");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The scheme and host are compared case-insensitively, and any port other than 443 or user
     * info is refused. A null or malformed URL makes the URI constructor throw, which yields
     * false.
     */
    public static boolean isSuiteUrl(String url) {
        try {
            URI uri = new URI(url);
            String host = uri.getHost();
            return "https".equalsIgnoreCase(uri.getScheme()) &&
                uri.getRawUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443) && host != null &&
                (host.equalsIgnoreCase("www.vendor.example") || host.equalsIgnoreCase("vendor.example"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same test as isSuiteUrl, except that the scheme must be lowercase and the host must be
     * spelled exactly as one of the two names. A mixed-case URL can pass isSuiteUrl but fail here.
     */
    public static boolean isExactSuiteUrl(String url) {
        try {
            URI uri = new URI(url);
            return "https".equals(uri.getScheme()) &&
                (uri.getPort() == -1 || uri.getPort() == 443) &&
                uri.getRawUserInfo() == null &&
                Arrays.asList(new String[]{"vendor.example", "www.vendor.example"}).contains(uri.getHost());
        } catch (Exception e) {
            return false;
        }
    }

    // Returns the raw path (legacy prefix mapped), or null when it is not already canonical.
    public static String normalizePath(String url) throws URISyntaxException {
        URI uri = new URI(url);
        String path = uri.getRawPath();
        // A percent escape, a backslash, an empty segment, or a "." or ".." segment that
        // normalize() would rewrite yields null. For example, "/a/./b" normalizes to "/a/b" and is
        // refused.
        if (path == null || path.indexOf('%') >= 0 || path.indexOf('\\') >= 0 ||
            path.contains("//") || !uri.normalize().getRawPath().equals(path)) return null;
        // The prefix match is case-sensitive and runs only after the canonical check. For example,
        // "/LegacyPortal/app.php" becomes "/BuildYourBusiness/app.php".
        if (path.startsWith("/LegacyPortal/")) {
            return "/BuildYourBusiness/" + path.substring("/LegacyPortal/".length());
        }
        return path;
    }

    /**
     * Accepts a single .apk file name placed directly in the downloads folder on an exact suite
     * host, with no query, fragment, percent sign or backslash; subfolders do not match the path
     * pattern.
     */
    public static boolean isApkDownloadUrl(String url) {
        try {
            URI uri = new URI(url);
            return "https".equals(uri.getScheme()) &&
                ("vendor.example".equals(uri.getHost()) ||
                    "www.vendor.example".equals(uri.getHost())) &&
                (uri.getPort() == -1 || uri.getPort() == 443) &&
                uri.getRawUserInfo() == null && uri.getRawQuery() == null &&
                uri.getFragment() == null && !url.contains("%") && !url.contains("\\") &&
                uri.getPath().matches("/BuildYourBusiness/downloads/[A-Za-z0-9._-]+\\.apk");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the same string when SuiteApps.appIds lists it, and null otherwise, so callers can
     * test the result for null.
     */
    public static String validateAppId(String appId) {
        return appId != null && SuiteApps.appIds.contains(appId) ? appId : null;
    }

    public static String appIdFromIntent(Intent intent) {
        if (intent == null) return null;
        ComponentName component = intent.getComponent();
        // A launch through a workspace component takes precedence: the class-name suffix after the
        // prefix is the candidate id. Shortcuts from requestPinShortcut target MainActivity
        // instead, so they resolve through the extra.
        if (component != null && component.getClassName().startsWith("com.calrinor.suite.workspace.")) {
            return validateAppId(component.getClassName().substring(
                "com.calrinor.suite.workspace.".length()));
        }
        return validateAppId(intent.getStringExtra("mrtech_shortcut_app"));
    }

    /**
     * Only two app ids map to an external package; every other id yields null.
     */
    public static String packageForApp(String appId) {
        if ("mustamsakati".equals(appId)) return "com.calrinor.mustamsakati";
        if ("english_master".equals(appId)) return "com.calrinor.englishmaster";
        return null;
    }

    public static JSONObject setAppEnabled(Activity activity, String appId, Boolean enabled)
            throws PackageManager.NameNotFoundException, JSONException {
        if (validateAppId(appId) == null) throw new IllegalArgumentException("invalid_application");
        ComponentName component = new ComponentName(activity,
            "com.calrinor.suite.workspace." + appId);
        PackageManager packages = activity.getPackageManager();
        // Throws NameNotFoundException when no workspace activity is declared for this id, before
        // any state is changed; disabled components are still found.
        packages.getActivityInfo(component, PackageManager.GET_DISABLED_COMPONENTS);
        // A null value leaves the setting untouched and only reports it.
        if (enabled != null) {
            packages.setComponentEnabledSetting(component, enabled
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        }
        // Reports true only for the explicit ENABLED state, so a component still in its default
        // state reads as false.
        return new JSONObject().put("enabled", packages.getComponentEnabledSetting(component)
            == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    /**
     * Returns requested=false without throwing when pinning is unsupported. It throws when the id
     * is invalid or when neither the bundled asset nor the client image yields an icon.
     */
    public static JSONObject requestPinShortcut(
        Activity activity,
        String appId,
        String clientLabel,
        String iconBase64
    ) throws JSONException {
        if (validateAppId(appId) == null) throw new IllegalArgumentException("invalid_application");
        ShortcutManager manager = activity.getSystemService(ShortcutManager.class);
        if (manager == null || !manager.isRequestPinShortcutSupported()) {
            return new JSONObject().put("requested", false);
        }
        // One id has a fixed label. Otherwise the client label has its control characters removed
        // and is trimmed; an empty result falls back to the id, and the label is cut to 80 chars.
        String label = "mustamsakati".equals(appId) ? "مستمساكاتي"
            : clientLabel == null ? appId : clientLabel.replaceAll("[\\p{Cntrl}]", "").trim();
        if (label.isEmpty()) label = appId;
        if (label.length() > 80) label = label.substring(0, 80);
        Intent launch = new Intent(activity, MainActivity.class)
            .setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse("mrtechsuite://workspace/" + appId))
            .putExtra("mrtech_shortcut_app", appId);
        Icon icon = loadAppIcon(activity, appId);
        // The client image is used only when no bundled icon exists, and only if its base64 text
        // is at most 180,000 chars.
        if (icon == null && iconBase64 != null && !iconBase64.isEmpty()
                && iconBase64.length() <= 180_000) {
            try {
                byte[] bytes = android.util.Base64.decode(iconBase64, android.util.Base64.DEFAULT);
                android.graphics.BitmapFactory.Options options =
                    new android.graphics.BitmapFactory.Options();
                // A bounds-only decode reads the width and height without allocating pixels, so an
                // image larger than 256×256 or an undecodable one is rejected before the full
                // decode.
                options.inJustDecodeBounds = true;
                android.graphics.BitmapFactory.decodeByteArray(
                    bytes, 0, bytes.length, options);
                if (options.outWidth > 0 && options.outHeight > 0
                        && options.outWidth <= 256
                        && options.outHeight <= 256) {
                    android.graphics.Bitmap bitmap =
                        android.graphics.BitmapFactory.decodeByteArray(
                            bytes, 0, bytes.length);
                    if (bitmap != null) icon = Icon.createWithBitmap(bitmap);
                }
            } catch (IllegalArgumentException malformed) {
                // Malformed base64 leaves the icon unset.
            }
        }
        if (icon == null) {
            throw new IllegalArgumentException("application_icon_unavailable");
        }
        // The shortcut id "web-" + appId is stable, so a repeat request for the same app refers to
        // the same shortcut.
        ShortcutInfo shortcut = new ShortcutInfo.Builder(activity, "web-" + appId)
            .setShortLabel(label)
            .setLongLabel(label)
            .setIcon(icon)
            .setIntent(launch)
            .build();
        // Refreshes the label and icon of an already pinned shortcut with this id before the pin
        // request.
        manager.updateShortcuts(Collections.singletonList(shortcut));
        boolean requested = manager.requestPinShortcut(shortcut, null);
        return new JSONObject().put("requested", requested).put("kind", "web_shortcut");
    }

    public static Icon loadAppIcon(Activity activity, String appId) {
        // Validating first keeps the asset path limited to known ids; a missing or undecodable
        // asset returns null instead of throwing.
        if (validateAppId(appId) == null) return null;
        try (InputStream input = activity.getAssets().open(
            "app-icons/" + appId + ".png")) {
            android.graphics.Bitmap bitmap =
                android.graphics.BitmapFactory.decodeStream(input);
            return bitmap == null ? null : Icon.createWithBitmap(bitmap);
        } catch (Exception ignored) {
            return null;
        }
    }

    // Without a usable recording library, the bundled asset manifest is validated and split
    // into one manifest per content hash.
    public static synchronized byte[] getRecordingBytes(Context context, String path)
            throws IOException, NoSuchAlgorithmException, JSONException {
        if (recordingStore == null)
            recordingStore = new RecordingLibrary(context, null);
        // When the library loads its own manifest, it answers every path and the static asset
        // cache is never built.
        if (recordingStore.loadManifest()) return recordingStore.readManifest(path);
        // The asset is parsed at most once per process, and the synchronized method keeps two
        // first calls from building it twice.
        if (recordingsByHash == null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = context.getAssets().open(
                "speech-recorded/manifest.json")) {
                byte[] buffer = new byte[16 * 1024];
                for (int read; (read = input.read(buffer)) != -1;) {
                    // The size is checked before each write, so a manifest over 4 MiB throws
                    // without being buffered completely.
                    if (bytes.size() + read > MAX_RECORDING_MANIFEST_BYTES) {
                        throw new IOException("recording_manifest_limit");
                    }
                    bytes.write(buffer, 0, read);
                }
            }
            JSONObject manifest = new JSONObject(new String(
                bytes.toByteArray(), StandardCharsets.UTF_8
            ));
            // Only version 1 with a base rate of exactly 1.0 is accepted; anything else throws.
            if (manifest.getInt("version") != 1 ||
                    manifest.getDouble("baseRate") != 1.0D) {
                throw new IOException("recording_manifest_invalid");
            }
            JSONObject entries = manifest.getJSONObject("entries");
            if (entries.length() < 1 || entries.length() > MAX_RECORDING_MANIFEST_ENTRIES) {
                throw new IOException("recording_manifest_limit");
            }
            Map<String, byte[]> map = new HashMap<>();
            for (Iterator<String> hashes = entries.keys(); hashes.hasNext();) {
                String hash = hashes.next();
                JSONObject entry = entries.getJSONObject(hash);
                // Each key must be 64 lowercase hex chars, and each entry must hold exactly seven
                // voice keys, which matches the seven letters a through g allowed in the path
                // pattern below.
                if (!hash.matches("[a-f0-9]{64}") || entry.length() != 7) {
                    throw new IOException("recording_manifest_invalid");
                }
                RecordingLibrary.checkVoiceGroups(entry);
                java.util.Set<String> paths = new HashSet<>();
                for (Iterator<String> voices = entry.keys(); voices.hasNext();) {
                    String voice = voices.next();
                    JSONObject recording = entry.getJSONObject(voice);
                    String recordingPath = recording.getString("path");
                    long bytesValue = recording.getLong("bytes");
                    long duration = recording.getLong("durationMs");
                    // Each recording must name its own hash and voice, and its path must equal
                    // recordingPath(hash, voice), fit the pattern and be new within the entry. Its
                    // sha256 must be hex, its size between 100 bytes and 16 MiB, and its duration
                    // between 1 ms and 30 minutes. Any mismatch rejects the whole manifest.
                    if (!hash.equals(recording.getString("contentSha256")) ||
                        !voice.equals(recording.getString("voice")) ||
                        !RecordingLibrary.recordingPath(hash, voice).equals(recordingPath) ||
                        !recordingPath.matches(
                            "speech-recorded/v1/" + hash + "/[a-g]\\.mp3") ||
                        !paths.add(recordingPath) ||
                        !recording.getString("sha256").matches("[a-f0-9]{64}") ||
                        bytesValue < 100 ||
                        bytesValue > MAX_RECORDING_BYTES ||
                        duration < 1 ||
                        duration > MAX_RECORDING_DURATION_MILLIS) {
                        throw new IOException("recording_manifest_invalid");
                    }
                }
                // Each hash gets a separate manifest that holds only its own entry, with the same
                // version and base rate.
                map.put("v1/" + hash + "/manifest.json", new JSONObject()
                    .put("version", 1)
                    .put("baseRate", 1)
                    .put("entries", new JSONObject().put(hash, entry))
                    .toString().getBytes(StandardCharsets.UTF_8));
            }
            // Both fields are set only after every entry has passed, so a failure leaves them null
            // and the next call parses the asset again.
            manifestBytes = bytes.toByteArray();
            recordingsByHash = Collections.unmodifiableMap(map);
        }
        // Unknown paths return null rather than throwing.
        return "manifest.json".equals(path)
            ? manifestBytes
            : recordingsByHash.get(path);
    }

    public static JSONObject migrateQueue(JSONObject queue) throws JSONException {
        // A queue already tagged with the current model is returned as-is.
        if (DEFAULT_SPEECH_MODEL.equals(queue.optString("speechModel"))) return queue;
        JSONArray items = queue.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONArray segments = items.getJSONObject(i).getJSONArray("segments");
            for (int j = 0; j < segments.length(); j++) {
                // Voices chosen under another model are cleared to the empty string on every
                // segment, and the chunk and position are reset so playback restarts the current
                // segment. The queue is modified in place and then returned.
                segments.getJSONObject(j).put("voice", "");
            }
        }
        return queue.put("chunk", 0)
            .put("positionMs", 0)
            .put("speechModel", DEFAULT_SPEECH_MODEL);
    }

    /**
     * parseQueue reads the same keys, so both must change together.
     */
    public static JSONObject queueToJson(SpeechQueue queue) throws JSONException {
        // positionMs is not written here, so parseQueue restores position 0 for a recorded segment
        // from this output.
        JSONObject root = new JSONObject()
            .put("speechModel", DEFAULT_SPEECH_MODEL)
            .put("learningEpoch", queue.learningEpoch)
            .put("accountId", queue.accountId)
            .put("sessionId", queue.sessionId)
            .put("index", queue.itemIndex)
            .put("segment", queue.segmentIndex)
            .put("chunk", queue.chunkIndex)
            .put("autoNext", queue.autoNext)
            .put("shuffle", queue.shuffled)
            .put("repeat", queue.looping);
        JSONArray items = new JSONArray();
        for (AudioItem item : queue.items) {
            JSONArray segments = new JSONArray();
            for (SpeechItem segment : item.segments) {
                JSONObject value = new JSONObject()
                    .put("text", segment.text)
                    .put("lang", segment.language)
                    .put("voice", segment.voice)
                    .put("rate", segment.rate)
                    .put("pauseMs", segment.pauseMillis);
                // The recording object appears only for segments that have one; its keys match
                // those of a manifest entry.
                if (segment.recording != null) {
                    SpeechRecording audio = segment.recording;
                    value.put("recording", new JSONObject()
                        .put("path", audio.path)
                        .put("sha256", audio.hash)
                        .put("bytes", audio.sizeBytes)
                        .put("durationMs", audio.durationMillis)
                        .put("voice", audio.voice)
                        .put("contentSha256", audio.id));
                }
                segments.put(value);
            }
            items.put(new JSONObject()
                .put("key", item.itemId)
                .put("title", item.title)
                .put("segments", segments));
        }
        return root.put("items", items);
    }

    public static SpeechQueue parseQueue(String value) throws JSONException {
        // The limits apply in order: text length, then item count, then a running total of
        // segments. A running total of 4,990 followed by an item with 20 segments throws
        // segment_limit.
        if (value == null || value.length() > MAX_QUEUE_BYTES) {
            throw new IllegalArgumentException("queue_too_large");
        }
        JSONObject root = new JSONObject(value);
        JSONArray rawItems = root.getJSONArray("items");
        if (rawItems.length() > MAX_QUEUE_ITEMS) {
            throw new IllegalArgumentException("queue_limit");
        }
        List<AudioItem> items = new ArrayList<>();
        int segments = 0;
        for (int i = 0; i < rawItems.length(); i++) {
            JSONObject rawItem = rawItems.getJSONObject(i);
            JSONArray rawSegments = rawItem.getJSONArray("segments");
            segments += rawSegments.length();
            if (segments > MAX_SEGMENTS) {
                throw new IllegalArgumentException("segment_limit");
            }
            List<SpeechItem> speeches = new ArrayList<>();
            for (int j = 0; j < rawSegments.length(); j++) {
                JSONObject segment = rawSegments.getJSONObject(j);
                // Missing optional fields default to an empty voice, a rate of 1.0 and a pause of
                // 0; text and lang are required.
                speeches.add(new SpeechItem(
                    segment.getString("text"),
                    segment.getString("lang"),
                    segment.optString("voice", ""),
                    segment.optDouble("rate", 1.0),
                    segment.optInt("pauseMs", 0),
                        RecordingCache.parseEntry(segment.optJSONObject("recording"))
                    ));
                }
                items.add(new AudioItem(
                    rawItem.getString("key"),
                    rawItem.optString("title", rawItem.getString("key")),
                    speeches
                ));
            }
        SpeechQueue queue = new SpeechQueue(
            root.getString("accountId"),
            root.getString("sessionId"),
            items,
            root.optInt("index", 0),
            root.optInt("segment", 0),
                root.optBoolean("autoNext", true),
                root.optBoolean("shuffle", false),
                root.optBoolean("repeat", false),
                root.getString("learningEpoch")
            );
        int chunk = root.optInt("chunk", 0);
        queue.chunkIndex = chunk;
        // The chunk must fall in [0, n). For a text segment, n is the number of pieces
        // splitIntoChunks produces. For a recorded segment, n is 1, so only chunk 0 is valid.
        if (chunk < 0 || chunk >= (queue.currentSpeech().recording == null ? SpeechQueue
                .splitIntoChunks(queue.currentSpeech().text).size() : 1)) {
            throw new IllegalArgumentException("invalid_chunk");
        }
        if (queue.currentSpeech().recording != null) {
            // The stored position is clamped to [0, duration − 1]. For a 5,000 ms recording, 9,000
            // becomes 4,999 and −20 becomes 0.
            queue.positionMs = (int) Math.min(
                Math.max(0, root.optLong("positionMs", 0)),
                Math.max(0, queue.currentSpeech().recording.durationMillis - 1)
            );
        }
        return queue;
    }

    public static boolean isWithinWindow(long deadline, long now) {
        // True for now in [deadline, deadline + 15,000), and a deadline of 0 or less never
        // matches. For deadline 1,000, a now of 15,999 passes and 16,000 fails.
        return deadline > 0 && now >= deadline && now - deadline < RECENT_REQUEST_MILLIS;
    }

    /**
     * Three forms are accepted: a cloud folder link, a personal drive connect URL, and the native
     * authorize page. On the authorize page, the query must be request=<64 hex> followed
     * optionally by provider and then return, in that fixed order. A null URL falls through to the
     * exception and yields false.
     */
    public static boolean isAllowedConnectUrl(String url) {
        if (url != null && UPDATE_CLOUD_FOLDER_PATTERN.matcher(url).matches()) {
            return true;
        }
        if (isPersonalDriveConnectUrl(url)) {
            return true;
        }
        try {
            URI uri = new URI(url);
            return isSuiteUrl(url) && "https".equals(uri.getScheme()) &&
                uri.getRawFragment() == null &&
                "/BuildYourBusiness/native-authorize.php".equals(normalizePath(url)) &&
                uri.getRawQuery() != null &&
                uri.getRawQuery().matches(
                    "request=[a-f0-9]{64}(&provider=(google|telegram))?(&return=app-link-v1)?"
                );
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isPersonalDriveConnectUrl(String url) {
        try {
            URI uri = new URI(url);
            // Only a single request parameter of 64 lowercase hex chars is allowed, and a fragment
            // is refused.
            return isSuiteUrl(url) && "https".equals(uri.getScheme()) &&
                uri.getRawFragment() == null &&
                "/BuildYourBusiness/personal-drive-connect.php".equals(normalizePath(url)) &&
                uri.getRawQuery() != null &&
                uri.getRawQuery().matches("request=[a-f0-9]{64}");
        } catch (Exception e) {
            return false;
        }
    }

    public static UpdateInfo verifyUpdateManifest(
        String publicKeyBase64,
        String appId,
        String urlTemplate,
        JSONObject manifest
    ) throws URISyntaxException, InvalidKeyException, NoSuchAlgorithmException,
            SignatureException, InvalidKeySpecException, JSONException {
        // These checks apply to the caller's policy rather than the manifest: the template must
        // sit under downloads, contain {version}, and contain no "..", "%" or "\\".
        if (!appId.matches("[a-z][a-z0-9_-]{1,63}") ||
            !urlTemplate.startsWith("/BuildYourBusiness/downloads/") ||
            urlTemplate.indexOf("{version}") < 0 || urlTemplate.contains("..") ||
            urlTemplate.contains("%") || urlTemplate.contains("\\")) {
            throw new SecurityException("update_policy_invalid");
        }
        String version = manifest.getString("version");
        String rawUrl = manifest.getString("url");
        String sha256 = manifest.getString("sha256");
        long bytes = manifest.getLong("bytes");
        long versionCode = manifest.getLong("version_code");
        // Range and type checks run before the URL and signature are examined. The version code
        // must fit a positive int, and the size must be between 1 KiB and 2 GiB.
        if (!RELEASE_VERSION_PATTERN.matcher(version).matches() ||
            versionCode < 1 || versionCode > Integer.MAX_VALUE ||
            bytes < 1024 ||
            bytes > 2L * 1024L * 1024L * 1024L || !sha256.matches("[a-f0-9]{64}") ||
            manifest.getInt("payload_version") != 1 ||
            !"RS256".equals(manifest.getString("signature_algorithm")) ||
            !appId.equals(manifest.getString("app")) ||
            !"android".equals(manifest.getString("platform"))) {
            throw new SecurityException("invalid_update_manifest");
        }
        Object rawBytes = manifest.get("bytes");
        Object rawVersionCode = manifest.get("version_code");
        // getLong would coerce a value such as 2048.0 or "02048", so the raw JSON text must be
        // plain digits without a leading zero.
        if (!rawBytes.toString().matches("[1-9][0-9]*") ||
            !rawVersionCode.toString().matches("[1-9][0-9]*")) {
            throw new SecurityException("invalid_update_integer");
        }
        URI uri = new URI(rawUrl);
        String expectedPath = urlTemplate.replace("{version}", version);
        // The URL must reproduce the template exactly. With the template
        // "/BuildYourBusiness/downloads/app-{version}.apk" and version 1.4.2, the path must be
        // "/BuildYourBusiness/downloads/app-1.4.2.apk", and any query, fragment, escape or control
        // character is denied.
        if (!"https".equals(uri.getScheme()) ||
            (!"vendor.example".equals(uri.getHost()) &&
                !"www.vendor.example".equals(uri.getHost())) ||
            (uri.getPort() != -1 && uri.getPort() != 443) || uri.getUserInfo() != null ||
            uri.getQuery() != null || uri.getFragment() != null ||
            rawUrl.contains("%") || rawUrl.contains("\\") ||
            !expectedPath.equals(uri.getRawPath()) ||
            rawUrl.chars().anyMatch(new ControlCharPredicate())) {
            throw new SecurityException("update_url_denied");
        }
        // The signer must produce these eight newline-joined lines byte for byte, including the
        // raw URL text and the plain decimal numbers.
        String payload = String.join("\n",
            "MRTECH_UPDATE_V1", appId, "android", version, Long.toString(versionCode),
            rawUrl, sha256, Long.toString(bytes));
        // Whitespace is stripped so a wrapped base64 key decodes; the bytes are parsed as an X.509
        // public key.
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
            new X509EncodedKeySpec(java.util.Base64.getDecoder()
                .decode(publicKeyBase64.replaceAll("\\s", "")))
        );
        // RSA keys with a modulus under 2048 bits are refused before any verification.
        if (((RSAPublicKey) key).getModulus().bitLength() < 2048) {
            throw new SecurityException("update_key_invalid");
        }
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(payload.getBytes(StandardCharsets.UTF_8));
        // The signature is standard base64 over the UTF-8 payload using SHA256withRSA; UpdateInfo
        // is built only when it verifies.
        if (!verifier.verify(java.util.Base64.getDecoder().decode(manifest.getString("signature")))) {
            throw new SecurityException("update_signature_invalid");
        }
        // The cast keeps the value because versionCode was checked against Integer.MAX_VALUE
        // earlier.
        return new UpdateInfo(version, (int) versionCode, rawUrl, sha256, bytes);
    }

    /**
     * Compares the parts numerically from left to right, so "1.10.0" is newer than "1.9.9". Equal
     * versions, a null current version or any invalid version give false.
     */
    public static boolean isNewerVersion(String candidate, String current) {
        if (current == null || !RELEASE_VERSION_PATTERN.matcher(candidate).matches() ||
            !RELEASE_VERSION_PATTERN.matcher(current).matches()) {
            return false;
        }
        String[] candidateParts = candidate.split("\\.");
        String[] currentParts = current.split("\\.");
        for (int i = 0; i < 3; i++) {
            int candidatePart = Integer.parseInt(candidateParts[i]);
            int currentPart = Integer.parseInt(currentParts[i]);
            if (candidatePart != currentPart) return candidatePart > currentPart;
        }
        return false;
    }

    public static boolean isSha256Hex(String value) {
        // Only lowercase hex is accepted; uppercase digits fail.
        return value != null && SHA256_HEX.matcher(value).matches();
    }

    public static String toHex(byte[] bytes) {
        StringBuilder value = new StringBuilder(bytes.length * 2);
        // Masking with 0xff prints each byte as unsigned, so -1 becomes "ff" and 10 becomes "0a".
        for (byte part : bytes) value.append(String.format(Locale.ROOT, "%02x", part & 0xff));
        return value.toString();
    }
}
