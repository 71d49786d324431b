package app.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.calrinor.englishmaster.AudioService;

/**
 * Pauses playback when the audio output becomes noisy, for example when headphones are unplugged.
 */
public final class BecomingNoisyReceiver extends BroadcastReceiver {
    public final AudioService service;

    public BecomingNoisyReceiver(AudioService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            service.pausePlayback();
        }
    }
}
