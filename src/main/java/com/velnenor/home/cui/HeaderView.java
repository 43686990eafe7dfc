/*
 * Header bar for a grid level: a back icon and the current-level icon sit side by side at the
 * left, a rendered text label follows them, a touch area covers the whole bar, and a divider runs
 * along its bottom. Views are created on the first setSize, because the label bitmap and the
 * button depend on the size; later calls resize them and re-render the label. Pressing shrinks the
 * icon group to 90% over 80 ms and releasing restores it, a click reaches the listener, and
 * keyboard focus events are forwarded to the button.
 */
package com.velnenor.home.cui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.animation.Interpolator;
import android.widget.TextView;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Rectangle;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Utils;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.textview.TextViewUtilities;
import com.xmarshmallow.home.R;

public class HeaderView extends Component implements KeyboardFocusManager.Focusable {

    public interface CuiHeaderViewEventListener {
        void onHeaderClicked();
    }

    private static final Interpolator DECELERATE = HomeAnimationUtils.getDecelerateInterpolator();
    private static final Interpolator ACCELERATE = HomeAnimationUtils.getAccelerateInterpolator();

    protected final Bitmap mCurrentLevelIcon;
    private final Bitmap mBackIcon;
    protected final String mLabel;
    private final int mTextSize;
    protected AccessibleButton mButton;

    protected TextView mTextView;
    protected Image mLabelView;
    protected Image mCurrentLevelView;
    protected Image mBackView;
    protected Component mIconsContainer;

    private final int mDividerSize;
    private final int mDividerColor;
    private Rectangle mDivider;
    protected final CuiHeaderViewEventListener mHeaderViewEventListener;

    public HeaderView(Scene scene, CuiHeaderViewEventListener listener, Bitmap currentLevelIcon, Bitmap backIcon,
                      String label) {
        super(scene);
        mHeaderViewEventListener = listener;
        mCurrentLevelIcon = currentLevelIcon;
        mBackIcon = backIcon;
        mLabel = label;
        Resources resources = mScene.getContext().getResources();
        mTextSize = resources.getDimensionPixelSize(R.dimen.cui_grid_header_text_size);
        mDividerSize = resources.getDimensionPixelSize(R.dimen.cui_grid_divider_size);
        mDividerColor = resources.getColor(R.color.cui_grid_divider_color);
        setCullingEnabled(true);
    }

    private void setUpClickArea() {
        // The button is built at the header's current size, so it covers the whole bar.
        mButton = new AccessibleButton(getScene(), getWidth(), getHeight()) {
            @Override
            public void onPress(float x, float y) {
                // Shrinks the icons, not the label, from 1.0 to 0.9 with deceleration; onRelease
                // reverses this with acceleration.
                ComponentAnimation scaleAnim = new ComponentAnimation(mIconsContainer, 80L)
                        .setScaling(1.0f, 0.9f)
                        .setInterpolator(DECELERATE);
                getScene().addTask(scaleAnim);
            }

            @Override
            public void onRelease(float x, float y) {
                ComponentAnimation scaleAnim = new ComponentAnimation(mIconsContainer, 80L)
                        .setScaling(0.9f, 1.0f)
                        .setInterpolator(ACCELERATE);
                getScene().addTask(scaleAnim);
            }

            @Override
            public void onClick(float x, float y) {
                mHeaderViewEventListener.onHeaderClicked();
            }
        };
        // The label doubles as the button's accessibility description.
        mButton.setDescription(mLabel);
        mButton.setProperty("KeyboardFocusManager.NotFocusable");
        addChild(mButton);
    }

    @Override
    public boolean onKeyboardFocusEvent(KeyboardFocusManager keyboardFocusManager, int event, Component component, int direction) {
        // Before the first setSize there is no button, and the event is reported as handled.
        return mButton != null ? mButton.onKeyboardFocusEvent(keyboardFocusManager, event, component, direction) : true;
    }

    @Override
    public void setSize(float w, float h) {
        // The first call creates and adds the views, click area and divider; later calls resize them.
        // setUpViews must come first because the label bitmap and the button both use the new size,
        // and placement needs all the views to exist.
        super.setSize(w, h);
        if (mButton == null) {
            setUpViews();
            setUpClickArea();
            mDivider = new Rectangle(mScene);
            mDivider.setColor(mDividerColor);
            addChild(mDivider);
        } else {
            mButton.setSize(w, h);
            // Re-renders the label text to the new width so it matches the resized header.
            mLabelView.setBitmap(Utils.createBitmapFromView(mTextView, (int) w, -1,
                    1, Bitmap.Config.ARGB_4444));
            mIconsContainer.setSize(mBackView.getWidth() + mCurrentLevelView.getWidth(), h);
        }
        // The icon group and the button are vertically centred on the left edge. The back icon
        // sits at the group's left, the current-level icon right after it, and the label right of
        // the group.
        Layouter.place(mIconsContainer, 0.0f, 0.5f, this, 0.0f, 0.5f);
        Layouter.place(mButton, 0.0f, 0.5f, this, 0.0f, 0.5f);
        Layouter.place(mBackView, 0.0f, 0.5f, mIconsContainer, 0.0f, 0.5f);
        Layouter.place(mCurrentLevelView, 0.0f, 0.5f, mBackView, 1.0f, 0.5f);
        Layouter.place(mLabelView, 0.0f, 0.5f, mIconsContainer, 1.0f, 0.5f);

        // The divider spans the full width and is bottom-aligned.
        mDivider.setSize(w, mDividerSize);
        Layouter.place(mDivider, 0.0f, 1.0f, this, 0.0f, 1.0f);
    }

    protected void setUpViews() {
        Scene scene = getScene();
        Context context = scene.getContext();
        mTextView = TextViewUtilities.createTextView(context, mTextSize);
        // The container holds both icons, and its width is their sum, so the label lands just
        // after them.
        mIconsContainer = new Component(mScene);
        addChild(mIconsContainer);
        mCurrentLevelView = new Image(scene);
        mIconsContainer.addChild(mCurrentLevelView);
        mCurrentLevelView.setBitmap(mCurrentLevelIcon);
        mLabelView = new Image(scene);
        addChild(mLabelView);
        mTextView.setText(mLabel);
        // Rendered at the header's width at the time the views are set up; setSize later
        // re-renders it.
        Bitmap textBitmap = Utils.createBitmapFromView(mTextView, (int)getWidth(), -1,
                1, Bitmap.Config.ARGB_4444);
        mLabelView.setBitmap(textBitmap);
        // Only non-null if the views are set up again after the click area exists; it refreshes
        // the description on the existing button.
        if (mButton != null) {
            mButton.setDescription(mLabel);
        }
        mBackView = new Image(getScene());
        mIconsContainer.addChild(mBackView);
        mBackView.setBitmap(mBackIcon);
        mIconsContainer.setSize(mBackView.getWidth() + mCurrentLevelView.getWidth(), getHeight());
    }
}
