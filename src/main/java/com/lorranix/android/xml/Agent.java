package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Agent record; every element is optional, so any field may be null.
 */
@Root(strict=false)
public class Agent  implements Serializable {

	private static final long serialVersionUID = 1L;
	@Element(name = "agentId", required = false)
	private String agentId;
	@Element(name = "officeId", required = false)
	private String officeId;
	@Element(name = "agentName", required = false)
	private String agentName;
	@Element(name = "agentOfficePhone", required = false)
	private String agentOfficePhone;
	@Element(name = "agentMobilePhone", required = false)
	private String agentMobilePhone;
	@Element(name = "agentEmail", required = false)
	private String agentEmail;
	@Element(name = "address", required = false)
	private Address address;
	@Element(name = "officeName", required = false)
	private String officeName;	
	@Element(name = "images", required = false)
	private PropImagesPot agentImages;
	@Element(name = "detailView", required = false)
	private String webURL;
	@Element(name = "distance", required = false)
	private String distance;
	
	
	/**
	 * @return the address
	 */
	public Address getAddress() {
		return address;
	}
	/**
	 * @return the agentEmail
	 */
	public String getAgentEmail() {
		return agentEmail;
	}
	/**
	 * @return the agentId
	 */
	public String getAgentId() {
		return agentId;
	}

	/**
	 * @return the agentImages
	 */
	public PropImagesPot getAgentImages() {
		return agentImages;
	}
	/**
	 * @return the agentMobilePhone
	 */
	public String getAgentMobilePhone() {
		return agentMobilePhone;
	}
	/**
	 * @return the agentName
	 */
	public String getAgentName() {
		return agentName;
	}
	/**
	 * @return the agentOfficePhone
	 */
	public String getAgentOfficePhone() {
		return agentOfficePhone;
	}
	/**
	 * @return the distance
	 */
	public String getDistance() {
		// Keeps at most the first three characters and adds " mi", e.g. "12.345" becomes "12. mi"
		// and "5" becomes "5 mi". Null or blank values are returned unchanged.
		if(this.distance!=null && this.distance.trim().length()>0){
			return this.distance.substring(0,this.distance.length()> 3 ? 3 : this.distance.length())+" mi";
		}
		return distance;
	}
	/**
	 * @return the officeId
	 */
	public String getOfficeId() {
		return officeId;
	}
	/**
	 * @return the officeName
	 */
	public String getOfficeName() {
		return officeName;
	}
	/**
	 * @return the webURL
	 */
	public String getWebURL() {
		return webURL;
	}
	/**
	 * @param address the address to set
	 */
	public void setAddress(Address address) {
		this.address = address;
	}
	/**
	 * @param agentEmail the agentEmail to set
	 */
	public void setAgentEmail(String agentEmail) {
		this.agentEmail = agentEmail;
	}
	/**
	 * @param agentId the agentId to set
	 */
	public void setAgentId(String agentId) {
		this.agentId = agentId;
	}
	/**
	 * @param agentImages the agentImages to set
	 */
	public void setAgentImages(PropImagesPot agentImages) {
		this.agentImages = agentImages;
	}
	/**
	 * @param agentMobilePhone the agentMobilePhone to set
	 */
	public void setAgentMobilePhone(String agentMobilePhone) {
		this.agentMobilePhone = agentMobilePhone;
	}
	/**
	 * @param agentName the agentName to set
	 */
	public void setAgentName(String agentName) {
		this.agentName = agentName;
	}
	/**
	 * @param agentOfficePhone the agentOfficePhone to set
	 */
	public void setAgentOfficePhone(String agentOfficePhone) {
		this.agentOfficePhone = agentOfficePhone;
	}
	/**
	 * @param distance the distance to set
	 */
	public void setDistance(String distance) {
		this.distance = distance;
	}
	
	/**
	 * @param officeId the officeId to set
	 */
	public void setOfficeId(String officeId) {
		this.officeId = officeId;
	}
	/**
	 * @param officeName the officeName to set
	 */
	public void setOfficeName(String officeName) {
		this.officeName = officeName;
	}
	/**
	 * @param webURL the webURL to set
	 */
	public void setWebURL(String webURL) {
		this.webURL = webURL;
	}
}
