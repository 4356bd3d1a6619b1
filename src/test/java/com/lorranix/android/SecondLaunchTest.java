/*
 * Starts the app twice in one process. After a full first start, a second launch must log in with
 * the saved GUID, skip registration and the terms, and show the menu. The log is cleared between
 * the starts so only the second launch's AppLauncher messages are checked.
 */
package com.lorranix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.lorranix.android.util.ProjectUtil;

import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SecondLaunchTest {

    @Test
    public void logsInWithTheSavedGuidAndSkipsTheTerms() {
        HomeActivity first = AppDriver.home();
        StubServer server = AppDriver.server;
        String guid = ProjectUtil.getGuid(first);
        Dialog terms = ShadowDialog.getLatestDialog();
        ShadowLog.clear();

        // The predicate excludes the first home, so the wait ends on the activity of the second
        // launch.
        Activity home = AppDriver.launch(null, a -> a instanceof HomeActivity && a != first);
        AppDriver.idle();

        String launchLog = ShadowLog.getLogsForTag("AppLauncher").stream().map(l -> l.msg)
                .collect(Collectors.joining("\n"));
        assertTrue(launchLog, launchLog.contains("login user:1"));
        assertFalse(launchLog, launchLog.contains("Registering user"));
        assertEquals(guid, ProjectUtil.getGuid(home));
        // A single GUID on the server shows the second start registered nothing new.
        assertEquals(1, server.guids().size());
        Dialog latest = ShadowDialog.getLatestDialog();
        // Either no new dialog was created or the latest one is not showing, which rules out a
        // terms dialog on the second start.
        assertTrue("a dialog shows on the second start", latest == terms || !latest.isShowing());
        assertTrue(AppDriver.describe(home),
                AppDriver.texts(home.getWindow().getDecorView()).contains("[Homes Near Me]"));
    }
}
