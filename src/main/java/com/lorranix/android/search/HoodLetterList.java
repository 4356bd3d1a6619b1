/*
 * Reuses CommunityCityList's letter grouping for neighborhood names, labels each group with
 * Neighborhoods, and sends the chosen letter's names to HoodList.
 */
package com.lorranix.android.search;

import android.widget.TextView;

import java.util.List;

public class HoodLetterList extends CommunityCityList {
    private String[] letterHoods;

    @Override
    protected void decorateTitle(TextView titleView) {
        titleView.setText("Neighborhoods in " + stateName);
    }

    @Override
    protected void selectValue(String letterPick) {
        // Same lookup as the parent, but the names go into this class's own array, which
        // navigateToResults passes on.
        Character firstLetter = letterPick.charAt(0);
        List<String> forLetter = lettersToCities.get(firstLetter);
        letterHoods = new String[forLetter.size()];
        forLetter.toArray(letterHoods);
    }

    @Override
    protected void navigateToResults() {
        int listingCount = getIntent().getIntExtra("featuredListings", 0);
        startScreen(HoodList.class.getName(), "results", letterHoods, "featuredListings", listingCount);
    }

    @Override
    protected void setItemNoun() {
        itemNoun = "Neighborhoods";
    }
}
