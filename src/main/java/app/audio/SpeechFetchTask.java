/*
 * Claims listened milliseconds at the access API and hands the verdict to the main thread. There
 * are three outcomes. Success carries the epoch the server returned. A definitive refusal comes
 * from 401, 403 or an ok:false reply. Every other case is a retryable failure, including other
 * status codes, an oversized declared length and any Exception. Whether the try ends normally or
 * through an Exception, one MeterUpdateTask is posted on access.handler, with the generation and
 * callback from construction passed through unchanged.
 */
package app.audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Claims listened time at the access API on the capture executor: POSTs {accountId, requestId,
 * milliseconds} and posts the outcome, with the learning epoch the server answers, to the main
 * thread as a MeterUpdateTask.
 */
public final class SpeechFetchTask implements Runnable {
    public final CaptureState access;
    public final String apiUrl;
    public final String clientKey;
    public final String authToken;
    public final String accountId;
    public final String requestId;
    public final long pendingMs;
    public final int generation;
    public final PlayRequest callback;

    public SpeechFetchTask(CaptureState access, String apiUrl, String clientKey, String authToken,
            String accountId, String requestId, long pendingMs, int generation, PlayRequest callback) {
        this.access = access;
        this.apiUrl = apiUrl;
        this.clientKey = clientKey;
        this.authToken = authToken;
        this.accountId = accountId;
        this.requestId = requestId;
        this.pendingMs = pendingMs;
        this.generation = generation;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Stays false unless the reply says ok, so an exception anywhere in the try leaves the
        // outcome a failure.
        boolean success = false;
        // A refusal by the server is definitive; network and server faults are retried.
        boolean definitive = false;
        // The error for retryable outcomes; only the definitive paths overwrite it.
        String error = "audio_connection_required";
        String learningEpoch = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(apiUrl).openConnection();
            // A redirect is not followed, so the cookie and token never leave the checked URL.
            connection.setInstanceFollowRedirects(false);
            // 10 s to connect and 15 s per read; a timeout lands in the catch and stays retryable.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cookie", clientKey);
            connection.setRequestProperty("X-CSRF-Token", authToken);
            // pendingMs goes out as a JSON number under milliseconds, e.g. 1500 for a second and a
            // half.
            byte[] body = new JSONObject().put("accountId", accountId).put("requestId", requestId)
                    .put("milliseconds", pendingMs).toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            // Any status other than 401, 403, or a 200 within the size limit (for example 500 or
            // 404) falls through both branches and stays retryable with the default error.
            int code = connection.getResponseCode();
            if (code == 401 || code == 403) {
                definitive = true;
                error = "audio_access_configuration_required";
            } else if (code == 200 && connection.getContentLengthLong() <= 65536L) {
                // An undeclared length reports -1 and passes the check above, so this read loop's
                // cap is what bounds such replies.
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                // The same 65536-byte reply cap as the export authorization.
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Checked before writing, so a reply of exactly 65536 bytes is accepted
                        // and one byte more throws, which the catch turns into a retryable
                        // failure.
                        if (response.size() + read > 65536) throw new IOException("reply_too_large");
                        response.write(buffer, 0, read);
                    }
                }
                JSONObject reply = new JSONObject(response.toString("UTF-8"));
                if (reply.optBoolean("ok")) {
                    success = true;
                    // A reply without learningEpoch gives an empty string, not null.
                    learningEpoch = reply.optString("learningEpoch", "");
                } else {
                    definitive = true;
                    String refusal = reply.optString("error");
                    // Only a 3 to 60 character code of lowercase letters and underscores is passed
                    // on: "quota_exceeded" is kept, while "Bad Request" or an empty string becomes
                    // audio_access_configuration_required.
                    error = refusal.matches("[a-z_]{3,60}") ? refusal : "audio_access_configuration_required";
                }
            }
        } catch (Exception ignored) {
            // Timeouts, refused connections and malformed replies stay retryable.
        } finally {
            // Runs whether or not the request threw, releasing the connection before the result is
            // posted.
            if (connection != null) connection.disconnect();
        }
        // error becomes null on success, so the receiver sees either an epoch or an error code.
        access.handler.post(new MeterUpdateTask(access, generation, callback, success, definitive,
                success ? null : error, learningEpoch));
    }
}
