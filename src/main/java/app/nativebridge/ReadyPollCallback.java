/*
 * Handles each value read from the page global named scriptKey during a poll. evaluateJavascript
 * returns JSON text, so a page string arrives with its quotes, as "\"waiting\"". On "waiting" it
 * reposts retryTask, the ScriptPollTask that made the read; any other value deletes the global and
 * finishes the callback. A changed saveGeneration ends the poll without touching the page.
 */
package app.nativebridge;

import android.os.Handler;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.function.IntSupplier;

public final class ReadyPollCallback implements ValueCallback {
    public final int generation;
    public final String scriptKey;
    public final WebView webView;
    public final Handler handler;
    public final IntSupplier tabIdSupplier;
    public final Runnable retryTask;
    public final Object callback;
    public final int kind;

    public ReadyPollCallback(Runnable retryTask, int generation, IntSupplier tabIdSupplier, Object callback, Handler handler, WebView webView, String scriptKey, int kind) {
        this.kind = kind;
        this.retryTask = retryTask;
        this.generation = generation;
        this.tabIdSupplier = tabIdSupplier;
        this.callback = callback;
        this.handler = handler;
        this.webView = webView;
        this.scriptKey = scriptKey;
    }

    @Override
    public void onReceiveValue(Object object) {
        switch (kind) {
            case 0 -> onBackState(object);
            default -> onLeaveState(object);
        }
    }

    public void onBackState(Object object) {
        // tabIdSupplier must be a TabIdSupplier, and callback a BackResultHandler for kind 0, or
        // these casts throw.
        TabIdSupplier tabIdSupplier = (TabIdSupplier) this.tabIdSupplier;
        BackResultHandler callback = (BackResultHandler) this.callback;
        String value = (String) object;
        if (generation != tabIdSupplier.activity.saveGeneration) callback.onResult(true);
        else if ("\"waiting\"".equals(value)) handler.postDelayed(retryTask, 100);
        else {
            webView.evaluateJavascript("delete window['" + scriptKey + "']", null);
            // Only "root" yields false; any other final value, including the text null, yields
            // true.
            callback.onResult(!"\"root\"".equals(value));
        }
    }

    public void onLeaveState(Object object) {
        TabIdSupplier tabIdSupplier = (TabIdSupplier) this.tabIdSupplier;
        DeferredAction callback = (DeferredAction) this.callback;
        String value = (String) object;
        if (generation != tabIdSupplier.activity.saveGeneration) callback.complete(false);
        else if ("\"waiting\"".equals(value)) handler.postDelayed(retryTask, 250);
        else {
            webView.evaluateJavascript("delete window['" + scriptKey + "']", null);
            // Only "ready" completes with true; any other final value completes with false.
            callback.complete("\"ready\"".equals(value));
        }
    }
}
