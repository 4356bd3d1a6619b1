/*
 * Shows one page of listing search results as list rows, where the data node must be a SearchPage
 * because its total result count decides the extra rows. After the loaded listings come an
 * optional "more" header row (only while fewer listings are loaded than the total) and a remarks
 * row. When a row's thumbnail has not been fetched yet, bindResultItem shows a placeholder and
 * pushes the position onto pendingPositions. A single background thread pops positions, downloads
 * each image and asks the UI thread to rebind the list, so the next bind decodes the fetched
 * image. The thread and the stack are shared state, handled only under the adapter lock.
 */
package com.lorranix.android.results.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.lorranix.android.api.BrandTheme;
import com.lorranix.android.config.AppResources.Color2;
import com.lorranix.android.config.AppResources.Ids;
import com.lorranix.android.config.AppResources.LayoutIds;
import com.lorranix.android.config.AppResources.Strings;
import com.lorranix.android.listing.ListingNode;
import com.lorranix.android.listing.SearchPage;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.DisplayAttributes;

import java.util.Stack;

/**
 * Adapter for a page of listing search results.
 */
public class ListingResultsAdapter extends BaseResultAdapter {

	private Bitmap placeholderBitmap;
	protected Thread loaderThread = null;
	public Stack<Integer> pendingPositions = new Stack<Integer>();
	protected ListingNode results;

	protected Activity activity = null;


	/**
	 * Takes colours from the theme when one is given and from app resources otherwise; the colour
	 * and theme fields are declared in BaseResultAdapter.
	 */
	public ListingResultsAdapter(Activity activity, 
			ListingNode results, BrandTheme theme) {
		super();
		this.results = results;
		this.theme = theme;
		this.activity = activity;

		this.backgroundColor = (theme != null) ? 
				theme.getPrimaryColor() : activity.getResources().getColor(Color2.app_background);
				this.textColor = (theme != null) ? 
						theme.getTextColor() : activity.getResources().getColor(Color2.app_text_color);
	}

	/**
	 * Builds the header row: "<count> <available>" on the left, an empty spacer row below it, and
	 * the "more properties" text stretched to its right and aligned right. The fixed view ids only
	 * serve as anchors for the BELOW and RIGHT_OF rules.
	 */
	private View createHeaderView(Context ctx) {
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout header = new RelativeLayout(ctx);


		int textSize = ProjectUtil.getTinySize();

		TextView tv = new TextView(ctx);
		tv.setTextSize(textSize);
		tv.setText(((SearchPage) results).getResultCount() + " " + ctx.getString(Strings.available_str));
		tv.setTextColor(textColor);
		tv.setId(23498);
		header.addView(tv);

		params.addRule(RelativeLayout.BELOW, tv.getId());

		TextView spacer = new TextView(ctx); 
		spacer.setTextSize(textSize);
		spacer.setTextColor(textColor);
		spacer.setId(92873);
		header.addView(spacer, params);

		LayoutParams mParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		mParams.addRule(RelativeLayout.RIGHT_OF, tv.getId());

		TextView moreHomes = new TextView(ctx);
		moreHomes.setTextSize(textSize);
		moreHomes.setText(ctx.getString(Strings.more_properties));
		moreHomes.setTextColor(textColor);
		moreHomes.setGravity(Gravity.RIGHT);
		header.addView(moreHomes, mParams);

		header.setBackgroundColor(backgroundColor);
		header.setPadding(10, 5, 10, 5);

		return header;
	}

	/**
	 * Only interrupts; positions still queued stay on the stack. Because queueImageLoad checks
	 * isInterrupted, the next queued load starts a new thread and that thread drains them.
	 */
	public synchronized void stopImageLoader() {
		if (loaderThread != null && loaderThread.isAlive()) {
			loaderThread.interrupt();
		}
	}

	/**
	 * Both branches push the position, so a row bound twice before its image arrives is queued
	 * twice. A new thread starts when no loader exists, when it has finished, or when it was
	 * interrupted. The stack is last-in-first-out, so the most recently bound row is fetched
	 * first.
	 */
	protected synchronized void queueImageLoad(int position) {
		if (loaderThread != null && loaderThread.isAlive() && !loaderThread.isInterrupted()) {
			pendingPositions.push(position);
		} else {
			pendingPositions.push(position);
			startImageLoader();
		}
	}

	/**
	 * Returns -1 when the stack is empty or the caller was interrupted. It clears loaderThread
	 * only if the caller is still the current loader, so an older thread that is exiting cannot
	 * erase a newer one. The empty check and the clearing happen under the same lock as
	 * queueImageLoad, so a push that follows sees a null loader and starts a new thread.
	 */
	protected synchronized int nextPendingPosition(Thread loader) {
		if (pendingPositions.size() > 0 && !loader.isInterrupted()) {
			return pendingPositions.pop();
		}
		if (loaderThread == loader) {
			loaderThread = null;
		}
		return -1;
	}

	/**
	 * Only swaps the data node; the caller has to refresh the list itself.
	 */
	public void setResults(SearchPage listingNode) {
		this.results = listingNode;
	}

