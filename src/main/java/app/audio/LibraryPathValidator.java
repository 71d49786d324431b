/*
 * Checks a library-relative path against the accepted names. Every call throws:
 * library_path_invalid for an unknown name, and FileNotFoundException library_not_ready otherwise.
 */
package app.audio;

import java.io.FileNotFoundException;
import java.io.IOException;

public final class LibraryPathValidator {
    public void validatePath(String value) throws IOException {
        if (!value.matches("manifest\\.json|words-ready\\.json|index/[a-f0-9]{2}\\.json|packs/[a-f0-9]{2}\\.mra")) {
            throw new IOException("library_path_invalid");
        }
        throw new FileNotFoundException("library_not_ready");
    }
}
