/*
 * Binds an element's optional display attribute and its text body; the text is mapped through the
 * @Text-annotated getter and setter, not the field.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(strict = false)
public class Description implements Serializable {
	@Attribute(name = "display", required = false)
	private String display;

	private String text;

	public String getDisplay() {
		return display;
	}

	@Text
	public String getText() {
		return text;
	}

	public void setDisplay(String display) {
		this.display = display;
	}

	@Text
	public void setText(String text) {
		this.text = text;
	}
}
