/*
 * The abstract base of a tree of search pages, result pages and listings. Each node keeps a
 * parent, its index in that parent and a children array sized by capacity. Subclasses supply
 * loadNext, loadPrevious and isEmpty so that ListingCursor can fill nodes lazily. appendChild and
 * setChild give each node a pageOffset, its position in the overall result sequence, by way of the
 * parent's runningOffset. The class also holds the address and display fields shared by all nodes.
 * It downloads images, falling back to a no-photo bitmap. Bitmaps fetched by key go into a static
 * cache that every node shares.
 */
package com.lorranix.android.listing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorranix.android.api.BrandTheme;
import com.lorranix.android.api.DataProvider;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Addresses;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.DisplayBlocks;
import com.lorranix.android.xml.Indicators;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 
 * Model object for any element in the Listing
 * 
 */

public abstract class ListingNode implements Cloneable {
	/**
	 * Built once, the first time the no-argument constructor runs, and then shared by every node;
	 * with this pattern 1234567 formats as "$1,234,567".
	 */
	protected static DecimalFormat priceFormat;
	/**
	 * Keyed by imageKey; setImageKey empties the whole map when it already has more than 7
	 * entries, so it never holds more than 8 bitmaps.
	 */
	protected static final Map<String, Bitmap> imageCache = new HashMap<String, Bitmap>();
	protected static final Map<String, Bitmap> thumbnailCache = new HashMap<String, Bitmap>();

	/**
	 * The length given to the children array when it is first created; changing it later does not
	 * resize an existing array.
	 */
	public int capacity;
	/**
	 * Counts only children added through appendChild, not those placed with setChild.
	 */
	protected int filledCount = 0;
	protected boolean selected;

	public ListingNode parent;
	protected ListingNode[] children;
	public int indexInParent;
	/**
	 * This node's position in the overall sequence of results.
	 */
	protected int pageOffset = 0;
	/**
	 * The next offset to hand out to an appended child; it moves past each child as the child is
	 * added.
	 */
	protected int runningOffset = 0;
	protected double latitude;
	protected double longitude;

	protected String street;
	protected String state;
	protected String zip;
	protected String listingKey;
	protected String summary;
	protected String detail;
	private BrandTheme source;
	protected String note;
	protected String distance;
	protected String contact;
	protected String area;
	protected String city;
	protected String remarks;
	protected String agent;
	protected byte[] imageBytes;
	protected String imageKey;
	protected String altText;
	protected String imageBaseUrl;
	protected DisplayAttributes attributes = null;
	protected DisplayBlocks blocks = null;
	protected Indicators indicators = null;
	protected Indicators extraIndicators = null;
	protected List<String> tags;
	protected Addresses addresses;

	protected boolean premium;
	protected boolean loaded = false;

	/**
	 * This constructor does not run the no-argument one, so a node built this way never
	 * initialises priceFormat. A null copy leaves every field at its default.
	 */
	public ListingNode(ListingNode copy) {
		if (copy == null)
			return;

		source = copy.source;
		listingKey = copy.listingKey;
		summary = copy.summary;
		street = copy.street;
		state = copy.state;
		city = copy.city;
		zip = copy.zip;
		detail = copy.detail;
		agent = copy.agent;
		distance = copy.distance;
		area = copy.area;
		remarks = copy.remarks;
		selected = copy.selected;
		note = copy.note;
		contact = copy.contact;
		latitude = copy.latitude;
		longitude = copy.longitude;
		imageBytes = copy.imageBytes;
		imageKey = copy.imageKey;
		altText = copy.altText;
		imageBaseUrl = copy.imageBaseUrl;
		tags = copy.tags;
		premium = copy.premium;
		// The array is new, but the child objects are shared, and their parent still points to the
		// copied node.
		if (copy.children != null) {
			children = new ListingNode[copy.children.length];
			for (int i = 0; i < copy.children.length; i++)
				children[i] = copy.children[i];
		}
		capacity = copy.capacity;
		filledCount = copy.filledCount;
		parent = copy.parent;
		indexInParent = copy.indexInParent;
		pageOffset = copy.pageOffset;
		runningOffset = copy.runningOffset;
		attributes = copy.attributes;
		blocks = copy.blocks;
		indicators = copy.indicators;
		extraIndicators = copy.extraIndicators;
		loaded = copy.loaded;

	}

