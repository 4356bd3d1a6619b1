/*
 * Image subtype for agent photos. It is tagged with type 13, and the no-argument constructor sizes
 * it to a 100 dp square with ProjectUtil.dpToPx; the typed constructor sets no size.
 */
package com.lorranix.android.xml;

import com.lorranix.android.util.ProjectUtil;

/**
 * Object for Agent Photo
 *
 */
public class AgentPhoto extends Image implements CacheEnable, PreDownloadable{

	private static final long serialVersionUID = 1L;
	public static final int AGENT_PHOTO_TYPE = 13;
	
	public AgentPhoto(){
		this(AGENT_PHOTO_TYPE);
		setImageHeight(ProjectUtil.dpToPx(100.0F));
		setImageWidth(ProjectUtil.dpToPx(100.0F));
	}
	/**
	 * 
	 * @param type
	 */
	public AgentPhoto(int type){
		super(type);		
	}
	
	/**
	 * Turns any Image into an agent photo: it keeps the source's xsiType, last-modified value and
	 * URL, but forces type 13 and the 100 dp size.
	 */
	public AgentPhoto(Image img){
		super();
		xsiType = img.xsiType;
		setImageHeight(ProjectUtil.dpToPx(100.0F));
		setImageWidth(ProjectUtil.dpToPx(100.0F));
		this.setType(AGENT_PHOTO_TYPE);		
		super.setLastModifed(img.getLastModifed());
		super.setImageURL(img.getImageURL());		
	}
}
