package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

/**
 * Loading and all Agent related information in this object from
 * XML.
 */
public class AgentsList  implements Serializable {


	private static final long serialVersionUID = 4285024733499823849L;
	/**
	 * Mapped through the annotated getter and setter rather than the field; the "agentlist"
	 * element is required.
	 */
	private List<Agent> list;
	
	/**
	 * Primitive fields: a missing element leaves them at 0.
	 */
	@Element(name="totalcount",  required = false)
	private int totalCount;
	@Element(name = "count", required = false)
	private int count;
	
	
	/**
	 * @return the count
	 */
	public int getCount() {
		return count;
	}

	/**
	 * @return the list
	 */
	@ElementList(entry="agent", name="agentlist")
	public List<Agent> getList() {
		return list;
	}

	/**
	 * @return the totalCount
	 */
	public int getTotalCount() {
		return totalCount;
	}

	/**
	 * @param count the count to set
	 */
	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * @param list the list to set
	 */
	@ElementList(entry="agent", name="agentlist")
	public void setList(List<Agent> list) {
		this.list = list;
	}

	/**
	 * @param totalCount the totalCount to set
	 */
	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

}
