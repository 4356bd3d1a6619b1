/*
 * Checks both listing-number screens. The menu's ListingSearch first refuses an empty number, then
 * opens listing 1003. ListingNumberSearch is started directly with an unknown number and must show
 * the server's error text. alertMessage gives the text of the alert showing, and follow predicates
 * use its null as not yet.
 */
package com.lorranix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import com.lorranix.android.AppDriver;
import com.lorranix.android.HomeActivity;
import com.lorranix.android.R;
import com.lorranix.android.config.AppResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ListingNumberSearchTest {

    @Test
    public void knownNumberOpensThatListingAndUnknownShowsTheServersError() {
        HomeActivity home = AppDriver.home();
        AppDriver.tapMenuItem(home, "Listing Number");
        Activity search = AppDriver.follow(home, a -> a instanceof ListingSearch);

        // Nothing is typed yet, so this submit must stop at the length error.
        search.findViewById(AppResources.Ids.SubmitButton).performClick();
        AppDriver.idle();
        assertEquals(search.getString(R.string.listing_number_len_error), alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        ((EditText) search.findViewById(AppResources.Ids.SearchNumber)).setText("1003");
        search.findViewById(AppResources.Ids.SubmitButton).performClick();
        // The listing screen is any activity other than the search that shows the address of
        // listing 1003.
        Activity shown = AppDriver.follow(search, a -> a != search
                && AppDriver.texts(a.getWindow().getDecorView()).toString().contains("7 Maple Ct"));
        String rows = AppDriver.texts(shown.getWindow().getDecorView()).toString();
        assertTrue(rows, rows.contains("$415,000") && !rows.contains("available"));

        // the pop-up form (nothing in the app opens it) with a number the server does not know
        Activity popup = AppDriver.start(new Intent(home, ListingNumberSearch.class));
        ((EditText) popup.findViewById(AppResources.Ids.listingNumberField)).setText("9999");
        popup.findViewById(AppResources.Ids.listingSearchGo).performClick();
        // ProgressDialog is itself an AlertDialog, so the loading dialog is ruled out, and the
        // wait ends on the error alert.
        AppDriver.follow(popup, a -> alertMessage() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("Listing number 9999 was not found.", alertMessage());
    }

    /** The message of the alert dialog showing, or null. */
    private static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when there is no alert or when the latest one has been dismissed.
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
    }
}
