/*
 * Checks the two server-configured sign-in styles that hand off to the server's sign-in page
 * instead of a form in the app. signInWith configures the server, taps Sign In and launches the
 * first recorded started activity. It requires that activity to be a ProAuthHandlerActivity that
 * is finishing after AppDriver.idle(). Each test then inspects what that handler went on to
 * launch.
 */
package com.lorranix.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lorranix.android.AppDriver;
import com.lorranix.android.HomeActivity;
import com.lorranix.android.search.SAWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** "Sign In" when the server offers its sign-in page: in the app's web view, or in the browser. */
@RunWith(RobolectricTestRunner.class)
public class ProAuthHandlerActivityTest {

    static Activity signInWith(String userType, String type) {
        AppDriver.pointAtServer().signIn(userType, type, "0");
        HomeActivity home = AppDriver.home();
        AppDriver.tapMenuItem(home, "Sign In");
        // Robolectric only records the started intent, so it is launched here to get the handler
        // instance.
        Activity handler = AppDriver.start(shadowOf(AppDriver.app()).getNextStartedActivity());
        assertTrue(handler instanceof ProAuthHandlerActivity);
        AppDriver.idle();
        assertTrue(handler.isFinishing());
        return handler;
    }

    @Test
    public void webViewTypeOpensTheSignInPageInTheAppsWebView() {
        Activity handler = signInWith("PRO", "WEB_VIEW");
        Activity web = AppDriver.follow(handler, a -> a instanceof SAWebView);
        Intent shown = web.getIntent();
        assertEquals(AppDriver.server.baseUrl() + "Wiki.jsp?topic=sign-in", shown.getStringExtra("url"));
        assertTrue(shown.getBooleanExtra("header", false));
    }

    @Test
    public void browserTypeOpensTheSignInPageInTheBrowser() {
        // The handler is not needed here; the browser intent is the next one recorded after it,
        // and it is only inspected, never started.
        signInWith("USER", "BROWSER");
        Intent browser = shadowOf(AppDriver.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(AppDriver.server.baseUrl() + "Wiki.jsp?topic=sign-in", browser.getDataString());
    }
}
