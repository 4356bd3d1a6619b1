/*
 * Builds a form with one spinner per filter in an OptionCatalog and turns the user's choices into
 * search parameters. The catalog is taken from AppCache under the intent's "chacheParam" name; on
 * a miss it is fetched through SplashSearch, and buildFilterForm runs once it is present.
 * onItemSelected records each spinner's label by parameter name in selectedFilters. On submit the
 * price range is checked, the choices are written to the session's extra parameters, and
 * AddressValidateAndSearch is started with the search type and default view.
 */
package com.lorranix.android.search;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lorranix.android.BaseActivity;
import com.lorranix.android.api.OptionCatalog;
import com.lorranix.android.api.SearchService;
import com.lorranix.android.api.SelectOption;
import com.lorranix.android.config.AppResources.Drawables;
import com.lorranix.android.config.AppResources.Ids;
import com.lorranix.android.config.AppResources.LayoutIds;
import com.lorranix.android.results.SearchResults;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.AppCache;
import com.lorranix.android.util.ProjectUtil;

import java.util.HashMap;
import java.util.Map;

public class RefineSearch extends BaseActivity implements OnClickListener, OnItemSelectedListener {

    /**
     * Maps a filter's parameter name (the adapter's getValue) to the label chosen in its spinner.
     */
    private Map<String, String> selectedFilters = new HashMap<String, String>();

    private Button submitButton;
    public OptionCatalog filterList;

    /**
     * -1 means no view came with the intent; onCreate then reads the saved "default_view_new"
     * setting.
     */
    private int defaultView = -1;
    private int searchTypeId;

