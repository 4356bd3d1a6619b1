/*
 * Shows a listing-number form sized to 85% of the screen width. A valid entry resets the shared
 * SearchService criteria, sets the listing number, records an analytics event and opens the
 * address search with type 6 and the saved default view mode. An empty entry shows an error alert
 * instead. onStart and onStop open and close a Flurry session around the visible period.
 */
package com.lorranix.android.search;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.Logger;
import com.lorranix.android.api.SearchService;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.ProjectUtil;

public class ListingNumberSearch extends AppActivity {

   	protected SearchService searchSession;
   	private int defaultViewMode;
   	
	public ListingNumberSearch() {
		// Stays -1 when onCreate returns early, before the preference is read.
		defaultViewMode = -1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);	 	
	 	// May be null; checkAppKilled runs next and returns early when the process state has to
	 	// be rebuilt.
	 	searchSession = SearchService.getInstanceOrNull();
	 	if (ProjectUtil.checkAppKilled(this))
	 		return;
	 	
		setContentView(AppResources.LayoutIds.listing_search_new);
		defaultViewMode = ProjectUtil.getSharedInt(this, "default_view_new");
		
		// set outer layout to 85% of screen width 
		ViewGroup.LayoutParams layoutParams = findViewById(AppResources.Ids.listingLayout).getLayoutParams();
		// Sets the width on the existing params object before the first layout pass.
		layoutParams.width = (int)(0.85 * ProjectUtil.screenWidth);
	   	
		final EditText listingNumberField = (EditText)findViewById(AppResources.Ids.listingNumberField);
		View searchButton = findViewById(AppResources.Ids.listingSearchGo);
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String listingNumber = ProjectUtil.getTrimmedText(listingNumberField);
				if (listingNumber == null || listingNumber.length() <= 0) {
					// The listener only dismisses the alert, so the user stays on the form.
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {dialog.cancel();}};
					ProjectUtil.showErrorAlert(getString(AppResources.Strings.listing_number_req), ListingNumberSearch.this, listener);
				} else {
				   	// Clears earlier criteria and extra params so that only the listing number
				   	// drives the search.
				   	searchSession.clearFields();
				   	searchSession.clearExtraParams();
					searchSession.setListingNumber(listingNumber);
					Analytics.trackEvent("01-Advanced Search", "Search Performed", "Listing number search");
					// Passes the same search type value 6 that ListingSearch sends as
					// "searchtype".
					ProjectUtil.openAddressSearchDefault(ListingNumberSearch.this, 6, defaultViewMode);
					// Finishes so that Back from the results does not return to this form.
					finish();
				}
			}
		});

		findViewById(AppResources.Ids.listingSearchCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {finish();}
		});
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
	}
	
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
    	// Sessions resumed within 1800000 ms (30 minutes) continue the previous Flurry session.
    	new FlurryAgent.Builder().withContinueSessionMillis(1800000).build(this, getString(AppResources.Strings.flurry_key));
    	FlurryAgent.onStartSession(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Pairs with the onStartSession call in onStart.
		FlurryAgent.onEndSession(this);
	}
}
