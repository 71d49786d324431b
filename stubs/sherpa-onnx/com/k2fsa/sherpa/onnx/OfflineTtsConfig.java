// Stand-in for sherpa-onnx's Java API (not the real library): the engine config.
package com.k2fsa.sherpa.onnx;

public class OfflineTtsConfig {
    final OfflineTtsModelConfig model;

    private OfflineTtsConfig(Builder b) { model = b.model; }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private OfflineTtsModelConfig model = OfflineTtsModelConfig.builder().build();

        public Builder setModel(OfflineTtsModelConfig model) { this.model = model; return this; }

        public OfflineTtsConfig build() { return new OfflineTtsConfig(this); }
    }
}
