package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A saved search: its type, area, notification settings and the search parameters used to repeat
 * it.
 */
@Root(strict = false)
public class SavedSearch implements Serializable {
	private static final long serialVersionUID = 5819487965050946347L;
	@Element(name = "applicationType", required = false)
	protected String applicationType;
	/**
	 * type is an XML attribute, while the other fields are child elements.
	 */
	@Attribute(name = "type", required = false)
	protected String type;
	@Element(name = "name", required = false)
	protected String name;
	/**
	 * area is the field RecentSearch.equals compares, together with applicationType.
	 */
	@Element(name = "area", required = false)
	protected Address area;
	@Element(name = "notificationSettings", required = false)
	protected NotificationSettings notificationSettings;
	/**
	 * Each searchParam element repeats inline under the root; the list is null when there are
	 * none.
	 */
	@ElementList(entry = "searchParam", inline = true, required = false)
	protected List<SearchParams> searchParamList;
	/**
	 * searchInfo, areaInfo and summary are plain strings as sent by the server.
	 */
	@Element(name = "searchInfo", required = false)
	protected String searchInfo;
	@Element(name = "areaInfo", required = false)
	protected String areaInfo;
	@Element(name = "summary", required = false)
	protected String summary;

	/**
	 * @return the applicationType
	 */
	public String getApplicationType() {
		return applicationType;
	}

	/**
	 * @return the area
	 */
	public Address getArea() {
		return area;
	}

	/**
	 * @return the areaInfo
	 */
	public String getAreaInfo() {
		return areaInfo;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the notificationSettings
	 */
	public NotificationSettings getNotificationSettings() {
		return notificationSettings;
	}

	/**
	 * @return the searchInfo
	 */
	public String getSearchInfo() {
		return searchInfo;
	}

	/**
	 * @return the searchParamList
	 */
	public List<SearchParams> getSearchParamList() {
		return searchParamList;
	}

	/**
	 * @return the summary
	 */
	public String getSummary() {
		return summary;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param applicationType
	 *            the applicationType to set
	 */
	public void setApplicationType(String applicationType) {
		this.applicationType = applicationType;
	}

	/**
	 * @param area
	 *            the area to set
	 */
	public void setArea(Address area) {
		this.area = area;
	}

	/**
	 * @param areaInfo
	 *            the areaInfo to set
	 */
	public void setAreaInfo(String areaInfo) {
		this.areaInfo = areaInfo;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param notificationSettings
	 *            the notificationSettings to set
	 */
	public void setNotificationSettings(
			NotificationSettings notificationSettings) {
		this.notificationSettings = notificationSettings;
	}

	/**
	 * @param searchInfo
	 *            the searchInfo to set
	 */
	public void setSearchInfo(String searchInfo) {
		this.searchInfo = searchInfo;
	}

	/**
	 * @param searchParamList
	 *            the searchParamList to set
	 */
	public void setSearchParamList(List<SearchParams> searchParamList) {
		this.searchParamList = searchParamList;
	}

	/**
	 * @param summary
	 *            the summary to set
	 */
	public void setSummary(String summary) {
		this.summary = summary;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

}
