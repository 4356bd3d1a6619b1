/*
 * Exercises the settings screen and the terms screen. One test picks a default results view, then
 * reopens settings to see the choice kept in shared preferences. The other starts TermsOfService
 * with a text. Accepting must open HomeScreen1 and finish the screen; declining must remove the
 * stored user number and start nothing.
 */
package com.lorranix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;

import com.lorranix.android.config.AppResources;
import com.lorranix.android.login.SettingsActivity;
import com.lorranix.android.login.TermsOfService;
import com.lorranix.android.util.ProjectUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static SettingsActivity openSettings(HomeActivity home) {
        // clickMenuItem takes the item's id, so this relies on Settings having id 2 in the options
        // menu.
        shadowOf(home).clickMenuItem(2); // options menu "Settings"
        return (SettingsActivity) AppDriver.follow(home, a -> a instanceof SettingsActivity);
    }

    @Test
    public void defaultResultsViewChosenInSettingsStays() {
        HomeActivity home = AppDriver.home();
        SettingsActivity settings = openSettings(home);
        // The choice is shown as a Button labelled with the current view; tapping it opens a list
        // dialog.
        Button view = settings.findViewById(AppResources.Ids.viewSelectSpinner);
        assertEquals("List", view.getText().toString());

        view.performClick();
        AlertDialog choice = (AlertDialog) AppDriver.awaitDialog();
        // Item 1 is Photo, and default_view_new stores that index.
        shadowOf(choice).clickOnItem(1); // Photo
        AppDriver.idle();
        assertEquals("Photo", view.getText().toString());
        // Finishing before reopening makes the second screen read the preference anew instead of
        // reusing this one.
        settings.finish();

        // opened again, the screen shows the kept choice; searches read the same setting
        Button again = openSettings(home).findViewById(AppResources.Ids.viewSelectSpinner);
        assertEquals("Photo", again.getText().toString());
        assertEquals(1, ProjectUtil.getSharedInt(home, "default_view_new"));
    }

    @Test
    public void termsAcceptOpensHomeAndDeclineClearsTheUser() {
        AppDriver.pointAtServer();
        Intent tos = new Intent(AppDriver.app(), TermsOfService.class).putExtra("TOS", "Use at your own risk.");

        Activity accepting = AppDriver.start(tos);
        AlertDialog dialog = (AlertDialog) AppDriver.awaitDialog();
        assertEquals("Use at your own risk.", shadowOf(dialog).getMessage().toString());
        // In this dialog the neutral button accepts and the negative button declines.
        AppDriver.press(dialog, DialogInterface.BUTTON_NEUTRAL);
        Intent home = shadowOf(AppDriver.app()).getNextStartedActivity();
        // activityClass resolves the class the started intent targets, so the accept path is
        // checked without starting the home.
        assertEquals(HomeScreen1.class, AppDriver.activityClass(home));
        assertTrue(accepting.isFinishing());

        // A user number is stored before declining so the test can see the decline remove it.
        ProjectUtil.putSharedString(AppDriver.app(), "sausernum", "5550190");
        // Resetting drops the first dialog, so awaitDialog below finds the new one.
        ShadowAlertDialog.reset();
        Activity declining = AppDriver.start(tos);
        AppDriver.press(AppDriver.awaitDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNull(ProjectUtil.getEncryptedPref(AppDriver.app(), "sausernum"));
        assertTrue(declining.isFinishing());
        // The accept step already took its intent off the queue, so any intent left here would
        // have come from the decline.
        assertNull(shadowOf(AppDriver.app()).getNextStartedActivity());
    }
}
