/*
 * Maps an update message with optional Title and UpdateMessage elements, matched with that
 * capitalization, and an optional CommandList element that holds Command entries. Absent parts
 * stay null.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Message implements Serializable {

	private static final long serialVersionUID = 1L;
	
	@Element(name="Title", required=false)
	protected String title;
	@Element(name="UpdateMessage", required=false)
	protected String message;
	
	@ElementList(name="CommandList",required=false)
	private List<Command> list;

	/**
	 * Exposes the list field under the name of its CommandList element.
	 */
	public List<Command> getCommandList() {
		return list;
	}

	public String getMessage() {
		return message;
	}

	public String getTitle() {
		return title;
	}
	public void setCommandList(List<Command> list) {
		this.list = list;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setTitle(String title) {
		this.title = title;
	}	
}
