/*
 * A 220 by 65 button whose rounded, clipped container holds a centered label and a circle that
 * grows from the press point, with an accessible button area added last and sized over everything.
 * A press moves the circle to the touch point and starts a 750 ms animation that grows it. A
 * release cancels that animation and shrinks the circle back to zero. Listeners given to this
 * class are handed on to the button area, so clicks are reported from there.
 */
package com.velnenor.home.tutorial.components;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Rectangle;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;

/**
 * Model for a button to be used in tutorials.
 */
public class TutorialButton extends Component {

    /**
     * Gets the press and release callbacks that drive the circle, and holds every listener added
     * through addButtonListener.
     */
    private final AccessibleButton mButtonArea;
    private final Rectangle mContainer;
    private final Circle mCircle;
    private final Label mLabel;

    /**
     * The growth task from the latest press; release removes it from the scene and clears this
     * field.
     */
    private Animation mCurrentAnimation;

    /**
     * Create a new instance of this class.
     *
     * @param scene The scene where this component will be placed.
     */
    public TutorialButton(Scene scene) {
        super(scene);
        setSize(220.0f, 65.0f);
        mContainer = new Rectangle(scene);
        mContainer.setColor(0xFFEE6541);
        mContainer.setRoundedCorners(5.0f, 5.0f);
        // Clipping cuts the circle at the container's rounded edges, since it can reach a 430 px
        // diameter.
        mContainer.setClippingEnabled(true);
        addChild(mContainer);
        // Sized after addChild so it matches the 220 by 65 set on this button.
        mContainer.setSizeToParent();

        // Built at size 215 but set to diameter zero so nothing shows until a press.
        mCircle = new Circle(mScene, 215);
        mCircle.setDiameter(0);
        mContainer.addChild(mCircle);
        Layouter.place(mCircle, 0.5f, 0.5f, mContainer, 0.5f, 0.5f);

        mLabel = new Label(scene);
        mLabel.setTextSizeSp(22.0f);
        mContainer.addChild(mLabel);
        Layouter.place(mLabel, 0.5f, 0.5f, mContainer, 0.5f, 0.5f);

        mButtonArea = new AccessibleButton(scene) {
            @Override
            public void onPress(float x, float y) {
                animatePress(x, y);
                mScene.invalidateComponent(this);
            }

            @Override
            public void onRelease(float x, float y) {
                animateRelease();
                mScene.invalidateComponent(this);
            }
        };
        addChild(mButtonArea);
        mButtonArea.setSizeToParent();
    }

    private void animatePress(float x, float y) {
        // The press point is turned into an anchor fraction for the circle. For example, a press
        // at (110, 32.5) gives (0.5, 0.5).
        Layouter.place(mCircle, 0.5f, 0.5f, mContainer, x / 220.0f, y / 65.0f);
        // The diameter is computed from progress, not added to, so each frame is exact: progress
        // 0.5 gives 215, and the end gives 430.
        mCurrentAnimation = new Animation(750) {
            @Override
            public void onUpdate(float progress, float timeDelta) {
                mCircle.setDiameter((int) (215.0f * progress * 2));
                mScene.invalidateComponent(mCircle);
            }
        };
        mScene.addTask(mCurrentAnimation);
    }

    private void animateRelease() {
        // Removing the task stops growth when release comes before 750 ms, and the zero diameter
        // hides the circle at once.
        mScene.removeTask(mCurrentAnimation);
        mCurrentAnimation = null;
        mCircle.setDiameter(0);
        mScene.invalidate();
    }

    public void addButtonListener(ButtonListener listener) {
        mButtonArea.addButtonListener(listener);
    }

    public void setText(CharSequence text) {
        mLabel.setText(text);
    }

    private static class Circle extends Component {
        private final int mDefaultSize;
        private int mSize;

        private final Paint mPaint;

        public Circle(Scene scene, int size) {
            super(scene);
            prepareForDrawing();
            mDefaultSize = size;
            mSize = mDefaultSize;
            mPaint = getPaint();
            mPaint.setColor(0xFFEE9178);
            mPaint.setAntiAlias(true);
            setSize(size, size);
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The center and radius are half the diameter because setDiameter makes the component
            // exactly that size.
            canvas.drawCircle(mSize / 2.0f, mSize / 2.0f, mSize / 2.0f, mPaint);
        }

        public void setDiameter(int size) {
            mSize = size;
            setSize(mSize, mSize);
            mScene.invalidateComponent(this);
        }
    }
}
