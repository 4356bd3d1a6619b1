package com.lorranix.android.xml;

/**
 * Image objects that have images downloaded even if they are
 * not in the current view
 */
public class PreDownloadableImage extends Image implements PreDownloadable
{

	private static final long serialVersionUID = 1L;

	/**
	 * Copies each value from the given image; the source must not be null.
	 */
	public PreDownloadableImage(Image image)
	{
		this.xsiType = image.xsiType;
		this.setImageHeight(image.getImageHeight());
		this.setImageWidth(image.getImageWidth());
		this.setType(image.getType());
		this.setLastModifed(image.getLastModifed());
		this.setImageURL(image.getImageURL());
	}

}
