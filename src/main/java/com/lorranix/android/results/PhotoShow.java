/*
 * Shows one listing's photos, as a scrolling list in portrait and a swipeable pager in landscape,
 * above a header with the address, price, beds, baths and, for selected listings, the lister
 * panel. onCreate takes the listing from AppCache by the intent's key, or the static sharedListing
 * when the cache has none, and works out the start position. showPhotos then picks the view by the
 * current orientation, and bindListingInfo fills the header. Tapping a photo in portrait stores
 * its index and requests landscape. The index is written to the saved state, so the next onCreate
 * opens the pager on that photo. Both adapters build each image URL from a listing tag plus width
 * and quality parameters and load it with Glide, with disk caching turned off.
 */
package com.lorranix.android.results;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.config.AppResources.Ids;
import com.lorranix.android.config.AppResources.LayoutIds;
import com.lorranix.android.config.AppResources.StringIds;
import com.lorranix.android.listing.Listing;
import com.lorranix.android.listing.ListingNode;
import com.lorranix.android.util.AppCache;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.DisplayAttributes;

public class PhotoShow extends AppActivity {

    /**
     * Bundle key for the photo index, written in onSaveInstanceState and read back in onCreate,
     * where it wins over the intent's "position" extra.
     */
    private static String positionKey = "PhotoView.position";
    /**
     * Static so the index chosen in the portrait list survives the activity being recreated for
     * landscape; set from the intent's position in every onCreate before any saved state is read.
     */
    private static int currentPosition;
    /**
     * The listing being shown, found in onCreate; while it is null, no adapter is set and the
     * header stays unfilled.
     */
    protected Listing listing;

    protected PagerAdapter pagerAdapter;
    private ViewPager photoPager = null;
    private ListView photoList = null;
    /**
     * Fallback source, used only when the cache key in the intent finds no listing.
     */
    private static Listing sharedListing;

    /**
     * Builds the header text from whichever fields are present. For example, with price P, 3 beds,
     * 2 full baths, any half baths and no area, the text becomes "P, 3 <beds>,2+ <baths>" once the
     * trailing comma is cut.
     */
    private void bindListingInfo() {
        TextView address = (TextView) findViewById(Ids.address);
        TextView priceBedsBaths = (TextView) findViewById(Ids.priceBedsBaths);
        int lineHeight = ProjectUtil.screenHeight / 8;

        TextView lister = (TextView) findViewById(Ids.lister);
        lister.setTextColor(Color.WHITE);

        if (listing != null) {
            address.setText(listing.formatAddress());

            DisplayAttributes displayAttr = listing.getAttributes();
            String price = listing.getPrice();

            // The ", " separator is added only after a non-empty price, so a missing price leaves
            // no leading comma.
            StringBuilder desc = new StringBuilder((price != null && price.length() > 0)? price+", ": "");

            if (displayAttr != null) {
                String beds = displayAttr.getBeds();
                String fullBaths = displayAttr.getFullbaths();
                String halfBaths = displayAttr.getHalfbaths();
                String sqFt = displayAttr.getSqft();
                if (beds != null) {
                    desc.append(beds + " " + getString(StringIds.beds_str) + ",");
                }
                if (fullBaths != null) {
                    // The "+" only marks that a half-bath value exists; its count is not shown.
                    desc.append(fullBaths + ((halfBaths != null) ? "+" : "") + " " + getString(StringIds.baths_str) + ",");
                }
                if (sqFt != null) {
                    desc.append(sqFt + " " + getString(StringIds.sqft));
                }

                // len is taken before the trailing comma is removed. The zero test below is
                // therefore true only when neither a price nor any attribute was added.
                int len = desc.length();
                if (len > 0 && (desc.charAt(len-1) == ',')) {
                    desc.deleteCharAt(desc.length()-1);
                }

                // When nothing else was built, the contact text is used instead, cut before the
                // first "Listing" and then before the first "MLS #". This fallback runs only when
                // the listing has display attributes.
                if (len == 0) {
                    String attr = listing.getContact();
                    if (attr != null) {
                        int start = attr.indexOf("Listing");
                        if (start > -1) {
                            attr = attr.substring(0, start);
                        }
                        start = attr.indexOf("MLS #");
                        if (start > -1) {
                            attr = attr.substring(0, start);
                        }
                    }

                    desc.append(attr);
                }
            }
            priceBedsBaths.setText(desc.toString());

            // Only selected listings show the lister panel. Its text falls back to empty, and the
            // logo is hidden rather than left stale when there is no bitmap.
            if (listing.isSelected()) {
                findViewById(Ids.listerLayout).setVisibility(View.VISIBLE);
                Bitmap brLogo = listing.getBitmap();
                String listedBy = listing.getDetail();
                ImageView logo = (ImageView) findViewById(Ids.brLogo);
                lister.setText((listedBy == null) ? "" : listedBy);
                if (brLogo != null) {
                    logo.setImageBitmap(brLogo);
                    logo.setVisibility(View.VISIBLE);
                } else {
                    logo.setVisibility(View.GONE);
                }

            } else {
                findViewById(Ids.listerLayout).setVisibility(View.GONE);
            }

        }

    }

