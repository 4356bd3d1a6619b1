/*
 * Fills the edit screen for a saved property: its save name, a thumbnail loaded through Glide,
 * address, price, bed/bath text, listing status and indicator banners. bindProperty first hides
 * the optional views, then shows each one only when its data is present, so a rebind never leaves
 * a stale banner showing. The image listener hides the progress overlay whether the load succeeds
 * or fails.
 */
package com.lorranix.android.fav;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lorranix.android.R;
import com.lorranix.android.listing.SearchPage;
import com.lorranix.android.util.PositionedCrop;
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

public class BHHSEditSavePropertyActivity extends EditSavedPropertyActivity {

    @Override
    protected void bindProperty(SavedProperty p) {
        ImageView resultThumbnail = (ImageView)findViewById(R.id.ResultThumbnail);
        TextView price = (TextView)findViewById(R.id.price);
        TextView indicator_description = (TextView)findViewById(R.id.indicatorText);
        CustomTextView pricereduced = (CustomTextView)findViewById(R.id.priceReduced);
        TextView address = (TextView)findViewById(R.id.address);
        TextView bedbath = (TextView)findViewById(R.id.bedBath);
        TextView multiUnitText = (TextView)findViewById(R.id.multiUnitText);
        TextView resultLister = (TextView)findViewById(R.id.ResultLister);
        TextView status = (TextView)findViewById(R.id.status);
        ImageView resultBRLogo = (ImageView)findViewById(R.id.ResultBRLogo);
        TextView saveName = (TextView)findViewById(R.id.saveName);

        // These start hidden. Only the indicator handling below can show the first two, and this
        // method never shows the multi-unit view.
        indicator_description.setVisibility(View.GONE);
        pricereduced.setVisibility(View.GONE);
        multiUnitText.setVisibility(View.GONE);

        saveName.setText(p.getName());

        Property prop = p.getProp();
        Image image = p.getImage();

        if(null != image) {
            // Asks for the image at half the screen width, so a 1080-pixel screen adds width=540,
            // plus a fixed quality. Both are appended with & to the existing URL.
            String url = image.getImageURL()
                    + "&width=" + (ProjectUtil.screenWidth * 1/2)
                    + "&quality=0.9";
            Log.i("Image Download",url);
            // The crop transform is built from the property's watermark flag and is applied before
            // the image reaches the thumbnail.
            PositionedCrop transform = ProjectUtil.createCornerMask(this, p.getProp().getShowWatermark());
            // Disk caching is off, so every bind fetches the image again, and the placeholder
            // shows until the load ends.
            Glide.with(this).load(url)
                    .placeholder(R.drawable.no_photo)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .transform(transform)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable drawable, Object o,
                                         Target<Drawable> target,
                                         DataSource dataSource, boolean isFirstResource) {

                            // Returning false lets Glide still put the drawable into the
                            // thumbnail; the listener's only job is to hide the overlay.
                            BHHSEditSavePropertyActivity.this.findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object o,
                                         Target<Drawable> target,
                                         boolean isFirstResource) {
                            // On failure the overlay is hidden as well, and returning false leaves
                            // Glide's own failure handling to the target, which keeps the
                            // placeholder.
                            BHHSEditSavePropertyActivity.this.findViewById(R.id.progressBarLayout).setVisibility(View.GONE);

                            return false;
                        }
                    })
                    .into(resultThumbnail);
        }

        DisplayAttributes displayAttributes = prop.getDisplayAttributes();

        String adprice = null;
        String bedbathbaths = null;
        String stat = null;
        ListingId mlsno = null;
        String miles = null;


        // Without display attributes, price and status stay null and their views are hidden, and
        // the bed/bath view gets the dash below.
        if (null != displayAttributes) {
            adprice = displayAttributes.getDisplayPrice();
            // Beds 3 and baths 2 give "3bd 2 ba".
            bedbathbaths = displayAttributes.getBeds() + "bd " + displayAttributes.getBaths() + " ba";
            stat = displayAttributes.getListingstatus();
            mlsno = displayAttributes.getListingid();
        }
        miles = prop.getDistance();
        String addr = prop.getStreet() + " " + prop.getCity() + ", " + prop.getState();
        if(null != mlsno) {
            String mlsnoString = mlsno.getLabel() + " " + mlsno.getValue() + " ";
        }

        if(null != addr)
        {
            address.setText(addr);
            address.setVisibility(View.VISIBLE);
        }
        else
        {
            address.setVisibility(View.GONE);
        }

        if(null != adprice)
        {
            price.setText(adprice);
            price.setVisibility(View.VISIBLE);
        }
        else {
            price.setVisibility(View.GONE);
        }


        if(null != bedbathbaths)
        {
            bedbath.setText(bedbathbaths);
        }
        else
        {
            bedbath.setText("--");
        }

        if(null != stat)
        {
            status.setText(stat);
            status.setVisibility(View.VISIBLE);
        }
        else
        {
            status.setVisibility(View.GONE);
        }

        // Hide the courtesy layout
        findViewById(R.id.courtesyLayout).setVisibility(View.GONE);
        // Indicators can be missing at two levels, the wrapper or its collection, so both are
        // checked before the loop.
        Indicators indicators = prop.getIndicators();
        Collection<Indicator> indicatorCollection = null;
        if(null != indicators)
        {
            indicatorCollection = indicators.getIndicators();
        }

        if(null != indicatorCollection && indicatorCollection.size() > 0) {
            String ohMessage = null;
            // NL shows its message at once, PR shows the previous price as currency in the
            // reduced-price view, and OH is kept for after the loop; other types are ignored. A
            // later NL overwrites an earlier one.
            for (Indicator indicator:indicatorCollection)
            {
                String indicatorType = indicator.getType();
                if("NL".equalsIgnoreCase(indicatorType))
                {
                    indicator_description.setText(indicator.getMessage());
                    indicator_description.setVisibility(View.VISIBLE);

                }
                else if("PR".equalsIgnoreCase(indicatorType))
                {
                    pricereduced.setVisibility(View.VISIBLE);
                    pricereduced.drawMidline = true;
                    pricereduced.setText(ProjectUtil.formatCurrency(indicator.getPchange().getPreviousPrice()) + " ");
                    // Redraws the custom view now that drawMidline is set.
                    pricereduced.invalidate();
                }
                else if("OH".equalsIgnoreCase(indicatorType))
                {
                    ohMessage = indicator.getMessage();
                }
            }
            // With no OH message the method ends here, and the banner stays as the NL case left
            // it.
            if(null == ohMessage) {
                return;
            }
            // OH text replaces any NL text because it is applied after the loop.
            indicator_description.setText(ohMessage);
        }
        //For Status Results page
        else if (searchParams instanceof SearchPage && searchParams.getPageSize() == 3) {
            // Reached only when there are no indicators; the banner is made visible at the end of
            // the method.
            indicator_description.setText("SOLD");
        }
        else {
            // Any other case without indicators keeps the banner hidden.
            return;
        }
        // Final step shared by the OH and SOLD paths.
        indicator_description.setVisibility(View.VISIBLE);
    }
}
