/*
 * Lays out, scrolls and animates the item views of an opened folder as a grid. An
 * OpenFolderAdapter supplies the item count, ids, display positions and views. On each content
 * change the item container is rebuilt, reusing views whose item unique id is still present, and
 * views of removed items fade out. Resizing runs the chain calculateGridSize, updateScrollBounds,
 * layoutGridItems, while updateGridSize derives that size from a board size. Touch input reaches a
 * GestureDetector through an overlay area and drives a ListTouchHelper; its position, counted in
 * cells, shifts the item container and moves a scrollbar that fades through a spring-driven scene
 * task.
 */
package com.velnenor.home.folder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.LongSparseArray;
import android.view.MotionEvent;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Rectangle;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchArea;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.GestureDetector;
import com.velnenor.flix.util.ListTouchHelper;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.flix.util.SpringDynamics;
import com.velnenor.home.ComponentFocusListener;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.data.Item;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageLocation;
import com.velnenor.home.ui.pageview.PageViewGroup;
import com.velnenor.home.ui.pageview.PageViewObserver;
import com.velnenor.home.util.MathUtil;
import com.xmarshmallow.home.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Grid view used to display the items inside a folder when it is opened.
 */
public class GridView extends TouchArea implements Scene.Touchable.Dispatcher,
        ComponentFocusListener, PageViewObserver {

    /**
     * Step directions for scrollContent; only UP and DOWN have an effect when mScrollDirection is
     * 0, and only LEFT and RIGHT when it is not.
     */
    public static enum ScrollDirection {
        SCROLL_DIRECTION_UP,
        SCROLL_DIRECTION_DOWN,
        SCROLL_DIRECTION_RIGHT,
        SCROLL_DIRECTION_LEFT
    }

    /**
     * Per-frame scene task that advances the fade spring and copies its value into the scrollbar
     * alpha. It reports true and requests a redraw of the grid's area only while the spring is not
     * yet at rest.
     */
    private class ScrollBarFadeTask implements Scheduler.Task {

        @Override
        public boolean onUpdate(long frameTimeMillis) {
            mScrollBarFadeDynamics.update(frameTimeMillis);
            mScrollbar.setAlpha(mScrollBarFadeDynamics.getValue());
            boolean isAnimating = false;
            if (!mScrollBarFadeDynamics.isAtRest()) {
                invalidate();
                isAnimating = true;
            }
            return isAnimating;
        }
    }

    /**
     * Connects ListTouchHelper callbacks to the view. A move shows the scrollbar and shifts the
     * content, the start of a move cancels the scene touch held by the item container so items
     * stop tracking the gesture, and a stop fades the scrollbar out.
     */
    private class TouchScrollListener extends ListTouchHelper.Listener.Adapter {
        @Override
        public void onMove(float delta, float velocity) {
            // mScrollingEnabled is set by updateScrollBounds only when the content is larger than
            // the visible area, so drags over content that fits do nothing.
            if (mAdapter != null && mScrollingEnabled) {
                animateScrollbarAlphaTo(mMaxScrollbarAlpha);
                updateScrollPosition(mTouchScrollController.getPosition());
            }
        }

        @Override
        public void onMoveStarted(float position, float velocity) {
            // Without this, the item under the finger would keep its touch after the drag turned
            // into a scroll.
            mScene.cancelTouch(mItemContainer);
        }

        @Override
        public void onStop(float position) {
            // mScrollbar is null after setScrollingEnabled(false) has removed it.
            if (mScrollbar != null) {
                animateScrollbarAlphaTo(0.0f);
                invalidate();
            }
        }
    }

    /**
     * Custom touch scroll area used to receive touch events and pass them to
     * the gesture detector.
     */
    private class GridTouchScrollArea extends TouchArea {

        /**
         * Creates an instance to be added as a child to the specified Scene.
         *
         * @param scene The Scene to which this GridTouchScrollArea shall belong.
         */
        public GridTouchScrollArea(Scene scene) {
            super(scene);
        }

        /**
         * Every event goes to the gesture detector, and returning false means this area never
         * claims the event for itself.
         */
        @Override
        public boolean onTouch(int what, boolean inside, float x, float y, MotionEvent ev) {
            mGestureDetector.onTouchEvent(ev);
            return false;
        }

        @Override
        public boolean onHover(int what, boolean inside, float x, float y, MotionEvent ev) {
            return false;
        }
    }

    /**
     * Created together with the scrollbar, and re-added to the scene each time
     * animateScrollbarAlphaTo sets a new target.
     */
    private ScrollBarFadeTask mScrollbarFadeTask;

    /**
     * Spring whose current value is the scrollbar alpha; createScrollbar starts it with a target
     * of 0.
     */
    private SpringDynamics mScrollBarFadeDynamics;

    /**
     * Scrollbar y (vertical) or x (horizontal) captured right after setSize places it;
     * updateScrollBarPosition offsets from this value.
     */
    private float mScrollbarStartPosition;

    /** The scroll direction of the grid: 0 scrolls vertically, 1 horizontally. */
    private int mScrollDirection = 0;

    /** The view that clips the item container, if scrollable. */
    private final Component mClippingView;

    /** The view that contains the items in this grid. */
    private final Component mItemContainer;

    /** Used for handling smooth scrolling. */
    private final GestureDetector mGestureDetector;

    /** The background view. */
    private final NinePatchImage mBackground;

    /** The image placed at the top to indicate that the view can be scrolled. */
    private final NinePatchImage mTopFadeImage;

    /** The image placed at the bottom to indicate that the view can be scrolled. */
    private final NinePatchImage mBottomFadeImage;

    /** Scroll bar shown if scrolling is allowed. */
    private Rectangle mScrollbar;

    /** True if scrolling is enabled. */
    private boolean mScrollingEnabled;

    /** Set if we are in a pressed state. */
    private boolean mInPressedState = false;

    /** This view is used to intercept touch events when scrolling is ongoing. */
    private final TouchArea mTouchScrollArea;

    /** Helper for scrolling with touch. */
    private ListTouchHelper mTouchScrollController;

    /** Touch listener used to track scrolling. */
    private ListTouchHelper.Listener mTouchListener;

    /** The ongoing move animations, per item view. */
    private final Map<PageItemView, Animation> mOngoingMoveAnimations =
            new HashMap<PageItemView, Animation>();

    /** True if item animations are enabled. */
    private boolean mIsItemAnimationsEnabled = true;

    /**
     * Scratch map from item unique id to view, used only inside handleContentChanged and cleared
     * again before that method ends.
     */
    private final LongSparseArray<PageItemView> mCurrentItemViews;

    /**
     * Receives keyboard focus for the first item view after each rebuild of the content.
     */
    private final KeyboardFocusManager mKeyboardFocusManager;

    /** The adapter holding all data information. */
    private OpenFolderAdapter mAdapter;

    /**
     * Scrollbar thickness, 3 dp in pixels: with a density of 2 it is 6 px. setSize swaps it with
     * mScrollbarHeight for horizontal scrolling.
     */
    private final int mScrollbarWidth;

    /**
     * Scrollbar length, 50 dp in pixels: with a density of 1.5 it is 75 px.
     */
    private final int mScrollbarHeight;

    /** Width of one grid cell. */
    private float mCellWidth;

    /** Height of one grid cell. */
    private float mCellHeight;

    /** Number of items in our grid. */
    private int mNumberOfItems;

    /** Number of columns. */
    private int mNumberOfColumns;

    /** Number of rows. */
    private int mNumberOfRows;

    /** Maximum scroll position. */
    private float mMaxScrollPosition;

    /** Maximum scrollbar alpha. */
    private float mMaxScrollbarAlpha;

    /** The maximum number of columns. */
    private final int mMaxColumns;

    /** The maximum number of rows. */
    private final int mMaxRows;

    /** The minimum number of rows to force. */
    private final int mMinRows;

    /** Bottom padding of the grid. */
    private final int mGridBottomPadding;

    /**
     * Creates an instance to be added as a child to the specified Scene.
     *
     * @param scene The Scene to which this GridItems shall belong.
     * @param keyboardFocusManager The keyboardFocusManager for this view
     * @throws NullPointerException if scene is null.
     */
    public GridView(Scene scene, KeyboardFocusManager keyboardFocusManager) {
        super(scene);
        mKeyboardFocusManager = keyboardFocusManager;
        mCurrentItemViews = new LongSparseArray<PageItemView>();
        Resources resources = scene.getContext().getResources();
        ResourceManager manager = HomeApplication.getResourceManager(scene.getContext());
        // Cell sizes are kept as floats because scroll positions and item coordinates are computed
        // in fractions of a cell.
        mCellWidth = manager.getDimensionPixelSize(R.dimen.open_folder_cell_width);
        mCellHeight = manager.getDimensionPixelSize(R.dimen.open_folder_cell_height);

        float sideMargin = manager.getDimensionPixelSize(R.dimen.open_folder_side_margin);
        float bottomMargin = manager.getDimensionPixelSize(R.dimen.open_folder_bottom_margin);
        float topMargin = manager.getDimensionPixelSize(R.dimen.open_folder_top_margin);
        mMaxColumns = manager.getInteger(R.integer.open_folder_max_columns);
        mMaxRows = manager.getInteger(R.integer.open_folder_max_rows);
        mMinRows = manager.getInteger(R.integer.open_folder_min_rows);

        float density = resources.getDisplayMetrics().density;
        mScrollbarWidth = Math.round(3 * density);
        mScrollbarHeight = Math.round(50 * density);

        // The fade images come from the same resource set that is chosen for the background
        // further down, so the two always match.
        if (FolderUtil.hasAllFolderResourcesVersion1(resources)) {
            mTopFadeImage = new NinePatchImage(scene, R.drawable.home_folder_popup_body_top_fade);
            mBottomFadeImage =
                    new NinePatchImage(scene, R.drawable.home_folder_popup_body_bottom_fade);
        } else {
            mTopFadeImage =
                    new NinePatchImage(scene, R.drawable.home_folder_popup_body_top_fade_v2);
            mBottomFadeImage =
                    new NinePatchImage(scene, R.drawable.home_folder_popup_body_bottom_fade_v2);
        }

        mBackground = new NinePatchImage(scene);
        mClippingView = new Component(scene);
        mClippingView.setName("ClippingView");
        mClippingView.setClippingEnabled(true);
        mItemContainer = new Component(scene);
        mItemContainer.setName("ItemContainer");
        mTopFadeImage.setName("TopFadeImage");
        mBottomFadeImage.setName("BottomFadeImage");
        mTouchScrollArea = new GridTouchScrollArea(scene);
        mTouchScrollArea.setTrackTouchFromOutside(false);

        // Child order matters for input: onDispatchTouchEvent walks children from last to first,
        // so the fade images are offered an event first, then the touch scroll area, then the
        // clipping view holding the items, and the background last.
        mClippingView.addChild(mItemContainer);
        addChild(mBackground);
        addChild(mClippingView);
        addChild(mTouchScrollArea);
        addChild(mTopFadeImage);
        addChild(mBottomFadeImage);
        mGestureDetector = new GestureDetector(scene.getContext());
        // Creates the touch scroll controller and the scrollbar now, so both exist before any size
        // or content is set.
        setScrollingEnabled(true);

        setId(R.id.open_folder);
        if (FolderUtil.hasAllFolderResourcesVersion1(manager.getResources())) {
            setBackground(R.drawable.home_folder_popup_body);
        } else {
            setBackground(R.drawable.home_folder_popup_body_v2);
        }
        // The inner margin is subtracted by the grid-size, item-position, scrollbar and culling
        // calculations.
        setInnerMargin(new RectF(sideMargin, topMargin, sideMargin, bottomMargin));
        // Kept for setSize, which makes the clipping view shorter than the grid by this amount.
        mGridBottomPadding =
                manager.getDimensionPixelSize(R.dimen.open_folder_vertical_grid_padding);
    }

    /**
     * Removing the task before adding it keeps at most one copy scheduled while a drag calls this
     * on every move.
     */
    private void animateScrollbarAlphaTo(float value) {
        mScrollBarFadeDynamics.setTarget(value);
        getScene().removeTask(mScrollbarFadeTask);
        getScene().addTask(mScrollbarFadeTask);
    }

    /**
     * Works on the size minus the inner margin. Vertically, columns are floor(width / cell width)
     * with at least 1, and rows are ceil(items / columns) with at least 1. Example: width 700,
     * margins 20 and 20, cell 160 gives 660 / 160, so 4 columns, and 10 items give 3 rows.
     * Horizontally, rows come from the height and columns from the item count.
     */
    private void calculateGridSize(float width, float height) {
        RectF innerMargin = getInnerMargin();
        width -= innerMargin.left + innerMargin.right;
        height -= innerMargin.top + innerMargin.bottom;
        if (mScrollDirection == 0) {
            mNumberOfColumns = Math.max(1, (int) Math.floor(width / mCellWidth));
            mNumberOfRows =
                    Math.max(1, (int) Math.ceil(((double) mNumberOfItems) / mNumberOfColumns));
        } else if (mScrollDirection == 1) {
            mNumberOfRows = (int) Math.floor(height / mCellHeight);
            mNumberOfColumns = (int) Math.ceil(((double) mNumberOfItems) / mNumberOfRows);
        }
    }

    /**
     * Item coordinates are relative to the container centre: the column's left edge, minus half
     * the container width, plus half a cell gives the cell centre, then margin and padding shift
     * it. Example: column 1, cell 160, container 660, margin 20: 160 - 330 + 80 + 20 = -70.
     */
    private float calculateXPosition(PageLocation location) {
        return location.col * mCellWidth
                - mItemContainer.getWidth() / 2 + mCellWidth / 2
                + getInnerMargin().left + getPadding().left;
    }

    /**
     * Same scheme as calculateXPosition, applied to rows, cell height and the top margin and
     * padding.
     */
    private float calculateYPosition(PageLocation location) {
        return location.row * mCellHeight
                - mItemContainer.getHeight() / 2 + mCellHeight / 2
                + getInnerMargin().top + getPadding().top;
    }

    /**
     * Builds the controller along the axis chosen by mScrollDirection with zero-length bounds,
     * which updateScrollBounds widens later. It is registered both ways: the gesture detector
     * feeds it touch input, and it reports moves to TouchScrollListener.
     */
    private void createScrollController(Context context) {
        mTouchScrollController =
                new ListTouchHelper(context, getScene().getScheduler());
        if (mScrollDirection == 0) {
            mTouchScrollController.setDirection(0, true);
        } else {
            mTouchScrollController.setDirection(1, true);
        }
        mTouchScrollController.adjustScrolling(2, 2, 1.1f, 3);
        mTouchScrollController.setRubberbandLength(3);
        mTouchScrollController.setBounds(0, 0);
        mTouchListener = new TouchScrollListener();
        mTouchScrollController.addListener(mTouchListener);
        mGestureDetector.addGestureListener(mTouchScrollController);
    }

    /**
     * The scrollbar is added to the clipping view, not to the item container, so it does not
     * travel with the content offset; updateScrollBarPosition moves it on its own. It starts fully
     * transparent and fades up to mMaxScrollbarAlpha only while the user is scrolling.
     */
    private void createScrollbar() {
        mScrollbar = new Rectangle(mScene);
        mScrollbar.setColor(0x80808080);
        mMaxScrollbarAlpha = 0.5019608f;
        mScrollbar.setAlpha(0);
        mClippingView.addChild(mScrollbar);
        mScrollBarFadeDynamics = new SpringDynamics();
        mScrollBarFadeDynamics.setSpring(100, 1f);
        mScrollBarFadeDynamics.setTarget(0f);
        mScrollBarFadeDynamics.setAtRestDistance(.001953125f);
        mScrollbarFadeTask = new ScrollBarFadeTask();
    }

    /**
     * Rebuilds the container from the adapter. Current views are collected by unique id, then the
     * container is cleared, and each adapter index reuses the view with a matching id or gets a
     * new one, which is then placed and added. Leftover views belong to removed items. With no
     * adapter, all views are released and the scroll bounds are reset to zero. Animations are off
     * for the first fill and switched back on at the end.
     */
    private void handleContentChanged() {
        int nbrChildren = mItemContainer.getNbrChildren();
        if (nbrChildren == 0) {
            // First time the view is filled.
            enableItemAnimations(false);
        }

        if (mAdapter != null) {
            final int itemCount = mAdapter.getItemCount();
            // The grid is recomputed only when the count changes; a reorder with the same count
            // keeps the current columns and rows.
            if (itemCount != mNumberOfItems) {
                mNumberOfItems = itemCount;
                calculateGridSize(getWidth(), getHeight());
            }

            // First, we store all previous views in a LongSparseArray to
            // keep track of what to remove at the end of the for loop.
            for (int i = 0; i < nbrChildren; i++) {
                PageItemView child = (PageItemView) mItemContainer.getChild(i);
                final Item item;
                if (child != null) {
                    item = child.getItem();
                } else {
                    item = null;
                }
                if (item != null) {
                    mCurrentItemViews.put(item.getUniqueId(), child);
                }
            }

            // Clearing and then re-adding in adapter order makes each child's container index
            // equal to its adapter index, which layoutGridItems depends on.
            mItemContainer.clear();
            PageLocation pageLocation = PageLocation.obtain();
            for (int i = 0; i < mNumberOfItems; i++) {
                // Remove the views we want to use from our store array:
                PageItemView child =
                        mCurrentItemViews.get(mAdapter.getItemId(i));
                // Taking the reused view out of the store leaves only the views of deleted items
                // there once the loop has finished.
                if (child != null) {
                    mCurrentItemViews.remove(mAdapter.getItemId(i));
                }

                if (child == null) {
                    child = mAdapter.getItemView(i);
                } else {
                    // A reused view is updated so it can be animated from
                    // its current position to the new (calculated) position.
                    mAdapter.updateItemView(child, i);
                }
                // An index whose adapter view is null is skipped, so the container can end up with
                // fewer children than mNumberOfItems.
                if (child != null) {
                    populatePageLocation(pageLocation, i);
                    placeItemView(child, pageLocation);

                    mItemContainer.addChild(child);
                    if (i == 0) {
                        mKeyboardFocusManager.focus(child);
                    }
                }
            }
            pageLocation.recycle();
            final int size = mCurrentItemViews.size();
            for (int i = 0; i < size; ++i) {
                // The views left in the store should be removed since the item
                // was deleted.
                final PageItemView deletedItemView = mCurrentItemViews.valueAt(i);
                // On the first fill the store starts empty, so there are no leftovers to fade
                // there.
                if (isItemAnimationsEnabled()) {
                    // The deleted view is put back into the container so it stays visible while it
                    // fades to alpha 0 and shrinks to 0.25 scale over 300 ms; its onFinish
                    // releases it and removes it.
                    mItemContainer.addChild(deletedItemView);
                    final ComponentAnimation deleteEffect = new ComponentAnimation(deletedItemView) {
                        @Override
                        public void onFinish() {
                            deletedItemView.release();
                            mItemContainer.removeChild(deletedItemView);
                            super.onFinish();
                        }
                    };
                    deleteEffect.setDuration(300);
                    deleteEffect
                        .setInterpolator(PageViewGroup.DELETE_ITEM_INTERPOLATOR);
                    deleteEffect.setDescendantAlpha(1f, 0f);
                    deleteEffect.setScaling(1f, 0.25f);
                    getScene().addTask(deleteEffect);
                } else {
                    // Without animations, the view is released but not re-added, so it vanishes at
                    // once.
                    deletedItemView.release();
                }
            }
            mCurrentItemViews.clear();
            // Runs after all placements so that the scroll bounds match the new row or column
            // count.
            updateScrollBounds();
        } else {
            removeAllGridItemViews();
            if (mTouchScrollController != null) {
                mTouchScrollController.setBounds(0, 0);
            }
        }
        enableItemAnimations(true);
    }

    private void handlePageItemOrderChanged() {
        layoutGridItems();
    }

    /**
     * Marks the grid's drawn rectangle dirty in scene coordinates.
     */
    private void invalidate() {
        getScene().invalidate(getDrawnLeft(), getDrawnTop(),
                getDrawnLeft() + getWidth(), getDrawnTop() + getHeight());
    }

    private boolean isItemAnimationsEnabled() {
        return mIsItemAnimationsEnabled;
    }

    /**
     * Re-places every current child at the cell for its index, mapped through the adapter
     * position; used after a reorder and after a resize.
     */
    private void layoutGridItems() {
        int nbrChildren = mItemContainer.getNbrChildren();
        PageLocation pageLocation = PageLocation.obtain();
        for (int i = 0; i < nbrChildren; i++) {
            PageItemView child = (PageItemView) mItemContainer.getChild(i);
            populatePageLocation(pageLocation, i);
            placeItemView(child, pageLocation);
        }
        pageLocation.recycle();
    }

    /**
     * Each view is laid out to the cell size, and any running move animation for it is cancelled
     * so two animations cannot drive the same view. If the target differs from the current
     * coordinates, the view either moves over 300 ms from where it is now, which may be
     * mid-flight, or jumps at once when animations are off.
     */
    private void placeItemView(final PageItemView itemView, PageLocation position) {
        final float newX = calculateXPosition(position);
        final float newY = calculateYPosition(position);
        final float curX = itemView.getX();
        final float curY = itemView.getY();
        itemView.layout((int) mCellWidth, (int) mCellHeight);
        Animation animation = mOngoingMoveAnimations.remove(itemView);
        if (animation != null) {
            getScene().removeTask(animation);
        }
        if (curX != newX || curY != newY) {
            final boolean animate = isItemAnimationsEnabled();
            if (animate) {
                final ComponentAnimation moveAnimation = new ComponentAnimation(itemView) {
                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // The map only holds animations that are still running; cancelled ones
                        // were already taken out in placeItemView.
                        mOngoingMoveAnimations.remove(itemView);
                    }
                };
                moveAnimation.setDuration(300);
                moveAnimation.setInterpolator(PageViewGroup.MOVE_ITEM_ANIM_INTERPOLATOR);
                moveAnimation.setX(curX, newX);
                moveAnimation.setY(curY, newY);

                mOngoingMoveAnimations.put(itemView, moveAnimation);
                getScene().addTask(moveAnimation);
            } else {
                itemView.setPosition(newX, newY);
            }
        }
    }

    /**
     * The adapter maps an index to a display position, which is then split row-major. Example: 4
     * columns and position 6 give column 2, row 1. With 0 columns both are set to 0.
     */
    private void populatePageLocation(PageLocation pl, int position) {
        position = mAdapter.getPosition(position);
        pl.col = mNumberOfColumns != 0 ? position % mNumberOfColumns : 0;
        pl.row = mNumberOfColumns != 0 ? position / mNumberOfColumns : 0;
    }

    /**
     * Each view is released before the container drops it.
     */
    private void removeAllGridItemViews() {
        int nbrChildren = mItemContainer.getNbrChildren();
        for (int i = 0; i < nbrChildren; i++) {
            PageItemView child = (PageItemView) mItemContainer.getChild(i);
            if (child != null) {
                child.release();
            }
        }
        mItemContainer.clear();
    }

    /**
     * Also takes the fade task off the scheduler, so it no longer updates a scrollbar that has
     * been removed.
     */
    private void removeScrollbar() {
        if (mScrollbar != null) {
            mClippingView.removeChild(mScrollbar);
            mScrollbar = null;
            getScene().getScheduler().removeTask(mScrollbarFadeTask);
        }
    }

    /**
     * Unhooks the controller from the gesture detector and from its listener before dropping it.
     */
    private void removeTouchController() {
        if (mTouchScrollController != null) {
            mGestureDetector.removeGestureListener(mTouchScrollController);
            mTouchScrollController.removeListener(mTouchListener);
            mTouchScrollController = null;
        }
    }

    /**
     * The scroll position becomes a fraction of the maximum, which then moves the bar along its
     * track. Vertically, the track is the height minus the inner margins minus the bar length.
     * Example: position 1 of max 2 gives 0.5; height 500, margins 40, bar 100 give a track of 360,
     * so the bar sits 180 past mScrollbarStartPosition.
     */
    private void updateScrollBarPosition(final float position) {
        float newPos = position / mMaxScrollPosition;
        if (mScrollDirection == 0) {
            RectF innerMargin = getInnerMargin();
            final float paddingSpanned = getHeight() - innerMargin.top - innerMargin.bottom;
            final float scrollbarHeight = mScrollbar.getHeight();
            final float scollableHeight = paddingSpanned - scrollbarHeight;
            mScrollbar.setY(mScrollbarStartPosition + newPos * scollableHeight);
        } else if (mScrollDirection == 1) {
            final float paddingSpanned = getWidth();
            final float scrollbarWidth = mScrollbar.getWidth();
            final float scollableWidth = paddingSpanned - scrollbarWidth;
            mScrollbar.setX(mScrollbarStartPosition + newPos * scollableWidth);
        }
    }

    /**
     * Scroll positions are measured in cells. Vertically, the maximum is rows minus visible rows.
     * Example: 5 rows, 480 px visible after margins, cell 160: 5 - 3 = 2, and scrolling is on
     * because 800 > 480. When content fits, the fades and scrollbar are hidden and the container
     * returns to offset 0.
     */
    private void updateScrollBounds() {
        if (mScrollDirection == 0) {
            RectF totalMargins = getTotalMargin();
            float totalMargin = totalMargins.top + totalMargins.bottom;
            float maxHeight = getHeight() - totalMargin;
            mMaxScrollPosition = mNumberOfRows - (maxHeight / mCellHeight);
            mTouchScrollController.setBounds(0, mMaxScrollPosition);
            mScrollingEnabled = mNumberOfRows * mCellHeight > maxHeight;
        } else if (mScrollDirection == 1) {
            mMaxScrollPosition = mNumberOfColumns - (getWidth() / mCellWidth);
            mTouchScrollController.setBounds(0, mMaxScrollPosition);
            mScrollingEnabled = mNumberOfColumns * mCellWidth > getWidth();
        }

        if (mScrollingEnabled) {
            mTopFadeImage.setVisible(true);
            mBottomFadeImage.setVisible(true);
        } else {
            mTopFadeImage.setVisible(false);
            mBottomFadeImage.setVisible(false);
        }

        if (mScrollbar != null) {
            mScrollbar.setVisible(mScrollingEnabled);
        }

        if (!mScrollingEnabled) {
            mItemContainer.setPosition(0f, 0f);
        }
    }

    /**
     * Turns a position in cells into a pixel offset; the negative sign moves the content up or
     * left. Example: position 1.5 with cell height 160 sets y to -240.
     */
    private void updateScrollPosition(final float position) {
        float x = 0f;
        float y = 0f;

        if (mScrollbar != null) {
            updateScrollBarPosition(position);
        }
        if (mScrollDirection == 0) {
            y = -position * mCellHeight;
        } else if (mScrollDirection == 1) {
            x = -position * mCellWidth;
        }
        mItemContainer.setPosition(x, y);
        invalidate();
    }

    /** Enables or disables item animations, such as fading out a deleted item. */
    public void enableItemAnimations(boolean enabled) {
        mIsItemAnimationsEnabled = enabled;
    }

    /**
     * Returns the col index at the specified x position, or -1 if no valid
     * column could be found.
     *
     * @param x The x position in the GridItems.
     *
     * @return The col index, or -1.
     */
    protected int getCol(float x) {
        // Only horizontal scrolling adds the scroll offset before dividing. Example: x 250, cell
        // 160, offset 0 gives column 1. It returns -1 when x is not less than the width.
        int col = -1;
        if (x < mWidth) {
            final float scrollOffset =
                    mScrollDirection == 0 ? 0
                            : mTouchScrollController.getPosition();
            final float ax = x + mCellWidth * scrollOffset;
            col = (int) (ax / mCellWidth);
        }
        return col;
    }

    /**
     * Row-major index. Example: 4 columns, row 2, column 1 gives 9, which becomes -1 when there
     * are only 9 items. Negative inputs also give -1.
     */
    protected int getItemIndex(int col, int row) {
        int result = -1;
        if (col >= 0 && row >= 0) {
            result = mNumberOfColumns * row + col;
        }
        return result > mNumberOfItems - 1 ? -1 : result;
    }

    /**
     * Linear search comparing unique ids; returns null when no child shows the item.
     */
    public PageItemView getItemView(Item i) {
        final int nbrChildren = mItemContainer.getNbrChildren();
        for (int index = 0; index < nbrChildren; ++index) {
            final Component it = mItemContainer.getChild(index);
            if (it instanceof PageItemView) {
                final PageItemView pageItemView = (PageItemView) it;
                if (pageItemView.getItem().getUniqueId() == i.getUniqueId()) {
                    return pageItemView;
                }
            }
        }
        return null;
    }

    public int getNumberOfColumns() {
        return mNumberOfColumns;
    }

    /**
     * Returns the row index at the specified y position, or -1 if no valid row
     * could be found.
     *
     * @param y The y position in the GridItems.
     *
     * @return The row index, or -1.
     */
    protected int getRow(float y) {
        // Only vertical scrolling adds the offset. Example: y 100, position 1.5, cell 160 gives
        // 100 + 240 = 340, which is row 2.
        int row = -1;
        if (y < mHeight) {
            final float scrollOffset =
                    mScrollDirection == 0 ?
                            mTouchScrollController.getPosition() : 0;
            final float ay = y + mCellHeight * scrollOffset;
            row = (int) (ay / mCellHeight);
        }
        return row;
    }

    /**
     * A new RectF on each call, each side being the inner margin plus the padding.
     */
    public RectF getTotalMargin() {
        return new RectF(getInnerMargin().left + getPadding().left,
                getInnerMargin().top + getPadding().top,
                getInnerMargin().right + getPadding().right,
                getInnerMargin().bottom + getPadding().bottom);
    }

    /**
     * Returns the normalized offset into the column at the specified x
     * position.
     *
     * @param x The x position in the GridItems.
     *
     * @return The normalized offset into the col.
     */
    protected float getcolumnFraction(float x) {
        // Returns the fractional part inside the column. Example: x 250, cell 160 gives 90 / 160 =
        // 0.5625. It returns -1 when x is not less than the width.
        float result = -1;
        if (x < mWidth) {
            float scrollOffset =
                    mScrollDirection == 0 ? 0
                            : mTouchScrollController.getPosition();
            float ax = x + mCellWidth * scrollOffset;
            float residual = ax % mCellWidth;
            result = residual / mCellWidth;
        }
        return result;
    }

    @Override
    public void onComponentFocused(Component component) {
        if (mTouchScrollController != null) {
            float pos = (component.getY() - getInnerMargin().top - getPadding().top
                    - component.getHeight() / 2 + mItemContainer.getHeight() / 2) / mCellHeight;
            mTouchScrollController.snapTo(Math.min(pos, mMaxScrollPosition));
        }
    }

    @Override
    public void onContentChanged() {
        handleContentChanged();
    }

    /**
     * Hover events go to visible, non-culled children from the last added to the first, and the
     * first child that accepts one ends the search.
     */
    @Override
    public boolean onDispatchHoverEvent(MotionEvent me) {
        if (contains(me.getX(), me.getY())) {
            for (int i = getNbrChildren() - 1; i >= 0; --i) {
                Component c = getChild(i);
                if (c.isVisible() && !c.isCulled()
                        && getScene().dispatchHoverEventTo(c, me)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onDispatchTouchEvent(MotionEvent me) {
        int action = me.getAction();
        if (mInPressedState || contains(me.getX(), me.getY())) {
            if (action == MotionEvent.ACTION_DOWN) {
                mInPressedState = true;
            } else if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL) {
                mInPressedState = false;
            }
            for (int i = getNbrChildren() - 1; i >= 0; --i) {
                Component c = getChild(i);
                if (c.isVisible() && !c.isCulled()
                        && getScene().dispatchTouchEventTo(c, me)) {
                    return true;
                }
            }

            return true;
        }
        return false;
    }

    @Override
    public boolean onHover(int what, boolean inside, float x, float y, MotionEvent ev) {
        return false;
    }

    @Override
    public void onPageItemChanged(long itemId) {
        handleContentChanged();
    }

    @Override
    public void onPageItemOrderChanged() {
        handlePageItemOrderChanged();
    }

    @Override
    public boolean onTouch(int what, boolean inside, float x, float y, MotionEvent ev) {
        // Claims a touch only when it lands inside the grid.
        return inside;
    }

    /**
     * Aborting first stops a fling that is in progress before the move to the top.
     */
    protected void resetScrollPostion() {
        mTouchScrollController.abort();
        mTouchScrollController.moveTo(0f);
    }

    /**
     * Scrolls the open folder content one step in the specified
     * scroll direction.
     *
     * @param scrollDirection The direction to scroll.
     */
    protected void scrollContent(ScrollDirection scrollDirection) {
        // Each call moves 0.08 of a cell, and only while the position is not yet at the matching
        // bound. Example: position 0.5 with DOWN gives 0.58.
        float scrollUnit = 0.08f;
        float pos = mTouchScrollController.getPosition();
        if (mScrollDirection == 0) {
            if (scrollDirection == ScrollDirection.SCROLL_DIRECTION_UP && pos > 0) {
                mTouchScrollController.moveTo(pos - scrollUnit);
            } else if (scrollDirection == ScrollDirection.SCROLL_DIRECTION_DOWN
                    && pos < mMaxScrollPosition) {
                mTouchScrollController.moveTo(pos + scrollUnit);
            }
        } else {
            if (scrollDirection == ScrollDirection.SCROLL_DIRECTION_LEFT && pos > 0) {
                mTouchScrollController.moveTo(pos - scrollUnit);
            } else if (scrollDirection == ScrollDirection.SCROLL_DIRECTION_RIGHT
                    && pos < mMaxScrollPosition) {
                mTouchScrollController.moveTo(pos + scrollUnit);
            }
        }
    }

    /**
     * Uses the same inversion as onComponentFocused on the scrolling axis, capped at the maximum,
     * and then ends the move through moveEnd.
     */
    public void scrollTo(PageItemView item) {
        if (mScrollingEnabled) {
            float pos = 0f;
            if (mScrollDirection == 0) {
                pos =
                        item.getY() - getInnerMargin().top - getPadding().top - item.getHeight()
                                / 2 + mItemContainer.getHeight() / 2;
                pos = Math.min(pos / mCellHeight, mMaxScrollPosition);
            } else if (mScrollDirection == 1) {
                pos =
                        item.getX() - getInnerMargin().left - getPadding().left - item.getWidth()
                                / 2 + mItemContainer.getWidth() / 2;
                pos = Math.min(pos / mCellWidth, mMaxScrollPosition);
            }
            mTouchScrollController.moveTo(pos);
            mTouchScrollController.moveEnd();
        }
    }

    /**
     * Sets the adapter with all data information.
     */
    public void setAdapter(OpenFolderAdapter openFolderAdapter) {
        // The old adapter is unregistered so its changes no longer rebuild this view. Views are
        // released before the rebuild, so it runs as a first fill with animations off.
        if (mAdapter != null) {
            mAdapter.unregisterObserver(this);
        }

        mAdapter = openFolderAdapter;
        if (mAdapter != null) {
            mAdapter.registerObserver(this);
        }
        // The mCurrentItemViews should be handled in handleContentChanged().
        removeAllGridItemViews();
        onContentChanged();
    }

    /**
     * Sets the background resource.
     */
    public void setBackground(int resourceId) {
        // Throws IllegalArgumentException when the resource does not decode as a nine-patch.
        Bitmap b = NinePatchImage.decodeNinePatch(mScene.getContext().getResources(), resourceId, null);
        if (b == null) {
            throw new IllegalArgumentException();
        } else {
            mBackground.setNinePatchBitmap(b);
        }
    }

    @Override
    public void setPosition(float x, float y) {
        // The culling area is in world coordinates, so every position change has to recompute it;
        // setX and setY do the same.
        super.setPosition(x, y);
        updateCullingArea();
    }

    /**
     * Only stores the value; it takes effect on the next resize or content change.
     */
    public void setScrollDirection(int direction) {
        mScrollDirection = direction;
    }

    /**
     * Enabling does nothing while a controller already exists; disabling drops both the controller
     * and the scrollbar.
     */
    public void setScrollingEnabled(boolean scrollingEnabled) {
        if (scrollingEnabled) {
            if (mTouchScrollController == null) {
                createScrollController(getScene().getContext());
                createScrollbar();
            }
        } else {
            removeTouchController();
            removeScrollbar();
        }
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        mBackground.setSize(width, height);
        mTouchScrollArea.setSize(width, height);
        mTopFadeImage.setSize(width, mTopFadeImage.getHeight());
        mBottomFadeImage.setSize(width, mBottomFadeImage.getHeight());
        // The clipping view is shorter than the grid by the bottom padding, and the item container
        // takes its size.
        mClippingView.setSize(width, height - mGridBottomPadding);
        mItemContainer.setSizeToParent();
        updateCullingArea();
        // Anchored placement: the background is centred, the top fade sits at the top, the
        // clipping view hangs from the top fade, and the bottom fade sits at the background's
        // bottom.
        Layouter.place(mBackground, .5f, .5f, this, .5f, .5f);
        Layouter.place(mTopFadeImage, .5f, 0f, this, .5f, 0f);
        Layouter.place(mClippingView, .5f, 0f, mTopFadeImage, .5f, 0f);
        Layouter.place(mBottomFadeImage, .5f, 1f, mBackground, .5f, 1f);
        Layouter.snapToPixel(mBottomFadeImage);
        Layouter.snapToPixel(mTopFadeImage);

        // The scrollbar is placed before the grid is recomputed so that mScrollbarStartPosition
        // reflects its new spot.
        if (mScrollbar != null) {
            if (mScrollDirection == 0) {
                mScrollbar.setSize(mScrollbarWidth, mScrollbarHeight);
                Layouter.place(mScrollbar, 1f, 0f, this, 1.02f, 0f, 2);
                mScrollbarStartPosition = mScrollbar.getY();
            } else if (mScrollDirection == 1) {
                mScrollbar.setSize(mScrollbarHeight, mScrollbarWidth);
                Layouter.place(mScrollbar, 0f, 1f, this, 0f, 1f);
                mScrollbarStartPosition = mScrollbar.getX();
            }
        }
        // The order matters: bounds need the new row and column counts, and the layout needs the
        // new columns.
        calculateGridSize(width, height);
        updateScrollBounds();
        layoutGridItems();
    }

    @Override
    public void setX(float x) {
        super.setX(x);
        updateCullingArea();
    }

    @Override
    public void setY(float y) {
        super.setY(y);
        updateCullingArea();
    }

    /**
     * The content rectangle in world coordinates is the centre minus half the size, inset by the
     * inner margin on each side.
     */
    public void updateCullingArea() {
        RectF innerMargin = getInnerMargin();
        final float x = getWorldX() - getWidth() / 2 + innerMargin.left;
        final float y = getWorldY() - getHeight() / 2 + innerMargin.top;
        setCullingArea(x, y, getWidth() + x - innerMargin.right,
                getHeight() + y - innerMargin.bottom);
    }

    /**
     * Columns are floor(usable width / cell), capped at mMaxColumns; rows hold all children;
     * visible rows are capped by the usable height, the content rows and mMaxRows. forceFill
     * raises them to mMinRows when the content has that many. Example: usable 960 by 360, cell
     * 160, max 4 columns, 5 rows, 10 items: 4 columns, 3 rows, 2.25 visible rows become 2, giving
     * a size of 680 by 360.
     */
    public int updateGridSize(float boardHeight, float boardWidth, int childCount,
            boolean forceFill) {
        RectF totalMargins = getTotalMargin();
        float cols =
                Math.min((float) Math.floor((
                        boardWidth - totalMargins.left - totalMargins.right)
                        / mCellWidth), mMaxColumns);
        float rows =
                (float) Math.ceil(childCount / cols);
        float maxRows =
                MathUtil.min((boardHeight - totalMargins.top - totalMargins.bottom)
                        / mCellHeight, rows, mMaxRows);

        if (forceFill && maxRows < mMinRows && rows >= mMinRows) {
            maxRows = mMinRows;
        }
        // Round down to whole or half rows.
        maxRows =
                (float) (Math.floor(2 * maxRows)
                        / 2);
        float width = mCellWidth * cols + totalMargins.left + totalMargins.right;
        float height = mCellHeight * maxRows + totalMargins.bottom + totalMargins.top;
        setSize(width, height);
        // The int cast drops a half row, so 2.5 visible rows are returned as 2.
        return (int) maxRows;
    }
}
