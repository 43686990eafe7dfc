/*
 * Lays out item views supplied by an adapter as a grid inside a clipped, scrollable container,
 * with an optional header, a nine-patch background, divider rectangles and a fading scrollbar.
 * setAdapter registers an observer whose callbacks call onContentChanged, which rebuilds every
 * item and divider and sets the scroll bounds, or updateItem, which refreshes one view in place.
 * Touches in mTouchArea go to the GestureDetector, then to the ListTouchHelper, then to
 * SwipeListener, which moves mContainer and the scrollbar in updateFromTouch and drives the
 * scrollbar alpha through FadeTask. Bounds and item positions read the current view and container
 * sizes, so setSize should run before content is built.
 */
package com.velnenor.home.cui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.Group;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Rectangle;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchArea;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.GestureDetector;
import com.velnenor.flix.util.ListTouchHelper;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.flix.util.SpringDynamics;
import com.velnenor.home.ComponentFocusListener;
import com.velnenor.home.DisplayData;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.resources.ResourceManager;
import com.xmarshmallow.home.R;

/**
 * CuiGridView shows content in a grid form.
 * <p>
 * Views are added to this component through the {@link CuiGridAdapter}.
 */
public class CuiGridView extends Component implements ComponentFocusListener {

    /**
     * One observer instance is registered with each adapter and unregistered from it again in
     * setAdapter. It routes full data changes to onContentChanged and single-view changes to
     * onItemChanged.
     */
    private final CuiGridViewDataObserver mDataObserver = new CuiGridViewDataObserver();

    /**
     * The fade task, scrollbar and spring are created together in createScrollbar, only when
     * scrolling is enabled.
     */
    private FadeTask mFadeTask;
    private Rectangle mScrollbar;
    /**
     * Coordinate of the scrollbar along the scroll axis at scroll position zero, recorded in
     * setSize; updateFromTouch adds the scrolled distance to it.
     */
    private float mScrollbarStartPosition;
    private SpringDynamics mFadeDynamics;

    private CuiGridAdapter mAdapter;
    /**
     * Null while scrolling is disabled; every use is guarded by a null check.
     */
    private ListTouchHelper mTouchController;
    private ListTouchHelper.Listener mTouchListener;
    /**
     * Space reserved at the top in vertical layouts: header height plus the top display offset, or
     * only the top offset when there is no header. setSize never sets it in horizontal layouts, so
     * there it keeps its last value, initially 0. It shrinks the touch area, clip container,
     * scroll bounds and scrollbar travel.
     */
    private float mHeaderOffset = 0;

    private boolean mShowItemDividers = true;

    private final Component mHeader;

    private final boolean mCenterSmallMenus;
    /**
     * Kept separately because the background choice depends on it.
     */
    private final boolean mIsMenuHorizontalInLandscape;
    /**
     * True when the menu is horizontal in either orientation; this flag alone picks the horizontal
     * layout, scroll direction and grid order.
     */
    private final boolean mIsMenuHorizontal;
    private final int mDividerSize;
    private final int mDividerColor;

    /**
     * Read only when a header exists; otherwise it stays 0.
     */
    private int mHeaderSize;

    /**
     * Scrollbar length along the scroll axis; setSize swaps width and height for vertical layouts.
     */
    private final int mScrollbarWidth;
    private final int mScrollbarHeight;

    /**
     * Full-size area added as the first child. It answers true to every touch, so touches on the
     * view's surface are consumed rather than passed on.
     */
    private final TouchArea mConsumer;
    /**
     * Added after the header and covers only the scrollable region; it forwards touches to the
     * gesture detector but never consumes them.
     */
    private final TouchArea mTouchArea;

    /**
     * Background behind the view.
     */
    private final NinePatchImage mBackground;

    /**
     * Clipping container containing the commponents of the actual view.
     */
    private final Component mClipContainer;

    /**
     * Content container of this view.
     */
    private final Component mContainer;

    /**
     * The actual grid items are rooted at this component.
     */
    private final Group mGridItemViews;

    /**
     * Gesture detector used in the view.
     */
    private GestureDetector mGestureDetector;

