package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Bound by Simple XML with strict = false, so unknown elements in the payload are skipped instead
 * of failing the parse.
 */
@Root(strict = false)
public class BrandingInfo implements Serializable{
	
	/**
	 * Fixed version id; changing it makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Every element is optional, so any field may stay null (or 0 for brandLevel) when the payload
	 * omits it.
	 */
	@Element(name = "brandCode", required = false, data = false)
	protected String brandCode;
	/**
	 * Primitive int, so an absent element leaves 0; callers cannot tell a missing level from an
	 * explicit 0.
	 */
	@Element(name = "brandLevel", required = false, data = false)
	protected int brandLevel;
	@Element(name = "color", required = false, data = false)
	protected String color;
	@Element(name = "color2", required = false, data = false)
	protected String color2;
	@Element(name = "contactInfo", required = false, data = false)
	protected ContactInfo contactInfo;
	@Element(name = "displayName", required = false, data = false)
	protected String displayName;
	@Element(name = "email", required = false, data = false)
	protected String email;
	@Element(name = "gridBackgroundColor", required = false, data = false)
	protected String gridBackgroundColor;
	@Element(name = "gridBorderColor", required = false, data = false)
	protected String gridBorderColor;
	@Element(name = "headerColor", required = false, data = false)
	protected String headerColor;
	@Element(name = "headerTextColor", required = false, data = false)
	protected String headerTextColor;
	@Element(name = "highlightedColor", required = false, data = false)
	protected String highlightedColor;
	@Element(name = "highlightedColor2", required = false, data = false)
	protected String highlightedColor2;
	@Element(name = "highlightedTextColor", required = false, data = false)
	protected String highlightedTextColor;
	@Element(name = "highlightedTextColor2", required = false, data = false)
	protected String highlightedTextColor2;
	/**
	 * The "image" element fills this field directly, without going through a setter.
	 */
	@Element(name = "image", required = false, data = false)
	protected BrandInfoImage image;
	/**
	 * Not annotated on the field; it is bound through the annotated getter and setter pair, so
	 * subclasses can override the setter to change how the value is stored.
	 */
	protected BrandInfoImage masterImage;
	@Element(name = "menuBackgroundColor", required = false, data = false)
	protected String menuBackgroundColor;
	@Element(name = "menuTextColor", required = false, data = false)
	protected String menuTextColor;
	@Element(name = "name", required = false, data = false)
	protected String name;
	@Element(name = "phone", required = false, data = false)
	protected String phone;
	@Element(name = "splashBackgroundColor", required = false, data = false)
	protected String splashBackgroundColor;
	@Element(name = "textColor", required = false, data = false)
	protected String textColor;
	@Element(name = "textColor2", required = false, data = false)
	protected String textColor2;
	
    /**
     * Gets the value of the brandCode property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBrandCode() {
        // Returns null when the element was absent.
        return brandCode;
    }

    /**
     * Gets the value of the brandLevel property.
     * 
     */
    public int getBrandLevel() {
        // Returns 0 when the element was absent.
        return brandLevel;
    }

    /**
     * Gets the value of the color property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getColor() {
        return color;
    }

    /**
     * Gets the value of the color2 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getColor2() {
        return color2;
    }

    /**
     * Gets the value of the contactInfo property.
     * 
     * @return
     *     possible object is
     *     {@link ContactInfo }
     *     
     */
    public ContactInfo getContactInfo() {
        // Null when no contactInfo element was present.
        return contactInfo;
    }

    /**
     * Gets the value of the displayName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Gets the value of the email property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEmail() {
        return email;
    }

    /**
     * Gets the value of the gridBackgroundColor property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getGridBackgroundColor() {
        return gridBackgroundColor;
    }

    /**
     * Gets the value of the gridBorderColor property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getGridBorderColor() {
        return gridBorderColor;
    }

    /**
     * Gets the value of the headerColor property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHeaderColor() {
        return headerColor;
    }

    /**
     * Gets the value of the headerTextColor property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHeaderTextColor() {
        return headerTextColor;
    }

    /**
     * Gets the value of the highlightedColor property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHighlightedColor() {
        return highlightedColor;
    }

    /**
     * Gets the value of the highlightedColor2 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHighlightedColor2() {
        return highlightedColor2;
    }

    /**
     * Gets the value of the highlightedTextColor property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHighlightedTextColor() {
        return highlightedTextColor;
    }

    /**
     * Gets the value of the highlightedTextColor2 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHighlightedTextColor2() {
        return highlightedTextColor2;
    }

    /**
     * Gets the value of the image property.
     * 
     * @return
     *     possible object is
     *     {@link BrandInfoImage }
     *     
     */
    public BrandInfoImage getImage() {
        // Shared reference, not a copy; changes through it affect this object.
        return image;
    }
    
