/*
 * Top-level list of countries with name, label and application attributes; the country elements
 * sit inline directly under the root. The two lookup methods scan the list in document order and
 * return the first match, or null when there is no match or no list.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class CountryList implements Serializable {

	private static final long serialVersionUID = 2751263712516170814L;
	@Attribute(name = "name", required = false)
	private String name;
	@Attribute(name = "label", required = false)
	private String label;
	@Attribute(name = "application", required = false)
	private String applicationType;
	@ElementList(name = "country", required = false, inline = true)
	private List<Country> countryList;

	public String getApplicationType() {
		return applicationType;
	}

	/**
	 * Null codes and codes shorter than two characters return null before any scan; matching
	 * ignores case, so "us" finds a country whose code is "US".
	 */
	public Country getCountryByCode(String code) {

		if (countryList == null) {
			return null;
		}

		if (code == null || code.length() < 2) {
			return null;
		}

		for (Country country : countryList) {
			// equalsIgnoreCase is called on the argument, so a country with a null code is simply
			// skipped instead of throwing.
			if (code.equalsIgnoreCase(country.getCode())) {
				return country;
			}
		}

		return null;
	}

	public List<Country> getCountryList() {
		return countryList;
	}

	/**
	 * If several countries carry default="true", the earliest in the list wins.
	 */
	public Country getDefaultCountry() {

		if (countryList == null) {
			return null;
		}

		for (Country country : countryList) {
			if (country.isDefaultCountry()) {
				return country;
			}
		}

		return null;
	}

	public String getLabel() {
		return label;
	}

	public String getName() {
		return name;
	}

	public void setApplicationType(String applicationType) {
		this.applicationType = applicationType;
	}

	public void setCountryList(List<Country> countryList) {
		this.countryList = countryList;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setName(String name) {
		this.name = name;
	}
}
