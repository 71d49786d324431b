/*
 * Robolectric tests, run against the stub server, of the audio channel that the English tool page
 * is given. They send the page's account and access messages over the channel port and read back
 * replies and the last state broadcast. The first test also checks that the channel is offered
 * again after the activity stops and resumes. The second test shows which access messages are
 * refused before any check is made.
 */
package com.calrinor.suite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AudioChannelTest extends WithStubServer {
    /**
     * The API URL that access messages are accepted with in these tests; another path, or the same
     * one with a fragment added, is refused.
     */
    static final String API = SuitePage.SITE + "/example-one/api/english-master.php";

    static JSONObject message(String id, String type, Object value) throws Exception {
        return new JSONObject().put("id", id).put("type", type).put("value", value);
    }

    /** The page's access message with the signed-in account's credentials; the cookie is the site's. */
    static JSONObject access(String id, long account, String api) throws Exception {
        // session[0] is the cookie and session[1] the CSRF token; the cookie goes into the
        // WebView's cookie store, not into the message.
        String[] session = StubServer.signIn(account);
        CookieManager.getInstance().setCookie(SuitePage.SITE, session[0]);
        return message(id, "access", new JSONObject().put("api", api).put("accountId", String.valueOf(account))
                .put("csrf", session[1]).put("learningEpoch", StubServer.learningEpoch(String.valueOf(account))));
    }

    @Test
    public void englishToolPageIsAnsweredAndKeepsItsChannelAfterStopAndResume() throws Exception {
        SuitePage page = SuitePage.start();
        page.connectSuite();
        RoboWebMessagePort port = page.connectAudio();
        assertNotNull("the English tool's page is offered the audio channel", port);

        assertEquals(true, page.ask(port, message("1", "account", "42")).get("value"));
        assertEquals("42", SuitePage.lastOfType(port, "state").getJSONObject("status").getString("accountId"));
        assertEquals(true, page.ask(port, access("2", 42, API)).get("value"));
        // The access check finishes asynchronously, so the test waits for the service to record a
        // check time before reading the epoch.
        SuitePage.await(() -> page.service.lastCheckTime > 0);
        JSONObject status = SuitePage.lastOfType(port, "state").getJSONObject("status");
        assertEquals(StubServer.learningEpoch("42"), status.getString("learningEpoch"));
        assertEquals("idle", status.getString("status"));

        // Stopping and resuming closes the port; answerScript("true") supplies the page script's
        // answer so that a fresh port is handed over.
        page.controller.pause().stop();
        page.controller.restart().resume();
        page.answerScript("true");
        RoboWebMessagePort reopened = page.pagePort();
        assertNotSame("the channel closed by onStop is offered again", port, reopened);
        int seen = reopened.getReceivedMessages().size();
        assertEquals(true, page.ask(reopened, message("3", "refresh", null)).get("value"));
        // More than one new message: the reply to refresh plus at least one state broadcast.
        assertTrue(reopened.getReceivedMessages().size() > seen + 1);
        JSONObject state = SuitePage.lastOfType(reopened, "state");
        assertEquals("42", state.getJSONObject("status").getString("accountId"));
        assertTrue(state.has("voices") && state.has("queue"));
    }

    @Test
    public void accessIsRefusedForAnotherAccountOrAForeignApi() throws Exception {
        SuitePage page = SuitePage.start();
        page.connectSuite();
        RoboWebMessagePort port = page.connectAudio();
        page.ask(port, message("1", "account", "42"));
        // Account 43's credentials sent after the page declared account 42 give account_mismatch.
        assertEquals("account_mismatch", page.ask(port, access("2", 43, API)).getString("error"));
        assertEquals("invalid_audio_api", page.ask(port,
                access("3", 42, SuitePage.SITE + "/example-three/api/english-master.php")).getString("error"));
        assertEquals("invalid_audio_api", page.ask(port,
                access("4", 42, SuitePage.SITE + "/example-one/api/english-master.php#x")).getString("error"));
        // Zero means none of the refused messages reached the service's check.
        assertEquals(0, page.service.lastCheckTime);
    }
}
