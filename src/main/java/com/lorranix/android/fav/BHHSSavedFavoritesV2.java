/*
 * Binds one saved-listing row from a SavedProperty, filling the thumbnail, user notes, price,
 * bed/bath, address, status and an indicator badge, and hiding fields whose data is absent. The
 * optional badges start hidden on each bind, and only the indicator loop turns them on. The
 * thumbnail goes through the inherited imageLoader, and both of its callbacks hide the progress
 * overlay. The indicator pass ends by letting an open-house message, if any, overwrite the
 * new-listing text.
 */
package com.lorranix.android.fav;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.lorranix.android.R;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.widget.CustomTextView;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.ListingId;
import com.lorranix.android.xml.Property;
import com.lorranix.android.xml.SavedProperty;

import java.util.Collection;

public class BHHSSavedFavoritesV2 extends SavedListAdapter {

	 	
		@Override
		protected void bindPropertyView(final View view, SavedProperty sprop) {
			view.setTag(sprop);
			ImageView appImage = (ImageView) view.findViewById(R.id.ResultThumbnail);
			TextView price = (TextView) view.findViewById(R.id.price);
			TextView indicator = (TextView) view.findViewById(R.id.indicatorText);
			CustomTextView priceReduced = (CustomTextView) view.findViewById(R.id.priceReduced);
			TextView address = (TextView) view.findViewById(R.id.address);
			TextView bedbath = (TextView) view.findViewById(R.id.bedBath);
			TextView multiUnit = (TextView) view.findViewById(R.id.multiUnitText);
			TextView lister = (TextView) view.findViewById(R.id.ResultLister);
			TextView status = (TextView) view.findViewById(R.id.status);
			ImageView brLogo  = (ImageView) view.findViewById(R.id.ResultBRLogo);
			TextView userNotes = (TextView) view.findViewById(R.id.userNotes);
			// These three start GONE on every bind, so a view bound before keeps none of its
			// earlier badges unless this property's indicators turn them back on.
			indicator.setVisibility(View.GONE);
			priceReduced.setVisibility(View.GONE);
			multiUnit.setVisibility(View.GONE);
			Property prop = sprop.getProp();
			userNotes.setText(sprop.getName());			
			Image propImage = sprop.getImage();
			if(propImage != null){
				// Asks for a thumbnail at half the screen width and 0.5 quality; a screen 1080
				// pixels wide appends "&width=540&quality=0.5" to the image URL.
				String imageURL = propImage.getImageURL()+"&width="+ProjectUtil.screenWidth/2+"&quality=0.5";
				Log.i("Image Download", imageURL);
				// Disk caching is off, so each bind fetches the image again while the no_photo
				// placeholder shows.
				imageLoader.load(imageURL).placeholder(R.drawable.no_photo)
				.diskCacheStrategy(DiskCacheStrategy.NONE).listener(new RequestListener<Drawable>() {
					@Override
					public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
						// Returning false lets Glide go on to set the image itself; the overlay is
						// hidden whether the load succeeds or fails.
						view.findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
						return false;
					}

					@Override
					public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
						// Handle errors
						view.findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
						return false;
					}
				}).into(appImage);
			} else {
				// Clearing cancels any load still aimed at this ImageView, so a late result from
				// an earlier bind cannot replace the placeholder.
				Glide.with(appImage).clear(appImage);
				appImage.setImageResource(R.drawable.no_photo);
				view.findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
			}			

			DisplayAttributes dispAttribute = prop.getDisplayAttributes();
			String displayPrice = null;
			if(null != dispAttribute){
				displayPrice = dispAttribute.getDisplayPrice();
			}	
			
			String bedBath = null;
			if(null != dispAttribute) {
				// Three beds and two baths give "3bd 2 ba"; without display attributes the field
				// falls back to "--" below.
				bedBath = "" + dispAttribute.getBeds() + "bd " + dispAttribute.getBaths() + " ba";
			}
 
			String listingStatus = null;
			if(dispAttribute!= null){
				listingStatus= dispAttribute.getListingstatus();
			}

			ListingId listingId = null;
			if(null != dispAttribute){
				listingId = dispAttribute.getListingid();
			}
			prop.getDistance();

			// Java concatenation turns a null part into the text "null", so a missing city shows
			// as "12 Main St null, CA".
			String addressVal = "" + prop.getStreet() + " " + prop.getCity() + ", " + prop.getState();		
			if(listingId != null) {
				String listingTxt =  listingId.getLabel() + " " + listingId.getValue() + " ";
			}
			
			//Populate values in the controls.
			if(addressVal != null) {
				address.setText(addressVal);
				address.setVisibility(View.VISIBLE);
			}
			else
				address.setVisibility(View.GONE);			
				
			if(displayPrice != null){
				price.setText(displayPrice);
				price.setVisibility(View.VISIBLE);
			}
			else
				price.setVisibility(View.GONE);
			
				
			if(bedBath != null){
				bedbath.setText(bedBath);
			} else {
				bedbath.setText("--");
			}

			if(listingStatus != null) {
				status.setText(listingStatus);
				status.setVisibility(View.VISIBLE);
			}else
				status.setVisibility(View.GONE);
				
			
			
			// The courtesy block is hidden for every saved row.
			view.findViewById(R.id.courtesyLayout).setVisibility(View.GONE);
			
			
			Indicators indicators = prop.getIndicators();
			Collection<Indicator> indicatorList = null;
			if(indicators != null)
				indicatorList = indicators.getIndicators();
			
			String ohIndicatorTxt = null;
			// NL shows its message, PR shows the previous price struck through, and OH is held
			// until after the loop; a later NL entry overwrites an earlier one.
			if(indicatorList != null && indicatorList.size() > 0)
				for(Indicator indicatorVar:indicatorList){
					String type = indicatorVar.getType();
					if("NL".equalsIgnoreCase(type)){
						indicator.setText(indicatorVar.getMessage());
						indicator.setVisibility(View.VISIBLE);
					}
					else if("PR".equalsIgnoreCase(type)){
						priceReduced.setVisibility(View.VISIBLE);
						// The midline flag is set before invalidate so that the forced redraw
						// draws the strike-through.
						priceReduced.drawMidline = true;
						priceReduced.setText(ProjectUtil.formatCurrency(indicatorVar.getPchange().getPreviousPrice()) + " ");
						priceReduced.invalidate();
					}
					else if("OH".equalsIgnoreCase(type)){
						ohIndicatorTxt = indicatorVar.getMessage();
					}				
				}
			else
				if(sprop.getApplicationType().contains("SOLD")){
					indicator.setText(sprop.getApplicationType());
					indicator.setVisibility(View.VISIBLE);
					return;
				}

			//An open house message replaces any new listing text.
			if(ohIndicatorTxt == null)
				return;
			indicator.setText(ohIndicatorTxt);
			indicator.setVisibility(View.VISIBLE);
		}

}
