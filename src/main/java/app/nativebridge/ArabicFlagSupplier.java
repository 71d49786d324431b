/*
 * Adapts the activity's arabic flag to a BooleanSupplier, reading the field on each call so later
 * language changes show through.
 */
package app.nativebridge;

import com.calrinor.suite.MainActivity;

import java.util.function.BooleanSupplier;

public final class ArabicFlagSupplier implements BooleanSupplier {
    public final MainActivity activity;

    public ArabicFlagSupplier(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean getAsBoolean() {
        return activity.arabic;
    }
}
