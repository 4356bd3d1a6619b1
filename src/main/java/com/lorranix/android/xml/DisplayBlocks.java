package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.Collection;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Inline collection of "displayblock" entries with no wrapping element.
 */
@Root(strict = false)
public class DisplayBlocks implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Optional; displayBlocks stays null when no entries are present.
	 */
	@ElementList(required = false, entry = "displayblock", inline = true)
	private Collection<DisplayBlock> displayBlocks;

	/**
	 * Gets the value of the displayBlock property.
	 * 
	 */
	
	public Collection<DisplayBlock> getDisplayBlocks() {
		return displayBlocks;
	}

	/**
	 * Sets the value of the displayBlock property.
	 * 
	 */
	
	public void setDisplayBlocks(Collection<DisplayBlock> value) {
		this.displayBlocks = value;
	}

}
