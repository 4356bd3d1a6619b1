/*
 * Shows one SearchPage of listings in a ListView and drives navigation from it. initScreen reads
 * the page number and search type from the intent. It then either uses results already in memory
 * or starts a SplashSearch that runs session.search; both paths end in populateList and
 * showMenuPrompt. populateList checks the response for errors, creates or reuses the
 * ListingResultsAdapter, builds the header bar through onLoadingChanged and binds the contact
 * button. Row clicks go through selectItem, which loads an empty node or the next page before
 * details open. Menu items are dispatched by numeric id in handleMenuAction, and searchResults is
 * the state all these steps share.
 */
package com.lorranix.android.results;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.lorranix.android.BaseActivity;
import com.lorranix.android.Logger;
import com.lorranix.android.api.DataProvider;
import com.lorranix.android.api.OptionCatalog;
import com.lorranix.android.api.SearchService;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.listing.ListingNode;
import com.lorranix.android.listing.Listing;
import com.lorranix.android.listing.SearchPage;
import com.lorranix.android.results.adapter.ListingResultsAdapter;
import com.lorranix.android.results.enhancedui.SearchResultsActivity;
import com.lorranix.android.search.SaveSearch;
import com.lorranix.android.search.SplashSearch;
import com.lorranix.android.util.AppCache;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.ProjectUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for list views of search results.
 * Can be extended to provide customized
 * functionality and display.
 */
public class SearchResults extends BaseActivity implements AdapterView.OnItemClickListener, ResultsListener {

	/**
	 * The page this screen shows; it stays null until initScreen fills it, and a fresh search gets
	 * a new empty SearchPage first.
	 */
	protected SearchPage searchResults = null;
	protected ListingResultsAdapter resultsAdapter = null;
	protected ListView resultList;
	/**
	 * Zero-based page index; populateList scrolls to searchPage * 10 and openPhotoView passes the
	 * same offset, so page 2 maps to row 20.
	 */
	protected int searchPage;
	protected int searchType;
	/**
	 * Static copy of searchType, exposed through getCurrentSearchType.
	 */
	protected static int currentSearchType;
	private int featuredListings;
	
    /**
     * Consumed once by initScreen: copied into searchResults and then cleared, so a later start of
     * this screen does not reuse it.
     */
    private static SearchPage pendingResults;
    
    public static int getCurrentSearchType(){
       return currentSearchType;
    }
    
    /**
     * Dismisses and redisplays the current view
     * with a different layout (List View, Map View).
     */
    private void openSearchMapper(){
    	// Starts the map screen with the same search type, then finish removes this list from the
    	// back stack.
    	startScreen("com.lorranix.android.results.map.SearchResultsMapNew",
		               "searchtype", searchType);
		finish();
    	
    }
	
    private void openPhotoView(){
    	// The photo screen gets the results and theme through static setters before it starts, and
    	// opens at row searchPage * 10.
    	PhotoView.setPendingResults(searchResults);
    	PhotoView.setConfig(defaultBrandTheme);
    	startScreen("com.lorranix.android.results.PhotoView",
                "searchtype", searchType,
                "position", searchPage * 10);
    	finish();
    	
    }
    
    private void showSortDialog(){

    	// The option keys serve both as the dialog labels and as the values given to
    	// setSortOption, so the tapped index picks its key directly.
    	final String[] options = session.getSortOptionKeys();

    	// Not cancelable by back or an outside touch; only an item or the Cancel button closes it.
    	final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setCancelable(false);
    	dialogBuilder.setTitle("Sort results");

    	dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {

    		public void onClick(DialogInterface dialog, int item) {
    			session.setSortOption(options[item]);

    			Analytics.trackEvent("01-Search Results List View", "Selected", "Sort");
    			Analytics.trackEvent("01-Search Results List View", "Sort", options[item]);
    			// Calling search activity
    			ProjectUtil.openAddressSearchDefault(SearchResults.this, searchResults.getSearchId(), 0);

    		}
    	});

