/*
 * Handles three jobs, chosen by mode. Mode 0 finishes a voice-audio download for AudioService: it
 * drops a download that is no longer the current one, checks the file size, moves the partial file
 * into the cache, fires the download callbacks and may start playback. Mode 1 downloads an update
 * APK into the cache directory while hashing it, and reports progress through runOnUi. It checks
 * the byte count, SHA-256, package name, version and signer against the installed app, then posts
 * a mode-2 task with the content URI and file. Mode 2 dismisses the progress dialog and opens the
 * system installer, deleting the file if that fails.
 */
package app.audio;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.widget.ProgressBar;

import com.calrinor.englishmaster.AudioService;

import app.update.DialogRunnable;
import app.update.UpdateInfo;
import app.update.UpdateManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Runs one of three tasks selected by {@code mode}: finishing a voice audio download,
 * downloading and verifying an app update, or handing a verified update to the installer.
 */
public final class ActionTask implements Runnable
{
    /**
     * run branches on this: 0 finishes an audio download, 1 downloads an update, and any other
     * value launches the installer.
     */
    public final int mode;
    /**
     * run casts target, payload and extra per mode: AudioService, PendingDownload and an error
     * token for 0; UpdateManager, UpdateInfo and ProgressBar for 1; UpdateManager, content Uri and
     * File otherwise.
     */
    public final Object target;
    public final Object payload;
    public final Object extra;

