package com.lorranix.android.search.ancillary;

import com.lorranix.android.search.AddressList;

public class BrokerStandardize extends AddressList {

	/**
	 * After an address is chosen, opens broker results with no extra arguments.
	 */
	@Override
	protected void navigateToResults() {
        startScreen("com.lorranix.android.results.BrokerResults", new Object[0]);
	}

}