    /**
     * Constructor.
     *
     * @param scene Parent scene.
     * @param menuHorizontalInPortrait True if menu is horizontal in portrait mode.
     * @param menuHorizontalInLandscape True if menu is horizontal in landscape mode.
     * @param scrollable True if menu should be scrollable in the default direction.
     * @param showItemDividers True if menu item dividers should be shown.
     * @param header Optional header component.
     */
    public CuiGridView(final Scene scene, final boolean menuHorizontalInPortrait,
            final boolean menuHorizontalInLandscape, final boolean scrollable,
            final boolean showItemDividers, final Component header) {
        super(scene);
        setCameraProjection(2);

        mShowItemDividers = showItemDividers;
        mHeader = header;

        ResourceManager resourceManager = HomeApplication.getResourceManager(scene.getContext());
        mCenterSmallMenus = resourceManager.getBoolean(R.bool.cui_menu_center_if_small);
        mIsMenuHorizontalInLandscape = menuHorizontalInLandscape;
        // For example, horizontal in landscape but not in portrait still gives a horizontal
        // layout.
        mIsMenuHorizontal = menuHorizontalInPortrait || menuHorizontalInLandscape;

        mDividerSize = resourceManager.getDimensionPixelSize(R.dimen.cui_grid_divider_size);
        mDividerColor = resourceManager.getColor(R.color.cui_grid_divider_color);
        if (mHeader != null) {
            // Used by setSize as the header's height.
            mHeaderSize = resourceManager.getDimensionPixelSize(R.dimen.cui_grid_header_size);
        }

        mScrollbarWidth = resourceManager.getDimensionPixelSize(R.dimen.cui_scrollbar_width);
        mScrollbarHeight = resourceManager.getDimensionPixelSize(R.dimen.cui_scrollbar_height);

        // Every KeyboardFocusManager.Focusable added anywhere below this view is tagged with the
        // "KeyboardFocusGroup" property. It is untagged again when removed, so a component moved
        // elsewhere does not keep the tag.
        getListeners().addListener(
                new ComponentListeners.HierarchyChangeListener.Recursive() {

                    @Override
                    public void onComponentAdded(final Component c, final Component newParent) {
                        if (c instanceof KeyboardFocusManager.Focusable) {
                            c.setProperty("KeyboardFocusGroup", "CuiGridViewGroup");
                        }
                    }

                    @Override
                    public void onComponentRemoved(final Component c, final Component oldParent) {
                        if (c instanceof KeyboardFocusManager.Focusable) {
                            c.removeProperty("KeyboardFocusGroup");
                        }
                    }
                });

        // This component consumes all events.
        mConsumer = new TouchArea(scene) {
            @Override
            public boolean onTouch(final int id, final boolean inside, final float x, final float y,
                    final MotionEvent event) {
                return true;
            }

            @Override
            public boolean onHover(final int id, final boolean inside, final float x, final float y,
                    final MotionEvent event) {
                return false;
            }
        };
        addChild(mConsumer);

        // Touch area in which we listen to swipe events
        mTouchArea = new TouchArea(scene) {
            @Override
            public boolean onTouch(final int id, final boolean inside, final float x, final float y,
                    final MotionEvent event) {
                // Only events of a touch that began inside are forwarded to the gesture detector.
                // Returning false leaves the touch free for the item views.
                if (inside) {
                    // mGestureDetector is assigned later in the constructor, but this callback
                    // only runs after construction has finished.
                    mGestureDetector.onTouchEvent(event);
                }
                return false;
            }

            @Override
            public boolean onHover(final int id, final boolean inside, final float x, final float y,
                    final MotionEvent event) {
                return false;
            }
        };

        // Background image of the grid view
        boolean hasBackground = false;
        // The portrait bar background is used unless the menu is horizontal only in landscape. In
        // that case the landscape bottom background is tried first.
        if (menuHorizontalInPortrait || !mIsMenuHorizontalInLandscape) {
            hasBackground = !ResourceManager.isNullResource(resourceManager.getResources(),
                    R.drawable.cust_bar_bg);
            mBackground = hasBackground ? new NinePatchImage(scene, R.drawable.cust_bar_bg)
                    : new NinePatchImage(scene);
        } else {
            hasBackground = !ResourceManager.isNullResource(resourceManager.getResources(),
                    R.drawable.cust_bar_landscape_bottom_bg);
            if (hasBackground) {
                mBackground = new NinePatchImage(scene, R.drawable.cust_bar_landscape_bottom_bg);
            } else { // Fall back on portrait background
                Rect ninePatchPadding = new Rect();
                // The landscape configuration may not resolve cust_bar_bg, so it is loaded through
                // resources forced to portrait. Its nine-patch padding is returned through
                // ninePatchPadding and set on the image explicitly.
                Bitmap ninePatchBitmap = ResourceManager
                        .getNinePatchBitmapFromPotentialNullResource(getPortraitResources(
                                scene.getContext(), resourceManager), R.drawable.cust_bar_bg,
                                ninePatchPadding);
                hasBackground = ninePatchBitmap != null;
                if (hasBackground) {
                    mBackground = new NinePatchImage(scene, ninePatchBitmap);
                    mBackground.setNinePatchPadding(ninePatchPadding);
                } else {
                    mBackground = new NinePatchImage(scene);
                }
            }
        }

        // A background is always created, even an empty one, so setSize can size it without null
        // checks; it is only hidden.
        if (!hasBackground) {
            mBackground.setVisible(false);
        }

        addChild(mBackground);

        // mContainer is the part that moves when scrolling, and mClipContainer clips it. setSize
        // turns clipping on only in vertical layouts.
        mClipContainer = new Component(scene);
        addChild(mClipContainer);

        mContainer = new Component(scene);
        mClipContainer.addChild(mContainer);

        // Child order is consumer, background, clip container, header, touch area; createScrollbar
        // adds the scrollbar after these.
        if (mHeader != null) {
            addChild(mHeader);
        }
        addChild(mTouchArea);

        // Not attached here: onContentChanged clears mContainer and re-adds this group on every
        // rebuild.
        mGridItemViews = new Group(scene);

        // Must exist before setScroll, because createScrollController registers the touch
        // controller with it.
        mGestureDetector = new GestureDetector(scene.getContext());
        setScroll(scrollable);
        setId(R.id.cui_menu);
    }

