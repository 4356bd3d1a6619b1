package com.lorranix.android.xml;

import com.lorranix.android.util.ProjectUtil;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Loading and all Address related information in this object from
 * XML.
 */
@Root(strict=false)
public class Address implements Serializable{
	
	private static final long serialVersionUID = 4285024733499823849L;
	@Element(name = "fullAddress", required = false)
	private String displayAddress;
	@Element(name = "street", required = false)
	private String street;
	@Element(name = "city", required = false)
	private String city;
	@Element(name = "state", required = false)
	private String state;
	@Element(name = "zip", required = false)
	private String zip;
	@Element(name = "latitude", required = false)
	private String lat;
	@Element(name = "longitude", required = false)
	private String lon;	
	@Element(name = "county", required = false)
	private String county;
	
	public Address(){
		
	}
	
	/**
	 * Builds an Address from a platform geocoder result; every line index below count is read.
	 */
	public Address(android.location.Address googleloc){
		
		int count = googleloc.getMaxAddressLineIndex() + 1;
		String streetaddress=null;
		// The street is taken only when there are at least two address lines, so single-line
		// results leave it null.
		if (count > 1 ) {
			streetaddress=googleloc.getAddressLine(0);
			if(streetaddress!=null){
				this.setStreet(streetaddress);				
			}
		}
		
		StringBuilder address = new StringBuilder();
		
		for (int i = 0; i < count; i++) {			
			String addr = googleloc.getAddressLine(i);
			if(addr==null){
				addr = "";
			}else{
				// Lines are joined with commas and no trailing comma, e.g. "1 Main St" and
				// "Springfield, IL 62701" give "1 Main St,Springfield, IL 62701".
				addr = addr+ ((i+1) < count ? "," : "");	
			}
			address.append(addr);
		}
		this.displayAddress = address.toString();
		this.setCity(googleloc.getLocality());
		this.setZip(googleloc.getPostalCode());
		this.setState(googleloc.getAdminArea());
		// The country code is stored in the county field.
		this.setCounty(googleloc.getCountryCode());
		this.setLat(""+googleloc.getLatitude());
		this.setLon(""+googleloc.getLongitude());
		
		String zipdetailadd = null;
		if(googleloc!=null && count > 1){
			// Reads the line before the last (country) line, e.g. "Springfield, IL 62701";
			// skipped for a single-line result.
			zipdetailadd = googleloc.getAddressLine(count -2);
		}
		try{
		// Overrides the admin-area state with the first two characters after the last comma, e.g.
		// "Springfield, IL 62701" gives "IL".
		if(zipdetailadd!=null && zipdetailadd.contains(",")){
			zipdetailadd = zipdetailadd.substring(zipdetailadd.lastIndexOf(",") + 1).trim();
			this.setState(zipdetailadd.substring(0, 2));
		}
		}catch(Exception ex){
			
		}
	}
	
	/**
	 * Copy constructor; a null source leaves every field null. county is copied but ignored by
	 * equals and hashCode.
	 */
	public Address(Address address) {
		if(address==null){
			return;
		}
		this.state = address.state;
		this.city = address.city;
		this.county = address.county;
		this.zip = address.zip;
		this.street = address.street;
		this.lat = address.lat;
		this.lon = address.lon;
		this.displayAddress = address.displayAddress;
	}

	/**
	 * No additional test been performed for null vs ""
	 */
	@Override
	public boolean equals(Object obj) {
		boolean flag = false;
		if(obj==null){
			flag = false;
		}else if(obj==this){
			flag = true; //equals for both objects
		}else if(this.getClass() !=obj.getClass()){
			flag = false;
		}else{			
			Address obj2 = (Address)obj;
			// Null-safe comparison of each field; county is not compared, so two addresses
			// differing only there are equal.
			flag = (this.lat!=null?this.lat.equals(obj2.lat):obj2.lat==lat) && 
			(this.lon!=null?this.lon.equals(obj2.lon):obj2.lon==lon) &&
			(this.street!=null?this.street.equals(obj2.street):obj2.street==street) &&
			(this.city!=null?this.city.equals(obj2.city):obj2.city==city) &&
			(this.state!=null?this.state.equals(obj2.state):obj2.state==state) &&
			(this.zip!=null?this.zip.equals(obj2.zip):obj2.zip==zip) &&
			(this.displayAddress!=null?this.displayAddress.equals(obj2.displayAddress):obj2.displayAddress==this.displayAddress);
		}
		return flag;
	}

