/*
 * Checks sign-in through the browser. launchSignIn sends external-auth over the suite port and
 * expects a browser VIEW intent on the authorize URL with "&return=app-link-v1" appended. Returns
 * come back as browsable VIEW intents from appLink, and replayed reads the last script the WebView
 * evaluated for the return event and request value. The app repeats the replay on each resume
 * until the page's script answers true. It drops returns that differ in host, request, extra
 * parameters or case, and returns whose pending request, stored with a created time in the
 * native-auth-return preferences, is more than ten minutes old.
 */
package com.calrinor.suite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.content.Context;
import android.content.SharedPreferences;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboWebMessagePort;

/** Sign-in: external-auth opens the browser, the app-link return is replayed to the page. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    static final String REQUEST = "5e".repeat(32);
    static final String AUTHORIZE = SuitePage.SITE + "/BuildYourBusiness/native-authorize.php?request=" + REQUEST + "&provider=google";
    /**
     * The request value is appended to this prefix to build a return.
     */
    static final String RETURN = SuitePage.SITE + "/BuildYourBusiness/native-return-suite.php?request=";

    static Intent appLink(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    /** The page asks for sign-in; the browser opens on the authorize page with the app-link return. */
    static SuitePage launchSignIn() throws Exception {
        SuitePage page = SuitePage.start();
        RoboWebMessagePort port = page.connectSuite();
        JSONObject reply = page.ask(port, new JSONObject().put("id", "auth").put("type", "external-auth").put("url", AUTHORIZE));
        assertTrue(reply.toString(), reply.getBoolean("value"));
        Intent browser = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(AUTHORIZE + "&return=app-link-v1", browser.getDataString());
        return page;
    }

    static boolean replayed(SuitePage page, String request) {
        // Only the latest script counts, so an earlier replay cannot satisfy a later check.
        String script = shadowOf(page.activity.webView).getLastEvaluatedJavascript();
        return script != null && script.contains("mrtech-external-auth-return") && script.contains(request);
    }

    @Test
    public void theAppLinkReturnIsReplayedToThePageUntilItTakesIt() throws Exception {
        SuitePage page = launchSignIn();
        Intent back = appLink(RETURN + REQUEST);
        // The manifest must route this browsable link to MainActivity for the browser's return to
        // reach the app.
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(back, 0).activityInfo.name);
        page.controller.newIntent(back);
        assertTrue(replayed(page, REQUEST));
        // The intent's data is cleared after handling, so a later resume does not take the same
        // return as new.
        assertNull("the return is not handled twice", page.activity.getIntent().getData());

        page.answerScript("false");
        // Each new script the app evaluates brings a new callback object, so comparing callbacks
        // across pause and resume shows whether the app evaluated again.
        Object first = shadowOf(page.activity.webView).getLastEvaluatedJavascriptCallback();
        page.controller.pause().resume();
        assertNotSame("a page that did not take it hears it again", first, shadowOf(page.activity.webView).getLastEvaluatedJavascriptCallback());
        assertTrue(replayed(page, REQUEST));
        page.answerScript("true");
        Object taken = shadowOf(page.activity.webView).getLastEvaluatedJavascriptCallback();
        page.controller.pause().resume();
        assertSame("once taken it is not replayed again", taken, shadowOf(page.activity.webView).getLastEvaluatedJavascriptCallback());
    }

    @Test
    public void onlyTheAppsOwnFreshReturnIsReplayed() throws Exception {
        SuitePage page = launchSignIn();
        // Refused in turn: another request value, an extra parameter, another host, and the custom
        // scheme with the request in upper case.
        for (String foreign : new String[] {RETURN + "0f".repeat(32), RETURN + REQUEST + "&next=1",
                "https://elsewhere.example/BuildYourBusiness/native-return-suite.php?request=" + REQUEST,
                "example-app://auth/return?request=" + REQUEST.toUpperCase()}) {
            page.controller.newIntent(appLink(foreign));
            assertFalse(foreign, replayed(page, REQUEST));
        }
        // Starting the app with the return intent also replays it.
        SuitePage coldStart = SuitePage.start(appLink("example-app://auth/return?request=" + REQUEST));
        assertTrue("a return that starts the app is replayed", replayed(coldStart, REQUEST));

        String older = "a1".repeat(32);
        // A second sign-in on an older request value makes it the pending one before its age is
        // changed.
        page.ask(page.pagePort(), new JSONObject().put("id", "again").put("type", "external-auth")
                .put("url", AUTHORIZE.replace(REQUEST, older)));
        // Eleven minutes pass before the browser returns.
        SharedPreferences pending = page.activity.getSharedPreferences("native-auth-return", Context.MODE_PRIVATE);
        // The stored created time is moved back eleven minutes; commit writes it at once so the
        // app reads the old time.
        pending.edit().putLong("created", pending.getLong("created", 0) - Duration.ofMinutes(11).toMillis()).commit();
        page.controller.newIntent(appLink(RETURN + older));
        assertFalse("a return after ten minutes is dropped", replayed(page, older));
    }
}
