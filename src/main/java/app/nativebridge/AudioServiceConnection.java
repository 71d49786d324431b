/*
 * Connects an AudioBridge to the audio service when the platform binds it. On connect, the bridge
 * stores the service and is marked connected, and the service gets a CancelMessageSender tied to
 * that same bridge. On disconnect, both fields are cleared while the bridge itself stays in place.
 */
package app.nativebridge;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.audio.ServiceBinder;

import com.calrinor.englishmaster.AudioService;

public final class AudioServiceConnection
implements ServiceConnection {
    public final AudioBridge owner;

    public AudioServiceConnection(AudioBridge owner) {
        this.owner = owner;
    }

    /**
     * The service gets its cancel sender before pushState runs. injectBridge is called only
     * after that.
     */
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder; any other binder type makes this cast throw.
        AudioService audioService = ((ServiceBinder) service).service;
        AudioBridge bridge = owner;
        bridge.audioService = audioService;
        bridge.serviceConnected = true;
        CancelMessageSender cancelSender = new CancelMessageSender(bridge);
        audioService.cancelSender = cancelSender;
        audioService.pushState();
        bridge.injectBridge();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        AudioBridge bridge = owner;
        bridge.serviceConnected = false;
        bridge.audioService = null;
    }
}