    /**
     * Location and type filters (COUNTRY, DATA_TYPE, CITY, STATE) are skipped because other
     * screens set them. Each other filter gets a labelled spinner row, preselected from the
     * session's current value for that parameter, or the first entry when none is set.
     */
    private void buildFilterForm() {
        setContentView(LayoutIds.search_refine);
        applyHeaderBar();
        findViewById(Ids.RefineLayout).setBackgroundColor(
                defaultBrandTheme.getSecondaryColor());
        Map<String, String> sp = session.getExtraParams();

        TableLayout tl = (TableLayout) findViewById(Ids.filterssegment);
        for (SelectOption ai: filterList.getItems()) {
            if (ai == null || ai.id.equalsIgnoreCase("COUNTRY")
                    || ai.id.equalsIgnoreCase("DATA_TYPE") ) continue;
            if (ai == null || ai.id.equalsIgnoreCase("CITY")
                                || ai.id.equalsIgnoreCase("STATE")) continue;
            int index = 0;
            Spinner spinner = new Spinner(this);
            String filterVal = sp.get(ai.value);
            if (filterVal != null && filterVal.length() > 0) {
                index = ai.indexOfKey(filterVal);
            }
            RefineAdapter vadapter = new RefineAdapter(this,ai);
            spinner.setAdapter(vadapter);
            spinner.setSelection(index);
            spinner.setOnItemSelectedListener(this);

            TableLayout.LayoutParams tbLP = new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.WRAP_CONTENT,
                    TableLayout.LayoutParams.WRAP_CONTENT);

            TableRow tr = new TableRow(this);

            TextView name = new TextView(this);
            name.setText(ai.getName());
            name.setTextSize(15.0f);
            name.setTextColor(defaultBrandTheme.getTextColor2());
            tr.addView(name, new TableRow.LayoutParams(
                    TableRow.LayoutParams.WRAP_CONTENT,
                    TableRow.LayoutParams.WRAP_CONTENT));
            tr.addView(spinner, new TableRow.LayoutParams(
                    TableRow.LayoutParams.FILL_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT));
            tr.setGravity(Gravity.CENTER);
            tl.addView(tr, tbLP);
        }
        submitButton = (Button) findViewById(Ids.submit);
        submitButton.setOnClickListener(this);
    }

    /**
     * Also replaces defaultBrandTheme, which buildFilterForm then reads for its colours.
     */
    protected void applyHeaderBar() {
        ViewGroup headerBar = (ViewGroup) findViewById(Ids.HeaderBar);

        if (headerBar != null) {

            defaultBrandTheme = SearchService.getBrandTheme();
            if (defaultBrandTheme != null) {
                headerBar.setBackgroundColor(defaultBrandTheme.getHeaderColor());

                Bitmap headerIcon = BitmapFactory.decodeResource(
                        getResources(), Drawables.login_header);

                Drawable headerDrawable = new BitmapDrawable(getResources(), headerIcon);
                if (headerDrawable != null) {
                    ImageView hIcon = (ImageView) headerBar
                            .findViewById(Ids.headerimage);
                    hIcon.setImageDrawable(headerDrawable);
                }
            }
        }
    }

    /**
     * A missing minimum counts as 0 and a missing maximum as 99999999, so one side alone always
     * passes. Example: minPrice "500000" with maxPrice "200000" shows the error and blocks the
     * submit.
     */
    public boolean validatePriceRange() {
        String minPrice = null;
        String maxPrice = null;
        if (selectedFilters != null) {
            minPrice = selectedFilters.get("minPrice");
        }
        if (selectedFilters != null) {
            maxPrice = selectedFilters.get("maxPrice");
        }
        if (maxPrice == null) {
            maxPrice = "99999999";
        }
        if (minPrice == null) {
            minPrice = "0";
        }
        int nminPrice = Integer.parseInt(minPrice);
        int nmaxPrice = Integer.parseInt(maxPrice);
        if (nminPrice > nmaxPrice) {
            showErrorMessage("Max. Price should be greater than or equal to Min. Price", false);
            return false;
        }
        return true;
    }


    @Override
    public void onClick(View v) {
        if(v.getId() == Ids.submit) {
            if (validatePriceRange()) {
                // selectedFilters is filled by the spinner listeners once their selection is set.
                // Each entry maps a parameter name to its chosen label.
                for(final Map.Entry<String, String> entry : selectedFilters.entrySet()) {
                    String val = entry.getKey();
                    String key = entry.getValue();
                    // These labels mean no limit, so the parameter is removed from the session
                    // instead of being sent; each kept parameter is logged twice, once with its
                    // value and once under "Summary".
                    if("0".endsWith(key) || "Any".equals(key) || "99999999".equals(key)){
                        session.removeExtraParam(val);
                    }else {
                        session.addExtraParam(val, key);
                        Analytics.logEvent("01-Refine Results",val, key);
                        Analytics.logEvent("01-Refine Results", "Summary", val);
                    }
                }
                Map<String, Object> params = new HashMap<String, Object>();
                // The search type and default view are passed on so the next screen searches and
                // displays the same way.
                params.put("searchtype", searchTypeId);
                params.put("defaultView", defaultView);
                ProjectUtil.startActivityWithExtras(this, "AddressValidateAndSearch", params,true);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        defaultView = getIntent().getIntExtra("defaultView", -1);
        if (defaultView == -1) {
            defaultView = ProjectUtil.getSharedInt(this, "default_view_new");
        }
        searchTypeId = getIntent().getIntExtra("searchtype", SearchResults.getCurrentSearchType());
        // The extra name is spelled "chacheParam" and must match what the launching screen puts in
        // the intent.
        String cacheName = getIntent().getStringExtra("chacheParam");
        filterList = (OptionCatalog) AppCache.getInstance().get(cacheName);
        SplashSearch search = new SplashSearch(this) {
            @Override
            protected void runSearch() {
                filterList = session.getRefinedSettingsFromParams();
            }

            @Override
            protected void onSearchSuccess() {
                buildFilterForm();
            }
        };

        // A cache hit builds the form at once without the loading splash.
        if (filterList == null) {
            search.progressMessage = "Loading Refine Options...";
            search.startSearch();
        } else {
            search.onSearchSuccess();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The label is taken at the spinner's current selection, and its adapter supplies the
        // parameter name it is stored under, replacing any earlier pick for that filter.
        int currentSelection = parent.getSelectedItemPosition();

        String val = ((RefineAdapter)parent.getAdapter()).getLabelAt(currentSelection);
        if (selectedFilters == null) {
            selectedFilters = new HashMap<String, String>();
        }
        selectedFilters.put(((RefineAdapter)parent.getAdapter()).getValue(), val);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
