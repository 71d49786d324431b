/*
 * Turns audio focus changes into service playback actions. A transient loss, including one that
 * allows ducking, pauses playback and remembers whether anything was playing, preparing or
 * buffering. Regaining focus resumes playback only when that flag was set. A permanent loss just
 * pauses.
 */
package app.audio;

import android.media.AudioManager;

import com.calrinor.englishmaster.AudioService;

public final class FocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final AudioService service;

    public FocusListener(AudioService service) {
        super();
        this.service = service;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        boolean resume = true;
        if(focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if(service.resumeOnFocusGain) {
                service.resumeOnFocusGain = false;
                service.play();
            }
            return;
        }
        if(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // If nothing was active when focus was lost, regaining focus must not start playback
            // the user never had running.
            if(!service.playing && !service.preparing && !service.buffering) {
                resume = false;
            }
            service.pausePlayback();
            service.resumeOnFocusGain = resume;
            return;
        }
        if(focusChange != AudioManager.AUDIOFOCUS_LOSS) {
            return;
        }
        // A permanent loss leaves resumeOnFocusGain as it was, so a later gain resumes only if an
        // earlier transient loss had armed it.
        service.pausePlayback();
    }
}
