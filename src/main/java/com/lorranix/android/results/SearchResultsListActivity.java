/*
 * Presents a paged set of search results as a list. loadResults sets the layout, hooks an
 * idle-scroll listener, restyles the header and then calls setupList, which binds a
 * ListingResultAdapter and attaches the footer built by createFooter. More results come through
 * nextPage, reached from the footer button or when scrolling stops at the end. It loads the next
 * page in the background, then refreshList rebinds the adapter, rebuilds the footer and restores
 * the scroll position. Taps go through onItemSelected, which loads an empty node before
 * showDetails, and the header and refine buttons pass the shared searchResults to the map or
 * refine screens through AppCache.
 */
package com.lorranix.android.results;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorranix.android.Logger;
import com.lorranix.android.api.BrandTheme;
import com.lorranix.android.api.DataProvider;
import com.lorranix.android.api.OptionCatalog;
import com.lorranix.android.api.SearchService;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.listing.Listing;
import com.lorranix.android.listing.ListingNode;
import com.lorranix.android.listing.SearchPage;
import com.lorranix.android.results.enhancedui.adapter.ListingResultAdapter;
import com.lorranix.android.search.SplashSearch;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.AppCache;
import com.lorranix.android.util.ProjectUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SearchResultsListActivity extends BaseResultsActivity2 implements ResultsListener {
  
  private final static String TAG = "com.lorranix.android.results.i";

  /**
   * Created once in setupList and reused afterwards. refreshList and setupList cast it to
   * ListingResultAdapter, so any value assigned here must be one. It stays null until results are
   * bound, which onResume relies on.
   */
  protected BaseAdapter adapter = null;
  /**
   * Inflated lazily by createFooter and then reused, so later calls only update its button, count
   * and disclaimer. showLoadingNext reads it without a null check, so the footer must already
   * exist.
   */
  protected View footerView = null;

  /**
   * Constructor
   */
  public SearchResultsListActivity() {
    // Marks this screen as the list view; switchToMap sends 2 and refineSearch sends 0 under the
    // same defaultView key.
    defaultView = 0;
    trackingId = "01-Search Results List View";
  }

  private void attachScrollListener (final ListView listView) {
    listView.setOnScrollListener(new AbsListView.OnScrollListener() {

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem,
                           int visibleItemCount, int totalItemCount) {
      }

      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Fires only when scrolling stops and the last visible row, less the header and footer row
        // counts, reaches the adapter's last item. For example, with 1 footer, 20 items and last
        // visible position 20: 20-0-1=19, which is at least 19, so it triggers.
        if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE && ((view.getLastVisiblePosition()-listView.getHeaderViewsCount()-listView.getFooterViewsCount()) >= (adapter.getCount() - 1))) {
          Log.i(TAG, "Auto Retrieving Next Page. Current Page " + searchResults.getCurrentIndex() + " Last page: " + searchResults.getTotalCount());
          // currentIndex is compared against getTotalCount as a page bound. Index 1 of total 3
          // gives 2 < 3 and loads; index 2 gives 3 < 3 and stops.
          if (searchResults.getCurrentIndex() + 1 < searchResults.getTotalCount()) {
            showLoadingNext();
          }
        }
      }
    });
  }

  /**
   * Rebinds the adapter to the current results and updates the footer
   */
  private void refreshList() {
    ((ListingResultAdapter)adapter).setResults(new SearchPage(searchResults));
    // Notifies after the new SearchPage is set so the list redraws from the updated children. The
    // footer is rebuilt next so its count and button text match.
    adapter.notifyDataSetChanged();
    createFooter();
    final ListView list = (ListView)findViewById(AppResources.Ids.searchList);
    // nextPage sets position before this runs, so the list returns to the computed row instead of
    // the top.
    list.setSelection(position);

    ProgressBar footerProgress = null;
    if(footerView != null) {
      footerProgress = ((ProgressBar)footerView.findViewById(AppResources.Ids.searchProgress));
    }
    // Hides the spinner that showLoadingNext made visible. Because showLoadingNext only starts a
    // load while the spinner is hidden, this re-arms auto-loading.
    if(footerProgress != null)
      footerProgress.setVisibility(View.GONE);
  }

  private void switchToMap() {
    Logger.log("Switching to Map");
    Analytics.trackEvent("01-Search Results List View", "Selected", "Map");
    Analytics.trackEvent("01-Search Results List View", "Change in View", "Map");
    
    // The results travel through AppCache rather than the intent; chacheParam names the cache key
    // the receiving screen reads.
    AppCache.getInstance().put("searchresults", searchResults);
    Map<String,Object> extras = new HashMap<String, Object>();
    extras.put("defaultView", 2);
    extras.put("searchtype", searchResults.getSearchId());
    extras.put("position", -1);
    extras.put("chacheParam", "searchresults");
    Intent mapActivity = ProjectUtil.createActivityIntent(SearchResultsListActivity.this,"CombinedResultScreen", extras);
    // CLEAR_TOP together with finish() drops this list activity from the back stack.
    mapActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(mapActivity);
    finish();
  }

  private void showLoadingNext() {
    // The visibility check means repeated idle-scroll events start at most one load until
    // refreshList hides the spinner again.
    ProgressBar footerProgress = (ProgressBar)footerView.findViewById(AppResources.Ids.searchProgress);
    if(footerProgress.getVisibility() != View.VISIBLE) {
      footerProgress.setVisibility(View.VISIBLE);

      Button b = (Button)footerView.findViewById(AppResources.Ids.nextPageButton);
      b.setText(getString(AppResources.Strings.loading));

      // Retrieve next page
      nextPage();
    }
  }

  protected void setupList() {
    ListView listLayout = (ListView)findViewById(AppResources.Ids.searchList);
    // When showSearchError returns true nothing is bound, and on a first load adapter stays null.
    // Otherwise the code below dereferences searchResults, so it must be set by then.
    if (showSearchError()) {
      // Search failed; leave the list empty
    }
    else {
      if(adapter == null) {
        adapter = new ListingResultAdapter(this, searchResults, searchResults.getSource());
      }
      else {
        ((ListingResultAdapter)adapter).setResults(searchResults);
      }

      // Uses the results' own source theme, falling back to the SearchService theme only when
      // searchResults is null.
      brand = (searchResults != null)?searchResults.getSource():SearchService.getBrandTheme();

      createFooter();
      // addFooterView is called before setAdapter, since older ListView versions only show footers
      // added before the adapter.
      listLayout.addFooterView(footerView);
      listLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos,
            long id) {
          onItemSelected(pos);
        }
      });
      footerView.setFocusableInTouchMode(false);

      listLayout.setAdapter(adapter);
      listLayout.setSelection(position);

      //Set list background and divider
      listLayout.setDivider(new ColorDrawable(0xffd3d3d3));
      listLayout.setDividerHeight(1);
      // A zero cache color hint keeps the list from painting a solid color over the brand
      // background while scrolling.
      listLayout.setCacheColorHint(0);
      listLayout.setBackgroundColor(brand.getSecondaryColor());
      View commandBar  = findViewById(AppResources.Ids.commandBar);
      commandBar.setBackgroundColor(Color.BLACK);
    }
  }

  @Override
  protected void refineSearch() {
    Logger.log("Refining results");
    // SplashSearch calls runSearch to fetch refine options, then onSearchSuccess. options is
    // shared between the two callbacks and is stored in AppCache under refineParams for the refine
    // screen.
    new SplashSearch(this) {
    OptionCatalog options = null;
    @Override
      protected void onSearchSuccess() {
        Intent refine = new Intent();
        refine.setClassName(SearchResultsListActivity.this, "com.lorranix.android.search.RefineSearch");
        refine.putExtra("searchtype", searchResults.getSearchId());
        refine.putExtra("defaultView", 0);
        refine.putExtra("searchparams", (Serializable)searchResults.getFilters());
        refine.putExtra("chacheParam", "refineParams");
        AppCache.getInstance().put("refineParams", options);
        startActivity(refine);
      }

      @Override
      protected void runSearch() {
        options = searchService.getRefinedSettingsFromLocation();
      }
    }.startSearch();
  }

  @Override
  protected void loadResults() {
    // The layout must be set before any findViewById. The scroll listener and header are prepared
    // before setupList binds data into the same list.
    setContentView(AppResources.LayoutIds.new_search_list);
    ListView list = (ListView)findViewById(AppResources.Ids.searchList);
    attachScrollListener(list);
    updateHeader();
    setupList();
  }

  @Override
  protected void updateHeader() {
    super.updateHeader();
    ViewGroup headerLayout = (ViewGroup)findViewById(AppResources.Ids.HeaderBar);
    if(headerLayout != null ) {
      BrandTheme brand = (searchResults != null)?searchResults.getSource():null;
      if(brand != null) {
        // Only light header colors get the dark map icon; dark headers keep the icon the layout
        // already has.
        if(!ProjectUtil.isDarkColor(brand.getHeaderColor())){
          int mapImageId = AppResources.Drawables.map_dark;
          ImageView mapImage = (ImageView)headerLayout.findViewById(AppResources.Ids.headerAction);
          mapImage.setImageResource(mapImageId);
        }
      }
    }
  }

  protected void onItemSelected(int pos) {
    // Taps at or beyond countChildren do nothing, which covers the footer row.
    if(pos < searchResults.countChildren()) {
      final int index = pos;
      final ListingNode node = searchResults.getChild(pos);
      // node may be null here, so the street is only read when a node exists.
      Logger.log("Selected item:" + pos + " Listing:" + (node != null ? node.getStreet() : null));
      // An empty node is first filled by loadNext in the background. Details open only if
      // DataProvider's error message is empty; otherwise an error alert is shown.
      if(node != null && node.isEmpty()) {
        new SplashSearch(SearchResultsListActivity.this, 1, getString(AppResources.Strings.fetch_info), false) {
          @Override
          protected void onSearchSuccess() {
            if(DataProvider.getErrorMessage().length() < 1) {
              showDetails(index, node);
            }
            else {
              ProjectUtil.showErrorAlertFinish(DataProvider.getErrorMessage(), SearchResultsListActivity.this, false);
            }
          }

          @Override
          protected void runSearch() {
            node.loadNext();
          }
        }.startSearch();
      }
      else if(node != null) {
        showDetails(pos, node);
      }
    }
  }

  /**
   * Inflates the list footer once and fills in its load button and disclaimer.
   *
   * @return The footer view.
   */
  public View createFooter() {
    // Inflated only on the first call. Later calls reuse the same view and refresh its contents,
    // which is why refreshList can call this on every page.
    if (footerView == null) {
      footerView = View.inflate(this,AppResources.LayoutIds.advanced_ui_search_list_footer,null);
    }
    footerView.setFocusable(false);
    footerView.setClickable(false);

    //Create load next button
    if(searchResults != null && (searchResults.countChildren() < searchResults.getCapacity())) {
      Button loadNextButton =(Button) footerView.findViewById(AppResources.Ids.nextPageButton);
      loadNextButton.setVisibility(View.VISIBLE);
      // Holds the number of listings not yet loaded, capped at resultsPerPage for the label. For
      // example, capacity 53 with 40 loaded and 20 per page gives 13, so the button offers 13
      // more.
      int estPageNumber = searchResults.getCapacity() - searchResults.countChildren();
      loadNextButton.setText(getString(AppResources.Strings.load_str) + " " + ((estPageNumber > resultsPerPage)?resultsPerPage:estPageNumber) + " " + getString(AppResources.Strings.more_str));
      loadNextButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          nextPage();
        }
      });
    }
    else {
      // Hidden once the loaded count reaches capacity, or when there are no results.
      footerView.findViewById(AppResources.Ids.nextPageButton).setVisibility(View.GONE);
    }

    //Create disclaimer
    if(searchResults != null) {
      TextView courtesyView = (TextView)footerView.findViewById(AppResources.Ids.courtesyText);
      ImageView logoView = (ImageView)footerView.findViewById(AppResources.Ids.disclimerLogo);
      String disclaimerString = searchResults.getRemarks();
      Bitmap logoImage = searchResults.getBitmap();
      logoView.setImageBitmap(logoImage);

      TextView countView = (TextView)footerView.findViewById(AppResources.Ids.countText);
      // Shows loaded versus total, for example 40 of 53.
      countView.setText(getString(AppResources.Strings.viewing_str) + " "
          + searchResults.countChildren() + " " + getString(AppResources.Strings.of_str) + " " + searchResults.getCapacity());

      // A null disclaimer leaves the text the footer already had.
      if(disclaimerString != null) {
        ProjectUtil.setHtmlText(courtesyView, disclaimerString, this);
      }
    }

    return footerView;
  }

  protected void nextPage() {
    Analytics.trackEvent("01-Search Results List View", "Selected", "More Results");
    Logger.log("Next Page");
    SplashSearch search = new SplashSearch(SearchResultsListActivity.this, 1, getString(AppResources.Strings.loading_more_listings)) {
      @Override
      protected void onSearchSuccess() {
        if(DataProvider.getErrorMessage().length() < 1) {
          // The scroll target is getCurrentIndex times getPageNumber; for example 2 and 20 give
          // row 40, which refreshList then selects.
          position = searchResults.getCurrentIndex() * searchResults.getPageNumber();
          refreshList();
        }
        else {
          ProjectUtil.showErrorAlertFinish(DataProvider.getErrorMessage(), SearchResultsListActivity.this, false);
        }
      }

      @Override
      protected void runSearch() {
        searchResults.loadNext();
      }
    };
    search.setCancelable(false);
    search.startSearch();
  }

  @Override
  public void onClick(View view) {
    int id = view.getId();
    if(id == AppResources.Ids.headerAction) {
      switchToMap();
    }
    else if (id == AppResources.Ids.refineButton) {
      refineSearch();
    }
    else {
      super.onClick(view);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Skipped until setupList has created the adapter and results exist, so an early resume does
    // nothing.
    if(adapter != null && searchResults != null) {
      refreshList();
    }
  }

  /**
   * Launches the property/listing details view.
   *
   * @param pos The position of the successfully loaded element.
   * @param target The loaded element.
   */
  public void showDetails(int pos, final ListingNode target) {
    Analytics.trackEvent("01-Search Results List View", "Selected", "Details");

    // Listing nodes open the single-result screen by position. Any other node type is cached under
    // locationlist and opened in the property list screen.
    if(target instanceof Listing) {
      ProjectUtil.openSearchResult(SearchResultsListActivity.this, searchResults, pos);
    }
    else {
      AppCache.getInstance().put("locationlist", target);
      Map<String, Object> extras = new HashMap<String, Object>();
      extras.put("searchpos", pos);
      extras.put("chacheParam", "locationlist");
      ProjectUtil.startActivityWithExtras(SearchResultsListActivity.this, "AdvancedUIPropertyList", extras, false);
    }
  }
}
