/*
 * Runs an Android advanced property-search form. It fetches refine settings through SearchService,
 * builds seek bars, property-type and status check boxes, toggles and a location area from them,
 * and on search turns the form into session extra params before calling
 * ProjectUtil.openAddressSearch. onCreate wires the views and calls loadRefineSettings; that
 * background task fills refineSettings, then refreshForm runs each setup and update step in a
 * fixed order. The location can come from a typed address, the device's last GPS fix, a map label
 * chosen by searchType, or a country, province and city picked in dialogs that write into
 * searchParams. The session is shared state: its extra params seed the form when it is rebuilt and
 * receive the user's choices, and onSearch clears them first.
 */
package com.lorranix.android.search;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.AppApplication;
import com.lorranix.android.HomeActivity;
import com.lorranix.android.Logger;
import com.lorranix.android.api.BrandTheme;
import com.lorranix.android.api.SearchService;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.config.AppResources.Drawables;
import com.lorranix.android.config.AppResources.Ids;
import com.lorranix.android.config.AppResources.Strings;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.CityListAdapter;
import com.lorranix.android.util.GpsManager;
import com.lorranix.android.util.LocationListener;
import com.lorranix.android.util.PermissionHelper;
import com.lorranix.android.util.PermissionHelper.PermissionCallback;
import com.lorranix.android.util.PermissionHelper.PermissionRequest;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.Country;
import com.lorranix.android.xml.CountryList;
import com.lorranix.android.xml.ProvienceState;
import com.lorranix.android.xml.ProvinceStateList;
import com.lorranix.android.xml.RefineOption;
import com.lorranix.android.xml.RefineOptions;
import com.lorranix.android.xml.RefineSettings;
import com.lorranix.android.xml.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Advanced search screen.
 */
public class AdvanceFilterSearch extends AppActivity implements LocationListener {
	/**
	 * Static, so the localized label set in onCreate is shared by every instance. It is shown in
	 * the address field and also compared with the typed address in onSearch to detect a
	 * current-location search.
	 */
	private static String currentLocationLabel = "Current Location";
	
	/**
	 * Used for international configuration
	 */
	protected String provinceStateKey;
	/**
	 * Holds the chosen country code. Null or "US" sends onSearch down the domestic address path,
	 * and any other value sends it down the international one. listenGPS resets it to null when it
	 * gets a fix.
	 */
	protected String countryCode;
	/**
	 * Starts as the last fix cached by GpsManager. It is replaced by onLocationChanged and by each
	 * requestLastLocation call.
	 */
	private Location location = GpsManager.getLastLocation();
	private GpsManager locationProvider = null;
	/**
	 * Stays null until a load succeeds. loadRefineSettings sets it to null before each reload so
	 * that the retry check in runSearch sees a fresh result.
	 */
	private RefineSettings refineSettings = null;
	protected SearchService session = null;
	/**
	 * Comes from the "searchType" intent extra and is -1 when that extra is absent. It picks the
	 * text setupSearchForm puts in the address field, and country auto-detection runs only when it
	 * is -1.
	 */
	private int searchType = -1;
	/**
	 * setupAutoComplete refills this on every resume, and the field's touch listener reads its
	 * size.
	 */
	List<String> addressHistory;
	private String applicationType; 
	private Resources resources;
	PermissionHelper permissionHelper;

	/**
	 * onCreate fills these arrays with eight boxes each, in layout order. Index 0 is the
	 * select-all box, which onCheck, onStatusCheckBoxClicked and onSearch treat specially.
	 */
	CheckBox[] propertyTypeBoxes = null;
	CheckBox[] statusBoxes = null;
	/**
	 * Collects international location choices. Keys are CountryList or ProvinceStateList names,
	 * plus "city". The values reach the session only on the international branch of onSearch.
	 */
	protected Map<String, String> searchParams = new HashMap<String, String>();

	/**
	 * onCreate parses this from a string resource and falls back to 10 when the text is not a
	 * number.
	 */
	private int resultsPerPage = 0;
	private int defaultView;

	/**
	 * Maps a seek bar position back to the RefineOption it stands for. The layout's tag holds the
	 * RefineOptions set by bindSeekLayout, and a null tag (a hidden layout) yields null. Each
	 * option takes 1000 progress units, so progress 3000 gives index 3.
	 */
	private String readSeekValue(ViewGroup group) {
		RefineOptions refineOptions = (RefineOptions) group.getTag();

		if (refineOptions == null) {
			return null;
		}
		SeekBar seek = (SeekBar) group.findViewById(Ids.seek);

		int index = seek.getProgress() / 1000;
		if (index > refineOptions.getRefineOptionList().size()) {
			return null;
		}

		String valueFromIndex = refineOptions.getRefineOptionList().get(index).getValue();
		// "0", "Any" and the two all-nines values mean no filter. They are still returned so
		// onSearch can compare prices, but they are not tracked or added as session params.
		if (!"0".equals(valueFromIndex) && !"Any".equals(valueFromIndex) && !"999999999".equals(valueFromIndex)
				&& !"99999999".equals(valueFromIndex)) {
			Analytics.trackEvent("01-Advanced Search", "Summary", refineOptions.getName());
			Analytics.trackEvent("01-Advanced Search", refineOptions.getName(), valueFromIndex);
			// onSearch clears the extra params before it calls this, so only the values from the
			// current search are sent.
			session.addExtraParam(refineOptions.getName(), valueFromIndex);
		}

		return valueFromIndex;
	}

	/**
	 * Builds the summary text shown under a check-box section. Only boxes that are both checked
	 * and visible count. The first such box whose label is "All", in any case, returns "All" at
	 * once.
	 */
	private String joinCheckedLabels(CheckBox[] checkBoxes) {
		StringBuffer sb = new StringBuffer();

		for (CheckBox checkBox : checkBoxes) {
			if (checkBox.isChecked() && checkBox.getVisibility() == View.VISIBLE) {
				if ("All".equalsIgnoreCase(checkBox.getText() + "")) {
					return "All";
				}
				sb.append(checkBox.getText().toString());
				sb.append(", ");
			}
		}

		// Removes the trailing ", ". For example, boxes "A" and "B" build "A, B, ", which becomes
		// "A, B"; with no checked box the result is "".
		return ((sb.length() > 0) ? sb.substring(0, sb.length() - 2) : "");
	}

	
	/**
	 * Reads assets/flags/<fileName>, and callers pass "<code>.png" in lower case. When the asset
	 * can't be opened it returns null, and the callers then hide or blank the flag view.
	 */
	private Bitmap loadFlagBitmap(String fileName)  {
		AssetManager assetManager = getAssets();
		InputStream istr;
		Bitmap bitmap = null;
		try {
			istr = assetManager.open("flags/"+fileName);
			bitmap = BitmapFactory.decodeStream(istr);

		} catch (IOException e) {
			e.printStackTrace();
			
		}
		return bitmap;
	}

	/**
	 * Only unchecks the boxes; their visibility stays as updateToggles left it.
	 */
	private void clearToggles() {
		CheckBox openHouse = (CheckBox) this.findViewById(Ids.openHouseToggle);
		CheckBox priceReduction = (CheckBox) this.findViewById(Ids.priceReductionToggle);
		CheckBox newInMarket = (CheckBox) this.findViewById(Ids.newinMarketToggle);

		openHouse.setChecked(false);
		priceReduction.setChecked(false);
		newInMarket.setChecked(false);
	}

	/**
	 * onClear calls this. It also blanks the property-type summary text.
	 */
	private void clearPropertyTypes() {
		for (CheckBox checkBox : propertyTypeBoxes) {
			checkBox.setChecked(false);
		}

		((TextView) findViewById(Ids.propertyType)).setText("");
	}

	/**
	 * Rebuilds the status check boxes from the STATUS refine options, and hides the whole section
	 * when the settings have no STATUS entry.
	 */
	private void updateStatusOptions() {
		String selectedStatuses = session.getExtraParam("statuses");
		
		RefineOptions refineOptions = refineSettings.getRefineOption("STATUS");
		if(refineOptions == null){
			findViewById(Ids.propertyStatusLayout_ref).setVisibility(View.GONE);
			return;
		}else{
			findViewById(Ids.propertyStatusLayout_ref).setVisibility(View.VISIBLE);
		}
			
		// Resets all eight boxes first, so a shorter option list than before leaves no stale boxes
		// showing.
		for (CheckBox checkBox : statusBoxes) {
			checkBox.setChecked(false);
			checkBox.setVisibility(View.GONE);
			checkBox.setTag(null);
		}
		
		List<RefineOption> options = (refineOptions != null) ? refineOptions.getRefineOptionList() : null;
		int optionsSize = ((options != null) ? options.size() : 0);

		if (optionsSize > 0) {
			for (int i = 0; i < optionsSize; i++) {
				// Options past the eighth have no box and are dropped.
				if (i >= statusBoxes.length) {
					break;
				}
				RefineOption refineOption = options.get(i);
				statusBoxes[i].setText(refineOption.getDisplayValue());
				boolean selected = false;
				// When the comma-joined "statuses" session param is set, a box is checked if its
				// value appears anywhere in that string (a substring match). Otherwise the
				// option's own default decides.
				if (selectedStatuses != null && selectedStatuses.length() > 0) {
					selected = selectedStatuses.contains(refineOption.getValue());
				} else {
					selected = refineOption.isSelected();
				}
				statusBoxes[i].setChecked(selected);
				// The tag keeps the RefineOption so that onSearch sends the option's value, not
				// its display text.
				statusBoxes[i].setTag(refineOption);
				statusBoxes[i].setVisibility(View.VISIBLE);

			}
			((TextView) findViewById(Ids.statusType)).setText(joinCheckedLabels(statusBoxes));
		}

	}

