/*
 * Keeps a list of image URLs read from XML and a parallel array caching downloaded bytes per
 * index. A lookup allocates the cache on first use and returns the cached bytes for an index when
 * present. Otherwise it downloads from that URL through DataProvider, stores the result and
 * decodes a Bitmap; the cache-only variant never downloads. Only bytes are cached, so every call
 * decodes a new Bitmap.
 */
package com.lorranix.android.xml;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorranix.android.api.DataProvider;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/** 
 * Holds image URLs and caches the downloaded image bytes
 */
@Root(strict = false) 
public class PropImagesPot implements Serializable
{

	private static final long serialVersionUID = 4321422535120072839L; 

	/**
	 * Inline, so each imageUrl element sits directly inside the enclosing element with no wrapper.
	 */
	@ElementList(entry = "imageUrl", inline = true)
	protected List<String> imageURLList;

	/**
	 * Slot i caches the bytes for imageURLList entry i; a null slot means not yet fetched.
	 */
	protected byte [][] imagesByteData;
	
	// Nothing is written or read on Java serialization
	private void readObject(ObjectInputStream in)
	{
		
	}

	private void writeObject(ObjectOutputStream in)
	{

	}

	public Bitmap getImageAt(int index)
	{
		Bitmap imageB = null;
		if(imagesByteData == null && imageURLList != null)
		{
			imagesByteData = new byte[imageURLList.size()][];
		}
		byte[] imageDate = index < imagesByteData.length ? imagesByteData[index] : null;
		if (imageDate == null && index < imageURLList.size() && imageURLList.get(index) != null)
		{
			StringBuilder sb = new StringBuilder(imageURLList.get(index));
			imageDate = DataProvider.downloadBytes(sb.toString());
		}
		// A null download result is not stored, so the same index is fetched again on the next
		// call.
		if (imageDate != null){
			imagesByteData[index] = imageDate;
			return BitmapFactory.decodeByteArray(imageDate, 0, imageDate.length);
		}
		return imageB;
	}
	public Bitmap getImageAt(int index, int width)
	{
		Bitmap imageB = null;
		if(imagesByteData == null && imageURLList != null)
		{
			imagesByteData = new byte[imageURLList.size()][];
		}
		byte[] imageDate = index < imagesByteData.length ? imagesByteData[index] : null;
		if (imageDate == null && index < imageURLList.size() && imageURLList.get(index) != null)
		{
			// For width 400 the request adds &height=300&width=400&quality=0.5, since height is 75
			// percent of width truncated to an int.
			StringBuilder sb = new StringBuilder(imageURLList.get(index)).append("&height=").append( (int)(width * .75f)).append("&width=").append(width).append("&quality=").append("0.5");
			imageDate = DataProvider.downloadBytes(sb.toString());
		}
		if (imageDate != null){
			// The slot is shared with the other overloads, so bytes fetched at one width are what
			// later calls for that index get, whatever width they pass.
			imagesByteData[index] = imageDate;
			return BitmapFactory.decodeByteArray(imageDate, 0, imageDate.length);
		}
		return imageB;
	}
	
	// without download only cached bytes are used, so width is ignored
	public Bitmap getImageAt(int index, boolean shouldDownload, int width)
	{
		Bitmap imageB = null;
		if(shouldDownload)
		{
			return getImageAt(index, width);
		}
		byte[] imageDate = imagesByteData != null && index < imagesByteData.length ? imagesByteData[index] : null; 
		if (imageDate != null)
		{
			return BitmapFactory.decodeByteArray(imageDate, 0, imageDate.length);
		}
		return imageB;
	}

	public List<String> getImageURLList()
	{
		return imageURLList;
	}

	public void setImageURLList(List<String> imageURLList)
	{
		this.imageURLList = imageURLList;
	}
	
	
}
