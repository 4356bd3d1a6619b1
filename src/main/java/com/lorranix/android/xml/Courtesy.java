/*
 * Binds the label and value children of a courtesy element through Simple XML. Both are optional
 * and returned unchanged, so either getter returns null when its element is absent.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Listing courtesy line, as in {@code <courtesy><label>Courtesy of</label><value>..</value></courtesy>}.
 */
@Root(strict = false)
public class Courtesy implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "label", required = false)
	private String label;
	@Element(name = "value", required = false)
	private String value;

	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}
}
