/*
 * Binds a listing number element: the label comes from an attribute and the number from the
 * element's own text. Both are optional, and setters let code build one directly.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * A listing number with its label, as in {@code <listingid label="MLS#">1001</listingid>}.
 */
@Root(strict = false)
public class ListingId implements Serializable {

	private static final long serialVersionUID = 1L;

	@Attribute(name = "label", required = false)
	private String label;
	@Text(required = false)
	private String value;

	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