    	dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) { dialog.cancel(); }
    	});

    	final AlertDialog alert = dialogBuilder.create();
    	alert.show();

    }
    
    /**
     * Shows results held in memory, or loads a new set
     * of results from the API.
     */
	@Override
	public void initScreen() {
		// Stops before any intent or session value is read when ProjectUtil.checkAppKilled returns
		// true.
		if(ProjectUtil.checkAppKilled(this)) return;
		
	    // Both default to 0 when the intent lacks them.
	    searchPage = getIntent().getIntExtra("searchpage", 0);
	    searchType = getIntent().getIntExtra("searchtype", 0);
	    
	    // Copied before the featured-listing switch below, so currentSearchType keeps 3 even when
	    // searchType becomes 4.
	    currentSearchType = searchType;
	   
		// Built up front but started only when nothing is in memory; runSearch reads searchResults
		// when it runs, so it gets the new SearchPage assigned below.
		SplashSearch splash = new SplashSearch(this) {
			protected void onSearchSuccess() {
				populateList();
	 	        showMenuPrompt();
			}
			
			protected void runSearch() {
				session.search(searchType, searchPage, searchResults);
			}
		};
	
		if (pendingResults != null) {
		    searchResults = pendingResults;
		    pendingResults = null;
		}
		
		// if no saved results, load from api
		if (searchResults == null) {
		  
		    featuredListings = getIntent().getIntExtra("featuredListings", 0);
		    if(featuredListings == 1 && searchType == 3){
		    	// featured listings are shown with the new listings search type
		    	searchType = 4;
		    }
		    // Assigned before startSearch so runSearch never passes null to session.search.
		    searchResults = new SearchPage();
		    splash.startSearch();
		
		// results exist in memory, show them
		} else {
		    populateList();
		    showMenuPrompt();
		}
	}
	
	/**
	 * Binds the contact button in the title bar.
	 */
	protected void bindContactButton(final Activity activity2) {
		
		// rootView is set by onLoadingChanged; before that runs, or when the header has no call
		// button, nothing is bound.
		View contactButton = null;
		if(rootView != null){
			contactButton = rootView.findViewById(AppResources.Ids.TopBarCall);
		}
			
		if (contactButton == null) return;
		contactButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// searchResults is read when the button is clicked, not when it is bound, so a
				// later page is used; the first child is passed when any exist, else null.
				ProjectUtil.showContactSheet(activity2, searchResults.getSource(), 
						(searchResults != null && searchResults.countChildren() > 0) ? searchResults.getChild(0) : null, "SR");
			}
		});
	}
	
	/**
	 * Inflates the title bar and shows or hides its contact button.
	 */
	@Override
	public void onLoadingChanged(boolean loading) {
	    // Returns at once when the current content view has no header container, so it has effect
	    // only after populateList sets the results layout.
	    RelativeLayout parent = (RelativeLayout) findViewById(AppResources.Ids.HeaderBar);
		if (parent == null) {
		    return;
		}

		modal = loading;
		// A new header is inflated on each call and added to the container below only when a theme
		// was found.
		rootView = (RelativeLayout) View.inflate(this, AppResources.LayoutIds.header_bar, null);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rootView.setLayoutParams(layoutParams);
		// The theme comes from the results' source and falls back to SearchService.getBrandTheme.
		defaultBrandTheme = ((searchResults != null) ? searchResults.getSource() : null);

	    if(defaultBrandTheme == null){
	         defaultBrandTheme = SearchService.getBrandTheme();
	    }
		if (defaultBrandTheme == null) {
		    defaultBrandTheme = SearchService.getBrandTheme();
		}

		ImageView grid    = (ImageView)    rootView.findViewById(AppResources.Ids.headerimage);

		if (defaultBrandTheme != null && rootView != null) {
			
			int headerColor = defaultBrandTheme.getHeaderColor();
			rootView.setBackgroundColor(headerColor);
			
			// The header image is requested at full screen width and at the height from
			// getLargeImageSize.
			String url = defaultBrandTheme.getImageUrl() + "&width=" + ProjectUtil.screenWidth + "&height=" + ProjectUtil.getLargeImageSize();
	    	 if(ProjectUtil.urlLogEnabled)
	    		 Log.i("URL", url);
			Glide.with(this).load(url).placeholder(AppResources.Drawables.login_header).skipMemoryCache(true).into(grid);
	
			RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			parent.addView(rootView, relativeParams);
		}
		
		View contactButton = rootView.findViewById(AppResources.Ids.TopBarCall);
		DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	 
		if (contactButton != null) {
		    // true shows the button and right-aligns the header image; false makes it INVISIBLE,
		    // so it keeps its space in the layout.
		    if (loading) {
		    	contactButton.setVisibility(View.VISIBLE);
		    	 RelativeLayout.LayoutParams gridParams = (RelativeLayout.LayoutParams) grid.getLayoutParams();
			        gridParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		    	
		    } else {
		        contactButton.setVisibility(View.INVISIBLE);
		    }
		}
	}
	
	/**
	 * Handles clicks in the Options menu or the Contact menu item.
	 */
	protected boolean handleMenuAction(int id) {
		// Ids 1 to 5, 7 and 8 match the items added in onCreateOptionsMenu; 0 and 6 are reached
		// only through the View choice dialog. Returns false for any other id.
		switch (id) {
			case 0:
				openSearchMapper();
				return true;
			case 1:
			    Analytics.trackEvent("01-Search Results List View", "Selected", "Save");
			    Analytics.trackEvent("01-Saved Favorites by Screen", "Save Search", "Search Results List");
			    String savedSearchName = (defaultBrandTheme != null) ? defaultBrandTheme.getName() : null;
				if (savedSearchName != null) {
					Analytics.trackEvent("01-Saved Favorites by Summary", "Saved Search", savedSearchName);
				}
				// Both the pending results and brandTheme are set before startScreen, so they are
				// in place when the save screen starts.
				SaveSearch.setPending(searchResults, null);
				brandTheme = defaultBrandTheme;
				startScreen("com.lorranix.android.search.SaveSearch", "savetype", 1);
				return true;
			case 2:
				refineSearch();
				return true;
			case 3:
				showSortDialog();
			    return true;
			case 4:
				ProjectUtil.openHomeActivity(this);
			    Analytics.trackEvent("01-Search Results List View", "Selected", "Home");
				return true;
			case 5:
			    // The first result's address becomes the search address before the area overview
			    // opens.
			    setAddressFromListing();
			    ProjectUtil.setSearchTypeIndex(session.getApplicationType());
			    Analytics.trackEvent("01-Search Results List View", "Selected", "Area");
			    ProjectUtil.openAreaOverview(this, ProjectUtil.getSearchTypeIndex(),0);
			    return true;
			case 6:
			    openPhotoView();
			    return true;
			case 7:

				ProjectUtil.showIconChoiceDialog("Search Result View As", 0, this, 
						new String[]{"List","Photo","Map"},
						new int[]{AppResources.Drawables.menu_list,AppResources.Drawables.photo_view,AppResources.Drawables.menu_map}, 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Choice 0 (List) does nothing because this already is the list
								// view; index 2 maps to the map.
								switch (which) {
								case 1:
									handleMenuAction(6);

									break;
								case 2:
									handleMenuAction(0);

									break;
								}
							}



						});
				return true;
			case 8:
			    // Uses the row index kept in SearchResultsActivity.selectedPosition; an empty node
			    // falls back to the page's source and first child, as the title-bar button does.
			    ListingNode contact = searchResults.getChild(SearchResultsActivity.selectedPosition);
			    Analytics.trackEvent("01-Search Results List View", "Selected", "Contact");
			    if(!contact.isEmpty())
			    	ProjectUtil.showContactSheet(this, contact.getSource(), contact, "SR");
			    else
			    	ProjectUtil.showContactSheet(this, searchResults.getSource(), 
							(searchResults != null && searchResults.countChildren() > 0) ? searchResults.getChild(0) : null, "SR");
				
				return true;
		}
		
		return false;
	}
	
	/**
	 * Handles response from the search request.
	 * Returns true when an error message was shown.
	 */
	protected boolean handleSearchResponse(SearchPage results) {
		String errorMessage = DataProvider.getErrorMessage();
		String lastStatusCode = DataProvider.getLastStatusCode();
		// Checks searchResults, not only the argument. If the results are present and not dirty,
		// or there is no error text longer than one character, the outcome rests on searchResults.
		// Missing or dirty results give the general error, and no children give the no-results
		// error. Otherwise it returns false so the list is built; a one-character error text
		// counts as none.
		if ( (results != null && !results.isDirty()) || errorMessage == null || errorMessage.length() <= 1) {
			String error = null;
			if (searchResults == null || searchResults.isDirty()) {
			    error = getString(AppResources.Strings.general_search_error);
			}  else if (searchResults.hasNoChildren()){
			    error = getString(AppResources.Strings.no_results_error);
			} else {
			    return false;
			}
			showErrorMessage(error, true);
			return true;
		}
		
		// Any other case shows the provider's error text, as a confirm dialog when the last status
		// code is 01006.
		if("01006".equals(lastStatusCode)){
			showConfirmDialog(errorMessage, true);
		}else {
			showErrorMessage(errorMessage, true);
		}
		
		return true;
	}
	
	/**
	 * Selects an item from a list of results and navigates to its detail view,
	 * loading the item first when it is empty.
	 */
	protected void selectItem(final int position) {
		// Positions at or past the loaded child count are not listings: the next one is the "more
		// properties" row while results remain, and any other is ignored, such as a footer row.
		if (position < searchResults.countChildren()) {
			ListingNode node = searchResults.getChild(position);
			// node may be null here, so the street is only read when a node exists.
			Logger.log("selected item " + (node != null ? node.getStreet() : null));
			// An empty node is loaded with loadNext behind a splash first; status 03002 after that
			// load opens ProAuthenticate instead of the details.
			if (node != null && node.isEmpty()) {
				SplashSearch splash = new SplashSearch(this, 1, "Retrieving information...") {
					protected void onSearchSuccess() {
						if("03002".equals(DataProvider.getStatusCode())){
							Analytics.trackEvent("01-Pro Login","Where Used","SearchResultList- Restore Session");
							
							Map<String, Object> extraVariables = new HashMap<String, Object> ();
							extraVariables.put("message", "Your Pro login session is expired. Please login to continue search");
							ProjectUtil.startActivityWithExtras(SearchResults.this, "ProAuthenticate", extraVariables, false);
							
						}else{
							showDetails(position, node);
						}
					}
					
					protected void runSearch() {
						node.loadNext();
					}
				};
				
				splash.startSearch();
			} else if (node != null) {
				showDetails(position, node);
			}
		} else if (position == searchResults.countChildren()
				&& searchResults.countChildren() < searchResults.getResultCount()) {
			// The "more properties" row loads the next page.
			nextPage();
		}
	}
	
	/**
	 * Builds and displays the search results list view.
	 */
	protected void populateList() {
				
		// The results layout is set even when an error follows; on error the method returns before
		// the adapter and list are bound.
		setContentView(AppResources.LayoutIds.results);
		
		if (handleSearchResponse(searchResults)) {
		    return;
		}
		
		defaultBrandTheme = (searchResults != null ? searchResults.getSource() : null);
		if(defaultBrandTheme == null){
			defaultBrandTheme = SearchService.getBrandTheme();	
		}
		// The adapter is created once and later given the current page through setResults, as
		// happens after nextPage.
		if (resultsAdapter == null) {
		    resultsAdapter = new ListingResultsAdapter(this, searchResults, defaultBrandTheme);
		} else {
		    resultsAdapter.setResults(searchResults);
		}
		
		resultList = (ListView) findViewById(AppResources.Ids.ResultList);
		resultList.setOnItemClickListener(this);
		
		resultList.setVerticalScrollBarEnabled(false);
		
		resultList.setVerticalFadingEdgeEnabled(false);

		resultList.setAdapter(resultsAdapter);
		// Scrolls to the first row of the current page, e.g. row 20 after two nextPage calls from
		// page 0.
		resultList.setSelection(searchPage * 10);
		
		resultList.setCacheColorHint(0);
		// Builds the header with the contact button visible; it must run before bindContactButton,
		// which looks the button up in the rootView set here.
		onLoadingChanged(true);
			
		// Needs a non-null theme from one of the two sources above.
		resultList.setBackgroundColor((defaultBrandTheme.getPrimaryColor()));
		
		// Binds the contact button
		bindContactButton(this);
		
		onOrientationChanged();
		
		
	}
	
	protected void showMenuPrompt() {
		// The prompt shows only for app codes below 3.
		int appCode = getAppCode();
		if (appCode < 3) {
		    Toast.makeText(this, getResources().getString(AppResources.Strings.menu_prompt),
		      				            Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Pushes the search filters on the current SearchService instance
	 * to the Search Filters activity for modification by the user.
	 */
	protected void refineSearch() {		
		Analytics.trackEvent("01-Search Results List View", "Selected", "Refine");
		
		// RefineSearch is started for result 101 once the catalogue load finishes.
		new SplashSearch(this) {
			// runSearch fills catalog and onSearchSuccess reads it, so the splash must run them in
			// that order.
			OptionCatalog catalog = null;
		    protected void onSearchSuccess() {
		    	   	
		    	Intent intent = new Intent();
		    	intent.setClassName(SearchResults.this, "com.lorranix.android.search.RefineSearch");			   
		    	intent.putExtra("searchtype", searchResults.getSearchId());
		    	intent.putExtra("defaultView", 0);
		    	intent.putExtra("searchparams", (Serializable)searchResults.getFilters());
		    	intent.putExtra("chacheParam","refineParams");
		    	
		    	 // The catalogue goes through AppCache under 'refineParams', the same key sent as
		    	 // the chacheParam extra, rather than in the intent.
		    	 AppCache.getInstance().put("refineParams", catalog);
		    	SearchResults.this.startActivityForResult(intent, 101);
		     }
		    protected void runSearch() {
		    	catalog = session.getRefinedSettingsFromLocation();
			}
		}.startSearch();
					
	}
	
	public void setAddressFromListing() {
		ListingNode loc = null;
		// Only the first result supplies the address; with null results or a null first child, the
		// search address is left as it was and is not cleared.
		if (searchResults != null) {
			loc = searchResults.getChild(0);
		}
		if (loc != null) {
			ProjectUtil.clearSearchAddress();
			ProjectUtil.searchAddress.setStreet(loc.getStreet());
			ProjectUtil.searchAddress.setZip(loc.getZip());
			ProjectUtil.searchAddress.setCity(loc.getCity());
			ProjectUtil.searchAddress.setState(loc.getState());
		}
	}
	
	/**
	 * Loads the next batch of results from the API, and
	 * repopulates the view with the full data set.
	 */
	protected void nextPage() {
		Analytics.trackEvent("01-Search Results List View", "Selected", "More Results");
		
		// searchPage rises only after a load that does not end with status 03002; populateList
		// then rebinds the same searchResults and scrolls to the new page.
		SplashSearch splash = new SplashSearch(this, 1, "Loading more properties...") {
			protected void onSearchSuccess() {
				
				if("03002".equals(DataProvider.getStatusCode())){
					Analytics.trackEvent("01-Pro Login","Where Used","SearchResult List- Restore Session");
					
					Map<String, Object> extraVariables = new HashMap<String, Object> ();
					extraVariables.put("message", "Your Pro login session is expired. Please login to continue search");
					ProjectUtil.startActivityWithExtras(SearchResults.this, "ProAuthenticate", extraVariables, false);
					
				}else{
					searchPage++;
					populateList();
				}
			}
			
			protected void runSearch() {
				searchResults.loadNext();
			}
		};
		
		// Keeps the splash up until the load ends.
		splash.setCancelable(false);
		splash.startSearch();
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	    Analytics.trackEvent("01-Search Results List View", "Selected", "Back");

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu while a search is running; returning false keeps the menu from showing.
		if(SplashSearch.searchInProgress)
		{
			return false;
		}
		
		// parseBoolean gives true only for 'true' in any case, so any other value of that string
		// leaves out the Area item.
		if(Boolean.parseBoolean(getString(AppResources.Strings.is_c21_build))){
			menu.add(0, 5, 1, "Area").setIcon(AppResources.Drawables.area);
			if (getAppCode() < 3) {
			    Toast toast = Toast.makeText(this, getResources().getString(AppResources.Strings.area_toast_prompt),
				                    Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}

		// The third argument sets the display order, so Area and Contact come first, then View,
		// Refine, Save, Sort results and Home, whatever the add order.
		menu.add(0, 8, 1, "Contact").setIcon(AppResources.Drawables.menu_call);
		menu.add(0, 2, 3, "Refine").setIcon(AppResources.Drawables.menu_refine);
		
		// Save is offered only when ProjectUtil.acceptAll accepts the session's application type.
		if(ProjectUtil.acceptAll(SearchService.getInstanceOrNull().getApplicationType())){
			menu.add(0, 1, 4, "Save").setIcon(AppResources.Drawables.menu_save);
		}

		menu.add(0, 7, 2, "View").setIcon(AppResources.Drawables.menu_view);
		menu.add(0, 3, 5, "Sort results").setIcon(AppResources.Drawables.menu_sort);
		menu.add(0, 4, 6, "Home").setIcon(AppResources.Drawables.menu_home);
		
		return true;
	}


	@Override
	public void onItemClick(final AdapterView<?> listView, View itemView, final int position, final long id) {
		selectItem(position);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (handleMenuAction(item.getItemId())) {
		    return true;
		}
		
		return false;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Stops the adapter's image loading while paused; the adapter is null until populateList
		// has built a list.
		if (resultsAdapter != null) {
		    resultsAdapter.stopImageLoader();
		}
	}

	@Override
	public void onRestart() {
		// Any exception, including one from super.onRestart, is logged and not rethrown.
		try{
		    super.onRestart();
			ProjectUtil.setSearchTypeIndex(session.getApplicationType());
			// binds the contact button
			bindContactButton(this);
			// Redraws the rows so they are rebound when the screen comes back.
			if (resultsAdapter!=null) {
			    resultsAdapter.notifyDataSetChanged();
			}
		}catch(Exception ex){
			Logger.log("Exception in Search Result"+ Logger.getStackTraceString(ex));
		}
	}
	 
	/**
	 * Opens a specific result in the list view for detail view.
	 */
	public void showDetails(int position, ListingNode node) {
	
		Analytics.trackEvent("01-Search Results List View", "Selected", "Details");

		// Listing nodes open the result viewer with the whole page and the index. Other nodes go
		// through AppCache under 'locationlist', and that key is sent as the chacheParam extra.
		if (node instanceof Listing) {
			ProjectUtil.openSearchResult(this, searchResults, position);
			
		} else {
		    AppCache.getInstance().put("locationlist", node);
			Map<String,Object> extras = new HashMap<String,Object>();
			extras.put("searchpos", position);
			extras.put("chacheParam", "locationlist");

			ProjectUtil.startActivityWithExtras(this, "AdvancedUIPropertyList", extras, false);
		}

	}
	
}
