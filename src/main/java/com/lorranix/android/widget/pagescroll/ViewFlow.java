/*
 * Adapts a plain Adapter to ViewPager through an anonymous PagerAdapter that asks the adapter for
 * a fresh view each time a page is built and removes that view when the page is destroyed. A data
 * change in the adapter calls notifyDataSetChanged, and since every page reports POSITION_NONE,
 * all pages are rebuilt. setFlowIndicator reads getAdapter() for the starting count, so it has to
 * come after setAdapter to show the right number of dots.
 */
package com.lorranix.android.widget.pagescroll;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Horizontally swiped pages, one page per view of a plain {@link Adapter}, with an optional
 * {@link CircleFlowIndicator} that follows the current page.
 */
public class ViewFlow extends ViewPager {

    public ViewFlow(Context context) {
        super(context);
    }

    public ViewFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(final Adapter adapter, int initialPosition) {
        setAdapter(new PagerAdapter() {
            // Pages are rebuilt when the adapter's data changes (e.g. menu icons loaded).
            {
                // Registered when the wrapper is built, so changes made to the adapter after that
                // reach this pager.
                adapter.registerDataSetObserver(new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        notifyDataSetChanged();
                    }
                });
            }

            @Override
            public int getItemPosition(@NonNull Object page) {
                // POSITION_NONE makes ViewPager destroy and rebuild every page on
                // notifyDataSetChanged instead of keeping the old views.
                return POSITION_NONE;
            }

            @Override
            public int getCount() {
                return adapter.getCount();
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // convertView is always null, so the adapter builds a new view for every page. The
                // view itself is the key handed back to ViewPager.
                View page = adapter.getView(position, null, container);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object page) {
                container.removeView((View) page);
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object page) {
                // Works because instantiateItem returns the view itself as the key.
                return view == page;
            }
        });
        // Moves to the starting page without animation.
        setCurrentItem(initialPosition, false);
    }

    public void setFlowIndicator(final CircleFlowIndicator indicator) {
        // With no adapter yet, the indicator starts with zero dots.
        indicator.setPages(getAdapter() != null ? getAdapter().getCount() : 0, getCurrentItem());
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The count is read again on every selection, so a data change shows up at the
                // next page change.
                indicator.setPages(getAdapter().getCount(), position);
            }
        });
    }
}
