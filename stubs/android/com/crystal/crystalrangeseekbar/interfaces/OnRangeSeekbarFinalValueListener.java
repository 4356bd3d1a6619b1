// Stand-in for com.crystal:crystalrangeseekbar's listener of the same name (no registry serves the library).
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarFinalValueListener {
    void finalValue(Number minValue, Number maxValue);
}
