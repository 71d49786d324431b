// Stand-in for sherpa-onnx's Java API (not the real library): receives each piece of generated
// audio; returning 0 stops generation, 1 goes on.
package com.k2fsa.sherpa.onnx;

public interface OfflineTtsCallback {
    Integer invoke(float[] samples);
}
