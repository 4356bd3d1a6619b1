/*
 * A page of units whose children are fetched through ListingLoader in blocks of 10. Forward
 * loading appends the next block. Backward loading puts a block into its slots by index.
 */
package com.lorranix.android.listing;

import com.lorranix.android.util.ProjectUtil;

/**
 * 
 * Just holds a page of search results
 * 
 */
public class ResultPage extends ListingNode {

	public ResultPage(int count) {
		setCapacity(count);
		runningOffset = pageOffset;
	}

	@Override
	public void loadNext() {
		// Units come in blocks of 10, so the next block follows the loaded ones.
		loadPage((countChildren() + 9) / 10);
	}

	@Override
	public void loadPrevious() {
		// Starts at the last block's number and moves back one block for each block whose last
		// slot is already filled. With capacity 30 and slot 29 empty, block 2 is fetched into
		// slots 20 to 29. With capacity 25, block 2 also lands in slot 20 onward, and setChild
		// drops anything past slot 24.
		int i = capacity / 10;
		if (capacity % 10 == 0)
			i--;
		for (int j = capacity - 1; j > 0; j -= 10) {
			ListingNode child = getChild(j);
			if (child == null)
				break;
			i--;
		}
		SearchPage page = ProjectUtil.findParentSearchResult(this);
		Listing[] items = ListingLoader.fetchListings(this, i, indexInParent,
				page != null ? page.getSearchId() : -1);
		if (items != null && items.length > 0) {
			int j = (i * 10);

			for (Listing item : items) {
				setChild(j, item);
				j++;
			}
		}
	}

	@Override
	public boolean isEmpty() {
		return countChildren() == 0;
	}

	/**
	 * Items are appended after the filled slots, whatever page number was asked for.
	 */
	public void loadPage(int page) {
		SearchPage result = ProjectUtil.findParentSearchResult(this);
		Listing[] items = ListingLoader.fetchListings(this, page, indexInParent,
				result != null ? result.getSearchId() : -1);
		if (items != null && items.length > 0)
			for (Listing item : items)
				appendChild(item);

	}
	 

}
