/*
 * Maps one location element from XML into optional fields, each reached through a plain getter and
 * setter. The root is not strict, so unknown elements are ignored. An absent element leaves its
 * field null, or 0 for propertyCount. Locations sums propertyCount over its list to build its
 * position text.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Location implements Serializable {

    private static final long serialVersionUID = -4381461550375447072L;
    
    @Element(name="address",required=false)
    protected Address addr;
    @Element(name="courtesy",required=false)
    protected Courtesy courtesy;
    @Element(name="description",required=false)
    protected String description;
    @Element(name="disclaimer",required=false)
    protected Disclaimer disclaimer;
    @Element(name="displayAttributes",required=false)
    protected DisplayAttributes displayAttributes;
    @Element(name="displayblocks",required=false)
    protected DisplayBlocks displayBlocks;
    /**
     * Parsed into a base Image, whose no-argument constructor gives it type 99 and a size of 0 by
     * 0.
     */
    @Element(name="image",required=false)
    protected Image img;
    /**
     * Holds the Indicators wrapper, whose own list of Indicator entries may still be null when
     * none are present.
     */
    @Element(name="indicators",required=false)
    protected Indicators indicators;
    @Element(name="mapIcon",required=false)
    protected MapIcon mapIcon;
    /**
     * Kept as text exactly as the XML gives it; no numeric parsing happens here.
     */
    @Element(name="price",required=false)
    protected String price;
    /**
     * Primitive, so an absent element yields 0. Locations.placeCount adds these values across its
     * list; for example, counts 3 and 5 give 8.
     */
    @Element(name = "propertyCount", required = false)
    protected int propertyCount;
    
    
    public Address getAddr() {
        return addr;
    }
    public Courtesy getCourtesy() {
        return courtesy;
    }
    public String getDescription() {
        return description;
    }
    public Disclaimer getDisclaimer() {
        return disclaimer;
    }
    public DisplayAttributes getDisplayAttributes() {
        return displayAttributes;
    }
    public DisplayBlocks getDisplayBlocks() {
        return displayBlocks;
    }
    public Image getImg() {
        return img;
    }
    public Indicators getIndicators() {
        return indicators;
    }
    public MapIcon getMapIcon() {
        return mapIcon;
    }
    public String getPrice() {
        return price;
    }
    public int getPropertyCount() {
        return propertyCount;
    }
    public void setAddr(Address addr) {
        this.addr = addr;
    }
    public void setCourtesy(Courtesy courtesy) {
        this.courtesy = courtesy;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public void setDisclaimer(Disclaimer disclaimer) {
        this.disclaimer = disclaimer;
    }
    public void setDisplayAttributes(DisplayAttributes displayAttributes) {
        this.displayAttributes = displayAttributes;
    }
    public void setDisplayBlocks(DisplayBlocks displayBlocks) {
        this.displayBlocks = displayBlocks;
    }
    public void setImg(Image img) {
        this.img = img;
    }
    public void setIndicators(Indicators indicators) {
        this.indicators = indicators;
    }
    public void setMapIcon(MapIcon mapIcon) {
        this.mapIcon = mapIcon;
    }
    public void setPrice(String price) {
        this.price = price;
    }
    
    public void setPropertyCount(int propertyCount) {
        this.propertyCount = propertyCount;
    }
    

}
