/*
 * Lets the user pick a place by zip, by state and city lists, by GPS fix or by voice, then runs a
 * location search and opens the result page. The address, keys and loaded filter catalog sit in
 * static fields, so they are shared by every instance and outlive a single activity. A null
 * searchFilters means the catalog must be refetched: loadData then runs runSearch through
 * SplashSearch (geocoding first when the GPS or voice flag is set) and onSearchSuccess calls
 * setupViews. Otherwise setupViews runs at once with the cached catalog. State and city picks come
 * back as ID/KEY/VAL intent extras, which handleIntentExtras applies before each load.
 */
package com.lorranix.android.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.AppApplication;
import com.lorranix.android.Logger;
import com.lorranix.android.api.BrandTheme;
import com.lorranix.android.api.DataProvider;
import com.lorranix.android.api.OptionCatalog;
import com.lorranix.android.api.SearchService;
import com.lorranix.android.api.SelectOption;
import com.lorranix.android.config.AppResources.Drawables;
import com.lorranix.android.config.AppResources.Ids;
import com.lorranix.android.config.AppResources.LayoutIds;
import com.lorranix.android.config.AppResources.Strings;
import com.lorranix.android.util.GpsManager;
import com.lorranix.android.util.LocationListener;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.SerializableParams;
import com.lorranix.android.xml.Address;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.WebView;

import java.util.List;

public class NeighborhoodSearch extends AppActivity implements OnClickListener, OnItemSelectedListener, LocationListener {
    private Address address;
    /**
     * Set by onActivityResult and cleared by runSearch once the voice address has been geocoded.
     */
    private static boolean addressFromVoice;
    /**
     * Set by locateByGps(); runSearch clears it after a reverse geocode, but returns before
     * clearing it when no fix exists.
     */
    private static boolean locateByGps;
    public static boolean locationResolved;
    /**
     * The address fields use "" as empty, while setupViews swaps an empty state or city for the
     * "Select" placeholder text.
     */
    public static String zip;
    public static String street;
    public static String neighborhood;
    public static String city;
    public static String state;
    public static String stateKey;
    public static String cityKey;

    /**
     * Catalog of choice lists (STATE, CITY, DATA_TYPE) for the current parameters; null forces
     * loadData to fetch it again.
     */
    public static OptionCatalog searchFilters;
    protected SearchService dataStore;
    /**
     * Static, so onCreate keeps the previous search type when the launching intent has no
     * "searchType" extra.
     */
    private static String searchType;
    private Spinner searchTypeSpinner;

    /**
     * Static so that saveZipCode() can read the typed zip without an instance.
     */
    private static EditText zipEntry;

    private TextView stateSpinner;
    private TextView citySpinner;

    private Button submitButton;

    private ImageButton gpsButton;
    private ImageButton voiceButton;


    private BrandTheme theme = null;
    /**
     * Starts from the last fix known to GpsManager and is replaced by each onLocationChanged
     * update while listening.
     */
    private Location location = GpsManager.getLastLocation();
    private GpsManager locationProvider = null;

