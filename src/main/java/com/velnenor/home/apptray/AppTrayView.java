/*
 * Shows the app tray as a horizontally scrolling row of app grid pages, and turns touch into page
 * scrolling, down-swipes, clicks and long presses that are reported to registered listeners. Each
 * touch event goes first to a horizontal GestureDetector, which drives a ListTouchHelper whose
 * ScrollListener moves the scroll position, and to a down-swipe detector; then the event goes on
 * to the child components. Zoom changes and scroll moves both end in updateFromTouch, which sets
 * the content depth and culling area and places every page through animatePages.
 * onSceneSizeChanged sets the content size, the scroll controller, the grid positions and the
 * bounds, so scrolling and zooming depend on it having run. onDraw dims the background with an
 * alpha that setDescendantAlpha updates only while dimming animation is on.
 */
package com.velnenor.home.apptray;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.util.GestureDetector;
import com.velnenor.flix.util.ListTouchHelper;
import com.velnenor.flix.util.Utils;
import com.velnenor.grid.Grid;
import com.velnenor.home.DisplayData;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.presenter.view.DownSwipeGestureDetector;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.ui.pageview.PageView;
import com.velnenor.home.ui.pageview.PageViewGroup;
import com.velnenor.home.ui.pageview.PageViewTouchArea;
import com.velnenor.home.ui.pageview.PageViewTouchAreaListener;
import com.xmarshmallow.home.R;

import java.util.ArrayList;

/**
 * A grid consisting of {@link AppTrayPageView pages}.
 */
