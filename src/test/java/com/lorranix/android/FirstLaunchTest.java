/*
 * Drives a first start against the stub server: the home screen comes up with a GUID the app
 * registered, the terms dialog is accepted, and the server's menu appears. The final count checks
 * that the server still knows exactly one GUID after the terms are accepted.
 */
package com.lorranix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import com.lorranix.android.util.ProjectUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

    @Test
    public void registersAcceptsTermsAndShowsTheServersMenu() {
        StubServer server = AppDriver.pointAtServer();
        // A null intent starts the app's default entry, and the predicate names the activity to
        // wait for.
        Activity home = AppDriver.launch(null, a -> a instanceof HomeActivity);

        // GetGuid gave a GUID, which the app keeps and registered with
        String guid = ProjectUtil.getGuid(home);
        assertTrue(server.guids().contains(guid));

        Dialog terms = AppDriver.awaitDialog();
        AppDriver.press(terms, DialogInterface.BUTTON_POSITIVE);
        // Waiting on the stored terms flag keeps the menu check from running before the press has
        // been handled.
        AppDriver.follow(home, a -> ProjectUtil.getSharedBoolean(a, "terms"));

        String screen = AppDriver.describe(home);
        // The whole screen description is the failure message, so a miss shows what was on screen
        // instead.
        assertTrue(screen, AppDriver.texts(home.getWindow().getDecorView()).contains("[Homes Near Me]"));
        assertFalse(home.isFinishing());
        assertEquals(1, server.guids().size());
    }
}
