/*
 * Registers a back callback with the platform back dispatcher at default priority, so system back
 * gestures reach the given callback.
 */
package app.nativebridge;

import android.window.OnBackInvokedDispatcher;

public abstract class BackInvokeHelper {
    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, BackPressCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
