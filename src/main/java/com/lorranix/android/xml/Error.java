/*
 * Error payload carrying a message and a status code as child elements; the status code is kept as
 * text.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Error implements Serializable {

	private static final long serialVersionUID = 6694043453572914525L;
	/**
	 * Both elements are required, since required is left at its default: a document lacking either
	 * makes Simple XML fail the parse instead of leaving null.
	 */
	@Element(name = "errorMessage")
	protected String errorMessage;
	@Element(name = "statusCode")
	protected String statusCode;

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}
}
