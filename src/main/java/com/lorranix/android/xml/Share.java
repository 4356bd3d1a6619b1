/*
 * Binds the message and url children of a share element through Simple XML. Both are optional and
 * read-only after parsing, and each is null when its element is absent.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Text and link to share, as in {@code <share><message>..</message><url>..</url></share>}.
 */
@Root(strict = false)
public class Share implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "message", required = false)
	private String message;
	@Element(name = "url", required = false)
	private String url;

	public String getMessage() {
		return message;
	}

	public String getUrl() {
		return url;
	}
}
