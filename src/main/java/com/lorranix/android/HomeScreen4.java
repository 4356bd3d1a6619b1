/*
 * Home screen activity built on HomeActivity: it fills a drawer menu from the last server
 * response, loads nearby listings once a location is known, and shows them in a Gallery that
 * advances itself on a timer and pages in more results as the last loaded item is bound. For brand
 * level 1 with no listings yet, it also asks the server for lead branding and shows that in the
 * drawer header. The listings page, the rotation timer and the leadInfoPending flag are shared
 * between the location callback, the lifecycle methods and the adapter. View lookups throughout
 * rely on the layout that loadMainMenu sets.
 */
package com.lorranix.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.crashreport.client.CrashReporter;
import com.lorranix.android.api.BrandTheme;
import com.lorranix.android.api.DataProvider;
import com.lorranix.android.api.SearchService;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.listing.Listing;
import com.lorranix.android.listing.ListingNode;
import com.lorranix.android.listing.SearchPage;
import com.lorranix.android.search.SplashSearch;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.AppCache;
import com.lorranix.android.util.PositionedCrop;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Address;
import com.lorranix.android.xml.BrandInfoImage;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.Response;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Callback;

import org.simpleframework.xml.core.Persister;

public class HomeScreen4 extends HomeActivity {
    private DrawerLayout drawerLayout;
    /**
     * Theme built from a lead-info response; onContact prefers it over brandingSettings whenever
     * it is set.
     */
    private BrandTheme brandingConfig;

    /**
     * Single page object shared by the gallery adapter, the paging search, openListing and
     * onContact; it stays null until a search runs with a known location.
     */
    SearchPage listings = null;
    /**
     * Created once on first use and reused for every later page load.
     */
    SplashSearch listingsLoader = null;
    /**
     * Non-null exactly while a rotation is scheduled; startGalleryRotation and stopGalleryRotation
     * both rely on that.
     */
    Timer galleryTimer = null;
    /**
     * Cleared through ListingPhotoAdapter.clearImageCache when the activity is destroyed.
     */
    Map<Integer, byte[]> imageCache = new HashMap<>();
    ListingPhotoAdapter galleryAdapter = null;
    MenuItemClickListener menuItemClickListener = null;
    /**
     * Starts true and is cleared only in applyLeadBranding, so the lead request is retried on
     * later menu loads and location updates until a response has been read.
     */
    boolean leadInfoPending = true;

    /**
     * Binds each menu row. Each row gets its label in the brand text color, an icon loaded from
     * the item's image URL with a spinner until Glide reports back, and the MenuItem as the view
     * tag, which MenuItemClickListener reads on click.
     */
    private void populateMenu(List<MenuItem> items) {
        ListView menu = findViewById(AppResources.Ids.menuList);

        BaseMenuAdapter aMenu = new BaseMenuAdapter(items, this, AppResources.LayoutIds.home_menu_list_item) {
            @Override
            protected View bindView(int position, View itemContent, ViewGroup parent) {
                MenuItem item = (MenuItem) getItem(position);
                TextView label = itemContent.findViewById(AppResources.Ids.menuItem);
                final ImageView icon = itemContent.findViewById(AppResources.Ids.menuIcon);
                final View progress = itemContent.findViewById(AppResources.Ids.progressLayout);
                label.setText(item.getName());
                label.setTextColor(brandingSettings.getTextColor());
                Image image = null;
                if (item != null) {
                    image = item.getImage();
                }
                itemContent.setTag(item);
                // The icon stays hidden while loading, so the progress view is what the user sees
                // until the request settles.
                icon.setVisibility(View.INVISIBLE);
                if (image != null) {
                    String urlString = image.getImageURLWithHeightAndWidth();
                    progress.setVisibility(View.VISIBLE);

                    if (ProjectUtil.urlLogEnabled) {
                        Log.i("URL", urlString);
                    }
                    imageLoader.load(urlString).diskCacheStrategy(DiskCacheStrategy.ALL).
                                placeholder(AppResources.Drawables.icon).
                            listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Size is applied only on success; a failed or missing image sets the
                            // icon to GONE so the row takes no icon space.
                            icon.getLayoutParams().width=getResources().getDimensionPixelSize(AppResources.Dimens.flyout_home_screen_menu_item_image_width);
                            icon.getLayoutParams().height=getResources().getDimensionPixelSize(AppResources.Dimens.flyout_home_screen_menu_item_image_height);
                            icon.setVisibility(View.VISIBLE);
                            progress.setVisibility(View.GONE);
                            // Returning false lets Glide go on and put the drawable into the icon
                            // itself.
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            progress.setVisibility(View.GONE);
                            icon.setVisibility(View.GONE);
                            return false;
                        }
                    }).into(icon);
                } else {
                    progress.setVisibility(View.GONE);
                    icon.setVisibility(View.GONE);
                }