    public static void setSharedListing(Listing listing) {
        sharedListing = listing;
    }

    /**
     * In portrait the ListView gets a fresh gallery adapter, and in landscape the ViewPager gets a
     * fresh pager adapter, each starting at the given position.
     */
    private void showPhotos(int position) {
        Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            PhotoGalleryAdapter photoGalleryAdapter = new PhotoGalleryAdapter(this, listing);
            photoList.setAdapter(photoGalleryAdapter);
            photoList.setSelection(position);
            photoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Writes the static index before requesting landscape, so the saved state and
                    // the next onCreate see the tapped photo rather than the intent's position.
                    currentPosition = position;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            });

        } else {
            pagerAdapter = new PhotoPagerAdapter(this, listing);
            photoPager.setAdapter(pagerAdapter);
            photoPager.setCurrentItem(position);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the early returns so a new viewer never starts on a stale index from a
        // previous listing.
        currentPosition = getIntent().getIntExtra("position", 0);
        // The extra name "chacheParam" must match the key the caller used when it stored the
        // listing in AppCache.
        String key = getIntent().getStringExtra("chacheParam");
        listing = (Listing) AppCache.getInstance().get(key);
        // When the check reports the app was killed, onCreate stops before any layout is set.
        if (ProjectUtil.checkAppKilled(this)) {
            return;            
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (listing == null) {
            listing = sharedListing;
        }
        setContentView(LayoutIds.photo_show);

        // Without a listing the layout is still shown, but nothing is bound and both view fields
        // stay null.
        if (listing == null) { return; }
        photoPager = (ViewPager) findViewById(Ids.photos);
        photoList = (ListView) findViewById(Ids.photosList);

        // A saved index, from a pager swipe or a portrait tap, replaces the intent's position,
        // which was read above.
        if (savedInstanceState != null) {
            currentPosition = savedInstanceState.getInt(positionKey);
        }
        showPhotos(currentPosition);
        bindListingInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both views are looked up from one layout; only the pager in use (landscape) has an
        // adapter, so in portrait the photo tapped last is what gets saved.
        if (photoPager != null || photoList != null) {
            outState.putInt(positionKey, (photoPager != null && photoPager.getAdapter() != null) ? photoPager.getCurrentItem() : currentPosition);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The Flurry session is kept alive across stops of up to 1800000 ms (30 minutes). It is
        // paired with onEndSession in onStop.
        new FlurryAgent.Builder().withContinueSessionMillis(1800000).build(this, getString(StringIds.flurry_key));
        FlurryAgent.onStartSession(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    public void onViewClick(View view) {
        View header = findViewById(Ids.header);
        // Hiding uses INVISIBLE rather than GONE, so the header keeps its space and the photo
        // views do not shift.
        header.setVisibility(header.getVisibility() == View.VISIBLE? View.INVISIBLE: View.VISIBLE);
    }

    /**
     * List adapter for portrait, with one row per tag of the listing node, each row holding a
     * photo and its loading spinner.
     */
    private class PhotoGalleryAdapter extends BaseAdapter {

        private class ViewHolder {
            ImageView photoView;
            ProgressBar progressBar;
        }

        private Activity activity;
        private ListingNode listingPhotos;

        private PhotoGalleryAdapter(Activity activity, ListingNode listing) {
            this.activity = activity;
            this.listingPhotos = listing;
        }

        public int getCount() {
            // A null node gives an empty list instead of a crash.
            return (listingPhotos != null) ? listingPhotos.getTagCount() : 0;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final ViewHolder viewHolder;

            // A row is inflated only when there is no recycled view. Its photo and spinner lookups
            // are cached in the view's tag, so a reused row skips findViewById.
            if (convertView == null) {
                view = activity.getLayoutInflater().inflate(LayoutIds.big_photo_gallery_item,
                        null);

                viewHolder = new ViewHolder();
                viewHolder.photoView = (ImageView) view.findViewById(Ids.listingPhoto);
                viewHolder.progressBar = (ProgressBar) view.findViewById(Ids.progressBarView);
                view.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) view.getTag();
            }


            String listingPicUrl = listingPhotos.getTag(position);

            // The row's image is requested at the device's screen width, with quality fixed at
            // 0.5.
            StringBuilder url = new StringBuilder(listingPicUrl).append("&width=")
                    .append(ProjectUtil.screenWidth)
                    .append("&quality=").append("0.5");

            ((com.bumptech.glide.RequestBuilder) ((com.bumptech.glide.RequestBuilder) com.bumptech.glide.Glide.with(viewHolder.photoView.getContext())
                    .load(url.toString())
                    .override(ProjectUtil.screenWidth, Integer.MIN_VALUE))
                    .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                        // image loaded
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target,
                                com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                            // Returning false from both callbacks leaves Glide to set the image or
                            // error drawable itself. The listeners only hide the spinner, and on
                            // success they also clear the placeholder background.
                            viewHolder.progressBar.setVisibility(View.GONE);
                            viewHolder.photoView.setBackgroundResource(android.R.color.transparent);
                            return false;
                        }

                        // image failed to load
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                            viewHolder.progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .diskCacheStrategy(DiskCacheStrategy.NONE))
                    .into(viewHolder.photoView);

            return view;
        }
    }

    /**
     * Pager adapter for landscape, with one page per listing tag, inflated fresh for each page.
     */
    class PhotoPagerAdapter extends PagerAdapter {

        private Activity activity;
        private ListingNode photos;
        private LayoutInflater inflater;

        public PhotoPagerAdapter(Activity activity, ListingNode photos) {
            this.activity = activity;
            this.photos = photos;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the page view itself, as returned by instantiateItem, so it can be
            // removed directly.
            container.removeView((View)object);
        }

        @Override
        public int getCount() {
            return (photos != null)? photos.getTagCount(): 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The inflater is fetched again on each page creation; the field holds only the last
            // one.
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View convertView = inflater.inflate(LayoutIds.big_photo_gallery_item, container, false);
            ImageView photoView = (ImageView) convertView.findViewById(Ids.listingPhoto);
            View progress = convertView.findViewById(Ids.progressBarView);

            String listingPicUrl = photos.getTag(position);

            StringBuilder url = new StringBuilder(listingPicUrl);
            url.append("&width=");
            url.append(ProjectUtil.screenHeight);
            url.append("&quality=");
            url.append("0.5");
            Log.i("Image Download", url.toString());

            ((com.bumptech.glide.RequestBuilder) com.bumptech.glide.Glide.with(photoView.getContext()).load(url.toString())
                    .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                // image loaded
                @Override
                public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target,
                        com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                    progress.setVisibility(View.GONE);
                    return false;
                }

                // image failed to load
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                    progress.setVisibility(View.GONE);
                    return false;
                }
            }).diskCacheStrategy(DiskCacheStrategy.NONE)).into(photoView);
            ((ViewPager)container).addView(convertView);

            return convertView;
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            // Identity comparison holds because instantiateItem returns the page view as its key
            // object.
            return v == obj;
        }
    }
}
