/*
 * Matches ASCII control code points: every value below 0x20, plus 0x7f.
 */
package app.update;

public final class ControlCharPredicate implements java.util.function.IntPredicate {



@Override
public final boolean test(int value) {
    return value < 0x20 || value == 0x7f;
}

}
