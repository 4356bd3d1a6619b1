package com.lorranix.android.search.ancillary;

import com.lorranix.android.search.AddressList;

public class MortgageStandardize extends AddressList {

	/**
	 * After an address is chosen, opens the results of a search at that address (type 12).
	 */
	@Override
	protected void navigateToResults() {
        startScreen("com.lorranix.android.results.SearchResults", new Object[]{"searchtype", 12});
	}

}
