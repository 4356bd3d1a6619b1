/*
 * A named category whose subCategory elements sit inline directly under it.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class FeatureCategory implements Serializable {

	private static final long serialVersionUID = 8123289283337852885L;
	/**
	 * Required by default, so a category with no subCategory element fails to parse, whereas a
	 * missing name only leaves null.
	 */
	@ElementList(name = "subCategory", inline = true)
	protected List<SubCategory> subCategoryList;
	@Element(name = "name", required = false)
	protected String name;

	public String getName() {
		return name;
	}

	public List<SubCategory> getSubCategoryList() {
		return subCategoryList;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSubCategoryList(List<SubCategory> subCategoryList) {
		this.subCategoryList = subCategoryList;
	}
}