                StateListDrawable states = new StateListDrawable();
                states.addState(new int[] { android.R.attr.stateNotNeeded },   new ColorDrawable(0xEEEEEE));
                // A pressed row fills with the brand header color.
                states.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(brandingSettings.getHeaderColor()));
                itemContent.setBackgroundDrawable(states);
                return itemContent;
            }
        };
        menu.setAdapter(aMenu);
        // menuItemClickListener must already exist here; populateDrawerMenu creates it before
        // calling this method.
        menu.setOnItemClickListener(menuItemClickListener);
    }

    /**
     * Schedules a tick every 3000 ms after the first delay, and each tick moves the gallery one
     * item right by sending it a DPAD right key. When the selection is at or past the last result,
     * it first jumps back to 0. Example: with 10 results maxItems is 9, so from index 9 the
     * selection is set to 0 and the key press then moves it to 1. With no listings maxItems is -1,
     * so every tick resets to 0 first.
     */
    private void startGalleryRotation(final int delay) {
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's background thread, and view changes must be posted
                // to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Gallery gallery = findViewById(AppResources.Ids.propGallery);
                        int selectedItemIndex = gallery.getSelectedItemPosition();
                        int maxItems = listings != null ? listings.getResultCount() : 0;
                        maxItems--;

                        if (selectedItemIndex >= maxItems) {
                            gallery.setSelection(0);
                        }
                        gallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
                    }
                });
            }
        };
        // Only one timer runs at a time; a later call while rotation is active does nothing, so
        // the new delay is not applied until stopGalleryRotation has cleared the timer.
        if (galleryTimer == null) {
            this.galleryTimer = new Timer();
            this.galleryTimer.scheduleAtFixedRate(task, delay, 3000);
        }
    }

    /**
     * Reads the response XML with Simple's Persister into a Response, builds a BrandTheme from its
     * branding info, and draws it in the drawer header. Any exception is logged and reported, and
     * leadInfoPending stays true, so the request is tried again later.
     */
    private void applyLeadBranding(final String data) {
        try {
            BrandingInfo brinfo = new Persister().read(Response.class, data).getBrinfo();
            brandingConfig = new BrandTheme(brinfo);
            // Cleared before the header is drawn, so an error while drawing still counts the lead
            // info as received.
            leadInfoPending = false;
            showBrandingHeader((ViewGroup) findViewById(AppResources.Ids.home_left_drawer_header), brandingConfig);
        } catch (Exception sqlEx) {
            Log.i(this.tag, sqlEx.toString());
            CrashReporter.logException(sqlEx);
        }
    }

    /**
     * Styles the address box white, and shows the clear-address button only while the box holds
     * text.
     */
    private void styleAddressField() {
        AutoCompleteTextView addressField =  findViewById(AppResources.Ids.addressField);
        if (addressField != null) {
            addressField.setHintTextColor(Color.WHITE);
            addressField.setTextColor(Color.WHITE);
            addressField.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() > 0) {
                        findViewById(AppResources.Ids.ClearAddr).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(AppResources.Ids.ClearAddr).setVisibility(View.GONE);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
            });
        }
    }

    /**
     * Walks from the last response to the main menu, then its items, the first item's child menu
     * and that menu's items. A missing level at any step passes a null list to populateMenu. The
     * listener is created first because populateMenu attaches it.
     */
    private void populateDrawerMenu() {
        com.lorranix.android.xml.Response xmlResponse = dataManager.getLastResponse();
        com.lorranix.android.xml.Menu mainMenu = xmlResponse != null && xmlResponse.getMainMenu() != null ? xmlResponse.getMainMenu().getMenu() : null;
        List<MenuItem> menuItems = mainMenu != null ? mainMenu.getMenuItems(): null;
        com.lorranix.android.xml.Menu childMenu = menuItems != null && menuItems.size() > 0 ? menuItems.get(0).getMenu(): null;
        List<MenuItem> childItems = childMenu !=  null ? childMenu.getMenuItems() : null;
        this.menuItemClickListener = new MenuItemClickListener();
        populateMenu(childItems);
    }

    /**
     * The lead request is sent only while leadInfoPending is set; applyLeadBranding clears it
     * once a branding response has been read.
     */
    private void requestLeadInfo() {
        if(!leadInfoPending) {
            return;
        }
        // Sends the request only for brand level 1 when no listings are loaded and a location is
        // known; every other case leaves the flag set, so onLocationChanged can retry.
        if (brandingSettings.getBrandLevel() == 1 &&
                (listings == null || listings.countChildren() < 1) && lastLocation != null) {
            StringBuilder url = new StringBuilder(DataProvider.baseUrl).append("GetLeadInfo.action?outputType=LESS")
                    .append("&guid=").append(ProjectUtil.getGuid(this))
                    .append("&sigapp=").append(ProjectUtil.getSignatureAppId(this))
                    .append("&origin=MAIN").append("&showJSON=false")
                    .append("&latitude=").append(lastLocation.getLatitude())
                    .append("&longitude=").append(lastLocation.getLongitude());
            Callback callback = new Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    // Failure is only printed; leadInfoPending stays true, so the next location
                    // update asks again.
                    e.printStackTrace();
                }

                @Override
                public void onResponse(okhttp3.Call call, final okhttp3.Response response) throws IOException {
                    runOnUiThread(new Runnable() {
                        // The field initializer runs when the Runnable is constructed on OkHttp's
                        // callback thread, so the body is read there and only the parsed text
                        // reaches the UI thread.
                        final String responseText = response.body().string();

                        @Override
                        public void run() {
                            applyLeadBranding(responseText);
                        }
                    });
                }
            };
            dataManager.sendOkHttpRequest(this, url, callback);
        } else{
            leadInfoPending = true;
        }
    }

    /**
     * Loads the next page of nearby listings into the shared SearchPage. The loader is built on
     * first call. runSearch starts at page 0 with a new page object, otherwise at currentIndex + 1
     * (for example currentIndex 0 gives toLoad 1). onSearchSuccess either installs a fresh gallery
     * adapter and starts rotation, or just refreshes the existing adapter when the page is dirty
     * but has children.
     */
    private void loadNearbyListings() {
        final View progressBar = findViewById(AppResources.Ids.progressBarMain);
        if(listingsLoader == null){
            listingsLoader =  new SplashSearch(this, 2, "", false) {
                @Override
                protected void onSearchSuccess() {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    int resultCount = 0;
                    if (listings != null && !listings.isDirty() && listings.getResultCount() > 0) {

                        // This branch is the first display of a clean page: it hides the
                        // placeholder, shows the gallery, keeps the current selection when above
                        // 0, and starts rotating after 5 s.
                        final Gallery gallery = findViewById(AppResources.Ids.propGallery);
                        int selectedIdx = gallery.getSelectedItemPosition();
                        galleryAdapter = new ListingPhotoAdapter(listings);
                        gallery.setAdapter(galleryAdapter);
                        findViewById(AppResources.Ids.placeHolderLayout).setVisibility(View.GONE);
                        gallery.setVisibility(View.VISIBLE);
                        if (selectedIdx > 0) {
                            gallery.setSelection(selectedIdx);
                        }
                        startGalleryRotation(5000);
                        gallery.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                stopGalleryRotation();
                                // Returning false leaves the touch to the gallery so swipes still
                                // work after rotation stops.
                                return false;
                            }
                        });
                    }else{
                        resultCount = listings != null? listings.countChildren(): 0;
                        if(resultCount > 0){
                            if(galleryAdapter != null)
                                galleryAdapter.notifyDataSetChanged();
                        }

                    }

            }
                @Override
                protected void runSearch() {
                    // Without a stored location it falls back to the provider's last fix; if there
                    // is still none, no search is issued.
                    if (lastLocation == null) {
                        if (locationProvider != null)
                            lastLocation = locationProvider.getLastLocation();
                    }
                    if (lastLocation != null) {
                        int toLoad = 0;
                        if (listings == null) {
                            listings = new SearchPage();
                        } else {
                            toLoad =  listings.getCurrentIndex() + 1;
                        }
                        dataManager.search(16, toLoad, listings, resultsPerPage);
                    }
                }
            };
        }
        // Skipped while a search is already running, so repeated paging calls from bindListingView
        // do not stack.
        if(listingsLoader != null && !listingsLoader.isSearching()){
            if (progressBar != null) {
                findViewById(AppResources.Ids.progressBarMain).setVisibility(View.VISIBLE);
            }
            listingsLoader.startSearch();
        }
    }
    /**
     * Cancels and clears the timer so a later startGalleryRotation can schedule a new one. It is
     * called on pause, on gallery touch, before opening details and before paging.
     */
    private void stopGalleryRotation() {
        if (galleryTimer != null) {
            galleryTimer.cancel();
            galleryTimer = null;
        }
    }

    @Override
    protected void loadMainMenu() {
        brandingSettings = SearchService.getBrandTheme();
        setContentView(AppResources.LayoutIds.home_layout_4);
        drawerLayout = (DrawerLayout)this.findViewById(AppResources.Ids.drawer_layout);
        styleAddressField();
        applyHeaderBranding();
        populateDrawerMenu();
        if(leadInfoPending) {
            requestLeadInfo();
        }
    }

    /**
     * Handles only positions below the result count. A listing that is still empty is loaded
     * through a one-item SplashSearch before its details open; a loaded one opens at once, and a
     * null child is ignored.
     */
    protected void openListing(final int position) {
        final ListingNode listing;
        if (position < listings.getResultCount()) {
            listing = listings.getChild(position);
            Logger.log("Details : Selected Listing:" + (listing != null ? listing.formatAddress() : null));
            if (listing != null && listing.isEmpty()) {
                final SplashSearch loader = new SplashSearch(this, 1,
                        getString(AppResources.Strings.fetch_info), false) {
                    @Override
                    protected void onSearchSuccess() {
                        showDetails(position, listing);
                    }
                    @Override
                    protected void runSearch() {
                        listing.loadNext();
                    }
                };
                loader.startSearch();
            }else if(listing != null){
                showDetails(position, listing);
            }
        }
    }
    @Override
    public void onLocationChanged(Location location){
        this.lastLocation = location;
        if(listings == null){
            loadNearbyListings();
        }
       if(leadInfoPending)
        requestLeadInfo();
    }

    /**
     * Uses the brand's master image, falling back to its plain image, and adds the last-modified
     * value as a timestamp parameter so a changed image gets a new URL. The header image also gets
     * tapListener.
     */
    protected void showBrandingHeader(final ViewGroup layout, final BrandTheme brand){
        if(layout != null && brand != null){
            BrandingInfo brandInfo = brand.getBranding();
            BrandInfoImage brandImage = brandInfo != null? brandInfo.getMasterImage(): null;
            brandImage = brandImage == null && brandInfo != null ? brandInfo.getImage(): brandImage;
            String urlString = brandImage !=  null ? brandImage.getImageURLWithHeightAndWidth() + "&timestamp=" + brandImage.getLastModifed(): null;
            if (ProjectUtil.urlLogEnabled) {
                Log.i("URL", "" + urlString);
            }
            final ImageView ImageView = layout.findViewById(AppResources.Ids.headerimage);
            imageLoader.load(urlString).
                    placeholder(AppResources.Drawables.login_header).

                    into(ImageView);
            ImageView.setOnTouchListener(tapListener);
        }
    }

    public void closeMenu(View view) {
        if(drawerLayout != null){
            drawerLayout.closeDrawers();
        }
    }

    @Override
    protected void applyHeaderBranding() {
         ViewGroup headerContainer = findViewById(AppResources.Ids.homeHeader);
         ViewGroup menuContainer = findViewById(AppResources.Ids.home_left_drawer_header);
         showBrandingHeader(headerContainer, brandingSettings);
         showBrandingHeader(menuContainer, brandingSettings);
     }

    @Override
    public void listenVoice(View view) {
        Intent intent = new Intent();
        intent.setClassName(this, "com.lorranix.android.util.VoiceRecognitionActivity");
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 0 puts the spoken address into the search box. Code 1 with RESULT_OK resets the
        // current menu, reopens the home activity and finishes this one.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            Address voiceAddress = (Address)data.getSerializableExtra("RETPARAM");
            View layout = findViewById(AppResources.Ids.searchBarLayout);
            EditText editField = layout.findViewById(AppResources.Ids.addressField);
            editField.setText(voiceAddress.getDisplayAddress());
            Analytics.trackEvent("01-Main Menu", "Menu Items", "Voice Search");
            Analytics.trackEvent("01-Single line entry", "What was Used", "Voice");
        } else if ((resultCode == Activity.RESULT_OK) && (requestCode == 1)) {
            currentMenu = null;
            ProjectUtil.openHomeActivity(this);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first; back navigation happens only when the drawer is shut.
        if(drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * With the drawer open, this opens a generic contact sheet using lead branding (or the default
     * theme) with origin "F". Otherwise a valid gallery selection opens a contact sheet for that
     * listing. An empty listing is loaded first, and its first child is used when it has any. The
     * brand is the listing's own source when set, else the page's source. Without a valid
     * selection it falls back to the generic sheet with origin "M".
     */
    public void onContact(View view) {
        BrandTheme branding = null;
        String origin = "M";
        Listing listing = null;
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            branding = brandingConfig != null? brandingConfig: brandingSettings;
            origin = "F";
        }else{
            Gallery gallery = (Gallery)findViewById(AppResources.Ids.propGallery);
            int index = gallery.getSelectedItemPosition();
            if (index >= 0 && index < gallery.getCount()) {
                final ListingNode selection = listings.getChild(index);
                if (selection != null && selection.isEmpty()) {
                    final SplashSearch detailLoader = new SplashSearch(this, 1,
                            getString(AppResources.Strings.fetch_property),false) {
                        @Override
                        protected void onSearchSuccess() {
                            final ListingNode listing= selection.countChildren() > 0 ? selection.getChild(0): selection;
                            BrandTheme brand = listings.getSource();
                            brand = listing.getSource() != null ? listing.getSource(): brand;
                            ProjectUtil.showContactSheet(HomeScreen4.this, brand, listing, "M");
                        }

                        @Override
                        protected void runSearch() {
                            selection.loadNext();
                        }
                    };
                    detailLoader.startSearch();
                    return;
                }else{
                    BrandTheme brand = listings.getSource();
                    brand = selection != null && selection.getSource() != null ? selection.getSource(): brand;
                    ProjectUtil.showContactSheet(this, brand, selection, "M");
                    return;
                }
            }else{
                branding =  brandingConfig != null? brandingConfig: brandingSettings;
            }
        }
        ProjectUtil.buildContactSheet(this, branding, listing,"etype=I",origin);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared image cache through the last adapter, if one was created.
        if(galleryAdapter != null)
            galleryAdapter.clearImageCache();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping rotation here means ticks never fire while the activity is in the background;
        // onResume starts it again.
        this.stopGalleryRotation();
    }

    @Override
    public void onResume() {
        super.onResume();
        Gallery gallery = (Gallery)findViewById(AppResources.Ids.propGallery);
        // With no page yet, this loads one. Otherwise it rebuilds the adapter, restores the
        // selection and restarts rotation, since onPause cancelled the timer.
        if (listings == null) {
           loadNearbyListings();
         }else if (listings != null && gallery != null) {
                int selectedIdx = gallery.getSelectedItemPosition();
                this.galleryAdapter = new ListingPhotoAdapter(listings);
                gallery.setAdapter(galleryAdapter);
                gallery.invalidate();
                gallery.setSelection(selectedIdx);
                startGalleryRotation(5000);
        }
    }

    @Override
    public void onSearch(View v) {
        Logger.log("Search button Clicked");
        int sortorder = ProjectUtil.getSharedInt(this, "default_view_new");
        Analytics.trackEvent("01-Single line entry", "Where Used", "Home Screen");
        View layout = findViewById(AppResources.Ids.searchBarLayout);
        EditText addressfield = layout.findViewById(AppResources.Ids.addressField);
        String addressValue = ProjectUtil.getTrimmedText(addressfield);
        if (addressValue != null)
            if (addressValue.equalsIgnoreCase("debug")) {
                showDevPasswordDialog();
                return;
            } else if (addressValue.length() >= 1) {
                if ("CRASH".equals(addressValue)) {
                        throw new RuntimeException("You ask me to crash");
                }
                Analytics.trackEvent("01-Main Menu", "Menu Items", "Single Line Entry");
                Analytics.trackEvent("01-Single line entry", "What was Used", "Keyboard");
                dataManager.clearExtraParams();
                dataManager.setApplicationType("FOR_SALE");
                dataManager.addExtraParam("address", addressValue);
                ProjectUtil.hideKeyboard(this, addressfield);
                ProjectUtil.openAddressSearch(this, 2, sortorder, resultsPerPage);
                return;
            }
        ProjectUtil.showErrorAlert(getString(AppResources.Strings.enter_address), this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
    }

    /**
     * Opens the left drawer; closeMenu and onBackPressed close it again.
     */
    public void openMenu(View view) {
        if(drawerLayout != null){
            drawerLayout.openDrawer(Gravity.LEFT);
        }
    }
    /**
     * A Listing opens the search result view over the whole page at pos. Any other node type is
     * placed in AppCache under "locationlist" and opened in the property list activity by that
     * key.
     */
    public void showDetails(int pos, ListingNode listing) {
        Analytics.trackEvent("01- Dynamic Interactive Window", "Selected", "Details");
        if (listing instanceof Listing){
            ProjectUtil.openSearchResult(this, listings, pos);
        }else {
            AppCache.getInstance().put("locationlist", listing);
            Map<String, Object> extras = new HashMap<>();
            extras.put("searchpos", pos);
            extras.put("chacheParam", "locationlist");
            ProjectUtil.startActivityWithExtras(this, "AdvancedUIPropertyList", extras, false);
        }
    }

    public void showDetails(View view) {
        // Rotation stops first so the selection cannot move before it is read.
        stopGalleryRotation();
        Gallery gallery =  (Gallery)findViewById(AppResources.Ids.propGallery);
        openListing(Integer.valueOf(gallery.getSelectedItemPosition()));
    }

    /**
     * Gallery adapter over the page passed in, which shadows the activity's listings field. A
     * dirty page counts only the children loaded so far, while a clean page counts its result
     * count. Item ids are always 0.
     */
    class ListingPhotoAdapter extends BaseAdapter {
        SearchPage listings = null;

        public ListingPhotoAdapter(SearchPage listings) {
            this.listings = listings;
        }

        public void clearImageCache() {
            imageCache.clear();
        }

        @Override
        public int getCount() {
            int size = 0;
            if(listings != null)
                size = listings.getResultCount();
                return listings.isDirty() ? listings.countChildren() : size;
        }

        @Override
        public Object getItem(int i) {
            return listings.getChild(i);
        }

        @Override
        public long getItemId(int i) {
            return 0L;
        }

        @Override
        public View getView(int position, View layout, ViewGroup viewGroup) {

            // Reuses the recycled view when the gallery supplies one, inflating only when it is
            // null.
            if (layout == null)
                layout = View.inflate(viewGroup.getContext(), AppResources.LayoutIds.home_full_scr_listing_photo_item, null);
            bindListingView(layout, position);
            return layout;
        }

        /**
         * Fills one gallery item and starts paging when the last loaded item is shown. The photo
         * URL asks for screen width at quality 0.5, skips the memory cache and applies a corner
         * mask built from the summary. The spinner hides on success or failure.
         */
        private void bindListingView(final View thumbnailView, int position) {
            final TextView textView, cntLabel, addressField, bedLabel, brLabel, lbl;
            final ListingNode listing = listings.getChild(position);
            if(listing == null) return;
            textView = thumbnailView.findViewById(AppResources.Ids.price);
            lbl = thumbnailView.findViewById(AppResources.Ids.indicatorText);
            addressField = thumbnailView.findViewById(AppResources.Ids.address);
            bedLabel = thumbnailView.findViewById(AppResources.Ids.bedBath);
            brLabel = thumbnailView.findViewById(AppResources.Ids.brText);
            cntLabel = thumbnailView.findViewById(AppResources.Ids.count);
            final ImageView imageView =  thumbnailView.findViewById(AppResources.Ids.listingPhoto);
            String baseUrl = listing.getImageBaseUrl();
            StringBuilder urlString = new StringBuilder(baseUrl);
            urlString.append("&width=").append(ProjectUtil.screenWidth);
            urlString.append("&quality=").append("0.5");
            Log.i("Image Download", urlString.toString());
            PositionedCrop crop = ProjectUtil.createCornerMask(getApplicationContext(), listing.getSummary());
            Glide.with(getApplicationContext()).load(urlString.toString()).skipMemoryCache(true)
                    .transform(crop).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    thumbnailView.findViewById(AppResources.Ids.progressBar).setVisibility(View.GONE);
                    return false;
                }

                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    thumbnailView.findViewById(AppResources.Ids.progressBar).setVisibility(View.GONE);
                    return false;
                }
            }).into(imageView);
            textView.setText(listing.getPrice());
            addressField.setText(listing.formatAddress());
            String brText = listing.getDetail();
            DisplayAttributes dispAttr;
            if (brText != null && brText.length() > 0) {
                brLabel.setText(brText);
                brLabel.setVisibility(View.VISIBLE);
            } else {
                brLabel.setVisibility(View.GONE);
            }
            // Made 1-based for the counter; for example position 0 of 25 results shows "1  of  25
            // ". The paging check below also uses this shifted value.
            position = position + 1;
            cntLabel.setText(position + "  of  " + listings.getResultCount() + " ");
            dispAttr = listing.getAttributes();
            String bed = dispAttr != null ? dispAttr.getBeds() : null;
            String bath = dispAttr != null ? dispAttr.getBaths() : null;
            // Builds text like "3 bd 2 ba " and leaves out any part whose value is missing or
            // empty.
            StringBuilder b = new StringBuilder();
            if (bed != null && bed.length() > 0) {
                    b.append(bed).append(" bd ");
            }
            if (bath != null && bath.length() > 0) {
                    b.append(bath).append(" ba ");
            }
            bedLabel.setText(b.toString());
            lbl.setVisibility(View.GONE);
            String ohMsg = null;
            Indicators inds = listing.getIndicators();
            Collection<Indicator> indlist = inds != null ? inds.getIndicators() : null;
            if (indlist != null && indlist.size() > 0) {
                // An NL indicator sets the label and ends the scan, but an OH message seen before
                // it replaces that text after the loop. Without NL, the last OH message is shown.
                for (Indicator ind : indlist) {
                    String indType = ind.getType();
                    if ("NL".equalsIgnoreCase(indType)) {
                        lbl.setText(ind.getMessage());
                        lbl.setVisibility(View.VISIBLE);
                        break;
                    } else if ("OH".equalsIgnoreCase(indType)) {
                        ohMsg = ind.getMessage();
                    }
                }
                if (ohMsg != null) {
                    lbl.setText(ohMsg + "  ");
                    lbl.setVisibility(View.VISIBLE);
                }
            }
            // Example: with 16 children loaded, binding index 15 makes position 16, which reaches
            // the child count. That triggers the next page if the total count is above
            // currentIndex + 1. Rotation is stopped first.
            if(position >= listings.countChildren() && listings.getTotalCount() > listings.getCurrentIndex() + 1){
                stopGalleryRotation();
                loadNearbyListings();
            }
        }

    }

    /**
     * Reads the item from the row's view tag, set in populateMenu's bindView, rather than looking
     * it up by position.
     */
    class MenuItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            MenuItem menuItem = (MenuItem)view.getTag();
            handleMenuItem(menuItem);
        }
    }
}
