package com.lorranix.android.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Replaces the master image with a HomeBrandInfoImage so that it carries home-screen sizing and
 * the CacheEnable marker.
 */
@Root(strict = false)
public class HomeBrandInfo extends BrandingInfo {

	private static final long serialVersionUID = 7155914890961503190L;

	/**
	 * Re-annotated because the binding is declared on the overriding accessor pair.
	 */
	@Override
	@Element(name = "masterImage", required = false, data = false)
	public BrandInfoImage getMasterImage() {
		return masterImage;
	}

	/**
	 * Sets the value of the masterImage property.
	 * 
	 * @param value
	 *            allowed object is {@link BrandInfoImage }
	 * 
	 */
	@Override
	@Element(name = "masterImage", required = false, data = false)
	public void setMasterImage(BrandInfoImage value) {
		// Passing null throws, because the copy constructor reads fields from value.
		this.masterImage = new HomeBrandInfoImage(value);
	}
}
