package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Lenient root: unknown elements are ignored, and every field is optional, so any of them may be
 * null after parsing.
 */
@Root(strict=false)
public class ActionDialog  implements Serializable{
	private static final long serialVersionUID = 1L;

	@Element(name="title",required=false)
	protected String title;
	
	@Element(name="message",required=false)
	protected String message;
	
	/**
	 * Inline list: each "button" element sits directly under the root with no wrapping element;
	 * the field stays null when none are present.
	 */
	@ElementList(entry = "button",inline=true, required = false)
	protected List<ButtonAction> buttonList ;
	
	/**
	 * @return the buttonList
	 */
	public List<ButtonAction> getButtonList() {
		return buttonList;
	}


	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}


	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}


	/**
	 * @param buttonList the buttonList to set
	 */
	public void setButtonList(List<ButtonAction> buttonList) {
		this.buttonList = buttonList;
	}


	/**
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}


	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}
}
