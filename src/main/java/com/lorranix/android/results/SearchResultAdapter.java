/*
 * Fills one row of a listing list from the child node at a given position, building on
 * ListingResultAdapter. getView inflates the row layout only when no recycled view is passed, then
 * calls bindView. bindView hides the optional lines, then sets the price, address, lister, brand
 * logo, status, unit or listing count, beds and baths, and indicator labels from that node. Glide
 * loads the thumbnail. The Activity given to the constructor is kept for inflation and for Glide.
 */
package com.lorranix.android.results;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lorranix.android.api.BrandTheme;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.listing.Listing;
import com.lorranix.android.listing.ListingNode;
import com.lorranix.android.listing.SearchPage;
import com.lorranix.android.results.enhancedui.adapter.ListingResultAdapter;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.widget.CustomTextView;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;

import java.util.Collection;

/**
 * Binds position records into a ListView.
 */
public class SearchResultAdapter extends ListingResultAdapter {
	/**
	 * Set only by the constructor; used as the Glide context and as the inflation context in
	 * getView.
	 */
	Activity activity2 = null;
	
	public SearchResultAdapter(Activity listingActivity, ListingNode results, BrandTheme activeBrand) {
	    super(listingActivity, results, activeBrand);
	    activity2 = listingActivity;
	   
	}
		
