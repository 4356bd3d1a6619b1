// Stand-in for com.crystal:crystalrangeseekbar's CrystalSeekbar (no registry serves the library): a
// one-thumb seek bar with only the members the app calls. As in the library, the setters only take
// effect on apply(); apply() and a newly set change listener report the value, dragging reports
// each move to the change listener and the value at release to the final-value listener.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarFinalValueListener;

public class CrystalSeekbar extends SeekbarTrack {
    private float maxValue = 100, minStartValue = 0;     // as set
    private float selected = 0;                          // in force since apply()
    private OnSeekbarChangeListener changeListener;
    private OnSeekbarFinalValueListener finalValueListener;

    public CrystalSeekbar(Context context) {
        this(context, null);
    }

    public CrystalSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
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

    @Override
    protected void onDraw(Canvas canvas) {
        drawTrack(canvas, 0, selected, selected);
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
