/*
 * Displays listing search results in the advanced row layout and manages the interaction with
 * them. showResults picks a brand theme (the results' own source, else the service default),
 * installs ListingAdapter, styles the header bar through Glide and sets up the call button.
 * ListingAdapter binds each row from searchResults. Missing thumbnails are pushed onto the
 * activity's pendingImagePositions and fetched by one background thread, which refreshes the list
 * on the UI thread. A click on the row after the loaded listings requests the next page; other
 * clicks open details from the root SearchPage. Saving a search first checks whether the user must
 * log in.
 */
package com.lorranix.android.results.enhancedui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lorranix.android.Logger;
import com.lorranix.android.api.BrandTheme;
import com.lorranix.android.api.DataProvider;
import com.lorranix.android.api.SearchService;
import com.lorranix.android.config.AppResources.Drawables;
import com.lorranix.android.config.AppResources.Ids;
import com.lorranix.android.config.AppResources.LayoutIds;
import com.lorranix.android.config.AppResources.Strings;
import com.lorranix.android.listing.ListingNode;
import com.lorranix.android.listing.ResultPage;
import com.lorranix.android.listing.SearchPage;
import com.lorranix.android.results.ResultsActivity;
import com.lorranix.android.results.adapter.PropertyResultAdapter;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.widget.CustomTextView;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.ListingId;
import com.lorranix.android.xml.OpenHouseSchedules;

import java.util.Collection;
import java.util.Map;
import java.util.Stack;

/**
 * Results list activity showing each listing in the advanced row layout.
 */
public class AdvancedListActivity extends ResultsActivity {

	/**
	 * Created in showResults before styleHeaderBar runs, because styleHeaderBar loads the logo
	 * through it.
	 */
	protected RequestManager glideRequests;

	/**
	 * These are held by the activity rather than by the adapter, so every ListingAdapter of this
	 * activity shares one queue and one loader.
	 */
	protected Thread imageLoaderThread = null;
	public Stack<Integer> pendingImagePositions = new Stack<Integer>();

	
	@Override
	protected void showResults(){
		setContentView(LayoutIds.advanced_ui_property_list);

		// Without results only the error is shown; the list, header and call button are never set
		// up.
		if(searchResults == null){
			showErrorMessage(getString(Strings.proplist_error), true);
			return;
		}
		
		defaultBrandTheme = (searchResults != null) ? searchResults.getSource() : null;
		
		if(defaultBrandTheme == null){
			defaultBrandTheme = SearchService.getBrandTheme();
		}
		
		resultList = (ListView) findViewById(Ids.ResultList);
		resultList.setAdapter(new ListingAdapter(searchResults, defaultBrandTheme));
		resultList.setOnItemClickListener(this);
		resultList.setVerticalScrollBarEnabled(false);
		resultList.setVerticalFadingEdgeEnabled(false);
		resultList.setCacheColorHint(Color.TRANSPARENT);
		
		int bg = (defaultBrandTheme != null) ? 
				defaultBrandTheme.getSecondaryColor(): Color.BLACK;
		
		resultList.setBackgroundColor(bg);
		
		
		
		// Must be set before styleHeaderBar, which loads the header image through it.
		glideRequests = Glide.with(this);
		
		styleHeaderBar();
		
		topBarCall = findViewById(Ids.TopBarCall);
		
		loadPhotos(this);
		
		this.setupCallButton();
	}

	
	/**
	 * Does nothing here, because thumbnails are fetched row by row through
	 * ListingAdapter.queueImageLoad.
	 */
	@Override
	protected void loadPhotos(final Activity activity) {
	}

	/**
	 * Only a theme carried by the results themselves colours the header and supplies the logo URL;
	 * without one, the header keeps its layout defaults. The logo is fetched without disk caching
	 * and shows login_header until it arrives.
	 */
	protected void styleHeaderBar() {
		
		ViewGroup headerBar = (ViewGroup) findViewById(Ids.HeaderBar);
		
		if(headerBar != null){
			
			defaultBrandTheme = (searchResults != null) ? searchResults.getSource() : null;
			
			if(defaultBrandTheme != null){
				headerBar.setBackgroundColor(defaultBrandTheme.getHeaderColor());
				
				String headerimgPath = defaultBrandTheme.getImageUrl();
				
				ImageView logo = (ImageView) headerBar.findViewById(Ids.headerimage);
				if (headerimgPath != null && headerimgPath.length()>0){
					glideRequests.load(headerimgPath)
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.placeholder(Drawables.login_header)
					.into(logo);
				
				}
			}
		}		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result = super.onCreateOptionsMenu(menu);
		// Removes the menu items with ids 6 and 2 from the menu the parent built.
		menu.removeItem(6);
		menu.removeItem(2);
		
		return result;
		
	}

