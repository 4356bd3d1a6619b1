/*
 * Finds one scale that makes the photo cover the output box, then moves the scaled photo by a
 * share of the overflow on each axis, chosen by the position, and draws it into a bitmap taken
 * from the pool. equals, hashCode and updateDiskCacheKey all depend on the position, which keeps
 * the cached results of different positions apart.
 */
package com.lorranix.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Glide transformation: scales the photo to fill the view and crops what is left over, keeping
 * the named corner in view (so a corner mark on the photo stays visible). Positions run
 * clockwise from the top left: 0 top-left, 1 top, 2 top-right, 3 right, 4 bottom-right,
 * 5 bottom, 6 bottom-left, 7 left; 8 (or any other) crops around the centre.
 */
public class PositionedCrop extends BitmapTransformation {

    private static final String ID = "com.lorranix.android.util.PositionedCrop";

    /**
     * Any int is accepted; values outside 0 to 7 behave as the centre.
     */
    private final int position;

    public PositionedCrop(Context context, int position) {
        this.position = position;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        // A photo already at the output size is returned as it is, with no crop even for a corner
        // position.
        if (width == outWidth && height == outHeight) {
            return toTransform;
        }
        // Taking the larger ratio makes the photo cover both sides. For example, 400x300 into
        // 200x200 gives max(0.5, 0.667) = 0.667, a 267x200 image that is 67 px too wide.
        float scale = Math.max((float) outWidth / width, (float) outHeight / height);
        // The overflow is zero or negative, and the factor sets how much of it is cut on the left.
        // 0 keeps the left edge (positions 0, 6, 7), 1 keeps the right edge (2, 3, 4), and 0.5
        // splits it. In the example, position 3 gives dx of about -67 and position 1 about -33.
        float dx = (outWidth - width * scale) * anchor(0, 6, 7, 2, 3, 4);
        // The same works for the height: 0, 1 and 2 keep the top, 4, 5 and 6 keep the bottom, and
        // 3 and 7 are centred vertically.
        float dy = (outHeight - height * scale) * anchor(0, 1, 2, 4, 5, 6);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // The translation applies after the scale, in output pixels, rounded to whole pixels.
        matrix.postTranslate(Math.round(dx), Math.round(dy));
        // A source whose config is null gets an ARGB_8888 bitmap from the pool.
        Bitmap result = pool.get(outWidth, outHeight,
                toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.ARGB_8888);
        // The alpha flag is copied from the source, so the result is opaque exactly when the photo
        // is.
        result.setHasAlpha(toTransform.hasAlpha());
        // Filtering smooths the scaled pixels, and dithering reduces banding when the config has
        // few colours.
        new Canvas(result).drawBitmap(toTransform, matrix, new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /** 0 when the position is on the near side (first three), 1 on the far side, else 0.5. */
    private float anchor(int near1, int near2, int near3, int far1, int far2, int far3) {
        if (position == near1 || position == near2 || position == near3) {
            return 0f;
        }
        if (position == far1 || position == far2 || position == far3) {
            return 1f;
        }
        return 0.5f;
    }

    @Override
    public boolean equals(Object o) {
        // Two crops are equal only when their positions match, so a cached result is reused only
        // for the same position.
        return o instanceof PositionedCrop && ((PositionedCrop) o).position == position;
    }

    @Override
    public int hashCode() {
        // Matches equals: equal positions always give equal hashes.
        return ID.hashCode() + position;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Writes the id string and then the position as four big-endian bytes, so each position
        // gets its own disk key. These bytes have to change whenever the drawing changes.
        messageDigest.update(ID.getBytes(CHARSET));
        messageDigest.update(ByteBuffer.allocate(4).putInt(position).array());
    }
}
