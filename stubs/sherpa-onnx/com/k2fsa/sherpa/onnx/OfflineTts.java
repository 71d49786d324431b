// Stand-in for sherpa-onnx's Java API (not the real library). It is built from the config's model
// files: each must exist, and tts.json gives {"sample_rate": N, "num_speakers": N}. It does no
// neural synthesis: each letter or digit of the text becomes a short tone whose pitch comes from
// the character and the speaker, lasting 70 ms divided by the speed; other characters are silence.
package com.k2fsa.sherpa.onnx;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class OfflineTts {
    private final int sampleRate;
    private final int numSpeakers;
    private boolean released;

    public OfflineTts(OfflineTtsConfig config) {
        OfflineTtsSupertonicModelConfig m = config.model.supertonic;
        for (String path : new String[] {m.durationPredictor, m.textEncoder, m.vectorEstimator,
                m.vocoder, m.ttsJson, m.unicodeIndexer, m.voiceStyle}) {
            if (!new File(path).isFile()) {
                throw new IllegalArgumentException("Failed to create OfflineTts: cannot open " + path);
            }
        }
        try {
            JSONObject tts = new JSONObject(new String(Files.readAllBytes(new File(m.ttsJson).toPath()),
                    StandardCharsets.UTF_8));
            sampleRate = tts.getInt("sample_rate");
            numSpeakers = tts.getInt("num_speakers");
        } catch (IOException | JSONException e) {
            throw new IllegalArgumentException("Failed to create OfflineTts: " + e.getMessage());
        }
    }

    public int getSampleRate() { return sampleRate; }

    public int getNumSpeakers() { return numSpeakers; }

    public void release() { released = true; }

    /** Hands each character's piece to the callback; a 0 from it stops and returns what was made. */
    public GeneratedAudio generateWithConfigAndCallback(String text, GenerationConfig config,
            OfflineTtsCallback callback) {
        if (released) throw new IllegalStateException("OfflineTts was released");
        int perChar = Math.max(1, Math.round(sampleRate * 0.07f / config.speed));
        int tail = sampleRate / 10;
        double speakerPitch = 90.0 + 20.0 * Math.floorMod(config.sid, numSpeakers);
        float[] out = new float[text.length() * perChar + tail];
        int written = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            float[] piece = new float[perChar];
            if (Character.isLetterOrDigit(c)) {
                double frequency = speakerPitch * (1.0 + Math.floorMod(Character.toLowerCase(c), 24) / 12.0);
                for (int k = 0; k < perChar; k++) {
                    double phase = 2 * Math.PI * frequency * k / sampleRate;
                    double envelope = Math.sin(Math.PI * k / perChar);
                    piece[k] = (float) (0.3 * envelope * (Math.sin(phase) + 0.4 * Math.sin(2 * phase)));
                }
            }
            System.arraycopy(piece, 0, out, written, perChar);
            written += perChar;
            Integer go = callback == null ? 1 : callback.invoke(piece);
            if (go != null && go == 0) return new GeneratedAudio(Arrays.copyOf(out, written), sampleRate);
        }
        return new GeneratedAudio(out, sampleRate);
    }
}
