/*
 * Confines an OAuth login WebView to the Telegram OAuth host and exact suite URLs. The first
 * main-frame navigation after navigationFlags[0] is set counts as the login result, and a
 * site-root URL there opens externally. Links raised from the OAuth page are checked against
 * Telegram app-link shapes and sent to the Telegram app. Other off-site links are never loaded in
 * the WebView, and only tapped main-frame links go to the external handler.
 */
package app.nativebridge;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.calrinor.suite.MainActivity;

import app.links.AppLinkUtils;
import app.update.DialogRunnable;

import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public final class OAuthWebViewClient extends WebViewClient {
    public final MainActivity activity;
    public final Dialog progressDialog;
    public final boolean[] navigationFlags;

    public OAuthWebViewClient(MainActivity activity, boolean[] navigationFlags, Dialog progressDialog) {
        this.activity = activity;
        this.navigationFlags = navigationFlags;
        this.progressDialog = progressDialog;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Any certificate error cancels the load and dismisses the progress dialog; the load is
        // never allowed to proceed.
        handler.cancel();
        progressDialog.dismiss();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String url = uri.toString();
        // navigationFlags is a shared one-element array used as a one-shot flag: the first
        // main-frame, non-blank navigation clears it whatever the URL.
        boolean login = request.isForMainFrame() && navigationFlags[0] && !"about:blank".equals(url);
        if (login) navigationFlags[0] = false;
        if (login && MainActivity.isSiteRoot(url)) {
            activity.openExternalLink(url);
            // After the root URL is handed off externally, DialogRunnable with code 3 is posted
            // for the progress dialog on the main handler.
            activity.mainHandler.post(new DialogRunnable(progressDialog, 3));
            return true;
        }
        // Returns false, letting the WebView load, only for about:blank, an https
        // oauth.telegram.org URL with no explicit port or user info, or an exact suite URL;
        // anything else is handled in this block.
        if (!"about:blank".equals(url)
                && (!"https".equals(uri.getScheme())
                || !"oauth.telegram.org".equals(uri.getHost())
                || uri.getPort() != -1
                || uri.getUserInfo() != null)
                && !AppLinkUtils.isExactSuiteUrl(url)) {
            // A null current page URL parses as an empty Uri, which fails the https check and
            // skips the app-link path.
            Uri source = Uri.parse(view.getUrl() == null ? "" : view.getUrl());
            // Only well-formed Telegram login links opened from the OAuth page are handed to the Telegram app.
            telegramLink:
            if (request.isForMainFrame()
                    && "https".equals(source.getScheme())
                    && "oauth.telegram.org".equals(source.getHost())
                    && source.getPort() == -1
                    && url != null
                    && url.length() <= 8192) {
                try {
                    URI app = new URI(url);
                    boolean tgBot = "tg".equals(app.getScheme())
                            && (app.getPath() == null || app.getPath().isEmpty());
                    boolean legacy = "https".equals(app.getScheme())
                            && "t.me".equals(app.getHost())
                            && "/oauth".equals(app.getPath());
                    if (app.getRawUserInfo() != null
                            || app.getPort() != -1
                            || app.getRawFragment() != null
                            || (!tgBot && !legacy)) break telegramLink;
                    Map<String, String> query = new HashMap<>();
                    // With no query, getRawQuery is null and split throws, which the catch turns
                    // into a rejection. A part without '=' or a repeated key also rejects.
                    for (String item : app.getRawQuery().split("&")) {
                        String[] pair = item.split("=", 2);
                        if (pair.length != 2
                                || query.put(pair[0], URLDecoder.decode(pair[1], "UTF-8")) != null) {
                            break telegramLink;
                        }
                    }
                    String bot = null;
                    if (legacy) bot = query.size() == 1 ? query.get("startapp") : null;
                    else if ("oauth".equals(app.getHost())) {
                        if (query.size() == 1) bot = query.get("token");
                    } else if ("resolve".equals(app.getHost())) {
                        if (query.size() == 2 && "oauth".equals(query.get("domain"))) {
                            bot = query.get("startapp");
                        }
                    } else break telegramLink;
                    // The value must be 1 to 4096 characters with no control or whitespace
                    // characters.
                    if (bot == null || !bot.matches("[^\\p{Cntrl}\\s]{1,4096}")) break telegramLink;
                } catch (Exception e) {
                    break telegramLink;
                }
                try {
                    // The original request Uri, not the parsed copy, is opened, and only by the
                    // Telegram app package.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)
                            .setPackage("org.telegram.messenger"));
                } catch (ActivityNotFoundException ignored) {
                    // If that app is missing, a toast points the user to the browser option, and
                    // the link is still consumed.
                    Toast.makeText(activity, activity.arabic
                            ? "تابع بخيار المتصفح في تسجيل الدخول عبر تلكرام."
                            : "Continue with the browser option in Telegram login.",
                            Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            // Rejected links open externally only for tapped main-frame navigations; other loads
            // are dropped.
            if (request.isForMainFrame() && request.hasGesture()) activity.openExternalLink(url);
            return true;
        }
        return false;
    }
}
