/*
 * Maps a map icon's image URL and optional shadow URL from XML.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class MapIcon implements Serializable {
    
    private static final long serialVersionUID = 7683298550000345845L;

    private String imageURL;
    
    private Image img;
    
    @Element(name="shadow", required = false)
    private String shadowURL;

    @Element(name="image", required = false)
    public String getImageURL() {
        return imageURL;
    }
    
    public String getShadowURL() {
        return shadowURL;
    }
    
    /**
     * Besides storing the raw URL, builds a base Image of type 99 from it. That Image's
     * setImageURL trims the value, but the string stored here is not trimmed.
     */
    @Element(name="image", required = false)
    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
        img = new Image();
        img.setImageURL(imageURL);
    }
    
    public void setShadowURL(String shadowURL) {
        this.shadowURL = shadowURL;
    }
    
}
