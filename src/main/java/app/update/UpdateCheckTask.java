/*
 * Performs one update check on the manager's background executor. It reads the installed version,
 * loads the bundled publisher key, fetches the JSON manifest and has AppLinkUtils verify it
 * against the key, app id and APK path template. A newer release that has not been skipped is
 * posted to the UI thread as a UiTask of kind 3. A manual check reports every outcome, while an
 * automatic check stays silent on failure or when no update exists. The busy flag is cleared in
 * the finally block on every path.
 */
package app.update;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import app.audio.UiTask;
import app.links.AppLinkUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class UpdateCheckTask implements Runnable
{
    public final boolean manual;
public final UpdateManager manager; 
public UpdateCheckTask(UpdateManager manager, boolean manual)
{
    this.manager = manager;
this.manual = manual;
}

    
    public final void run() {
        try {
            PackageInfo info = manager.activity.getPackageManager().getPackageInfo(manager.activity.getPackageName(), 0);
            String publicKey; 
            try (InputStream input = manager.activity.getAssets().open("update-publisher.spki")) {
                // The key file is limited to 8192 bytes and decoded as ASCII. A larger file makes
                // readLimited throw, and the catch below handles it.
                publicKey = new String(UpdateManager.readLimited(input, 8192), StandardCharsets.US_ASCII);
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(manager.updateUrl).openConnection(); 
            // With redirects off, a 3xx response is not 200, so it fails the check instead of
            // being followed to another host.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(12_000);
            JSONObject manifest; 
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("update_feed_unavailable");
                }
                try (InputStream input = connection.getInputStream()) {
                    // The manifest is capped at 64 KiB. Malformed JSON throws JSONException, which
                    // the catch-all below also handles.
                    manifest = new JSONObject(new String(UpdateManager.readLimited(input, 65_536), StandardCharsets.UTF_8));
                }
            } finally {
                // The disconnect runs in this finally block, so the connection is closed even when
                // the status check or the read throws.
                connection.disconnect();
            }
            UpdateInfo update = AppLinkUtils.verifyUpdateManifest(publicKey, manager.appId, manager.apkPathTemplate, manifest); 
            // getLongVersionCode exists only from API 28 (P). Older devices fall back to the int
            // versionCode.
            long installed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode; 
            // Both tests must pass to count as an update. For example, if the manifest has version
            // code 12 against 11 installed but a version name that is not newer, it is still
            // reported as up to date.
            if (update.versionCode <= installed || !AppLinkUtils.isNewerVersion(update.version, info.versionName)) {
                if (manual) {
                    manager.showMessage(manager.localize("You have the latest version.", "لديك أحدث إصدار."));
                }
                return;
            }
            SharedPreferences prefs = manager.activity.getSharedPreferences("mrtech-updates", Activity.MODE_PRIVATE); 
            // Automatic checks stay quiet about a version the user chose to skip.
            if (!manual && update.version.equals(prefs.getString("skip-" + manager.appId, ""))) {
                return;
            }
            manager.runOnUi(new UiTask(manager, update, 3));
        } catch (Exception ignored) {
            if (manual) {
                manager.showMessage(manager.localize("Could not check updates. Please try again later.", "تعذر التحقق من التحديثات. حاول لاحقاً."));
            }
        } finally {
            manager.busy = false;
        }
    }
}
