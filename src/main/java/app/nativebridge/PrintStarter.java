/*
 * Starts printing the current WebView and replies under output with an error when it cannot.
 * output is the reply tag passed to PrintFinishTask and postReply, while tag is compared with
 * sessionKey.
 */
package app.nativebridge;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebView;

import com.calrinor.suite.MainActivity;

public final class PrintStarter implements Runnable {
    public final MainActivity activity;
    public final int id;
    public final String tag;
    public final String output;
    public final PrintManager printManager;
    public final PrintAttributes.MediaSize mediaSize;

    public PrintStarter(MainActivity activity, int id, String tag, String output, PrintManager printManager, PrintAttributes.MediaSize mediaSize) {
        this.activity = activity;
        this.id = id;
        this.tag = tag;
        this.output = output;
        this.printManager = printManager;
        this.mediaSize = mediaSize;
    }

    @Override
    public final void run() {
        // The error starts as save_context_changed and becomes print_failed once the context
        // checks pass, so the reply names the stage that failed.
        String error = "save_context_changed";
        // Printing goes ahead only while saveGeneration is unchanged, the workspace is active and
        // tag still equals sessionKey.
        if (id == activity.saveGeneration && activity.isWorkspaceActive() && tag.equals(activity.sessionKey)) {
            error = "print_failed";
            try {
                WebView webView = activity.webView;
                PrintDocumentAdapter delegate = webView.createPrintDocumentAdapter("Example Suite");
                PrintFinishTask done = new PrintFinishTask(activity, id, output, 0);
                PrintDocumentWrapper documentAdapter = new PrintDocumentWrapper(delegate, done);
                printManager.print("Example Suite", documentAdapter, new PrintAttributes.Builder().setMediaSize(mediaSize).build());
                // On success no reply is sent here; PrintFinishTask replies when the print job
                // finishes.
                return;
            } catch (Exception ignored) { }
        }
        // Reached on a stale context or on any exception while creating the adapter or starting
        // the print.
        activity.postReply(output, null, error);
    }
}
