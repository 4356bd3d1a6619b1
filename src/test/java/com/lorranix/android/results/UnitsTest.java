/*
 * Runs a zip search from home, finds the result row of the multi-unit building, opens its unit
 * list and then one unit's detail. Each step waits in AppDriver.follow until the next screen has
 * its list adapter set, because results are filled in after the activity starts.
 */
package com.lorranix.android.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.lorranix.android.AppDriver;
import com.lorranix.android.HomeActivity;
import com.lorranix.android.config.AppResources.Ids;
import com.lorranix.android.results.enhancedui.AdvancedListActivity;
import com.lorranix.android.search.ZipSearch;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The units of a multi-unit location. */
@RunWith(RobolectricTestRunner.class)
public class UnitsTest {

    @Test
    public void aBuildingsRowListsItsUnits() {
        HomeActivity home = AppDriver.home();
        AppDriver.tapMenuItem(home, "Zip Code Search");
        Activity zip = AppDriver.follow(home, a -> a instanceof ZipSearch);
        ((EditText) zip.findViewById(Ids.SearchZip)).setText("62712");
        zip.findViewById(Ids.SubmitButton).performClick();
        // Waiting for a SearchResults instance alone is not enough: the list and its adapter
        // appear only after the search returns, and the row lookup below needs them.
        SearchResults results = (SearchResults) AppDriver.follow(zip,
                a -> a instanceof SearchResults && a.findViewById(Ids.ResultList) != null
                        && ((ListView) a.findViewById(Ids.ResultList)).getAdapter() != null);
        // row stays -1 if no result's street matches; if several match, the loop keeps the last
        // one.
        int row = -1;
        for (int i = 0; i < results.searchResults.countChildren(); i++) {
            if (results.searchResults.getChild(i).getStreet().contains("Lake Shore")) {
                row = i;
            }
        }

        // the building's row opens its units, loaded from the server
        ListView list = results.findViewById(Ids.ResultList);
        // The click passes a null view, so it depends on the list's item-click handling using only
        // the position.
        list.performItemClick(null, row, row);
        AdvancedListActivity units = (AdvancedListActivity) AppDriver.follow(results,
                a -> a instanceof AdvancedListActivity && a.findViewById(Ids.ResultList) != null
                        && ((ListView) a.findViewById(Ids.ResultList)).getAdapter() != null);
        List<String> rows = ResultsListTest.rows(units, Ids.ResultList);
        // The unit list shows one disclaimer row besides the units, hence four rows for three
        // units.
        assertEquals(rows.toString(), 4, rows.size()); // three units and the disclaimer
        String all = rows.toString();
        assertTrue(all, all.contains("Units 1A") && all.contains("Units 2B") && all.contains("Units 3C"));
        assertTrue(all, all.contains("$175,000") && all.contains("$198,000") && all.contains("$239,000"));

        // a unit opens its own detail
        int unit = rows.get(0).contains("Units 2B") ? 0 : rows.get(1).contains("Units 2B") ? 1 : 2;
        ((ListView) units.findViewById(Ids.ResultList)).performItemClick(null, unit, unit);
        Activity detail = AppDriver.follow(units, a -> a instanceof ResultDetailNew);
        String shown = AppDriver.describe(detail);
        assertTrue(shown, shown.contains("100 Lake Shore Dr #2B") && shown.contains("$198,000"));
    }
}
