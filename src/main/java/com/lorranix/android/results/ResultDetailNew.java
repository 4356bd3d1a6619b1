/*
 * Shows the full detail screen for one listing that onCreate takes from a cached search page by
 * position. Each onResume calls refreshDetails, which replaces the layout, works out theme colours
 * and then fills navigation, address, gallery, collapsible sections and the mask image, unless
 * handleSessionState reports a problem. Network work for comparables, share text, email bodies and
 * next or previous listings goes through SplashSearch subclasses: runSearch fills a field of the
 * anonymous class and onSearchSuccess reads it. The fields property, session, cachedSearchResults
 * and the colour ints are shared by nearly every builder, so the colours must be set before any
 * builder runs.
 */
package com.lorranix.android.results;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.flurry.android.FlurryAgent;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.lorranix.android.Logger;
import com.lorranix.android.api.BrandTheme;
import com.lorranix.android.api.DataProvider;
import com.lorranix.android.api.OptionCatalog;
import com.lorranix.android.api.SearchService;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.listing.ListingCursor;
import com.lorranix.android.listing.ListingNode;
import com.lorranix.android.listing.ResultPage;
import com.lorranix.android.listing.SearchPage;
import com.lorranix.android.listing.Listing;
import com.lorranix.android.search.SplashSearch;
import com.lorranix.android.util.AppCache;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.PositionedCrop;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.RatingManager;
import com.lorranix.android.xml.ActionItem;
import com.lorranix.android.xml.ContentData;
import com.lorranix.android.xml.ContentHeader;
import com.lorranix.android.xml.Email;
import com.lorranix.android.xml.Header;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.OpenHouseSchedules;
import com.lorranix.android.xml.PropertyData;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.Share;
import com.lorranix.android.xml.SubHeader;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Tap handling for the activity-level item-click interface has an empty body; gallery taps go
 * through PhotoClickListener, and buttons reach onClick by view id.
 */
public class ResultDetailNew extends BaseResultsActivity implements AdapterView.OnItemClickListener, ResultsCallback {
	private final static String TAG = ResultDetailNew.class.getName();
	protected boolean enabled = true; 
	/**
	 * A new adapter is created on every refreshDetails, because setContentView discards the
	 * previous gallery.
	 */
	private PhotoAdapter photoAdapter;
	SearchPage searchResults;
	/**
	 * The listing currently shown. NavigationClickListener replaces it when the cursor moves. Most
	 * builders dereference it without a null check, so they may only run after handleSessionState
	 * has ruled out a null or failed listing.
	 */
	protected Listing property;
	/**
	 * Taken from SearchService.getInstanceOrNull in onCreate; the fetch, share and menu paths call
	 * it without a null check.
	 */
	protected com.lorranix.android.api.SearchService api;
	/**
	 * refreshDetails recomputes these colour fields from session on every rebuild. Without a theme
	 * they fall back to the app background colour, or to 0 for the header pair, and textColor is
	 * always black.
	 */
	int accentColor;
	int textColor;
	int headerBackground;
	int headerTextColor;
	int barColor;
	/**
	 * The brand theme whose colours and brand code are used for share and open-house requests;
	 * refreshDetails and setupHeaderBar both assign it.
	 */
	protected BrandTheme session = null;
	/**
	 * onPause interrupts this thread if it is still alive.
	 */
	volatile Thread workerThread = null;
	
	// 6 moves to the previous property, 5 to the next one
	NavigationClickListener previousListener = new NavigationClickListener(6, this);
	/**
	 * Both listeners are created once per activity and reattached on each refresh; they read
	 * property when clicked, so they follow the listing after each navigation.
	 */
	NavigationClickListener nextListener = new NavigationClickListener(5, this);
	/**
	 * Looked up in AppCache under the intent's chacheParam key. Before the map or save screens
	 * open, it is put back under the key "searchresults".
	 */
	private SearchPage cachedSearchResults; 
	/**
	 * Glide request manager bound to this activity in onCreate and used for the action images of
	 * sub-headers.
	 */
	RequestManager imageLoader = null;
	
	/**
	 * Walks parent links upward and returns the first node whose parent is a SearchPage. A node
	 * with no parent, or null, is returned as it is. Example: a unit whose parent is a ResultPage,
	 * whose own parent is the SearchPage, returns the ResultPage, so openMapView uses the page's
	 * position in the search rather than the unit's.
	 */
	private ListingNode getRootItem(ListingNode property){
		 ListingNode node = null;
		 if(property != null){
			 ListingNode parentNode = property.parent;
			 if(parentNode !=null){
				 if(parentNode instanceof SearchPage){
					 node = property;
				 }else{
					 node = getRootItem(parentNode);
				 }
			 }else{
				 node = property;
			 }
		 }else{
			 node = property;
		 }
		 return node;
	 }
	 
	/**
	 * Builds the disclaimer from the listing's remarks and bitmap; buildDynamicDetails calls this
	 * last, so it always ends up at the bottom.
	 */
	private void addDisclaimer(ViewGroup container){
			String disclaimerText =  property.getRemarks();
			ViewGroup view = createDisclaimerView(disclaimerText, property.getBitmap());
			container.addView(view);			
	}
	
	/**
	 * Renders comparable listings from a fetched page: a logo strip, then one row per child. A
	 * null page or a capacity of 0 adds nothing. Every index below the capacity is cast to
	 * Listing, so the page must hold at least that many Listing children.
	 */
	private void addResultTable(ViewGroup view, SearchPage resultPage){
		int n = (resultPage != null)? resultPage.getCapacity(): 0;
		if(n > 0){
			TableLayout table = new TableLayout(this);
			table.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			
			TableLayout.LayoutParams layoutParam = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
			layoutParam.setMargins(ProjectUtil.dpToPx(5), ProjectUtil.dpToPx(5), 0, 0);
			
			LinearLayout linearLayout = new LinearLayout(this);
			android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.LEFT;
			
			linearLayout.setGravity(Gravity.LEFT);
			
			// The first child's bitmap, if present, is scaled without filtering to 60 by 15 dp and
			// shown once above all rows. A null bitmap leaves the ImageView empty but still adds
			// it.
			Bitmap bitmap = resultPage.getChild(0).getBitmap();
			
			ImageView imageView = new ImageView(this);
			
			if(bitmap != null){
				bitmap = Bitmap.createScaledBitmap(bitmap, ProjectUtil.dpToPx(60), ProjectUtil.dpToPx(15), false);
				imageView.setImageBitmap(bitmap);
			}
			linearLayout.addView(imageView, lp);
			table.addView(linearLayout, layoutParam);
			
			// Each comparable gets its own nested table built by buildPropertyTable, wrapped in a
			// row that uses the shared 5 dp margins.
			for(int i=0;i<n;i++){
				final TableRow row = new TableRow(this);
				Listing listing =(Listing)resultPage.getChild(i);
				View tableLayout = buildPropertyTable(listing);
				row.addView(tableLayout);
				table.addView(row,layoutParam);
			}
			view.addView(table);
		}
	}
	
	/**
	 * Produces output only when the display style is exactly "Indented List"; any other style, or
	 * null data, adds nothing. Each string becomes its own TextView, indented 30 dp.
	 */
	private void addIndentedList(ViewGroup layout, ContentData data){
		if(data != null && "Indented List".equals(data.getDisplayStyle())){
			TextView view = null;
			for(String item: data.getContentData()){
				view = new TextView(this);
				android.widget.LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				lp.setMargins(ProjectUtil.dpToPx(30), ProjectUtil.dpToPx(2), 0, 0);
				view.setLayoutParams(lp);
				view.setTextColor(textColor);
				view.setText(item);
				view.setLinkTextColor(textColor);
				layout.addView(view);
			}
		}
	}
	
	/**
	 * Adds a single full-width TextView with a 20 dp left margin in the shared text colour.
	 */
	private void addTextLine(ViewGroup layout, String text){
		TextView view = null;
		android.widget.LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lp.leftMargin = ProjectUtil.dpToPx(20);
		view = new TextView(this);
		view.setLayoutParams(lp);
		view.setTextColor(textColor);
		view.setText(text);
		layout.addView(view);
	}
	
	/**
	 * Each entry is a string array: element 0 is the heading and the rest become the body, one per
	 * line. Example: {"Heating", "Gas", "Forced air"} shows "Heating" over "Gas\nForced air",
	 * while a one-element array gets an empty body. Entries titled with the property_desc string
	 * are skipped.
	 */
	private void addDetailRows(ViewGroup layout, List<String[]> details){
		LinearLayout.LayoutParams lp = null;
		if(details != null){
			for(String[] detail: details){
				if(getString(AppResources.Strings.property_desc).equals(detail[0])) continue;
				// Each row inflates its own copy of the shared header layout. The expand arrow is
				// hidden because these rows are static.
				ViewGroup container = (ViewGroup)View.inflate(this, AppResources.LayoutIds.details_headers, null);
				ViewGroup header = (ViewGroup)container.findViewById(AppResources.Ids.headerLayout);
				TextView headerText = (TextView)container.findViewById(AppResources.Ids.header);
				headerText.setText(detail[0]);
				headerText.setTextColor(textColor);
				ImageView arrowImage = (ImageView)container.findViewById(AppResources.Ids.indicationImage);
			    arrowImage.setVisibility(View.GONE);
			    ViewGroup dataLayout = (ViewGroup)container.findViewById(AppResources.Ids.dataLayout);
			    // Casting to LinearLayout.LayoutParams requires the data container to sit inside a
			    // LinearLayout in details_headers. Changing the margins on the existing params
			    // object takes effect at the next layout pass.
			    lp = (LayoutParams)dataLayout.getLayoutParams();
			    lp.bottomMargin = ProjectUtil.dpToPx(10);
			    lp.leftMargin = ProjectUtil.dpToPx(5);
			    StringBuilder builder = new StringBuilder();
			    for(int i=1;i<detail.length;i++){
			    	builder.append(detail[i]);
			    	builder.append("\n");
			    }
			    // Removes the trailing newline that the loop adds after the last value. An empty
			    // builder, from a heading with no values, gives "".
			    addTextLine(dataLayout, (builder.length()>0)?builder.substring(0, builder.length()-1):"");
			    layout.addView(container);
			}			
		}
	}
	
