package app.nativebridge;

import android.content.DialogInterface;

import app.update.UpdateManager;

public final class JsResultCancelListener implements DialogInterface.OnCancelListener {
    public final Object target;
    public final int kind;

    public JsResultCancelListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    /**
     * Kind 2: cancelling the update's progress dialog stops the download, like its Cancel button.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (kind == 2) ((UpdateManager) target).cancelled = true;
    }
}