	protected synchronized void startImageLoader() {
		final ListingResultsAdapter adapter = this;
		loaderThread = new Thread() {

			@Override
			public void run() {
				// The loader exits once the stack is empty; a later queueImageLoad starts a fresh
				// thread. The stack is popped under the adapter lock.
				int position;
				while ((position = adapter.nextPendingPosition(this)) >= 0) {
					final int imageSize = ProjectUtil.getSquareImageSize();
					byte[] widthData = results.getChild(position).downloadImage(
							imageSize, imageSize);
					// The list is refreshed only when the download returned more than 10 bytes and
					// the loader is still running; the rebind then finds the image through
					// decodeImage.
					if (widthData != null && widthData.length>10 && !isInterrupted()) {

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


	@Override
	public int getCount() {	
		// Example: 20 loaded listings out of 50 results, with remarks present, gives 20 + 1 + 1 =
		// 22 rows.
		int count = results.countChildren();
		
		if(results.getRemarks() != null){
			count++;
		}
		
		if(results.countChildren() < ((SearchPage) results).getResultCount()){
			count++;
		}
		
		return count;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		
		// With 20 of 50 loaded, position 20 is the header and 21 the remarks row. Once everything
		// is loaded, every position from countChildren up shows the remarks row.
		if(results.countChildren() < ((SearchPage) results).getResultCount()){
			if(position == results.countChildren()){
				return createHeaderView(parent.getContext());
			}else if(position == results.countChildren()+1){
				return createRow(results.getRemarks(), 
						results.getBitmap(), parent.getContext());
			}

		}else if(position >= results.countChildren()){
			return createRow(results.getRemarks(), 
					results.getBitmap(), parent.getContext());
		}

		// Normal result items
		return bindResultItem(position, convertView, parent.getContext());
	}

	private View bindResultItem(int position, View convertView, Context context){

		View vi=convertView;

		// A recycled view is reused only if it has a thumbnail, because the header and remarks
		// rows are built without one.
		if(convertView==null || convertView.findViewById(Ids.ResultThumbnail) == null){
			 vi = View.inflate(context, LayoutIds.individual_result, null);
		}

		// Set Search result texts size
		int textSize = ProjectUtil.getTinySize();

		ImageView thumbnail = (ImageView) vi.findViewById(Ids.ResultThumbnail);
		ImageView brLogo = (ImageView) vi.findViewById(Ids.ResultBRLogo);

		TextView priceView = (TextView) vi.findViewById(Ids.ResultDescription);
		TextView details1 = (TextView) vi.findViewById(Ids.ResultBody);
		TextView details2 = (TextView) vi.findViewById(Ids.ResultLister);
		TextView details3 = (TextView) vi.findViewById(Ids.ResultDistance);

		View progressBar = vi.findViewById(Ids.progressBarLayout);

		priceView.setTextSize(textSize);
		details1.setTextSize(textSize);
		details2.setTextSize(textSize);
		details3.setTextSize(textSize);

		ListingNode result = results.getChild(position);

		// Built once per adapter and shared by all rows: a square-size width with a 3:4 height,
		// e.g. width 120 gives height 90.
		if(placeholderBitmap==null){
			Bitmap b = ProjectUtil.downloadingBitmap;
			int width = ProjectUtil.getSquareImageSize();
			int height = (int) (width * 0.75f);
			
			placeholderBitmap = Bitmap.createScaledBitmap(b, width, height, false);
		}

		Bitmap image = result.decodeImage();

		// A missing image shows the placeholder and spinner and queues the download; the rebind
		// after the download takes the other branch.
		if(image == null){
			thumbnail.setImageBitmap(placeholderBitmap);

			if(progressBar != null){
				progressBar.setVisibility(View.VISIBLE);
			}

			this.queueImageLoad(position);
		}else{
			thumbnail.setImageBitmap(image);

			if(progressBar != null){
				progressBar.setVisibility(View.GONE);
			}
		}
		DisplayAttributes att = (result != null) ? result.getAttributes() : null;

		String listingStatus = (att != null)?att.getListingstatus():null;
		if(listingStatus!=null)
			listingStatus = context.getString(Strings.status_str)+" "+ listingStatus;

		priceView.setText((att != null) ? att.getDisplayPrice() : "");
		priceView.setTypeface(Typeface.DEFAULT_BOLD);
		priceView.setTextColor(textColor);
		// A non-empty listing status, shown with its label prefix, replaces the listing detail
		// text.
		details2.setText((listingStatus != null && listingStatus.length() > 0) ? listingStatus : result.getDetail());
		details2.setTextColor(textColor);
		
		details3.setText(result.getArea());
		details3.setTextColor(textColor);

		if(result.isSelected()){
			if(result.getBitmap() != null){
				brLogo.setImageBitmap(result.getBitmap());
			}
		}else{
			brLogo.setImageBitmap(null);
		}

		// Show result text others than price
		String contact = result.getContact();
		// A line break goes before every "Listing" only when the word does not start the text,
		// e.g. "Agent A Listing Office B" becomes "Agent A \nListing Office B".
		if(contact != null && contact.indexOf("Listing") > 0){
			contact = contact.replace("Listing", "\nListing");
		}
		String result_details = result.getStreet()+ ", "+ result.getCity()+", "+ result.getState() + 
				"\n" + contact;
		
		details1.setText(result_details);
		details1.setTextColor(textColor);

		vi.setBackgroundColor(backgroundColor);

		return vi;
	}

	
}
