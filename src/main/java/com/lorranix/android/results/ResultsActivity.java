/*
 * Shows a cached ResultPage of listings as a list and routes menu choices to refine, save, area,
 * map, photo and home screens. initScreen reads the page from AppCache under the intent's
 * "chacheParam" key. When the page has no children or an empty first child, ListingsLoadTask
 * fetches the units before showResults runs. showResults fills the list, builds the branded header
 * through onLoadingChanged, downloads thumbnails on a background thread with a list refresh after
 * each, and wires the call button. Tapping the extra row after the loaded listings fetches the
 * next page of ten; other rows open listing details.
 */
package com.lorranix.android.results;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.lorranix.android.BaseActivity;
import com.lorranix.android.Logger;
import com.lorranix.android.api.SearchService;
import com.lorranix.android.config.AppResources.Drawables;
import com.lorranix.android.config.AppResources.Ids;
import com.lorranix.android.config.AppResources.LayoutIds;
import com.lorranix.android.config.AppResources.Strings;
import com.lorranix.android.listing.Listing;
import com.lorranix.android.listing.ListingNode;
import com.lorranix.android.listing.ResultPage;
import com.lorranix.android.listing.SearchPage;
import com.lorranix.android.results.adapter.PropertyResultAdapter;
import com.lorranix.android.search.SaveSearch;
import com.lorranix.android.search.SplashSearch;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.AppCache;
import com.lorranix.android.util.ProjectUtil;

/**
 * This class provides list view for properties
 * @see ResultsListener
 * 
 *
 */
public class ResultsActivity extends BaseActivity implements AdapterView.OnItemClickListener,ResultsListener{
	
	/** ListView result list */
	protected ListView resultList;
	
	/**
	 * Result page read from AppCache in initScreen; many methods below dereference it without a
	 * null check.
	 */
	protected ResultPage searchResults;
	
	/**
	 * Call button inside the header bar. It is set only in showResults, after onLoadingChanged has
	 * inflated the header, and setupCallButton wires it.
	 */
	protected View topBarCall;
	
	/**
	 * Zero-based page of units, from the "proppage" extra. The units of page n start at slot n ×
	 * 10, and the extra row in the list raises it by one.
	 */
	protected int propPage;
	
	/**
	 * From the "searchpos" extra, -1 when absent; it is passed unchanged to getLocationProperties.
	 */
	private int searchPosition;
	
	/**
	 * Follows parent links up to the node with no parent; a null argument gives null.
	 */
	private ListingNode findRoot(ListingNode n) {
		if (n != null) {
			if (n.parent == null) {
				return n;
			} else {
				return findRoot(n.parent);
			}
		} else {
			return null;
		}

	}
	
	/**
	 * Maps menu ids to actions. Ids 1 Save, 2 Refine, 4 Home, 5 Area and 6 View come from
	 * onCreateOptionsMenu, while 0 (map) and 7 (photo) are reached only through the View dialog.
	 * Any other id returns false.
	 */
	private boolean handleMenuAction(int action) {
		switch (action) {
		
		case 1:
			onSave();
			return true;
		case 2:
			Logger.log("Refine List");
			startScreen("com.lorranix.android.search.RefineSearch","searchtype",SearchResults.getCurrentSearchType());
			return true;
		case 4:
			ProjectUtil.openHomeActivity(this);
			return true;
		case 5:
			// The address fields are copied into ProjectUtil.searchAddress before the area
			// overview opens.
			applySearchCriteria();
			ProjectUtil.setSearchTypeIndex(session.getApplicationType());
			Analytics.trackEvent("01-Search Results List View", "Selected",
					"Area");
			ProjectUtil.openAreaOverview(this, ProjectUtil.getSearchTypeIndex(), 0);
			return true;

		case 6:
			ProjectUtil.showIconChoiceDialog("Search Result View As", 0, this,
					new String[] { "List", "Photo", "Map" }, new int[] {
							Drawables.menu_list, Drawables.photo_view,
							Drawables.menu_map },
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Dialog items are 0 List, 1 Photo and 2 Map; List has no case, so
							// choosing it triggers no action.
							switch (which) {
							case 1:
								handleMenuAction(7);
								break;
							case 2:
								/** Map View */
								handleMenuAction(0);
								break;
							}
						}
					});
			return true;

