/*
 * Owns the update state for one MainActivity. checkForUpdates runs UpdateCheckTask on a single
 * background thread, and UpdateOptionListener queues downloads on that same executor. The volatile
 * busy, cancelled and closed flags are shared between the UI thread and that worker. showMessage
 * and runOnUi route all UI work through UiTask wrappers onto the activity's UI thread. close stops
 * all of it.
 */
package app.update;

import android.app.AlertDialog;
import android.content.pm.Signature;
import android.os.Build;

import app.audio.UiTask;
import app.nativebridge.ArabicFlagSupplier;

import com.calrinor.suite.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Application update manager. */
public final class UpdateManager implements AutoCloseable
{
    public final MainActivity activity;
public final String appId; 
    public final String appName; 
    public final String apkPathTemplate; 
    public final ArabicFlagSupplier config;
    /**
     * With a single thread, queued checks and downloads run one at a time, in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(); 
    public final String updateUrl; 
    /**
     * Prevents overlapping work. It is set on the UI thread before a task is queued and cleared by
     * UpdateCheckTask when the check finishes.
     */
    public volatile boolean busy;
    public volatile boolean cancelled;
    public volatile boolean closed;
    public AlertDialog progressDialog;
    public boolean autoCheckStarted;

    public UpdateManager(MainActivity activity,ArabicFlagSupplier config)
    {
        String appId="mrtech_suite";
        // The pattern needs a lowercase letter followed by 1 to 63 lowercase letters, digits,
        // underscores or hyphens, so valid ids are 2 to 64 characters long.
        if(!appId.matches("[a-z][a-z0-9_-]{1,63}"))
            throw new IllegalArgumentException("update_app_invalid");
        this.activity=activity;
        this.appId=appId;
        this.appName="Example Suite";
        this.apkPathTemplate="/BuildYourBusiness/downloads/example-suite-{version}-release.apk";
        this.config=config;
        this.updateUrl="https://updates.example/BuildYourBusiness/downloads/updates/example_suite-android.json";
    }

    public void checkForUpdates(boolean manual)
    {
        // Calls made while another check or download is running, or after close, are dropped
        // without any message.
        if(closed||busy)return;
        busy=true;
        if(manual)showMessage(localize("Checking for updates…","جارٍ التحقق من التحديثات…"));
        executor.execute(new UpdateCheckTask(this, manual));
    }

    public void showMessage(String msg)
    {
        runOnUi(new UiTask(this, msg, 2));
    }

    public String localize(String english,String arabic)
    {
        // Language is chosen at each call from the config's activity flag, so a language change
        // applies to the next message.
        return config.activity.arabic?arabic:english;
    }

    public void runOnUi(Runnable task)
    {
        // Every task sent to the UI thread is wrapped in a UiTask of kind 4 before being posted.
        activity.runOnUiThread(new UiTask(this, task, 4));
    }


public static String toHex(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    // Masking with 0xff gives each byte two lowercase hex digits. For example, byte -1 becomes 255
    // and then "ff". Locale.ROOT keeps the digits ASCII.
    for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
    return sb.toString();
}

public static HashSet signatureHashes(android.content.pm.PackageInfo info) throws NoSuchAlgorithmException {
    // From API 28 the signers come from signingInfo, which may be null. Older devices use the
    // signatures field.
    Signature[] signatures = Build.VERSION.SDK_INT >= 28
        ? (info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners()) : info.signatures;
    // Having no signatures is a hard error rather than an empty set.
    if (signatures == null || signatures.length == 0) throw new SecurityException("signature_missing");
    HashSet hashes = new HashSet();
    for (Signature signature : signatures) 
            hashes.add(toHex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
    return hashes;
}

@Override public void close() {
    // The flags are set before shutdownNow interrupts the worker, so any code that checks them
    // sees the shutdown.
    closed = true;
    cancelled = true;
    executor.shutdownNow();
    if (progressDialog != null) progressDialog.dismiss();
}



public static byte[] readLimited(InputStream input, int maxBytes) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int read;
    while ((read = input.read(buffer)) != -1) {
        // The limit is checked before each write. For example, with a 4096-byte limit a 4096-byte
        // stream passes, but one byte more throws and any bytes read so far are discarded.
        if (output.size() + read > maxBytes) throw new IOException("update_size_limit");
        output.write(buffer, 0, read);
    }
    return output.toByteArray();
}
}
