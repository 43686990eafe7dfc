/*
 * Builds the app tray's action bar, which adds a search button and a nine-patch search frame to
 * the base action bar and lays them out along the top or down the side. Entering search mode hides
 * the bar and grows the frame horizontally from zero width. Leaving it shows the bar and shrinks
 * the frame back. Each new frame animation first cancels the one before it. Edit mode only hides
 * or shows the search button, and updateResourceValues refreshes the margin and height that the
 * layout methods read.
 */
package com.velnenor.home.apptray;

import android.content.Context;
import android.content.res.Resources;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;
import com.velnenor.home.DisplayData;
import com.velnenor.home.presenter.HomeActionBar;
import com.xmarshmallow.home.R;

/**
 * The AppTray version of HomeActionBar that includes a search button.
 */
public class AppTrayActionBar extends HomeActionBar {

    /**
     * Frame drawn behind the search box. It starts hidden at 65% alpha and becomes visible only
     * through the enter-search animation.
     */
    private final NinePatchImage mSearchBackground;

    private final ActionBarButton mSearchButton;

    /**
     * Pixel gap to the right of the options button in the horizontal layout, read in
     * updateResourceValues.
     */
    private int mSearchButtonRightMargin;

    /**
     * The frame animation currently scheduled, if any. Enter and exit keep it so each can cancel
     * the other before starting its own.
     */
    private ComponentAnimation mSearchDecorationAnimation;

    /**
     * Creates a new instance of {@link AppTrayActionBar}.
     *
     * @param scene The container that owns the components.
     */
    public AppTrayActionBar(Scene scene) {
        super(scene);
        mSearchBackground = new NinePatchImage(mScene);
        mSearchBackground.setNinePatchBitmap(R.drawable.actionbar_search_frame_v2);
        mSearchBackground.setAlpha(0.65f);
        mSearchBackground.setVisible(false);
        addChild(mSearchBackground);

        mSearchButton = new ActionBarButton(mScene, R.drawable.actionbar_search);
        mSearchButton.setId(R.id.app_tray_search_button);
        mSearchButton.setPadding(mActionBarIconHorizontalPadding);
        mContainer.addChild(mSearchButton);

        // The options button exists only after createOptionsButton, so its id can be set only
        // afterwards.
        createOptionsButton(R.menu.apptray_options_menu);
        mOptionsButton.setId(R.id.app_tray_options_button);

        setShowAnimationDelay(250L);
    }

    public void enterEditMode() {
        mSearchButton.setVisible(false);
    }

    /**
     * Start the animations that expand the search box and hides the action bar.
     *
     * @param finishListener Listener for the search box animation.
     */
    public void enterSearchMode(Animation.Listener finishListener) {
        hide(true);
        // Cancels a still-running enter or exit animation. Its listeners are cleared first so a
        // finish listener from the earlier run does not fire for it.
        if (mSearchDecorationAnimation != null) {
            mSearchDecorationAnimation.clearListeners();
            mScene.removeTask(mSearchDecorationAnimation);
        }
        mSearchDecorationAnimation = new ComponentAnimation(mSearchBackground, 150, 0);
        // Scales around the pivot set in layout. The frame therefore grows from the right edge in
        // the horizontal bar and from the left edge in the vertical one.
        mSearchDecorationAnimation.setScalingX(0f, 1f);
        mSearchDecorationAnimation.setVisibleOnStart(true);
        if (finishListener != null) {
            mSearchDecorationAnimation.addListener(finishListener);
        }
        mScene.addTask(mSearchDecorationAnimation);
    }

    public void exitEditMode() {
        mSearchButton.setVisible(true);
    }

    public void exitSearchMode() {
        exitSearchMode(null);
    }

    /**
     * Start the animations that scale down the search box and shows the action bar.
     *
     * @param finishListener Listener for the search box animation.
     */
    public void exitSearchMode(Animation.Listener finishListener) {
        show(true);
        // Same cancellation as in enterSearchMode, so quickly toggling search never leaves two
        // frame animations fighting.
        if (mSearchDecorationAnimation != null) {
            mSearchDecorationAnimation.clearListeners();
            mScene.removeTask(mSearchDecorationAnimation);
        }
        mSearchDecorationAnimation = new ComponentAnimation(mSearchBackground, 250, 100);
        mSearchDecorationAnimation.setScalingX(1f, 0f);
        // Hides the frame once it has shrunk to zero width, matching the hidden state it had
        // before search mode.
        mSearchDecorationAnimation.setInvisibleOnEnd(true);
        if (finishListener != null) {
            mSearchDecorationAnimation.addListener(finishListener);
        }
        mScene.addTask(mSearchDecorationAnimation);
    }

