/*
 * Maps a page of location results: total counts, an optional disclaimer and sort options, and an
 * inline list of location entries. getPositionText builds a "View X of Y" label. X is the sum of
 * propertyCount over the listed locations, not the count element, and Y is totalCount.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Locations implements Serializable {

    private static final long serialVersionUID = -7186256831492700650L;
    
    public Locations() {
        super();
    }
    
    @Element (name="totalCount", required=false)
    private int totalCount;
    
    @Element (name="totalPages", required=false)
    private int totalPages ;
    
    @Element(name = "count", required = false)
    private int count;
    
    @Element(name = "disclaimer", required = false)
    private Disclaimer disc;
    
    /**
     * Entries appear directly under the root. Unlike the other fields, this one keeps Simple's
     * default of required.
     */
    @ElementList(name = "location", inline = true)
    protected List<Location> locationList;
    
    @Element(name = "sortOptions", required = false)
    private SortOptions sortOptions;
    
    /**
     * Returns 0 when the list is null or empty. Each entry must be non-null, since a null entry
     * would throw on getPropertyCount.
     */
    private int placeCount(){
        Iterator<Location> list = null;
        if(locationList != null){
            list =locationList.iterator();
        }
        int count=0;
        if(list!=null){
            while (list.hasNext()) {
                Location loc= (Location) list.next();
                count += loc.getPropertyCount();
            }
        }
        return count;
    }
    public int getCount() {
        return count;
    }
    
    public Disclaimer getDisc() {
        return disc;
    }
    
    public List<Location> getLocationList() {
        return locationList;
    }

    /**
     * Example: two locations with propertyCount 10 and 15 and a totalCount of 100 give "View 25 of
     * 100".
     */
    public String getPositionText() {
        int count =placeCount();
        StringBuffer buf = new StringBuffer ("View ");
        buf.append(count);
        buf.append(" of ");
        buf.append(totalCount);
    
        return buf.toString();
    }

    public SortOptions getSortOptions() {
        return sortOptions;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setCount (int count) {
        this.count = count;
    }

    public void setDisc(Disclaimer disc) {
        this.disc = disc;
    }
    public void setLocationList (List<Location> locationList) {
        this.locationList = locationList;
    }

    /**
     * The only setter for sortOptions.
     */
    public void setSortArray(SortOptions sortOptions) {
        this.sortOptions = sortOptions;
    }
    
    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }
}
