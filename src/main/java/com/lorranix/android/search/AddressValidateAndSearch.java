/*
 * Runs a search through the shared SearchService as soon as it is created, using the searchtype,
 * defaultView and resultsPerPage extras. When the returned page carries candidate addresses it
 * shows them in a dialog. The chosen one is broken into number, street, coordinates, zip, city and
 * state, written onto the service as extra params, and the search runs again. With no candidates
 * the page is cached under "searchresults", a results screen opens and this activity finishes.
 * Recent addresses are kept newest first in the "userdata" preference, and searchCancelled, set on
 * back press, stops a late search from showing the dialog.
 */
package com.lorranix.android.search;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.Logger;
import com.lorranix.android.api.DataProvider;
import com.lorranix.android.api.SearchService;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.listing.SearchPage;
import com.lorranix.android.results.adapter.AddressListAdapter;
import com.lorranix.android.util.AppCache;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Address;
import com.lorranix.android.xml.Addresses;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddressValidateAndSearch extends AppActivity implements
		AdapterView.OnItemClickListener {
	protected SearchService searchService;
	protected int searchType;
	protected int defaultView;
	int resultsPerPage;

	List<String> recentAddresses;

	protected SearchPage searchResults = null;

	protected AlertDialog addressDialog = null;
	protected boolean searchCancelled = false;

	public AddressValidateAndSearch() {
		loggingEnabled = false;
	}

	/**
	 * Every path returns true except the inner isFull check: false comes back only when
	 * searchResults is non-null, not dirty and not full, and the outer test holds (aResults
	 * usable, or no error message longer than one character).
	 */
	private boolean hasUsableResults(SearchPage aResults) {
		String error = DataProvider.getErrorMessage();
		if (((aResults != null) && !aResults.isDirty())
				|| (error == null) || (error.length() <= 1)) {
			if ((searchResults != null) && !searchResults.isDirty()) {
				return searchResults.isFull();
			}
			return true;
		}
		return true;
	}

	private void runSearch() {
		new SplashSearch(this, 1,
				getString(AppResources.Strings.searching_str)) {
			@Override
			protected void runSearch() {
				// A fresh SearchPage per run, so a rerun after picking an address replaces the
				// earlier results rather than adding to them.
				searchResults = new SearchPage();
				// A positive resultsPerPage is passed through; otherwise defaultView 2 uses
				// searchAll and anything else the plain search.
				if (resultsPerPage > 0) {
					searchService.search(searchType, 0, searchResults,
							resultsPerPage);
				} else if (defaultView == 2)
					searchService.searchAll(searchType, searchResults);
				else {
					searchService.search(searchType, 0, searchResults);
				}
			}

			@Override
			protected void onSearchSuccess() {
				// After a back press the finished search is dropped instead of opening a dialog
				// over a finishing activity.
				if (!searchCancelled) {
					showAddressChoices();
				}
			}
		}.startSearch();
	}

	private void showAddressChoices() {
		Addresses addressesXml = null;
		if (searchResults != null)
			addressesXml = searchResults.getAddresses();
		List<Address> addresses = null;

		if (addressesXml != null) {
			addresses = addressesXml.getAddressList();
		}

		int addressCount = 0;
		if (addresses != null)
			addressCount = addresses.size();

		if (addressCount > 0) {
			View view = View.inflate(this,
					AppResources.LayoutIds.address_selection_screen, null);
			// Not cancelable, so the dialog closes only through the Cancel button, which also
			// finishes the activity, or through a pick in the list.
			AlertDialog.Builder build = new AlertDialog.Builder(this)
					.setCancelable(false);
			ListView list = (ListView) view.findViewById(AppResources.Ids.addressList);
			AddressListAdapter adapter = new AddressListAdapter(addresses);
			list.setAdapter(adapter);
			list.setOnItemClickListener(this);
			AlertDialog.Builder builder = build;
			builder.setIcon(AppResources.Drawables.icon);
			builder.setTitle(AppResources.Strings.select_address);
			builder.setView(view);
			builder.setCancelable(false);

			builder.setNegativeButton(AppResources.Strings.cancel_str,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							AddressValidateAndSearch.this.finish();
						}
					});
			addressDialog = builder.create();
			addressDialog.show();
		} else {
			// onSearchSkipped is an empty hook here; the address is recorded only for searchType
			// 2, and results open in every no-candidate case.
			if ((!hasUsableResults(searchResults))
					&& (searchType == 2)) {
				onSearchSkipped();
				saveRecentAddress(searchService.getExtraParam("address"));
			}
			openResults();
		}
	}

	protected void openResults() {
		Intent intent;
		String ui = getString(AppResources.Strings.default_ui);

		// the results are cached; the intent only carries the cache key
		AppCache.getInstance().put("searchresults",
				searchResults);

		// The default_ui string resource "1" picks the combined screen; otherwise defaultView 2
		// opens the map, 1 the photo view and anything else the list.
		if ("1".equals(ui)) {
			Map<String, Object> bundle = new HashMap<String, Object>();
			bundle.put("defaultView", defaultView);
			bundle.put("searchtype", searchType);
			bundle.put("chacheParam", "searchresults");
			intent = ProjectUtil.createActivityIntent(
					AddressValidateAndSearch.this, "CombinedResultScreen",
					bundle);
		} else {
			String resultsClassName;
			switch (defaultView) {
			case 2:
				resultsClassName = "com.lorranix.android.results.map.SearchResultsMapNew";
				break;
			case 1:
				resultsClassName = "com.lorranix.android.results.PhotoView";
				break;
			default:
				resultsClassName = "com.lorranix.android.results.SearchResults";
				break;
			}
			intent = new Intent();
			intent.setClassName(this, resultsClassName);
			intent.putExtra("searchtype", searchType);
			intent.putExtra("chacheParam", "searchresults");
		}
		// setFlags replaces any flags already on the intent with FLAG_ACTIVITY_CLEAR_TOP alone.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	protected void onSearchSkipped() {

	}

	@SuppressWarnings("unchecked")
	protected void saveRecentAddress(String address) {
		if (address == null || address.trim().length() < 1) {
			return;
		}
		// Decoded with the one-argument URLDecoder.decode, which uses the platform's default
		// charset.
		address = URLDecoder.decode(address);
		recentAddresses = loadRecentAddresses();
		// remove drops the first earlier copy, so re-saving an address moves it to the front
		// instead of duplicating it.
		recentAddresses.remove(address);
		recentAddresses.add(0, address);

		// truncate to most recent 25
		int len = recentAddresses.size();
		// For example, a list of 31 entries after the insert is written as its first 25, the
		// newest ones.
		if (len > 25)
			len = 25;

		ProjectUtil.putSharedString(this, "userdata", ProjectUtil
				.joinWithHash(recentAddresses.subList(0, len)));

	}

	@SuppressWarnings("unchecked")
	protected List<String> loadRecentAddresses() {
		String preferences = ProjectUtil.getEncryptedPref(this, "userdata");
		// Missing or one-character preferences give a new empty list; a split result that is not a
		// List is copied into an ArrayList so callers can remove and insert by index.
		if ((preferences == null) || (preferences.length() <= 1)) {
			return new ArrayList<String>();
		} else {
			Collection<String> addresses = ProjectUtil
					.splitHashList(preferences);
			return addresses instanceof List<?> ? (List<String>) addresses
					: new ArrayList<String>(addresses);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		searchCancelled = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		searchService = SearchService.getInstanceOrNull();
		searchType = getIntent()
				.getIntExtra("searchtype", 0);
		defaultView = getIntent().getIntExtra("defaultView",
				-1);
		resultsPerPage = getIntent().getIntExtra("resultsPerPage", -1);

		// -1 means the intent gave no view, so the stored "default_view_new" setting is used;
		// resultsPerPage left at -1 takes the non-paged branches in runSearch.
		if (defaultView == -1) {
			defaultView = ProjectUtil.getSharedInt(this, "default_view_new");
		}

		runSearch();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position,
			long idd) {

		addressDialog.cancel();
		Address item = ((Address) adapter.getItemAtPosition(position));

		String address = item.getStreet();
		String zip = item.getZip();
		String city = item.getCity();
		String state = item.getState();
		String lat = item.getLat();
		String lon = item.getLon();

		String formattedAddress = address + ", " + city + "," + state + " "
				+ zip;
		String street;
		String number = null;
		String[] addressArray = null;
		if ((address != null) && (address.trim().length() > 0))
			addressArray = address.split(" ");

		searchService.removeExtraParam("address");
		// The pick replaces the free-text "address" param and is what gets stored in the recent
		// list.
		saveRecentAddress(item.toString());

		// A leading all-digit token becomes the number and the rest, trimmed, the street: "123
		// Main St" gives "123" and "Main St". Otherwise number is "0" and street is the whole
		// address.
		if ((addressArray != null) && (addressArray.length > 0)) {
			if (addressArray[0].matches("^\\d+$"))
				number = addressArray[0];
			else
				number = "0";
			if (addressArray[0].matches("^\\d+$"))
				street = address.substring(addressArray[0].length());
			else
				street = address;

			street = street.trim();
		} else
			street = null;

		if ((number != null) && (number.length() > 0))
			searchService.addExtraParam("number", number);
		else
			searchService.removeExtraParam("number");

		if (((street != null) && (street.length() > 0))
				|| ((address != null) && (address.length() > 0)))
			searchService
					.addExtraParam("street", "0"
							.equalsIgnoreCase(number) ? address : street);
		else
			searchService.removeExtraParam("street");

		// Latitude and longitude are added when present and removed otherwise.
		if ((lat != null) && (lat.length() > 0))
			searchService.addExtraParam("latitude", lat);
		else
			searchService.removeExtraParam("latitude");
		if ((lon != null) && (lon.length() > 0))
			searchService.addExtraParam("longitude", lon);
		else
			searchService.removeExtraParam("longitude");

		if ((zip != null) && (zip.length() > 0))
			searchService.addExtraParam("zip", zip);
		else
			searchService.removeExtraParam("zip");

		if ((city != null) && (city.length() > 0))
			searchService.addExtraParam("city", city);
		else
			searchService.removeExtraParam("city");

		// Unlike the other fields, state is added even when null or empty; the search then reruns
		// with the new params and may show the dialog again.
		searchService.addExtraParam("state", state);
		runSearch();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Logger.log("LOW MEMORY CALLED");
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Flurry setup runs on each onStart and is paired with onEndSession in onStop.
		new FlurryAgent.Builder().withContinueSessionMillis(30 * 60 * 1000).build(this, getString(AppResources.Strings.flurry_key)); // 30 minutes
		FlurryAgent.onStartSession(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
