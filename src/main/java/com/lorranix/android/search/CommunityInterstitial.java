/*
 * Offers the next step after a city is chosen: search the whole place, browse neighborhoods or
 * school districts, or refine. Which options appear comes from static flags that
 * CommunityLetterList sets before starting this screen. navigateToResults matches the picked text
 * against the same labels onBeforeLoad writes.
 */
package com.lorranix.android.search;

import android.widget.TextView;

import com.lorranix.android.results.SearchResults;

public class CommunityInterstitial extends SearchListActivity {
    /**
     * Static, so the values set for the last chosen city apply to every instance until they are
     * set again.
     */
    private static boolean featuredOnly, hasSchoolDistricts;
    private String selectedOption;

    protected static void setFlags(boolean featuredSelection, boolean districts) {
        featuredOnly = featuredSelection;
        hasSchoolDistricts = districts;
    }

    @Override
    protected void decorateTitle(TextView titleView) {
        titleView.setText(stateName + ", " + searchKeyword);
    }

    @Override
    protected void selectValue(String letterPick) {
        selectedOption = letterPick;
    }

    @Override
    protected String formatItem(String item) {
        return item;
    }

    @Override
    protected void navigateToResults() {
        int listingCount = getIntent().getIntExtra("featuredListings", 0);

        // The first option is compared with the stored label because its text contains stateName.
        if (selectedOption.equals(results[0]))
            startScreen(SearchResults.class.getName(), "searchtype", 3, "featuredListings", listingCount);
        if (selectedOption.equals("Neighborhoods"))
            startScreen(HoodLetterList.class.getName(), "searchtype", 2, "featuredListings", listingCount);
        if (selectedOption.equals("School Districts"))
            startScreen(HoodList.class.getName(), "searchtype", 3, "featuredListings", listingCount);
        if (selectedOption.equals("Advanced (Refine)"))
            startScreen(RefineSearch.class.getName(), "searchtype", SearchResults.getCurrentSearchType());
    }

    @Override
    protected void onBeforeLoad() {
        // Two fixed rows plus one per enabled flag. Example: featured true and districts false
        // give Search all of X, Neighborhoods, Advanced (Refine).
        int itemCount = (featuredOnly) ? 3 : 2;
        itemCount = (hasSchoolDistricts) ? itemCount + 1 : itemCount;
        results = new String[itemCount];
        results[0] = "Search all of " + stateName;
        int iResult = 1;
        if (featuredOnly) {
            results[iResult++] = "Neighborhoods";
        }
        if (hasSchoolDistricts) {
            results[iResult++] = "School Districts";
        }
        results[iResult++] = "Advanced (Refine)";
    }

    @Override
    protected void selectOnlyResult() {
        // Rebuilds the options and shows the list instead of picking the single result
        // automatically.
        onBeforeLoad();
        showStateList();
    }
}
