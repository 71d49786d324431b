/*
 * Returns the last-modified time in milliseconds of an entry cast to File; an entry of any other
 * type throws ClassCastException.
 */
package app.audio;

import java.io.File;
import java.util.function.ToLongFunction;

public final class FileModifiedTime implements ToLongFunction {

    @Override
    public long applyAsLong(Object entry) {
        return ((File) entry).lastModified();
    }
}
