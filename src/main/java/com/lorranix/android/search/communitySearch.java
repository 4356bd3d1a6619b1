/*
 * Fills in the SearchListActivity hooks for the state level of the community search. It clears the
 * session's location before fetching the list, keeps the chosen value, and opens CommunityCityList
 * with the featured-listing count passed on unchanged.
 */
package com.lorranix.android.search;

import android.widget.TextView;

/**
 * First screen of the community search: the states. The state picked becomes the keyword of the
 * later titles and the state of the location that the city and neighborhood lists build on.
 */
public class communitySearch extends SearchListActivity {

    @Override
    protected void fetchResults() {
        // The state list is asked for with no location set.
        session.setLocationFields(null, null, null, null);
        super.fetchResults();
    }

    @Override
    protected void decorateTitle(TextView titleView) {
    }

    @Override
    protected void selectValue(String value) {
        // The chosen state is stored in both searchKeyword and countryName. stateName and cityName
        // are cleared so that no lower-level choice from an earlier pick carries over.
        searchKeyword = value;
        countryName = value;
        stateName = null;
        cityName = null;
    }

    @Override
    protected String formatItem(String item) {
        return item;
    }

    @Override
    protected void navigateToResults() {
        // The featured-listing count this screen received goes on unchanged, or 0 when the extra
        // is missing.
        int listingCount = getIntent().getIntExtra("featuredListings", 0);
        startScreen(CommunityCityList.class.getName(), "featuredListings", listingCount);
    }
}
