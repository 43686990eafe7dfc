/*
 * Draws a badge as a bitmap: the shared background drawable, widened to fit the text, with the
 * text centred on it. The bitmap is rebuilt only when the text changes. The font and drawable are
 * static and loaded by the first instance; each instance keeps its own paint, horizontal padding
 * and text height. Null text clears the bitmap.
 */
package com.velnenor.home.presenter.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.xmarshmallow.home.R;

/**
 * A view that is used to display a badge.
 */
public class BadgeView extends Image {

    /**
     * With COLORS, the text stays opaque white up to 90% of the gradient width and then fades to
     * transparent; this gradient is applied only to text too wide to centre.
     */
    private static final float[] POSITIONS = new float[] {0.0f, 0.9f, 1.0f};

    private static final int[] COLORS = new int[] {Color.WHITE, Color.WHITE, 0x00FFFFFF};

    private static Typeface sFont;

    /**
     * One drawable instance is shared by every badge; setBadgeText resets its bounds before each
     * draw.
     */
    private static Drawable sBgDrawable;

    private String mText;

    private final Paint mTextPaint;

    private final int mPaddingLeft;

    private final int mPaddingRight;

    /**
     * The ascent is negative, so this is the descent minus the ascent's magnitude; the y formula
     * below relies on that.
     */
    private final float mTextHeight;

    public BadgeView(Scene scene) {
        super(scene);

        Resources res = scene.getContext().getResources();

        initSharedResources(res);

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTypeface(sFont);
        mTextPaint.setColor(res.getColor(R.color.home_badge_text_color));
        mTextPaint.setTextSize(res.getDimension(R.dimen.badge_text_size));

        Rect padding = new Rect();
        sBgDrawable.getPadding(padding);
        mPaddingLeft = padding.left;
        mPaddingRight = padding.right;

        FontMetrics fontMetrics = mTextPaint.getFontMetrics();
        mTextHeight = fontMetrics.ascent + fontMetrics.descent;
    }

    /**
     * Loads both resources only when both are still null.
     */
    private static void initSharedResources(Resources res) {
        if (sFont == null && sBgDrawable == null) {
            String fontName = res.getString(R.string.icon_font_name);
            sFont = Typeface.create(fontName, Typeface.BOLD);

            sBgDrawable = res.getDrawable(R.drawable.home_badge);
        }
    }

    /**
     * Set a string to be displayed on the badge.
     * @param text the text to display. If null, the badge will be hidden.
     */
    public void setBadgeText(String text) {
        // Equal text skips the redraw. mText is updated below even for null, so setting null and
        // then the same text draws it again.
        if (text != null) {
            if (!text.equals(mText)) {
                int height = sBgDrawable.getMinimumHeight();
                int minWidth = sBgDrawable.getMinimumWidth();
                // Example: text 30 px wide with 8 px padding on each side gives 46, which is kept
                // over a 40 px minimum width.
                int width = Math
                        .max((int) (mTextPaint.measureText(text) + mPaddingLeft + mPaddingRight),
                                minWidth);

                setSize(width, height);
                sBgDrawable.setBounds(0, 0, width, height);

                // If centring would put the text inside the left padding, it is pinned at the
                // padding and faded out by the gradient before the right padding.
                float x = (width - mTextPaint.measureText(text)) / 2;
                if (x < mPaddingLeft) {
                    x = mPaddingLeft;
                    mTextPaint.setShader(new LinearGradient(0, 0, width - mPaddingRight, 0,
                            COLORS, POSITIONS, Shader.TileMode.CLAMP));
                } else {
                    mTextPaint.setShader(null);
                }
                // Example: height 40, ascent -20 and descent 5 give a text height of -15 and a
                // baseline at y = 27.5.
                float y = (height - mTextHeight) / 2;

                // If any exception occurs while drawing, the failure is logged and the previous
                // bitmap stays in place.
                try {
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    sBgDrawable.draw(canvas);
                    canvas.drawText(text, x, y, mTextPaint);
                    setBitmap(bitmap);
                } catch (Exception e) {
                    Log.e("Badge", "Failed to create bitmap");
                }
            }
        } else {
            setBitmap(null);
        }
        mText = text;
    }

}