    @Override
    public void layout() {
        mContainer.setInnerMargin(mSideMargin, 0, mSideMargin, 0);
        // The frame spans the scene minus both side margins and the right display offset. For
        // example, 1080 - 2*16 - 0 gives 1048.
        float width = mScene.getWidth() - 2f * mSideMargin - DisplayData.getRightOffset();
        mSearchBackground.setSize(width, mActionBarHeight);
        super.layout();
    }

    /**
     * @see com.velnenor.home.presenter.HomeActionBar#layoutHorizontalActionBar(float)
     */
    @Override
    protected void layoutHorizontalActionBar(float rightOffset) {
        setSize(mScene.getWidth() - rightOffset, mActionBarHeight);
        mContainer.setSizeToParent();

        float rightPaddingWidth = 0;
        // Only with a right offset does the button move further in, by half the gap between scene
        // and grid, as a fraction of scene width. For example, (1080 - 960) / 2160 ≈ 0.056.
        if (rightOffset > 0) {
            rightPaddingWidth = (mScene.getWidth() - mGridWidth) / (2f * mScene.getWidth());
        }

        // Converts the pixel margin into a fraction of the container width so it can serve as a
        // Layouter anchor. For example, 24 / 1080 ≈ 0.022 places the options button's right edge
        // at 0.978 with no offset.
        float paddingRight = mSearchButtonRightMargin / mContainer.getWidth();
        paddingRight += rightPaddingWidth;

        mSearchBackground.setPivotPoint(1f, 0.5f);
        Layouter.place(mSearchBackground, 0f, 0.5f, mContainer, 0f, 0.5f, 2);
        Layouter.place(mOptionsButton, 1f, 0.5f, mContainer, 1f - paddingRight, 0.5f,
                2);
        Layouter.place(mOptionsMenuAnchorViewWrapper, 1f, 1f, mOptionsButton, 1f, 0f);
        Layouter.place(mSearchButton, 1f, 0.5f, mOptionsButton, 0f, 0.5f);
        // Extends the options button's right touch area by the container's right inner margin, so
        // taps in the side margin still reach it.
        mOptionsButton.setTouchPadding(mActionBarIconHorizontalPadding,
                mActionBarIconHorizontalPadding, mActionBarIconHorizontalPadding
                        + mContainer.getInnerMargin().right,
                        mActionBarIconHorizontalPadding);
        mSearchButton.setTouchPadding(mActionBarIconHorizontalPadding);
        alignMirroringForAssets(mSearchButton);
    }

    /**
     * @see com.velnenor.home.presenter.HomeActionBar#layoutVerticalActionBar(float)
     */
    @Override
    protected void layoutVerticalActionBar(float bottomOffset) {
        // The vertical bar is exactly one search button wide and fills the height above the bottom
        // offset.
        setSize(mSearchButton.getWidth(), mScene.getHeight() - bottomOffset);
        mContainer.setSizeToParent();

        mSearchBackground.setPivotPoint(0f, 0.5f);
        Layouter.place(mSearchBackground, 0f, 0f, mContainer, 0f, 0f, 2);
        Layouter.place(mSearchButton, 0f, 0f, mContainer, 0f, 0f);

        // Stacks the options button centred directly below the search button.
        Layouter.place(mOptionsButton, 0.5f, 0f, mSearchButton, 0.5f, 1f, 0);
        Layouter.place(mOptionsMenuAnchorViewWrapper, 0f, 1f, mOptionsButton, 0f, 0f);

        mOptionsButton.setTouchPadding(mActionBarIconHorizontalPadding);
        mSearchButton.setTouchPadding(mActionBarIconHorizontalPadding);
        alignMirroringForAssets(mSearchButton);
    }

    public void setSearchButtonListener(ButtonListener listener) {
        mSearchButton.addButtonListener(listener);
    }

    /**
     * @see com.velnenor.home.presenter.HomeActionBar#showOptionsMenu(Context,
     * PopupMenu.OnMenuItemClickListener)
     */
    public void showOptionsMenu(Context context,
            PopupMenu.OnMenuItemClickListener onMenuItemClickListener, boolean inGridMode) {
        // Looks up the manage-mode item in the popup menu that the base class returns and enables
        // it only in grid mode. The null check covers a menu without that item.
        MenuItem manageModeItem = super.showOptionsMenu(context, onMenuItemClickListener).getMenu()
                .findItem(R.id.app_tray_menu_option_manage_mode);
        if (manageModeItem != null) {
            manageModeItem.setEnabled(inGridMode);
        }
    }

    /**
     * @see com.velnenor.home.presenter.HomeActionBar#updateResourceValues()
     */
    @Override
    protected void updateResourceValues() {
        super.updateResourceValues();

        Resources res = mScene.getContext().getResources();

        mSearchButtonRightMargin = res.getDimensionPixelSize(R.dimen.apptray_actionbar_search_button_right_margin);
        // Replaces the base bar height with the app tray's own dimension, which layout and both
        // orientation layouts then use.
        mActionBarHeight = res.getDimensionPixelSize(R.dimen.apptray_actionbar_height);
    }
}