    /**
     * Checks whether this view contains any items.
     *
     * @return True if this view contains at least one view.
     */
    public boolean hasItems() {
        // Counts only views added in the last rebuild; adapter positions that returned a null view
        // are not counted.
        return mGridItemViews.getNbrChildren() != 0;
    }

    /**
     * @param index Index of the view to retrieve.
     * @return A item view at a given index, or null.
     */
    public CuiGridItemView getItem(final int index) {
        // The index is the position among added children. Adapter positions whose view was null
        // were skipped, which shifts later children down. Out-of-range results depend on
        // Group.getChild.
        return (CuiGridItemView) mGridItemViews.getChild(index);
    }

    @Override
    public void setSize(final float width, final float height) {
        // Sizes and places the children for the current orientation. The scrollbar is placed here
        // only if it already exists.
        super.setSize(width, height);

        mBackground.setContentSize(width, height);
        mConsumer.setSize(width, height);

        if (mIsMenuHorizontal) {
            // Background anchored at its bottom centre; the touch area and clip container fill the
            // whole view.
            Layouter.place(mBackground, 0.5f, 1.0f, this, 0.5f, 1.0f);

            mTouchArea.setSize(width, height);

            mClipContainer.setSize(width, height);
            mContainer.setSizeTo(mClipContainer);
            if (mScrollbar != null) {
                mScrollbar.setSize(mScrollbarWidth, mScrollbarHeight);
                // Scrollbar starts at the bottom-left corner and is lifted by the bottom display
                // offset; its x at this point becomes the start position.
                Layouter.place(mScrollbar, 0f, 1f, this, 0f, 1f);
                mScrollbar.move(0, -DisplayData.getBottomOffset());
                mScrollbarStartPosition = mScrollbar.getX();
            }
        } else {
            Layouter.place(mBackground, 1.0f, 0.5f, this, 1.0f, 0.5f);

            if (mHeader != null) {
                // The header takes the full width at the top and is pushed down by the top offset.
                // For example, a header 120 high with a top offset of 60 gives mHeaderOffset 180,
                // so a 1000-high view leaves 820 for the touch area and clip container placed
                // under it.
                mHeader.setSize(width, mHeaderSize);
                Layouter.place(mHeader, 0.5f, 0.0f, this, 0.5f, 0.0f);
                mHeader.move(0, DisplayData.getTopOffset());
                mHeaderOffset = mHeader.getHeight() + DisplayData.getTopOffset();

                mTouchArea.setSize(width, height - mHeaderOffset);
                Layouter.place(mTouchArea, 0.5f, 0.0f, mHeader, 0.5f, 1.0f);

                mClipContainer.setSize(width, height - mHeaderOffset);
                mContainer.setSizeTo(mClipContainer);
                Layouter.place(mClipContainer, 0.5f, 0.0f, mHeader, 0.5f, 1.0f);
                mClipContainer.setClippingEnabled(true);

                if (mScrollbar != null) {
                    mScrollbar.setSize(mScrollbarHeight, mScrollbarWidth);
                    // Scrollbar hangs from the header's bottom-right corner; its y there is the
                    // start position.
                    Layouter.place(mScrollbar, 1f, 0f, mHeader, 1f, 1f);
                    mScrollbarStartPosition = mScrollbar.getY();
                }
            } else {
                // Without a header, only the top offset is reserved. The touch area and clip
                // container are anchored to the bottom-right, so the reserved strip ends up at the
                // top.
                mHeaderOffset = DisplayData.getTopOffset();

                mTouchArea.setSize(width, height - mHeaderOffset);
                Layouter.place(mTouchArea, 1.0f, 1.0f, this, 1.0f, 1.0f);

                mClipContainer.setSize(width, height - mHeaderOffset);
                mContainer.setSizeTo(mClipContainer);
                Layouter.place(mClipContainer, 1.0f, 1.0f, this, 1.0f, 1.0f);
                mClipContainer.setClippingEnabled(true);

                if (mScrollbar != null) {
                    mScrollbar.setSize(mScrollbarHeight, mScrollbarWidth);
                    Layouter.place(mScrollbar, 1f, 0f, this, 1f, 0f);
                    // Moved left by the right offset and down past the reserved top strip.
                    mScrollbar.move(-DisplayData.getRightOffset(), mHeaderOffset);
                    mScrollbarStartPosition = mScrollbar.getY();
                }
            }
        }
    }

