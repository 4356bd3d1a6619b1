// Stand-in for com.crystal:crystalrangeseekbar's CrystalSeekbar (no registry serves the library): a
// one-thumb seek bar with only the members the app calls. As in the library, the setters only take
// effect on apply(); apply() and a newly set change listener report the value, dragging reports
// each move to the change listener and the value at release to the final-value listener.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarFinalValueListener;

public class CrystalSeekbar extends View {
    private float maxValue = 100, minStartValue = 0;     // as set
    private float absoluteMax = 100, selected = 0;       // in force since apply()
    private OnSeekbarChangeListener changeListener;
    private OnSeekbarFinalValueListener finalValueListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;

    public CrystalSeekbar(Context context) {
        this(context, null);
    }

    public CrystalSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 10 * context.getResources().getDisplayMetrics().density;
    }

    public CrystalSeekbar setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        return this;
    }

    public CrystalSeekbar setMinStartValue(float minStartValue) {
        this.minStartValue = minStartValue;
        return this;
    }

    public void apply() {
        absoluteMax = maxValue;
        selected = Math.max(0, Math.min(absoluteMax, minStartValue));
        invalidate();
        if (changeListener != null) changeListener.valueChanged(selected);
    }

    public void setOnSeekbarChangeListener(OnSeekbarChangeListener listener) {
        changeListener = listener;
        if (listener != null) listener.valueChanged(selected);
    }

    public void setOnSeekbarFinalValueListener(OnSeekbarFinalValueListener listener) {
        finalValueListener = listener;
    }

    private float toX(float value) {
        return radius + (absoluteMax <= 0 ? 0 : value / absoluteMax) * (getWidth() - 2 * radius);
    }

    private float toValue(float x) {
        float f = (x - radius) / Math.max(1, getWidth() - 2 * radius);
        return Math.max(0, Math.min(1, f)) * absoluteMax;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec),
                resolveSize((int) (3 * radius), heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(radius / 2);
        canvas.drawLine(radius, y, getWidth() - radius, y, paint);
        paint.setColor(Color.DKGRAY);
        canvas.drawLine(radius, y, toX(selected), y, paint);
        canvas.drawCircle(toX(selected), y, radius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        selected = toValue(event.getX());
        invalidate();
        if (changeListener != null) changeListener.valueChanged(selected);
        if (event.getAction() == MotionEvent.ACTION_UP && finalValueListener != null) {
            finalValueListener.finalValue(selected);
        }
        return true;
    }
}