    /**
     * A valid 5-digit zip is enough by itself; only an empty zip makes state and city required,
     * with "Select" counted as empty. Examples: zip "" and state "Select" asks for state and city;
     * zip "1234" fails the \d{5} match; zip "12345" passes whatever the lists show.
     */
    private boolean validateAddress(String zip, String city, String state) {
        String err = null;
        if (zip == null || zip.trim().length() <= 0) {
            if (state == null || state.trim().length() == 0 || "Select".equals(state)) {
                err = "Please select State and City or enter zip.";
            } else if (city == null || city.trim().length() == 0 || "Select".equals(city)) {
                err = "Please select City or enter zip.";
            }
        } else if (!zip.matches("\\d{5}")) {
            err = "Please enter valid zip.";
        }
        if (err != null) {
            showMessage(err, false);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Clears every address field to "", so the next setupViews shows "Select" for both state and
     * city.
     */
    public static void resetAddress() {
        zip = street = neighborhood = "";
        city = "";
        cityKey = "";
        state = "";
        stateKey = "";
    }

    /**
     * Nulling the catalog makes the next loadData fetch filters again instead of reusing the
     * cached ones.
     */
    public static void saveZipCode() {
        if (zipEntry != null)
            zip = ProjectUtil.getTrimmedText(zipEntry);
        searchFilters = null;
    }

    /**
     * Fills the widgets from the static address fields and the loaded catalog; it runs only after
     * the catalog is present, either from onSearchSuccess or directly when it was cached.
     */
    private void setupViews() {
        String msg = DataProvider.getErrorMessage();
        // A pending server error ends the screen through the alert helper before any field is
        // read.
        if (msg != null && !msg.equals("")) {
            ProjectUtil.showErrorAlertFinish(msg, this, true);
            return;
        }

        stateSpinner = (TextView) findViewById(Ids.stateSpinner);
        if (stateSpinner != null) {
            // When the catalog's STATE option carries a description, the state value matched to it
            // overrides the static state.
            SelectOption opt = searchFilters.findByName("STATE");
            if (opt != null) {
                String st = opt.getDescription();
                if (st != null && st.length() > 0) {
                    String stValue = opt.getValueFor(st);
                    NeighborhoodSearch.state = stValue;
                }
            }
            if (NeighborhoodSearch.state == null || "".equals(NeighborhoodSearch.state)) {
                NeighborhoodSearch.state = "Select";
                NeighborhoodSearch.stateKey = "";
            }
            stateSpinner.setText(NeighborhoodSearch.state);
            stateSpinner.setOnClickListener(this);
        }

        citySpinner = (TextView) findViewById(Ids.citySpinner);

        if (citySpinner != null) {
            if (NeighborhoodSearch.city == null || "".equals(NeighborhoodSearch.city)) {
                NeighborhoodSearch.city = "Select";
                NeighborhoodSearch.cityKey = "";
            }
            citySpinner.setText(NeighborhoodSearch.city);
            citySpinner.setOnClickListener(this);
        }

        // The close drawable is drawn at the end of the zip field, and tapping the field empties
        // it.
        final Drawable x = getResources().getDrawable(Drawables.close);
        x.setBounds(0, 0, x.getIntrinsicWidth(), x.getIntrinsicHeight());
        if (zipEntry != null) {
            zipEntry.setText(NeighborhoodSearch.zip);
        }
        zipEntry.setRawInputType(Configuration.KEYBOARD_12KEY);
        zipEntry.setCompoundDrawables(null, null, x, null);

        ImageView cl = new ImageView(this);
        cl.setImageDrawable(x);
        OnClickListener clickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                zipEntry.setText("");

            }
        };
        OnClickListener clickListener2 = new OnClickListener() {

            @Override
            public void onClick(View v) {
                zipEntry.setText("");

            }
        };
        cl.setOnClickListener(clickListener);
        zipEntry.setOnClickListener(clickListener2);

        if (gpsButton != null) {
            gpsButton.setOnClickListener(this);
        }
        if (voiceButton != null) {
            voiceButton.setOnClickListener(this);
        }
        searchTypeSpinner = (Spinner) findViewById(Ids.searchTypeSpinner);
        // The search-type spinner is filled only when the catalog has a DATA_TYPE option,
        // selecting the adapter's own position.
        if (searchTypeSpinner != null && searchFilters != null) {
            SelectOption sopt = searchFilters.findByName("DATA_TYPE");
            if (sopt != null) {
                RefineAdapter vadapter = new RefineAdapter(this, sopt);
                searchTypeSpinner.setPrompt("Select Search Type");
                searchTypeSpinner.setAdapter(vadapter);
                searchTypeSpinner.setSelection(vadapter.getPosition());
                searchTypeSpinner
                        .setOnItemSelectedListener(this);
            }
        }
    }

    /**
     * Clearing the catalog makes loadData take the geocoding path instead of reusing the cached
     * lists.
     */
    private void locateByGps() {
        locateByGps = true;  // Geocode it
        searchFilters = null;
        loadData();
    }