    /**
     * Changes the adapter of this view.
     *
     * @param adapter the new adapter to use.
     */
    public void setAdapter(final CuiGridAdapter adapter) {
        // The old adapter stops notifying this view and is destroyed before the new one is set.
        if (mAdapter != null) {
            mAdapter.unregisterObserver(mDataObserver);
            mAdapter.onDestroy();
        }

        mAdapter = adapter;

        if (mAdapter != null) {
            mAdapter.registerObserver(mDataObserver);
        }

        // Always rebuilds, so setAdapter(null) releases all items and resets scroll bounds to
        // zero.
        onContentChanged();
    }

    /**
     * Toggles scrolling for this view.
     *
     * @param enabled True if scrolling is enabled.
     */
    public void setScroll(final boolean enabled) {

        if (enabled) {
            // Checks the controller only, so enabling twice does not register a second listener or
            // scrollbar.
            if (mTouchController == null) {
                createScrollController(getScene().getContext());
                createScrollbar();
            }
        } else {
            removeTouchController();
            removeScrollbar();
        }
    }

    @Override
    public void onComponentFocused(final Component component) {
        // Snaps the scroll position to the focused component's coordinate along the scroll axis;
        // does nothing while scrolling is disabled.
        if (mTouchController != null) {
            if (mIsMenuHorizontal) {
                mTouchController.snapTo(component.getX());
            } else {
                mTouchController.snapTo(component.getY());
            }
        }
    }

    /**
     * Removes the touch controller.
     */
    private void removeTouchController() {
        if (mTouchController != null) {
            // Detached from both the gesture detector and its own listener, then nulled so a later
            // setScroll(true) builds a fresh one.
            mGestureDetector.removeGestureListener(mTouchController);
            mTouchController.removeListener(mTouchListener);
            mTouchController = null;
        }
    }

    /**
     * Removes the scrollbar.
     */
    private void removeScrollbar() {
        if (mScrollbar != null) {
            // The fade task is removed from the scene before the scrollbar it animates is
            // detached.
            getScene().removeTask(mFadeTask);
            removeChild(mScrollbar);
        }
    }

    /**
     * Creates the scroll controller.
     *
     * @param context Parent context.
     */
    private void createScrollController(final Context context) {
        // Driven by the scene's scheduler. Bounds start at 0..0 until onContentChanged computes
        // real ones from the adapter.
        mTouchController = new ListTouchHelper(context, getScene().getScheduler());
        if (mIsMenuHorizontal) {
            mTouchController.setDirection(1, true);
        } else {
            mTouchController.setDirection(0, true);
        }
        mTouchController.setPixelPreciseParams();
        mTouchController.adjustScrolling(1.2f, 1.0f, 1.0f, 1.0f);
        mTouchController.setFlingFriction(5.0f);
        mTouchController.setBounds(0, 0);

        mTouchListener = new SwipeListener();

        mTouchController.addListener(mTouchListener);

        // Registered last, once direction, tuning and listener are set up.
        mGestureDetector.addGestureListener(mTouchController);
    }

