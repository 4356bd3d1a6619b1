/*
 * Feeds a ViewPager one full-size photo page per tag of a ListingNode, and each tag is loaded as
 * an image URL. The constructor picks an indicator message once, and every page reuses it. Each
 * page shows a counter, an optional indicator label and a status label that fade out over five
 * seconds. It also shows the photo, fetched by Glide with width and quality parameters appended.
 * Pages are the inflated views themselves, so destroyItem removes the object as a view and
 * isViewFromObject compares by identity.
 */
package com.lorranix.android.results;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.lorranix.android.config.AppResources.Drawables;
import com.lorranix.android.config.AppResources.Ids;
import com.lorranix.android.config.AppResources.LayoutIds;
import com.lorranix.android.config.AppResources.Strings;
import com.lorranix.android.listing.ListingNode;
import com.lorranix.android.util.PositionedCrop;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;

public class PhotoPagerAdapter extends PagerAdapter {
	private Activity activity;
	private ListingNode searchResults;
	private LayoutInflater inflater;
	/**
	 * Message of the last indicator typed "LX", compared ignoring case. It stays null when none
	 * matches, and then every page hides the luxury label.
	 */
	String indicatorMessage=null;	 

	public PhotoPagerAdapter(Activity activity,ListingNode searchResults) {
		this.activity=activity;
		this.searchResults=searchResults;
		// Regular indicators are read only when the extra indicators are null; an empty extra list
		// gets no fallback.
		Indicators indicators = searchResults != null ? searchResults.getExtraIndicators() : null;
		if (indicators == null && searchResults != null) {
			indicators = searchResults.getIndicators();
		}
		if (indicators != null) {
			for (Indicator indicator : indicators.getIndicators()) {
				if ("LX".equalsIgnoreCase(indicator.getType())) {
					indicatorMessage = indicator.getMessage();
				}
			}
		}
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		// One page per tag. A null node gives zero pages, so instantiateItem is not reached for
		// it.
		return searchResults != null ? searchResults.getTagCount(): 0;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(LayoutIds.big_photo_gallery_item_v2, container, false);
		final TextView countView =(TextView) view.findViewById(Ids.count);
		int total = getCount();
		// Position is zero-based, so the first of 5 pages reads "1 <of_str> 5".
		countView.setText((position+1) + " " + activity.getString(Strings.of_str) + " "+total);

		countView.setVisibility(View.VISIBLE);
		countView.setAlpha(1);
		// Setting the view GONE when the fade ends frees its layout space once it is fully
		// transparent.
		countView.animate().alpha(0.0f).setDuration(5000).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				countView.setVisibility(View.GONE);
			}
		});
				
		// The arrows are never made visible here: they are GONE at an edge and INVISIBLE
		// elsewhere. With 3 pages, page 0 drops the previous arrow and page 2 the next one; a
		// single page drops both.
		if(position<=0)
			view.findViewById(Ids.previousImage).setVisibility(View.GONE);
		else
			view.findViewById(Ids.previousImage).setVisibility(View.INVISIBLE);
		
		if(position>=getCount()-1)
			view.findViewById(Ids.nextImage).setVisibility(View.GONE);
		else
			view.findViewById(Ids.nextImage).setVisibility(View.INVISIBLE);
		
		// Only this label is null-checked, so layouts without it still work.
		final TextView luxury = (TextView) view.findViewById(Ids.luxury);
		if(luxury != null) {
			if (indicatorMessage != null) {
				luxury.setText(indicatorMessage);
				luxury.setVisibility(View.VISIBLE);
				luxury.setAlpha(1);
				luxury.animate().alpha(0.0f).setDuration(5000).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						luxury.setVisibility(View.GONE);
					}
				});
			} else {
				luxury.setVisibility(View.GONE);
			}
		}
		
		final TextView statusTxt = (TextView) view.findViewById(Ids.status);
		// The fade starts before the status is known; when there is no status the view is set GONE
		// right away.
		statusTxt.setAlpha(1);
		statusTxt.animate().alpha(0.0f).setDuration(5000).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				statusTxt.setVisibility(View.GONE);
			}
		});
		DisplayAttributes displayAttributes = searchResults.getAttributes();
		if (displayAttributes != null) {
			String status = displayAttributes.getListingstatus();
			if (status != null && status.length() > 0) {
				statusTxt.setText(status);
				statusTxt.setVisibility(View.VISIBLE);
			} else {
				statusTxt.setVisibility(View.GONE);
			}
		}
		else
			statusTxt.setVisibility(View.GONE);
			
		// The parameters begin with "&" and are joined onto the tag URL as it stands.
		String urlString = searchResults.getTag(position);
		StringBuilder url=new StringBuilder(urlString);
		final View progressBarView = view.findViewById(Ids.progressBarView);
		ImageView imageView = (ImageView) view.findViewById(Ids.listingPhoto);

		PositionedCrop posCrop = ProjectUtil.createCornerMask(activity, searchResults.getSummary());
		url.append("&width=");
		url.append(ProjectUtil.screenWidth);
		url.append("&quality=");
		url.append("0.5");
		Log.i("Image Download", url.toString());
		// Disk and memory caches are both skipped, so each page instantiation downloads the image
		// again. Both callbacks return false so Glide still updates the view, and both hide the
		// progress bar so it does not stay up after the request ends.
		Glide.with(activity)
				.load(url.toString())
				.placeholder(Drawables.no_photo)
				.diskCacheStrategy(DiskCacheStrategy.NONE)
				.transform(posCrop)
				.skipMemoryCache(true)
				.listener(new RequestListener<Drawable>() {
					@Override
					public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
						progressBarView.setVisibility(View.GONE);
						return false;
					}

					@Override
					public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
						progressBarView.setVisibility(View.GONE);
						return false;
					}
				}).into(imageView);

		// The view is added to the container and also returned as the page key that destroyItem
		// and isViewFromObject receive.
		container.addView(view);
		return view;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
