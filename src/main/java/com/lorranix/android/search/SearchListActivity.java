/*
 * Base screen for picking one entry from a list of search results, where subclasses supply how a
 * value is stored, formatted and titled. onCreate takes the results from the intent, or runs a
 * search when none were passed. A single result is picked at once, and otherwise the branded list
 * is shown. Every pick runs through onItemClick, which stores the value, copies the static
 * country, state and city into the session, searches again and calls navigateToResults. The static
 * location fields are shared by every instance and subclass.
 */
package com.lorranix.android.search;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorranix.android.BaseActivity;
import com.lorranix.android.Logger;
import com.lorranix.android.config.AppResources.Colors;
import com.lorranix.android.config.AppResources.Ids;
import com.lorranix.android.config.AppResources.LayoutIds;
import com.lorranix.android.config.AppResources.Strings;
import com.lorranix.android.xml.BrandingInfo;

public abstract class SearchListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Read live by ListItemAdapter and onItemClick, so positions index straight into this array;
     * null until loaded.
     */
    protected String results[];
    /**
     * Static, so these keep their values across instances; onItemClick passes country, state and
     * city to the session.
     */
    protected static String searchKeyword;
    protected static String stateName;
    protected static String cityName;
    protected static String countryName;
    protected ListView listView;

    // Called after the user selected a result
    protected abstract void navigateToResults();
    // Called when user selects a result
    protected abstract void selectValue(String value);
    // Called to decorate a list item
    protected abstract String formatItem(String value);
    // Called to decorate the title
    protected abstract void decorateTitle(TextView textView);

    // Called just before the display is loaded
    protected void onBeforeLoad() {
    }

    /**
     * Hook run last, after the adapter, colors and title are in place.
     */
    protected void onListReady() {		
    }

    protected void showStateList() {							
        // Must come first, because every findViewById below looks inside this layout.
        setContentView(LayoutIds.community_search_state);
        onLoadingChanged(false);
        //-- Empty list ; display an error
        if (results == null || results.length == 0) {
            // Reached when the intent passed an empty array, or when a fetched search returned
            // null or nothing.
            showErrorMessage(getString(Strings.no_results_error), true);
            return;
        }
        
        //-- Show background color
        RelativeLayout layout = (RelativeLayout) findViewById(Ids.mainScreen);
        // Brand primary color when a theme exists, else the app background color.
        layout.setBackgroundColor(defaultBrandTheme != null ? defaultBrandTheme.getPrimaryColor() : getResources().getColor(Colors.app_background));

        onBeforeLoad();

        final ListView listView = (ListView) findViewById(Ids.StateListView);
        listView.setAdapter(new ListItemAdapter());
        listView.setOnItemClickListener(this);

        this.listView = (ListView) findViewById(Ids.StateListView);
        this.listView.setOnItemClickListener(this);
        // A zero cache hint keeps the list's own background visible while it scrolls.
        this.listView.setCacheColorHint(0);
        // Default list color, replaced only when the theme has branding with a non-null menu
        // background color; Color.parseColor throws on a malformed string.
        int colorInt = Color.parseColor("#202F87");
        if (defaultBrandTheme != null) {
            BrandingInfo branding = defaultBrandTheme.getBranding();
            String backgroundColor = branding != null ? branding.getMenuBackgroundColor() : null;
            if (backgroundColor != null) {
                colorInt = Color.parseColor(backgroundColor);
            }
        }
        this.listView.setBackgroundColor(colorInt);

        final TextView textView = (TextView) findViewById(Ids.TextView01);
        textView.setTextSize(20);
        textView.setPadding(10, 0, 0, 0);
        textView.setTextColor(defaultBrandTheme != null ? defaultBrandTheme.getTextColor() : getResources().getColor(Colors.app_text_color));
        textView.setBackgroundColor( defaultBrandTheme != null ? defaultBrandTheme.getPrimaryColor() : getResources().getColor(Colors.app_background) );
        // Runs after the default styling, so a subclass can override size, padding and colors.
        decorateTitle(textView);
        onListReady();
    }
    
    /**
     * Skips the list: position 0 goes through the normal selection path with null views. This
     * activity then finishes even if onItemClick caught an error.
     */
    protected void selectOnlyResult() { 
        onBeforeLoad();
        onItemClick(null, null, 0, 0);
        finish();
    }
    
    protected void fetchResults() { 
        // onSearchSuccess picks the display from the array that runSearch stored in results.
        new SplashSearch(this) {
            @Override
            protected void onSearchSuccess() {
                // Null, 0 or 2+ results go to showStateList, which shows the error for null or
                // empty. One result that is "" or "-1" is an error, and any other single result is
                // selected automatically.
                if (results == null || results.length != 1) {
                    // No results, or more than one result
                    showStateList();
                } else if (results[0].length() == 0 || results[0].equals("-1")) {
                    // Only one result, but that result is invalid
                    showErrorMessage(getString(Strings.no_results_error), true);
                } else {
                    // Only one result is valid
                    selectOnlyResult(); 
                }
            }
            @Override
            protected void runSearch() {
                int searchType = getIntent().getIntExtra("searchtype", 0);
                int featuredListings = getIntent().getIntExtra("featuredListings", 0);
                // The flag is true only when the extra equals 1; an absent extra defaults to 0,
                // which gives false.
                results = session.search(featuredListings == 1);
            }
        }.startSearch();
    }


    /**
     * Reads the outer results field on every call, so it follows whatever array is current.
     */
    public class ListItemAdapter extends BaseAdapter {

        public int getCount() {
            return results == null ? 0 : results.length;
        }

        public Object getItem(int i) {
            return results[i];
        }

        public long getItemId(int i) {
            return i;
        }

        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new TextView is built on each call from the formatItem label; convertView is not
            // reused.
            final String item = formatItem(results[i]);

            final TextView listItem = new TextView(viewGroup.getContext());
            listItem.setText(item);
            listItem.setTextSize(20);
            listItem.setPadding(10, 11, 0, 11);
            listItem.setWidth(420);

            listItem.setBackgroundColor(defaultBrandTheme != null ? defaultBrandTheme.getPrimaryColor() : getResources().getColor(Colors.app_background));
            // Labels under 22 characters get a fixed 55-pixel height; longer ones keep the height
            // their wrapped text needs.
            if (item.length() < 22) {
                listItem.setHeight(55);
            }
            return listItem;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Routing: a missing extra fetches results, exactly one entry is picked at once, and any
        // other count (including zero) goes to showStateList.
        results = intent.getStringArrayExtra("results");
        if (results == null) {
            fetchResults(); 
        }else if (results.length == 1) {
            selectOnlyResult(); 
        } else {
            showStateList();
        }
    }

    /**
     * Order matters: selectValue runs before the static location fields are sent, so any change it
     * makes to them is included.
     */
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        try {
            Logger.log("list select : " + results[position]);
            selectValue(results[position]);

            // Update the address store without clearing it
            session.setLocationFields(countryName, stateName, cityName, null);

            // Repeats the search with the same featured-listings flag as fetchResults before
            // handing off to navigateToResults.
            int featuredListings = getIntent().getIntExtra("featuredListings", 0);
            session.search(featuredListings == 1);    
            navigateToResults();
        } catch (Exception e) {
            // Any exception, including a position outside results, shows the general error and
            // stays on this screen.
            showErrorMessage(getString(Strings.general_search_error), false);
        }
    }
}
