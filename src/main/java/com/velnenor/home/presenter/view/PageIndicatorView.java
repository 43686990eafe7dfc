package com.velnenor.home.presenter.view;

import android.view.MotionEvent;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchArea;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.debug.Logx;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.flix.util.SpringDynamics;
import com.velnenor.flix.util.Utils;
import com.velnenor.home.HomeApplication;

import java.util.List;

/**
 * The indicator view.
 */
public class PageIndicatorView extends TouchArea {
    /** The number of pages in the launcher. */
    protected int mNbrPages;

    /** The current page. */
    protected int mPage = Integer.MIN_VALUE;

    /** The position of the page indicator. */
    protected float mIndicatorPosition = Float.NaN;

    /** The template for the non-selected indicator dots. */
    protected final Image mDeselectedTemplate;

    /** The template for the selected indicator dots. */
    protected final Image mSelectedTemplate;

    /** The horizontal touch padding. */
    protected final float mTouchPaddingX;

    /** Space between each page indicator. */
    protected final float mIconSpacing;

    /** The container for all the dots indicating a deselected page. */
    protected Component mDeselected;

    /** The container for all the dots indicating a selected page. */
    protected Component mSelected;

    /** The page indicator listener. */
    protected Listener mListener;

    /** Only show the indicator dots when the user is actively scrolling or idle? */
    protected boolean mAutoHide = false;

    /** Alpha fading task. */
    protected final FadeTask mFadeTask;

    /** Alpha fading dynamics. */
    protected final SpringDynamics mFadeDynamics = new SpringDynamics();

    /** Hide indicator task. */
    protected Scheduler.Task mFadeOutTask;

    /** Listener class. */
    public interface Listener {
        /**
         * Page indicator pressed.
         *
         * @param indicatorPosition Indicator position;
         *            0 corresponds to page 0, 1 to page 1, and so on.
         */
        void onIndicatorPressed(float indicatorPosition);

        /**
         * Page indicator dragged.
         *
         * @param indicatorPosition Indicator position;
         *            0 corresponds to page 0, 1 to page 1, and so on.
         */
        void onIndicatorDragged(float indicatorPosition);

        /**
         * Page indicator released.
         *
         * @param indicatorPosition Indicator position;
         *            0 corresponds to page 0, 1 to page 1, and so on.
         */
        void onIndicatorReleased(float indicatorPosition);
    }

    /**
     * Alpha fading task.
     */
    private class FadeTask implements Scheduler.Task {
        /**
         * Returning true keeps the task scheduled; it drops out on the frame where the spring
         * comes to rest, after that frame's alpha has been applied.
         */
        @Override
        public boolean onUpdate(long timeMillis) {
            mFadeDynamics.update(timeMillis);
            setDescendantAlpha(mFadeDynamics.getValue());
            boolean active = !mFadeDynamics.isAtRest();
            if (active) {
                // A redraw is requested only while the spring is still moving.
                getScene().invalidateComponent(PageIndicatorView.this);
            }

            return active;
        }
    }

    /**
     * Construct PageIndicatorView.
     *
     * @param scene The current scene.
     * @param resDeselected The deselected id.
     * @param resSelected The selected id.
     */
    public PageIndicatorView(Scene scene, int resDeselected, int resSelected) {
        super(scene);

        // The single FadeTask is reused for every fade; animatePageIndicatorAlphaTo removes it
        // before adding it, so it is never scheduled twice.
        mFadeTask = new FadeTask();
        mDeselectedTemplate = new Image(scene, resDeselected);
        mSelectedTemplate = new Image(scene, resSelected);
        mFadeDynamics.setSpring(100f, 1f);
        if (HomeApplication.useTabletLayout()) {
            // Dot spacing is a multiple of the dot width: 1.5 on tablets and 1.2 otherwise. E.g. a
            // 20 px dot gives 30 or 24.
            mIconSpacing = mDeselectedTemplate.getWidth() * 1.5f;
        } else {
            mIconSpacing = mDeselectedTemplate.getWidth() * 1.2f;
        }
        // Horizontal touch padding equals the dot height and also offsets the start in
        // calculateTouchPosition. Vertical padding is 30% of the dot height on tablets and 0
        // otherwise.
        mTouchPaddingX = mDeselectedTemplate.getHeight();
        final float touchPadY = HomeApplication.useTabletLayout() ? mDeselectedTemplate.getHeight() * 0.3f : 0;
        setTouchPadding(mTouchPaddingX, touchPadY, mTouchPaddingX, touchPadY);
        setTrackTouchDragging(true);
    }

