/*
 * Shows a home screen whose upper area is a gallery of nearby listings, searched in the background
 * once a device location is known. The location comes from onLocationChanged or from the
 * provider's last known fix, and loadNearbyListings starts at most one search whose results land
 * in searchResults. That field blocks further searches and feeds ListingAdapter, openMap and
 * openDetails. A timer advances the gallery until the user touches it, taps a button or the screen
 * pauses, and onResume restarts it when results exist. The map and details buttons carry the
 * listing position in their tag, and results reach other screens through AppCache under the key
 * passed as "chacheParam".
 */
package com.lorranix.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorranix.android.config.AppResources;
import com.lorranix.android.config.AppResources.Ids;
import com.lorranix.android.listing.Listing;
import com.lorranix.android.listing.ListingNode;
import com.lorranix.android.listing.SearchPage;
import com.lorranix.android.search.SplashSearch;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.AppCache;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.DisplayAttributes;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class HomeScreen2 extends HomeScreen1 {

    /**
     * Theme text color for gallery pages, set in onResume from the branding settings or the app
     * color resource.
     */
    int textColor;
    /**
     * Background color applied to each gallery page in getView, set alongside textColor in
     * onResume.
     */
    int backgroundColor;
    /**
     * Stays null until runSearch runs with a known location; once set, no new search starts and
     * onResume rebinds the gallery from it.
     */
    SearchPage searchResults = null;
    /**
     * Created once and reused, so later calls to loadNearbyListings check the same task's
     * isSearching state.
     */
    SplashSearch searchTask = null;
    /**
     * Non-null only while a slideshow is scheduled; startSlideshow checks it to avoid a second
     * timer.
     */
    Timer slideshowTimer = null;

    /**
     * Sets the inherited page size and layout resources before any lifecycle method runs.
     */
    public HomeScreen2() {
        super();
        itemsPerPage = 6;
        gridLayoutRes = AppResources.LayoutIds.menu_items2x3;
        homeLayoutRes = AppResources.LayoutIds.home_layout_2;
    }

    /**
     * Builds the search task on first call, then starts it only when a location is available and
     * nothing has been loaded yet.
     */
    private void loadNearbyListings() {
        if (searchTask == null) {
            searchTask = new SplashSearch(this, 2, "", false) {

                @Override
                protected void runSearch() {
                    // Without a location nothing is assigned, so searchResults stays null and a
                    // later location update can try again.
                    if (lastLocation != null) {
                        searchResults = new SearchPage();
                        dataManager.search(16, 0, searchResults, resultsPerPage);
                    }
                }

                @Override
                protected void onSearchSuccess() {
                    // The gallery is shown only for a clean result set with more than one listing;
                    // otherwise the placeholder layout stays visible.
                    if (searchResults != null && !searchResults.isDirty() && searchResults.getResultCount() > 1) {
                        // Both layouts get the same height as the listing photo, for example a
                        // square image size of 100 gives 130.
                        int height = (int) (ProjectUtil.getSquareImageSize() * 1.3);
                        ViewGroup detailsLayout = (ViewGroup) findViewById(Ids.propertiesLayout);
                        ViewGroup propGalleryLayout = (ViewGroup) findViewById(Ids.propGalleryLayout);
                        detailsLayout.getLayoutParams().height = height;
                        propGalleryLayout.getLayoutParams().height = height;
                        Gallery gallery = (Gallery) findViewById(Ids.propGallery);
                        gallery.setAdapter(new ListingAdapter(searchResults));
                        findViewById(Ids.placeHolderLayout).setVisibility(View.GONE);
                        startSlideshow();
                        // Returning false leaves the touch to the gallery, so the user can still
                        // scroll while the first touch stops auto-advance.
                        gallery.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                stopSlideshow();
                                return false;
                            }
                        });

                    }
                }
            };
        }

        // Falls back to the provider's last known fix when no location update has arrived yet.
        if (lastLocation == null && locationProvider != null) {
            lastLocation = locationProvider.getLastLocation();
        }
        // The search only starts once a location is known and no earlier search is still running,
        // and only while no results have been loaded.
        if (lastLocation != null && searchTask != null && !searchTask.isSearching()) {
            if (searchResults == null) {
                searchTask.startSearch();
            }
        }
    }

    private void startSlideshow() {
        // Auto-advances the gallery, wrapping back to the first listing at the end
        TimerTask slideshowTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so the gallery is read and moved on
                // the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Gallery gallery = (Gallery) findViewById(Ids.propGallery);
                        int pos = gallery.getSelectedItemPosition();
                        int count = searchResults != null ? searchResults.getResultCount() : 0;
                        // count is lowered to the last index first: with 5 results count becomes
                        // 4, and a selected position of 4 resets the selection to 0 before the
                        // right key event is sent.
                        if (pos >= --count) {
                            gallery.setSelection(0);
                        }
                        gallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
                    }
                });
            }
        };
        // A new TimerTask is built on every call, but it is scheduled only when no timer exists,
        // so repeated calls never stack slideshows.
        if (slideshowTimer == null) {
            slideshowTimer = new Timer();
            // First advance after 5000 ms, then every 3000 ms at a fixed rate.
            slideshowTimer.scheduleAtFixedRate(slideshowTask, 5000, 3000);
        }
    }


    /**
     * Timer.cancel cannot be undone, so the field is cleared to let startSlideshow create a fresh
     * timer later.
     */
    private void stopSlideshow() {
        if (slideshowTimer != null) {
            slideshowTimer.cancel();
            slideshowTimer = null;
        }
    }

    /**
     * The results are cached under "searchresults" and only that key travels in the intent, so the
     * map screen reads the same SearchPage object.
     */
    protected void openMap(final int index) {
        Logger.log("Map : Selected Listing:" + (searchResults.getChild(index) != null ? searchResults.getChild(index).formatAddress() : null));
        AppCache.getInstance().put("searchresults", searchResults);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("defaultView", 2);
        params.put("searchtype", 0);
        params.put("position", index);
        params.put("chacheParam", "searchresults");

        Intent intent = ProjectUtil.createActivityIntent(this, "CombinedResultScreen", params);
        // CLEAR_TOP makes an existing CombinedResultScreen instance on the back stack come forward
        // instead of adding another.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onLocationChanged(Location location) {
        // The location is stored before the check so loadNearbyListings can use it for the search.
        this.lastLocation = location;
        if (searchResults == null)
            loadNearbyListings();
    }

    /**
     * Empty hook called from bindView for each page with its view and node, where the node may be
     * null.
     */
    protected void onBindListing(View view, ListingNode node) {
    }

    /**
     * Indexes at or past the result count are ignored, and a null node opens nothing.
     */
    protected void openDetails(final int index) {

        if (index < searchResults.getResultCount()) {
            final ListingNode node = searchResults.getChild(index);
            Logger.log("Details : Selected Listing:" + (node != null ? node.formatAddress() : null));
            // An empty node is filled first through loadNext inside a SplashSearch, and details
            // open only from onSearchSuccess.
            if (node != null && node.isEmpty()) {
                new SplashSearch(this, 1, getString(AppResources.Strings.fetch_info), false) {
                    @Override
                    protected void runSearch() {
                        node.loadNext();
                    }

                    @Override
                    protected void onSearchSuccess() {
                        showDetails(index, node);
                    }
                }.startSearch();
            } else if (node != null) {
                showDetails(index, node);
            }
        }
    }

    /**
     * Opens the details of the listing whose position is stored in the view's tag.
     */
    public void goDetails(View detailButton) {
        if (detailButton != null) {
            stopSlideshow();
            // The tag is the gallery position that bindView stored as an Integer, unboxed here to
            // an int.
            final int index = (Integer) detailButton.getTag();
            openDetails(index);
        }
    }

    /**
     * Opens the map for the listing whose position is stored in the view's tag.
     */
    public void goMap(View mapButton) {
        if (mapButton != null) {
            // Unlike goDetails, the map event is tracked here, while the details event is tracked
            // later in showDetails.
            Analytics.trackEvent("01- Dynamic Interactive Window", "Selected", "Map");
            stopSlideshow();
            final int index = (Integer) mapButton.getTag();
            openMap(index);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the timer so it does not keep posting gallery moves while the screen is paused.
        stopSlideshow();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Theme colors are read before loadNearbyListings and the adapter, since bindView and getView
        // use these fields.
        textColor = brandingSettings != null ? brandingSettings.getTextColor() : getResources().getColor(AppResources.Colors.app_text_color);
        backgroundColor = brandingSettings != null ? brandingSettings.getPrimaryColor() : getResources().getColor(AppResources.Colors.app_background);
        loadNearbyListings();
        Gallery gallery = (Gallery) findViewById(Ids.propGallery);
        // When results are already loaded, a fresh adapter picks up the colors just read and the
        // slideshow restarts after onPause stopped it.
        if (searchResults != null && gallery != null) {
            gallery.setAdapter(new ListingAdapter(searchResults));
            gallery.invalidate();
            startSlideshow();
        }
    }

    public void showDetails(int index, ListingNode node) {
        Analytics.trackEvent("01- Dynamic Interactive Window", "Selected", "Details");
        // Listings open through ProjectUtil.openSearchResult with the whole result page; other
        // nodes are cached under "locationlist" and shown as a property list.
        if (node instanceof Listing) {
            ProjectUtil.openSearchResult(this, this.searchResults, index);
        } else {
            AppCache.getInstance().put("locationlist", node);
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("searchpos", index);
            params.put("chacheParam", "locationlist");
            ProjectUtil.startActivityWithExtras(this, "AdvancedUIPropertyList", params, false);
        }
    }

    /**
     * Gallery adapter over a fixed SearchPage; each page shows address, city and state, price,
     * bed, bath and size text, and a photo or placeholder.
     */
    class ListingAdapter extends BaseAdapter {
        SearchPage listings = null;
        /**
         * Read once at construction, so listings added to the page later are not counted until a
         * new adapter is set.
         */
        int count = 0;
        /**
         * Both bitmaps are scaled lazily on the first getView and then reused for every page.
         */
        Bitmap placeholderBitmap = null;
        Bitmap noPhotoBitmap = null;

        public ListingAdapter(SearchPage searchListings) {
            this.listings = searchListings;
            count = (this.listings != null) ? listings.getResultCount() : 0;
        }

        /**
         * Returns the decoded photo when present; otherwise starts a download and returns null so
         * bindView shows the placeholder and progress view.
         */
        private Bitmap getPhoto(ListingNode l) {
            Bitmap image = (l != null) ? l.decodeImage() : null;
            if (image != null) {
                return image;
            }
            if (l != null) {
                fetchPhoto(l);
            }
            return null;
        }

        private void bindView(View convertView, int position) {
            // Text size follows the image size, for example a square image size of 90 gives 10.
            float textSizeScalar = ProjectUtil.getSquareImageSize() / (3 * 3);

            ListingNode l = listings.getChild(position);
            TextView windowTitle = (TextView) convertView.findViewById(Ids.windowTitle);
            TextView addressText = (TextView) convertView.findViewById(Ids.addressText);
            TextView cityStateText = (TextView) convertView.findViewById(Ids.cityStateText);
            TextView priceText = (TextView) convertView.findViewById(Ids.priceText);
            TextView beds_baths_sizeText = (TextView) convertView.findViewById(Ids.bedsBathSizeText);
            Button goMap = (Button) convertView.findViewById(Ids.goMap);
            Button goDetails = (Button) convertView.findViewById(Ids.goDetails);

            goMap.setBackgroundDrawable(ProjectUtil.createHighlightBackground(brandingSettings));
            goDetails.setBackgroundDrawable(ProjectUtil.createHighlightBackground(brandingSettings));

            View progressLayout = convertView.findViewById(Ids.progressLayout);
            ImageView imageView = (ImageView) convertView.findViewById(Ids.propImage);
            windowTitle.setTextSize(textSizeScalar);
            addressText.setTextSize(textSizeScalar);
            cityStateText.setTextSize(textSizeScalar);
            priceText.setTextSize(textSizeScalar);
            beds_baths_sizeText.setTextSize(textSizeScalar);
            goMap.setTextSize(textSizeScalar);
            goDetails.setTextSize(textSizeScalar);

            windowTitle.setTextColor(textColor);
            addressText.setTextColor(textColor);
            cityStateText.setTextColor(textColor);
            priceText.setTextColor(textColor);
            beds_baths_sizeText.setTextColor(textColor);

            String address = (l != null) ? l.getStreet() : "N/A";
            String cityState = (l != null) ? l.getCity() + "," + l.getState() : "N/A";

            DisplayAttributes displayAttributes = (l != null) ? l.getAttributes() : null;
            String sqft = (displayAttributes != null) ? displayAttributes.getSqft() : null;
            String displayPrice = (displayAttributes != null) ? displayAttributes.getDisplayPrice() : null;
            String beds = (displayAttributes != null) ? displayAttributes.getBeds() : null;
            String baths = (displayAttributes != null) ? displayAttributes.getBaths() : null;

            // With beds 3, baths 2 and sqft 1500 this builds "3 <bedrooms>, 2 <baths>, 1500
            // <sqft>" using the string resources, skipping any null part.
            StringBuilder bedBathSquiqfit = new StringBuilder();
            if (beds != null) {
                bedBathSquiqfit.append(beds + " " + getString(AppResources.Strings.bedrooms) + ", ");
            }
            if (baths != null) {
                bedBathSquiqfit.append(baths + " " + getString(AppResources.Strings.baths) + ", ");
            }
            if (sqft != null) {
                bedBathSquiqfit.append(sqft + " " + getString(AppResources.Strings.sqft));
            }

            // The buttons keep the position so goMap and goDetails can find the listing when
            // tapped.
            goMap.setTag(position);
            goDetails.setTag(position);
            onBindListing(convertView, l);
            Bitmap image = getPhoto(l);
            int imgSize = (int) (ProjectUtil.getSquareImageSize() * 1.3);
            if (image != null) {
                progressLayout.setVisibility(View.GONE);
                imageView.getLayoutParams().height = imgSize;
                imageView.getLayoutParams().width = imgSize;
                imageView.setImageBitmap(image);
            } else {
                progressLayout.setVisibility(View.VISIBLE);
                imageView.getLayoutParams().height = imgSize;
                imageView.getLayoutParams().width = imgSize;
                imageView.setImageBitmap(placeholderBitmap);
            }
            addressText.setText(address);
            cityStateText.setText(cityState);
            beds_baths_sizeText.setText(bedBathSquiqfit.toString());
            priceText.setText((displayPrice == null) ? "N/A" : displayPrice);
        }

        /**
         * Each call starts a new thread that downloads at twice the display size, for example 260
         * pixels when the display size is 130.
         */
        private void fetchPhoto(final ListingNode node) {
            Thread photoThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    int imgSize = (int) (ProjectUtil.getSquareImageSize() * 1.3);
                    byte[] bitmap = node.downloadImage(2 * imgSize, 0);
                    if (bitmap != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Refreshing the adapter rebinds visible pages, so getPhoto runs
                                // decodeImage again for the downloaded listing.
                                notifyDataSetChanged();
                            }
                        });
                    }
                }
            });
            photoThread.start();
        }


        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int arg0) {
            // Positions at or past count return null instead of reaching into the page.
            return (listings != null && count > arg0) ? listings.getChild(arg0) : null;
        }

        @Override
        public long getItemId(int arg0) {
            // Every item reports id 0, so ids cannot tell listings apart.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Recycled views are reused as they are, and all content is rebound below.
            if (view == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                view = layoutInflater.inflate(AppResources.LayoutIds.home_dynamic_propertyview, null);
            }

            if (placeholderBitmap == null) {
                placeholderBitmap = ProjectUtil.downloadingBitmap;
                // The placeholder is 4:3, for example a square image size of 100 gives 130 by 97.
                int width = (int) (ProjectUtil.getSquareImageSize() * 1.3);
                int height = (int) (width * 0.75f);
                placeholderBitmap = Bitmap.createScaledBitmap(placeholderBitmap, width, height, false);
            }

            if (noPhotoBitmap == null) {
                noPhotoBitmap = BitmapFactory.decodeResource(parent.getResources(), AppResources.Drawables.no_photo);
                int size = (int) (ProjectUtil.getSquareImageSize() * 1.3);
                noPhotoBitmap = Bitmap.createScaledBitmap(noPhotoBitmap, size, size, false);
            }

            view.setBackgroundColor(backgroundColor);

            View container = view.findViewById(Ids.viewLayout);
            // Page width is the screen width minus 10 pixels, applied to the inner layout of each
            // page.
            container.getLayoutParams().width = ProjectUtil.screenWidth - 10;

            bindView(view, position);

            return view;
        }
    }
}
