/*
 * Backs the results screens: onCreate finds the current SearchPage, then hands it to the
 * subclass's loadResults, and every later action reads that page through the shared fields. Header
 * taps, toolbar buttons and options-menu items all lead to the same contact, refine, sort, share
 * and save actions. Sort and share choices appear in bottom sheets built from SheetOption rows.
 * Each share channel runs a SplashSearch: runSearch asks searchService for the text and stores it
 * in a field, and onSearchSuccess reads that field to open the send screen. showSearchError turns
 * a missing, dirty or empty page into an alert, and onStart and onStop open and close a Flurry
 * session.
 */
package com.lorranix.android.results;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.flurry.android.FlurryAgent;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.lorranix.android.Logger;
import com.lorranix.android.api.BrandTheme;
import com.lorranix.android.api.DataProvider;
import com.lorranix.android.api.SearchService;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.listing.Listing;
import com.lorranix.android.listing.ListingNode;
import com.lorranix.android.listing.ResultPage;
import com.lorranix.android.listing.SearchPage;
import com.lorranix.android.results.enhancedui.SearchResultsActivity;
import com.lorranix.android.search.SplashSearch;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.AppCache;
import com.lorranix.android.util.NetworkUtil;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Email;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.Share;
import com.lorranix.android.xml.SortOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abstract base for the results screens. Subclasses supply loadResults and read the fields below,
 * which onCreate and updateHeader fill in.
 */
public abstract class BaseResultsActivity2 extends BaseResultsActivity {

    /**
     * The page every action reads. It stays null when neither the list screen nor the intent and
     * AppCache supplied one, so callers that dereference it need a loaded page.
     */
    protected SearchPage searchResults = null;
    protected SearchService searchService = null;
    /**
     * Selected index within the page. When it comes from the intent with no extra it is -1, and
     * shareResults then falls back to child 0.
     */
    protected int position = 0;
    /**
     * Becomes the page's search id when the page comes from the list screen. Otherwise it is the
     * "searchtype" intent extra, which defaults to 0.
     */
    protected int searchType = 0;
    /**
     * onCreate replaces this from a string resource and falls back to 10 when that text is not an
     * integer.
     */
    protected int resultsPerPage = 10;
    /**
     * Nothing in this class assigns it. refineSearch and the sort handler pass it on unchanged to
     * the next screen.
     */
    protected int defaultView;
    protected RequestManager imageLoader;
    /**
     * Set only by updateHeader. onSave and the share helpers call brand.getBrandCode(), so they
     * rely on updateHeader having run with a page that has a source brand.
     */
    protected BrandTheme brand;
    /**
     * Category used for the Analytics events. This class reads it but never sets it.
     */
    protected String trackingId;

    /**
     * onCreate calls this only after searchResults has been found, so implementations can assume a
     * non-null page at that point.
     */
    protected abstract void loadResults();

    /**
     * Always logs and tracks the tap. It returns before opening the contact sheet when there is no
     * page, because the sheet needs the page's source brand.
     */
    protected void contactRealtor(int position) {
        Logger.log("Contact Realtor");
        Analytics.trackEvent(trackingId, "Selected", "Contact");
        if (searchResults == null)
            return;
        ProjectUtil.showContactSheet(this, searchResults.getSource(),
                null, "SR");
    }

