/*
 * Shows one listing taken from a SearchPage that an earlier screen stored in AppCache, and
 * rebuilds the whole screen from that Listing each time the user steps to a neighbouring one.
 * onCreate resolves the Listing from the intent positions and passes it to displayProperty.
 * displayProperty checks it, records the brand colours and current listing in fields, then fills
 * the header, navigation bar, photos, open-house banner, price block and a dynamic detail area
 * built from the listing's PropertyData headers. Navigation, sharing, open-house and refine
 * actions use SplashSearch subclasses: runSearch stores a result in a field of the anonymous
 * subclass, and onSearchSuccess acts on it. Several other screens are reached by putting an object
 * into AppCache under a key and passing that key as the "chacheParam" extra.
 */
package com.lorranix.android.results.details;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.flurry.android.FlurryAgent;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.lorranix.android.AppActivity;
import com.lorranix.android.Logger;
import com.lorranix.android.api.BrandTheme;
import com.lorranix.android.api.DataProvider;
import com.lorranix.android.api.OptionCatalog;
import com.lorranix.android.api.SearchService;
import com.lorranix.android.config.AppResources.Color2;
import com.lorranix.android.config.AppResources.Drawables;
import com.lorranix.android.config.AppResources.Ids;
import com.lorranix.android.config.AppResources.LayoutIds;
import com.lorranix.android.config.AppResources.Strings;
import com.lorranix.android.listing.Listing;
import com.lorranix.android.listing.ListingCursor;
import com.lorranix.android.listing.ListingNode;
import com.lorranix.android.listing.ResultPage;
import com.lorranix.android.listing.SearchPage;
import com.lorranix.android.results.PhotoPagerAdapter;
import com.lorranix.android.results.ResultsCallback;
import com.lorranix.android.results.SearchResults;
import com.lorranix.android.search.SplashSearch;
import com.lorranix.android.util.AppCache;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.widget.CustomTextView;
import com.lorranix.android.xml.ActionItem;
import com.lorranix.android.xml.ContentData;
import com.lorranix.android.xml.ContentHeader;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.Email;
import com.lorranix.android.xml.Header;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.OpenHouseSchedules;
import com.lorranix.android.xml.PropertyData;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.Share;
import com.lorranix.android.xml.SubHeader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shows one listing taken from a cached SearchPage and lets the user step to neighbouring
 * listings, share, save, map or add an open house to a calendar.
 */
public class ResultDetailV2 extends AppActivity implements ResultsCallback {
	/**
	 * Page of results read from AppCache in onCreate; it stays null when the cache lookup misses.
	 * It supplies the result count and search id, and it is handed on to the map and save screens.
	 */
	SearchPage resultList=null;
	/**
	 * Both listeners are created once and reattached by populateNavigation on every render. The
	 * previous listener passes 6, which onClick treats as "previous" because it is not 5.
	 */
	PropertyNavListener previousListener = new PropertyNavListener(6, this);
	PropertyNavListener nextListener = new PropertyNavListener(5, this);
	
	/**
	 * The listing on screen; displayProperty replaces it on each navigation, and every action
	 * handler reads it.
	 */
	protected Listing currentProperty;
	private boolean paused;
	protected RequestManager imageLoader;
	protected SearchService searchService=null;
	/**
	 * Brand theme of the current listing, set in displayProperty before the header is populated.
	 * The share and calendar requests read its brand code, and populateHeaderBar reads its image
	 * URL.
	 */
	private BrandTheme branding;
	/**
	 * Positions read from the intent; onSave writes the same two keys back out for the save
	 * screen.
	 */
	int searchPosition = 0;
	int unitPosition = 0 ;
	/**
	 * Assigned in populatePhotos, so nextImage, previousImage and bigPhoto depend on a listing
	 * having been displayed first.
	 */
	private ViewPager photoPager=null;
	protected PagerAdapter photoAdapter;
	/**
	 * Search type from the intent; it is passed back to the address search after a sort option is
	 * picked.
	 */
	private int searchType;
	/**
	 * Derived in displayProperty from the brand's primary and text colours, or from app resources
	 * when the listing has no brand.
	 */
	int backgroundColor ;
	int textColor;
	
	/**
	 * Next id for a collapsible section. It starts at 99, is incremented once per section title
	 * and is never reset, so ids stay distinct across renders within one activity instance.
	 */
	int sectionIdCounter = 99;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When checkAppKilled reports true, onCreate returns before any layout is set or any field
		// is filled.
		if (ProjectUtil.checkAppKilled(this)) {
			return;
		}
		// A window feature must be requested before setContentView, which is why this comes first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// searchpos indexes the result page; unitpos indexes the unit inside a grouped ResultPage
		// entry and is only used for such entries.
		searchPosition =   getIntent().getIntExtra("searchpos", 0);
		unitPosition =   getIntent().getIntExtra("unitpos", 0);
		// AppCache key of the result page. The extra name is spelled "chacheParam" here and in
		// every extras map this class builds.
		String cacheParam = getIntent().getStringExtra("chacheParam");  
		searchType =   getIntent().getIntExtra("searchtype", 0);
		// The cached value is cast to SearchPage; a missing key leaves resultList null.
		resultList = (SearchPage) AppCache.getInstance().get(cacheParam);

		// Reuses the existing SearchService instance when there is one and creates one from the
		// Application otherwise.
		this.searchService = SearchService.getInstanceOrNull(); 
		if(this.searchService==null){
			this.searchService=SearchService.getInstance(getApplication());
		}
		
		// With no result page, currentProperty stays null, and displayProperty then shows the
		// failed-fetch error through handleLoadError.
		if (resultList != null) {
			ListingNode current = resultList.getChild(searchPosition);
			// Example: searchpos 3 and unitpos 1 where child 3 is a ResultPage gives the unit at
			// index 1 inside that group. A plain Listing at index 3 ignores unitpos.
			if (current instanceof Listing) {
				this.currentProperty = (Listing) current;
			} else if (current instanceof ResultPage) {
				// a grouped entry: pick the unit inside it
				current = current.getChild(unitPosition);
				this.currentProperty = (Listing) current;
			}
		}
		// A Glide RequestManager tied to this activity, used for the header logo and the
		// action-row images.
		imageLoader = Glide.with(this);
		setContentView(LayoutIds.result_detail_v2);
		
		// Runs after setContentView because displayProperty and its helpers look up views from
		// this layout.
		displayProperty(this.currentProperty);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		this.paused = true;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The Flurry builder is configured before the session starts. A continue window of 1800000
		// ms (thirty minutes) lets a return within that time resume the same session.
		new FlurryAgent.Builder().withContinueSessionMillis(1800000).build(this, getString(Strings.flurry_key));
		FlurryAgent.onStartSession(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Ends the analytics session opened in onStart.
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		this.paused = false;
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		Log.i("Restore", "onRestoreInstanceState: " + this.toString());
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Only logs. Nothing is written to outState, so a recreated activity rebuilds its state from
	 * the intent extras and AppCache in onCreate.
	 */
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		Log.i("Restore", "onSaveInstanceState: " + this.toString());
	}


