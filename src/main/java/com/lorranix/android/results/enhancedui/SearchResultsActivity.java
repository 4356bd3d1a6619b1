/*
 * Shows one page of search results in a tab host with three tabs that host list, map and photo
 * activities. Image buttons switch the tabs, while the stock tab strip stays hidden. onCreate
 * reads the cached SearchPage and start position from the intent and applies brand colors. It then
 * either reports an error through a dialog that finishes the activity, or builds the tabs and the
 * filter summary. The static searchResults and selectedPosition are the state shared by the call
 * button handler and the header theme. onTabChanged keeps button images, tab styling, the filter
 * summary and analytics labels in step with the current tab.
 */
package com.lorranix.android.results.enhancedui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.Logger;
import com.lorranix.android.api.BrandTheme;
import com.lorranix.android.api.DataProvider;
import com.lorranix.android.api.SearchService;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.config.AppResources.Animations;
import com.lorranix.android.config.AppResources.Drawables;
import com.lorranix.android.config.AppResources.Ids;
import com.lorranix.android.config.AppResources.LayoutIds;
import com.lorranix.android.listing.ListingNode;
import com.lorranix.android.listing.SearchPage;
import com.lorranix.android.search.SplashSearch;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.AppCache;
import com.lorranix.android.util.ProjectUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This Activity shows the search result list. The user
 * can navigate through the result list when this activity
 * is shown.
 */