	/**
	 * A collapsible "nearby sold" section whose title is the listing's square-footage string. No
	 * section is added when that string is null or empty.
	 */
	private void addCollapsibleSection(ViewGroup layoutHolder, boolean expandedByDefault){
		String headerVal = property.getSquareFootage();
		if(headerVal != null && headerVal.length() > 0){
			final ViewGroup container = (ViewGroup)View.inflate(this, AppResources.LayoutIds.details_headers, null);
			final ViewGroup header = (ViewGroup)container.findViewById(AppResources.Ids.headerLayout);
			header.setBackgroundColor(headerBackground);
			TextView headerText = (TextView)container.findViewById(AppResources.Ids.header);
			headerText.setTextColor(headerTextColor);
			headerText.setText(headerVal);
			final ImageView arrowImage = (ImageView)container.findViewById(AppResources.Ids.indicationImage);
			arrowImage.setImageDrawable(getResources().getDrawable(expandedByDefault?AppResources.Drawables.collapse:AppResources.Drawables.expand));
			
			// The listener keeps its own expanded flag and its own cached comparables, so each
			// section instance toggles on its own and fetches at most once after a successful
			// load.
			header.setOnClickListener(new View.OnClickListener() {
				boolean expanded = expandedByDefault;
				SearchPage nearbySold = null;			
				@Override
				public void onClick(View v) {
					expanded = !expanded;
					final ViewGroup dataLayout = (ViewGroup)container.findViewById(AppResources.Ids.dataLayout);
					arrowImage.setImageDrawable(getResources().getDrawable(expanded?AppResources.Drawables.collapse:AppResources.Drawables.expand));
					if(expanded){
						Analytics.logEvent("01-Property Details", "Selected", "Near by Sold");
						// The first expansion fetches comparables behind a splash dialog. If the
						// fetch returns null, nearbySold stays null, the table adds nothing, and
						// the next expansion fetches again.
						if(nearbySold == null){
							SplashSearch splashSearch = new SplashSearch(ResultDetailNew.this, 1, getString(AppResources.Strings.searching_str)) {
								@Override
								protected void onSearchSuccess() {
		                            // Runs after the fetch has filled nearbySold; it adds to the
		                            // dataLayout found when the header was tapped.
		                            addResultTable(dataLayout, nearbySold);
								}

								@Override
								protected void runSearch() {
									nearbySold = api.getComparables(property.getListingUrl());
								}
							};
							splashSearch.startSearch();							
						}else{
                            addResultTable(dataLayout, nearbySold);
						}
					}else{
						// Collapsing throws the rows away; they are rebuilt from the cached page
						// on the next expansion.
						dataLayout.removeAllViews();
					}
				}
			});
			layoutHolder.addView(container);
		}
	}
	
	/**
	 * Opens a calendar editor prefilled with the open-house schedule. It uses ACTION_EDIT with the
	 * event item MIME type and passes start and end times as epoch millis. Times are parsed with
	 * the pattern "yyyy-MM-dd HH:mm" in the device's default time zone. A parse failure is logged
	 * and no activity starts.
	 */
	private void addOpenHouseEvent(Listing property,String headerText, OpenHouseSchedules schedule, Share sharing){
		try{
			Analytics.logEvent("01-Open House", "Where", "Property Details");
			SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Intent intent = new Intent(Intent.ACTION_EDIT);
			intent.setType("vnd.android.cursor.item/event");
			Log.i("Start Date", schedule.getStartTime()+":"+inputFormat.parse(schedule.getStartTime()).toString());
			intent.putExtra("beginTime", inputFormat.parse(schedule.getStartTime()).getTime());
			intent.putExtra("allDay", false);
			String remarks = schedule.getRemarks();
			// Non-empty schedule remarks are set off from the share text by a blank line and a
			// "Note: " prefix.
			if(remarks != null && remarks.length()>0){
				remarks = "\n\nNote: "+remarks;
			}
			StringBuilder builder = new StringBuilder();
			String message = (sharing != null)?sharing.getMessage():null;
			String url = (sharing != null)?sharing.getUrl():null;
			// The description joins the share message, the share URL and the remarks in that
			// order, using "" for each missing part, so a null share still gives a valid event.
			builder.append(message == null?"":message);
			builder.append("");
			builder.append(url == null?"":url);
			builder.append(remarks == null?"":remarks);
			intent.putExtra("description", builder.toString());
			intent.putExtra("eventLocation", property.formatAddress());
			Log.i("End Date", schedule.getStartTime()+":"+inputFormat.parse(schedule.getEndTime()).toString());
			intent.putExtra("endTime", inputFormat.parse(schedule.getEndTime()).getTime());
			intent.putExtra("title", headerText);
			startActivity(intent);
		}catch(ParseException pe){					
			Logger.log(Logger.getStackTraceString(pe));
		}		
	}
	
	/**
	 * Fetches share text with request type "O" and the theme's brand code, then builds the
	 * calendar event. The event is added even when the response or its share is null.
	 */
	private void fetchShareAndAddEvent(final Listing property,final String headerText, final OpenHouseSchedules schedule){
		(new SplashSearch(this, 1, getString(AppResources.Strings.loading)) {
			Share share = null;
			@Override
			protected void onSearchSuccess() {
				addOpenHouseEvent(property, headerText, schedule, share);
			}

			@Override
			protected void runSearch() {
				Response eventDetails = api.getEmailListingBody(property.getListingUrl(), "O", session.getBrandCode());
				share = (eventDetails != null)?eventDetails.getShare():null;
			}
		}).startSearch();
		
	}
	
