/*
 * Pairs a target Uri and mode with a TempExportFile assigned later; close releases that file when
 * one is set and does nothing otherwise.
 */
package app.nativebridge;

import android.net.Uri;

import java.io.Closeable;

public final class TempExportHandle implements Closeable {
    public final Uri uri;
    public final int mode;
    public TempExportFile exportFile;

    public TempExportHandle(Uri uri, int mode) {
        this.uri = uri;
        this.mode = mode;
    }

    @Override
    public void close() {
        if (exportFile != null) exportFile.close();
    }
}
