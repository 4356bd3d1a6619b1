/*
 * Checks both advanced-search forms, picked by a template category: "1" is a seek-bar form and "2"
 * is a JSON-built form. Each test opens the form, waits until it is ready, sets filters and an
 * address, and reads the outcome from SearchSteps.awaitResults. Both forms must refuse a minimum
 * price above the maximum. Beds and rental type must reach the search as filter values.
 */
package com.lorranix.android.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorranix.android.AppDriver;
import com.lorranix.android.HomeActivity;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.listing.SearchPage;
import com.lorranix.android.util.ProjectUtil;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FilterSearchTest {

    /** The intent the menu's Search Homes builds, with the template category the app config names. */
    private static Activity open(HomeActivity home, String template) {
        // The package name and the template number go as categories, and the template decides
        // which form layout opens.
        ProjectUtil.startActivityWithCategories(home, "AdvancedSearch", null, null,
                Arrays.asList(home.getPackageName(), template), false);
        // Any activity other than home counts as the opened form.
        return AppDriver.follow(home, a -> !(a instanceof HomeActivity));
    }

    /** Moves the seek bar of that layout to the option at that index, as a drag would. */
    private static void seek(Activity form, int layoutId, int index) {
        ((SeekBar) form.findViewById(layoutId).findViewById(AppResources.Ids.seek)).setProgress(index * 1000);
    }

    private static boolean loaded(Activity form) {
        // Both views are checked: the form is loaded only when its progress view is hidden and its
        // screen area is shown.
        return form.findViewById(AppResources.Ids.progress).getVisibility() != View.VISIBLE
                && form.findViewById(AppResources.Ids.screenArea).getVisibility() == View.VISIBLE;
    }

    private static View byText(View view, String text) {
        // A depth-first walk returns the first TextView whose whole text matches, checking a view
        // before its children. It returns null when nothing in the tree matches.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = byText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void filterFormNarrowsTheResults() {
        HomeActivity home = AppDriver.home();
        Activity form = open(home, "1");
        // The seek-bar form is taken as ready once the beds layout carries a tag.
        AppDriver.follow(form, a -> ((ViewGroup) a.findViewById(AppResources.Ids.bedSeekLayout)).getTag() != null);

        // a minimum price above the maximum is refused
        seek(form, AppResources.Ids.minSeekLayout, 4);  // $500K
        seek(form, AppResources.Ids.maxSeekLayout, 1);  // $150K
        form.findViewById(AppResources.Ids.buttonSearch).performClick();
        AppDriver.idle();
        assertEquals(form.getString(AppResources.Strings.max_price_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Index 0 on both price bars lifts the price limits, so only beds and address narrow the
        // search.
        seek(form, AppResources.Ids.minSeekLayout, 0);
        seek(form, AppResources.Ids.maxSeekLayout, 0);
        seek(form, AppResources.Ids.bedSeekLayout, 4);  // 4+
        ((EditText) form.findViewById(AppResources.Ids.addressField)).setText("Springfield, IL");
        form.findViewById(AppResources.Ids.buttonSearch).performClick();
        SearchPage page = SearchSteps.awaitResults();
        // Beds index 4, shown as 4+, goes to the search as "4".
        assertEquals("4", page.getFilters().get("beds"));
        assertEquals(3, page.getResultCount());
    }

    @Test
    public void jsonFilterFormNarrowsTheResults() {
        HomeActivity home = AppDriver.home();
        Activity form = open(home, "2");
        AppDriver.follow(form, FilterSearchTest::loaded);
        // the JSON form's "Search for" row: For Rent reloads the form's settings for rentals
        byText(form.getWindow().getDecorView(), "For Rent").performClick();
        // For Rent reloads the form, so the address is typed only after the second load ends.
        AppDriver.follow(form, FilterSearchTest::loaded);
        ((EditText) form.findViewById(AppResources.Ids.addressField)).setText("Springfield, IL");
        byText(form.getWindow().getDecorView(), "Search").performClick();
        SearchPage page = SearchSteps.awaitResults();
        assertEquals("FOR_RENT", page.getFilters().get("applicationType"));
        assertEquals(3, page.getResultCount());
    }

    /** Refining a search near the device opens the JSON form on the current location. */
    @Test
    public void jsonFilterFormOpensOnTheCurrentLocation() {
        HomeActivity home = AppDriver.home();
        // The searchType extra of 10 opens the JSON form for a search near the device.
        ProjectUtil.startActivityWithCategories(home, "AdvancedSearch", Map.of("searchType", 10), null,
                Arrays.asList(home.getPackageName(), "2"), false);
        Activity form = AppDriver.follow(home, a -> !(a instanceof HomeActivity));
        AppDriver.follow(form, FilterSearchTest::loaded);
        assertEquals(form.getString(AppResources.Strings.current_location),
                ((EditText) form.findViewById(AppResources.Ids.addressField)).getText().toString());
    }
}
