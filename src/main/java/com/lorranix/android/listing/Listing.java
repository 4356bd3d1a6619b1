/*
 * A leaf of the listing tree that starts as an unloaded placeholder and fills itself on demand.
 * loadDetails asks ListingLoader for a fresh Listing by this listing's url and the search id of
 * the enclosing SearchPage. It then copies that result's fields into this object and marks it
 * fetched. Both navigation hooks, loadNext and loadPrevious, just call loadDetails, so a
 * ListingCursor that steps onto an empty listing fills it in. A failed lookup leaves the fields as
 * they were and only raises the failed flag.
 */
package com.lorranix.android.listing;

import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.DisplayBlocks;
import com.lorranix.android.xml.PropertyData;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * A listing node with full listing information
 * 
 */
public class Listing extends ListingNode {

	private DisplayBlocks previewBlocks;
	private String agentName;
	private String status;
	private String listingUrl;
	private PropertyData propertyData;
	private String bathrooms;
	private String bedrooms;
	private String squareFootage;
	private String bathExtra;
	/**
	 * Each entry is a two-element array of url then title; loadDetails swaps these lists by
	 * reference for those of the fetched listing.
	 */
	public List<String[]> photos = new ArrayList<String[]>();
	public List<String[]> attachments = new ArrayList<String[]>();
	private boolean fetched;
	private String name;
	private boolean failed;

	/**
	 * A new node's pageOffset is still 0, so its running offset starts at 0 too.
	 */
	public Listing(boolean loaded) {
		this.fetched = loaded;
		failed = false;
		runningOffset = pageOffset;
	}

	public PropertyData getPropertyData() {
		return propertyData;
	}

	public String getName() {
		return name != null ? name : "";
	}

	public String formatBedsBaths() {
		StringBuilder sb = new StringBuilder();
		// Yields an empty string only when both counts are exactly "0"; for example bedrooms "3",
		// bathrooms "2" and bathExtra "1" give "3 Beds, 2+ Baths".
		if (!("0".equals(bedrooms) && "0".equals(bathrooms))) {
			sb.append(bedrooms);
			sb.append(" Beds, ");
			sb.append(bathExtra != null && !bathExtra.equals("") ? bathrooms
					+ "+" : bathrooms);
			sb.append(" Baths");
		}
		return sb.toString();
	}

	public String getSquareFootage() {
		return squareFootage != null ? squareFootage : "";
	}

	public String getAgent() {
		return agentName != null ? agentName : "";
	}

	public String getListingUrl() {
		return listingUrl;
	}

	public ListingCursor getCursor() {
		return new ListingCursor(this);
	}

	public boolean hasFailed() {
		return failed;
	}

	public void clearFailure() {
		failed = false;

	}

	public void loadDetails() {
		// With no enclosing search page the lookup is made with search id -1.
		SearchPage result = ProjectUtil.findParentSearchResult(this);
		Listing refresh = ListingLoader.findListing(listingUrl,
				result != null ? result.getSearchId() : -1);
		// On failure nothing is copied and fetched keeps its value, so isEmpty still reports true
		// and a later move can try again.
		if (refresh == null || ListingLoader.hasError()) {
			failed = true;
			return;
		}
		failed = false;
		setAddress(refresh.getStreet(), refresh.getCity(), refresh.getState(),
				refresh.getZip());
		setRoomCounts(refresh.bedrooms, refresh.bathrooms, refresh.bathExtra,
				refresh.listingKey);
		setNote(refresh.note);
		setSquareFootage(refresh.getSquareFootage());
		setRemarks(refresh.getRemarks());
		setDistance(refresh.getDistance());
		setArea(refresh.getArea());
		setName(refresh.getName());
		setAgent(refresh.getAgent());
		setAttributes(refresh.getAttributes());
		previewBlocks = refresh.previewBlocks;
		setCoordinates(refresh.getLatitude(), refresh.getLongitude());
		// Photos, attachments and tags are shared with the fetched object rather than copied.
		photos = refresh.photos;
		attachments = refresh.attachments;
		tags = refresh.tags;
		imageKey = refresh.imageKey;
		summary = refresh.summary;
		setSource(refresh.getSource());
		extraIndicators = refresh.getExtraIndicators();
		this.propertyData = refresh.getPropertyData();
		this.premium = refresh.isPremium();
		status = refresh.status;
		// A contact already set on this listing is kept; only an empty one is taken from the
		// fetched data.
		if (this.contact == null || contact.equals(""))
			this.setContact(refresh.getContact());
		// Setting fetched makes isEmpty false, which stops ListingCursor from loading this listing
		// again.
		fetched = true;
	}

	public String getStatus() {
		return status;
	}

	@Override
	public void loadNext() {
		loadDetails();
	}

	public void setPropertyData(PropertyData data) {
		propertyData = data;

	}

	public void addPhoto(String url, String title) {
		if (photos == null) {
			photos = new ArrayList<String[]>();
		}
		photos.add(new String[] { url, title });
	}

	/**
	 * When photos is null the given list itself is adopted, so later additions here also show up
	 * in the caller's list.
	 */
	public void addPhotos(List<String[]> photoLists) {
		if (photos == null) {
			photos = photoLists;
		} else {
			for (int i = 0; i < photoLists.size(); i++) {
				photos.add(photoLists.get(i));
			}
		}
	}

	@Override
	public void loadPrevious() {
		loadDetails();
	}

	public void setPreviewBlocks(DisplayBlocks info) {
		previewBlocks = info;

	}

	public void addAttachment(String url, String title) {
		attachments.add(new String[] { url, title });

	}

	public void setRoomCounts(String bedrooms, String bathrooms,
			String bathExtra, String listingKey) {

		this.bedrooms = bedrooms;
		this.listingKey = listingKey;
		this.bathrooms = bathrooms;
		this.bathExtra = bathExtra;
	}

	@Override
	public boolean isEmpty() {
		// Emptiness means not yet fetched, not having no children; a leaf never has children.
		return !fetched;
	}

	public void setFetched(boolean loaded) {
		this.fetched = loaded;

	}

	public void setName(String name) {
		this.name = name;

	}

	public void setListingUrl(String url) {
		listingUrl = url;
	}

	public void setSquareFootage(String value) {
		squareFootage = value;

	}

	public void setAgent(String name) {
		this.agentName = name;

	}

	public void setStatus(String value) {
		status = value;

	}

	@Override
	public String getPrice() {
		return attributes != null ? attributes.getDisplayPrice() : "";
	}
 

}
