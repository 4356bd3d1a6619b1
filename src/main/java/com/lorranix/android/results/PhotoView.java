/*
 * Shows a page of search results as a horizontal gallery. Each item holds one full-width photo
 * with price, beds, baths, address, distance, detail and id text, plus a logo and remarks block.
 * Results come either from static pending fields set before launch or from a SplashSearch started
 * in initialize. renderLayout then checks them for errors and attaches PhotoAdapter, which builds
 * each item through createItemView. Photos not yet in photoCache are pushed on a stack and
 * downloaded by one background thread, which stores the bytes by position and redraws the gallery
 * on the UI thread. Reaching the last loaded item calls nextPage, and menu and share actions run
 * server calls in SplashSearch tasks before opening other screens.
 */
package com.lorranix.android.results;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorranix.android.BaseActivity;
import com.lorranix.android.api.SearchService;
import com.lorranix.android.api.BrandTheme;
import com.lorranix.android.api.DataProvider;
import com.lorranix.android.api.OptionCatalog;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.listing.Listing;
import com.lorranix.android.listing.ListingNode;
import com.lorranix.android.listing.SearchPage;
import com.lorranix.android.results.adapter.BaseResultAdapter;
import com.lorranix.android.search.AdvancedSearch;
import com.lorranix.android.search.SaveSearch;
import com.lorranix.android.search.SplashSearch;
import com.lorranix.android.util.AppCache;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Email;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.Share;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class PhotoView extends BaseActivity {
    /**
     * Index of the item bound most recently by createItemView. It is also the gallery's initial
     * selection (taken from the intent, or set to the loaded count by nextPage), and
     * setupCallButton reads it to choose the listing for the call button.
     */
    protected int position;
    /**
     * Static, so it is shared by every instance; when non-null, renderLayout copies it into
     * defaultBrandTheme before any colors are applied.
     */
    protected static BrandTheme sharedConfig = null;
    protected SearchPage results;
    protected int searchType;
    /**
     * Encoded image bytes keyed by gallery position. A Hashtable synchronizes each call, so the
     * loader thread's put and the UI thread's get need no further locking.
     */
    protected Map<Integer, byte[]> photoCache = new Hashtable<>();
    protected PhotoAdapter adapter;
    private String source = null;
    /**
     * The single background downloader; startPhotoLoader replaces it, and it is started again only
     * after the previous thread has ended.
     */
    private Thread loaderThread = null;
    /**
     * Positions waiting for download. Being a stack, the most recently requested photo is fetched
     * first, usually the one just bound.
     */
    private Stack<Integer> pendingPhotos = new Stack<>();
    /**
     * Handoff from the launching screen: initialize takes it once and then clears it, so a later
     * instance does not reuse the same page.
     */
    private static SearchPage pendingResults;
    private static Listing pendingFilter;
    protected Gallery gallery = null;
    /**
     * The next-page task in flight; while non-null, nextPage starts no new task, and
     * onTaskFinished sets it back to null.
     */
    private SplashSearch currentTask = null;

    /**
     * Static setter; it must be called before renderLayout runs to take effect for that render.
     */
    public static void setConfig(BrandTheme config) {
        PhotoView.sharedConfig = config;
    }

    public static void setPendingResults(SearchPage pendingResults) {
        setPendingResultsAndFilter(pendingResults, null);
    }

    /**
     * Setting results through setPendingResults passes a null filter, which clears any filter left
     * over from an earlier launch.
     */
    public static void setPendingResultsAndFilter (SearchPage pendingResults, Listing pendingFilter) {
        PhotoView.pendingResults = pendingResults;
        PhotoView.pendingFilter = pendingFilter;
    }
    public static void setPendingFilter(Listing pendingFilter) {
        PhotoView.pendingFilter = pendingFilter;
    }


    /**
     * Item count follows results.countChildren() and item ids are plain positions. Views are built
     * by the enclosing createItemView, and the same object serves as the gallery's click listener,
     * forwarding taps to onPhotoClicked.
     */
    public class PhotoAdapter extends BaseAdapter
            implements AdapterView.OnItemClickListener {
        @Override
        public int getCount() {
            return results != null? results.countChildren() : 0;
        }

        @Override
        public Object getItem(int position) {
            // No item object is exposed; code that needs a listing reads
            // results.getChild(position) directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createItemView(position, convertView, parent);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            onPhotoClicked(position);
        }
    }

    /**
     * Reuses convertView when the gallery supplies one, otherwise inflates a new item. It then
     * binds the photo first and the detail and header blocks after. A tap on the detailInfo area
     * goes to onPhotoClicked, the same hook a gallery item tap reaches.
     */
    protected View createItemView(final int position, View convertView,
            ViewGroup parent) {
        View itemView;
        if (convertView == null) {
            itemView = View.inflate(parent.getContext(),
                    AppResources.LayoutIds.photo_view_item, null);
        } else {
            itemView = convertView;
        }
        // Overwritten on every bind, so after scrolling it holds whichever position the gallery
        // built last, which may be a neighbour of the selected item.
        this.position = position;
        ListingNode listing = results.getChild(position);
        bindPhoto(position, itemView, listing);
        View detailInfo = itemView.findViewById(AppResources.Ids.detailInfo);
        detailInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPhotoClicked(position);
            }
        });
        
        View descLayout = itemView.findViewById(AppResources.Ids.photo_prop_descLayout_ref);
        View brandLogandDisclaimer = itemView.findViewById(AppResources.Ids.disclimer_view_ref);
        if (listing != null) {
        	bindDetails(listing, descLayout);
        	bindListingHeader(listing, brandLogandDisclaimer);
        	// Load the next page once the last loaded photo is shown and more results exist.
        	if((this.position ==  results.countChildren()-1) && ( (results.getCapacity()-1) > this.position)){
        		// With 20 loaded children and a capacity of 50, binding position 19 gives 19 ==
        		// 20-1 and 49 > 19, so a page is requested; with a capacity of 20, 19 > 19 fails
        		// and nothing is loaded.
        		nextPage();
        	}
        }
        return itemView;
    }
    
    /**
     * Fills the logo and remarks block. The background uses the theme's primary color, or the app
     * default when no theme is set. The logo prefers the listing's bitmap and falls back to the
     * page's, and the view is hidden when both are null.
     */
    protected View bindListingHeader(ListingNode listing, View itemView)
	{
        int backgroundColor = (defaultBrandTheme != null) ? defaultBrandTheme.getPrimaryColor()
                                : getResources().getColor(AppResources.Color2.app_background);
        itemView.setBackgroundColor(backgroundColor);

		Bitmap bitmap = null;
		String remarks = null;
		if(listing != null) {
			bitmap = listing.getBitmap();
		}
		if (bitmap == null && this.results != null){
			bitmap = results.getBitmap();
		}
        
		if(listing != null) {
			remarks = listing.getRemarks();
		}else {
			remarks = "";
		}
        // Empty listing remarks fall back to the page remarks. Text shorter than 10 characters is
        // blanked, so "Call now" (8 characters) shows nothing. The trim happens after the length
        // test, so leading or trailing spaces count toward the 10.
        if (remarks.length() < 1) {
			remarks = results.getRemarks();
		}   
        if (remarks != null && remarks.length() >= 10) {
            remarks = remarks.trim();
        }
        else {
            remarks = "";
        }

        TextView line = (TextView)itemView.findViewById(AppResources.Ids.line);
        int lineColor = (defaultBrandTheme != null) ? defaultBrandTheme.getTextColor()
                               : getResources().getColor(AppResources.Color2.app_text_color);
        line.setBackgroundColor(lineColor);
		ImageView brlogo = (ImageView)itemView.findViewById(AppResources.Ids.brlogo);
		if (bitmap != null) {
			brlogo.setImageBitmap(bitmap);
			brlogo.setVisibility(View.VISIBLE);
		} else {
			brlogo.setVisibility(View.GONE);
		}
	   TextView disclaimer = (TextView) itemView.findViewById(AppResources.Ids.discText);
	   // The remarks are rendered as HTML, and LinkMovementMethod below makes any links in them
	   // respond to taps.
	   ProjectUtil.setHtmlText(disclaimer, remarks, this);
	   int textColor = (defaultBrandTheme != null) ? defaultBrandTheme.getTextColor()
                          : getResources().getColor(AppResources.Color2.app_text_color);
	   disclaimer.setTextColor(textColor);
       disclaimer.setTextSize(BaseResultAdapter.DEFAULT_PADDING);
       disclaimer.setPadding(0, 3, 0, 5);
       disclaimer.setMovementMethod(LinkMovementMethod.getInstance());
	   // The container itself is made non-clickable and non-focusable, so a tap on it does not act
	   // as a click on the block.
	   itemView.setClickable(false);
       itemView.setFocusable(false);
       itemView.setFocusableInTouchMode(false);
       itemView.setVisibility(View.VISIBLE);
	   return itemView;		
	}
	
    /**
     * Picks the item's bitmap in one of two ways. A cached entry is decoded from its bytes and the
     * spinner is hidden. Otherwise the listing's already-decoded image is used when it is at least
     * as wide as the screen, and its thumbnail is fetched into the cache. If it is narrower, the
     * spinner and a placeholder are shown and the position is queued for the background loader.
     */
    protected void bindPhoto(final int position, View itemView,
            ListingNode listing) {
        Bitmap scaledBitmap = null;
        if (this.photoCache != null && this.photoCache.get(position) != null) {
            if(this.photoCache.containsKey(position)){
                byte [] image = this.photoCache.get(position);  
                Bitmap bitmap = null;
                if(image != null){
                	bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                	}
                else
                bitmap = BitmapFactory
                    .decodeResource(getResources(), AppResources.Drawables.no_photo);

                if(bitmap != null)
                scaledBitmap =  Bitmap.createScaledBitmap(bitmap,(int)(ProjectUtil.screenWidth),(int)(ProjectUtil.screenWidth * 0.75f), false); 
                itemView.findViewById(AppResources.Ids.progressBarLayout).setVisibility(View.GONE);
            }
        }
        else{
            Bitmap bitmap;
            if (listing != null) {
            bitmap = listing.decodeImage();
            }
            else
                bitmap = null;
            // This width check decides whether the loader thread is needed at all; narrower or
            // missing images always go through queuePhotoLoad.
            if(bitmap != null && bitmap.getWidth() >= ProjectUtil.screenWidth){
                photoCache.put(position, listing.downloadThumbnail());
                itemView.findViewById(AppResources.Ids.progressBarLayout).setVisibility(View.GONE);
            }else{
                // Show a placeholder while the full-size photo is loaded in the background.
                itemView.findViewById(AppResources.Ids.progressBarLayout).setVisibility(View.VISIBLE);
                bitmap = ProjectUtil.downloadingBitmap;
                queuePhotoLoad(position);
            }
            if (bitmap != null)
                scaledBitmap =  Bitmap.createScaledBitmap(bitmap,(int)(ProjectUtil.screenWidth),(int)(ProjectUtil.screenWidth * 0.75f), false); 
        }
        setThumbnail(itemView, scaledBitmap);
    }

    /**
     * A null bitmap hides the thumbnail view instead of leaving an old image in a reused item.
     */
    protected void setThumbnail(View itemView, Bitmap bitmap) {
        View thumbView = (ImageView)itemView.findViewById(AppResources.Ids.thumb);
        if (bitmap != null) {
            ((ImageView) thumbView).setImageBitmap(bitmap);
            thumbView.setVisibility(View.VISIBLE);
        }
        else {
            thumbView.setVisibility(View.GONE);
        }
    }
   
    
    /**
     * Fills the text rows from the listing. The secondary rows use ProjectUtil.getTinySize(), and
     * price, beds and baths use that size plus 5. Beds, baths and the id are cut out of the single
     * contact string, and each row is hidden when its text is empty.
     */
    protected View bindDetails(final ListingNode listing, View convertView) {
        int primaryTextColor;
        if (defaultBrandTheme != null) {
			primaryTextColor = defaultBrandTheme.getTextColor();
		} else {
			primaryTextColor =  getResources().getColor(AppResources.Color2.app_text_color);
		}
		int baseTextSize = ProjectUtil.getTinySize();
		int primaryTextSize = baseTextSize + 5;
		String contact = "";
		String beds = "";
		String listing_id = "";
		String baths = "";
		int len = 0;
		if(listing != null){
			contact = listing.getContact();
		}
		len = contact.length();
		// Keep the label together with the token that follows it, e.g. "Beds: 3".
		if(contact.contains("Beds:")){
			// For "Beds: 3 Baths: 2 Listing Id: A1" this yields "Beds: 3". If "Beds:" is the last
			// token, the row shows just "Beds:". A doubled space gives an empty next token, which
			// produces "Beds: ".
			String[] tok = contact.split(" ");
			beds = "";
			for(String token: tok){
				if(token.equals("Beds:")){
					beds = token;
				} else if(beds.length() > 0){
					beds = beds + " " + token;
					break;
				}
			}
		}
		if(contact.contains("Baths:")){
			String[] tok = contact.split(" ");
			baths = "";
			for(String token: tok){
				if(token.equals("Baths:")){
					baths = token;
				} else if(baths.length() > 0){
					baths = baths + " " + token;
					break;
				}
			}
		}
		if(contact.contains("Listing Id:")){
			// Keeps everything from the label to the end of the contact string: for the example
			// above this is "Listing Id: A1".
			listing_id = contact.substring(contact.indexOf("Listing Id:"), len);
		}
		String distance = listing.getArea();
		String address = null;
		if(listing != null){
			// The joined string always contains its two separators, so the length check below
			// passes whenever a listing is present.
			address = listing.getStreet() + ", " + listing.getCity() + ", " + listing.getState();
		}
		
		TextView price = (TextView) convertView
				.findViewById(AppResources.Ids.price);
		price.setSingleLine();
		price.setTextColor(primaryTextColor);
		price.setTextSize(primaryTextSize);
		if(listing != null){
			// The price is trimmed and prefixed with "Price: ".
			price.setText("Price: " +listing.getPrice().trim() );
		}
		
		TextView details = (TextView) convertView
				.findViewById(AppResources.Ids.beds);
		if (beds.length() > 0) {
			details.setSingleLine();
			details.setText(beds);
			details.setTextSize(primaryTextSize);
			details.setTextColor(primaryTextColor);
			details.setVisibility(View.VISIBLE);
		} else {
			details.setVisibility(View.GONE);
		}
		
		TextView cf_sqft = (TextView) convertView
				.findViewById(AppResources.Ids.baths);
		if (baths.length() > 0) {
			cf_sqft.setSingleLine();
			cf_sqft.setText(baths);
			cf_sqft.setTextSize(primaryTextSize);
			cf_sqft.setTextColor(primaryTextColor);
			cf_sqft.setVisibility(View.VISIBLE);
		} else {
			cf_sqft.setVisibility(View.GONE);
		}		

		TextView add = (TextView) convertView
				.findViewById(AppResources.Ids.address);
		if (address!=null && address.length() > 0) {
			add.setTextSize(baseTextSize);
			add.setText(address);
			add.setTextColor(primaryTextColor);
			add.setVisibility(View.VISIBLE);
		} else {
			add.setVisibility(View.GONE);
		}
		
		TextView dis = (TextView) convertView
				.findViewById(AppResources.Ids.distance);
		if (distance!=null && distance.length() > 0) {

			dis.setTextSize(baseTextSize);
			// The area value is shown followed by " from current location".
			dis.setText(distance+" from current location");
			dis.setTextColor(primaryTextColor);
			dis.setVisibility(View.VISIBLE);
		} else {
			dis.setVisibility(View.GONE);
		}
		
		String court = listing.getDetail();
		TextView courtesy = (TextView) convertView
				.findViewById(AppResources.Ids.courtesy);
		// The detail text goes into the courtesy view, and the row is hidden when that text is
		// empty.
		if (court.length() > 0) {

			courtesy.setTextSize(baseTextSize);
			courtesy.setText(listing.getDetail());
			courtesy.setTextColor(primaryTextColor);
			courtesy.setVisibility(View.VISIBLE);
		} else {
			courtesy.setVisibility(View.GONE);
		}
		
		TextView lid = (TextView) convertView
				.findViewById(AppResources.Ids.listingId);
		if (listing_id.length() > 0) {

			lid.setTextSize(baseTextSize);
			lid.setText(listing_id);
			lid.setTextColor(primaryTextColor);
			lid.setVisibility(View.VISIBLE);
		} else {
			lid.setVisibility(View.GONE);
		}		
		return convertView;
	}

    /**
     * Does nothing in this class; both gallery item taps and detailInfo taps land here, so
     * subclasses may override it.
     */
    protected void onPhotoClicked(int position) {
    }

    /**
     * Synchronized on the activity together with startPhotoLoader and stopPhotoLoader. The
     * position is always pushed, but a new thread starts only when none is alive; otherwise the
     * running loop pops it later. The same position can be pushed more than once, and the loader
     * skips any position already cached.
     */
    private synchronized void queuePhotoLoad(int position) {
        if (loaderThread == null || !loaderThread.isAlive()) {
            pendingPhotos.push(position);
            startPhotoLoader();
        } else {
            pendingPhotos.push(position);
        }
    }

    /**
     * Interrupting only sets a flag. The loop checks it between photos and before caching, so a
     * download in progress finishes but its bytes are dropped. Positions left on the stack stay
     * there, and the next queuePhotoLoad starts a fresh thread that works through them.
     */
    public synchronized void stopPhotoLoader() {
        if (loaderThread != null && loaderThread.isAlive()) {
            loaderThread.interrupt();
        }
    }

    // Downloads the queued photos one by one and refreshes the gallery after each one.
    private synchronized void startPhotoLoader() {
        // The new thread is stored in the field, so isAlive checks refer to it, and in a local
        // that is started below.
        Thread loaderThread = this.loaderThread = new Thread() {
            @Override
            public void run() {
                while(pendingPhotos.size() > 0 && !isInterrupted()) {
                    final int position = pendingPhotos.pop();                    
                    // A position pushed twice is downloaded only once, because the first download
                    // already filled its cache entry.
                    if (photoCache.get(position) == null) {
                    	String thumbUrl = null;
                        ListingNode listing = (results != null && results.countChildren() > 0)?
                            results.getChild(position) : null;
                        if (listing != null) {
                            thumbUrl = listing.getImageBaseUrl();
                        }
                        if (thumbUrl == null) {
                            // Used when there is no listing at that position or the listing has no
                            // image base URL.
                            thumbUrl = DataProvider.baseUrl + "PropertyImage.action?";
                        }
						if (thumbUrl != null) {
                            int maxPhotoWidth = ProjectUtil.screenWidth;
                            // With a 480-pixel screen this gives
                            // "&height=480&width=480&quality=0.5"; height equals width here, and
                            // bindPhoto rescales to 4:3 afterwards.
                            String params ="&height="+ maxPhotoWidth + "&width="+ maxPhotoWidth + "&quality=" + .5;
							final byte[] data = DataProvider.downloadBytes(thumbUrl + params);
                            // When the download fails or the thread was interrupted, nothing is
                            // cached and the position is not pushed again. The item keeps its
                            // placeholder until it is bound and queued anew.
                            if (data != null && !isInterrupted()) {
                                photoCache.put(position, data);
                                
                                // The adapter must be told on the UI thread. The redraw rebinds
                                // visible items, which now find the bytes in photoCache and take
                                // the cached branch of bindPhoto.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                    }});
                            }
                        }
                    }
                }
            }
        };
        loaderThread.start();
    }

    /**
     * Reached from menu id 3, including the second choice of the View dialog; it has no effect
     * here.
     */
    private void onNoneAction() {
    }

    /**
     * Reached from menu id 0, including the first choice of the View dialog; it has no effect
     * here.
     */
    private void onOtherNoneAction() {
    }

    /**
     * Lists the session's sort keys. A pick stores the key, logs two events and reopens the search
     * for results' search id. The dialog can only be dismissed through a choice or Cancel, because
     * it is not cancelable.
     */
    private void showSortDialog() {
        final String[] sortOptions = session.getSortOptionKeys();
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
        builder.setTitle("Sort results");
        builder.setItems(sortOptions, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				session.setSortOption(sortOptions[which]);
				Analytics.trackEvent("01-Search results Photo/Gallery View", "Selected", "Sort");
				Analytics.trackEvent("01-Search results Photo/Gallery View", "Sort", sortOptions[which]);
				ProjectUtil.openAddressSearchDefault(PhotoView.this, results.getSearchId(), 1);
			}
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show(); 
    }
    
	/**
	 * The option list changes with conditions. Text Message appears only when isLocationReady is
	 * true, and Facebook and Twitter are left out when the application type equals
	 * "RECENTLY_SOLD", ignoring case. The click handler therefore resolves the tapped label from
	 * the list rather than relying on a fixed index. Each branch logs its events (the brand event
	 * only when a brand name exists) and calls the matching share method.
	 */
	public void showShareDialog(final Activity activity,
			BrandTheme brandConfig, final Listing listing) {

		final List<String> options = new ArrayList<String>();
		final String brandName = (brandConfig != null) ? brandConfig.getName()
				: null;
		if (ProjectUtil.isLocationReady(PhotoView.this.getApplicationContext())) {
			options.add("Text Message");
		}
		options.add("Email");
		if (!"RECENTLY_SOLD".equalsIgnoreCase(session.getApplicationType())) {
			options.add("Facebook");
			options.add("Twitter");
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setCancelable(false);
		builder.setTitle("Share This Property");
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton("Cancel", null);
		builder.setItems(options.toArray(new String[0]),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						String item = options.get(which);
						if ("Text Message".equals(item)) {
							Analytics
									.trackEvent("01-Search results Photo/Gallery View",
											"Share", "Text Message");
							Analytics.trackEvent(
									"01-Share by Screen",
									"Text", "Photo View");
							if (brandName != null) {
								Analytics
										.trackEvent("01 - Share Summary Linked/Brand Apps",
												"Text", brandName);
							}
							shareViaText(listing);
						} else if ("Email".equals(item)) {
							Analytics
									.trackEvent("01-Search results Photo/Gallery View",
											"Share", "Email");
							Analytics.trackEvent(
									"01-Share by Screen",
									"Email", "Photo View");
							if (brandName != null) {
								Analytics
										.trackEvent("01 - Share Summary Linked/Brand Apps",
												"Email", brandName);
							}
							shareViaEmail(listing);
						} else if ("Facebook".equals(item)) {
							Analytics
									.trackEvent("01-Search results Photo/Gallery View",
											"Share", "Facebook");
							Analytics.trackEvent(
									"01-Share by Screen",
									"Facebook", "Photo View");
							if (brandName != null) {
								Analytics
										.trackEvent("01 - Share Summary Linked/Brand Apps",
												"Facebook", brandName);
							}
							shareViaFacebook(listing);
						} else if ("Twitter".equals(item)) {
							Analytics
									.trackEvent("01-Search results Photo/Gallery View",
											"Share", "Twitter");
							Analytics.trackEvent(
									"01-Share by Screen",
									"Twitter", "Photo View");
							if (brandName != null) {
								Analytics
										.trackEvent("01 - Share Summary Linked/Brand Apps",
												"Twitter", brandName);
							}
							shareViaTwitter(listing);
						}
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * runSearch fetches an Email for the listing URL and brand code in the background.
	 * onSearchSuccess builds an ACTION_SEND intent and adds recipient, body and subject only when
	 * an email came back. It then calls onTaskFinished, which rebuilds the whole layout, before
	 * opening the chooser. With no theme the fetch is skipped and the chooser opens with no
	 * extras.
	 */
	protected void shareViaEmail(final Listing listing)
	{
		SplashSearch task = new SplashSearch(this, 1) {
            private Email email = null;
            @Override
            protected void onSearchSuccess() {
            	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("application/octet-stream");            	
                if(email != null) {
                    	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, email.getTo());
                    	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, email.getBody());
                    	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,email.getSubject());
                    }
                onTaskFinished();   
                ProjectUtil.startEmailChooser(PhotoView.this, emailIntent, false);
            }
            @Override
            protected void runSearch() {
            	if (defaultBrandTheme == null) return;
            	Response response = session.getEmailListingFriend(listing.getListingUrl(), defaultBrandTheme.getBrandCode());
                if (response != null)
                {
                	email = response.getEmail();
                }  
            }
         };
        task.startSearch();
	}
		
	/**
	 * Same pattern as shareViaEmail, but the server returns SMS text that is handed to the SMS
	 * helper with no recipient. With no theme, result stays "" and the message body is empty.
	 */
	void shareViaText(final Listing listing)
	{
		SplashSearch task = new SplashSearch(this, 1) {
            private String result = "";
            @Override
            protected void onSearchSuccess() {
                onTaskFinished();   
                ProjectUtil.sendSmsWithoutRecipient(PhotoView.this, this.result);
            }
            @Override
            protected void runSearch() {
            	if (defaultBrandTheme == null) return;
            	result = session.getTextListingMessage(listing.getListingUrl(), "1234567", defaultBrandTheme.getBrandCode());
            }
        };
        task.startSearch();
	}
	
	/**
	 * Fetches a Share object for the listing URL with the "F" argument. It is posted only when one
	 * came back, and the layout is refreshed in either case.
	 */
	private void shareViaFacebook(final Listing listing)
	{
		SplashSearch task = new SplashSearch(this, 1) {
			Share share =  null;
            @Override
            protected void onSearchSuccess() {
            	if(share != null)
            	ProjectUtil.shareOnFacebook(PhotoView.this, share.getMessage(), share.getUrl());
                onTaskFinished();   
            }
            @Override
            protected void runSearch() {
            	if (defaultBrandTheme == null) return;
            	Response response = session.getEmailListingBody(listing.getListingUrl(), "F", defaultBrandTheme.getBrandCode());
            	share = (response != null) ? response.getShare(): null;
            }
        };
        task.startSearch();
	}
	
	/**
	 * Fetches a message with the "T" argument and posts it only when non-null; onTaskFinished runs
	 * either way.
	 */
	private void shareViaTwitter(final Listing listing)
	{
		SplashSearch task = new SplashSearch(this, 1) {
            String message = null;
            @Override
            protected void onSearchSuccess() {
            	if(message != null)
            	ProjectUtil.shareOnTwitter(PhotoView.this, message);
                onTaskFinished();   
            }
            @Override
            protected void runSearch() {
            	if (defaultBrandTheme == null) return;
            	message = session.getTextListingBodyShared(listing.getListingUrl(), "T", defaultBrandTheme.getBrandCode()).getMessage();
            }
        };
        task.startSearch();
	}

    /**
     * The listing is captured when this method runs, so the button keeps that listing until the
     * next call from renderLayout or onRestart. Without a TopBarCall view in the layout, nothing
     * is wired.
     */
    protected void setupCallButton() {
        final ListingNode node = results.getChild(position);

        View callView = findViewById(AppResources.Ids.TopBarCall);
        if (callView == null) return;

        callView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProjectUtil.showContactSheet(PhotoView.this, 
                    node.getSource(), (node != null)? node : null,
                    "R");
            }
        });
    }

    /**
     * Each call builds a new adapter, so any earlier adapter stops being used. The same object is
     * both the click listener and the data source.
     */
    protected View setupGallery() {
        adapter = new PhotoAdapter();
        gallery = (Gallery) findViewById(AppResources.Ids.photos);
        gallery.setOnItemClickListener(adapter);
        gallery.setAdapter(adapter);
        // After nextPage has set position to the old count (for example 20), the re-render selects
        // item 20, the first item of the new page.
        gallery.setSelection(position);
        return gallery;
    }

    /**
     * Ids match those added in onCreateOptionsMenu, and a true result tells the framework the item
     * was handled. Ids 7 and 8 break out of the switch and reach the final return true. Id 10
     * (Contact) does nothing here, and unknown ids return false.
     */
    protected boolean handleMenuAction(int id) {
        switch (id) {
            case 5:
            	onAreaSelected();
            	ProjectUtil.setSearchTypeIndex(session.getApplicationType());
            	Analytics.trackEvent("01-Search results Photo/Gallery View", "Selected", "Area");
            	ProjectUtil.openAreaOverview(PhotoView.this, ProjectUtil.getSearchTypeIndex(), 1);
                return true;
            case 2:
                Analytics.trackEvent("01-Search results Photo/Gallery View", "Selected", "Refine");
                startRefineSearch();
                return true;
            case 3:
                onNoneAction();
                return true;
            case 10:
                return true;
            case 0:
                onOtherNoneAction();
                return true;
            case 1:

            	// Copies the theme, hands results to SaveSearch through its static setter, then
            	// starts it by class name with "savetype" set to 1.
            	brandTheme = defaultBrandTheme;
            	SaveSearch.setPending(results, null);
            	ProjectUtil.startActivityWithArgs(this, "com.lorranix.android.search.SaveSearch",new Object[] {"savetype", 1});
            	return true;
            case 4:
            	Analytics.trackEvent("01-Search results Photo/Gallery View", "Selected", "Home");
                ProjectUtil.openHomeActivity(this);
                return true;
            case 7:
                break;
            case 6:
                // Choice 0 maps to action 0 and choice 2 to action 3; choice 1 matches no case and
                // does nothing.
                ProjectUtil.showIconChoiceDialog("Search Result View As", 1, this, new String[] { "List", "Photo"}, new int[] {AppResources.Drawables.menu_list, AppResources.Drawables.photo_view, AppResources.Drawables.menu_map},
                		new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case 0:
                                handleMenuAction(0);
                                break;
                            case 2:
                                handleMenuAction(3);
                                break;
                        }
                    }
                });
                return true;
            case 8:
            	Analytics.trackEvent("01-Search results Photo/Gallery View", "Selected", "Directions/Navigation");
            	// Uses the gallery's selected item here, not the position field, which may point
            	// at a neighbour.
            	ProjectUtil.openListingMap(this, results.getChild(gallery.getSelectedItemPosition()));
            	 break;
            case 9:
            	Analytics.trackEvent("01-Search results Photo/Gallery View", "Selected", "Sort");
            	showSortDialog();
            	return true;
            default:
                return false;
        }
        return true;
    }
    
	/**
	 * Empty hook called before the area overview opens for menu id 5.
	 */
	public void onAreaSelected() {
		return;
	}

	protected void showMenuPrompt() {
		 // The toast shows only when getAppCode() returns less than 3.
		 if(getAppCode() < 3)
         {
			 Toast.makeText(this,
	            		getResources().getString(AppResources.Strings.menu_prompt), 
	                    Toast.LENGTH_LONG).show();
         }
	}

    /**
     * Takes pending results if any and renders at once. Otherwise it shows the splash text,
     * creates an empty SearchPage and runs the search in the background, rendering on success.
     * results must be assigned before startSearch, because runSearch passes the field to
     * session.search to be filled.
     */
    protected void initialize() {
        if (results == null) {
            results = pendingResults;
            pendingResults = null;
        } 

        SplashSearch task = new SplashSearch(this) {
            @Override
            protected void runSearch() {
			  session.search(searchType, 0, results);
            }

            @Override
            protected void onSearchSuccess() {
            	renderLayout();
            	showMenuPrompt();
            }
        };

        String splashText = (String) getResources().getText(AppResources.Strings.splash_text);
        if (results == null) {
            task.setSplashText(splashText);
            results = new SearchPage();
            task.startSearch();
        } else {
            renderLayout();
            showMenuPrompt();
        }
    }

    /**
     * Clearing currentTask lets nextPage start again. The full layout rebuild that follows also
     * creates a new adapter and reapplies the selection.
     */
    protected void onTaskFinished() {
        currentTask = null;
        renderLayout();
    }

    /**
     * Returns true when rendering must stop, after showing a message, and checks its cases in a
     * fixed order. A provider error longer than 1 character comes first, and code "01006" gets a
     * confirm dialog instead. Then come missing or dirty results, then a page with no children.
     * For the provider-error and no-children cases, a "RefineSearch" source also clears the
     * session fields and saves the text inputs.
     */
    protected boolean restoreSearchState() {
		String errorMsg = DataProvider.getErrorMessage();
		String errorCode = DataProvider.getLastStatusCode();
		if (errorMsg != null && errorMsg.length() > 1) {
			if ("RefineSearch".equals(source)) {
				session.clearFields();
				AdvancedSearch.saveTextInputs();
			}
			if ("01006".equals(errorCode))
			{
				showConfirmDialog(errorMsg, true);
			} 
			else 
			{
				showErrorMessage(errorMsg, true);
			}
			return true;
		}
		else if (results == null || results.isDirty()) {
			errorMsg = getString(AppResources.Strings.general_search_error);
			showErrorMessage(errorMsg, true);
			return true;
		} else if (results.hasNoChildren()) {
			if("RefineSearch".equals(source)){
				session.clearFields();
				AdvancedSearch.saveTextInputs();
			}
			errorMsg = getString(AppResources.Strings.no_results_error);
			showErrorMessage(errorMsg, true);
			return true;
		}
		return false;
	}

    protected void renderLayout() {
        // The content view is set before the checks, so an error dialog appears over the empty
        // big_pictures layout.
        setContentView(AppResources.LayoutIds.big_pictures);
        if (restoreSearchState()) return;

        // The shared theme is applied before any background color is read, so those colors come
        // from it.
        if(PhotoView.sharedConfig != null)
            this.defaultBrandTheme = sharedConfig;

        onLoadingChanged(true);
        setupCallButton();
        int backgroundColor = (defaultBrandTheme != null) ? defaultBrandTheme.getPrimaryColor()
                                 : getResources().getColor(AppResources.Color2.app_background);
        RelativeLayout photoScreen = (RelativeLayout)findViewById(AppResources.Ids.photoViewScreen);
        photoScreen.setBackgroundColor(backgroundColor);
        RelativeLayout screenArea = (RelativeLayout)findViewById(AppResources.Ids.screenArea);
        screenArea.setBackgroundColor(backgroundColor);
        setupGallery();
    }

    /**
     * Fetches refined settings in the background, then launches RefineSearch by class name with
     * the search id, a default view of 1 and the current filters. The catalog is put in AppCache
     * under "refineParams", and that key is passed as the "chacheParam" extra so the receiving
     * screen can look it up. The request code is 101.
     */
    protected void startRefineSearch() {
        SplashSearch task = new SplashSearch(this) {
            OptionCatalog catalog = null;
            @Override
            protected void runSearch() {
				catalog =  session.getRefinedSettingsFromLocation();
            }

            @Override
            protected void onSearchSuccess() {
                Intent intent = new Intent();
                intent.setClassName(PhotoView.this, "com.lorranix.android.search.RefineSearch");
                intent.putExtra("searchtype", results.getSearchId());
                intent.putExtra("defaultView", 1);
                intent.putExtra("searchparams", (Serializable)results.getFilters() );
                intent.putExtra("chacheParam", "refineParams");
				AppCache.getInstance().put("refineParams", catalog );
                startActivityForResult(intent, 101);
            }
        };
        task.startSearch();
    }

    /**
     * The event is logged and position is set to the current count on every call, even when a task
     * is already running. Synchronized so that two near-simultaneous calls cannot both see a null
     * currentTask.
     */
    protected synchronized void nextPage() {
        Analytics.trackEvent("01-Search results Photo/Gallery View", "Selected", "Next Page");
        position = results.countChildren();
        if (currentTask == null) {
            currentTask = new SplashSearch(this, 1, "Loading Properties..") {
                @Override
                protected void onSearchSuccess() {

                	// On this status code a login screen opens with the expiry message and
                	// onTaskFinished is skipped. currentTask therefore stays set, and nextPage
                	// starts no new task until another path calls onTaskFinished.
                	if("03002".equals(DataProvider.getStatusCode()))
                	{			
                    	Analytics.trackEvent("01-Pro Login", "Where Used", "SearchResult List- Restore Session");
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("message", "Your Pro login session is expired. Please login to continue search");
                		ProjectUtil.startActivityWithExtras(PhotoView.this, "ProAuthenticate", map, false);
                        return;
                    }
                	onTaskFinished();              
                }

                @Override
                protected void runSearch() {
                    // Runs in the background and adds the next page into the same results object
                    // the adapter reads.
                    results.loadNext();
                }
            };
            currentTask.startSearch();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
		// The event is logged after super.onBackPressed(), which may already be finishing the
		// activity.
		Analytics.trackEvent("01-Search Results List View", "Selected", "Back");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the helper reports that the app was killed, setup stops here and initialize never
        // runs.
        if(ProjectUtil.checkAppKilled(this)){
            return;
        }

        position = getIntent().getIntExtra("position", 0);
        source = getIntent().getStringExtra("source");
        // When the intent has no "searchtype", the current search type from SearchResults is used.
        searchType = getIntent().getIntExtra("searchtype", SearchResults.getCurrentSearchType());
        initialize();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns false while any SplashSearch is in progress, so no menu is shown.
        if(SplashSearch.searchInProgress) return false;
        // The Area item, and its prompt toast when getAppCode() is below 3, appear only when this
        // string resource parses as true.
        if (Boolean.parseBoolean(getString(AppResources.Strings.is_c21_build))) {
            menu.add(0, 5, 1, "Area").setIcon(AppResources.Drawables.area);
            if (getAppCode() < 3) {
                Toast toast = Toast.makeText(this,
                        getResources().getString(AppResources.Strings.area_toast_prompt), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
        menu.add(0, 10, 1, "Contact").setIcon(AppResources.Drawables.menu_call);
        menu.add(0, 2, 3, "Refine").setIcon(AppResources.Drawables.menu_refine);
        // Save, Navigate and Sort are added only when their conditions hold. The third argument
        // orders the items: Area and Contact 1, View 2, Refine 3, Save and Sort 4, Navigate 5.
        if (ProjectUtil.acceptAll(SearchService.getInstanceOrNull().getApplicationType())) {
            menu.add(0, 1, 4, "Save").setIcon(AppResources.Drawables.menu_save);
        }
        if (ProjectUtil.canOpenMaps(this)) {
            menu.add(0, 8, 5, "Navigate").setIcon(AppResources.Drawables.navigation);
        }
        menu.add(0, 6, 2, "View").setIcon(AppResources.Drawables.menu_view);
        if (results != null) {
            menu.add(0, 9, 4, "Sort results").setIcon(AppResources.Drawables.menu_sort);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return handleMenuAction(item.getItemId());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Interrupting the loader while paused stops new downloads, but queued positions stay on
        // the stack for the next bind.
        stopPhotoLoader();
        SearchPage swap = results;
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Rewires the call button so it targets the listing at the current position after
        // returning to this screen.
        setupCallButton();
    }

}
