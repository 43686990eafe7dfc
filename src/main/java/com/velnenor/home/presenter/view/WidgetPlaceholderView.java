/*
 * Draws a translucent grey rounded rectangle with a centred text label. Each setSize call reduces
 * the given size by a margin, renders the label through a fresh TextView into a bitmap of the new
 * width, and sets that bitmap on the child image; onDraw paints only the background.
 */
package com.velnenor.home.presenter.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.Utils;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.resources.ResourceManager;
import com.xmarshmallow.home.R;

/**
 * A placeholder view showing a label on a rounded background.
 */
public class WidgetPlaceholderView extends Component {

    /**
     * Child image whose bitmap setSize replaces on every call.
     */
    private final Image mLabelView;
    private final String mLabel;
    private final int mCornerRadius;

    /**
     * Creates a WidgetPlaceholderView instance.
     *
     * @param scene the Scene this WidgetPlaceholderView is a part of.
     * @param label The label to be shown on this view.
     */
    public WidgetPlaceholderView(Scene scene, String label) {
        super(scene);
        prepareForDrawing();

        mLabelView = new Image(scene);
        addChild(mLabelView);
        mLabel = label;

        // The color with 60% alpha value.
        getPaint().setColor(0x99666666);
        // The same radius is used for both the x and y corner radii in onDraw.
        mCornerRadius = scene.getContext().getResources()
                .getDimensionPixelSize(R.dimen.widget_placeholder_corner_radius);
    }

    /**
     * A new TextView is made on every setSize call: wrap-content, black, 14sp text, centred, with
     * marquee ellipsizing and fading horizontal edges.
     */
    private TextView createTextView(final Context context) {
        final TextView textView = new TextView(context);
        final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(params);
        textView.setTextColor(0xFF000000);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        textView.setHorizontalFadingEdgeEnabled(true);
        textView.setGravity(Gravity.CENTER);

        textView.setText(mLabel);
        return textView;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Fills the whole current size using the paint colour set in the constructor.
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), mCornerRadius,
                mCornerRadius, getPaint());
    }

    @Override
    public void setSize(float width, float height) {
        final Context context = getScene().getContext();
        final ResourceManager resourceManager = HomeApplication.getResourceManager(context);
        final int margin = resourceManager.getDimensionPixelSize(R.dimen.widget_placeholder_margin);
        final int textViewPadding = resourceManager
                .getDimensionPixelSize(R.dimen.widget_placeholder_text_view_padding);
        // The full margin is subtracted once from each dimension, not once per side; for example,
        // 200 x 100 with a 16 px margin becomes 184 x 84, and the int casts drop fractions.
        int widgetWidth = (int) (width - margin);
        int widgetHeight = (int) (height - margin);
        super.setSize(widgetWidth, widgetHeight);
        final TextView textView = createTextView(context);
        // Caps the text height at the reduced placeholder height.
        textView.setMaxHeight(widgetHeight);
        textView.setPadding(textViewPadding, textViewPadding, textViewPadding, textViewPadding);
        // getWidth is read after super.setSize, so the label bitmap matches the reduced width.
        Bitmap labelBitmap = Utils.createBitmapFromView(textView, (int) getWidth(), -1,
                1, Bitmap.Config.ARGB_4444);
        mLabelView.setBitmap(labelBitmap);
    }
}
