/*
 * Disclaimer content: an optional logo image and text as child elements, plus a logoInSearchResult
 * attribute flag.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Disclaimer implements Serializable {

	private static final long serialVersionUID = -5378661548897086742L;
	/**
	 * Parsed as a nested Image element; stays null when no logo child is present.
	 */
	@Element(name = "logo", required = false)
	private Image logo;
	@Element(name = "text", required = false)
	private String text;
	/**
	 * Primitive boolean, so the flag is false whenever the attribute is missing.
	 */
	@Attribute(name = "logoInSearchResult", required = false)
	private boolean logoInSearchResult;

	public Image getLogo() {
		return logo;
	}

	public String getText() {
		return text;
	}

	public boolean isLogoInSearchResult() {
		return logoInSearchResult;
	}

	public void setLogo(Image logo) {
		this.logo = logo;
	}

	public void setLogoInSearchResult(boolean logoInSearchResult) {
		this.logoInSearchResult = logoInSearchResult;
	}

	public void setText(String text) {
		this.text = text;
	}
}