    /**
     * Creates the scroll bar.
     */
    private void createScrollbar() {
        // Starts fully transparent. It gets its size and position only in setSize, so enabling
        // scrolling after setSize leaves it unsized until the next setSize.
        mScrollbar = new Rectangle(mScene);
        mScrollbar.setColor(0x80808080);
        mScrollbar.setAlpha(0f);
        addChild(mScrollbar);

        // The spring's value feeds the scrollbar alpha; it rests at 0 until SwipeListener
        // retargets it.
        mFadeDynamics = new SpringDynamics();
        mFadeDynamics.setSpring(100f, 1f);
        mFadeDynamics.setTarget(0f);
        mFadeDynamics.setAtRestDistance(1f / 512f);
        // Created but not scheduled; SwipeListener adds it to the scene when a move starts or
        // stops.
        mFadeTask = new FadeTask();
    }

    /**
     * Adds a divider for an item view.
     *
     * @param menuRowSize Number of rows in the menu.
     * @param columnSize Number of columns in the menu.
     * @param i Index of the item.
     * @param view Item view.
     * @param x Horizontal position.
     * @param y Vertical position.
     */
    private void addItemDivider(final int menuRowSize, final int columnSize, final int i,
            final CuiGridItemView view, final float x, final float y) {
        // Item positions are cell centres, so half the view's size reaches the cell edge. A
        // horizontal grid with one row gets a full-height vertical divider right of each item.
        // With two rows, only even indices (the top row, since items fill each column top to
        // bottom) add that divider plus a horizontal one below the item. Other row counts get no
        // per-item dividers.
        if (mIsMenuHorizontal) {
            if (menuRowSize == 1) {
                addDivider(x + view.getWidth() / 2.0f, getPortraitVerticalDividerYpos(),
                        mDividerSize, getPortraitVerticalDividerHeight());
            } else if (menuRowSize == 2 && i % 2 == 0) {
                addDivider(x + view.getWidth() / 2.0f, getPortraitVerticalDividerYpos(),
                        mDividerSize, getPortraitVerticalDividerHeight());
                addDivider(x, y + view.getHeight() / 2.0f, view.getWidth(),
                        mDividerSize);
            }
        } else {
            // Vertical mirror: one column gives a full-width divider below each item. With two
            // columns, even indices (left column, since items fill each row left to right) also
            // add a vertical divider right of the item.
            if (columnSize == 1) {
                addDivider(getLandscapeHorizontalDividerXpos(), y + view.getHeight() / 2.0f,
                        getLandscapeHorizontalDividerWidth(), mDividerSize);
            } else if (columnSize == 2 && i % 2 == 0) {
                addDivider(getLandscapeHorizontalDividerXpos(), y + view.getHeight() / 2.0f,
                        getLandscapeHorizontalDividerWidth(), mDividerSize);
                addDivider(x + view.getWidth() / 2.0f, y, mDividerSize,
                        view.getHeight());
            }
        }
    }

    /**
     * Adds a divider to the container.
     *
     * @param x Horizontal position.
     * @param y Vertical position.
     * @param width Width of the divider.
     * @param height Height of the divider.
     */
    private void addDivider(final float x, final float y, final float width, final float height) {
        Rectangle divider = new Rectangle(mScene);
        divider.setSize(width, height);
        divider.setColor(mDividerColor);
        divider.setPosition(x, y);
        // Added to mContainer, so dividers scroll with the items and are dropped by
        // mContainer.clear() on each rebuild.
        mContainer.addChild(divider);
    }

    /**
     * @return The height of the portrait divider.
     */
    private float getPortraitVerticalDividerHeight() {
        if (mAdapter != null) {
            // The grid's full height, e.g. 2 rows of 150 give 300; without an adapter, the
            // container height minus the bottom offset.
            return mAdapter.getCellHeight() * mAdapter.getNumberOfRows();
        }
        return mContainer.getHeight() - DisplayData.getBottomOffset();
    }

