/*
 * Standardizes the free-text address from the intent's "address" extra through
 * session.standardizeAddress inside a SplashSearch, then either goes straight to results or lists
 * the matches. matches and the results array are filled together in the same order, which lets
 * selectValue map a tapped row back to its Address. The "gomap" extra, read before the search
 * starts, picks the map or the list results screen.
 */
package com.lorranix.android.search;

import android.content.Intent;
import android.widget.TextView;

import com.lorranix.android.config.AppResources;
import com.lorranix.android.xml.Address;

import java.util.List;

public class AddressList extends SearchListActivity {
	private boolean mapRequested;
	private List<Address> matches;

	private void selectAddress(Address address) {
		session.setAddressFields(address.getState(), address.getCity(),
				address.getStreet(), null, address.getZip(),
				address.getCounty());
		navigateToResults();
		finish();
	}

	@Override
	protected void decorateTitle(TextView titleView) {
		titleView.setText(getString(AppResources.Strings.address_list_title));
	}

	@Override
	protected void selectValue(String value) {
		// The rows are the matches' Address.toString(), in the same order. State and city also go
		// in the names onItemClick passes to setLocationFields as state and city.
		Address address = matches.get(java.util.Arrays.asList(results).indexOf(value));
		countryName = address.getState();
		stateName = address.getCity();
		session.setAddressFields(countryName, stateName, address.getStreet(), null,
				address.getZip(), address.getCounty());
	}

	@Override
	protected String formatItem(String item) {
		return item;
	}

	@Override
	protected void fetchResults() {
		mapRequested = getIntent().getBooleanExtra("gomap", false);
		new SplashSearch(this) {
			List<Address> addresses = null;

			// Gives null, not an empty array, for a null or empty list.
			private String[] addressStrings(List<Address> addresses) {
				if ((addresses != null) && (addresses.size() > 0)) {
					String[] addressStrings = new String[addresses.size()];
					int i = 0;
					for (Address address : addresses) {
						addressStrings[i++] = address.toString();
					}
					return addressStrings;
				}
				return null;
			}

			@Override
			protected void runSearch() {
				String address = AddressList.this.getIntent().getStringExtra("address");
				addresses = matches = AddressList.this.session.standardizeAddress(address);
				AddressList.this.results = addressStrings(addresses);
			}

			@Override
			protected void onSearchSuccess() {
				// Exactly one match skips the list; zero or null matches still reach
				// showStateList, with results left null.
				if ((addresses != null) && (addresses.size() == 1)) {
					AddressList.this.selectAddress(addresses.get(0));
				} else {
					AddressList.this.showStateList();
				}
			}

		}.startSearch();
	}

	@Override
	protected void navigateToResults() {
		String resultsClassName = mapRequested ? "com.lorranix.android.results.map.SearchResultsMapNew"
				: "com.lorranix.android.results.SearchResults";
		Intent intent = new Intent();
		intent.setClassName(this, resultsClassName);
		// FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the results screen forward and
		// clears the activities above it.
		intent.putExtra("searchtype", 12);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
