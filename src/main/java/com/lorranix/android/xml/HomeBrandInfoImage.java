/*
 * Brand image sized for home display: full screen width and the large image height from
 * ProjectUtil, tagged for caching through CacheEnable.
 */
package com.lorranix.android.xml;

import com.lorranix.android.util.ProjectUtil;

import org.simpleframework.xml.Root;

@Root(strict = false)
public class HomeBrandInfoImage extends BrandInfoImage implements CacheEnable {
	/**
	 * The Constant BRANDINFO_TYPE.
	 */
	public static final int BRANDINFO_TYPE = 11;
	private static final long serialVersionUID = 1L;

	public HomeBrandInfoImage() {
		super(BRANDINFO_TYPE);
		setImageHeight(ProjectUtil.getLargeImageSize());
		setImageWidth(ProjectUtil.screenWidth);
	}

	/**
	 * Runs the default constructor first so the size is set, then copies the source's image, URL,
	 * timestamp, type and xsiType; a null source throws.
	 */
	public HomeBrandInfoImage(BrandInfoImage image) {
		this();

		this.image = image.image;
		this.imageURL = image.imageURL;
		this.lastModifed = image.lastModifed;
		this.type = image.type;
		this.xsiType = image.xsiType;
	}

}