    /**
     * @return The vertical position of the portrait divider.
     */
    private float getPortraitVerticalDividerYpos() {
        final float adaptedHeight = getPortraitVerticalDividerHeight();
        // Shifts the divider up by half the unused height: a container 400 high with a 300-high
        // grid gives -50.
        return -(mContainer.getHeight() - adaptedHeight) / 2.0f;
    }

    /**
     * @return The width of the landscape divider.
     */
    private float getLandscapeHorizontalDividerWidth() {
        if (mAdapter != null) {
            // The grid's full width, e.g. 3 columns of 200 give 600.
            return mAdapter.getCellWidth() * mAdapter.getNumberOfColumns();
        }
        return mContainer.getWidth() - DisplayData.getRightOffset();
    }

    /**
     * @return The horizontal position of the landscape divider.
     */
    private float getLandscapeHorizontalDividerXpos() {
        final float adaptedWidth = getLandscapeHorizontalDividerWidth();
        // A container 800 wide with a 600-wide grid gives -100.
        return -(mContainer.getWidth() - adaptedWidth) / 2.0f;
    }

    /**
     * @param context Parent context.
     * @param resourceManager Resource manager to get resources from.
     * @return resources using portrait orientation.
     */
    private Resources getPortraitResources(final Context context,
            final ResourceManager resourceManager) {
        // Copies the configuration so the shared resources keep their own orientation; only the
        // new context resolves as portrait.
        Configuration portrait = new Configuration(resourceManager.getResources()
                .getConfiguration());
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        Context portraitContext = context.createConfigurationContext(portrait);
        return portraitContext.getResources();
    }

    /**
     * @param i Index of item.
     * @return X position of item.
     */
    private float calculateXPosition(final int i) {
        if (mAdapter != null) {
            // Horizontal grids fill each column top to bottom, so the column is i / rows. With 2
            // rows, 180 px cells and a 1080 px container, i = 5 is in column 2: 360 - 540 + 90 =
            // -90, the cell centre relative to the container centre. Vertical grids fill rows left
            // to right, so the column is i % columns.
            if (mIsMenuHorizontal) {
                final int currentColumn = i / mAdapter.getNumberOfRows();
                return currentColumn
                        * mAdapter.getCellWidth() - mContainer.getWidth() / 2.0f
                        + mAdapter.getCellWidth() / 2.0f;
            }
            final int currentColumn = i % mAdapter.getNumberOfColumns();
            return currentColumn
                    * mAdapter.getCellWidth() - mContainer.getWidth() / 2.0f
                    + mAdapter.getCellWidth() / 2.0f;
        }

        return 0.0f;
    }

    /**
     * @param i Index of item.
     * @return Y position of item.
     */
    private float calculateYPosition(final int i) {
        if (mAdapter != null) {
            // Row is i % rows for horizontal grids and i / columns for vertical ones, returned as
            // a cell centre relative to the container centre. Without an adapter, items stack at
            // 0.
            if (mIsMenuHorizontal) {
                final int currentRow = i % mAdapter.getNumberOfRows();
                return currentRow
                        * mAdapter.getCellHeight() - mContainer.getHeight() / 2.0f
                        + mAdapter.getCellHeight() / 2.0f;
            }
            final int currentRow = i / mAdapter.getNumberOfColumns();
            return currentRow
                    * mAdapter.getCellHeight() - mContainer.getHeight() / 2.0f
                    + mAdapter.getCellHeight() / 2.0f;
        }

        return 0.0f;
    }

