/*
 * Shows a list of property listings, one row per child of the results node. getView reuses or
 * inflates a row and calls bindView, which copies that child's price, address, indicators,
 * attributes and images into the row's views. When a row has no decoded thumbnail yet, it gets a
 * placeholder and its position is queued. A background thread started by startImageLoader takes
 * queued positions, downloads each image and posts notifyDataSetChanged to the UI thread so the
 * visible rows are bound again. The results node, theme, activity and loader thread are inherited
 * state shared by these methods.
 */
package com.lorranix.android.results.enhancedui.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorranix.android.api.BrandTheme;
import com.lorranix.android.config.AppResources.Ids;
import com.lorranix.android.config.AppResources.LayoutIds;
import com.lorranix.android.config.AppResources.Strings;
import com.lorranix.android.listing.ListingNode;
import com.lorranix.android.results.adapter.ListingResultsAdapter;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.widget.CustomTextView;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.ListingId;
import com.lorranix.android.xml.OpenHouseSchedules;

import java.util.Collection;

public class ListingResultAdapter extends ListingResultsAdapter {
	public ListingResultAdapter(Activity activity, ListingNode listingnode, BrandTheme theme)
    {
    	super(activity, listingnode, theme);
        // results is the parent node whose children are the rows; getCount, getItem, bindView and
        // the loader thread all read it.
        results = listingnode;        
    }
	/**
	 * Rows are reused, so each optional view is hidden or set again on every bind; nothing from a
	 * previously bound listing is left showing.
	 */
	protected void bindView(final int i, final View item)
    {
		StateListDrawable background = new StateListDrawable();
        //Necessary button states
        background.addState(new int[] { android.R.attr.stateNotNeeded }, new ColorDrawable(0xeeeeee));
        // A new StateListDrawable is built for every bind; the pressed state takes the highlighted
        // color of the results node's source.
        background.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(results.getSource().getHighlightedColor()));
            
        item.findViewById(Ids.itemLayout).setBackgroundDrawable(background);
        ImageView imageview = (ImageView)item.findViewById(Ids.ResultThumbnail);        
        View progressBar = item.findViewById(Ids.progressBarLayout);
        TextView price = (TextView)item.findViewById(Ids.price);
        CustomTextView priceReduced = (CustomTextView)item.findViewById(Ids.priceReduced);
        TextView street = (TextView)item.findViewById(Ids.street);
        TextView cityState = (TextView)item.findViewById(Ids.cityState);
        TextView listingId = (TextView)item.findViewById(Ids.listingId);
        TextView beds = (TextView)item.findViewById(Ids.beds);
        TextView baths = (TextView)item.findViewById(Ids.baths);
        TextView sqft = (TextView)item.findViewById(Ids.sqft);
        TextView acerage = (TextView)item.findViewById(Ids.acerage);
        TextView lister = (TextView)item.findViewById(Ids.ResultLister);
        ImageView brlogo = (ImageView)item.findViewById(Ids.ResultBRLogo);
        TextView distance = (TextView)item.findViewById(Ids.ResultDistance);
        TextView status = (TextView)item.findViewById(Ids.status);
        TextView multiListing = (TextView)item.findViewById(Ids.multiListing);

        // No bounds check here; positions come from the list, which getCount limits to the number
        // of children.
        ListingNode listing = results.getChild(i);

        int color = theme.getTextColor();
        price.setTextColor(color);
        priceReduced.setTextColor(color);
        street.setTextColor(color);
        cityState.setTextColor(color);
        listingId.setTextColor(color);
        beds.setTextColor(color);
        baths.setTextColor(color);
        sqft.setTextColor(color);
        acerage.setTextColor(color);
        lister.setTextColor(color);
        distance.setTextColor(color);
        status.setTextColor(color);
        multiListing.setTextColor(color);
        Indicators indicators = listing.getIndicators();
        Collection<Indicator> indicatorList = null;
        if(indicators != null){
            indicatorList = indicators.getIndicators();
        }

