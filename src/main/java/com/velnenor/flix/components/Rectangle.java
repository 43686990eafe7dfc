/*
 * Fills its own width-by-height area, starting at its local origin, with one paint color. Once
 * corner radii are set, it draws with rounded corners instead.
 */
package com.velnenor.flix.components;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

/**
 * A rectangle component. Draws a rectangle of a specified color within a
 * specified size. It does not have to be a square shape.
 */
public class Rectangle extends Component {
    /**
     * Reusable bounds for the rounded path. It stays null until setRoundedCorners runs, and each
     * draw sets it to the current size, so resizing needs no extra call.
     */
    protected RectF mRoundedRect;
    protected float mRoundedRadiusX;
    protected float mRoundedRadiusY;

    public Rectangle(Scene scene) {
        this(scene, 0,0, Color.WHITE);
    }

    public Rectangle(Scene scene, float width, float height, int color) {
        super(scene);
        prepareForDrawing();
        setSize(width, height);
        setColor(color);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Rounded drawing needs setRoundedCorners to have run and both radii to be positive. For
        // example, radii 8 and 0 fall back to a plain rectangle.
        if (mRoundedRect != null && mRoundedRadiusX > 0 && mRoundedRadiusY > 0) {
            mRoundedRect.set(0,0, mWidth, mHeight);
            canvas.drawRoundRect(mRoundedRect, mRoundedRadiusX, mRoundedRadiusY, mPaint);
        } else {
            canvas.drawRect(0, 0, mWidth, mHeight, mPaint);
        }
    }

    public void setColor(int color) {
        mPaint.setColor(color);
    }

    public void setRoundedCorners(float radiusX, float radiusY) {
        if (mRoundedRect == null) {
            mRoundedRect = new RectF();
        }
        mRoundedRadiusX = radiusX;
        mRoundedRadiusY = radiusY;
    }
}
