/*
 * Runs one AudioService job picked by action: 0 requests audio focus and plays the current item, 1
 * verifies the offline audio set, 2 closes the synthesizer, and any other value plays the current
 * item.
 */
package app.audio;

import android.media.AudioManager;

import com.calrinor.englishmaster.AudioService;

import app.links.OfflineAudioSet;

import java.io.IOException;

/** Runs one of several AudioService-related tasks selected by {@code action}. */
public final class ServiceTask implements Runnable
{
    public final int action;
    public final AudioService service;

    public ServiceTask(AudioService service, int action)
    {
        this.action = action;
        this.service = service;
    }

    @Override
    public final void run()
    {
        switch(action)
        {
        case 0:
            // Acts only while a queue is loaded.
            if(service.playlist != null)
                if(service.audioManager.requestAudioFocus(service.focusRequest)
                        != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                {
                    // When focus is refused, an error is reported instead of playing.
                    service.setError("audio_focus_unavailable");
                } else
                {
                    // resumeOnFocusGain is cleared before playing, since focus was just granted.
                    service.resumeOnFocusGain = false;
                    service.playCurrent();
                }
            return;

        case 1:
            try
            {
                OfflineAudioSet.verify(service);
            }
            catch(IOException ignored) { }
            return;

        case 2:
            service.synthesizer.close();
            return;
        }
        // Reached only by action values other than 0, 1 and 2.
        service.playCurrent();
    }
}
