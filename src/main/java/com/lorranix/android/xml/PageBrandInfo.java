package com.lorranix.android.xml;

import org.simpleframework.xml.Root;

/**
 * Extenstion for BrandingInfo for the use on pages, since it contains all
 * properties of BrandingInfo there is no additional fiedlds
 */
@Root(strict = false)
public class PageBrandInfo extends BrandingInfo {

	/**
	 * Adds no fields; exists so pages can bind the same elements under its own type.
	 */
	private static final long serialVersionUID = 7155914890961503190L;

}