	@Override
	protected void bindView(int position, View convertView) {
		ImageView thumbnail = (ImageView) convertView.findViewById(AppResources.Ids.ResultThumbnail);
		
		TextView priceView = (TextView) convertView.findViewById(AppResources.Ids.price);
		TextView indicatorText = (TextView) convertView.findViewById(AppResources.Ids.indicatorText);
		CustomTextView priceReduced = (CustomTextView) convertView.findViewById(AppResources.Ids.priceReduced);
		TextView addressView = (TextView) convertView.findViewById(AppResources.Ids.address);
		TextView bedbathView = (TextView) convertView.findViewById(AppResources.Ids.bedBath);
		TextView multiUnitInfoText = (TextView) convertView.findViewById(AppResources.Ids.multiUnitText);
		TextView listerView = (TextView) convertView.findViewById(AppResources.Ids.ResultLister);
		TextView statusView = (TextView) convertView.findViewById(AppResources.Ids.status);
		ImageView brandView = (ImageView) convertView.findViewById(AppResources.Ids.ResultBRLogo);
		
		// These three are hidden first because convertView may be a recycled row still showing
		// another listing; each is made visible again below only when this listing has data for
		// it.
		indicatorText.setVisibility(View.GONE);
		priceReduced.setVisibility(View.GONE);
		multiUnitInfoText.setVisibility(View.GONE);
		
		ListingNode listing = results.getChild(position);
		
		//Setting Price.
		priceView.setText(listing.getPrice() + "   ");
		
		//Setting Address
		addressView.setText(listing.formatAddress());
		
		//Setting ListingLister
		String listingSource = listing.getDetail();
		if (listingSource != null) {
			listerView.setText(listingSource);
			listerView.setVisibility(View.VISIBLE);
		} else {
			listerView.setVisibility(View.GONE);
		}
		
		//Setting Brand bitmap
		if ((listing.isSelected()) && (listing.getBitmap() != null)) {
		        brandView.setImageBitmap((listing.getBitmap()));
		        brandView.setVisibility(View.VISIBLE);
		    } else {
		    	brandView.setVisibility(View.GONE);
		     }
						
		//Setting Result Thumbnail
		String imageUrl = listing.getImageBaseUrl() + "&width=" + (ProjectUtil.screenWidth / 2) + "&quality=0.5";
		 Log.i("Image Download", imageUrl);
		// The URL asks for half the screen width at quality 0.5, so screenWidth 1080 gives
		// &width=540&quality=0.5 (integer division, so 1081 also gives 540). Disk and memory
		// caches are both off, so each bind loads the image again while the placeholder shows.
		Glide.with(activity2)
		.load(imageUrl)
		.placeholder(AppResources.Drawables.no_photo)
		.diskCacheStrategy(DiskCacheStrategy.NONE)
		.skipMemoryCache(true)
		.listener(new RequestListener<Drawable>() {
			
			@Override
			public boolean onResourceReady(Drawable arg0, Object arg1, Target<Drawable> arg2, DataSource arg3, boolean arg4) {
				// Hides the row's progress overlay once the image is ready; returning false lets
				// Glide still put the drawable into the thumbnail.
				convertView.findViewById(AppResources.Ids.progressBarLayout).setVisibility(View.GONE);
				return false;
			}
			
			@Override
			public boolean onLoadFailed(@Nullable GlideException arg0, Object arg1, Target<Drawable> arg2, boolean arg3) {
				// A failed load hides the overlay too, so the spinner does not stay up; false
				// leaves the failure to Glide's default handling.
				convertView.findViewById(AppResources.Ids.progressBarLayout).setVisibility(View.GONE);
				return false;
			}
		})
		.into(thumbnail);
		
			// displayAttributes is null-checked for the status line and for beds and baths
			// below.
			DisplayAttributes displayAttributes = listing.getAttributes(); 
		
			// A capacity above zero becomes the count line, so 12 gives '12 Listings '; zero or
			// less hides it.
			int numberOfTotalListings = 0;
			if(listing != null)
				numberOfTotalListings = listing.getCapacity();
		
			//Setting Property/Listing Status
			String listingStatus = null;
			if(displayAttributes != null)
				listingStatus = displayAttributes.getListingstatus();
			if (listingStatus != null && listingStatus.length() > 0) {
	
				statusView.setText(listingStatus);
				statusView.setVisibility(View.VISIBLE);
	
			}
			else{
				statusView.setVisibility(View.GONE);
			}
		
		//Setting Multi-Unit Info Text
		if(numberOfTotalListings > 0)
		{
			multiUnitInfoText.setText(numberOfTotalListings + " Listings ");
			multiUnitInfoText.setVisibility(View.VISIBLE);
		}
		else
		{
			multiUnitInfoText.setVisibility(View.GONE);
		}

		String unit = null;
				if(listing != null)
				 unit = listing.getAgent();

		// A non-empty agent value overwrites the count text in the same view with 'Unit <value>',
		// so it wins when both exist.
		if (unit != null && unit.length() > 0) {
			
					multiUnitInfoText.setText("Unit " + unit);
					multiUnitInfoText.setVisibility(View.VISIBLE);
			
		 }else{
			 // With no unit value, only a Listing instance hides the line; any other node keeps
			 // the listings count set above.
			 if (listing instanceof Listing) {

					multiUnitInfoText.setVisibility(View.GONE);
				}
		 }
				
		//Setting Bedroom and Bathroom count.
		String beds = displayAttributes != null ? displayAttributes.getBeds() : null;
		String baths = displayAttributes != null ? displayAttributes.getBaths() : null;
		// Beds and baths are each added only when non-empty, so '3' and '2' give '3 bd 2 ba ';
		// with neither, the text is set to an empty string, which clears a recycled row's old
		// value.
		StringBuilder sb = new StringBuilder();
		if (beds != null && beds.length() > 0) {
		    sb.append(beds);
		    sb.append(" bd ");
		}
		if (baths != null && baths.length() > 0) {
		    sb.append(baths);
		    sb.append(" ba ");
		}
		bedbathView.setText(sb.toString());
		
		// Indicator Messages.
		
		Indicators indicators = listing.getIndicators();
		String openHouseText = null;

		Collection<Indicator> indicator3 = null;
		if(indicators != null)
			indicator3 = indicators.getIndicators();
	
		if ((indicator3 != null) && (indicator3.size() > 0)) {

			// Type codes are matched ignoring case, and any other code is skipped; a later NL
			// entry overwrites the text of an earlier one.
			for (Indicator alert : indicator3) {
		
				 String indicatorType = alert.getType();
				 if("NL".equalsIgnoreCase(indicatorType)){
					
					 indicatorText.setText(alert.getMessage());
					 indicatorText.setVisibility(View.VISIBLE);
				 }
				 else if("PR".equalsIgnoreCase(indicatorType)){
					 
					 // Shows the previous price from the change record, formatted by
					 // formatCurrency, and sets drawMidline before invalidate so the view redraws
					 // with the flag set.
					 priceReduced.setVisibility(View.VISIBLE);
					 priceReduced.drawMidline = true;
					 priceReduced.setText(ProjectUtil.formatCurrency
							 (alert.getPchange().getPreviousPrice())+" ");
					 
					 priceReduced.invalidate();
				 }
				 else if("OH".equalsIgnoreCase(indicatorType)){
					 
					 // Open-house text is only remembered here and applied after the loop, so it
					 // replaces any NL message in indicatorText.
					 openHouseText = alert.getMessage();
				 }
				 
			}	
			// Without an open-house entry the NL text, if any, stays; the early return only skips
			// the two lines below.
			if(openHouseText == null)// no open house indicator
				return;
		    indicatorText.setText(openHouseText);
		    indicatorText.setVisibility(View.VISIBLE);
		    
		} else if ( (results instanceof SearchPage)
			&& (((SearchPage) results).getPageSize() == 3) ) {
						
			// Reached only when the node has no indicators: a SearchPage with page size 3 labels
			// the row 'SOLD'.
			indicatorText.setText("SOLD");
			indicatorText.setVisibility(View.VISIBLE);
		}
		
		
	}
	
	
	
	/**
	 * This will return correspond view of a listing in listing array
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A null convertView means there is no row to reuse; otherwise the old row is rebound,
		// which is why bindView resets visibility first.
		if (convertView == null) {
	        convertView = View.inflate(activity2, AppResources.LayoutIds.location_item, null);
	    }
		bindView(position, convertView);
		return convertView;
	} 
}
