/*
 * Maps one property listing from XML via Simple. Address parts, room counts, size, coordinates,
 * distance, price and image count are kept as raw strings, and there are nested objects for map
 * icon, info, header list, detail, courtesy, comparable properties and display data. The root is
 * non-strict and every element optional, so unknown elements are ignored and missing ones leave
 * fields null. Only getBasicDisplay derives a value, a beds and baths line; every other accessor
 * returns or assigns a field unchanged.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Properties xml object
 * 
 */
@Root(strict = false)
public class Property implements Serializable {

	private static final long serialVersionUID = 8168837277231692995L;

	/**
	 * propId and nextPropId are kept as opaque strings; nothing here resolves the next one.
	 */
	@Element(name = "propId", required = false)
	private String propId;

	@Element(name = "nextPropId", required = false)
	private String nextPropId;

	@Element(name = "unit", required = false)
	private String unit;

	@Element(name = "city", required = false)
	private String city;

	@Element(name = "state", required = false)
	private String state;

	@Element(name = "street", required = false)
	private String street;

	@Element(name = "zip", required = false)
	private String zip;

	@Element(name = "county", required = false)
	private String county;

	/**
	 * Room counts stay strings; getBasicDisplay compares them with the literal text "0", not
	 * numerically.
	 */
	@Element(name = "beds", required = false)
	private String beds;

	@Element(name = "fullBaths", required = false)
	private String fullBaths;

	@Element(name = "halfBaths", required = false)
	private String halfBaths;

	@Element(name = "housesize", required = false)
	private String housesize;

	@Element(name ="mapIcon", required = false)
	private MapIcon mapIcon;

	/**
	 * Coordinates are text as received and are not parsed or range-checked here.
	 */
	@Element(name = "latitude", required = false)
	private String latitude;

	@Element(name = "longitude", required = false)
	private String longitude;

	/**
	 * distance and distanceDisplay are two separate elements; neither is derived from the other in
	 * this class.
	 */
	@Element(name = "distance", required = false)
	private String distance;
	
	@Element(name = "distanceDisplay", required = false)
	private String distanceDisplay;

	@Element(name = "listPrice", required = false)
	private String listPrice;

	/**
	 * Image count is text, not an int, so callers must parse it themselves.
	 */
	@Element(name = "imageCount", required = false)
	private String imageCount;
	
	@Element(name = "showWatermark", required = false)
	private String showWatermark;

	@Element(name = "summary", required = false)
	private String summary;

	/**
	 * Several element names differ from their fields: propertyInfo maps to info, headerlist to
	 * propertyData, propertyDetail to details and comparableProperties to compareProp.
	 */
	@Element(name = "propertyInfo", required = false)
	private PropertyInfo info;

	@Element(name = "headerlist", required = false)
	private PropertyData propertyData;

	@Element(name = "propertyDetail", required = false)
	private PropertyDetail details;

	@Element(name = "courtesy", required = false)
	private Courtesy courtesy;

	@Element(name = "comparableProperties", required = false)
	private CompareProp compareProp;

	@Element(name = "applicationType", required = false)
	private String applicationType;
	
	@Element(name = "phoneNumber", required = false)
	private String phoneNumber;
	
	/**
	 * The display fields are protected, unlike the private ones above, so subclasses and classes
	 * in this package can read them without the getters.
	 */
	@Element(name = "displayAttributes", required = false)
	protected DisplayAttributes displayAttributes;
	
	@Element(name = "indicators", required = false)
	protected Indicators indicators;
	
	@Element(name = "displayblocks", required = false)
	protected DisplayBlocks displayBlocks;
	
	public String getApplicationType()
	{
		return applicationType;
	}
	
	public String getBasicDisplay()
	{
		StringBuilder sb = new StringBuilder();
		// Builds text unless beds and fullBaths are both exactly "0", in which case an empty
		// string is returned.
		if((!"0".equals(beds)) || (!"0".equals(fullBaths)) )
		{
			sb.append(beds);
			sb.append(" Beds, ");
			// Half baths are joined after a dot when present and non-empty. Beds 3, fullBaths 2
			// and halfBaths 1 give "3 Beds, 2.1 Baths"; with halfBaths null or empty the result is
			// "3 Beds, 2 Baths".
			sb.append((halfBaths !=null && !halfBaths.equals(""))? fullBaths +"."+halfBaths : fullBaths).append(" Baths");
		}
		return sb.toString();
	}

