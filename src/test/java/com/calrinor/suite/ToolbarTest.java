/*
 * Drives MainActivity through SuitePage to check several behaviours: how the app starts from
 * aliases, shortcut extras and new intents; how back, My applications and the menu wait for the
 * page's back or leave answer before they navigate; how load errors swap the WebView for the
 * offline panel and back; and how a workspace-close message is answered before the app finishes.
 * Steps that need the page's consent are completed by settle, and until then the URL stays where
 * it was.
 */
package com.calrinor.suite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Start, toolbar, offline screen and workspace-close. */
@RunWith(RobolectricTestRunner.class)
public class ToolbarTest {
    /**
     * The suite's start page: shortcut and alias starts add open_app=<id> to it, and an id that is
     * not a suite app gets it with no query.
     */
    static final String LAUNCHER = SuitePage.SITE + "/BuildYourBusiness/launcher.php";
    static final String ACCOUNT = SuitePage.SITE + "/BuildYourBusiness/account.php?suite=1";
    final Application app = RuntimeEnvironment.getApplication();

    /** Answers a back or leave script, then its first poll of the page's answer slot. */
    static void settle(SuitePage page, String answer) {
        // The first answer goes to the script that starts the back or leave step, and the given
        // answer becomes the reply to its first poll. Answers are JSON-encoded, as
        // evaluateJavascript delivers them, so a string is passed with its quotes, as in
        // "\"ready\"".
        page.answerScript("null");
        page.answerScript(answer);
    }

    static String lastScript(SuitePage page) {
        // Lets the tests tell which script the app sent last: a back query (__mrtechBack) or a
        // leave confirmation (__mrtechLeave).
        return shadowOf(page.activity.webView).getLastEvaluatedJavascript();
    }


    @Test
    public void startOpensTheAppOfAnAliasShortcutOrIntentAndRefreshesPinnedShortcuts() {
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        // Three pinned shortcuts: a suite app under the "web-" prefix, an unknown id under that
        // prefix, and an id without it. Only the first is expected to change.
        for (String id : new String[] {"web-mustamsakati", "web-nosuchapp", "docx"}) {
            shortcuts.requestPinShortcut(new ShortcutInfo.Builder(app, id).setShortLabel(id)
                    .setIntent(new Intent(Intent.ACTION_VIEW)).build(), null);
        }
        // Starting through an activity-alias component opens the app the alias names, here docx,
        // through open_app.
        SuitePage alias = SuitePage.start(new Intent(Intent.ACTION_MAIN)
                .setComponent(new ComponentName(app, "com.calrinor.suite.workspace.docx")));
        assertEquals(LAUNCHER + "?open_app=docx", alias.url());
        // Only the pinned "web-" shortcut of a suite app with an icon is refreshed.
        for (ShortcutInfo pinned : shortcuts.getPinnedShortcuts()) {
            boolean refreshed = pinned.getId().equals("web-mustamsakati");
            assertEquals(refreshed ? "مستمسكاتي" : pinned.getId(), pinned.getShortLabel().toString());
            assertEquals(refreshed, pinned.getIcon() != null);
        }

        SuitePage page = SuitePage.start(new Intent(app, MainActivity.class).putExtra("mrtech_shortcut_app", "english_master"));
        assertEquals(LAUNCHER + "?open_app=english_master", page.url());
        page.connectSuite();
        // A new intent while a page is connected does not navigate at once; the leave confirmation
        // must be answered first, so settle comes before the URL check.
        page.controller.newIntent(new Intent(app, MainActivity.class).putExtra("mrtech_shortcut_app", "pdf"));
        settle(page, "\"ready\"");
        assertEquals(LAUNCHER + "?open_app=pdf", page.url());
        // An id that is not a suite app opens the plain launcher.
        assertEquals(LAUNCHER, SuitePage.start(new Intent(app, MainActivity.class).putExtra("mrtech_shortcut_app", "../x")).url());
    }

