package com.calrinor.suite;

import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The start (README): MainActivity launched by Robolectric, its host here, from the manifest's
 * launcher intent, with the stub server standing in for the suite's web server. It prints what the
 * app shows.
 */
public final class Start {
    public static void main(String[] args) throws Exception {
        StubServer.start();
        Result result = JUnitCore.runClasses(App.class);
        StubServer.stop();
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class App {
        @Test
        public void show() {
            MainActivity activity = SuitePage.start().activity;
            System.out.println("WebView loaded: " + shadowOf(activity.webView).getLastLoadedUrl());
            System.out.println("Toolbar title: " + activity.titleView.getText());
            for (Button button : new Button[] {activity.backButton, activity.appsButton, activity.menuButton}) {
                System.out.println("Toolbar button: " + button.getText() + " (" + button.getContentDescription() + ")");
            }
        }
    }
}
