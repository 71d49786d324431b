/*
 * Checks that the launcher page loaded at start is offered the suite channel through an injected
 * connect script, and that a state message sent over it changes the activity's language,
 * workspace, loading and window flags.
 */
package com.calrinor.suite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;

@RunWith(RobolectricTestRunner.class)
public class SuiteChannelTest {

    @Test
    public void launcherPageGetsTheSuiteChannelAndItsStateIsApplied() throws Exception {
        SuitePage page = SuitePage.start();
        assertEquals(SuitePage.SITE + "/BuildYourBusiness/launcher.php", page.url());
        RoboWebMessagePort port = page.connectSuite();
        assertNotNull("the launcher page is offered the suite channel", port);
        assertTrue(shadowOf(page.activity.webView).getLastEvaluatedJavascript().contains("mrtech-suite-connect:"));

        // Arabic as the language, demo off and a tool named make the activity Arabic and the
        // workspace ready with loading ended.
        JSONObject reply = page.ask(port, new JSONObject().put("id", "1").put("type", "state")
                .put("language", "ar").put("demo", false).put("tool", "docx"));
        assertTrue(reply.toString(), reply.has("value"));
        assertTrue(page.activity.arabic);
        assertTrue(page.activity.workspaceReady);
        assertFalse(page.activity.loading);
        // With demo off the window must not carry FLAG_SECURE.
        assertEquals(0, page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }
}
