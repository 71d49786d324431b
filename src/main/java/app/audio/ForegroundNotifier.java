/*
 * Promotes the given audio service to a foreground service that shows the notification under the
 * service's fixed notification id, declared with the media playback foreground type.
 */
package app.audio;

import android.app.Notification;
import android.content.pm.ServiceInfo;

import com.calrinor.englishmaster.AudioService;

public abstract class ForegroundNotifier {

    public static void showForeground(AudioService service, Notification notification) {
        // Declares the media playback foreground service type.
        service.startForeground(
                AudioService.NOTIFICATION,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    }
}
