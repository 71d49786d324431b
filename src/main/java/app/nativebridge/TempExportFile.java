/*
 * Creates an unnamed scratch file for an export, from 1 byte to 512 MiB, opened for random reads
 * and writes.
 */
package app.nativebridge;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class TempExportFile implements Closeable {
    public final RandomAccessFile randomAccess;
    public final File file;
    public final int size;
    public int position;

    public TempExportFile(File directory, int size) throws IOException {
        if (size <= 0 || size > 512 * 1024 * 1024) throw new IOException("invalid_file_size");
        // Space is checked before creation, so a 10 MiB size needs at least 10 MiB usable in
        // directory.
        if (directory.getUsableSpace() < size) throw new IOException("insufficient_storage");
        this.size = size;
        file = File.createTempFile("suite-export-", ".tmp", directory);
        try {
            randomAccess = new RandomAccessFile(file, "rw");
        } catch (IOException error) {
            file.delete();
            throw error;
        }
        // The name is removed right after opening, and the open RandomAccessFile keeps the data
        // reachable until close.
        file.delete();
    }

    @Override
    public void close() {
        try {
            randomAccess.close();
        } catch (IOException ignored) {
        }
        // Errors from close are ignored, and the file is deleted only if its name still exists.
        if (file.exists()) file.delete();
    }
}