	public ListingNode() {
		if (priceFormat == null) {
			priceFormat = (DecimalFormat) NumberFormat.getNumberInstance(
					Locale.ENGLISH);
			priceFormat.applyPattern("$###,###,###");
		}
	}

	public void setCoordinates(double lat, double longitude) {
		latitude = lat;
		this.longitude = longitude;
	}

	/**
	 * Places a child at a fixed slot and does not touch filledCount or runningOffset. With
	 * runningOffset 20 and index 3 the child's pageOffset becomes 23. A null child or an index
	 * outside the array is ignored, although the array is still created.
	 */
	public void setChild(int index, ListingNode child) {
		if (children == null)
			children = new ListingNode[capacity];
		if (child == null || index < 0 || index >= children.length)
			return;
		child.parent = this;
		child.indexInParent = index;
		children[index] = child;
		child.pageOffset = runningOffset + index;
	}

	public Addresses getAddresses() {
		return addresses;
	}

	public void setAddresses(Addresses addresses) {
		this.addresses = addresses;
	}

	public void setSource(BrandTheme source) {
		this.source = source;
	}

	public void setAddress(String street, String city, String state, String zip) {
		this.street = street;
		this.state = state;
		this.city = city;
		this.zip = zip;
	}

	/**
	 * Since filledCount ignores setChild, a node filled by index can be complete and still report
	 * false.
	 */
	public boolean isFull() {
		return children != null && filledCount == capacity;
	}

	public void setLoaded(boolean val) {
		loaded = val;
	}

	/**
	 * Clearing the bytes first forces downloadImage to fetch again instead of returning the cached
	 * copy.
	 */
	public byte[] loadImage(int h, int w) {
		imageBytes = null;
		return downloadImage(h, w);
	}

	public void setCapacity(int amt) {
		capacity = amt;

	}

	/**
	 * Adds a child at the next free slot and drops it silently once capacity is reached. A child
	 * page takes the current running offset and pushes it forward by its own capacity. A leaf
	 * takes one offset. For example, from runningOffset 0, appending a page of capacity 10 gives
	 * it offset 0 and moves the parent to 10; a listing appended next gets offset 10, and the
	 * parent moves to 11.
	 */
	public void appendChild(ListingNode child) {
		if (children == null)
			children = new ListingNode[capacity];
		if (child == null)
			return;
		if (filledCount >= capacity)
			return;
		child.parent = this;
		child.indexInParent = filledCount;
		children[filledCount] = child;
		if (child.getCapacity() > 1) {
			child.pageOffset = runningOffset;
			child.runningOffset = runningOffset;
			runningOffset += child.getCapacity();
		} else {
			child.runningOffset = runningOffset;
			child.pageOffset = runningOffset++;
		}
		filledCount++;
	}

	public byte[] downloadImage(int h, int w) {
		// Sets the default image endpoint and retries once; the second call cannot come back here
		// because the base url is now set.
		if (imageBaseUrl == null) {
			setImageBaseUrl(DataProvider.baseUrl + "PropertyImage.action?");
			return downloadImage(h, w);
		}

		// Fewer than 100 stored bytes are treated as no image, so the image is downloaded again.
		if (imageBytes == null || imageBytes.length < 100) {
			StringBuilder url = new StringBuilder(imageBaseUrl);
			url.append("&height=");
			url.append(h);
			// Width is added only when positive; h 150 and w 200 give
			// "...&height=150&width=200&quality=0.5".
			url.append(w > 0 ? "&width=" + w : "");
			url.append("&quality=");
			url.append("0.5");
			byte[] b = null;
			// At most two attempts, stopping at the first non-empty result.
			for (int i = 0; i < 2; i++) {
				b = DataProvider.downloadBytes(url.toString());
				if (b != null && b.length > 0)
					break;
			}

			// A download of 10 bytes or fewer stores a PNG of the no-photo bitmap instead, scaled
			// only when both sizes are positive. The raw download, possibly null, is still what is
			// returned, so callers see the placeholder only through imageBytes or decodeImage.
			if (b != null && b.length > 10)
				imageBytes = b;
			else {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				Bitmap np = null;
				if (w > 0 && h > 0)
					np = Bitmap.createScaledBitmap(ProjectUtil.noPhotoBitmap,
							w, h, false);
				else
					np = ProjectUtil.noPhotoBitmap;
				np.compress(Bitmap.CompressFormat.PNG, 100, stream);
				imageBytes = stream.toByteArray();
			}
			return b;
		} else
			return imageBytes;
	}

