/*
 * Draws pageCount dots with a radius of 4 dp in a row, each in a cell four radii wide, with the
 * current dot filled and the others outlined. ViewFlow passes in the count and the current page
 * through setPages. A change in count asks for a new layout, because the measured width depends on
 * the count.
 */
package com.lorranix.android.widget.pagescroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page of a {@link ViewFlow}; the current page's dot is filled.
 */
public class CircleFlowIndicator extends View {

    private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private int pageCount;
    private int currentPage;

    public CircleFlowIndicator(Context context) {
        this(context, null);
    }

    public CircleFlowIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 4 dp in pixels; at density 2, for example, the radius is 8 px.
        radius = 4 * context.getResources().getDisplayMetrics().density;
        activePaint.setColor(Color.WHITE);
        inactivePaint.setColor(Color.WHITE);
        inactivePaint.setStyle(Paint.Style.STROKE);
    }

    void setPages(int pageCount, int currentPage) {
        // Only a new count changes the size, so a page change on its own just redraws.
        boolean resize = pageCount != this.pageCount;
        this.pageCount = pageCount;
        this.currentPage = currentPage;
        if (resize) {
            requestLayout();
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each dot takes four radii of width, its diameter plus one radius of gap on each side.
        // For example, 5 pages at radius 8 px take 160 px plus padding. The height adds one pixel
        // above and one below the dots.
        int width = (int) (pageCount * radius * 4) + getPaddingLeft() + getPaddingRight();
        int height = (int) (radius * 2 + 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getPaddingTop() + radius + 1;
        for (int i = 0; i < pageCount; i++) {
            // The centre of dot i sits two radii into its cell, so a radius of 8 puts the dots at
            // 16, 48 and 80 px past the left padding.
            float cx = getPaddingLeft() + radius * (4 * i + 2);
            // A currentPage outside 0 to pageCount-1 leaves every dot outlined.
            canvas.drawCircle(cx, cy, radius, i == currentPage ? activePaint : inactivePaint);
        }
    }
}
