/*
 * Specialises the search-results list. setupList binds results to a reused adapter, adds a footer,
 * routes item taps to onItemSelected and restores the saved position. refineSearch opens the
 * AdvancedSearch screen with the current search's id, filters and view. onSave sends users without
 * an authenticated session to ProAuthenticate instead of saving.
 */
package com.lorranix.android.results;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorranix.android.Logger;
import com.lorranix.android.api.DataProvider;
import com.lorranix.android.api.SearchService;
import com.lorranix.android.results.enhancedui.adapter.ListingResultAdapter;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.ProjectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BHHSSearchResultsList extends SearchResultsListActivity {

    @Override
    protected void setupList() {
        ListView lv = (ListView) findViewById(AppResources.Ids.searchList);

        // When the search reports an error, the list is left alone.
        if (showSearchError()) {
            return;
        }

        // The adapter is created once and later only handed the new results.
        if (adapter == null) {
            adapter = new SearchResultAdapter(this, searchResults, searchResults.getSource());
        } else {
            ((ListingResultAdapter) adapter).setResults(searchResults);
        }

        // The brand falls back to the default brand when there are no results.
        this.brand = searchResults != null ? searchResults.getSource() : SearchService.getBrandTheme();

        // The footer is added before setAdapter; on Android versions before 4.4, adding it
        // afterwards throws.
        createFooter();
        lv.addFooterView(footerView);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> listview, View view, int position, long id) {
                onItemSelected(position);

            }
        });

        footerView.setFocusableInTouchMode(false);
        lv.setAdapter(adapter);
        // Restores the scroll position held in the position field.
        lv.setSelection(position);

        // A zero cache color hint is transparent, so no solid background is drawn behind rows
        // while scrolling.
        lv.setCacheColorHint(0);

        // A branded result set gets an opaque black command bar.
        if (brand != null) {
            findViewById(AppResources.Ids.commandBar).setBackgroundColor(
                    0xFF000000);
        }
    }


    @Override
    protected void refineSearch() {
        Analytics.trackEvent(trackingId, "Selected", "Refine");
        Logger.log("Refining results");

        Set<Integer> flags = new HashSet<>();
        // CLEAR_TOP is handed to the launch helper together with the values below.
        flags.add(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Map<String, Object> values = new HashMap<>();
        values.put("defaultView", defaultView);
        values.put("searchType", searchResults.getSearchId());
        values.put("searchparams", searchResults.getFilters());

        List<String> stringData = new ArrayList<>();
        stringData.add(this.getPackageName());
        // An unset template id defaults to "0"; the package name and template id travel as string
        // data.
        String templateId = ProjectUtil.appConfig.getValue("ADVANCED_SEARCH_SCREEN_TEMPLATE");
        if (templateId == null) {
            templateId = "0";
        }
        stringData.add(templateId);

        ProjectUtil.startActivityWithCategories(this, "AdvancedSearch", values, flags, stringData, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSave() {
        Logger.log("Save Search");
        // The user counts as signed in only when jsessionId equals authenticatedSession, ignoring
        // case. Otherwise the login event is tracked and ProAuthenticate opens instead of saving.
        if (!DataProvider.jsessionId.equalsIgnoreCase(DataProvider.authenticatedSession)) {
            Analytics.trackEvent("01- Login to User Account", "Where Used", "Save- Search Results");
            ProjectUtil.startActivityWithExtras(this, "ProAuthenticate", null, false);
        } else {
            super.onSave();
        }
    }

}
