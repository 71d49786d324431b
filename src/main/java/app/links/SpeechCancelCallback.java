/*
 * Callback the engine invokes with generated samples: it returns 1 to continue while the token is
 * current and not cancelled, and 0 to stop generation.
 */
package app.links;

import com.k2fsa.sherpa.onnx.OfflineTtsCallback;

public final class SpeechCancelCallback implements OfflineTtsCallback {
    public final SpeechSynthesizer synth;
    public final long token;

    public SpeechCancelCallback(SpeechSynthesizer synth, long token) {
        this.synth = synth;
        this.token = token;
    }

    @Override
    public final Integer invoke(float[] samples) {
        return synth.generation.get() == token && !synth.cancelled ? 1 : 0;
    }
}
