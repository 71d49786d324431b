// Stand-in for sherpa-onnx's Java API (not the real library): paths of the Supertonic model files.
package com.k2fsa.sherpa.onnx;

public class OfflineTtsSupertonicModelConfig {
    final String durationPredictor, textEncoder, vectorEstimator, vocoder, ttsJson, unicodeIndexer, voiceStyle;

    private OfflineTtsSupertonicModelConfig(Builder b) {
        durationPredictor = b.durationPredictor;
        textEncoder = b.textEncoder;
        vectorEstimator = b.vectorEstimator;
        vocoder = b.vocoder;
        ttsJson = b.ttsJson;
        unicodeIndexer = b.unicodeIndexer;
        voiceStyle = b.voiceStyle;
    }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private String durationPredictor = "", textEncoder = "", vectorEstimator = "", vocoder = "",
                ttsJson = "", unicodeIndexer = "", voiceStyle = "";

        public Builder setDurationPredictor(String path) { durationPredictor = path; return this; }

        public Builder setTextEncoder(String path) { textEncoder = path; return this; }

        public Builder setVectorEstimator(String path) { vectorEstimator = path; return this; }

        public Builder setVocoder(String path) { vocoder = path; return this; }

        public Builder setTtsJson(String path) { ttsJson = path; return this; }

        public Builder setUnicodeIndexer(String path) { unicodeIndexer = path; return this; }

        public Builder setVoiceStyle(String path) { voiceStyle = path; return this; }

        public OfflineTtsSupertonicModelConfig build() { return new OfflineTtsSupertonicModelConfig(this); }
    }
}