	/**
	 * @return the city
	 */
	public String getCity() {
		return city;
	}
	
	/**
	 * @return the county
	 */
	public String getCounty() {
		return county;
	}

	/**
	 * @return the displayAddress
	 */
	public String getDisplayAddress() {
		return displayAddress;
	}
	
	/**
	 * @return the lat
	 */
	public String getLat() {
		return lat;
	}
	/**
	 * @return the lon
	 */
	public String getLon() {
		return lon;
	}
	
	/**
	 * @return the state
	 */
	public String getState() {
		return state;
	}

	/**
	 * @return the street
	 */
	public String getStreet() {
		return street;
	}
	/**
	 * @return the zip
	 */
	public String getZip() {
		return zip;
	}
	
	@Override
	public int hashCode() {
		// Sums the same fields equals compares, keeping equal objects at equal hash codes.
		return (this.lat!=null?this.lat.hashCode():0) + 
				(this.lon!=null?this.lon.hashCode():0) + 
				(this.street!=null?this.street.hashCode():0) + 
				(this.city!=null?this.city.hashCode():0) +
				(this.state!=null?this.state.hashCode():0) +
				(this.zip!=null?this.zip.hashCode():0) +
				(this.displayAddress!=null?this.displayAddress.hashCode():0);
	}
	
	/**
	 * Check address is valid or not
	 */
	public boolean isValid(){
		boolean flag = false;
		// Valid if the zip has at least five characters, or else a non-empty city plus a state of
		// at least two characters.
		if(this.zip!=null && this.zip.length() >4){
			flag = true;
		}else if(this.city!=null && this.city.length() > 0 && this.state!=null && this.state.length() > 1){
			flag = true;
		}
		return flag;
	}
	
	/**
	 * @param city the city to set
	 */
	public void setCity(String city) {
		this.city = city;
	}
	
	/**
	 * @param county the county to set
	 */
	public void setCounty(String county) {
		this.county = county;
	}

	/**
	 * @param displayAddress the displayAddress to set
	 */
	public void setDisplayAddress(String displayAddress) {
		this.displayAddress = displayAddress;
	}

	/**
	 * @param lat the lat to set
	 */
	public void setLat(String lat) {
		this.lat = lat;
	}

	/**
	 * @param lon the lon to set
	 */
	public void setLon(String lon) {
		this.lon = lon;
	}

	/**
	 * @param state the state to set
	 */
	public void setState(String state) {
		this.state = state;
	}
	
	/**
	 * @param street the street to set
	 */
	public void setStreet(String street) {
		this.street = street;
	}

	/**
	 * @param zip the zip to set
	 */
	public void setZip(String zip) {
		this.zip = zip;
	}

	@Override
	public String toString() {
		StringBuilder address = new StringBuilder();
		address.append((street!=null && street.length()>0?street+", ":""));
		address.append((city!=null && city.length()>0?city+", ":""));
		address.append((state!=null && state.length()>0?state+", ":""));
		address.append((zip!=null && zip.length()>0?zip+", ":""));
		
		// Removes the trailing ", " left by the last appended part.
		if(address.length()>3){
			address.delete(address.length()-2, address.length());
		}
		// Falls back to the full display address only when no structured part was appended.
		if(address.length()<2 && displayAddress!=null){
			address.append(displayAddress);
		}
		return address.toString();
	}
	
	/**
	 * Builds a query string of the non-blank fields, the address values URL-encoded; when lat is
	 * blank the result starts with "&".
	 */
	public String toURLString(){
		StringBuilder address = new StringBuilder();
		if(lat!=null && lat.trim().length()>0){
			address.append("lat="+lat);
		}
		if(lon!=null && lon.trim().length()>0){
			address.append("&lon="+lon);
		}
		if(displayAddress!=null && displayAddress.trim().length()>0){
			address.append("&fullAddress="+ProjectUtil.encodeUtf8(displayAddress));
		}
		if(street!=null && street.trim().length()>0){
			address.append("&address="+ProjectUtil.encodeUtf8(street));
		}
		if(city!=null && city.trim().length()>0){
			address.append("&city="+ProjectUtil.encodeUtf8(city));
		}
		if(state!=null && state.trim().length()>0){
			address.append("&state="+ProjectUtil.encodeUtf8(state));
		}
		if(zip!=null && zip.trim().length()>0){
			address.append("&zip="+ProjectUtil.encodeUtf8(zip));
		}
		return address.toString();
	}
	
	
}
