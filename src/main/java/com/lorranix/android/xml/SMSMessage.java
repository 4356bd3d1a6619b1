/*
 * Binds the optional body child of a text-message element, and getBody returns null when there is
 * no body.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Body of a text message, as in {@code <SMSMessage><body>..</body></SMSMessage>}.
 */
@Root(strict = false)
public class SMSMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "body", required = false)
	private String body;

	public String getBody() {
		return body;
	}
}
