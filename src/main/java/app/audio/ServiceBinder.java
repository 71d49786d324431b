package app.audio;

import android.os.Binder;

import com.calrinor.englishmaster.AudioService;

// Binder that gives bound clients a reference to the service instance.
public final class ServiceBinder extends Binder {
    /**
     * The same service instance is returned to every bound client.
     */
    public final AudioService service;

    public ServiceBinder(AudioService audioService) {
        super();
        this.service = audioService;
    }
}
