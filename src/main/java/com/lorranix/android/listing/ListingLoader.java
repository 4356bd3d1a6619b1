package com.lorranix.android.listing;

import com.lorranix.android.api.DataProvider;
import com.lorranix.android.api.SearchService;

/**
 * 
 * Executes queries for paging and lazy-loading
 * 
 */
public class ListingLoader {
	private static SearchService service;
 
 

	protected static Listing findListing(String listingUrl, int searchId) {
		return service.getProperty(listingUrl, searchId);

	}
	protected static void loadNextPage(SearchPage page){
		// Requests page currentIndex + 1 only while that page is below totalCount (the page
		// count, pages numbered from 0); otherwise nothing is done.
		if (page.getCurrentIndex() + 1 < page.getTotalCount())
			service.search(page.getSearchId(),page.getCurrentIndex() + 1, page);
	}
	public static void setService(SearchService searchService){
		service=searchService;
	}
	/**
	 * True when the DataProvider error message is non-empty; Listing treats that as a failed
	 * fetch.
	 */
	protected static boolean hasError() {
		return !"".equals(DataProvider.getErrorMessage());
		
	}

	protected static Listing[] fetchListings(ListingNode page, int from, int tag,
			int searchId) {

		return service.getLocationProperties(page, tag, from, searchId);
	}
}
