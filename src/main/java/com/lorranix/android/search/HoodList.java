/*
 * Last pick on the neighborhood and school district path: the selected name becomes cityName, and
 * the search results screen opens with search type 3 and the featured listing count carried
 * through.
 */
package com.lorranix.android.search;

import android.widget.TextView;

import com.lorranix.android.results.SearchResults;

public class HoodList extends SearchListActivity {
    @Override
    protected void decorateTitle(TextView titleView) {
    }

    @Override
    protected void selectValue(String letterPick) {
        cityName = letterPick;
    }

    @Override
    protected String formatItem(String item) {
        return item;
    }

    @Override
    protected void navigateToResults() {
        int listingCount = getIntent().getIntExtra("featuredListings", 0);
        startScreen(SearchResults.class.getName(), "searchtype", 3, "featuredListings", listingCount);
    }
}
