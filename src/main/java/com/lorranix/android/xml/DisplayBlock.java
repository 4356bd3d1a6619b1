/*
 * Binds the label, the value and an optional icon image of a display block through Simple XML. The
 * setters let code build blocks by hand as well as parse them, and any getter may return null
 * because every child is optional.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One label/value block of a listing, as in
 * {@code <displayblock><label/><value/><icon><imageUrl/></icon></displayblock>}; an icon, when
 * present, is shown in place of the label.
 */
@Root(strict = false)
public class DisplayBlock implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "label", required = false)
	private String label;
	@Element(name = "value", required = false)
	private String value;
	/**
	 * The icon child is parsed with the Image mapping. When the element is missing this field
	 * stays null, and the label is used instead.
	 */
	@Element(name = "icon", required = false)
	private Image icon;

	public Image getIcon() {
		return icon;
	}

	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}

	public void setIcon(Image icon) {
		this.icon = icon;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
