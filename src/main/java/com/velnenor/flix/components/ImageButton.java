/*
 * A button that shows an Image for its released state and another for its pressed state. Each
 * constructor first hands the superclass two empty Images, then loads bitmaps into them through
 * setBitmaps. Both setBitmaps overloads fill the released image, fill the pressed image only when
 * it is a separate object, resize to the released image when mAutoSizeToGraphic is set, and
 * finally pass the current pressed state to updateGraphic. The single-bitmap setters use one
 * source for both states.
 */
package com.velnenor.flix.components;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageButton extends StateButton implements ButtonListener {
	public ImageButton(final Scene scene, final int normalResId, final int pressedResId, final BitmapFactory.Options options) {
		// Placeholder Images must exist first, because setBitmaps casts both state components to
		// Image.
		super(scene, createDefaultImage(scene), createDefaultImage(scene));
		setBitmaps(normalResId, pressedResId, options);
	}

	public ImageButton(final Scene scene, final Bitmap normalBitmap,
			final Bitmap pressedBitmap) {
		super(scene, createDefaultImage(scene), createDefaultImage(scene));
		setBitmaps(normalBitmap, pressedBitmap);
	}

	protected static Image createDefaultImage(final Scene scene) {
		return new Image(scene);
	}

	@Override
	public Image getPressedGraphic() {
		return (Image) super.getPressedGraphic();
	}

	public Image getPressedImage() {
		return getPressedGraphic();
	}

	@Override
	public Image getReleasedGraphic() {
		return (Image) super.getReleasedGraphic();
	}

	public Image getReleasedImage() {
		return getReleasedGraphic();
	}

	/**
	 * A null Options value is passed on to the decoding overload.
	 */
	public void setBitmap(final int resId) {
		setBitmap(resId, null);
	}

	public void setBitmap(final int resId, final BitmapFactory.Options options) {
		setBitmaps(resId, resId, options);
	}

	public void setBitmap(final Bitmap bitmap) {
		setBitmaps(bitmap, bitmap);
	}

	public void setBitmaps(final int normalResId, final int pressedResId, final BitmapFactory.Options options) {
		final Image releasedImage = (Image) mReleasedComponent;
		final Image pressedImage = (Image) mPressedComponent;
		releasedImage.setBitmap(normalResId, options);
		// When both states share one Image object, loading the pressed bitmap would overwrite the
		// normal bitmap that was just set.
		if (pressedImage != releasedImage) {
			pressedImage.setBitmap(pressedResId, options);
		}
		if (mAutoSizeToGraphic) {
			setSizeTo(releasedImage, true);
		}
		// Runs last, so it sees both new bitmaps and the new size.
		updateGraphic(isPressed());
	}

	public void setBitmaps(final Bitmap releasedBitmap,
			final Bitmap pressedBitmap) {
		final Image releasedImage = (Image) mReleasedComponent;
		final Image pressedImage = (Image) mPressedComponent;
		releasedImage.setBitmap(releasedBitmap);
		if (pressedImage != releasedImage) {
			pressedImage.setBitmap(pressedBitmap);
		}
		if (mAutoSizeToGraphic) {
			setSizeTo(releasedImage, true);
		}
		updateGraphic(isPressed());
	}
}
