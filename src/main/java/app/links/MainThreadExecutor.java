/*
 * Executor that posts each command to the router's main-looper handler; used for
 * communication-device change callbacks.
 */
package app.links;

import java.util.concurrent.Executor;

public final class MainThreadExecutor implements Executor {
    public final AudioInputRouter router;

    public MainThreadExecutor(AudioInputRouter router) {
        this.router = router;
    }

    @Override
    public final void execute(Runnable command) {
        router.handler.post(command);
    }
}
