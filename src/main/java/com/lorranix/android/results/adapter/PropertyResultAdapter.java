/*
 * Shows one page of listings followed by extra rows. While the page is not full, a summary row
 * with counts comes first, then a disclaimer row built by createRow from the first child's remarks
 * and bitmap; when the page is full, only the disclaimer row appears. Listing rows reuse a
 * convertView only when it holds the thumbnail view. Rows are colored from the BrandTheme,
 * defaulting to white text on black.
 */
package com.lorranix.android.results.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorranix.android.api.BrandTheme;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.listing.ListingNode;
import com.lorranix.android.listing.ResultPage;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.DisplayAttributes;

public class PropertyResultAdapter extends BaseResultAdapter{

  protected Bitmap placeholderBitmap;
  /**
   * Page of listings read by every method; its children count and capacity drive getCount and
   * getView.
   */
  private final ResultPage resultSet;

  public PropertyResultAdapter(final ResultPage sq, final BrandTheme theme) {
    resultSet = sq;
    this.theme = theme;
    // A null theme gives black backgrounds and white text to all listing rows.
    backgroundColor = (this.theme != null)?this.theme.getPrimaryColor():Color.BLACK;
    textColor = (this.theme != null)?this.theme.getTextColor():Color.WHITE;
  }

  /**
   * Built fresh on every call and never recycled. It has a capacity line, a loaded-of-total line
   * below it, and the more-properties label to the right of the first line, for example "53
   * properties" and "20 of 53".
   */
  private View createSummaryRow(Context context) {
    RelativeLayout.LayoutParams commandBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
    RelativeLayout bar = new RelativeLayout(context);
    int padding = ProjectUtil.getTinySize();
    TextView countText = new TextView(context);
    countText.setText(resultSet.getCapacity() + " " + context.getString(AppResources.Strings.properties_str));
    countText.setTextColor((theme != null)?theme.getTextColor():Color.WHITE);
    countText.setId(23498);
    countText.setPadding(5,0,0,0);
    bar.addView(countText);

    // The fixed ids on the two count views only let the second line and the label be placed
    // relative to countText.
    commandBarParams.addRule(RelativeLayout.BELOW, countText.getId());
    TextView countView = new TextView(context);
    countView.setText("" + resultSet.countChildren() + " of " + resultSet.getCapacity());
    countView.setTextColor((theme != null)?theme.getTextColor():Color.WHITE);
    countView.setId(92873);
    countView.setPadding(5,0,0,0);
    bar.addView(countView,commandBarParams);

    RelativeLayout.LayoutParams btnLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
    btnLayout.addRule(RelativeLayout.RIGHT_OF, countText.getId());

    TextView moreFeaturesText = null;
    moreFeaturesText = new TextView(context);
    moreFeaturesText.setText(AppResources.Strings.more_properties);
    moreFeaturesText.setTextColor((theme != null)?theme.getTextColor():Color.WHITE);
    moreFeaturesText.setPadding(75,10,0,0);

    bar.addView(moreFeaturesText,btnLayout);
    
    bar.setBackgroundColor((theme != null)?theme.getPrimaryColor():Color.BLACK);

    return bar;
  }

  protected View createResultView(int position, View convertView, Context context) {
    ListingNode listing = resultSet.getChild(position);
    int padding = ProjectUtil.getTinySize();
    View row = convertView;
    // Summary and disclaimer rows built in code can come back as convertView. They lack the
    // thumbnail, so they are replaced by a freshly inflated result row.
    if(row == null || row.findViewById(AppResources.Ids.ResultThumbnail) == null) {
      row = View.inflate(context, AppResources.LayoutIds.individual_result, null);
    }
    row.setBackgroundColor(backgroundColor);

    ImageView image = (ImageView)row.findViewById(AppResources.Ids.ResultThumbnail);
    ImageView logo = (ImageView)row.findViewById(AppResources.Ids.ResultBRLogo);
    TextView price = (TextView)row.findViewById(AppResources.Ids.ResultDescription);
    TextView agent = (TextView)row.findViewById(AppResources.Ids.ResultBody);
    TextView address = (TextView)row.findViewById(AppResources.Ids.ResultLister);
    View progessBarView = row.findViewById(AppResources.Ids.progressBarLayout);
    price.setTextColor(textColor);
    agent.setTextColor(textColor);
    address.setTextColor(textColor);
    int imageSize = ProjectUtil.getSquareImageSize();
    // Scaled once per adapter to the square size with a height of three quarters, for example 100
    // gives 100x75. It is then shared by every row without an image.
    if(placeholderBitmap == null){
      placeholderBitmap = Bitmap.createScaledBitmap(ProjectUtil.downloadingBitmap, imageSize, (int)(imageSize*0.75f), false);
    }

    android.view.ViewGroup.LayoutParams imgLayout = image.getLayoutParams();
    imgLayout.height = imageSize;
    imgLayout.width = imageSize;
    // Without a decoded image, the placeholder and loading indicator show; otherwise the decoded
    // image replaces them and the indicator is hidden.
    if(listing.decodeImage() == null) {
      image.setImageBitmap(placeholderBitmap);
      if (progessBarView!=null) {
        progessBarView.setVisibility(View.VISIBLE);
      }
    }
    else {
      image.setImageBitmap(listing.decodeImage());
      if (progessBarView!=null) {
        progessBarView.setVisibility(View.GONE);
      }
    }
    // The logo shows only for a selected listing with a bitmap. Otherwise it is cleared so a
    // recycled row drops any earlier logo.
    if(listing.isSelected() && listing.getBitmap() != null && logo != null) {
      logo.setImageBitmap(listing.getBitmap());
    }
    else if (logo != null) {
      logo.setImageBitmap(null);
    }
    DisplayAttributes attr = listing.getAttributes();
    price.setText(attr!=null?attr.getDisplayPrice():"");
    address.setText(listing.getDetail());
    // With a non-blank agent, the body is the formatted address plus a second line of the units
    // label and the agent; otherwise it is just the formatted address.
    agent.setText((listing.getAgent() != null && !"".equals((listing.getAgent().trim())))?(listing.formatAddress() + "\n" + context.getString(AppResources.Strings.units_str)+ listing.getAgent()):listing.formatAddress());
    return row;
  }

  @Override
  public int getCount() {
    int numberOfElements = resultSet.countChildren();
    // With 20 loaded of 53 the count is 22, for the summary and disclaimer rows. 53 of 53 gives
    // 54, and a single listing gives 2, with room for the disclaimer only.
    if(numberOfElements > 1 && numberOfElements < resultSet.getCapacity())
      numberOfElements += 2;
    else
      numberOfElements += 1;
    return  numberOfElements;
  }

  @Override
  public Object getItem(int position) {
    // No item objects are exposed; getView builds rows straight from resultSet.
    return null;
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // The extra rows sit right after the last listing. Both read child 0, so at least one listing
    // must be loaded.
    if(!resultSet.isFull()) {
      if(position == resultSet.countChildren())
        return createSummaryRow(parent.getContext());
      else if (position == resultSet.countChildren() + 1)
        return createRow(resultSet.getChild(0).getRemarks(),resultSet.getChild(0).getBitmap(), parent.getContext() );
    }
    else if (position == resultSet.countChildren()) {
      return createRow(resultSet.getChild(0).getRemarks(),resultSet.getChild(0).getBitmap(), parent.getContext());
    }

    // All remaining positions are treated as listing indices.
    return createResultView(position, convertView, parent.getContext());
  }
}
