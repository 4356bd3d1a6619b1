/*
 * Read from XML via Simple into the fields inherited from Address plus two optional strings.
 * getDistance reformats on the first read; the other accessors only store and return values.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Extenstion class for address with distance and property id
 * 
 */
@Root(strict = false)
public class PropertyAddress extends Address implements Serializable {

	private static final long serialVersionUID = -5236086075201502711L;

	@Element(name = "distance", required = false)
	private String distance;

	@Element(name = "propId", required = false)
	private String propId;

	public String getDistance() {
		if (distance != null && distance.length() > 3) {
			// Rewrites the field itself: 0.75 becomes 0.7 mi, and later calls keep 0.7 mi since
			// its first three characters are 0.7 again. Values of three characters or fewer return
			// unchanged, without a suffix.
			distance = distance.substring(0,3) + " mi";
		}
		return distance;
	}

	public String getPropId() {
		return propId;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public void setPropId(String propId) {
		this.propId = propId;
	}

}
