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
        int ignored = AudioService.ZERO;
        AudioService audioService = this.service;
        boolean resume = true;
        if(focusChange == 1) {
            if(audioService.resumeAfterFocus) {
                audioService.resumeAfterFocus = false;
                audioService.play();
            }
            return;
        }
        if(focusChange == -2 || focusChange == -3) {
            if(!audioService.playing && !audioService.paused && !audioService.waiting) {
                resume = false;
            }
            audioService.pause();
            audioService.resumeAfterFocus = resume;
            return;
        }
        if(focusChange != -1) {
            return;
        }
        audioService.pause();
    }
}
