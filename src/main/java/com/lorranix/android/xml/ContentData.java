/*
 * Holds a display style attribute and an element body read as inline children: repeated labelvalue
 * entries fill a map keyed by label, and repeated value entries fill a list. A body may carry
 * either kind, both, or neither.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementMap;

public class ContentData implements Serializable {

	private static final long serialVersionUID = -5950576931800363654L;
	/**
	 * Absent attribute leaves the style null.
	 */
	@Attribute(name = "displaystyle", required = false)
	private String displayStyle;
	/**
	 * Inline label/value pairs; a content data element holds these, value elements or both.
	 */
	@ElementMap(name = "labelvalue", entry = "labelvalue", key = "label", value = "value", inline = true, required = false)
	private Map<String, String> lvContentDate = null;
	/**
	 * Inline list: sibling value elements are collected directly, with no wrapper element; the
	 * field stays null when none appear, not an empty list. Because the map above is keyed by
	 * label, two labelvalue entries with the same label end up as a single map entry.
	 */
	@ElementList(name = "value", entry = "value", inline = true, required = false)
	private List<String> contentData = null;

	public List<String> getContentData() {
		return contentData;
	}

	public String getDisplayStyle() {
		return displayStyle;
	}

	public Map<String, String> getlvContentDate() {
		return lvContentDate;
	}

	public void setContentData(List<String> contentData) {
		this.contentData = contentData;
	}

	public void setDisplayStyle(String displayStyle) {
		this.displayStyle = displayStyle;
	}

	public void setlvContentDate(Map<String, String> lvContentDate) {
		this.lvContentDate = lvContentDate;
	}
}
