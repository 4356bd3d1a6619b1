/*
 * Checks Homes Near Me with and without a host location. Without one, the tap ends in the GPS
 * error alert. With one, the list tab must show nearby Springfield homes, nearest first, and none
 * from Madison.
 */
package com.lorranix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.shadows.ShadowTabHosting;

import com.lorranix.android.AppDriver;
import com.lorranix.android.HomeActivity;
import com.lorranix.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowTabHosting.class, ShadowTabHosting.Host.class, ShadowTabHosting.Spec.class,
        ShadowTabHosting.Sandbox.class })
public class NearMeSearchTest {

    @Test
    public void homesNearTheHostsLocationAndNoneWithoutOne() {
        HomeActivity home = AppDriver.home();

        // the host has no fix yet
        AppDriver.tapMenuItem(home, "Homes Near Me");
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.gps_error_text), String.valueOf(shadowOf(error).getMessage()));
        error.dismiss();

        // at 12 Oak St, Springfield IL
        AppDriver.hostLocation(39.8012, -89.6436);
        AppDriver.tapMenuItem(home, "Homes Near Me");
        String rows = AddressSearchTest.listTab(home);
        // The first indexOf check is needed because a missing address gives -1, which would pass
        // the ordering check. 12 Oak St, at the set location, must come before 48 Walnut St.
        assertTrue(rows, rows.indexOf("12 Oak St") >= 0 && rows.indexOf("12 Oak St") < rows.indexOf("48 Walnut St"));
        assertFalse(rows, rows.contains("Madison"));
    }
}
