/*
 * Simple XML holder for a labelled, named group of city names, read leniently: unknown XML content
 * is skipped, and every attribute and the list may be absent.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class City implements Serializable{

	private static final long serialVersionUID = 1L;
	
	@Attribute(name = "label", required = false)
	private String label;
	@Attribute(name = "name", required = false)
	private String name;
	/**
	 * Stays null rather than becoming an empty list when the city list element is missing, so
	 * callers must check for null before iterating.
	 */
	@ElementList(name = "city", required = false)
	private List<String> cityList;
	
	public List<String> getCityList() {
		return cityList;
	}
	public String getLabel() {
		return label;
	}
	public String getName() {
		return name;
	}
	public void setCityList(List<String> cityList) {
		this.cityList = cityList;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public void setName(String name) {
		this.name = name;
	}
}