    /**
     * Gets the value of the masterImage property.
     * 
     * @return
     *     possible object is
     *     {@link BrandInfoImage }
     *     
     */
    @Element(name = "masterImage", required = false, data = false)
    public BrandInfoImage getMasterImage() {
        // Annotated together with setMasterImage so Simple XML binds the element through this
        // accessor pair rather than the field.
        return masterImage;
    }

    /**
     * Gets the value of the menuBackgroundColor property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMenuBackgroundColor() {
        return menuBackgroundColor;
    }

    /**
     * Gets the value of the menuTextColor property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMenuTextColor() {
        return menuTextColor;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the value of the phone property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPhone() {
        return phone;
    }

    /**
     * Gets the value of the splashBackgroundColor property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSplashBackgroundColor() {
        return splashBackgroundColor;
    }

    /**
     * Gets the value of the textColor property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTextColor() {
        return textColor;
    }

    /**
     * Gets the value of the textColor2 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTextColor2() {
        return textColor2;
    }

    /**
     * Sets the value of the brandCode property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBrandCode(String value) {
        this.brandCode = value;
    }

    /**
     * Sets the value of the brandLevel property.
     * 
     */
    public void setBrandLevel(int value) {
        this.brandLevel = value;
    }

    /**
     * Sets the value of the color property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setColor(String value) {
        this.color = value;
    }

    /**
     * Sets the value of the color2 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setColor2(String value) {
        this.color2 = value;
    }

    /**
     * Sets the value of the contactInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link ContactInfo }
     *     
     */
    public void setContactInfo(ContactInfo value) {
        this.contactInfo = value;
    }

    /**
     * Sets the value of the displayName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDisplayName(String value) {
        this.displayName = value;
    }

    /**
     * Sets the value of the email property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEmail(String value) {
        this.email = value;
    }

    /**
     * Sets the value of the gridBackgroundColor property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setGridBackgroundColor(String value) {
        this.gridBackgroundColor = value;
    }

    /**
     * Sets the value of the gridBorderColor property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setGridBorderColor(String value) {
        this.gridBorderColor = value;
    }

    /**
     * Sets the value of the headerColor property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHeaderColor(String value) {
        this.headerColor = value;
    }

    /**
     * Sets the value of the headerTextColor property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHeaderTextColor(String value) {
        this.headerTextColor = value;
    }

    /**
     * Sets the value of the highlightedColor property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHighlightedColor(String value) {
        this.highlightedColor = value;
    }

    /**
     * Sets the value of the highlightedColor2 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHighlightedColor2(String value) {
        this.highlightedColor2 = value;
    }

    /**
     * Sets the value of the highlightedTextColor property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHighlightedTextColor(String value) {
        this.highlightedTextColor = value;
    }

    /**
     * Sets the value of the highlightedTextColor2 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHighlightedTextColor2(String value) {
        this.highlightedTextColor2 = value;
    }

    /**
     * Sets the value of the image property.
     * 
     * @param value
     *     allowed object is
     *     {@link BrandInfoImage }
     *     
     */
    public void setImage(BrandInfoImage value) {
        this.image = value;
    }

    /**
     * Sets the value of the masterImage property.
     * 
     * @param value
     *     allowed object is
     *     {@link BrandInfoImage }
     *     
     */
    @Element(name = "masterImage", required = false, data = false)
    public void setMasterImage(BrandInfoImage value) {
        // Stores the value as given; HomeBrandInfo overrides this to wrap it instead.
        this.masterImage = value;
    }

    /**
     * Sets the value of the menuBackgroundColor property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMenuBackgroundColor(String value) {
        this.menuBackgroundColor = value;
    }

    /**
     * Sets the value of the menuTextColor property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMenuTextColor(String value) {
        this.menuTextColor = value;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Sets the value of the phone property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPhone(String value) {
        this.phone = value;
    }

    /**
     * Sets the value of the splashBackgroundColor property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSplashBackgroundColor(String value) {
        this.splashBackgroundColor = value;
    }

    /**
     * Sets the value of the textColor property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTextColor(String value) {
        this.textColor = value;
    }

    /**
     * Sets the value of the textColor2 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTextColor2(String value) {
        this.textColor2 = value;
    }
}
