package ai.onnxruntime;

import java.util.EnumSet;
import java.util.Iterator;

/**
 * An interface defining utility methods for flags in the ORT Java API.
 */
public interface OrtFlags {
  /**
   * Fetches the enum value corresponding to this flag instance.
   *
   * @return The enum value.
   */
  int getValue();

  /**
   * Aggregates an EnumSet into an integer suitable for passing over the JNI.
   *
   * @param flags The flags to aggregate.
   * @return An integer containing all the flags.
   */
  static int aggregateToInt(EnumSet<? extends OrtFlags> flags) {
    // Flag values are ORed together, so each flag needs its own bits to stay distinguishable; an
    // empty set gives 0.
    int value = 0;
    for (OrtFlags flag : flags) {
      value |= flag.getValue();
    }
    return value;
  }
}
