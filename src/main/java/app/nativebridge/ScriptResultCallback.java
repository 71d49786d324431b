/*
 * Receives the result of the script that starts a page-side step and begins polling by posting a
 * ScriptPollTask with the same generation, key, callback, handler and kind. The first script's
 * value is ignored; only the later reads of the global decide the outcome.
 */
package app.nativebridge;

import android.os.Handler;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.function.IntSupplier;

public final class ScriptResultCallback implements ValueCallback {
    public final IntSupplier tabIdSupplier;
    public final String scriptKey;
    public final Handler handler;
    public final int generation;
    public final Object callback;
    public final WebView webView;
    public final int kind;

    public ScriptResultCallback(int generation, IntSupplier tabIdSupplier, Object callback, WebView webView, String scriptKey, Handler handler, int kind) {
        this.kind = kind;
        this.generation = generation;
        this.tabIdSupplier = tabIdSupplier;
        this.callback = callback;
        this.webView = webView;
        this.scriptKey = scriptKey;
        this.handler = handler;
    }

    @Override
    public void onReceiveValue(Object object) {
        switch (kind) {
            case 0 -> startBackPoll(object);
            default -> startLeavePoll(object);
        }
    }

    public void startBackPoll(Object object) {
        // Kind 0 always starts polling and leaves the generation check to the first poll, which
        // answers true for a stale save.
        handler.post(new ScriptPollTask(generation, tabIdSupplier, callback, webView, scriptKey, handler, 0));
    }

    public void startLeavePoll(Object object) {
        // These casts need a TabIdSupplier and, for kind 1, a DeferredAction.
        TabIdSupplier tabIdSupplier = (TabIdSupplier) this.tabIdSupplier;
        DeferredAction callback = (DeferredAction) this.callback;
        // Kind 1 compares the generation captured at start with the current saveGeneration. If
        // they differ, it completes with false at once and does not poll.
        if (generation != tabIdSupplier.activity.saveGeneration) callback.complete(false);
        else handler.post(new ScriptPollTask(generation, tabIdSupplier, callback, webView, scriptKey, handler, 1));
    }
}