    /**
     * Handles content data changed by updating everything.
     */
    private void onContentChanged() {
        // Reset and release old grid items
        final int childrenNumber = mGridItemViews.getNbrChildren();
        // Each old view is released before the group forgets it.
        for (int i = 0; i < childrenNumber; i++) {
            final CuiGridItemView item = (CuiGridItemView) mGridItemViews.getChild(i);
            if (item != null) {
                item.release();
            }
        }

        mGridItemViews.clear();
        // Clearing mContainer also drops every divider; the item group is re-added as its first
        // child, so dividers are added after it.
        mContainer.clear();
        mContainer.addChild(mGridItemViews);

        if (mAdapter != null) {
            final int itemCount = mAdapter.getCount();
            final int menuRowSize = mAdapter.getNumberOfRows();
            final int columnSize = mAdapter.getNumberOfColumns();

            if (mTouchController != null) {
                float boundsMax;
                if (mIsMenuHorizontal) {
                    // Scroll range is the content length minus the visible length. For example, 10
                    // items in 2 rows with 180 px cells give 5 columns, so 900 - 1080 = -180 on a
                    // 1080-wide view. That is negative when the content fits, and updateFromTouch
                    // treats a non-positive maximum as no scroll.
                    boundsMax = itemCount > 0 ? (int) Math.ceil(itemCount / (float) menuRowSize)
                            * mAdapter.getCellWidth()
                            - getWidth() : 0;
                    mTouchController.setBounds(0, boundsMax);
                } else {
                    // 7 items in 3 columns round up to 3 rows. With 200 px cells that is 600 -
                    // (1000 - 180) = -220 when a 180 offset is reserved.
                    boundsMax = itemCount > 0 ? (int) Math.ceil(itemCount / (float) columnSize)
                            * mAdapter.getCellHeight() - (getHeight() - mHeaderOffset)
                            : 0;
                    mTouchController.setBounds(0, boundsMax);
                }
            }

            if (mShowItemDividers && itemCount > 0) {
                if (mIsMenuHorizontal) {
                    // A leading divider at the left edge of the first column, or the top edge of
                    // the first row in vertical grids; per-item dividers supply the rest.
                    addDivider(calculateXPosition(0) - mAdapter.getCellWidth() / 2.0f,
                            getPortraitVerticalDividerYpos(), mDividerSize,
                            getPortraitVerticalDividerHeight());
                } else {
                    addDivider(getLandscapeHorizontalDividerXpos(), calculateYPosition(0)
                            - mAdapter.getCellHeight() / 2.0f, getLandscapeHorizontalDividerWidth(),
                            mDividerSize);
                }
            }

            // Centers horizontal menus that are narrower than the scene
            float sidesSpace = 0.0f;
            if (mIsMenuHorizontal && mCenterSmallMenus) {
                // Rounded up: 5 items in 2 rows count as 3 columns. With a 1080 px scene and
                // 180 px cells, rest is 540, so items shift right by 270.
                int columns = (int) Math.ceil(mAdapter.getCount()
                        / (float) mAdapter.getNumberOfRows());
                // Uses the scene's width, not this view's. The offset applies only to x and only
                // in horizontal grids.
                float rest = getScene().getWidth() - mAdapter.getCellWidth() * columns;
                if (rest > 0) {
                    sidesSpace = rest / 2.0f;
                }
            }

            for (int i = 0; i < itemCount; i++) {

                // Null views are skipped and leave no child or divider for that position.
                final CuiGridItemView item = mAdapter.getItemView(i);
                if (item != null) {
                    final float posX = calculateXPosition(i) + sidesSpace;
                    final float posY = calculateYPosition(i);
                    item.setPosition(posX, posY);
                    // Each view is laid out to exactly one cell before being added.
                    item.layout(mAdapter.getCellWidth(), mAdapter.getCellHeight());
                    mGridItemViews.addChild(item);

                    if (mShowItemDividers) {
                        // Uses posX including sidesSpace, so per-item dividers follow the centred
                        // items.
                        addItemDivider(menuRowSize, columnSize, i, item, posX, posY);
                    }
                }
            }
        } else {
            if (mTouchController != null) {
                // With no adapter there is nothing to scroll.
                mTouchController.setBounds(0, 0);
            }
        }
    }

    /**
     * Handles item changed.
     *
     * @param itemIndex Index of the item that has been changed.
     */
    private void onItemChanged(final int itemIndex) {
        updateItem(itemIndex);
    }

    /**
     * Updates item at given index.
     *
     * @param index Index of item to update.
     */
    private void updateItem(final int index) {
        // Refreshes one view through the adapter without rebuilding the grid, and invalidates only
        // that view. Does nothing if no adapter is set or no child exists at that index.
        final CuiGridItemView targetItem = getItem(index);
        if (mAdapter != null && targetItem != null) {
            mAdapter.updateItemView(targetItem, index);
            getScene().invalidateComponent(targetItem);
        }
    }

    /**
     * Invalidates this component.
     */
    private void invalidate() {
        getScene().invalidateComponent(this);
    }

    /**
     * Animates the scroll bar alpha to the given alpha.
     *
     * @param alpha Destination alpha.
     */
    private void animateScrollbarAlphaTo(final float alpha) {
        // Only sets the spring target; the alpha itself changes while FadeTask runs.
        mFadeDynamics.setTarget(alpha);
    }

