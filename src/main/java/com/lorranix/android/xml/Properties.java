/*
 * Maps a property search response from XML via Simple: three integer counts, an optional
 * disclaimer and the repeated property entries.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Properties implements Serializable {

	private static final long serialVersionUID = -4742275853560819314L;
	/**
	 * Missing count elements leave these fields at 0.
	 */
	@Element(name = "totalCount", required = false)
	private int totalCount;

	@Element(name = "count", required = false)
	private int count;

	@Element(name = "totalPages", required = false)
	private int totalPages;
	
	public int getTotalPages() {
		return totalPages;
	}

	public void setTotalPages(int totalPages) {
		this.totalPages = totalPages;
	}


	/**
	 * Inline, so the property elements appear directly under the root with no wrapper. It lacks
	 * required=false, unlike every other field here, so Simple treats it as required.
	 */
	@ElementList(name = "property", inline = true)
	private List<Property> propertyList;

	@Element(name = "disclaimer", required = false)
	private Disclaimer disc;

	public int getCount() {
		return count;
	}

	public Disclaimer getDisc() {
		return disc;
	}

	/**
	 * Returns the field itself, so a caller's changes to the list are seen here.
	 */
	public List<Property> getPropertyList() {

		return propertyList;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setDisc(Disclaimer disc) {
		this.disc = disc;
	}

	public void setPropertyList(List<Property> propertyList) {
		this.propertyList = propertyList;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

}
