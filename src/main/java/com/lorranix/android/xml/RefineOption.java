/*
 * Binds one choice of a refine list: a selected flag from an attribute, plus the server code and
 * the display text from child elements.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One choice of a refine option, as in
 * {@code <refineOption selected="true"><key>FOR_SALE</key><value>For Sale</value></refineOption>}:
 * the key is the code sent to the server (getValue), the value the text shown (getDisplayValue).
 */
@Root(strict = false)
public class RefineOption implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * This is a primitive, so an absent selected attribute leaves it false.
	 */
	@Attribute(name = "selected", required = false)
	private boolean selected;
	/**
	 * The key element is stored in the field named value. In the example, getValue returns
	 * FOR_SALE and getDisplayValue returns "For Sale".
	 */
	@Element(name = "key", required = false)
	private String value;
	@Element(name = "value", required = false)
	private String displayValue;

	public String getDisplayValue() {
		return displayValue;
	}

	public String getValue() {
		return value;
	}

	public boolean isSelected() {
		return selected;
	}

	/**
	 * The shown text, which list adapters render for each option.
	 */
	@Override
	public String toString() {
		return displayValue;
	}
}
