/*
 * Shows a popup for refining a search, built from the RefineSettings of the MenuItem passed in the
 * intent extra "data". The popup has a single- or multi-select option list and may also have a
 * location bar. In international mode it guesses the country from the last known location and
 * loads country data into the shared HomeActivity.refineSettings. It then takes the user through
 * country, province and city dialogs, whose data is kept as the tag of the city spinner so that a
 * touch can reopen the right dialog. searchClick joins the chosen option values and writes them,
 * with the address or the country and city, as extra params on SearchService. It then opens the
 * address search, and first asks for coarse location permission when the search is around the
 * current position. GpsManager updates run from onResume to onPause, and onLocationChanged runs
 * detectCountry until a detection has started.
 */
package com.lorranix.android.search;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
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
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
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
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.CityListAdapter;
import com.lorranix.android.util.GpsManager;
import com.lorranix.android.util.LocationListener;
import com.lorranix.android.util.PermissionHelper;
import com.lorranix.android.util.PermissionHelper.PermissionCallback;
import com.lorranix.android.util.PermissionHelper.PermissionRequest;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Address;
import com.lorranix.android.xml.Country;
import com.lorranix.android.xml.CountryList;
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.ProvienceState;
import com.lorranix.android.xml.ProvinceStateList;
import com.lorranix.android.xml.RefineOption;
import com.lorranix.android.xml.RefineOptions;
import com.lorranix.android.xml.RefineSettings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PopupRefineActivity extends AppActivity implements LocationListener {

	/**
	 * Starts from GpsManager's cached location when the activity is built. onLocationChanged and
	 * each requestLastLocation call replace it, and detectCountry's background search reads it to
	 * find the country.
	 */
	private Location lastLocation = GpsManager.getLastLocation();

	/**
	 * Stays -1 until onResume reads the shared int "default_view_new". Each
	 * openAddressSearchDefault call receives it.
	 */
	private int 			defaultViewMode = -1;
	/**
	 * Adds no items to the ArrayAdapter itself; getCount and getItem read the RefineOptions list
	 * instead. ArrayAdapter's getView fetches each row's item through the overridden getItem, so
	 * the row text is the RefineOption's toString.
	 */
	class RefineOptionAdapter extends ArrayAdapter {
		RefineOptions options = null;
		/**
		 * Only single-select mode uses this, and it is separate from the ListView's own checked
		 * state. The value -1 means nothing is chosen, which makes getItem return null and
		 * selectedValues return "".
		 */
		int selectedPosition = -1;
		public RefineOptionAdapter(Context context, RefineOptions options, int layout) {
			super(context, layout);
			this.setDropDownViewResource(layout);
			this.options = options;			
		}
		
		public void setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
		}
		
		@Override
		public int getCount() {
			return options.getRefineOptionList().size();
		}

		@Override
		public Object getItem(int position) {
			// Guards both ends, so -1 or any index past the list gives null and not an exception.
			if(options.getRefineOptionList().size() > position && position >= 0)
				return options.getRefineOptionList().get(position);
			return null;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			TextView txtView = (TextView) v.findViewById(android.R.id.text1);	
			// When a brand theme is present the row text is forced to black; without one the text
			// keeps the layout's default colour.
			if(theme!=null)
				txtView.setTextColor(Color.BLACK);
			return v;
		}
	}

	private MenuItem menuItem;
	private SearchService searchManager;
	private GpsManager 	  locationProvider = null;
	
	private boolean locationRequested;
	PermissionHelper  permissionHelper;
	
	private Resources resources;
	private BrandTheme theme;
	private int headerColor;
	private int textColor;
	/**
	 * Set from the city dialog or spinner, and skipped when the select_city placeholder is picked.
	 * For non-US countries, searchClick sends it as the "city" param.
	 */
	protected String cityName;
	private static List<Object> cachedItems;
	/**
	 * Holds the province list name when a country is chosen, then the code of the province the
	 * user picks.
	 */
	protected String stateCode;
	/**
	 * Set by detectCountry or the country dialog. If it is null or "US", searchClick takes the
	 * plain address path; any other code takes the country and city path.
	 */
	protected String countryCode;
	private String currentLocationLabel;
	
	/**
	 * Reads a flag image from the assets folder "flags/". Callers pass the lowercased country code
	 * with ".png" appended, so "CA" becomes "flags/ca.png". A missing asset prints the IOException
	 * and returns null, and callers then hide the flag view.
	 */
	private Bitmap loadFlag(String file) {
		
		AssetManager assMan = getAssets();
		try{
			InputStream is = assMan.open("flags/"+file);
			return BitmapFactory.decodeStream(is);
		}
		catch(IOException ioe) {
			ioe.printStackTrace();
		}
		return null;
	}
	


	/**
	 * In multi-select mode, joins the values of the checked rows with commas in list order; rows 0
	 * and 2 with values "a" and "c" give "a,c". In any other mode, returns the value at the
	 * adapter's selectedPosition, or "" when there is none. searchClick treats "" as no choice and
	 * shows an error.
	 */
	private String selectedValues(ListView listView) {
		int mode = listView.getChoiceMode();
		int numItems = listView.getCount();
		
		StringBuilder sb = new StringBuilder();
		if(mode == ListView.CHOICE_MODE_MULTIPLE) {
			SparseBooleanArray checkedPositions = listView.getCheckedItemPositions();
			ListAdapter a = listView.getAdapter();
			
			for(int i=0; i<numItems; i++) {
				if(checkedPositions.get(i)) {
					RefineOption o = (RefineOption) a.getItem(i);
					if(sb.length() > 0) sb.append(",");
					sb.append(o.getValue());
				}
			}
		}
		else {
			// Relies on applyRefineSettings having set a RefineOptionAdapter on this list.
			RefineOptionAdapter a = (RefineOptionAdapter) listView.getAdapter();
			RefineOption o = (RefineOption) a.getItem(a.selectedPosition);
			sb.append(o!=null?o.getValue():"");
		}
		return sb.toString();
	}

	/**
	 * Wires the mic, search and GPS buttons and the address text watcher inside the given search
	 * bar. INTERNATIONAL_APP decides if the country selector shows. It also starts country
	 * detection.
	 */
	private void setupSearchBar(ViewGroup searchBar) {
		final View  btnVoice = searchBar.findViewById(AppResources.Ids.voiceReco);
		Button searchBtn = (Button)searchBar.findViewById(AppResources.Ids.search);
		final EditText addressField = (EditText)searchBar.findViewById(AppResources.Ids.addressField);
		View      gpsBtn = searchBar.findViewById(AppResources.Ids.GPSLocator);

		View countrySelectBtn = searchBar.findViewById(AppResources.Ids.countrySelect);
		final boolean isSpeechAvaialable = ProjectUtil.isSpeechAvailable(this);
		
		String strInter = ProjectUtil.appConfig.getValue("INTERNATIONAL_APP");
		boolean intl_duplex = Boolean.parseBoolean(strInter);
		countrySelectBtn.setVisibility(intl_duplex? View.VISIBLE : View.GONE);
		
		// Does nothing unless INTERNATIONAL_APP is true, and otherwise may start a detection that
		// later switches the address field to the city spinner.
		detectCountry();
		
		// Devices without speech input lose the mic button, and the text watcher below never shows
		// it again.
		if(isSpeechAvaialable)
		    btnVoice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.log("Mic button Clicked");
					listenVoice(v);
				}
			});
		else
			btnVoice.setVisibility(View.GONE);
		
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSearch(v);
			}
		});

		gpsBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PopupRefineActivity.this.onClick(v);
			}
		});

		// Only afterTextChanged does anything. The mic button shows for an empty field and hides
		// while there is text.
		addressField.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				int visible = addressField.getVisibility();
				// 0 is View.VISIBLE. The watcher does nothing while the field is hidden, which is
				// the case in spinner mode.
				if(visible == 0) {
					if(s == null || s.length() < 1) {
						if(isSpeechAvaialable)
						    btnVoice.setVisibility(View.VISIBLE);
					}
					else
						btnVoice.setVisibility(View.GONE);
					// Focus is asked for again after each edit, so the field keeps focus while the
					// mic button appears or goes away.
					addressField.requestFocus();
				}
			}
		});
	
	}
	
	/**
	 * Sets the title and hides the location bar, then handles each RefineOptions by input type,
	 * ignoring case. Both select types write to the same refinelist and selectionHeader, so the
	 * last select option in the settings wins. Its name is stored as the list tag, which
	 * searchClick uses as the param name.
	 */
	private void applyRefineSettings(RefineSettings refineSettings) {
		TextView textTitle = (TextView) findViewById(AppResources.Ids.textTitle);
		textTitle.setText(refineSettings.getTitle());
		findViewById(AppResources.Ids.searchBar).setVisibility(View.GONE);
		
		for(RefineOptions o : refineSettings.getRefineOptions()) {
			// A LOCATION option brings the search bar back. Without one, searchClick replaces the
			// address with the current location label.
			if("LOCATION".equalsIgnoreCase(o.getInputType())){
				findViewById(AppResources.Ids.searchBar).setVisibility(View.VISIBLE);
				findViewById(AppResources.Ids.GPSLocator).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						PopupRefineActivity.this.onClick(v);
					}
				});
				
				String strInter = ProjectUtil.appConfig.getValue("INTERNATIONAL_APP");
				boolean intl_duplex = Boolean.parseBoolean(strInter);
				// setupSearchBar runs only in international mode, so the wiring it does is skipped
				// otherwise. The country selector click is set here before that call.
				if(intl_duplex) {
					
					findViewById(AppResources.Ids.countrySelect).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onCountryClick(v);
						}
							
					});
					final ViewGroup searchParent = (ViewGroup) findViewById(AppResources.Ids.searchBar);
					setupSearchBar(searchParent);
				}
			}
			else if("MULTI-SELECT".equalsIgnoreCase(o.getInputType())) {
				((TextView) findViewById(AppResources.Ids.selectionHeader)).setText(o.getLabel());
				ListView listView = (ListView) findViewById(AppResources.Ids.refinelist);
				listView.setTag(o.getName());
				listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				listView.setCacheColorHint(Color.TRANSPARENT);
				// The built-in multiple-choice row layout gives check boxes. The ListView records
				// the checked state, and selectedValues reads it.
				listView.setAdapter(new RefineOptionAdapter(this, o, android.R.layout.simple_list_item_multiple_choice));
			}
			else if("SINGLE-SELECT".equalsIgnoreCase(o.getInputType())) {
				((TextView) findViewById(AppResources.Ids.selectionHeader)).setText(o.getLabel());
				final ListView listView = (ListView) findViewById(AppResources.Ids.refinelist);
				listView.setTag(o.getName());
				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				listView.setCacheColorHint(Color.TRANSPARENT);
				
				final RefineOptionAdapter adapter = new RefineOptionAdapter(this, o, android.R.layout.simple_list_item_single_choice);
				// Row 0 is chosen in both the adapter and the ListView, so a search without any
				// tap uses the first option.
				adapter.setSelectedPosition(0);
				
				listView.setAdapter(adapter);
				listView.setItemChecked(0, true);
				// A tap updates only the adapter's selectedPosition, and selectedValues reads that
				// in single-select mode.
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int itemIndex, long arg3) {
						adapter.setSelectedPosition(itemIndex);
					}
				});
			}
		}
	}

	/**
	 * Makes a filterable city picker and also sets up the city spinner. The dialog list and the
	 * spinner share one adapter, so a position picked in the dialog matches the same row in the
	 * spinner. A null list returns at once. When showNow is false the spinner is set up but no
	 * dialog opens; a later touch on the spinner opens it.
	 */
	private void showCityDialog(List<String> cityLst, boolean  showNow) {
		if(cityLst == null) {
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);

		View view = View.inflate(this, AppResources.LayoutIds.city_list_dialague, null);
		ListView list = (ListView) view.findViewById(AppResources.Ids.list);
		TextView searchBox = (TextView) view.findViewById(AppResources.Ids.searchBox);
		if(theme != null)
			searchBox.setHintTextColor(theme.getHeaderColor());
		view.findViewById(AppResources.Ids.titleLayout).setBackgroundColor(0xFF9E9E9E);
		if(theme != null)
			((TextView)view.findViewById(AppResources.Ids.title)).setTextColor(theme.getHeaderTextColor2());
		((TextView)view.findViewById(AppResources.Ids.title)).setTypeface(null, Typeface.BOLD);

		// Copies the list so the select_city placeholder goes into the copy only; the caller's
		// list, used as the spinner tag, stays unchanged. The placeholder moves city i of cityLst
		// to position i + 1.
		List<String> lst = new ArrayList<String>(cityLst);		
		lst.add(0, getString(AppResources.Strings.select_city));
		final CityListAdapter adapter = new CityListAdapter(this, lst);
		searchBox.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The typed text is uppercased before filtering, so matching depends on how
				// CityListAdapter compares it.
				adapter.getFilter().filter(s.toString().toUpperCase());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		searchBox.setSingleLine();
		searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);		
		
		final Spinner spinner = (Spinner) findViewById(AppResources.Ids.citySpinner);
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton(AppResources.Strings.cancel_str, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel only turns the spinner back on; cityName keeps its earlier value.
				spinner.setEnabled(true);
			}
        });
		spinner.setAdapter(adapter);
		// The original list, without the placeholder, is stored so SpinnerTouchListener can build
		// the dialog again.
		spinner.setTag(cityLst);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Picking the placeholder row leaves cityName as it was, so it can stay null until
				// a real city is chosen.
				spinner.setSelection(position);
				String selItem = spinner.getSelectedItem().toString();
				if(!getString(AppResources.Strings.select_city).equals(selItem))
					cityName = spinner.getSelectedItem().toString();
			}
				
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		list.setAdapter(adapter);
		builder.setView(view);
		final AlertDialog dialog = builder.create();		
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				// Closes the dialog, then mirrors the choice on the spinner through the shared
				// adapter, so the spinner shows the picked city.
				dialog.dismiss();
				spinner.setSelection(pos);
				String selItem = spinner.getSelectedItem().toString();
				if(!getString(AppResources.Strings.select_city).equals(selItem))
					cityName = spinner.getSelectedItem().toString();
			}
		});
		
		if(showNow) {
			dialog.show();
			Window w = dialog.getWindow();
			// Clearing these window flags lets the dialog's search box take focus and the soft
			// keyboard, which the next line forces to show.
			w.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
		
	}
	
	/**
	 * Replaces the spinner's own drop-down on touch down; the tag type decides what opens. A
	 * ProvinceStateList tag opens the province dialog, a List tag opens the city dialog, and a
	 * null tag opens country selection. Each of these returns true and takes the event. Other tags
	 * are logged and the event passes on.
	 */
	public class SpinnerTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				Object tag = v.getTag();
				if(tag instanceof ProvinceStateList) {
				    PopupRefineActivity.this.showProvinceDialog((ProvinceStateList) tag, true);
				    return true;
				}
				else if(tag instanceof List) {
					PopupRefineActivity.this.showCityDialog((List<String>) tag, true);
					return true;
				}
				else if(tag == null){
					onCountryClick(null);
					return true;
				}
				else
					Log.i("PopupRefineActivity", "Un expected Data "+tag);
			}
			return false;
		}
	}
	
	/**
	 * Sets the resources field, which showCountryDialog's row views read for screen density, so
	 * this must run before that dialog draws. Prefers the FOR_SALE country list, then the first
	 * list, and returns quietly when settings or countries are missing. It also puts the touch
	 * listener on the spinner before showing the country dialog.
	 */
	private void loadCountryList() {
		resources	 = getResources();
		RefineSettings refineSettings = HomeActivity.refineSettings;
		if(refineSettings == null)
			return;
		List<CountryList> countryLists = refineSettings.getCountryList();
		CountryList countryList = null;
		if(countryLists != null && countryLists.size() > 0) {
			countryList = countryLists.get(0);
		}
		// Prefers the FOR_SALE list and falls back to the first one. A null getCountryList result
		// skips the loop.
		if(countryLists != null)
		for(CountryList cntryList : countryLists) {
			if( "FOR_SALE".equalsIgnoreCase(cntryList.getApplicationType())){
				countryList = cntryList;
				break;
			}
		}
		
		List<Country> countries = (countryList != null) ? countryList.getCountryList() : null;
		
		if(countries==null)
			return;
		
		Spinner spinner = (Spinner)findViewById(AppResources.Ids.citySpinner);
		spinner.setOnTouchListener(new SpinnerTouchListener());
		// The title joins the select_str string and the list's label with a space.
		PopupRefineActivity.this.showCountryDialog(getString(AppResources.Strings.select_str) + " "+ countryList.getLabel(),countries, true);
	}
	
	/**
	 * Loads international settings into HomeActivity.refineSettings through a SplashSearch when
	 * none are cached, and otherwise lists countries at once. runSearch checks for null again, so
	 * settings stored in the meantime are not fetched twice.
	 */
	private void onCountryClick(View v) {
		
		SplashSearch splashSearch = new SplashSearch(this, 1, getString(AppResources.Strings.loading_countries)) {
			
			@Override
			protected void onSearchSuccess() {
				loadCountryList();
			}
			
			@Override
			protected void runSearch() {
				if(HomeActivity.refineSettings == null)
					HomeActivity.refineSettings =searchManager.getInternationalLocations(ProjectUtil.getSignatureAppId(PopupRefineActivity.this)).getRefineSettings();
			}
		};
		
		if(HomeActivity.refineSettings == null)
		    splashSearch.startSearch();
		else
			loadCountryList();
	}



	/**
	 * Works only in international mode. A detection starts only when a location is known and none
	 * has started yet. locationRequested is set right after startSearch, so later location updates
	 * do not repeat it. If no location is known yet, onLocationChanged calls this again.
	 */
	public void detectCountry() {
		String strInter = ProjectUtil.appConfig.getValue("INTERNATIONAL_APP");
		boolean inter = Boolean.parseBoolean(strInter);
		
		if(inter) {
			
			// Its runSearch finds the country from lastLocation and fetches settings for non-US
			// countries. onSearchSuccess then picks a default country and switches the bar to
			// province and city picking.
			SplashSearch splashSearch = new SplashSearch(this, 2, "", false) {
				
				@Override
				protected void onSearchSuccess() {
					
					RefineSettings refineOptions = HomeActivity.refineSettings;
					if(refineOptions == null)
						return;
					List<CountryList> countryLists = refineOptions.getCountryList();
					CountryList countryList = null;
					if(countryLists != null && countryLists.size() > 0) {
						countryList = countryLists.get(0);
					}
					if(countryLists != null)
					for(CountryList cntryList : countryLists) {
						if( "FOR_SALE".equalsIgnoreCase(cntryList.getApplicationType())){
							countryList = cntryList;
							break;
						}
					}
					// The default country is chosen in order: a match on the detected code, then
					// the list's default country, then the first country. If none is found, the UI
					// stays as it is.
					Country defCountry = null;
					if(countryCode !=null && countryList != null) {
						defCountry = countryList.getCountryByCode(countryCode);
					}
					
					if(defCountry == null && countryList != null)
					    defCountry = countryList.getDefaultCountry();
					
					if(defCountry == null) {
						List<Country> countries = (countryList != null) ? countryList.getCountryList() : null;
						defCountry = (countries != null && countries.size() > 0) ? countries.get(0) : null;
					}
					if(defCountry != null) {
						// A US default leaves the address field and mic as they are. Any other
						// country sets countryCode and switches to the city spinner.
						if(!"US".equalsIgnoreCase(defCountry.getCode())){
							countryCode = defCountry.getCode();

							ImageView countrySelect = (ImageView) findViewById(AppResources.Ids.countrySelect);
							String cntryCode = countryCode + ".png";
							Bitmap image = loadFlag(cntryCode.toLowerCase());
							if(image!=null) {
								// The flag is scaled to a 60 by 60 dp square for the selector
								// button.
								image = Bitmap.createScaledBitmap(image, ProjectUtil.dpToPx(60), ProjectUtil.dpToPx(60), true);
								countrySelect.setImageBitmap(image);
								countrySelect.setVisibility(View.VISIBLE);
							}
							else
								countrySelect.setVisibility(View.INVISIBLE);
							findViewById(AppResources.Ids.addressField).setVisibility(View.GONE);
							Spinner spinner = (Spinner) findViewById(AppResources.Ids.citySpinner);
							// A single placeholder row asking the user to tap. The real choice
							// comes from the dialogs opened by SpinnerTouchListener.
							spinner.setAdapter(new ArrayAdapter(PopupRefineActivity.this, AppResources.LayoutIds.simple_text_item, new String[]{PopupRefineActivity.this.getString(AppResources.Strings.tap_select_province_city)}));
							spinner.setVisibility(View.VISIBLE);
							spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

								@Override
								public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
									// Colours the shown item's text view black each time a row is
									// selected.
									TextView tv = (TextView) arg0.getChildAt(0);
									if(tv != null)
										tv.setTextColor(Color.BLACK);
								}

								@Override
								public void onNothingSelected(AdapterView<?> arg0) {
								}
							});
							spinner.setSelection(0);
							ProvinceStateList provinceStateList = defCountry.getProvinceStateList();
							List<String> cityList = defCountry.getCityList();
							// Provinces take priority over a flat city list. When
							// showProvinceDialog is called with false, no dialog opens, so the tag
							// set next is what lets a touch open it later.
							if(provinceStateList != null && provinceStateList.getProvienceList().size() > 0) {
								// Holds the province list's name until the user picks a province,
								// whose code then replaces it.
								stateCode   = provinceStateList.getName();
								PopupRefineActivity.this.showProvinceDialog(provinceStateList, false);		
								spinner.setVisibility(View.VISIBLE);
								spinner.setTag(provinceStateList);
	
							}
							else if(cityList != null && cityList.size() > 0) {
								PopupRefineActivity.this.showCityDialog(cityList, false);
								spinner.setVisibility(View.VISIBLE);
								spinner.setTag(cityList);
							}
							spinner.setOnTouchListener(new SpinnerTouchListener());
							
							View voiceReco = findViewById(AppResources.Ids.voiceReco);
							voiceReco.setVisibility(View.GONE);
						
						}
					}
				}

				@Override
				protected void runSearch() {
					// Only a non-US code fetches international settings. For US or null, the
					// settings are left unchanged, and onSearchSuccess works from whatever is
					// already cached.
					countryCode = ProjectUtil.getCountryCode2(PopupRefineActivity.this, lastLocation);
					if(countryCode != null && !"US".equalsIgnoreCase(countryCode)) {
						HomeActivity.refineSettings = searchManager.getInternationalLocations(ProjectUtil.getSignatureAppId(PopupRefineActivity.this)).getRefineSettings();
					}
				}
			};
		
			// With the permission, the provider's last location replaces the field; without it,
			// the value from construction or onLocationChanged is kept.
			if(PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				lastLocation = locationProvider.requestLastLocation();
			}
			if (lastLocation != null && !locationRequested) {
				splashSearch.startSearch();
				locationRequested = true;
			}
		}	
	}
	
	@Override
	public void onLocationChanged(Location location) {
		lastLocation = location;
		
		if((lastLocation != null) && (!locationRequested))
			detectCountry();
	}

	/**
	 * A null list clears the spinner's adapter. Cancel puts back a single select_province
	 * placeholder. Picking a province sets stateCode to its code and opens that province's city
	 * dialog, passing showDialog on, so the chain opens the city dialog only when this one was
	 * shown.
	 */
	protected void showProvinceDialog(ProvinceStateList provinceStateList, final boolean showDialog) {
		if(provinceStateList == null) {
			Spinner spinner = (Spinner) findViewById(AppResources.Ids.citySpinner);
			spinner.setAdapter(null);
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
		builder.setTitle(getString(AppResources.Strings.select_str) + " " +provinceStateList.getLabel());
		final Spinner spinner = (Spinner) findViewById(AppResources.Ids.citySpinner);
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton(AppResources.Strings.cancel_str, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				spinner.setEnabled(true);
		        List<String> lst = new ArrayList<String>();
		        lst.add(getString(AppResources.Strings.select_province));
		        CityListAdapter adapter = new CityListAdapter(PopupRefineActivity.this, lst);
				spinner.setAdapter(adapter);
			}
        });
		final List<ProvienceState> provienceList = provinceStateList.getProvienceList();
		builder.setAdapter(new ArrayAdapter<ProvienceState>(this, android.R.layout.select_dialog_item, android.R.id.text1, provienceList) {
			@Override
				public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView text = (TextView) v.findViewById(android.R.id.text1);
				ProvienceState result = provienceList.get(position);
				text.setText(result.getName());

				return v;
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int index) {
				stateCode = provienceList.get(index).getCode();
				dialog.dismiss();
				PopupRefineActivity.this.showCityDialog(provienceList.get(index).getCityList(), showDialog);
			}
		});
		if(showDialog)
			builder.create().show();
	}
	
	/**
	 * The country dialog always shows; showNow is only passed on to the province or city dialog.
	 * Picking a country sets countryCode and a flag scaled to 80 dp. A null or "US" code brings
	 * back the address field and mic and hides the spinner. Any other code hides them and opens
	 * the province or city step.
	 */
	public void showCountryDialog(String strCountry, final List<Country> lst, final boolean showNow) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
		builder.setTitle(strCountry);
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton(AppResources.Strings.cancel_str, null);
		builder.setAdapter(new ArrayAdapter<Country>(this, android.R.layout.select_dialog_item, android.R.id.text1, lst) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView text = (TextView) v.findViewById(android.R.id.text1);
				Country result = lst.get(position);
				text.setText(result.getName());

				String cntryCode = lst.get(position).getCode() + ".png";
				Bitmap image = loadFlag(cntryCode.toLowerCase());
				if(image!=null) {
					Drawable drawable = new BitmapDrawable(getResources(),image);
					drawable.setBounds(0, 0, ProjectUtil.dpToPx(60), ProjectUtil.dpToPx(60));
					text.setCompoundDrawables(drawable, null, null, null);
				}
				else {
					text.setCompoundDrawables(null, null, null, null);
				}
				// Turns 25 dp into pixels, rounding to the nearest: at density 2.0 the value is 25
				// * 2 + 0.5 = 50.5, which becomes 50 px.
				final float scale = resources.getDisplayMetrics().density;
			    int padding = (int) (25 * scale + 0.5f);
				text.setCompoundDrawablePadding(padding);
				return v;
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int index) {
				PopupRefineActivity.this.countryCode = lst.get(index).getCode();
				// Set the country code image
				ImageView countrySelect = (ImageView) findViewById(AppResources.Ids.countrySelect);
				String cntryCode = lst.get(index).getCode() + ".png";
				Bitmap image = loadFlag(cntryCode.toLowerCase());
				if(image!=null) {
					image = Bitmap.createScaledBitmap(image, ProjectUtil.dpToPx(80), ProjectUtil.dpToPx(80), true);
					countrySelect.setImageBitmap(image);
					countrySelect.setVisibility(View.VISIBLE);
				}
				else
					countrySelect.setVisibility(View.INVISIBLE);

				dialog.dismiss();
				// Unlike detectCountry, this check is case-sensitive, so only an exact "US"
				// returns to address mode.
				if(countryCode == null || "US".equals(countryCode)) {
					TextView mainAddress = (TextView) findViewById(AppResources.Ids.addressField);
					mainAddress.setText("");
					mainAddress.setVisibility(View.VISIBLE);
					findViewById(AppResources.Ids.citySpinner).setVisibility(View.GONE);

					View voiceReco = findViewById(AppResources.Ids.voiceReco);
					voiceReco.setVisibility(View.VISIBLE);
				}
				else {
					
					View voiceReco = findViewById(AppResources.Ids.voiceReco);
					voiceReco.setVisibility(View.GONE);
					findViewById(AppResources.Ids.addressField).setVisibility(View.GONE);
					ProvinceStateList provinceStateList = lst.get(index).getProvinceStateList();
					List<String> cityList = lst.get(index).getCityList();
					// As in detectCountry, a non-empty province list wins over a city list, and
					// the spinner tag is set to match so later touches reopen the same step.
					if(provinceStateList != null && provinceStateList.getProvienceList().size() > 0) {
						stateCode   = provinceStateList.getName();
						PopupRefineActivity.this.showProvinceDialog(provinceStateList, showNow);		
						View spinner = findViewById(AppResources.Ids.citySpinner);
						spinner.setVisibility(View.VISIBLE);
						spinner.setTag(lst.get(index).getProvinceStateList());
					}
					else if(cityList != null && cityList.size() > 0) {
						PopupRefineActivity.this.showCityDialog(cityList, showNow);
						View spinner = findViewById(AppResources.Ids.citySpinner);
						spinner.setVisibility(View.VISIBLE);
						spinner.setTag(cityList);
					}
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	

	/**
	 * Empties the address field, which makes the watcher in onCreate show the GPS button again.
	 */
	public void clearAddress(View view) {
		((TextView) findViewById(AppResources.Ids.addressField)).setText("");
	}
	
	/**
	 * Starts VoiceRecognitionActivity by class name with request code 0. onActivityResult handles
	 * the reply.
	 */
	public void listenVoice(View v){
		Intent in = new Intent();
		in.setClassName(this, "com.lorranix.android.util.VoiceRecognitionActivity");
		startActivityForResult(in, 0);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwarded so that the callbacks given to permissionHelper.start run.
		permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent returnedIntent) {
		// Only request code 0 with RESULT_OK counts. The reply must carry a Serializable Address
		// under "RETPARAM", and its display text fills the address field.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			Address   address =  (Address) returnedIntent.getSerializableExtra("RETPARAM");
			((EditText)findViewById(AppResources.Ids.addressField)).setText(address.getDisplayAddress());
			Analytics.trackEvent("01-Single line entry", "What was Used", "Voice");
		}
    }
	
	/**
	 * Routes clicks by view id. For the GPS button, location permission is asked first when
	 * missing, and the location step runs only in onGranted. When a location is available, the
	 * current location label goes into the field, and searchClick reads that label as a request to
	 * search around the device.
	 */
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == AppResources.Ids.close) {
			finish();
		}
		else if (viewId == AppResources.Ids.searchbtn) {
			searchClick(v);
		}
		else if(viewId == AppResources.Ids.GPSLocator){
			if(!PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				List<PermissionRequest> permissions = new ArrayList<PermissionHelper.PermissionRequest>();
				permissions.add(new PermissionRequest(getString(AppResources.Strings.location_per_title), Manifest.permission.ACCESS_COARSE_LOCATION, getString(AppResources.Strings.developer_request_gps_access),getString(AppResources.Strings.developer_assist_gps_setting)));
				permissionHelper.start(this, permissions, 102, new PermissionCallback() {
					
					@Override
					public void onGranted() {
						lastLocation = locationProvider.requestLastLocation();
						if(lastLocation != null)
							((EditText) findViewById(AppResources.Ids.addressField)).setText(currentLocationLabel);
					}

					@Override
					public void onDenied() {
	
					}
				});
				return;
			}
			lastLocation = locationProvider.requestLastLocation();
			if(lastLocation != null)
				((EditText) findViewById(AppResources.Ids.addressField)).setText(currentLocationLabel);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
				
		super.onCreate(savedInstanceState);
	    // A window feature must be requested before setContentView, which comes later in this
	    // method.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);	      
		Resources resources = getResources();
		resources.updateConfiguration(resources.getConfiguration(), resources.getDisplayMetrics());
		currentLocationLabel = getString(AppResources.Strings.current_location);
		
		// If the app is seen as killed, the method returns before any service, theme or view is
		// set up.
		if(ProjectUtil.checkAppKilled(this))
			return;
		
		searchManager   = SearchService.getInstanceOrNull();
		theme			= SearchService.getBrandTheme();
		permissionHelper= new PermissionHelper();
		// The GpsManager wraps the application's location client. onResume attaches this activity
		// as its listener and onPause detaches it.
		locationProvider= new GpsManager(((AppApplication) getApplication()).locationClient);
		

		headerColor = theme!=null? theme.getHighlightedColor(): getResources().getColor(AppResources.Color2.app_header_background);
		textColor	= theme!=null? Color.parseColor(theme.getBranding().getHighlightedColor()):getResources().getColor(AppResources.Color2.app_text_color);		
		setContentView(AppResources.LayoutIds.menu_refine_src);

		Button closeBtn = (Button) findViewById(AppResources.Ids.close);
		Button btnSearch = (Button) findViewById(AppResources.Ids.searchbtn);

		if(theme!=null) {
			findViewById(AppResources.Ids.selectionHeader).setBackgroundColor(theme.getHighlightedColor());

			closeBtn.setBackgroundColor(theme.getHighlightedColor());
			closeBtn.setTextColor(theme.getHighlightedTextColor());

			btnSearch.setBackgroundColor(theme.getHighlightedColor());
			btnSearch.setTextColor(theme.getHighlightedTextColor());
			((TextView) findViewById(AppResources.Ids.textTitle)).setTextColor(theme.getTextColor2());
		}
		menuItem = (MenuItem) getIntent().getSerializableExtra("data");
		// The intent must carry a MenuItem with refine settings under "data"; these decide what
		// the popup shows.
		applyRefineSettings(menuItem.getRefineSettings());
		
		EditText editRef = (EditText) findViewById(AppResources.Ids.addressField);
		editRef.setTextColor(Color.BLACK);
		editRef.setHintTextColor(Color.GRAY);

		editRef.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Enter or the IME search action starts the search. Returning false still lets the
				// default handling for the key run.
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_SEARCH)) {
					searchClick(null);
				}
				return false;
			}
		});		
		
		editRef.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// While there is text the clear button replaces the GPS button, and an empty field
				// brings the GPS button back.
				if(s.length() > 0) {
					findViewById(AppResources.Ids.ClearAddr).setVisibility(View.VISIBLE);
					findViewById(AppResources.Ids.GPSLocator).setVisibility(View.GONE);
				}
				else {
					findViewById(AppResources.Ids.ClearAddr).setVisibility(View.GONE);
					findViewById(AppResources.Ids.GPSLocator).setVisibility(View.VISIBLE);
				}
			}
		
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
		
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
		});

		String strInter = ProjectUtil.appConfig.getValue("INTERNATIONAL_APP");
		boolean intl_duplex = Boolean.parseBoolean(strInter);
		// Shows the country selector only in international mode, matching setupSearchBar.
		findViewById(AppResources.Ids.countrySelect).setVisibility(intl_duplex?View.VISIBLE:View.GONE); 
		 
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();	
		finish();
		// Clears the provider after finish so the activity no longer holds it.
		locationProvider = null;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Logger.log("LOW MEMORY CALLED");
	}	
	
	@Override
	public void onPause() {
		super.onPause();
		// Undoes onResume's setup, so no location callback reaches the activity while it is
		// paused.
		locationProvider.stopLocationUpdates();
		locationProvider.setListener((LocationListener) null);
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onResume() {
		// The view mode is read again on each resume, so a change made elsewhere takes effect on
		// return.
		defaultViewMode = ProjectUtil.getSharedInt(this, "default_view_new");
		super.onResume();
		locationProvider.setListener(this);
		locationProvider.startLocationUpdates();
	}

	public void onSearch(View edittext){
		searchClick(edittext);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Sets Flurry to keep the same session across gaps of up to 1800000 ms, which is 30
		// minutes, before starting the session. onStop ends it.
		new FlurryAgent.Builder().withContinueSessionMillis(1800000).build(this, getString(AppResources.Strings.flurry_key));	
		FlurryAgent.onStartSession(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Collects the chosen option values and the address, and shows an error naming the selection
	 * header when nothing is chosen. For a non-US country, an address other than the current
	 * location label searches by country and city with mode 3. For US or no country, an empty
	 * address becomes the label, and any other address searches by "address" with mode 2. In both
	 * cases the label leads to the GPS path with mode 0, which first asks for permission and stops
	 * when no location is found.
	 */
	public void searchClick(View view){
		Analytics.trackEvent("01-Single line entry","Where Used", "01- Popup Refine");
		EditText editRef = (EditText) findViewById(AppResources.Ids.addressField);
		
		ListView listView = (ListView) findViewById(AppResources.Ids.refinelist);
		String queryParam = selectedValues(listView);
		// The tag holds the name of the refine option, set in applyRefineSettings, and is used as
		// the param name.
		String queryName  = (String) listView.getTag();
    			
		String searchAddress= ProjectUtil.getTrimmedText(editRef);
		// Without a LOCATION option the bar stays hidden, so the search is always around the
		// current location.
		if(findViewById(AppResources.Ids.searchBar).getVisibility()!=View.VISIBLE)
			searchAddress = currentLocationLabel;
		
		if(queryParam.length() > 0 ){
			
			if(!"US".equals(countryCode) && countryCode != null){
				if(!currentLocationLabel.equalsIgnoreCase(searchAddress)){
					// Puts the chosen city in the field before searching. The "country" and "city"
					// params go along with the option param.
					editRef.setText(cityName);
					Analytics.trackEvent("01- Popup Refine", "County, City", countryCode +","+cityName);
					searchManager.setApplicationType("FOR_SALE");
					if(queryParam.length() > 0)
						searchManager.addExtraParam(queryName, queryParam);
					searchManager.addExtraParam("country", countryCode);
					searchManager.addExtraParam("city", cityName);
					ProjectUtil.openAddressSearchDefault(this, 3, defaultViewMode);
					return;
				}
				if(!PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
					List<PermissionRequest> permissions = new ArrayList<PermissionHelper.PermissionRequest>();
					permissions.add(new PermissionRequest(getString(AppResources.Strings.location_per_title), Manifest.permission.ACCESS_COARSE_LOCATION, getString(AppResources.Strings.developer_request_gps_access),getString(AppResources.Strings.developer_assist_gps_setting)));
					permissionHelper.start(this, permissions, 102, new PermissionCallback() {
						
						@Override
						public void onGranted() {
							// Runs after the user grants permission. A null location ends the flow
							// quietly.
							lastLocation = locationProvider.requestLastLocation();
							if(lastLocation != null) {
								searchManager.removeExtraParam("address");
								ProjectUtil.openAddressSearchDefault(PopupRefineActivity.this, 0, defaultViewMode);
							}
						}

						@Override
						public void onDenied() {

						}
					});
					return;
				}
				// The permission is already held, but a location is still needed; without one the
				// search quietly does not start.
				lastLocation = locationProvider.requestLastLocation();
				if(lastLocation == null)
					return;
			}
			else {
				// An empty address falls back to the current location label, which sends the
				// search down the GPS path below.
				if((searchAddress==null) || (searchAddress.length() < 1))
					searchAddress = currentLocationLabel;
			
				Analytics.trackEvent("01- Popup Refine", "Menu Items", "Single Line Entry");
				searchManager.setApplicationType("FOR_SALE");
				if(queryParam.length() > 0)
					searchManager.addExtraParam(queryName, queryParam);
			
				if(!currentLocationLabel.equalsIgnoreCase(searchAddress)){
					searchManager.addExtraParam("address", searchAddress);
					ProjectUtil.openAddressSearchDefault(this, 2, defaultViewMode);
					return;
				}
				if(!PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
					List<PermissionRequest> permissions = new ArrayList<PermissionHelper.PermissionRequest>();
					permissions.add(new PermissionRequest(getString(AppResources.Strings.location_per_title), Manifest.permission.ACCESS_COARSE_LOCATION, getString(AppResources.Strings.developer_request_gps_access),getString(AppResources.Strings.developer_assist_gps_setting)));
					permissionHelper.start(this, permissions, 102, new PermissionCallback() {
						
						@Override
						public void onGranted() {
							lastLocation = locationProvider.requestLastLocation();
							if(lastLocation != null) {
								searchManager.removeExtraParam("address");
								ProjectUtil.openAddressSearchDefault(PopupRefineActivity.this, 0, defaultViewMode);
							}
						}

						@Override
						public void onDenied() {

						}
					});
					return;
				}
			
				lastLocation = this.locationProvider.requestLastLocation();
				if(lastLocation == null)
					return;
			}
			
			// Search around the current GPS location
			searchManager.removeExtraParam("address");
			// Mode 0 searches around the current location, once the "address" param above has been
			// removed.
			ProjectUtil.openAddressSearchDefault(this, 0, defaultViewMode);
			
		}else if(queryParam.length() < 1) {
			int mode = listView.getChoiceMode();
			// Multi-select lists use select_one_str and single-select lists use
			// select_one_of_the_str. The message appends the header text and
			// to_perform_search_str.
			int resId = (mode == ListView.CHOICE_MODE_MULTIPLE)? AppResources.Strings.select_one_str: AppResources.Strings.select_one_of_the_str;
			ProjectUtil.showErrorAlert(getString(resId) + ((TextView)findViewById(AppResources.Ids.selectionHeader)).getText()+" "+getString(AppResources.Strings.to_perform_search_str), this, new DialogInterface.OnClickListener() {
				
				@Override
	        	public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
		}
	}
}
