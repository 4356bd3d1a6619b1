/*
 * Thumbnail image for a saved property whose size is fixed each time its URL is set.
 */
package com.lorranix.android.xml;

import com.lorranix.android.util.ProjectUtil;

import org.simpleframework.xml.Element;

public class SavedPropThumbImage extends Image implements PreDownloadable{
	public static final int ICON_HEIGHT = 80;
	public static final int ICON_WIDTH = 80;
	private static final long serialVersionUID = 1L;
	/* (non-Javadoc)
	 * @see com.lorranix.android.xml.Image#setImageURL(java.lang.String)
	 */
	@Override
	public void setImageURL(String imageURL) {
		setImageHeight( ProjectUtil.dpToPx(80.0F));
		setImageWidth(ProjectUtil.dpToPx(80.0F));
		// Height and width are both set to dpToPx(80.0F) before the URL is passed on to Image.
		super.setImageURL(imageURL);
	}

}
