/*
 * Tracks one download into the audio cache: the entry, its expected size, its listeners, and a
 * partial file beside the entry's file whose random UUID suffix keeps separate downloads of one
 * key apart.
 */
package app.audio;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

public final class PendingDownload {
    public final AudioEntry source;
    public final long expectedSize;
    public final File partialFile;
    public final ArrayList listeners = new ArrayList<>();

    public PendingDownload(AudioEntry entry, long expectedSize) {
        source = entry;
        this.expectedSize = expectedSize;
        partialFile = new File(entry.file.getParentFile(), entry.cacheKey + ".partial-"
                + UUID.randomUUID());
    }
}