	/**
	 * Builds the white remarks and disclaimer block. Text that is null or shorter than 10
	 * characters is replaced by an empty string; longer text is trimmed and rendered as HTML. For
	 * example, "Sold" (4 characters) shows nothing. The logo is set only when a bitmap is given.
	 */
	protected ViewGroup createDisclaimerView(final String text, Bitmap logo) {
		final int dpImagWidth = ProjectUtil.getSquareImageSize();
		ViewGroup vg = (ViewGroup) View.inflate(this, LayoutIds.disclimer_view, null);
		vg.setBackgroundColor(Color.WHITE);
		String txt = "";
		if (text != null && text.length() >= 10) {
			txt = text.trim();
		}
		TextView tv = (TextView) vg.findViewById(Ids.discText);
		ProjectUtil.setHtmlText(tv, txt, this);
		tv.setTextColor(Color.BLACK);
		if (logo != null) {
			ImageView img = (ImageView) vg.findViewById(Ids.brlogo);
			img.setImageBitmap(logo);
		}
		return vg;
	}

	/**
	 * Click listener for the previous and next buttons. It moves the current listing's cursor
	 * inside a SplashSearch and redisplays whatever listing the cursor lands on.
	 */
	class PropertyNavListener implements View.OnClickListener{
		private final int direction;
		private final Activity activity;

		public PropertyNavListener(final int direction, final Activity parent) {
			this.activity = parent;
			this.direction=direction;
		}

		@Override
		public void onClick(View arg0) {
			// The cursor is taken from the listing shown at click time. The anonymous search below
			// captures it, so both the move and the read act on the same cursor.
			final ListingCursor cursor = currentProperty.getCursor();

			// direction 5 is next, anything else is previous
			String progressMessage = getString(Strings.retrieving_str) +" " +
					(direction==5 ? getString(Strings.next_str): getString(Strings.previous_str))
						+" " + getString(Strings.property_str);
			new SplashSearch(this.activity, 1,progressMessage){
				@Override
				protected void runSearch() {
					if(direction==5){
						Analytics.trackEvent("01-Property Details", "Selected", "Next Property");
						Logger.log("Clicked Next Property");
						cursor.moveNext();
					}else{
						Analytics.trackEvent("01-Property Details", "Selected", "Previous Property");
						Logger.log("Clicked Prev Property.");
						cursor.movePrevious();
					}
				}
				@Override
				protected void onSearchSuccess() {
					// After the move, the cursor's current node is cast to Listing. A null result
					// leaves the screen as it was.
					Listing l = (Listing) cursor.getCurrent();
					if(l!=null){
						Logger.info("navigate to " +l.getStreet());
						displayProperty(l);
					}
				}
			}.startSearch();
		}
		
	}