	/**
	 * The "more" row exists only when capacity is above 10 and not everything is loaded. Example:
	 * capacity 45 with 20 loaded puts the "more" row at 20, so positions 0 to 19 open details, 20
	 * increments propPage and starts a search, and positions from 21 up are ignored. With capacity
	 * 8, no "more" row appears even if fewer are loaded.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int itemCount = searchResults.countChildren();
		int total = searchResults.getCapacity();
		
		// The row after the loaded listings requests the next page
		int moreItemPosition;
		if(total > 10 && itemCount < total){
			moreItemPosition = itemCount;
			itemCount++;
		}else{
			moreItemPosition = -1;
		}
		
		if(position < itemCount){
			if(position == moreItemPosition){
				propPage++;
				new ListingsLoadTask(this).startSearch();
			}else{
				showDetails(position);
			}
		}
	}

	protected class ListingAdapter extends PropertyResultAdapter {
		
		public ListingAdapter(ResultPage content,
				BrandTheme theme) {
			super(content, theme);
			
		}

		/**
		 * Reuses a recycled view only if it has the location row layout; otherwise it inflates a
		 * new row.
		 */
		@Override
		protected View createResultView(int position,View vi, Context context) {
						
			if(vi == null || vi.findViewById(Ids.locationListLayout) == null){
				vi = View.inflate(AdvancedListActivity.this, LayoutIds.location_item, null);
			}
			
			bindListingView(position, vi);

			return vi;
		}

