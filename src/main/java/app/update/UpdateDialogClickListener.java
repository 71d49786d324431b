/*
 * Handles the buttons of the update dialogs. Kind 0 sets the manager's cancelled flag. Any other
 * kind opens Android's per-app install-unknown-apps settings and falls back to a localized message
 * if no activity can handle that intent.
 */
package app.update;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public final class UpdateDialogClickListener implements DialogInterface.OnClickListener
{
    public final int kind;
public final UpdateManager manager; 
public UpdateDialogClickListener(UpdateManager manager, int kind)
{
    this.kind = kind;
this.manager = manager;
}

    
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind)
        {
            // 0: cancel the running download; otherwise open the unknown-sources settings
            case 0:
        {
            // The listener only sets the shared volatile flag. Any stopping is done by code that
            // reads cancelled.
            manager.cancelled = true; 
            return;
        }
            default:
        {
            try {
                manager.activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + manager.activity.getPackageName())));
            } catch (Exception unusedError) {
                manager.showMessage(manager.localize("Android settings are unavailable.", "تعذر فتح إعدادات Android."));
            }
        }
        }
    }
}
