/*
 * Wraps a collection of Indicator entries, read as repeated indicator elements placed directly
 * under the root with no wrapper element.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.Collection;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Indicators implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private Collection<Indicator> indicators;

	/**
	 * The getter and setter share identical annotations so Simple can bind the property; with no
	 * entries present the collection stays null.
	 */
	@ElementList(name="indicator",inline=true,required=false)
	public Collection<Indicator> getIndicators() {
		return indicators;
	}
	@ElementList(name="indicator",inline=true,required=false)
	public void setIndicators(Collection<Indicator> indicators) {
		this.indicators = indicators;
	}
}
