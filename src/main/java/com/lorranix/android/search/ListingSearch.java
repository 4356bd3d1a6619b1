/*
 * Reads a listing number and, if it is non-empty, stores it in the session and opens SearchResults
 * with searchtype 6. Otherwise it shows an error message.
 */
package com.lorranix.android.search;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lorranix.android.BaseActivity;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.util.ProjectUtil;

public class ListingSearch extends BaseActivity implements View.OnClickListener
{
	private EditText searchNumberField;

	@Override
	public void onClick(View v)
	{
		String listingNumber = ProjectUtil.getTrimmedText(searchNumberField);
		// Checks the trimmed text, so input made only of spaces fails.
		if (listingNumber.length() == 0)
		{
			showErrorMessage(getString(AppResources.Strings.listing_number_len_error), false);
			return;
		}

		session.setListingNumber(listingNumber);
		// Passes key/value pairs in one flat array.
		startScreen("com.lorranix.android.results.SearchResults", new Object[] { "searchtype", Integer.valueOf(6) });
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutIds.listing_search);
		
		onLoadingChanged(false);
		((Button)findViewById(AppResources.Ids.SubmitButton)).setOnClickListener(this);
		// Safe to assign after the listener is attached, because onClick only runs after onCreate
		// finishes.
		searchNumberField = (EditText)findViewById(AppResources.Ids.SearchNumber);
	}
}