		/**
		 * The thread pops positions until the stack is empty or the thread is interrupted, then
		 * exits. Each image is requested at twice the square size per side. Any non-null download
		 * refreshes the whole list on the UI thread.
		 */
		protected void loadImagesInBackground(){
			final ListingAdapter adapter = ListingAdapter.this;
			imageLoaderThread = new Thread(){
				
				@Override
				public void run() {
					int width = ProjectUtil.getSquareImageSize();
					while (pendingImagePositions.size() > 0 && !isInterrupted()) {
						int position = pendingImagePositions.pop();
						
						ListingNode node = searchResults.getChild(position);
						
						byte[] widthData = node.downloadImage(width*2, width*2);
						
						//Reload thumbnail images to UI
						if(widthData != null && !isInterrupted()) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									adapter.notifyDataSetChanged();
								}
							});
						}
					}
				}
			};
			imageLoaderThread.start();
		}
		
		/**
		 * Pushes the position in every case and starts a loader only when none is running. A
		 * loader that has drained the stack is no longer alive, so the next call starts a new one.
		 */
		protected synchronized void queueImageLoad(int position) {
			if (imageLoaderThread != null && imageLoaderThread.isAlive()) {
				pendingImagePositions.push(position);
			} else {
				pendingImagePositions.push(position);
				this.loadImagesInBackground();
			}
		}
		
		protected void bindListingView(int position, View vi){
			
			// Built per bind so each row gets its own drawable; the pressed state uses the
			// adapter theme's header colour.
			StateListDrawable background = new StateListDrawable();
			
			// change background color of the list item view
			background.addState(new int[] { android.R.attr.stateNotNeeded},
					new ColorDrawable(0xeeeeee));
			background.addState(new int[] { android.R.attr.state_pressed },
					new ColorDrawable(this.theme.getHeaderColor()));
			
			View itemLayout = vi.findViewById(Ids.itemLayout);
			itemLayout.setBackgroundDrawable(background);
			
			ImageView thumbnail = (ImageView) vi.findViewById(Ids.ResultThumbnail);
			View progressBar = vi.findViewById(Ids.progressBarLayout);
			TextView priceView = (TextView) vi.findViewById(Ids.price);
			CustomTextView priceReducedView = (CustomTextView) vi.findViewById(Ids.priceReduced);
			
			TextView streetView = (TextView) vi.findViewById(Ids.street);
			TextView cityStateView = (TextView) vi.findViewById(Ids.cityState);
			TextView listingIdView = (TextView) vi.findViewById(Ids.listingId);
			
			TextView bedsView = (TextView) vi.findViewById(Ids.beds);
			TextView bathsView = (TextView) vi.findViewById(Ids.baths);
			TextView sqftView = (TextView) vi.findViewById(Ids.sqft);
			TextView acreageView = (TextView) vi.findViewById(Ids.acerage);
		
			TextView details2 = (TextView) vi.findViewById(Ids.ResultLister);
			ImageView brLogo = (ImageView) vi.findViewById(Ids.ResultBRLogo);
			TextView details3 = (TextView) vi.findViewById(Ids.ResultDistance);
			TextView listingStatusView = (TextView) vi.findViewById(Ids.status);
			
			TextView multilistingView = (TextView) vi.findViewById(Ids.multiListing);
			
			ListingNode result = searchResults.getChild(position);
			


			// Every text in the row uses the theme's second text colour, so a theme is required
			// here.
			int textColor = this.theme.getTextColor2();
			
			priceView.setTextColor(textColor);
			priceReducedView.setTextColor(textColor);
			streetView.setTextColor(textColor);
			cityStateView.setTextColor(textColor);
			listingIdView.setTextColor(textColor);
			
			bedsView.setTextColor(textColor);
			bathsView.setTextColor(textColor);
			sqftView.setTextColor(textColor);
			acreageView.setTextColor(textColor);
			
			details2.setTextColor(textColor);
			details3.setTextColor(textColor);
			listingStatusView.setTextColor(textColor);
			multilistingView.setTextColor(textColor);
			
			/*Set not visible in case for some view
		    some text was binded from previous item not now
			that multiple property attribute is null
			*/
			
			String agent = (result != null) ? result.getAgent() : null;

			// An agent value shows the units line; otherwise the line is hidden, which also clears
			// what a recycled row showed before.
			if(agent != null && agent.length() > 0){
				multilistingView.setText(getString(Strings.units_str) + " " + agent);
				multilistingView.setVisibility(View.VISIBLE);
			}else{
				multilistingView.setVisibility(View.GONE);
			}
			
			Indicators indicators = result.getExtraIndicators();
			Collection<Indicator> indicatorList = null;
			
			if(indicators != null){
				indicatorList = indicators.getIndicators();
			}
			
			/**
			 * Force hide status views
			 */
			View newListingStatusView = vi.findViewById(Ids.newListing);
			TextView openHouseMessageView = (TextView) vi.findViewById(Ids.openhouseMessage);
			
			// The three indicator views are hidden first and then shown again per indicator, so a
			// recycled row never keeps a badge the current listing lacks. If several indicators
			// are present, each one turns on its own view.
			vi.findViewById(Ids.openHouselayout).setVisibility(View.GONE);
			newListingStatusView.setVisibility(View.GONE);
			priceReducedView.setVisibility(View.GONE);
			
			if(indicatorList != null && indicatorList.size() > 0){
				for(Indicator indicator : indicatorList){
					if("PR".equalsIgnoreCase(indicator.getType())){
						
						priceReducedView.setVisibility(View.VISIBLE);
						priceReducedView.drawMidline = true;
						// A price-reduced indicator shows the previous price with a line through
						// it; invalidate redraws the custom view with the midline.
						priceReducedView.setText(ProjectUtil.formatCurrency(indicator.getPchange().getPreviousPrice()));
						priceReducedView.invalidate();
						
					}else if("NL".equalsIgnoreCase(indicator.getType())){
						newListingStatusView.setVisibility(View.VISIBLE);
					}
					else if("OH".equalsIgnoreCase(indicator.getType()) && indicator.getSchedules() != null && indicator.getSchedules().size() > 0){
						
						vi.findViewById(Ids.openHouselayout).setVisibility(View.VISIBLE);
						
						// Only the first schedule of an open-house indicator is shown.
						OpenHouseSchedules schedules = (OpenHouseSchedules) indicator.getSchedules().get(0);
						
						
						openHouseMessageView.setText(schedules.getDisplay());
					}
				}
			}
			
			Bitmap image = result.decodeImage();

			if(image == null){
				// Unlike the other results adapter, this one shows the shared downloading bitmap
				// unscaled while the download is queued.
				thumbnail.setImageBitmap(ProjectUtil.downloadingBitmap);

				if(progressBar != null){
					progressBar.setVisibility(View.VISIBLE);
				}

				this.queueImageLoad(position);

			}else{
				thumbnail.setImageBitmap(result.decodeImage());
				
				if(progressBar != null){
					progressBar.setVisibility(View.GONE);
				}
			}
			
			
			String street = result.getStreet();
			streetView.setText(street + ", ");
			cityStateView.setText(result.getCity() + ", "+ result.getState());
			
			DisplayAttributes att = (result != null) ? result.getAttributes() : null;
			
			String details = (att != null) ? att.getDisplayPrice() : null;
			
			// A missing display price leaves an empty text, so a recycled row does not show the
			// previous price.
			priceView.setText((details == null) ? "" : details);
			
			ListingId listingIdentity = (att != null) ? att.getListingid() : null;
			String beds = (att != null) ? att.getBeds() : null;
			String baths =(att != null) ? att.getBaths() : null;
			String sqft = (att != null) ? att.getSqft() : null;
			String acres = (att != null) ? att.getAcres() : null;
			
			String m2 = (result != null) ? result.getContact() : null;
			String listingstatus = (att != null) ? att.getListingstatus() : null;
			
			if(listingstatus != null && listingstatus.length() > 0){
				listingStatusView.setVisibility(View.VISIBLE);
				listingStatusView.setText((listingstatus));
			}else{
				listingStatusView.setVisibility(View.GONE);
			}
			String m3 = result.getArea();
			
			
			
			if(m2 != null){
				
				int i;
				if((i = m2.indexOf("Listing")) > -1){
					
					m2 = m2.substring(0, i);
				}
				
				if((i = m2.indexOf("MLS #")) > -1){

					m2 = m2.substring(0, i);
				}
			}
			
			if(listingIdentity != null){
				
				String id = listingIdentity.getLabel();
				
				StringBuilder idText = new StringBuilder();
				
				// The label defaults to "Listing Id: "; a given label gets a space, e.g. label
				// "MLS#" with value "123" shows "MLS# 123". Without a listing id the view stays
				// visible but empty.
				if(id == null || id.length() <= 0){
					id = "Listing Id: ";
				}else{
					id = id + " ";
				}
				
				listingIdView.setText(idText.append(id).append(listingIdentity.getValue()).toString());
			}else{
				listingIdView.setText("");
			}
			
			listingIdView.setVisibility(View.VISIBLE);
			
			if(beds != null){
				beds +=  " " + getString(Strings.beds_str);
				bedsView.setText(((beds != null) ? beds : ""));			
				bedsView.setVisibility(View.VISIBLE);
			}else{
				// Missing facts use INVISIBLE rather than GONE, so the other facts keep their
				// place in the row.
				bedsView.setVisibility(View.INVISIBLE);
			}
			
			if(baths != null){
				baths +=  " " + getString(Strings.baths_str);
				bathsView.setText(baths);
				bathsView.setVisibility(View.VISIBLE);
			}else{
				bathsView.setVisibility(View.INVISIBLE);
			}
			
			if(sqft != null){
				sqft += " " + getString(Strings.sqft);
				sqftView.setText(sqft);
				sqftView.setVisibility(View.VISIBLE);
			}else{
				sqftView.setVisibility(View.INVISIBLE);
			}
			
			if(acres != null){
				acres += " " + getString(Strings.acerage_symb);
				acreageView.setText(acres);
				acreageView.setVisibility(View.VISIBLE);
			}else{
				acreageView.setVisibility(View.INVISIBLE);
			}
			
		
			
			
			String detail = result.getDetail();
			if(detail != null && detail.length() > 0){
				details2.setText(detail);
				details2.setVisibility(View.VISIBLE);
			}else{
				details2.setVisibility(View.GONE);
			}

			// The brand logo is shown only for a selected listing that has a bitmap.
			int brStatus = View.GONE;
			
			if(result.isSelected() && result.getBitmap() != null){
				brStatus = View.VISIBLE;
				brLogo.setImageBitmap(result.getBitmap());
			}
			
			brLogo.setVisibility(brStatus);
			
			if(m3 == null){
				m3 = null;
			}
			
			details3.setText(m3);
			
			
		}

		
	}
	
	/**
	 * When favourites need authentication and the session is not the authenticated one, the event
	 * is tracked and the login screen opens instead of saving. In every other case the parent's
	 * save runs.
	 */
	@Override
	protected void onSave(){
		
		Logger.log("Save Search");
		
		SearchService searchService = SearchService.getInstanceOrNull();
		
		boolean isAuthKeyAvailable = ProjectUtil.isFavoritesAuthRequired(searchService.getLastResponse());		
		
		if(!DataProvider.jsessionId.equalsIgnoreCase(DataProvider.authenticatedSession) && isAuthKeyAvailable){
			
			Analytics.trackEvent("01- Login to User Account", "Where Used", 
					"Save- Search Results");
			
			ProjectUtil.startActivityWithExtras((Activity) this, "ProAuthenticate", (Map) null, 
					false);
			
		}else{
		
			super.onSave();
		}
	}
	
	
	/**
	 * Follows parent links up to the node with no parent; a null start gives null.
	 */
	private ListingNode findRoot(ListingNode p){
		if(p != null){
			if(p.parent == null){
				return p;
			}else{
				return findRoot(p.parent);
			}
		}
		return null;
	}
	
	@Override
	protected void showDetails(int index){
		
		Logger.log("Selected Listing Index " + index);
		
		// Details open against the root SearchPage, using this page's index within its parent and
		// the row index within the page.
		SearchPage root = (SearchPage) findRoot(searchResults);
		
		ProjectUtil.openSearchResultAt(this, root, searchResults.indexInParent, index);
	}
}
