package com.velnenor.home.presenter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.PopupMenu;

import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleImageButton;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.grid.Grid;
import com.velnenor.home.DisplayData;
import com.velnenor.home.util.LayoutUtils;
import com.xmarshmallow.home.R;

/**
 * Base of the action bars shown on top of the home views. The buttons live in {@link #mContainer},
 * which is what show and hide fade, so subclasses can keep other children of the bar visible while
 * the buttons are hidden. Subclasses add their buttons and place them in
 * {@link #layoutHorizontalActionBar(float)} and {@link #layoutVerticalActionBar(float)}.
 */
public abstract class HomeActionBar extends Component {

    /** Duration of the fade in, in milliseconds. */
    private static final long SHOW_ANIMATION_DURATION = 200;

    /** Duration of the fade out, in milliseconds. */
    private static final long HIDE_ANIMATION_DURATION = 150;

    /** Listener for the buttons of the action bar. */
    public interface ActionButtonListener {
        /** Called when the button is clicked. */
        void onClick();
    }

    /**
     * An icon button of the action bar. Both states show the same icon; the pressed one is drawn
     * half transparent.
     */
    protected static class ActionBarButton extends AccessibleImageButton {

        /**
         * Creates a new button.
         *
         * @param scene The scene the button belongs to.
         * @param drawableRes The icon of the button.
         */
        public ActionBarButton(Scene scene, int drawableRes) {
            super(scene);
            setBitmap(drawableRes);
            getPressedImage().setAlpha(0.5f);
        }

        /**
         * Sets the extra touch area around the icon, one value per edge.
         */
        public void setTouchPadding(float left, float top, float right, float bottom) {
            mButton.setTouchPadding(left, top, right, bottom);
        }
    }

    /** Holds the buttons of the bar. It has the size of the bar. */
    protected final Component mContainer;

    /** The height of the bar. */
    protected int mActionBarHeight;

    /** The margin at both ends of the bar, set as inner margin of the container. */
    protected int mSideMargin;

    /** The padding around each icon, also used as extra touch area. */
    protected int mActionBarIconHorizontalPadding;

    /** The width of the grid below the bar: columns times cell width. */
    protected float mGridWidth;

    /** The options button, created by {@link #createOptionsButton(int)}. */
    protected ActionBarButton mOptionsButton;

    /** The view the options menu pops up from. Subclasses place it by the options button. */
    protected ViewWrapper mOptionsMenuAnchorViewWrapper;

    private int mOptionsMenuRes;

    private ActionButtonListener mOptionsButtonListener;

    private ActionButtonListener mBackButtonListener;

    /** The running show or hide animation, if any. */
    private ComponentAnimation mShowHideAnimation;

    private long mShowAnimationDelay;

    /**
     * Creates a new action bar. The resource values are read before the container is created, so
     * they are set when a subclass constructor continues.
     *
     * @param scene The container that owns the components.
     */
    public HomeActionBar(Scene scene) {
        super(scene);
        updateResourceValues();
        mContainer = new Component(scene);
        addChild(mContainer);
    }

