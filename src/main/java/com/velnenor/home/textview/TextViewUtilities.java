package com.velnenor.home.textview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A utilities class for delegating creation of TextView objects.
 */
public class TextViewUtilities {

    /**
     * All created views share this one instance, so changing the params of one view would affect
     * every view built here.
     */
    private static final ViewGroup.LayoutParams LAYOUT_PARAMS_WRAP_CONTENT = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);

    /**
     * Create a single line TextView with shadow and the given text size.
     *
     * @param context The context.
     * @param textSizePx Text size in px.
     * @return The TextView.
     */
    public static TextView createTextView(Context context, float textSizePx) {
        // With maxLines 1 the view is single line and left aligned.
        return createTextView(context, textSizePx, 1);
    }

    /**
     * Create a TextView with shadow, the given text size and the given maximum number of lines.
     *
     * @param context The context.
     * @param textSizePx Text size in px.
     * @param maxLines number of lines
     * @return The TextView.
     */
    public static TextView createTextView(Context context, float textSizePx, int maxLines) {
        return createTextView(context, textSizePx, maxLines, true);
    }

    /**
     * Create a TextView with the given text size and the given maximum number of lines.
     *
     * @param context The context.
     * @param textSizePx Text size in px.
     * @param maxLines number of lines
     * @param withShadow Whether shadow should be added.
     * @return The TextView.
     */
    public static TextView createTextView(Context context, float textSizePx, int maxLines,
            boolean withShadow) {
        TextView view = new TextView(context);
        view.setLayoutParams(LAYOUT_PARAMS_WRAP_CONTENT);
        view.setTextColor(Color.WHITE);
        // The size is applied as raw pixels, with no density or font-scale conversion.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        // A maxLines of 1, 0 or below gives a single-line view. Only values of 2 and above enable
        // wrapping and centring.
        if (maxLines > 1) {
            view.setSingleLine(false);
            view.setMaxLines(maxLines);
            view.setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            view.setSingleLine(true);
            view.setGravity(Gravity.LEFT);
        }
        // Over-long text is cut with a marquee, and the fading edge softens the cut-off end.
        view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        view.setHorizontalFadingEdgeEnabled(true);
        if (withShadow) {
            // Black shadow with a 2px blur radius, offset 1px right and 1px down.
            view.setShadowLayer(2, 1, 1, Color.BLACK);
        }
        return view;
    }

    /**
     * Create a TextView with the given settings.
     */
    public static TextView createTextView(Context context, String labelString, float size,
            int maxLines, int labelColor, Rect labelPadding, Typeface typeFace, int gravity) {
        TextView view = new TextView(context);
        view.setLayoutParams(LAYOUT_PARAMS_WRAP_CONTENT);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        // Unlike the other factory method, gravity is not chosen here; the caller's gravity always
        // applies.
        if (maxLines > 1) {
            view.setSingleLine(false);
            view.setMaxLines(maxLines);
        } else {
            view.setSingleLine(true);
        }
        view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        view.setGravity(gravity);
        view.setTextColor(labelColor);
        // labelPadding must not be null.
        view.setPadding(labelPadding.left,
                labelPadding.top, labelPadding.right, labelPadding.bottom);
        view.getPaint().setTypeface(typeFace);
        view.setText(labelString);
        return view;
    }
}