    @Test
    public void backOnAReadyWorkspaceAsksThePageAndLeavesOnlyAtItsRoot() throws Exception {
        SuitePage page = SuitePage.start();
        RoboWebMessagePort port = page.connectSuite();
        // A state message that names a tool marks the workspace as ready, so back then asks the
        // page through its back script first.
        page.ask(port, new JSONObject().put("id", "1").put("type", "state").put("demo", false).put("tool", "docx"));
        // API 33+: the system's back reaches the registered callback.
        page.activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback().onBackInvoked();
        // System back must reach the page's back query, the same way the toolbar's back button
        // does below.
        assertTrue(lastScript(page).contains("__mrtechBack"));
        settle(page, "\"handled\"");
        assertFalse(page.activity.leaving);
        assertFalse(page.activity.isFinishing());

        page.activity.backButton.performClick();
        // At its root, the page passes back to the leave script, and a "ready" answer to that
        // script finishes the activity.
        settle(page, "\"root\"");
        assertTrue(lastScript(page).contains("__mrtechLeave"));
        settle(page, "\"ready\"");
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void backOnAPageThatIsNotReadyConfirmsLeaveThenGoesBack() {
        SuitePage page = SuitePage.start();
        page.connectSuite();
        // With history to go back to, a confirmed leave steps the WebView back instead of
        // finishing the activity.
        shadowOf(page.activity.webView).setCanGoBack(true);
        page.activity.backButton.performClick();
        assertTrue(lastScript(page).contains("__mrtechLeave"));
        // A "cancelled" leave neither goes back nor leaves the leaving flag set, so the next press
        // starts over.
        settle(page, "\"cancelled\"");
        assertEquals(0, shadowOf(page.activity.webView).getGoBackInvocations());
        assertFalse(page.activity.leaving);

        page.activity.backButton.performClick();
        settle(page, "\"ready\"");
        assertEquals(1, shadowOf(page.activity.webView).getGoBackInvocations());
        assertFalse(page.activity.isFinishing());
    }

    @Test
    public void myApplicationsAsksToLeaveThenOpensTheLauncher() {
        SuitePage page = SuitePage.start();
        page.connectSuite();
        page.open(ACCOUNT);
        page.activity.appsButton.performClick();
        // The WebView stays on the account page until the leave answer arrives.
        assertEquals(ACCOUNT, page.url());
        settle(page, "\"ready\"");
        assertEquals(LAUNCHER, page.url());
    }

    @Test
    public void menuRoutesThroughLeaveConfirmationAndShowsLicencesAndAbout() throws Exception {
        SuitePage page = SuitePage.start();
        RoboWebMessagePort port = page.connectSuite();
        page.ask(port, new JSONObject().put("id", "1").put("type", "state").put("language", "ar"));
        // The page's language from the state message relabels the toolbar; item 3 below also
        // passes it on as lang.
        assertEquals("رجوع", page.activity.backButton.getContentDescription());

        // Items 1, 3 and 4 (account, instructions, reload) each wait for a leave answer; items 5
        // and 6 open their dialogs at once.
        menu(page, 1);
        settle(page, "\"ready\"");
        assertEquals(ACCOUNT, page.url());
        menu(page, 3);
        settle(page, "\"ready\"");
        assertEquals(SuitePage.SITE + "/BuildYourBusiness/instructions.php?app=mrtech_suite&lang=ar", page.url());
        menu(page, 4);
        settle(page, "\"ready\"");
        assertEquals(1, shadowOf(page.activity.webView).getReloadInvocations());

        menu(page, 5);
        AlertDialog licences = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Speech licenses · تراخيص النطق", shadowOf(licences).getTitle().toString());
        menu(page, 6);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Example Suite 1.4.17", shadowOf(about).getTitle().toString());
        // The about dialog's neutral button opens a new licences dialog: a different dialog object
        // with the same title.
        about.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        SuitePage.idle();
        assertNotEquals(about, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(shadowOf(licences).getTitle(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    /**
     * Opens the toolbar menu, fires the item with this id on the newest popup, then runs the main
     * looper so any work the item posted gets done.
     */
    static void menu(SuitePage page, int item) {
        page.activity.menuButton.performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        SuitePage.idle();
    }

    @Test
    public void loadErrorsShowTheOfflinePanelAndItsWaysBackLoadDirectly() {
        SuitePage page = SuitePage.start(new Intent(app, MainActivity.class).putExtra("mrtech_shortcut_app", "docx"));
        page.connectSuite();
        MainActivity activity = page.activity;
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // A failed subresource and a 401 stay with the page.
        client.onReceivedError(activity.webView, SuitePage.request(page.url(), false, false), error);
        // A failed subresource and a 401 on the main frame leave the page in place; only the 502
        // below switches to the offline panel.
        client.onReceivedHttpError(activity.webView, SuitePage.request(page.url(), true, false), new WebResourceResponse("text/html", "UTF-8", 401, "Unauthorized", Map.of(), null));
        assertFalse(activity.offline);
        assertSame(activity.webView, activity.contentFrame.getChildAt(0));

        // A 5xx main-frame response shows the offline panel in contentFrame, turns the workspace
        // off and sets FLAG_SECURE on the window.
        client.onReceivedHttpError(activity.webView, SuitePage.request(page.url(), true, false), new WebResourceResponse("text/html", "UTF-8", 502, "Bad Gateway", Map.of(), null));
        assertTrue(activity.offline);
        assertFalse(activity.isWorkspaceActive());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // Retry puts the WebView back as contentFrame's first child and reloads the page once.
        panelButton(activity, "Retry").performClick();
        assertSame(activity.webView, activity.contentFrame.getChildAt(0));
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());

        page.open(ACCOUNT);
        client.onReceivedError(activity.webView, SuitePage.request(ACCOUNT, true, false), error);
        // Home loads the launcher with the app the activity was started for, even though the page
        // that failed was the account page.
        panelButton(activity, "Home").performClick();
        assertEquals(LAUNCHER + "?open_app=docx", page.url());
        assertSame(activity.webView, activity.contentFrame.getChildAt(0));

        // Offline, back, My applications and the menu's reload need no page to confirm.
        page.open(ACCOUNT);
        // While offline, back and My applications navigate without a script, so no settle follows
        // and the leaving flag stays false.
        client.onReceivedError(activity.webView, SuitePage.request(ACCOUNT, true, false), error);
        activity.backButton.performClick();
        assertEquals(LAUNCHER + "?open_app=docx", page.url());
        page.open(ACCOUNT);
        client.onReceivedError(activity.webView, SuitePage.request(ACCOUNT, true, false), error);
        activity.appsButton.performClick();
        assertEquals(LAUNCHER, page.url());
        assertSame(activity.webView, activity.contentFrame.getChildAt(0));
        client.onReceivedError(activity.webView, SuitePage.request(LAUNCHER, true, false), error);
        menu(page, 4);
        assertEquals(2, shadowOf(activity.webView).getReloadInvocations());
        assertFalse(activity.leaving);
    }

    static Button panelButton(MainActivity activity, String label) {
        // The offline panel takes the WebView's place as contentFrame's first child; its buttons
        // are found by their label.
        LinearLayout panel = (LinearLayout) activity.contentFrame.getChildAt(0);
        for (int index = 0; index < panel.getChildCount(); index++) {
            if (panel.getChildAt(index) instanceof Button button && label.contentEquals(button.getText())) return button;
        }
        throw new AssertionError("no " + label + " on the offline panel");
    }

    @Test
    public void workspaceCloseRepliesThenLeavesTheApp() throws Exception {
        SuitePage page = SuitePage.start();
        RoboWebMessagePort port = page.connectSuite();
        // The workspace-close reply carries value true before the leave confirmation is answered;
        // the activity finishes only after settle.
        JSONObject reply = page.ask(port, new JSONObject().put("id", "7").put("type", "workspace-close"));
        assertEquals(Boolean.TRUE, reply.get("value"));
        settle(page, "\"ready\"");
        assertTrue(page.activity.isFinishing());
    }
}
