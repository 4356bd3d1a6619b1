/*
 * Binds one subheader of a detail section from optional XML parts and gives each part a setter, so
 * code can build or adjust subheaders as well as parse them. Nested parts reuse the other bound
 * classes. Any part missing from the XML stays null, except the expanded flag.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * One subheader of a detail section: its name, content headers, and an action item for
 * type="action".
 */
@Root(strict = false)
public class SubHeader implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept as the raw attribute string, so a check against a value such as action must match it
	 * exactly, case included.
	 */
	@Attribute(name = "type", required = false)
	private String type;
	@Element(name = "displayname", required = false)
	private String displayName;
	/**
	 * Primitive boolean, so an absent element reads as false.
	 */
	@Element(name = "expanded", required = false)
	private boolean expanded;
	/**
	 * Unlike the inline list in PropertyData, these entries sit inside a contentheaderlist
	 * wrapper, each named contentheader. A missing wrapper leaves the list null.
	 */
	@ElementList(name = "contentheaderlist", entry = "contentheader", required = false)
	private List<ContentHeader> contentHeader;
	@Element(name = "actionItem", required = false)
	private ActionItem actionItem;
	/**
	 * Parsed with the same Image mapping as the icon in DisplayBlock, and null when the element is
	 * absent.
	 */
	@Element(name = "displayimage", required = false)
	private Image displayImage;

	public ActionItem getActionItem() {
		return actionItem;
	}

	public List<ContentHeader> getContentHeader() {
		return contentHeader;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getType() {
		return type;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setActionItem(ActionItem actionItem) {
		this.actionItem = actionItem;
	}

	public void setContentHeader(List<ContentHeader> contentHeader) {
		this.contentHeader = contentHeader;
	}

	public void setDisplayImage(Image displayImage) {
		this.displayImage = displayImage;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public void setType(String type) {
		this.type = type;
	}
}
