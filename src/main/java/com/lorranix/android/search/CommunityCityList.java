/*
 * Turns a flat array of city names into a letter index whose rows read like "A (12 cities)".
 * Picking a letter passes that letter's cities on to CommunityLetterList. onBeforeLoad rewrites
 * the inherited results array before display, and selectValue reads the map built there;
 * subclasses change the noun and the destination.
 */
package com.lorranix.android.search;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class CommunityCityList extends SearchListActivity {
    /**
     * Keyed by the exact first character, so names starting in upper and lower case form separate
     * groups.
     */
    protected Map<Character, List<String>> lettersToCities;
    private String[] letterItems;

    @Override
    protected void decorateTitle(TextView titleView) {
    }

    @Override
    protected void selectValue(String letterPick) {
        // Takes the letter from the first character of the chosen label; that letter is a key
        // because the labels were built from the map's keys.
        Character firstLetter = letterPick.charAt(0);
        letterItems = new String[lettersToCities.get(firstLetter).size()];
        lettersToCities.get(firstLetter).toArray(letterItems);
    }

    @Override
    protected String formatItem(String item) {
        return item;
    }

    @Override
    protected void navigateToResults() {
        int listingCount = getIntent().getIntExtra("featuredListings", 0);
        startScreen(CommunityLetterList.class.getName(), "results", letterItems, "featuredListings", listingCount);
    }

    protected String itemNoun;

    protected void setItemNoun() {
        itemNoun = "cities";
    }

    /**
     * Skips null or empty names. Example: Austin, Albany and Boston give two labels, A (2 cities)
     * and B (1 cities). Hashtable iteration order is arbitrary, hence the final string sort, which
     * orders them by letter.
     */
    @Override
    protected void onBeforeLoad() {
        String[] allCities = results;
        lettersToCities = new Hashtable<Character, List<String>>();
        setItemNoun();

        for (int i = 0; i < allCities.length; i++) {
            if (allCities[i] == null || allCities[i].length() == 0)
                continue;
            Character firstLetter = allCities[i].charAt(0);
            if (lettersToCities.containsKey(firstLetter))
                lettersToCities.get(firstLetter).add(allCities[i]);
            else {
                List<String> forLetter = new ArrayList<String>();
                forLetter.add(allCities[i]);
                lettersToCities.put(firstLetter, forLetter);
            }
        }

        results = new String[lettersToCities.size()];
        int iLetter = 0;
        for (Character firstLetter : lettersToCities.keySet()) {
            List<String> forLetter = lettersToCities.get(firstLetter);
            results[iLetter] = firstLetter + " (" + forLetter.size() + " " + itemNoun + ")";
            iLetter++;
        }
        Arrays.sort(results, 0, results.length);
    }
}
