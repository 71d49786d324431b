/*
 * Callback contract receiving a result code and an optional JSON payload.
 */
package app.links;

import org.json.JSONObject;

public interface RecordCallback {
    void onResult(String code, JSONObject data);
}
