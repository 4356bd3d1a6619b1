/*
 * Subclass of ScrollView that hooks the platform's scroll-change callback so outside code can
 * follow the scroll offset.
 */
package com.lorranix.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/*
 * Reports every change of the scroll position to an OnScrollListener.
 * @see OnScrollListener
 */
public class AdvancedScrollView extends ScrollView {

    private OnScrollListener scrollListener = null;

    public AdvancedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdvancedScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if(scrollListener != null){
            scrollListener.onScroll(this, l, t, oldl, oldt);
        }
    }

    /**
     * Only one listener is held: a new call replaces the previous one, and null stops
     * notifications.
     */
    public void setOnScrollListener(OnScrollListener listener){
        scrollListener = listener;
    }

    public interface OnScrollListener {
         /**
          * x and y are the new horizontal and vertical scroll offsets; oldX and oldY are the
          * previous ones.
          */
         void onScroll(AdvancedScrollView view, int x, int y, int oldX, int oldY);
    }
}