	/**
	 * Opens the combined results screen in view mode 2 (passed as defaultView), positioned on this
	 * listing's entry. The result page is shared through AppCache under "searchresults".
	 */
	protected void showOnMap() {
		Logger.log("Clicked Show on MAP");
		Analytics.trackEvent("01-Property Details", "Selected", "Map");
		
		// For a unit inside a grouped ResultPage, the position is the group's index, not the
		// unit's. Example: unit 1 of the group at index 3 gives pos 3.
		int pos = findTopLevelItem((ListingNode)currentProperty).indexInParent;
		AppCache.getInstance().put("searchresults", this.resultList);
		Map<String, Object> extras = new HashMap<String, Object>();
		extras.put("defaultView", 2);
		extras.put("searchtype", resultList.getSearchId());
		extras.put("position", pos);
		extras.put("chacheParam", "searchresults");
		Intent intent = ProjectUtil.createActivityIntent(this, "CombinedResultScreen", extras);
		// CLEAR_TOP together with finish() removes this detail screen, so going back does not
		// return to it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Opens the full-screen gallery at the given page, but only when the current listing reports
	 * hasTags. The listing is passed through AppCache under "details".
	 */
	protected void showPhotoGallery(final int pos) {
		if(currentProperty!=null && currentProperty.hasTags()){
			Logger.log("Show Big photo Gallery");
			Map<String, Object> extras = new HashMap<String, Object>();
			extras.put("searchtype", SearchResults.getCurrentSearchType());
			extras.put("position", pos);
			AppCache.getInstance().put("details", this.currentProperty);
			extras.put("chacheParam", "details");
			ProjectUtil.startActivityWithExtras(this, "PhotoShow", extras, false);
			Analytics.trackEvent("01-Property Details", "Selected", "Photo Gallery");
		}
	}


	/**
	 * A label and icon pair for one share row. The label is also the value the click handler
	 * matches on.
	 */
	class ShareOption{
		String label;
		int iconResId;
		public ShareOption(String label, int iconResId) {
			super();
			this.label = label;
			this.iconResId = iconResId;
		}
		public String getLabel() {
			return label;
		}
		public int getIconResId() {
			return iconResId;
		}
	}

	/**
	 * Builds a bottom sheet of share options. Text message appears only when isLocationReady is
	 * true, Email always appears, and Facebook and Twitter appear unless the application type is
	 * RECENTLY_SOLD. A row click cancels the sheet, logs analytics and starts the matching share
	 * flow.
	 */
	public void showShareSheet(Activity pa, BrandTheme branding2,
			final Listing listing ) {
		final List<ShareOption> options = new ArrayList<ShareOption>();
		// The brand name, when present, adds a third analytics event for each share.
		String summary = branding2!=null ? branding2.getName(): null;
		if (ProjectUtil.isLocationReady(getApplicationContext())) {
			options.add(new ShareOption(getString(Strings.text_message), Drawables.text_broker_v2));
		}
		options.add(new ShareOption(getString(Strings.email_str), Drawables.email_broker_v2));
		if (!"RECENTLY_SOLD".equalsIgnoreCase(this.searchService.getApplicationType())) {
			options.add(new ShareOption(getString(Strings.facebook_str), Drawables.popup_facebook));
			options.add(new ShareOption(getString(Strings.twitter_str), Drawables.popup_twitter));
		}

		View view = View.inflate(this, LayoutIds.contact_title_view_v2, null);
		TextView tv = (TextView) view.findViewById(Ids.titleMessage);
		tv.setText(Strings.share_this_property);
		final BottomSheetDialog sheet = new BottomSheetDialog(this);
		ListView lv = (ListView) view.findViewById(Ids.contactOptions);
		final String summaryName = summary;
		// The ArrayAdapter fills textView1 itself. getView then overrides the label and icon from
		// the matching ShareOption and shortens long labels to one line with an ellipsis.
		lv.setAdapter(new ArrayAdapter <ShareOption>(  this 
				, LayoutIds.simple_image_text_item
				, Ids.textView1
				, options) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				ShareOption opt = options.get(position);
				TextView tv = (TextView) view.findViewById(Ids.textView1);
				ImageView img = (ImageView) view.findViewById(Ids.imageView1);
				tv.setSingleLine();
				tv.setEllipsize(TextUtils.TruncateAt.END);
				tv.setText(opt.getLabel());
				img.setImageResource(opt.getIconResId());
				LinearLayout.LayoutParams par = (LinearLayout.LayoutParams) img
						.getLayoutParams();
				// The icon's left margin is a third of the screen width; for example, a
				// screenWidth of 1080 gives 360.
				par.setMargins(ProjectUtil.screenWidth/3, 0, 0, 0);

				return view;
			}

		});
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(final AdapterView<?> parent, final View item,
					final int position, final long id) {
				sheet.cancel();
				// The choice is found by comparing the row label with the same string resources
				// used to build the list, so each label must differ from the others.
				String name = options.get(position).getLabel();
				if (getString(Strings.text_message).equals(name)) {
					Analytics.trackEvent("01-Property Details", "Share", "Text Message");
					Analytics.trackEvent("01-Share by Screen", "Text", "Property Details");
					if (summaryName != null) {
						Analytics.trackEvent("01 - Share Summary Linked/Brand Apps", "Text", summaryName);
					}
					shareViaText(listing);
				} else if (getString(Strings.email_str).equals(name)) {
					Analytics.trackEvent("01-Property Details", "Share", "Email");
					Analytics.trackEvent("01-Share by Screen", "Email", "Property Details");
					if (summaryName != null) {
						Analytics.trackEvent("01 - Share Summary Linked/Brand Apps", "Email", summaryName);
					}
					shareViaEmail(listing);
				} else if (getString(Strings.facebook_str).equals(name)) {
					Analytics.trackEvent("01-Property Details", "Share", "Facebook");
					Analytics.trackEvent("01-Share by Screen", "Facebook", "Property Details");
					if (summaryName != null) {
						Analytics.trackEvent("01 - Share Summary Linked/Brand Apps", "Facebook", summaryName);
					}
					shareViaFacebook(listing);
				} else if (getString(Strings.twitter_str).equals(name)) {
					Analytics.trackEvent("01-Property Details", "Share", "Twitter");
					Analytics.trackEvent("01-Share by Screen", "Twitter", "Property Details");
					if (summaryName != null) {
						Analytics.trackEvent("01 - Share Summary Linked/Brand Apps", "Twitter", summaryName);
					}
					shareViaTwitter(listing);
				}
			}
		});
		View cview = view.findViewById(Ids.cancelContact);
		cview.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(final View arg0) {
				sheet.cancel();
			}
		});
		sheet.setContentView(view);

		BottomSheetBehavior mBottomSheetBehavior;
		// The bottom-sheet behaviour is read from the content view's parent, which exists only
		// after setContentView, so this must follow it. A peek height of 2000 px opens the sheet
		// mostly expanded.
		mBottomSheetBehavior = BottomSheetBehavior.from((View)view.getParent());
		mBottomSheetBehavior.setPeekHeight(2000);
		
		sheet.show();

	}
	/**
	 * Styles the header bar from the listing's brand. Dark variants of the map and back icons are
	 * used on light header colours. The brand logo is loaded into the header and opens the contact
	 * sheet when tapped. The map icon opens showOnMap.
	 */
	protected void populateHeaderBar(final Listing prop) {
		ViewGroup header = (ViewGroup) findViewById(Ids.HeaderBar);
		if (header != null) {
			// With no brand source, only the default map icon is set and no click listeners are
			// attached.
			BrandTheme b = prop != null ? prop.getSource() : null;
			ImageView img = (ImageView) header.findViewById(Ids.headerAction);
			img.setImageResource(Drawables.map);
			if (b != null) {
				// isDarkColor decides the icon set: a light header gets the dark icons, and a dark
				// header keeps the light ones.
				if (!ProjectUtil.isDarkColor(b.getHeaderColor())) {
					img.setImageResource(Drawables.map_dark);
				}
				View backimage = findViewById(Ids.headerBackAction);
				if (backimage != null && backimage instanceof ImageView) {
					
					if (ProjectUtil.isDarkColor(b.getHeaderColor()))
						((ImageView) backimage)
								.setImageResource(Drawables.header_back);
					else
						((ImageView) backimage)
								.setImageResource(Drawables.header_back_dark);
				}

				header.setBackgroundColor(b.getHeaderColor());
				// Reads the branding field, not b. displayProperty sets branding from the same
				// getSource call before this runs, so the two refer to the same theme.
				String imgUrl = branding.getImageUrl();
				if (imgUrl != null && imgUrl.length() > 0) {
					ImageView logoview = (ImageView) header
							.findViewById(Ids.headerImage);
					// DiskCacheStrategy.NONE keeps the logo out of Glide's disk cache, so it is
					// fetched again rather than read from disk.
					imageLoader.load(imgUrl)
							.placeholder(Drawables.login_header)
							.diskCacheStrategy(DiskCacheStrategy.NONE)
							.into(logoview);
					final Listing lisitng = prop;
					logoview.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(final View arg0) {
							contactAgent(lisitng);
						}
					});
				}
				View viewById = findViewById(Ids.headerAction);
				viewById.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						showOnMap();
					}
				});
			}
		}
	}
	
	
	
	/**
	 * Opens the share sheet for the listing on screen, using its own brand for the analytics name.
	 */
	public void shareProperty() {
		 
		Analytics.trackEvent("01-Property Details", "Selected", "Share");
		showShareSheet(ResultDetailV2.this, currentProperty.getSource(), currentProperty);
	}
	
	/**
	 * Fetches a prepared email for the listing and brand, then opens an email chooser. When the
	 * response or its Email is null, the chooser opens with no recipient, subject or body.
	 */
	protected void shareViaEmail(final Listing listing) {
		Logger.log("Clicked Share via email.");
		SplashSearch search = new SplashSearch(this, 1,getString(Strings.fetch_info)) {
			private Email email=null;
			@Override
			protected void runSearch() {
				Response res = searchService.getEmailListingFriend(listing.getListingUrl(), branding.getBrandCode());
				if(res!=null){
					email=res.getEmail();
				}
			}
			@Override
			protected void onSearchSuccess() {
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("application/octet-stream");
				if(email!=null){
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, email.getTo());
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, email.getBody());            
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, email.getSubject());
				}
				ProjectUtil.startEmailChooser(ResultDetailV2.this, emailIntent, false);
			}
		};
		search.startSearch();
	}

	/**
	 * Fetches a share text for the listing, with a placeholder supplied by ProjectUtil, and opens
	 * the SMS app with that text and no recipient.
	 */
	void shareViaText(final Listing listing) {
		Logger.log("Clicked Share via Text.");
		SplashSearch search = new SplashSearch(this, 1,getString(Strings.fetch_info)) {
			private String text= "";
			@Override
			protected void runSearch() {
				
				text = searchService.getTextListingMessage(listing.getListingUrl(),ProjectUtil.getEmptyPlaceholder(ResultDetailV2.this),branding.getBrandCode());
			}
			@Override
			protected void onSearchSuccess() {
			
				ProjectUtil.sendSmsWithoutRecipient(ResultDetailV2.this, text);
			}
		};
		search.startSearch();
	}
	
	/**
	 * Requests the shared body with code "T" and passes its message to Twitter. A null message
	 * skips the share.
	 */
	private void shareViaTwitter(final Listing listing) {
		Logger.log("Clicked Share via Twitter.");
		SplashSearch search = new SplashSearch(this, 1,getString(Strings.fetch_info)) {
			private String message=null;
			@Override
			protected void runSearch() {
				message = searchService.getTextListingBodyShared(listing.getListingUrl(), "T",  branding.getBrandCode()).getMessage();
			}
			@Override
			protected void onSearchSuccess() {
			
				if(message!=null){
					ProjectUtil.shareOnTwitter(ResultDetailV2.this, message);
				}
			}
		};
		search.startSearch();
		
	}
	
	/**
	 * Requests the listing body with code "F". Facebook receives the Share's message and URL only
	 * when the response carries a Share.
	 */
	private void shareViaFacebook(final Listing listing) {
		Logger.log("Clicked Share via Facebook.");
		SplashSearch search = new SplashSearch(this, 1,getString(Strings.fetch_info)) {
			private Share share=null;
			@Override
			protected void runSearch() {
				Response message = searchService.getEmailListingBody(listing.getListingUrl(), "F", branding.getBrandCode());
				share=message!=null?message.getShare():null;
			}
			@Override
			protected void onSearchSuccess() {
				if(share!=null){
					String url=share.getUrl();
					ProjectUtil.shareOnFacebook(ResultDetailV2.this, share.getMessage(), url);
				}
			}
		};
		search.startSearch();
	}
	
	/**
	 * Routes button clicks by view id; any id not listed here does nothing.
	 */
	public void onClick(View v) {
		int id = v.getId();
		if (id == Ids.callButton) {
			contactCurrentProperty();;
		} else if (id == Ids.sortButton) {
			showSortDialog();
		}  else if (id == Ids.refineButton) {
			refineSearch();
		} else if (id == Ids.shareButton) {
			shareProperty();
		} else if (id == Ids.saveButton) {
			onSave();
		} else if (id == Ids.navigationButton) {
			navigateToProperty();
		}
	}

	private void contactCurrentProperty() {
		contactAgent(currentProperty);
	}
	 

	/**
	 * ViewPager clamps the index to its page range, so on the last photo this call stays put;
	 * previousImage behaves the same way on the first photo.
	 */
	public void nextImage(View v) {
		photoPager.setCurrentItem(photoPager.getCurrentItem() + 1);
	}

	public void previousImage(View v) {
		photoPager.setCurrentItem(photoPager.getCurrentItem() - 1);
	}
	
	/**
	 * Renders a listing, or stops after an error dialog when handleLoadError returns true. The
	 * order matters: branding is set before populateHeaderBar reads it, and currentProperty is set
	 * before the helpers and later click handlers use it.
	 */
	private void displayProperty(final Listing prop) {
		if (handleLoadError(prop)) {
			return;
		}

		this.branding = prop != null ? prop.getSource() : null;
		// Without a brand, both colours fall back to the app background and app text colour
		// resources.
		backgroundColor  = branding!=null?branding.getPrimaryColor(): getResources().getColor(Color2.app_background);
		textColor = branding!=null?branding.getTextColor(): getResources().getColor(Color2.app_text_color);
		findViewById(Ids.commandLayout).setBackgroundColor(Color.BLACK);
		
		this.currentProperty=prop;
		Logger.log("Currently viewing listing: " + currentProperty.formatAddress());
		View mainLayout = (View) findViewById(Ids.screenArea);
		mainLayout.setBackgroundColor(Color.WHITE);
		populateHeaderBar(prop);
		populateNavigation(prop);
		populatePhotos(prop);
		populateOpenHouse(prop);
		populatePriceInfo(prop);
		populateDetailLayout(prop);
	}

	
	/**
	 * The dynamic area is cleared first because navigation renders a new listing into the same
	 * container. It is rebuilt in this order: the pre-approval block, the property headers, then
	 * the remarks and disclaimer at the bottom.
	 */
	private void populateDetailLayout(final Listing prop) {
		ViewGroup dynamicLlayout = (ViewGroup) findViewById(Ids.dynamicDetailLayout);
		dynamicLlayout.removeAllViews();
		addPreApprovalSection(dynamicLlayout, prop);
 
		addPropertyHeaders(dynamicLlayout, prop);
		
		
		addSummaryRow(dynamicLlayout, prop);
	}

	private void addSummaryRow(ViewGroup dynamicLlayout, final Listing prop) {
		// The remarks go through createDisclaimerView, so remarks shorter than 10 characters are
		// shown empty.
		ViewGroup createDisclaimerView = createDisclaimerView(prop.getRemarks(), prop.getBitmap());
		createDisclaimerView.setPadding(ProjectUtil.dpToPx(5.0F), 0, ProjectUtil.dpToPx(5.0F), 0);
		dynamicLlayout.addView(createDisclaimerView);
	}

	/**
	 * Walks the property headers in order. A "display" header adds a collapsible title and a new
	 * section id; an "action" header adds an action row. Every header's sub-headers then go into a
	 * container with the most recent section id. Example on the first render: [display Interior,
	 * action X, display Exterior] gives id 99 to Interior's and X's containers and id 100 to
	 * Exterior's.
	 */
	private void addPropertyHeaders(ViewGroup dynamicLlayout,
			final Listing prop) {
		PropertyData propertyData = prop.getPropertyData();
		if(propertyData!=null){
			List<Header> headers = propertyData.getHeaders();
			// Sub-headers that come before any display header get id 0, which no section title
			// toggles.
			int sectionId = 0;
			for (Header header : headers) {
				if("display".equalsIgnoreCase(header.getType())){
					sectionId = addSectionTitle( dynamicLlayout, header.getDisplayName());
					Log.d("ResultDetailV2", "updateHeadersData: propertysearch "+header.getDisplayName());
				} else if("action".equalsIgnoreCase(header.getType())){
					final ActionItem actionItem = header.getActionItem();
					addActionItem(dynamicLlayout, actionItem);
				}
				List<SubHeader> subHeaders = header.getSubHeaders();
				addSubHeaders(dynamicLlayout, subHeaders,sectionId);
			}
		}
	}

	/**
	 * Adds one tappable row for an action item; a null item adds nothing. A tap opens actionValue
	 * in the web view with a header (WEBVIEW), without a header (WEBVIEW_NO_HEADER) or in the
	 * browser (BROWSER). Other types do nothing.
	 */
	private void addActionItem(ViewGroup layout, final ActionItem actionItem) {
		if(actionItem==null)
			return;
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(LayoutIds.property_detail_action_section, null, false);
		final String displaytext = actionItem.getDisplaytext();
		final String actionValue = actionItem.getActionvalue();
		final String actionType = actionItem.getType();
		// getImage() must return non-null for any action item that reaches this point.
		final String imageURL = actionItem.getImage().getImageURL();
		TextView title = (TextView) view.findViewById(Ids.section_title);
		title.setText(displaytext);
		ImageView actionImage = (ImageView) view.findViewById(Ids.action);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("ResultDetailV2", "Action Value "+actionValue);
				Log.i("ResultDetailV2", "Action Type "+actionType);
				if("WEBVIEW".equalsIgnoreCase(actionType)){
					ProjectUtil.openWebViewScreen(ResultDetailV2.this, actionValue, false,true);
				}else if ("WEBVIEW_NO_HEADER".equalsIgnoreCase(actionType)){
					ProjectUtil.openWebViewScreen(ResultDetailV2.this, actionValue, false,false);
				}
				else if ("BROWSER".equalsIgnoreCase(actionType)){
					ProjectUtil.openInBrowser(ResultDetailV2.this, actionValue);
				}
			}
		});
        // The image size is requested through query parameters computed from 30 and 120 with
        // dpToPx. For example, results of 60 and 240 give imageURL + "?height=60&width=240".
        imageLoader.load(imageURL+"?height=" + ProjectUtil.dpToPx(30.0F)+"&width="+ProjectUtil.dpToPx(120.0F))
        .into(actionImage);
		layout.addView(view);
	}

	/**
	 * Puts the sub-headers into one vertical container whose id is the section id, so the section
	 * title can show or hide it. Action sub-headers are skipped. A named sub-header gets a
	 * subtitle followed by its content; an unnamed one contributes its content only. A null list
	 * adds nothing.
	 */
	private void addSubHeaders(ViewGroup layout, List<SubHeader> subHeaders, int sectionId) {
		if(subHeaders!=null){
			LinearLayout linearlayout=new LinearLayout(this);
			linearlayout.setOrientation(LinearLayout.VERTICAL);
			linearlayout.setId(sectionId);
			for (SubHeader subHeader : subHeaders) {
				if("action".equalsIgnoreCase(subHeader.getType())){
					Log.d("ResultDetailV2", "updateSubHeaders: propertysearch this is an action");
					continue;
				}
				if(subHeader.getDisplayName()!=null){
					addSubtitle(linearlayout, subHeader.getDisplayName());
					List<ContentHeader> contentHeaderList = subHeader.getContentHeader();
					if(contentHeaderList!=null && contentHeaderList.size()>0){
						for (ContentHeader contentHeader : contentHeaderList) {
							addContentHeader(linearlayout, contentHeader);
						}
					}
				}else{
					addContentHeaders(linearlayout, subHeader.getContentHeader());
				}
			}
			layout.addView(linearlayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * Adds each content header in list order; a null list only logs.
	 */
	private void addContentHeaders(ViewGroup layout, List<ContentHeader> contentHeaderList) {
		if(contentHeaderList!=null){
			for (ContentHeader contentHeader : contentHeaderList) {
				addContentHeader(layout, contentHeader);
			}
		}else{
			Log.d("ResultDetailV2", "updateContentHeader: contentHeaderList is null");
		}
	}

	/**
	 * Renders one content header according to its display style. "paragraph" uses only the first
	 * string. "table" adds one name/value row per map entry, in the map's iteration order.
	 * "indented list" joins the strings into a single value row. Other styles and a null header or
	 * cdata add nothing.
	 */
	private void addContentHeader(ViewGroup layout , ContentHeader contentHeader) {
		ContentData cdata =contentHeader!=null ? contentHeader.getCdata():null;
		if(cdata!=null){
			if("paragraph".equalsIgnoreCase(cdata.getDisplayStyle())){
				Log.d("ResultDetailV2", "updateContent: paragraph");
				if(cdata.getContentData()!=null && cdata.getContentData().size()>0){
					String paragraph = cdata.getContentData().get(0);
					addParagraphView(layout, paragraph);
				}
			}else if("table".equalsIgnoreCase(cdata.getDisplayStyle())){
				Log.d("ResultDetailV2", "updateContent: table");
				Map<String, String> lvContentDate = cdata.getlvContentDate();
				if(lvContentDate!=null){
					for(Map.Entry<String, String> entry : lvContentDate.entrySet()){
						View singleNameValueView = createNameValueView(entry.getKey(), entry.getValue());
						layout.addView(singleNameValueView);
					}
				}else{
					Log.e("ResultDetailV2", "updateContent: content is null for table elements");
				}
			}else if("indented list".equalsIgnoreCase(cdata.getDisplayStyle())){
				Log.d("ResultDetailV2", "updateContent: indented list");
				String displayName = contentHeader.getDisplayName();
				List<String> contentData = cdata.getContentData();
				// Example with "\n" as the separator: ["Pool","Spa"] builds "Pool\nSpa\n", and
				// dropping the last character leaves "Pool\nSpa".
				StringBuilder sb = new StringBuilder();
				String tokenNewLine = System.getProperty("line.separator");
				for (String string : contentData) {
					sb.append(string);
					sb.append(tokenNewLine);
				}
				sb.setLength(sb.length() - 1);
				View singleNameValueView = createNameValueView(displayName, sb.toString());
				layout.addView(singleNameValueView);
			}
		}
	}

	/**
	 * Adds a paragraph with a show-more toggle. The current button text decides the direction:
	 * "show more" expands to unlimited lines, and anything else collapses back to 4 lines.
	 */
	private void addParagraphView(ViewGroup layout, String paragraph) {
		 
		View moreContainer = View.inflate(this, LayoutIds.text_with_more,
				null);
		final TextView description = (TextView) moreContainer
				.findViewById(Ids.propertyDescription);
		description.setText(paragraph);
		final TextView showMoreButton = (TextView) moreContainer
				.findViewById(Ids.btShowmore);
		showMoreButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Compared case-insensitively against the show_more resource string, so the button
				// label itself is the toggle state.
				if (showMoreButton
						.getText()
						.toString()
						.equalsIgnoreCase(
								getString(Strings.show_more))) {
					description.setMaxLines(Integer.MAX_VALUE);
					showMoreButton
							.setText(Strings.show_less);
				} else {
					description.setMaxLines(4);
					showMoreButton
							.setText(Strings.show_more);
				}
			}
		});
		description.setTextColor(Color.BLACK);
		layout.addView(moreContainer);
	}

	/**
	 * Inflates a title/value row; both texts are set as given, including null.
	 */
	private View createNameValueView(String key, String value) {
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(LayoutIds.property_detail_single_name_value, null, false);
		TextView textView1 = (TextView) view.findViewById(Ids.item_title);
		textView1.setText(key);
		TextView textView2 = (TextView) view.findViewById(Ids.item_content);
		textView2.setText(value);
		return view;
	}

	private void addSubtitle(ViewGroup parent, String title) {
		LayoutInflater inflater = LayoutInflater.from(this);
		TextView singleNameValueView = (TextView) inflater.inflate(LayoutIds.property_detail_section_subtitle, null, false);
		singleNameValueView.setText(title);
		parent.addView(singleNameValueView);
	}


	// The returned id is given to the section's content layout; tapping the title toggles it.
	private int addSectionTitle(ViewGroup parent, String title) {
		// Post-increment, so the first call in an activity returns 99 and the next returns 100.
		// The id is stored as the title's tag and read back on click.
		final int sectionId = sectionIdCounter++;
		LayoutInflater inflater = LayoutInflater.from(this);
		View sectionTitle = inflater.inflate(LayoutIds.property_detail_section_title, null, false);
		TextView secondTitle = (TextView) sectionTitle.findViewById(Ids.section_title);
		secondTitle.setText(title);
		sectionTitle.setTag(sectionId);
		sectionTitle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The lookup searches the whole activity. It is null when the section had no
				// sub-headers, because no container then carries the id.
				View viewById = findViewById((int) v.getTag());
				if(viewById==null){
					return;
				}
				if(viewById.getVisibility()==View.GONE){
					viewById.setVisibility(View.VISIBLE);
				}else{
					viewById.setVisibility(View.GONE);
				}
			}
		});
		parent.addView(sectionTitle);
		return sectionId;
	}

	/**
	 * Hides the open-house banner, then shows it for each "OH" indicator that has at least one
	 * schedule, using the indicator's message and the first schedule's display text. Extra
	 * indicators take priority over the regular ones. With several matching indicators, the last
	 * one sets the text and the click handler.
	 */
	private void populateOpenHouse(final Listing listing) {
		final View view = findViewById(Ids.openHouselayout);
		view.setVisibility(View.GONE);
		Indicators indicators = listing.getExtraIndicators();
		if(indicators==null){
			indicators=listing.getIndicators();
		}
		if(indicators!=null){
			// Reached for every rendered listing, so the banner is reset to hidden each time
			// before any indicator can show it.
			for (final Indicator indicator : indicators.getIndicators()) {
				if("OH".equals(indicator.getType())){
					List<OpenHouseSchedules> schedules = indicator.getSchedules();
					OpenHouseSchedules openHouseSchedules = schedules!=null && schedules.size()>0 ? schedules.get(0) : null;
					if(openHouseSchedules!=null){
						int color = listing!=null ?  Color.parseColor(SearchService.getBrandTheme().getBranding().getHighlightedColor()): getResources().getColor(Color2.app_header_background);
						view.setVisibility(View.VISIBLE);
						TextView txtOpenHouse=(TextView) view.findViewById(Ids.openhouseMessage);
						TextView txtOpenHousetime=(TextView) view.findViewById(Ids.openhouseTime);
						// A tap opens the schedule picker for this indicator and listing.
						view.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								handleAction(indicator, listing);
							}
						});
						txtOpenHouse.setText(indicator.getMessage());
						txtOpenHousetime.setText(openHouseSchedules.getDisplay());
					}
				}
			}
		}
	}

	/**
	 * A new PhotoPagerAdapter is built for every listing shown, and the pager is hidden when it
	 * reports no photos.
	 */
	private void populatePhotos(final Listing prop) {
		photoPager = (ViewPager) findViewById(Ids.photos);
		photoAdapter = new PhotoPagerAdapter(this, prop);
		photoPager.setVisibility(photoAdapter.getCount() > 0 ? View.VISIBLE : View.GONE);
		photoPager.setAdapter(photoAdapter);
	}

	/**
	 * Returns true when the screen is being closed with an error. A non-empty global DataProvider
	 * error message takes priority over a null or failed listing. In both cases a failed listing
	 * has its failure cleared and is marked not fetched.
	 */
	private boolean handleLoadError(final Listing prop) {
		String msg = DataProvider.getErrorMessage();
		if (msg != null && msg.length() > 0) {

			ProjectUtil.showErrorAlertFinish(msg,this, true);
			if(prop!=null && prop.hasFailed()){
				prop.clearFailure();
				prop.setFetched(false);
			}
			return true;
		} else if (prop == null || prop.hasFailed()) {
			ProjectUtil.showErrorAlertFinish(getString(Strings.failed_fetch_property) ,this, true);
			if(prop!=null && prop.hasFailed()){
				prop.clearFailure();
				prop.setFetched(false);
			}
			return true;
		} else {
			return false;
		}
	}

	

	/**
	 * Fills the price block. An "NL" indicator shows the new-listing badge with its message. A
	 * "PR" indicator shows the previous price with a midline drawn through it. A missing price or
	 * price type is hidden, and missing beds or baths show " - ".
	 */
	private void populatePriceInfo(Listing prop) {
		TextView price = (TextView) findViewById(Ids.price);
		TextView pricetype = (TextView) findViewById(Ids.priceType);
		TextView address = (TextView) findViewById(Ids.address);
		TextView beds = (TextView) findViewById(Ids.beds);
		TextView baths = (TextView) findViewById(Ids.baths);
		TextView newListing = (TextView) findViewById(Ids.newListing);
		CustomTextView oldPrice = (CustomTextView) findViewById(Ids.oldprice);
		newListing.setVisibility(View.GONE);
		oldPrice.setVisibility(View.GONE);
		// Extra indicators take priority over the regular indicators, the same rule
		// populateOpenHouse uses.
		Indicators indicators = prop.getExtraIndicators();
		if(indicators==null){
			indicators=prop.getIndicators();
		}
		if(indicators!=null){
			for (final Indicator indicator : indicators.getIndicators()) {
				if("NL".equals(indicator.getType())){
					newListing.setText(indicator.getMessage());
					newListing.setVisibility(View.VISIBLE);
				} else if("PR".equalsIgnoreCase(indicator.getType())){
					oldPrice.setVisibility(View.VISIBLE);
					oldPrice.drawMidline=true;
					// The previous price is formatted as currency with a trailing space added.
					oldPrice.setText(ProjectUtil.formatCurrency(indicator.getPchange().getPreviousPrice())+" ");
					oldPrice.invalidate();
				}
			}
		}
		DisplayAttributes attribs=prop.getAttributes();
		String disPrice=attribs!=null?attribs.getDisplayPrice(): null;
		String priceTypDisp=attribs!=null?attribs.getPriceType(): null;
		String bedDisp=attribs!=null?attribs.getBeds(): null;
		String bathDisp=attribs!=null?attribs.getBaths(): null;
		String str=prop.formatAddress();
		if (priceTypDisp != null) {
			pricetype.setText(priceTypDisp);
			pricetype.setVisibility(View.VISIBLE);
		} else pricetype.setVisibility(View.GONE);
		if (disPrice != null) {
			price.setText(disPrice);
			price.setVisibility(View.VISIBLE);
		} else price.setVisibility(View.GONE);

		if (bedDisp != null) {
			beds.setText(bedDisp);
		} else beds.setText(" - ");
		beds.setVisibility(View.VISIBLE);
		if (bathDisp != null) {
			baths.setText(bathDisp);
			baths.setVisibility(View.VISIBLE);
		} else {
			baths.setText(" - ");
			beds.setVisibility(View.VISIBLE);
		}
		if (str != null) {
			address.setText(str);
			address.setVisibility(View.VISIBLE);
		} else address.setVisibility(View.GONE);
	}

	/**
	 * Shows a dialog of this indicator's open-house times and adds the picked one to a calendar.
	 * Each start time is reformatted from "yyyy-MM-dd HH:mm" to "EEE, MMM d 'at' hh:mm aaa"; for
	 * example, a time of 14:30 shows as 02:30 PM. Type "B" schedules get a "Broker Open -" prefix,
	 * and unparseable times are shown raw. The dialog is shown only when at least one entry was
	 * added.
	 */
	protected void handleAction(Indicator indicator, Listing property) {
		 
		Analytics.trackEvent("01-Property Details", "Selected", "Open House");
		Logger.log("Click on OpenHouse");

		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
		builder.setTitle(Strings.add_to_cal);
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton(Strings.cancel_str, null);
		final String message = indicator.getMessage();
		final List<OpenHouseSchedules> schedules = indicator.getSchedules();
		String[] list = new String[schedules!=null?schedules.size():0];
		int cnt=0;
		for (final OpenHouseSchedules schedule : schedules) {
			final String date = schedule.getStartTime();
			final SimpleDateFormat format = new SimpleDateFormat("EEE, MMM d 'at' hh:mm aaa");
			final SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			try {
				final String d = ("B".equalsIgnoreCase(schedule.getType()) ? "Broker Open -" : "") 
						+ format.format(sourceFormat.parse(date));
				list[cnt++]=d;
			} catch (ParseException e) {
				Log.i("PropertyDetails", "Unable to parse:" + date);
				list[cnt++]=date;
			}
		}
		if(cnt>0){
			// The adapter reuses convertView when given one, and centres each entry on a default
			// button background.
			ListAdapter a = new ArrayAdapter<String>(this,android.R.layout.select_dialog_item, list){
				@Override
				public View getView(int position, View convertView,ViewGroup parent) {
					View v = convertView;
					if(v==null)v=View.inflate(parent.getContext(), android.R.layout.select_dialog_item, null);
					TextView tv = (TextView) v.findViewById(android.R.id.text1);
					tv.setGravity(Gravity.CENTER_HORIZONTAL);
					tv.setBackgroundResource(android.R.drawable.btn_default);
					tv.setText(getItem(position));
					return v;
				}
			};
			builder.setAdapter(a, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					// The entries were built in schedule order, so the clicked index picks the
					// same schedule.
					final OpenHouseSchedules schedule = schedules.get(which);
					addOpenHouseToCalendar(property, message, schedule);
				}
			});
			final AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Fetches the listing body with code "O" and creates the calendar event from it. A null
	 * response still creates the event, with no share text.
	 */
	private void addOpenHouseToCalendar(final Listing property2, final String message,
			final OpenHouseSchedules schedule) {
		Logger.log("Adding open house to calender");
		SplashSearch search = new SplashSearch(this, 1,getString(Strings.loading)) {
			Share share =null;
			@Override
			protected void runSearch() {
				Response sh= searchService.getEmailListingBody(property2.getListingUrl(), "O", branding.getBrandCode());
				share=sh!=null?sh.getShare(): null;
			}
			@Override
			protected void onSearchSuccess() {
				createCalendarEvent(property2, message, schedule, share);
			}
		};
		search.startSearch();
	}

	/**
	 * Opens the calendar's event editor prefilled with the title, location, start, end and
	 * description. Times are parsed with SimpleDateFormat in the device's default time zone. A
	 * ParseException on either time is logged, and no editor opens.
	 */
	private void createCalendarEvent(final Listing property, final String message, 
			final OpenHouseSchedules schedule,final Share share) {
		Logger.log("Creating Calendar event");
		String extraText = null;
		try {
			Analytics.trackEvent("01-Open House", "Where", "Property Details");
			final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Intent calIntent = new Intent(Intent.ACTION_EDIT);
			calIntent.setType("vnd.android.cursor.item/event");
			Log.i("Start Date", schedule.getStartTime() + ":"
					+ format.parse(schedule.getStartTime()).toString());
			long startMiliseconds = format.parse(schedule.getStartTime())
					.getTime();
			calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
					startMiliseconds);
			calIntent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false);
			final String info = schedule.getRemarks();
			if (info != null && info.length() > 0) {
				// Example: remarks "Bring ID" produce "\n\nNote: Bring ID". Empty or null remarks
				// add nothing.
				extraText = "\n\nNote: " + info;
			}
			String message1=share!=null?share.getMessage(): null;
			String url=share!=null?share.getUrl(): null;
			// The description concatenates the share message, its URL and the note with no
			// separator between message and URL; each null part becomes "".
			calIntent.putExtra(
					Events.DESCRIPTION,
					(message1 == null ? "" : message1) + ""
							+ (url == null ? "" : url)

							+ (extraText == null ? "" : extraText));
			calIntent.putExtra(Events.EVENT_LOCATION,
					property.formatAddress());
			Log.i("End Date",
					schedule.getStartTime()
							+ ":"
							+ format.parse(schedule.getEndTime()).toString());
			long endTMiliseconds = format.parse(schedule.getEndTime())
					.getTime();
			calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME,
					endTMiliseconds);
			calIntent.putExtra(Events.TITLE, message);
			startActivity(calIntent);
		} catch (ParseException e) {
			Logger.info(Logger.getStackTraceString(e));
			Logger.error(Logger.describeError(e));
		}
	}


	/**
	 * Adds the pre-approval block when a header with code "PA" carries an action item. Each of its
	 * three texts is hidden when null. Tapping the block toggles a long text taken from the first
	 * content string of the first content header of its first sub-header. The button opens the
	 * action by the same three types used for action rows.
	 */
	private void addPreApprovalSection(ViewGroup parent, final Listing prop) {
		final Header header =findHeaderByCode("PA", prop);
		if(header!=null){
			final View v = View.inflate(this, LayoutIds.result_detail_pre_approval, null);
			final ActionItem actionItem = header.getActionItem();
			if(actionItem!=null){
				TextView tv1=(TextView) v.findViewById(Ids.text1);
				TextView tv2=(TextView) v.findViewById(Ids.text2);
				Button btnApply=(Button) v.findViewById(Ids.actionButton);
				
				final String displaytext = actionItem.getDisplaytext();
				final String displaytext2 = actionItem.getDisplaytext2();
				final String displaytext3 = actionItem.getDisplaytext3();
				
				
				if(displaytext!=null){
					tv1.setText(displaytext);
					tv1.setVisibility(View.VISIBLE);
				}else tv1.setVisibility(View.GONE);
				
				if(displaytext2!=null){
					tv2.setText(displaytext2);
					tv2.setVisibility(View.VISIBLE);
				}else tv2.setVisibility(View.GONE);
				
				if(displaytext3!=null){
					btnApply.setText(displaytext3);
					btnApply.setVisibility(View.VISIBLE);
				}else btnApply.setVisibility(View.GONE);
				
				View view = v.findViewById(Ids.layout1);
				view.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v1) {
						List<SubHeader> subHeaders = header.getSubHeaders();
						TextView longText = (TextView) v.findViewById(Ids.longText);
						if(longText.getVisibility()!=View.VISIBLE){
							// The sub-header list is expected to be non-null here; an empty list
							// leaves the long text hidden.
							SubHeader subHeader = subHeaders.size()>0 ? subHeaders.get(0): null;
							List<ContentHeader> contentHeaderList=subHeader!=null?subHeader.getContentHeader(): null;
							ContentHeader contentHeader=contentHeaderList!=null && contentHeaderList.size()>0 ? contentHeaderList.get(0): null;
							List<String> contentData=contentHeader!=null?contentHeader.getCdata().getContentData(): null;
							String contentText=contentData!=null && contentData.size()>0 ? contentData.get(0): null;
							if(contentText!=null){
								longText.setText(contentText);
								longText.setVisibility(View.VISIBLE);
							}
						}else{
							longText.setVisibility(View.GONE);
						}
						
					
					}
				});
				btnApply.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v1) {
						if("WEBVIEW".equalsIgnoreCase(actionItem.getType())){
							ProjectUtil.openWebViewScreen(ResultDetailV2.this, actionItem.getActionvalue(), false,true);
						}else if ("WEBVIEW_NO_HEADER".equalsIgnoreCase(actionItem.getType())){
							ProjectUtil.openWebViewScreen(ResultDetailV2.this, actionItem.getActionvalue(), false,false);
						}
						else if ("BROWSER".equalsIgnoreCase(actionItem.getType())){
							ProjectUtil.openInBrowser(ResultDetailV2.this, actionItem.getActionvalue());
						}
					}
				});
				// The block spans the full width with a 20 dp bottom margin.
				LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParam.bottomMargin=ProjectUtil.dpToPx(20.0F);
				parent.addView(v,layoutParam);
			}

		}
	}


	/**
	 * Returns the first header whose code matches, ignoring case, or null when the listing has no
	 * property data or no match.
	 */
	private Header findHeaderByCode(final String headerCode, Listing prop) {
		PropertyData propertyData=prop.getPropertyData();
		List<Header> headers=propertyData!=null?propertyData.getHeaders(): null;
		int len=headers!=null?headers.size(): 0;
		if(len > 0){
			for (Header head : headers) {
				final String code = head.getCode();
				if(headerCode.equalsIgnoreCase(code)){
					return head;
				}
			}
		}
		return null;
	}


	/**
	 * When ADVANCED_SEARCH_SCREEN_TEMPLATE is set to something other than "0", opens the
	 * AdvancedSearch screen filtered by this package and template name. Otherwise it fetches
	 * refine settings for the location and opens RefineSearch with them.
	 */
	private void refineSearch() {
		Logger.log("Clicked on refine.");
		Analytics.trackEvent("01-Property Details", "Selected", "Refine");

		String tempName = ProjectUtil.appConfig.getValue("ADVANCED_SEARCH_SCREEN_TEMPLATE");
		if (tempName != null&&!"0".equalsIgnoreCase(tempName)) {
			final Set<Integer> categories = new HashSet<Integer>();
			categories.add(131072);
			final Map<String, Object> p = new HashMap<String, Object>();
			p.put("defaultView", -1);
			p.put("searchType", resultList.getSearchId());
			List<String> filterCategories= new ArrayList<String>();
			filterCategories.add(getPackageName());
			filterCategories.add(tempName);
			ProjectUtil.startActivityWithCategories(this, "AdvancedSearch", p,
					null, filterCategories, false);
		} else {

			SplashSearch search = new SplashSearch(this, 1,getString(Strings.retreving_search_settings)) {
				OptionCatalog settings=null;
				@Override
				protected void runSearch() {
					settings = searchService.getRefinedSettingsFromLocation();
				}

				@Override
				protected void onSearchSuccess() {
					Intent intent = new Intent();
					intent.setClassName(ResultDetailV2.this, "com.lorranix.android.search.RefineSearch");
					String dataType = searchService.getApplicationType();
					// A SHOWCASE application is sent to the refine screen as FOR_SALE.
					if ("SHOWCASE".equalsIgnoreCase(dataType)) {
						dataType = "FOR_SALE";
					}
					intent.putExtra("dataType", dataType);
					intent.putExtra("searchtype", SearchResults.getCurrentSearchType());
					intent.putExtra("chacheParam", "refineParams");

					// The settings are cached before the activity starts, so RefineSearch can read
					// them under "refineParams".
					AppCache.getInstance().put("refineParams", settings);
					startActivity(intent);
				}
			};
			search.startSearch();
		}
	}

	/**
	 * Opens the contact sheet for the given listing and its brand, with code "P".
	 */
	protected void contactAgent(final Listing prop) {
		Analytics.trackEvent("01-Property Details", "Selected", "Contact");
		ProjectUtil.showContactSheet(this, prop.getSource(), prop, "P");
	}

	
	
	/**
	 * Sets up the previous/next buttons and the position label. A button is made INVISIBLE at
	 * either end of the cursor's range, which keeps its space in the layout. Otherwise it is made
	 * visible and given its listener.
	 */
	private void populateNavigation(Listing prop) {
		int imgDimen = ProjectUtil.getSquareImageSize() / 6;

		View previousBtn = findViewById(Ids.preiousPropertyLayout);
		View nextBntn = findViewById(Ids.nextPropertyLayout);
		TextView possition = (TextView) findViewById(Ids.curPossition);
		if (prop.getCursor().isFirst()) {
			previousBtn.setVisibility(View.INVISIBLE);
		} else {
			previousBtn.setVisibility(View.VISIBLE);
			previousBtn.setOnClickListener(previousListener);
		}

		if (prop.getCursor().isLast()) {
			nextBntn.setVisibility(View.INVISIBLE);
		} else {
			nextBntn.setVisibility(View.VISIBLE);
			nextBntn.setOnClickListener(nextListener);
		}
		
		// The operands are read left to right, so getOffset() + 1 is integer addition before any
		// text is joined. Offset 4 with 25 results gives "5 <of> 25 <listings>".
		possition.setText(prop.getOffset() + 1 + " " + getString(Strings.of_str) + " " + this.resultList.getResultCount() + " " + getString(Strings.listings_str));
	}

	// Walks up to the node whose parent is the result page.
	private ListingNode findTopLevelItem(ListingNode item) {
		// Recurses upward and returns the node whose parent is a SearchPage. Example: unit →
		// ResultPage → SearchPage returns the ResultPage. If no SearchPage is found, it returns
		// the topmost node reached, and a null item returns null.
		if (item != null) {
			ListingNode parent = item.parent;
			if (parent != null) {
				if (parent instanceof SearchPage) {
					return item;
				} else {
					item = findTopLevelItem(parent);
				}
			}
		}
		return item;
	}

	/**
	 * Sends the user to ProAuthenticate when favourites need authentication and the current
	 * session id differs from the authenticated one. Otherwise it logs analytics and opens
	 * SaveProperty with the result page cached under "searchresults".
	 */
	private void onSave() {
		boolean requiresV5Auth = ProjectUtil.isFavoritesAuthRequired(SearchService.getInstanceOrNull().getLastResponse());
		Logger.log("Clicked on Save.");
		if (!DataProvider.jsessionId.equalsIgnoreCase(DataProvider.authenticatedSession) && requiresV5Auth) {
			ProjectUtil.startActivityWithExtras(ResultDetailV2.this, "ProAuthenticate", null, false);
		} else {
			Analytics.trackEvent("01-Property Details", "Selected", "Save");
			Analytics.trackEvent("01-Saved Favorites by Screen", "Save Property", "Property Details");
			BrandTheme source = currentProperty != null ? currentProperty.getSource() : null;
			String summary = source != null ? source.getName() : null;
			if(summary!=null){
				Analytics.trackEvent("01-Saved Favorites by Summary", "Save Property", summary);
				
			}
			AppCache.getInstance().put("searchresults", resultList);
			Map<String, Object> extras = new HashMap<String, Object>();
			// Grouped units pass the group's index and their own index; plain listings pass their
			// index and -1. Example: unit 1 of the group at index 3 gives searchpos 3 and unitpos
			// 1.
			int searchPos=0,unitPos=-1;
			if(currentProperty.parent instanceof ResultPage){
				searchPos=this.currentProperty.parent.indexInParent;
				unitPos=this.currentProperty.indexInParent;
			}else{
				searchPos=this.currentProperty.indexInParent;
				unitPos=-1;
			}
			extras.put("searchpos", searchPos);
			extras.put("unitpos", unitPos);
			extras.put("chacheParam", "searchresults");
			ProjectUtil.startActivityWithExtras(this, "SaveProperty", extras, false);
		}
	}

 
	/**
	 * Lets the user pick a sort option. The choice is stored in SearchService, and the address
	 * search then opens again with this screen's search type and the saved default view.
	 */
	private void showSortDialog() {
		Logger.log("Clicked on Sort");
		final String[] opts = searchService.getSortOptionKeys();
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
		builder.setTitle(Strings.sort_results);
		// The saved default view is read once, when the dialog is built, and reused if an option
		// is chosen.
		final int defPref = ProjectUtil.getSharedInt((Context) this, "default_view_new");
		builder.setItems(opts, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				searchService.setSortOption(opts[which]);
				Analytics.trackEvent("01-Property Details", "Selected", "Sort");
				Analytics.trackEvent("01-Property Details", "Sort", opts[which]);
				Logger.log("Picked Sort option:" + opts[which]);
				ProjectUtil.openAddressSearchDefault(ResultDetailV2.this,ResultDetailV2.this.searchType, defPref);
			}
		});
		builder.setNegativeButton(Strings.cancel_str,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert11 = builder.create();
		alert11.show();
	}

	public void navigateToProperty() {
		Logger.log("Clicked on Navigate.");
		Analytics.trackEvent("01-Property Details", "Selected",  "Directions/Navigation");
		// Hands the current listing to ProjectUtil.openListingMap.
		ProjectUtil.openListingMap(this, this.currentProperty);
	}

	public void bigPhoto(final View v) {
		// Opens the gallery at the page the pager currently shows.
		showPhotoGallery(photoPager.getCurrentItem());
	}

}
