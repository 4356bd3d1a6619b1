/*
 * Wraps a labelled, named list of ProvienceState entries, parsed from repeated provinceState
 * elements, and finds one entry by its code.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class ProvinceStateList implements Serializable {
	private static final long serialVersionUID = 1L;
	@Attribute(name = "label", required = false)
	protected String label;
	@Attribute(name = "name", required = false)
	protected String name;
	/**
	 * Inline, so each provinceState element directly under this root becomes one entry; when none
	 * appear the list stays null.
	 */
	@ElementList(entry = "provinceState", inline = true, name = "provinceState", required = false)
	protected List<ProvienceState> provienceList;

	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the first state whose code equals the argument ignoring case, so "on" finds a state
	 * coded "ON". A null list, a null code or a code shorter than two characters returns null
	 * without scanning.
	 */
	public ProvienceState getProvienceByCode(String code) {
		if (provienceList == null)
			return null;
		if (code == null || code.length() < 2)
			return null;
		for (ProvienceState state : provienceList) {
			if (code.equalsIgnoreCase(state.getCode()))
				return state;
		}
		return null;
	}

	/**
	 * @return the provienceList
	 */
	public List<ProvienceState> getProvienceList() {
		return provienceList;
	}

	/**
	 * @param label
	 *            the label to set
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param provienceList
	 *            the provienceList to set
	 */
	public void setProvienceList(List<ProvienceState> provienceList) {
		this.provienceList = provienceList;
	}

}
