/*
 * Maps an office element from XML, via Simple, onto text fields plus nested image and address
 * objects. Unknown elements are ignored and every mapped element is optional, so absent ones leave
 * fields null. Only getDistance changes its value on the way out; other accessors return or assign
 * fields unchanged.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Office object returned from the api
 */
@Root(strict = false)
public class Office implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "officeName", required = false)
	private String officeName;

	@Element(name = "officeId", required = false)
	private String officeId;

	@Element(name = "distance", required = false)
	private String distance;

	@Element(name = "officeEmail", required = false)
	private String officeEmail;

	@Element(name = "officePhone", required = false)
	private String officePhone;

	@Element(name = "images", required = false)
	private PropImagesPot officeImages;

	@Element(name = "address", required = false)
	private Address address;

	/**
	 * The XML element detailView is exposed as webURL.
	 */
	@Element(name = "detailView", required = false)
	private String webURL;

	public Address getAddress() {
		return address;
	}

	public String getDistance() {
		// Null or blank values skip formatting and come back unchanged. The blank check trims, but
		// the substring below works on the untrimmed text.
		if (distance != null && distance.trim().length() > 0) {
			// Keeps at most the first three characters and appends a mile suffix: 1.234 becomes
			// 1.2 mi and 5 becomes 5 mi. The stored field is left as it was.
			return distance.substring(0,distance.length()<=3?distance.length():3) + " mi";
		}
		return distance;
	}

	public String getOfficeEmail() {
		return officeEmail;
	}

	public String getOfficeId() {
		return officeId;
	}

	public PropImagesPot getOfficeImages() {
		return officeImages;
	}

	public String getOfficeName() {
		return officeName;
	}

	public String getOfficePhone() {
		return officePhone;
	}

	public String getWebURL() {
		return webURL;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public void setOfficeEmail(String officeEmail) {
		this.officeEmail = officeEmail;
	}

	public void setOfficeId(String officeId) {
		this.officeId = officeId;
	}

	public void setOfficeImages(PropImagesPot officeImages) {
		this.officeImages = officeImages;
	}

	public void setOfficeName(String officeName) {
		this.officeName = officeName;
	}

	public void setOfficePhone(String officePhone) {
		this.officePhone = officePhone;
	}

	public void setWebURL(String webURL) {
		this.webURL = webURL;
	}
}
