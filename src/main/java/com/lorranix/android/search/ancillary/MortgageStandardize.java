package com.lorranix.android.search.ancillary;

import com.lorranix.android.search.AddressList;

public class MortgageStandardize extends AddressList {

	/**
	 * After an address is chosen, opens mortgage results with no extra arguments.
	 */
	@Override
	protected void navigateToResults() {
        startScreen("com.lorranix.android.results.MortgageResults", new Object[0]);
	}

}