public class AppTrayView extends PageViewGroup implements Scene.Touchable.Dispatcher,
        KeyboardFocusManager.FocusDelegate, GestureDetector.GestureEventListener,
        DownSwipeGestureDetector.DownSwipeListener {
    /**
     * Listener for handling touch events for the application tray.
     */
    public interface AppTrayViewTouchListener {
        /**
         * Called when the application tray screen is swiped down.
         */
        void onDownSwipe();

        /**
         * Called when the application tray screen is clicked.
         *
         * @param x the X coordinate of the click.
         * @param y the Y coordinate of the click.
         */
        void onClick(float x, float y);

        /**
         * Called when the application tray screen is long-pressed.
         *
         * @param x the X coordinate of the long press.
         * @param y the Y coordinate of the long press.
         */
        void onLongPress(float x, float y);
    }

    /**
     * Gesture listener for the main horizontal gesture detector.
     */
    private class ScrollListener extends ListTouchHelper.Listener.Adapter {
        /** The page currently in focus. */
        int mCurrentPage = Integer.MIN_VALUE;

        @Override
        public void onMove(float position, float velocity) {
            // Skips the relayout when the helper reports the position the view already has.
            if (position != mScrollPosition) {
                setScrollPosition(position);
                // Re-lays out the pages at the new scroll position.
                updateFromTouch();
            }
        }

        @Override
        public void onMoveStarted(float x, float y) {
            notifyInteractionStart();
            // Cancels any touch the scene is tracking on the scrollable content once the gesture
            // has become a horizontal move.
            mScene.cancelTouch(mScrollableContent);
            // Records the starting page so onStop can tell whether the move changed pages.
            mCurrentPage = getCurrentPage();
        }

        @Override
        public void onStop(float position) {
            notifyInteractionEnd();

            Accessibility accessibility = mScene.getAccessibility();
            int nextPage = getCurrentPage();

            // Announces only a real page change, and only with accessibility on; going from page
            // index 0 to 2 with rightmost index 3 fills the string with 3 and 4, as the page
            // number is one-based.
            if (nextPage != mCurrentPage && accessibility.isEnabled()) {
                // Notify the user by accessibility event that an action was made
                // (a page switch).
                accessibility.sendEvent(
                        AccessibilityEvent.TYPE_ANNOUNCEMENT,
                        String.format(
                                mScene.getContext().getString(
                                    R.string.home_accessibility_apptray_pane_switched),
                                    (nextPage + 1),
                                    getPageCount()));
            }

            // Keeps the page just reached, so the next onStop compares against it.
            mCurrentPage = nextPage;
        }
    }

    /**
     * Listeners are notified in the order they were added; duplicates are not filtered, so a
     * listener added twice gets each callback twice. onDestroy clears the list.
     */
    private final ArrayList<AppTrayViewTouchListener> mTouchListeners =
            new ArrayList<AppTrayViewTouchListener>();
    private final DownSwipeGestureDetector mDownSwipeGestureDetector;
    /**
     * When false, onDispatchTouchEvent passes nothing on and reports every event as not consumed.
     */
    private boolean mTouchEnabled;
    /**
     * When false, only the two gesture detectors are skipped; children still receive touch events.
     */
    private boolean mDragEnabled;

    /**
     * Vertical grid offset at zoom 0, set in onSceneSizeChanged; onZoomUpdated blends it with
     * mDragNDropZoomVerticalPosition.
     */
    private float mNormalGridVerticalPosition;

    /**
     * Zoom target for startTransferZoom and forced zoom-out, read from a raw resource in
     * updateResourceValues.
     */
    private float mZoomedOutMaxPosition;
    /**
     * Multiplied by the view width to give the pixel distance between neighbouring pages when not
     * zoomed out.
     */
    private float mScreenFractionPerPageModifier;
    /**
     * Same page-spacing multiplier, used once mZoomPosition falls below -0.05.
     */
    private float mZoomedScreenFractionPerPageModifier;

    private float mDragNDropZoomHorizontalPosition;
    private float mDragNDropZoomVerticalPosition;
    private float mNormalGridHorizontalPosition;
    /**
     * Zoom position at a zoom factor of 1; onZoomUpdated scales it by the factor to get
     * mZoomPosition.
     */
    private float mDragNDropZoomPosition;

    /**
     * Factor applied to the dim color's own alpha in onDraw; until set it is 0, which draws a
     * fully transparent dim.
     */
    private float mBackgroundAlpha;
    private boolean mAnimateBackground;
    private boolean mUseEditModeBackplate;
    /**
     * While true, the transfer zoom calls do nothing and each size change puts the zoom back at
     * mZoomedOutMaxPosition.
     */
    private boolean mIsZoomedOutForced;

    private final int mBackgroundColor;
    private final boolean mBackgroundDimmingEnabled;

    /**
     * Creates a new instance of {@link AppTrayView}.
     *
     * @param scene The scene this group belongs to.
     * @param grid the application grid.
     * @param userSettings the user settings.
     */
    public AppTrayView(Scene scene, Grid grid, UserSettings userSettings) {
        super(scene, grid, userSettings);

        setId(R.id.apptray);
        setName("AppTrayView");

        // Size and listener wiring below rely on the base class set up by the super call.
        prepareForDrawing();
        mTouchEnabled = true;
        mDragEnabled = true;

        Resources res = scene.getContext().getResources();
        mBackgroundColor = res.getColor(R.color.background_dim_color);
        mBackgroundDimmingEnabled = res.getBoolean(R.bool.apptray_dimming);

        mScrollGestureDetector = new GestureDetector(scene.getContext());
        // Only horizontal drags reach the scroll controller.
        mScrollGestureDetector.setVerticalDraggingEnabled(false);
        mScrollController = new ListTouchHelper(scene.getContext(), getScene().getScheduler());
        // Snapping with a period of 1.0 matches the scroll bounds, which run in page-index units,
        // so scrolling settles on whole pages.
        mScrollController.setSnappingStrategy(new ListTouchHelper.PeriodicSnappingStrategy(1.0f));

        mScrollListener = new ScrollListener();
        mScrollController.addListener(mScrollListener);
        // Wiring order: detector feeds the ListTouchHelper, which reports to ScrollListener; this
        // view also gets gesture events such as CANCELED.
        mScrollGestureDetector.addGestureListener(mScrollController);
        mScrollGestureDetector.setGestureEventListener(this);

        mDownSwipeGestureDetector = new DownSwipeGestureDetector(scene.getContext());
        mDownSwipeGestureDetector.setListener(this);
        // Top margin is the resource dimension plus the display's top offset.
        mDownSwipeGestureDetector.setTopMargin(res
                .getDimensionPixelSize(R.dimen.search_gesture_top_margin)
                + DisplayData.getTopOffset());

        // The background touch area is added before the other children and reports clicks and long
        // presses to this view's listeners.
        addChildFirst(createBackgroundTouchArea(scene));
        // Loads the page-spacing multipliers that animatePages needs.
        updateResourceValues();
    }

    private void animatePages() {
        int pageCount = mPages.getNbrChildren();
        // With no pages nothing is laid out.
        if (pageCount == 0) {
            return;
        }

        // Zoom positions are negative when zoomed out; the small -0.05 margin keeps near-zero zoom
        // on the normal spacing.
        boolean zoomedOut = (mZoomPosition < -0.05f);
        float screenFractionPerPage = getWidth();
        if (zoomedOut) {
            screenFractionPerPage *= mZoomedScreenFractionPerPageModifier;
        } else {
            screenFractionPerPage *= mScreenFractionPerPageModifier;
        }

        for (int i = 0;i < pageCount; i++) {
            PageView page = mPages.getChild(i);
            float pageScrollPosition = page.getPagePosition() - getScrollPosition();
            page.setY(0.0f);
            // Example: width 1080, multiplier 1.0, page position 1, scroll 0.5 gives x = 0.5 *
            // 1080 = 540.
            page.setX(pageScrollPosition * screenFractionPerPage);
        }
    }

    private PageViewTouchArea createBackgroundTouchArea(Scene scene) {
        PageViewTouchArea touchArea = new PageViewTouchArea(scene, 0.0f, 0.0f);
        touchArea.setTouchListener(new PageViewTouchAreaListener() {
            @Override
            public void onClick(float xInUnits, float yInUnits, float xInPixels, float yInPixels) {
                notifyClick(xInPixels, yInPixels);
            }

            @Override
            public void onSecondaryClick(float xInUnits, float yInUnits, float xInPixels,
                    float yInPixels) {
                // Ignore
            }

            @Override
            public boolean onLongPress(float xInUnits, float yInUnits, float xInPixels,
                    float yInPixels) {
                notifyLongPress(xInPixels, yInPixels);
                // Returns true so the long press counts as handled.
                return true;
            }
        });
        touchArea.setName("AppTrayView touch area");
        touchArea.setTrackTouchFromOutside(true);
        return touchArea;
    }

    private void notifyClick(float x, float y) {
        for (AppTrayViewTouchListener listener : mTouchListeners) {
            listener.onClick(x, y);
        }
    }

    private void notifyLongPress(float x, float y) {
        for (AppTrayViewTouchListener listener : mTouchListeners) {
            listener.onLongPress(x, y);
        }
    }

    /**
     * Reads three floats from raw resources; the one TypedValue is overwritten by each getValue,
     * so each float is taken out before the next read. Called from the constructor and
     * updateConfiguration.
     */
    private void updateResourceValues() {
        ResourceManager resources = HomeApplication.getResourceManager(mScene.getContext());
        TypedValue value = new TypedValue();

        resources.getValue(R.raw.apptray_zoom_out_max_position, value, true);
        mZoomedOutMaxPosition = value.getFloat();

        resources.getValue(R.raw.apptray_screen_fraction_per_page_modifier, value, true);
        mScreenFractionPerPageModifier = value.getFloat();

        resources.getValue(R.raw.apptray_zoomed_screen_fraction_per_page_modifier, value, true);
        mZoomedScreenFractionPerPageModifier = value.getFloat();
    }

    /**
     * Adds a touch listener to this view.
     *
     * @param listener The listener that will receive all touch event callbacks.
     */
    public void addTouchListener(AppTrayViewTouchListener listener) {
        mTouchListeners.add(listener);
    }

    /**
     * Sets the bounds from the controller's current minimum up to the rightmost page index; if the
     * scroll position now lies past that maximum it also moves there, e.g. scroll 3 with rightmost
     * page 2 moves to 2.
     */
    @Override
    protected void adjustScrollBounds() {
        float boundsMin = mScrollController.getBoundsMin();
        float boundsMax = getRightmostPage();
        float currentScrollPos = getScrollPosition();
        if (currentScrollPos > boundsMax) {
            mScrollController.setBounds(boundsMin, boundsMax);
            mScrollController.moveTo(boundsMax);
        } else {
            mScrollController.setBounds(boundsMin, boundsMax);
        }
    }

    @Override
    protected PageView createPage(Scene scene, int pageIndex, float pageWidth, float pageHeight,
            float gridWidth, float gridHeight) {
        AppTrayPageView page = new AppTrayPageView(scene, pageIndex, pageWidth, pageHeight);
        page.setSize(gridWidth, gridHeight);
        // New pages take the current backplate setting so they match existing ones.
        page.setEditModeBackplateEnabled(mUseEditModeBackplate);
        return page;
    }

    /**
     * Enables or disables the drawing of backplates for the application tray items.
     *
     * @param enable <code>true</code> to enable the backplates, <code>false</code> to disable
     *        them.
     */
    public void enableEditModeBackplate(boolean enable) {
        // Only AppTrayPageView pages are updated; the stored flag is applied to pages created or
        // updated later.
        for (Component page : mPages) {
            if (page instanceof AppTrayPageView) {
                AppTrayPageView pageView = (AppTrayPageView) page;
                pageView.setEditModeBackplateEnabled(enable);
            }
        }

        mUseEditModeBackplate = enable;
    }

    /**
     * Zooms back to origo.
     *
     * @param animate True to animate the transition.
     */
    public void endTransferZoom(boolean animate) {
        // Ignored while forced zoom-out is active, so the tray stays at the maximum zoom.
        if (!mIsZoomedOutForced) {
            zoomTo(0.0f, animate);
        }
    }

    /**
     * If forcing the apptray to be zoomed out, the app tray will not be possible to zoom.
     *
     * @param isForced True if the app tray should be forced to stay zoomed out.
     */
    public void forceZoomOut(boolean isForced) {
        mIsZoomedOutForced = isForced;
        if (isForced) {
            // Forcing uses the one-argument zoomTo; releasing animates back to 0.
            zoomTo(mZoomedOutMaxPosition);
        } else {
            zoomTo(0.0f, true);
        }
    }

    @Override
    public int getPageCount() {
        // Count comes from the rightmost page index, so index 2 gives 3 pages.
        return getRightmostPage() + 1;
    }

    /**
     * Moves to the currently set default page.
     */
    public void gotoDefaultPage() {
        // Scrolls to the adapter's default page index, which is also a scroll position.
        mScrollController.moveTo(mAdapter.getDefaultPage());
    }

    @Override
    public void onAddedTo(Component parent) {
        setSizeToParent();
        // Runs the size-change layout with a previous size of 0 by 0, so the first layout needs no
        // real size change.
        onSceneSizeChanged(mScene, 0, 0, (int)getWidth(), (int)getHeight());
    }

    /**
     * Called when back button is pressed.
     *
     * @return true if back button press was consumed, false if not.
     */
    public boolean onBackButtonPressed() {
        // Always returns false, so the caller handles the back press.
        return false;
    }

    @Override
    public void onConfigurationChanged(Scene scene, Configuration config) {
        // Ignored
    }

    @Override
    public boolean onDelegateKeyboardFocus(KeyboardFocusManager focusManager, int direction) {
        // Gives focus to the first focusable component inside this view.
        return focusManager.focus(focusManager.findFirstFocusable(this), direction);
    }

    @Override
    public void onDestroy() {
        // Undoes the constructor wiring before super.onDestroy, so no scroll or gesture callbacks
        // reach this view afterwards.
        mScrollGestureDetector.removeGestureListener(mScrollController);
        mScrollGestureDetector.setGestureEventListener(null);
        mScrollController.clearListeners();
        mTouchListeners.clear();

        super.onDestroy();
    }

    @Override
    public boolean onDispatchHoverEvent(MotionEvent event) {
        return getScene().dispatchHoverEventToChildren(this, event);
    }

    @Override
    public boolean onDispatchTouchEvent(MotionEvent e) {
        boolean consumed = false;
        if (mTouchEnabled) {
            if (mDragEnabled) {
                // Detectors see the event before the children.
                mScrollGestureDetector.onTouchEvent(e);
                mDownSwipeGestureDetector.onTouchEvent(e);
            }
            consumed = getScene().dispatchTouchEventToChildren(this, e);
        }

        return consumed;
    }

    @Override
    public void onDownSwipe() {
        for (AppTrayViewTouchListener listener : mTouchListeners) {
            listener.onDownSwipe();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mBackgroundDimmingEnabled) {
            /*
             * Draw background dimming according to the alpha level.
             */
            int alpha = mBackgroundColor & 0xff000000;
            // The unsigned shift moves the masked alpha byte down without sign extension; e.g.
            // color alpha 0x80 (128) and mBackgroundAlpha 0.5 give 64.
            int newAlpha = (int) ((mBackgroundAlpha * (alpha >>> 24)));
            // Puts the scaled alpha back over the original RGB, e.g. 0x40 with the color's RGB.
            int color = (newAlpha << 24) | (mBackgroundColor & 0x00ffffff);
            canvas.drawColor(color);
        }
        super.onDraw(canvas);
    }

    @Override
    public void onGestureEvent(GestureDetector detector, GestureDetector.GestureEvent event) {
        if (event == GestureDetector.GestureEvent.CANCELED) {
            // A cancelled gesture would otherwise leave the scroll between two pages.
            snapToClosestPage();
        }
    }

    /***
     * Called when home button is pressed.
     */
    public void onHomeButtonPressed() {
    }

    @Override
    public void onSceneCreated(Scene scene, int width, int height) {
    }

    @Override
    public void onSceneSizeChanged(Scene scene, int previousWidth, int previousHeight, int width,
            int height) {
        // Order matters: content size before the scroll controller setup, grid positions before
        // bounds, and super last.
        ResourceManager resMgr = HomeApplication.getResourceManager(getScene().getContext());
        setSizeToParent();
        setScrollableContentSize(getWidth()
                - resMgr.getDimension(R.dimen.apptray_grid_width_padding),
                resMgr.getDimension(R.dimen.apptray_grid_height));
        setupHorizontalScrollController(mScrollController);

        mNormalGridVerticalPosition =
                resMgr.getDimension(R.dimen.apptray_grid_offset) + DisplayData.getYoffset();
        // Both horizontal endpoints are 0, so zooming never shifts the grid sideways.
        mNormalGridHorizontalPosition = 0.0f;
        setGridVerticalPosition(mNormalGridVerticalPosition);

        mDragNDropZoomVerticalPosition =
                resMgr.getDimension(R.dimen.apptray_grid_zoom_offset) + DisplayData.getYoffset();
        mDragNDropZoomHorizontalPosition = mNormalGridHorizontalPosition;

        TypedValue floatValue = new TypedValue();
        resMgr.getValue(R.raw.apptray_dragndrop_zoom_position, floatValue, true);
        mDragNDropZoomPosition = floatValue.getFloat();

        updateScrollBounds();
        // Stops any fling and moves to the current position again under the new bounds and size.
        mScrollController.abort();
        mScrollController.moveTo(mScrollController.getCurrent());
        if (mIsZoomedOutForced) {
            // A forced zoom-out is reapplied at once without animation.
            zoomTo(mZoomedOutMaxPosition, false);
        }

        super.onSceneSizeChanged(mScene, previousWidth, previousHeight, width, height);
    }

    @Override
    public void onZoomUpdated(float zoom) {
        // The zoom factor scales the drag-and-drop zoom position; e.g. -0.3 at factor 0.5 gives
        // -0.15, below -0.05, so animatePages uses the zoomed spacing.
        mZoomPosition = mDragNDropZoomPosition * zoom;
        float horizontalPosition =
                Utils.linear(
                        mNormalGridHorizontalPosition, mDragNDropZoomHorizontalPosition, zoom);
        setGridHorizontalPosition(horizontalPosition);
        // Utils.linear blends the normal and drag-and-drop vertical offsets by the zoom factor.
        setGridVerticalPosition(Utils.linear(
                mNormalGridVerticalPosition, mDragNDropZoomVerticalPosition, zoom));
        updateFromTouch();
    }

    /**
     * Sets whether to animate/update the background dimming. This will affect the background of
     * the app tray view.
     *
     * @param animate true to animate the background dimming, false to disable dim animation and
     *        keep it at full visibility.
     */
    public void setAnimateBackgroundDim(boolean animate) {
        mAnimateBackground = animate;
        // Turning animation off keeps the dim at the color's full alpha.
        if (mBackgroundDimmingEnabled && !animate) {
            mBackgroundAlpha = 1f; // Keep view fully visible
        }
    }

    @Override
    public void setDescendantAlpha(float alpha) {
        // Background alpha follows descendant alpha only with dimming and its animation both on;
        // the super call always runs.
        if (mBackgroundDimmingEnabled && mAnimateBackground) {
            mBackgroundAlpha = alpha;
        }
        super.setDescendantAlpha(alpha);
    }

    /**
     * Sets whether dragging (moving the tray by gestures) should be enabled.
     *
     * @param enable Whether to enable dragging.
     */
    public void setDragEnabled(boolean enable) {
        // Acts only on a real change and cancels any down-swipe already being tracked.
        if (enable != mDragEnabled) {
            mDragEnabled = enable;
            mDownSwipeGestureDetector.cancelOngoingTrackingIfNeeded();
        }
    }

    /**
     * Sets whether touch events should be received
     * and used for interaction with the application tray.
     *
     * @param enabled true if touch interaction should be enabled,
     *                false if the application tray shouldn't fetch touch events.
     */
    public void setTouchEnabled(boolean enabled) {
        // Same change check and down-swipe cancel as setDragEnabled.
        if (enabled != mTouchEnabled) {
            mTouchEnabled = enabled;
            mDownSwipeGestureDetector.cancelOngoingTrackingIfNeeded();
        }
    }

    /**
     * Zooms to the largest zoom position.
     */
    public void startTransferZoom() {
        if (!mIsZoomedOutForced) {
            zoomTo(mZoomedOutMaxPosition);
        }
    }

    @Override
    public void updateConfiguration(Grid grid) {
        // Base configuration first, then the resource floats are read again.
        super.updateConfiguration(grid);
        updateResourceValues();
    }

    @Override
    protected void updateFromTouch(boolean applyWithoutChecks) {
        float maxZ = getDepth();
        // Depth is zoom position times the view depth, so zoom 0 puts the content at depth 0.
        float zValue = mZoomPosition * maxZ;
        // Grid position is applied on every call, even when depth is unchanged.
        mScrollableContent.setPosition(mGridHorizontalPosition, mGridVerticalPosition);

        if (applyWithoutChecks
                || (Math.abs(zValue - mScrollableContent.getZ()) > 0.0001f)) {
            setLocationZ(zValue);
            Scene scene = getScene();

            // Scale the culling area around the screen center according to the content depth.
            float zFactor = 1.88f;
            // Example: world depth 0 gives factor 1 and a culling area equal to the screen; world
            // depth -0.94 times maxZ gives (1.88 + 0.94) / 1.88 = 1.5.
            float scaleFactor = (zFactor - mScrollableContent.getWorldZ() / maxZ) / zFactor;
            float width = scene.getWidth();
            float height = scene.getHeight();
            float centerPosX = width * 0.5f;
            float centerPosY = height * 0.5f;
            float left =
                    centerPosX - centerPosX * scaleFactor;
            float top =
                    centerPosY - centerPosY * scaleFactor;
            float right =
                    centerPosX + (width - centerPosX) * scaleFactor;
            float bottom =
                    centerPosY + (height - centerPosY) * scaleFactor;

            mScrollableContent.setCullingArea(left, top, right, bottom);
        }

        // Pages are laid out and the scene redrawn on every call, whatever the depth check
        // decided.
        animatePages();
        getScene().invalidate();
    }

    @Override
    protected PageView updatePage(Scene scene, PageView oldView, int pageNbr,
            float pageWidth, float pageHeight, float gridWidth, float gridHeight) {
        // Reuses the existing view and assumes it was built by createPage as an AppTrayPageView.
        AppTrayPageView page = (AppTrayPageView) oldView;
        page.setSize(gridWidth, gridHeight);
        page.updateBackplateSize(pageWidth, pageHeight);
        page.setEditModeBackplateEnabled(mUseEditModeBackplate);
        return oldView;
    }

    /**
     * Updates the scroll bounds.
     */
    protected void updateScrollBounds() {
        // Keeps the controller's minimum and sets the maximum to the rightmost page index; unlike
        // adjustScrollBounds it never moves the scroll position.
        float boundsMin = mScrollController.getBoundsMin();
        float boundsMax = getRightmostPage();
        mScrollController.setBounds(boundsMin, boundsMax);
    }
}
