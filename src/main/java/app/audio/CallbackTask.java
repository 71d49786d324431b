/*
 * Wraps a RecordCallback so it can be posted as a Runnable; running it calls onResult with a null
 * error and a null result for every kind value.
 */
package app.audio;

import app.links.RecordCallback;

public final class CallbackTask implements Runnable {
    public final int kind;
    public final RecordCallback callback;

    public CallbackTask(RecordCallback callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> callback.onResult(null, null);
            default -> callback.onResult(null, null);
        }
    }
}
