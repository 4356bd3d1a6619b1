/*
 * Maps an element's optional display attribute plus its text body, which reaches the flag field
 * only through the annotated getFlag/setFlag pair.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(strict = false)
public class CompareProp implements Serializable {

	private static final long serialVersionUID = -3786402906267312473L;
	@Attribute(name = "display", required = false)
	private String display;

	private String flag;

	public String getDisplay() {
		return display;
	}

	@Text
	public String getFlag() {
		return flag;
	}

	public void setDisplay(String display) {
		this.display = display;
	}

	@Text
	public void setFlag(String flag) {
		this.flag = flag;
	}
}
