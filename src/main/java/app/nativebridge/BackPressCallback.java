/*
 * Forwards platform back-invoked events to the activity's onBackPressed, so the dispatcher path
 * and the older back path end in one handler.
 */
package app.nativebridge;

import android.window.OnBackInvokedCallback;

import com.calrinor.suite.MainActivity;

public final class BackPressCallback implements OnBackInvokedCallback {
    public final MainActivity activity;

    public BackPressCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBackInvoked() {
        activity.onBackPressed();
    }
}
