/*
 * Runs the advanced property search screen: it builds a form from refine options that the shared
 * SearchService supplies, and turns the filled fields into search parameters before opening the
 * results. onCreate binds the views and toggle listeners, then calls loadSearchData.
 * loadSearchData either runs a SplashSearch to fetch the refine options, first applying any
 * pending GPS or voice address, or reuses the cached options, and in both cases ends in
 * populateForm. A search-type change, a GPS lookup or a voice result clears the cached options and
 * restarts this activity, so the new instance reloads the form. Entered values sit in static
 * fields so they carry over into that new instance; resetSearchState clears most of them.
 */
package com.lorranix.android.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.AppApplication;
import com.lorranix.android.Logger;
import com.lorranix.android.api.BrandTheme;
import com.lorranix.android.api.OptionCatalog;
import com.lorranix.android.api.SearchService;
import com.lorranix.android.api.SelectOption;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.GpsManager;
import com.lorranix.android.util.LocationListener;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Address;

import java.util.HashMap;
import java.util.Map;

/**
 * Activity for the advanced property search screen.
 */
public class AdvancedSearch extends AppActivity implements View.OnClickListener,
		AdapterView.OnItemSelectedListener, LocationListener {

	/**
	 * Shared search service taken from SearchService.getInstanceOrNull in onCreate; extra params
	 * are added to it while loading and when submitting.
	 */
	protected SearchService searchParams;

	/**
	 * Static cache of the refine options. Null means loadSearchData must fetch them again, so
	 * every path that restarts this screen sets it to null first.
	 */
	public static OptionCatalog refineOptions;
	/**
	 * These location fields are static so they outlive the finish-and-restart of this activity;
	 * GPS and voice results set each label and its code to the same string.
	 */
	public static String stateLabel; // State label from lookup by state code
	public static String cityLabel; // City Label from lookup by city code
	public static String stateCode; // State code
	public static String cityCode; // City code
	public static String zipCode; // Zipcode
	public static String streetAddress; // Street number/Name search
	public static String countryLabel; // Country Label from lookup by Country
										// Code
	public static String countryCode; // Country Code
	/**
	 * Cleared to an empty string by resetSearchState.
	 */
	public static String lastSearchKey;
	/**
	 * 0 is the address form, 1 the international form and 2 the address form with a country
	 * choice. populateForm sets it, and submitSearch and populateSearchTypeAndFilters read it.
	 */
	public int searchMode; // The kind of address search being performed
	/**
	 * Set from the search-type adapter when the selection changes, and reset to 0 when there is no
	 * search-type list or the screen is international.
	 */
	public static int searchTypeIndex = 0;// Currently active search type
	/**
	 * Reset to 0 by resetSearchState and passed to setupLocationSpinners from populateForm.
	 */
	public static int spinnerIndex = 0;
	/**
	 * The toggle states are static so a restarted screen shows the same toggles; the toggle
	 * listeners and submitSearch write them, and populateForm restores them.
	 */
	private static boolean openHouseChecked;
	private static boolean priceReductionChecked;
	private static boolean newListingChecked;
	/**
	 * Static view references set in onCreate, so the static saveTextInputs can read the current
	 * text.
	 */
	private static EditText zipField;
	private static EditText addressField;
	private static EditText listingNumberField;

	/**
	 * Parsed from string resources in populateForm; they decide which filter toggles are shown.
	 */
	private boolean showOpenHouseOption;
	private boolean showNewListingOption;
	private boolean showPriceReductionOption;

	private BrandTheme headerStyle = null;
	private TextView stateSpinner;
	private TextView citySpinner;
	private TextView countrySpinner;
	private Spinner searchTypeSpinner;
	private Button submitButton;
	private Button submitButton1;
	private Button submitButton2;
	private ImageButton gpsButton;
	private ImageButton voiceButton;
	/**
	 * Set to true in runSearch whenever the GPS path is taken.
	 */
	public static boolean locationResolved;
	/**
	 * One-shot flags set just before a restart; runSearch applies the matching address once and
	 * then clears the flag.
	 */
	private static boolean useGpsLocation;
	private static boolean useVoiceAddress;
	private static Address voiceAddress;
	RelativeLayout stateLayout = null;
	RelativeLayout zipLayout = null;
	LinearLayout usAddressLayout = null;
	TableLayout tab3Layout = null;
	RelativeLayout buttonsSegment = null;
	RelativeLayout countrySegment = null;
	RelativeLayout headerBarLayout = null;
	TableLayout filtersSegment = null;
	RelativeLayout submit2Layout = null;
	RelativeLayout buttonsSegment2 = null;
	RelativeLayout refineSegment = null;
	/**
	 * Maps a filter key to the label the user picked, plus the three toggle flags. submitSearch
	 * copies the usable entries into searchParams.
	 */
	protected Map<String, String> extraParams = null;
	/**
	 * Starts from the last known location when the activity is constructed; onLocationChanged
	 * replaces it later.
	 */
	private Location currentLocation = GpsManager.getLastLocation();
	private GpsManager locationProvider = null;
	/**
	 * Read from shared preferences in onCreate and passed to every results launch; it stays -1
	 * until then.
	 */
	private int defaultView = -1;

	/**
	 * Empties the static location and key strings and sets both indexes back to 0. It does not
	 * touch refineOptions, the toggle states or the GPS and voice flags.
	 */
	public static void resetSearchState() {
		lastSearchKey = "";
		zipCode = "";
		streetAddress = "";
		countryLabel = "";
		countryCode = "";
		cityLabel = "";
		cityCode = "";
		stateLabel = "";
		stateCode = "";
		searchTypeIndex = 0;
		spinnerIndex = 0;
	}

	/**
	 * Copies the trimmed typed zip and address into the static fields and drops the cached
	 * options, so the next instance refetches them and refills the fields. The null checks cover
	 * calls made before any onCreate has bound the fields.
	 */
	public static void saveTextInputs() 
	{
		if (zipField != null) 
		{
			zipCode = ProjectUtil.getTrimmedText(zipField);
		}
		if (addressField != null) {
			streetAddress = ProjectUtil.getTrimmedText(addressField);
		}
		refineOptions = null;
	}

	/**
	 * Search nearby homes around your current location
	 */
	private void searchByLocation() {

		Analytics.logEvent("01-Advanced Search", "Search Performed ","location");
		Analytics.logEvent("01-Advanced Search", "Summary","Current location");
		
		// Asks the location provider only when no fix has arrived yet; locationProvider is created
		// in onCreate.
		currentLocation = (currentLocation==null)? locationProvider.requestLastLocation(): currentLocation;
		
		// When location services are off, the user is prompted and the screen stays as it is.
		if (!GpsManager.isLocationEnabled(getApplicationContext())) 
		{
			GpsManager.promptEnableGps((Activity) this);
		} 
		else 
		{
			if (currentLocation == null) 
			{
				showErrorDialog(getString(AppResources.Strings.gps_error_text),
						false);
			} 
			else 
			{
				// The flag and the null cache make the restarted instance's loadSearchData run
				// SplashSearch, which reverse-geocodes the location into the form.
				useGpsLocation = true;
				refineOptions = null;
				Intent i = ProjectUtil.createActivityIntent((Activity) this,
						"AdvancedSearch", null);
				// The package name and the configured template value become intent categories,
				// with "0" when no template is configured. onActivityResult and onItemSelected
				// restart the screen the same way.
				i.addCategory(getPackageName());
				String ctgry = ProjectUtil.appConfig.getValue(
						"ADVANCED_SEARCH_SCREEN_TEMPLATE");
				i.addCategory(ctgry == null ? "0" : ctgry);
				startActivity(i);
				// Finishing leaves only the new instance on the back stack.
				finish();
			}
		}
	}

	/**
	 * Loads the refine options (and a pending GPS or voice address) and fills the form
	 */
	public void loadSearchData() 
	{

		// A caller may pass its own loading text; otherwise the default refine-settings message is
		// shown.
		String loadingMessage = getIntent().getStringExtra("loadingString");

		// runSearch does the lookups and onSearchSuccess fills the form from whatever
		// refineOptions then holds.
		SplashSearch splashSearchImpl = new SplashSearch(this,
				1,
				loadingMessage == null ? getString(AppResources.Strings.load_refine_settings)
						: loadingMessage) {
			@Override
			protected void onSearchSuccess() {
				populateForm();
			}

			@Override
			protected void runSearch() 
			{
				Address address;

				// GPS takes priority over a voice address. Each flag is cleared after use, so a
				// later reload does not apply the same address again.
				if (useGpsLocation) 
				{

					locationResolved = true;

					if (currentLocation == null) 
					{
						// Falls back to the last known location if no fix was stored before the
						// restart.
						currentLocation = GpsManager.getLastLocation();
					}

					// The state and city from the address are added as extra params before the
					// refine settings are fetched below. If no address comes back, the fields keep
					// their earlier values.
					address = searchParams.reverseGeocode(
							currentLocation.getLatitude(), currentLocation.getLongitude());

					if (address != null) 
					{
						streetAddress = address.getStreet();
						zipCode = address.getZip();
						stateLabel = stateCode = address.getState();
						cityLabel = cityCode = address.getCity();
						searchParams.addExtraParam("state", address.getState());
						searchParams.addExtraParam("city", address.getCity());
					}
					useGpsLocation = false;
				} 
				else if (useVoiceAddress) 
				{
					if (voiceAddress != null) 
					{
						streetAddress = voiceAddress.getStreet();
						zipCode = voiceAddress.getZip();
						stateLabel = stateCode = voiceAddress.getState();
						cityLabel = cityCode = voiceAddress.getCity();
						searchParams.addExtraParam("state",voiceAddress.getState());
						searchParams.addExtraParam("city", voiceAddress.getCity());
					}
					useVoiceAddress = false;
				}

				// Initializing refineOptions
				refineOptions = searchParams.getRefinedSettingsFromParams();

			}
		};

		// With cached options there is no fetch; onSearchSuccess is called directly, which
		// populates the form at once.
		if (refineOptions == null) 
		{
			splashSearchImpl.startSearch();
		}
		else 
		{
			splashSearchImpl.onSearchSuccess();
		}
	}

	/**
	 * Shows the form segments for the given search mode
	 */
	public void setSegmentVisibility(int searchType)
	{
		
		// Mode 1 hides every address part and the filter and refine parts and returns early. Modes
		// 0 and 2 break out to the shared lines below that show the filters, and differ only in
		// whether the country part is shown. Any other value leaves the visibility unchanged.
		switch(searchType)
		{
			case 0:// address search
				stateLayout.setVisibility(View.VISIBLE);
				zipLayout.setVisibility(View.VISIBLE);
				usAddressLayout.setVisibility(View.VISIBLE);
				tab3Layout.setVisibility(View.VISIBLE);
				buttonsSegment.setVisibility(View.VISIBLE);
				countrySegment.setVisibility(View.GONE);
				break;

			case 1:// international search
				stateLayout.setVisibility(View.GONE);
				zipLayout.setVisibility(View.GONE);
				usAddressLayout.setVisibility(View.GONE);
				tab3Layout.setVisibility(View.GONE);
				buttonsSegment.setVisibility(View.GONE);
				countrySegment.setVisibility(View.VISIBLE);
				filtersSegment.setVisibility(View.GONE);
				submit2Layout.setVisibility(View.GONE);
				buttonsSegment2.setVisibility(View.GONE);
				refineSegment.setVisibility(View.GONE);
				return;
			case 2:// address search with country choice
				stateLayout.setVisibility(View.VISIBLE);
				zipLayout.setVisibility(View.VISIBLE);
				usAddressLayout.setVisibility(View.VISIBLE);
				tab3Layout.setVisibility(View.VISIBLE);
				buttonsSegment.setVisibility(View.VISIBLE);
				countrySegment.setVisibility(View.VISIBLE);
				break;
			default:
				return;
		}
		filtersSegment.setVisibility(View.VISIBLE);
		submit2Layout.setVisibility(View.VISIBLE);
		buttonsSegment2.setVisibility(View.VISIBLE);
		refineSegment.setVisibility(View.VISIBLE);
	}

	@Override
	public void onLocationChanged(Location location) 
	{
		// Only stores the fix; searchByLocation reads it when the GPS button is pressed.
		this.currentLocation = location;
	}

	/**
	 * The dialog cannot be dismissed except with OK, which closes it and finishes the activity
	 * only when doFinish is true. Every call in this activity passes false.
	 */
	protected void showErrorDialog(String msg, final boolean doFinish) 
	{
		final Activity activity = this;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
		{
			public void onClick(final DialogInterface dialog, final int which) 
			{
				dialog.cancel();
				if (doFinish) 
				{
					activity.finish();
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
		builder.setIcon(AppResources.Drawables.icon);
		builder.setTitle(getString(AppResources.Strings.error_title));
		builder.setMessage(msg);
		builder.setNeutralButton("OK", listener);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Sets header image for Advanced Search Screen
	 */
	protected void loadHeaderImage(boolean networkRequired) 
	{
		
		// Nothing happens when the layout has no header container, or when no brand theme is
		// available.
		RelativeLayout containerRl = (RelativeLayout) findViewById(AppResources.Ids.HeaderBar);

		if (containerRl != null) 
		{
			RelativeLayout rl = (RelativeLayout) View.inflate(this,	AppResources.LayoutIds.header_bar, null);
			rl.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));

			headerStyle = SearchService.getBrandTheme();
			
			if ((headerStyle != null) && (rl != null) ) 
			{
				rl.setBackgroundColor(headerStyle.getHeaderColor());
				ImageView headerimage = (ImageView) rl.findViewById(AppResources.Ids.headerimage);
				// Screen width and image size are appended with "&", so the themed image URL is
				// taken to already have a query string.
				String url = headerStyle.getImageUrl() + "&width="+ ProjectUtil.screenWidth + "&height=" + ProjectUtil.getLargeImageSize();
				if (ProjectUtil.urlLogEnabled) 
				{
					Log.i("URL", url);
				}
				// Shows the login header drawable until the image loads, and keeps the image out
				// of Glide's memory cache.
				Glide.with(this).load(url).placeholder(AppResources.Drawables.login_header).skipMemoryCache(true).into(headerimage);
				containerRl.addView(rl,	new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
			}
		}
	}

	/**
	 * Sets Data for advanced search UX
	 */
	protected void populateForm() 
	{
		// A local mode is worked out first and copied into the field before the visibility and
		// search-type setup, which read the field.
		int searchMode = 0;

		if (refineOptions != null) 
		{
			SelectOption countryList = null;
			countryList = refineOptions.findByName("COUNTRY");
			
			String descrVal = null;

			if (countryList != null) 
			{
				// The option's description is used as the selected code, and getValueFor turns
				// that code into its display label; the state and city lists below work the same
				// way.
				countryCode = countryList.getDescription();
				countryLabel = countryList.getValueFor(countryCode);
			} 
			else 
			{
				// With no country option at all, the form defaults to the US.
				countryCode = "US";
				countryLabel = "United States";
			}

			// several countries: US keeps the address form, others use the international one
			if (countryList != null && countryList.getOptionCount() > 1) 
			{
				// Only a list with two or more countries changes the mode. For example, two
				// countries with "US" selected gives 2, and with another code selected gives 1; a
				// single country leaves 0.
				searchMode = "US".equalsIgnoreCase(countryCode) ? 2 : 1;
			}

			SelectOption stateList = refineOptions.findByName("STATE");

			if (stateList != null) 
			{
				descrVal = stateList.getDescription();
				stateCode = descrVal;
				stateLabel = stateList.getValueFor(descrVal);

				// The selected state goes into the service params right away.
				searchParams.addExtraParam("state", stateCode);

			}

			SelectOption cityList = refineOptions.findByName("CITY");
			
			if (cityList != null) 
			{
				// The international form keeps the city from before, such as "Any", instead of
				// reading the option's selection.
				if (!(searchMode == 1)) 
				{
					descrVal = cityList.getDescription();
					cityCode = descrVal;
					cityLabel = cityList.getValueFor(descrVal);
				}
				// The city param is set in every mode, using whichever cityCode is current.
				searchParams.addExtraParam("city", cityCode);
			}
		}

		// The country label is shown whatever the mode; the click opens the country picker.
		if (countrySpinner != null) 
		{
			countrySpinner.setText(countryLabel);

			countrySpinner.setOnClickListener(this);
		}

		this.searchMode = searchMode;

		switch (searchMode) 
		{

			case 0:
			case 2:

				if (zipField != null) 
				{
					zipField.setText(zipCode);
				}

					zipField.setRawInputType(Configuration.KEYBOARD_12KEY );
				if (addressField != null)
				{
					if (streetAddress != null) 
					{
						addressField.setText(streetAddress);
					}
				}

				if (gpsButton != null) 
				{
					gpsButton.setOnClickListener(this);
				}

				if (voiceButton != null) 
				{
					voiceButton.setOnClickListener(this);
				}

				// Only the address forms use the state and city pickers.
				setupLocationSpinners(spinnerIndex);
				break;

			case 1:

				if (citySpinner != null) 
				{
					// An empty or "Select" city becomes "Any" for both label and code, so the
					// international search sends "Any" as the city.
					if (cityLabel == null || "".equals(cityLabel)|| "Select".equals(cityLabel)) 
					{
						cityLabel = cityCode = "Any";
					}

					citySpinner.setText(cityLabel);
					citySpinner.setOnClickListener(this);
				}
				break;

			default:
				break;
		}

		// Runs after this.searchMode is set, because both calls read the field rather than the
		// local value.
		setSegmentVisibility(this.searchMode);
		populateSearchTypeAndFilters();

		if (submitButton1 != null) 
		{
			submitButton1.setOnClickListener(this);
		}

		if (submitButton2 != null) 
		{
			submitButton2.setOnClickListener(this);
		}

		if (submitButton != null) 
		{
			submitButton.setOnClickListener(this);
		}

		Resources resources = this.getResources();

		// Each resource string turns on its toggle only if it reads "true" in any letter case; any
		// other text hides it.
		showOpenHouseOption = Boolean.parseBoolean(resources.getString(AppResources.Strings.open_house));
		showNewListingOption = Boolean.parseBoolean(resources.getString(AppResources.Strings.new_listing));
		showPriceReductionOption = Boolean.parseBoolean(resources.getString(AppResources.Strings.price_reductions));

		ToggleButton openHouseToggle = (ToggleButton) findViewById(AppResources.Ids.openHouseToggle);
		ToggleButton priceReductionToggle = (ToggleButton) findViewById(AppResources.Ids.priceReductionToggle);
		ToggleButton newinMarketToggle = (ToggleButton) findViewById(AppResources.Ids.newinMarketToggle);

		// The whole filters row goes away when none of the three toggles is enabled.
		if (!showOpenHouseOption && !showNewListingOption && !showPriceReductionOption) 
		{
			findViewById(AppResources.Ids.filters).setVisibility(View.GONE);
		} 
		else 
		{
			findViewById(AppResources.Ids.filters).setVisibility(View.VISIBLE);
			if (showOpenHouseOption) 
			{
				openHouseToggle.setVisibility(View.VISIBLE);
				// Brings back the state saved by the previous instance.
				openHouseToggle.setChecked(openHouseChecked);
			} 
			else 
			{
				openHouseToggle.setVisibility(View.GONE);
			}
			if (showPriceReductionOption) 
			{
				priceReductionToggle.setChecked(priceReductionChecked);
				priceReductionToggle.setVisibility(View.VISIBLE);
			} 
			else 
			{
				priceReductionToggle.setVisibility(View.GONE);
			}
			if (showNewListingOption) 
			{
				newinMarketToggle.setChecked(newListingChecked);
				newinMarketToggle.setVisibility(View.VISIBLE);
			} 
			else 
			{
				newinMarketToggle.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Updates Spinner for state and city in Advanced search UX
	 */
	public void setupLocationSpinners(int index) 
	{
		
		// Expects refineOptions to be loaded. The labels are refreshed from the options only when
		// an option has a non-empty code; otherwise the static label from before is kept.
		stateSpinner = (TextView) findViewById(AppResources.Ids.stateSpinner);

		if (stateSpinner != null) 
		{
			SelectOption stateList = refineOptions.findByName("STATE");
			
			if (stateList != null) 
			{
				String code = stateList.getDescription();
				
				if (code != null && code.length() > 0) 
				{
					stateLabel = stateList.getValueFor(code);
				}
			}

			// An empty label shows "Select" and empties the code, so resolveSearchMode treats the
			// state as not chosen. For example, stateLabel "" gives "Select" and stateCode "",
			// whose trimmed length is 0.
			if (stateLabel == null || "".equals(stateLabel)) 
			{
				stateLabel = "Select";
				stateCode = "";
			}

			stateSpinner.setText(stateLabel);
			stateSpinner.setOnClickListener(this);
		}

		citySpinner = (TextView) findViewById(AppResources.Ids.citySpinner);
		if (citySpinner != null) 
		{
			SelectOption cityList = refineOptions.findByName("CITY");
			if (cityList != null) 
			{
				String code = cityList.getDescription();
				if (code != null && code.length() > 0) 
				{
					cityLabel = cityList.getValueFor(code);
				}
			}

			// Same fallback for the city: "Select" with an empty code.
			if (cityLabel == null || "".equals(cityLabel)) 
			{
				cityLabel = "Select";
				cityCode = "";
			}

			citySpinner.setText(cityLabel);
			citySpinner.setOnClickListener(this);
		}
	}

	public void populateSearchTypeAndFilters() 
	{
		// The search-type spinner is shown only when a DATA_TYPE option exists and the form is not
		// international; otherwise the refine section is hidden.
		searchTypeSpinner = (Spinner) findViewById(AppResources.Ids.searchTypeSpinner);
		if (searchTypeSpinner != null && refineOptions != null) 
		{
			findViewById(AppResources.Ids.refinesegment).setVisibility(View.VISIBLE);
			SelectOption searchTypeList = refineOptions.findByName("DATA_TYPE");
				
			if (searchTypeList != null && searchMode != 1) 
			{
				RefineAdapter adapter = new RefineAdapter(this, searchTypeList);

				searchTypeSpinner.setPrompt(getString(AppResources.Strings.select_search_type));

				searchTypeSpinner.setAdapter(adapter);

				// Starts on the adapter's own position; onItemSelected compares against the same
				// value to tell a real change from the initial selection.
				searchTypeSpinner.setSelection(adapter.getPosition());

				searchTypeSpinner.setOnItemSelectedListener(this);
			} 
			else 
			{
				searchTypeIndex = 0;
				findViewById(AppResources.Ids.refinesegment).setVisibility(View.GONE);
			}
		}

		TableLayout filtersLayout = (TableLayout) findViewById(AppResources.Ids.filterssegment);		
			
		if (refineOptions != null) 
		{
			// Each option other than COUNTRY, DATA_TYPE, CITY and STATE becomes a table row with a
			// label and its own spinner, and all of them report to onItemSelected.
			for (SelectOption option : refineOptions.getItems()) 
			{
				if (option != null && !option.id.equalsIgnoreCase("COUNTRY") && !option.id.equalsIgnoreCase("DATA_TYPE") && !option.id.equalsIgnoreCase("CITY") && !option.id.equalsIgnoreCase("STATE")) 
				{

					Spinner sp = new Spinner(this);

					RefineAdapter adapter = new RefineAdapter(this, option);

					sp.setPrompt(getString(AppResources.Strings.select_str) + option.name);

					sp.setAdapter(adapter);

					// Starts each spinner on the option's stored position.
					sp.setSelection(option.position);
					sp.setOnItemSelectedListener(this);

					TableLayout.LayoutParams params = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);

					TableRow tr = new TableRow(this);

					adapter.notifyDataSetChanged();

					TextView tv = new TextView(this);

					tv.setText(option.getName());
					tv.setTextSize(18);
					tv.setTextColor(Color.BLACK);
					tv.setGravity(19);

					tr.addView(tv);
					// The weight of 1 lets the spinner take the row width left after the label.
					tr.addView(sp,new TableRow.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT, 1));
					filtersLayout.addView(tr, params);
				}
			}
		}
	}

	/**
	 * Fills the search parameters for the chosen search type and opens the results
	 */
	public void submitSearch(int searchType) 
	{

		// Order matters here: the toggles update extraParams, then the service's extra params are
		// cleared and rebuilt from extraParams. Any state or city added earlier is dropped at that
		// point and added back below only where the chosen search type needs it.
		ToggleButton openHouseToggle = (ToggleButton) findViewById(AppResources.Ids.openHouseToggle);
		ToggleButton priceReductionToggle = (ToggleButton) findViewById(AppResources.Ids.priceReductionToggle);
		ToggleButton newinMarketToggle = (ToggleButton) findViewById(AppResources.Ids.newinMarketToggle);
		Object spinnerObj = null;
		if ( searchTypeSpinner != null) 
		{
			spinnerObj = searchTypeSpinner.getSelectedItem();
		}
		Analytics.logEvent("01-Advanced Search", "Summary" , "Search Type Value");
		Analytics.logEvent("01-Advanced Search", "Search Type Value " , (spinnerObj != null)? spinnerObj.toString() : "For Sale");
		// Saves the toggle states into the static fields so a restarted screen shows them again.
		openHouseChecked = openHouseToggle.isChecked();
		priceReductionChecked = priceReductionToggle.isChecked();
		newListingChecked = newinMarketToggle.isChecked();

		if (openHouseChecked) 
		{

			extraParams.put("openHouses", "A");
			Analytics.logEvent("01-Advanced Search", "Summary" , "Open House");
		} 
		else 
		{
			extraParams.remove("openHouses");
		}

		if (priceReductionChecked) 
		{
			Analytics.logEvent("01-Advanced Search", "Summary" , "Price Reduction");
			extraParams.put("priceChanges", "D");
		} 
		else 
		{
			extraParams.remove("priceChanges");
		}
		if (newListingChecked) 
		{
			Analytics.logEvent("01-Advanced Search", "Summary" , "New to Market");
			extraParams.put("newListings", "true");
		} 
		else 
		{
			extraParams.remove("newListings");
		}

		searchParams.clearExtraParams();
		String code;
	      	
		for (String key : extraParams.keySet()) 
	      {
	    	  	code = extraParams.get(key);
	    	  	
			// A value counts as no filter and is removed when "0" ends with it (that is "0" or the
			// empty string), or when it is "Any" or "99999999", the same value validatePriceRange
			// uses as its default maximum.
			if (!"0".endsWith(code) && !"Any".equals(code) && !"99999999".equals(code)) 
			{
				searchParams.addExtraParam(key, code);
				Analytics.logEvent("01-Advanced Search Refine Values", key, code);
				Analytics.logEvent("01-Advanced Search Refine Values", "Summary", key);
			}
			else 
			{
				searchParams.removeExtraParam(key);
			}
	      }
		String address; // Full address
		String number; // House number for street addresses
		String street; // Street Name

		// Switches on the form mode; searchType, chosen by resolveSearchMode, picks the branch
		// inside.
		switch (searchMode) 
		{
		case 0:
		case 2:

			if (searchMode == 2
					&& countryCode != null && countryCode.trim().length() > 0) 
			{
				searchParams.addExtraParam("country", countryCode);
			}
			
			// Read before the price check; only the listing-number branch uses it.
			String listNum = ProjectUtil.getTrimmedText(listingNumberField);

			// Checks the minPrice and maxPrice params just copied in. On failure the error dialog
			// is shown and nothing is opened.
			if (!validatePriceRange()) 
			{
				return;
			}

			if (countryCode != null && countryCode.trim().length() > 0) 
			{
				searchParams.addExtraParam("country", countryCode);
				
			}
			address = ProjectUtil.getTrimmedText(addressField);
			String zip = ProjectUtil.getTrimmedText(zipField);
			// searchType 1 is a street search, 2 state and city, 3 zip and 4 listing number. Any
			// other value, such as the 5 returned for a non-US country with no fields, reaches the
			// error dialog below. Each branch passes its own code to openAddressSearchDefault.
			if (searchType == 1) // street address search
			{

				
				if (stateCode != null && stateCode.trim().length() > 0) 
				{
					searchParams.addExtraParam("state", stateCode);
				}
				if (cityCode != null && cityCode.trim().length() > 0) 
				{
					searchParams.addExtraParam("city", cityCode);
				}
				
				if (address != null && address.trim().length() > 0) 
				{		
					if (	(address != null) && (address.trim().length() > 0 ) ) 
					{
						street = address;
						String[] addressParts = null;
						addressParts = street.split(" ");
						number = "";
						street = "";
						if (	(addressParts != null) && (addressParts.length > 0 ) ) 
						{
							// a leading number is the house number, the rest is the street name
							number = addressParts[0].matches("^\\d+$") ? addressParts[0]: "0";
							street = address;
							if (addressParts[0].matches("^\\d+$")) 
							{
								street = address.replace(addressParts[0], "");
							}
							street = street.trim();
						}
					} 
					else 
					{
						number = "";
						street = "";
					}
					searchParams.addExtraParam("number", number);
					searchParams.addExtraParam("street", street);
				} 
				else 
				{
					// Empty street, number and zip are still added, so these keys are always
					// present for a street search.
					searchParams.addExtraParam("street", "");
					searchParams.addExtraParam("number", "");
				}
				if (zip != null && zip.trim().length() > 0) 
				{
					searchParams.addExtraParam("zip", zip);
				} 
				else 
				{
					searchParams.addExtraParam("zip", "");
				}
				Analytics.logEvent("01-Advanced Search",
						"Search Performed ", "Address Search");
				ProjectUtil.openAddressSearchDefault(this, 2,defaultView);
			}
			else if (searchType == 2) // state and city search
			{
				searchParams.addExtraParam("state", stateCode);
				searchParams.addExtraParam("city", cityCode);
				// The state and city are passed both as extra params and as the service's location
				// fields.
				searchParams.setLocationFields(stateCode, cityCode, null,null);
				Analytics.logEvent("01-Advanced Search",
						"Search Performed ", "City Search");
				ProjectUtil.openAddressSearchDefault(this, 3,defaultView); 
				
			}
			else if (searchType == 3) // zip search
			{
				searchParams.addExtraParam("zip", zip);
				// The zip is passed both as an extra param and as the zip of the address fields.
				searchParams.setAddressFields(null, null, null, null, zip,null);
				Analytics.logEvent("01-Advanced Search",
						"Search Performed ", "Zip Search");
				ProjectUtil.openAddressSearchDefault(this,5,defaultView);
				
			}
				
				
			 else if(searchType == 4) // listing number search
			 {
				 	// Clears every extra param again, including the filters and the country, so
				 	// only the listing number drives this search.
				 	searchParams.clearExtraParams();
					searchParams.setListingNumber(listNum);
					Analytics.logEvent("01-Advanced Search",
							"Search Performed ", "Listing Number Search");
					ProjectUtil.openAddressSearchDefault(this,6,defaultView);
				}
				else 
				{
					showErrorDialog(getString(AppResources.Strings.address_or_listingNUmber), false);
					return;
				}
			break;
		// The international search skips the price check, sends the country when one is set along
		// with the city, and fixes the application type to "FOR_SALE".
		case 1:
			if (countryCode != null && countryCode.trim().length() > 0) {
				searchParams.addExtraParam("country", countryCode);
			}
			searchParams.addExtraParam("city", cityCode);
			searchParams.setApplicationType("FOR_SALE");
			Analytics.logEvent("01-Advanced Search",
					"Search Performed ", "International");
			ProjectUtil.openAddressSearchDefault(this, 3,defaultView);
			
			break;
		}
	}

	/**
	 * Picks the search type from the filled fields; 0 means nothing usable was entered
	 */
	public int resolveSearchMode() {
		// Rules are tried in order: a listing number wins (4); then state, city and street, with
		// or without zip (1); then state, city and zip (3); street and zip (1); state and city
		// (2); zip alone (3). With nothing usable it returns 5 for a non-US country and 0
		// otherwise. For example, state, city and zip "12345" with no street give 3. The starting
		// 3 is always replaced.
		int mode = 3;
 
		String address = ProjectUtil.getTrimmedText(addressField);
		String zip = ProjectUtil.getTrimmedText(zipField);
		String listingNumber = ProjectUtil.getTrimmedText(listingNumberField);

		if (listingNumber != null && listingNumber.trim().length() > 0) {
			mode = 4;
		} else if ((stateCode != null && stateCode.trim().length() > 0)
				&& (cityCode != null && cityCode.trim().length() > 0)
				&& (address != null && address.trim().length() > 0)
				&& (zip != null && zip.trim().length() > 0)
				|| (stateCode != null && stateCode.trim().length() > 0)
				&& (cityCode != null && cityCode.trim().length() > 0)
				&& (address != null && address.trim().length() > 0)) {
			mode = 1;
		} else if (stateCode != null && stateCode.trim().length() > 0
				&& cityCode != null && cityCode.trim().length() > 0
				&& zip != null && zip.trim().length() > 0) {
			mode = 3;
		} else if (address != null && address.trim().length() > 0
				&& zip != null && zip.trim().length() > 0) {
			mode = 1;
		} else if (stateCode != null && stateCode.trim().length() > 0
				&& cityCode != null && cityCode.trim().length() > 0) {
			mode = 2;

		} else if (zip != null && zip.trim().length() > 0) {
			mode = 3;
		} else {
			// A null countryCode lands on 0, like "US".
			if (countryCode != null && !"US".equals(countryCode.trim())) {
				mode = 5;
			} else {
				mode = 0;
			}
		}

		return mode;
	}

	/**
	 * Checks that the minimum price is not above the maximum price
	 */
	public boolean validatePriceRange() {
		// A missing minimum counts as "0" and a missing maximum as "99999999". For example, min
		// "500000" with max "300000" shows the error and returns false; min "100000" alone passes.
		String minPrice = searchParams.getExtraParam("minPrice");
		String maxPrice = searchParams.getExtraParam("maxPrice");
		if (maxPrice == null) {
			maxPrice = "99999999";
		}
		if (minPrice == null) {
			minPrice = "0";
		}
		int min = Integer.parseInt(minPrice);
		int max = Integer.parseInt(maxPrice);

		if (min > max) {
			showErrorDialog(getString(AppResources.Strings.max_price_error),
					false);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Enables Voice Recognition Activity
	 */
	public void listenVoice(View view) 
	{
		// Started by class name with request code 0, which onActivityResult checks for.
		Intent intent = new Intent();
		Analytics.logEvent("01-Advanced Search", "Summary" , "Voice input");
		intent.setClassName(this,"com.lorranix.android.util.VoiceRecognitionActivity");
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful voice result is used; a cancelled one leaves the screen as it is.
		if (requestCode == 0) 
		{ // Makes sure it is the voice recognition event
			if (resultCode == RESULT_OK) // Checks to see if
											// request was successful
			{
				// The recognized address
				voiceAddress = (Address) data.getSerializableExtra("RETPARAM");
				// Same restart as the GPS path: the new instance's runSearch fills the fields from
				// voiceAddress.
				useVoiceAddress = true;
				refineOptions = null;
				Intent i = ProjectUtil.createActivityIntent((Activity) this,
						"AdvancedSearch", null);
				i.addCategory(getPackageName());
				String ctgry = ProjectUtil.appConfig.getValue(
						"ADVANCED_SEARCH_SCREEN_TEMPLATE");
				i.addCategory(ctgry == null ? "0" : ctgry);
				startActivity(i); 
				finish();
			}
		}
	}

	@Override
	public void onClick(View v) 
	{
		// All clickable parts of the form share this one listener and are told apart by view id.
		int viewID = v.getId();

		if (viewID == AppResources.Ids.stateSpinner) 
		{
			SelectOption stateList = refineOptions.findByName("STATE");

			// The picker opens only when there is more than one state to choose from; the option
			// list goes to SideIndex under "REFINEOPT".
			if (stateList != null && stateList.getOptionCount() > 1) 
			{
				Intent myIntent = new Intent();
				myIntent.setClassName(this, "com.lorranix.android.search.SideIndex");
				myIntent.putExtra("REFINEOPT", stateList);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(myIntent);
			} 
			else 
			{
				String cty = null;
				SelectOption countryList = refineOptions.findByName("COUNTRY");

				if (countryList != null) 
				{
					cty = countryList.getDescription();
				}
				// If countries exist but none is selected, the user is asked to choose a country;
				// otherwise they are told there is no state list.
				String errorMsg = (countryList != null
						&& countryList.getOptionCount() >= 1 && (cty == null || cty
						.length() < 1)) ? getString(AppResources.Strings.select_country)
						: getString(AppResources.Strings.not_state_list);
				showErrorDialog(errorMsg, false);
			}
		} 
		else if (viewID == AppResources.Ids.CountrySpinner) 
		{
			// The country picker opens whenever a country label is set; populateForm gives one, or
			// the US default, each time options are loaded.
			if (countryLabel != null) 
			{
				Intent myIntent = new Intent();
				myIntent.setClassName(this, "com.lorranix.android.search.SideIndex");
				myIntent.putExtra("REFINEOPT", refineOptions.findByName("COUNTRY"));
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(myIntent);
			} 
			else 
			{
				showErrorDialog(getString(AppResources.Strings.no_data), false);
			}
		} 
		else if (viewID == AppResources.Ids.citySpinner) 
		{
			SelectOption cityList = refineOptions.findByName("CITY");

			if (cityList != null && cityList.getOptionCount() > 1) 
			{
				Intent myIntent = new Intent();
				myIntent.setClassName(this, "com.lorranix.android.search.SideIndex");
				myIntent.putExtra("REFINEOPT",refineOptions.findByName("CITY"));
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(myIntent);
			} 
			else 
			{
				// For the US the user is asked to pick a state first; elsewhere they are told
				// there is no city list.
				String errorMsg = "US".equalsIgnoreCase(countryCode) ? getString(AppResources.Strings.select_state): getString(AppResources.Strings.no_city_list);
				showErrorDialog(errorMsg, false);
			}
		} 
		else if (viewID == AppResources.Ids.GPSLocator) 
		{
			searchByLocation();
		} 
		else if (viewID == AppResources.Ids.voiceReco) 
		{
			listenVoice(v);
		} 
		else if (viewID == AppResources.Ids.submit
				|| viewID == AppResources.Ids.submit1
				|| viewID == AppResources.Ids.submit2) 
		{
			// Only 0 is refused here; any other value, 5 included, goes to submitSearch.
			int mode = resolveSearchMode();
			if (mode != 0) 
			{
				submitSearch(mode);
			} 
			else 
			{
				showErrorDialog(getString(AppResources.Strings.address_or_listingNUmber), false);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Called after super.onCreate but before setContentView, as Android requires for window
		// features.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		
		this.searchParams = SearchService.getInstanceOrNull();
		defaultView = ProjectUtil.getSharedInt(this, "default_view_new");

		this.setContentView(AppResources.LayoutIds.advanced_search);
		
		this.loadHeaderImage(false);
			// Built in onCreate because onResume starts location updates on it right after.
			locationProvider = new GpsManager(((AppApplication) getApplication()).locationClient);
		
		// A fresh map for each instance; it fills as the filter spinners report their selections.
		this.extraParams = new HashMap<String, String>();

		this.countrySpinner = (TextView) findViewById(AppResources.Ids.CountrySpinner);
		// The three text fields are static, which is what lets saveTextInputs read them.
		listingNumberField = (EditText) findViewById(AppResources.Ids.listingNumberField);
		zipField = (EditText) findViewById(AppResources.Ids.ZipEntry);
		addressField = (EditText) findViewById(AppResources.Ids.AddrField);
		gpsButton = (ImageButton) findViewById(AppResources.Ids.GPSLocator);
		voiceButton = (ImageButton) findViewById(AppResources.Ids.voiceReco);
		citySpinner = (TextView) findViewById(AppResources.Ids.citySpinner);
		submitButton1 = (Button) findViewById(AppResources.Ids.submit1);
		submitButton2 = (Button) findViewById(AppResources.Ids.submit2);
		submitButton = (Button) findViewById(AppResources.Ids.submit);
		addressField.setHint(AppResources.Strings.address_hint);
		
		stateLayout = (RelativeLayout) findViewById(AppResources.Ids.statelayout);
		zipLayout = (RelativeLayout) findViewById(AppResources.Ids.ziplayout);
		usAddressLayout = (LinearLayout) findViewById(AppResources.Ids.usaddrlayout);
		tab3Layout = (TableLayout) findViewById(AppResources.Ids.tab3layout);
		buttonsSegment = (RelativeLayout) findViewById(AppResources.Ids.buttonsegment);
		countrySegment = (RelativeLayout) findViewById(AppResources.Ids.countrysegment);
		headerBarLayout = (RelativeLayout) findViewById(AppResources.Ids.HeaderBar);
		filtersSegment = (TableLayout) findViewById(AppResources.Ids.filterssegment);
		submit2Layout = (RelativeLayout) findViewById(AppResources.Ids.submit2layout);
		buttonsSegment2 = (RelativeLayout) findViewById(AppResources.Ids.buttonsegment);
		refineSegment = (RelativeLayout) findViewById(AppResources.Ids.refinesegment);

		// The voice button is shown only when speech recognition is available on the device.
		if (ProjectUtil.isSpeechAvailable(this)) 
		{
			voiceButton.setVisibility(View.VISIBLE);
		} 
		else 
		{
			voiceButton.setVisibility(View.GONE);
		}

		ToggleButton openHouseToggle = (ToggleButton) findViewById(AppResources.Ids.openHouseToggle);
		ToggleButton priceReductionToggle = (ToggleButton) findViewById(AppResources.Ids.priceReductionToggle);
		ToggleButton newinMarketToggle = (ToggleButton) findViewById(AppResources.Ids.newinMarketToggle);

		// The three listeners keep the static toggle states in step with each tap, so a restart
		// triggered elsewhere keeps them.
		openHouseToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) 
			{
				openHouseChecked = isChecked;
			}
		});

		priceReductionToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
			{
				priceReductionChecked = isChecked;
			}
		});

		newinMarketToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) 
			{
				newListingChecked = isChecked;
			}
		});
		// Runs last because populateForm uses the views bound above.
		this.loadSearchData();
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// onPause runs before this in the normal lifecycle, so the provider has already stopped
		// its updates.
		locationProvider = null;
		finish();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View spinner, int position,long id) 
	{
		// The search-type spinner is handled apart from the filter spinners built in
		// populateSearchTypeAndFilters.
		if (parent.equals(searchTypeSpinner)) 
		{
			RefineAdapter adapter = (RefineAdapter) parent.getAdapter();
			boolean restartLayout = false;

			if (adapter != null) 
			{
				// Picking the adapter's current position, which includes the initial callback,
				// does not restart the screen; position 0 also sets the application type. Picking
				// a different position sets the type and restarts, so the refine options are
				// fetched for the new type.
				if (adapter.getPosition() == position) 
				{
					if (position == 0) 
					{
						searchParams.setApplicationType(adapter.getLabelAt(position));
					}
					restartLayout = false;
				} 
				else 
				{
					restartLayout = true;
					searchTypeIndex = adapter.getPosition();
					searchParams.setApplicationType(adapter.getLabelAt(position));
				}
			}
			
			if (restartLayout) 
			{
				// Saves the typed zip and address as saveTextInputs does, so the restarted form
				// shows them.
				if (zipField != null) {
					zipCode = ProjectUtil.getTrimmedText(zipField);
				}
				if (addressField != null) {
					streetAddress = ProjectUtil.getTrimmedText(addressField);
				}
				refineOptions = null;
				Intent i = ProjectUtil.createActivityIntent((Activity) this,"AdvancedSearch", null);
				i.addCategory(getPackageName());
				String ctgry = ProjectUtil.appConfig.getValue("ADVANCED_SEARCH_SCREEN_TEMPLATE");
				i.addCategory(ctgry == null ? "0" : ctgry);
				startActivity(i);
				finish();
			}
		} 
		else 
		{
			RefineAdapter adap = (RefineAdapter) parent.getAdapter();
			// Labels such as "Any" are stored as they are; submitSearch leaves them out later.
			String selectedObject = adap.getLabelAt(position);
			// The adapter's getValue() is the key under which this option's selected label
			// is stored.
			extraParams.put(adap.getValue(), selectedObject);
		}
	}

	@Override
	public void onLowMemory() 
	{
		super.onLowMemory();
		Logger.log("LOW MEMORY CALLED");
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) { }
	
	@Override
	public void onPause() 
	{
		super.onPause();
		// Stops location updates while paused and detaches this listener; onResume attaches it and
		// starts them again.
		locationProvider.stopLocationUpdates();
		locationProvider.setListener(null);
	}

	@Override
	public void onRestart() 
	{
		super.onRestart();
		// Refreshes the brand theme when the screen comes back from being stopped.
		headerStyle = SearchService.getBrandTheme();
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		locationProvider.setListener(this);
		locationProvider.startLocationUpdates();
	}

	@Override
	public void onStart() 
	{
		super.onStart();
		// Starts an analytics session using the key from resources, where 1800000 ms (30 minutes)
		// is how long a session can continue after leaving; onStop ends it.
		new FlurryAgent.Builder().withContinueSessionMillis(1800000).build(this, getString(AppResources.Strings.flurry_key));
		FlurryAgent.onStartSession(this);
		if (searchParams != null) 
		{
			// The theme is refreshed only when the search service was found in onCreate.
			headerStyle = SearchService.getBrandTheme();
		}
	}

	@Override
	public void onStop() 
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}	
}
