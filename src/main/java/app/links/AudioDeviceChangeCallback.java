/*
 * Debounces audio device hot-plug events for an AudioInputRouter: each added or removed device
 * cancels any pending refresh on the router's main-thread handler and reschedules it 180 ms later.
 */
package app.links;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;

public final class AudioDeviceChangeCallback extends AudioDeviceCallback {
    public final AudioInputRouter router;

    public AudioDeviceChangeCallback(AudioInputRouter router) {
        this.router = router;
    }

    @Override
    public final void onAudioDevicesAdded(AudioDeviceInfo[] ignored) {
        // Cancelling first collapses a burst of events into one refresh.
        router.handler.removeCallbacks(router.refreshTask);
        router.handler.postDelayed(router.refreshTask, 180);
    }

    @Override
    public final void onAudioDevicesRemoved(AudioDeviceInfo[] ignored) {
        router.handler.removeCallbacks(router.refreshTask);
        router.handler.postDelayed(router.refreshTask, 180);
    }
}
