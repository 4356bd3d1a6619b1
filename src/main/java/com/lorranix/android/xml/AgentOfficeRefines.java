package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Object model for country and refine option information.
 * Parsing done by SimpleXML library.
 */
@Root(strict=false)
public class AgentOfficeRefines implements Serializable{

	private static final long serialVersionUID = 1L;

	/**
	 * Read from an attribute of the root element, not a child element.
	 */
	@Attribute(name="title", required = false)
	private String title;

	@ElementList(required = false)
	private List<Country> countryList;

	@ElementList(required = false)
	private List<RefineOptions> refineOptionsList;

	/**
	 * Get Country by Country Code
	 *
	 * @param countryCode
	 * @return the matching country, or null
	 */
	public Country getCountryByCode(String countryCode) {
		// Codes shorter than two characters, a null code, or an empty or missing list give null
		// without searching.
		if(countryCode ==null || countryCode.length() < 2 || countryList == null || countryList.size() < 1){
			return null;
		}
		for (Country country : countryList) {
			// Case-insensitive match on the first country found; a country with a null code throws
			// NullPointerException here.
			if(country.getCode().equalsIgnoreCase(countryCode)) {
				return country;
			}
		}
		return null;
	}

	/**
	 * @return the countryList
	 */
	public List<Country> getCountryList() {
		return countryList;
	}

	/**
	 * @return the refineOptionsList
	 */
	public List<RefineOptions> getRefineOptionsList() {
		return refineOptionsList;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param countryList the countryList to set
	 */
	public void setCountryList(List<Country> countryList) {
		this.countryList = countryList;
	}

	/**
	 * @param refineOptionsList the refineOptionsList to set
	 */
	public void setRefineOptionsList(List<RefineOptions> refineOptionsList) {
		this.refineOptionsList = refineOptionsList;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

}
