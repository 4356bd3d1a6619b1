/*
 * Builds the white disclaimer row that result adapters append after their listings. The row has an
 * optional thin shadow strip at the top, an optional image below it and HTML text below those.
 * LinkMovementMethod keeps links in the text tappable. Each call creates a new layout and also
 * keeps it in the createRow field.
 */
package com.lorranix.android.results.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorranix.android.api.BrandTheme;
import com.lorranix.android.util.ProjectUtil;

/**
 * Root class for adapters that will be bound to result lists.
 */
public abstract class BaseResultAdapter extends BaseAdapter {

  /**
   * Read from ProjectUtil once, when the class is loaded.
   */
  public static final int DEFAULT_PADDING = ProjectUtil.getTinySize();
  private RelativeLayout createRow;
  /**
   * theme, backgroundColor and textColor are filled by subclasses; PropertyResultAdapter sets them
   * from its BrandTheme.
   */
  protected BrandTheme theme;
  protected int backgroundColor;
  protected int textColor;
  
  protected RelativeLayout createRow(final String text, final Bitmap image, final Context context){
    return createRow(text, image, context,false);
  }
  
  protected RelativeLayout createRow(final String text, final Bitmap image, final Context context, final boolean addShadow){
    // Null or text shorter than 10 characters becomes an empty string, and longer text is trimmed.
    // For example, the 9-character "See terms" shows nothing.
    String htmlText = (text == null || text.length() < 10)?"":text.trim();
    
    RelativeLayout.LayoutParams footerParams = null;
    RelativeLayout previosLayout = createRow;
    TextView textView = null;
    TextView shadow = null;
    ImageView imageView = null;
      RelativeLayout bar = new RelativeLayout(context);
      bar.setBackgroundColor(Color.WHITE);
      footerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      
      if(addShadow) {
        shadow = new TextView(context);
        shadow.setHeight(2);
        // These fixed ids exist so the BELOW rules can point at the shadow and the image; they
        // only need to differ within this row.
        shadow.setId(5467347);
        bar.addView(shadow, footerParams);
      }
      
      // New params for the text view; the earlier fill-width params belong to the shadow.
      footerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      textView = new TextView(context);
      textView.setTextColor(Color.BLACK);
      ProjectUtil.setHtmlText(textView, htmlText, context);
      textView.setPadding(5, 3, 10, 10);
      textView.setMovementMethod(LinkMovementMethod.getInstance());
      
      if(image != null) {
        imageView = new ImageView(context);
        imageView.setImageBitmap(image);
        imageView.setId(5467348);
        imageView.setPadding(5, 10, 0, 0);
        RelativeLayout.LayoutParams bcLParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if(shadow != null)
          bcLParams.addRule(RelativeLayout.BELOW, shadow.getId());
        bar.addView(imageView, bcLParams);
      }
      // Text goes below the image, or below the shadow when there is no image
      if(imageView != null)
        footerParams.addRule(RelativeLayout.BELOW, imageView.getId());
      else if(shadow != null)
        footerParams.addRule(RelativeLayout.BELOW, shadow.getId());
  
      bar.addView(textView, footerParams);
      // The container takes no clicks or focus; only the text view gets a movement method for its
      // links.
      bar.setClickable(false);
      bar.setFocusable(false);
      bar.setFocusableInTouchMode(false);
    
    createRow = bar;
    return createRow;
  }
}
