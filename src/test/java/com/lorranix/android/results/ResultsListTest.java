/*
 * Runs a nearby search from home and checks the list tab of the combined results screen. It covers
 * a first page of ten rows nearest first, a footer that loads the one remaining location, a server
 * sort by price that brings up a new combined screen, and refine opening with the search's
 * options. listTab waits for the host to show the list activity and returns it. The rows helpers
 * render each adapter row and join its texts, giving one searchable string per row; GalleryTest
 * uses them too.
 */
package com.lorranix.android.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.app.shadows.ShadowTabHosting;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorranix.android.AppDriver;
import com.lorranix.android.HomeActivity;
import com.lorranix.android.config.AppResources.Ids;
import com.lorranix.android.results.enhancedui.SearchResultsActivity;
import com.lorranix.android.search.RefineSearch;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The combined results screen with its list tab, paging, server sort and refine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowTabHosting.class, ShadowTabHosting.Host.class, ShadowTabHosting.Spec.class,
        ShadowTabHosting.Sandbox.class })
public class ResultsListTest {

    @Test
    public void homesNearMeListsPagesSortsAndRefines() {
        HomeActivity home = AppDriver.home();
        AppDriver.hostLocation(39.8012, -89.6436); // downtown Springfield: 13 homes at 11 locations
        AppDriver.tapMenuItem(home, "Homes Near Me");
        Activity screen = AppDriver.follow(home, a -> a instanceof SearchResultsActivity);
        SearchResultsListActivity list = listTab(screen);

        // the first page of the answer, nearest first; the footer offers the one location left
        List<String> rows = rows(list);
        assertEquals(rows.toString(), 10, rows.size());
        assertTrue(rows.get(0), rows.get(0).contains("12 Oak St"));
        // The pager button lives in the list's footer view, and its label counts what is left: 11
        // locations minus 10 shown is 1.
        Button more = (Button) list.footerView.findViewById(Ids.nextPageButton);
        assertEquals("Load 1 more", more.getText().toString());
        assertTrue(AppDriver.texts(list.footerView).contains("Viewing 10 of 11"));

        // the next page is asked for and appended
        more.performClick();
        // The next page is appended to the same list, so the wait polls its row count until the
        // eleventh row arrives.
        AppDriver.follow(list, a -> rows(list).size() == 11);
        assertTrue(AppDriver.texts(list.footerView).contains("Viewing 11 of 11"));

        // sort by price, high to low: the server answers a new search in that order
        list.findViewById(Ids.sortButton).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ListView options = sheet.findViewById(Ids.contactOptions);
        // The sort option is found by its label, so a change in the sheet's order does not change
        // what is picked.
        int pick = AppDriver.texts(options).indexOf("Price (High to Low)");
        options.performItemClick(null, pick, pick);
        // Sorting brings up a new combined screen instead of reordering this one, so the wait
        // leaves out the old instance.
        Activity sorted = AppDriver.follow(screen, a -> a instanceof SearchResultsActivity && a != screen);
        List<String> byPrice = rows(listTab(sorted));
        assertTrue(byPrice.get(0), byPrice.get(0).contains("$549,000") && byPrice.get(0).contains("22 Sunset Blvd"));
        assertTrue(byPrice.get(1), byPrice.get(1).contains("$415,000"));

        // refine opens the refine screen with the server's options for this search
        SearchResultsListActivity sortedList = listTab(sorted);
        // Refine is tapped on the sorted screen's list tab, the one now in front.
        sortedList.findViewById(Ids.refineButton).performClick();
        Activity refine = AppDriver.follow(sortedList, a -> a instanceof RefineSearch);
        assertTrue(AppDriver.describe(refine), AppDriver.texts(refine.getWindow().getDecorView()).contains("Beds"));
    }

    private static SearchResultsListActivity listTab(Activity combined) {
        // The tab's content may come after its host, so the current activity is polled until it is
        // the list.
        AppDriver.follow(combined, a -> ((TabActivity) a).getCurrentActivity() instanceof SearchResultsListActivity);
        return (SearchResultsListActivity) ((TabActivity) combined).getCurrentActivity();
    }

    /** The texts of each result row of the list (without the footer), one string a row. */
    static List<String> rows(Activity screen) {
        return rows(screen, Ids.searchList);
    }

    /** The texts of each row of a list (without header and footer views), one string a row. */
    static List<String> rows(Activity screen, int listId) {
        ListView view = screen.findViewById(listId);
        ListAdapter adapter = view.getAdapter();
        // A list with header or footer views wraps its adapter; unwrapping leaves only the result
        // rows, which is why ten rows are counted beside the load-more footer.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        List<String> out = new ArrayList<>();
        // Rows are built afresh with no recycled view, so rows off screen are included; a list
        // with no adapter yields an empty result.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // A row's texts are joined with " | " in the order AppDriver.texts gives them, so one
            // contains check can look across the whole row.
            out.add(String.join(" | ", AppDriver.texts(adapter.getView(i, null, view))));
        }
        return out;
    }
}