    /**
     * Creates the options button and the anchor of its menu, and adds them to the container.
     *
     * @param menuRes The menu shown by
     *            {@link #showOptionsMenu(Context, PopupMenu.OnMenuItemClickListener)}.
     */
    protected void createOptionsButton(int menuRes) {
        mOptionsMenuRes = menuRes;
        mOptionsButton = new ActionBarButton(mScene, R.drawable.actionbar_options);
        mOptionsButton.setPadding(mActionBarIconHorizontalPadding);
        mOptionsButton.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float x, float y) {
                if (mOptionsButtonListener != null) {
                    mOptionsButtonListener.onClick();
                }
            }
        });
        mContainer.addChild(mOptionsButton);

        // A 1 x 1 px view; it follows its drawn position so the menu opens where it is placed.
        mOptionsMenuAnchorViewWrapper = new ViewWrapper(mScene, new View(mScene.getContext()),
                1, 1);
        mOptionsMenuAnchorViewWrapper.setAutoUpdateViewBounds(true);
        mContainer.addChild(mOptionsMenuAnchorViewWrapper);
    }

    /**
     * Sets how long an animated show waits before the buttons fade in.
     *
     * @param delay The delay in milliseconds.
     */
    protected void setShowAnimationDelay(long delay) {
        mShowAnimationDelay = delay;
    }

    /**
     * Reads the dimensions of the bar. Subclasses that override it call super first.
     */
    protected void updateResourceValues() {
        Resources res = mScene.getContext().getResources();
        mActionBarHeight = res.getDimensionPixelSize(R.dimen.home_actionbar_height);
        mSideMargin = res.getDimensionPixelSize(R.dimen.home_actionbar_side_margin);
        mActionBarIconHorizontalPadding = res.getDimensionPixelSize(
                R.dimen.home_actionbar_icon_horizontal_padding);
    }

    /**
     * Flips the icon of the button horizontally in a right-to-left layout, and back otherwise.
     *
     * @param button The button whose icon follows the layout direction.
     */
    protected void alignMirroringForAssets(ActionBarButton button) {
        float scalingX = LayoutUtils.useRtlLayoutDirection(mScene) ? -1f : 1f;
        button.getReleasedImage().setScaling(scalingX, 1f);
        button.getPressedImage().setScaling(scalingX, 1f);
    }

    /**
     * Sizes the bar across the top of the view and places the buttons in it (portrait layout).
     *
     * @param rightOffset The width taken by the navigation bar at the right edge.
     */
    protected abstract void layoutHorizontalActionBar(float rightOffset);

    /**
     * Sizes the bar along the left edge of the view and places the buttons in it (landscape
     * layout).
     *
     * @param bottomOffset The height taken by the navigation bar at the bottom edge.
     */
    protected abstract void layoutVerticalActionBar(float bottomOffset);

    /**
     * Shows the buttons.
     *
     * @param animate True to fade them in after the show animation delay.
     */
    public void show(boolean animate) {
        stopShowHideAnimation();
        if (animate) {
            // A visible container fades on from its current alpha, a hidden one from 0.
            float fromAlpha = mContainer.isSetToVisible() ? mContainer.getDescendantAlpha() : 0f;
            mShowHideAnimation = new ComponentAnimation(mContainer, SHOW_ANIMATION_DURATION,
                    mShowAnimationDelay);
            mShowHideAnimation.setDescendantAlpha(fromAlpha, 1f);
            mShowHideAnimation.setInterpolator(HomeAnimationUtils.getDecelerateInterpolator());
            mShowHideAnimation.setVisibleOnStart(true);
            mScene.addTask(mShowHideAnimation);
        } else {
            mContainer.setDescendantAlpha(1f);
            mContainer.setVisible(true);
        }
    }

    /**
     * Hides the buttons.
     *
     * @param animate True to fade them out.
     */
    public void hide(boolean animate) {
        stopShowHideAnimation();
        if (animate) {
            mShowHideAnimation = new ComponentAnimation(mContainer, HIDE_ANIMATION_DURATION);
            mShowHideAnimation.setDescendantAlpha(mContainer.getDescendantAlpha(), 0f);
            mShowHideAnimation.setInterpolator(HomeAnimationUtils.getAccelerateInterpolator());
            mShowHideAnimation.setInvisibleOnEnd(true);
            mScene.addTask(mShowHideAnimation);
        } else {
            mContainer.setVisible(false);
        }
    }

    private void stopShowHideAnimation() {
        if (mShowHideAnimation != null) {
            mScene.removeTask(mShowHideAnimation);
            mShowHideAnimation = null;
        }
    }

    /**
     * Lays out the bar for the current orientation: vertical in the landscape layout, horizontal
     * otherwise.
     */
    public void layout() {
        if (LayoutUtils.useLandscapeLayout(mScene)) {
            layoutVerticalActionBar(DisplayData.getBottomOffset());
        } else {
            layoutHorizontalActionBar(DisplayData.getRightOffset());
        }
    }

    /**
     * Shows the options menu, popping up from the options button.
     *
     * @param context The context the menu is shown in.
     * @param onMenuItemClickListener Gets the clicks on the menu items.
     * @return The menu shown.
     */
    public PopupMenu showOptionsMenu(Context context,
            PopupMenu.OnMenuItemClickListener onMenuItemClickListener) {
        View anchor = mOptionsMenuAnchorViewWrapper.getView();
        PopupMenu popupMenu = new PopupMenu(context, anchor);
        popupMenu.inflate(mOptionsMenuRes);
        popupMenu.setOnMenuItemClickListener(onMenuItemClickListener);
        popupMenu.show();
        return popupMenu;
    }

    public void setOptionsButtonListener(ActionButtonListener listener) {
        mOptionsButtonListener = listener;
    }

    public void setBackButtonListener(ActionButtonListener listener) {
        mBackButtonListener = listener;
    }

    /**
     * Re-reads the dimensions and takes the width of the new grid.
     *
     * @param grid The grid shown below the bar.
     */
    public void updateConfiguration(Grid grid) {
        updateResourceValues();
        mGridWidth = grid.getNumCols() * grid.getCellWidth();
    }
}
