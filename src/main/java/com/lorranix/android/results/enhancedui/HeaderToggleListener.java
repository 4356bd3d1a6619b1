/*
 * Toggles a collapsible header between expanded and collapsed, and shows comparable listings for
 * one listing while it is open. The first expansion fetches the comparables in a background
 * SplashSearch and keeps them in the comparables field. Later expansions reuse that cached page,
 * and collapsing empties the header's data layout.
 */
package com.lorranix.android.results.enhancedui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorranix.android.api.SearchService;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.listing.Listing;
import com.lorranix.android.listing.SearchPage;
import com.lorranix.android.search.SplashSearch;

class HeaderToggleListener implements View.OnClickListener {
    final SearchResultsGallery gallery;
    final boolean startExpanded;
    final ViewGroup headerGroup;
    final ImageView indicator;
    final Listing listing;
    boolean expanded;
    /**
     * Stays null until the first background fetch stores a page. After that the cached page is
     * reused, so the fetch does not run again while it holds a value.
     */
    SearchPage comparables;

    HeaderToggleListener(SearchResultsGallery gallery, boolean startExpanded, ViewGroup headerGroup, ImageView indicator, Listing listing) {
        this.gallery = gallery;
        this.startExpanded = startExpanded;
        this.headerGroup = headerGroup;
        this.indicator = indicator;
        this.listing = listing;
        this.expanded = startExpanded;
        this.comparables = null;
    }

    @Override
    public void onClick(View view) {
        this.expanded = !this.expanded;
        // Looked up on every click from the header this listener was built for, so rows always go
        // into that header's own data layout.
        final ViewGroup group = (ViewGroup)this.headerGroup.findViewById(AppResources.Ids.dataLayout);
        this.indicator.setImageDrawable(this.gallery.getResources().getDrawable(this.expanded ? AppResources.Drawables.collapse : AppResources.Drawables.expand));
        if (this.expanded) {
            if (this.comparables == null) {
                (new SplashSearch(this.gallery, 1, "Searching....") {
                    @Override
                    protected void onSearchSuccess() {
                        // Runs after runSearch has filled the comparables field.
                        HeaderToggleListener.this.gallery.addComparablesTo(group, HeaderToggleListener.this.comparables);
                    }

                    @Override
                    protected void runSearch() {
                        HeaderToggleListener.this.comparables = SearchService.getInstanceOrNull().getComparables(HeaderToggleListener.this.listing.getListingUrl());
                    }
                }).startSearch();
            } else {
                this.gallery.addComparablesTo(group, this.comparables);
            }
        } else {
            group.removeAllViews();
        }

    }
}
