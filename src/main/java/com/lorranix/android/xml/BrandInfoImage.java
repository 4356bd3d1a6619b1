/*
 * Image subtype tagged with type 10. Only the no-argument constructor sets a size, taken from
 * ProjectUtil's screen width and large-image height.
 */
package com.lorranix.android.xml;

import com.lorranix.android.util.ProjectUtil;

public class BrandInfoImage extends Image implements PreDownloadable {
	
	private static final long serialVersionUID = 7171735214055008383L;
	public static final int BRANDINFO_TYPE = 10;
	
	public BrandInfoImage(){
		this(BRANDINFO_TYPE);
		//Image size follows the screen size.
		setImageHeight(ProjectUtil.getLargeImageSize());
		setImageWidth(ProjectUtil.screenWidth);	
	}

	public BrandInfoImage(int type){
		super(type);
	}
}
