/*
 * Serves launcher requests that arrive from a message channel: catalog, open, uninstall, install
 * and cancel. Every answer goes back through reply on the main thread. The catalog path downloads
 * a release feed, checks each entry's RSA signature against a bundled public key, and stores the
 * entries in releases. Install runs on a single background worker: downloadPackage streams the APK
 * to cache while hashing it, then checks the archive's package name, version code and signer, and
 * continueInstall hands the file to the system installer through a content URI. The request fields
 * and busy describe one operation at a time, and finishInstall clears them, deletes the file and
 * replies with fresh status.
 */
package app.nativebridge;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import app.links.AppLinkUtils;

import com.calrinor.suite.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LauncherBridge {
    /**
     * Lowercase hex SHA-256 of the single accepted signing certificate, compared with each feed
     * entry's certificateSha256 and with the signer digest of installed or downloaded packages.
     */
    private static final String SIGNING_SHA256 = "5f7a2d566fd2821646bc0d1e3a480232bc07ac92a123d91fdce0982d052b1068";
    /**
     * Asset holding the publisher key, which verifySignature trims and base64-decodes as an X.509
     * key, so it must be bare base64 with no PEM header lines.
     */
    private static final String PUBLISHER_ASSET = "update-publisher.spki";
    private static final String MANIFEST_URL =
            "https://northwind.example/BuildYourBusiness/assets/launcher/releases-android-v2.json";

    public final MainActivity activity;
    public final MessageForwarder replyChannel;
    /**
     * Every reply and progress event is posted here, so replyChannel is only called from the main
     * thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker, so catalog fetches and downloads run one after another, never concurrently.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Verified catalog keyed by app id in feed order, guarded by this object's monitor because the
     * worker replaces it while handle and buildStatus read it.
     */
    public final LinkedHashMap<String, JSONObject> releases = new LinkedHashMap<>();

    /**
     * The per-operation fields below are set when an install or uninstall starts and cleared by
     * finishInstall, and until then busy rejects open, install and uninstall.
     */
    public String requestId;
    public String packageId;
    public String action;
    public File apkFile;
    public JSONObject pendingRelease;
    /**
     * Last request code started: 80 for the unknown-sources settings, 81 for the installer, 82 for
     * uninstall, and 0 when idle.
     */
    public int requestCode;
    public boolean busy;
    /**
     * Held so a cancel from another thread can disconnect the download that is in progress.
     */
    public volatile HttpURLConnection activeConnection;
    public volatile boolean cancelled;
    /**
     * Checked alongside cancelled, but unlike cancelled it is never reset when an operation
     * starts.
     */
    public volatile boolean stopped;

    public LauncherBridge(MainActivity activity, MessageForwarder replyChannel) {
        this.activity = activity;
        this.replyChannel = replyChannel;
    }

    /**
     * Cancel and catalog are accepted at any time, while the other actions need a known app id and
     * an idle bridge.
     */
    public final void handle(String id, String action, String packageId, JSONObject account) {
        if ("launcher-cancel".equals(action)) {
            // Cancel replies ok at once, and the running worker sees the flag at its next check
            // and reports the cancellation through finishInstall.
            cancelled = true;
            HttpURLConnection connection = activeConnection;
            // Disconnecting makes a read that is blocked on the network fail, and the worker's
            // catch then treats the failure as a cancel.
            if (connection != null) connection.disconnect();
            try { reply(id, new JSONObject().put("ok", true), null); } catch (Exception ignored) {}
            return;
        }
        if ("launcher-catalog".equals(action)) {
            // On any failure the previous catalog is kept and the caller gets
            // release_feed_unavailable.
            executor.execute(() -> {
                try {
                    LinkedHashMap<String, JSONObject> fetched = fetchReleases();
                    // The map is swapped under the lock only after the whole feed has verified, so
                    // readers never see a partial catalog.
                    synchronized (this) {
                        releases.clear();
                        releases.putAll(fetched);
                    }
                    reply(id, buildStatus(), null);
                } catch (Exception ignored) {
                    reply(id, null, "release_feed_unavailable");
                }
            });
            return;
        }
        // Unknown ids are rejected before busy is checked, so an invalid id always gets
        // invalid_application.
        if (AppLinkUtils.packageForApp(packageId) == null) {
            reply(id, null, "invalid_application"); return;
        }
        if (busy) { reply(id, null, "download_busy"); return; }
        if ("launcher-open".equals(action)) {
            try {
                // Open requires the installed package to be signed by the pinned certificate, not
                // merely present.
                PackageInfo installed = findTrustedPackage(packageId);
                if (installed == null) throw new IllegalStateException("application_not_installed");
                JSONObject result = new JSONObject();
                if ("english_master".equals(packageId)) {
                    Intent launch = activity.getPackageManager().getLaunchIntentForPackage(
                            AppLinkUtils.packageForApp(packageId));
                    if (launch == null) throw new IllegalStateException("application_not_installed");
                    // Open leaves requestCode and busy unchanged, so a launch never blocks other
                    // requests.
                    activity.startActivityForResult(launch, 83);
                } else {
                    // The other app needs version code 11 or later before it is sent the
                    // authorization extra.
                    if (versionCodeOf(installed) < 11) {
                        throw new IllegalStateException("update_required_for_account_link");
                    }
                    // The account link must be a fresh, well-formed authorization for this client.
                    if (account == null || !"mustamsakati-android".equals(account.optString("client_id"))
                            || !account.optString("request_code").matches("[a-f0-9]{64}")
                            || !account.optString("code_verifier").matches("[A-Za-z0-9_-]{43,128}")
                            || account.optLong("expires_at") <= System.currentTimeMillis()
                            || account.optLong("expires_at") > System.currentTimeMillis() + 120_000) {
                        // expires_at must fall in (now, now + 120 s]; with now at 1,000,000 ms,
                        // only values from 1,000,001 to 1,120,000 pass.
                        throw new SecurityException("account_link_required");
                    }
                    // The whole account object is passed as JSON text to an explicitly named
                    // component.
                    activity.startActivityForResult(new Intent("com.calrinor.mustamsakati.AUTHORIZED_LAUNCH")
                            .setClassName("com.calrinor.mustamsakati", "com.calrinor.mustamsakati.MainActivity")
                            .putExtra("mrtech_authorization", account.toString()), 83);
                }
                reply(id, result.put("ok", true), null);
            } catch (Exception error) {
                String message = error.getMessage();
                // Only messages shaped like error codes (3 to 60 lowercase letters or underscores)
                // reach the caller. For example, application_not_installed passes, while exception
                // text with spaces becomes native_operation_failed.
                reply(id, null, message != null && message.matches("[a-z_]{3,60}")
                        ? message : "native_operation_failed");
            }
            return;
        }
        if ("launcher-uninstall".equals(action)) {
            if (findTrustedPackage(packageId) == null) {
                reply(id, null, "application_not_installed"); return;
            }
            // State is set before the dialog so the result can be matched and finished later;
            // apkFile stays null, so finishInstall has no file to delete.
            busy = true;
            cancelled = false;
            this.requestId = id;
            this.packageId = packageId;
            this.action = "uninstall";
            requestCode = 82;
            try {
                activity.startActivityForResult(new Intent(Intent.ACTION_UNINSTALL_PACKAGE,
                        Uri.parse("package:" + AppLinkUtils.packageForApp(packageId)))
                        .putExtra(Intent.EXTRA_RETURN_RESULT, true), 82);
            } catch (Exception error) {
                // If the dialog cannot start, finishInstall clears the state just set and replies.
                finishInstall(false, false, "package_dialog_unavailable");
            }
            return;
        }
        if (!"launcher-install".equals(action)) {
            reply(id, null, "unsupported_launcher_action"); return;
        }
        JSONObject release;
        // Install depends on an earlier catalog fetch, and an id missing from releases gets
        // release_unavailable.
        synchronized (this) { release = releases.get(packageId); }
        if (release == null) { reply(id, null, "release_unavailable"); return; }
        try {
            PackageInfo installed = findTrustedPackage(packageId);
            // The same or an older version is refused; an installed 12 against a release of 12
            // gives version_already_installed.
            if (installed != null && versionCodeOf(installed) >= release.getLong("versionCode")) {
                reply(id, null, "version_already_installed"); return;
            }
        } catch (Exception ignored) {
            // A malformed versionCode in the entry is treated as if there were no release.
            reply(id, null, "release_unavailable"); return;
        }
        busy = true;
        cancelled = false;
        this.requestId = id;
        this.packageId = packageId;
        this.action = "install";
        // pendingRelease keeps the entry so continueInstall can report its byte count after the
        // worker is done.
        pendingRelease = release;
        executor.execute(() -> {
            try {
                File downloaded = downloadPackage(release);
                // Catches a cancel that lands after downloadPackage's last check; the verified
                // file is deleted here because apkFile was never set.
                if (stopped || cancelled) {
                    downloaded.delete();
                    mainHandler.post(() -> finishInstall(false, true, null));
                    return;
                }
                // apkFile is written on the worker and read on the main thread only after this
                // post.
                apkFile = downloaded;
                mainHandler.post(this::continueInstall);
            } catch (SecurityException ignored) {
                // A hash, package name, version or signer mismatch all surface as
                // SecurityException and are reported as a signature error.
                mainHandler.post(() -> finishInstall(false, false, "package_signature_invalid"));
            } catch (Exception ignored) {
                // A cancel that interrupts the download is the user's own, not a failure.
                if (stopped || cancelled) mainHandler.post(() -> finishInstall(false, true, null));
                else mainHandler.post(() -> finishInstall(false, false, "package_download_failed"));
            }
        });
    }

    /**
     * Streams the release APK into a uniquely named cache file while hashing it, then checks size,
     * SHA-256, package name, version code and signer against the entry. The file is returned only
     * when every check passes; on any failure the partial file is deleted and the error is
     * rethrown.
     */
    public final File downloadPackage(JSONObject release) throws IOException, NoSuchAlgorithmException, JSONException {
        long requiredBytes = release.getLong("bytes");
        long startedAt = SystemClock.elapsedRealtime();
        String id = release.getString("id");
        File staging = new File(activity.getCacheDir(), "install-packages");
        if (!staging.isDirectory() && !staging.mkdirs()) throw new IOException("storage_unavailable");
        // Keep some free space beyond the package itself.
        long reserve = 16L * 1024L * 1024L;
        // For example, a 50 MiB package needs at least 66 MiB of usable space.
        if (staging.getUsableSpace() < requiredBytes + reserve) {
            throw new IOException("insufficient_storage");
        }
        // A random name avoids clashes with leftover files and becomes the content URI's path
        // segment.
        File output = new File(staging, UUID.randomUUID().toString().replace("-", "") + ".apk");
        HttpURLConnection connection = (HttpURLConnection) new URL(release.getString("url")).openConnection();
        activeConnection = connection;
        // Redirects are not followed, so only the signed URL is contacted, and a 3xx response
        // fails the status check.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(25_000);
        reportProgress(0, requiredBytes, 0, id, "download");
        try {
            // A declared length must equal the signed byte count; -1 (unknown) is allowed because
            // the loop enforces the count.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || (connection.getContentLengthLong() != -1L
                    && connection.getContentLengthLong() != requiredBytes)) {
                throw new IOException("package_size_mismatch");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = connection.getInputStream(); FileOutputStream writer = new FileOutputStream(output)) {
                byte[] buffer = new byte[65536];
                int read;
                long total = 0;
                long visibleAt = 0;
                while ((read = input.read(buffer)) != -1) {
                    // Checked on every chunk, so a cancel stops the copy within one 64 KiB read.
                    if (cancelled || stopped) throw new IOException("download_cancelled");
                    total += read;
                    // Stops at the first byte beyond the signed size rather than writing an
                    // oversized file.
                    if (total > requiredBytes) throw new IOException("package_size_mismatch");
                    digest.update(buffer, 0, read);
                    writer.write(buffer, 0, read);
                    long now = SystemClock.elapsedRealtime();
                    // Throttle progress events.
                    if (now - visibleAt >= 150) {
                        // visibleAt starts at 0, so the first chunk is always reported.
                        reportProgress(total, requiredBytes, now - startedAt, id, "download");
                        visibleAt = now;
                    }
                }
                // Forces the written bytes to storage before the file is handed on.
                writer.getFD().sync();
                if (cancelled || stopped) throw new IOException("download_cancelled");
                // Catches a short body, such as a connection closed early with no declared length.
                if (total != requiredBytes) throw new IOException("package_size_mismatch");
                reportProgress(total, requiredBytes, SystemClock.elapsedRealtime() - startedAt, id, "download");
                // The verify phase is reported with elapsed 0, so its bytesPerSecond is 0.
                reportProgress(total, requiredBytes, 0, id, "verify");
                String actual = AppLinkUtils.toHex(digest.digest());
                // Constant-time comparison with the signed hash, which the feed rules require to
                // be lowercase hex, so the digest text must match that case.
                if (!MessageDigest.isEqual(actual.getBytes(StandardCharsets.US_ASCII),
                        release.getString("sha256").getBytes(StandardCharsets.US_ASCII))) {
                    throw new SecurityException("package_hash_mismatch");
                }
            }
            // Reads the archive's own metadata and signers, using the flag that matches
            // hasTrustedSignature's API-level branch.
            PackageInfo archive = activity.getPackageManager().getPackageArchiveInfo(
                    output.getPath(), Build.VERSION.SDK_INT >= 28
                            ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
            if (archive == null || !release.getString("packageName").equals(archive.packageName)
                    || versionCodeOf(archive) != release.getLong("versionCode")
                    || !hasTrustedSignature(archive)) {
                throw new SecurityException("package_signature_invalid");
            }
            activeConnection = null;
            connection.disconnect();
            return output;
        } catch (Throwable error) {
            activeConnection = null;
            connection.disconnect();
            // If deletion fails, the file is scheduled for removal on exit.
            if (!output.delete() && output.exists()) output.deleteOnExit();
            throw error;
        }
    }

    /**
     * Runs on the main thread after a download and returns early unless an install is still
     * active. Without the unknown-sources permission it opens the settings screen and stops;
     * otherwise it starts the system installer on a content URI for apkFile, granting read access.
     */
    public final void continueInstall() {
        if (!busy || !"install".equals(action)) return;
        if (cancelled || stopped) { finishInstall(false, true, null); return; }
        try {
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                reportProgress(0, 0, 0, packageId, "permission");
                requestCode = 80;
                activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())), 80);
                return;
            }
            reportProgress(pendingRelease.getLong("bytes"), pendingRelease.getLong("bytes"), 0, packageId, "confirm");
            // The file is exposed through the app's own content authority by its file name alone.
            Uri contentUri = Uri.parse("content://com.calrinor.suite.packages/" + apkFile.getName());
            Intent installer = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setDataAndType(contentUri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putExtra(Intent.EXTRA_RETURN_RESULT, true);
            // The URI is also carried as ClipData so the read-grant flag applies to it when the
            // intent is sent.
            installer.setClipData(ClipData.newRawUri("Verified Northwind application", contentUri));
            requestCode = 81;
            activity.startActivityForResult(installer, 81);
        } catch (Exception error) {
            finishInstall(false, false, "package_dialog_unavailable");
        }
    }

    /**
     * Captures the request id and file, then clears every field so a new request is accepted. It
     * then revokes the read grant, deletes the file and replies with ok, cancelled and the current
     * status; error is null on success and on cancel.
     */
    public final void finishInstall(boolean ok, boolean userCancelled, String error) {
        String id = requestId;
        File file = apkFile;
        requestId = null;
        apkFile = null;
        pendingRelease = null;
        packageId = null;
        action = null;
        requestCode = 0;
        busy = false;
        if (file != null) {
            Uri contentUri = Uri.parse("content://com.calrinor.suite.packages/" + file.getName());
            activity.revokeUriPermission(contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            file.delete();
        }
        try {
            reply(id, new JSONObject()
                    .put("ok", ok)
                    .put("cancelled", userCancelled)
                    .put("state", buildStatus()), error);
        } catch (Exception problem) {
            // If the status cannot be built, the request still gets one failure reply.
            reply(id, null, "native_operation_failed");
        }
    }

    /**
     * Synchronized with the catalog swap. An entry's update flag is true only when a trusted copy
     * is installed with a lower version code, and the installed list checks the two fixed app ids
     * whatever the catalog holds.
     */
    public final synchronized JSONObject buildStatus() throws JSONException {
        JSONArray catalog = new JSONArray();
        JSONArray installed = new JSONArray();
        for (JSONObject release : releases.values()) {
            PackageInfo trusted = findTrustedPackage(release.getString("id"));
            catalog.put(new JSONObject()
                    .put("id", release.getString("id"))
                    .put("version", release.getString("version"))
                    .put("bytes", release.getLong("bytes"))
                    .put("update", trusted != null && release.getLong("versionCode") > versionCodeOf(trusted)));
        }
        for (String appId : Arrays.asList("mustamsakati", "english_master")) {
            PackageInfo trusted = findTrustedPackage(appId);
            if (trusted != null) {
                installed.put(new JSONObject().put("id", appId).put("version", trusted.versionName));
            }
        }
        return new JSONObject().put("packages", catalog).put("installed", installed).put("platform", "android");
    }

    /**
     * Returns the installed package only if its signer matches; an unknown id, a missing install
     * or a foreign signer all give null.
     */
    public final PackageInfo findTrustedPackage(String id) {
        String packageName = AppLinkUtils.packageForApp(id);
        if (packageName == null) return null;
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(packageName,
                    Build.VERSION.SDK_INT >= 28
                            ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
            return hasTrustedSignature(info) ? info : null;
        } catch (Exception ignored) { return null; }
    }

    /**
     * Downloads the release feed, capped at 1 MiB, then requires schemaVersion 1 and at most 12
     * entries and verifies each entry against the bundled key. Any bad entry or duplicate id fails
     * the whole feed, so no partial catalog is ever returned.
     */
    public final LinkedHashMap<String, JSONObject> fetchReleases() throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(MANIFEST_URL).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(25_000);
        byte[] body;
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || connection.getContentLengthLong() > 1048576) {
                throw new IOException("release_feed_unavailable");
            }
            try (InputStream input = connection.getInputStream()) {
                body = readLimited(input, 1048576);
            }
        } finally {
            connection.disconnect();
        }
        String signed = new String(body, StandardCharsets.UTF_8);
        JSONObject manifest = new JSONObject(signed);
        if (manifest.getInt("schemaVersion") != 1) throw new IOException("manifest_version");
        String pem;
        try (InputStream trusted = activity.getAssets().open(PUBLISHER_ASSET)) {
            pem = new String(readLimited(trusted, 8192), StandardCharsets.US_ASCII);
        }
        JSONArray sourcePackages = manifest.getJSONArray("packages");
        if (sourcePackages.length() > 12) throw new IOException("manifest_too_large");
        LinkedHashMap<String, JSONObject> result = new LinkedHashMap<>();
        for (int i = 0; i < sourcePackages.length(); i++) {
            JSONObject item = sourcePackages.getJSONObject(i);
            // put returns the previous value, so a non-null result means a duplicate id.
            if (!verifySignature(item, pem) || result.put(item.getString("id"), item) != null) {
                throw new SecurityException("package_signature_invalid");
            }
        }
        return result;
    }

    /**
     * Fails as soon as the total would exceed limit; with a limit of 8192, exactly 8192 bytes are
     * accepted and 8193 throws.
     */
    public static byte[] readLimited(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[16384];
        int count;
        while ((count = input.read(chunk)) != -1) {
            if (output.size() + count > limit) throw new IOException("response_too_large");
            output.write(chunk, 0, count);
        }
        return output.toByteArray();
    }

    /**
     * Checks an entry's fields against fixed rules and then its SHA256withRSA signature; a missing
     * field throws JSONException, and any other failure returns false.
     */
    private static boolean verifySignature(JSONObject item, String pem) throws JSONException {
        String id = item.getString("id");
        String version = item.getString("version");
        long versionCode = item.getLong("versionCode");
        String url = item.getString("url");
        String sha256 = item.getString("sha256");
        long bytes = item.getLong("bytes");
        String packageName = item.getString("packageName");
        String certificateSha256 = item.getString("certificateSha256");
        String signature = item.getString("signature");
        try {
            // The package name must match the id's mapping, the version has three numeric parts,
            // the version code fits an int, the size is 1 KiB to 512 MiB, and the certificate
            // digest equals the pinned one.
            if (!packageName.equals(AppLinkUtils.packageForApp(id))
                    || !version.matches("[0-9]+\\.[0-9]+\\.[0-9]+")
                    || versionCode < 1 || versionCode > Integer.MAX_VALUE
                    || !AppLinkUtils.isApkDownloadUrl(url)
                    || !sha256.matches("[a-f0-9]{64}")
                    || bytes < 1024 || bytes > 512L * 1024L * 1024L
                    || !SIGNING_SHA256.equals(certificateSha256)) {
                return false;
            }
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(pem.trim())));
            java.security.Signature verifier = java.security.Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            // Signed payload: the release fields joined by newlines.
            verifier.update(String.join("\n", "MRTECH_ANDROID_PACKAGE_V1", id,
                    "android", version, Long.toString(versionCode),
                    url, sha256, Long.toString(bytes),
                    packageName, certificateSha256)
                    .getBytes(StandardCharsets.UTF_8));
            // The signature is standard base64 over the UTF-8 payload; bad base64 or key text
            // falls to the catch and returns false.
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (Exception ignored) { return false; }
    }

    /**
     * Requires exactly one current signer whose certificate SHA-256 equals the pinned value; no
     * signer, several signers or any exception give false. On API 28 and later signingInfo is used
     * when present, otherwise the legacy signatures array.
     */
    public static boolean hasTrustedSignature(PackageInfo info) {
        try {
            android.content.pm.Signature[] signatures = Build.VERSION.SDK_INT >= 28
                    && info.signingInfo != null
                    ? info.signingInfo.getApkContentsSigners()
                    : info.signatures;
            if (signatures == null || signatures.length != 1) return false;
            return SIGNING_SHA256.equals(AppLinkUtils.toHex(
                    MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray())));
        } catch (Exception ignored) { return false; }
    }

    public static long versionCodeOf(PackageInfo info) {
        // On API 28 and later the long code includes the major part; earlier releases have only
        // the int code.
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * requestId is read now, on the caller's thread, so the event keeps the id it belonged to. For
     * example, 3,000,000 bytes over 1,500 ms gives 2,000,000 bytes per second.
     */
    public final void reportProgress(long loaded, long total, long elapsed, String currentPackageId, String phase) {
        String currentRequestId = requestId;
        mainHandler.post(() -> {
            try {
                replyChannel.sendEvent(currentRequestId, new JSONObject()
                        .put("package", currentPackageId).put("phase", phase)
                        .put("loaded", loaded).put("total", total)
                        .put("elapsed", elapsed).put("bytesPerSecond", elapsed > 0 ? loaded * 1000 / elapsed : 0));
            } catch (JSONException ignored) {
            }
        });
    }

    public final void reply(String id, JSONObject data, String error) {
        // Posting keeps replies in order with progress events on the main looper.
        mainHandler.post(() -> replyChannel.sendReply(id, data, error));
    }
}
