/*
 * Tests the developer settings that open after ten taps on the home header and a password. The
 * first test shows that a wrong password starts nothing. It then shows that saving a moved server
 * address makes the restarted login use it in prefs, in DataProvider and in the URLs the server
 * answers with. The second test shows that a signature id too large for an int brings up a
 * validation dialog and leaves the stored id unchanged.
 */
package com.lorranix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lorranix.android.api.DataProvider;
import com.lorranix.android.api.SearchService;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.util.ProjectUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DevHackTest {

    /**
     * Searches depth-first and returns the first EditText, which here is the single field of each
     * password dialog.
     */
    private static EditText firstEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void tapTenTimes(View header) {
        for (int i = 0; i < 10; i++) {
            // Sends only ACTION_DOWN events at (5, 5), and the tests expect ten of them to open
            // the password prompt.
            header.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        }
    }

    @Test
    public void serverAddressSetBehindThePasswordServesTheNextStart() {
        HomeActivity home = AppDriver.home();
        View header = home.findViewById(AppResources.Ids.HeaderBar);
        tapTenTimes(header);
        Dialog wrong = AppDriver.awaitDialog();
        firstEditText(wrong.getWindow().getDecorView()).setText("guess");
        // In these dialogs the neutral button submits what was typed.
        AppDriver.press(wrong, DialogInterface.BUTTON_NEUTRAL);
        // A wrong password must not start DevHackActivity or any other activity.
        assertNull(shadowOf(AppDriver.app()).getNextStartedActivity());

        tapTenTimes(header);
        Dialog password = AppDriver.awaitDialog();
        firstEditText(password.getWindow().getDecorView()).setText(home.getString(AppResources.Strings.devPassword));
        AppDriver.press(password, DialogInterface.BUTTON_NEUTRAL);
        AppDriver.follow(home, a -> a instanceof DevHackActivity);

        Dialog settings = AppDriver.awaitDialog();
        // Uses the same stub server under another path, so the new address can be told from the
        // old one in the URLs the server returns.
        String moved = AppDriver.server.baseUrl().replace("/app/", "/staging/app/");
        ((EditText) settings.findViewById(AppResources.Ids.serverURL)).setText(moved);
        AppDriver.press(settings, DialogInterface.BUTTON_NEUTRAL);

        // Save restarts the login; that start signs in at the new address, whose answer names it
        HomeActivity next = (HomeActivity) AppDriver.follow(home, a -> a instanceof HomeActivity && a != home);
        // The address is read back through the encrypted preference, and the static field in
        // DataProvider must hold the same value.
        assertEquals(moved, ProjectUtil.getEncryptedPref(next, "base_url"));
        assertEquals(moved, DataProvider.baseUrl);
        // The first menu item's icon URL comes from the server's answer, so its prefix shows the
        // login went to the moved address.
        String icon = SearchService.getInstanceOrNull().getLastResponse().getMainMenu().getMenu().getMenuItems()
                .get(0).getIcon().getImageURL();
        assertTrue(icon, icon.startsWith(moved));
    }

    @Test
    public void aSignatureIdTooLargeForAnIntFailsValidationInsteadOfCrashing() {
        HomeActivity home = AppDriver.home();
        tapTenTimes(home.findViewById(AppResources.Ids.HeaderBar));
        Dialog password = AppDriver.awaitDialog();
        firstEditText(password.getWindow().getDecorView()).setText(home.getString(AppResources.Strings.devPassword));
        AppDriver.press(password, DialogInterface.BUTTON_NEUTRAL);
        AppDriver.follow(home, a -> a instanceof DevHackActivity);

        Dialog settings = AppDriver.awaitDialog();
        // Recorded before saving, so the last assertion can show that the failed save left the id
        // untouched.
        int before = ProjectUtil.signatureAppId;
        ((EditText) settings.findViewById(AppResources.Ids.sigId)).setText("99999999999");
        // 99999999999 exceeds Integer.MAX_VALUE, which is 2147483647, so it cannot be parsed as an
        // int.
        AppDriver.press(settings, DialogInterface.BUTTON_NEUTRAL);
        Dialog validation = AppDriver.awaitDialog();
        // The validation dialog's visible texts must include the failure message.
        assertTrue(AppDriver.texts(validation.getWindow().getDecorView()).contains("Validation check failed"));
        assertEquals(before, ProjectUtil.signatureAppId);
    }
}