        View mNewListingView = item.findViewById(Ids.newListing);
        TextView openHouseMessage = (TextView)item.findViewById(Ids.openhouseMessage);
        // Indicator views start hidden and only a matching indicator below turns them on, so a
        // recycled row loses the old listing's badges.
        item.findViewById(Ids.openHouselayout).setVisibility(View.GONE);
        mNewListingView.setVisibility(View.GONE);
        priceReduced.setVisibility(View.GONE);
        if(indicatorList != null && indicatorList.size() > 0) {
            for(Indicator indicator : indicatorList){
                // Indicator types are compared ignoring case; for "PR" the previous price from
                // getPchange is shown with drawMidline set, and invalidate makes the view redraw
                // with it.
                if("PR".equalsIgnoreCase(indicator.getType())){
                    priceReduced.setVisibility(View.VISIBLE);
                    priceReduced.drawMidline = true;
                    priceReduced.setText(ProjectUtil.formatCurrency(indicator.getPchange().getPreviousPrice()));
                    priceReduced.invalidate();
                }
                else if("NL".equalsIgnoreCase(indicator.getType())){
                    mNewListingView.setVisibility(View.VISIBLE);
                }else if("OH".equalsIgnoreCase(indicator.getType()) && indicator.getSchedules() != null && indicator.getSchedules().size() > 0) {
                    ((View)item.findViewById(Ids.openHouselayout)).setVisibility(View.VISIBLE);
                    // Only the first open house schedule is shown; an indicator without
                    // schedules is skipped.
                    openHouseMessage.setText(((OpenHouseSchedules)indicator.getSchedules().get(0)).getDisplay());
                    openHouseMessage.setTextColor(color);
                }
            }
        }