	private void clearAddressField() {
		EditText address = (EditText) findViewById(Ids.addressField);
		address.setText("");
	}

	private void clearMlsField() {
		EditText mlsNumber = (EditText) findViewById(Ids.mlsNumber);
		mlsNumber.setText("");
	}

	/**
	 * Fetches refine settings for the current application type inside a SplashSearch that shows
	 * the loading text. onCreate calls it, and so does the search-type spinner whenever the type
	 * changes.
	 */
	private void loadRefineSettings() {
		SplashSearch splash = new SplashSearch(this, 1, getString(Strings.loading)) {
			// Counts failed fetches across the recursive retries in runSearch.
			int attempts = 0;
			Response response = null;

			@Override
			protected void onSearchSuccess() {
				// When runSearch has already stored settings, this block is skipped and the form
				// is built straight away.
				if (refineSettings == null) {
					com.lorranix.android.xml.Error error = (response != null) ? response.getError() : null;

					// if there is an error show it
					if (error != null) {
						// Passes finish=true, so the error alert is shown as fatal to the screen.
						showMessage(error.getErrorMessage(), true);
						return;
					}
					// not an error but it could be some sort of api error so
					// throw a generic error
					if (response == null || error != null) {
						// The error check above has already returned, so this branch only fires
						// when there was no response at all.
						showMessage(getString(Strings.general_exception_error), true);
						return;
					}

					refineSettings = response.getRefineSettings();

					if (refineSettings == null) {
						showMessage(getString(Strings.general_exception_error), true);
						return;
					}
				}
				refreshForm();
			}

			@Override
			protected void runSearch() {
				// Caps the retries. Fetches run while attempts is 0, 1 and 2, and the call made at
				// 3 returns at once, so there are at most three fetches.
				if(attempts > 2){
					return;
				}
				try {
					applicationType = session.getApplicationType();
					String applicationTypeParam;
					if (applicationType != null && applicationType.length() > 0) {
						applicationTypeParam = "applicationType=" + applicationType;
					} else {
						// A missing or empty application type falls back to FOR_SALE. The field is
						// updated too, so the later country-group lookups match it.
						applicationType = "FOR_SALE";
						applicationTypeParam = "applicationType=" + applicationType;
					}
					response = session.getRefineSettings(applicationTypeParam);
					refineSettings = response.getRefineSettings();
					
				} catch (Exception e) {
				}
				
				// A thrown exception or a response with no settings both leave refineSettings
				// null, which counts as a failure and triggers another attempt.
				if(refineSettings == null) {
					attempts++;
					this.runSearch();
				}
			}
		};
		// The form stays hidden until refreshForm shows it, so it remains hidden if loading fails.
		findViewById(Ids.screenArea).setVisibility(View.GONE);
		// Cleared so that runSearch's null check reflects this load and not the settings of the
		// previous type.
		refineSettings = null;
		splash.startSearch();
	}

