/*
 * Lists cities whose raw entries have the form name,flags and shows only the name. Picking one
 * sets stateName and the interstitial's flags, then opens CommunityInterstitial.
 */
package com.lorranix.android.search;

import android.widget.TextView;

public class CommunityLetterList extends SearchListActivity {
    private void applyFlags(String cityFlags) {
        // The flags text needs at least three characters: its first enables school districts and
        // its third enables neighborhoods, in the order passed to setFlags.
        boolean communityFeatured = cityFlags.charAt(0) == '1';
        boolean citiesFeatured = cityFlags.charAt(2) == '1';
        CommunityInterstitial.setFlags(citiesFeatured, communityFeatured);

    }

    @Override
    protected void decorateTitle(TextView titleView) {
        titleView.setText("Select A City in " + searchKeyword);
    }

    @Override
    protected void selectValue(String letterPick) {
        String letterPicked = letterPick;
        stateName = letterPicked.substring(0, letterPicked.indexOf(','));
        applyFlags(letterPicked.substring(letterPicked.indexOf(',') + 1));
    }

    @Override
    protected String formatItem(String item) {
        return item.indexOf(',') >= 0 ? item.substring(0, item.indexOf(',')) : "";
    }

    @Override
    protected void navigateToResults() {
        int listingCount = getIntent().getIntExtra("featuredListings", 0);
        // A one-slot placeholder array; CommunityInterstitial replaces results in onBeforeLoad.
        startScreen(CommunityInterstitial.class.getName(), "results", new String[1], "featuredListings", listingCount);
    }
}
