/*
 * Starts the app with a stored GUID the stub server never issued and with the terms already
 * accepted, then checks that the server's refusal message is shown and that its neutral button
 * ends the launcher.
 */
package com.lorranix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.lorranix.android.util.ProjectUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RefusedLoginTest {

    @Test
    public void showsTheServersMessageAndEnds() {
        AppDriver.pointAtServer();
        ProjectUtil.putSharedString(AppDriver.app(), "guid", "0f0e0d0c-never-issued");
        ProjectUtil.putSharedBoolean(AppDriver.app(), "terms", true);

        // the launcher's progress dialog shows first, then the server's answer
        Activity launcher = AppDriver.launch(null, a -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This device is not registered. Please reinstall the app.",
                shadowOf(refusal).getMessage().toString());

        // The neutral button is the one that must finish the launcher.
        AppDriver.press(refusal, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(launcher.isFinishing());
    }
}
