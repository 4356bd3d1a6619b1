package com.lorranix.android.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import androidx.viewpager.widget.ViewPager;
import android.widget.ListView;
import android.widget.TableLayout;

import com.lorranix.android.AppDriver;
import com.lorranix.android.HomeActivity;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.listing.SearchPage;
import com.lorranix.android.results.SearchResults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RefineTest {

    @Test
    public void refiningTheResultsNarrowsThem() {
        HomeActivity home = AppDriver.home();
        AppDriver.tapMenuItem(home, "Zip Code Search");
        Activity zip = AppDriver.follow(home, a -> a instanceof ZipSearch);
        ((EditText) zip.findViewById(AppResources.Ids.SearchZip)).setText("62712");
        zip.findViewById(AppResources.Ids.SubmitButton).performClick();
        Activity results = AppDriver.follow(zip, a -> a instanceof SearchResults
                && a.findViewById(AppResources.Ids.ResultList) != null
                && ((ListView) a.findViewById(AppResources.Ids.ResultList)).getAdapter() != null);
        // 62712 has four homes for sale
        ListView list = results.findViewById(AppResources.Ids.ResultList);
        assertEquals(4, list.getAdapter().getCount() - list.getFooterViewsCount() - list.getHeaderViewsCount());
        shadowOf(results).clickMenuItem(2);
        // Refine opens once, with the search's filters
        Intent opened = AppDriver.awaitStarted();
        assertEquals("62712", ((java.util.Map<?, ?>) opened.getSerializableExtra("searchparams")).get("zip"));
        Activity refine = AppDriver.follow(AppDriver.start(opened), a -> a instanceof RefineSearch && !a.isFinishing()
                && a.findViewById(AppResources.Ids.filterssegment) != null
                && ((TableLayout) a.findViewById(AppResources.Ids.filterssegment)).getChildCount() > 0);

        // a minimum price above the maximum is refused
        SearchSteps.filter(refine, "Min price", "$500K");
        SearchSteps.filter(refine, "Max price", "$150K");
        refine.findViewById(AppResources.Ids.submit).performClick();
        AppDriver.idle();
        assertEquals("Max. Price should be greater than or equal to Min. Price",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        SearchSteps.filter(refine, "Min price", "Any");
        SearchSteps.filter(refine, "Max price", "Any");
        SearchSteps.filter(refine, "Beds", "4+");
        SearchSteps.filter(refine, "Home size", "2,000+ sqft");
        refine.findViewById(AppResources.Ids.submit).performClick();
        SearchPage page = SearchSteps.awaitResults();
        // the refined search keeps the zip, adds the filters, and finds the one home there with 4+ beds
        assertEquals("62712", page.getFilters().get("zip"));
        assertEquals("4", page.getFilters().get("beds"));
        assertEquals("2000", page.getFilters().get("homeSize"));
        assertEquals(1, page.getResultCount());

        // home again, "Homes by Type": the pop-up's search keeps none of the filters refined above
        shadowOf(AppDriver.app()).clearNextStartedActivities();
        Activity popup = homesByType(home);
        ListView choices = popup.findViewById(AppResources.Ids.refinelist);
        choices.performItemClick(null, 2, 2); // Townhouse
        choices.performItemClick(null, 3, 3); // Multi-family
        ((EditText) popup.findViewById(AppResources.Ids.addressField)).setText("Springfield, IL");
        popup.findViewById(AppResources.Ids.search).performClick();
        page = SearchSteps.awaitResults();
        assertEquals(null, page.getFilters().get("homeSize"));
        assertEquals(2, page.getResultCount());
    }

    /** Opens the refine pop-up of the home's "Homes by Type" item, on the grid's third page. */
    private static Activity homesByType(HomeActivity home) {
        // the grid may be rebuilt while its icons load
        AppDriver.follow(home, a -> {
            ((ViewPager) a.findViewById(AppResources.Ids.viewflow)).setCurrentItem(2);
            AppDriver.idle();
            return AppDriver.texts(a.getWindow().getDecorView()).contains("[Homes by Type]");
        });
        AppDriver.tapMenuItem(home, "Homes by Type");
        return AppDriver.follow(home, a -> a instanceof PopupRefineActivity);
    }

    /** A menu item with refine settings opens the refine pop-up; its choices go with the search. */
    @Test
    public void refinePopupFromTheMenuSendsTheChoices() {
        Activity popup = homesByType(AppDriver.home());
        ListView choices = popup.findViewById(AppResources.Ids.refinelist);

        // nothing chosen: the pop-up asks for a choice
        popup.findViewById(AppResources.Ids.search).performClick();
        AppDriver.idle();
        assertEquals(popup.getString(AppResources.Strings.select_one_str) + "Property type "
                + popup.getString(AppResources.Strings.to_perform_search_str),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        choices.performItemClick(null, 1, 1); // Condo
        ((EditText) popup.findViewById(AppResources.Ids.addressField)).setText("Springfield, IL");
        popup.findViewById(AppResources.Ids.search).performClick();
        SearchPage page = SearchSteps.awaitResults();
        // the three Springfield condos (Madison's is out of the area)
        assertEquals("CONDO", page.getFilters().get("propertyType"));
        assertEquals(3, page.getResultCount());
    }
}
