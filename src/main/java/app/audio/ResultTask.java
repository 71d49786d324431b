/*
 * Runs a finished speech request's reply: it clears speechBusy, replaces the result with
 * "account_changed" if the account changed since the request, and posts an envelope over the
 * bridge's message port. The reply is dropped unless the bridge's generation still matches the
 * request and the web view's URL passes isAllowedUrl.
 */
package app.audio;

import android.webkit.WebMessage;

import com.calrinor.englishmaster.AudioService;

import app.nativebridge.AudioBridge;
import app.nativebridge.JsonResultListener;

import org.json.JSONObject;

public final class ResultTask implements Runnable
{
    public final AudioService service;
    public final JsonResultListener request;
    public final JSONObject json;
    public final String userId;
    public final String error;

    public ResultTask(AudioService service, JsonResultListener request, JSONObject json, String userId, String error)
    {
        this.service = service;
        this.request = request;
        this.json = json;
        this.userId = userId;
        this.error = error;
    }

    @Override
    public final void run()
    {
        // Cleared before the delivery checks, so the service is freed even when the reply is
        // dropped.
        service.speechBusy = false;
        String currentAccount = service.accountId;
        // An account change overrides the result, even a successful one.
        String errorCode = userId.equals(currentAccount) ? error : "account_changed";
        
        AudioBridge bridge = request.owner;

        if (request.version == bridge.generation && AudioBridge.isAllowedUrl(bridge.webView.getUrl()) && bridge.messagePort != null)
        {
            try
            {
                // The envelope carries the request id and either "value" or "error", never both; a
                // posting failure is ignored.
                JSONObject envelope = new JSONObject().put("id", request.requestId);
                if (errorCode == null)
                {
                    envelope.put("value", json);
                }
                else
                {
                    envelope.put("error", errorCode);
                }
                bridge.messagePort.postMessage(new WebMessage(envelope.toString()));
            }
            catch (Exception ignored)
            {
            }
        }
    }
}
