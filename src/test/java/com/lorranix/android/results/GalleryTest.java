/*
 * Checks two photo views of search results from one home screen. The first is the photo tab of the
 * combined results screen for a nearby search, stepping to the next home and back. The second is
 * the photo browse reached through the View menu of a zip search's older result list. The test
 * runs under the ShadowTabHosting shadows. The tab's child activity is read through
 * getCurrentActivity, and shows checks a window by joining all its texts and looking for a
 * substring.
 */
package com.lorranix.android.results;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.app.shadows.ShadowTabHosting;
import android.widget.EditText;
import android.widget.ListView;

import com.lorranix.android.AppDriver;
import com.lorranix.android.HomeActivity;
import com.lorranix.android.config.AppResources.Ids;
import com.lorranix.android.results.enhancedui.SearchResultsActivity;
import com.lorranix.android.search.ZipSearch;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The photo gallery tab, the legacy result list and its photo browse. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowTabHosting.class, ShadowTabHosting.Host.class, ShadowTabHosting.Spec.class,
        ShadowTabHosting.Sandbox.class })
public class GalleryTest {

    @Test
    public void galleryAndLegacyListWithPhotoBrowse() {
        HomeActivity home = AppDriver.home();
        // The location is set before the menu tap, so the nearby search starts from these
        // coordinates.
        AppDriver.hostLocation(39.8012, -89.6436);
        AppDriver.tapMenuItem(home, "Homes Near Me");
        Activity screen = AppDriver.follow(home, a -> a instanceof SearchResultsActivity);
        // The photo button switches the combined screen to its photo tab, whose activity is then
        // read as the host's current activity.
        screen.findViewById(Ids.photoButton).performClick();

        // the photo tab: the nearest home with its photos, stepping to the next home and back
        AppDriver.follow(screen, a -> shows(((TabActivity) a).getCurrentActivity(), "12 Oak St")
                && shows(((TabActivity) a).getCurrentActivity(), "1 of 4"));
        // The gallery is taken only after the wait above has seen both the nearest address and its
        // photo counter on it.
        Activity gallery = ((TabActivity) screen).getCurrentActivity();
        assertTrue(AppDriver.describe(gallery), shows(gallery, "$250,000") && shows(gallery, "1 of 4"));
        gallery.findViewById(Ids.nextPropertyLayout).performClick();
        // The wait runs on the host but checks gallery itself, so stepping must update the same
        // tab activity in place.
        AppDriver.follow(screen, a -> shows(gallery, "48 Walnut St") && shows(gallery, "$189,900"));
        gallery.findViewById(Ids.preiousPropertyLayout).performClick();
        AppDriver.follow(screen, a -> shows(gallery, "12 Oak St"));

        // the legacy list of a zip search: its rows, then View > Photo browses the same homes
        AppDriver.tapMenuItem(home, "Zip Code Search");
        // The zip search starts from the same home activity the test began with.
        Activity zip = AppDriver.follow(home, a -> a instanceof ZipSearch);
        ((EditText) zip.findViewById(Ids.SearchZip)).setText("62701");
        zip.findViewById(Ids.SubmitButton).performClick();
        // The wait is for an adapter, not a row count, because rows reads whatever the adapter
        // holds.
        Activity results = AppDriver.follow(zip, a -> a instanceof SearchResults && a.findViewById(Ids.ResultList) != null
                && ((ListView) a.findViewById(Ids.ResultList)).getAdapter() != null);
        List<String> rows = ResultsListTest.rows(results, Ids.ResultList);
        assertTrue(rows.toString(), rows.get(0).contains("12 Oak St") && rows.get(1).contains("48 Walnut St"));
        shadowOf(results).clickMenuItem(7); // View
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        choose.getListView().performItemClick(null, 1, 1); // Photo
        // The photo browse shows every home of the list with its price, so the first home's price
        // appears beside the second's.
        Activity photos = AppDriver.follow(results, a -> a instanceof PhotoView && shows(a, "48 Walnut St"));
        assertTrue(AppDriver.describe(photos), shows(photos, "Price: $250,000") && shows(photos, "Price: $189,900"));
    }

    private static boolean shows(Activity a, String text) {
        // Null is allowed because the tab's current activity may not exist yet while follow polls.
        // Joining with newlines means a text without a newline matches only within one view's
        // text.
        return a != null && String.join("\n", AppDriver.texts(a.getWindow().getDecorView())).contains(text);
    }
}
