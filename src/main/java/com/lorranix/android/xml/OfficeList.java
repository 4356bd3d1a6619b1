/*
 * Maps a list response of offices, with two integer counts, from XML via Simple.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A collection of office items
 */
@Root(strict = false)
public class OfficeList implements Serializable {

	private static final long serialVersionUID = 4285024733499823849L;

	/**
	 * Bound through the annotated getter and setter pair rather than the field. The list has no
	 * required=false, so Simple expects the officelist wrapper with office entries inside.
	 */
	private List<Office> officelist;

	/**
	 * Absent counts stay 0.
	 */
	@Element(name = "totalcount", required = false)
	private int totalCount;

	@Element(name = "count", required = false)
	private int count;

	public int getCount() {
		return count;
	}

	@ElementList(name = "officelist", entry = "office")
	public List<Office> getOfficeList() {
		return officelist;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setCount(int count) {
		this.count = count;
	}

	@ElementList(name = "officelist", entry = "office")
	public void setOfficeList(List<Office> officelist) {
		this.officelist = officelist;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

}
