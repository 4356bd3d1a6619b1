/*
 * Holds one button of a dialog as Simple XML reads it. Every child is optional, so a missing text,
 * type or url leaves that getter returning null, and nothing can change a field after parsing.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One button of a server dialog, as in {@code <button><text/><type/><url/></button>}; type is
 * UPDATE, BROWSER or WEB_VIEW, anything else only closes the dialog.
 */
@Root(strict = false)
public class ButtonAction implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "text", required = false)
	private String text;
	@Element(name = "type", required = false)
	private String type;
	@Element(name = "url", required = false)
	private String url;

	public String getText() {
		return text;
	}

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}
}
