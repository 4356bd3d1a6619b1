/*
 * Pairs a display name with a nested contentdata block; both are optional child elements, and a
 * missing one leaves its field null.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;

public class ContentHeader implements Serializable {

	private static final long serialVersionUID = -8685206441223575114L;
	@Element(name = "contentdata", required = false)
	private ContentData cdata = null;
	@Element(name = "displayname", required = false)
	private String displayName;

	public ContentData getCdata() {
		return cdata;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setCdata(ContentData cdata) {
		this.cdata = cdata;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
