// Stand-in for com.crystal:crystalrangeseekbar's CrystalRangeSeekbar (no registry serves the
// library): a two-thumb range bar with only the members the app calls. As in the library, the
// setters only take effect on apply(); apply() and a newly set change listener report the range,
// dragging the nearer thumb reports each move to the change listener and the range at release to
// the final-value listener.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;

public class CrystalRangeSeekbar extends SeekbarTrack {
    private float maxValue = 100, minStartValue = 0, maxStartValue = 100;  // as set
    private float selectedMin = 0, selectedMax = 100;                      // in force since apply()
    private boolean draggingMax;
    private OnRangeSeekbarChangeListener changeListener;
    private OnRangeSeekbarFinalValueListener finalValueListener;

    public CrystalRangeSeekbar(Context context) {
        this(context, null);
    }

    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CrystalRangeSeekbar setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        return this;
    }

    public CrystalRangeSeekbar setMinStartValue(float minStartValue) {
        this.minStartValue = minStartValue;
        return this;
    }

    public CrystalRangeSeekbar setMaxStartValue(float maxStartValue) {
        this.maxStartValue = maxStartValue;
        return this;
    }

    public void apply() {
        absoluteMax = maxValue;
        selectedMax = Math.max(0, Math.min(absoluteMax, maxStartValue));
        selectedMin = Math.max(0, Math.min(selectedMax, minStartValue));
        invalidate();
        if (changeListener != null) changeListener.valueChanged(selectedMin, selectedMax);
    }

    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        changeListener = listener;
        if (listener != null) listener.valueChanged(selectedMin, selectedMax);
    }

    public void setOnRangeSeekbarFinalValueListener(OnRangeSeekbarFinalValueListener listener) {
        finalValueListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawTrack(canvas, selectedMin, selectedMax, selectedMin, selectedMax);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float value = toValue(event.getX());
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            draggingMax = Math.abs(value - selectedMax) < Math.abs(value - selectedMin)
                    || (value > selectedMax);
        }
        if (draggingMax) {
            selectedMax = Math.max(selectedMin, value);
        } else {
            selectedMin = Math.min(selectedMax, value);
        }
        invalidate();
        if (changeListener != null) changeListener.valueChanged(selectedMin, selectedMax);
        if (event.getAction() == MotionEvent.ACTION_UP && finalValueListener != null) {
            finalValueListener.finalValue(selectedMin, selectedMax);
        }
        return true;
    }
}
