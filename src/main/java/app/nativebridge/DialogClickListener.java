/*
 * Handles a dialog button press for MainActivity. Kind 0 passes NavigationAction 4 to
 * confirmLeave, and any other kind posts DialogRunnable 2 to the UI thread.
 */
package app.nativebridge;

import android.content.DialogInterface;

import app.update.DialogRunnable;

import com.calrinor.suite.MainActivity;

public final class DialogClickListener
implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public DialogClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (kind) {
        case 0:
            activity.confirmLeave(new NavigationAction(activity, 4));
            return;
        // The menu's Licenses button uses kind 1, which runs the same action as menu item 5.
        default:
            activity.runOnUiThread(new DialogRunnable(activity, 2));
            return;
        }
    }
}
