/*
 * Pairs two refine blocks of the same type read from XML via Simple, one from the officeSearch
 * element and one from agentSearch. Both are optional, so either may be null, and the accessors
 * only return or assign them.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Officeagent refine refines between agent and office
 */
@Root(strict = false)
public class OfficeagentRefines implements Serializable {

	private static final long serialVersionUID = 2253522426760350774L;

	@Element(name = "officeSearch", required = false)
	private AgentOfficeRefines officeSearch;

	@Element(name = "agentSearch", required = false)
	private AgentOfficeRefines agentSearch;

	public AgentOfficeRefines getAgentSearch() {
		return agentSearch;
	}

	public AgentOfficeRefines getOfficeSearch() {
		return officeSearch;
	}

	public void setAgentSearch(AgentOfficeRefines agentSearch) {
		this.agentSearch = agentSearch;
	}

	public void setOfficeSearch(AgentOfficeRefines officeSearch) {
		this.officeSearch = officeSearch;
	}

}