public class SearchResultsActivity extends TabActivity implements
		OnClickListener, OnTabChangeListener {

	/**
	 * Static, so it holds the last assigned value across all instances; onCreate seeds it from the
	 * "position" extra and the call button reads the listing at this index.
	 */
	public static int selectedPosition;
	/**
	 * Static page taken from AppCache in onCreate; null or dirty means a general search error, and
	 * a page with no children means the no-results error.
	 */
	public static SearchPage searchResults;
	protected int searchType;
	/**
	 * Chooses the starting tab: 2 opens Map, 1 opens Photo, anything else opens List; -1 from the
	 * intent means the saved preference is read instead.
	 */
	protected int defaultView;
	protected SearchService session;
	private TabHost tabHost;
	private Timer hideTimer;
	private TimerTask hideTask;
	private BrandTheme appTheme;
	private String previousViewLabel;
	private String currentViewLabel;
	/**
	 * Start position copied into the extras of all three tab intents.
	 */
	private int position = 0;

	/**
	 * Animates the header bar open or closed. The animation resource is picked by the bar's
	 * current visibility, while opening decides what happens at the end: true swaps the handle to
	 * the hide image, false swaps it to the open image and sets the bar GONE once the close
	 * animation finishes.
	 */
	protected void toggleHeaderBar(final View tabPullDown,
			final View headerBar, final boolean opening) {

		startAnimationWithListener(headerBar, new AnimationListener() {

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
				// Makes the bar visible before an opening animation runs so it can be seen sliding
				// in.
				if (headerBar.getVisibility() != View.VISIBLE) {
					headerBar.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				ImageView handle = (ImageView) tabPullDown
						.findViewById(Ids.tabPullDownbtn);
				if ( 	 opening) {
					handle.setBackgroundResource(Drawables.hide);
				} else{
					handle.setBackgroundResource(Drawables.open);
					headerBar.setVisibility(View.GONE);
				}
			}
		}, headerBar.getVisibility() != View.VISIBLE ? Animations.animate_to_open
				: Animations.animate_to_close);

		// Cancels and clears hideTask and hideTimer when they are set, so neither keeps running
		// after a toggle.
		if (hideTask != null)
			hideTask.cancel();
		hideTask = null;

		if (hideTimer != null)
			hideTimer.cancel();
		hideTimer = null;
	}

	/**
	 * Shows an alert dialog with a single OK button.
	 */
	protected void showAlertDialog(String title, String message,
			DialogInterface.OnClickListener onClickListener) {
		// Not cancelable, so the dialog closes only through its OK button and the given listener.
		AlertDialog.Builder ad = new AlertDialog.Builder(this)
				.setCancelable(false);
		ad.setIcon(AppResources.Drawables.icon);
		ad.setTitle(title);
		ad.setMessage(message);
		ad.setNeutralButton(AppResources.Strings.btn_ok, onClickListener);
		ad.create().show();
	}

	/**
	 * Shows error message and exits the searchresult activity.
	 */
	protected void showErrorAndExit(final String message,
			final boolean finishOnOk) {
		final SearchResultsActivity activity = this;
		DialogInterface.OnClickListener listener = new Dialog.OnClickListener() {

			// Cancels the dialog first; the activity is finished only when finishOnOk is true,
			// which every call in this class passes.
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				if (finishOnOk) {
					activity.finish();
				}
			}
		};

		showAlertDialog(getString(AppResources.Strings.error_title), message,
				listener);
	}

	/**
	 * Returns true when an error was handled and onCreate must stop before building tabs. A server
	 * message or status code counts only if longer than one character; then 03002 opens
	 * ProAuthenticate with the session-expired message, 01006 offers the restart dialog, and any
	 * other code shows the server message and finishes. Without a server error, a null or dirty
	 * page, or one without children, also finishes with an error.
	 */
	protected boolean handleSearchErrors() {
		String serverErrorMessage = DataProvider.getErrorMessage();
		String statusCode = DataProvider.getLastStatusCode();

		if ((serverErrorMessage != null && serverErrorMessage.length() > 1)
				|| (statusCode != null && statusCode.length() > 1)) {

			if ("03002".equals(statusCode)) {
				Analytics.trackEvent("01-Pro Login",
						"Where Used", "Search Results- Restore Session");
				Map<String, Object> extras = new HashMap<String, Object>();
				extras.put("message",
						getString(AppResources.Strings.pro_session_expired));
				ProjectUtil.startActivityWithExtras(this, "ProAuthenticate",
						extras, true);
			} else if ("01006".equals(statusCode)) {
				showRestartDialog(serverErrorMessage, true);
			} else {
				showErrorAndExit(serverErrorMessage, true);
			}

			return true;
		}

		if (searchResults == null || searchResults.isDirty()) {
			showErrorAndExit(
					getString(AppResources.Strings.general_search_error), true);
			return true;
		}

		if (searchResults.hasNoChildren()) {
			showErrorAndExit(
					getString(AppResources.Strings.no_results_error), true);
			return true;
		}

		return false;
	}

	/**
	 * Loads the animation resource, starts it on the view and attaches the listener that drives
	 * the visibility and handle changes.
	 */
	private void startAnimationWithListener(final View view,
			AnimationListener listener, int resId) {
		Animation pullDown = AnimationUtils.loadAnimation(this, resId);
		view.startAnimation(pullDown);
		pullDown.setAnimationListener(listener);
	}

	/**
	 * Colors the header with the result page's theme and sets the header image. Returns early when
	 * the layout has no header bar; otherwise appTheme is reassigned even when the page has no
	 * theme, so a session theme set earlier becomes null and onCreate then uses the app background
	 * color.
	 */
	protected void applyHeaderTheme() {
		// headerbar
		ViewGroup header = (ViewGroup) findViewById(Ids.HeaderBar);
		if (header == null)
			return;
		BrandTheme theme = null;
		if (searchResults != null) {
			theme = searchResults.getSource();
		}
		appTheme = theme;
		if (theme == null)
			return;
		header.setBackgroundColor(theme.getHeaderColor());

		Drawable headerbg = new BitmapDrawable(this.getResources(),
				BitmapFactory.decodeResource(getResources(),
						Drawables.login_header));
		if (headerbg != null) {
			ImageView headerimg = (ImageView) header
					.findViewById(Ids.headerimage);
			headerimg.setImageDrawable(headerbg);
		}
	}

	/**
	 * Shows the session's search summary in the filter text view, with links only when drawLinks
	 * is true; a null or empty summary hides the view instead.
	 */
	private void updateFilterText(boolean drawLinks) {
		final TextView tv = (TextView) findViewById(Ids.filterText);

		if (tv != null) {
			final String text = ProjectUtil.buildSearchSummary(
					session, drawLinks);
			tv.setTextSize(ProjectUtil.dpToPx(14f));
			int visibility = View.GONE;
			if (text != null && text.length() > 0) {
				tv.setText(text);
				visibility = View.VISIBLE;
			}

			tv.setVisibility(visibility);
		}
	}

	/**
	 * Tabs using the basic tab and showing the three search result tabs.
	 */

	private void setupTabs() {
		tabHost = getTabHost();

		tabHost.getTabWidget().setVisibility(View.VISIBLE);

		// All three tab intents share this one extras map with the search type and start position.
		Map<String, Object> extras = new HashMap<String, Object>();
		extras.put("searchtype", searchType);
		extras.put("position", position);

		Intent intentListtab = ProjectUtil.createActivityIntent(this,
				"SearchResultsList", extras);

		Intent intentGallerytab = ProjectUtil.createActivityIntent(this,
				"SearchResultsGallery", extras);

		Intent intentMaptab = ProjectUtil.createActivityIntent(this,
				"SearchResultsMap", extras);

		TabSpec tabSpecList = tabHost.newTabSpec("tab1")
				.setIndicator(createTabIndicator("List"))
				.setContent(intentListtab);

		TabSpec tabSpecMap = tabHost.newTabSpec("tab2")
				.setIndicator(createTabIndicator("Map"))
				.setContent(intentMaptab);

		TabSpec tabSpecPhoto = tabHost.newTabSpec("tab3")
				.setIndicator(createTabIndicator("Photo"))
				.setContent(intentGallerytab);

		// The stock tab strip is hidden and each indicator made invisible, so the list, map and
		// photo image buttons handled in onClick do the switching.
		TabWidget widget = (TabWidget) tabHost.findViewById(android.R.id.tabs);

		widget.setVisibility(View.GONE);
		tabHost.addTab(tabSpecList);
		tabHost.addTab(tabSpecMap);
		tabHost.addTab(tabSpecPhoto);
		int tabCount = widget.getChildCount();

		for (int i = 0; i < tabCount; i++) {
			tabHost.getTabWidget().getChildAt(i).getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
			tabHost.getTabWidget().getChildAt(i).getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;

			View tabView = widget.getChildAt(i);
			tabView.setVisibility(View.INVISIBLE);

			final TextView tabTextView = (TextView) tabView
					.findViewById(android.R.id.title);
			if (tabTextView != null) {
				tabTextView.setTypeface(Typeface.DEFAULT_BOLD);
				tabTextView.setTextSize(15);
			}
		}

		tabHost.setOnTabChangedListener(this);
		ImageView lt = (ImageView) this.findViewById(Ids.listButton);
		ImageView mt = (ImageView) this.findViewById(Ids.mapButton);
		ImageView pt = (ImageView) this.findViewById(Ids.photoButton);

		// Tab indexes follow the addTab order: 0 List, 1 Map, 2 Photo. For example defaultView 2
		// lights the map button and selects index 1, and defaultView 1 selects index 2 for Photo.
		if (defaultView == 2) {
			mt.setImageResource(Drawables.btn_map_on);
			tabHost.setCurrentTab(1);
		} else if (defaultView == 1) {
			tabHost.setCurrentTab(2);
			pt.setImageResource(Drawables.btn_photo_on);
		} else {
			lt.setImageResource(Drawables.btn_list_on);
			tabHost.setCurrentTab(0);
		}

		updateTabStyles();

		// The pull-down handle toggles the header bar, opening it when it is not visible and
		// closing it otherwise.
		final View tabPullDown = findViewById(Ids.tabPullDown);
		tabPullDown.setOnClickListener(new OnClickListener() {
			final View headerBar = findViewById(Ids.HeaderBar);

			@Override
			public void onClick(View v) {
				toggleHeaderBar(tabPullDown, headerBar,
						headerBar.getVisibility() != View.VISIBLE);
			}
		});
	}

	/**
	 * Restyles every tab indicator: the current tab gets bold text and the selected background,
	 * the others plain text and the unselected background. Indicators without a title view are
	 * skipped.
	 */
	private void updateTabStyles() {
		if (tabHost == null)
			return;
		int tabCount = tabHost.getTabWidget().getChildCount();
		TabWidget widget = (TabWidget) tabHost.findViewById(android.R.id.tabs);
		for (int i = 0; i < tabCount; i++) {
			final TextView tabTextView = (TextView) widget.getChildAt(i)
					.findViewById(Ids.title);

			if (tabTextView != null) {
				int backgroundRes;
				if (i == tabHost.getCurrentTab()) {
					tabTextView.setTypeface(Typeface.DEFAULT_BOLD);
					tabTextView.setTextColor(Color.BLACK);
					backgroundRes = Drawables.tab_style_select;
				} else {
					tabTextView.setTypeface(Typeface.DEFAULT);
					tabTextView.setTextColor(Color.BLACK);
					backgroundRes = Drawables.tab_style_unselect;
				}

				tabHost.getTabWidget().getChildAt(i)
						.setBackgroundResource(backgroundRes);
			}
		}
	}

	/**
	 * Inflates the custom tab header layout and sets its title; the returned view becomes the
	 * indicator passed to setIndicator.
	 */
	private View createTabIndicator(String title) {
		View view = View.inflate(this, LayoutIds.search_results_tabs_header,
				null);
		final TextView tv = (TextView) view.findViewById(Ids.title);
		tv.setText(title);
		return view;
	}

	/**
	 * Error dialog with Yes and No buttons. When restart is true, Yes finishes this activity and
	 * opens the default address search, and No only finishes; when false, either button just
	 * closes the dialog.
	 */
	protected void showRestartDialog(final String message, final boolean restart) {

		final SearchResultsActivity activity = this;

		DialogInterface.OnClickListener positiveListener = new Dialog.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				if (restart) {
					activity.finish();
					ProjectUtil.openAddressSearchDefault(
							SearchResultsActivity.this, 9, -1);
				}
			}
		};

		DialogInterface.OnClickListener negetiveListener = new Dialog.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				if (restart) {
					activity.finish();
				}
			}
		};

		AlertDialog.Builder ad = new AlertDialog.Builder(this)
				.setCancelable(false);
		ad.setIcon(AppResources.Drawables.icon);
		ad.setTitle(getString(AppResources.Strings.error_title));
		ad.setMessage(message);
		ad.setNeutralButton(getString(AppResources.Strings.dialog_yes),
				positiveListener);
		ad.setNegativeButton(getString(AppResources.Strings.dialog_no),
				negetiveListener);
		ad.create().show();

	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();

		// Requests a 32-bit RGBA surface for the window once it is attached.
		window.setFormat(PixelFormat.RGBA_8888);
	}

	/**
	 * Handles the list, map and photo buttons by switching to tab 0, 1 or 2, plus the more and
	 * call buttons.
	 */
	public void onClick(View v) {
		int id = v.getId();
		if (id == Ids.listButton) {
			tabHost.setCurrentTab(0);
		} else if (id == Ids.mapButton) {
			tabHost.setCurrentTab(1);
		} else if (id == Ids.photoButton) {
			tabHost.setCurrentTab(2);
		} else if (id == Ids.moreButton) {
			// Opens the options menu by simulating a menu key press
			new Thread(new Runnable() {
				// The key event is sent from a separate thread because Instrumentation's
				// synchronous key injection cannot be called on the main thread.
				public void run() {
					new Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_MENU);
				}
			}).start();
		} else if (id == Ids.callButton) {
			// On the List tab the selected listing supplies the contact sheet; an empty listing
			// falls back to the page's theme and its first child, or null when the page has no
			// results.
			if (tabHost.getCurrentTab() == 0) {
				ListingNode listing = searchResults
						.getChild(selectedPosition);
				if (!listing.isEmpty()) {
					ProjectUtil.showContactSheet(this, listing.getSource(),
							listing, "SR");
				} else {
					ProjectUtil
							.showContactSheet(
									this,
									searchResults.getSource(),
									(searchResults != null && searchResults
											.getResultCount() > 0) ? searchResults
											.getChild(0) : null, "SR");
				}
			} else {
				// On Map and Photo an empty listing is first loaded through a SplashSearch, whose
				// runSearch calls loadNext and whose onSearchSuccess opens the contact sheet; a
				// loaded listing opens it straight away.
				final ListingNode listing = searchResults
						.getChild(selectedPosition);

				if (listing != null && listing.isEmpty()) {
					SplashSearch retrieveDetailSearch = new SplashSearch(this,
							1, this.getString(AppResources.Strings.fetch_property)) {

						@Override
						protected void onSearchSuccess() {
							// The listing's own theme wins over the page's theme when it has one.
							BrandTheme theme = searchResults.getSource();
							BrandTheme listingTheme = listing.getSource();

							if (listingTheme != null) {
								theme = listingTheme;
							}

							ProjectUtil.showContactSheet(
									SearchResultsActivity.this, theme, listing,
									"SR");

						}

						@Override
						protected void runSearch() {
							listing.loadNext();
						}
					};
					retrieveDetailSearch.startSearch();
				} else {
					BrandTheme theme = searchResults.getSource();
					BrandTheme listingTheme = listing.getSource();

					if (listingTheme != null) {
						theme = listingTheme;
					}

					ProjectUtil.showContactSheet(this, theme, listing, "SR");
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// FEATURE_NO_TITLE has to be requested before setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Stops here when ProjectUtil reports the app was killed, leaving searchResults and the
		// layout untouched.
		if (ProjectUtil.checkAppKilled(this)) {
			return;
		}

		session = SearchService.getInstanceOrNull();

		String cacheParam = this.getIntent().getStringExtra("chacheParam");

		// The cache key comes from the "chacheParam" extra; a missing entry leaves searchResults
		// null, which handleSearchErrors later reports.
		searchResults = (SearchPage) AppCache.getInstance().get(cacheParam);

		appTheme = searchResults != null ? searchResults.getSource() : null;

		// Falls back to the session's theme when the page has none.
		if (appTheme == null) {
			appTheme = session.getBrandTheme();
		}

		searchType = this.getIntent().getIntExtra("searchtype", 0);

		defaultView = this.getIntent().getIntExtra("defaultView", -1);
		selectedPosition = position = this.getIntent().getIntExtra("position", 0);

		if (defaultView == -1) {
			defaultView = ProjectUtil.getSharedInt(this,
					"default_view_new");
		}
		// The layout must be set before applyHeaderTheme and the findViewById calls below.
		setContentView(LayoutIds.enhanced_search_result_main);

		applyHeaderTheme();

		findViewById(Ids.activityScreen)
				.setBackgroundColor(
						appTheme != null ? appTheme.getPrimaryColor()
								: this.getResources().getColor(
										AppResources.Color.app_background));

		// The command bar takes the header color only when it is dark; a light header color gives
		// a black bar.
		int color = appTheme != null ? appTheme.getHeaderColor() : this
				.getResources().getColor(AppResources.Color.app_background);
		findViewById(Ids.commandBar).setBackgroundColor(
				ProjectUtil.isDarkColor(color) ? color : Color.BLACK);

		// Errors are checked after the screen is colored, so the error dialog appears over a
		// themed screen; on error the tabs are never built.
		if (handleSearchErrors()) {
			return;
		}

		// Links in the summary are drawn only when Map is the default tab, matching what
		// onTabChanged passes for tab2.
		updateFilterText(defaultView == 2);
		setupTabs();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		finish();

	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Logger.log("LOW MEMORY CALLED");
	}

	@Override
	public void onPause() {
		super.onPause();

		// If the header bar is hidden when the activity pauses, it is animated open so it shows
		// again on return.
		final View tabPullDown = findViewById(Ids.tabPullDown);
		final View headerBar = findViewById(Ids.HeaderBar);

		if (headerBar != null && headerBar.getVisibility() != View.VISIBLE) {
			toggleHeaderBar(tabPullDown, headerBar, true);
		}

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

		// A session resumed within 30 * 60 * 1000 = 1,800,000 ms, thirty minutes, counts as the
		// same Flurry session; each onStart starts a session and onStop ends it.
		new FlurryAgent.Builder().withContinueSessionMillis(30 * 60 * 1000).build(this, getString(AppResources.Strings.flurry_key));
		FlurryAgent.onStartSession(this);
		// Refreshes appTheme from the page, or from the session when the page has none, only while
		// a session exists.
		if (session != null) {

			appTheme = searchResults != null ? searchResults.getSource()
					: null;

			if (appTheme == null) {
				appTheme = session.getBrandTheme();
			}

		}

	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Called by the tab host on each change: restyles tabs, turns all three buttons off and lights
	 * the one for the new tab, then refreshes the filter summary with links only on the Map tab.
	 */
	public void onTabChanged(String tabId) {
		updateTabStyles();

		ImageView lt = (ImageView) this.findViewById(Ids.listButton);
		ImageView mt = (ImageView) this.findViewById(Ids.mapButton);
		ImageView pt = (ImageView) this.findViewById(Ids.photoButton);
		lt.setImageResource(Drawables.btn_list_off);
		mt.setImageResource(Drawables.btn_map_off);
		pt.setImageResource(Drawables.btn_photo_off);
		String viewName = "";
		if ("tab1".equalsIgnoreCase(tabId)) {
			viewName = "List";
			currentViewLabel = "01-Search Results List View";
			lt.setImageResource(Drawables.btn_list_on);
			updateFilterText(false);
		} else if ("tab2".equalsIgnoreCase(tabId)) {
			viewName = "Map";
			mt.setImageResource(Drawables.btn_map_on);
			currentViewLabel = "01-Search Results Map View";
			updateFilterText(true);
		} else if ("tab3".equalsIgnoreCase(tabId)) {
			updateFilterText(false);
			viewName = "Photo/Gallery";
			currentViewLabel = "01-Search results Photo/Gallery View";
			pt.setImageResource(Drawables.btn_photo_on);
		}

		// Events go under the previous view's label and only once a label has been recorded, so
		// the first recorded change sends nothing; for example switching from List to Map sends
		// two events under the List label, the second naming Map.
		if (previousViewLabel != null && previousViewLabel.length() > 0) {
			Analytics.trackEvent(previousViewLabel, "Selected",
					"Change in View");
			Analytics
					.trackEvent(previousViewLabel, "Change in View", viewName);
		}

		previousViewLabel = currentViewLabel;
	}
}
