/*
 * The root of a listing tree, holding the search's id, total count, current page index, filters,
 * sort order and query. loadNext asks ListingLoader for the page after currentIndex, and the
 * service fills it into this node. Other nodes find this page through
 * ProjectUtil.findParentSearchResult to get the searchId they send with their own requests.
 * isEmpty is always false and loadPrevious does nothing, so the cursor never loads this node as if
 * it were a leaf.
 */
package com.lorranix.android.listing;

import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Addresses;
import com.lorranix.android.xml.Image;

import java.util.Map;

/**
 * 
 * Holds a search's totalCount, page size, filters, sort order, query 
 * 
 */
public class SearchPage extends ListingNode implements Cloneable {
	private int totalCount = 0;
	private int currentIndex = 0;
	private int pageNumber;
	private Map<String, String> filters;
	private String sortOrder;
	private String query;
	private Image mapImage;
	private int resultCount;
	private int pageSize;
	private boolean dirty;
	private int searchId;
	
	public SearchPage() {
		// The default page size comes from ProjectUtil.getDefaultSearchType.
		this(ProjectUtil.getDefaultSearchType());
	}

	public SearchPage(int size) {
		pageSize = size;
	}

	/**
	 * Unlike clone, this copies addresses through the Addresses copy constructor; filters and the
	 * map image stay shared.
	 */
	public SearchPage(SearchPage copy) {
		super(copy);
		if (copy == null)
			return;

		totalCount = copy.totalCount;
		currentIndex = copy.currentIndex;
		pageNumber = copy.pageNumber;
		resultCount = copy.resultCount;
		searchId = copy.searchId;
		dirty = copy.dirty;
		pageSize = copy.pageSize;
		if (copy.addresses != null)
			addresses = new Addresses(copy.addresses);
		filters = copy.filters;
		sortOrder = copy.sortOrder;
		query = copy.query;
		mapImage = copy.mapImage;
	}

	public Image getMapImage() {
		return mapImage;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getResultCount() {
		return resultCount;
	}

	public Map<String, String> getFilters() {
		return filters;
	}

	public String getSortOrder() {
		return sortOrder;
	}

	public String getQuery() {
		return query;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void markDirty() {
		dirty = true;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public int getSearchId() {
		return searchId;
	}

	@Override
	public void loadNext() {
		ListingLoader.loadNextPage(this);
	}

	/**
	 * Re-points this page at a new search: totalCount bounds later loadNext requests, and the page
	 * size goes back to the default. Children and currentIndex are left as they are.
	 */
	public void reset(int tag, int capacity, int handle, int resultSize) {
		totalCount = resultSize;
		super.setCapacity(capacity);
		pageSize = ProjectUtil.getDefaultSearchType();
		searchId = handle;
		dirty = false;
		runningOffset = pageOffset;
	}

	public void setMapImage(Image mapImage) {
		this.mapImage = mapImage;
	}

	public void setFilters(Map<String, String> filterTerms) {
		this.filters = filterTerms;
	}

	@Override
	public void loadPrevious() {
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// A shallow copy, so the clone shares children, filters and addresses with this page.
		return (SearchPage) super.clone();
	}

	public void setDirty(boolean val) {
		dirty = val;
	}

	public void setCurrentIndex(int val) {
		currentIndex = val;
	}

	public void setPageNumber(int num) {
		pageNumber = num;
	}

	public void setResultCount(int count) {
		resultCount = count;
	}

	public void setSortOrder(String attribute) {
		sortOrder = attribute;
	}

	public void setQuery(String text) {
		query = text;
	}
}
