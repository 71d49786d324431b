/*
 * Releases the latch that enableCommunication waits on once the reported communication device has
 * the id the router selected; changes to any other device, or to none, are ignored.
 */
package app.links;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.concurrent.CountDownLatch;

public final class CommunicationDeviceListener
        implements AudioManager.OnCommunicationDeviceChangedListener {

    public final AudioInputRouter router;
    public final CountDownLatch latch;

    public CommunicationDeviceListener(AudioInputRouter router, CountDownLatch latch) {
        this.router = router;
        this.latch = latch;
    }

    @Override
    public final void onCommunicationDeviceChanged(AudioDeviceInfo device) {
        if (device != null && device.getId() == router.commDeviceId) latch.countDown();
    }
}