	public void setExtraIndicators(Indicators indicate) {
		extraIndicators = indicate;

	}

	public void setDetail(String text) {
		detail = text;

	}

	public void setPremium(boolean checkpoint) {
		premium = checkpoint;

	}

	public String getTag(int i) {
		if (tags != null) {
			if (tags.size() > i)
				return tags.get(i);
		}
		return null;
	}

	public int getCapacity() {
		return capacity;
	}

	public abstract void loadNext();

	public String getCity() {
		return city != null ? city : "";
	}

	public void setRemarks(String text) {
		remarks = text != null ? text : "";
	}

	public void setSelected(boolean val) {
		selected = val;
	}

	public abstract boolean isEmpty();

	/**
	 * A shallow Object clone, so the children array and every reference field are shared with the
	 * original.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public String getAgent() {
		return agent;
	}

	/**
	 * The key is stored before anything else, so a null key is kept and then the method returns. A
	 * bitmap that fails to download is not cached, so the next call with that key tries again.
	 */
	public void setImageKey(String tag) {
		imageKey = tag;
		if (!imageCache.containsKey(imageKey)) {
			if (tag == null)
				return;
			if (imageCache.size() > 7)
				imageCache.clear();
			Bitmap b = DataProvider.downloadBitmap(tag
					+ ProjectUtil.getHeightParam());
			if (b != null)
				imageCache.put(imageKey, b);
		}
	}

	public boolean isSelected() {
		return selected;
	}

	public void setListingKey(String key) {
		listingKey = key;

	}

	/**
	 * Uses the getters, so a null part shows as an empty string.
	 */
	public String formatAddress() {
		return new StringBuilder(getStreet()).append("\n").append(getCity()).append(", ")
				.append(getState()).append(" ").append(getZip()).toString();
	}

	public boolean isPremium() {
		return premium;
	}

	public String getDetail() {
		return detail != null ? detail : "";
	}

	public String getRemarks() {
		return remarks != null ? remarks : "";
	}

	public BrandTheme getSource() {
		// a node without a brand theme of its own has that of the page it is in
		return source != null || parent == null ? source : parent.getSource();
	}

	public Bitmap getBitmap() {
		return imageCache.get(imageKey);
	}

	public String getImageKey() {
		return imageKey;
	}

	/**
	 * A null or blank value is ignored, so the earlier distance stays. Otherwise the first three
	 * characters are kept and " mi" is added: "12.75" becomes "12. mi". An already formatted "1.2
	 * mi" comes out unchanged, which matters because copyFrom and loadDetails pass getDistance
	 * back in.
	 */
	public void setDistance(String distance) {
		if (distance == null || distance.trim().length() <= 0)
			return;
		if (distance != null)
			distance = distance.substring(0, distance.length() <= 3 ? distance
					.length() : 3);
		this.distance = distance + " mi";
	}

