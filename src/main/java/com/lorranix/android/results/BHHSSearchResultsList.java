package com.lorranix.android.results;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorranix.android.Logger;
import com.lorranix.android.api.DataProvider;
import com.lorranix.android.api.SearchService;
import com.lorranix.android.results.enhancedui.adapter.ListingResultAdapter;
import com.lorranix.android.ui.res.UiResources;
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
        // Build the list with its footer, click handling and selection.
        ListView lv = (ListView) findViewById(UiResources.Ids.searchList);

        // While the next page is loading, the list is left alone.
        if (isLoadingNext()) {
            return;
        }

        // An existing adapter is reused and only its results are swapped, so the list keeps its
        // state.
        if (adapter == null) {
            adapter = new SearchResultAdapter(this, searchResults, searchResults.getSearchService());
        } else {
            ((ListingResultAdapter) adapter).setResults(searchResults);
        }

        // The search source falls back to the default search service when there are no results.
        this.searchSource = searchResults != null ? searchResults.getSearchService() : SearchService.getDefaultInstance();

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
        // Restores the previously stored list position after the adapter is set.
        lv.setSelection(position);

        lv.setCacheColorHint(0);

        if (searchSource != null) {
            findViewById(UiResources.Ids.commandBar).setBackgroundColor(
                    0xFF000000);
        }
    }


    @Override
    protected void refineSearch() {
        Analytics.trackEvent(trackingId, "Selected", "Refine");
        Logger.log("Refining results");

        Set<Integer> flags = new HashSet<>();
        flags.add(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Map<String, Object> values = new HashMap<>();
        values.put("defaultView", defaultView);
        values.put("searchType", searchResults.getSearchType());
        values.put("searchparams", searchResults.getSearchParams());

        List<String> stringData = new ArrayList<>();
        stringData.add(this.getPackageName());
        String templateId = ProjectUtil.appConfig.getValue("ADVANCED_SEARCH_SCREEN_TEMPLATE");
        // Template "0" is used when ADVANCED_SEARCH_SCREEN_TEMPLATE is not configured.
        if (templateId == null) {
            templateId = "0";
        }
        stringData.add(templateId);

        ProjectUtil.startActivityWithExtras(this, "AdvancedSearch", values, null, stringData, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSave() {
        Logger.log("Save Search");
        // Saving needs the authenticated session. Any other session is sent to login first.
        if (!DataProvider.jsessionId.equalsIgnoreCase(DataProvider.authenticatedSession)) {
            Analytics.trackEvent("01- Login to User Account", "Where Used", "Save- Search Results");
            ProjectUtil.startActivityByName(this, "ProAuthenticate", null, false);
        } else {
            super.onSave();
        }
    }

}
