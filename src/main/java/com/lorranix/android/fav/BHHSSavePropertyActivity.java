/*
 * Fills the save-property screen from a listing node: the name field, price, address, lister
 * detail, logo, thumbnail, status, unit text, bed/bath text, indicator banners and notification
 * controls. bindProperty hides the optional views first and shows each one again only when its
 * data is present. The name field uses the inherited saveName when it is set and falls back to the
 * address on one line. The notification toggle's default and the notification section's visibility
 * come from ProjectUtil.appConfig.
 */
package com.lorranix.android.fav;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lorranix.android.R;
import com.lorranix.android.listing.Listing;
import com.lorranix.android.listing.ListingNode;
import com.lorranix.android.listing.SearchPage;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.widget.CustomTextView;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;

import java.util.Collection;

public class BHHSSavePropertyActivity extends SavePropertyActivity {

    @Override
    protected void bindProperty(ListingNode property) {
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

        // Resets the optional views so that only data found for this property makes them visible.
        indicator_description.setVisibility(View.GONE);
        pricereduced.setVisibility(View.GONE);
        multiUnitText.setVisibility(View.GONE);

        price.setText(property.getPrice() + "   ");
        address.setText(property.formatAddress());
        String detail = property.getDetail();
        String formattedAddr = property.formatAddress();
        if(null != formattedAddr) {
            // formatAddress can hold line breaks, which become spaces here, so "12 Main St\nTown"
            // becomes "12 Main St Town". The address view above keeps the breaks.
            formattedAddr = formattedAddr.replaceAll("\\n"," ");
        }
        // The view lookup is checked before use. The inherited saveName field, when set, wins over
        // the one-line address.
        if(null != saveName)
        {
            saveName.setText(null != this.saveName ?this.saveName:formattedAddr);
        }

        if (null != detail)
        {
            resultLister.setText(detail);
            resultLister.setVisibility(View.VISIBLE);
        }
        else
        {
            resultLister.setVisibility(View.GONE);
        }

        // The logo shows only for a selected property that also has a bitmap.
        if(property.isSelected() && null != property.getBitmap()) {
            resultBRLogo.setImageBitmap(property.getBitmap());
            resultBRLogo.setVisibility(View.VISIBLE);
        }
        else
        {
            resultBRLogo.setVisibility(View.GONE);
        }

        // Half the screen width, so 1080 gives width=540, is appended with & together with a fixed
        // quality to the image base URL.
        String url = property.getImageBaseUrl()
                + "&width=" + (ProjectUtil.screenWidth * 1/2)
                + "&quality=0.9";
        Log.i("Image Download",url);

        // No disk cache and no transform are used here. The listener only hides the progress
        // overlay, on success or failure, and returns false so Glide still updates the thumbnail.
        Glide.with(this).load(url)
                .placeholder(R.drawable.no_photo)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable drawable, Object o,
                                     Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                        BHHSSavePropertyActivity.this.findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object o,
                                     Target<Drawable> target, boolean isFirstResource) {
                        BHHSSavePropertyActivity.this.findViewById(R.id.progressBarLayout).setVisibility(View.GONE);


                        return false;
                    }
                })
                .into(resultThumbnail);

        DisplayAttributes displayAttributes = property.getAttributes();
        // getCapacity supplies the count shown as listings, and getAgent supplies the unit name.
        int closedHomeCount = null != property? property.getCapacity() : 0;
        String multiUnitName = null != property ? property.getAgent() : null;
        String stat = null;
        if(displayAttributes != null)
        {
            stat = displayAttributes.getListingstatus();
        }
        if (null != stat && stat.length() > 0)
        {
            status.setText(stat);
            status.setVisibility(View.VISIBLE);
        }
        else
        {
            status.setVisibility(View.GONE);
        }
        // Unit text is set in two steps. A positive count first writes "N Listings ", then a
        // non-empty unit name overwrites it with "Unit name". When the name is empty, a Listing
        // hides the view even if the count was positive, while other node types keep the count, so
        // capacity 4 on a non-Listing shows "4 Listings ".
        if(closedHomeCount > 0)
        {
            multiUnitText.setText(closedHomeCount + " Listings ");
            multiUnitText.setVisibility(View.VISIBLE);
        }
        else
        {
            multiUnitText.setVisibility(View.GONE);
        }

        if(null != multiUnitName && multiUnitName.length() > 0)
        {
            multiUnitText.setText("Unit " + multiUnitName);
            multiUnitText.setVisibility(View.VISIBLE);

        }
        else if(property instanceof Listing) {
            multiUnitText.setVisibility(View.GONE);
        }

        // Update bed/bath text only if values are present
        String beds = null != displayAttributes ? displayAttributes.getBeds() : null;
        String baths = null != displayAttributes ? displayAttributes.getBaths() : null;

        StringBuilder bedBathStr = new StringBuilder();

        // Each part is added only when it is non-empty, so beds 3 and baths 2 give "3 bd 2 ba ".
        // With neither, the view shows empty text rather than a placeholder.
        if(null != beds && beds.length() > 0) {
            bedBathStr.append(beds).append(" bd ");
        }

        if(null != baths && baths.length() > 0) {
            bedBathStr.append(baths).append(" ba ");
        }

        bedbath.setText(bedBathStr.toString());

        Indicators indicators = property.getIndicators();
        Collection<Indicator> indicatorCollection = null;
        if(indicators != null)
        {
            indicatorCollection = indicators.getIndicators();
        }
        if(null != indicatorCollection && indicatorCollection.size() > 0) {
            String ohMessage = null;
            // NL shows its message at once, PR shows the previous price as currency, and OH is
            // kept until after the loop. A later NL overwrites an earlier one, and OH replaces
            // both.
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
            // Without an OH message the banner stays as the NL case left it.
            if(null != ohMessage) {
                indicator_description.setText(ohMessage);
                indicator_description.setVisibility(View.VISIBLE);
            }
        }
        //For Status Results page
        else if (searchParams instanceof SearchPage && searchParams.getPageSize() == 3) {
            // Used only when there are no indicators and the search is a SearchPage with page size
            // 3.
            indicator_description.setText("SOLD");
            indicator_description.setVisibility(View.VISIBLE);
        }

        // Set the default state of toggle based on preferred mode
        ToggleButton notifiCationToogle = (ToggleButton)findViewById(R.id.notification_on_off);
        // The toggle starts checked only when the config value equals "true", ignoring case; a
        // missing value leaves it unchecked.
        notifiCationToogle.setChecked("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATIONS_DEFAULT_PROPERTY")));

        String showNotiLayout = ProjectUtil.appConfig.getValue("NOTIFICATIONS_ENABLED");
        // Any value other than "true", including a missing one, hides the whole notification
        // section.
        if(!"true".equalsIgnoreCase(showNotiLayout))
        {
            findViewById(R.id.notificationConfigLayout).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.notificationConfigLayout).setVisibility(View.VISIBLE);
        }
    }
}
