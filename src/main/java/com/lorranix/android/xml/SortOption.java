package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One sort choice; isCurrentSort marks the active one and defaults to false when absent.
 */
@Root(strict = false)
public class SortOption implements Serializable {
	private static final long serialVersionUID = 7412949927791088539L;
	@Element(name = "label", required = false)
	private String label;
	@Element(name = "value", required = false)
	private String value;
	/**
	 * Read from the isCurrentSort attribute.
	 */
	@Attribute(name = "isCurrentSort", required = false)
	private boolean correntSort;

	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @return the correntSort
	 */
	public boolean isCorrentSort() {
		return correntSort;
	}

	/**
	 * @param correntSort
	 *            the correntSort to set
	 */
	public void setCorrentSort(boolean correntSort) {
		this.correntSort = correntSort;
	}

	/**
	 * @param label
	 *            the label to set
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * @param value
	 *            the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}
}
