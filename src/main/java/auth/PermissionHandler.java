/*
 * The caller fills pendingRequest together with the generation and origin seen when it arrived;
 * resolvePermission takes the request once, compares that snapshot with the activity's current
 * saveGeneration and WebView URL, and maps each audio or video resource to its Android runtime
 * permission before granting or denying.
 */
package auth;

import android.Manifest;
import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;

import com.calrinor.suite.MainActivity;

import app.links.AppLinkUtils;

import app.nativebridge.MessageForwarder;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds a pending WebView permission request.
 * 
 * Grants only audio and video capture resources whose device permission is already held,
 * and only while the WebView still shows the same generation and origin.
 */
public final class PermissionHandler {

    public PermissionRequest pendingRequest;
    public int generation;
    /**
     * Read with equals whenever a pending request passes the generation and path checks, so it
     * must be set alongside pendingRequest.
     */
    public String origin;
    public final MainActivity activity;
    public final MessageForwarder state;

    public PermissionHandler(MainActivity activity, MessageForwarder state) {
        this.activity = activity;
        this.state = state;
    }

    public static String originOf(String source) {
        try {
            URI url = new URI(source);
            return url.getScheme() + "://" + url.getRawAuthority();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Grants or denies the pending permission request.
     */
    public final void resolvePermission() {
        PermissionRequest request = pendingRequest;
        // Cleared before any check so the same request is never resolved twice.
        pendingRequest = null;
        if (request == null) {
            return;
        }

        String currentUrl = ((MainActivity) state.activity).webView.getUrl();
        if (generation != ((MainActivity) state.activity).saveGeneration ||
                !AppLinkUtils.isAppPath(currentUrl) ||
                !origin.equals(originOf(currentUrl))) {
            request.deny();
            return;
        }

        List<String> allowed = new ArrayList<>();
        // Resources other than audio and video capture map to no permission and are never granted.
        for (String resource : request.getResources()) {
            String permission =
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) ? Manifest.permission.RECORD_AUDIO :
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) ? Manifest.permission.CAMERA :
                    null;
            if (permission != null && activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                allowed.add(resource);
            }
        }

        // Denies when no requested resource has its permission held, instead of granting an empty
        // list.
        if (allowed.isEmpty()) {
            request.deny();
        } else {
            request.grant(allowed.toArray(new String[0]));
        }
    }
    
}
