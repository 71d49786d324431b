/*
 * Checks once per package that an app whose metadata names an offline audio set really ships it
 * before anything relies on it. verify reads the id from the metadata and loads the bundled JSON
 * manifest. It compares the manifest's format, id, package name and version code with the
 * installed package. It then matches the declared splits against the installed split names in both
 * directions, and checks each declared asset against the file opened from assets. Successes go
 * into a static set; every failure surfaces as one IOException code.
 */
package app.links;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class OfflineAudioSet {
    private static final String ASSET = "offline-audio-set.json";
    private static final String META = "com.calrinor.OFFLINE_AUDIO_SET";
    private static final long MAX_MANIFEST = 256 * 1024;
    private static final long MAX_ASSET = 1024L * 1024 * 1024;
    /**
     * Holds packages that passed or declare no set; only successes are added, so a failed package
     * is checked again on the next call, and verify touches the set only while holding the class
     * lock.
     */
    public static final HashSet<String> verifiedPackages = new HashSet<>();

    public static synchronized void verify(Context context) throws java.io.IOException {
        try {
            String packageName = context.getPackageName();
            if (verifiedPackages.contains(packageName)) return;
            Bundle metadata = context.getPackageManager()
                    .getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
            String id = metadata == null ? null : metadata.getString(META);
            if (id == null || id.isEmpty()) {
                verifiedPackages.add(packageName);
                return;
            }
            if (!id.matches("[a-f0-9]{64}")) {
                throw new java.io.IOException("offline_audio_set_incomplete");
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = context.getAssets().open(ASSET)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    // Checked before each write, so a manifest of exactly 262144 bytes is accepted
                    // and the first chunk that would push past it aborts.
                    if (bytes.size() + read > MAX_MANIFEST) {
                        throw new java.io.IOException("offline_audio_set_incomplete");
                    }
                    bytes.write(buffer, 0, read);
                }
            }
            JSONObject manifest = new JSONObject(new String(
                    bytes.toByteArray(), java.nio.charset.StandardCharsets.UTF_8));
            if (!"mrtech-offline-audio-set-v1".equals(manifest.getString("format"))
                    || !id.equals(manifest.getString("id"))) {
                throw new java.io.IOException("offline_audio_set_incomplete");
            }
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            JSONObject identity = manifest.getJSONObject("identity");
            if (!packageName.equals(identity.getString("package"))
                    || info.versionCode != identity.getInt("versionCode")) {
                throw new java.io.IOException("offline_audio_set_incomplete");
            }

            HashSet<String> splits = new HashSet<>();
            if (info.splitNames != null) splits.addAll(Arrays.asList(info.splitNames));
            HashSet<String> declaredSplits = new HashSet<>();
            JSONArray splitArray = manifest.getJSONArray("splits");
            if (splitArray.length() < 1 || splitArray.length() > 256) {
                throw new java.io.IOException("offline_audio_set_incomplete");
            }
            for (int index = 0; index < splitArray.length(); index++) {
                String split = splitArray.getString(index);
                // Each entry must fit the naming pattern, appear once (add returns false on a
                // duplicate) and be among the installed splits.
                if (!split.matches("config\\.mrtech_audio_[0-9]{3}")
                        || !declaredSplits.add(split)
                        || !splits.contains(split)) {
                    throw new java.io.IOException("offline_audio_set_incomplete");
                }
            }
            // Reverse check: an installed split with the audio prefix that the manifest omits also
            // fails, so extra and missing splits are both rejected.
            for (String split : splits) {
                if (split.startsWith("config.mrtech_audio_")
                        && !declaredSplits.contains(split)) {
                    throw new java.io.IOException("offline_audio_set_incomplete");
                }
            }

            JSONArray assets = manifest.getJSONArray("assets");
            HashSet<String> declaredAssets = new HashSet<>();
            // The path pattern allows two fixed files plus up to 256 index and 256 pack names,
            // which gives the upper bound of 514.
            if (assets.length() < 4 || assets.length() > 514) {
                throw new java.io.IOException("offline_audio_set_incomplete");
            }
            for (int index = 0; index < assets.length(); index++) {
                JSONObject asset = assets.getJSONObject(index);
                String path = asset.getString("path");
                long size = asset.getLong("bytes");
                if (!path.matches("speech-recorded/(manifest\\.json|words-ready\\.json"
                        + "|index/[a-f0-9]{2}\\.json|packs/[a-f0-9]{2}\\.mra)")
                        || !declaredAssets.add(path)
                        || size < 1 || size > MAX_ASSET
                        || !asset.getString("sha256").matches("[a-f0-9]{64}")) {
                    throw new java.io.IOException("offline_audio_set_incomplete");
                }
                // The length reported for the packaged asset must equal the declared byte count;
                // an asset that cannot be opened this way throws and ends up as the same error.
                try (AssetFileDescriptor descriptor = context.getAssets().openFd(path)) {
                    if (descriptor.getLength() != size) {
                        throw new java.io.IOException("offline_audio_set_incomplete");
                    }
                }
            }
            if (!declaredAssets.contains("speech-recorded/manifest.json")
                    || !declaredAssets.contains("speech-recorded/words-ready.json")) {
                throw new java.io.IOException("offline_audio_set_incomplete");
            }
            verifiedPackages.add(packageName);
        } catch (Exception cause) {
            throw new java.io.IOException("offline_audio_set_incomplete", cause);
        }
    }
}