    public ActionTask(Object target, Object payload, Object extra, int mode)
    {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public final void run()
    {
        switch (mode)
        {
        case 0:
        {
            AudioService audioService = (AudioService)target;
            PendingDownload pendingDownload = (PendingDownload)payload;
            File partialFile = pendingDownload.partialFile;
            String token = (String)extra;
            // The download is stale when the service has moved on to another download or its entry
            // is no longer the current one.
            if(audioService.download != pendingDownload || !audioService.isCurrentEntry(pendingDownload.source))
            {
                // Stale download: release its slot and discard the partial file
                if(audioService.download == pendingDownload)
                {
                    // The slots are cleared only while they still hold this download, so a newer
                    // download already in them is kept.
                    audioService.download = null;
                    if(audioService.waitingDownload == pendingDownload)
                        audioService.waitingDownload = null;
                }
                partialFile.delete();
                // Stale downloads report failure with a null token, so listeners get no error
                // code.
                AudioService.fireDownloadCallbacks(pendingDownload, false, null);
                return;
            }
            AudioEntry source = pendingDownload.source;
            // Captured before waitingDownload is cleared, because the branches below need to know
            // whether playback was waiting on this file.
            boolean primary = audioService.waitingDownload == pendingDownload;
            audioService.download = null;
            if(primary)
                audioService.waitingDownload = null;
            // A null token means the transfer itself succeeded, but the file must still be over 44
            // bytes and at most 25,165,824 bytes; for example, a 44-byte file yields
            // "voice_audio_empty".
            if(token == null && (partialFile.length() <= 44L || partialFile.length() > 0x1800000L))
                token = "voice_audio_empty";
            // renameTo moves the partial file into the entry's cache path, so a successful rename
            // leaves nothing to delete.
            if(token == null && !partialFile.renameTo(source.file))
                token = "audio_cache_unavailable";
            if(token != null)
            {
                partialFile.delete();
                AudioService.fireDownloadCallbacks(pendingDownload, false, token);
                // Only the download playback was waiting on sets a service error; other downloads
                // report failure through the callbacks alone.
                if(primary)
                    audioService.setError(token);
            } else
            {
                AudioService.fireDownloadCallbacks(pendingDownload, true, null);
                // Playback starts only if a queue is still loaded and the service is still
                // preparing, at rate 1.0.
                if(primary && audioService.playlist != null && audioService.preparing)
                    audioService.startPlayback(source.file, null, 1.0F);
            }
            return;
        }

        case 1:
        {
            final UpdateManager manager = (UpdateManager)target;
            final UpdateInfo info = (UpdateInfo)payload;
            final ProgressBar progress = (ProgressBar)extra;
            HttpURLConnection connection = null;
            File file = null;
            boolean handedOff = false;
            
            try
            {
                File dir = new File(manager.activity.getCacheDir(), "app-updates");
    
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("update_directory");
                }
                // Remove update packages older than one day
                File[] files = dir.listFiles(f -> f != null && Pattern.matches("update-[a-f0-9-]{36}\\.apk", 
                        f.getName()) && f.lastModified() < System.currentTimeMillis() - 24L * 60 * 60 * 1000);
                if (files != null) for (File stale : files) stale.delete();
                
                // The random UUID gives a 36-character name that matches the cleanup pattern
                // above, so a file left behind is pruned on a later run once it is a day old.
                file = new File(dir, "update-" + UUID.randomUUID() + ".apk");
                
                if (!file.createNewFile()) {
                    throw new IOException("update_exists");
                }
                connection = (HttpURLConnection)(new URL(info.apkUrl)).openConnection();
                // Redirects are not followed, so a redirect status fails the 200 check below.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(20000);
                // An unknown Content-Length (-1) is accepted; any other length must equal
                // info.size. For example, a 200 response announcing 1000 bytes for a 1200-byte
                // update is rejected.
                if(connection.getResponseCode() != 200 || connection.getContentLengthLong() != -1L && connection.getContentLengthLong() != info.size)
                    throw new IOException("update_download_rejected");
                MessageDigest digest;
                long cnt;
                long startedAt;
                int lastPct;
                digest = MessageDigest.getInstance("SHA-256");
                cnt = 0L;
                startedAt = SystemClock.elapsedRealtime();
                lastPct = -1;
                // Each block goes to the file and the digest in the same pass, so the hash covers
                // exactly the bytes that were written.
                try (InputStream stream = connection.getInputStream();
                     FileOutputStream fos = new FileOutputStream(file))
                {
                    byte data[] = new byte[65536];
                    int read;
                    do
                    {
                        if((read = stream.read(data)) == -1)
                            break;
                        cnt += read;
                        // Checked after every read: the manager closed or cancelled, more bytes
                        // than expected, or more than 1,200,000 ms (20 minutes) since the download
                        // started.
                        if(manager.closed || manager.cancelled || cnt > info.size || SystemClock.elapsedRealtime() - startedAt > 0x124f80L)
                            throw new IOException("update_cancelled");
                        fos.write(data, 0, read);
                        digest.update(data, 0, read);
                        // For example, 3,000,000 of 12,000,000 bytes gives 25; a UI update is
                        // posted only when the percentage changes.
                        final int pct = (int)((cnt * 100L) / info.size);
                        if(pct != lastPct)
                        {
                            lastPct = pct;
                            manager.runOnUi(() -> progress.setProgress(pct));
                        }
                    } while(true);
                    // The file is flushed to disk before the stream closes, so the checks and the
                    // installer read the complete file.
                    fos.getFD().sync();
                }

                // Both the exact byte count and the hex SHA-256 must match the values in info.
                if(cnt != info.size || !UpdateManager.toHex(digest.digest()).equals(info.sha256))
                    throw new SecurityException("update_hash_mismatch");
                PackageManager pm = manager.activity.getPackageManager();
                // On API 28 and above the signing-certificate flag is used, otherwise the older
                // signatures flag; both lookups use the same flags so signatureHashes compares
                // like with like.
                final int flags = Build.VERSION.SDK_INT < 28 ? PackageManager.GET_SIGNATURES : PackageManager.GET_SIGNING_CERTIFICATES;    
                PackageInfo pkg = pm.getPackageArchiveInfo(file.getPath(), flags);
                PackageInfo installed = pm.getPackageInfo(manager.activity.getPackageName(), flags);
                // The archive must parse and have this app's package name, info's version name and
                // version code (the long code on API 28 and above), and the same set of signer
                // hashes as the installed app.
                if(pkg == null || !manager.activity.getPackageName().equals(pkg.packageName) || !info.version.equals(pkg.versionName) || (Build.VERSION.SDK_INT >= 28 ? pkg.getLongVersionCode() : pkg.versionCode) != info.versionCode || !UpdateManager.signatureHashes(pkg).equals(UpdateManager.signatureHashes(installed)))
                    throw new SecurityException("update_package_or_signer_mismatch");
                // Cancellation is checked again after the package checks, before the file is
                // handed on.
                if(manager.closed || manager.cancelled)
                    throw new IOException("update_cancelled");
                // The URI uses the authority "<package>.updates" and names the downloaded file.
                Uri contentUri = Uri.parse("content://" + manager.activity.getPackageName() + ".updates/" + file.getName());
                manager.runOnUi(new ActionTask(manager, contentUri, file, 2));
                // Set so that the finally block leaves the file for the installer task.
                handedOff = true;
                return;
            }
            catch (Exception error)
            {
                // No message is shown after a cancel or close, but the dialog task is posted on
                // every failure.
                if (!(manager.cancelled || manager.closed))
                {
                    manager.showMessage(manager.localize("The update could not be verified or downloaded. Your current version is unchanged.", "تعذر تنزيل التحديث أو التحقق منه. نسختك الحالية لم تتغير."));
                }
                
                manager.runOnUi(new DialogRunnable(manager, 0));
            }
            finally
            {
                // busy is cleared on every path, including a successful handoff.
                manager.busy = false;
                if (connection != null)
                {
                    connection.disconnect();
                }
                // The installer task takes over the file once it has been handed off
                if (!handedOff && file != null)
                {
                    file.delete();
                }
            }
            return;
        }

        default:
        {
            final UpdateManager manager = (UpdateManager)target;
            final Uri payloadUri = (Uri)payload;
            final File localFile = (File)extra;
            // The progress dialog from the download step is closed before the installer opens.
            if (manager.progressDialog != null)
            {
                manager.progressDialog.dismiss();
            }
           
            try
            {
                // The read grant on the intent and the URI in the clip data let the installer open
                // the content URI.
                Intent intent = new Intent("android.intent.action.VIEW").setDataAndType(payloadUri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setClipData(ClipData.newRawUri(manager.appName + " update", payloadUri));
                manager.activity.startActivity(intent);
            }
            catch (Exception error)
            {
                // Nothing else will use the file once the installer cannot start, so it is deleted
                // here.
                localFile.delete();
                manager.showMessage(manager.localize("Android installer is unavailable.", "تعذر فتح مثبّت Android."));
            }
            return;
        }
        }
    }
}
