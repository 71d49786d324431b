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
        int ignored = AudioService.NONE;
        AudioService audioService = this.service;
        boolean resume = true;
        if(focusChange == 1) {
            if(audioService.pausedByUser) {
                audioService.pausedByUser = false;
                audioService.play();
            }
            return;
        }
        if(focusChange == -2 || focusChange == -3) {
            if(!audioService.playing && !audioService.preparing && !audioService.buffering) {
                resume = false;
            }
            audioService.pausePlayback();
            audioService.pausedByUser = resume;
            return;
        }
        if(focusChange != -1) {
            return;
        }
        audioService.pausePlayback();
    }
}
