/*
 * Extends a saved search with a lastAccess time and a local row id, sorts the newest first, and
 * treats two searches as equal when their area and application type match.
 */
package com.lorranix.android.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class RecentSearch extends SavedSearch implements
		Comparable<RecentSearch> {
	private static final long serialVersionUID = 1L;
	@Element(name = "lastAccess", required = false)
	protected long lastSearched;
	/**
	 * Has no XML annotation, so parsing leaves it at 0; it is filled through setdBID.
	 */
	protected long dBID;

	// Most recently searched first
	@Override
	public int compareTo(RecentSearch other) {
		// The arguments are swapped so larger times sort first: with this at 200 and other at 100,
		// Long.compare(100, 200) gives -1, which places this ahead.
		return Long.compare(other.getLastSearched(), lastSearched);
	}

	@Override
	public boolean equals(Object other) {
		if (other == null)
			return false;
		if (other == this)
			return true;
		if (getClass() != other.getClass())
			return false;
		RecentSearch search = (RecentSearch) other;
		// Area is compared with equals and application type ignoring case; lastSearched and dBID
		// play no part in equality.
		if (search.area.equals(area)
				&& search.applicationType.equalsIgnoreCase(applicationType))
			return true;
		else
			return false;
	}

	/**
	 * @return the lastSearched
	 */
	public long getLastSearched() {
		return lastSearched;
	}

	public long getdBID() {
		return dBID;
	}

	@Override
	public int hashCode() {
		// The hash is that of toString(), so it follows whatever that method returns rather than
		// area or applicationType directly.
		return this.toString().hashCode();
	}

	/**
	 * @param lastSearched
	 *            the lastSearched to set
	 */
	public void setLastSearched(long lastSearched) {
		this.lastSearched = lastSearched;
	}

	public void setdBID(long dBID) {
		this.dBID = dBID;
	}

}
