/*
 * Describes one country: a default flag from an attribute, name and code elements, an optional
 * province/state list and an optional list of city names. CountryList finds these by code and by
 * the default flag.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Country implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Primitive boolean, so a missing default attribute reads as false and the country is never
	 * picked as default.
	 */
	@Attribute(name="default", required = false)
	private boolean defaultCountry;
	@Element(name = "name", required = false)
	private String name;
	@Element(name = "code", required = false)
	private String code;
	@Element(name = "provinceStateList", required = false)
	private ProvinceStateList provinceStateList;
	/**
	 * No element name is given, so Simple XML derives it from the field name; the list stays null
	 * when absent.
	 */
	@ElementList(required = false)
	private List<String> cityList;

	public List<String> getCityList() {
		return cityList;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public ProvinceStateList getProvinceStateList() {
		return provinceStateList;
	}

	public boolean isDefaultCountry() {
		return defaultCountry;
	}

	public void setCityList(List<String> cityList) {
		this.cityList = cityList;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setDefaultCountry(boolean defaultCountry) {
		this.defaultCountry = defaultCountry;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setProvinceStateList(ProvinceStateList provinceStateList) {
		this.provinceStateList = provinceStateList;
	}
}
