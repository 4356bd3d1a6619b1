/*
 * One header in a structured layout: type and code attributes, plus child elements for the
 * expanded state, display name, required action, an optional action item and its subheaders.
 * Non-strict parsing skips any content not mapped here.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Header implements Serializable {

	private static final long serialVersionUID = -6354996767112511867L;
	@Attribute(name = "type", required = false)
	protected String type;
	@Attribute(name = "code", required = false)
	protected String code;
	/**
	 * Primitive boolean, so an absent expanded element reads as false.
	 */
	@Element(name = "expanded", required = false)
	private boolean expanded;
	@Element(name = "displayname", required = false)
	private String displayName;
	/**
	 * Inline and required by default, so a header with no subheaderlist entries fails to parse;
	 * the null initializer matters only for instances built in code.
	 */
	@ElementList(name = "subheaderlist", inline = true)
	private List<SubHeader> subHeaders = null;
	/**
	 * Optional; stays null when the XML has no actionItem child.
	 */
	@Element(name = "actionItem", required = false)
	private ActionItem actionItem;
	@Element(name = "requiredaction", required = false)
	private String requiredaction;

	public ActionItem getActionItem() {
		return actionItem;
	}

	public String getCode() {
		return code;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getRequiredaction() {
		return requiredaction;
	}

	public List<SubHeader> getSubHeaders() {
		return subHeaders;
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

	public void setCode(String code) {
		this.code = code;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public void setRequiredaction(String requiredaction) {
		this.requiredaction = requiredaction;
	}

	public void setSubHeaders(List<SubHeader> subHeaders) {
		this.subHeaders = subHeaders;
	}

	public void setType(String type) {
		this.type = type;
	}
}
