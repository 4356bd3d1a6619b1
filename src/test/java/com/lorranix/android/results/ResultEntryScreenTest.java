/*
 * Gets the results intent that a real nearby search produces, then starts ResultEntryScreen
 * directly with a copy of its extras. It checks which screen the entry screen forwards to as the
 * stored default_view_new preference and the intent's defaultView extra change. resultsIntent
 * starts every intent the search launches until the CombinedResultScreen one, which it returns
 * unstarted. enter builds the entry screen, follows to the next activity and requires the entry
 * screen to be finishing. Google Play services checks run through ShadowGooglePlayServicesUtil.
 */
package com.lorranix.android.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.google.android.gms.common.shadows.ShadowGooglePlayServicesUtil;
import com.lorranix.android.AppDriver;
import com.lorranix.android.HomeActivity;
import com.lorranix.android.config.AppResources.Ids;
import com.lorranix.android.results.map.SearchResultsMapNew;
import com.lorranix.android.util.ProjectUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * ResultEntryScreen, which nothing in the app starts, takes the results the app hands to its
 * results screen (a nearby search's "CombinedResultScreen" intent) and forwards them to the list or the map.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGooglePlayServicesUtil.class)
public class ResultEntryScreenTest {

    /** Runs a nearby search from home and returns the intent the app opens its results with, unstarted. */
    static Intent resultsIntent() {
        HomeActivity home = AppDriver.home();
        AppDriver.hostLocation(39.8012, -89.6436);
        AppDriver.tapMenuItem(home, "Homes Near Me");
        // Screens that come before the results are started so the search goes on; the loop ends
        // only when the results intent appears.
        while (true) {
            Intent next = AppDriver.awaitStarted();
            if ("CombinedResultScreen".equals(next.getAction())) {
                return next;
            }
            AppDriver.start(next);
        }
    }

    /** Starts the entry screen with those extras and follows it to the screen it forwards to. */
    static Activity enter(Intent results) {
        // Only the extras are carried over; the action is dropped and the component is the entry
        // screen.
        Intent entry = new Intent(AppDriver.app(), ResultEntryScreen.class).putExtras(results.getExtras());
        // setup takes the activity through create, start and resume, so its forwarding runs before
        // follow looks for the next screen.
        ResultEntryScreen screen = Robolectric.buildActivity(ResultEntryScreen.class, entry).setup().get();
        Activity shown = AppDriver.follow(screen, a -> a != screen);
        assertTrue(screen.isFinishing());
        return shown;
    }

    @Test
    public void forwardsToTheListOrTheMapTheUserPrefers() {
        Intent results = resultsIntent();
        assertEquals("searchresults", results.getStringExtra("chacheParam"));

        // With the preference 0 and defaultView -1, the entry screen must open the list.
        ProjectUtil.putSharedInt(AppDriver.app(), "default_view_new", 0);
        results.putExtra("defaultView", -1);
        Activity list = enter(results);
        assertTrue(AppDriver.describe(list), list instanceof SearchResultsListActivity);
        ListView rows = (ListView) list.findViewById(Ids.searchList);
        // The wait needs more than one row, so the check below sees loaded results and not an
        // empty adapter.
        AppDriver.follow(list, a -> rows.getAdapter() != null && rows.getAdapter().getCount() > 1);
        assertTrue(AppDriver.texts(rows).toString(), String.valueOf(AppDriver.texts(rows)).contains("12 Oak St"));

        // Preference 2, with defaultView still -1, must forward to the map.
        ProjectUtil.putSharedInt(AppDriver.app(), "default_view_new", 2);
        Activity map = enter(results);
        assertTrue(AppDriver.describe(map), map instanceof SearchResultsMapNew);
        // The map's counter shows the first page of 10 out of the 11 locations.
        AppDriver.follow(map, a -> DetailTest.text(a, Ids.count).equals("Showing 10 of 11"));

        results.putExtra("defaultView", 0); // the caller's choice goes before the preference
        // defaultView 0 gives the list even though the stored preference still says 2.
        assertTrue(enter(results) instanceof SearchResultsListActivity);
    }
}