	/**
	 * Builds a two-column table for one comparable listing: a bold address header, then one row
	 * per attachment entry with element 0 as the label and element 1 as the value. Missing
	 * elements show as blank. With no attachments the table is returned empty, without a header.
	 */
	private View buildPropertyTable(Listing property){
		TableLayout table = new TableLayout(this);		
		table.setLayoutParams(new android.widget.TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		if(property !=null && property.attachments != null && property.attachments.size() > 0){
			List<String[]> details = property.attachments;
			TextView label = null;
			TableRow row = null;
			TextView rowText = null;
			android.widget.TableRow.LayoutParams layoutParam = null;
			table.addView(buildTableHeader(property));
			for(String[] detail: details){
				row = new TableRow(this);
				row.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				label = new TextView(this);
				label.setGravity(0x03);
				label.setText((detail != null && detail.length > 0)?detail[0]:"");
				label.setTextColor(textColor);
				layoutParam = new android.widget.TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
				
				label.setLayoutParams(layoutParam);
				label.setSingleLine(false);
				row.addView(label);
				
				rowText = new TextView(this);
				rowText.setGravity(0x03);
				rowText.setText((detail != null && detail.length>1)?detail[1]:"");
				rowText.setTextColor(textColor);
				android.widget.TableRow.LayoutParams layoutParams = new android.widget.TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
				// This margin is 4 raw pixels; the other margins in this class go through dpToPx.
				layoutParams.leftMargin = 4;
				rowText.setLayoutParams(layoutParams);
				rowText.setSingleLine(false);
				
				
				row.addView(rowText);
				table.addView(row);
			}			
			
		}
		return table;
	}
	
	/**
	 * The bold address line that heads each comparable's table.
	 */
	private View buildTableHeader(Listing property){
		TextView textView = new TextView(this);
		textView.setText(property.formatAddress());
		textView.setTextColor(textColor);
		LayoutParams basicInfoParams = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		textView.setLayoutParams(basicInfoParams);
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		return textView;
	}
	
	/**
	 * The order of these calls is the order on screen. Details, highlight and additional features
	 * start expanded; the comparables section starts collapsed, so its network fetch waits for a
	 * tap.
	 */
	private void addSections(ViewGroup layout){
		addDetailsSection(layout,true);
		addHighlightSection(layout, true);
		addAdditionalFeatures(layout, true);                 
		addCollapsibleSection(layout, false);
	}
	
	/**
	 * Same two-column layout as buildPropertyTable, but without a header row, and each row has 5
	 * dp left and 2 dp top margins. A null list adds nothing at all, not even the empty table.
	 */
	private void addDataTable(ViewGroup view, List<String[]> details){
		TableLayout table = new TableLayout(this);		
		table.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		if(details !=null){
			TableLayout.LayoutParams layoutParam = null;
			TextView label = null;
			TableRow row = null;
			TextView rowText = null;
			android.widget.TableRow.LayoutParams layoutParams = null;
			for(String[] detail: details){
				layoutParam = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				layoutParam.setMargins(ProjectUtil.dpToPx(5), ProjectUtil.dpToPx(2), 0, 0);
				row = new TableRow(this);
				row.setLayoutParams(layoutParam);

				label = new TextView(this);
				label.setGravity(0x03);
				label.setText((detail != null && detail.length > 0)?detail[0]:"");
				label.setTextColor(textColor);
				// The label column has no weight while the value column has weight 1, so extra
				// width goes to the values.
				layoutParams = new android.widget.TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				
				label.setLayoutParams(layoutParams);
				label.setSingleLine(false);
				row.addView(label);
				
				rowText = new TextView(this);
				rowText.setGravity(0x03);
				rowText.setText((detail != null && detail.length>1)?detail[1]:"");
				rowText.setTextColor(textColor);
				layoutParams = new android.widget.TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
				layoutParams.leftMargin = 4;
				rowText.setLayoutParams(layoutParams);
				rowText.setSingleLine(false);
				
				
				row.addView(rowText);
				table.addView(row);			
			}
			view.addView(table);
		}
	}
	
	
	/**
	 * Renders the listing's photos list of string arrays as heading and body rows through
	 * addDetailRows. The first entry of this list also feeds addHighlightSection; addDetailRows
	 * drops only entries titled with the property_desc string.
	 */
	private void addAdditionalFeatures(final ViewGroup layoutHolder, boolean expandedByDefault){
		final List<String[]> photoEvents = property.photos;
		if(photoEvents != null && photoEvents.size() > 0){
			final ViewGroup container = (ViewGroup)View.inflate(this, AppResources.LayoutIds.details_headers, null);
			final ViewGroup header = (ViewGroup)container.findViewById(AppResources.Ids.headerLayout);
			header.setBackgroundColor(headerBackground);
			TextView headerText = (TextView)container.findViewById(AppResources.Ids.header);
			headerText.setTextColor(headerTextColor);
			headerText.setText(AppResources.Strings.additional_features);
			final ImageView arrowImage = (ImageView)container.findViewById(AppResources.Ids.indicationImage);
			final ViewGroup dataLayout = (ViewGroup)container.findViewById(AppResources.Ids.dataLayout);
			arrowImage.setImageDrawable(getResources().getDrawable(expandedByDefault?AppResources.Drawables.collapse:AppResources.Drawables.expand));
			if(expandedByDefault){
				addDetailRows(dataLayout, photoEvents);
			}else{
				dataLayout.removeAllViews();
			}
			// The expanded flag lives in the listener and starts from expandedByDefault, so the
			// arrow and the content stay in step from the first tap.
			header.setOnClickListener(new View.OnClickListener() {
				boolean expanded = expandedByDefault;				
				@Override
				public void onClick(View v) {
					expanded = !expanded;
					ViewGroup dataLayout = (ViewGroup)container.findViewById(AppResources.Ids.dataLayout);
					arrowImage.setImageDrawable(getResources().getDrawable(expanded?AppResources.Drawables.collapse:AppResources.Drawables.expand));
					if(expanded){
						addDetailRows(dataLayout, photoEvents);
					}else{
						dataLayout.removeAllViews();
					}
				}
			});
			layoutHolder.addView(container);			
		}
	}
	
	/**
	 * Extra indicators take precedence; plain indicators are used only when there are none. The
	 * new-listing badge is hidden first, so it appears only when an "NL" indicator is present.
	 * "OH" adds an expanded open-house section, "PR" appends a price-reduced line, and other types
	 * are ignored.
	 */
	private void addIndicators(ViewGroup detailLayout){
		Indicators indicators = property.getExtraIndicators();
		if(indicators == null){
			indicators = property.getIndicators();
		}
		
		final View newListing = findViewById(AppResources.Ids.newListing);
		newListing.setVisibility(ViewGroup.GONE);
		
		if(indicators != null){
			TextView priceView = (TextView)findViewById(AppResources.Ids.price);
			for(final Indicator indicator:indicators.getIndicators()){
				
				if("OH".equals(indicator.getType())){
					final ViewGroup container = (ViewGroup)View.inflate(this, AppResources.LayoutIds.details_headers, null);
					final ViewGroup header = (ViewGroup)container.findViewById(AppResources.Ids.headerLayout);
					header.setBackgroundColor(headerBackground);
					TextView headerText = (TextView)container.findViewById(AppResources.Ids.header);
					headerText.setTextColor(headerTextColor);
					headerText.setText(AppResources.Strings.open_house_str);
					
					final ImageView arrowImage = (ImageView)container.findViewById(AppResources.Ids.indicationImage);
					arrowImage.setImageDrawable(getResources().getDrawable(AppResources.Drawables.collapse));
					final ViewGroup rows = (ViewGroup)container.findViewById(AppResources.Ids.dataLayout);
					addOpenHouseRows(indicator, rows);
					// The open or closed state comes from whether rows currently exist rather than
					// from a flag: tapping with rows clears them, and tapping without rows
					// rebuilds them.
					header.setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							if(rows.getChildCount() > 0){
								arrowImage.setImageDrawable(getResources().getDrawable(AppResources.Drawables.expand));
								rows.removeAllViews();
							}else{
								arrowImage.setImageDrawable(getResources().getDrawable(AppResources.Drawables.collapse));
								addOpenHouseRows(indicator, rows);
							}
						}
					});
					detailLayout.addView(container);

				}else if("PR".equals(indicator.getType())){
					// This runs after bindAddressAndPrice has set the price text, so the notice is
					// appended below the price on a new line. Each "PR" indicator appends another
					// copy.
					String pr = priceView.getText() + 
							(System.getProperty("line.separator"))+
							getString(AppResources.Strings.price_reduced_str);
							priceView.setText(pr);
							
				}else if("NL".equals(indicator.getType())){
					newListing.setVisibility(ViewGroup.VISIBLE);
				}				
			}
		}
	}
	
	/**
	 * Sub-headers of type "action" (case-insensitive) become an image button with the title and
	 * arrow hidden. Any other type becomes a collapsible title whose content headers are indented
	 * 25 dp. Expansion state is stored on the SubHeader object itself, so it carries over when the
	 * screen rebuilds with the same objects.
	 */
	private void addSubHeaders(ViewGroup layout, List<SubHeader> subHeaders){
		if(subHeaders != null){
			for(final SubHeader subHeader: subHeaders){
				ViewGroup container = null;
				if("action".equalsIgnoreCase(subHeader.getType())){
					container = (ViewGroup)View.inflate(this, AppResources.LayoutIds.details_headers, null);
					final ViewGroup headerLayout = (ViewGroup)container.findViewById(AppResources.Ids.headerLayout);
					
					TextView headerText = (TextView)container.findViewById(AppResources.Ids.header);
					headerText.setVisibility(View.GONE);
					final ImageView indicationImage = (ImageView)container.findViewById(AppResources.Ids.indicationImage);
					indicationImage.setVisibility(View.INVISIBLE);
					View actionImageLayout = container.findViewById(AppResources.Ids.actionImageLayout); 
					actionImageLayout.setVisibility(View.VISIBLE);
					
					final ImageView actionImage = (ImageView)container.findViewById(AppResources.Ids.actionImage);					
					final ActionItem actionItem = subHeader.getActionItem();
					Image imgData = actionItem != null?actionItem.getImage():null;					
					// With no action item or image the URL is "", and no image load starts.
					String url = imgData != null?imgData.getImageURLWithHeightAndWidth():"";
					if(url != null && url.length() >0){
						if(ProjectUtil.urlLogEnabled){
							Log.i("URL", url);
						}
						// Skips Glide's memory cache, so the action image is fetched again rather
						// than served from memory on each rebuild.
						imageLoader.load(url).placeholder(AppResources.Drawables.login_header).skipMemoryCache(true).into(actionImage);
						
					}
					actionImage.setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							String type =  (actionItem != null)?actionItem.getType():null;
							// Both web-view types open the in-app web screen; only "WEBVIEW" shows
							// its back button. BROWSER opens the URL externally, PHONE dials the
							// value, and any other or null type does nothing.
							if("WEBVIEW".equalsIgnoreCase(type) || "WEB_VIEW_NO_HEADER".equalsIgnoreCase(type)){
								String actionValue = actionItem.getActionvalue();
								boolean backButtonVisibility =   "WEBVIEW".equalsIgnoreCase(type);	
								ProjectUtil.openWebViewScreen(ResultDetailNew.this, actionValue, false ,backButtonVisibility);
							}else if("BROWSER".equalsIgnoreCase(type)){
								String url = actionItem.getActionvalue();
								ProjectUtil.openInBrowser(ResultDetailNew.this, url);
							}else if("PHONE".equalsIgnoreCase(type)){
								String phone = actionItem.getActionvalue();
					    		ProjectUtil.dialPhone(phone, ResultDetailNew.this);
							}
						}
					});
				}else{
					container = (ViewGroup)View.inflate(this, AppResources.LayoutIds.details_headers, null);
					final ViewGroup headerLayout = (ViewGroup)container.findViewById(AppResources.Ids.headerLayout);
					
					TextView headerText = (TextView)container.findViewById(AppResources.Ids.header);
					headerText.setTextColor(textColor);headerText.setText(subHeader.getDisplayName());
					final ImageView imageLayout = (ImageView)container.findViewById(AppResources.Ids.indicationImage);
					imageLayout.setImageDrawable(getResources().getDrawable(subHeader.isExpanded()?AppResources.Drawables.collapse:AppResources.Drawables.expand));
					final ViewGroup dataLayout = (ViewGroup)container.findViewById(AppResources.Ids.dataLayout);
					LinearLayout.LayoutParams lp = (LayoutParams)dataLayout.getLayoutParams();
					lp.leftMargin = ProjectUtil.dpToPx(25);
					if(subHeader.isExpanded()){
						addContentHeaders(dataLayout, subHeader.getContentHeader());
					}else{
						dataLayout.removeAllViews();
					}
					// View.findViewById returns the view itself when its own id matches, so this
					// attaches the listener to headerLayout.
					headerLayout.findViewById(AppResources.Ids.headerLayout).setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							Analytics.logEvent("01-Search results Photo/Gallery View", "Selected", subHeader.getDisplayName());
							subHeader.setExpanded(!subHeader.isExpanded());					
							imageLayout.setImageDrawable(getResources().getDrawable(subHeader.isExpanded()?AppResources.Drawables.collapse:AppResources.Drawables.expand));						
							if(subHeader.isExpanded()){
								addContentHeaders(dataLayout, subHeader.getContentHeader());
							}else{
								dataLayout.removeAllViews();
							}
						}
					});
				}
				
				layout.addView(container);
			}
		}
	}
	
	/**
	 * Uses the first photos entry as the highlight: element 0 is the title and element 1 is the
	 * body. Entries with fewer than two elements add nothing. property.photos must be non-null
	 * here, because size() is called on it directly.
	 */
	private void addHighlightSection(ViewGroup layoutHolder, boolean expandedByDefault){
		String[] headerEvent = null;
		if(property.photos.size() > 0){
			headerEvent = property.photos.get(0);
		}
		if(headerEvent != null && headerEvent.length> 1){
			final ViewGroup container = (ViewGroup)View.inflate(this, AppResources.LayoutIds.details_headers, null);
			final ViewGroup header = (ViewGroup)container.findViewById(AppResources.Ids.headerLayout);
			header.setBackgroundColor(headerBackground);
			TextView headerText = (TextView)container.findViewById(AppResources.Ids.header);
			headerText.setText(headerEvent[0]);
			headerText.setTextColor(headerTextColor);
			final ImageView arrowImage = (ImageView)container.findViewById(AppResources.Ids.indicationImage);
			final ViewGroup dataLayout = (ViewGroup)container.findViewById(AppResources.Ids.dataLayout);
			arrowImage.setImageDrawable(getResources().getDrawable(expandedByDefault?AppResources.Drawables.collapse:AppResources.Drawables.expand));
			android.widget.LinearLayout.LayoutParams lp = (LayoutParams)dataLayout.getLayoutParams();
			lp.bottomMargin = ProjectUtil.dpToPx(15);
			if(expandedByDefault){
				addTextLine(dataLayout, headerEvent[1]);
			}else{
				dataLayout.removeAllViews();
			}
			// A final copy is needed because the anonymous listener captures the array.
			final String[] headerEventFinal = headerEvent;
			header.setOnClickListener(new View.OnClickListener() {
				boolean expanded = expandedByDefault;				
				@Override
				public void onClick(View v) {
					expanded = !expanded;
					arrowImage.setImageDrawable(getResources().getDrawable(expanded?AppResources.Drawables.collapse:AppResources.Drawables.expand));
					if(expanded){
						addTextLine(dataLayout, headerEventFinal[1]);
					}else{
						dataLayout.removeAllViews();
					}
				}
			});
			layoutHolder.addView(container);
		}
	}
	
	/**
	 * One collapsible block per header in the listing's property data, with the initial expansion
	 * taken from the header object. A tap on a header that requires "AUTHENTICATE" opens the login
	 * screen for request code 2 instead of toggling, unless the current session id matches the
	 * authenticated one (case-insensitive).
	 */
	private void addPropertyHeaders(ViewGroup layout){
		
		
		PropertyData propData = property.getPropertyData();
		if(propData != null){
				for(final Header header: propData.getHeaders()){
					final ViewGroup container = (ViewGroup)View.inflate(this, AppResources.LayoutIds.details_headers, null);
					container.setBackgroundColor(Color.WHITE);
					final ViewGroup headerLayout = (ViewGroup)container.findViewById(AppResources.Ids.headerLayout);
					
					headerLayout.setBackgroundColor(headerBackground);
					TextView headerText = (TextView)container.findViewById(AppResources.Ids.header);
					headerText.setTextColor(headerTextColor);
					headerText.setText(header.getDisplayName());
					final ImageView imageLayout = (ImageView)container.findViewById(AppResources.Ids.indicationImage);
					imageLayout.setImageDrawable(getResources().getDrawable(header.isExpanded()?AppResources.Drawables.collapse:AppResources.Drawables.expand));
                    // Expanded headers are filled at build time. Collapsed ones leave the data
                    // layout empty until a tap.
                    if(header.isExpanded()){
            			final ViewGroup dataLayout = (ViewGroup)container.findViewById(AppResources.Ids.dataLayout);
                        addSubHeaders(dataLayout, header.getSubHeaders());
                    }
					headerLayout.setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							Analytics.logEvent("01-Property Details", "Selected", "Pro Information");
							if("AUTHENTICATE".equals(header.getRequiredaction()) && !DataProvider.jsessionId.equalsIgnoreCase(DataProvider.authenticatedSession)){
								Intent intent = ProjectUtil.createActivityIntent(ResultDetailNew.this, "ProAuthenticate", null);
								Analytics.logEvent("01-Pro Login", "Where Used", "Pro Info - Property Details");
								startActivityForResult(intent, 2);
							}else{
								// The toggle is written back to the Header object, so a later
								// refreshDetails restores the same open or closed state.
								header.setExpanded(!header.isExpanded());
								final ViewGroup dataLayout = (ViewGroup)container.findViewById(AppResources.Ids.dataLayout);
								imageLayout.setImageDrawable(getResources().getDrawable(header.isExpanded()?AppResources.Drawables.collapse:AppResources.Drawables.expand));
								if(header.isExpanded()){
									addSubHeaders(dataLayout, header.getSubHeaders());
								}else{
									dataLayout.removeAllViews();
								}
							}
						}
					});
					layout.addView(container);
				}
		}		
	}
	
	/**
	 * Content headers are not collapsible. The indicator image is cleared but keeps a 20 dp width
	 * so the bold titles line up, and each header's data is shown only through addIndentedList.
	 */
	private void addContentHeaders(ViewGroup layout, List<ContentHeader> contentHeaders){
		if(contentHeaders != null){
			for(ContentHeader  contentHeader: contentHeaders){
				final ViewGroup container = (ViewGroup)View.inflate(this, AppResources.LayoutIds.details_headers, null);
				final ViewGroup headerLayout = (ViewGroup)container.findViewById(AppResources.Ids.headerLayout);
				ViewGroup.LayoutParams headerLayoutParams = headerLayout.getLayoutParams();
				headerLayoutParams.height = LayoutParams.WRAP_CONTENT;
				
				TextView headerText = (TextView)container.findViewById(AppResources.Ids.header);
				headerText.setText(contentHeader.getDisplayName());
				headerText.setTextColor(textColor);
				headerText.setTypeface(Typeface.DEFAULT_BOLD);
				
				final ImageView imageLayout = (ImageView)container.findViewById(AppResources.Ids.indicationImage);
				ViewGroup.LayoutParams imageLayoutParams = imageLayout.getLayoutParams();
				imageLayoutParams.height = LayoutParams.WRAP_CONTENT;
				imageLayoutParams.width = ProjectUtil.dpToPx(20);
				imageLayout.setImageBitmap(null);
				
				final ViewGroup dataLayout = (ViewGroup)container.findViewById(AppResources.Ids.dataLayout);
				android.widget.LinearLayout.LayoutParams lp = (LayoutParams)dataLayout.getLayoutParams();
				lp.setMargins(ProjectUtil.dpToPx(10), 0, 0, ProjectUtil.dpToPx(15));
				addIndentedList(dataLayout, contentHeader.getCdata());
				layout.addView(container);
			}
		}
	}
	
	
	/**
	 * The always-present details section, titled with the listing's name, holding the attachments
	 * as a two-column table. It is indented 15 dp and has 15 dp of space below it.
	 */
	private void addDetailsSection(ViewGroup layoutHolder ,boolean expandedByDefault){
		final ViewGroup container = (ViewGroup)View.inflate(this, AppResources.LayoutIds.details_headers, null);
		final ViewGroup header = (ViewGroup)container.findViewById(AppResources.Ids.headerLayout);
		header.setBackgroundColor(headerBackground);
		TextView headerText = (TextView)container.findViewById(AppResources.Ids.header);
		headerText.setTextColor(headerTextColor);
		headerText.setText(property.getName());
		final ImageView arrowImage = (ImageView)container.findViewById(AppResources.Ids.indicationImage);
		arrowImage.setImageDrawable(getResources().getDrawable(expandedByDefault?AppResources.Drawables.collapse:AppResources.Drawables.expand));
		final ViewGroup dataLayout = (ViewGroup)container.findViewById(AppResources.Ids.dataLayout);
		android.widget.LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams)dataLayout.getLayoutParams();
		lp.leftMargin = ProjectUtil.dpToPx(15);
		lp.bottomMargin = ProjectUtil.dpToPx(15);
		if(expandedByDefault){
			addDataTable(dataLayout, property.attachments);
		}else{
			dataLayout.removeAllViews();
		}
		header.setOnClickListener(new View.OnClickListener() {
			boolean expanded = expandedByDefault;				
			@Override
			public void onClick(View v) {
				expanded = !expanded;
				arrowImage.setImageDrawable(getResources().getDrawable(expanded?AppResources.Drawables.collapse:AppResources.Drawables.expand));
				if(expanded){
					addDataTable(dataLayout, property.attachments);
				}else{
					dataLayout.removeAllViews();
				}
			}
		});
		layoutHolder.addView(container);
	}
	
	/**
	 * When the listing is loaded but the user's session id does not match the authenticated one,
	 * the content and basic-info areas are hidden and a mask image is shown instead. Otherwise
	 * both areas are visible and the mask is hidden. This is re-evaluated on every refresh, so it
	 * updates after a login.
	 */
	private void toggleMaskView(){
		final ImageView image = (ImageView)findViewById(AppResources.Ids.maskImage);
		if(property != null && property.isLoaded() && !DataProvider.jsessionId.equalsIgnoreCase(DataProvider.authenticatedSession)){
			
			Image map = (cachedSearchResults != null)?cachedSearchResults.getMapImage():null;
			if(map != null){
				// The width requested is half the screen, so a 1080 px screen asks for width=540.
				// The last-modified timestamp changes the URL whenever the image changes, which
				// gives Glide a new cache key.
				String url = map.getImageURL() + "?width="+ProjectUtil.screenWidth/2+"&timestamp="+map.getLastModifed();
				if(ProjectUtil.urlLogEnabled){
					Log.i("Image\u00a0Download: URL:", url);
				}
				Glide.with(this).load(url).placeholder(AppResources.Drawables.downloading_new).into(image);
			}
			findViewById(AppResources.Ids.screenArea).setVisibility(View.GONE);
			findViewById(AppResources.Ids.basicInfoLayout).setVisibility(View.GONE);
			image.setVisibility(View.VISIBLE);
		}else{
			findViewById(AppResources.Ids.screenArea).setVisibility(View.VISIBLE);
			findViewById(AppResources.Ids.basicInfoLayout).setVisibility(View.VISIBLE);
			image.setVisibility(View.GONE);
		}
	}	
	
	/**
	 * Opens the combined results screen in map view at this listing's position and finishes this
	 * activity. For a unit, getRootItem returns its building page, so the position is the page's
	 * index in the search. The results are placed in AppCache so the next screen can read them by
	 * key.
	 */
	private void openMapView(){
		Analytics.logEvent("01-Property Details", "Selected", "Map");
    	ListingNode node = getRootItem(property);
    	int index = node.indexInParent;
    	AppCache.getInstance().put("searchresults", cachedSearchResults);
		Map<String, Object> extras = new HashMap<String, Object>();
		extras.put("defaultView", 2);
	    extras.put("searchtype", cachedSearchResults.getSearchId());			
	    extras.put("position", index);
	    extras.put("chacheParam", "searchresults");
	    Intent intent = ProjectUtil.createActivityIntent(this, "CombinedResultScreen", extras);
	    // CLEAR_TOP, together with finish, keeps this detail screen out of the back stack after
	    // switching to the map.
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Fills the dynamic area in a fixed order: property headers, indicators, sections, then the
	 * disclaimer. Indicators must come after bindAddressAndPrice, because "PR" appends to the
	 * price text that method sets.
	 */
	private void buildDynamicDetails(){
		final ViewGroup layout = (ViewGroup)findViewById(AppResources.Ids.dynamicDetailLayout);
		addPropertyHeaders(layout);
		addIndicators(layout);
		addSections(layout);
		addDisclaimer(layout);
	}
	
	private void setupPhotoGallery(){
		Gallery photos = (Gallery) findViewById(AppResources.Ids.photos);
		photoAdapter = new PhotoAdapter();
		photos.setAdapter(photoAdapter);
		photos.setOnItemClickListener(new PhotoClickListener());
		// Starts on the second photo when there are at least two, and on the first otherwise; the
		// selection is animated.
		photos.setSelection((photoAdapter.getCount()>1)?1:0, true);
	}
	
	/**
	 * getAgent() must be non-null, since its length is read directly.
	 */
	private void bindAddressAndPrice(){
		TextView address = (TextView)findViewById(AppResources.Ids.address);
		TextView bedBath = (TextView)findViewById(AppResources.Ids.bedbath);
		TextView price = (TextView)findViewById(AppResources.Ids.price);
		address.setTextColor(textColor);
		bedBath.setTextColor(textColor);
		price.setTextColor(textColor);
		String street = null;
		// A non-empty agent (unit) value of 5 characters or fewer is appended to the street as " #"
		// plus that value.
		if(property.getAgent().length() > 0 && property.getAgent().length()<= 5){
			street = property.getStreet() +" #"+ property.getAgent(); 
		}else{
			street = property.getStreet();
		}
		String priceSt = property.getPrice();
		String bedbathSt = property.formatBedsBaths();
		
		// Two trailing spaces are added to each value.
		address.setText(street+"  ");
		bedBath.setText(bedbathSt+"  ");
		price.setText(priceSt+"  ");
	}
	
	/**
	 * Buttons at the ends of the cursor are made INVISIBLE rather than GONE, so the layout does
	 * not shift. Listeners are attached only to visible buttons.
	 */
	private void setupNavigationButtons(){
		View previousButton = findViewById(AppResources.Ids.preiousProperty);					
		View nextButton = findViewById(AppResources.Ids.nextProperty);
		
		if(property.getCursor().isFirst()){
			previousButton.setVisibility(View.INVISIBLE);
		}else{
			previousButton.setVisibility(View.VISIBLE);
			
			previousButton.setOnClickListener(previousListener);
		}
		
		if(property.getCursor().isLast()){
			nextButton.setVisibility(View.INVISIBLE);
		}else{
			nextButton.setVisibility(View.VISIBLE);
			nextButton.setOnClickListener(nextListener);
		}
	}
	
	/**
	 * A configured template other than "0" opens the advanced search screen for that template.
	 * Otherwise the refine options are fetched first, then RefineSearch opens for request code 101
	 * with the current filters. The fetched options are handed over through AppCache under
	 * "refineParams".
	 */
	private void openRefineSearch(){
		Logger.log("Clicked on refine.");
		String template = ProjectUtil.appConfig.getValue("ADVANCED_SEARCH_SCREEN_TEMPLATE");
		if(template != null && !"0".equalsIgnoreCase(template)){
			Analytics.logEvent("01-Property Details", "Selected", "Refine");
			new HashSet<Integer>().add(131072);
			Map<String, Object> extras = new HashMap<String, Object>();
			extras.put("defaultView", -1);
			extras.put("searchType", cachedSearchResults.getSearchId());
			List<String> args = new ArrayList<String>();
			args.add(getPackageName());
			args.add(template);
			ProjectUtil.startActivityWithCategories(this, "AdvancedSearch", extras, null, args, false);
		}else{
			// runSearch fills refineOptions, which onSearchSuccess stores in the cache just before
			// the activity starts.
			new SplashSearch(this) {
				OptionCatalog refineOptions = null;
				@Override
				protected void onSearchSuccess() {
					Intent intent = new Intent();
					intent.setClassName(ResultDetailNew.this, "com.lorranix.android.search.RefineSearch");
					intent.putExtra("searchtype", cachedSearchResults.getSearchId());
					intent.putExtra("searchparams", (Serializable)cachedSearchResults.getFilters());
					intent.putExtra("chacheParam", "refineParams");
					AppCache.getInstance().put("refineParams", refineOptions);
					startActivityForResult(intent, 101);
				}

				@Override
				protected void runSearch() {
					refineOptions = api.getRefinedSettingsFromLocation();
				}
			}.startSearch();
		}
	}
	
	/**
	 * The listing and theme are handed to PhotoView through static setters before it is started,
	 * and this screen then finishes.
	 */
	private void openPhotoScreen(){
		PhotoView.setPendingFilter(property);
		PhotoView.setConfig(session);
		Object[] extra = {"searchtype", SearchResults.getCurrentSearchType()};
		ProjectUtil.startActivityWithArgs(this, "com.lorranix.android.results.PhotoView", extra);
		finish();
	}
	
	/**
	 * When the last response says favourites need a login and the session is not authenticated,
	 * the login screen opens instead. Otherwise the results are cached and SaveProperty receives
	 * positions that match how onCreate looks a listing up.
	 */
	private void saveProperty(){		
		boolean authRequired = ProjectUtil.isFavoritesAuthRequired(SearchService.getInstanceOrNull().getLastResponse());
		boolean authenticated = false;
		authenticated = (DataProvider.jsessionId.equalsIgnoreCase(DataProvider.authenticatedSession));
		if(!authenticated && authRequired){
			ProjectUtil.startActivityWithExtras(this, "ProAuthenticate", null, false);
		}else{	
			Analytics.logEvent("01-Property Details", "Selected", "Save");
			Analytics.logEvent("01-Saved Favorites by Screen", "Save Property", "Property Details");
			BrandTheme provider =  (property!=null)?property.getSource():null;

			String name = (provider!=null)?provider.getName():null;
			if(name != null){
				Analytics.logEvent("01-Saved Favorites by Summary", "Save Property", name);
			}
			int unitPos = -1;
	    	AppCache cache = AppCache.getInstance();
	    	cache.put("searchresults", cachedSearchResults);
	    	Map<String, Object> extras = new HashMap<String, Object>();
	    	// For a unit inside a building page, searchpos is the page's index and unitpos is the
	    	// unit's index within it. Example: unit 2 of the page at position 7 sends searchpos 7
	    	// and unitpos 2. A top-level listing sends its own index and unitpos -1.
	    	if(property.parent instanceof ResultPage){
	    		extras.put("searchpos", property.parent.indexInParent);
	    		unitPos = property.indexInParent;
	    	}else{
	    		extras.put("searchpos", property.indexInParent);
	    	}
			
			extras.put("unitpos", unitPos);
			extras.put("chacheParam", "searchresults");
			
			ProjectUtil.startActivityWithExtras(this, "SaveProperty", extras, false);	
		}
	}
	
	/**
	 * Fetches share text with request type "T" and opens the Twitter share only when text came
	 * back. The screen is rebuilt after every attempt.
	 */
	private void shareViaTwitter(){
		final SplashSearch splashSearch = new SplashSearch(this) {
			String shareText = null;
			@Override
			protected void onSearchSuccess() {
				if(shareText != null){
					ProjectUtil.shareOnTwitter(ResultDetailNew.this, shareText);
				}
				refreshDetails();
			}

			@Override
			protected void runSearch() {
				Response emailBody = api.getTextListingBodyShared(property.getListingUrl(), "T", session.getBrandCode());
				shareText = (emailBody != null)?emailBody.getMessage():null;
			}
		};
		splashSearch.startSearch();
	}
	
	/**
	 * Fetches a share with request type "F" and passes its message and URL to the Facebook share
	 * when present. The screen is rebuilt whether or not a share came back.
	 */
	private void shareViaFacebook(){
		final SplashSearch splashSearch = new SplashSearch(this) {
			Share share = null;
			@Override
			protected void onSearchSuccess() {
				if(share != null){
					String url = share.getUrl();
					ProjectUtil.shareOnFacebook(ResultDetailNew.this, share.getMessage(), url);
				}
				refreshDetails();
			}

			@Override
			protected void runSearch() {
				Response emailBody = api.getEmailListingBody(property.getListingUrl(), "F", session.getBrandCode());
				share = (emailBody != null)?emailBody.getShare():null;
			}
		};
		splashSearch.startSearch();
	}
	
	/**
	 * Remarks shorter than 10 characters, or null, are replaced by an empty string; for example
	 * "N/A" shows nothing. Longer text is trimmed and rendered as HTML, and LinkMovementMethod
	 * makes its links tappable. The logo is set only when a bitmap is given.
	 */
	protected ViewGroup createDisclaimerView(String disclaimerText, Bitmap logo){
		ViewGroup layout = (ViewGroup)View.inflate(this, AppResources.LayoutIds.disclimer_view, null);
		String disclaimerVal = (disclaimerText != null && disclaimerText.length() >= 10)?disclaimerText.trim():"";
		TextView disclaimer = (TextView)layout.findViewById(AppResources.Ids.discText);
		ProjectUtil.setHtmlText(disclaimer, disclaimerVal, this);
		disclaimer.setTextColor(textColor);
		disclaimer.setMovementMethod(LinkMovementMethod.getInstance());
		if(logo != null){
			ImageView view = (ImageView)layout.findViewById(AppResources.Ids.brlogo);
			view.setImageBitmap(logo);			
		}
		return layout;
	}
	
	/**
	 * Rebuilds the whole screen. setContentView discards every earlier view and listener, so each
	 * builder starts from a fresh layout. It runs on each resume and after share and navigation
	 * actions.
	 */
	protected void refreshDetails(){
		setContentView(AppResources.LayoutIds.result_detail_new);
		session = (property != null)?property.getSource():null;
		
		// Falls back to the service's brand theme when the listing has none. setupHeaderBar
		// reassigns session only when the property has a source, so this fallback is kept
		// there.
		if(session == null){
			session = SearchService.getBrandTheme();
		}
		
		// The colours must be assigned before any builder runs, because the builders read these
		// fields while creating their views.
		accentColor = session != null?session.getSecondaryColor(): getResources().getColor(AppResources.Colors.app_background);
        textColor = Color.BLACK;
        barColor = session != null?session.getHeaderColor(): getResources().getColor(AppResources.Colors.app_background);
        headerBackground = session != null?session.getHighlightedColor(): 0;
        headerTextColor = session != null? session.getHighlightedTextColor(): 0;
        View commandLayout = findViewById(AppResources.Ids.commandLayout);
        commandLayout.setBackgroundColor(Color.BLACK);
        setupHeaderBar();		
		// A true result means a login screen or an error dialog has been shown, so the listing
		// views are left unfilled.
		boolean sessionEvent = handleSessionState(property);
		if(!sessionEvent){
			setupNavigationButtons();
			bindAddressAndPrice();
			setupPhotoGallery();
			buildDynamicDetails();
			toggleMaskView();
		}
	}
	
	/**
	 * Text message is offered only when isLocationReady is true, email always, and Facebook and
	 * Twitter unless the application type is RECENTLY_SOLD. A tap is matched by comparing the
	 * option title with the localized strings, so those titles must stay distinct.
	 */
	public void showShareSheet(final Activity activity,final BrandTheme provider, final Listing property){
		
		final List<ShareOption> options = new ArrayList<ShareOption>();
		
		final String summary = provider != null?(provider.getName()):null;
		if(ProjectUtil.isLocationReady(this.getApplicationContext())){		
			options.add(new ShareOption(getString(AppResources.Strings.text_message), AppResources.Drawables.text_broker_v2));	
		}
		options.add(new ShareOption(getString(AppResources.Strings.email_str),AppResources.Drawables.email_broker_v2));
		if(!"RECENTLY_SOLD".equalsIgnoreCase(api.getApplicationType())){
			options.add(new ShareOption(getString(AppResources.Strings.facebook_str),AppResources.Drawables.popup_facebook));
			options.add(new ShareOption(getString(AppResources.Strings.twitter_str),AppResources.Drawables.popup_twitter));
		}
		View shareLayout = View.inflate(this, AppResources.LayoutIds.contact_title_view_v2, null);
		TextView title = (TextView)shareLayout.findViewById(AppResources.Ids.titleMessage);
		title.setText(getString(AppResources.Strings.share_this_property));
		
		final BottomSheetDialog shareSheet = new BottomSheetDialog(this);
		ListView listView = (ListView)shareLayout.findViewById(AppResources.Ids.contactOptions);
		ArrayAdapter<ShareOption> adapter = new ArrayAdapter<ShareOption>(this, AppResources.LayoutIds.simple_image_text_item, AppResources.Ids.textView1, options){
			@Override
			public View getView(int position, View convertView, android.view.ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				ShareOption option = options.get(position);
				TextView textView = (TextView)view.findViewById(AppResources.Ids.textView1);
				ImageView imageView = (ImageView)view.findViewById(AppResources.Ids.imageView1);
				textView.setSingleLine();
				textView.setEllipsize(TextUtils.TruncateAt.END);
				textView.setText(option.getTitle());
				imageView.setImageResource(option.getIconRes());
				android.widget.LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams)imageView.getLayoutParams();
				// Pushes each icon a third of the screen width in from the left.
				lp.setMargins(ProjectUtil.screenWidth/3, 0, 0, 0);
				return view;
			}
		};
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The sheet is dismissed before the share starts, so the share's splash dialog
				// does not sit on top of it.
				shareSheet.cancel();
				ShareOption option = options.get(position);
				String shareVia = option.getTitle();
				
				if(getString(AppResources.Strings.text_message).equals(shareVia)){
					Analytics.logEvent("01-Property Details", "Share", "Text Message");
					Analytics.logEvent("01-Share by Screen", "Text", "Property Details");
					if(summary != null){
						Analytics.logEvent("01 - Share Summary Linked/Brand Apps", "Text", summary);
					}
					shareViaSms();
				}else if(getString(AppResources.Strings.email_str).equals(shareVia)){
					Analytics.logEvent("01-Property Details", "Share", "Email");
					Analytics.logEvent("01-Share by Screen", "Email", "Property Details");
					if(summary != null){
						Analytics.logEvent("01 - Share Summary Linked/Brand Apps", "Email", summary);
					}
					shareViaEmail();
				}else if(getString(AppResources.Strings.facebook_str).equals(shareVia)){
					Analytics.logEvent("01-Property Details", "Share", "Facebook");
					Analytics.logEvent("01-Share by Screen", "Facebook", "Property Details");
					if(summary != null){
						Analytics.logEvent("01 - Share Summary Linked/Brand Apps", "Facebook", summary);
					}
					shareViaFacebook();
				}else if(getString(AppResources.Strings.twitter_str).equals(shareVia)){
					Analytics.logEvent("01-Property Details", "Share", "Twitter");
					Analytics.logEvent("01-Share by Screen", "Twitter", "Property Details");
					if(summary != null){
						Analytics.logEvent("01 - Share Summary Linked/Brand Apps", "Twitter", summary);
					}
					shareViaTwitter();
				}
			}
		});
		View btn = shareLayout.findViewById(AppResources.Ids.cancelContact);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareSheet.cancel();			
			}
		});
		shareSheet.setContentView(shareLayout);
		(BottomSheetBehavior.from((View) shareLayout.getParent())).setPeekHeight(2000);
		shareSheet.show();
	}
	
	/**
	 * One tappable row per schedule; a tap fetches share text and opens the calendar with the
	 * indicator's message as the event title. Separators take the text colour except on the last
	 * row, which is transparent. Example: three schedules give visible separators under rows 0 and
	 * 1.
	 */
	protected void addOpenHouseRows(final Indicator indicator, ViewGroup layout){
		List<OpenHouseSchedules> items = indicator.getSchedules();
		final String headerText = indicator.getMessage();
		int length = (items !=null)?items.size():0;
		if(length > 0){
			
			for(int i=0;i<length;i++){
				final int index = i;
				// The schedule is captured per row, so each listener adds its own event.
				final List<OpenHouseSchedules> finalItems = items;
				final OpenHouseSchedules item = finalItems.get(index);
				View ohLayout = ViewGroup.inflate(this, AppResources.LayoutIds.openhouse_row, null);
				TextView headerView = (TextView)ohLayout.findViewById(AppResources.Ids.header);
				headerView.setText(item.getDisplay());
				
				ohLayout.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						fetchShareAndAddEvent(property, headerText, item);
					}					
				});
				TextView rowHeaderView = (TextView)ohLayout.findViewById(AppResources.Ids.header);
				rowHeaderView.setTextColor(textColor);
				ohLayout.findViewById(AppResources.Ids.header).setSelected(true);
				if(i != length -1){
					ohLayout.findViewById(AppResources.Ids.seperator).setBackgroundColor(textColor);
				}else{
					ohLayout.findViewById(AppResources.Ids.seperator).setBackgroundColor(Color.TRANSPARENT);
				}
				
				layout.addView(ohLayout);
			}
		}		
	}
	
	/**
	 * The dialog cannot be cancelled and has a single OK button. When finishOnClose is true, OK
	 * also finishes this activity.
	 */
	protected void showErrorDialog(String message,final boolean finishOnClose){
		final android.app.Activity activity = ResultDetailNew.this;
		final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				if(finishOnClose){
					((android.app.Activity)activity).finish();
				}
			}
		};
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this).setCancelable(false);		
		alertBuilder.setIcon(AppResources.Drawables.icon);
		alertBuilder.setTitle(getString(AppResources.Strings.error_title));
		alertBuilder.setMessage(message);		
		alertBuilder.setNeutralButton(AppResources.Strings.btn_ok, dialogClickListener);
		alertBuilder.create().show();
	}
	
	/**
	 * Checked in order: status code "03002" opens the login screen with the session-expired
	 * message, then any non-empty error message shows a dialog, then a null or failed listing
	 * shows the generic fetch error. In every case it returns true. A failed listing has its
	 * failure cleared and is marked not fetched.
	 */
	protected boolean handleSessionState(Listing property){
		String errorMsg = DataProvider.getErrorMessage();
		String errorCode = DataProvider.getStatusCode();
		if("03002".equals(errorCode)){
			Analytics.logEvent("01-Pro Login", "Where Used", "Property Details- Restore Session");
			Map<String, Object> extras = new HashMap<String, Object>(); 
			extras.put("message", getString(AppResources.Strings.pro_session_expired));
			ProjectUtil.startActivityWithExtras(this, "ProAuthenticate", extras, false);
			return true;
		}else if(errorMsg != null && errorMsg.length() >0){
			showErrorDialog(errorMsg,true);
			if(property != null && property.hasFailed()){
				property.clearFailure();
				property.setFetched(false);
			}
			return true;
		}else if(property == null || property.hasFailed()){
			showErrorDialog(getString(AppResources.Strings.failed_fetch_property),true);
			if(property != null && property.hasFailed()){
				property.clearFailure();
				property.setFetched(false);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * The numbers match the ids given to menu items in onCreateOptionsMenu. 6 and 7 are also used
	 * internally by the view chooser. Unknown ids return false, so the framework keeps handling
	 * them.
	 */
	protected boolean handleMenuAction(int menuItem){
		int action = menuItem;
		switch(action){
			case 1:
				saveProperty();
				return true;
			case 2:
				Analytics.logEvent("01-Property Details", "Selected", "Refine");
				openRefineSearch();
				return true;			
			case 3:
				shareProperty();
				return true;
			case 4:
				Analytics.logEvent("01-Property Details", "Selected", "Home");
				ProjectUtil.openHomeActivity(this);				
				return true;
			case 5:
				// The search address is taken from this listing before the area overview opens.
				setSearchLocation();
				String searchType = api.getApplicationType();
				ProjectUtil.setSearchTypeIndex(searchType);
				
				Analytics.logEvent("01-Property Details", "Selected", "Area");
				ProjectUtil.openAreaOverview(this, ProjectUtil.getSearchTypeIndex(), 0);
				return true;
			case 6:
				String items[] = { "Map View", "Photo View" };
	    	 	int icons[] = { AppResources.Drawables.menu_map, AppResources.Drawables.photo_view };
	    		
	    		// A listing with no photo tags is offered only the map entry.
	    		if(property.getTagCount() <1){
	    			items = new String[]{ "Map View" };
	    			icons = new int[]{ AppResources.Drawables.menu_map };
	    		}
	    		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int item = -1;
						// Dialog position 1 maps to action 7, the photo screen; position 0 maps to
						// action 0.
						switch(which){
							case 0:
								item = 0;
								break;
							case 1:
								item = 7;
								break;
						}
						if(item != -1){
							handleMenuAction(item);
						}						
					}
				};
				int selected = -1;
	    		ProjectUtil.showIconChoiceDialog("Show Property In", selected, this, items, icons, clickListener);
				return true;
			case 7:
				openPhotoScreen();
				return true;
			case 8:				
					openDirections();												
				return true;
			case 9:
				contactAgent();
				return true;						
		}
		return false;
	}
	
	/**
	 * Does nothing when the listing has no tags. Otherwise the listing is passed both through a
	 * static setter and through AppCache under "details", and the tapped index is sent as both
	 * position and searchpos.
	 */
	protected void openPhotoShow(int start){
		if(property.hasTags()){
		PhotoShow.setSharedListing(property);
		Map<String, Object> extras = new HashMap<String, Object>();
		extras.put("searchtype", SearchResults.getCurrentSearchType());
		
		
		extras.put("position", start);
		AppCache cache = AppCache.getInstance();		
		cache.put("details", property);
		extras.put("searchpos", start);
		extras.put("chacheParam", "details");
		ProjectUtil.startActivityWithExtras(this, "PhotoShow", extras, false);
		}
	}
	
	/**
	 * Opens the shared contact sheet for the listing's own source theme, with contact type "P".
	 */
	public void contactAgent(){
		Analytics.logEvent("01-Property Details", "Selected", "Contact");
		ProjectUtil.showContactSheet(this, property.getSource(), property, "P");
	}
	
	public void openDirections(){
		Analytics.logEvent("01-Property Details", "Selected", "Directions/Navigation");
		ProjectUtil.openListingMap(this, property);
	}
	
	/**
	 * Asks the user to confirm before opening the login screen; cancel just closes the dialog.
	 */
	public void doUserLogin(View view){
		DialogInterface.OnClickListener loginListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				ProjectUtil.startActivityWithExtras(ResultDetailNew.this, "ProAuthenticate", null, false);
			}
		};
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};
		ProjectUtil.showAlertWithOkCancel(getString(AppResources.Strings.login_to_view), getString(AppResources.Strings.message_str), this, loginListener, cancelListener);
	}
	
	/**
	 * The screen is rebuilt first, then the SMS composer opens with the fetched text and no
	 * recipient. The text starts as "", so a failed fetch still opens an empty message.
	 */
	void shareViaSms(){
		new SplashSearch(this) {
			private String messageText = "";
			@Override
			protected void onSearchSuccess() {
				refreshDetails();
				ProjectUtil.sendSmsWithoutRecipient(ResultDetailNew.this, messageText);
			}

			@Override
			protected void runSearch() {
				messageText = api.getTextListingMessage(property.getListingUrl(), "1234567", session.getBrandCode());
			}
		}.startSearch();
	}
	
	/**
	 * The email chooser always opens. Recipients, body and subject are filled only when the
	 * response held an Email, and the screen is rebuilt before the chooser starts.
	 */
	protected void shareViaEmail(){
		new SplashSearch(this) {
			private Email email = null;
			@Override
			protected void onSearchSuccess() {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("application/octet-stream");
				if(email != null){
					intent.putExtra(Intent.EXTRA_EMAIL, email.getTo());
					intent.putExtra(Intent.EXTRA_TEXT, email.getBody());
					intent.putExtra(Intent.EXTRA_SUBJECT, email.getSubject());
				}
				refreshDetails();
				ProjectUtil.startEmailChooser(ResultDetailNew.this, intent, false);
			}

			@Override
			protected void runSearch() {
				Response response = api.getEmailListingFriend(property.getListingUrl(), session.getBrandCode());
				if(response != null){
					email = response.getEmail();
				}
			}
		}.startSearch();
	}
	
	/**
	 * Lists the indicator's schedules in a dialog, formatted from "yyyy-MM-dd HH:mm" as a weekday,
	 * month and day with the time. Type "B" entries get the broker-open prefix. Choosing an entry
	 * fetches share text and adds the calendar event.
	 */
	protected void handleAction(Indicator indicator){
		Analytics.logEvent("01-Property Details", "Selected", "Open House");
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this).setCancelable(false);
		int count = 0;
		alertBuilder.setTitle(AppResources.Strings.add_to_cal);
		alertBuilder.setInverseBackgroundForced(true);
		alertBuilder.setNegativeButton(AppResources.Strings.cancel_str, null);
		final String headerText = indicator.getMessage();
		final List<OpenHouseSchedules> schedules = indicator.getSchedules();
		// The array is sized to the schedule count, and count increases once per schedule, so
		// every slot is filled.
		String[] items = new String[(schedules != null)?schedules.size():0];
		if(schedules != null){
			for(OpenHouseSchedules schedule: schedules){
				String startTime = schedule.getStartTime();
				SimpleDateFormat outputFormat = new SimpleDateFormat("EEE, MMM d 'at' hh:mm aaa");
				SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				try{
					items[count] = new StringBuilder()
							.append("B".equalsIgnoreCase(schedule.getType())?getString(AppResources.Strings.broker_open_str)+" -":"")
							.append(outputFormat.format(inputFormat.parse(startTime))).toString();
				}catch(ParseException pe){
					Log.i(TAG, "Unable to parse:"+startTime);
					items[count] = startTime;
				}
				count++;
			}
		}
		// With no schedules the dialog is never shown.
		if(count > 0){
			alertBuilder.setAdapter(new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, items){
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					if(convertView == null){
						convertView = View.inflate(parent.getContext(), android.R.layout.select_dialog_item, null);
					}
					TextView textView = (TextView)convertView.findViewById(android.R.id.text1);
					textView.setGravity(Gravity.CENTER_HORIZONTAL);
					textView.setBackgroundResource(android.R.drawable.btn_default);
					textView.setText(getItem(position));
					return convertView;
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					OpenHouseSchedules schedule = schedules.get(which);
					fetchShareAndAddEvent(property, headerText, schedule);
				}
			});
			alertBuilder.create().show();
		}
	}
	
	/**
	 * Holds a share option's title and icon. The title is both the label shown and the key the
	 * click handler compares.
	 */
	class ShareOption {
		String title;
		int iconRes;
		
		public ShareOption(String title, int iconRes){
			this.title = title;
			this.iconRes = iconRes;
		}
		
		public String getTitle(){
			return title;
		}
		
		public int getIconRes(){
			return iconRes;
		}
	}
	
	/**
	 * Moves the listing cursor in the background and redisplays. Direction 5 calls moveNext and
	 * any other value calls movePrevious; the splash label is built from the retrieving text plus
	 * next or previous plus the property text.
	 */
	class NavigationClickListener implements View.OnClickListener{
		private final Activity activity;
		private final int direction;
		public NavigationClickListener(int goToWhere, Activity activity) {
			this.activity = activity;
			this.direction = goToWhere;
		}
		
		@Override
		public void onClick(View v) {
			final ListingCursor cursor = property.getCursor();
			Activity owner = this.activity;
			String propName = getString(AppResources.Strings.retrieving_str)+
					getString((direction==5)?AppResources.Strings.next_str:AppResources.Strings.previous_str)+
					getString(AppResources.Strings.property_str);
			SplashSearch splashSearch = new SplashSearch(owner, 1,propName) {
				@Override
				protected void onSearchSuccess() {
					// After the move, the cursor's current node becomes the listing shown. A null
					// result keeps the previous listing, which is still refreshed.
					Listing result = (Listing)cursor.getCurrent();
					String errorCode = DataProvider.getStatusCode();
					// An expired session opens the login screen and returns without refreshing, so
					// the old views stay in place.
					if("03002".equals(errorCode)){
						Analytics.logEvent("01-Pro Login", "Where Used", "Property Details- Restore Session");
						Map<String, Object> extras = new HashMap<String, Object>();
						
						extras.put("message", getString(AppResources.Strings.pro_session_expired));
						ProjectUtil.startActivityWithExtras(ResultDetailNew.this, "ProAuthenticate", extras, false);
						return;
					}
					if(result != null){
						property = result;
					}					
					Logger.log("navigate to "+property.getStreet());
					refreshDetails();
				}

				@Override
				protected void runSearch() {
					if(direction==5){
						Analytics.logEvent("01-Property Details", "Selected", "Next Property");
						cursor.moveNext();
					}else{
						Analytics.logEvent("01-Property Details", "Selected", "Previous Property");
						cursor.movePrevious();
					}
				}
				
			};
			// Replaces the splash text that the constructor set with the generic splash string.
			splashSearch.setSplashText((String)(getResources().getText(AppResources.Strings.splash_text)));
			splashSearch.startSearch();	
			searchResults = null;
		}
	
	}
	
	
	
	@Override
	public void onBackPressed() {	
		
		super.onBackPressed();
		// The back event is logged after super, which has already started finishing the activity.
		Analytics.logEvent("01-Search Results List View", "Selected", "Back");
	}

	/**
	 * Routes taps by the view's id; ids not listed are ignored.
	 */
	public void onClick(View view) {
		int id = view.getId();
		if(id == AppResources.Ids.saveButton){
			saveProperty();
		}else if(id == AppResources.Ids.navigationButton){
			openDirections();
		}else if(id == AppResources.Ids.shareButton){
			shareProperty();
		}else if(id == AppResources.Ids.refineButton){
			Analytics.logEvent("01-Property Details", "Selected", "Refine");
			openRefineSearch();
		}else if(id == AppResources.Ids.headerAction){
			openMapView();
		}else if(id == AppResources.Ids.moreButton){
			// sends a menu key press so the options menu opens
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// Instrumentation's synchronous key methods cannot run on the main thread,
					// which is why this runs on a new thread.
					new Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_MENU);					
				}
			}).start();
			
		}else if(id == AppResources.Ids.callButton){
			contactAgent();
		}	
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must be called before any content is set, so it comes before the
		// early return and before refreshDetails sets the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		boolean disabled = ProjectUtil.checkAppKilled(this);
		if(disabled) return;
		imageLoader = Glide.with(this);
		Intent intent = getIntent();
		// Both positions default to 0. unitpos is used only when the node at searchpos is a
		// ResultPage, matching what saveProperty sends.
		int searchPositionRef = intent.getIntExtra("searchpos", 0); 
		int unitPosition = intent.getIntExtra("unitpos", 0);
		String chaccheParam = intent.getStringExtra("chacheParam");
		// A missing or unknown cache key leaves the results null. property then stays null, and
		// handleSessionState later shows the fetch error.
		cachedSearchResults = (SearchPage)AppCache.getInstance().get(chaccheParam);
		
		api = SearchService.getInstanceOrNull();
		ListingNode itemObj = null;
		if(cachedSearchResults !=null){
			itemObj = cachedSearchResults.getChild(searchPositionRef);
		}
		if(itemObj !=null && itemObj instanceof Listing ){
			property = (Listing)itemObj; 
		}else if(itemObj !=null && itemObj instanceof ResultPage){
			itemObj = itemObj.getChild(unitPosition);
			property = (Listing)itemObj;
		}
		if(property == null){
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu is built while a search is running.
		if(SplashSearch.searchInProgress){
			return false;
		}
		menu.add(0, 9, 1, "Contact").setIcon(ProjectUtil.createScaledDrawable(getApplicationContext(), AppResources.Drawables.btn_contact_off, 70, 70));
		// The Area item exists only when the build flag string parses as true. The toast appears
		// for users with fewer than three logins.
		if(Boolean.parseBoolean(getString(AppResources.Strings.is_c21_build))){
			menu.add(0, 5, 1, "Area").setIcon(ProjectUtil.createScaledDrawable(getApplicationContext(), AppResources.Drawables.area, 70, 70));
			if(RatingManager.getLoginCount(this) < 3){
				Toast toast = Toast.makeText(this, getResources().getString(AppResources.Strings.area_toast_prompt), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
		menu.add(0, 2, 3, "Refine").setIcon(ProjectUtil.createScaledDrawable(getApplicationContext(), AppResources.Drawables.btn_refine_off, 70, 70));
		// Save is offered only when acceptAll allows the application type.
		if(ProjectUtil.acceptAll(SearchService.getInstanceOrNull().getApplicationType())){
			menu.add(0, 1, 4, "Save").setIcon(ProjectUtil.createScaledDrawable(getApplicationContext(), AppResources.Drawables.btn_save_off, 70, 70));
		}
		if(ProjectUtil.canOpenMaps(this)){
			menu.add(0, 8, 6, "Navigate").setIcon(ProjectUtil.createScaledDrawable(getApplicationContext(), AppResources.Drawables.btn_nav_off, 70, 70));
		}
		menu.add(0, 3, 5, "Share").setIcon(ProjectUtil.createScaledDrawable(getApplicationContext(), AppResources.Drawables.btn_share_off, 70, 70));
		menu.add(0, 4, 7, "Home").setIcon(ProjectUtil.createScaledDrawable(getApplicationContext(), AppResources.Drawables.btn_home_off, 70, 70));
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return handleMenuAction(item.getItemId());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(workerThread != null && workerThread.isAlive()){
			workerThread.interrupt();
		}
	}
	
	/**
	 * Returning false while a search runs stops the menu from opening on top of the splash.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return !SplashSearch.searchInProgress;
	}
	
	/**
	 * Ends the analytics session begun in onStart.
	 */
	@Override
	public void onStop(){
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	public void shareProperty(){
		Analytics.logEvent("01-Property Details", "Selected", "Share");
		showShareSheet(this, property.getSource(), property);
	}
	
	
	
	/**
	 * Overwrites the shared search address with this listing's street, zip, city and state; a null
	 * listing leaves it unchanged.
	 */
	public void setSearchLocation(){
			if(property != null){
		ProjectUtil.clearSearchAddress();
		ProjectUtil.searchAddress.setStreet(property.getStreet());
		ProjectUtil.searchAddress.setZip(property.getZip());
		ProjectUtil.searchAddress.setCity(property.getCity());
		ProjectUtil.searchAddress.setState(property.getState());
		}
	}
	
	/**
	 * Reapplies the header theme. The onResume that follows rebuilds the whole screen anyway.
	 */
	@Override
	public void onRestart() {		
		super.onRestart();
		setupHeaderBar();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Every resume triggers a full rebuild, so changes made on login, save or share screens
		// show up on return.
		refreshDetails();
	}
	
	@Override
	public void onStart(){		
		super.onStart();
		// 30 * 60 * 1000 is 1,800,000 ms, so a return within 30 minutes continues the same
		// analytics session.
		new FlurryAgent.Builder().withContinueSessionMillis(30 * 60 * 1000).build(this, getString(AppResources.Strings.flurry_key));
		FlurryAgent.onStartSession(this);
	}
	
	/**
	 * Gallery adapter over the listing's photo tags. Items are identified only by position, and
	 * getItem always returns null.
	 */
	private class PhotoAdapter extends BaseAdapter {
		

		@Override
		public int getCount() {
			return property.getTagCount();
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewgroup) {
			
			// Recycled views are reused; only newly needed cells are inflated.
			if (view == null) {
				view = View.inflate(viewgroup.getContext(), AppResources.LayoutIds.photo_downloading_layout, null);								
			}
			final View progressBar = view.findViewById(AppResources.Ids.progressBarLayout);
			ImageView image = (ImageView)view.findViewById(AppResources.Ids.thumb);
			final ImageView markerIndicator = (ImageView)view.findViewById(AppResources.Ids.markerIndicator);
			markerIndicator.setVisibility(View.GONE);
			// The wish-list marker is hidden first, then shown only on the first photo when an
			// extra indicator of type "WLL" exists.
			if(i==0){
				Indicators indicators = property.getExtraIndicators();
				Collection<Indicator> wishList = (indicators != null)?indicators.getIndicators():null;
				if(wishList != null && wishList.size() >0){
					for(Indicator indicator:wishList){
						if("WLL".equalsIgnoreCase(indicator.getType())){
							markerIndicator.setVisibility(View.VISIBLE);
						}
					}
				}
			}
			
			TextView imageCount = (TextView)view.findViewById(AppResources.Ids.imageCount);
			imageCount.setText(new StringBuilder().append(i + 1).append(" ").append(getString(AppResources.Strings.of_str)).append(" ").append(getCount()).toString());
			// Example for a 1080 px screen: the thumbnail is 540 by 405 px, and the request adds
			// height=135, width=180 and quality=0.5, so a smaller image is downloaded than the
			// view's size.
			image.getLayoutParams().width = ProjectUtil.screenWidth/2;
			image.getLayoutParams().height = (int)(ProjectUtil.screenWidth/2 * 0.75F);
			String url = property.getTag(i);
			
			if(url != null){
				StringBuilder sb = new StringBuilder(url);
				sb.append("&height=").append((int)(ProjectUtil.screenWidth/6 * 0.75F));
				sb.append("&width=").append(ProjectUtil.screenWidth/6);
				sb.append("&quality=").append("0.5");
				Log.i("Image Download", sb.toString());
				// A corner mask made from the listing's summary is applied as a transform to each
				// thumbnail.
				PositionedCrop corner = ProjectUtil.createCornerMask(getApplicationContext(), property.getSummary());						
				RequestManager requestManager = Glide.with(getApplicationContext());				
				requestManager.load(sb.toString()).transform(corner).listener(new RequestListener<Drawable>(){
					@Override
					public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
						progressBar.setVisibility(View.GONE);
						// Returning false lets Glide still deliver the result to the target. Both
						// success and failure hide the progress bar.
						return false;
					}
					@Override
					public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
						progressBar.setVisibility(View.GONE);
						return false;
					}					
				}).into(image);			
			}else{
				// With no URL for this position, the progress bar stays visible and no load
				// starts.
				progressBar.setVisibility(View.VISIBLE);
			}
				
			return view;
		}
}
	
	public class PhotoClickListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> adapterview, View photoView, int i, long l) {
			// The tapped gallery position is passed on as the start photo of the slide show.
			openPhotoShow(i);
			
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> adapterview, View view, int i, long l) {
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Only logged; no cached data is released here.
		Logger.log("LOW MEMORY CALLED");
	}
	
	/**
	 * Overwrites session with the property's source when it has one, and applies the header
	 * colour, logo and contact button from the session theme.
	 */
	protected void setupHeaderBar(){
		ViewGroup container = (ViewGroup)findViewById(AppResources.Ids.HeaderBar);
		// Does nothing when the current layout has no header bar.
		if(container != null){
			BrandTheme provider = (property != null)?property.getSource():null;
			if(provider != null){ session = provider; }
			if(session != null){	 				
				View commandButton = findViewById(AppResources.Ids.headerBackAction);
				// The light back icon goes on dark header colours and the dark icon on light ones.
				if(commandButton != null && commandButton instanceof ImageView){
					((ImageView)commandButton).setImageResource(ProjectUtil.isDarkColor(session.getHeaderColor())?AppResources.Drawables.header_back:AppResources.Drawables.header_back_dark);
				}
				int headerColor = session.getHeaderColor();
				container.setBackgroundColor(headerColor);				
		    	
		    	String url = session.getImageUrl();
		    	ImageView logoView = (ImageView)container.findViewById(AppResources.Ids.headerimage);
		    	if(url != null && url.length() >0){		    	
			    	RequestManager requestManager = Glide.with(getApplicationContext());
		    		// DiskCacheStrategy.NONE keeps the logo out of Glide's disk cache, so changes
		    		// on the server show up on a later load.
		    		requestManager.load(url).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(AppResources.Drawables.login_header).into(logoView);	
			    }
		    	
		    	
		    	// On a light header the map button is switched to its dark icon so it stays
		    	// visible.
		    	if(!ProjectUtil.isDarkColor(headerColor)){
		    		ImageView mapButton = (ImageView)container.findViewById(AppResources.Ids.headerAction);
		    		mapButton.setImageResource(AppResources.Drawables.map_dark);
		    	}
				
					View callLayout = container.findViewById(AppResources.Ids.call);
					if(callLayout != null){
						callLayout.setOnClickListener(new android.view.View.OnClickListener() {
			                public void onClick(View view)
			                {
			                	Analytics.logEvent("01-Property Details", "Selected", "Contact");
			                	// Reads session when tapped, so the sheet uses whichever theme was
			                	// assigned most recently.
			                	ProjectUtil.showContactSheet(ResultDetailNew.this, session ,property, "P");
			                }
			            });	
					}
			}
		}
	}
}