	/**
	 * Wires the listing-number field so that the keyboard Enter key or the IME search action hides
	 * the keyboard and runs onMLSSearch.
	 */
	private void setupMlsField() {
		View layout = findViewById(Ids.mlsNumberLayout);
		TextView titleBar = (TextView) layout.findViewById(Ids.mlsTitle);
		EditText editField = (EditText) layout.findViewById(Ids.mlsNumber);

		editField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Focusing this field clears both the address and the listing number, so only one
				// kind of search input is filled at a time.
				if (hasFocus) {
					clearAddressField();
					clearMlsField();
				}
			}
		});

		editField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_SEARCH) {
					ProjectUtil.hideKeyboard(AdvanceFilterSearch.this, view);
					onMLSSearch(view);
					return true;
				}
				return false;
			}
		});

	}

	/**
	 * Decides what the location area shows. The country button appears only when the
	 * INTERNATIONAL_APP config value parses as true. If country data is cached, it picks a
	 * CountryList and wires the city spinner. Then searchType or the restored session params
	 * decide whether the address field shows a label or a rebuilt address, or whether the city
	 * spinner shows.
	 */
	private void setupSearchForm() {
		((View) findViewById(Ids.search)).setVisibility(View.GONE);
		final EditText addressField = (EditText) findViewById(Ids.addressField);

		boolean internationalEnabled = Boolean.parseBoolean(ProjectUtil.appConfig.getValue("INTERNATIONAL_APP"));

		View vCountrySelect = findViewById(Ids.countrySelect);
		if (internationalEnabled) {
			vCountrySelect.setVisibility(View.VISIBLE);
		} else {
			vCountrySelect.setVisibility(View.GONE);
		}

		addressField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					clearMlsField();
					clearAddressField();
				}
			}
		});

		addressField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_SEARCH) {
					ProjectUtil.hideKeyboard(AdvanceFilterSearch.this, view);
					return true;
				}
				return false;
			}
		});

		// Without cached country data the method returns here. That skips the searchType handling
		// and the address text watcher below.
		if(HomeActivity.refineSettings == null){
			return;
		}
		
		
		List<CountryList> countryList = HomeActivity.refineSettings.getCountryList();

		CountryList defCountryGroup = (countryList != null && countryList.size() > 0) ? countryList.get(0) : null;

		CountryList countryIntList = null;
		if (countryList != null) {
			for (CountryList cl : countryList) {
				// loadRefineSettings sets applicationType before refreshForm reaches this point.
				// When no group matches it, the first group is used.
				if (applicationType.equalsIgnoreCase(cl.getApplicationType())) {
					countryIntList = cl;
					break;
				}
			}
		}

		if (countryIntList == null) {
			countryIntList = defCountryGroup;
		}

		final List<Country> countries = (countryIntList != null) ? countryIntList.getCountryList() : null;
		final CountryList countryGroup = countryIntList;

		final Spinner citySpinner = ((Spinner) findViewById(Ids.citySpinner));
		citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// Restyles the view of the displayed item each time a selection is made.
				TextView tv = (TextView) parentView.getChildAt(0);
				if (tv != null) {
					tv.setEllipsize(TextUtils.TruncateAt.END);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
					tv.setTextColor(Color.BLACK);
				}

				citySpinner.setSelection(position);
				// The "Select City" placeholder is never stored as a city.
				if (!"Select City".equals(citySpinner.getSelectedItem().toString())) {
					searchParams.put("city", citySpinner.getSelectedItem().toString());
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
			
		});

		if (countries != null) {
			// TagTouchListener opens a province, city or country dialog, chosen by the spinner's
			// tag.
			citySpinner.setOnTouchListener(new TagTouchListener());

			boolean internationalEnabled2 = Boolean.parseBoolean(ProjectUtil.appConfig.getValue("INTERNATIONAL_APP"));

			View vCountrySelect2 = findViewById(Ids.countrySelect);
			if (internationalEnabled2) {
				vCountrySelect2.setVisibility(View.VISIBLE);
				vCountrySelect2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						AdvanceFilterSearch.this.showCountryPicker();

					}
				});
			} else {
				vCountrySelect2.setVisibility(View.GONE);
			}
			final Spinner cityPicker = citySpinner;

			// Runs only when searchType is -1. In the background it takes the last fix, derives a
			// country code from it and loads country data if needed; onSearchSuccess then
			// preselects that country.
			final SplashSearch splash = new SplashSearch(this, 2, "", false) {
				String selectedCode = null;

				@SuppressWarnings("unchecked")
				@Override
				protected void onSearchSuccess() {
					if(HomeActivity.refineSettings != null){
					List<CountryList> countryList = HomeActivity.refineSettings.getCountryList();
					CountryList countryGroup = (countryList != null && countryList.size() > 0) ? countryList.get(0) : null;
					// Unlike the lookup in the outer method, this always prefers the FOR_SALE
					// group, whatever applicationType is.
					for (CountryList cl : countryList) {
						if ("FOR_SALE".equalsIgnoreCase(cl.getApplicationType())) {
							countryGroup = cl;
							break;
						}
					}
					Country country = null;
					// The country is chosen in order: the detected code, then the group's default,
					// then the first country in the list.
					if (selectedCode != null && countryGroup != null) {
						country = countryGroup.getCountryByCode(selectedCode);
					}

					if (country == null) {
						country = countryGroup.getDefaultCountry();
					}

					if (country == null) {
						List<Country> countries = (countryGroup != null) ? countryGroup.getCountryList() : null;
						country = (countries != null && countries.size() > 0) ? countries.get(0) : null;
					}

					// A US or missing country leaves the plain address field as it is. Any other
					// country switches the form to the city picker.
					if (country != null && !"US".equalsIgnoreCase(country.getCode())) {
						selectedCode = country.getCode();
						// Stored under the group's name, the same key the country dialog uses, so
						// onSearch sends it with the other international params.
						AdvanceFilterSearch.this.searchParams.put(countryGroup.getName(), selectedCode); 
						ImageView ivFlag = (ImageView) findViewById(Ids.countrySelect);
						
						
						String fileName = selectedCode+".png";
						Bitmap bmp = loadFlagBitmap(fileName.toLowerCase());
						if(bmp != null){
							// The flag is scaled to a 60 dp square.
							ivFlag.setImageBitmap(Bitmap.createScaledBitmap(bmp,ProjectUtil.dpToPx(60.0F), ProjectUtil.dpToPx(60.0F), true));
							ivFlag.setVisibility(View.VISIBLE);
						}else{
							ivFlag.setVisibility(View.INVISIBLE);
						}
						
						Log.i("AdvanceFilterSearch", "SearchType:"+searchType+" countryCode:"+selectedCode );
						if(AdvanceFilterSearch.this.searchType == -1){
							// Setting countryCode here makes onSearch take the international
							// branch and require a city.
							countryCode = selectedCode; 
							addressField.setVisibility(View.GONE);
							cityPicker.setVisibility(View.VISIBLE);
							String selectCity = getString(Strings.tap_select_province_city);
							ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(AdvanceFilterSearch.this, AppResources.LayoutIds.simple_text_item, new String[] { selectCity });
							cityPicker.setAdapter(dataAdapter);
							cityPicker.setSelection(0);
							cityPicker.setEnabled(true);
							cityPicker.setOnTouchListener(new TagTouchListener());
							// Tagging the spinner with the city list makes a touch open the city
							// dialog instead of the spinner's own drop-down.
							cityPicker.setTag(country.getCityList());
						}
						
						
					}
				  }

				}
				@Override
				protected void runSearch() {
					location = locationProvider.requestLastLocation();
					// selectedCode may be null when there is no fix; onSearchSuccess then falls
					// back to the group's default country.
					selectedCode = ProjectUtil.getCountryCode2(AdvanceFilterSearch.this, location);

					if (HomeActivity.refineSettings == null) {
						Response response = AdvanceFilterSearch.this.session.getInternationalLocations(ProjectUtil.getSignatureAppId(AdvanceFilterSearch.this));
						HomeActivity.refineSettings = response.getRefineSettings();
					}
				}

			};
			if(searchType == -1){
				splash.startSearch();
			}
		} else {
			findViewById(Ids.countrySelect).setVisibility(View.GONE);
		}

		// Codes 10 and 0 show the current-location label, with the flag of the country the last
		// fix lies in. Codes 14, 13 and 8 show fixed map labels, which onSearch maps back to the
		// same codes.
		if (searchType == 10 || searchType == 0) {
			addressField.setText(AdvanceFilterSearch.currentLocationLabel);
			
			String countryCode = ProjectUtil.getCountryCode2(AdvanceFilterSearch.this,locationProvider.requestLastLocation());
			ImageView ivFlag = (ImageView) findViewById(Ids.countrySelect);
			if(countryCode != null){
				String fileName = countryCode+".png";
				Bitmap bmp = loadFlagBitmap(fileName.toLowerCase());
				if(bmp != null){
					ivFlag.setImageBitmap(Bitmap.createScaledBitmap(bmp,ProjectUtil.dpToPx(60.0F), ProjectUtil.dpToPx(60.0F), true));
					ivFlag.setVisibility(View.VISIBLE);
				}else{
					ivFlag.setVisibility(View.GONE);
				}
			}else{
				ivFlag.setVisibility(View.GONE);
			}
			
			addressField.setVisibility(View.VISIBLE);
			citySpinner.setVisibility(View.GONE);

		} else if (searchType == 14) {
			addressField.setText("Map Draw");
			addressField.setVisibility(View.VISIBLE);
			citySpinner.setVisibility(View.GONE);

		} else if (searchType == 13) {
			addressField.setText("Map Point");
			addressField.setVisibility(View.VISIBLE);
			citySpinner.setVisibility(View.GONE);

		} else if (searchType == 8) {
			addressField.setText("Map Search");
			addressField.setVisibility(View.VISIBLE);
			citySpinner.setVisibility(View.GONE);

		} else {

			// Any other searchType restores the previous search. onSearch URL-encoded the address
			// when it stored it, so it is decoded here.
			String address = session.getExtraParam("address");
			if (address != null) {
				address = URLDecoder.decode(address);
			}

			String countryCode = session.getExtraParam("country");
			String city = session.getExtraParam("city");

			// HomeActivity.searchParams is consulted only when the session holds none of address,
			// country or city.
			if (address != null || countryCode != null || city != null) {

			} else {
				countryCode = HomeActivity.searchParams.get("country");
				city = HomeActivity.searchParams.get("city");
			}

			// A restored non-US country rebuilds the international picker state, including the
			// flag and the city spinner.
			if (countryCode != null && !"US".equals(countryCode)) {
				searchParams.put(countryGroup.getName(), countryCode);
				this.countryCode = countryCode;

				ImageView ivFlag = (ImageView) findViewById(Ids.countrySelect);
				String fileName = countryCode+".png";
				Bitmap bmp = loadFlagBitmap(fileName.toLowerCase());
				if(bmp != null){
					ivFlag.setImageBitmap(Bitmap.createScaledBitmap(bmp,ProjectUtil.dpToPx(60.0F), ProjectUtil.dpToPx(60.0F), true));
					ivFlag.setVisibility(View.VISIBLE);
				}else{
					ivFlag.setVisibility(View.INVISIBLE);
				}
				
				// Uses the same fallback order as auto-detection: the code, then the group
				// default, then the first country.
				Country country = countryGroup.getCountryByCode(countryCode);

				if (country == null) {
					country = countryGroup.getDefaultCountry();
				}

				if (country == null) {
					country = (countries != null && countries.size() > 0) ? countries.get(0) : null;
				}

				ProvinceStateList provenceList = (country != null) ? country.getProvinceStateList() : null;
				List<String> cities = (country != null) ? country.getCityList() : null;

				// A province list takes priority over a plain city list. The province code comes
				// from the session, or from HomeActivity as a fallback, and the city spinner is
				// filled only if that code matches a known province.
				if (provenceList != null) {
					
					String provinceCode = session.getExtraParam(provenceList.getName());
					if (provinceCode == null) {
						provinceCode = HomeActivity.searchParams.get(provenceList.getName());
					}				
					searchParams.put(provenceList.getName(), provinceCode); 
					ProvienceState provience = provenceList.getProvienceByCode(provinceCode);
					findViewById(Ids.addressField).setVisibility(View.GONE);
					if (provience != null) {
						searchParams.put("city", city);
						CityListAdapter adpt = new CityListAdapter(this, provience.getCityList());
						citySpinner.setTag(provience.getCityList());
						citySpinner.setVisibility(View.VISIBLE);
						citySpinner.setAdapter(adpt);
						// indexOfItem positions the spinner on the restored city.
						citySpinner.setSelection(adpt.indexOfItem(city));

					}
				} else if (cities != null) {
					searchParams.put("city", city);
					findViewById(Ids.addressField).setVisibility(View.GONE);
					CityListAdapter adpt = new CityListAdapter(this, cities);
					citySpinner.setTag(cities);
					citySpinner.setVisibility(View.VISIBLE);
					citySpinner.setAdapter(adpt);
					citySpinner.setSelection(adpt.indexOfItem(city));
				}

			} else if (address != null && address.length() > 0) {
				addressField.setText(address);
				addressField.setVisibility(View.VISIBLE);
				citySpinner.setVisibility(View.GONE);

			} else {
				// With no stored single-line address, the address is rebuilt from separate parts,
				// each present part followed by a space.
				addressField.setVisibility(View.VISIBLE);
				citySpinner.setVisibility(View.GONE);
				String number = session.getExtraParam("number");
				String street = session.getExtraParam("street");
				city = session.getExtraParam("city");
				String state = session.getExtraParam("state");
				String zip = session.getExtraParam("zip");

				StringBuilder sb = new StringBuilder();
				if (number != null) {
					sb.append(number);
					sb.append(" ");
				}

				if (street != null) {
					sb.append(street);
					sb.append(" ");
				}

				if (city != null) {
					sb.append(city);
					sb.append(" ");
				}

				if (state != null) {
					sb.append(state);
					sb.append(" ");
				}

				if (zip != null) {
					sb.append(zip);
					sb.append(" ");
				}

				if (sb.length() > 0) {
					// Cuts the final space. For example, number "12", street "Main St" and zip
					// "10001" give "12 Main St 10001".
					addressField.setText(sb.substring(0, sb.length() - 1));
				}
			}
		}

		// Shows the clear button while the field has text, and the GPS button when it is empty.
		addressField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					findViewById(Ids.ClearAddr).setVisibility(View.VISIBLE);
					findViewById(Ids.GPSLocator).setVisibility(View.GONE);
				} else {
					findViewById(Ids.ClearAddr).setVisibility(View.GONE);
					findViewById(Ids.GPSLocator).setVisibility(View.VISIBLE);
				}
			}
		});
		Log.i("AdvanceFilterSearch", ""+this.countryCode );
	}

	/**
	 * Labels the first boxes with the PROPERTY_TYPE options and hides the rest. Each box's tag is
	 * a Properties that maps its display text to its option value, which onSearch reads back. The
	 * section is collapsed at the end.
	 */
	private void updatePropertyTypes() {
		RefineOptions refineOptions = refineSettings.getRefineOption("PROPERTY_TYPE");

		View layout = findViewById(Ids.propertyTypesLayout_ref);
		layout.setVisibility((refineOptions == null) ? View.GONE : View.VISIBLE);

		String selectedTypes = session.getExtraParam("propertyType");
		TextView title = (TextView) layout.findViewById(Ids.propertyTypeLabel);
		TextView types = (TextView) layout.findViewById(Ids.propertyType);

		if (refineOptions != null) {
			for (int i = 0; i < propertyTypeBoxes.length; i++) {
				if (i < refineOptions.getRefineOptionList().size()) {
					RefineOption option = refineOptions.getRefineOptionList().get(i);
					String name = option.getDisplayValue();
					String value = option.getValue();
					propertyTypeBoxes[i].setText(name);
					// contains is a substring match against the comma-joined propertyType param
					// stored by onSearch.
					if (selectedTypes != null && selectedTypes.contains(value)) {
						propertyTypeBoxes[i].setChecked(true);
						// onCheck applies the select-all rules and refreshes the summary text just
						// as a tap would.
						onCheck(propertyTypeBoxes[i]);
						
					}

					Properties props = new Properties();
					props.put(name, value);
					propertyTypeBoxes[i].setTag(props);
					propertyTypeBoxes[i].setVisibility(View.VISIBLE);
				} else {
					propertyTypeBoxes[i].setVisibility(View.GONE);
					propertyTypeBoxes[i].setTag(null);
				}
			}
		}
		hidePropertyTypes();
	}

	private void updateToggles() {

		// Each toggle is shown only when its string resource parses as true, in any case.
		boolean newListings = Boolean.parseBoolean(getString(Strings.new_listing));
		boolean openHouses = Boolean.parseBoolean(getString(Strings.open_house));
		boolean priceChanges = Boolean.parseBoolean(getString(Strings.price_reductions));
		Spinner searchTypeSpinner = (Spinner) findViewById(Ids.searchTypeSpinner);
		RefineOption selectedRefineOption = ((RefineOptionAdapter) searchTypeSpinner.getAdapter()).getSelectedRefineOption();
		String searchType = selectedRefineOption != null ? selectedRefineOption.getValue() : null;

		// A RECENTLY_SOLD search type hides all three toggles.
		if ("RECENTLY_SOLD".equalsIgnoreCase(searchType)) {
			newListings = false;
			openHouses = false;
			priceChanges = false;
		}
		
		
		CheckBox openHouse = (CheckBox) this.findViewById(Ids.openHouseToggle);
		CheckBox priceReduction = (CheckBox) this.findViewById(Ids.priceReductionToggle);
		CheckBox newInMarket = (CheckBox) this.findViewById(Ids.newinMarketToggle);

		String selectedopenHouses = session.getExtraParam("openHouses");
		String selectedpriceChanges = session.getExtraParam("priceChanges");
		String selectednewListings = session.getExtraParam("newListings");

		// Restores the checked state from the codes onSearch writes: openHouses "A", priceChanges
		// "D" and newListings "true". It only ever checks boxes; it never unchecks them.
		if ("A".equalsIgnoreCase(selectedopenHouses)) {
			openHouse.setChecked(true);
		}

		if ("D".equalsIgnoreCase(selectedpriceChanges)) {
			priceReduction.setChecked(true);
		}

		if ("true".equalsIgnoreCase(selectednewListings)) {
			newInMarket.setChecked(true);
		}
		
		openHouse.setVisibility((openHouses ? View.VISIBLE : View.GONE));
		priceReduction.setVisibility((priceChanges ? View.VISIBLE : View.GONE));
		newInMarket.setVisibility((newListings ? View.VISIBLE : View.GONE));

	}

	/**
	 * Binds each of the seven seek layouts to its refine option set and restores its position from
	 * the session. A set that is missing hides its layout.
	 */
	private void updateSeekBars() {
		ViewGroup minPriceLayout = (ViewGroup) findViewById(Ids.minSeekLayout);
		ViewGroup maxPriceLayout = (ViewGroup) findViewById(Ids.maxSeekLayout);
		ViewGroup bedroomsLayout = (ViewGroup) findViewById(Ids.bedSeekLayout);
		ViewGroup bathroomsLayout = (ViewGroup) findViewById(Ids.bathSeekLayout);
		ViewGroup livingareaLayout = (ViewGroup) findViewById(Ids.homeSeekLayout);
		ViewGroup lotSizeLayout = (ViewGroup) findViewById(Ids.lotSeekLayout);
		ViewGroup locationRadiusLayout = (ViewGroup) findViewById(Ids.radiusSeekLayout);

		RefineOptions minPrice = refineSettings.getRefineOption("MIN_PRICE");
		RefineOptions maxPrice = refineSettings.getRefineOption("MAX_PRICE");
		RefineOptions bedrooms = refineSettings.getRefineOption("BEDS");
		RefineOptions bathrooms = refineSettings.getRefineOption("BATHS");
		RefineOptions livingArea = refineSettings.getRefineOption("HOME_SIZE");
		RefineOptions lotSize = refineSettings.getRefineOption("LOT_SIZE");
		RefineOptions searchRadius = refineSettings.getRefineOption("SEARCH_DISTANCE");

		bindSeekLayout(minPriceLayout, minPrice);
		bindSeekLayout(maxPriceLayout, maxPrice);
		bindSeekLayout(bedroomsLayout, bedrooms);
		bindSeekLayout(bathroomsLayout, bathrooms);
		bindSeekLayout(livingareaLayout, livingArea);
		bindSeekLayout(lotSizeLayout, lotSize);
		bindSeekLayout(locationRadiusLayout, searchRadius);
	}

	private void setupSearchTypeSpinner() {
		// Returns when settings are not loaded. The DATA_TYPE options fill the spinner, and the
		// initial selection comes from the options' selected index.
		if(refineSettings == null)
			return;
		
		TextView searchTypeLabel = (TextView) findViewById(Ids.searchTypeLabel);
		RefineOptions refineOptions = refineSettings.getRefineOption("DATA_TYPE");

		Spinner spinner = (Spinner) findViewById(Ids.searchTypeSpinner);
		Log.i("AdvanceFilterSearch", "Selected Index:" + refineOptions.getSelectedIndex());
		RefineOptionAdapter adapter = new RefineOptionAdapter(this, refineOptions);

		spinner.setPrompt(getString(Strings.select_search_type));
		spinner.setAdapter(adapter);
		spinner.setSelection(refineOptions.getSelectedIndex());
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> spin, View view, int position, long id) {
				RefineOptionAdapter sAdapter = (RefineOptionAdapter) spin.getAdapter();
				RefineOption option = (RefineOption) sAdapter.getItem(position);
				// Only a value that differs from the session's application type reloads. The
				// selection restored after a reload matches the type just set, so it does not
				// trigger another load.
				if (!option.getValue().equalsIgnoreCase(session.getApplicationType())) {
					applicationType = option.getValue();
					session.setApplicationType(option.getValue());
					Analytics.trackEvent("01-Advanced Search", "Summary", "Search Type Value");
					loadRefineSettings();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> view) {
			}
		});
	}

	private void setupClickListeners() {
		View imgVoiceReco = findViewById(Ids.voiceReco);
		// The voice button shows only when speech recognition is available.
		imgVoiceReco.setVisibility((ProjectUtil.isSpeechAvailable(this)) ? View.VISIBLE : View.GONE);

		View btnGPS = findViewById(Ids.GPSLocator);
		btnGPS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AdvanceFilterSearch.this.listenGPS(view);
			}
		});
		findViewById(Ids.layoutHeadding).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AdvanceFilterSearch.this.togglePropertyTypes();
			}

		});
	}

	/**
	 * Hides the property types layout and sets the arrow to point toward the
	 * right.
	 */
	private void hidePropertyTypes() {
		findViewById(Ids.propertyTypesLayout).setVisibility(View.GONE);
		((ImageView) findViewById(Ids.indicationImage)).setImageResource(Drawables.point_right);
	}

	/**
	 * Shows the property types layout and sets the arrow to point down.
	 */
	private void showPropertyTypes() {
		findViewById(Ids.propertyTypesLayout).setVisibility(View.VISIBLE);
		((ImageView) findViewById(Ids.indicationImage)).setImageResource(Drawables.point_down);
	}

	/**
	 * Toggles the visibility of propertyTypesLayout.
	 */
	private void togglePropertyTypes() {
		if (findViewById(Ids.propertyTypesLayout).getVisibility() == View.VISIBLE) {
			hidePropertyTypes();
		} else {
			showPropertyTypes();
		}
	}

	/**
	 * Threshold 0 and the touch listener show the history drop-down on touch, even with empty
	 * text. The listener returns false, so normal touch handling such as focus still runs.
	 */
	protected void setupAutoComplete() {
		addressHistory = loadAddressHistory();

		final AutoCompleteTextView input = (AutoCompleteTextView) findViewById(Ids.addressField);
		BrandedArrayAdapter<String> adapter = new BrandedArrayAdapter<String>(this, AppResources.LayoutIds.custom_single_item, Ids.autoCompleteItem,
				addressHistory);
		if (input != null) {
			input.setAdapter(adapter);
			input.setThreshold(0);
			input.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (addressHistory.size() > 0) {
						input.showDropDown();
					}
					return false;
				}
			});
		}
	}

	/**
	 * Stores the latest location.
	 */
	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
	}

	/**
	 * Resets one layout to its first option: progress 0, plus the label and status text of option
	 * 0 in a plain typeface. Unlike bindSeekLayout, it leaves the max, the tag and the listener as
	 * they were.
	 */
	protected void initSeekLayout(ViewGroup seekLayout, RefineOptions refine) {
		if (seekLayout == null || refine == null) {
			return;
		}

		TextView label = (TextView) seekLayout.findViewById(Ids.label);
		TextView status = (TextView) seekLayout.findViewById(Ids.status);
		SeekBar seekBar = (SeekBar) seekLayout.findViewById(Ids.seek);
		seekBar.setProgress(0);

		label.setText(refine.getLabel());
		RefineOption refineOption = refine.getRefineOptionList().get(seekBar.getProgress() / 1000);
		String value = refineOption.getValue();

		status.setTypeface(Typeface.DEFAULT);
		status.setText(refineOption.getDisplayValue() + " ");

		if (value == null) {
			refineOption = refine.getRefineOptionList().get(0);
			value = refineOption.getValue();
			status.setText(refineOption.getDisplayValue() + " ");
		}

	}

	/**
	 * Show the dialog to choose a province/state.
	 */
	protected void showProvinceDialog(final ProvinceStateList provinceStateList) {
		// A null list clears the city spinner's adapter. Otherwise it shows a modal list of
		// provinces; picking one stores its code in searchParams under the list's name and then
		// opens the city dialog with that province's cities.
		if (provinceStateList == null) {
			Spinner citySpinner = ((Spinner) findViewById(Ids.citySpinner));
			citySpinner.setAdapter(null);
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
		builder.setTitle(getString(Strings.select_str) + provinceStateList.getLabel());

		final Spinner citySpinner = ((Spinner) findViewById(Ids.citySpinner));

		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton(Strings.cancel_str, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Cancel re-enables the spinner and leaves it holding only the select-province
				// placeholder.
				citySpinner.setEnabled(true);
				List<String> city = new ArrayList<String>();
				city.add(getString(Strings.select_prov));
				CityListAdapter adpt = new CityListAdapter(AdvanceFilterSearch.this, city);
				citySpinner.setAdapter(adpt);
			}
		});

		final List<ProvienceState> provenceList = provinceStateList.getProvienceList();

		ArrayAdapter<ProvienceState> adapter = new ArrayAdapter<ProvienceState>(this, android.R.layout.select_dialog_item, android.R.id.text1, provenceList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView tv = (TextView) view.findViewById(android.R.id.text1);

				// Shows the province's name instead of the item's toString text.
				tv.setText(provenceList.get(position).getName());

				return view;
			}
		};

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int position) {
				String code = provenceList.get(position).getCode();
				AdvanceFilterSearch.this.searchParams.put(provinceStateList.getName(), code);
				dialog.dismiss();
				showCityDialog(provenceList.get(position).getCityList());
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public void searchByMls(String mlsNumber){
		// A non-empty number clears every extra param, sets the listing number and opens results
		// with code 6. An empty one shows the invalid-number alert with finish=false.
		if(mlsNumber != null && mlsNumber.length() > 0){	
			session.clearExtraParams();
			session.setListingNumber(mlsNumber);
			Analytics.trackEvent("01-Advanced Search", "Search Performed ", "Listing Number Search");
			ProjectUtil.openAddressSearchDefault(this, 6, defaultView);
		}else{
			mlsNumber = getString(Strings.invalid_mls_number);
			ProjectUtil.showErrorAlertFinish(mlsNumber, this, false);
			return;
		}
		
	}
	
	/**
	 * Lists the group's countries, each with a 60 dp flag to the left of its name. Choosing one
	 * stores countryCode, updates searchParams and the flag, then opens the province or city
	 * dialog. Choosing US returns the form to a blank address field.
	 */
	public void showCountryDialog(final String title, final CountryList countryGroup) {
		final List<Country> countries = countryGroup.getCountryList();
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);

		builder.setTitle(title);
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton(Strings.cancel_str, null);
		ArrayAdapter<Country> adapter = new ArrayAdapter<Country>(this, android.R.layout.select_dialog_item, android.R.id.text1, countries) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);

				TextView tv = (TextView) view.findViewById(android.R.id.text1);
				tv.setText(countries.get(position).getName());
				String fileName = countries.get(position).getCode()+".png";
				Bitmap bmp = loadFlagBitmap(fileName.toLowerCase());
				if(bmp != null){
					Drawable flagdrawable = new BitmapDrawable(getResources(), bmp);
					int widthHeight = ProjectUtil.dpToPx(60.0F);
					flagdrawable.setBounds(0, 0, widthHeight, widthHeight);
					tv.setCompoundDrawables(flagdrawable, null, null, null);
				}else{
					tv.setCompoundDrawables(null, null, null, null);
				}
				// Converts 5 dp to pixels with rounding; at density 2.0 that is 10.5, which
				// becomes 10. It uses the resources field that showCountryPicker sets before
				// calling this.
				tv.setCompoundDrawablePadding( (int)((resources.getDisplayMetrics().density * 5) + 0.5f));
				
				return view;
			}
		};

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int position) {
				countryCode = countries.get(position).getCode();
				AdvanceFilterSearch.this.searchParams.put(countryGroup.getName(), countryCode);
				
				ImageView ivFlag = (ImageView) findViewById(Ids.countrySelect);
				String fileName = countries.get(position).getCode()+".png";
				Bitmap bmp = loadFlagBitmap(fileName.toLowerCase());
				
				if(bmp != null){
					ivFlag.setImageBitmap(Bitmap.createScaledBitmap(bmp,ProjectUtil.dpToPx(60.0F), ProjectUtil.dpToPx(60.0F), true));
					ivFlag.setVisibility(View.VISIBLE);
				}else{
					ivFlag.setVisibility(View.INVISIBLE);
				}

				dialog.dismiss();
				if (countryCode != null && !"US".equals(countryCode)) {
					ProvinceStateList provenceList = countries.get(position).getProvinceStateList();
					List<String> cities = countries.get(position).getCityList();

					// A non-empty province list wins over the city list, and the spinner is tagged
					// with the ProvinceStateList so a touch reopens the province dialog.
					if (provenceList != null && provenceList.getProvienceList().size() > 0) {
						// Remembered so that onSearch requires a province code under this key
						// before it searches.
						provinceStateKey = provenceList.getName();
						showProvinceDialog(provenceList);
						((TextView) findViewById(Ids.addressField)).setVisibility(View.GONE);
						View city = findViewById(Ids.citySpinner);
						city.setVisibility(View.VISIBLE);
						city.setTag(countries.get(position).getProvinceStateList());
					} else if (cities != null && cities.size() > 0) {
						showCityDialog(cities);
						View city = findViewById(Ids.citySpinner);
						city.setVisibility(View.VISIBLE);
						findViewById(Ids.addressField).setVisibility(View.GONE);
						city.setTag(cities);
					}
				} else {
					TextView addressField = ((TextView) findViewById(Ids.addressField));
					addressField.setText("");
					addressField.setVisibility(View.VISIBLE);
					findViewById(Ids.citySpinner).setVisibility(View.GONE);
				}

			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Passes finish straight through. Callers use true only when the screen cannot load its
	 * settings.
	 */
	protected void showMessage(String msg, boolean finish) {
		ProjectUtil.showErrorAlertFinish(msg, this, finish);
	}

	/**
	 * Given a list of city names this will popup the dialog and present them
	 * in a filterable list.
	 * 
	 * @param cities
	 */
	protected void showCityDialog(List<String> cities) {
		// A null list does nothing. Otherwise it shows a dialog with a search box that filters the
		// city list.
		if (cities == null) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);

		View view = View.inflate(AdvanceFilterSearch.this, AppResources.LayoutIds.city_list_dialague, null);
		ListView listView = (ListView) view.findViewById(Ids.list);

		view.findViewById(Ids.titleLayout).setBackgroundColor(SearchService.getBrandTheme().getHeaderColor());
		((TextView) view.findViewById(Ids.title)).setTextColor(SearchService.getBrandTheme().getHeaderTextColor2());

		// The dialog and the spinner work on a copy of the list and share one adapter. That lets a
		// position picked in the dialog, even a filtered one, select the same item in the spinner.
		final List<String> list = new ArrayList<String>(cities);

		final CityListAdapter adapter = new CityListAdapter(AdvanceFilterSearch.this, list);

		EditText searchBox = (EditText) view.findViewById(Ids.searchBox);
		searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				// Each keystroke re-filters the shared adapter with the upper-cased text.
				adapter.getFilter().filter(arg0.toString().toUpperCase());
			}
		});
		searchBox.setSingleLine();
		searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

		final Spinner citySpinner = ((Spinner) findViewById(Ids.citySpinner));

		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton(Strings.cancel_str, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				citySpinner.setEnabled(true);
			}
		});

		citySpinner.setAdapter(adapter);
		// Tagged with the original list, so a later touch on the spinner reopens this dialog with
		// every city.
		citySpinner.setTag(cities);
		listView.setAdapter(adapter);
		builder.setView(view);

		final AlertDialog dialog = builder.create();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				dialog.dismiss();
				citySpinner.setSelection(position);
				// Only a real city, not the "Select City" placeholder, is stored for onSearch.
				if (!"Select City".equals(citySpinner.getSelectedItem().toString())) {
					searchParams.put("city", citySpinner.getSelectedItem().toString());
				}
			}
		});

		dialog.show();
		// After showing the dialog, clears the flags that would keep the search box from getting
		// focus and the keyboard, then asks for the soft keyboard to be visible.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	/**
	 * Loads the stored address list used for the address autocomplete.
	 */
	protected List<String> loadAddressHistory() {
		// Reads the encrypted "userdata" preference. A missing value or one of length 1 or less
		// gives an empty list, and the result of splitHashList is reused when it is already a
		// List.
		String userData = ProjectUtil.getEncryptedPref(this, "userdata");
		List<String> list;

		if (userData != null && userData.length() > 1) {
			Collection<String> preFillList = ProjectUtil.splitHashList(userData);
			list = (preFillList instanceof List) ? (List<String>) preFillList : new ArrayList<String>(preFillList);
		} else {
			list = new ArrayList<String>();
		}
		return list;
	}

	/**
	 * Maps an option list onto the seek bar at 1000 units per option; for example, 5 options give
	 * a max of 4000. The tag set here is what readSeekValue reads. A null option set hides the
	 * layout and clears its tag.
	 */
	protected void bindSeekLayout(ViewGroup seekLayout, final RefineOptions refine) {
		if (seekLayout == null) {
			return;
		}
		
		if (refine == null) {
			seekLayout.setVisibility(View.GONE);
			seekLayout.setTag(null);
			return;
		}

		seekLayout.setTag(refine);
		seekLayout.setVisibility(View.VISIBLE);

		TextView label = (TextView) seekLayout.findViewById(Ids.label);
		final TextView status = (TextView) seekLayout.findViewById(Ids.status);
		SeekBar seekBar = (SeekBar) seekLayout.findViewById(Ids.seek);
		seekBar.setMax((refine.getRefineOptionList().size() - 1) * 1000);

		String refineName = refine.getName(); 
		String value = session.getExtraParam(refineName);
		if (value != null) {
			// A stored value not found in the options (a negative index) falls back to position 0.
			// A bold status marks a value restored from the session.
			int progress = refine.getIndexForKey(value);
			seekBar.setProgress((progress >= 0) ? progress * 1000 : 0);
			status.setTypeface(Typeface.DEFAULT_BOLD);
		} else {
			seekBar.setProgress(0);
			status.setTypeface(Typeface.DEFAULT);
		}

		label.setText(refine.getLabel());
		RefineOption refineOption = refine.getRefineOptionList().get(seekBar.getProgress() / 1000);
		if (refineOption == null) {
			refineOption = refine.getRefineOptionList().get(0);
		}

		status.setText(refineOption.getDisplayValue() + " ");

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Integer division picks the option, so Math.round has no effect; progress 2999
				// gives index 2. Any index above 0 is shown in bold.
				int scale = Math.round(progress / 1000);
				RefineOption refineOption = refine.getRefineOptionList().get(scale);

				status.setText(refineOption.getDisplayValue() + " ");
				if (scale > 0) {
					status.setTypeface(Typeface.DEFAULT_BOLD);
				} else {
					status.setTypeface(Typeface.DEFAULT);
				}

			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int progress = seekBar.getProgress();
				// Snaps to the nearest option on release: 2600 becomes (3100)/1000 = 3, which is
				// 3000, and 2400 becomes 2000. setProgress fires onProgressChanged again, which
				// refreshes the status text.
				int scale = Math.round((progress + 500) / 1000) * 1000;
				seekBar.setProgress(scale);
			}
		});
	}

	/**
	 * Resets all seven layouts to their first option for onClear. Layouts with no option set are
	 * left unchanged by initSeekLayout.
	 */
	protected void bindSeekLayouts() {

		ViewGroup minPriceLayout = (ViewGroup) findViewById(Ids.minSeekLayout);
		ViewGroup maxPriceLayout = (ViewGroup) findViewById(Ids.maxSeekLayout);
		ViewGroup bedroomsLayout = (ViewGroup) findViewById(Ids.bedSeekLayout);
		ViewGroup bathroomsLayout = (ViewGroup) findViewById(Ids.bathSeekLayout);
		ViewGroup livingareaLayout = (ViewGroup) findViewById(Ids.homeSeekLayout);
		ViewGroup lotSizeLayout = (ViewGroup) findViewById(Ids.lotSeekLayout);
		ViewGroup locationRadiusLayout = (ViewGroup) findViewById(Ids.radiusSeekLayout);

		RefineOptions minPrice = refineSettings.getRefineOption("MIN_PRICE");
		RefineOptions maxPrice = refineSettings.getRefineOption("MAX_PRICE");
		RefineOptions bedrooms = refineSettings.getRefineOption("BEDS");
		RefineOptions bathrooms = refineSettings.getRefineOption("BATHS");
		RefineOptions livingArea = refineSettings.getRefineOption("HOME_SIZE");
		RefineOptions lotSize = refineSettings.getRefineOption("LOT_SIZE");
		RefineOptions searchRadius = refineSettings.getRefineOption("SEARCH_DISTANCE");

		initSeekLayout(minPriceLayout, minPrice);
		initSeekLayout(maxPriceLayout, maxPrice);
		initSeekLayout(bedroomsLayout, bedrooms);
		initSeekLayout(bathroomsLayout, bathrooms);
		initSeekLayout(livingareaLayout, livingArea);
		initSeekLayout(lotSizeLayout, lotSize);
		initSeekLayout(locationRadiusLayout, searchRadius);
	}

	/**
	 * Clears only the address and leaves the listing number as it is.
	 */
	public void clearAddress(View view) {
		clearAddressField();
	}

	/**
	 * The trimmed password is compared, ignoring case, with a string resource. A match starts the
	 * developer activity by its class name; otherwise the dialog just closes.
	 */
	protected void showDeveloperDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
		builder.setTitle("Developer Access");
		final EditText passwordField = new EditText(this);
		passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
		passwordField.setHint("Password");
		builder.setView(passwordField);
		builder.setNeutralButton("Enter", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				String password = ProjectUtil.getTrimmedText(passwordField);
				dialog.cancel();
				if (password.equalsIgnoreCase(getString(Strings.devPassword))) {
					ProjectUtil.startActivityWithArgs(AdvanceFilterSearch.this, "com.lorranix.android.DevHackActivity");
				}
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	/**
	 * Builds the form from the loaded refine settings.
	 */
	protected void refreshForm() {
		// Order matters here. The search-type spinner must get its adapter before updateToggles
		// reads it, and the rest need refineSettings. The screen is made visible last.
		setupSearchTypeSpinner();
		setupSearchForm();
		updateSeekBars();
		updatePropertyTypes();
		updateStatusOptions();
		updateToggles();
		setupMlsField();
		
		findViewById(Ids.screenArea).setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the country picker dialog.
	 */
	protected void showCountryPicker() {
		// Caches resources for showCountryDialog's padding calculation. It uses the group for
		// applicationType, or the first group, and does nothing when that group has no countries.
		resources = getResources();

		if(HomeActivity.refineSettings != null){
			List<CountryList> countryList = HomeActivity.refineSettings.getCountryList();
			CountryList defCountryGroup = (countryList != null && countryList.size() > 0) ? countryList.get(0) : null;
			CountryList countryIntList = defCountryGroup;
			if (countryList != null)
			for (CountryList cl : countryList) {
				if (applicationType.equalsIgnoreCase(cl.getApplicationType())) {
					countryIntList = cl;
					break;
				}
			}
	
			final List<Country> countries = (countryIntList != null) ? countryIntList.getCountryList() : null;
			if (countries == null) {
				return;
			}
			showCountryDialog(getString(Strings.select_str) + countryIntList.getLabel(), countryIntList);
		}else{
			// When country data is not cached, it is loaded on a SplashSearch, and the picker
			// calls itself again once the data exists.
			new SplashSearch(this, 1) {
				@Override
				protected void onSearchSuccess() {
					if(HomeActivity.refineSettings != null){
						showCountryPicker();
					}
				}
				@Override
				protected void runSearch() {
					Response response = AdvanceFilterSearch.this.session.getInternationalLocations(ProjectUtil.getSignatureAppId(AdvanceFilterSearch.this));
					HomeActivity.refineSettings = response.getRefineSettings();
				}
			}.startSearch();
		}
	}

	/**
	 * Tints the header from the brand theme and picks the back arrow image by whether the header
	 * color is dark. The header is shown even when there is no theme.
	 */
	protected void applyHeaderColors() {
		ViewGroup vg = null;
		vg = (ViewGroup) findViewById(Ids.HeaderBar);

		if (vg != null) {
			BrandTheme theme = SearchService.getBrandTheme();

			if (theme != null) {
				View button = findViewById(Ids.headerBackAction);
				if (button != null && button instanceof ImageView) {
					((ImageView) button).setImageResource(ProjectUtil.isDarkColor(theme.getHeaderColor()) ? Drawables.header_back : Drawables.header_back_dark);
				}

				vg.setBackgroundColor(theme.getHeaderColor());
				((TextView) vg.findViewById(Ids.title)).setTextColor(theme.getHeaderTextColor2());
				((TextView) vg.findViewById(Ids.buttonSearch)).setTextColor(theme.getHeaderTextColor2());

			}

			vg.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Figures out the users current location and sets the label to "Current
	 * Location".
	 * 
	 * @param view
	 */
	public void listenGPS(View view) {
		Log.i("AdvanceFilterSearch", "ListenGPS");
		final EditText address = (EditText) findViewById(Ids.addressField);
		// Without coarse location permission, it asks for it through permissionHelper with request
		// code 102. In that case the field is updated only in onGranted.
		if(!PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)){
			List<PermissionRequest> permissionRuquest = new ArrayList<PermissionRequest>();
			PermissionRequest permission1 = new PermissionRequest(getString(Strings.location_per_title), Manifest.permission.ACCESS_COARSE_LOCATION, 
					getString(Strings.developer_request_gps_access), getString(Strings.developer_assist_gps_setting) );
			permissionRuquest.add(permission1);
			permissionHelper.start(AdvanceFilterSearch.this, permissionRuquest,  102, new PermissionCallback() {
				@Override
				public void onGranted() {
					location = locationProvider.requestLastLocation();
					// With a fix, countryCode is cleared so onSearch takes the current-location
					// path; the field shows the label and the city spinner is hidden. Without a
					// fix the form is left as it was.
					if (location != null) {
						countryCode = null;
						address.setText(currentLocationLabel);
						address.setVisibility(View.VISIBLE);
						findViewById(Ids.citySpinner).setVisibility(View.GONE);
					}
				}
				@Override
				public void onDenied() { }
			});
		}else{
		    location = locationProvider.requestLastLocation();
			if (location != null) {
				countryCode = null;
				address.setText(currentLocationLabel);
				address.setVisibility(View.VISIBLE);
				findViewById(Ids.citySpinner).setVisibility(View.GONE);
			}
		}
		if (location == null) {
			location = locationProvider.requestLastLocation();
		}
		Log.i("AdvanceFilterSearch", ""+countryCode );
	}

	/**
	 * Called when the user taps the voice activated search.
	 * 
	 * @param view
	 */
	public void listenVoice(View view) {
		// Starts the voice activity with request code 0. onActivityResult reads the recognized
		// text from the "RETPARAM" extra.
		Intent i = new Intent();
		Analytics.trackEvent("01-Advanced Search", "Summary", "Voice input");
		i.setClassName(this, "com.lorranix.android.util.VoiceRecognitionActivity");
		startActivityForResult(i, 0);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwarded so that the callbacks given to permissionHelper.start run.
		permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Handles only request code 0 with RESULT_OK. A missing extra sets the address to empty
		// text.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			EditText address = (EditText) findViewById(Ids.addressField);
			Serializable tmpSerial = intent.getSerializableExtra("RETPARAM");

			String actual = (tmpSerial != null) ? tmpSerial.toString() : "";
			address.setText(actual);
		}

	}

	/**
	 * Called when check button changes state.
	 * 
	 * @param view
	 */
	public void onCheck(View view) {
		// Box 0 (All) copies its state to every visible box, and any other box unchecks All. For
		// example, with All checked, unchecking one type also unchecks All, and the summary then
		// lists the types that stay checked.
		CheckBox checkBox = (CheckBox) view;
		if (view.getId() == Ids.checkBoxAll) {
			for (CheckBox cb : propertyTypeBoxes) {
				if (cb.getVisibility() == View.VISIBLE) {
					cb.setChecked(checkBox.isChecked());
				}
			}

		} else {
			propertyTypeBoxes[0].setChecked(false);
		}

		String value = joinCheckedLabels(propertyTypeBoxes);
		((TextView) findViewById(Ids.propertyType)).setText(value);
	}

	/**
	 * Called when clear button is hit.
	 * 
	 * @param view
	 */
	public void onClear(View view) {
		// Resets the address, the seek bars, the property types and the toggles. Statuses are
		// rebuilt from the session or the option defaults. The listing number and searchParams are
		// left as they are.
		clearAddressField();
		bindSeekLayouts();
		clearPropertyTypes();
		updateStatusOptions();
		clearToggles();
	}

	/**
	 * Called when the country picker is hit.
	 * 
	 * @param view
	 */
	public void onCountryClick(View view) {
		showCountryPicker();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature to be called before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(AppResources.LayoutIds.advanced_search_new);

		Configuration config = getResources().getConfiguration();
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		AdvanceFilterSearch.currentLocationLabel = getString(Strings.current_location);

		// The order is fixed: index 0 must be the All box, because onCheck and onSearch rely on
		// it.
		propertyTypeBoxes = new CheckBox[] { (CheckBox) findViewById(Ids.checkBoxAll), (CheckBox) findViewById(Ids.checkBoxSingle),
				(CheckBox) findViewById(Ids.checkBoxtownHouse), (CheckBox) findViewById(Ids.checkBoxMulti), (CheckBox) findViewById(Ids.checkBoxcoop),
				(CheckBox) findViewById(Ids.checkBoxComm), (CheckBox) findViewById(Ids.checkBoxlot), (CheckBox) findViewById(Ids.checkBoxFarmsRanch) };

		statusBoxes = new CheckBox[] { (CheckBox) findViewById(Ids.checkBox1), (CheckBox) findViewById(Ids.checkBox2), (CheckBox) findViewById(Ids.checkBox3),
				(CheckBox) findViewById(Ids.checkBox4), (CheckBox) findViewById(Ids.checkBox5), (CheckBox) findViewById(Ids.checkBox6),
				(CheckBox) findViewById(Ids.checkBox7), (CheckBox) findViewById(Ids.checkBox8) };

		String resultsperpage = getString(Strings.results_per_page);
		try {
			resultsPerPage = Integer.parseInt(resultsperpage);
		} catch (NumberFormatException e) {
			resultsPerPage = 10;
		}

		defaultView = ProjectUtil.getSharedInt(this, "default_view_new");
		// The intent extra overrides the stored default-view preference.
		defaultView = getIntent().getIntExtra("defaultView", defaultView);
		searchType = getIntent().getIntExtra("searchType", -1);

		AppApplication app = (AppApplication) getApplication();
		locationProvider = new GpsManager(app.locationClient);
		session = SearchService.getInstanceOrNull();
		permissionHelper = new PermissionHelper();
		setupClickListeners();
		// Runs after session and locationProvider are set, because the loading task and the later
		// form setup both use them.
		loadRefineSettings();
		applyHeaderColors();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		locationProvider = null;
		finish();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Logger.log("LOW MEMORY CALLED");
	}

	public void onMLSSearch(View view) {
		EditText listingNumberField = (EditText) findViewById(Ids.mlsNumber);
		String mlsNumber = ProjectUtil.getTrimmedText(listingNumberField);
		searchByMls(mlsNumber);
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with onResume, which attaches the listener and restarts updates.
		locationProvider.stopLocationUpdates();
		locationProvider.setListener(null);
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	/**
	 * Starts listening for GPS updates.
	 */
	@Override
	public void onResume() {
		super.onResume();
		locationProvider.setListener(this);
		locationProvider.startLocationUpdates();
		// Reloads the address history on each resume so that newly stored entries appear.
		setupAutoComplete();
	}

	/**
	 * When the user hits the search button
	 * 
	 * @param view
	 */
	public void onSearch(View view) {
		// Turns the form into session params and opens results. A listing number takes priority
		// over everything else. Next, the price range is checked, and then the location branch
		// below picks the search code.
		session.clearExtraParams();
		final EditText addressField = (EditText) findViewById(Ids.addressField);
		EditText listingNumberField = (EditText) findViewById(Ids.mlsNumber);
		Log.i("AdvanceFilterSearch", ""+this.countryCode );
		Spinner searchTypeSpinner = (Spinner) findViewById(Ids.searchTypeSpinner);

		String value = ((RefineOptionAdapter) searchTypeSpinner.getAdapter()).getSelectedRefineOption().getValue();
		ProjectUtil.hideKeyboard(this, addressField);

		if (value == null) {
			showMessage(getString(Strings.select_search_type), false);
			return;
		}
		applicationType = value;
		String address;

		address = ProjectUtil.getTrimmedText(addressField);

		String mlsNumber = ProjectUtil.getTrimmedText(listingNumberField);
		if (mlsNumber != null && mlsNumber.length() > 0) {
			searchByMls(mlsNumber);
			return;		
		}
		
		
		// In the domestic case an address shorter than 5 characters, such as "NY" or an empty
		// field, becomes a current-location search.
		if(countryCode == null || "US".equalsIgnoreCase(countryCode)){
			if(address.length() < 5){
				address = AdvanceFilterSearch.currentLocationLabel;
			}	
		}

		ViewGroup minPriceLayout = (ViewGroup) findViewById(Ids.minSeekLayout);
		ViewGroup maxPriceLayout = (ViewGroup) findViewById(Ids.maxSeekLayout);
		ViewGroup bedroomsLayout = (ViewGroup) findViewById(Ids.bedSeekLayout);
		ViewGroup bathroomsLayout = (ViewGroup) findViewById(Ids.bathSeekLayout);
		ViewGroup livingareaLayout = (ViewGroup) findViewById(Ids.homeSeekLayout);
		ViewGroup lotSizeLayout = (ViewGroup) findViewById(Ids.lotSeekLayout);
		ViewGroup locationRadiusLayout = (ViewGroup) findViewById(Ids.radiusSeekLayout);

		String minPriceStr = readSeekValue(minPriceLayout);
		double minPrice = (minPriceStr != null) ? Double.parseDouble(minPriceStr) : 0;

		String maxPriceStr = readSeekValue(maxPriceLayout);
		double maxPrice = (maxPriceStr != null) ? Double.parseDouble(maxPriceStr) : 0;
		// Prices are compared as numbers, and a missing value counts as 0. The search stops with
		// an error only when the minimum is above the maximum.
		if (minPrice > maxPrice) {
			showMessage(getString(Strings.max_price_error), false);
			return;
		}

		String bedrooms = readSeekValue(bedroomsLayout);
		String bathrooms = readSeekValue(bathroomsLayout);
		String livingArea = readSeekValue(livingareaLayout);
		String lotSize = readSeekValue(lotSizeLayout);
		String locationRadius = readSeekValue(locationRadiusLayout);

		session.setApplicationType(value);
		Analytics.trackEvent("01-Advanced Search", "Search Type", value);
		CheckBox openHouseToggle = (CheckBox) this.findViewById(Ids.openHouseToggle);
		CheckBox priceReductionToggle = (CheckBox) this.findViewById(Ids.priceReductionToggle);
		CheckBox newinMarketToggle = (CheckBox) this.findViewById(Ids.newinMarketToggle);

		if (openHouseToggle.getVisibility() == View.VISIBLE && openHouseToggle.isChecked()) {
			Analytics.trackEvent("01-Advanced Search", "Summary", "OpenHouse");
			session.addExtraParam("openHouses", "A");
		}

		if (priceReductionToggle.getVisibility() == View.VISIBLE && priceReductionToggle.isChecked()) {
			Analytics.trackEvent("01-Advanced Search", "Summary", "Price Reduction");
			session.addExtraParam("priceChanges", "D");
		}

		if (newinMarketToggle.getVisibility() == View.VISIBLE && newinMarketToggle.isChecked()) {
			Analytics.trackEvent("01-Advanced Search", "Summary", "New to Market");
			session.addExtraParam("newListings", "true");
		}

		// Joins the values of the checked property types with commas, for example "X,Y," which
		// becomes "X,Y". A checked All box replaces whatever was collected with only its own key
		// and ends the loop.
		StringBuilder sb = new StringBuilder();
		for (CheckBox checkBox : propertyTypeBoxes) {
			if (checkBox.isChecked()) {
				Properties props = (Properties) checkBox.getTag();
				String key = null;
				if (props != null) {
					key = props.getProperty(checkBox.getText().toString());
				}
				sb.append((key != null) ? (key + ",") : "");
				Analytics.trackEvent("01-Advanced Search", "Property Type", "" + checkBox.getText().toString());
				if (checkBox.getId() == Ids.checkBoxAll) {
					sb = new StringBuilder();
					sb.append((key != null) ? (key + ",") : "");
					Analytics.trackEvent("01-Advanced Search", "Property Type", "" + checkBox.getText().toString());
					break;
				}
			}
		}

		if (sb.length() > 1) {
			session.addExtraParam("propertyType", sb.substring(0, sb.length() - 1));
		}
		
		// Analytics
		StringBuilder sbStatusValue = new StringBuilder();
		// Display labels go to analytics only; the option values become the "statuses" param.
		StringBuilder sbStatus = new StringBuilder();
		for (CheckBox checkBox : statusBoxes) {
			if (checkBox.isChecked()) {
				RefineOption refineOption = (RefineOption) checkBox.getTag();
				String refineOptionValue = null;
				if (refineOption != null) {
					refineOptionValue = refineOption.getValue();
				}

				sbStatus.append(checkBox.getText()+",");
				if (refineOptionValue != null && refineOptionValue.length() > 0) {
					sbStatusValue.append((refineOptionValue != null) ? (refineOptionValue + ",") : "");
				}
			}
		}
		if(sbStatus.length() > 1){
			Analytics.trackEvent("01-Advanced Search", "Property Status", "" + sbStatus.substring(0, sbStatus.length() - 1));
		}
		if(sbStatusValue.length() > 1){
			session.addExtraParam("statuses", sbStatusValue.substring(0, sbStatusValue.length() - 1));
		}
		String address2 = address;
		int searchType = 10;
		// The branch is picked by the address text while the address field is visible. The labels
		// set by setupSearchForm map back to codes 10, 14, 13 and 8, and a hidden field means the
		// city spinner is in use.
		if (AdvanceFilterSearch.currentLocationLabel.equalsIgnoreCase(address) 
				&& addressField.getVisibility() == View.VISIBLE) {
			// When permission is missing, the search runs only in onGranted, and the method
			// returns here so no second search starts.
			if(!PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)){
				List<PermissionRequest> permissionRuquest = new ArrayList<PermissionRequest>();
				PermissionRequest permission1 = new PermissionRequest(getString(Strings.location_per_title), Manifest.permission.ACCESS_COARSE_LOCATION, 
						getString(Strings.developer_request_gps_access), getString(Strings.developer_assist_gps_setting) );
				permissionRuquest.add(permission1);
				permissionHelper.start(AdvanceFilterSearch.this, permissionRuquest,  102, new PermissionCallback() {
					@Override
					public void onGranted() {
						location = locationProvider.requestLastLocation();
						if (location != null) {
									Analytics.trackEvent("01-Advanced Search", "Summary", "Current Location Search/Refine");
									ProjectUtil.openAddressSearch(AdvanceFilterSearch.this, 10, defaultView, resultsPerPage);
						}
					}
					@Override
					public void onDenied() { }
				});
				return;
			}else{
				 location = locationProvider.requestLastLocation();
				 // With permission but no fix, the search silently does not start.
				 if (location == null) {			
					 return;
				 }
			}
			
			Analytics.trackEvent("01-Advanced Search", "Summary", "Current Location Search/Refine");
			searchType = 10;
			
		} else if ("Map Draw".equalsIgnoreCase(address) 
				&& addressField.getVisibility() == View.VISIBLE) {
			Analytics.trackEvent("01-Advanced Search", "Summary", "Draw Refine");
			searchType = 14;

		} else if ("Map Point".equalsIgnoreCase(address)
				&& addressField.getVisibility() == View.VISIBLE) {
			Analytics.trackEvent("01-Advanced Search", "Summary", "Point Refine");
			searchType = 13;

		} else if ("Map Search".equalsIgnoreCase(address)
				&& addressField.getVisibility() == View.VISIBLE) {
			Analytics.trackEvent("01-Advanced Search", "Summary", "Map Search Refine");
			searchType = 8;

		}else if (countryCode != null && !"US".equalsIgnoreCase(countryCode)) {

			// A province is required only after a country with provinces was picked in the dialog.
			if (provinceStateKey != null) {
				String code = searchParams.get(provinceStateKey);

				if (code == null || code.length() < 1) {
					address2 = getString(Strings.select_prov_city);
					ProjectUtil.showErrorAlertFinish(address2, this, false);
					return;

				}

			}

			String city = searchParams.get("city");

			if (city == null || city.length() < 1) {
				address2 = getString(Strings.select_city);
				ProjectUtil.showErrorAlertFinish(address2, this, false);
				return;

			}
			Analytics.trackEvent("01-Search By Country", "Where Used", "Advance Search");
			Analytics.trackEvent("01-Search By Country", "Selected Country ", countryCode);
			// Every collected international param (country, province, city) with a value is
			// URL-encoded and copied into the session here; searchParams itself is never cleared
			// in this class.
			for (Map.Entry<String, String> entry : searchParams.entrySet()) {
				if (entry.getValue() != null) {
					session.addExtraParam(entry.getKey(), URLEncoder.encode(entry.getValue()));
				}
			}
			Analytics.trackEvent("01-Advanced Search", "Summary", "International Search");

			searchType = 3;

		} else {
			
		
			// Typing "@CRASH" throws on purpose, and "@debug" opens the developer dialog instead
			// of searching.
			if ("@CRASH".equals(address)) {
				throw new RuntimeException("You ask me to crash");
			}

			if (address.equalsIgnoreCase("@debug")) {
				showDeveloperDialog();
				return;
			}
			Analytics.trackEvent("01-Search By Country", "Where Used", "Advance Search");
			Analytics.trackEvent("01-Search By Country", "Selected Country ", "US");
			Analytics.trackEvent("01-Advanced Search", "Search Performed", "Single Line Entry");
			Analytics.trackEvent("01-Single line entry", "Where Used", "Advance Search");
			
			// URL-encoded here; setupSearchForm decodes it when the form is rebuilt.
			session.addExtraParam("address", URLEncoder.encode(address));
			searchType = 2;
		}

		// Every branch that did not return or defer its search reaches this call with the code it
		// chose.
		ProjectUtil.openAddressSearch(this, searchType, defaultView, resultsPerPage);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Flurry continues a session across gaps of up to 1800000 ms, which is 30 minutes.
		new FlurryAgent.Builder().withContinueSessionMillis(1800000).build(this, getString(Strings.flurry_key));
		FlurryAgent.onStartSession(this);
	}

	/**
	 * Runs when any of the check boxes under Property Status are changed.
	 * 
	 * @param view
	 */
	public void onStatusCheckBoxClicked(View view) {
		// Mirrors onCheck for the status boxes: box 0 sets every visible box, and any other box
		// unchecks box 0.
		CheckBox checkBox = (CheckBox) view;
		if (view.getId() == Ids.checkBox1) {
			for (CheckBox cb : statusBoxes) {
				if (cb.getVisibility() == View.VISIBLE) {
					cb.setChecked(checkBox.isChecked());
				}
			}
		} else {
			// uncheck the first box
			statusBoxes[0].setChecked(false);
		}

		String value = joinCheckedLabels(statusBoxes);
		((TextView) findViewById(Ids.statusType)).setText(value);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Handler for when the user taps on the Property Status title to hide or
	 * show the section.
	 * 
	 * @param View
	 */
	public void togglePropertyStatus(View view) {
		View propertyStatusLayout = findViewById(Ids.propertyStatusLayout);
		// The arrow image follows the new visibility: down when shown, right when hidden.
		propertyStatusLayout.setVisibility((propertyStatusLayout.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
		((ImageView) findViewById(Ids.statusLayoutIndicationImage)).setImageResource((propertyStatusLayout.getVisibility() == View.VISIBLE) ? Drawables.point_down
				: Drawables.point_right);
	}

	/**
	 * On touch-down, the spinner's tag decides the action: a ProvinceStateList opens the province
	 * dialog, any List opens the city dialog, and null opens the country picker. Each of these
	 * returns true, so the spinner's own drop-down does not open. Other tags are logged and the
	 * touch passes through.
	 */
	public class TagTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent ev) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				Object tag = v.getTag();
				if (tag instanceof ProvinceStateList) {
					AdvanceFilterSearch.this.showProvinceDialog((ProvinceStateList) tag);
					return true;
				} else if (tag instanceof List) {
					AdvanceFilterSearch.this.showCityDialog((List) tag);
					return true;
				} else if (tag == null) {
					AdvanceFilterSearch.this.showCountryPicker();
					return true;
				} else {
					Log.i("AdvanceFilterSearch", "Un expected Data " + tag);
				}
			}

			return false;
		}
	}

	/**
	 * Adapter that tints the line separator with the branding highlight color.
	 * 
	 * @param <T>
	 */
	class BrandedArrayAdapter<T> extends ArrayAdapter<T> {
		public BrandedArrayAdapter(AppActivity activity, int resource, int textViewResourceId, List<T> objects) {
			super(activity, resource, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);

			// The separator takes the branding highlight color, or black when there is no theme or
			// branding.
			BrandingInfo branding = (SearchService.getBrandTheme() != null) ? SearchService.getBrandTheme().getBranding() : null;
			int hColor = Color.parseColor((branding != null) ? branding.getHighlightedColor() : "#000000");

			View lineSep = (v != null) ? v.findViewById(Ids.lineSeperator) : null;
			// Row layouts without a separator view are left unchanged.
			if (lineSep != null) {
				lineSep.setBackgroundColor(hColor);
			}

			return v;
		}
	}
}