    /**
     * Colours the header with the brand theme and shows the login_header image; nothing changes
     * when the layout has no header bar or no theme is available.
     */
    protected void applyHeaderBar() {
        ViewGroup headerBar = (ViewGroup) findViewById(Ids.HeaderBar);

        if (headerBar != null) {

            theme = SearchService.getBrandTheme();
            if (theme != null) {
                headerBar.setBackgroundColor(theme.getHeaderColor());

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

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
    }

    /**
     * Opens the page for a search type: "STATS" starts GroupMenu and returns, "PANORAMIO" loads
     * Panoramio.jsp, and any other type loads Wiki.jsp. The page URL carries the session id, the
     * address query and the screen size, for example base + "Wiki.jsp;jsessionid=" + id + "?" +
     * address + "&width=480&height=800", with spaces then encoded.
     */
    protected void showInfoPopup(String type) {
        StringBuilder sb = new StringBuilder(DataProvider.getBaseUrl());

        ProjectUtil.setSearchTypeIndex(type);

        if ("PANORAMIO".equalsIgnoreCase(type))
            sb.append("Panoramio.jsp;jsessionid=");
        else if ("STATS".equalsIgnoreCase(type)) {
            Intent stats = new Intent();
            stats.setClassName(this,
                    "com.lorranix.android.results.GroupMenu");
            stats.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(stats);
            return;
        } else
            sb.append("Wiki.jsp;jsessionid=");

        // ProjectUtil.searchAddress must already be filled, as submitSearch does before it calls
        // here.
        sb.append(DataProvider.jsessionId).append("?")
                .append(ProjectUtil.searchAddress.toURLString())
                .append("&width=").append(ProjectUtil.screenWidth)
                .append("&height=").append(ProjectUtil.screenHeight);

        Intent intent = new Intent();
        intent.setClassName(this,
                ProjectUtil.getWebViewClassName());
        intent.putExtra("url", ProjectUtil.encodeUrlSpaces(sb.toString()));
        intent.putExtra("popup", "true");
        intent.putExtra("area", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

    }

    /**
     * The dialog cannot be dismissed by back or outside taps, so OK is the only way out;
     * finishAfter also closes the activity.
     */
    protected void showMessage(String msg, final boolean finishAfter) {
        final Activity owner = this;
        final DialogInterface.OnClickListener onConfirm = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
                if (finishAfter)
                    owner.finish();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
        builder.setIcon(Drawables.icon);
        builder.setTitle(getString(Strings.error_title));
        builder.setMessage(msg);
        builder.setNeutralButton("OK", onConfirm);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Applies a pick returned from the list screen: ID names the list, KEY the chosen key, VAL its
     * label. A new state wipes city, zip, street and the catalog, and leaves "state" as the only
     * extra parameter, so the next fetch gets that state's cities. Picking the same key again
     * (case ignored) changes nothing.
     */
    public void handleIntentExtras() {
        String id = "";
        String key = "";
        String val = "";
        Intent iintent = getIntent();
        Bundle bundle = iintent.getExtras();
        if (bundle != null) {
            id = bundle.getString("ID");
            key = bundle.getString("KEY");
            val = bundle.getString("VAL");
        }
        if ("STATE".equals(id)) {
            if (!stateKey.equalsIgnoreCase(key)) {
                stateKey = key;
                state = val;
                cityKey = ""; city = "";
                zip = "";
                street = "";
                searchFilters = null;
                dataStore.clearExtraParams();
                dataStore.addExtraParam("state", stateKey);
            }
        } else if ("CITY".equals(id)) {
            // A new city clears only the zip; the catalog is kept.
            if (!cityKey.equalsIgnoreCase(key)) {
                cityKey = key;
                city = val;
                zip = "";
            }
        }
    }

    /**
     * Must run after handleIntentExtras has applied any returned pick, since the fetch uses the
     * parameters it sets.
     */
    public void loadData() {
        super.onStart();
        applyHeaderBar();

        handleIntentExtras();

        SplashSearch search = new SplashSearch(this, 1, "Loading Cities...") {
            @Override
            protected void runSearch() {
                // The GPS branch wins over the voice branch when both flags are set.
                if (locateByGps) {

                    locationResolved = true;
                    // Falls back to the provider's last known fix. With no fix at all, geocoding is
                    // skipped and the filters are fetched for the current parameters.
                    location = (location == null) ? locationProvider.requestLastLocation()
                            : location;
                    if (location == null) {
                        searchFilters = dataStore.getRefinedSettingsFromParams();
                        return;
                    }
                    // A failed reverse geocode leaves the address as it was, and filters are still
                    // fetched for the existing parameters.
                    Address addr = dataStore.reverseGeocode(location.getLatitude(), location.getLongitude());
                    if (addr != null) {
                        street = addr.getStreet();
                        zip = addr.getZip();
                        city = addr.getCity();
                        cityKey = city;
                        stateKey = addr.getState();
                        state = stateKey;
                        dataStore.addExtraParam("state", addr.getState());
                    }
                    locateByGps = false;
                } else if (addressFromVoice) {
                    // The voice result already holds coordinates; unlike the GPS branch, both
                    // "state" and "city" are added as extra parameters.
                    Address addr = dataStore.geocodeAddress(address.getLat(), address.getLon());
                    if (addr != null) {
                        street = addr.getStreet();
                        zip = addr.getZip();
                        city = addr.getCity();
                        cityKey = city;
                        stateKey = addr.getState();
                        state = stateKey;
                        dataStore.addExtraParam("state", addr.getState());
                        dataStore.addExtraParam("city", addr.getCity());
                    }
                    addressFromVoice = false;
                }
                searchFilters = dataStore.getRefinedSettingsFromParams();
            }

            @Override
            protected void onSearchSuccess() {
                setupViews();
            }
        };

        // With a cached catalog the screen is rebuilt directly, without showing the loading
        // splash.
        if (searchFilters == null) {
            search.setCancelable(false);
            search.startSearch();
        } else {
            search.onSearchSuccess();
        }
    }

    /**
     * Reads the values on screen rather than the static fields, so a "Select" placeholder reaches
     * validateAddress and is rejected there.
     */
    public void submitSearch() {
        String zip = ProjectUtil.getTrimmedText(zipEntry);
        String city = "" + citySpinner.getText();
        String state = "" + stateSpinner.getText();
        boolean valid = validateAddress(zip, city, state);

        if (valid) {
            ProjectUtil.clearSearchAddress();
            ProjectUtil.searchAddress.setZip(zip);
            ProjectUtil.searchAddress.setCity(city);
            ProjectUtil.searchAddress.setState(state);
            // The state sent to the search is the STATE option's description when it has one, not
            // the label shown on the button.
            SelectOption opt = searchFilters.findByName("STATE");
            if (opt != null) {
                String st = opt.getDescription();
                if (st != null && st.length() > 0) {
                    ProjectUtil.searchAddress.setState(st);
                }

            }

            new SplashSearch(this, 1, "Loading") {
                String url = null;
                String errorMessage = "Invalid address";

                @Override
                protected void runSearch() {
                    // Only whether a URL came back matters: showInfoPopup builds its own URL, and
                    // url just chooses between opening it and showing the error toast.
                    Response response = dataStore.searchByLocation(searchType);
                    WebView webView = response != null ? response.getWebView() : null;
                    url = webView != null ? webView.getURL() : null;
                    com.lorranix.android.xml.Error err = response != null ? response.getError() : null;
                    // A response without an error object still gets a generic message for the
                    // toast.
                    errorMessage = (err != null) ? err.getErrorMessage() : "Couldn't get the wiki page";
                }

                @Override
                protected void onSearchSuccess() {
                    ProjectUtil.setSearchTypeIndex(searchType);
                    if (url != null) showInfoPopup(searchType);
                    else
                        Toast.makeText(NeighborhoodSearch.this, errorMessage,
                                Toast.LENGTH_LONG).show();

                }
            }.startSearch();
        }
    }

    public void listenVoice(View view) {
        Intent voice = new Intent();
        voice.setClassName(this,
                "com.lorranix.android.util.VoiceRecognitionActivity");
        // Request code 0 is the one onActivityResult checks for before it reads the returned
        // address.
        startActivityForResult(voice, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            // "RETPARAM" holds the recognised Address; a fresh load then geocodes it through the
            // voice branch of runSearch.
            address = (Address) data.getSerializableExtra("RETPARAM");
            addressFromVoice = true;
            searchFilters = null;
            loadData();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == Ids.stateSpinner) {
            // Both list buttons open IndexedList with the option list under "IW", the option id
            // under "ID" and this class under "CLASS"; the choice comes back as ID/KEY/VAL extras
            // for handleIntentExtras.
            SelectOption sopt = searchFilters.findByName("STATE");
            if (sopt == null || sopt.getOptionCount() <= 0) {
                showMessage("No state list is available. Please try again", false);
                return;
            }
            Intent screen = new Intent();
            SerializableParams params = new SerializableParams(sopt.getOptions());
            screen.setClassName(this,
                    "com.lorranix.android.search.IndexedList");
            Bundle bundle = new Bundle();
            bundle.putSerializable("IW", params);
            bundle.putString("ID", sopt.id);
            bundle.putString("CLASS", "com.lorranix.android.search.NeighborhoodSearch");
            screen.putExtras(bundle);
            screen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(screen);
        } else if (id == Ids.citySpinner) {
            SelectOption sopt = searchFilters.findByName("CITY");
            // An empty CITY list means no state has been chosen yet, hence the wording of this
            // message.
            if (sopt == null || sopt.getOptionCount() <= 0) {
                showMessage("Please select a State before selecting a city", false);
                return;
            }
            Intent screen = new Intent();
            SerializableParams params = new SerializableParams(sopt.getOptions());
            screen.setClassName(this,
                    "com.lorranix.android.search.IndexedList");
            Bundle bundle = new Bundle();
            bundle.putSerializable("IW", params);
            bundle.putString("ID", sopt.id);
            bundle.putString("CLASS", "com.lorranix.android.search.NeighborhoodSearch");
            screen.putExtras(bundle);
            screen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(screen);
        } else if (id == Ids.GPSLocator) {
            locateByGps();
        } else if (id == Ids.voiceReco) {
            listenVoice(view);
        } else if (id == Ids.submit) {
            submitSearch();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The provider wraps the application's shared location client and is started and stopped
        // in onResume and onPause.
        locationProvider = new GpsManager(((AppApplication) getApplication()).locationClient);

        dataStore = SearchService.getInstanceOrNull();
        setContentView(LayoutIds.neighborhood_search);
        applyHeaderBar();
        String soughtType = getIntent().getStringExtra("searchType");
        searchType = (soughtType == null) ? searchType : soughtType;
        zipEntry = (EditText) findViewById(Ids.ZipEntry);
        gpsButton = (ImageButton) findViewById(Ids.GPSLocator);
        voiceButton = (ImageButton) findViewById(Ids.voiceReco);
        citySpinner = (TextView) findViewById(Ids.citySpinner);
        submitButton = (Button) findViewById(Ids.submit);
        submitButton.setOnClickListener(this);
        // The first load runs before the voice button is shown or hidden, so setupViews may attach
        // its listener while the button is still visible.
        loadData();
        // Check if voice recognition is present
        PackageManager pm = getPackageManager();
        // The voice button is shown only when some installed activity can handle the speech
        // recognition intent.
        List<ResolveInfo> activities = pm.queryIntentActivities(new
                Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() != 0) {
            voiceButton.setVisibility(View.VISIBLE);
        } else {
            voiceButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.locationProvider = null;
        finish();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.log("LOW MEMORY CALLED");
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume: updates stop and the listener is removed while the screen is not
        // in the foreground.
        locationProvider.stopLocationUpdates();
        locationProvider.setListener(null);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        theme = SearchService.getBrandTheme();
    }

    @Override
    public void onResume() {
        super.onResume();
        locationProvider.setListener(this);
        locationProvider.startLocationUpdates();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A return within 30 * 60 * 1000 = 1,800,000 ms (30 minutes) continues the same analytics
        // session; onStop ends the session.
        new FlurryAgent.Builder().withContinueSessionMillis(30 * 60 * 1000).build(this, getString(Strings.flurry_key));
        FlurryAgent.onStartSession(this);
        if (dataStore != null) {
            theme = SearchService.getBrandTheme();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
