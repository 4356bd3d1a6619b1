/*
 * Draws a text view with an optional horizontal line through its vertical middle, painted over the
 * text like a strike-through. Every constructor builds the paint once. When drawMidline is true,
 * onDraw adds the line after the normal text drawing.
 */
package com.lorranix.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class CustomTextView extends TextView {

    /**
     * Changing this field does not redraw the view; the line appears or disappears on the next
     * draw.
     */
    public boolean drawMidline = false;
    public Paint paint ;
    public CustomTextView (Context context) {
        super(context);
        initPaint(context);
    }

    public CustomTextView (Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    public CustomTextView (Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context);
    }

    private void initPaint(Context context){
        this.paint = new Paint();
        this.paint.setColor(0x7BF24738);

        float lineStroke = 2;     // stroke width in dp
        Resources r = this.getResources();
        // Converts the 2dp width to pixels for the screen density; at a density of 3.0 the line is
        // 6 pixels wide.
        float px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                lineStroke,
                r.getDisplayMetrics()
        );

        this.paint.setStrokeWidth(px);
    }

    @Override
    protected void onDraw (Canvas canvas) {
        super.onDraw(canvas);
        if(drawMidline){
            // Integer division, so a view 41 pixels tall gets its line at y = 20. The line spans
            // the full view width, padding included.
            int midline = this.getHeight()/2;     // vertical center of the view
            canvas.drawLine(0, midline, this.getWidth(), midline, paint );
        }
    }
}
