/*
 * Simple XML binding for an element whose action, label and url all arrive as optional attributes;
 * the non-strict root lets unknown children or attributes pass without failing the parse.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Command implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Any attribute missing from the XML leaves its field null, so each getter may return null.
	 */
	@Attribute(name = "action", required = false)
	protected String action;
	@Attribute(name = "label", required = false)
	protected String label;
	@Attribute(name = "url", required = false)
	protected String url;

	public String getAction() {
		return action;
	}

	public String getLabel() {
		return label;
	}

	public String getUrl() {
		return url;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setUrl(String url) {
		this.url = url;
	}	
}
