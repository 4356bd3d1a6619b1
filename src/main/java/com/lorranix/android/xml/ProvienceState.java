/*
 * Holds one province or state read from XML by Simple: its code, its display name taken from the
 * stateprovincename element, and an optional list of city names. ProvinceStateList looks these
 * entries up by code.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class ProvienceState implements Serializable {
	private static final long serialVersionUID = 1L;
	@Element(name = "code", required = false)
	private String code;
	@Element(name = "stateprovincename", required = false)
	private String name;
	/**
	 * Not inline, so the city strings sit inside a wrapping element rather than directly under the
	 * state; when it is absent the list stays null.
	 */
	@ElementList(required = false)
	private List<String> cityList;

	/**
	 * @return the cityList
	 */
	public List<String> getCityList() {
		return cityList;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public void setCityList(List<String> cityList) {
		this.cityList = cityList;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setName(String name) {
		this.name = name;
	}

}
