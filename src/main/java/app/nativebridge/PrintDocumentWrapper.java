/*
 * PrintStarter builds this around the WebView's print adapter together with a PrintFinishTask.
 * Start, layout and write pass through unchanged, and only onFinish adds behaviour.
 */
package app.nativebridge;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;

import java.util.concurrent.atomic.AtomicBoolean;

// Delegates to the wrapped adapter and runs the completion task once, when printing finishes.
public final class PrintDocumentWrapper extends PrintDocumentAdapter {
    public final PrintDocumentAdapter delegate;
    public final PrintFinishTask onDone;
    /**
     * One-shot guard: compareAndSet lets only the first onFinish call run onDone, even if onFinish
     * is called again or from several threads.
     */
    public final AtomicBoolean completed = new AtomicBoolean(false);

    public PrintDocumentWrapper(PrintDocumentAdapter delegate, PrintFinishTask onDone) {
        this.delegate = delegate;
        this.onDone = onDone;
    }

    @Override
    public final void onFinish() {
        // The finally block runs onDone even when the delegate's onFinish throws; that exception
        // still propagates after onDone returns.
        try {
            delegate.onFinish();
        } finally {
            if (completed.compareAndSet(false, true)) {
                onDone.run();
            }
        }
    }

    @Override
    public final void onStart() {
        delegate.onStart();
    }

    @Override
    public final void onLayout(
    PrintAttributes printAttributes,
    PrintAttributes printAttributes2,
    CancellationSignal cancellationSignal,
    PrintDocumentAdapter.LayoutResultCallback layoutResultCallback,
    Bundle bundle) {
        delegate.onLayout(printAttributes, printAttributes2, cancellationSignal, layoutResultCallback, bundle);
    }

    @Override
    public final void onWrite(
    PageRange[] pageRanges,
    ParcelFileDescriptor parcelFileDescriptor,
    CancellationSignal cancellationSignal,
    PrintDocumentAdapter.WriteResultCallback writeResultCallback) {
        delegate.onWrite(pageRanges, parcelFileDescriptor, cancellationSignal, writeResultCallback);
    }
}
