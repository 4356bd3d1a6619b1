/*
 * Robolectric test of the zip-code search on one ZipSearch activity. A three-digit zip is refused
 * with the length-error dialog, and then a five-digit zip opens SearchResults. That screen's text
 * must list a home of that zip and none of the other test streets.
 */
package com.lorranix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.lorranix.android.AppDriver;
import com.lorranix.android.HomeActivity;
import com.lorranix.android.R;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.results.SearchResults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ZipSearchTest {

    @Test
    public void zipCodeShowsTheHomesInThatZipAndAShortZipIsRefused() {
        HomeActivity home = AppDriver.home();
        AppDriver.tapMenuItem(home, "Zip Code Search");
        Activity zip = AppDriver.follow(home, a -> a instanceof ZipSearch);
        EditText field = zip.findViewById(AppResources.Ids.SearchZip);

        field.setText("627");
        zip.findViewById(AppResources.Ids.SubmitButton).performClick();
        // Idling lets the dialog show before getLatestAlertDialog reads the newest one.
        AppDriver.idle();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // Compared with the string resource, so the test follows changes to that text.
        assertEquals(zip.getString(R.string.zipcode_len_error), shadowOf(error).getMessage().toString());
        error.dismiss();

        field.setText("62712");
        zip.findViewById(AppResources.Ids.SubmitButton).performClick();
        // Waiting for a known 62712 address means the rows are drawn before the full text is read.
        Activity results = AppDriver.follow(zip, a -> a instanceof SearchResults
                && AppDriver.texts(a.getWindow().getDecorView()).toString().contains("22 Sunset Blvd, Springfield, IL"));
        String rows = AppDriver.texts(results.getWindow().getDecorView()).toString();
        // the homes of 62712 (a building of three condos and a house), none of another zip
        assertTrue(rows, rows.contains("100 Lake Shore Dr, Springfield, IL"));
        // The collected text is the assertion message, so a failure shows what the screen held.
        assertFalse(rows, rows.contains("Oak St") || rows.contains("Maple Ct") || rows.contains("Lincoln Ave"));
    }
}
