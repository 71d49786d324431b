/*
 * Supplies the activity's current saveGeneration as an int; callers also cast it back to reach the
 * activity.
 */
package app.nativebridge;

import com.calrinor.suite.MainActivity;

import java.util.function.IntSupplier;

public final class TabIdSupplier implements IntSupplier {
    public final int mode;
    public final MainActivity activity;

    public TabIdSupplier(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public int getAsInt() {
        // The value is read on each call, and both branches return saveGeneration whatever mode
        // holds.
        return switch (mode) {
            case 0 -> activity.saveGeneration;
            default -> activity.saveGeneration;
        };
    }
}
