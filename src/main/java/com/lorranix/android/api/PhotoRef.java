/*
 * Holds one photo's url, position and title, which are fixed when it is built, plus a caption and
 * a thumbnail that stay null until their setters are called.
 */
package com.lorranix.android.api;

import com.lorranix.android.xml.SavedPropThumbImage;

/**
 * 
 * Contains the photo url, position, title and an optional caption and thumbnail
 * 
 */
public class PhotoRef {
	private String url;
	private int position;
	private String title;
	private String caption;
	private SavedPropThumbImage thumbnail;
	

	public PhotoRef(String url, int position, String title) {
		super();
		this.url = url;
		this.position = position;
		this.title = title;
	}

	/**
	 * The thumbnail is only stored and returned here; nothing in this class creates or loads it.
	 */
	public SavedPropThumbImage getThumbnail() {
		return thumbnail;
	}
	public void setThumbnail(SavedPropThumbImage thumbnail) {
		this.thumbnail = thumbnail;
	}
	public void setCaption(String caption) {
		this.caption = caption;
	}
	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public int getPosition() {
		return position;
	}
	public String getCaption() {
		return caption;
	}
	
}