		case 0:
			showListingsOnMap();
			return true;
		case 7:
			switchToPhotoView();
			return true;
		}
		return false;
	}
	
	/**
	 * Shows listings on map
	 */
	private void showListingsOnMap() {
		// The map screen gets this cache key through the "chacheParam" extra, the same extra
		// initScreen reads.
		AppCache.getInstance().put("searchresults", buildMapQuery());
		Logger.log("Show Listing on Map:");
		startScreen("com.lorranix.android.results.map.SearchResultsMapNew","searchtype",SearchResults.getCurrentSearchType(),"chacheParam","searchresults");

	}
	
	/**
	 * Copies the current page into a new ResultPage sized by its child count. It wraps that page
	 * in a SearchPage carrying the parent search's filters, so the map works on a new page object.
	 */
	private SearchPage buildMapQuery() {
		ResultPage res = new ResultPage(searchResults.countChildren());
		res.copyFrom(searchResults);
		SearchPage sp = new SearchPage();
		sp.reset(1, 1, 1, 1);
		sp.setFilters(ProjectUtil.findParentSearchResult(searchResults).getFilters());
		sp.appendChild(res);
		return sp;
	}
	
	private void switchToPhotoView() {
		Logger.log("Switch to Photo View");
		SearchPage page = new SearchPage();
		// The loop runs up to getCapacity(), not countChildren(), appending one child per slot.
		int total = searchResults.getCapacity();
		page
				.reset(total,
						total, 2, 1);
		page.setFilters(ProjectUtil.findParentSearchResult(searchResults).getFilters());
		for (int i = 0; i < total; i++) {
			page.appendChild(searchResults.getChild(i));
			// The first listing sets the photo view's starting index.
			if (i == 0) {
				page.setCurrentIndex(searchResults.getChild(i).getOffset());
			}
		}
		// The page and theme are handed over through static setters before the PhotoView activity
		// is started.
		com.lorranix.android.results.PhotoView.setPendingResults(page);
		com.lorranix.android.results.PhotoView.setConfig(defaultBrandTheme);
		ProjectUtil.startActivityWithArgs(this, "com.lorranix.android.results.PhotoView","searchtype",SearchResults.getCurrentSearchType());

	}
	
	/** 
	 * Reads the cached results and shows them, loading the listings first if needed.
	 */
	@Override
	public void initScreen() {
		this.searchPosition = getIntent().getIntExtra("searchpos", -1);
		this.propPage = getIntent().getIntExtra("proppage", 0);
		String access_id = getIntent().getStringExtra("chacheParam");
		searchResults = (ResultPage) AppCache.getInstance().get(access_id);
		
		// When nothing is cached under the key, this returns without setting any content view.
		ListingsLoadTask listingsLoadTask = new ListingsLoadTask(this);
		if (searchResults == null)
			return;
		// the search gives a location's units as unfetched placeholders: they are loaded here
		if (searchResults.hasNoChildren() || searchResults.getChild(0).isEmpty()) {
			listingsLoadTask.startSearch();
		} else {
			showResults();
		}
	}
	
	/**
	 * runSearch fetches the units and writes them into searchResults; onSearchSuccess then
	 * rebuilds the screen through showResults. onItemClick reuses it for later pages.
	 */
	public class ListingsLoadTask extends SplashSearch {
		
		public ListingsLoadTask(BaseActivity activity) {
			super(activity);
		}
		
		@Override
		protected void runSearch() {
			SearchPage searchPage = ProjectUtil.findParentSearchResult(
					searchResults);
			// -1 is passed when the page has no parent SearchPage.
			int saveId = -1;
			if(searchPage!=null) {
				saveId = searchPage.getSearchId();
			}
			
			Listing[] results = session.getLocationProperties(searchResults,
					searchPosition, propPage, saveId);
			if (results != null) {
				// each unit takes its slot (page × 10 on), replacing its placeholder
				int slot = propPage * 10;
				for (Listing l : results) {
					// With propPage 1 the first unit replaces slot 10, the next slot 11, and so
					// on. Where getChild returns null the unit is appended instead and slot does
					// not advance.
					if (searchResults.getChild(slot) != null)
						searchResults.setChild(slot++, l);
					else
						searchResults.appendChild(l);
				}
			}
		}

		@Override
		protected void onSearchSuccess() {
			showResults();
		}
	}
	
	/**
	 * One worker thread downloads thumbnails in child order. After each download it posts
	 * notifyDataSetChanged to the UI thread, so rows fill in one at a time. resultList must hold a
	 * PropertyResultAdapter, as showResults sets.
	 */
	protected void loadPhotos(final Activity activity) {
		final Runnable updateTask = new Runnable() {
			@Override
			public void run() {
				((PropertyResultAdapter) resultList.getAdapter())
						.notifyDataSetChanged();
			}
		};
		new Thread() {
			@Override
			public void run() {
				for (int i = 0; i < searchResults.countChildren(); i++) {
					searchResults.getChild(i).downloadThumbnail();
					activity.runOnUiThread(updateTask);
				}
			}
		}.start();
	}
	
	/**
	 * Acts only when the layout has a HeaderBar. It inflates a fresh header, then colours it and
	 * loads its image from the brand theme. While loading it shows the call button with the header
	 * image aligned right, and otherwise it hides the button.
	 */
	@Override
	public void onLoadingChanged(boolean loading) {
		ViewGroup headerBar = (ViewGroup) findViewById(Ids.HeaderBar);
		if (headerBar != null) {
			modal = loading;
			rootView = (RelativeLayout) View.inflate(this,
					LayoutIds.header_bar, null);
			rootView.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

			// The page's own source theme wins; SearchService's brand theme is the fallback.
			defaultBrandTheme = searchResults != null ? searchResults.getSource()
					: null;
			if (defaultBrandTheme == null) {
				defaultBrandTheme = SearchService.getBrandTheme();
			}
			if (defaultBrandTheme == null) {
				defaultBrandTheme = SearchService.getBrandTheme();
			}

			ImageView headerImgView = (ImageView) rootView
					.findViewById(Ids.headerimage);

			if (defaultBrandTheme != null && rootView != null) {

				rootView
						.setBackgroundColor(defaultBrandTheme.getHeaderColor());
				// Gives, for example, "<imageUrl>&width=<screen width>&height=<large image size>".
				StringBuilder headerImgUrl = new StringBuilder();
				headerImgUrl.append(defaultBrandTheme.getImageUrl());
				headerImgUrl.append("&width=");
				headerImgUrl.append(ProjectUtil.screenWidth);
				headerImgUrl.append("&height=");
				headerImgUrl.append(ProjectUtil.getLargeImageSize());
				if (ProjectUtil.urlLogEnabled) {
					Log.i("URL", headerImgUrl.toString());
				}

				Glide.with(this).load(headerImgUrl.toString())
						.placeholder(Drawables.login_header).skipMemoryCache(true).into(headerImgView);
				ViewGroup.LayoutParams viewGroup = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				headerBar.addView(rootView, viewGroup);

			}

			// This local shadows the field and is looked up only inside the new header.
			View topBarCall = rootView.findViewById(Ids.TopBarCall);

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			if (topBarCall != null) {
				if (loading) {
					topBarCall.setVisibility(View.VISIBLE);
					((RelativeLayout.LayoutParams) headerImgView
							.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				} else {

					topBarCall.setVisibility(View.INVISIBLE);

				}
			}

		}
	}

	/**
	 * Sets the content view first so later lookups find ResultList. A null page shows the error
	 * message instead.
	 */
	protected void showResults() {
		setContentView(LayoutIds.results);
		if (searchResults == null) {
			showErrorMessage(getString(Strings.proplist_error), true);
			return;
		}

		defaultBrandTheme = searchResults.getSource();
		resultList = (ListView) findViewById(Ids.ResultList);
		resultList.setAdapter(new PropertyResultAdapter(searchResults,defaultBrandTheme));
		resultList.setOnItemClickListener(this);
		resultList.setVerticalScrollBarEnabled(false);
		resultList.setVerticalFadingEdgeEnabled(false);
		resultList.setCacheColorHint(0);
		resultList.setBackgroundColor(defaultBrandTheme != null ? defaultBrandTheme
						.getPrimaryColor() : Color.BLACK);
		onLoadingChanged(true);
		// Looked up after onLoadingChanged so the call button in the newly added header can be
		// found.
		topBarCall = findViewById(Ids.TopBarCall);
		loadPhotos(this);
		setupCallButton();
	}

	/**
	 * Does nothing until topBarCall is set, and onRestart calls it again. A tap opens the contact
	 * sheet for the page's source, with the first listing, or null when the page is empty.
	 */
	protected void setupCallButton() {
		if (topBarCall != null) {
			final ResultsActivity activity = this;
			topBarCall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ProjectUtil.showContactSheet(activity, searchResults
							.getSource(), searchResults != null
							&& searchResults.countChildren() > 0 ? searchResults.getChild(0)
							: null, "SR");
				}
			});
		}
	}

	/**
	 * Assigns search criteria variable, to display on map view, area view.
	 */
	public void applySearchCriteria() {
		if (searchResults != null) {
			ProjectUtil.clearSearchAddress();
			ProjectUtil.searchAddress.setStreet(searchResults.getStreet());
			ProjectUtil.searchAddress.setZip(searchResults.getZip());
			ProjectUtil.searchAddress.setCity(searchResults.getCity());
			ProjectUtil.searchAddress.setState(searchResults.getState());
		}

	}
	


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(ProjectUtil.checkAppKilled(this)){
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu is shown while a SplashSearch is running.
		if (SplashSearch.searchInProgress) {
			return false;
		}
		// parseBoolean gives true only for "true" in any letter case. The Area item depends on it,
		// and so does its toast, shown while getAppCode() is below 3.
		boolean isC21Build = Boolean
				.parseBoolean(getString(Strings.is_c21_build));
		if (isC21Build) {

			MenuItem item = menu.add(0, 5, 1, "Area");
			item.setIcon(Drawables.area);
			int launchCount = getAppCode();
			if (launchCount < 3) {

				Toast toast = Toast
						.makeText(
								ResultsActivity.this,
								getResources()
										.getString(
												Strings.area_toast_prompt),
								Toast.LENGTH_LONG);

				toast.setGravity(Gravity.CENTER, 0, 0);

				toast.show();
			}

		}

		// The third argument sets display order: Area 1, View 2, Refine 3, Save 5, Home 6.
		menu.add(0, 2, 3, "Refine").setIcon(Drawables.menu_refine);
		if (ProjectUtil.acceptAll(SearchService
				.getInstanceOrNull().getApplicationType())) {
			// Save appears only when acceptAll returns true for the current application type.
			menu.add(0, 1, 5, "Save").setIcon(Drawables.menu_save);
		}
		menu.add(0, 6, 2, "View").setIcon(Drawables.menu_view);
		menu.add(0, 4, 6, "Home").setIcon(Drawables.menu_home);
		return true;
	}

	/**
	 * With capacity 25 and 10 loaded, row 10 becomes the extra row and shown becomes 11. Tapping
	 * it loads page propPage + 1, rows 0–9 open details, and taps at 11 or beyond do nothing. With
	 * 10 or fewer slots there is no extra row.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int pos, long id) {
		int shown = searchResults.countChildren();
		int total = searchResults.getCapacity();
		int moreOption = -1;
		if (total > 10 && shown < total) {
			moreOption = shown;
			shown = shown + 1;
		}
		if (pos < shown) {
			if (pos == moreOption) {
				propPage = propPage + 1;
				new ListingsLoadTask(this).startSearch();
			} else {
				showDetails(pos);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return handleMenuAction(item.getItemId());
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Re-sets the search type index and rewires the call button when the screen comes back.
		ProjectUtil.setSearchTypeIndex(session.getApplicationType());
		setupCallButton();
	}

	protected void onSave() {
		// Saves the first child, which must be a Listing. brandTheme is set to this page's theme
		// before the save screen starts.
		Listing l = (Listing)searchResults.getChild(0);
		Logger.log("Save Listing:" + l.formatAddress());
		SaveSearch.setPending(null, l);
		brandTheme = defaultBrandTheme;
		startScreen("com.lorranix.android.search.SaveSearch","savetype",0,"saveid",l.getListingUrl());
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Shows listing details
	 * @param index
	 */
	protected void showDetails(int index) {
		// Passes the root SearchPage, this page's indexInParent and the tapped index.
		Logger.log("Selected Listing Index " + index);
		ProjectUtil.openSearchResultAt(this,
				(SearchPage) findRoot(searchResults),
				searchResults.indexInParent, index);
	}
}
