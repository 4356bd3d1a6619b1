/*
 * Shows the user's saved properties and saved searches in an expandable list, with one group per
 * kind and every group kept open. In onCreate the data comes either from a Response cached under a
 * key passed in the intent or, when nothing is cached, from a background SplashSearch that asks
 * the search service for it. Both paths end in refresh, which builds the sections map and then the
 * list view. The sections map is shared by the adapter, the row and header builders and the delete
 * callbacks, and all of them turn a group position into a key by walking the map's key set.
 * Tapping a row, or choosing the second context-menu entry, opens the property or reruns the
 * search; delete calls the service in the background and drops the item from the map when the
 * resulting alert is clicked.
 */
package com.lorranix.android.fav;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.lorranix.android.AppActivity;
import com.lorranix.android.api.BrandTheme;
import com.lorranix.android.api.SearchService;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.listing.Listing;
import com.lorranix.android.listing.SearchPage;
import com.lorranix.android.search.SplashSearch;
import com.lorranix.android.util.AppCache;
import com.lorranix.android.util.PositionedCrop;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.widget.CustomTextView;
import com.lorranix.android.xml.Courtesy;
import com.lorranix.android.xml.Disclaimer;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.Property;
import com.lorranix.android.xml.PropertyDetail;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.SavedData;
import com.lorranix.android.xml.SavedProperty;
import com.lorranix.android.xml.SavedSearch;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SavedItemsActivity extends AppActivity{
	/**
	 * Glide request manager tied to this activity in onCreate, before any row is bound; it loads
	 * both the brand logos and the thumbnails.
	 */
	protected RequestManager imageLoader;
	private ExpandableListView listView;
	/**
	 * Maps the key "searches" or "properties" to the items listed under it. It stays null until
	 * buildSections finds at least one list. Group positions are indexes into this map's key-set
	 * iteration order.
	 */
	protected Map<String,List<?>> sections;
	
	protected BrandTheme theme;
	protected SearchService repository;
	
	
	/**
	 * Saved data from the cache or from the background fetch; buildSections reads it when refresh
	 * runs.
	 */
	private Response response;
	
	/**
	 * Fills a property row and tags it with the SavedProperty, so click, context-menu and delete
	 * handlers can get the item back from the view. Rows are recycled, so most optional parts are
	 * set to visible or gone on each bind to keep one item's state off another.
	 */
	private void bindPropertyView(View layout, SavedProperty propHolder) {
		layout.setTag(propHolder);

		ImageView iv = (ImageView) layout
				.findViewById(AppResources.Ids.ResultThumbnail);
		TextView price = (TextView) layout.findViewById(AppResources.Ids.price);
		TextView newListing = (TextView) layout
				.findViewById(AppResources.Ids.indicatorText);
		CustomTextView priceReduced = (CustomTextView) layout
				.findViewById(AppResources.Ids.priceReduced);
		TextView address = (TextView) layout.findViewById(AppResources.Ids.address);
		TextView bedBath = (TextView) layout.findViewById(AppResources.Ids.bedBath);

		TextView listerInfo = (TextView) layout
				.findViewById(AppResources.Ids.ResultLister);
		ImageView brandLogo = (ImageView) layout
				.findViewById(AppResources.Ids.ResultBRLogo);
		TextView propertyType = (TextView) layout.findViewById(AppResources.Ids.propertyType);
		TextView status = (TextView) layout.findViewById(AppResources.Ids.status);

		Property prop = propHolder.getProp();
		price.setText(ProjectUtil.formatCurrency(prop.getListPrice()) + " ");
	
		address.setText(new StringBuilder(prop.getStreet()).append(", ")
				.append(prop.getCity()).append(", ").append(prop.getState())
				.toString());
		
		propertyType.setText(propHolder.getApplicationType());
		propertyType.setVisibility(View.VISIBLE);
				
		// Courtesy info
		Courtesy crtsy = prop.getCourtesy();
		// Left null when there is no courtesy, so the lister line is hidden rather than shown
		// empty; otherwise it shows the label and value joined by one space.
		StringBuilder courtesyText = null;
		if (crtsy != null) {
			courtesyText = new StringBuilder(crtsy.getLabel());
			courtesyText.append(" ");
			courtesyText.append(crtsy.getValue());
		}

		if (courtesyText != null) {
			listerInfo.setText(courtesyText.toString());
			listerInfo.setVisibility(View.VISIBLE);
		} else {
			listerInfo.setVisibility(View.GONE);
		}

		// get brand logo
		PropertyDetail propDetail = null;
		if (prop != null) {
			propDetail = prop.getDetails();
		}
		Disclaimer disclaimer = null;
		if (propDetail != null) {
			disclaimer = propDetail.getDisclaimer();
		}
		Image logoImg = null;
		if (disclaimer != null) {
			logoImg = disclaimer.getLogo();
		}
		// The logo is shown only when the disclaimer flags it for search results and carries an
		// image; the height parameter from ProjectUtil is appended to its URL.
		if (disclaimer != null && disclaimer.isLogoInSearchResult() && logoImg != null) {
			String imgUrl = logoImg.getImageURL();			
			String heightParam = ProjectUtil.getHeightParam();
			imgUrl = imgUrl + heightParam;
			Log.i("Image Download", imgUrl);
			imageLoader.load(imgUrl).into(brandLogo);
			brandLogo.setVisibility(View.VISIBLE);
		} else {
			brandLogo.setVisibility(View.GONE);
		}


		Image imgHolder = propHolder.getImage();
		if (imgHolder != null) {
			String imgUrl = imgHolder.getImageURL();
			// make thumbnail request
			String endStr = "&width="+ProjectUtil.screenWidth/2+"&quality=0.5";
			imgUrl += endStr;
			Log.i("Image Download", imgUrl);
			
			iv.getLayoutParams().height = (int) getResources().getDimension(
					AppResources.Dimens.search_list_thumb_height);

			PositionedCrop cropInfo = null;
			// The crop transform depends on the property's watermark flag.
			cropInfo = ProjectUtil.createCornerMask(this, propHolder
					.getProp().getShowWatermark());

			// Disk caching is turned off for thumbnails, and the no-photo drawable shows until the
			// load ends.
			imageLoader.load(imgUrl) 
					.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
					.transform(cropInfo)
					.placeholder(AppResources.Drawables.no_photo)
					.listener(new RequestListener<Drawable>() 
					{
						// Both outcomes hide the row's progress layout. Returning false lets Glide
						// still put the image or the error state on the target.
						@Override
			            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
			                layout.findViewById(AppResources.Ids.progressBarLayout).setVisibility(View.GONE);
			                return false;
			            }

			            @Override
			            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
			                layout.findViewById(AppResources.Ids.progressBarLayout).setVisibility(View.GONE);
			                return false;
			            }		
					})
					.into(iv);
		}

		// attr may be null; beds and baths are then left empty.
		DisplayAttributes attr = prop.getDisplayAttributes();
		String bedNumber = (attr != null) ? attr.getBeds() : null;
		String bathNumber = (attr != null) ? attr.getBaths() : null;
		
		// The status view is null-checked because the row layout might not contain it; a null or
		// empty status hides it.
		if (status!=null) {			
			String statusT = (attr != null) ? attr.getListingstatus() : null;
			if (statusT != null && statusT.length() > 0) {
				status.setText(statusT);
				status.setVisibility(View.VISIBLE);
			}
			else {
				status.setVisibility(View.GONE);
			}
		} 
				
		// set bed and baths
		StringBuilder structStr = new StringBuilder();
		// beds
		if (bedNumber != null && bedNumber.length() > 0) {
			structStr.append(bedNumber);
			structStr.append(getString(AppResources.Strings.beds_symb));
		}

		// baths
		if (bathNumber != null && bathNumber.length() > 0) {
			structStr.append(bathNumber);
			structStr.append(getString(AppResources.Strings.baths_symb));
		}

		bedBath.setText(structStr.toString());
		// Both indicators are reset first because the row may be recycled; only the indicators
		// present below turn them back on.
		newListing.setVisibility(View.GONE);
		priceReduced.setVisibility(View.GONE);

		Indicators indicators = prop.getIndicators();
		Collection<Indicator> indicatorProps = null;
		if (indicators != null) {
			indicatorProps = indicators.getIndicators();
		}
		// "NL" shows the indicator's message and "PR" shows the previous price with a midline,
		// matched case-insensitively. Other types are ignored, and both can show at once.
		if (indicatorProps != null && indicatorProps.size() > 0) {
			for (Indicator indProp : indicatorProps) {
				String type = indProp.getType();
				if ("NL".equalsIgnoreCase(type)) {
					newListing.setText(indProp.getMessage());
					newListing.setVisibility(View.VISIBLE);
				} else if ("PR".equalsIgnoreCase(type)) {
					priceReduced.setVisibility(View.VISIBLE);
					priceReduced.drawMidline = true;
					priceReduced
							.setText(ProjectUtil.formatCurrency(indProp.getPchange()
									.getPreviousPrice())
									+ " ");
					// Forces a redraw so the midline flag set above takes effect.
					priceReduced.invalidate();
				}
			}
		}
	}
	
	/**
	 * Starts the delete right away, without first asking the user. The service call runs in
	 * runSearch, and its returned message is shown in onSearchSuccess. When the alert is clicked,
	 * the search is removed from the first section list that contains it, and the adapter is told
	 * to redraw.
	 */
	private void confirmDeleteSearch(final SavedSearch searchParam) {
		SplashSearch search = new SplashSearch(this, 1,
				getString(AppResources.Strings.delete_str)) {

			// Kept as a field of the anonymous subclass so the result of runSearch reaches
			// onSearchSuccess.
			String errorMessage;

			@Override
			protected void runSearch() {
				errorMessage = repository.deleteSearch(
						searchParam.getName(),
						searchParam.getApplicationType());
			}

			@Override
			protected void onSearchSuccess() {
				
				ProjectUtil.showErrorAlert(errorMessage, SavedItemsActivity.this, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						for (Map.Entry<String, List<?>> secEntry: sections.entrySet()) {
							List<?> lsty = secEntry.getValue();
							// Removal goes by the list's equals match; the loop stops at the first
							// list that held the item.
							boolean isRemoved = lsty.remove(searchParam);
							if (isRemoved) break;
						}
						BaseExpandableListAdapter adapter = (BaseExpandableListAdapter) listView
								.getExpandableListAdapter();
						adapter.notifyDataSetChanged();
					}
				});
			}
		};

		search.startSearch();
	}
	
	/**
	 * Order matters: the adapter created in setupListView reads sections, and its group count
	 * decides which groups get expanded.
	 */
	private void refresh() {
		buildSections();
		setupListView();
	}
	
	/**
	 * Same flow as confirmDeleteSearch, but for a saved listing: the service deletes it by name
	 * and type, then it is removed from the section lists.
	 */
	private void confirmDeleteListing(final SavedProperty propHolder) {
		SplashSearch search = new SplashSearch(this, 1,
				getString(AppResources.Strings.delete_str)) {

			String errorMessage;

			@Override
			protected void runSearch() {
				errorMessage = repository.deleteListing(
						propHolder.getName(),
						propHolder.getApplicationType());
			}

			@Override
			protected void onSearchSuccess() {
				
				ProjectUtil.showErrorAlert(errorMessage, SavedItemsActivity.this, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						for (Map.Entry<String, List<?>> secEntry: sections.entrySet()) {
							List<?> lsty = secEntry.getValue();
							boolean isRemoved = lsty.remove(propHolder);
							if (isRemoved) break;
						}
						BaseExpandableListAdapter adapter = (BaseExpandableListAdapter) listView
								.getExpandableListAdapter();
						adapter.notifyDataSetChanged();
					}
				});
				 
			}
		};

		search.startSearch();
	}
	
	/**
	 * Resets the shared search service and loads it with this search's type and name before the
	 * search screen opens. Extras are cleared first so parameters from an earlier search do not
	 * carry over. The view mode is read from the "default_view_new" shared setting.
	 */
	private void openSearch(SavedSearch search) {

		repository.clearExtraParams();
		repository.setApplicationType(search.getApplicationType());
		repository.setSavedSearchName(search.getName());
		int mode = ProjectUtil.getSharedInt(this,
				"default_view_new");
		ProjectUtil.openAddressSearchDefault(this,
				7, mode);
	}
	
	private void setupListView() {
		listView = (ExpandableListView)findViewById(AppResources.Ids.favList);
		SavedItemsAdapter adapter = new SavedItemsAdapter();
		ColorDrawable childDivider = new ColorDrawable(theme.getSecondaryColor());
		listView.setChildDivider(childDivider);

		listView.setAdapter(adapter);

		// Consuming every group click keeps the groups from collapsing.
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				return true;
			}

		});

		// Every group is expanded up front so all saved items show without tapping headers.
		int grpCount = adapter.getGroupCount();
		for (int i = 0; i < grpCount; i++) {
			listView.expandGroup(i);
		}

		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// The tag is the SavedProperty or SavedSearch set by the bind methods.
				Object tag = v.getTag();
				onItemClick(tag);
				// return true if processed
				return false;
			}
		});
		// popup the menu for each list item when user
		// long presses it.
		registerForContextMenu(listView);
	}
	
	/**
	 * Each null link in response, saved data and lists is skipped. If both lists are missing,
	 * sections keeps its earlier value, which is null on first load, so the adapter then reports
	 * zero groups. Being a HashMap, its key order comes from hashing, not from the order of the
	 * put calls.
	 */
	private void buildSections() {
		List<SavedProperty> props = null;
		SavedData savedData = null;
		List<SavedSearch> searches = null;
		if (response != null)
			savedData = response.getSaveddata();
		if (savedData != null)
			props = savedData.getPropertiesList();
		if (savedData != null)
			searches = savedData.getSearchList();

		if (props != null || searches != null) {
			sections = new HashMap<String, List<?>>();
			if (searches != null) {
				sections.put("searches", searches);
			}
			if (props != null) {
				sections.put("properties", props);
			}
		}
	}

	/**
	 * Finds the group's key by key-set position. A recycled view is reused only when it holds the
	 * expected row layout; otherwise a new one is inflated. Both row kinds share one view type, so
	 * either kind of view may arrive here.
	 */
	protected View buildChildView(int groupPosition, int childPosition, View v,
			ViewGroup parent) {

		View view = v;
		String groupName = sections.keySet().toArray()[groupPosition].toString();
		List<?> items = sections.get(groupName);

		// The reference comparison matches because the keys were put as the same interned string
		// literals.
		if (groupName == "properties") {
			if (v == null || v.findViewById(AppResources.Ids.locationItemLayout) == null) {
				view = View.inflate(this,
						AppResources.LayoutIds.location_item, null);				
			}
			SavedProperty props = (SavedProperty) items.get(childPosition);
			bindPropertyView(view, props);
		} else {
			if (v == null || v.findViewById(AppResources.Ids.savedSearchLayout) == null) {
				
				// Inflating a search row switches the whole list's child divider to grey,
				// replacing the theme divider set in setupListView.
				ColorDrawable grey = new ColorDrawable(0xFF888888); 
				ExpandableListView expandedList = (ExpandableListView) parent;
				expandedList.setChildDivider(grey);
				
				view = View.inflate(this,
						AppResources.LayoutIds.saved_searches_item, null);
				view.setBackgroundColor(0xFFFFFFFF);
			}
			SavedSearch search = (SavedSearch) items.get(childPosition);
			bindSearchView(view, search);
		}
		return view;
	}
	
	/**
	 * Colors the header with the theme header color. Any key other than "properties" gets the
	 * saved-searches title.
	 */
	@NonNull
	protected View buildGroupHeader(int groupPosition, View v) {
		Object[] secList = sections.keySet().toArray();
		String groupName = (String) secList[groupPosition];

		if (v == null) {
			v = View.inflate(this, AppResources.LayoutIds.saved_fav_new_grp_header, null);
		}
		v.setBackgroundColor(theme.getHeaderColor());

		TextView lbl = (TextView) v.findViewById(AppResources.Ids.title);
		int title;
		if (groupName == "properties")
			title = AppResources.Strings.saved_prop_str;
		else
			title = AppResources.Strings.saved_sear_str;
		lbl.setText(title);
		return v;
	}
	
	protected void applyHeaderTheme() {
		ViewGroup header = (ViewGroup) findViewById(AppResources.Ids.HeaderBar);
		if (header != null && theme != null) {
			View back = findViewById(AppResources.Ids.headerBackAction);
			// Picks the back icon that contrasts with the header: the light one on dark headers
			// and the dark one otherwise.
			if (back != null && (back instanceof ImageView)) {
				if (ProjectUtil
						.isDarkColor(theme.getHeaderColor())) {

					((ImageView) back)
							.setImageResource(AppResources.Drawables.header_back);
				} else {
							((ImageView) back)
								.setImageResource(AppResources.Drawables.header_back_dark);
				}
			}

			header.setBackgroundColor(theme.getHeaderColor());

			header.setBackgroundColor(theme.getHeaderColor());

			TextView title = (TextView) header.findViewById(AppResources.Ids.title);

			// Assumes the header bar contains a title view.
			title.setTextColor(theme.getHeaderTextColor2());
		}
	}
	
	/**
	 * Tags the row with the search for the click and delete handlers. Each of the three info lines
	 * is hidden only when its text is null, so an empty string still leaves the line visible.
	 */
	public void bindSearchView(View v, SavedSearch search) {
		v.setTag(search);
		TextView param1 = (TextView) v.findViewById(AppResources.Ids.searchParamDisplay1);
		TextView param2 = (TextView) v.findViewById(AppResources.Ids.searchParamDisplay2);
		TextView param3 = (TextView) v.findViewById(AppResources.Ids.searchParamDisplay3);
		TextView searchType = (TextView) v.findViewById(AppResources.Ids.searchType);
		searchType.setText(search.getApplicationType());
		searchType.setVisibility(View.VISIBLE);
		
		String info1 = search.getName(); 
		String info2 = search.getAreaInfo(); 
		String info3 = search.getSearchInfo();
		if (info1 != null) {
			param1.setText(info1);
			param1.setVisibility(View.VISIBLE);
		} else {
			param1.setVisibility(View.GONE);
		}

		if (info2 != null) {
			param2.setText(info2);
			param2.setVisibility(View.VISIBLE);
		} else {
			param2.setVisibility(View.GONE);
		}

		if (info3 != null) {
			param3.setText(info3);
			param3.setVisibility(View.VISIBLE);
		} else {
			param3.setVisibility(View.GONE);
		}

	}
	
	/**
	 * Loads the single listing whose URL is the property id in the background, wraps it in a
	 * one-result SearchPage, and opens that page at position 0. The listing's first tag becomes
	 * its image base URL, or null when it has no tags.
	 */
	protected void fetchProperty(SavedProperty property) {
		final Listing lsty = new Listing(false);
		lsty.setListingUrl(property.getProp().getPropId());

		SplashSearch search = new SplashSearch(this, 1, getString(AppResources.Strings.fetch_property)) {

			SearchPage searchPage = null;

			@Override
			protected void runSearch() {
				lsty.loadNext();
				searchPage = new SearchPage();
				searchPage.reset(1, 1, 7, 1);
				searchPage.setResultCount(1);

				int pics = lsty.getTagCount();
				String img = null;
				if (pics > 0) {
					img = lsty.getTag(0);
				}
				lsty.setImageBaseUrl(img);

				searchPage.setAddresses(lsty.getAddresses());
				searchPage.appendChild(lsty);
			}

			@Override
			protected void onSearchSuccess() {
				// The result opens only if runSearch got as far as creating the page.
				if (searchPage != null) {
					ProjectUtil.openSearchResult(SavedItemsActivity.this, searchPage, 0);
				}
			}
		};
		search.startSearch();
	}
	
	/**
	 * Null and tags of other types are ignored.
	 */
	protected void onItemClick(Object data) {
		if (data == null) return;
		
		if (data instanceof SavedProperty) {
			fetchProperty((SavedProperty) data);
		} else if (data instanceof SavedSearch) {
			openSearch((SavedSearch) data);
		}
	}

	/**
	 * Each method turns the key set into an array again. Positions stay consistent as long as the
	 * map keeps its keys; removing an item changes only a list inside it, not the map.
	 */
	class SavedItemsAdapter extends BaseExpandableListAdapter {

		@Override
		public Object getChild(int group, int child) {
			String groupName = sections.keySet().toArray()[group].toString();
			List<?> properties = sections.get(groupName);
			return properties.get(child);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are plain positions, and hasStableIds reports false.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View v, ViewGroup parent) {
			return buildChildView(groupPosition, childPosition, v, parent);

		}

		@Override
		public int getChildrenCount(int groupPosition) {
			String section  = sections.keySet().toArray()[groupPosition].toString();
			return sections.get(section).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			String section  = sections.keySet().toArray()[groupPosition].toString();
			return sections.get(section);
		}

		@Override
		public int getGroupCount() {
			return sections != null ? sections.size() : 0;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean arg1, View v,
				ViewGroup parent) {
			return buildGroupHeader(groupPosition, v);
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int arg0, int arg1) {
			return true;
		}

		@Override
		public int getChildType(int groupPosition, int childPosition) {
			// Returns 1 only for group positions above 1. With at most two sections this is always
			// 0, so both row kinds share one recycle pool; that is why buildChildView checks the
			// layout before reusing a view.
			return groupPosition>1 ? 1:0;
		}

		@Override
		public int getChildTypeCount() {
			// Two types of child items :
			// Searches or properties.
			return 2;
		}
	}
	
	/**
	 * Takes a clicked view whose parent row holds the SavedProperty tag set in bindPropertyView.
	 */
	public void deleteListing(View selected) {
		if (selected != null) {
			View parent = (View) selected.getParent();

			Object objHolder = parent.getTag();

			if (objHolder != null) {
				confirmDeleteListing((SavedProperty) objHolder);
			}
		}
	}

	/**
	 * Same as deleteListing, for a row tagged with a SavedSearch by bindSearchView.
	 */
	public void deleteSearch(View selected) {
		if (selected != null) {
			View parent = (View) selected.getParent();

			Object objHolder = parent.getTag();

			if (objHolder != null) {
				confirmDeleteSearch((SavedSearch) objHolder);
			}
		}
	}
	

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Menu entries are told apart by order, not id: order 0 is delete (id 10) and order 1 is
		// details or re-search (id 11), as added in onCreateContextMenu.
		int itemId = item.getOrder();
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item
				.getMenuInfo();

		switch (itemId) {
		case 0: {
			View selected = info.targetView;
			Object objHolder = selected.getTag();
			if (objHolder instanceof SavedProperty) {
				SavedProperty holder = (SavedProperty) objHolder;
				confirmDeleteListing(holder);
				return true;
			} else if (objHolder instanceof SavedSearch) {
				SavedSearch search = (SavedSearch) objHolder;
				confirmDeleteSearch(search);
				return true;
			}
			// A tag that is neither kind leaves the event unhandled.
			return false;
		}
		case 1: {
			View selected = info.targetView;
			Object objHolder = selected.getTag();
			onItemClick(objHolder);
			return true;
		}
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// When ProjectUtil reports the app was killed, onCreate returns before setting content or
		// loading data.
		boolean restarting = ProjectUtil
				.checkAppKilled(this);
		if (restarting)
			return;

		setContentView(AppResources.LayoutIds.saved_fav_new);

		repository = SearchService.getInstanceOrNull();

		// The cache key arrives as the "chacheParam" extra, spelled exactly that way.
		String cacheParam = this.getIntent().getStringExtra(
				"chacheParam");
		response = (Response) AppCache.getInstance().get(cacheParam);
		
		this.theme = SearchService.getBrandTheme();
		if (theme != null) {
			applyHeaderTheme();
			findViewById(AppResources.Ids.screen).setBackgroundColor(theme.getSecondaryColor());
		}
		
		// Must be set before refresh can bind any row, whether refresh runs now or after the
		// background fetch.
		imageLoader = Glide.with(this);
		
		SplashSearch search = new SplashSearch(this) {

			@Override
			protected void runSearch() {
				response = repository.getSavedFavoritesAll();
			}

			@Override
			protected void onSearchSuccess() {
				refresh();
			}
		};
		// The background fetch, with splash text, runs only when no cached response was found.
		if (response == null) {
			search.setSplashText((String) getResources().getText(AppResources.Strings.splash_text));
			search.startSearch();
		} else {
			refresh();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The delete entry is always added. The second entry says details for properties and
		// re-search for searches, and is left out for any other tag.
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		menu.setHeaderTitle(AppResources.Strings.choose_option);
		menu.setHeaderIcon(AppResources.Drawables.icon);

		menu.add(0, 10, 0, getString(AppResources.Strings.delete));

		int title = 0;
		Object objHolder = info.targetView.getTag();
		if (objHolder instanceof SavedProperty) {
			title = AppResources.Strings.details;
		} else if (objHolder instanceof SavedSearch) {
			title = AppResources.Strings.re_search;
		} else
			return;		
		
		menu.add(0, 11,1, getString(title));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// listView is set only in setupListView, which runs after the data is loaded, so this call
		// is skipped until refresh has run.
		if (listView != null) {
			BaseExpandableListAdapter adapter = (BaseExpandableListAdapter) listView
					.getExpandableListAdapter();
			// Rebinds the visible rows when the activity comes back to the front, for example
			// after returning from a search result.
			adapter.notifyDataSetChanged();
		}
	}
}
