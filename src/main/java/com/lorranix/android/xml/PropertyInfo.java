package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Maps a property info element; unknown elements are ignored.
 */
@Root(strict = false)
public class PropertyInfo implements Serializable {
	private static final long serialVersionUID = -469372098694541578L;
	/**
	 * Required by default, so parsing fails if no detail element is present.
	 */
	@ElementList(inline = true, name = "detail")
	protected List<Detail> detailList;
	/**
	 * Optional attribute; null when absent.
	 */
	@Attribute(name = "display", required = false)
	private String display;

	/**
	 * @return the detailList
	 */
	public List<Detail> getDetailList() {
		return detailList;
	}

	/**
	 * @return the display
	 */
	public String getDisplay() {
		return display;
	}

	/**
	 * @param detailList
	 *            the detailList to set
	 */
	public void setDetailList(List<Detail> detailList) {
		this.detailList = detailList;
	}

	/**
	 * @param display
	 *            the display to set
	 */
	public void setDisplay(String display) {
		this.display = display;
	}

}
