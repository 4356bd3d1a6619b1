/*
 * Holds refine settings parsed from XML: a title, an international flag, and inline lists of
 * RefineOptions groups and CountryList entries. getRefineOption selects one group by its type
 * attribute, so callers reach individual refine choices through it.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class RefineSettings implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * A primitive boolean, so it reads false when the attribute is absent.
	 */
	@Attribute(name = "international", required = false)
	protected boolean international;
	@Attribute(name = "title", required = false)
	protected String title;
	@ElementList(inline = true, name = "refineOptions", required = false)
	protected List<RefineOptions> refineOptions;
	@ElementList(inline = true, name = "countryList", required = false)
	private List<CountryList> countryList;

	/**
	 * @return the countryList
	 */
	public List<CountryList> getCountryList() {
		return countryList;
	}

	/**
	 * Returns the first group whose type equals the argument ignoring case. A null list, a null or
	 * empty type, or a type that no group has all give null.
	 */
	public RefineOptions getRefineOption(String type) {
		if (refineOptions == null)
			return null;
		if (type == null || type.length() < 1)
			return null;
		for (RefineOptions opt : refineOptions) {
			if (type.equalsIgnoreCase(opt.getType()))
				return opt;
		}
		return null;
	}

	/**
	 * @return the refineOptions
	 */
	public List<RefineOptions> getRefineOptions() {
		return refineOptions;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @return the international
	 */
	public boolean isInternational() {
		return international;
	}

	/**
	 * @param countryList
	 *            the countryList to set
	 */
	public void setCountryList(List<CountryList> countryList) {
		this.countryList = countryList;
	}

	/**
	 * @param international
	 *            the international to set
	 */
	public void setInternational(boolean international) {
		this.international = international;
	}

	/**
	 * @param refineOptions
	 *            the refineOptions to set
	 */
	public void setRefineOptions(List<RefineOptions> refineOptions) {
		this.refineOptions = refineOptions;
	}

	/**
	 * @param title
	 *            the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

}
