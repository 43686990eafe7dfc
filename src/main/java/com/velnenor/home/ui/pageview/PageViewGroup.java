package com.velnenor.home.ui.pageview;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.util.LongSparseArray;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.Typed;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.Dynamics;
import com.velnenor.flix.util.DynamicsTask;
import com.velnenor.flix.util.GestureDetector;
import com.velnenor.flix.util.ListTouchHelper;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.flix.util.SpringDynamics;
import com.velnenor.grid.Grid;
import com.velnenor.home.ComponentFocusListener;
import com.velnenor.home.data.Item;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.util.MathUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The abstract base PageViewGroup, which lays out and manages a set of PageViews as different
 * pages.
 */
public abstract class PageViewGroup extends Component implements Scene.LifeCycleListener,
        ComponentFocusListener, PageViewObserver {

    /**
     * The types of animations that are used when items are updated.
     */
    public enum ItemAnimationType {
        ITEM_TRANSLATE_ANIMATION, ITEM_RANDOM_POPUP_ANIMATION, ITEM_POPUP_ANIMATION,
        ITEM_FADEOUT_ANIMATION, ITEM_NO_ANIMATION
    }

    public static final Interpolator SCROLL_ANIM_INTERPOLATOR = new DecelerateInterpolator(3);
    public static final Interpolator MOVE_ITEM_ANIM_INTERPOLATOR = new DecelerateInterpolator(1);
    public static final Interpolator ADD_SMALL_ITEM_INTERPOLATOR = new OvershootInterpolator(3);
    public static final Interpolator ADD_LARGE_ITEM_INTERPOLATOR = new OvershootInterpolator();
    public static final Interpolator DELETE_ITEM_INTERPOLATOR = new DecelerateInterpolator(1.5f);

    protected final Component mScrollableContent;
    protected final Typed.Group<PageView> mPages;
    protected float mScrollPosition;
    protected float mZoomPosition;

    protected float mGridHorizontalPosition;
    protected float mGridVerticalPosition;
    protected final UserSettings mUserSettings;
    protected final DynamicsTask mZoomTask;
    protected PageViewAdapter mAdapter;
    protected Grid mGrid;
    protected GestureDetector mScrollGestureDetector;
    protected ListTouchHelper mScrollController;
    protected ListTouchHelper.Listener mScrollListener;

    private final List<PageViewInteractionListener> mInteractionListeners = new ArrayList<>();
    private boolean mIsInteracting = false;
    private final List<PageViewGroupListener> mPageViewGroupListeners = new ArrayList<>();
    private final List<PageItemViewListener> mItemClickListeners = new ArrayList<>();
    protected int mLeftmostAdapterPage = 0;
    protected int mRightmostAdapterPage = 0;
    private boolean mIsItemAnimationsEnabled = true;
    private ItemAnimationType mUpdateItemAnimationType = ItemAnimationType.ITEM_TRANSLATE_ANIMATION;
    private ItemAnimationType mAddItemAnimationType = ItemAnimationType.ITEM_POPUP_ANIMATION;
    private ItemAnimationType mDeleteItemAnimationType = ItemAnimationType.ITEM_FADEOUT_ANIMATION;

    /**
     * Running update animations, keyed by view, so each view has at most one tracked at a time.
     */
    private final Map<PageItemView, Animation> mOngoingUpdateAnimations
            = new HashMap<>();
    private final List<ComponentAnimation> mOngoingDeleteAnimations = new ArrayList<>();
    /**
     * This is set once the adapter gives a real default page. After that the current page is used
     * instead.
     */
    protected boolean mHasValidPage = false;
    private boolean mContentChangeEnabled = true;
    private boolean mPendingContentChange;
    private final UserSettings.UserSettingsListener mUserSettingsListener;

    /**
     * Constructs a new page view group.
     *
     * @param scene the scene
     * @param grid the current grid
     * @param userSettings the user settings
     */
    public PageViewGroup(Scene scene, Grid grid, UserSettings userSettings) {
        super(scene);

        mGrid = grid;
        mZoomPosition = 0.0f;

        /* Listener for setting a container property on any Focusable child. */
        getListeners().addListener(new ComponentListeners.HierarchyChangeListener.Recursive() {

            // Every added subtree is walked, so Focusable components nested anywhere get the
            // property. The property is read in onComponentFocused to page to the focused item.
            @Override
            public void onComponentAdded(Component root, Component parent) {
                setContainingPageView(root);
            }

            @Override
            public void onComponentRemoved(Component root, Component parent) {
                if (root instanceof KeyboardFocusManager.Focusable) {
                    root.removeProperty("ContainingPageView");
                }
            }

            protected void setContainingPageView(Component root) {
                if (root instanceof KeyboardFocusManager.Focusable) {
                    /* Try to set a property on all KeyboardFocusable Components, so that
                     * PageViewGroup can set proper PageView (page) when focus changes */
                    Component parent;

                    // This walks up to the nearest PageView ancestor. A Focusable outside any page
                    // gets no property.
                    for (parent = root.getParent(); parent != null && !(parent instanceof PageView);
                            parent = parent.getParent()) {
                        // Do nothing, search for PageView in hierarchy.
                    }

                    if (parent != null) {
                        // property is required for automatic paging when the component gets focus
                        root.setProperty("ContainingPageView", parent);
                    }
                }

                // Children are visited whether or not root itself is Focusable, because the
                // listener fires once for the whole added subtree.
                int nbrChildren = root.getNbrChildren();
                for (int i = 0; i < nbrChildren; i++) {
                    setContainingPageView(root.getChild(i));
                }
            }
        });

        mScrollableContent = new Component(scene);
        mScrollableContent.setName("ScrollableContent");
        addChild(mScrollableContent);

        mPages = new Typed.Group<>(scene, PageView.class);
        mPages.setName("Pages");
        mScrollableContent.addChild(mPages);

        SpringDynamics zoomDynamics = new SpringDynamics(600.0f, 0.6f);
        mZoomTask = new DynamicsTask(zoomDynamics) {
            @Override
            protected void notifyFinish() {
                super.notifyFinish();
                // The zoom task is reused for every zoom. Dropping its listeners after each finish
                // keeps listeners from one run from firing on the next.
                clearListeners();
            }

            @Override
            public void onFinish(Dynamics dynamics) {
                onZoomFinished(dynamics.getValue());
            }

            @Override
            public void onStart(Dynamics dynamics) {
                onZoomStarted(dynamics.getValue());
            }

            @Override
            public void onUpdate(Dynamics dynamics, float position, float velocity) {
                onZoomUpdated(position);
            }
        };

        // This calls the subclass override before the subclass constructor body has run, so
        // overrides must cope with their own fields still unset.
        updateFromTouch();

        mUserSettings = userSettings;
        mUserSettingsListener = new UserSettings.UserSettingsListener.Adapter() {
            @Override
            public void onIconPackChanged() {
                PageViewGroup.this.onContentChanged();
            }

            @Override
            public void onIconSizeChanged() {
                PageViewGroup.this.onContentChanged();
            }
        };
        mUserSettings.addUserSettingsListener(mUserSettingsListener);
    }

    private void addPage(PageView page) {
        mPages.addChild(page);
    }

    /**
     * Creates a fadeout animation for an item that is about to be deleted.
     *
     * @param deletedItemsComponent the component to store the deleted ItemViews temporarily
     * @param oldItemViewInfo the data for the ItemView that we are about to fade out and delete
     * @return the animation
     */
    private ComponentAnimation createFadeOutAnimation(final Component deletedItemsComponent,
            CurrentItemViewData oldItemViewInfo) {
        final PageItemView itemView = oldItemViewInfo.mItemView;
        // The wrapper component carries the world position, so the view itself is reset to the
        // wrapper's origin.
        itemView.setPosition(0, 0, 0);

        final Component component = new Component(mScene);
        deletedItemsComponent.addChild(component);

        component.addChild(itemView);
        component.setPosition(oldItemViewInfo.mWorldX, oldItemViewInfo.mWorldY,
                oldItemViewInfo.mWorldZ);
        component.setCameraProjection(2);

        // The animation removes itself from mOngoingDeleteAnimations when it finishes, which is
        // why finishPendingDeleteAnimations iterates over a copy.
        ComponentAnimation animation = new ComponentAnimation(itemView) {
            @Override
            public void onFinish() {
                onPageItemViewRemoved(itemView);
                mAdapter.releaseView(itemView);
                deletedItemsComponent.removeChild(component);
                mOngoingDeleteAnimations.remove(this);
                super.onFinish();
            }
        };

        animation.setDuration(300);
        animation.setInterpolator(DELETE_ITEM_INTERPOLATOR);
        animation.setDescendantAlpha(1.0f, 0.0f);
        animation.setScaling(1.0f, 0.25f);
        return animation;
    }

    private ComponentAnimation createPopupItemAnimation(final PageItemView itemView,
            PageLocation location) {

        ComponentAnimation animation = new ComponentAnimation(itemView) {
            @Override
            public void onRemovedFrom(Scheduler scheduler) {
                super.onRemovedFrom(scheduler);

                // Items are hidden before a popup starts. This makes them visible again if the
                // task is removed before it ran, for example during its random delay.
                if (itemView.isVisible() == false) {
                    itemView.setVisible(true);
                }
            }
        };

        // Multi-cell items use a gentler overshoot and a longer 300 ms duration. Single-cell items
        // take 200 ms.
        if (location.rowSpan != 1 || location.colSpan != 1) {
            animation.setInterpolator(ADD_LARGE_ITEM_INTERPOLATOR);
            animation.setDuration(300);
        } else {
            animation.setInterpolator(ADD_SMALL_ITEM_INTERPOLATOR);
            animation.setDuration(200);
        }

        animation.setDescendantAlpha(0.0f, 1.0f);
        animation.setScaling(0.25f, 1.0f);
        animation.setVisibleOnStart(true);

        return animation;
    }

    private ComponentAnimation createRandomPopupItemAnimation(
            PageItemView itemView, PageLocation location) {
        ComponentAnimation animation = createPopupItemAnimation(itemView, location);
        // Math.random is in [0, 1), so the delay falls between 100 ms and just under 400 ms.
        animation.setDelay(100 + (long) ((Math.random() * 300)));
        return animation;
    }

    private ComponentAnimation createTranslateAnimation(PageItemView itemView,
            float startX, float endX, float startY, float endY) {
        ComponentAnimation animation = new ComponentAnimation(itemView);
        animation.setDuration(300);
        animation.setInterpolator(MOVE_ITEM_ANIM_INTERPOLATOR);
        animation.setX(startX, endX);
        animation.setY(startY, endY);
        return animation;
    }

    /**
     * Finishes all currently running delete animations and removes them from the scene.
     */
    private void finishPendingDeleteAnimations() {
        for (ComponentAnimation animation : new ArrayList<>(mOngoingDeleteAnimations)) {
            animation.onFinish();
            mScene.removeTask(animation);
        }
    }

    private boolean isPageWithinBounds(int pageNbr) {
        return getLeftmostPage() <= pageNbr && pageNbr <= getRightmostPage();
    }

    private boolean isVisible(float componentPos, float scrollPos, float width) {
        // This is true when the distance is at most one page. Because it is written as a negated
        // greater-than, a NaN distance (for example 0/0 with zero width) also counts as visible. A
        // view at x = 1620 with width 1080 and scroll 1.0 gives 1.5 - 1.0 = 0.5, so it is visible.
        return !(Math.abs(componentPos / width - scrollPos) > 1.0f);
    }

    private boolean isVisible(PageLocation location, float scrollPos) {
        // Visible means the item's page is within one page of the scroll position. Page 3 at
        // scroll 2.4 is 0.6 away, so it is visible.
        return !(Math.abs(location.page - scrollPos) > 1.0f);
    }

    private void layoutPageItem(PageItemView itemView, PageLocation location) {
        int cellWidth = mGrid.getCellWidth();
        int cellHeight = mGrid.getCellHeight();
        // Spans below 1 are treated as one cell here.
        itemView.layout(Math.max(1, location.colSpan) * cellWidth,
                Math.max(1, location.rowSpan) * cellHeight);
    }

    private void performAddItemAnimation(final PageLocation location, final PageItemView itemView) {
        ComponentAnimation animation;
        switch (mAddItemAnimationType) {
            case ITEM_NO_ANIMATION:
                animation = null;
                break;
            case ITEM_RANDOM_POPUP_ANIMATION:
                // The view stays hidden until the popup starts, which setVisibleOnStart reverses.
                itemView.setVisible(false);
                animation = createRandomPopupItemAnimation(itemView, location);
                break;
            case ITEM_TRANSLATE_ANIMATION:
            case ITEM_POPUP_ANIMATION:
            default:
                itemView.setVisible(false);
                animation = createPopupItemAnimation(itemView, location);
                break;
        }

        if (animation != null) {
            getScene().addTask(animation);
        }
    }

    /**
     * Performs an animation for a deleted item.
     *
     * @param deletedItemsComponent the component to store the deleted ItemViews temporarily
     * @param oldItemViewInfo the data for the ItemView that we are about to delete
     */
    private void performDeleteItemAnimation(Component deletedItemsComponent,
            CurrentItemViewData oldItemViewInfo) {
        ComponentAnimation deletedItemAnimation;

        switch (mDeleteItemAnimationType) {
            case ITEM_NO_ANIMATION:
                deletedItemAnimation = null;
                break;
            case ITEM_TRANSLATE_ANIMATION:
            case ITEM_POPUP_ANIMATION:
            case ITEM_RANDOM_POPUP_ANIMATION:
            default:
                deletedItemAnimation = createFadeOutAnimation(deletedItemsComponent,
                        oldItemViewInfo);
                // Deletes are tracked so that onDestroy can finish them and release their views.
                mOngoingDeleteAnimations.add(deletedItemAnimation);
                break;
        }

        if (deletedItemAnimation != null) {
            getScene().addTask(deletedItemAnimation);
        }
    }

    private void performUpdateItemAnimation(PageLocation location, final PageItemView itemView,
            float startX, float startY) {
        float endX = itemView.getX();
        float endY = itemView.getY();

        ComponentAnimation animation;

        switch (mUpdateItemAnimationType) {
            case ITEM_NO_ANIMATION:
                animation = null;
                break;
            case ITEM_RANDOM_POPUP_ANIMATION:
                itemView.setVisible(false);
                animation = createRandomPopupItemAnimation(itemView, location);
                break;
            case ITEM_TRANSLATE_ANIMATION:
            case ITEM_POPUP_ANIMATION:
            default:
                animation = createTranslateAnimation(itemView, startX, endX, startY, endY);
                break;
        }

        if (animation != null) {
            animation.addListener(new Animation.Listener() {

                @Override
                public void onFinish(Animation finishedAnimation) {
                    mOngoingUpdateAnimations.remove(itemView);
                }

                @Override
                public void onStart(Animation animation) {
                    // unused
                }

            });
            // The animation is kept per view so that a later update to the same item can cancel
            // it. The finish listener drops the entry.
            mOngoingUpdateAnimations.put(itemView, animation);
            getScene().addTask(animation);
        }
    }

    private void updatePageItem(PageItemView itemView, int index, PageLocation location) {
        float currX = itemView.getX();
        float currY = itemView.getY();

        // A running update animation is cancelled before the view is updated. currX and currY were
        // read first, so a new translate starts from where the item is mid-flight instead of
        // jumping.
        Animation ongoingAnimation = mOngoingUpdateAnimations.remove(itemView);
        if (ongoingAnimation != null) {
            getScene().removeTask(ongoingAnimation);
        }

        mAdapter.updateItemView(itemView, index);

        boolean locationChanged = updatePageItemLocation(itemView, location);
        // A location change is needed to animate unless the update type is random popup, which
        // animates every update.
        boolean allowItemAnimations =
                locationChanged || mUpdateItemAnimationType
                == ItemAnimationType.ITEM_RANDOM_POPUP_ANIMATION;

        boolean animateChange = allowItemAnimations && isVisible() && isItemAnimationsEnabled();
        if (animateChange) {
            /*
             * No animation is performed if the item is not on-screen.
             */
            final float scrollPos = getScrollPosition();
            final float pageWidth = mScrollableContent.getWidth();
            if (isVisible(location, scrollPos) || isVisible(itemView.getX(), scrollPos, pageWidth)) {
                performUpdateItemAnimation(location, itemView, currX, currY);
            }
        }
    }

    private boolean updatePageItemLocation(PageItemView itemView, PageLocation location) {
        int targetX = calculatePageItemPositionX(mGrid, location);
        int targetY = calculatePageItemPositionY(mGrid, location);
        boolean layoutChanged = false;

        int targetWidth = location.colSpan * mGrid.getCellWidth();
        int targetHeight = location.rowSpan * mGrid.getCellHeight();
        if (targetWidth != itemView.getWidth() || targetHeight != itemView.getHeight()) {
            itemView.setSize(targetWidth, targetHeight);
            layoutChanged = true;
        }

        // The current position is rounded before it is compared with the integer target. Sub-pixel
        // drift then does not count as a layout change.
        int roundedX = Math.round(itemView.getX());
        int roundedY = Math.round(itemView.getY());

        if (targetX != roundedX || targetY != roundedY) {
            itemView.setPosition(targetX, targetY);
            Layouter.snapToPixel(itemView);
            layoutChanged = true;
        }

        return layoutChanged;
    }

    /**
     * Adds a PageViewInteractionListener to this PageViewGroup.
     *
     * @param listener the listener
     */
    public void addInteractionListener(PageViewInteractionListener listener) {
        mInteractionListeners.add(listener);
    }

    /**
     * Adds an item click listener to this PageViewGroup.
     *
     * @param listener the listener
     */
    public void addItemClickListener(PageItemViewListener listener) {
        mItemClickListeners.add(listener);
    }

    /**
     * Adds a pageViewGroupListener to this PageViewGroup. The listener are notified about events
     * related to the state of the PageViewGroup.
     *
     * @param listener the listener
     */
    public void addPageViewGroupListener(PageViewGroupListener listener) {
        mPageViewGroupListeners.add(listener);
    }

    protected void adjustHorizontalScrollSpeed(ListTouchHelper scrollController) {
        float sceneWidth = getWidth();

        /* Scroll positions are measured in pages, so speeds are scaled by the width. */
        scrollController.setDraggingSpeed(1.0f / sceneWidth);
        scrollController.setFlingSpeed(1.0f / sceneWidth);
        // In page units this is a tolerance of one pixel: with a 1080 px width it is 1/1080 of a
        // page.
        scrollController.setSnappedDistanceTolerance(1f / sceneWidth);
    }

    /**
     * Adjusts the scroll bounds. Does nothing by default.
     */
    protected void adjustScrollBounds() {
    }

    /**
     * Calculates the position, on the x-axis, of an item on a page.
     *
     * @param grid The grid of the page.
     * @param location The location (column, row) of the item.
     *
     * @return The position as an x-value.
     */
    protected int calculatePageItemPositionX(Grid grid, PageLocation location) {
        int cellWidth = grid.getCellWidth();
        // The grid is centred on the page origin, and the result is the item's centre. With 4
        // columns of 100 px, col 1 and colSpan 2 give round(100 * (1 - 2)) + 2 * 100 / 2 = 0. The
        // span half uses integer division, so a 101 px cell with span 1 adds 50.
        return Math.round(cellWidth * (location.col - grid.getNumCols() * 0.5f)) +
                location.colSpan * cellWidth / 2;
    }

    /**
     * Calculates the position, on the y-axis, of an item on a page.
     *
     * @param grid The grid of the page.
     * @param location The location (column, row) of the item.
     *
     * @return The position as an y-value.
     */
    protected int calculatePageItemPositionY(Grid grid, PageLocation location) {
        int cellHeight = grid.getCellHeight();
        // This is the same centring as the x-axis, using rows. With 5 rows of 100 px, row 0 and
        // rowSpan 1 give round(100 * (0 - 2.5)) + 50 = -200.
        return Math.round(cellHeight * (location.row - grid.getNumRows() * 0.5f)) +
                location.rowSpan * cellHeight / 2;
    }

    protected abstract PageView createPage(Scene scene, int pageIndex, float pageWidth,
            float pageHeight, float gridWidth, float gridHeight);

    /**
     * Creates a scroll animation that will change the selected page.
     *
     * @param pageNbr index of the page to select
     * @return returns the scroll animation, or null if the page is the current page or out of
     *  current bounds
     */
    public ScrollAnimation createSetCurrentPageAnimation(int pageNbr) {
        ScrollAnimation scrollAnimation = null;
        // Null is returned when there is no adapter, the page is already current, or the page is
        // outside the leftmost to rightmost range.
        if (mAdapter != null && pageNbr != getCurrentPage() && isPageWithinBounds(pageNbr)) {
            scrollAnimation = new ScrollAnimation(getScrollPosition(), pageNbr);
            scrollAnimation.setDuration(500);
            scrollAnimation.setInterpolator(SCROLL_ANIM_INTERPOLATOR);
        }
        return scrollAnimation;
    }

    public void enableItemAnimations(boolean isAnimationEnabled) {
        mIsItemAnimationsEnabled = isAnimationEnabled;
    }

    /**
     * Finds the PageView associated with the specified page index.
     *
     * @param pageIndex the page index
     * @return the PageView associated with the page index, or null if no such page view can be
     * found
     */
    public PageView findPage(int pageIndex) {
        PageView result = null;

        int nbrPages = mPages.getNbrChildren();
        for (int i = 0; i < nbrPages; i++) {
            PageView page = mPages.getChild(i);
            if (page.getPageIndex() == pageIndex) {
                result = page;
                break;
            }
        }

        return result;
    }

    public ItemAnimationType getAddItemAnimationType() {
        return mAddItemAnimationType;
    }

    /**
     * Returns the current page index.
     *
     * @return the page index
     */
    public int getCurrentPage() {
        // Math.round rounds halves up: 2.5 gives page 3 and -0.5 gives page 0.
        return Math.round(mScrollPosition);
    }

    /**
     * Returns the current PageView.
     *
     * @return the current PageView
     */
    public PageView getCurrentPageView() {
        return findPage(getCurrentPage());
    }

    /**
     * Gets the default page, that is the first page that is displayed.
     *
     * @return the default page index
     */
    protected int getDefaultPage() {
        int defaultPage;
        if (mAdapter != null) {
            defaultPage = mAdapter.getDefaultPage();
            // Once a valid page has been seen, the adapter's default is ignored in favour of the
            // page currently shown. The flag stays set from then on.
            if (mHasValidPage) {
                /*
                 * Always use the currently selected page for any page-specific changes after the
                 * initial update and setup has been performed.
                 */
                defaultPage = getCurrentPage();
            } else {
                /* Integer.MAX_VALUE means that no default page is given */
                mHasValidPage = defaultPage != Integer.MAX_VALUE;

                /*
                 * If no default page is given, we set the default page as the leftmost page.
                 */
                if (!mHasValidPage) {
                    defaultPage = getLeftmostPage();
                }
            }

            // The chosen page is always clamped into the current leftmost to rightmost range.
            defaultPage = MathUtil.clamp(defaultPage, getLeftmostPage(), getRightmostPage());
        } else {
            defaultPage = getCurrentPage();
        }
        return defaultPage;
    }

    public ItemAnimationType getDeleteItemAnimationType() {
        return mDeleteItemAnimationType;
    }

    public float getDepth() {
        float area = getWidth() * getHeight();
        // The depth grows with the square root of the area. A 1080 x 1920 view gives sqrt(2073600)
        // = 1440, times 0.34 = 489.6.
        return 0.34f * (float) Math.sqrt(area);
    }

    /**
     * Gets the index of the leftmost page.
     *
     * @return the index of the leftmost page
     */
    public int getLeftmostPage() {
        return mLeftmostAdapterPage;
    }

    /**
     * Gets the z-position of the view.
     *
     * @return the z-position
     */
    public float getLocationZ() {
        return mScrollableContent.getZ();
    }

    public int getPageCount() {
        // Without an adapter the group reports a single page.
        return (mAdapter != null) ? mAdapter.getPageCount() : 1;
    }

    public PageItemView getPageItem(long itemId) {
        int nbrPages = mPages.getNbrChildren();
        for (int i = 0; i < nbrPages; i++) {
            PageItemView itemView = mPages.getChild(i).getItemView(itemId);
            if (itemView != null) {
                return itemView;
            }
        }
        return null;
    }

    /**
     * Gets the index of the rightmost page.
     *
     * @return the index of the rightmost page
     */
    public int getRightmostPage() {
        return mRightmostAdapterPage;
    }

    public float getScrollPosition() {
        return mScrollPosition;
    }

    public float getScrollTarget() {
        return mScrollController.getSnapTarget();
    }

    /**
     * Gets the Component containing content that can be scrolled around.
     *
     * @return the scrollable content Component
     */
    public Component getScrollableContent() {
        return mScrollableContent;
    }

    public ItemAnimationType getUpdateItemAnimationType() {
        return mUpdateItemAnimationType;
    }

    /**
     * Gets the zoom position.
     *
     * @return the zoom position
     */
    public float getZoomPosition() {
        return mZoomPosition;
    }

    public boolean isInteracting() {
        return mIsInteracting;
    }

    public boolean isItemAnimationsEnabled() {
        return mIsItemAnimationsEnabled;
    }

    protected void notifyInteractionEnd() {
        mIsInteracting = false;
        for (PageViewInteractionListener listener : mInteractionListeners) {
            listener.onInteractionEnd();
        }
    }

    protected void notifyInteractionStart() {
        mIsInteracting = true;
        for (PageViewInteractionListener listener : mInteractionListeners) {
            listener.onInteractionStart();
        }
    }

    protected void notifyNbrOfPagesChanged(int nbrOfPages, float position) {
        int nbrListeners = mPageViewGroupListeners.size();
        for (int i = 0; i < nbrListeners; i++) {
            mPageViewGroupListeners.get(i).onNbrPagesChanged(nbrOfPages, position);
        }
    }

    protected void notifyScroll(float pos, float leftmostPage, float rightmostPage) {
        int nbrListeners = mPageViewGroupListeners.size();
        for (int i = 0; i < nbrListeners; i++) {
            mPageViewGroupListeners.get(i).onScroll(pos, leftmostPage, rightmostPage);
        }
    }

    @Override
    public void onComponentFocused(Component component) {
        // The property is set by the hierarchy listener in the constructor. Components without it
        // do not change the page.
        PageView componentPage = (PageView) component.getProperty("ContainingPageView");
        if (componentPage != null) {
            setCurrentPage(componentPage.getPageIndex(), null);
        }
    }

    /**
     * Handles configuration changes.
     *
     * @param scene the current scene
     * @param configuration the configuration
     */
    public void onConfigurationChanged(Scene scene, Configuration configuration) {
    }

    @Override
    public void onContentChanged() {

        // While content changes are disabled, the change is only flagged. setContentChangeEnabled
        // replays it once they are enabled again.
        if (!mContentChangeEnabled) {
            mPendingContentChange = true;
            return;
        }
        mPendingContentChange = false;
        if (mAdapter != null) {
            int[] pages = mAdapter.getPages();
            boolean isEmptyAdapter = pages == null || pages.length == 0;
            // When the adapter has no pages, every page releases its views and all pages are
            // dropped. The method returns early, before the bounds, touch, focus and finished
            // updates at the end.
            if (isEmptyAdapter) {
                int nbrPages = mPages.getNbrChildren();
                for (int i = 0; i < nbrPages; i++) {
                    mPages.getChild(i).release(mAdapter);
                }

                mPages.clearAllDescendants();
                return;
            }

            int itemCount = mAdapter.getItemCount();

            int oldLeftmostPage = mLeftmostAdapterPage;
            int oldRightmostPage = mRightmostAdapterPage;

            int gridWidth = mGrid.getCellWidth() * mGrid.getNumCols();
            int gridHeight = mGrid.getCellHeight() * mGrid.getNumRows();

            float pageWidth = mScrollableContent.getWidth();
            float pageHeight = mScrollableContent.getHeight();
            float itemRowWidth = mScene.getWidth();

            ArrayList<PageView> pageViews = new ArrayList<>();

            // The adapter's page array is taken as sorted ascending: its first entry becomes the
            // leftmost page and its last the rightmost. Pages listed in between are not checked
            // for gaps.
            mLeftmostAdapterPage = pages[0];
            mRightmostAdapterPage = pages[pages.length - 1];

            // These are read after the adapter bounds are updated. In this class getLeftmostPage
            // and getRightmostPage return those same fields, so leftmostPage and rightmostPage
            // differ from the adapter range only when a subclass overrides the getters.
            int leftmostPage = getLeftmostPage();
            int rightmostPage = getRightmostPage();

            /*
             * Collect the current ItemViews from all pages to handle items that move between
             * pages.
             */
            LongSparseArray<CurrentItemViewData> currentItemViews = new LongSparseArray<>();

            // World positions are recorded while the views still sit in their pages, before
            // removeAllItems, so a later fade-out can start where each item was shown. Keys are
            // item unique ids, so a view that moved to another page is still found.
            for (PageView page : mPages.getTypedIterator()) {
                for (PageItemView itemView : page.getAllItemViews()) {
                    currentItemViews.put(itemView.getItem().getUniqueId(),
                            new CurrentItemViewData(itemView, itemView.getWorldX(),
                                    itemView.getWorldY(), itemView.getWorldZ()));
                }
                page.removeAllItems();
            }

            // With no previous item views this is a first fill, so item animations are turned off
            // to keep every item from popping in. They are turned on again at the end of
            // onContentChanged.
            int numItems = currentItemViews.size();
            if (numItems == 0) {
                enableItemAnimations(false);
            }

            boolean hasPages = mPages.getNbrChildren() > 0;

            /* a single page without items is recreated from scratch */
            boolean gettingEmpty = mPages.getNbrChildren() == 1 && numItems == 0;

            /*
             * Reuse the existing pages where possible, otherwise create all pages from scratch.
             */
            if (hasPages && !gettingEmpty) {
                // This only fires when an overridden getLeftmostPage reaches past the adapter
                // range. It adds one extra page at that index ahead of the adapter pages.
                if (leftmostPage < mLeftmostAdapterPage) {
                    PageView newPage
                            = createPage(getScene(), leftmostPage, pageWidth, pageHeight, gridWidth,
                                    gridHeight);
                    pageViews.add(newPage);
                }

                for (int pageNbr = mLeftmostAdapterPage; pageNbr <= mRightmostAdapterPage;
                        pageNbr++) {
                    PageView page;

                    // Page numbers outside the old adapter range never had a view, so they are
                    // always created rather than looked up.
                    if (pageNbr < oldLeftmostPage) {
                        page = createPage(mScene, pageNbr, pageWidth, pageHeight, gridWidth,
                                gridHeight);
                    } else if (pageNbr > oldRightmostPage) {
                        page = createPage(mScene, pageNbr, pageWidth, pageHeight, gridWidth,
                                gridHeight);
                    } else {
                        PageView currentPage = findPage(pageNbr);
                        if (currentPage == null) {
                            page = createPage(mScene, pageNbr, pageWidth, pageHeight, gridWidth,
                                    gridHeight);
                        } else {
                            page = updatePage(mScene, currentPage, pageNbr, pageWidth, pageHeight,
                                    gridWidth, gridHeight);
                        }
                    }

                    if (page != null) {
                        pageViews.add(page);
                    }
                }

                // This is the mirror of the leftmost case. It adds one extra page at the right
                // when an overridden getRightmostPage goes past the adapter range.
                if (rightmostPage > mRightmostAdapterPage) {
                    PageView newPage
                            = createPage(mScene, rightmostPage, pageWidth, pageHeight, gridWidth,
                                    gridHeight);
                    pageViews.add(newPage);
                }

                // The group is emptied and refilled in pageViews order. Each page sits at its
                // index times the scene width: page 2 in a 1080 px wide scene goes to x = 2160.
                mPages.clear();
                for (PageView page : pageViews) {
                    addPage(page);
                    page.setPosition(page.getPageIndex() * itemRowWidth, 0.0f);
                }
            } else {
                if (gettingEmpty) {
                    mPages.clearAllDescendants();
                }

                int pageNbr = leftmostPage;
                while (pageNbr <= rightmostPage) {
                    PageView page = createPage(getScene(), pageNbr, pageWidth, pageHeight, gridWidth,
                            gridHeight);
                    page.setPosition(pageNbr * itemRowWidth, 0.0f);

                    addPage(page);
                    pageNbr++;
                }
            }

            // The position is reported relative to the leftmost page. A scroll position of 3.0
            // with leftmost page 1 is reported as 2.0.
            notifyNbrOfPagesChanged(getPageCount(), getScrollPosition() - mLeftmostAdapterPage);

            /* Setup/update of items */

            final float scrollPos = getScrollPosition();

            for (int itemNbr = 0; itemNbr < itemCount; itemNbr++) {
                PageLocation location = PageLocation.obtain();
                mAdapter.getLocation(itemNbr, location);

                PageView page = findPage(location.page);

                if (page != null) {
                    long itemId = mAdapter.getItemId(itemNbr);
                    CurrentItemViewData currentItemViewData = currentItemViews.get(itemId);
                    PageItemView itemView = null;

                    if (currentItemViewData != null) {
                        itemView = currentItemViewData.mItemView;
                        // Each view that is reused is removed from the map. Whatever is left after
                        // the loop belongs to items no longer in the adapter, and those are
                        // deleted below.
                        currentItemViews.remove(itemId);
                    }

                    if (itemView != null) {
                        page.add(itemView);
                        updatePageItem(itemView, itemNbr, location);
                        layoutPageItem(itemView, location);
                        onPageItemViewUpdated(itemView);
                    } else {
                        itemView = mAdapter.getItemView(itemNbr);
                        if (itemView != null) {
                            page.add(itemView);
                            layoutPageItem(itemView, location);
                            // A new view is laid out first and then placed. Add animations run
                            // only for items within one page of the scroll position.
                            updatePageItemLocation(itemView, location);
                            onPageItemViewAdded(itemView);
                            if (isVisible(location, scrollPos) && isItemAnimationsEnabled()) {
                                performAddItemAnimation(location, itemView);
                            }
                        }

                    }
                }

                // The pooled location is recycled on every pass, including when its page was not
                // found.
                location.recycle();
            }

            Component deletedItemsComponent = mScene.findByName("RemovedItems");

            numItems = currentItemViews.size();
            for (int i = 0; i < numItems; i++) {
                CurrentItemViewData data = currentItemViews.valueAt(i);
                // Without item animations, or for an item that is picked up, the view is released
                // at once with no fade-out.
                if (!isItemAnimationsEnabled() || mAdapter.isItemPickedUp(data.mItemView.getItem())) {
                    onPageItemViewRemoved(data.mItemView);
                    mAdapter.releaseView(data.mItemView);
                } else {
                    performDeleteItemAnimation(deletedItemsComponent, data);
                }
            }

            mScene.invalidate();
        }

        // These steps also run when there is no adapter. Item animations are always re-enabled
        // here, even after a size change turned them off.
        adjustScrollBounds();

        updateFromTouch();
        enableItemAnimations(true);
        onFocus();
        onContentChangedUpdateFinished();
    }

    /**
     * Called when updating after a content change is done.
     */
    protected void onContentChangedUpdateFinished() {
        // unused
    }

    /**
     * Called when losing focus.
     */
    public void onDefocus() {
        int nbrPages = mPages.getNbrChildren();
        for (int i = 0; i < nbrPages; i++) {
            mPages.getChild(i).onDefocus();
        }
    }

    /**
     * Called when the scene is destroyed.
     */
    public void onDestroy() {
        finishPendingDeleteAnimations();

        int nbrPages = mPages.getNbrChildren();
        for (int i = 0; i < nbrPages; i++) {
            mPages.getChild(i).onDestroy();
        }

        mUserSettings.removeUserSettingsListener(mUserSettingsListener);
    }

    /**
     * Called when detached.
     */
    public void onDetach() {
        int nbrPages = mPages.getNbrChildren();
        for (int i = 0; i < nbrPages; i++) {
            mPages.getChild(i).onDetach();
        }
    }

    /**
     * Called when focused.
     */
    public void onFocus() {
        // Focus is not handed to the page while a scroll animation or touch interaction is in
        // progress.
        if (!mIsInteracting) {
            PageView pageView = findPage(getCurrentPage());
            if (pageView != null) {
                pageView.onFocus();
            }
        }
    }

    @Override
    public void onPageItemChanged(long itemId) {
        if (mAdapter != null) {
            PageItemView itemView = getPageItem(itemId);
            int index = mAdapter.getIndex(itemId);
            // An index of -1 means the adapter no longer holds the item. The view is then left
            // untouched.
            if (itemView != null && index != -1) {
                PageLocation location = PageLocation.obtain();
                mAdapter.getLocation(index, location);
                updatePageItem(itemView, index, location);
                layoutPageItem(itemView, location);
                onPageItemViewUpdated(itemView);
                mScene.invalidate();
                location.recycle();
            }
        }
    }

    @Override
    public void onPageItemOrderChanged() {

    }

    protected void onPageItemViewAdded(PageItemView view) {
        // unused
    }

    protected void onPageItemViewRemoved(PageItemView view) {
        // unused
    }

    protected void onPageItemViewUpdated(PageItemView view) {
        // unused
    }

    /**
     * Called when the application is paused.
     */
    public void onPause() {
        int nbrPages = mPages.getNbrChildren();
        for (int i = 0; i < nbrPages; i++) {
            mPages.getChild(i).onPause();
        }
    }

    /**
     * Called when the application is resumed.
     */
    public void onResume() {
        int nbrPages = mPages.getNbrChildren();
        for (int i = 0; i < nbrPages; i++) {
            mPages.getChild(i).onResume();
        }
    }

    /**
     * Called when the Scene is created.
     */
    @Override
    public void onSceneCreated(Scene scene, int width, int height) {
        updateFromTouch(true);
    }

    @Override
    public void onSceneDraw(Scene scene, Canvas canvas) {
    }

    /**
     * Called when the scene dimensions have changed.
     */
    @Override
    public void onSceneSizeChanged(Scene scene, int oldWidth, int oldHeight, int width, int height) {
        // After a resize, the touch state is refreshed and the content is rebuilt with item
        // animations off, so items do not animate to their new sizes.
        updateFromTouch(true);
        enableItemAnimations(false);
        onContentChanged();
    }

    /**
     * Called when the scene is started.
     */
    public void onStart() {
        PageView page = findPage(getCurrentPage());
        if (page != null) {
            page.onStart();
        }
    }

    /**
     * Called when the scene is stopped.
     */
    public void onStop() {
        // The group snaps to a whole page before pages are stopped, so it never stays between
        // pages.
        snapToClosestPage();

        int nbrPages = mPages.getNbrChildren();
        for (int i = 0; i < nbrPages; i++) {
            mPages.getChild(i).onStop();
        }
    }

    /**
     * Called when zoom is finished.
     *
     * @param target the new target zoom
     */
    protected void onZoomFinished(float target) {
        // unused
    }

    /**
     * Called when zoom is started.
     *
     * @param target the target
     */
    protected void onZoomStarted(float target) {
        // unused
    }

    /**
     * Called when zooming.
     *
     * @param pos the position
     */
    protected void onZoomUpdated(float pos) {
        mZoomPosition = pos;
    }

    /**
     * Removes an PageViewInteractionListener from this PageViewGroup.
     *
     * @param listener the listener
     */
    public void removeInteractionListener(PageViewInteractionListener listener) {
        mInteractionListeners.remove(listener);
    }

    /**
     * Removes a PageItemViewListener from this PageViewGroup.
     *
     * @param listener the listener
     */
    public void removeItemClickLister(PageItemViewListener listener) {
        mItemClickListeners.remove(listener);
    }

    /**
     * Removes a pageViewGroupListener from this PageViewGroup.
     *
     * @param listener the listener
     */
    public void removePageViewGroupListener(PageViewGroupListener listener) {
        mPageViewGroupListeners.remove(listener);
    }

    public void scrollTo(float scrollPos) {
        // moveBegin comes before snapTo so that the snap is started from the controller's current
        // state.
        mScrollController.moveBegin();
        mScrollController.snapTo(scrollPos);
    }

    /**
     * Sets the adapter.
     *
     * @param adapter the adapter
     */
    public void setAdapter(PageViewAdapter adapter) {
        // The old adapter is unregistered first so that it stops sending changes. Setting null
        // clears the adapter without rebuilding.
        if (mAdapter != null) {
            mAdapter.unregisterObserver(this);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerObserver(this);
            onContentChanged();
        }
    }

    public void setAddItemAnimationType(ItemAnimationType animationType) {
        mAddItemAnimationType = animationType;
    }

    /**
     * Enables or disables handling of content changes. Changes received while disabled are
     * handled when enabled again.
     *
     * @param enabled true to handle content changes
     */
    public void setContentChangeEnabled(boolean enabled) {
        // Only a real state change acts. Re-enabling replays at most one deferred content change.
        if (enabled != mContentChangeEnabled) {
            mContentChangeEnabled = enabled;
            if (mContentChangeEnabled && mPendingContentChange) {
                onContentChanged();
            }
        }
    }

    public void setCurrentPage(int pageNbr, Animation.Listener listener) {
        ScrollAnimation scrollAnimation = createSetCurrentPageAnimation(pageNbr);
        if (scrollAnimation != null) {
            if (listener != null) {
                scrollAnimation.addListener(listener);
            }
            getScene().addTask(scrollAnimation);
        }
    }

    public void setDeleteItemAnimationType(ItemAnimationType animationType) {
        mDeleteItemAnimationType = animationType;
    }

    public void setGridHorizontalPosition(float pos) {
        // Grid positions are kept on whole pixels.
        mGridHorizontalPosition = Math.round(pos);
    }

    public void setGridVerticalPosition(float pos) {
        mGridVerticalPosition = Math.round(pos);
    }

    /**
     * Sets the z-position of the view.
     *
     * @param pos the z-position
     */
    protected void setLocationZ(float pos) {
        mScrollableContent.setZ(pos);
    }

    /**
     * Sets the scroll position.
     *
     * @param position the position
     */
    public void setScrollPosition(float position) {
        mScrollPosition = position;
        notifyScroll(mScrollPosition, getLeftmostPage(), getRightmostPage());
    }

    /**
     * Sets the size of the ScrollableContent Component.
     *
     * @param width the width
     * @param height the height
     */
    public void setScrollableContentSize(float width, float height) {
        mScrollableContent.setSize(width, height);
    }

    public void setUpdateItemAnimationType(ItemAnimationType animationType) {
        mUpdateItemAnimationType = animationType;
    }

    /**
     * Setup the scroll controller.
     *
     * @param scrollController The scroll controller.
     */
    protected void setupHorizontalScrollController(ListTouchHelper scrollController) {
        scrollController.setDirection(1, true);
        scrollController.setDefaultParams();
        scrollController.setRubberbandLength(0.3f);
        scrollController.adjustRubberband(1.5f, 1.5f, 1.0f);
        scrollController.setBounds(0, 0);
        scrollController.setAutoSnapping(true);
        scrollController.setFlingVelocityThreshold(Float.NaN);
        scrollController.adjustSnapping(4.0f, 1.0f);
        scrollController.setDpiScaling(1.0f);

        adjustHorizontalScrollSpeed(scrollController);

        scrollController.adjustScrolling(1.2f, 1.0f, 1.3f, 12.0f);
    }

    public void snapToClosestPage() {
        mScrollController.snapToClosest();
    }

    public void startJumpAnimation(Item item) {
        PageView pageView = getCurrentPageView();
        if (pageView == null) {
            return;
        }
        PageItemView itemView = pageView.getItemView(item.getUniqueId());
        if (itemView != null) {
            getScene().addTask(new WiggleAnimation(itemView));
        }
    }

    public void updateConfiguration(Grid grid) {
        mGrid = grid;
    }

    protected void updateFromTouch() {
        updateFromTouch(false);
    }

    protected abstract void updateFromTouch(boolean holdToScroll);

    protected abstract PageView updatePage(Scene scene, PageView pageToUpdateData, int pageNbr,
            float pageWidth, float pageHeight, float gridWidth, float gridHeight);

    /**
     * Update zoom with animation.
     *
     * @param zoom the zoom target
     */
    public void zoomTo(float zoom) {
        this.zoomTo(zoom, true);
    }

    /**
     * Update zoom with or without animation.
     *
     * @param zoom the zoom target
     * @param animate if true, run animation otherwise jump to target value
     */
    public void zoomTo(float zoom, boolean animate) {
        if (!animate) {
            // Without animation the value jumps to the target first, so the task finishes with no
            // visible motion. Either way the task is restarted from reset.
            mZoomTask.getDynamics().setValue(zoom);
        }

        mZoomTask.getDynamics().setTarget(zoom);
        mZoomTask.getDynamics().reset();
        getScene().addTask(mZoomTask);
    }

    /**
     * A ScrollAnimation used when setting the current page to move the PageViewGroup to a
     * different PageView.
     */
    protected class ScrollAnimation extends Animation {

        private final float mStartPosition;
        private final float mEndPosition;

        public ScrollAnimation(float from, float to) {
            mStartPosition = from;
            mEndPosition = to;
        }

        @Override
        public void onAddedTo(Scheduler scheduler) {
            // Start and end of interaction bracket the scroll, which blocks onFocus meanwhile.
            notifyInteractionStart();
        }

        @Override
        public void onFinish() {
            if (mScrollController != null) {
                // The touch controller is moved to the rounded page so that later drags start from
                // the page just reached.
                mScrollController.moveTo(getCurrentPage());
            }
            notifyInteractionEnd();
        }

        @Override
        public void onUpdate(float elapsed, float delta) {
            float amount = interpolate(mStartPosition, mEndPosition, elapsed);

            /* Update the actual scroll position */
            setScrollPosition(amount);

            /* Trigger any update we need based of the scroll position */
            updateFromTouch();
        }
    }

    /**
     * This is a snapshot of an item view and its world position, taken before the view is removed
     * from its page.
     */
    private static class CurrentItemViewData {
        public final PageItemView mItemView;
        public final float mWorldX;
        public final float mWorldY;
        public final float mWorldZ;

        public CurrentItemViewData(PageItemView itemView, float worldX, float worldY, float worldZ) {
            mItemView = itemView;
            mWorldX = worldX;
            mWorldY = worldY;
            mWorldZ = worldZ;
        }
    }
}
