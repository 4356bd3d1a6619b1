/*
 * Builds a two-tab screen for finding agents (tab 0, tag AGENT) or offices (tab 1, tag OFFICE),
 * configured from a Response taken from AppCache under the key passed in the "chacheParam" extra.
 * onCreate wires the buttons, builds refine-filter rows from the response, sets the tab titles and
 * hides one tab depending on the AGENT_OFFICE_SEARCH config value or the "mode" extra. A search
 * gathers names, address or GPS coordinates, the country stored on the flag view and the refine
 * values into one parameter map. It posts that map to OfficeSearch.action or AgentSearch.action
 * through SplashSearch, then either opens the results screen or shows an address picker that edits
 * the same map and searches again. The country and city dialogs update the flags, address fields
 * and GPS buttons of both tabs together, and the flag's tag later decides whether the typed text
 * is sent as an address or as a city plus country.
 */
package com.lorranix.android.search;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.bumptech.glide.Glide;
import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.AppApplication;
import com.lorranix.android.Logger;
import com.lorranix.android.api.BrandTheme;
import com.lorranix.android.api.SearchService;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.results.adapter.AddressListAdapter;
import com.lorranix.android.util.AppCache;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.GpsManager;
import com.lorranix.android.util.LocationListener;
import com.lorranix.android.util.PermissionHelper;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.widget.RefineFilterView;
import com.lorranix.android.xml.Address;
import com.lorranix.android.xml.Addresses;
import com.lorranix.android.xml.AgentOfficeRefines;
import com.lorranix.android.xml.BrandInfoImage;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.Country;
import com.lorranix.android.xml.OfficeagentRefines;
import com.lorranix.android.xml.RefineOptions;
import com.lorranix.android.xml.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own click, tab-change and location listener. onResume registers it with the
 * GpsManager and onPause detaches it, so onLocationChanged only updates currentLocation while the
 * screen is in the foreground.
 */
