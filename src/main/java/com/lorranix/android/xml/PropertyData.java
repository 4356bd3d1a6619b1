/*
 * Holds the sections of a property as a list that Simple XML fills from repeated header children.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The detail sections of a property: the headerlist element, one header per section.
 */
@Root(strict = false)
public class PropertyData implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * inline means the header elements sit directly under this element, with no wrapping list
	 * element. When there are none, the list stays null rather than empty.
	 */
	@ElementList(entry = "header", inline = true, required = false)
	private List<Header> headers;

	public List<Header> getHeaders() {
		return headers;
	}

	public void setHeaders(List<Header> headers) {
		this.headers = headers;
	}
}
