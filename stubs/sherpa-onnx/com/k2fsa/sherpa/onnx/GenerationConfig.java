// Stand-in for sherpa-onnx's Java API (not the real library): per-call generation settings.
package com.k2fsa.sherpa.onnx;

import java.util.HashMap;
import java.util.Map;

public class GenerationConfig {
    int sid;
    float speed = 1.0f;
    int numSteps = 5;
    Map<String, String> extra = new HashMap<>();

    public void setSid(int sid) { this.sid = sid; }

    public void setSpeed(float speed) { this.speed = speed; }

    public void setNumSteps(int numSteps) { this.numSteps = numSteps; }

    public void setExtra(Map<String, String> extra) { this.extra = extra; }
}