	public Indicators getIndicators() {
		return indicators;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getDistance() {
		return distance != null ? distance : "";
	}

	public Indicators getExtraIndicators() {
		return extraIndicators;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getSummary() {
		return summary != null ? summary : "";
	}

	public String getArea() {
		return area != null ? area : "";
	}

	public DisplayAttributes getAttributes() {
		return attributes;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public DisplayBlocks getBlocks() {
		return blocks;
	}

	public boolean hasTags() {
		return tags != null && !tags.isEmpty();
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public int getTagCount() {
		return tags == null ? 0 : tags.size();
	}

	/**
	 * The bound is capacity, not the array length; the array was sized by capacity when it was
	 * created.
	 */
	public ListingNode getChild(int index) {
		if (index < 0 || children == null || index >= capacity)
			return null;
		return children[index];
	}

	public void setImageBaseUrl(String url) {
		imageBaseUrl = url;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public int getOffset() {
		return pageOffset;
	}

	/**
	 * True when nothing has been appended, even if setChild has filled slots.
	 */
	public boolean hasNoChildren() {
		return children == null || filledCount < 1 || capacity < 1;
	}

	public abstract void loadPrevious();

	/**
	 * Counts occupied slots however they were filled, unlike filledCount; ListingCursor and
	 * ResultPage rely on this count.
	 */
	public int countChildren() {
		if (children == null)
			return 0;
		int filled = 0;
		for (ListingNode child : children)
			if (child != null)
				filled++;
		return filled;
	}

	/**
	 * The height is 75% of the square size, so a size of 200 asks for 150 by 200.
	 */
	public byte[] downloadThumbnail() {
		int square = ProjectUtil.getSquareImageSize();
		int width = square;
		int height = (int) (width * .75f);
		return downloadImage(height, width);
	}

	public String getImageBaseUrl() {
		return imageBaseUrl;
	}

	/**
	 * Returns null when no bytes are held; otherwise this may also decode the no-photo placeholder
	 * stored by downloadImage.
	 */
	public Bitmap decodeImage() {
		return imageBytes != null && imageBytes.length > 0 ? BitmapFactory
				.decodeByteArray(imageBytes, 0, imageBytes.length) : null;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setAttributes(DisplayAttributes data) {
		attributes = data;

	}

	public void setBlocks(DisplayBlocks info) {
		blocks = info;

	}

	public void setIndicators(Indicators value) {
		indicators = value;

	}

	public double getLongitude() {
		return longitude;
	}

	public String getPrice() {
		return attributes != null ? attributes.getDisplayPrice() : "";
	}

	public String getContact() {
		return contact != null ? contact : "";
	}

	public String getStreet() {
		return street != null ? street : "";
	}

	public String getState() {
		return state != null ? state : "";
	}

	public String getZip() {
		return zip != null ? zip : "";
	}

	public void addTag(String type) {
		if (tags == null)
			tags = Collections.synchronizedList(new ArrayList<String>());
		tags.add(type);
	}

	/**
	 * The listing key is taken from other's listing key. The image
	 * bytes are deep-copied, while attributes, blocks and indicators stay shared.
	 */
	public void copyFrom(ListingNode other) {

		setAddress(other.getStreet(), other.getCity(), other.getState(),
				other.getZip());
		setDistance(other.getDistance());
		setArea(other.getArea());
		setListingKey(other.listingKey);
		setSummary(other.getSummary());
		setRemarks(other.getRemarks());
		setContact(other.getContact());
		setDetail(other.getDetail());
		setCoordinates(other.getLatitude(), other.getLongitude());
		setImageBaseUrl(other.imageBaseUrl);
		setAttributes(other.getAttributes());
		setBlocks(other.getBlocks());
		setExtraIndicators(other.getExtraIndicators());
		setIndicators(other.getIndicators());
		premium = other.premium;
		if (other.imageBytes!=null) {
			imageBytes = new byte[other.imageBytes.length];
			System.arraycopy(other.imageBytes, 0, imageBytes, 0, other.imageBytes.length);
			
		}
		imageKey = other.imageKey;
		selected = other.selected;
		loaded = other.loaded;
		// The offsets are copied, but parent, children and indexInParent are not, so the node
		// keeps its own place in the tree.
		runningOffset = other.runningOffset;
		pageOffset = other.pageOffset;
	}

}
