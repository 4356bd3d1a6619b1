/*
 * Turns a BrandingInfo into ready-to-use brand values. Color strings are converted once with
 * Color.parseColor into packed ARGB ints, while names, phone, codes, image URL and contact info
 * are copied as they are. Setters that check for null keep the earlier value, so an absent color
 * stays 0, or white for the splash background. A null BrandingInfo leaves every field at its
 * default. setScaledImageUrl and setImagePath can later replace the image URL or add downloaded
 * image bytes.
 */
package com.lorranix.android.api;

import android.content.res.ColorStateList;
import android.graphics.Color;

import androidx.annotation.ColorInt;

import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.BrandInfoImage;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.ContactInfo;

public class BrandTheme {

    protected ContactInfo contactInfo;
    private String brandUrl;
    private int primaryColor;
    private String phone;
    private int textColor;
    private int textColor2;
    private int headerTextColor;
    private int headerTextColor2;
    private int headerColor;
    private ColorStateList colorStateList;
    private String imageUrl = null;
    private String brandCode;
    private int brandLevel;
    private String lastModified;
    private int secondaryColor;
    private String displayName;
    private int highlightedColor;
    private int highlightedTextColor;
    private String imagePath = null;
    /**
     * Default used when branding gives no splash background color.
     */
    private int splashBackgroundColor = Color.WHITE;

    private BrandingInfo branding;
    private byte[] imageBytes;
    private String name;

    public BrandTheme(BrandingInfo branding) {
        if (branding == null) {
            return;
        }
        this.branding = branding;
        // Each color setter parses its string during construction, so a malformed color in the
        // branding makes the constructor throw.
        setPrimaryColor(branding.getColor());
        setSecondaryColor(branding.getColor2());
        setTextColor(branding.getTextColor());
        setTextColor2(branding.getTextColor2());
        setHeaderTextColor(branding.getHeaderTextColor());
        setHeaderColor(branding.getHeaderColor());
        setHeaderTextColor2(branding.getHeaderTextColor());
        setPhone(branding.getPhone());
        setName(branding.getName());
        setSplashBackgroundColor(branding.getSplashBackgroundColor());
        setDisplayName(branding.getDisplayName());
        // The master image is preferred, and the plain image is used when no master image is set.
        BrandInfoImage img = branding.getMasterImage();
        if (img == null) {
            img = branding.getImage();
        }
        // imageUrl and lastModified both come from the chosen image.
        imageUrl = img.getImageURL();
        lastModified = img.getLastModifed();
        setBrandLevel( branding.getBrandLevel());
        setBrandCode(branding.getBrandCode());
        setHighlightedColor(branding.getHighlightedColor2());
        setHighlightedTextColor(branding.getHighlightedTextColor2());

        setContactInfo(branding.getContactInfo());

    }

    public ContactInfo getContactInfo() {
        return contactInfo;
    }

    public void setBrandLevel( int brandLevel) {
         this.brandLevel=brandLevel;
    }

    public void setContactInfo(ContactInfo contactInfo ) {
        this.contactInfo= contactInfo;
    }

    /**
     * Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
     * IllegalArgumentException for an unknown string. A null argument keeps the previous value.
     */
    public void setHighlightedColor(String highlightedColor) {
        if (highlightedColor != null) {
            this.highlightedColor = Color.parseColor(highlightedColor);
        }
    }

    public int getHighlightedColor() {
        return highlightedColor;
    }

    public void setHighlightedTextColor(String highlightedTextColor) {
        if (highlightedTextColor != null) {
            this.highlightedTextColor = Color.parseColor(highlightedTextColor);
        }
    }

    public int getHighlightedTextColor() {
        return highlightedTextColor;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getBrandCode() {
        return brandCode;
    }

    public void setSplashBackgroundColor(String splashBackgroundColor) {
        if (splashBackgroundColor != null)
            this.splashBackgroundColor = Color.parseColor(splashBackgroundColor);
    }

    public int getBrandLevel() {
        return brandLevel;
    }

    public void setBrandCode(String brandCode) {
        this.brandCode = brandCode;
    }

    public String getBrandUrl() {
        return brandUrl;
    }

    public void setBrandUrl(String brandUrl) {
        this.brandUrl = brandUrl;
    }

    @Override
    protected void finalize() {
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{android.R.attr.state_enabled}
        };
        int[] colors = new int[]{
                this.headerTextColor,
                this.textColor
        };

        colorStateList = new ColorStateList(states, colors);

    }

    public BrandingInfo getBranding() {
        return branding;
    }

    public void setPrimaryColor(String primaryColor) {
        if (primaryColor != null) {
            this.primaryColor = Color.parseColor(primaryColor);
        }
    }

    public int getTextColor() {
        return textColor;
    }

    public void setSecondaryColor(String secondaryColor) {
        if (secondaryColor != null) {
            this.secondaryColor = Color.parseColor(secondaryColor);
        }
    }

    public int getTextColor2() {
        return textColor2;
    }

    public void setTextColor(String textColor) {
        this.textColor = Color.parseColor(textColor);
    }

    @ColorInt
    public int getHeaderTextColor2() {
        return headerTextColor2;
    }

    public void setTextColor2(String textColor2) {
        if (textColor2 != null) {
            this.textColor2 = Color.parseColor(textColor2);
        }
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public void setHeaderTextColor(String headerTextColor) {
        this.headerTextColor = Color.parseColor(headerTextColor);
    }

    public int getSecondaryColor() {
        return secondaryColor;
    }

    public void setPlaceholder(String placeholder) {

    }

    public int getHeaderColor() {
        return headerColor;
    }

    public void setHeaderColor(String headerColor) {
        this.headerColor = Color.parseColor(headerColor);
    }

    public String getPhone() {
        return phone;
    }

    public void setHeaderTextColor2(String headerTextColor2) {
        this.headerTextColor2 = Color.parseColor(headerTextColor2);
    }

    public String getName() {
        return name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;

    }


    /**
     * Appends the target size as extra query parameters, so url must already carry a query string.
     * Height comes from ProjectUtil.getLargeImageSize, and width is 80% of
     * ProjectUtil.screenWidth, truncated: a 1080-pixel-wide screen gives width 864. A null url
     * keeps the current imageUrl.
     */
    public void setScaledImageUrl(String url) {
        if (url != null) {
            int imageHeight = ProjectUtil.getLargeImageSize();
            int width = (int) (ProjectUtil.screenWidth * 0.8D);

            this.imageUrl = url + "&height=" + imageHeight + "&width=" + width;
        }
    }

    /**
     * Downloads the bytes on the calling thread and stores whatever DataProvider.downloadBytes
     * returns. A null path leaves both fields unchanged.
     */
    public void setImagePath(String imagePath) {
        if (imagePath != null) {
            this.imagePath = imagePath;
            imageBytes = DataProvider.downloadBytes(imagePath);
        }
    }

}
