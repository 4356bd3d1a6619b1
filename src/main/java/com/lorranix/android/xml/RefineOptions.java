/*
 * Describes one group of refine choices, parsed from XML attributes plus an inline list of
 * refineOption entries, and looks entries up in that list. Two lookups match a value string
 * ignoring case, one returning the position and one the entry. Two others find the first entry
 * marked selected, again as a position or as the entry. All four scan in list order, return the
 * first hit and otherwise return -1 or null.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class RefineOptions implements Serializable {
	private static final long serialVersionUID = 1L;
	@Attribute(name = "input", required = false)
	private String inputType;
	@Attribute(name = "label", required = false)
	private String label;
	@Attribute(name = "name", required = false)
	private String name;
	/**
	 * Stays null when the element has no refineOption children; every lookup checks for that
	 * first.
	 */
	@ElementList(inline = true, name = "refineOption", required = false)
	private List<RefineOption> refineOptionList;
	@Attribute(name = "type", required = false)
	private String type;

	/**
	 * Returns the position of the first entry whose getValue equals valueString ignoring case, so
	 * "Sale" against values "rent", "sale" gives 1. Null or empty input gives -1.
	 */
	public int getIndexForKey(String valueString) {
		if (refineOptionList == null)
			return -1;
		if (valueString == null || valueString.length() < 1)
			return -1;
		int n = refineOptionList.size();
		for (int i = 0; i < n; i++) {
			if (valueString.equalsIgnoreCase(refineOptionList.get(i).getValue()))
				return i;
		}
		return -1;
	}

	/**
	 * @return the inputType
	 */
	public String getInputType() {
		return inputType;
	}

	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the refineOptionList
	 */
	public List<RefineOption> getRefineOptionList() {
		return refineOptionList;
	}

	/**
	 * If several entries report isSelected, the earliest one wins; if none is selected the result
	 * is -1.
	 */
	public int getSelectedIndex() {
		if (refineOptionList == null)
			return -1;
		int n = refineOptionList.size();
		for (int i = 0; i < n; i++) {
			if (refineOptionList.get(i).isSelected())
				return i;
		}
		return -1;
	}

	/**
	 * Uses the same matching as getIndexForKey but returns the entry itself, or null.
	 */
	public RefineOption getSelectedRefineForKey(String valueString) {
		if (refineOptionList == null)
			return null;
		if (valueString == null || valueString.length() < 1)
			return null;
		int n = refineOptionList.size();
		for (int i = 0; i < n; i++) {
			RefineOption ref = refineOptionList.get(i);
			if (valueString.equalsIgnoreCase(ref.getValue()))
				return ref;
		}
		return null;
	}

	public RefineOption getSelectedRefineValue() {
		if (refineOptionList == null)
			return null;
		int n = refineOptionList.size();
		for (int i = 0; i < n; i++) {
			RefineOption ref = refineOptionList.get(i);
			if (ref.isSelected())
				return ref;
		}
		return null;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param inputType
	 *            the inputType to set
	 */
	public void setInputType(String inputType) {
		this.inputType = inputType;
	}

	/**
	 * @param label
	 *            the label to set
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param refineOptionList
	 *            the refineOptionList to set
	 */
	public void setRefineOptionList(List<RefineOption> refineOptionList) {
		this.refineOptionList = refineOptionList;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

}
