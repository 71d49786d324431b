/*
 * Each run makes one read of the page global scriptKey and hands the value to a ReadyPollCallback,
 * which reposts this same task while the page reports waiting. Because the instance is reused,
 * attempts counts reads across the whole poll and bounds how long it lasts.
 */
package app.nativebridge;

import android.os.Handler;
import android.webkit.WebView;

import java.util.function.IntSupplier;

public final class ScriptPollTask implements Runnable {
    public final IntSupplier tabIdSupplier;
    public final String scriptKey;
    public final Handler handler;
    public final int generation;
    public final Object callback;
    public final WebView webView;
    public final int kind;
    /**
     * Incremented before each read and kept across reposts of this instance.
     */
    public int attempts;

    public ScriptPollTask(int generation, IntSupplier tabIdSupplier, Object callback, WebView webView, String scriptKey, Handler handler, int kind) {
        this.kind = kind;
        this.generation = generation;
        this.tabIdSupplier = tabIdSupplier;
        this.callback = callback;
        this.webView = webView;
        this.scriptKey = scriptKey;
        this.handler = handler;
        this.attempts = 0;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> pollBackResult();
            default -> pollLeaveState();
        }
    }

    public void pollBackResult() {
        BackResultHandler callback = (BackResultHandler) this.callback;
        if (generation != ((TabIdSupplier) tabIdSupplier).activity.saveGeneration) callback.onResult(true);
        else if (++attempts > 120) {
            webView.evaluateJavascript("delete window['" + scriptKey + "']", null);
            callback.onResult(true);
        } else webView.evaluateJavascript("window['" + scriptKey + "']", new ReadyPollCallback(this, generation, tabIdSupplier, callback, handler, webView, scriptKey, 0));
    }

    public void pollLeaveState() {
        // The leave poll allows 2400 reads, about 10 minutes at 250 ms spacing, before completing
        // with false; a stale generation also ends it with false.
        if (++attempts > 2400
                || generation != ((TabIdSupplier) tabIdSupplier).activity.saveGeneration) ((DeferredAction) callback).complete(false);
        else webView.evaluateJavascript("window['" + scriptKey + "']", new ReadyPollCallback(this, generation, tabIdSupplier, callback, handler, webView, scriptKey, 1));
    }
}
