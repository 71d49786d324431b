/*
 * Tracks one browser login round trip in private preferences: launchAuthUrl validates an authorize
 * URL, stores its 64-digit hex request with a creation time and opens the browser, and
 * handleAuthReturn later accepts a deep link only if it carries the same request within ten
 * minutes. On success the pending request and time are swapped for a returned request and time,
 * which ReturnClearCallback removes once the page confirms them. Each write uses commit, and when
 * a commit reports failure the method tries to remove the keys it touched.
 */
package auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.calrinor.suite.MainActivity;

import app.links.AppLinkUtils;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class NativeAuthManager {

    public final MainActivity activity;
    public final SharedPreferences prefs;

    public NativeAuthManager(MainActivity activity) {
        this.activity = activity;
        // ReturnClearCallback reads and edits this same preferences file through the prefs field.
        this.prefs = activity.getSharedPreferences("native-auth-return", Context.MODE_PRIVATE);
    }

    // region - public method

    public final boolean handleAuthReturn(Intent intent) {
        // Only VIEW intents can be deep-link returns; for anything else the method returns false.
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            return false;
        }

        // Stays null unless every check on the link passes.
        String authRequest = null;
        try {
            // A malformed data string throws and a null one throws NullPointerException; both are
            // caught below.
            URI url = new URI(intent.getDataString());
            // Two return shapes are accepted: an https page on the vendor host under either of two
            // paths, or the custom scheme with host auth and path /return.
            boolean httpsReturn = "https".equals(url.getScheme()) &&
                    "vendor.example".equals(url.getHost()) &&
                    ("/BuildYourBusiness/native-return-suite.php".equals(url.getRawPath()) ||
                    "/ExampleApp/native-return-suite.php".equals(url.getRawPath()));
            boolean appReturn = "example-app".equals(url.getScheme()) &&
                    "auth".equals(url.getHost()) &&
                    "/return".equals(url.getRawPath());
            String raw = url.getRawQuery();
            // User info, an explicit port or a fragment rejects the link, and the whole raw query
            // must be exactly request= plus 64 lowercase hex digits, so any extra parameter fails.
            if (url.getRawUserInfo() == null &&
                    url.getPort() == -1 &&
                    url.getRawFragment() == null &&
                    (httpsReturn || appReturn) &&
                    raw != null &&
                    raw.matches("request=[a-f0-9]{64}")) {
                // Skips the 8 characters of request=, leaving the 64-digit value.
                authRequest = raw.substring(8);
            }
        } catch (Exception e) {
            // Invalid deep-link data; the login is not resumed.
        }

        // The stored request must be no older than 600,000 ms and not dated in the future; created
        // at 1,000 with now at 601,001 gives 600,001 and fails.
        final long now = System.currentTimeMillis();
        String saved = prefs.getString("request", "");
        // An absent time reads as 0, which the created <= 0 check rejects.
        long created = prefs.getLong("created", 0);
        // MessageDigest.isEqual compares the bytes in time that does not depend on where the first
        // difference lies.
        if (!AppLinkUtils.isSha256Hex(saved) ||
                !AppLinkUtils.isSha256Hex(authRequest) ||
                created <= 0 ||
                now < created ||
                now - created > 600_000 ||
                !MessageDigest.isEqual(
                        saved.getBytes(StandardCharsets.US_ASCII),
                        authRequest.getBytes(StandardCharsets.US_ASCII))) {
            return false;
        }

        // Consumes the pending request in one commit, so a repeat of the same link finds nothing
        // to match, and records it as returned for the page.
        boolean accepted = prefs.edit().remove("request")
                .remove("created")
                .putString("returned", authRequest)
                .putLong("returnedAt", now)
                .commit();
        // On a failed commit the returned keys are cleared; the boolean tells the caller whether
        // the login resumes.
        if (!accepted) {
            prefs.edit().remove("returned").remove("returnedAt").apply();
        }
        return accepted;
    }

    /**
     * Throws SecurityException for a URL that fails validation and IllegalStateException when
     * state cannot be saved or no activity opens the link.
     */
    public final void launchAuthUrl(String value) {
        String request = null;
        try {
            URI url = new URI(value);
            // Accepts only https on the two vendor hosts and the two authorize paths, with no user
            // info, port or fragment.
            if ("https".equals(url.getScheme()) &&
                    Arrays.asList("vendor.example", "www.vendor.example").contains(url.getHost()) &&
                    url.getRawUserInfo() == null &&
                    url.getPort() == -1 &&
                    url.getRawFragment() == null &&
                    Arrays.asList(
                        "/BuildYourBusiness/native-authorize.php",
                        "/ExampleApp/native-authorize.php")
                            .contains(url.getRawPath())) {
                String raw = url.getRawQuery();
                if (raw != null) {
                    Map<String, String> values = new HashMap<>();
                    // Limit -1 keeps empty pieces, so a&&b or a trailing & yields a piece without
                    // exactly two parts; that, or a repeated key, discards the whole map.
                    for (String pair : raw.split("&", -1)) {
                        String[] parts = pair.split("=", -1);
                        if (parts.length != 2 || values.put(parts[0], parts[1]) != null) {
                            values = null;
                            break;
                        }
                    }

                    // Starts true so a URL without a return key passes; the parameter is appended
                    // before launch.
                    boolean validReturn = true;
                    // One to four keys, all among the allowed names, and the map already excludes
                    // repeats.
                    boolean validQuery = values != null &&
                        values.size() >= 1 &&
                        values.size() <= 4 &&
                        values.keySet().stream().allMatch(new AllowedKeyFilter());
                    if (validQuery) {
                        // Only the request value is captured here; its hex form is checked after
                        // the loop.
                        for (Map.Entry<String, String> entry : values.entrySet()) {
                            if ("request".equals(entry.getKey())) {
                                request = entry.getValue();
                            }
                            if ("provider".equals(entry.getKey()) &&
                                    !Arrays.asList("google", "telegram").contains(entry.getValue())) {
                                validQuery = false;
                            }
                            if ("distribution".equals(entry.getKey()) &&
                                    !"google-play".equals(entry.getValue())) {
                                validQuery = false;
                            }
                            if ("return".equals(entry.getKey())) {
                                validReturn = "app-link-v1".equals(entry.getValue());
                            }
                        }
                    }
                    if (!validQuery || !validReturn || !AppLinkUtils.isSha256Hex(request)) {
                        request = null;
                    }
                }
            }
        } catch (Exception e) {
            request = null;
        }

        if (request == null) {
            throw new SecurityException("invalid_auth_url");
        }

        // Dropping any earlier returned request keeps an old return from being taken for this
        // login.
        boolean saved = prefs.edit()
                .putString("request", request)
                .putLong("created", System.currentTimeMillis())
                .remove("returned")
                .remove("returnedAt")
                .commit();
        if (!saved) {
            prefs.edit().remove("request").remove("created").apply();
            throw new IllegalStateException("auth_state_unavailable");
        }

        // The query is non-empty at this point, so & is the right separator for the appended
        // parameter.
        boolean hasReturn = value.contains("?return=app-link-v1") || value.contains("&return=app-link-v1");
        try {
            activity.startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(value + (hasReturn ? "" : "&return=app-link-v1")))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (RuntimeException e) {
            // Removes the pending request only if it is still this one, leaving a different stored
            // request alone.
            String savedRequest = prefs.getString("request", "");
            if (request.equals(savedRequest)) {
                prefs.edit().remove("request").remove("created").apply();
            }
            throw new IllegalStateException("browser_unavailable");
        }
    }

    // endregion
    
}
