/*
 * Pairs a search parameter type, read from an attribute, with the refine option chosen for it.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class SearchParams implements Serializable {
	private static final long serialVersionUID = -3259094053667884702L;
	@Attribute(name = "type", required = false)
	protected String type;

	@Element(name = "refineOption", required = false)
	protected RefineOption refineOption;

	/**
	 * @return the refineOption
	 */
	public RefineOption getRefineOption() {
		return refineOption;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * The hash depends on type alone and is 0 when type is null, so parameters of the same type
	 * share a hash whatever their refineOption.
	 */
	@Override
	public int hashCode() {
		if (type != null)
			return type.hashCode();
		return 0;
	}

	/**
	 * @param refineOption
	 *            the refineOption to set
	 */
	public void setRefineOption(RefineOption refineOption) {
		this.refineOption = refineOption;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

}
