/*
 * Collects saved properties and saved searches parsed from repeated savedProperty and savedSearch
 * elements under one root.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class SavedData implements Serializable {
	private static final long serialVersionUID = -5193351296121926260L;
	/**
	 * Both lists are inline and optional, so each is filled from its child elements in document
	 * order and stays null when no such element appears. Callers must check for null before
	 * iterating.
	 */
	@ElementList(inline = true, name = "savedProperty", required = false)
	protected List<SavedProperty> propertiesList;
	@ElementList(inline = true, name = "savedSearch", required = false)
	protected List<SavedSearch> searchList;

	/**
	 * @return the propertiesList
	 */
	public List<SavedProperty> getPropertiesList() {
		return propertiesList;
	}

	/**
	 * @return the searchList
	 */
	public List<SavedSearch> getSearchList() {
		return searchList;
	}

	/**
	 * @param propertiesList
	 *            the propertiesList to set
	 */
	public void setPropertiesList(List<SavedProperty> propertiesList) {
		this.propertiesList = propertiesList;
	}

	/**
	 * @param searchList
	 *            the searchList to set
	 */
	public void setSearchList(List<SavedSearch> searchList) {
		this.searchList = searchList;
	}

}