	public String getBeds() {
		return beds;
	}

	public String getCity() {
		return city;
	}

	public CompareProp getCompareProp() {
		return compareProp;
	}

	public String getCounty() {
		return county;
	}

	public Courtesy getCourtesy() {
		return courtesy;
	}

	public PropertyDetail getDetails() {
		return details;
	}
	
	public DisplayAttributes getDisplayAttributes()
	{
		return displayAttributes;
	}
	
	public DisplayBlocks getDisplayBlocks()
	{
		return displayBlocks;
	}
	
	
	/**
	 * Returned exactly as parsed, without the three-character cut and mile suffix that Office and
	 * PropertyAddress apply to their distance.
	 */
	public String getDistance() {
		return distance;
	}


	public String getDistanceDisplay()
	{
		return distanceDisplay;
	}


	public String getFullBaths() {
		return fullBaths;
	}

	public String getHalfBaths() {
		return halfBaths;
	}

	public String getHousesize() {
		return housesize;
	}

	public String getImageCount() {
		return imageCount;
	}

	public Indicators getIndicators()
	{
		return indicators;
	}
	
	public PropertyInfo getInfo() {
		return info;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getListPrice() {
		return listPrice;
	}

	public String getLongitude() {
		return longitude;
	}
	
	public MapIcon getMapIcon() {
		return mapIcon;
	}

	public String getNextPropId() {
		return nextPropId;
	}
	
	public String getPhoneNumber()
	{
		return phoneNumber;
	}

	public String getPropId() {
		return propId;
	}
	
	public PropertyData getPropertyData() {
		return propertyData;
	}
	
	/**
	 * Returned as the raw string; no conversion to a boolean happens here.
	 */
	public String getShowWatermark()
	{
		return showWatermark;
	}

	public String getState() {
		return state;
	}

	public String getStreet() {
		return street;
	}

	public String getSummary() {
		return summary;
	}
	public String getUnit() {
		return unit;
	}
	
	
	public String getZip() {
		return zip;
	}

	/**
	 * Setters assign without validation, accepting null and any text, and do not touch related
	 * fields.
	 */
	public void setApplicationType(String applicationType)
	{
		this.applicationType = applicationType;
	}

	public void setBeds(String beds) {
		this.beds = beds;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setCompareProp(CompareProp compareProp) {
		this.compareProp = compareProp;
	}

	public void setCounty(String county) {
		this.county = county;
	}

	public void setCourtesy(Courtesy courtesy) {
		this.courtesy = courtesy;
	}

	public void setDetails(PropertyDetail details) {
		this.details = details;
	}
	
	public void setDisplayAttributes(DisplayAttributes displayAttributes)
	{
		this.displayAttributes = displayAttributes;
	}
	
	public void setDisplayBlocks(DisplayBlocks displayBlocks)
	{
		this.displayBlocks = displayBlocks;
	}
	

	public void setDistance(String distance) {
		this.distance = distance;
	}


	public void setDistanceDisplay(String distanceDisplay)
	{
		this.distanceDisplay = distanceDisplay;
	}

	public void setFullBaths(String fullBaths) {
		this.fullBaths = fullBaths;
	}

	public void setHalfBaths(String halfBaths) {
		this.halfBaths = halfBaths;
	}

	public void setHousesize(String housesize) {
		this.housesize = housesize;
	}

	public void setImageCount(String imageCount) {
		this.imageCount = imageCount;
	}

	public void setIndicators(Indicators indicators)
	{
		this.indicators = indicators;
	}
	
	public void setInfo(PropertyInfo info) {
		this.info = info;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public void setListPrice(String listPrice) {
		this.listPrice = listPrice;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public void setMapIcon(MapIcon mapIcon) {
		this.mapIcon = mapIcon;
	}

	/**
	 * No link is kept between propId and nextPropId; each setter changes only its own field.
	 */
	public void setNextPropId(String nextPropId) {
		this.nextPropId = nextPropId;
	}
	
	public void setPhoneNumber(String phoneNumber)
	{
		this.phoneNumber = phoneNumber;
	}

	public void setPropId(String propId) {
		this.propId = propId;
	}

	public void setPropertyData(PropertyData propertyData) {
		this.propertyData = propertyData;
	}

	public void setShowWatermark(String showWatermark)
	{
		this.showWatermark = showWatermark;
	}
	
	
	public void setState(String state) {
		this.state = state;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}


}