    /**
     * Fade the page indicator in/out.
     *
     * @param alpha When 0, the page indicator will be faded out. When 1, the
     *            page indicator will be faded in.
     */
    protected void animatePageIndicatorAlphaTo(float alpha) {
        // A call with the current target does nothing, so repeated show or hide calls don't
        // restart a fade in progress.
        if (!Utils.equals(mFadeDynamics.getTarget(), alpha)) {
            Scene scene = getScene();
            mFadeDynamics.reset();
            mFadeDynamics.setTarget(alpha);
            scene.removeTask(mFadeTask);
            scene.addTask(mFadeTask);
        }
    }

    /**
     * Calculate page index for touch position.
     *
     * @param x The X touch position.
     * @return Page index.
     */
    protected float calculateTouchPosition(float x) {
        // Maps x linearly to a fractional page index, without clamping, so touches in the padding
        // can give values below 0 or above the last page. E.g. dot width 20, padding 20, view
        // width 110, 4 pages: x = 30 gives 0 and x = 120 gives 3.
        float iconWidthHalf = mDeselectedTemplate.getWidth() * 0.5f;
        float startX = -iconWidthHalf - mTouchPaddingX;
        float endX = getWidth() - iconWidthHalf;
        float pageIndex = (mNbrPages - 1) * (startX + x) / (endX - iconWidthHalf);
        return pageIndex;
    }

    /**
     * Check if the provided page index exists.
     *
     * @param index The page index.
     * @return true if the page index exists; false otherwise.
     */
    protected boolean exists(int index) {
        // False for every index while there are no pages, and for the Integer.MIN_VALUE starting
        // page.
        return index >= 0 && index < mNbrPages;
    }

    /**
     * Hide the page indicator.
     */
    public void hidePageIndicator() {
        hidePageIndicator(0L);
    }

    /**
     * Hide the page indicator.
     *
     * @param time The delay before hiding, in milliseconds.
     */
    public void hidePageIndicator(long time) {
        // The fade-out task is created once and reused. It runs a single time, because it returns
        // false, and then starts the fade to 0.
        if (mFadeOutTask == null) {
            mFadeOutTask = new Scheduler.Task() {

                @Override
                public boolean onUpdate(long time) {
                    animatePageIndicatorAlphaTo(0.0f);
                    return false;
                }
            };
        }
        // Any pending delayed hide is cancelled first, so only the latest delay applies.
        getScene().removeTask(mFadeOutTask);
        // A delay of 0 or less hides at once.
        if (time > 0L) {
            getScene().addDelayedTask(mFadeOutTask, time, 0L);
        } else {
            animatePageIndicatorAlphaTo(0.0f);
        }
    }

    /**
     * Hide the page indicator if auto hide is enabled.
     */
    public void hidePageIndicatorIfAutoHidingIsEnabled() {
        if (mAutoHide) {
            hidePageIndicator(1000L);
        }
    }

    /**
     * @see com.velnenor.flix.components.TouchArea#onHover(int, boolean, float, float, android.view.MotionEvent)
     */
    @Override
    public boolean onHover(int what, boolean inside, float x, float y, MotionEvent event) {
        // Hover events are never consumed here; the inside flag is returned as it came in.
        return inside;
    }

    /**
     * @see com.velnenor.flix.components.TouchArea#onTouch(int, boolean, float, float, android.view.MotionEvent)
     */
    @Override
    public boolean onTouch(int what, boolean inside, float x, float y, MotionEvent event) {

        // While auto hide has faded the dots below 0.3 alpha, touches are aborted and reported
        // unhandled, so dots that can barely be seen can't switch pages.
        boolean autoHideActive = mAutoHide && getDescendantAlpha() < 0.3f;

        if (autoHideActive) {
            abortTouchGesture();
            inside = false;
        } else if (mListener != null) {
            // Without a listener the touch is ignored, and the inside flag is returned as it came
            // in.
            float pageIndex = calculateTouchPosition(x);

            // Touch event types: 0 and 15 release, 1 press, 2 drag.
            switch (what) {
                case 0:
                case 15:
                    mListener.onIndicatorReleased(pageIndex);
                    break;
                case 1:
                    mListener.onIndicatorPressed(pageIndex);
                    break;
                case 2:
                    mListener.onIndicatorDragged(pageIndex);
                    break;
                default:
                    Logx.w("onTouch(): Unknown touch event: " + what);
                    break;
            }
        }

        return inside;
    }

    /**
     * If enabled, indicator dots will fade out if user does not use the
     * launcher and fade in when user uses the launcher.
     *
     * @param autoHide Auto hide enable.
     */
    public void setAutoHide(boolean autoHide) {
        // Enabling schedules a hide after 1000 ms; disabling cancels any pending hide and fades in
        // at once.
        mAutoHide = autoHide;
        if (mAutoHide) {
            hidePageIndicator(1000L);
        } else {
            showPageIndicator();
        }
    }

