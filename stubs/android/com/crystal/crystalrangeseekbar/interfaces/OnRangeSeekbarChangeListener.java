// Stand-in for com.crystal:crystalrangeseekbar's listener of the same name (no registry serves the library).
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarChangeListener {
    void valueChanged(Number minValue, Number maxValue);
}
