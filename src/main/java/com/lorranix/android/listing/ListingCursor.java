package com.lorranix.android.listing;

/**
 *
 * Allows stepwise navigation on Listings
 *
 */
public class ListingCursor {

    private ListingNode current;

    protected ListingCursor(ListingNode location) {
        current = location;
    }

    public ListingNode getCurrent() {
        return current;
    }

    /**
     * True only when this node and every ancestor sit at index 0.
     */
    public boolean isFirst() {
        ListingNode p = current;
        while (p != null) {
            if (p.indexInParent != 0)
                return false;
            p = p.parent;
        }
        return true;
    }

    /**
     * Compares against capacity rather than filled slots, so an unloaded tail still counts as
     * remaining. Throws if current is null.
     */
    public boolean isLast() {
        ListingNode p = current;
        while (p.parent != null) {
            if (p.indexInParent < p.parent.capacity - 1)
                return false;
            p = p.parent;
        }
        return true;
    }

    /**
     * Move next down the tree
     */
    public void moveNext() {
        ListingNode next;
        if (current.parent != null) {
            // This is the last loaded sibling. If capacity still has room, the parent loads more;
            // otherwise the step climbs a level.
            if (current.parent.countChildren() - 1 <= current.indexInParent) {
                if (current.parent.getCapacity() - 1 <= current.indexInParent) {
                    // end of a listing level
                    ListingCursor pointer = new ListingCursor(current.parent);
                    pointer.moveNext();
                    next = pointer.getCurrent();
                } else {
                    current.parent.loadNext();
                    next = current.parent.getChild(current.indexInParent + 1);
                }
            } else {
                next = current.parent.getChild(current.indexInParent + 1);
            }

            current = next;
            if (current != null && current.isEmpty()) current.loadNext();
            // Descends into a loaded page so the cursor always lands on a leaf, loaded too (a
            // location's units come as unloaded placeholders).
            if (current != null && current.countChildren() > 0) current = current.getChild(0);
            if (current != null && current.isEmpty()) current.loadNext();
        }
    }

    /**
     * Move previous to go back up the tree
     */
    public void movePrevious() {
        ListingNode next;
        if (current.parent != null) {
            // A gap in the slot before this one is filled by loadPrevious before reading it.
            if (current.indexInParent > 0) {
                if (current.parent.getChild(current.indexInParent - 1) == null) {
                    current.parent.loadPrevious();
                }
                next = current.parent.getChild(current.indexInParent - 1);
            } else {
                // start of a listing level
                ListingCursor pointer = new ListingCursor(current.parent);
                pointer.movePrevious();
                next = pointer.getCurrent();
            }
            current = next;
            // Unlike moveNext the first two steps have no null checks, so a missing previous node throws.
            if (current.isEmpty()) current.loadPrevious();
            // A page loaded from its front gets its last block before the cursor steps onto it.
            if (current.countChildren() > 0 && current.getChild(current.getCapacity() - 1) == null) current.loadPrevious();
            if (current.countChildren() > 0) current = current.getChild(current.getCapacity() - 1);
            if (current != null && current.isEmpty()) current.loadPrevious();
        }

    }
}
