// Part of the stand-in for com.crystal:crystalrangeseekbar (no registry serves the library): the
// track that CrystalSeekbar and CrystalRangeSeekbar share, mapping values from 0 to the applied
// maximum onto the width between the thumbs' radii and back, and drawing the track with its
// selected part.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

abstract class SeekbarTrack extends View {
    float absoluteMax = 100;                             // in force since apply()
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;

    SeekbarTrack(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 10 * context.getResources().getDisplayMetrics().density;
    }

    float toX(float value) {
        return radius + (absoluteMax <= 0 ? 0 : value / absoluteMax) * (getWidth() - 2 * radius);
    }

    float toValue(float x) {
        float f = (x - radius) / Math.max(1, getWidth() - 2 * radius);
        return Math.max(0, Math.min(1, f)) * absoluteMax;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec),
                resolveSize((int) (3 * radius), heightSpec));
    }

    /** Draws the track, its selected part from one value to the other, and a thumb on each given value. */
    void drawTrack(Canvas canvas, float from, float to, float... thumbs) {
        float y = getHeight() / 2f;
        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(radius / 2);
        canvas.drawLine(radius, y, getWidth() - radius, y, paint);
        paint.setColor(Color.DKGRAY);
        canvas.drawLine(toX(from), y, toX(to), y, paint);
        for (float thumb : thumbs) {
            canvas.drawCircle(toX(thumb), y, radius, paint);
        }
    }
}
