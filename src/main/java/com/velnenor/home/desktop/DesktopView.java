/*
 * Runs a paged home-screen desktop that scrolls sideways, shows each page with a chosen 3D
 * transition, and zooms between three levels. Touches enter through onDispatchTouchEvent. A
 * GestureDetector passes drags to a ListTouchHelper, and its ScrollListener sets the scroll
 * position and calls updateFromTouch, which moves the scrollable content and places every page for
 * the current transition. setZoomLevel fixes the lower and upper grid positions and depths for a
 * change of level and then drives a 0..1 zoom value, which onZoomUpdated turns into positions.
 * Edit mode adds home and delete buttons, and expand-bounds pages one step beyond each end of the
 * adapter range; each of these toggles calls onContentChanged, and onContentChangedUpdateFinished
 * wires the buttons afterwards.
 */
package com.velnenor.home.desktop;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ProgressBar;

import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.AnimationSet;
import com.velnenor.flix.util.DynamicsTask;
import com.velnenor.flix.util.GestureDetector;
import com.velnenor.flix.util.ListTouchHelper;
import com.velnenor.flix.util.Utils;
import com.velnenor.grid.Grid;
import com.velnenor.home.DisplayData;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.presenter.view.DownSwipeGestureDetector;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.stage.StageView;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageView;
import com.velnenor.home.ui.pageview.PageViewGroup;
import com.velnenor.home.ui.pageview.PageViewSelectionListener;
import com.velnenor.home.ui.pageview.PageViewTouchArea;
import com.velnenor.home.ui.pageview.PageViewTouchAreaListener;
import com.velnenor.home.util.LayoutUtils;
import com.velnenor.home.util.MathUtil;
import com.xmarshmallow.home.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own gesture, down-swipe and page-selection listener. The constructor registers it on
 * the scroll gesture detector and on the down-swipe detector, and each expand-bounds page
 * registers it as that page's selection listener.
 */
