package com.lorranix.android.xml;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.lorranix.android.util.ProjectUtil;

public class IconImage extends Image {
	/**
	 * The Constant ICON_TYPE.
	 */
	public static final int ICON_TYPE = 11;
	private static final long serialVersionUID = 4716633403932191129L;
	/**
	 * 24 pixels of padding in total, 12 per side, so a 16-pixel outer glow is not cropped.
	 */
	int margin = 24;
	int halfMargin = margin / 2;
	int glowRadius = 16;
	int glowColor = Color.rgb(0, 192, 255);
	/**
	 * Transient, so it is lost on serialization and rebuilt only when setImageBitMap runs again.
	 */
	transient Bitmap glowImage = null;

	/**
	 * Instantiates a new icon image.
	 */
	public IconImage() {
		super(ICON_TYPE);
		// Twice the small image size in both dimensions.
		setImageHeight(ProjectUtil.getSmallImageSize() * 2);
		setImageWidth(ProjectUtil.getSmallImageSize() * 2);
	}

	/**
	 * Gets the glow bitmap.
	 * 
	 * @return the glow bitmap
	 */
	public Bitmap getGlowBitmap() {
		return glowImage;
	}

	/**
	 * Sets the image bit map.
	 * 
	 * @param image
	 *            the new image bit map
	 */
	@Override
	public void setImageBitMap(Bitmap image) {
		this.image = image;
		// Only the alpha mask is blurred, so the glow follows the shape of the icon.
		Bitmap extracted = image.extractAlpha();
		// Add a margin around the image so the glow won't be cropped
		glowImage = Bitmap.createBitmap(image.getWidth() + margin,
				image.getHeight() + margin, Bitmap.Config.ARGB_8888);
		Canvas glowCanvas = new Canvas(glowImage);
		Paint paint = new Paint();
		paint.setColor(glowColor);
		paint.setMaskFilter(new BlurMaskFilter(glowRadius, BlurMaskFilter.Blur.OUTER));
		// The blurred glow is drawn first and the original image on top of it; drawing in the
		// other order would cover the icon.
		glowCanvas.drawBitmap(extracted, halfMargin, halfMargin, paint);
		glowCanvas.drawBitmap(image, halfMargin, halfMargin, null);

	}

}