    /**
     * Updates this component according to touch events.
     */
    private void updateFromTouch() {
        float x = 0f;
        float y = 0f;

        // Runs only from SwipeListener.onMove, which is registered together with the touch
        // controller and scrollbar, so both exist here.
        if (mAdapter != null) {
            if (mIsMenuHorizontal) {
                // The container moves opposite to the scroll position.
                x = -mTouchController.getPosition();
                // With a maximum of 600 and position 150, the fraction is 0.25. A 1080 view with a
                // 120 scrollbar then places the bar 960 * 0.25 = 240 past its start. The > 0 guard
                // avoids dividing by a zero or negative range.
                float scrollPercentage = mTouchController.getBoundsMax() > 0
                        ? mTouchController.getPosition() / mTouchController.getBoundsMax() : 0f;
                float pos = (getWidth() - mScrollbar.getWidth()) * scrollPercentage;
                mScrollbar.setPosition(mScrollbarStartPosition + pos, mScrollbar.getY());
            } else {
                y = -mTouchController.getPosition();
                float scrollPercentage = mTouchController.getBoundsMax() > 0
                        ? mTouchController.getPosition() / mTouchController.getBoundsMax() : 0f;
                // Vertical travel excludes the reserved top strip and the bar's own length.
                float pos = (getHeight() - mHeaderOffset - mScrollbar.getHeight())
                        * scrollPercentage;
                mScrollbar.setPosition(mScrollbar.getX(), mScrollbarStartPosition + pos);
            }
            mContainer.setPosition(x, y);
            invalidate();
        }
    }

    /**
     * Unregisters listeners etc for this object.
     */
    public void onDestroy() {
        // Unregisters the observer, destroys the adapter and rebuilds with no items.
        setAdapter(null);

        // Reset and release old grid items
        final int childrenNumber = mGridItemViews.getNbrChildren();
        for (int i = 0; i < childrenNumber; i++) {
            final CuiGridItemView item = (CuiGridItemView) mGridItemViews.getChild(i);
            if (item != null) {
                item.release();
            }
        }
        mGridItemViews.clear();

        // Also drops the item group and any dividers left in the container.
        mContainer.clear();

        // Touch controller and scrollbar are torn down last.
        removeTouchController();
        removeScrollbar();
    }

    private class CuiGridViewDataObserver implements CuiGridViewObserver {

        /**
         * Any data change rebuilds the whole grid.
         */
        @Override
        public void onChanged() {
            onContentChanged();
        }

        @Override
        public void onViewChanged(final int rank) {
            // The rank is used as a child index in updateItem.
            onItemChanged(rank);
        }

    }

    /**
     * Listens to swipes in the views and updates accordingly.
     */
    private class SwipeListener extends ListTouchHelper.Listener.Adapter {

        @Override
        public void onMove(final float position, final float velocity) {
            // Each move raises the fade target to half alpha before repositioning.
            animateScrollbarAlphaTo(0.5f);
            updateFromTouch();
        }

        @Override
        public void onMoveStarted(final float position, final float velocity) {
            // The hasTask check keeps the task from being scheduled twice.
            if (!getScene().hasTask(mFadeTask)) {
                getScene().addTask(mFadeTask);
            }
            // Cancels the scene's touch tracking for mContainer, where the item views live, once a
            // scroll starts.
            mScene.cancelTouch(mContainer);
        }

        @Override
        public void onStop(final float position) {
            if (!getScene().hasTask(mFadeTask)) {
                getScene().addTask(mFadeTask);
            }
            // Fades the bar back to transparent once scrolling stops.
            animateScrollbarAlphaTo(0f);
            invalidate();
        }
    }

    /**
     * Task for fading in and out the scrollbar.
     */
    private class FadeTask implements Scheduler.Task {
        @Override
        public boolean onUpdate(final long currentTime) {
            boolean animating = false;

            // Advances the spring to the frame time and copies its value into the scrollbar alpha.
            // Returns true while the spring has not yet come to rest, and keeps invalidating until
            // then.
            mFadeDynamics.update(currentTime);
            mScrollbar.setAlpha(mFadeDynamics.getValue());
            if (!mFadeDynamics.isAtRest()) {
                animating = true;
                invalidate();
            }

            return animating;
        }
    }
}
