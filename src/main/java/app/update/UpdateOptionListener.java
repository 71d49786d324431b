/*
 * Handles the two choices of the update prompt for one UpdateInfo. Installing first requires that
 * the app may request package installs, and otherwise explains how to grant that and links to
 * settings. When allowed, it marks the manager busy, shows a progress dialog and queues an
 * ActionTask on the manager's executor. Skipping stores the version so that automatic checks stop
 * offering it.
 */
package app.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ProgressBar;

import app.audio.ActionTask;
import app.nativebridge.JsResultCancelListener;

public final class UpdateOptionListener
implements DialogInterface.OnClickListener
{
    public final int kind;

public final UpdateManager manager; 

public final UpdateInfo update; 



public UpdateOptionListener(UpdateManager manager, UpdateInfo update, int kind)
{
    this.kind = kind;

this.manager = manager;
this.update = update;
}


    
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind)
        {
            // 0: install the update; otherwise skip this version
            case 0:
        {
            // Ignores the tap after close, or while a check or download is still running.
            if (!manager.closed && !manager.busy) {
                if (!manager.activity.getPackageManager().canRequestPackageInstalls()) {
                    new AlertDialog.Builder(manager.activity)
                        .setTitle(manager.localize("Allow this update", "السماح بالتحديث"))
                        .setMessage(manager.localize("Allow installation from this app in Android Settings, then choose Check for updates again.", "اسمح بالتثبيت من هذا التطبيق في إعدادات Android، ثم اختر التحقق من التحديثات مرة أخرى."))
                        .setPositiveButton(manager.localize("Settings", "الإعدادات"), new UpdateDialogClickListener(manager, 1))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                } else {
                    // busy is set before anything is queued, so a second tap or a new check is
                    // refused. cancelled is reset so that an earlier cancel does not stop this
                    // download.
                    manager.busy = true; 
                    manager.cancelled = false; 
                    ProgressBar progress = new ProgressBar( 
                        manager.activity,
                        null,
                        android.R.attr.progressBarStyleHorizontal
                    );
                    // A maximum of 100 means the bar takes progress as a percentage.
                    progress.setMax(100);
                    progress.setPadding(24, 16, 24, 16);
                    manager.progressDialog = new AlertDialog.Builder(manager.activity)
                    .setTitle(manager.localize("Downloading update", "تنزيل التحديث"))
                    .setView(progress)
                    .setNegativeButton(
                        manager.localize("Cancel", "إلغاء"),
                        new UpdateDialogClickListener(manager, 0)
                    )
                    .setOnCancelListener(new JsResultCancelListener(manager, 2))
                    .create(); 
                    // The dialog is stored on the manager before the task is queued. A
                    // DialogRunnable of kind 0 and close look for it there.
                    manager.progressDialog.show();
                    manager.executor.execute(
                        new ActionTask(manager, update, progress, 1)
                    );
                }
            }
        }
            break;
            default:
        {
            // The key "skip-" plus the app id is the one UpdateCheckTask compares against for
            // automatic checks. apply writes asynchronously, and a later skip overwrites the
            // version stored earlier.
            manager.activity.getSharedPreferences("mrtech-updates", Activity.MODE_PRIVATE)
                .edit()
                .putString("skip-" + manager.appId, update.version)
                .apply();
        }
        }
    }
}
