package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;

public class ActionItem  implements Serializable {

	/**
	 * Explicit serial id; changing fields without keeping it compatible breaks deserialising
	 * previously stored instances.
	 */
	private static final long serialVersionUID = -8685206441223575114L;
	
	@Element(name="displaytext",required=false)
	private String displaytext;
	@Element(name="displaytext2",required=false)
	private String displaytext2;
	@Element(name="displaytext3",required=false)
	private String displaytext3;
	@Element(name="actionvalue",required=false)
	private String actionvalue;	
	@Element(name="type",required=false)
	private String type;
	/**
	 * Parsed as a nested element, so its own mapping rules apply when it is present.
	 */
	@Element(name="image",required=false)
	private PreDownloadableImage image;
	/**
	 * @return the actionvalue
	 */
	public String getActionvalue() {
		return actionvalue;
	}
	/**
	 * @return the displaytext
	 */
	public String getDisplaytext() {
		return displaytext;
	}
	/**
	 * @return the displaytext2
	 */
	public String getDisplaytext2() {
		return displaytext2;
	}
	/**
	 * @return the displaytext3
	 */
	public String getDisplaytext3() {
		return displaytext3;
	}
	
	/**
	 * @return the image
	 */
	public PreDownloadableImage getImage() {
		return image;
	}
	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}
	/**
	 * @param actionvalue the actionvalue to set
	 */
	public void setActionvalue(String actionvalue) {
		this.actionvalue = actionvalue;
	}
	/**
	 * @param displaytext the displaytext to set
	 */
	public void setDisplaytext(String displaytext) {
		this.displaytext = displaytext;
	}
	/**
	 * @param displaytext2 the displaytext2 to set
	 */
	public void setDisplaytext2(String displaytext2) {
		this.displaytext2 = displaytext2;
	}
	/**
	 * @param displaytext3 the displaytext3 to set
	 */
	public void setDisplaytext3(String displaytext3) {
		this.displaytext3 = displaytext3;
	}
	
	/**
	 * @param image the image to set
	 */
	public void setImage(PreDownloadableImage image) {
		this.image = image;
	}
	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}	
	
}
