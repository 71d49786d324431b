package app.nativebridge;

import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintManager;

import com.calrinor.suite.MainActivity;

import org.json.JSONObject;

// Authorizes the print export off the main thread, then starts printing on the main handler.
public final class PrintJob implements Runnable {
    public final MainActivity activity;
    public final JSONObject json;
    public final int id;
    public final String requestId;
    public final String source;
    public final String fileName;
    public final String mimeType;
    public final PrintManager printManager;
    public final PrintAttributes.MediaSize mediaSize;

    public PrintJob(MainActivity activity, JSONObject json, int id, String requestId, String source, String fileName, String mimeType, PrintManager printManager, PrintAttributes.MediaSize mediaSize) {
        this.activity = activity;
        this.json = json;
        this.id = id;
        this.requestId = requestId;
        this.source = source;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.printManager = printManager;
        this.mediaSize = mediaSize;
    }

    @Override
    public final void run() {
        Handler mainHandler = activity.mainHandler;
        // Any exception from authorizeExport or from building the starter skips printing. In that
        // case UrlLoadTask action 2 is posted to the main handler instead.
        try {
            activity.authorizeExport(json, "print", id, requestId, source, fileName);
            // PrintStarter uses the web view, so it is posted to the main handler rather than run
            // on this thread. mimeType goes on as the target of the final reply.
            PrintStarter printStarter = new PrintStarter(activity, id, requestId, mimeType, printManager, mediaSize);
            mainHandler.post(printStarter);
            return;
        } catch (Exception exception) {
            mainHandler.post(new UrlLoadTask(activity, mimeType, 2));
            return;
        }
    }
}