public class DynamicOfficeAgentSearch extends AppActivity implements
        View.OnClickListener, TabHost.OnTabChangeListener, LocationListener {

    /**
     * Created in onCreate and reused by listenGPS; onRequestPermissionsResult forwards every
     * result to it so the callback given to start can run.
     */
    PermissionHelper permissionHelper;

    /**
     * Wraps the application's shared location client; supplies the last known location to
     * setupCountryButtons and listenGPS, and pushes updates to onLocationChanged between onResume
     * and onPause.
     */
    private GpsManager locationProvider = null;

    /**
     * Last known position. onSearch turns it into latitude and longitude only when the address
     * field holds the current_location text; while it is null those parameters are left out.
     */
    private Location currentLocation = null;

    /**
     * Points at the address EditText of the tab last selected; onTabChanged reassigns it, so
     * clearAddress, listenGPS, onActivityResult and onSearch act on that tab's field.
     */
    private EditText addressField = null;

    /**
     * Shared service instance that the SplashSearch subclass in runSearch uses for both search
     * actions.
     */
    protected SearchService apiClient = null;

    /**
     * Holds the address picker dialog so its row click handler can cancel it before searching
     * again.
     */
    protected AlertDialog dialog = null;

    /**
     * Tab index 0 shows content tab1 (agents) and index 1 shows tab2 (offices); runSearch and
     * onSearch choose the endpoint and input fields by this index.
     */
    TabHost tabHost = null;

    private int selectedTabIndex = 0;

    /**
     * Sent as the resultsize parameter of every search, as an Integer.
     */
    private int resultSize = 10;

    /**
     * Configuration response read from the cache in onCreate; when it is null the filter areas and
     * both country buttons are hidden.
     */
    Response response = null;

    /**
     * Filter views keyed by "agent" or "office", filled by the populate methods and read by
     * onSearch through collectRefineValues. A key is absent when the response has no refine list
     * for that tab.
     */
    Map<String, List<RefineFilterView>> refineFilters = new HashMap<String, List<RefineFilterView>>();

    /**
     * Parsed from AGENT_OFFICE_SEARCH and 0 when that value is missing or empty. In the code below
     * 2 and 3 keep only the agent tab, 4 and 5 only the office tab, 2, 4 and 6 hide the location
     * row, and 2, 4 and 6 also change the message shown for empty input.
     */
    private Integer searchMode = 0;

    /**
     * Brand theme read in onCreate; applyHeaderBranding does nothing while it is null.
     */
    private BrandTheme appConfig;
    /**
     * Set in onCreate to a white background and black text, with the outlined buttons running from
     * black to white; every view styled in this class uses these values.
     */
    int backgroundColor;
    int textColor;
    private int buttonStartColor;
    private int buttonEndColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Take the response from the cache
        String cacheParam = this.getIntent().getStringExtra("chacheParam");
        // Cast from whatever was cached under the extra's key; null when nothing is there, and
        // each later use checks for that before reading the refines.
        response = (Response) AppCache.getInstance().get(cacheParam);
        // Android requires window features to be requested before setContentView, which is why
        // this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // checkAppKilled must run before setContentView; when it returns true, the rest of setup
        // is skipped.
        if (ProjectUtil.checkAppKilled(this)) {
            return;
        }
        setContentView(AppResources.LayoutIds.dyn_agent_office_home);

        appConfig = SearchService.getBrandTheme();

        backgroundColor = 0xFFFFFFFF;
        textColor = 0xFF000000;
        buttonEndColor = 0xFFFFFFFF;
        buttonStartColor = 0xFF000000;

        apiClient = SearchService.getInstanceOrNull();

        // Casts the Application to AppApplication to reach its location client; this must exist
        // before setupCountryButtons, which asks it for the last location.
        locationProvider = new GpsManager(((AppApplication) getApplication()).locationClient);
        permissionHelper = new PermissionHelper();

        tabHost = (TabHost) findViewById(AppResources.Ids.tabhost1);

        // Both tabs contain views with the same ids, so each lookup is scoped to its tab container
        // first; an activity-wide findViewById would return only the first match.
        findViewById(AppResources.Ids.tab1).findViewById(AppResources.Ids.GPSLocator).setOnClickListener(this);
        findViewById(AppResources.Ids.tab2).findViewById(AppResources.Ids.GPSLocator).setOnClickListener(this);

        // The generic search view in each tab is hidden; the dedicated agentSearch and
        // officeSearch buttons start searches instead.
        findViewById(AppResources.Ids.tab1).findViewById(AppResources.Ids.search).setVisibility(View.GONE);
        findViewById(AppResources.Ids.tab2).findViewById(AppResources.Ids.search).setVisibility(View.GONE);

        Button b1 = (Button) findViewById(AppResources.Ids.tab1).findViewById(AppResources.Ids.agentSearch);
        b1.setBackgroundDrawable(ProjectUtil.createOutlinedBackground(buttonStartColor, buttonEndColor));
        b1.setTextColor(textColor);
        Button b2 = (Button) findViewById(AppResources.Ids.tab2).findViewById(AppResources.Ids.officeSearch);
        b2.setBackgroundDrawable(ProjectUtil.createOutlinedBackground(buttonStartColor, buttonEndColor));
        b2.setTextColor(textColor);

        // Both search buttons route to onClick, which sends them to onSearch; the tab index, not
        // the button, decides which endpoint is used.
        findViewById(AppResources.Ids.agentSearch).setOnClickListener(this);
        findViewById(AppResources.Ids.officeSearch).setOnClickListener(this);
        findViewById(AppResources.Ids.tab1).findViewById(AppResources.Ids.voiceReco).setOnClickListener(this);
        findViewById(AppResources.Ids.tab2).findViewById(AppResources.Ids.voiceReco).setOnClickListener(this);

        // Provisional target; the onTabChanged call at the end of onCreate replaces it with the
        // address field of the tab actually shown.
        addressField = (EditText) findViewById(AppResources.Ids.addressField);

        findViewById(AppResources.Ids.linearLayout2).setBackgroundColor(backgroundColor);

        // Builds each tab's filter rows from the response and records them in refineFilters for
        // onSearch.
        populateAgentFilters((ViewGroup) findViewById(AppResources.Ids.tab1).findViewById(AppResources.Ids.agentDynFilters));
        populateOfficeFilters((ViewGroup) findViewById(AppResources.Ids.tab2).findViewById(AppResources.Ids.officeDynFilters));

        // Needs both locationProvider and response, which are set above.
        setupCountryButtons();

        // A TabHost found by id must be set up before tabs are added to it.
        tabHost.setup();

        // Resource titles are the defaults; the titles of the response's agent and office sections
        // replace them when those sections exist.
        String agentTitle = getString(AppResources.Strings.agent_str);
        String officeTitle = getString(AppResources.Strings.office_str);
        if (response != null) {
            OfficeagentRefines officeAgentSearch = response != null ? response.getOfficeagentRefines() : null;
            AgentOfficeRefines agentSearch = officeAgentSearch != null ? officeAgentSearch.getAgentSearch() : null;
            AgentOfficeRefines officeSearch = officeAgentSearch != null ? officeAgentSearch.getOfficeSearch() : null;
            if (agentSearch != null) {
                agentTitle = agentSearch.getTitle();
            }
            if (officeSearch != null) {
                officeTitle = officeSearch.getTitle();
            }
        }

        // The tags AGENT and OFFICE are the strings onTabChanged compares against, so they must
        // stay in step with that method.
        TabSpec tab1 = tabHost.newTabSpec("AGENT").setIndicator(createTabHeader(agentTitle)).setContent(AppResources.Ids.tab1);
        tabHost.addTab(tab1);
        TabSpec tab2 = tabHost.newTabSpec("OFFICE").setIndicator(createTabHeader(officeTitle)).setContent(AppResources.Ids.tab2);
        tabHost.addTab(tab2);

        // new Integer throws NumberFormatException on non-numeric text; a missing or empty value
        // keeps mode 0.
        String searchTypeStr = ProjectUtil.appConfig.getValue("AGENT_OFFICE_SEARCH");
        if (searchTypeStr != null && searchTypeStr.length() > 0) {
            searchMode = new Integer(searchTypeStr);
        }

        // officeOnly hides the agent tab and opens the office tab, agentOnly hides the office tab
        int officeOnly = 0;
        // A mode extra of 19 forces agent-only and 18 office-only. The agent-only test runs first,
        // so for example searchMode 2 with extra 18 still gives agent-only.
        int agentOnly = 0;
        int agentTabMode = this.getIntent().getIntExtra("mode", 0);
        if (searchMode == 2 || searchMode == 3 || agentTabMode == 19) {
            officeOnly = 0;
            agentOnly = 1;
        } else if (searchMode == 4 || searchMode == 5 || agentTabMode == 18) {
            officeOnly = 1;
            agentOnly = 0;
        }

        TextView findAgent = (TextView) findViewById(AppResources.Ids.tab1).findViewById(AppResources.Ids.agentLabel);
        Button agentSearch = (Button) findViewById(AppResources.Ids.tab1).findViewById(AppResources.Ids.agentSearch);
        findAgent.setText(getString(AppResources.Strings.find_an_str) + " " + agentTitle);
        findAgent.setTextColor(textColor);
        agentSearch.setText(getString(AppResources.Strings.search_for_str) + " " + agentTitle);

        TextView findOffice = (TextView) findViewById(AppResources.Ids.tab2).findViewById(AppResources.Ids.officeLabel);
        findOffice.setText(getString(AppResources.Strings.find_an_str) + " " + officeTitle);
        findOffice.setTextColor(textColor);
        ((EditText) findViewById(AppResources.Ids.tab2).findViewById(AppResources.Ids.officeName)).setHint(officeTitle + " " + getString(AppResources.Strings.name_short_str) + ": " + getString(AppResources.Strings.all_str));
        ((Button) findViewById(AppResources.Ids.tab2).findViewById(AppResources.Ids.officeSearch)).setText(getString(AppResources.Strings.search_for_str) + " " + officeTitle);

        ((EditText) findViewById(AppResources.Ids.tab1).findViewById(AppResources.Ids.fName)).setHint(getString(AppResources.Strings.first_name) + ": " + getString(AppResources.Strings.all_str));
        ((EditText) findViewById(AppResources.Ids.tab1).findViewById(AppResources.Ids.lName)).setHint(getString(AppResources.Strings.last_name) + ": " + getString(AppResources.Strings.all_str));

        ((Button) findViewById(AppResources.Ids.tab1).findViewById(AppResources.Ids.agentSearch)).setText(getString(AppResources.Strings.search_for_str) + " " + agentTitle);

        // officeOnly doubles as the starting tab index: 1 opens on the office tab, 0 on the agent
        // tab, so agent-only and unrestricted screens both open on agents.
        tabHost.getTabWidget().getChildAt(0).setVisibility(officeOnly == 1 ? View.GONE : View.VISIBLE);
        tabHost.getTabWidget().getChildAt(1).setVisibility(agentOnly == 1 ? View.GONE : View.VISIBLE);
        tabHost.setCurrentTab(officeOnly);

        // Tab headers are made to wrap their content. The bold 25sp styling applies only when a
        // header contains a view with android.R.id.title; when there is none the loop moves on,
        // and updateTabStyles styles the title that createTabHeader set.
        TabWidget mTabWidget = (TabWidget) tabHost.findViewById(android.R.id.tabs);
        for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
            tabHost.getTabWidget().getChildAt(i).getLayoutParams().height = LayoutParams.WRAP_CONTENT;
            tabHost.getTabWidget().getChildAt(i).getLayoutParams().width = LayoutParams.WRAP_CONTENT;
            TextView tv = (TextView) mTabWidget.getChildAt(i).findViewById(android.R.id.title);
            if (tv == null) continue;
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            tv.setTextSize(25);
        }

        // The listener is registered after setCurrentTab, so the initial selection fires no
        // callback; that is why onTabChanged is called by hand below.
        tabHost.setOnTabChangedListener(this);
        updateTabStyles();
        applyHeaderBranding();
        // Apply the state of the initial tab
        onTabChanged(tabHost.getCurrentTabTag());
    }

    /**
     * Inflates a new tabs_header view for each tab; updateTabStyles later finds this title through
     * the same id.
     */
    private View createTabHeader(String title) {
        View view = View.inflate(this, AppResources.LayoutIds.tabs_header, null);
        ((TextView) view.findViewById(AppResources.Ids.title)).setText(title);
        return view;
    }

    /**
     * When the last known location is outside the US, switches each tab to city selection for the
     * matching country in the response. Afterwards, a null response hides both country buttons;
     * otherwise each tab's flag opens a country picker for its own section of the response. A
     * country missing from a section leaves that tab unchanged, because showSelectedCity ignores
     * null.
     */
    private void setupCountryButtons() {
        // Setup country buttons
        currentLocation = locationProvider.requestLastLocation();
        if (currentLocation != null) {
            // Get current country
            String country = ProjectUtil.getCountryCode2(this, currentLocation);
            // Compared case-insensitively, so both "us" and "US" keep the free-text address mode.
            if (country != null && !"US".equalsIgnoreCase(country)) {
                // Locate relevant country in response
                OfficeagentRefines officeAgentSearch = response != null ? response.getOfficeagentRefines() : null;
                AgentOfficeRefines agentSearch = officeAgentSearch != null ? officeAgentSearch.getAgentSearch() : null;
                AgentOfficeRefines officeSearch = officeAgentSearch != null ? officeAgentSearch.getOfficeSearch() : null;
                Country agentCountry = agentSearch != null ? agentSearch.getCountryByCode(country) : null;
                Country officeCountry = officeSearch != null ? officeSearch.getCountryByCode(country) : null;
                showSelectedCity(
                        agentCountry,
                        (ViewGroup) findViewById(AppResources.Ids.tab1));
                showSelectedCity(
                        officeCountry,
                        (ViewGroup) findViewById(AppResources.Ids.tab2));
            }
        }

        if (response == null) {
            findViewById(AppResources.Ids.tab1).findViewById(AppResources.Ids.countrySelect).setVisibility(View.GONE);
            findViewById(AppResources.Ids.tab2).findViewById(AppResources.Ids.countrySelect).setVisibility(View.GONE);
        } else {

            // Captured as final for the click handlers; when it is null each handler passes a null
            // section and showCountryPicker then does nothing.
            final OfficeagentRefines officeRefines = response.getOfficeagentRefines();
            View view = findViewById(AppResources.Ids.tab1).findViewById(AppResources.Ids.countrySelect);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AgentOfficeRefines agentSearch = officeRefines != null ? officeRefines.getAgentSearch() : null;
                    showCountryPicker(agentSearch);
                }
            });

            view = findViewById(AppResources.Ids.tab2).findViewById(AppResources.Ids.countrySelect);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AgentOfficeRefines officeSearch = officeRefines != null ? officeRefines.getOfficeSearch() : null;
                    showCountryPicker(officeSearch);
                }
            });
        }
    }

    /**
     * Shows the agent filter area whenever a response exists, even with no refine options; in that
     * case the layout keeps its current children and no "agent" entry is stored.
     */
    private void populateAgentFilters(ViewGroup layout) {
        if (response == null) {
            findViewById(AppResources.Ids.tab1).findViewById(AppResources.Ids.agentFiltersLayout).setVisibility(View.GONE);
            return;
        }
        findViewById(AppResources.Ids.tab1).findViewById(AppResources.Ids.agentFiltersLayout).setVisibility(View.VISIBLE);
        OfficeagentRefines officeAgentSearch = response.getOfficeagentRefines();
        AgentOfficeRefines agentSearch = officeAgentSearch != null ? officeAgentSearch.getAgentSearch() : null;
        List<RefineOptions> refinesList = agentSearch != null ? agentSearch.getRefineOptionsList() : null;
        if (refinesList != null) {
            List<RefineFilterView> refineFilterViews = new ArrayList<RefineFilterView>();
            // Children are cleared only when a new list is about to be built, so the layout and
            // the stored list always hold the same views.
            layout.removeAllViews();
            for (RefineOptions refineOptions : refinesList) {
                RefineFilterView refineFilterView = new RefineFilterView(this, refineOptions, textColor);
                layout.addView(refineFilterView);
                refineFilterViews.add(refineFilterView);
            }
            // Replaces any list stored earlier under the same key.
            refineFilters.put("agent", refineFilterViews);
        }
    }

    /**
     * Same steps as populateAgentFilters, applied to tab2 and the response's office section, with
     * the views stored under "office".
     */
    private void populateOfficeFilters(ViewGroup layout) {
        if (response == null) {
            findViewById(AppResources.Ids.tab2).findViewById(AppResources.Ids.officeFiltersLayout).setVisibility(View.GONE);
            return;
        }
        findViewById(AppResources.Ids.tab2).findViewById(AppResources.Ids.officeFiltersLayout).setVisibility(View.VISIBLE);
        OfficeagentRefines officeAgentSearch = response.getOfficeagentRefines();
        AgentOfficeRefines officeSearch = officeAgentSearch != null ? officeAgentSearch.getOfficeSearch() : null;
        List<RefineOptions> refinesList = officeSearch != null ? officeSearch.getRefineOptionsList() : null;
        if (refinesList != null) {
            List<RefineFilterView> refineFilterViews = new ArrayList<RefineFilterView>();
            layout.removeAllViews();
            for (RefineOptions refineOptions : refinesList) {
                RefineFilterView refineFilterView = new RefineFilterView(this, refineOptions, textColor);
                layout.addView(refineFilterView);
                refineFilterViews.add(refineFilterView);
            }
            refineFilters.put("office", refineFilterViews);
        }
    }

    /**
     * Turns the section's countries into CountryItem rows, in list order, and opens the country
     * dialog. Nothing happens when the section or its country list is null; an empty list still
     * opens a dialog with no rows.
     */
    private void showCountryPicker(AgentOfficeRefines refines) {
        List<Country> countries = refines != null ? refines.getCountryList() : null;
        if (countries != null) {
            ArrayList<CountryItem> items = new ArrayList<CountryItem>();
            for (Country country : countries) {
                String name = country.getName();
                String code = country.getCode();

                items.add(new CountryItem(code, name));
            }
            showCountryDialog(refines, items, getString(AppResources.Strings.select_country_str));
        }
    }

    /**
     * Lists the country's cities. Picking one writes the city into both tabs' address fields,
     * disables editing there, hides both GPS buttons and sets both flags to the country's code,
     * which makes onSearch send city and country instead of address. Cancel only closes the
     * dialog.
     */
    private void showCityPicker(final Country country) {
        Builder builder = new Builder(this).setCancelable(false);
        builder.setTitle(AppResources.Strings.select_city_str);
        builder.setInverseBackgroundForced(true);
        builder.setNegativeButton(AppResources.Strings.cancel_str, null);
        builder.setAdapter(new ArrayAdapter<String>(this,
                        android.R.layout.select_dialog_item, android.R.id.text1, country.getCityList()) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        TextView txtView = (TextView) view.findViewById(android.R.id.text1);
                        // Rows are single-line with a trailing ellipsis so long city names stay on
                        // one row.
                        txtView.setText(country.getCityList().get(position));
                        txtView.setSingleLine();
                        txtView.setEllipsize(TextUtils.TruncateAt.END);
                        return view;
                    }
                },
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        EditText addressFieldOfficeAgent = (EditText) findViewById(AppResources.Ids.tab1).findViewById(AppResources.Ids.addressField);
                        EditText addressFieldOfficeAgent1 = (EditText) findViewById(AppResources.Ids.tab2).findViewById(AppResources.Ids.addressField);
                        View GPSLocatorOfficeAgent = findViewById(AppResources.Ids.tab1).findViewById(AppResources.Ids.GPSLocator);
                        View GPSLocatorOfficeAgent1 = findViewById(AppResources.Ids.tab2).findViewById(AppResources.Ids.GPSLocator);
                        addressFieldOfficeAgent.setEnabled(false);
                        addressFieldOfficeAgent1.setEnabled(false);
                        addressFieldOfficeAgent.setVisibility(View.VISIBLE);
                        addressFieldOfficeAgent1.setVisibility(View.VISIBLE);
                        GPSLocatorOfficeAgent.setVisibility(View.GONE);
                        GPSLocatorOfficeAgent1.setVisibility(View.GONE);
                        addressFieldOfficeAgent.setTextColor(textColor);
                        addressFieldOfficeAgent1.setTextColor(textColor);
                        // which is the tapped row's index into getCityList, the same list the
                        // adapter displays.
                        addressFieldOfficeAgent.setText(country.getCityList().get(which));
                        addressFieldOfficeAgent1.setText(country.getCityList().get(which));
                        String countryCode = country.getCode();
                        updateCountryFlags(countryCode);
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Switches one tab to city mode: hides its address field and GPS button and shows a
     * tap-to-select-city prompt that opens the city picker. A null country leaves the tab as it
     * was.
     */
    private void showSelectedCity(final Country country, ViewGroup tab) {
        if (country != null) {
            EditText addressField = (EditText) tab.findViewById(AppResources.Ids.addressField);
            View gpsLocator = tab.findViewById(AppResources.Ids.GPSLocator);
            addressField.setVisibility(View.GONE);
            gpsLocator.setVisibility(View.GONE);
            TextView selectedCity = (TextView) tab.findViewById(AppResources.Ids.selectedCity);
            selectedCity.setVisibility(View.VISIBLE);
            selectedCity.setText(AppResources.Strings.tap_select_city);
            selectedCity.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showCityPicker(country);
                }
            });

            // Load flag image
            ImageView flagImage = (ImageView) tab.findViewById(AppResources.Ids.countrySelect);
            // Also sets the flag view's tag to this code, which is the value onSearch later reads
            // as the country.
            loadFlagImage(country.getCode(), flagImage);
        }
    }

    /**
     * Tags the view with the code before trying the image, so the country is stored even when no
     * flag file exists. For code "FR" it reads flags/fr.png; a decoded bitmap is scaled to 60dp
     * square and shown, otherwise the view becomes INVISIBLE and keeps its space. A null code
     * leaves a null tag and an invisible view.
     */
    private void loadFlagImage(String countryCode, ImageView flagImage) {
        flagImage.setTag(countryCode);
        String flagPath = countryCode != null ? countryCode.toLowerCase() + ".png" : null;
        Bitmap bmp = flagPath != null ? loadFlagBitmap(flagPath.toLowerCase()) : null;
        if (bmp != null) {
            bmp = Bitmap.createScaledBitmap(bmp, ProjectUtil.dpToPx(60F), ProjectUtil.dpToPx(60F), true);
            flagImage.setImageBitmap(bmp);
        }
        flagImage.setVisibility(bmp != null ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Adds each filter's selected value under that filter's server parameter name. A later filter
     * with the same name overwrites an earlier one, and a null list adds nothing.
     */
    private void collectRefineValues(List<RefineFilterView> list, Map<String, Object> params) {
        if (list != null) {
            for (RefineFilterView view : list) {
                params.put(view.getserverParameter(), view.getSelected().getValue());
            }
        }
    }

    /**
     * Row model for the country dialog; toString returns the name so the adapter's default text
     * matches, and the code is kept for flag lookup and for the selection handler.
     */
    class CountryItem {
        String name = "";
        String code = "";

        public CountryItem(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getName() {
            return this.name;
        }

        public String getCode() {
            return this.code;
        }

        public String toString() {
            return this.name;
        }
    }

    /**
     * Shows the countries with their flags. Choosing a code other than "US" opens the city picker
     * for that country. Choosing "US" or a null code restores free-text mode: both flags switch to
     * that code, and both address fields are cleared, enabled and black with both GPS buttons
     * visible.
     */
    public void showCountryDialog(final AgentOfficeRefines refines,
                                  final ArrayList<CountryItem> items, String title) {

        Builder builder = new Builder(this).setCancelable(false);
        builder.setTitle(title);
        builder.setInverseBackgroundForced(true);
        builder.setNegativeButton(AppResources.Strings.cancel_str, null);
        builder.setAdapter(new ArrayAdapter<CountryItem>(this,
                        android.R.layout.select_dialog_item, android.R.id.text1, items) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        TextView textView = (TextView) view.findViewById(android.R.id.text1);
                        textView.setText(items.get(position).getName());

                        // Set flag image
                        String flagpath = items.get(position).getCode() + ".png";
                        Bitmap bmp = loadFlagBitmap(flagpath.toLowerCase());
                        if (bmp != null) {
                            Drawable flagImage = new BitmapDrawable(getResources(), bmp);
                            // setCompoundDrawables draws with the drawable's own bounds, so the
                            // 60dp square is set first to match loadFlagImage.
                            flagImage.setBounds(0, 0, ProjectUtil.dpToPx(60F), ProjectUtil.dpToPx(60F));
                            textView.setCompoundDrawables(flagImage, null, null, null);
                        } else {
                            // Rows are recycled, so a row without a flag has to clear any icon
                            // left over from another country.
                            textView.setCompoundDrawables(null, null, null, null);
                        }
                        // 25dp converted to pixels with rounding: at density 2.0, 25 * 2 + 0.5 =
                        // 50.5, truncated to 50.
                        textView.setCompoundDrawablePadding((int) ((25 * getResources().getDisplayMetrics().density) + 0.5f));

                        return view;
                    }
                },

                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int item) {

                        String countryCode = items.get(item).getCode();
                        // This comparison is case-sensitive, unlike the one in onSearch.
                        if (countryCode != null && !"US".equals(countryCode)) {
                            showCityPicker(refines.getCountryByCode(countryCode));
                        } else {
                            updateCountryFlags(countryCode);
                            EditText addressFieldOfficeAgent = (EditText) findViewById(AppResources.Ids.tab1).findViewById(AppResources.Ids.addressField);
                            EditText addressFieldOfficeAgent1 = (EditText) findViewById(AppResources.Ids.tab2).findViewById(AppResources.Ids.addressField);
                            View GPSLocatorOfficeAgent = findViewById(AppResources.Ids.tab1).findViewById(AppResources.Ids.GPSLocator);
                            View GPSLocatorOfficeAgent1 = findViewById(AppResources.Ids.tab2).findViewById(AppResources.Ids.GPSLocator);
                            addressFieldOfficeAgent.setText("");
                            addressFieldOfficeAgent1.setText("");
                            addressFieldOfficeAgent.setEnabled(true);
                            addressFieldOfficeAgent1.setEnabled(true);
                            addressFieldOfficeAgent.setTextColor(Color.BLACK);
                            addressFieldOfficeAgent1.setTextColor(Color.BLACK);
                            addressFieldOfficeAgent.setVisibility(View.VISIBLE);
                            addressFieldOfficeAgent1.setVisibility(View.VISIBLE);
                            GPSLocatorOfficeAgent.setVisibility(View.VISIBLE);
                            GPSLocatorOfficeAgent1.setVisibility(View.VISIBLE);
                        }
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Uses the same alert call as onSearch uses for validation errors, with the same false
     * argument.
     */
    protected void showMessage(String errorString) {
        ProjectUtil.showErrorAlertFinish(errorString, DynamicOfficeAgentSearch.this, false);
    }

    /**
     * SplashSearch shows the retrieving message, runs runSearch for the request and then
     * onSearchSuccess for the result. The endpoint follows the current tab when the request runs:
     * tab 1 calls OfficeSearch.action and any other tab AgentSearch.action. The params map passed
     * in is the same object the address picker later edits and sends again.
     */
    protected void runSearch(final Map<String, Object> params) {

        SplashSearch srch = new SplashSearch(this, 1, getString(AppResources.Strings.retrieving_str), false) {
            // Written by runSearch and read by onSearchSuccess, so SplashSearch has to call them
            // in that order.
            Response searchResponse = null;

            @Override
            protected void runSearch() {
                SearchService searchService = apiClient;
                if (tabHost.getCurrentTab() == 1) {
                    searchResponse = searchService.requestWithMap("OfficeSearch.action", params);
                } else {
                    searchResponse = searchService.requestWithMap("AgentSearch.action", params);
                }
            }

            @Override
            protected void onSearchSuccess() {
                // A null response leaves the screen as it is.
                if (searchResponse != null) {
                    // Have Response
                    String errorMsg = searchResponse.getError() != null ? searchResponse.getError().getErrorMessage() : null;
                    if (errorMsg != null && errorMsg.length() > 0) {
                        // We have an error
                        showMessage(errorMsg);
                    } else {
                        // No errors
                        Addresses addresses = searchResponse == null ? null : searchResponse.getAddresses();
                        // Without an address list the response holds final results. The tab index
                        // goes into params as mode and the cache key as chacheParam, the response
                        // is stored in AppCache under agentofficeResults, and the result screen is
                        // started from an intent built from params.
                        if (addresses == null) {
                            // Skip address screen
                            int tab = tabHost.getCurrentTab();
                            params.put("mode", tab);
                            params.put("chacheParam", "agentofficeResults");

                            Intent intent = ProjectUtil.createActivityIntent(DynamicOfficeAgentSearch.this,
                                    "OfficeAgentSearchResult", params);

                            // Stored before startActivity so the result screen can find it through
                            // the chacheParam value put in params above.
                            AppCache.getInstance().put("agentofficeResults", searchResponse);
                            startActivity(intent);
                        } else {
                            // Show address screen
                            showAddressPicker(addresses, params);
                        }
                    }
                }
            }
        };
        srch.startSearch();
    }

    /**
     * With at least one address, shows a list dialog. Tapping a row cancels the dialog, rewrites
     * the shared params from the chosen address and searches again with the same map. A null or
     * empty list shows nothing.
     */
    private void showAddressPicker(Addresses addresses, final Map<String, Object> tabs) {
        List<Address> addressList = addresses != null ? addresses.getAddressList() : null;
        int numberAddress = addressList != null ? addressList.size() : 0;
        if (numberAddress > 0) {
            View JSONview = View.inflate(this, AppResources.LayoutIds.address_selection_screen, null);

            ListView items = (ListView) JSONview.findViewById(AppResources.Ids.addressList);
            items.setAdapter(new AddressListAdapter(addressList));

            items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                /**
                 * Callback method to be invoked when an item in this AdapterView has
                 * been clicked.
                 * <p/>
                 * Implementers can call getItemAtPosition(position) if they need
                 * to access the data associated with the selected item.
                 *
                 * @param parent   The AdapterView where the click happened.
                 * @param view     The view within the AdapterView that was clicked (this
                 *                 will be a view provided by the adapter)
                 * @param position The position of the view in the adapter.
                 * @param id       The row id of the item that was clicked.
                 */
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Address slctAddrss = (Address) parent.getItemAtPosition(position);
                    dialog.cancel();

                    // Free-text and coordinate parameters are dropped so the repeat search uses
                    // only the structured fields set below.
                    tabs.remove("latitude");
                    tabs.remove("longitude");
                    tabs.remove("address");

                    StringBuilder sb = new StringBuilder();
                    sb.append(slctAddrss.getStreet())
                            .append(", ").append(slctAddrss.getCity()).append(",")
                            .append(slctAddrss.getState()).append(" ")
                            .append(slctAddrss.getZip());

                    String streetAddress = slctAddrss.getStreet();
                    String zipStr = slctAddrss.getZip();
                    String cityStr = slctAddrss.getCity();
                    String stateStr = slctAddrss.getState();
                    String number = null;
                    String streetName = null;
                    // A blank or missing street gives no tokens, leaving number and streetName
                    // null.
                    String[] addressArr = streetAddress == null || streetAddress.trim().length() <= 0 ? null : streetAddress.split(" ");

                    if (addressArr != null && addressArr.length > 0) {
                        // Example: "123 Main St" gives number "123" and streetName "Main St";
                        // "Main St" gives number "0" and streetName "Main St".
                        number = addressArr[0].matches("^\\d+$") ? addressArr[0] : "0";
                        streetName = addressArr[0].matches("^\\d+$") ? streetAddress.replace(addressArr[0], "") : streetAddress;
                        streetName = streetName.trim();
                    }

                    // number is never empty once set, so "number" is sent whenever a street
                    // existed, as "0" when the street does not start with digits.
                    if (number != null && number.length() > 0) {
                        tabs.put("number", number);
                    } else {
                        tabs.remove("number");
                    }

                    // When number is "0" the street without a number is sent; otherwise the full
                    // street text is sent, so "123 Main St" sends street "123 Main St" alongside
                    // number "123".
                    if ((streetName != null && streetName.length() > 0) || (streetAddress != null && streetAddress.length() > 0)) {
                        tabs.put("street", "0".equalsIgnoreCase(number) ? streetName : streetAddress);
                    } else {
                        tabs.remove("street");
                    }

                    if (zipStr != null && zipStr.length() > 0) {
                        tabs.put("zip", zipStr);
                    } else {
                        tabs.remove("zip");
                    }

                    if (cityStr != null && cityStr.length() > 0) {
                        tabs.put("city", cityStr);
                    } else {
                        tabs.remove("city");
                    }

                    if (stateStr != null && stateStr.length() > 0) {
                        tabs.put("state", stateStr);
                    } else {
                        tabs.remove("state");
                    }

                    // Runs the search again with the edited map; the new response may contain
                    // addresses of its own and open this picker again.
                    runSearch(tabs);
                }
            });

            // Not cancelable by the back key or an outside touch; the dialog closes through Cancel
            // or a row tap.
            Builder builder = new Builder(this).setCancelable(false);
            builder.setIcon(AppResources.Drawables.icon);
            builder.setTitle(AppResources.Strings.select_address);
            builder.setView(JSONview);
            builder.setCancelable(false);
            builder.setNegativeButton(AppResources.Strings.cancel_str, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            // Kept in the field so the row handler can cancel it.
            dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Has the one-View-argument form that Android accepts for a layout click handler. Clears the
     * current tab's address field, and that tab's TextWatcher then brings the GPS button back.
     */
    public void clearAddress(View v) {
        if (addressField != null) {
            addressField.setText("");
        }
    }

    /**
     * Needs coarse location. Without the permission it asks through permissionHelper with request
     * code 102 and fills the field when access is granted. With a last known location the address
     * field shows the current_location text, which onSearch recognises and swaps for coordinates.
     * Denial, or no location, leaves the field unchanged.
     */
    public void listenGPS(View v) {
        if (!PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            List<PermissionHelper.PermissionRequest> permissions = new ArrayList<PermissionHelper.PermissionRequest>();
            permissions.add(new PermissionHelper.PermissionRequest(
                    getString(AppResources.Strings.location_per_title),
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    getString(AppResources.Strings.developer_request_gps_access),
                    getString(AppResources.Strings.developer_assist_gps_setting)));

            permissionHelper.start(this, permissions, 102, new PermissionHelper.PermissionCallback() {
                @Override
                public void onGranted() {
                    currentLocation = locationProvider.requestLastLocation();
                    if (currentLocation != null) {
                        addressField.setText(AppResources.Strings.current_location);
                    }
                }

                @Override
                public void onDenied() {
                }
            });
        } else {
            currentLocation = locationProvider.requestLastLocation();
            if (currentLocation != null) {
                addressField.setText(AppResources.Strings.current_location);
            }
        }
    }

    /**
     * Starts the voice activity by class name with request code 0; onActivityResult picks up its
     * result.
     */
    public void listenVoice(View v) {
        Intent voiceIntent = new Intent();
        voiceIntent.setClassName(DynamicOfficeAgentSearch.this, "com.lorranix.android.util.VoiceRecognitionActivity");
        startActivityForResult(voiceIntent, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so that the callbacks given to permissionHelper.start run.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0 with RESULT_OK is handled. The RETPARAM extra is cast to Address and
        // its display text goes into the current tab's address field.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            Address result = (Address) data.getSerializableExtra("RETPARAM");
            addressField.setText(result.getDisplayAddress());
        }
    }

    /**
     * Sets a 32-bit RGBA window format once the window exists.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
    }

    /**
     * Dispatches by view id. Both tabs share the voiceReco and GPSLocator ids, so one branch
     * serves both tabs, and each branch records an analytics event first.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == AppResources.Ids.voiceReco) {
            Analytics.trackEvent("01-Single line entry", "What was Used", "Voice");
            listenVoice(v);
        } else if (id == AppResources.Ids.GPSLocator) {
            Analytics.trackEvent("01-Single line entry", "What was Used", "Location");
            listenGPS(v);
        } else if (id == AppResources.Ids.agentSearch || id == AppResources.Ids.officeSearch) {
            onSearch(v);
        }
    }

    /**
     * Validates the current tab's inputs and builds the request map. The agent tab needs a first
     * name, last name, address or location; the office tab needs an office name, address or
     * location. Shared parameters follow: address, or city plus country outside the US, then
     * latitude, longitude, resultsize, startindex "1" and showJSON false. On a validation error an
     * alert is shown and no search runs.
     */
    private void onSearch(View v) {
        // Editor actions pass the EditText itself, so focus and the soft keyboard are dropped
        // first; button clicks skip this step.
        if (v instanceof EditText) {
            EditText tmp = (EditText) v;
            tmp.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(tmp.getWindowToken(), 0);
        }
        Analytics.trackEvent("01-Single line entry", "Where Used", "Office Agent Search");
        Map<String, Object> params = null;

        if (tabHost != null) {

            String errorMsg = null;
            params = new HashMap<String, Object>();

            Integer tabIndex = tabHost.getCurrentTab();

            String addressStr = ProjectUtil.getTrimmedText(addressField);
            // Activity-wide lookup, so this reads the tag of the first countrySelect view; after
            // any country or city choice both flags carry the same tag. Null means no country has
            // been set.
            String country = (String) ((ImageView) findViewById(AppResources.Ids.countrySelect)).getTag();
            String latitude = "";
            String longitude = "";

            // The current_location text means "use the device position": it becomes coordinates
            // and the address becomes empty. With no location the coordinates stay empty as well,
            // so nothing location-based is sent.
            if (getString(AppResources.Strings.current_location).equalsIgnoreCase(addressStr)) {
                latitude = currentLocation != null ? currentLocation.getLatitude() + "" : "";
                longitude = currentLocation != null ? currentLocation.getLongitude() + "" : "";
                addressStr = "";
            }

            if (tabIndex == 0) {
                ViewGroup tab1 = (ViewGroup) findViewById(AppResources.Ids.tab1);
                EditText fName = (EditText) tab1.findViewById(AppResources.Ids.fName);
                EditText lName = (EditText) tab1.findViewById(AppResources.Ids.lName);

                String firstName = ProjectUtil.getTrimmedText(fName);
                String lastName = ProjectUtil.getTrimmedText(lName);
                if (firstName != null && firstName.length() > 0) {
                    params.put("fName", firstName);
                }
                if (lastName != null && lastName.length() > 0) {
                    params.put("lName", lastName);
                }

                StringBuilder searchString = new StringBuilder();
                // Any one of location, address, first name or last name is enough. Otherwise the
                // error message depends on searchMode: modes 2 and 6 ask only for a name.
                if (((latitude != null && latitude.length() >= 1)
                        || (longitude != null && longitude.length() >= 1)
                        || (addressStr != null && addressStr.length() >= 1)) ||
                        (firstName != null && firstName.length() >= 1)
                        || (lastName != null && lastName.length() >= 1)) {
                    if (firstName != null && firstName.length() > 0)
                        searchString.append("First Name,");

                    if (lastName != null && lastName.length() > 0)
                        searchString.append(" Last Name,");

                    if (addressStr != null && addressStr.length() > 0)
                        searchString.append(" Address,");

                    if (latitude != null && latitude.length() > 0 && longitude != null && longitude.length() > 0)
                        searchString.append(" Location,");
                    if (searchString.length() > 0)
                        searchString.deleteCharAt(searchString.length() - 1);
                } else {
                    errorMsg = searchMode == 2 || searchMode == 6 ? getString(AppResources.Strings.enter_first_or_last_name)
                            : getString(AppResources.Strings.enter_first_name_last_or_address);
                }

                // Refine values are added even when validation failed, but the map is then
                // discarded along with the search.
                if (refineFilters != null)
                    collectRefineValues(refineFilters.get("agent"), params);
            } else {
                ViewGroup tab2 = (ViewGroup) findViewById(AppResources.Ids.tab2);
                EditText officeNameControl = (EditText) tab2.findViewById(AppResources.Ids.officeName);
                String officename = ProjectUtil.getTrimmedText(officeNameControl);

                if (officename != null && officename.length() > 0) {
                    params.put("officename", officename);
                }

                StringBuilder searchString = new StringBuilder();
                // The office tab accepts location, address or office name; when none is present,
                // modes 4 and 6 ask only for an office name.
                if (((latitude != null && latitude.length() >= 1)
                        || (addressStr != null && addressStr.length() >= 1)
                        || (longitude != null && longitude.length() >= 1)
                        || (officename != null && officename.length() >= 1))) {

                    if (officename != null && officename.length() > 0)
                        searchString.append("Office Name,");

                    if (addressStr != null && addressStr.length() > 0)
                        searchString.append(" Address,");

                    if (latitude != null && latitude.length() > 0 && longitude != null && longitude.length() > 0)
                        searchString.append(" Location,");
                    if (searchString.length() > 0)
                        searchString.deleteCharAt(searchString.length() - 1);
                } else {
                    errorMsg = searchMode == 4 || searchMode == 6 ? getString(AppResources.Strings.enter_office_name)
                            : getString(AppResources.Strings.office_name_or_address);
                }

                if (refineFilters != null)
                    collectRefineValues(refineFilters.get("office"), params);
            }

            // Outside the US the text is treated as a city: with country "CA" and text "Toronto",
            // params get city "Toronto" and country "CA". With a null or US country the text goes
            // into address.
            if (addressStr != null && addressStr.length() > 0) {
                if (country != null && !"US".equalsIgnoreCase(country)) {
                    params.put("city", addressStr);
                    params.put("country", country);
                } else {
                    params.put("address", addressStr);
                }
            }

            if (latitude != null && latitude.length() > 0) {
                params.put("latitude", latitude);
            }

            if (longitude != null && longitude.length() > 0) {
                params.put("longitude", longitude);
            }

            // resultsize is an Integer and showJSON a Boolean, while startindex is the String "1".
            params.put("resultsize", resultSize);
            params.put("startindex", "1");
            params.put("showJSON", false);

            if (errorMsg == null) {
                runSearch(params);
            } else {
                ProjectUtil.showErrorAlertFinish(errorMsg, DynamicOfficeAgentSearch.this, false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.log("LOW MEMORY CALLED");
    }

    /**
     * Stops updates and detaches this listener so onLocationChanged is not called while paused;
     * onResume reattaches the listener and restarts updates.
     */
    @Override
    public void onPause() {
        super.onPause();

        locationProvider.stopLocationUpdates();
        locationProvider.setListener((LocationListener) null);
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
        locationProvider.setListener(this);
        locationProvider.startLocationUpdates();

    }

    /**
     * Builds the Flurry agent with a 30-minute session continuation (1,800,000 ms) before starting
     * the session; onStop ends it.
     */
    @Override
    public void onStart() {
        super.onStart();
        new FlurryAgent.Builder().withContinueSessionMillis(1800000L).build(this, getString(AppResources.Strings.flurry_key));
        FlurryAgent.onStartSession(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Restyles the tabs, then copies the trimmed address text and enabled state from the tab being
     * left into the tab being shown, makes that field the current addressField and binds its
     * keyboard search action to onSearch. Unless searchMode is 2, 4 or 6, the tab's location row
     * is shown and a TextWatcher toggles its buttons: any text shows clear and hides GPS, empty
     * text does the reverse.
     */
    @Override
    public void onTabChanged(String tabId) {
        updateTabStyles();
        EditText address = null;
        View locationLayout = null;
        if ("AGENT".equalsIgnoreCase(tabId)) {
            // The other tab's field is read before this tab's field is overwritten, which keeps
            // the address the same in both tabs.
            String addrString = ProjectUtil.getTrimmedText((EditText) findViewById(AppResources.Ids.tab2).findViewById(AppResources.Ids.addressField));
            boolean isEnabled = ((EditText) findViewById(AppResources.Ids.tab2).findViewById(AppResources.Ids.addressField)).isEnabled();
            locationLayout = findViewById(AppResources.Ids.tab1).findViewById(AppResources.Ids.locationlinearLayout);
            address = (EditText) findViewById(AppResources.Ids.tab1).findViewById(AppResources.Ids.addressField);
            addressField = address;
            address.setText(addrString);
            address.setEnabled(isEnabled);
            // setOnEditorActionListener replaces any listener set on an earlier switch to this
            // tab.
            address.setOnEditorActionListener(new OnEditorActionListener() {
                /**
                 * Called when an action is being performed.
                 *
                 * @param v        The view that was clicked.
                 * @param actionId Identifier of the action.
                 * @param event    If triggered by an enter key, this is the event;
                 *                 otherwise, this is null.
                 * @return Return true if you have consumed the action, else false.
                 */
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        onSearch(v);
                    }
                    // Returning false leaves the action to the default handling as well.
                    return false;
                }
            });
        } else if ("OFFICE".equalsIgnoreCase(tabId)) {
            String addrString = ProjectUtil.getTrimmedText((EditText) findViewById(AppResources.Ids.tab1).findViewById(AppResources.Ids.addressField));
            boolean isEnabled = ((EditText) findViewById(AppResources.Ids.tab1).findViewById(AppResources.Ids.addressField)).isEnabled();
            locationLayout = findViewById(AppResources.Ids.tab2).findViewById(AppResources.Ids.locationlinearLayout);
            address = (EditText) findViewById(AppResources.Ids.tab2).findViewById(AppResources.Ids.addressField);
            addressField = address;
            address.setText(addrString);
            address.setEnabled(isEnabled);
            address.setOnEditorActionListener(new OnEditorActionListener() {
                /**
                 * Called when an action is being performed.
                 *
                 * @param v        The view that was clicked.
                 * @param actionId Identifier of the action.
                 * @param event    If triggered by an enter key, this is the event;
                 *                 otherwise, this is null.
                 * @return Return true if you have consumed the action, else false.
                 */
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        onSearch(v);
                    }
                    return false;
                }
            });
        } else {
            locationLayout = null;
        }

        if (searchMode == 6 || searchMode == 4 || searchMode == 2) {
            locationLayout.setVisibility(View.GONE);
        } else {
            locationLayout.setVisibility(View.VISIBLE);
            final View gpsBtn = locationLayout.findViewById(AppResources.Ids.GPSLocator);
            final View clrBtn = locationLayout.findViewById(AppResources.Ids.ClearAddr);
            // addTextChangedListener adds rather than replaces, so each switch to this tab adds
            // one more watcher to the field.
            address.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    int length = s.length();
                    if (length > 0) {
                        clrBtn.setVisibility(View.VISIBLE);

                        gpsBtn.setVisibility(View.GONE);
                    } else {
                        clrBtn.setVisibility(View.GONE);

                        gpsBtn.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Reads the named file from the flags folder in the app assets. A missing file is caught and
     * gives null, and so does an image BitmapFactory cannot decode.
     */
    private Bitmap loadFlagBitmap(String fileName) {
        Bitmap bitmap = null;
        AssetManager assetManager = getAssets();
        InputStream is;
        try {
            is = assetManager.open("flags/" + fileName);
            bitmap = BitmapFactory.decodeStream(is);
        } catch (IOException e) {

            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * The selected tab gets a bold title and the black_box background; the others get a normal
     * title over gray 0xFF888888 at half alpha. Runs once in onCreate and again on every tab
     * change.
     */
    private void updateTabStyles() {
        if (this.tabHost == null) {
            return;
        }
        int count = this.tabHost.getTabWidget().getTabCount();
        TabWidget mTabWidget = (TabWidget) this.tabHost.findViewById(android.R.id.tabs);
        for (int i = 0; i < count; i++) {
            TextView tv = (TextView) mTabWidget.getChildAt(i).findViewById(AppResources.Ids.title);
            if (i == this.tabHost.getCurrentTab()) {
                tv.setTypeface(Typeface.DEFAULT_BOLD);
                tv.setTextColor(textColor);
                this.tabHost.getTabWidget().getChildAt(i).setBackgroundResource(AppResources.Drawables.black_box);
            } else {
                tv.setTypeface(Typeface.DEFAULT);
                tv.setTextColor(textColor);
                this.tabHost.getTabWidget().getChildAt(i).setBackgroundColor(ProjectUtil.adjustAlpha(0xFF888888, 0.5F));
            }
        }
    }

    /**
     * Colours the header from the theme, using the light back arrow on dark header colours and the
     * dark arrow otherwise, then loads the branding image with Glide. The master image is
     * preferred and the plain image is the fallback; with neither, url stays null and Glide shows
     * the login_header placeholder.
     */
    private void applyHeaderBranding() {
        ViewGroup header = (ViewGroup) findViewById(AppResources.Ids.HeaderBar);
        if (header != null && appConfig != null) {
            View backarrow = findViewById(AppResources.Ids.headerBackAction);
            if (backarrow != null && backarrow instanceof ImageView) {
                if (ProjectUtil.isDarkColor(appConfig.getHeaderColor())) {
                    ((ImageView) backarrow).setImageResource(AppResources.Drawables.header_back);
                } else {
                    ((ImageView) backarrow).setImageResource(AppResources.Drawables.header_back_dark);
                }
            }
            header.setBackgroundColor(appConfig.getHeaderColor());
            BrandingInfo brandingInfo = appConfig.getBranding();
            BrandInfoImage image = brandingInfo != null ? brandingInfo.getMasterImage() : null;
            if (image == null && brandingInfo != null) {
                image = brandingInfo.getImage();
            }
            String url = null;
            if (image != null) {
                // Appending the last-modified value gives a different URL whenever the image
                // changes, so Glide's URL-keyed cache does not keep serving the old one.
                url = image.getImageURLWithHeightAndWidth() + "&timestamp=" + image.getLastModifed();
            }
            ImageView headerImage = (ImageView) header.findViewById(AppResources.Ids.headerimage);
            if (ProjectUtil.urlLogEnabled)
                Log.i("URL", "" + url);

            Glide.with(this).load(url).placeholder(AppResources.Drawables.login_header).into(headerImage);
        }
    }

    /**
     * Sets the same country code and flag on both tabs, so the country tag onSearch reads is the
     * same whichever tab is shown.
     */
    private void updateCountryFlags(String countryCode) {
        // Get flag views, reload images
        ImageView flagOfficeAgent = (ImageView) findViewById(AppResources.Ids.tab1).findViewById(AppResources.Ids.countrySelect);
        ImageView flagOfficeAgent1 = (ImageView) findViewById(AppResources.Ids.tab2).findViewById(AppResources.Ids.countrySelect);
        loadFlagImage(countryCode, flagOfficeAgent);
        loadFlagImage(countryCode, flagOfficeAgent1);
    }

    /**
     * The location has changed.
     *
     * @param location the new location
     */
    @Override
    public void onLocationChanged(Location location) {
        // The position is only stored here; listenGPS and onSearch read it when they need it.
        currentLocation = location;
    }
}
