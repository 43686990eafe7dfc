package com.velnenor.home.tutorial.components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchArea;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.resources.ResourceManager;
import com.xmarshmallow.home.R;

/**
 * Full-size overlay with a background, an icon, a label and an optional button. The background
 * returns the incoming consumed flag for touch and hover.
 */
public class SimpleTutorialOverlay extends Component {

    private final Background mBackground;
    private final Image mIcon;
    private final ResourceManager mResourceManager;
    private final Label mLabel;

    private TutorialButton mButton;

    /**
     * Creates a new instance of this class.
     *
     * @param scene The scene where this simple tutorial will be displayed.
     * @param resId The resource id of the image to show.
     * @param descriptionText Text that will be shown
     * @param bgColor The background color (with transparency) that will fill the background when faded in.
     */
    public SimpleTutorialOverlay(Scene scene, int resId, String descriptionText, int bgColor) {
        super(scene);
        mResourceManager = HomeApplication.getResourceManager(mScene.getContext());

        mBackground = new Background(mScene, bgColor);
        addChild(mBackground);

        mIcon = new Image(mScene, resId);
        addChild(mIcon);

        mLabel = new Label(mScene, descriptionText);
        mLabel.setTextMaxLinesUnlimited();
        mLabel.setTextSizeSp(20.0f);
        mLabel.setSize(500.0f, 500.0f);
        mLabel.setLayoutAlignment(Layout.Alignment.ALIGN_CENTER);
        mLabel.setLayoutLineSpacing(1.0f, 10.0f);
        addChild(mLabel);
    }

    /**
     * Reads a float from a raw resource. The label's maximum width is the scene width times this
     * factor; for example, 1080 * 0.8 gives 864 px.
     */
    private float getTextWidthFactor() {
        TypedValue out = new TypedValue();
        mResourceManager.getValue(R.raw.tutorial_text_width_factor, out, true);
        return out.getFloat();
    }

    public void layout() {
        setSizeToParent();
        mBackground.setSizeToParent();

        // Vertical anchors as fractions of the height: the icon's center is at 0.255, the label's
        // top edge at 0.45 and the button's center at 0.67. At a height of 1920 these are about
        // 490, 864 and 1286 px.
        Layouter.place(mIcon, 0.5f, 0.5f, this, 0.5f, 0.255f);
        Layouter.place(mLabel, 0.5f, 0.0f, this, 0.5f, 0.45f);
        // setTutorialButton() only stores the reference and never adds the button as a child. The
        // button is positioned here only if it was set before layout().
        if (mButton != null) {
            Layouter.place(mButton, 0.5f, 0.5f, this, 0.5f, 0.67f);
        }
    }

    @Override
    public void onAddedTo(Component parent) {
        super.onAddedTo(parent);
        // The label's maximum width must be set before layout() places the label.
        updateConfiguration();
        layout();
    }

    public void setTutorialButton(TutorialButton button) {
        mButton = button;
    }

    public void updateConfiguration() {
        final float widthFactor = getTextWidthFactor();
        // The width is taken from the scene, not from this component.
        mLabel.setTextMaxWidth(mScene.getWidth() * widthFactor);
    }

    private static class Background extends TouchArea {

        private final Paint mPaint;
        private final Rect mArea;
        private final int mColor;

        /**
         * Creates a new instance of this class.
         *
         * @param scene The scene where this component will be added.
         * @param color The background color (with transparency) that will fill the background when faded in.
         */
        public Background(Scene scene, int color) {
            super(scene);
            prepareForDrawing();
            mColor = color;
            mPaint = getPaint();
            mPaint.setColor(mColor);
            mArea = new Rect();
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            mArea.set(0, 0, (int) getWidth(), (int) getHeight());
            canvas.drawRect(mArea, mPaint);
        }

        @Override
        public boolean onHover(int who, boolean inside, float x, float y, MotionEvent ev) {
            // Intercept hover events to block access to component below
            return inside;
        }

        @Override
        public boolean onTouch(int who, boolean inside, float x, float y, MotionEvent ev) {
            // Intercept touch events to block access to component below
            return inside;
        }

        @Override
        public void setAlpha(float alpha) {
            // The top byte of the color is its alpha, and the unsigned shift keeps it in 0..255.
            // For example, color 0x80000000 gives 128, and setAlpha(0.5f) then paints with 64.
            final int alphaColor = mColor >>> 24;
            mPaint.setAlpha((int) (alphaColor * alpha));
            super.setAlpha(alpha);
        }
    }
}
