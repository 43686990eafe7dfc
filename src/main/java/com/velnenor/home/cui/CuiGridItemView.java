package com.velnenor.home.cui;

import android.graphics.Bitmap;
import android.graphics.ColorFilter;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.home.presenter.view.ClickAnimation;
import com.velnenor.home.presenter.view.ClickColorFilterCache;
import com.velnenor.home.presenter.view.HomeAccessibleButton;

/***
 * Represents one item in a ConfigUI Grid.
 *
 */
public abstract class CuiGridItemView extends Component implements ClickAnimation.ClickAnimationView, KeyboardFocusManager.Focusable {
    /** Event listener interface for handling clicks and long presses on grid items. */
    public static interface CuiGridItemEventListener {
        void onGridItemClicked(CuiGridItem cuiGridItem);
        void onGridItemLongPressed(CuiGridItemView gridItemView, float x, float y);
    }

    protected CuiGridItemEventListener mGridItemEventListener;

    protected CuiGridItem mCuiGridItem;
    protected AccessibleButton mButton;
    protected Bitmap mIcon;
    protected Image mIconView;
    protected final String mLabel;
    protected Bitmap mLabelBitmap;
    protected Image mLabelView;
    private ClickAnimation mClickAnim;
    private int mClickAlpha;

    /***
     * Constructor
     *
     * @param scene The Scene.
     * @param gridItemEventListener GridItemEventListener to forward click actions
     * @param cuiGridItem The CuiGridItem keeping resources for the view.
     * @param icon Image to display for this view
     * @param label Label to display for this view
     * @param labelBitmap The label as a Bitmap.
     */
    public CuiGridItemView(Scene scene, CuiGridItemEventListener gridItemEventListener, CuiGridItem cuiGridItem, Bitmap icon,
                           String label, Bitmap labelBitmap) {
        super(scene);
        mGridItemEventListener = gridItemEventListener;
        mCuiGridItem = cuiGridItem;
        mIcon = icon;
        mLabel = label;
        mLabelBitmap = labelBitmap;
        setName(label);
        setCullingEnabled(true);

        mButton = new HomeAccessibleButton(getScene()) {

            @Override
            public void onCancel() {
                CuiGridItemView.this.animateCancel();
            }

            @Override
            public void onClick(float x, float y) {
                CuiGridItemView.this.doClick();
            }

            @Override
            public void onLongPress(float x, float y) {
                CuiGridItemView.this.doLongPress(x, y);
            }

            @Override
            public void onPress() {
                CuiGridItemView.this.animatePress();
            }

            @Override
            public void onRelease() {
                CuiGridItemView.this.animateRelease();
            }
        };
        mButton.setReleaseOnLongPress(true);
        mButton.setProperty("KeyboardFocusManager.NotFocusable");
    }

    private void doLongPress(float x, float y) {
        if (mGridItemEventListener != null) {
            mGridItemEventListener.onGridItemLongPressed(CuiGridItemView.this, x, y);
        }
    }

    private void removeClickAnimation() {
        if (mClickAnim != null) {
            mClickAnim.cancel();
            mClickAnim.recycle();
            mClickAnim = null;
        }
    }

    private void setUpClickArea() {
        mButton.setSize(getWidth(), getHeight());
        mButton.setDescription(mLabel);
        addChild(mButton);
    }

    protected void animateCancel() {
        removeClickAnimation();
        mClickAnim = ClickAnimation.obtainCancelAnimation(this);
        mClickAnim.start();
    }

    protected void animatePress() {
        removeClickAnimation();
        mClickAnim = ClickAnimation.obtainPressAnimation(this);
        mClickAnim.start();
    }

    protected void animateRelease() {
        removeClickAnimation();
        mClickAnim = ClickAnimation.obtainReleaseAnimation(this);
        mClickAnim.start();
    }

    public final boolean doClick() {
        return doHandleClick();
    }

    /**
     * Executed when this grid item is clicked.
     */
    protected boolean doHandleClick() {
        boolean clickHandled = false;
        if (mGridItemEventListener != null) {
            mGridItemEventListener.onGridItemClicked(mCuiGridItem);
            clickHandled = true;
        }
        return clickHandled;
    }

	@Override
    public int getClickAlpha() {
        return mClickAlpha;
    }

    /**
     * Get the CuiGridItem for this View
     * @return CuiGridItem
     */
    public CuiGridItem getCuiGridItem() {
        return mCuiGridItem;
    }

    public Image getIcon() {
        return mIconView;
    }

    @Override
    public void invalidate() {
        mScene.invalidateComponent(this);
    }

    public final void layout(int width, int height) {
        setSize(width, height);
        setUpViews();
        onLayout(width, height);
        setUpClickArea();
    }

    protected abstract void onLayout(int width, int height);

    @Override
    public void onClickAnimationFinish() {
        mClickAnim.recycle();
        mClickAnim = null;
    }

    @Override
    public boolean onKeyboardFocusEvent(KeyboardFocusManager keyboardFocusManager, int eventType,
            Component focused, int direction) {
        return mButton != null ? mButton.onKeyboardFocusEvent(keyboardFocusManager, eventType,
                focused, direction) : true;
    }

    public abstract void onRelease();

    public final void release() {
        removeClickAnimation();
        removeChild(mLabelView);
        mLabelView = null;
        removeChild(mIconView);
        mIconView = null;
        mIcon = null;
        removeChild(mButton);
        mButton = null;
        mGridItemEventListener = null;
        mCuiGridItem = null;
        onRelease();
    }

    @Override
    public void setClickAlpha(int alpha) {
        if (mClickAlpha != alpha) {
            mClickAlpha = alpha;
            if (alpha > 0) {
                setClickColorFilter(ClickColorFilterCache.getColorFilter(alpha));
            } else {
                setClickColorFilter(null);
            }
        }
    }

    /**
     * This functions is called on animations in the class and will update the click alpha for the view.
     * Mainly all views should just change their their ColorFilter for the paint is uses which will
     * use correct paint depending on the relevant component, normally either the {@link #mIconView} or the
     * {@link #mLabelView}.
     * @param colorFilter New ColorFilter for the paint the icon or label uses for the view.
     */
    protected void setClickColorFilter(ColorFilter colorFilter) {
        if (mIconView != null) {
            mIconView.getPaint().setColorFilter(colorFilter);
        }
    }

    /**
     * If this is already added to the Scene update content of {@link #mIconView} to the
     * new icon.
     *
     * @param icon The new icon.
     */
    public void setIcon(Bitmap icon) {
        mIcon = icon;
        mIconView.setBitmap(mIcon);
        if (mIcon != null) {
            mIconView.setVisible(true);
            onLayout((int) getWidth(), (int) getHeight());
        } else {
            mIconView.setVisible(false);
        }
    }

    /**
     * If this is already added to the Scene update content of {@link #mLabelView} to the
     * new Label.
     *
     * @param label The new Label.
     */
    public void setLabel(Bitmap labelBitmap, String label) {
        mLabelBitmap = labelBitmap;
        mLabelView.setBitmap(mLabelBitmap);
        if (label != null && mLabelBitmap != null) {
            mLabelView.setVisible(true);
            onLayout((int) getWidth(), (int) getHeight());
            if (mButton != null) {
                mButton.setDescription(label);
            }
        } else {
            mLabelView.setVisible(false);
        }
    }

    protected void setUpViews() {
        Scene scene = getScene();

        mIconView = new Image(scene);
        addChild(mIconView);

        mLabelView = new Image(scene);
        addChild(mLabelView);
        setIcon(mIcon);
        setLabel(mLabelBitmap, mLabel);
    }
}
