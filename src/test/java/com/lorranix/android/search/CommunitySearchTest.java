/*
 * Drives the community browser from the home menu down to one neighborhood's listings, checking
 * the rows of each list screen along the way. Every list screen is read and tapped through the
 * same StateListView id. The rows helper collects a list's texts, and pick taps a row by its exact
 * text. pickAndFollow taps a row, then asks AppDriver.follow for the next screen of the given
 * class that already shows rows.
 */
package com.lorranix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorranix.android.AppDriver;
import com.lorranix.android.HomeActivity;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.results.SearchResults;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommunitySearchTest {

    @Test
    public void statesCitiesAndNeighborhoodsLeadToTheHomesOfThePickedNeighborhood() {
        HomeActivity home = AppDriver.home();
        AppDriver.tapMenuItem(home, "Communities");
        // The state screen counts only once its list has rows, so a screen that has not filled its
        // list yet is not returned.
        Activity states = AppDriver.follow(home, a -> a instanceof communitySearch && rows(a).size() > 0);
        assertEquals(List.of("IL", "WI"), rows(states));

        Activity letters = pickAndFollow(states, "IL", CommunityCityList.class);
        assertEquals(List.of("R (1 cities)", "S (1 cities)"), rows(letters));

        // one city under S: it is taken at once, and its flags offer neighborhoods and school districts
        Activity options = pickAndFollow(letters, "S (1 cities)", CommunityInterstitial.class);
        assertEquals(List.of("Search all of Springfield", "Neighborhoods", "School Districts", "Advanced (Refine)"), rows(options));
        assertEquals("Springfield, IL", ((TextView) options.findViewById(AppResources.Ids.TextView01)).getText().toString());

        Activity hoods = pickAndFollow(options, "Neighborhoods", HoodLetterList.class);
        assertEquals(List.of("D (1 Neighborhoods)", "E (1 Neighborhoods)", "L (1 Neighborhoods)", "W (1 Neighborhoods)"), rows(hoods));

        // one neighborhood under L: its homes open at once
        pick(hoods, "L (1 Neighborhoods)");
        // Matching on an address from the picked neighborhood, not only on the class, keeps the
        // test from taking a results screen that is still empty.
        Activity results = AppDriver.follow(hoods, a -> a instanceof SearchResults
                && AppDriver.texts(a.getWindow().getDecorView()).toString().contains("22 Sunset Blvd, Springfield, IL"));
        String shown = AppDriver.texts(results.getWindow().getDecorView()).toString();
        assertTrue(shown, shown.contains("100 Lake Shore Dr, Springfield, IL"));
        assertFalse(shown, shown.contains("Oak St") || shown.contains("Mill Rd") || shown.contains("Madison"));
    }

    /** The rows a list screen shows. */
    private static List<String> rows(Activity list) {
        View view = list.findViewById(AppResources.Ids.StateListView);
        // A screen without the list view yields an empty list, which the follow predicates read as
        // not ready.
        return view == null ? List.of() : AppDriver.texts(view);
    }

    private static Activity pickAndFollow(Activity list, String row, Class<? extends Activity> next) {
        pick(list, row);
        // Requiring rows keeps the lookup from returning the new screen before its adapter is
        // filled.
        return AppDriver.follow(list, a -> next.isInstance(a) && rows(a).size() > 0);
    }

    /** Taps the row showing that text. */
    private static void pick(Activity list, String row) {
        ListView view = list.findViewById(AppResources.Ids.StateListView);
        ListAdapter adapter = view.getAdapter();
        // Each row view is built fresh from the adapter and its whole text compared, so a label
        // such as "S (1 cities)" must match exactly. The first match is clicked with its index as
        // both position and id.
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, view);
            if (row.equals(((TextView) item).getText().toString())) {
                view.performItemClick(item, i, i);
                return;
            }
        }
        // The failure message lists the rows that were there, to show what the screen offered
        // instead.
        throw new AssertionError("no row " + row + " in " + rows(list));
    }
}
