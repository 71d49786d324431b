/*
 * Dialog button listener that closes the dialog whichever button is pressed.
 */
package app.links;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
        @Override public final void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }
