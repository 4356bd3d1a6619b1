/*
 * Runs an address search whose street matches two homes, picks one from the chooser dialog, and
 * checks the combined results list and the store of recent addresses. The helpers read dialogs
 * through Robolectric's latest alert dialog. alertMessage reports a showing dialog's message, and
 * chooser accepts only a showing dialog that is not a progress dialog and holds the address list.
 * listTab, package-visible for reuse, waits for the combined screen's list tab and gathers the
 * texts of every row.
 */
package com.lorranix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.app.shadows.ShadowTabHosting;
import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.lorranix.android.AppDriver;
import com.lorranix.android.HomeActivity;
import com.lorranix.android.R;
import com.lorranix.android.results.SearchResultsListActivity;
import com.lorranix.android.results.enhancedui.SearchResultsActivity;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.util.ProjectUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowTabHosting.class, ShadowTabHosting.Host.class, ShadowTabHosting.Spec.class,
        ShadowTabHosting.Sandbox.class })
public class AddressSearchTest {

    @Test
    public void ambiguousStreetOffersItsAddressesAndThePickIsSearchedAndKept() {
        HomeActivity home = AppDriver.home();
        AppDriver.tapMenuItem(home, "Address Search");
        // the form's search settings have loaded and their progress dialog is gone
        Activity form = AppDriver.follow(home, a -> a instanceof AdvancedSearch && alertMessage() == null);

        // Submitting an empty form shows the prompt for an address or listing number instead of
        // searching.
        form.findViewById(AppResources.Ids.submit).performClick();
        AppDriver.idle();
        assertEquals(form.getString(R.string.address_or_listingNUmber), alertMessage());
        // The prompt is dismissed so it no longer counts as a showing dialog in the checks that
        // follow.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        ((EditText) form.findViewById(AppResources.Ids.AddrField)).setText("Oak St");
        ((EditText) form.findViewById(AppResources.Ids.ZipEntry)).setText("62701");
        form.findViewById(AppResources.Ids.submit).performClick();
        // Waiting for the chooser as well as the activity makes sure the server's candidate
        // addresses have arrived.
        Activity search = AppDriver.follow(form, a -> a instanceof AddressValidateAndSearch && chooser() != null);

        // two homes stand on Oak St in 62701: the server asks which one was meant
        ListView choices = chooser().findViewById(AppResources.Ids.addressList);
        String offered = AppDriver.texts(choices).toString();
        assertTrue(offered, offered.contains("12 Oak St") && offered.contains("15 Oak St"));
        // The candidates may come in either order, so the wanted one is taken from row 0 if that
        // row holds it, and from row 1 otherwise.
        int twelve = AppDriver.texts(choices.getAdapter().getView(0, null, choices)).toString().contains("12 Oak St") ? 0 : 1;
        choices.performItemClick(choices.getAdapter().getView(twelve, null, choices), twelve, twelve);

        String rows = listTab(search);
        assertTrue(rows, rows.contains("12 Oak St"));
        // The other street's absence shows that the list holds the picked address's results, not a
        // broader search.
        assertFalse(rows, rows.contains("Lake Shore Dr"));
        // the picked address is kept among the recent addresses
        assertTrue(ProjectUtil.getEncryptedPref(home, "userdata").contains("12 Oak St"));
    }

    /** The address chooser dialog while it shows, or null. */
    private static AlertDialog chooser() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog is a subclass of AlertDialog, so it is excluded to keep a loading dialog
        // from being mistaken for the chooser.
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)
                && dialog.findViewById(AppResources.Ids.addressList) != null ? dialog : null;
    }

    private static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a null message into the text "null", so any showing dialog yields a
        // non-null result.
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
    }

    /** The texts of the list tab of the combined results screen, once it shows. */
    static String listTab(Activity from) {
        // The combined screen hosts tabs, and waiting until its current tab is the list activity
        // means the rows exist before they are read.
        Activity combined = AppDriver.follow(from, a -> a instanceof SearchResultsActivity
                && ((TabActivity) a).getCurrentActivity() instanceof SearchResultsListActivity);
        ListView list = ((TabActivity) combined).getCurrentActivity().findViewById(AppResources.Ids.searchList);
        List<String> rows = new ArrayList<>();
        // Rows are built from the adapter, so rows not laid out on screen are included.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.addAll(AppDriver.texts(list.getAdapter().getView(i, null, list)));
        }
        return rows.toString();
    }
}
