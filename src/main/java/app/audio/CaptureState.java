/*
 * Holds session credentials, a single-thread executor and a generation counter for capture work.
 * reset bumps the generation, so tasks that captured the old value see a mismatch and do nothing.
 */
package app.audio;

import android.os.Handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CaptureState {

    public final Handler handler;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public int generation;
    public String accountId = "";
    public String authToken = "";
    public String apiUrl = "";
    public String clientKey = "";

    public CaptureState(Handler handler) {
        this.handler = handler;
    }

    public void reset() {
        generation++;
        accountId = "";
        authToken = "";
        apiUrl = "";
        clientKey = "";
    }

    /**
     * A null key throws NullPointerException. The result is true only for the stored account while
     * a token is set.
     */
    public boolean isActive(String key) {
        return key.equals(accountId) && !authToken.isEmpty();
    }
}