        // A null bitmap means the image is not decoded yet: the placeholder and spinner are shown
        // and the position is queued, and the loader's notifyDataSetChanged later brings this row
        // back through bindView.
        Bitmap bitmap = listing.decodeImage();
        if (bitmap == null) {
        	imageview.setImageBitmap(ProjectUtil.downloadingBitmap);
            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);        
            queueImageLoad(i);
        } else {
        	imageview.setImageBitmap(bitmap);
            if (progressBar != null) progressBar.setVisibility(View.GONE);
        }                
        street.setText(listing.getStreet() + ", ");
		cityState.setText(listing.getCity() + ", " +listing.getState());
        DisplayAttributes displayAttribues = listing.getAttributes();
        price.setText(displayAttribues!= null ? displayAttribues.getDisplayPrice() : "");
        ListingId listingIdNode = displayAttribues != null ? displayAttribues.getListingid() : null;
        String beds_display = displayAttribues != null ? displayAttribues.getBeds() : null;
        String baths_display = displayAttribues != null ? displayAttribues.getBaths() : null;
        String sqft_display = displayAttribues != null ? displayAttribues.getSqft() : null;
        // mls_name is the listing's contact text, used below for the multi-listing label.
        String mls_name = listing != null ? listing.getContact() : null;
        String listing_status = displayAttribues != null ? displayAttribues.getListingstatus() : null;
        if (null != listing_status && listing_status.length() > 0 ) {
            status.setText(listing_status);
            status.setVisibility(View.VISIBLE);
        } else {
            status.setVisibility(View.GONE);
        }
        // The contact is cut at the first "Listing", then at the first "MLS #"; for example "Acme
        // Realty MLS #123" becomes "Acme Realty ".
        if(mls_name != null) {
            int index = mls_name.indexOf("Listing");
            if(index > -1) {
                mls_name = mls_name.substring(0, index);
            }
            index = mls_name.indexOf("MLS #");
            if(index > -1) {
                mls_name = mls_name.substring(0, index);
            }
        }
        String acer_sf = displayAttribues != null ? displayAttribues.getAcres() : null;

        int listingIdVisibility = View.VISIBLE;
        if (listingIdNode != null) {
            String listingIdLabel = listingIdNode.getLabel();
            // A non-empty label is followed by a space, else "Listing Id: " is used; label "MLS#"
            // with value "42" gives "MLS# 42", and a null label gives "Listing Id: 42".
            listingId.setText((listingIdLabel != null && listingIdLabel.length() > 0 ? listingIdLabel + " " : "Listing Id: ") + listingIdNode.getValue());
        }
        else{
            listingIdVisibility = View.GONE;
            listingId.setText("");
        }

        listingId.setVisibility(listingIdVisibility);
        // Missing beds, baths, square feet or acres use INVISIBLE, which keeps their space in the
        // row; the layouts holding each pair are hidden later only when both values of that pair
        // are missing.
        if (beds_display != null) {
            beds.setText(beds_display != null ? beds_display+ " " + activity.getString(Strings.beds_str) : "");
            beds.setVisibility(View.VISIBLE);
        }
        else{
            beds.setVisibility(View.INVISIBLE);
        }
        if (baths_display != null) {
            baths.setText(baths_display+ " " + activity.getString(Strings.baths_str));
            baths.setVisibility(View.VISIBLE);
        }
        else{
            baths.setVisibility(View.INVISIBLE);
        }
        if (sqft_display != null) {
            sqft.setText(sqft_display+ " "+activity.getString(Strings.sqft));
            sqft.setVisibility(View.VISIBLE);
        }
        else{
            sqft.setVisibility(View.INVISIBLE);
        }
        // The trimmed contact name is shown only when both beds and baths are missing and the name
        // is not empty.
        if(beds_display == null && baths_display == null && mls_name !=null && mls_name.length()>0) {
        	multiListing.setText(mls_name + "  ");
        	multiListing.setVisibility(View.VISIBLE);
        }else {
            multiListing.setVisibility(View.GONE);	
        }
	        
        if (acer_sf != null) {
            acerage.setText(acer_sf+" "+activity.getString(Strings.acerage_symb));
            acerage.setVisibility(View.VISIBLE);
        }
        else{
            acerage.setVisibility(View.INVISIBLE);
        }
        String contact_info = listing.getDetail();
        if (contact_info != null && contact_info.length() > 0) {
            lister.setText(contact_info);
            lister.setVisibility(View.VISIBLE);
        } else {
            lister.setVisibility(View.GONE);
        }

        // The logo appears only for a selected listing that already has a bitmap; otherwise it is
        // hidden, so a reused row never keeps an old logo.
        if (listing.isSelected() && listing.getBitmap() != null) {
        	brlogo.setImageBitmap(listing.getBitmap());
            brlogo.setVisibility(View.VISIBLE);
        }
        else
        	brlogo.setVisibility(View.GONE);
        String dist = listing.getDistance();
        distance.setText(dist != null ? dist : null);
        // Each pair layout stays visible if either of its two values exists, for example beds
        // missing but square feet present.
        item.findViewById(Ids.bedsSqftLayout).setVisibility(beds_display!=null||sqft_display!=null?View.VISIBLE:View.GONE);
        item.findViewById(Ids.bathsAcerageLayout).setVisibility(baths_display!=null||acer_sf!=null?View.VISIBLE:View.GONE);
    }

	@Override
	public int getCount() {
		// An absent results node gives an empty list rather than an exception.
		return results != null ? results.countChildren() : 0;
	}

	@Override
	public Object getItem(int arg0) {
		return results.getChild(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(final int position, View view, final ViewGroup viewgroup) {
		// A recycled view is bound again as it is; a new row is inflated only when the list passes
		// no view.
		if (view == null)
            view = View.inflate(activity, LayoutIds.location_item, null);
        bindView(position, view);
		return view;
	}
	
	 /*
     * This thread runs in the background and processes the queued image retrieval requests,
     * refreshing the list whenever an image has been loaded.
     */
    @Override
    protected void startImageLoader() {
        // The thread below refers to the adapter through this local, so it can call
        // nextPendingPosition and notifyDataSetChanged on it.
        final ListingResultAdapter adapter = this;
        loaderThread = new Thread() {
            
            @Override
            public void run() {
                // Images are requested at twice the thumbnail size on each side; a size of 100
                // asks for 200 by 200.
                int size = ProjectUtil.getThumbnailSize();
                // The loop stops once the queue is empty or the thread is interrupted; the queue
                // is popped under the adapter lock, so a position queued as it ends gets a new
                // loader.
                int position;
                while ((position = adapter.nextPendingPosition(this)) >= 0) {
                    byte[] bMap = null;
                    // The children may have changed since the position was queued, so a position
                    // at or beyond the current count is skipped without a download.
                    ListingNode listing = ((results != null && results.countChildren() > position) ?
                                        results.getChild(position) : null) ;
                    if (null != listing) {
                    bMap = listing.downloadImage(size*2, size*2);
                    }
                    // notifyDataSetChanged must run on the UI thread, so it is posted there; a
                    // failed download or an interrupted thread posts nothing.
                    if (bMap != null && !isInterrupted()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        };
        loaderThread.start();
    }
}
