/*
 * Holds the list of sort choices parsed from repeated sortOption elements.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class SortOptions implements Serializable {
	private static final long serialVersionUID = -4766879153548065734L;
	/**
	 * This annotation does not set required=false, so Simple treats the entries as mandatory,
	 * unlike the optional lists in the neighbouring classes.
	 */
	@ElementList(inline = true, name = "sortOption")
	protected List<SortOption> sortOptionList;

	/**
	 * @return the sortOptionList
	 */
	public List<SortOption> getSortOptionList() {
		return sortOptionList;
	}

	/**
	 * @param sortOptionList
	 *            the sortOptionList to set
	 */
	public void setSortOptionList(List<SortOption> sortOptionList) {
		this.sortOptionList = sortOptionList;
	}
}
