/*
 * Address entry screen for mortgage searches. It reuses the AddressSearch screen under a mortgage
 * title, and on click sends the entered address to MortgageStandardize, or shows an entry error
 * when the address is empty.
 */
package com.lorranix.android.search.ancillary;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorranix.android.config.AppResources;
import com.lorranix.android.search.AddressSearch;
import com.lorranix.android.util.ProjectUtil;

public class MortgageSearch extends AddressSearch {

	public MortgageSearch() {
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ((TextView)findViewById(AppResources.Ids.SearchPrompt)).setText(
            getResources().getString(AppResources.Strings.mortgage_title)
        );
	}

	@Override
	public void onClick(View view){
        String address = ProjectUtil.getTrimmedText(addressField);
		// An empty result from getTrimmedText shows the error and keeps the user on this screen.
		if (address.length() == 0) {
            showErrorMessage(getString(AppResources.Strings.address_entry_error), false);
        } else {
			// The address is passed under the key "address" to the screen named by its full class
			// name.
			startScreen(
                "com.lorranix.android.search.ancillary.MortgageStandardize", new Object[]{"address", address}
			);
		}
	}

}
