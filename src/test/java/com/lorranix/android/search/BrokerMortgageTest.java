/*
 * Starts the mortgage and broker search screens directly by intent and checks each one. The
 * mortgage screen rejects a blank address with an alert. The broker screen sends a street to the
 * server, lists the standardized addresses it returns and, on a pick, opens results for that
 * address. The text helper returns a view's text untrimmed, so titles must match exactly.
 */
package com.lorranix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorranix.android.AppDriver;
import com.lorranix.android.HomeActivity;
import com.lorranix.android.R;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.results.SearchResults;
import com.lorranix.android.search.ancillary.BrokerSearch;
import com.lorranix.android.search.ancillary.BrokerStandardize;
import com.lorranix.android.search.ancillary.MortgageSearch;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Broker and mortgage lookup by address. Nothing in the app opens BrokerSearch or MortgageSearch
 * (no menu type or screen names them), so the test opens them as their own screens.
 */
@RunWith(RobolectricTestRunner.class)
public class BrokerMortgageTest {

    @Test
    public void brokerLookupStandardizesTheAddressAndMortgageLookupWantsOne() {
        HomeActivity home = AppDriver.home();

        Activity mortgage = AppDriver.start(new Intent(home, MortgageSearch.class));
        assertEquals(mortgage.getString(R.string.mortgage_title), text(mortgage, AppResources.Ids.SearchPrompt));
        ((EditText) mortgage.findViewById(AppResources.Ids.SearchAddress)).setText("  ");
        mortgage.findViewById(AppResources.Ids.SubmitButton).performClick();
        AppDriver.idle();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mortgage.getString(R.string.address_entry_error), String.valueOf(shadowOf(error).getMessage()));
        error.dismiss();

        Activity broker = AppDriver.start(new Intent(home, BrokerSearch.class));
        assertEquals(broker.getString(R.string.broker_title), text(broker, AppResources.Ids.SearchPrompt));
        ((EditText) broker.findViewById(AppResources.Ids.SearchAddress)).setText("Oak St");
        broker.findViewById(AppResources.Ids.SubmitButton).performClick();
        // the server standardizes the text into the two addresses on Oak St
        Activity list = AppDriver.follow(broker, a -> a instanceof BrokerStandardize
                && a.findViewById(AppResources.Ids.StateListView) != null);
        ListView rows = list.findViewById(AppResources.Ids.StateListView);
        List<String> shown = AppDriver.texts(rows);
        // The expected value is an ordered list, so the order of the server's two addresses is
        // part of the check.
        assertEquals(List.of("12 Oak St, Springfield, IL, 62701", "15 Oak St, Springfield, IL, 62701"), shown);
        assertEquals(list.getString(R.string.address_list_title), text(list, AppResources.Ids.TextView01));

        // The first row's view is built from the adapter to pass to the click at position 0.
        View first = rows.getAdapter().getView(0, null, rows);
        rows.performItemClick(first, 0, 0);
        // The wait also checks that the screen's texts mention the street, since the results
        // screen can start before its results arrive.
        Activity results = AppDriver.follow(list, a -> a instanceof SearchResults
                && AppDriver.texts(a.getWindow().getDecorView()).toString().contains("Oak St"));
        String found = AppDriver.texts(results.getWindow().getDecorView()).toString();
        assertTrue(found, found.contains("12 Oak St, Springfield, IL"));
        // The other street's absence shows that the search ran on the picked address alone.
        assertFalse(found, found.contains("Lake Shore Dr"));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
