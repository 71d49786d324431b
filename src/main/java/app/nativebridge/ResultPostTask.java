/*
 * SaveFileTask posts this to the main handler. output is the error code, null on success, and tag
 * is the reply tag.
 */
package app.nativebridge;

import com.calrinor.suite.MainActivity;

// Builds the success/failure envelope on the UI thread after background file work finishes.
public final class ResultPostTask implements Runnable {
    public final MainActivity activity;
    public final int id;
    public final String tag;
    public final String output;
    public final TempExportHandle file;

    public ResultPostTask(MainActivity activity, int id, String tag, String output, TempExportHandle file) {
        this.activity = activity;
        this.id = id;
        this.tag = tag;
        this.output = output;
        this.file = file;
    }

    @Override
    public final void run() {
        // A reply for an older saveGeneration is dropped.
        if (id != activity.saveGeneration) {
            return;
        }
        try {
            // On success, bytes is the temp file's size. On failure, bytes is 0 and the error
            // code, e.g. save_failed, goes out as the error.
            activity.postReply(tag, MainActivity.resultJson(output == null, false).put("bytes", output == null ? file.exportFile.size : 0), output);
        } catch (Exception ignored) { }
    }
}
