/*
 * Runs a save off the main thread. authorizeExport must pass first; then the temp file is copied
 * from byte 0 into the document at file.uri, opened in wt mode. The temp file is closed in every
 * outcome. A ResultPostTask then goes to the main handler, with mimeType as its reply tag and the
 * error code.
 */
package app.nativebridge;

import com.calrinor.suite.MainActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.json.JSONObject;

// Authorizes the save, then copies the completed temp file into the chosen document.
public final class SaveFileTask implements Runnable {
    public final MainActivity activity;
    public final JSONObject json;
    public final int id;
    public final String requestId;
    public final String source;
    public final String fileName;
    public final TempExportHandle file;
    public final String mimeType;

    public SaveFileTask(MainActivity activity, JSONObject json, int id, String requestId, String source, String fileName, TempExportHandle file, String mimeType) {
        this.activity = activity;
        this.json = json;
        this.id = id;
        this.requestId = requestId;
        this.source = source;
        this.fileName = fileName;
        this.file = file;
        this.mimeType = mimeType;
    }

    @Override
    public final void run() {
        String errorCode;
        // Any exception, including one from authorizeExport, leaves errorCode as save_failed; only
        // a full copy followed by a clean close sets it to null.
        errorCode = "save_failed";
        try {
            activity.authorizeExport(json, "save", id, requestId, source, fileName);
            OutputStream openOutputStream = activity.getContentResolver().openOutputStream(file.uri, "wt");
            try {
                if (openOutputStream == null) {
                    throw new IOException("save_failed");
                }
                TempExportFile exportFile = file.exportFile;
                RandomAccessFile randomAccessFile = exportFile.randomAccess;
                // The temp file's position must equal its size; otherwise incomplete_file is
                // thrown and reported as save_failed.
                boolean complete = exportFile.position == exportFile.size;

                if (!complete) {
                    throw new IOException("incomplete_file");
                }
                // Reading starts at byte 0 wherever the file pointer was left.
                randomAccessFile.seek(0L);
                // Copies in 64 KiB chunks until read returns -1 at end of file.
                byte[] buffer = new byte[65536];
                while (true) {
                    int read = randomAccessFile.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    openOutputStream.write(buffer, 0, read);
                }
            } catch (Throwable th) {
                // On failure the stream is closed before rethrowing, and any close failure is
                // added as suppressed.
                if (openOutputStream != null) {
                    try {
                        openOutputStream.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                }
                throw th;
            }
            openOutputStream.close();
            errorCode = null;
        } catch (Exception ignored) {
        } finally {
            // The temp file is closed even after a failure, before the result task is posted.
            file.close();
        }
        activity.mainHandler.post(new ResultPostTask(activity, id, mimeType, errorCode, file));
    }
}