    /**
     * Update the position of page indicator.
     *
     * @param indicatorPosition A page index position. 0 corresponds to page 0,
     *            1 to page 1 and so on.
     */
    public void setIndicatorPosition(float indicatorPosition) {
        // Only two adjacent dots are blended: floor(position) and the next one. E.g. at 2.25, page
        // 2's selected dot gets alpha 0.75 and its deselected dot 0.25, while page 3's selected
        // dot gets 0.25 and its deselected dot 0.75.
        mIndicatorPosition = indicatorPosition;
        int page = (int) Math.floor(indicatorPosition);

        // On a page change, the previous pair is reset to a hidden selected dot and an opaque
        // deselected dot before the new pair is shown. Without this, old selected dots would stay
        // visible.
        if (page != mPage) {
            // With no pages, exists is false for every index, so the containers are never touched.
            if (exists(mPage)) {
                mSelected.getChild(mPage).setVisible(false);
                mDeselected.getChild(mPage).setAlpha(1f);
            }
            if (exists(mPage + 1)) {
                mSelected.getChild(mPage + 1).setVisible(false);
                mDeselected.getChild(mPage + 1).setAlpha(1f);
            }
            if (exists(page)) {
                mSelected.getChild(page).setVisible(true);
            }
            if (exists(page + 1)) {
                mSelected.getChild(page + 1).setVisible(true);
            }
            mPage = page;
        }

        if (exists(page)) {
            float delta = indicatorPosition - page;
            Component selected = mSelected.getChild(page);
            selected.setAlpha(1f - delta);
            Component deselected = mDeselected.getChild(page);
            deselected.setAlpha(delta);
        }
        if (exists(page + 1)) {
            float delta = (page + 1) - indicatorPosition;
            Component selected = mSelected.getChild(page + 1);
            selected.setAlpha(1f - delta);
            Component deselected = mDeselected.getChild(page + 1);
            deselected.setAlpha(delta);
        }
    }

    /**
     * Set the listener.
     *
     * @param listener The listener.
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * @param pages Number of pages to show in indicator view.
     * @return true if the number of pages changed; false otherwise.
     */
    public boolean setNbrPages(int pages) {
        // Returns false only when the count is unchanged; the existing dots and position are then
        // kept.
        boolean pagesChanged = true;

        if (mNbrPages != pages) {
            clear();

            mNbrPages = pages;
            mDeselected = new Component(getScene());
            mSelected = new Component(getScene());

            for (int i = 0; i < pages; i++) {
                // Dot i sits at i times the spacing; e.g. a spacing of 24 puts dot 3 at x = 72.
                float iconX = i * mIconSpacing;

                // Each dot is a new Image sharing the template's bitmap; the templates themselves
                // are never added as children.
                Image deselected = new Image(getScene(), mDeselectedTemplate.getBitmap());
                mDeselected.addChild(deselected);
                deselected.setPosition(iconX, 0.0f);
                Layouter.snapToPixel(deselected);

                Image selected = new Image(getScene(), mSelectedTemplate.getBitmap());
                mSelected.addChild(selected);
                selected.setPosition(iconX, 0.0f);
                Layouter.snapToPixel(selected);

            }

            // Sizes are fitted after every dot is placed; this view's resulting width feeds
            // calculateTouchPosition.
            Layouter.envelopDescendants(mDeselected);
            Layouter.envelopDescendants(mSelected);
            addChild(mDeselected);
            addChild(mSelected);
            Layouter.snapToPixel(mSelected);
            Layouter.envelopDescendants(this);

            // Hide all selected icons.
            List<Component> selectedIcons =  mSelected.getChildrenSorted();
            // All selected dots start hidden; setIndicatorPosition reveals at most two.
            if (selectedIcons != null) {
                for (Component c : selectedIcons) {
                    c.setVisible(false);
                }
            }

            // Resetting these makes the next setIndicatorPosition treat its page as new and reveal
            // the right dots, even if the index matches the old one.
            mPage = Integer.MIN_VALUE;
            mIndicatorPosition = Float.NaN;
        } else {
            pagesChanged = false;
        }

        return pagesChanged;
    }

    /**
     * Show the page indicator.
     */
    public void showPageIndicator() {
        // Cancels a pending delayed hide so the indicator doesn't fade out right after being
        // shown.
        if (mFadeOutTask != null) {
            getScene().removeTask(mFadeOutTask);
        }

        animatePageIndicatorAlphaTo(1.0f);
    }

    /**
     * Show the page indicator if auto hide is enabled.
     */
    public void showPageIndicatorIfAutoHidingIsEnabled() {
        // Does nothing when auto hide is off.
        if (mAutoHide) {
            showPageIndicator();
        }
    }
}