    /**
     * Styles the header from the page's source brand and stores that brand in the brand field. It
     * returns early if the layout has no header bar (brand unchanged) or if there is no page or
     * source (brand set to null).
     */
    protected void updateHeader() {

        ViewGroup header = findViewById(AppResources.Ids.HeaderBar);
        if (header == null)
            return;
        brand = (searchResults != null) ?  searchResults.getSource() : null;
        if (brand == null )
            return;

        // Picks the back arrow by contrast: a dark header color gets header_back, a light one gets
        // header_back_dark.
        View backButton = findViewById(AppResources.Ids.headerBackAction);
        if (backButton != null && backButton instanceof ImageView) {
            int drawbleId = (ProjectUtil.isDarkColor(brand
                    .getHeaderColor())) ? AppResources.Drawables.header_back
                    : AppResources.Drawables.header_back_dark;
            ((ImageView) backButton).setImageResource(drawbleId);
        }
        header.setBackgroundColor(brand.getHeaderColor());
        String url = brand.getImageUrl();
        ImageView headerImage = (ImageView) header
                .findViewById(AppResources.Ids.headerImage);
        // The logo loads only for a non-empty URL. The disk cache is turned off, so the image is
        // fetched each time, and login_header shows until it arrives. Tapping the logo opens the
        // contact sheet.
        if (url != null && url.length() > 0) {
            RequestBuilder<Drawable> builder = imageLoader
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .placeholder(AppResources.Drawables.login_header);
            builder.into(headerImage);
            headerImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    contactRealtor(position);
                }
            });
        }
    }

    /**
     * Hook for the navigationButton tap; the base version does nothing.
     */
    protected  void onNavigationClick() {

    }
    /**
     * Empty override, so results returned to this screen are ignored unless a subclass handles
     * them.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
    /**
     * Routes layout button taps by view id to the same actions the options menu uses. Ids not
     * listed here are ignored.
     */
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResources.Ids.callButton) {
            contactRealtor(position);

        } else if (id == AppResources.Ids.sortButton) {
            showSortOptions();
        } else if (id == AppResources.Ids.refineButton) {
            refineSearch();
        } else if (id == AppResources.Ids.shareButton) {
            shareResults(position);
        } else if (id == AppResources.Ids.saveButton) {
            onSave();
        } else if (id == AppResources.Ids.navigationButton) {
            onNavigationClick();
        }
    }
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Returns before any field is set when checkAppKilled reports a restart, so searchResults
        // stays null and loadResults is never called.
        if (ProjectUtil.checkAppKilled(this))
            return;

        // Android requires window features to be requested before the content view is set, so this
        // runs before any subclass sets its layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);


        // Results come first from the static fields set by the results list screen, when this
        // screen is one of its tabs. The intent extras and AppCache are read only when no page is
        // taken from there: another screen started this one, or the process was recreated.
        position = SearchResultsActivity.selectedPosition;
        // isChild() is true when this screen is hosted inside a parent activity, such as the list
        // screen's tab host. Only then are the static fields used.
        searchResults = isChild() ? SearchResultsActivity.searchResults : null;
        searchType = (searchResults != null) ? searchResults.getSearchId()
                : -1;
        // Reuses the existing search service when there is one. Otherwise it creates one with the
        // application context, so the service does not hold on to this activity.
        searchService = SearchService.getInstanceOrNull();
        if (searchService == null) {
            searchService = SearchService.getInstance(getApplicationContext());
        }
        // For example, a resource value of "25" gives 25, while a non-numeric value throws
        // NumberFormatException and keeps the default of 10.
        String ppstr = getString(AppResources.Strings.results_per_page);
        try {
            resultsPerPage = Integer.parseInt(ppstr);
        } catch (NumberFormatException ex) {
            resultsPerPage = 10;
        }

        if (searchResults == null) {
            position = getIntent().getIntExtra("position", -1);
            searchType = getIntent().getIntExtra("searchtype", 0);
            // The extra holds a key into AppCache. It must be spelled exactly as the sender
            // spelled it; onSave uses the same "chacheParam" name when it hands a page to the save
            // screen.
            String param = getIntent().getStringExtra("chacheParam");
            searchResults =  (SearchPage) AppCache.getInstance().get(param);
        }
        // Glide is bound to this activity's lifecycle. It is set before loadResults so subclasses
        // and updateHeader can load images during that call.
        imageLoader = Glide.with(this);
        // loadResults is skipped entirely when no page was found in either source. The map then
        // runs the search itself; the list has nothing to show, and showSearchError handles the
        // null case.
        if (searchResults != null) {
            loadResults();
        }
    }

    /**
     * Returns false while a SplashSearch is running, which hides the menu. The item ids are what
     * handleMenuItem switches on; the order values put Save (id 4) before Share (id 3), so the
     * display order differs from the id order.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        if (SplashSearch.searchInProgress)
            return false;
        MenuItem miContact = menu.add(Menu.NONE, 0, 1, "");
        // Each icon is scaled to 70 by 70 through ProjectUtil, so the menu buttons all come out
        // the same size.
        miContact.setIcon(ProjectUtil.createScaledDrawable(getApplicationContext(),
                AppResources.Drawables.btn_contact_off, 70, 70));
        MenuItem miRefine = menu.add(Menu.NONE, 1, 2, "");
        miRefine.setIcon(ProjectUtil.createScaledDrawable(getApplicationContext(),
                AppResources.Drawables.btn_refine_off, 70, 70));
        MenuItem miSort = menu.add(Menu.NONE, 2, 3, "");
        miSort.setIcon(ProjectUtil.createScaledDrawable(getApplicationContext(),
                AppResources.Drawables.btn_sort_off, 70, 70));
        MenuItem miSave = menu.add(Menu.NONE, 4, 4, "");
        miSave.setIcon(ProjectUtil.createScaledDrawable(getApplicationContext(), AppResources.Drawables.btn_save_off, 70,
                70));
        MenuItem miShare = menu.add(Menu.NONE, 3, 5, "");
        miShare.setIcon(ProjectUtil.createScaledDrawable(getApplicationContext(),
                AppResources.Drawables.btn_share_off, 70, 70));
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Menu taps go through handleMenuItem, so subclasses can trigger the same actions by id.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        return handleMenuItem(item.getItemId());
    }

    /**
     * The ids match those given in onCreateOptionsMenu. Unknown ids return false so the framework
     * can keep handling the item.
     */
    protected boolean handleMenuItem(int itemId) {
        switch (itemId) {
            case 0:// contact
                contactRealtor(position);
                return true;
            case 1:
                refineSearch();
                return true;
            case 2:
                showSortOptions();
                return true;
            case 3:
                shareResults(position);
                return true;
            case 4:
                onSave();
                return true;

            default:
                return false;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Logs the instance before the framework restores its view state.
        Log.i("Restore", "onRestoreInstanceState: " + toString());
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Reads the search id and filters from searchResults without a null check, so it needs a
     * loaded page. It opens the advanced search screen with the current filters so the user can
     * edit them.
     */
    protected void refineSearch() {
        Analytics.trackEvent(trackingId, "Selected", "Refine");
        Logger.log("Refining results");
        Set<Integer> flags = new HashSet<Integer>();
        flags.add(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("defaultView", defaultView);
        params.put("searchType", searchResults.getSearchId());
        params.put("searchparams", searchResults.getFilters());
        List<String> categories = new ArrayList<String>();
        // The screen is looked up by two categories: the app's package name, and the
        // ADVANCED_SEARCH_SCREEN_TEMPLATE config value, or "0" when that key is missing.
        categories.add(getPackageName());
        String template = ProjectUtil.appConfig
                .getValue("ADVANCED_SEARCH_SCREEN_TEMPLATE");
        categories.add((template != null) ? template : "0");
        ProjectUtil.startActivityWithCategories(this, "AdvancedSearch",
                params, null, categories, false);
    }

    /**
     * Builds a sort sheet from the service's sort options. Only the five recognised values get a
     * row, each with its own icon, and any other value is dropped. Rows follow the key order of
     * the returned map, and each row's label is that option's map key.
     */
    public void showSortOptions() {
        Logger.log("Sorting results");
        Map<String, SortOption> options = searchService.getSortOptions();
        Set<String> keys = options.keySet();
        final List<SheetOption> opts = new ArrayList<SheetOption>(keys.size());
        SortOption op;
        for (String txt : keys) {
            op = options.get(txt);
            SheetOption sopt = null;
            // The value is matched without regard to case. The label shown is the map key, and it
            // is also what setSortOption receives later.
            if ("DISTANCE_ASCENDING".equalsIgnoreCase(op.getValue())) {
                sopt = new SheetOption(txt,
                        AppResources.Drawables.popup_distance_asc);

            } else if ("PRICE_ASCENDING".equalsIgnoreCase(op.getValue())) {
                sopt = new SheetOption(txt,
                        AppResources.Drawables.popup_price_asc);

            } else if ("PRICE_DESCENDING".equalsIgnoreCase(op.getValue())) {
                sopt = new SheetOption(txt,
                        AppResources.Drawables.popup_price_desc);

            } else if ("DATE_DESCENDING".equalsIgnoreCase(op.getValue())) {
                sopt = new SheetOption(txt,
                        AppResources.Drawables.popup_date_desc);

            } else if ("DATE_ASCENDING".equalsIgnoreCase(op.getValue())) {
                sopt = new SheetOption(txt,
                        AppResources.Drawables.popup_date_asc);

            }
            if (sopt != null)
                opts.add(sopt);
        }

        // Reuses the contact sheet's layout for its title, option list and cancel button, with the
        // title replaced by the sort_by text.
        final View titleView = View.inflate(this, AppResources.LayoutIds.contact_title_view_v2, null);
        final BottomSheetDialog sheetDialog = new BottomSheetDialog(this);
        ((TextView) titleView.findViewById(AppResources.Ids.titleMessage))
                .setText(AppResources.Strings.sort_by);
        ListView optionsView = (ListView) titleView
                .findViewById(AppResources.Ids.contactOptions);
        // The item type has no toString, so getView sets the label and icon itself. The icon is
        // indented by a tenth of the screen width; on a 1080-pixel-wide screen that is a left
        // margin of 108.
        ArrayAdapter<SheetOption> adapter = new ArrayAdapter<SheetOption>(this,
                AppResources.LayoutIds.simple_image_text_item, AppResources.Ids.textView1, opts){
           @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                SheetOption itemData = opts.get(position);
                TextView txt = (TextView) view.findViewById(AppResources.Ids.textView1);
                ImageView img = (ImageView) view.findViewById(AppResources.Ids.imageView1);
                txt.setText(itemData.getLabel());
                img.setImageResource(itemData.getIconRes());
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) img.getLayoutParams();
                params.setMargins(ProjectUtil.screenWidth / 10, 0, 0, 0);
                return view;
            }
        };
        optionsView.setAdapter(adapter);
        // Closes the sheet first, then stores the chosen label as the sort option and reruns the
        // address search with the same search id, so the results come back in the new order. This
        // reads searchResults and so needs a loaded page.
        optionsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int i, long l) {
                sheetDialog.cancel();
                if (i < 0 || i > opts.size())
                    return;
                searchService.setSortOption(opts.get(i)
                        .getLabel());
                Analytics.trackEvent(trackingId,
                        "Selected", "Sort");
                Analytics.trackEvent(trackingId,
                        "Sort", opts.get(i)
                                .getLabel());
                Logger.log("Selected Sort:" + opts.get(i)
                        .getLabel());
                ProjectUtil.openAddressSearch(BaseResultsActivity2.this,
                        searchResults.getSearchId(), defaultView,
                        resultsPerPage);

            }
        });
        titleView.findViewById(AppResources.Ids.cancelContact)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sheetDialog.cancel();
                    }
                });

        sheetDialog.setContentView(titleView);
        // BottomSheetBehavior.from needs the sheet's container, which becomes titleView's parent
        // only after setContentView. That is why this comes after it. A peek height of 2000 makes
        // the sheet open nearly expanded.
        BottomSheetBehavior.from((View) titleView.getParent())
                .setPeekHeight(2000);
        sheetDialog.show();

    }

    /**
     * When the last response says favorites need a login and the current session id differs from
     * the authenticated one (case ignored), it opens the login screen and stops. Otherwise it
     * tracks the save, puts the page in AppCache under "searchresults" and starts the save screen
     * with that key.
     */
    protected void onSave() {
        Logger.log("Save Search");
         boolean proAccess = ProjectUtil
                .isFavoritesAuthRequired(SearchService.getInstanceOrNull().getLastResponse());
        boolean authenticated = DataProvider.jsessionId
                .equalsIgnoreCase(DataProvider.authenticatedSession);
        if (!authenticated && proAccess) {
            Analytics.trackEvent("01- Login to User Account", "Where Used",
                    "Save- Search Results");
            ProjectUtil.startActivityWithExtras(this, "ProAuthenticate",
                    (Map) null, false);
            return;
        }
        Analytics
                .trackEvent(trackingId,
                        "Selected", "Save");
        Analytics.trackEvent(
                "01-Saved Favorites by Screen", "Save Search",
                "Search Results List");
        BrandTheme theme = null;
        if (searchResults != null) {
            theme = searchResults.getSource();
        }
        String brandName = theme != null ? theme.getName() : null;
        // The brand-level save event is sent only when the page's source has a name.
        if (brandName != null) {
            Analytics.trackEvent(
                    "01-Saved Favorites by Summary", "Saved Search",
                    brandName);
        }
        AppCache.getInstance().put("searchresults", searchResults);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("searchpos", position);
        // Dereferences the brand field, so it needs updateHeader to have set it.
        params.put("brandCode", brand.getBrandCode());
        params.put("chacheParam", "searchresults");
        ProjectUtil.startActivityWithExtras(this, "SaveSearch",
                params, false);
    }

    /**
     * A Listing is shared as it is. For a ResultPage, its first child is shared instead. Any other
     * node type does nothing, and no event is tracked for it.
     */
    public void shareSelectedProperty(ListingNode listingNode) {
        Listing selectedListing = null;
        if (listingNode instanceof Listing) {
            selectedListing = (Listing) listingNode;
        } else if (listingNode instanceof ResultPage) {
            selectedListing = (Listing) listingNode.getChild(0);
        }
        if (selectedListing == null)
            return;
        Analytics.trackEvent(trackingId, "Selected",
                "Share");
        showShareOptions(this, selectedListing.getSource(),
                selectedListing);
    }

    /**
     * The text option is offered only when ProjectUtil.isLocationReady is true, and email is
     * always offered. Facebook and Twitter are left out when the application type is
     * RECENTLY_SOLD. Taps are matched by comparing the row label to the same string resources, so
     * those four strings must stay distinct.
     */
    public void showShareOptions(Activity baseActivity, BrandTheme brand, final Listing listing) {
        final List<SheetOption> opts = new ArrayList<SheetOption>();
        String brandName = (brand != null) ? brand.getName() : null;
        if (ProjectUtil.isLocationReady(getApplicationContext()))
            opts.add(new SheetOption(getString(AppResources.Strings.text_message), AppResources.Drawables.text_broker_v2));
        opts.add(new SheetOption(getString(AppResources.Strings.email_str), AppResources.Drawables.email_broker_v2));
        if(!"RECENTLY_SOLD".equalsIgnoreCase(searchService.getApplicationType())) {
            opts.add(new SheetOption(getString(AppResources.Strings.facebook_str), AppResources.Drawables.popup_facebook));
            opts.add(new SheetOption(getString(AppResources.Strings.twitter_str), AppResources.Drawables.popup_twitter));

        }

        final View titleView = View.inflate(this, AppResources.LayoutIds.contact_title_view_v2, null);
        ((TextView) titleView.findViewById(AppResources.Ids.titleMessage)).setText(AppResources.Strings.share_search);

        final BottomSheetDialog sheetDialog = new BottomSheetDialog(this);
        final String broker = brandName;
        ListView optionsView = (ListView) titleView.findViewById(AppResources.Ids.contactOptions);
        ArrayAdapter<SheetOption> adapter = new ArrayAdapter<SheetOption>(this,
                AppResources.LayoutIds.simple_image_text_item, AppResources.Ids.textView1, opts) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Labels are shown on one line and cut with an ellipsis. The icon is indented by a
                // third of the screen width, for example 360 pixels on a screen 1080 wide.
                View view = super.getView(position, convertView, parent);
                SheetOption itemData = opts.get(position);
                TextView txt = (TextView) view.findViewById(AppResources.Ids.textView1);
                txt.setSingleLine();
                txt.setEllipsize(TextUtils.TruncateAt.END);
                ImageView img = (ImageView) view.findViewById(AppResources.Ids.imageView1);
                txt.setText(itemData.getLabel());
                img.setImageResource(itemData.getIconRes());
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) img.getLayoutParams();
                params.setMargins(ProjectUtil.screenWidth / 3, 0, 0, 0);
                return view;
            }
        };
        optionsView.setAdapter(adapter);
        optionsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int i, long l) {
                // Closes the sheet before the chosen channel's SplashSearch starts. The
                // brand-summary event is sent only when the brand had a name.
                sheetDialog.cancel();
                String label = opts.get(i).getLabel();
                if (getString(AppResources.Strings.text_message).equals(label)) {
                    Analytics.trackEvent(trackingId,
                            "Share", "Text Message");
                    Analytics.trackEvent("01-Share by Screen",
                            "Text", trackingId);
                    if (broker != null) {
                        Analytics.trackEvent(
                                "01 - Share Summary Linked/Brand Apps",
                                "Text", broker);
                    }
                    shareViaText(listing);

                } else if (getString(AppResources.Strings.email_str).equals(label)) {
                    Analytics.trackEvent(trackingId,
                            "Share", "Email");
                    Analytics.trackEvent("01-Share by Screen",
                            "Email", trackingId);
                    if (broker != null) {
                        Analytics.trackEvent(
                                "01 - Share Summary Linked/Brand Apps",
                                "Email", broker);
                    }
                    shareViaEmail(listing);

                } else if (getString(AppResources.Strings.facebook_str).equals(label)) {
                    Analytics.trackEvent(trackingId,
                            "Share", "Facebook");
                    Analytics.trackEvent("01-Share by Screen",
                            "Facebook", trackingId);
                    if (broker != null) {
                        Analytics.trackEvent(
                                "01 - Share Summary Linked/Brand Apps",
                                "Facebook", broker);
                    }
                    shareViaFacebook(listing);

                } else if (getString(AppResources.Strings.twitter_str).equals(label)) {
                    Analytics.trackEvent(trackingId,
                            "Share", "Twitter");
                    Analytics.trackEvent("01-Share by Screen",
                            "Twitter", trackingId);
                    if (broker != null) {
                        Analytics.trackEvent(
                                "01 - Share Summary Linked/Brand Apps",
                                "Twitter", broker);
                    }
                    shareViaTwitter(listing);

                }

            }
        });
        titleView.findViewById(AppResources.Ids.cancelContact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheetDialog.cancel();
            }
        });

        sheetDialog.setContentView(titleView);
        BottomSheetBehavior.from((View) titleView.getParent()).setPeekHeight(2000);
        sheetDialog.show();


    }

    /**
     * runSearch asks the service for a prepared email for this listing and brand. onSearchSuccess
     * then always opens the email chooser; when no Email came back, the intent carries no address,
     * subject or body.
     */
    protected void shareViaEmail(final Listing listing) {
        Logger.log("Share Property:" + listing.formatAddress()
                + " via Email");
        new SplashSearch(this, 1, getString(AppResources.Strings.fetch_info)) {
            private Email email = null;

            @Override
            protected void onSearchSuccess() {
                Intent shareIntent = new Intent(
                        android.content.Intent.ACTION_SEND);
                // The share intent is sent with the generic type application/octet-stream.
                shareIntent.setType("application/octet-stream");
                if (email != null) {
                    shareIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                            email.getTo());
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                            email.getBody());
                    shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                            email.getSubject());
                }
                ProjectUtil.startEmailChooser(BaseResultsActivity2.this,
                        shareIntent, false);

            }

            @Override
            protected void runSearch() {
                Response response = searchService.getEmailListingFriend(
                        listing.getListingUrl(), brand.getBrandCode());
                if (response != null) {
                    email = response.getEmail();
                }
            }
        }.startSearch();

    }

    /**
     * Same fetch-then-send pattern as email, asking the service for the "F" share body. Nothing is
     * posted when no Share came back.
     */
    private void shareViaFacebook(final Listing listing) {
        Logger.log("Share Property:" + listing.formatAddress()
                + " on Facebook");
        new SplashSearch(this, 1, getString(AppResources.Strings.fetch_info)) {
            Share share = null;

            @Override
            protected void onSearchSuccess() {
                if (share != null) {
                    ProjectUtil.shareOnFacebook(BaseResultsActivity2.this,
                            share.getMessage(), share.getUrl());
                }
            }

            @Override
            protected void runSearch() {
                Response response = searchService.getEmailListingBody(
                        listing.getListingUrl(), "F", brand.getBrandCode());
                if (response != null) {
                    share = response.getShare();
                } else {
                    share = null;
                }
            }
        }.startSearch();

    }

    /**
     * Fetches the "T" share text in runSearch; onSearchSuccess opens the Twitter share only when a
     * message was set.
     */
    private void shareViaTwitter(final Listing listing) {
        Logger.log("Share Property:" + listing.formatAddress()
                + " on Twitter");
        new SplashSearch(this, 1, getString(AppResources.Strings.fetch_info)) {
            String message = null;

            @Override
            protected void onSearchSuccess() {
                if (message != null) {
                    ProjectUtil.shareOnTwitter(BaseResultsActivity2.this, message);
                }

            }

            @Override
            protected void runSearch() {
                message = searchService.getTextListingBodyShared(
                        listing.getListingUrl(), "T", brand.getBrandCode()).getMessage();
            }
        }.startSearch();

    }

    /**
     * A negative position falls back to the first child. A node with no contents is first filled
     * by loadNext inside a SplashSearch and shared once that succeeds; a filled node is shared at
     * once.
     */
    public void shareResults(int position) {
        Logger.log("Share results");
        final ListingNode node = searchResults.getChild((position > -1) ? position : 0);
        if (node == null)
            return;
        if (node.isEmpty()) {
            new SplashSearch(this, 1,
                    getString(AppResources.Strings.fetch_property)) {
                protected void onSearchSuccess() {
                    shareSelectedProperty(node);
                }

                @Override
                protected void runSearch() {
                    node.loadNext();

                }
            }.startSearch();
        } else {
            shareSelectedProperty(node);
        }
    }

    /**
     * Asks the service for the SMS text for this listing and brand, then opens a message with that
     * text and no recipient.
     */
    void shareViaText(final Listing listing) {
        Logger.log("Share Property:" + listing.formatAddress()
                + " via Text");
        new SplashSearch(this, 1, getString(AppResources.Strings.fetch_info)) {
            private String text = "";

            @Override
            protected void onSearchSuccess() {
                ProjectUtil.sendSmsWithoutRecipient(BaseResultsActivity2.this, text);
            }

            @Override
            protected void runSearch() {
                text = searchService.getTextListingMessage(
                        listing.getListingUrl(),
                        ProjectUtil
                                .getEmptyPlaceholder(BaseResultsActivity2.this),
                        brand.getBrandCode());
            }
        }.startSearch();
    }

    /**
     * The dialog cannot be dismissed with back or by tapping outside, so the user must press a
     * button. With goToSearch set, "yes" reopens the default address search and "no" closes this
     * screen. Without it, both buttons just close the dialog.
     */
    protected void showErrorDialog(String message, final boolean goToSearch) {
        final DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                if (goToSearch)
                    ProjectUtil.openAddressSearchDefault(BaseResultsActivity2.this, 9,
                            resultsPerPage);
            }
        };
        final DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                if (goToSearch)
                    finish();
            }
        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setCancelable(false);
        builder.setIcon(AppResources.Drawables.icon);
        builder.setTitle(getString(AppResources.Strings.error_title));
        builder.setMessage(message);
        builder.setNeutralButton(getString(AppResources.Strings.dialog_yes), yesListener);
        builder.setNegativeButton(getString(AppResources.Strings.dialog_no), noListener);
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Checks, in order: a missing or dirty page with a server message longer than one character,
     * then a missing or dirty page with no usable message, then a page with no children. For
     * example, a null page with a one-character message shows the general search error. It returns
     * true whenever an alert was shown, so the caller can stop.
     */
    protected boolean showSearchError() {
        String message = DataProvider.getErrorMessage();
        String status = DataProvider.getLastStatusCode();

        if ((searchResults == null || searchResults.isDirty()) && message != null
                && message.length() > 1) {
            // Only this status code gets the two-button dialog with the option to search again.
            // Other codes get a plain alert that closes the screen.
            if ("01006".equals(status)) {
                showErrorDialog(message, true);
            } else {
                ProjectUtil.showErrorAlertFinish(message, this, true);
            }
            return true;
        } else if (searchResults == null || searchResults.isDirty()) {
            ProjectUtil.showErrorAlertFinish(
                    getString(AppResources.Strings.general_search_error), this, true);
            return true;

        } else if (searchResults.hasNoChildren()) {
            ProjectUtil.showErrorAlertFinish(
                    getString(AppResources.Strings.no_results_error), this, true);
            return true;
        }
        return false;
    }

    /**
     * One row in a bottom sheet: the text shown, and the drawable used as its icon. Both are fixed
     * at construction.
     */
    class SheetOption {
        String label;
        int iconRes;

        public SheetOption(String label, int iconRes) {
            this.label = label;
            this.iconRes = iconRes;
        }

        public String getLabel() {
            return label;
        }

        public int getIconRes() {
            return iconRes;
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saves the cached URL of the last server action under SEARCH_URL. Nothing in this class
        // reads it back.
        savedInstanceState.putString("SEARCH_URL", NetworkUtil.getCachedUrl("lastServerAction"));
    }

    @Override
    public void onStart() {
        super.onStart();

        // 5000 * 60 * 6 is 1,800,000 ms, or 30 minutes, for the session-continue window. The agent
        // is built with this key on every onStart, just before the session opens.
        new FlurryAgent.Builder().withContinueSessionMillis(5000 * 60 * 6).build(this, getString(AppResources.Strings.flurry_key));
        FlurryAgent.onStartSession(this);

    }

    @Override
    public void onStop() {
        super.onStop();

        // Pairs with the session opened in onStart, so each visible period of the screen is one
        // session.
        FlurryAgent.onEndSession(this);
    }

}