public class DesktopView extends PageViewGroup implements Scene.Touchable.Dispatcher,
        GestureDetector.GestureEventListener, DownSwipeGestureDetector.DownSwipeListener,
        PageViewSelectionListener {

    /**
     * Listener for when an animation to delete a page is finished.
     */
    public interface DeletePageAnimationFinishedListener {
        /**
         * This method is called after the animations is finished.
         */
        void onAnimationFinished();
    }

    /**
     * Listener for when one of the desktop item views are added/removed/replaced.
     */
    public interface DesktopItemViewChangeListener {
        /**
         * Triggered when the listened item view has been added.
         *
         * @param pageItemView The resulting page item view.
         */
        void onPageItemViewAdded(PageItemView pageItemView);

        /**
         * Triggered when the listened item view has been removed.
         *
         * @param pageItemView The removed page item view.
         */
        void onPageItemViewRemoved(PageItemView pageItemView);

        /**
         * Triggered when the listened item view has been updated.
         *
         * @param pageItemView The resulting page item view.
         */
        void onPageItemViewUpdated(PageItemView pageItemView);
    }

    /**
     * Enum containing possible zoom levels for the Desktop.
     */
    public enum DesktopZoomLevel {
        /** No zoom level has been set. I.e. normal view. */
        NONE,

        /** Low zoom. */
        LOW,

        /** High zoom. */
        HIGH,
    }

    /**
     * Reassigned from the application in updateResourceValues, so it holds the manager from the
     * latest configuration update.
     */
    protected ResourceManager mResourceManager;

    /**
     * Full-size touch area behind the pages. It passes clicks, secondary clicks and long presses
     * on empty desktop space to every DesktopViewTouchListener.
     */
    private final PageViewTouchArea mPageViewTouchArea;

    /**
     * Listeners are called in the order they were added. A listener added twice is called twice,
     * and removeTouchListener drops only one occurrence.
     */
    private final ArrayList<DesktopViewTouchListener> mTouchListeners = new ArrayList<DesktopViewTouchListener>();

    /**
     * Receives the selections that expand-bounds pages report to onPageViewSelected.
     */
    private final List<PageViewSelectionListener> mSelectionListeners = new ArrayList<PageViewSelectionListener>();

    /**
     * Hidden at construction. Only showResizableFrame attaches it to an item view, and
     * hideResizableFrame or onPause detaches it.
     */
    private final ResizableFrame mResizableFrame;

    /**
     * Null whenever no progress bar is shown. showProgressBar and hideProgressBar use the null
     * check to create it once and remove it once.
     */
    private ViewWrapper mProgressBarView;

    /**
     * Pixel offset from a dimension resource. Every page view gets it at creation and again in
     * updatePage.
     */
    private int mBackplateTopOffset;

    /**
     * Float from a raw resource. DesktopPageView gets it as a separate argument, while
     * ExpandBoundsPageView gets the grid height already multiplied by it.
     */
    private float mBackplateHeightScaleFactor;

    /**
     * True in edit mode. It decides whether the home and delete buttons are wired and shown and
     * whether page backplates are opaque.
     */
    private boolean mEnableEditButtons;

    /**
     * When true, the scroll range grows by one page at each end, and createPage builds
     * ExpandBoundsPageView for those indexes.
     */
    private boolean mEnableExpandBoundsPages;

    /**
     * Share of the view width between neighbouring pages in the flat layout: pageSpan = getWidth()
     * * this value, and a page sits at pageSpan times its distance from the scroll position.
     */
    private float mScreenFractionPerPageModifier;

    /**
     * Replaces the flat page spacing while mZoomPosition is below -0.05.
     */
    private float mZoomedScreenFractionPerPageModifier;

    /**
     * Distance in pages below which the flat layout and resetPageTransition mark a page as on
     * screen.
     */
    private float mVisibleDistancePerPageModifier;

    /**
     * Replaces the on-screen distance while mZoomPosition is below -0.05.
     */
    private float mZoomedVisibleDistancePerPageModifier;

    /**
     * Must be set through setPageIndicatorView before layoutDesktop runs, because
     * layoutPageIndicator places it without a null check.
     */
    protected DesktopPageIndicatorView mPageIndicatorView;

    /**
     * Float from a raw resource that shifts the page indicator's vertical anchor in
     * layoutPageIndicator.
     */
    private float mPageIndicatorOffset;

    /**
     * Set by setZoomLevel before the zoom animation starts. Item views added while it is not NONE
     * are made untouchable, and scroll moves check it to decide about the backplate.
     */
    private DesktopZoomLevel mCurrentZoomLevel = DesktopZoomLevel.NONE;

    /**
     * Zoom level applied without animation by onSceneSizeChanged when the new scene is portrait.
     */
    private DesktopZoomLevel mPortraitZoomLevel = DesktopZoomLevel.NONE;

    /**
     * Zoom level applied without animation by onSceneSizeChanged when the new scene is landscape.
     */
    private DesktopZoomLevel mLandscapeZoomLevel = DesktopZoomLevel.NONE;

    /**
     * Guard that makes showScrollBackplate and hideScrollBackplate do nothing when called twice in
     * a row.
     */
    private boolean mScrollBackplateVisible = false;

    /**
     * Factor for the alpha byte of the dim color drawn in onDraw. onZoomUpdated sets it to the
     * zoom clamped to [0, 1], or setBackgroundAlpha sets it directly.
     */
    private float mBackgroundAlpha;

    /**
     * ARGB color whose top byte is scaled by mBackgroundAlpha before drawing.
     */
    private final int mBackgroundColor;

    /**
     * Read once from a boolean resource. When false, onDraw draws no dim color and zoom leaves
     * mBackgroundAlpha alone.
     */
    private final boolean mBackgroundDimmingEnabled;

    /**
     * Grid positions and zoom depths for each level. setUpGridPositions fills them, each with the
     * display offset for its axis added, and setZoomLevel copies them into the animation bounds.
     */
    private float mNoZoomGridVerticalPosition;

    private float mNoZoomGridHorizontalPosition;

    private float mHighZoomVerticalPosition;

    private float mLowZoomVerticalPosition;

    private float mHighZoomHorizontalPosition;

    private float mLowZoomHorizontalPosition;

    private float mHighZoomDepth;

    private float mLowZoomDepth;

    /**
     * Position and depth at zoom 0 and zoom 1 of the running animation. setZoomLevel sets them,
     * with the lower level at 0 and the higher level at 1 whatever the direction.
     */
    private float mZoomAnimVerticalPositionLowerBound;

    private float mZoomAnimVerticalPositionUpperBound;

    private float mZoomAnimHorizontalPositionLowerBound;

    private float mZoomAnimHorizontalPositionUpperBound;

    private float mZoomAnimDepthLowerBound;

    private float mZoomAnimDepthUpperBound;

    /**
     * True only when the zoom animation starts or ends at NONE. Then onZoomUpdated sets every
     * page's backplate alpha to the zoom value.
     */
    private boolean mShouldZoomAnimateBackplateAlpha;

    /**
     * True when the current zoom change starts or ends at NONE. setBackgroundAlpha clears it so
     * the zoom no longer changes the background.
     */
    private boolean mAnimateBackgroundAlphaWhenZooming;

    /**
     * When false, onDispatchTouchEvent drops every event and returns false.
     */
    private boolean mTouchEnabled;

    /**
     * When false, touches still reach children, but the scroll detector and the down-swipe
     * detector are skipped.
     */
    private boolean mDragEnabled;

    private DeletePageListener mDeletePageListener;

    private SelectHomePageListener mSelectHomePageListener;

    /**
     * Read once from the preferences. When false, the delete button shows only on pages the
     * adapter reports as empty.
     */
    private final boolean mAllowDeletionOfPagesContainingItems;

    /**
     * When true, the concave, convex and flat transitions fade the edit buttons of pages near the
     * edge. It is read from the landscape horizontal-menu resource.
     */
    private final boolean mFadePageButtons;

    /**
     * Non-null only while a delete animation runs. runDeletePageAnimation ignores new requests
     * until it is cleared in the finish callback.
     */
    private PageView mPageViewToDelete;

    /**
     * Unique item id watched by mItemViewChangeListener. Add, remove and update events are passed
     * on only for item views whose item has this id.
     */
    private long mItemViewChangeListenId;

    private DesktopItemViewChangeListener mItemViewChangeListener;

    private final DownSwipeGestureDetector mDownSwipeGestureDetector;

    /**
     * Reset before each touch is dispatched to children and checked afterwards, to tell whether a
     * scrollable child consumed the touch.
     */
    private final DesktopTouchConsumedHandler mTouchConsumedHandler;

    /**
     * Kept in a field so onDestroy can unregister the same instance.
     */
    private final UserSettings.UserSettingsListener mUserSettingsListener;

    /**
     * When null, updatePagePosition moves the content but does not run a page transition.
     */
    private UserSettings.PageTransition mCurrentPageTransition;

    /**
     * Needed only in portrait, where the page indicator is moved up by this view's height.
     */
    private StageView mStageView;

    /**
     * Creates a DesktopView instance.
     *
     * @param scene The scene to draw in.
     * @param grid The grid that defines the geometry of the Desktop.
     * @param userSettings The user settings object.
     * @param preferences The desktop preferences.
     * @param touchConsumedHandler Handler that tracks whether a touch on a scrollable was consumed.
     */
    public DesktopView(Scene scene, Grid grid, UserSettings userSettings, DesktopPreferences preferences, DesktopTouchConsumedHandler touchConsumedHandler) {
        // The order matters: resources and flags are read first, then the touch area, scroll
        // detection and down-swipe detection are built, and the resource values and grid positions
        // are loaded last. Settings listening starts at the end.
        super(scene, grid, userSettings);
        setId(R.id.desktop);
        setName("DesktopView");
        prepareForDrawing();
        Resources res = scene.getContext().getResources();
        mBackgroundColor = res.getColor(R.color.background_dim_color);
        mBackgroundDimmingEnabled = res.getBoolean(R.bool.cui_dimming);
        mAllowDeletionOfPagesContainingItems = preferences.allowDeletionOfPageContainingItems();
        mTouchEnabled = true;
        mDragEnabled = true;
        mFadePageButtons = res.getBoolean(R.bool.cui_menu_horizontal_in_landscape);

        // Listener coordinates passed on are the tx and ty arguments, not x and y.
        mPageViewTouchArea = new PageViewTouchArea(getScene(), 0, 0);
        mPageViewTouchArea.setTouchListener(new PageViewTouchAreaListener() {

            @Override
            public void onClick(float x, float y, float tx, float ty) {
                notifyClick(tx, ty);
            }

            @Override
            public void onSecondaryClick(float x, float y, float tx, float ty) {
                notifySecondaryClick(tx, ty);
            }

            @Override
            public boolean onLongPress(float x, float y, float tx, float ty) {
                notifyLongPress(tx, ty);
                // Returning true reports the long press as handled after every touch listener has
                // run.
                return true;
            }
        });
        mPageViewTouchArea.setName("Page view backplate");
        mPageViewTouchArea.setTrackTouchFromOutside(true);
        // Added as the first child, so showProgressBar can insert the progress bar right after it.
        addChildFirst(mPageViewTouchArea);

        mResizableFrame = new ResizableFrame(scene, grid);
        mResizableFrame.setVisible(false);

        // Vertical dragging is off, so the detector only feeds horizontal drags to the scroll
        // controller added below.
        mScrollGestureDetector = new GestureDetector(scene.getContext());
        mScrollGestureDetector.setVerticalDraggingEnabled(false);
        mScrollGestureDetector.setGestureEventListener(this);

        mScrollController = new ListTouchHelper(scene.getContext(), getScene().getScheduler());
        // The controller's bounds come later from adjustScrollBounds. mScrollListener turns every
        // controller move into a scroll position and a page layout.
        setupHorizontalScrollController(mScrollController);

        mScrollListener = new ScrollListener();
        mScrollController.addListener(mScrollListener);

        // The gesture detector both reports gesture events to this view and passes raw drag
        // gestures to the scroll controller.
        mScrollGestureDetector.addGestureListener(mScrollController);

        // Infinite culling bounds keep pages from being culled by the content rectangle, since
        // transitions move pages far to the side and in depth.
        mScrollableContent.setCullingArea(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY,
                Float.POSITIVE_INFINITY);

        mDownSwipeGestureDetector = new DownSwipeGestureDetector(scene.getContext());
        mDownSwipeGestureDetector.setListener(this);
        // The down-swipe start area leaves out the display's top offset plus a resource margin.
        // For example, an offset of 24 and a margin of 48 give a top margin of 72 pixels.
        int searchTopOffset = DisplayData.getTopOffset()
                + res.getDimensionPixelSize(R.dimen.search_gesture_top_margin);
        mDownSwipeGestureDetector.setTopMargin(searchTopOffset);

        mTouchConsumedHandler = touchConsumedHandler;

        // Loads the page spacing, backplate sizes and indicator offset that createPage, updatePage
        // and the transitions read.
        updateResourceValues();
        setUpGridPositions();

        // Each transition sets a different subset of X, Y, Z, rotation and alpha; the flat
        // transition sets neither Z nor rotation. Resetting pages to a flat layout before
        // switching keeps the old transition's transforms from carrying over.
        mUserSettingsListener = new UserSettings.UserSettingsListener.Adapter() {
            @Override
            public void onPageTransitionChanged(UserSettings.PageTransition transition) {
                resetPageTransition();
                mCurrentPageTransition = transition;
            }
        };
        userSettings.addUserSettingsListener(mUserSettingsListener);
        mCurrentPageTransition = userSettings.getCurrentPageTransition();
    }

    @Override
    protected void adjustScrollBounds() {
        // Bounds run from getLeftmostPage to getRightmostPage, so expand-bounds pages can be
        // scrolled to when enabled. If the current page is not the default, a begin-move-end
        // sequence animates the controller to the default page.
        if (mScrollController != null) {
            mScrollController.setBounds(getLeftmostPage(), getRightmostPage());

            final int defaultPage = getDefaultPage();
            if (defaultPage != getCurrentPage()) {
                // animate to default page
                mScrollController.moveBegin();
                mScrollController.moveTo(defaultPage);
                mScrollController.moveEnd();
            }
        }
    }

    /**
     * Adds a desktop view touch listener.
     *
     * @param touchListener The touch listener to add.
     */
    public void addTouchListener(DesktopViewTouchListener touchListener) {
        mTouchListeners.add(touchListener);
    }

    /**
     * Removes a desktop view touch listener.
     *
     * @param pageViewTouchListener The touch listener to remove.
     */
    public void removeTouchListener(DesktopViewTouchListener pageViewTouchListener) {
        mTouchListeners.remove(pageViewTouchListener);
    }

    /**
     * Pages inside the adapter range get a DesktopPageView; pages outside it get an
     * ExpandBoundsPageView, but only when expand-bounds pages are on. For example, with adapter
     * pages 0..4 and expansion on, indexes -1 and 5 become expand-bounds pages. With expansion
     * off, every index gets a DesktopPageView.
     */
    @Override
    protected PageView createPage(Scene scene, int pageIndex, float pageWidth, float pageHeight,
            float gridWidth, float gridHeight) {
        boolean isValidAdapterPage = mLeftmostAdapterPage <= pageIndex && pageIndex <= mRightmostAdapterPage;
        boolean createExpandBoundsPage = mEnableExpandBoundsPages && !isValidAdapterPage;
        PageView pageView;
        if (!createExpandBoundsPage) {
            pageView = createDesktopPageView(scene, pageIndex, pageWidth, pageHeight, gridWidth,
                    gridHeight);
        } else {
            pageView = createExpandBoundsPageView(scene, pageIndex, pageWidth, pageHeight,
                    gridWidth, gridHeight);
        }
        return pageView;
    }

    /**
     * Builds a normal page with the current backplate scale and offset. updatePage then resizes it
     * and sets the backplate alpha to match edit mode, so a new page starts in the same state as
     * its neighbours.
     */
    private DesktopPageView createDesktopPageView(Scene scene, int pageIndex, float pageWidth,
            float pageHeight, float gridWidth, float gridHeight) {
        DesktopPageView pageView = new DesktopPageView(scene, pageIndex, gridWidth, gridHeight,
                mBackplateHeightScaleFactor, mBackplateTopOffset);
        pageView.setSize(gridWidth, gridHeight);
        updatePage(scene, pageView, pageIndex, pageWidth, pageHeight, gridWidth, gridHeight);
        return pageView;
    }

    /**
     * Sets this view as the page's selection listener, so selecting an expand-bounds page reaches
     * onPageViewSelected and from there every registered selection listener.
     */
    private ExpandBoundsPageView createExpandBoundsPageView(Scene scene, int pageIndex,
            float pageWidth, float pageHeight, float gridWidth, float gridHeight) {
        ExpandBoundsPageView pageView = new ExpandBoundsPageView(scene, pageIndex, gridWidth,
                gridHeight * mBackplateHeightScaleFactor, mBackplateTopOffset);
        pageView.setSize(gridWidth, gridHeight);
        pageView.setPageViewSelectionListener(this);
        return pageView;
    }

    /**
     * Requires mPageIndicatorView to be set, and in portrait also requires mStageView from
     * setStageView. In portrait the indicator is placed first and then moved up by the stage
     * view's current height, so it sits above the stage.
     */
    private void layoutPageIndicator() {
        if (LayoutUtils.useLandscapeLayout(mScene)) {
            // Put page indicator horizontally centered at the bottom of the view
            Layouter.place(mPageIndicatorView, 0.5f, mPageIndicatorOffset + 1, this, 0.5f, 1);
        } else {
            // In portrait, place the page indicator and then move it up above the stage view
            Layouter.place(mPageIndicatorView, 0.5f, mPageIndicatorOffset + 1, this, 0.5f, 1, 2);
            mPageIndicatorView.move(0, -mStageView.getHeight());
        }
    }

    /**
     * Every registered touch listener gets the click.
     */
    private void notifyClick(float x, float y) {
        for (DesktopViewTouchListener listener : mTouchListeners) {
            listener.onClick(x, y);
        }
    }

    /**
     * Does nothing without a delete listener or when no page view exists for the index. The
     * listener gets the page view, not the index.
     */
    private void notifyDeletePageClicked(int pageIndex) {
        if (mDeletePageListener != null) {
            PageView pageView = findPage(pageIndex);
            if (pageView != null) {
                mDeletePageListener.onDeletePageClicked(pageView);
            }
        }
    }

    /**
     * Every registered touch listener gets the long press.
     */
    private void notifyLongPress(float x, float y) {
        for (DesktopViewTouchListener listener : mTouchListeners) {
            listener.onLongPress(x, y);
        }
    }

    /**
     * Every registered touch listener gets the secondary click.
     */
    private void notifySecondaryClick(float x, float y) {
        for (DesktopViewTouchListener listener : mTouchListeners) {
            listener.onSecondaryClick(x, y);
        }
    }

    /**
     * The index given is the one captured when the page's buttons were wired in setupPageButtons.
     */
    private void notifySelectHomePageClicked(int pageIndex) {
        if (mSelectHomePageListener != null) {
            mSelectHomePageListener.onSelectAsHomePageClicked(pageIndex);
        }
    }

    /**
     * Places pages on a circle whose radius is 1.3 times the content width, 45 degrees per page,
     * turned toward the viewer. For example, at diff 1 the angle is 45, X is 0.707 times the
     * radius and Z is 0.293 times the radius.
     */
    private void pageTransitionConcave() {
        int nbrChildren = mPages.getNbrChildren();
        PageView page;
        float diff;
        boolean onScreen;
        float positionAngle;
        float x;
        boolean isLandscape = LayoutUtils.isLandscape(mScene);
        // Below -0.05 zoom depth counts as overview. The fade thresholds depend on orientation and
        // overview: in landscape the fade starts at 30 degrees and ends at 44, or at 50 in
        // overview. In portrait both are 44, or both are 55 in overview.
        boolean isInOverview = (mZoomPosition < -0.05f);
        float sideFadeAngleStart = isLandscape ? 30 : isInOverview ? 55 : 44;
        float sideFadeAngleEnd = isLandscape ? isInOverview ? 50 : 44 : isInOverview ? 55 : 44;
        if (nbrChildren > 0) {
            float radius = mScrollableContent.getWidth() * 1.3f;
            for (int i = 0; i < nbrChildren; i++) {
                page = mPages.getChild(i);
                diff = page.getPagePosition() - getScrollPosition();
                positionAngle = 180 * diff / 4.0f;
                // ±55 degrees means a page is on screen while it is less than about 1.22 pages
                // from the scroll position.
                onScreen = positionAngle > -55 && positionAngle < 55;
                page.setOnScreen(onScreen);
                if (onScreen && mFadePageButtons) {
                    float relativeAngle = Math.abs(positionAngle);
                    if (relativeAngle > sideFadeAngleStart) {
                        // Maps the angle from [start, end] onto [0, 1] and then inverts it. Worked
                        // numbers in landscape without overview (start 30, end 44): at 37 degrees
                        // relAngle is 0.5 and buttonsAlpha is 3 - 2 = 1; at 40.5 degrees relAngle
                        // is 0.25 and buttonsAlpha is -1. The value is passed on unclamped.
                        float relAngle = (relativeAngle - sideFadeAngleStart)
                                / (sideFadeAngleEnd - sideFadeAngleStart);
                        relAngle = 1.0f - relAngle;
                        float buttonsAlpha = 3.0f - 1.0f / relAngle;
                        updateEditButtonsTransparency(page, buttonsAlpha);
                    } else {
                        updateEditButtonsTransparency(page, 1.0f);
                    }
                }

                // Pages up to two pages away are positioned even when off screen, so they are in
                // place before they scroll in. Pages farther out keep their last transform.
                if (onScreen || Math.abs(diff) <= 2) {
                    // Degrees to radians
                    float radians = positionAngle * 0.017453292f;
                    float cos = (float) Math.cos(radians);
                    float sin = (float) Math.sin(radians);
                    x = sin * radius;
                    page.setX(x);
                    page.setY(0);
                    // Z is radius minus cos times radius: 0 for the centre page and growing as the
                    // angle grows.
                    page.setZ(-cos * radius + radius);
                    page.setRotation(0, -positionAngle, 0);
                }
            }
        }
    }

    /**
     * Places pages on a circle whose radius is 1.3 times the content width, 45 degrees per page,
     * rotated the opposite way from concave and pushed back in Z. Pages within the fade range also
     * fade their content.
     */
    private void pageTransitionConvex() {
        int nbrChildren = mPages.getNbrChildren();
        if (nbrChildren > 0) {
            float radius = mScrollableContent.getWidth() * 1.3f;

            boolean isLandscape = LayoutUtils.isLandscape(mScene);
            boolean isInOverview = (mZoomPosition < -0.05f);
            float sideFadeAngleStart = isLandscape ? 30 : isInOverview ? 55 : 44;
            float sideFadeAngleEnd = isLandscape ? isInOverview ? 50 : 44 : isInOverview ? 55 : 44;
            for (int i = 0; i < nbrChildren; i++) {
                PageView page = mPages.getChild(i);

                float diff = page.getPagePosition() - getScrollPosition();
                float positionAngle = 45.0f * diff;

                float relativeAngle = Math.abs(positionAngle);
                // On screen while the angle is below the fade end angle. In portrait the start and
                // end angles are equal, so every on-screen page is below the start angle and stays
                // fully opaque.
                boolean onScreen = relativeAngle < sideFadeAngleEnd;
                page.setOnScreen(onScreen);

                if (onScreen) {
                    // Degrees to radians
                    float radians = positionAngle * 0.017453292f;
                    float cos = (float) Math.cos(radians);
                    float sin = (float) Math.sin(radians);
                    page.setY(0);
                    page.setZ(cos * radius - radius);
                    page.setX(sin * radius);
                    page.setRotation(0, positionAngle, 0);

                    if (relativeAngle > sideFadeAngleStart) {
                        // Content alpha drops linearly from 1 at the start angle to 0 at the end
                        // angle. For example, in landscape outside overview (30 to 44), a page at
                        // diff 0.8 has an angle of 36 and an alpha of 1 - 6/14 ≈ 0.571.
                        float alpha = 1.0f
                                - (relativeAngle - sideFadeAngleStart)
                                        / (sideFadeAngleEnd - sideFadeAngleStart);
                        page.setDescendantAlpha(alpha);
                        if (mFadePageButtons) {
                            // The buttons fade later and then faster than the page. Content alpha
                            // 0.571 gives 3 - 1.75 = 1.25, alpha 0.5 gives 1, and alpha 0.4 gives
                            // 0.5. The result is passed on without clamping.
                            float buttonsAlpha = 3.0f - 1.0f / alpha;
                            updateEditButtonsTransparency(page, buttonsAlpha);
                        }
                    } else {
                        page.setDescendantAlpha(1f);
                        if (mFadePageButtons) {
                            updateEditButtonsTransparency(page, 1.0f);
                        }
                    }
                } else {
                    // A page up to two pages away that is off screen sits flat at diff times the
                    // radius, with Z still taken from the cosine and no rotation.
                    if (Math.abs(diff) <= 2) {
                        float cos = (float) Math.cos(0.017453292f * positionAngle);
                        page.setY(0);
                        page.setZ(cos * radius - radius);
                        page.setX(diff * radius);
                        page.setRotation(0, 0, 0);
                    }
                }
            }
        }
    }

    /**
     * Lays pages side by side with no depth or rotation. The spacing and the on-screen distance
     * use the zoomed resource values while mZoomPosition is below -0.05.
     */
    private void pageTransitionFlat() {
        int nbrChildren = mPages.getNbrChildren();
        if (nbrChildren > 0) {
            boolean zoomViewInFullView = (mZoomPosition < -0.05f) ? true : false;
            float width = getWidth();
            float visibleDistancePerPageModifier;
            float offsetX;
            float pageSpan;
            if (zoomViewInFullView) {
                visibleDistancePerPageModifier = mZoomedVisibleDistancePerPageModifier;
                pageSpan = width * mZoomedScreenFractionPerPageModifier;
            } else {
                visibleDistancePerPageModifier = mVisibleDistancePerPageModifier;
                pageSpan = width * mScreenFractionPerPageModifier;
            }

            for (int i = 0; i < nbrChildren; i++) {
                PageView page = mPages.getChild(i);

                final float pagePosition = page.getPagePosition() - getScrollPosition();
                final float diff = Math.abs(pagePosition);
                final boolean onScreen = diff < visibleDistancePerPageModifier;
                page.setOnScreen(onScreen);
                if (onScreen || diff <= 2) {
                    offsetX = pageSpan * pagePosition;
                    page.setY(0);
                    page.setX(offsetX);
                    // Alpha is 1.3 minus the distance, capped at 1. For example, distance 0.2
                    // gives 1.1, capped to 1, and distance 0.5 gives 0.8. Content alpha is applied
                    // only to on-screen pages in landscape; every other positioned page is set
                    // fully opaque.
                    float alpha = 1.3f - diff;
                    alpha = Math.min(alpha, 1.0f);
                    final boolean landscape = LayoutUtils.isLandscape(mScene);
                    if (onScreen && landscape) {
                        page.setDescendantAlpha(alpha);
                    } else {
                        page.setDescendantAlpha(1f);
                    }
                    if (mFadePageButtons) {
                        // Alpha 0.8 gives 3 - 1.25 = 1.75 and alpha 0.5 gives 1, so the buttons
                        // stay fully visible until about 0.8 pages from centre and then fade
                        // faster than the content.
                        float buttonsAlpha = 3.0f - 1.0f / alpha;
                        updateEditButtonsTransparency(page, buttonsAlpha);
                    }
                }
            }
        }
    }

    /**
     * Same circular placement as concave, but with a radius of 1.5 times the content width.
     * Content alpha falls off with the square of the angle, and the edit buttons stay fully
     * opaque.
     */
    private void pageTransitionFlow() {
        int nbrChildren = mPages.getNbrChildren();
        if (nbrChildren > 0) {
            float radius = mScrollableContent.getWidth() * 1.5f;
            PageView page;

            for (int i = 0; i < nbrChildren; i++) {
                page = mPages.getChild(i);
                float diff = page.getPagePosition() - getScrollPosition();
                // 45 degrees per page, on screen within ±45, which is |diff| below 1.
                float positionAngle = 180 * diff / 4.0f;

                boolean onScreen = positionAngle > -45 && positionAngle < 45;
                page.setOnScreen(onScreen);
                if (onScreen || Math.abs(diff) <= 2) {
                    // Degrees to radians
                    float radians = positionAngle * 0.017453292f;
                    float cos = (float) Math.cos(radians);
                    float x = (float) Math.sin(radians) * radius;
                    float z = -radius + cos * radius;
                    page.setX(x);
                    page.setY(0);
                    page.setZ(z);
                    page.setRotation(0, -positionAngle, 0);
                    // Dividing by 2025, which is 45 squared, makes alpha 1 at the centre and 0 at
                    // the ±45 degree edge. For example, diff 0.5 gives an angle of 22.5 and an
                    // alpha of 1 - 506.25/2025 = 0.75.
                    float alpha = 1 - (positionAngle * positionAngle / 2025);
                    page.setDescendantAlpha(alpha);
                    updateEditButtonsTransparency(page, 1.0f);
                }
            }

        }
    }

    /**
     * Swings pages around a centre far below, with a radius of 3 times the content width. Each
     * page turns in the screen plane by 180/7 ≈ 25.7 degrees per page and moves on both X and Y.
     */
    private void pageTransitionWindmill() {
        int nbrChildren = mPages.getNbrChildren();
        if (nbrChildren > 0) {
            float radius = mScrollableContent.getWidth() * 3.0f;
            PageView page;
            int leftmostPage = getLeftmostPage(); //Effects the delta in the windmill rotation.
            for (int i = 0; i < nbrChildren; i++) {
                page = mPages.getChild(i);
                // The page number comes from child order, as leftmostPage plus the child index,
                // not from getPagePosition as in the other transitions.
                float diff = leftmostPage + i - getScrollPosition();
                float rotation = 180 * diff / 7;

                // ±55 degrees keeps a page on screen while it is less than about 2.14 pages from
                // the scroll position.
                boolean onScreen = rotation > -55 && rotation < 55;
                page.setOnScreen(onScreen);
                if (onScreen || Math.abs(diff) <= 2) {
                    // Degrees to radians
                    float radians = rotation * 0.017453292f;
                    float cos = (float) Math.cos(radians);
                    float x = (float) Math.sin(radians) * radius;
                    // For example, diff 1 gives a rotation of about 25.7 degrees, X ≈ 0.434 × 3w ≈
                    // 1.30w and Y ≈ 3w × (1 - 0.901) ≈ 0.30w, where w is the content width.
                    float y = radius - (cos * radius);
                    page.setX(x);
                    page.setY(y);
                    page.setZ(0);
                    page.setRotation(0, 0, -rotation);
                    updateEditButtonsTransparency(page, 1.0f);
                }
            }

        }
    }

    /**
     * Puts every page, however far away, back in the flat side-by-side layout with Z 0, no
     * rotation and full alpha. It runs from the settings listener before mCurrentPageTransition is
     * replaced.
     */
    private void resetPageTransition() {
        int nbrChildren = mPages.getNbrChildren();
        if (nbrChildren > 0) {
            boolean zoomViewInFullView = mZoomPosition < -0.05f;
            float width = getWidth();
            float visibleDistancePerPageModifier;
            float offsetX;
            float pageSpan;
            if (zoomViewInFullView) {
                visibleDistancePerPageModifier = mZoomedVisibleDistancePerPageModifier;
                pageSpan = width * mZoomedScreenFractionPerPageModifier;
            } else {
                visibleDistancePerPageModifier = mVisibleDistancePerPageModifier;
                pageSpan = width * mScreenFractionPerPageModifier;
            }

            for (int i = 0; i < nbrChildren; i++) {
                PageView page = mPages.getChild(i);

                // Reset the page to a flat side by side position
                float pagePosition = page.getPagePosition() - getScrollPosition();
                final boolean onScreen = Math.abs(pagePosition) < visibleDistancePerPageModifier;
                page.setOnScreen(onScreen);
                offsetX = pagePosition * pageSpan;
                page.setX(offsetX);
                page.setY(0);
                page.setZ(0);
                page.setDescendantAlpha(1f);
                page.setRotation(0, 0, 0);
            }

        }
    }

    @Override
    protected PageView updatePage(Scene scene, PageView page, int pageIndex, float pageWidth,
            float pageHeight, float gridWidth, float gridHeight) {
        // Only DesktopPageView is resized, and its backplate is fully opaque in edit mode and
        // transparent otherwise. Other page types are returned unchanged.
        if (page instanceof DesktopPageView) {
            DesktopPageView desktopPage = (DesktopPageView) page;
            page.setSize(gridWidth, gridHeight);
            desktopPage.updatePageSize(
                    gridWidth, gridHeight, mBackplateHeightScaleFactor, mBackplateTopOffset);
            desktopPage.setBackplateAlpha(mEnableEditButtons ? 1.f : 0.f);
        }
        return page;
    }

    @Override
    protected void onContentChangedUpdateFinished() {
        // Rewires the buttons on every DesktopPageView once a content change finishes, so their
        // click handlers and visibility use the new page range.
        int nbrChildren = mPages.getNbrChildren();
        for (int i = 0; i < nbrChildren; i++) {
            PageView pageView = mPages.getChild(i);
            if (pageView instanceof DesktopPageView) {
                setupPageButtons((DesktopPageView)pageView);
            }
        }
    }

    /**
     * Does nothing outside edit mode or for pages outside the adapter range. The page index is
     * captured at wiring time, and the click handlers report that index. Both buttons get touch
     * padding of 15 percent of their width. The page must contain both button ids, since the
     * lookups are cast and used without a check.
     */
    private void setupPageButtons(final DesktopPageView pageView) {
        final int pageIndex = pageView.getPageIndex();
        boolean isPageInAdapterLevels = mLeftmostAdapterPage <= pageIndex && pageIndex <= mRightmostAdapterPage;
        if (mEnableEditButtons && isPageInAdapterLevels) {
            boolean isHomePage = pageIndex == mAdapter.getHomePage();
            SelectHomePageView selectHomePageView = (SelectHomePageView)pageView
                    .findById(R.id.select_home_page_button);
            Button selectHomePageButton = selectHomePageView.getButton();
            selectHomePageButton.setName("SelectHomePage " + pageIndex);
            selectHomePageView.selectAsHomePage(isHomePage);
            selectHomePageView.setTouchPadding(selectHomePageView.getWidth() * 0.15f);
            selectHomePageView.setListener(new ButtonListener.Adapter() {
                @Override
                public void onClick(Button button, float x, float y) {
                    notifySelectHomePageClicked(pageIndex);
                }
            });

            DeletePageButton deletePageButton = (DeletePageButton)pageView
                    .findById(R.id.delete_page_button);
            Button button = deletePageButton.getButton();
            button.setName("DeletePage " + pageIndex);
            deletePageButton.setTouchPadding(deletePageButton.getWidth() * 0.15f);
            deletePageButton.setListener(new ButtonListener.Adapter() {
                @Override
                public void onClick(Button button, float x, float y) {
                    notifyDeletePageClicked(pageIndex);
                }
            });
            updateHomeButtonVisibility(pageView);
            updateDeleteButtonVisibility(pageView);
        }
    }

    private void updateDeleteButtonVisibility(DesktopPageView pageView) {
        boolean deleteButtonVisible = false;
        // The range difference is the page count minus one, so the button shows only when there
        // are more pages than the adapter minimum. For example, pages 0..2 give 2; with a minimum
        // of 3 the button is hidden, and with a minimum of 2 it is shown.
        if (Math.abs(mRightmostAdapterPage - mLeftmostAdapterPage) >= mAdapter.getMinimumNumberOfPages()) {
            deleteButtonVisible = mEnableEditButtons;
            if (!mAllowDeletionOfPagesContainingItems) {
                deleteButtonVisible &= mAdapter.isPageEmpty(pageView.getPageIndex());
            }
        }
        DeletePageButton deletePageButton = (DeletePageButton)pageView
                .findById(R.id.delete_page_button);
        deletePageButton.setVisible(deleteButtonVisible);
    }

    /**
     * An item view added while zoomed is made untouchable, the same as items already present
     * during a zoom.
     */
    @Override
    protected void onPageItemViewAdded(PageItemView pageItemView) {
        super.onPageItemViewAdded(pageItemView);

        if (mCurrentZoomLevel != DesktopZoomLevel.NONE) {
            pageItemView.setTouchable(false);
        }
        // Only item views whose item id equals the watched id reach the change listener.
        if (mItemViewChangeListener != null
                && pageItemView.getItem().getUniqueId() == mItemViewChangeListenId) {
            mItemViewChangeListener.onPageItemViewAdded(pageItemView);
        }
    }

    @Override
    protected void onPageItemViewRemoved(PageItemView pageItemView) {
        // Passed on only for the watched item id, after the superclass has handled the removal.
        super.onPageItemViewRemoved(pageItemView);

        if (mItemViewChangeListener != null
                && pageItemView.getItem().getUniqueId() == mItemViewChangeListenId) {
            mItemViewChangeListener.onPageItemViewRemoved(pageItemView);
        }
    }

    @Override
    protected void onPageItemViewUpdated(PageItemView pageItemView) {
        // Passed on only for the watched item id, after the superclass has handled the update.
        super.onPageItemViewUpdated(pageItemView);

        if (mItemViewChangeListener != null
                && pageItemView.getItem().getUniqueId() == mItemViewChangeListenId) {
            mItemViewChangeListener.onPageItemViewUpdated(pageItemView);
        }
    }

    @Override
    public void onDestroy() {
        // Clears the scroll listeners and detaches the gesture listener, then unregisters the
        // settings listener before the superclass tears down.
        if (mScrollController != null) {
            mScrollController.clearListeners();
            mScrollGestureDetector.setGestureEventListener(null);
        }
        mUserSettings.removeUserSettingsListener(mUserSettingsListener);
        super.onDestroy();
    }

    @Override
    public boolean onDispatchHoverEvent(MotionEvent event) {
        return getScene().dispatchHoverEventToChildren(this, event);
    }

    /**
     * The order matters: the scroll detector sees the event first, then the consumed flag is
     * reset, then children get the event. The down-swipe detector sees it last, and only when
     * dragging is on and no scrollable child consumed it; otherwise any down-swipe in progress is
     * cancelled.
     */
    @Override
    public boolean onDispatchTouchEvent(MotionEvent event) {
        boolean handled = false;
        if (mTouchEnabled) {
            if (mDragEnabled) {
                mScrollGestureDetector.onTouchEvent(event);
            }
            mTouchConsumedHandler.resetTouchOnScrollableConsumed();
            handled = mScene.dispatchTouchEventToChildren(this, event);
            if (!mDragEnabled || mTouchConsumedHandler.wasTouchOnScrollableConsumed()) {
                mDownSwipeGestureDetector.cancelOngoingTrackingIfNeeded();
            } else {
                // The down swipe is handled after the rest of the dispatching of the
                // touch event, so that the children have been given the chance to
                // respond to the event first.
                mDownSwipeGestureDetector.onTouchEvent(event);
            }
        }
        return handled;
    }

    /**
     * Turns the zoom value from setZoomLevel into depth, horizontal position and vertical
     * position, each between the bounds setZoomLevel stored. A value of 0 means the lower level
     * and 1 means the higher one.
     */
    @Override
    protected void onZoomUpdated(float zoom) {

        mZoomPosition = Utils.linear(
                mZoomAnimDepthLowerBound, mZoomAnimDepthUpperBound, zoom);

        float horizontal = Utils.linear(mZoomAnimHorizontalPositionLowerBound,
                mZoomAnimHorizontalPositionUpperBound, zoom);
        setGridHorizontalPosition(horizontal);
        float vertical = Utils.linear(mZoomAnimVerticalPositionLowerBound,
                mZoomAnimVerticalPositionUpperBound, zoom);
        setGridVerticalPosition(vertical);

        // Each page is cast to BackplatePageView here, so this loop expects every child to be one.
        if (mShouldZoomAnimateBackplateAlpha) {
            int nbrChildren = mPages.getNbrChildren();
            for (int i = 0; i < nbrChildren; i++) {
                BackplatePageView pageView = (BackplatePageView)mPages.getChild(i);
                pageView.setBackplateAlpha(zoom);
            }
        }
        // Changes the background only when dimming is on and the current zoom change starts or
        // ends at NONE.
        if (mBackgroundDimmingEnabled && mAnimateBackgroundAlphaWhenZooming) {
            mBackgroundAlpha = MathUtil.clamp(zoom, 0.f, 1.f);
        }

        updateFromTouch();
    }

    /**
     * Positions for NONE and LOW come from dimension resources. HIGH positions are a negative
     * factor times the large grid height. For example, a factor of 0.1 and a height of 1000 give
     * -100 plus the display offset. The horizontal HIGH position is also scaled by the grid
     * height. All positions include the display offsets.
     */
    private void setUpGridPositions() {
        ResourceManager resourceManager = HomeApplication.getResourceManager(getScene().getContext());
        TypedValue typedValue = new TypedValue();
        mNoZoomGridVerticalPosition =
            resourceManager.getDimension(R.dimen.desktop_grid_vertical_offset) + DisplayData.getYoffset();
        mNoZoomGridHorizontalPosition =
            resourceManager.getDimension(R.dimen.desktop_grid_horizontal_offset) + DisplayData.getXoffset();
        mLowZoomVerticalPosition =
            resourceManager.getDimension(R.dimen.desktop_low_zoom_vertical_position) + DisplayData.getYoffset();
        mLowZoomHorizontalPosition =
            resourceManager.getDimension(R.dimen.desktop_low_zoom_horizontal_position) + DisplayData.getXoffset();

        // Each value is read from a raw resource as a float.
        resourceManager.getValue(R.raw.desktop_low_zoom_depth, typedValue, true);
        mLowZoomDepth = typedValue.getFloat();

        resourceManager.getValue(R.raw.desktop_cui_zoom_depth, typedValue, true);
        mHighZoomDepth = typedValue.getFloat();

        resourceManager.getValue(R.raw.desktop_cui_zoom_vertical_position_factor, typedValue, true);
        float highZoomVerticalPositionFactor = typedValue.getFloat();

        resourceManager.getValue(R.raw.desktop_cui_zoom_horizontal_position_factor, typedValue,
                true);
        float highZoomHorizontalPositionFactor = typedValue.getFloat();

        float gridHeight = resourceManager.getDimension(R.dimen.cui_grid_height_large);

        mHighZoomVerticalPosition = -highZoomVerticalPositionFactor * gridHeight
                + DisplayData.getYoffset();
        mHighZoomHorizontalPosition =
                -highZoomHorizontalPositionFactor * gridHeight + DisplayData.getXoffset();

        // Apply the positions for the current zoom level.
        updateGridPositions();
    }

    /**
     * Moves the grid straight to the stored positions for mCurrentZoomLevel.
     */
    private void updateGridPositions() {
        switch (mCurrentZoomLevel) {
            case NONE:
                setGridVerticalPosition(mNoZoomGridVerticalPosition);
                setGridHorizontalPosition(mNoZoomGridHorizontalPosition);
                break;
            case LOW:
                setGridVerticalPosition(mLowZoomVerticalPosition);
                setGridHorizontalPosition(mLowZoomHorizontalPosition);
                break;
            case HIGH:
                setGridVerticalPosition(mHighZoomVerticalPosition);
                setGridHorizontalPosition(mHighZoomHorizontalPosition);
                break;
        }
    }

    /**
     * The content is moved to the grid position, and the view's depth location is set to
     * mZoomPosition times its depth. Then the current transition re-lays the pages out; any
     * transition other than the four named ones falls through to the flat layout.
     */
    private void updatePagePosition(boolean scale) {
        mScrollableContent.setPosition(mGridHorizontalPosition, mGridVerticalPosition);
        setLocationZ(mZoomPosition * getDepth());
        if (scale && mCurrentPageTransition != null) {
            switch (mCurrentPageTransition) {
                case FLOW:
                    pageTransitionFlow();
                    break;
                case CONVEX:
                    pageTransitionConvex();
                    break;
                case CONCAVE:
                    pageTransitionConcave();
                    break;
                case WINDMILL:
                    pageTransitionWindmill();
                    break;
                default:
                    pageTransitionFlat();
            }
        }
        getScene().invalidate();
    }

    /**
     * The scale argument is ignored, so pages are re-laid out on every call.
     */
    @Override
    protected void updateFromTouch(boolean scale) {
        updatePagePosition(true);
    }

    /**
     * Resource values are reloaded after the superclass applies the new grid, and the resizable
     * frame gets the same grid.
     */
    @Override
    public void updateConfiguration(Grid grid) {
        super.updateConfiguration(grid);

        updateResourceValues();
        mResizableFrame.updateConfiguration(grid);
    }

    /**
     * Raw resources are read with TypedValue.getFloat and dimensions in pixels. The
     * ResourceManager is fetched again so values follow the current configuration.
     */
    private void updateResourceValues() {
        mResourceManager = HomeApplication.getResourceManager(mScene.getContext());

        TypedValue typedValue = new TypedValue();
        mResourceManager
                .getValue(R.raw.desktop_screen_fraction_per_page_modifier, typedValue, true);
        mScreenFractionPerPageModifier = typedValue.getFloat();
        mResourceManager.getValue(R.raw.desktop_zoomed_screen_fraction_per_page_modifier,
                typedValue, true);
        mZoomedScreenFractionPerPageModifier = typedValue.getFloat();
        mResourceManager.getValue(R.raw.desktop_visible_distance_per_page_modifier, typedValue,
                true);
        mVisibleDistancePerPageModifier = typedValue.getFloat();
        mResourceManager.getValue(R.raw.desktop_zoomed_visible_distance_per_page_modifier,
                typedValue, true);
        mZoomedVisibleDistancePerPageModifier = typedValue.getFloat();

        mBackplateTopOffset = mResourceManager.getDimensionPixelSize(R.dimen.desktop_backplate_top_offset);
        mResourceManager.getValue(R.raw.desktop_backplate_height_scale_factor, typedValue, true);
        mBackplateHeightScaleFactor = typedValue.getFloat();

        mResourceManager.getValue(R.raw.desktop_move_grid_page_indicator_offset, typedValue, true);
        mPageIndicatorOffset = typedValue.getFloat();
    }

    /**
     * Shown in edit mode whenever the adapter has more than one page; for example, pages 0..0 give
     * a difference of 0 and hide it.
     */
    private void updateHomeButtonVisibility(DesktopPageView pageView) {
        SelectHomePageView selectHomePageView = (SelectHomePageView)pageView
                .findById(R.id.select_home_page_button);

        boolean visible = Math.abs(mRightmostAdapterPage - mLeftmostAdapterPage) != 0 && mEnableEditButtons;
        selectHomePageView.setVisible(visible);
    }

    @Override
    public PageView getCurrentPageView() {
        return findPage(getCurrentPage());
    }

    /**
     * For example, adapter pages 0..4 with expansion on give -1 here and 5 from getRightmostPage.
     */
    @Override
    public int getLeftmostPage() {
        int leftmostPage = mLeftmostAdapterPage;
        if (mEnableExpandBoundsPages) {
            leftmostPage--;
        }
        return leftmostPage;
    }

    @Override
    public int getRightmostPage() {
        int rightmostPage = mRightmostAdapterPage;
        if (mEnableExpandBoundsPages) {
            rightmostPage++;
        }
        return rightmostPage;
    }

    /**
     * Layouts the desktop.
     */
    public void layoutDesktop() {
        setSizeToParent();
        float scrollableWidth = mGrid.getCellWidth() * mGrid.getNumCols();
        float scrollableHeight = mGrid.getCellHeight() * mGrid.getNumRows();
        setScrollableContentSize(scrollableWidth, scrollableHeight);
        adjustHorizontalScrollSpeed(mScrollController);

        updateGridPositions();

        if (mProgressBarView != null) {
            Layouter.place(mProgressBarView, 0.5f, 0.5f, this, 0.5f, 0.5f);
        }
        layoutPageIndicator();
    }

    @Override
    public void onAddedTo(Component parent) {
        layoutDesktop();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The dim color's alpha byte is scaled by mBackgroundAlpha and its RGB bits are kept. For
        // example, an alpha of 0x99 (153) at 0.5 becomes 76 (0x4C). It is drawn before the
        // children, so it sits behind them.
        if (mBackgroundDimmingEnabled) {
            // Scale the alpha of the dim color by the background alpha
            canvas.drawColor((int) (mBackgroundAlpha * (mBackgroundColor >>> 24)) << 24
                    | mBackgroundColor & 0xffffff);
        }
        super.onDraw(canvas);
    }

    public boolean isDimmingEnabled() {
        return mBackgroundDimmingEnabled;
    }

    /**
     * On release the scroll backplate hides after 400; on cancel the scroll snaps to the nearest
     * page. Other gesture events are ignored.
     */
    @Override
    public void onGestureEvent(GestureDetector detector, GestureDetector.GestureEvent gestureEvent) {
        switch (gestureEvent) {
            case RELEASED:
                hideScrollBackplate(400);
                break;

            case CANCELED:
                snapToClosestPage();
                break;

            default:
                break;
        }
    }

    /**
     * Passes a selection on from an expand-bounds page to every registered selection listener, in
     * the order they were added.
     */
    @Override
    public void onPageViewSelected(int pageIndex) {
        for (PageViewSelectionListener listener : mSelectionListeners) {
            listener.onPageViewSelected(pageIndex);
        }
    }

    /**
     * Grid positions are recomputed, since they depend on display offsets, and the desktop is laid
     * out again. The zoom depth is reset to the current level before the superclass runs. Then the
     * desired level for the new orientation is applied without animation, and setZoomLevel does
     * nothing if it matches the current level.
     */
    @Override
    public void onSceneSizeChanged(Scene scene, int oldWidth, int oldHeight, int width, int height) {
        setUpGridPositions();
        layoutDesktop();

        switch (mCurrentZoomLevel) {
            case NONE:
                break;
            case LOW:
                mZoomPosition = mLowZoomDepth;
                break;
            case HIGH:
                mZoomPosition = mHighZoomDepth;
                break;
        }

        super.onSceneSizeChanged(scene, oldWidth, oldHeight, width, height);

        boolean landscape = LayoutUtils.isLandscape(scene);
        setZoomLevel(landscape ? mLandscapeZoomLevel : mPortraitZoomLevel, false);
    }

    @Override
    public void onPause() {
        // Any attached resizable frame is detached when the view pauses.
        super.onPause();
        hideResizableFrame();
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    /**
     * @param enabled whether allow drag or not.
     */
    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    /**
     * Updates the state of all item views in the desktop to touchable/not touchable depending on
     * the switch value.
     *
     * @param touchable If <code>true</code> is given all item views will be made touchable.
     * Otherwise they will be made untouchable.
     */
    public void setItemViewsTouchable(boolean touchable) {
        for (PageView page : mPages.getTypedIterator()) {
            for (PageItemView iv : page.getAllItemViews()) {
                iv.setTouchable(touchable);
            }
        }
    }

    /**
     * Shows a {@link ProgressBar} on the desktop to indicate to the user
     * that something is happening.
     */
    public void showProgressBar() {
        // Created only once. It is inserted right after the backplate touch area and centred on
        // the desktop; layoutDesktop centres it again on each layout.
        if (mProgressBarView == null) {
            ProgressBar progress = new ProgressBar(mScene.getContext());
            progress.setIndeterminate(true);
            mProgressBarView = new ViewWrapper(mScene, progress);
            addChildAfter(mPageViewTouchArea, mProgressBarView);
            Layouter.place(mProgressBarView, 0.5f, 0.5f, DesktopView.this, 0.5f, 0.5f);
        }
    }

    /**
     * Hides the {@link ProgressBar} that is being displayed on the desktop.
     * Must be called after {@link #showProgressBar()} has been called.
     */
    public void hideProgressBar() {
        // The component is invalidated before it is hidden and removed, so the area it covered is
        // redrawn. The field is cleared so a later showProgressBar creates a new one.
        if (mProgressBarView != null) {
            mScene.invalidateComponent(mProgressBarView);
            mProgressBarView.setVisible(false);
            removeChild(mProgressBarView);
            mProgressBarView = null;
        }
    }

    /**
     * Set up the page indicator
     * @param pageIndicatorView the view to display page indications/arrows.
     */
    public void setPageIndicatorView(DesktopPageIndicatorView pageIndicatorView) {
        // Adds the indicator as a child without placing it; layoutDesktop places it.
        mPageIndicatorView = pageIndicatorView;
        addChild(mPageIndicatorView);
    }

    /**
     * Add the ExpandBoundsPages to the current Desktop pages, this in turn will alter
     * the number of pages available.
     */
    public void addExpandBoundsPages() {
        // onContentChanged runs only when the flag actually changes.
        if (!mEnableExpandBoundsPages) {
            mEnableExpandBoundsPages = true;
            onContentChanged();
        }
    }

    /**
     * Removes the expand bounds page(s) from the desktop.
     */
    public void removeExpandBoundsPages() {
        // onContentChanged runs only when the flag actually changes.
        if (mEnableExpandBoundsPages) {
            mEnableExpandBoundsPages = false;
            onContentChanged();
        }
    }

    /**
     * Add an {@link PageItemView} listener.
     *
     * @param itemUniqueId The unique id of the item whose item views that needs to be listened to.
     * @param listener The listener that listens for item view changes.
     */
    public void setPageItemViewListener(long itemUniqueId, DesktopItemViewChangeListener listener) {
        // Only one item is watched at a time. A new call replaces both the id and the listener.
        mItemViewChangeListenId = itemUniqueId;
        mItemViewChangeListener = listener;
    }

    /**
     * Removes the set {@link DesktopItemViewChangeListener}.
     */
    public void removePageItemViewListener() {
        // Leaves the watched id as it is; a null listener alone stops the callbacks.
        mItemViewChangeListener = null;
    }

    /**
     * Adds an {@link PageViewSelectionListener} for page view selection events.
     *
     * @param selectionListener The selection listener to add.
     */
    public void addSelectionListener(PageViewSelectionListener selectionListener) {
        // Duplicates are kept, and each copy is notified.
        mSelectionListeners.add(selectionListener);
    }

    /**
     * Removes an {@link PageViewSelectionListener} for page view selection events.
     *
     * @param selectionListener The selection listener to remove.
     */
    public void removeSelectionListener(PageViewSelectionListener selectionListener) {
        mSelectionListeners.remove(selectionListener);
    }

    /**
     * @return The current zoom level for the Desktop.
     */
    public DesktopZoomLevel getZoomLevel() {
        return mCurrentZoomLevel;
    }

    /**
     * Set the zoom level for the desktop view.
     *
     * @param zoomLevel The zoom level to set.
     * @param animate <code>true</code> if an animation should be performed, <code>false</code> if
     *            the zoom should be instantaneous
     */
    public void setZoomLevel(DesktopZoomLevel zoomLevel, boolean animate) {
        setZoomLevel(zoomLevel, animate, null);
    }

    /**
     * Set the zoom level for the desktop view.
     *
     * @param zoomLevel The zoom level to set.
     * @param animate <code>true</code> if an animation should be performed, <code>false</code> if
     *            the zoom should be instantaneous
     * @param listener <code>Listener</code> to listen for when the zoom has finished.
     */
    public void setZoomLevel(DesktopZoomLevel zoomLevel, boolean animate, DynamicsTask.Listener listener) {
        // The direction comes from enum order, NONE < LOW < HIGH. Since the levels differ, lower
        // is always NONE or LOW and upper is always LOW or HIGH, so neither throw is reached. For
        // example, going from LOW to NONE gives lower NONE and upper LOW; the dynamics start at 1
        // and zoom to 0, so onZoomUpdated moves from LOW back to NONE.
        DesktopZoomLevel oldZoomLevel = mCurrentZoomLevel;
        if (oldZoomLevel != zoomLevel) {
            mAnimateBackgroundAlphaWhenZooming =
                    zoomLevel == DesktopZoomLevel.NONE || oldZoomLevel == DesktopZoomLevel.NONE;

            boolean tozoom = zoomLevel.ordinal() > oldZoomLevel.ordinal();
            DesktopZoomLevel lower = tozoom ? oldZoomLevel : zoomLevel;
            DesktopZoomLevel upper = tozoom ? zoomLevel : oldZoomLevel;

            switch (lower) {
                case NONE:
                    mZoomAnimHorizontalPositionLowerBound = mNoZoomGridHorizontalPosition;
                    mZoomAnimVerticalPositionLowerBound = mNoZoomGridVerticalPosition;
                    mZoomAnimDepthLowerBound = 0;
                    break;
                case LOW:
                    mZoomAnimHorizontalPositionLowerBound = mLowZoomHorizontalPosition;
                    mZoomAnimVerticalPositionLowerBound = mLowZoomVerticalPosition;
                    mZoomAnimDepthLowerBound = mLowZoomDepth;
                    break;
                default:
                    throw new IllegalStateException();
            }

            switch (upper) {
                case LOW:
                    mZoomAnimHorizontalPositionUpperBound = mLowZoomHorizontalPosition;
                    mZoomAnimVerticalPositionUpperBound = mLowZoomVerticalPosition;
                    mZoomAnimDepthUpperBound = mLowZoomDepth;
                    break;
                case HIGH:
                    mZoomAnimHorizontalPositionUpperBound = mHighZoomHorizontalPosition;
                    mZoomAnimVerticalPositionUpperBound = mHighZoomVerticalPosition;
                    mZoomAnimDepthUpperBound = mHighZoomDepth;
                    break;
                default:
                    throw new IllegalStateException();
            }
            // Only animate the backplate alpha when zooming between no zoom and a zoomed level
            mShouldZoomAnimateBackplateAlpha = lower.ordinal() <= DesktopZoomLevel.NONE.ordinal()
                    && upper.ordinal() > DesktopZoomLevel.NONE.ordinal();
            // Earlier listeners are dropped, so only the latest caller hears when the zoom
            // finishes.
            mZoomTask.clearListeners();
            if (listener != null) {
                mZoomTask.addListener(listener);
            }
            // Set before the zoom starts, so items added and scroll moves during the animation
            // already see the new level.
            mCurrentZoomLevel = zoomLevel;

            // Starting the dynamics at the far end means the animation always covers the whole
            // range between the two levels.
            if (tozoom) {
                mZoomTask.getDynamics().setValue(0.f);
                zoomTo(1.f, animate);
            } else {
                mZoomTask.getDynamics().setValue(1.f);
                zoomTo(0.f, animate);
            }
        }
    }

    /**
     * Updates the visibility for the edit buttons of all pages.
     */
    public void updateEditButtonsVisibility() {
        // Expand-bounds pages are skipped, since only DesktopPageView has these buttons.
        for (PageView page : mPages.getTypedIterator()) {
            if (page instanceof DesktopPageView) {
                updateHomeButtonVisibility((DesktopPageView)page);
                updateDeleteButtonVisibility((DesktopPageView)page);
            }
        }
    }

    /**
     * Other page types are ignored. Alpha values outside [0, 1] from the transitions are passed on
     * as they are.
     */
    public void updateEditButtonsTransparency(PageView pageView, float alpha) {
        if (pageView instanceof DesktopPageView) {
            ((DesktopPageView)pageView).setButtonsAlpha(alpha);
        }
    }

    /**
     * Sets the desired zoom level for landscape. It is applied when the scene size changes to
     * landscape.
     *
     * @param zoomLevel The desired landscape zoom level.
     */
    public void setDesiredLandscapeZoomLevel(DesktopZoomLevel zoomLevel) {
        mLandscapeZoomLevel = zoomLevel;
    }

    /**
     * Sets the desired zoom level for portrait. It is applied when the scene size changes to
     * portrait.
     *
     * @param zoomLevel The desired portrait zoom level.
     */
    public void setDesiredPortraitZoomLevel(DesktopZoomLevel zoomLevel) {
        mPortraitZoomLevel = zoomLevel;
    }

    /**
     * Enter edit mode.
     *
     * @param includeExpandPages If all expand bounds page should be added as well.
     */
    public void enableEditMode(boolean includeExpandPages) {
        // Turning on edit buttons and expand-bounds pages together causes one onContentChanged;
        // when nothing changes it is not called.
        boolean needsUpdate = false;
        if (!mEnableEditButtons) {
            mEnableEditButtons = true;
            needsUpdate = true;
        }
        if (!mEnableExpandBoundsPages && includeExpandPages) {
            mEnableExpandBoundsPages = true;
            needsUpdate = true;
        }
        if (needsUpdate) {
            onContentChanged();
        }
    }

    /**
     * @return {@code true} if extend bounds pages are enabled, {@code false}
     * if not.
     */
    public boolean isExpandBoundsPagesEnabled() {
        return mEnableExpandBoundsPages;
    }

    /**
     * Exit edit mode.
     */
    public void disableEditMode() {
        // Button visibility is updated every time, even when nothing changed, and onContentChanged
        // then rebuilds content only if a flag was cleared.
        boolean needsUpdate = false;
        if (mEnableEditButtons) {
            mEnableEditButtons = false;
            needsUpdate = true;
        }
        if (mEnableExpandBoundsPages) {
            mEnableExpandBoundsPages = false;
            needsUpdate = true;
        }
        updateEditButtonsVisibility();
        if (needsUpdate) {
            onContentChanged();
        }
    }

    /**
     * Shows the ResizableFrame attached to an {@link PageItemView}.
     *
     * @param view PageItemView to attach to.
     * @param pageIndex the index of the page to show the frame on.
     */
    public void showResizableFrame(PageItemView view, int pageIndex) {
        // The frame is shown only when no interaction is running and the page is the current one.
        // The scene is invalidated only when attachTo succeeds.
        if (!isInteracting() && getCurrentPage() == pageIndex) {
            PageView pageView = findPage(pageIndex);
            if (pageView != null && mResizableFrame.attachTo(view, pageView)) {
                getScene().invalidate();
            }
        }
    }

    /**
     * Hides the ResizableFrame that is being displayed.
     * Must be called after {@link #showResizableFrame(PageItemView, int)} has been called.
     */
    public void hideResizableFrame() {
        // Invalidates the scene even when no frame was attached.
        mResizableFrame.detach();
        getScene().invalidate();
    }

    /**
     * Sets the ResizableFrame listener that listens for things like resize and drag for the frame.
     *
     * @param resizableFrameListener the listener
     */
    public void setResizableFrameListener(ResizableFrameListener resizableFrameListener) {
        mResizableFrame.setListener(resizableFrameListener);
    }

    /**
     * Shows the backplate only on desktop pages within two of the current page. For example,
     * current page 3 covers pages 1 to 5.
     */
    void showScrollBackplate() {
        if (mScrollBackplateVisible) {
            return;
        }
        mScrollBackplateVisible = true;
        int nbrChildren = mPages.getNbrChildren();
        int range = 2;
        int currentPage = getCurrentPage();
        for (int i = 0; i < nbrChildren; i++) {
            PageView pageView = mPages.getChild(i);
            if (pageView instanceof DesktopPageView) {
                DesktopPageView desktopPageView = (DesktopPageView)pageView;
                int position = desktopPageView.getPageIndex();
                if (Math.abs(position - currentPage) <= range) {
                    desktopPageView.showScrollBackplate();
                }
            }
        }
    }

    /**
     * Hides with the given delay on every desktop page, not just those that showBackplate reached.
     */
    void hideScrollBackplate(long delay) {
        if (!mScrollBackplateVisible) {
            return;
        }
        mScrollBackplateVisible = false;
        int nbrChildren = mPages.getNbrChildren();
        for (int i = 0; i < nbrChildren; i++) {
            PageView pageView = mPages.getChild(i);
            if (pageView instanceof DesktopPageView) {
                DesktopPageView desktopPageView = (DesktopPageView)pageView;
                desktopPageView.hideScrollBackplate(delay);
            }
        }
    }

    /**
     * @return if we're currently on the Home page.
     */
    public boolean isOnHomePage() {
        // Compares the adapter's home page with the page the view is currently on.
        return mAdapter.getHomePage() == getCurrentPage();
    }

    /**
     * Sets the index of the home page, so the Home page button indicates the correct page.
     *
     * @param pageIndex Index of the home page.
     */
    public void setHomePageIndex(final int pageIndex) {
        // Walks only the adapter range and skips pages or buttons that are missing, marking only
        // the matching index as home.
        for (int i = mLeftmostAdapterPage; i <= mRightmostAdapterPage; i++) {
            PageView page = findPage(i);
            Component button;
            if (page != null && (button = page.findById(R.id.select_home_page_button)) != null
                    && button instanceof SelectHomePageView) {
                ((SelectHomePageView)button).selectAsHomePage(i == pageIndex);
            }
        }
    }

    public void setDeletePageListener(DeletePageListener deletePageListener) {
        mDeletePageListener = deletePageListener;
    }

    public void setSelectHomePageListener(SelectHomePageListener selectHomePageListener) {
        mSelectHomePageListener = selectHomePageListener;
    }

    /**
     * Animates the addition of a page to the scrollable area of the Desktop.
     *
     * @param pageIndex Index of the page to add.
     * @param listener Listener for the animation completion.
     */
    public void runAddPageAnimation(final int pageIndex, Animation.Listener listener) {
        // Child index equals page index minus the leftmost page. For example, with leftmost -1,
        // adding page -1 uses child 0, the left expand page, which moves left; any other child
        // moves right.
        final int indexInScrollableArea = pageIndex - getLeftmostPage();
        final PageView expandPageView = mPages.getChild(indexInScrollableArea);
        float pageWidth = mScrollableContent.getWidth();
        float pageHeight = mScrollableContent.getHeight();
        int pageBoundsWidth = mGrid.getCellWidth() * mGrid.getNumCols();
        int pageBoundsHeight = mGrid.getCellHeight() * mGrid.getNumRows();
        // The temporary page gets the real grid bounds, and its edit buttons take no touches while
        // it animates.
        final PageView addedPageView = createDesktopPageView(
                getScene(), pageIndex, pageWidth, pageHeight, pageBoundsWidth, pageBoundsHeight);

        // Show the select home page button, but disable touch on the edit buttons for now.
        SelectHomePageView selectHomePageView =
                (SelectHomePageView)addedPageView.findById(R.id.select_home_page_button);
        selectHomePageView.setVisible(true);
        selectHomePageView.getButton().setTouchEnabled(false);
        DeletePageButton deletePageButton =
                (DeletePageButton)addedPageView.findById(R.id.delete_page_button);
        deletePageButton.getButton().setTouchEnabled(false);

        mPages.addChild(addedPageView);

        // Animate paging in new position. If space, then whole page, else fade out.
        Animation pageMoveAnimation;
        // If more pages fit, the expand page slides one page out of the way over 300 ms. Otherwise
        // its content fades out to show the desktop is full.
        if (getPageCount() < mAdapter.getMaximumNumberOfPages() - 1) {
            pageMoveAnimation = new Animation(300L) {
                @Override
                public void onUpdate(float progress, float value) {
                    expandPageView.setPagePositionOffset(
                            indexInScrollableArea == 0 ? -progress : progress);
                    updateFromTouch();
                }
            };
        } else {
            // Fade out to indicate that we are full.
            pageMoveAnimation = new Animation(300L) {
                @Override
                public void onUpdate(float progress, float value) {
                    expandPageView.getContent().setDescendantAlpha(1 - progress);
                    updateFromTouch();
                }
            };
        }
        pageMoveAnimation.setInterpolator(PageViewGroup.MOVE_ITEM_ANIM_INTERPOLATOR);
        mScene.addTask(pageMoveAnimation);

        // Animate page content
        ComponentAnimation pageContentMoveAnimation = new ComponentAnimation(
                addedPageView.getContent(), 300L);
        pageContentMoveAnimation.setZ(-800, 0);
        pageContentMoveAnimation.setDescendantAlpha(0, 1);
        pageContentMoveAnimation.setInterpolator(PageViewGroup.MOVE_ITEM_ANIM_INTERPOLATOR);
        pageContentMoveAnimation.addListener(new Animation.Listener.Adapter() {
            @Override
            public void onFinish(Animation animation) {
                // Remove the temporarily added PageView.
                mScene.removeChild(addedPageView);
            }
        });
        if (listener != null) {
            pageContentMoveAnimation.addListener(listener);
        }
        mScene.addTask(pageContentMoveAnimation);
    }

    /**
     * Runs the delete page animation.
     *
     * @param pageView The page to delete.
     * @param listener Listener for this delete animation.
     * @param includeExpandPages If expand pages should be added afterwards.
     */
    public void runDeletePageAnimation(PageView pageView,
            final DeletePageAnimationFinishedListener listener, final boolean includeExpandPages) {
        // Only one deletion runs at a time, and scene touch stays off until the animation
        // finishes. The finish callback removes the page, tells the caller, re-adds expand pages
        // if asked, makes the content visible again, clears the field and then turns touch back
        // on.
        if (pageView != null && mPageViewToDelete == null) {
            mScene.disableTouch();

            enableItemAnimations(false);
            mPageViewToDelete = pageView;
            DeletePageAnimation animation = new DeletePageAnimation(mPageViewToDelete);
            animation.addListener(new Animation.Listener.Adapter() {
                @Override
                public void onFinish(Animation animation) {
                    mPageViewToDelete.onRemove();

                    if (listener != null) {
                        listener.onAnimationFinished();
                    }
                    if (includeExpandPages) {
                        addExpandBoundsPages();
                    }

                    mPageViewToDelete.setContentVisible(true);
                    mPageViewToDelete = null;
                    mScene.enableTouch();
                }
            });
            mScene.addTask(animation);
        }
    }

    /**
     * AnimationSet that removes a DesktopPageView with animation and updates the
     * position of the pages remaining
     */
    private class DeletePageAnimation extends AnimationSet {

        /**
         * Constructor
         *
         * @param pageViewToDelete DesktopPageView to remove
         */
        public DeletePageAnimation(final PageView pageViewToDelete) {
            final int pageIndex = pageViewToDelete.getPageIndex();

            // Animate page content move out of view
            ComponentAnimation pageContentMoveAnimation = new ComponentAnimation(
                    pageViewToDelete.getContent(), 300L);
            pageContentMoveAnimation.setZ(0, -800);
            pageContentMoveAnimation.setDescendantAlpha(1f, 0f);
            pageContentMoveAnimation.setInvisibleOnEnd(true);
            pageContentMoveAnimation.setInterpolator(PageViewGroup.MOVE_ITEM_ANIM_INTERPOLATOR);
            pageContentMoveAnimation.addListener(new Animation.Listener.Adapter() {
                @Override
                public void onFinish(Animation animation) {
                    Component content = pageViewToDelete.getContent();
                    content.setZ(0);
                    content.setDescendantAlpha(1f);
                }
            });
            addAnimation(pageContentMoveAnimation);

            // Animate paging for remaining pages
            boolean animatePages = pageIndex == mRightmostAdapterPage || pageIndex == mLeftmostAdapterPage;
            if (animatePages) {
                float scrollPosition = getScrollPosition();
                int pageToSet = getCurrentPage();
                // For example, with adapter pages 0..3, deleting page 3 at scroll 3.0 (more than
                // 2) moves to page 2, and deleting page 0 at scroll 0 (less than 1) moves to page
                // 1.
                if (scrollPosition > mRightmostAdapterPage - 1) {
                    pageToSet = mRightmostAdapterPage - 1;
                } else if (pageIndex == mLeftmostAdapterPage && scrollPosition < mLeftmostAdapterPage + 1) {
                    pageToSet = mLeftmostAdapterPage + 1;
                }

                ScrollAnimation scrollAnimation = createSetCurrentPageAnimation(pageToSet);
                if (scrollAnimation != null) {
                    addAnimation(scrollAnimation);
                }
            } else {
                // let's animate the remaining pages moving into the ones removed (on the right of the
                // removed page)
                Animation pageMoveAnimation = new Animation(300L, 100L) {
                    @Override
                    public void onFinish() {
                        // Children after the deleted page, up to the last one, get their offset
                        // cleared at the end. For example, with leftmost 0 and pages 0..3,
                        // deleting page 1 covers children 2 and 3.
                        final int from = pageIndex + 1 - getLeftmostPage();
                        final int to = getRightmostPage() - getLeftmostPage();
                        for (int i = from; i <= to; i++) {
                            PageView page = mPages.getChild(i);
                            page.setPagePositionOffset(0);
                        }
                    }

                    @Override
                    public void onUpdate(float progress, float value) {
                        // The same children move left by the animation progress, one full page at
                        // progress 1, and the pages are re-laid out each frame.
                        final int from = pageIndex + 1 - getLeftmostPage();
                        final int to = getRightmostPage() - getLeftmostPage();
                        for (int i = from; i <= to; i++) {
                            PageView page = mPages.getChild(i);
                            page.setPagePositionOffset(-progress);
                        }
                        updateFromTouch();
                    }
                };
                pageMoveAnimation.setInterpolator(PageViewGroup.MOVE_ITEM_ANIM_INTERPOLATOR);
                addAnimation(pageMoveAnimation);
            }
        }
    }

    /**
     * Returns {@code true} if pageview buttons is showing.
     *
     * @return visibility
     */
    public boolean isEditModeEnabled() {
        return mEnableEditButtons;
    }

    /**
     * Every touch listener hears the down swipe after the down-swipe detector recognises it.
     */
    @Override
    public void onDownSwipe() {
        for (DesktopViewTouchListener listener : mTouchListeners) {
            listener.onDownSwipe();
        }
    }

    /**
     * Sets the alpha for the background and stops it from being animated while zooming.
     * @param alpha background alpha [0-1]
     */
    public void setBackgroundAlpha(float alpha) {
        mAnimateBackgroundAlphaWhenZooming = false;
        mBackgroundAlpha = alpha;
    }

    /**
     * Set the stage view to be able to update position of the page indicator.
     * @param stageView the Stage view
     */
    public void setStageView(StageView stageView) {
        mStageView = stageView;
    }

    /**
     * Turns scroll controller moves into scroll positions, shows and hides the scroll backplate,
     * and announces page changes for accessibility.
     */
    private class ScrollListener extends ListTouchHelper.Listener.Adapter {

        /**
         * Page at the start of the move. The MIN_VALUE start value differs from any page, so a
         * stop without an earlier start still counts as a change.
         */
        int mCurrentPage = Integer.MIN_VALUE;

        @Override
        public void onMove(float pos, float velocity) {
            // Skips moves that don't change the position, so nothing is re-laid out needlessly.
            if (pos == mScrollPosition) {
                return;
            }

            setScrollPosition(pos);
            updateFromTouch();
            // While zoomed, the backplate hides after only 50 instead of 400.
            if (mScrollBackplateVisible
                    && mCurrentZoomLevel != DesktopView.DesktopZoomLevel.NONE) {
                hideScrollBackplate(50);
            }
        }

        @Override
        public void onMoveStarted(float startPosition, float startVelocity) {
            notifyInteractionStart();
            // Cancels the touch on the scrollable content, so items under the finger stop getting
            // it once scrolling starts. The backplate is shown only at zoom NONE with a non-flat
            // transition.
            mScene.cancelTouch(mScrollableContent);
            mCurrentPage = getCurrentPage();
            if (mCurrentZoomLevel == DesktopZoomLevel.NONE
                    && mCurrentPageTransition != UserSettings.PageTransition.FLAT) {
                showScrollBackplate();
            }
        }

        @Override
        public void onStop(float page) {
            Accessibility accessibility = mScene.getAccessibility();
            int currentPage = getCurrentPage();
            // Announces only when accessibility is on and the page changed. For adapter pages the
            // position is 1-based from the leftmost adapter page: for example, pages 0..4 with
            // current page 2 give 3 of getPageCount(). An expand page gets the add-page text.
            if (accessibility.isEnabled() && mCurrentPage != currentPage) {
                if (mLeftmostAdapterPage <= currentPage && currentPage <= mRightmostAdapterPage) {
                    accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT, String.format(
                            mScene.getContext().getString(
                                    R.string.home_accessibility_desktop_pane_switched),
                            Math.abs(currentPage - mLeftmostAdapterPage) + 1, getPageCount()));
                } else if (mEnableExpandBoundsPages) {
                    accessibility.sendEvent(
                            AccessibilityEvent.TYPE_ANNOUNCEMENT,
                            mScene.getContext().getString(
                                    R.string.home_accessibility_desktop_new_pane_add_button_txt));
                }
            }
            if (mScrollBackplateVisible) {
                hideScrollBackplate(400);
            }
            // The stop page is stored before the interaction is reported as ended.
            mCurrentPage = currentPage;
            notifyInteractionEnd();
        }
    }
}
