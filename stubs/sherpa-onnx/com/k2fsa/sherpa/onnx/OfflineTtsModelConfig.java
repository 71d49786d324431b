// Stand-in for sherpa-onnx's Java API (not the real library): the model part of the engine config.
package com.k2fsa.sherpa.onnx;

public class OfflineTtsModelConfig {
    final OfflineTtsSupertonicModelConfig supertonic;
    final int numThreads;
    final boolean debug;

    private OfflineTtsModelConfig(Builder b) {
        supertonic = b.supertonic;
        numThreads = b.numThreads;
        debug = b.debug;
    }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private OfflineTtsSupertonicModelConfig supertonic = OfflineTtsSupertonicModelConfig.builder().build();
        private int numThreads = 1;
        private boolean debug;

        public Builder setSupertonic(OfflineTtsSupertonicModelConfig supertonic) { this.supertonic = supertonic; return this; }

        public Builder setNumThreads(int numThreads) { this.numThreads = numThreads; return this; }

        public Builder setDebug(boolean debug) { this.debug = debug; return this; }

        public OfflineTtsModelConfig build() { return new OfflineTtsModelConfig(this); }
    }
}
