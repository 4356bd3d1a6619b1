/*
 * Binds the page address of a webView element. The child is named URL in capitals, and getURL
 * returns null when it is missing.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Page to show in a web view, as in {@code <webView><URL>..</URL></webView>}.
 */
@Root(strict = false)
public class WebView implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "URL", required = false)
	private String url;

	public String getURL() {
		return url;
	}
}
