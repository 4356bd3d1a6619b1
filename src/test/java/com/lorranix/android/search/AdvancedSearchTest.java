/*
 * Walks the Search Homes form through its empty-submit prompt, the state and city pickers and a
 * beds filter, then checks the search the server ran and the results header. Each pick goes
 * through the SideIndex list and comes back to a form that may be a new instance. pick therefore
 * returns the form to use next, and the test reassigns it after every pick. formReady is the
 * shared wait condition.
 */
package com.lorranix.android.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.shadows.ShadowTabHosting;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.lorranix.android.AppDriver;
import com.lorranix.android.HomeActivity;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.listing.SearchPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTabHosting.class, ShadowTabHosting.Host.class, ShadowTabHosting.Spec.class,
        ShadowTabHosting.Sandbox.class})
public class AdvancedSearchTest {

    private static boolean formReady(Activity a) {
        // !isFinishing skips a form that is being replaced; a filled filters table marks that the
        // form's settings have loaded.
        return a instanceof AdvancedSearch && !a.isFinishing()
                && ((TableLayout) a.findViewById(AppResources.Ids.filterssegment)).getChildCount() > 0;
    }

    /** Opens the state or city picker (SideIndex) and picks the row with that text. */
    private static Activity pick(Activity form, int spinnerId, String row) {
        form.findViewById(spinnerId).performClick();
        Activity index = AppDriver.follow(form, a -> a instanceof SideIndex);
        ListView list = index.findViewById(AppResources.Ids.ListView01);
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Items are compared with equals against the row text, so the adapter's items must be
            // strings that match exactly.
            if (row.equals(adapter.getItem(i))) {
                list.performItemClick(null, i, i);
                // After the click the index screen gives way to a form, and the ready form is
                // returned for the later steps.
                return AppDriver.follow(index, AdvancedSearchTest::formReady);
            }
        }
        throw new AssertionError("no " + row + " in " + AppDriver.describe(index));
    }

    @Test
    public void chosenFiltersNarrowTheResults() {
        HomeActivity home = AppDriver.home();
        AppDriver.tapMenuItem(home, "Search Homes");
        Activity form = AppDriver.follow(home, AdvancedSearchTest::formReady);
        assertEquals(1, ((ViewGroup) form.findViewById(AppResources.Ids.HeaderBar)).getChildCount());

        // nothing entered yet: the form asks for an address or a listing number
        form.findViewById(AppResources.Ids.submit).performClick();
        AppDriver.idle();
        assertEquals(form.getString(AppResources.Strings.address_or_listingNUmber),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // a state of one city: the city list still opens ("Select" first), and its city is chosen
        form = pick(form, AppResources.Ids.stateSpinner, "Wisconsin");
        form = pick(form, AppResources.Ids.citySpinner, "Madison");
        // Once the form is back, the city field shows the picked city's name as its text.
        assertEquals("Madison", ((TextView) form.findViewById(AppResources.Ids.citySpinner)).getText().toString());
        form = pick(form, AppResources.Ids.stateSpinner, "Illinois");
        form = pick(form, AppResources.Ids.citySpinner, "Springfield");
        SearchSteps.filter(form, "Beds", "4+");
        form.findViewById(AppResources.Ids.submit).performClick();
        // awaitResults returns the page the server answered; its echoed filters show what the app
        // sent.
        SearchPage page = SearchSteps.awaitResults();
        // the server echoes the filters it searched with, and found the three Springfield homes with 4+ beds
        assertEquals("4", page.getFilters().get("beds"));
        assertEquals("Springfield", page.getFilters().get("city"));
        assertEquals("IL", page.getFilters().get("state"));
        assertEquals(3, page.getResultCount());
        // max price "Any" sets no limit: the results header names none
        Activity results = AppDriver.start(shadowOf(AppDriver.app()).getNextStartedActivity());
        // The header string is compared exactly, double space included.
        assertEquals("4Bed(s),  Sorted By Newest", ((TextView) results.findViewById(AppResources.Ids.filterText)).getText().toString());
    }
}
