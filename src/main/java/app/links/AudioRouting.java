/*
 * Static helper that sets the AudioManager's communication device and ignores its boolean result.
 */
package app.links;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

public abstract class AudioRouting {
    public static void setCommunicationDevice(AudioManager manager, AudioDeviceInfo device) {
        manager.setCommunicationDevice(device);
    }
}
