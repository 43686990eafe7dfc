package com.velnenor.home.folder;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchArea;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;
import com.velnenor.home.DisplayData;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.data.Item;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.presenter.view.IconLabelView;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.WiggleAnimation;
import com.velnenor.home.util.MathUtil;
import com.xmarshmallow.home.R;

/**
 * The OpenFolderView shows the contents of a folder.
 */
public class OpenFolderView extends Component implements Scene.LifeCycleListener,
        OpenFolderAdapter.FolderDataObserver {

    /** Multiplying factor for the maximum alfa of the dim color covering home when the folder is open. */
    protected static final int DIM_ALPHA = Math.round(255 * 0.6f);

    /** Animation which is run when the folder opens. */
    private final FolderOpenAnimation mOpenAnim;

    /** Animation which is run when the folder closes. */
    private final FolderCloseAnimation mCloseAnim;

    /** The view acting as a background to the grid. Also its animation is used during open and close. */
    private final FolderView mFolderView;

    /** The view that displays the actual icons. */
    private final GridView mGridView;

    /** Manages keyboard focus within the folder. */
    private final KeyboardFocusManager mKeyboardFocusManager;

    /** The header of the folder. */
    private final OpenFolderHeaderView mHeaderView;

    /** The current folder data adapter. */
    private OpenFolderAdapter mAdapter;

    /** Reusable position object. */
    private final Position mPos = new Position();

    /** The current background dim color. */
    private int mDimColor;

    /** The view displayed in home screen when the folder is closed. */
    private Component mClosedFolderView;

    /** The listener used to notify of certain actions within the folder. */
    private OpenFolderViewListener mListener;

    /** The currently loaded label. */
    private String mLabel;

    /** Is this folder is currently closed. */
    private boolean mIsClosed = true;

    /** The item to be located when the open animation is done. */
    private Item mDelayedLocateItem;

    /** Is the open animation currently running. */
    private boolean mOpenAnimRunning;

    /**
     * Creates a new OpenFolderView.
     * @param scene The scene to which this component belongs.
     * @param keyboardFocusManager The KeyboardFocusManager to be used to enable keyboard focus support in the view.
     */
    public OpenFolderView(Scene scene, KeyboardFocusManager keyboardFocusManager) {
        super(scene);
        prepareForDrawing();
        mKeyboardFocusManager = keyboardFocusManager;

        // Being recursive, this tags focusable descendants at any depth with the folder's focus
        // group and removes the tag when they leave.
        getListeners().addListener(new ComponentListeners.HierarchyChangeListener.Recursive() {
            @Override
            public void onComponentAdded(Component component, Component parent) {
                if (component instanceof KeyboardFocusManager.Focusable) {
                    component.setProperty("KeyboardFocusGroup", "OpenFolderViewGroup");
                }
            }

            @Override
            public void onComponentRemoved(Component component, Component parent) {
                if (component instanceof KeyboardFocusManager.Focusable) {
                    component.removeProperty("KeyboardFocusGroup");
                }
            }
        });

        setVisible(false);

        mFolderView = new FolderView(scene);
        mFolderView.setClippingEnabled(true);

        mGridView = new GridView(scene, keyboardFocusManager);
        mGridView.setScrollDirection(0);
        mGridView.setClippingEnabled(true);

        mHeaderView = new OpenFolderHeaderView(scene);
        mHeaderView.setOnClickListener(new OpenFolderHeaderView.OpenFolderHeaderListener() {
            @Override
            public void onLabelClicked() {
                if (mListener != null) {
                    mListener.onLabelClicked();
                }
            }

            @Override
            public void onDeleteClicked() {
                if (mListener != null) {
                    mListener.onDeleteClicked();
                }
            }
        });

        mFolderView.addChild(mHeaderView);
        mFolderView.addChild(mGridView);

        addChild(mFolderView);

        // The pivot is at the top center, so scaling grows down from the top edge and stays
        // centered horizontally.
        mFolderView.setPivotPoint(0.5f, 0);

        setCameraProjection(2);

        mOpenAnim = new FolderOpenAnimation(mFolderView, 200L);
        mCloseAnim = new FolderCloseAnimation(mFolderView, 200L);
    }

    /**
     * Clamps a coordinate so that the folder won't be rendered outside screen bounds, taking
     * padding and screen offsets into account.
     *
     * @param screenWidth The size of the screen width in world units.
     * @param x The x location of the folder, relative to the screen center, before clamping.
     * @param viewSize The folder width.
     * @param padding The minimum number of world units to keep between folder and screen edge (except top).
     * @param screenOffsetStart The offset in world units that the left side of the screen has from
     *            the left edge of the actual screen. Otherwise 0.
     * @param screenOffsetEnd The offset in world units that the right side of the screen has from
     *            the right edge of the actual screen. Otherwise 0.
     * @param extraStartPadding Amount of extra padding that will be added before the start of the view is
     *            calculated.
     * @return The clamped coordinate.
     */
    private float getGridLocationClamped(float screenWidth, float x, float viewSize, float padding,
            float screenOffsetStart, float screenOffsetEnd, float extraStartPadding) {

        // Coordinates are relative to the screen center, and the bounds keep the view inside the
        // screen less the padding. With a width of 1080, padding of 40 and a view of 600, x is
        // clamped to the range -220..220 before the start offsets and end offsets are applied.
        final float maxLeft = (viewSize - (screenWidth - padding)) * 0.5f;
        return MathUtil.clamp(x, maxLeft + screenOffsetStart + extraStartPadding,
                (screenWidth - padding - viewSize) * 0.5f - screenOffsetEnd);
    }

    /**
     * Encapsulates two float coordinates.
     */
    private static class Position {
        public float x;
        public float y;
    }

    /**
     * Convenience method for calculating a relative position between components.
     * @param component The component to calculate the relative position around.
     * @param x The x coordinate to be calculated from the parent.
     * @param y The y coordinate to be calculated from the parent.
     * @param out Where the coordinates are to be stored.
     */
    private void getRelativePosition(Component component, float x, float y, Position out) {
        float parentX = component.getX() + x - component.getWorldX();
        float parentY = component.getY() + y - component.getWorldY();
        out.x = parentX;
        out.y = parentY;
    }

    /**
     * Snaps the sizes and positions of the grid view and folder view to the desired layout.
     * Must be called when the size changes, the contents of the grid needs layout or the
     * y position of the folder is changed.
     */
    private void updateOpenFolderSizeAndPosition() {
        ResourceManager rm = HomeApplication.getResourceManager(mScene.getContext());
        final float screenWidth = mScene.getWidth();
        final float screenHeight = mScene.getHeight();
        final float headerHeight = mHeaderView.getHeight();
        boolean vertical = screenHeight > screenWidth;

        float screenMargin;

        // The screen margin is only applied while the view's Z is 0.
        if (getZ() != 0) {
            screenMargin = 0;
        } else {
            screenMargin = rm.getDimensionPixelSize(R.dimen.open_folder_screen_margin);
        }

        if (mClosedFolderView != null) {
            Component closedIconComponent;

            if (mClosedFolderView instanceof IconLabelView) {
                closedIconComponent = ((IconLabelView) mClosedFolderView).getImage();
            } else {
                closedIconComponent = mClosedFolderView;
            }

            float closedFolderHeight = closedIconComponent.getHeight();

            // Determine max size of grid
            float availableHeight = screenHeight - DisplayData.getBottomOffset()
                    - DisplayData.getTopOffset() - headerHeight - screenMargin;
            float availableWidth = screenWidth - DisplayData.getRightOffset() - screenMargin;

            // An adapter must be set before the first layout with a closed view, because the item
            // count is read here.
            mGridView.updateGridSize(availableHeight, availableWidth, mAdapter.getItemCount(), vertical);

            // The folder should have the same width as the grid and a height of updated
            // grid height and header height.
            mFolderView.setSize(mGridView.getWidth(), mGridView.getHeight() + headerHeight);

            // Position the folder horizontally near the home screen icon
            float rightOffset = 0;
            // The right offset limits the horizontal clamp only in landscape.
            if (!vertical) {
                rightOffset = DisplayData.getRightOffset();
            }

            float x = getGridLocationClamped(screenWidth,
                    closedIconComponent.getWorldX() - (screenWidth * 0.5f), mGridView.getWidth(),
                    screenMargin, 0, rightOffset, 0);

            // Check if we can position the folder above the home screen icon
            float closedFolderTop = closedIconComponent.getWorldY(mScene) - closedFolderHeight * 0.1f -
                    closedFolderHeight * 0.5f;
            float closedFolderBottom = closedIconComponent.getWorldY(mScene) + closedFolderHeight * 0.3f +
                    closedFolderHeight * 0.5f;
            // The y values are measured from the screen center, growing downward. For example,
            // take H = 1920, a folder height of 800, a margin of 40, a top offset of 0 and an icon
            // top of -100. This gives topSpace = 960 - 800 - 40 - 100 = 20, so the folder goes
            // above the icon at y = -900.
            float topSpace = ((screenHeight * 0.5f) - mFolderView.getHeight() - screenMargin) +
                    closedFolderTop - DisplayData.getTopOffset();

            float bottomSpace = ((screenHeight * 0.5f) - mFolderView.getHeight() - screenMargin) -
                    closedFolderBottom - DisplayData.getBottomOffset();

            // If the folder fits neither above nor below the icon, it is pinned to the top of the
            // usable area and may cover the icon.
            float y = DisplayData.getTopOffset() + screenMargin - (screenHeight * 0.5f);

            if (topSpace > 0) {
                y = closedFolderTop - mFolderView.getHeight();
            } else if (bottomSpace > 0) {
                y = closedFolderBottom;
            }

            mHeaderView.setWidth(mFolderView.getWidth());
            mFolderView.setX(x);
            mFolderView.setY(y);

            Layouter.place(mHeaderView, 0.5f, 0, mFolderView, 0.5f, 0f);
            Layouter.place(mGridView, 0.5f, 0f, mHeaderView, 0.5f, 1f);

            // Snapping follows placement so that the header and grid land on whole pixels.
            Layouter.snapToPixel(mHeaderView, 0.5f, 0.5f);
            Layouter.snapToPixel(mGridView, 0.5f, 0.5f);

            // Each layout returns the grid to its initial scroll position.
            mGridView.resetScrollPostion();
        }
    }

    /**
     * Opens the folder and fades in the contents.
     * @param closedView The closed folder view. The view is hidden during the open animation.
     */
    public void open(Component closedView) {
        mIsClosed = false;
        mClosedFolderView = closedView;
        mClosedFolderView.setVisible(false);
        mHeaderView.resetState();
        mFolderView.setScaling(1f);
        mFolderView.setDescendantAlpha(1);

        // setSize relays out the grid. Item animations are off during this call so items snap to
        // their new slots instead of animating there.
        enableItemAnimations(false);
        setSize(mScene.getWidth(), mScene.getHeight());
        enableItemAnimations(true);

        // The folder stays hidden until the open animation shows it at start, so no frame shows it
        // at full size first.
        mFolderView.setVisible(false); // Set to false for starting animation

        setVisible(true);

        // A close still running would otherwise finish after this open, and its callback would
        // hide the view and clear mClosedFolderView.
        mScene.removeTask(mCloseAnim);

        // This converts the icon's world position into mFolderView's parent coordinates. For
        // example, take a component at x = 10 with world x 110 and a target world x of 200: 10 +
        // 200 - 110 gives 100.
        getRelativePosition(mFolderView, mClosedFolderView.getWorldX(), mClosedFolderView.getWorldY(), mPos);

        // This must follow setSize, because the end position is the freshly laid-out folder
        // position.
        mOpenAnim.reset();
        mOpenAnim.setPosition(mPos.x, mPos.y, mFolderView.getX(), mFolderView.getY());
        mScene.addTask(mOpenAnim);
        mScene.invalidateComponent(this);
        mOpenAnimRunning = true;
    }

    /**
     * Closes the folder and fades out the contents. The closed view is shown at the end of the
     * animation.
     * @param animate Run close animation if true, else close without animation.
     */
    public void close(boolean animate) {

        // Repeated calls are no-ops until the folder is opened again.
        if (!mIsClosed) {
            mIsClosed = true;
            // If the closed icon cannot take focus, the last-focused record is cleared rather than
            // left pointing into the folder.
            if (!mKeyboardFocusManager.focus(mClosedFolderView)) {
                mKeyboardFocusManager.setLastFocused(null);
            }
            // The open is cut short here, so its running flag is cleared directly.
            mScene.removeTask(mOpenAnim);
            mOpenAnimRunning = false;
            getRelativePosition(mFolderView, mClosedFolderView.getWorldX(), mClosedFolderView.getWorldY(), mPos);

            if (animate) {
                float startAlpha = mFolderView.getAlpha();
                // The duration scales with the current alpha. A fully open folder closes in 200
                // ms, and one interrupted at alpha 0.4 closes in 80 ms.
                long duration = Math.round(startAlpha * 200.0f);
                mCloseAnim.reset();
                mCloseAnim.setPosition(mFolderView.getX(), mFolderView.getY(), mPos.x, mPos.y);
                mCloseAnim.setScaling(mFolderView.getScalingX(), 0.0f);
                mCloseAnim.setAlpha(startAlpha, 0.0f);
                // The alpha byte of mDimColor divided by DIM_ALPHA gives the dim position reached
                // so far, so the close starts from the current dim and does not jump back to full
                // dim. DIM_ALPHA is round(255 * 0.6) = 153. If the open stopped halfway the alpha
                // is 77, and 77 / 153 is about 0.5. The unsigned shift is needed because 153 << 24
                // sets the sign bit, and a signed shift would give a negative value.
                mCloseAnim.setDim((float) (mDimColor >>> 24) / DIM_ALPHA, 0.0f);
                mCloseAnim.setDuration(duration);
                mScene.addTask(mCloseAnim);

            } else {
                closeAnimationCallback();
            }
            mScene.invalidateComponent(this);
            // A pending locate is dropped so that it cannot apply after a later open, which does
            // not reset it.
            mDelayedLocateItem = null;
        }
    }

    /**
     * Called when the folder has closed.
     */
    private void closeAnimationCallback() {
        // The icon is shown again before the reference is cleared, because onDraw stops drawing it
        // once the reference is null.
        setVisible(false);
        mClosedFolderView.setVisible(true);
        mClosedFolderView = null;
        if (mListener != null) {
            mListener.onClose();
        }
    }

    public void setListener(OpenFolderViewListener listener) {
        mListener = listener;
    }

    @Override
    public void onSceneDraw(Scene scene, Canvas canvas) {
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(mDimColor);
        // Always make sure the icon is visible
        if (mClosedFolderView != null) {
            mClosedFolderView.setVisible(true);
            float worldX = mClosedFolderView.getWorldX();
            float worldY = mClosedFolderView.getWorldY();
            mClosedFolderView.drawAt(canvas, worldX, worldY);
            mClosedFolderView.setVisible(false);
        }
    }

    @Override
    public void onSceneSizeChanged(Scene scene, int oldW, int oldH, int w, int h) {
        enableItemAnimations(false);
        setSize(w, h);
        enableItemAnimations(true);
    }

    /**
     * Scrolls the grid view content in the given direction.
     * @param direction The direction to scroll, -1 for up and 1 for down.
     */
    public void scrollContent(int direction) {
        if (direction == -1) {
            mGridView.scrollContent(GridView.ScrollDirection.SCROLL_DIRECTION_UP);
        } else if (direction == 1) {
            mGridView.scrollContent(GridView.ScrollDirection.SCROLL_DIRECTION_DOWN);
        } else {
            Log.w(OpenFolderView.class.getSimpleName(), "Invalid scroll direction. Ignoring request.");
        }
    }

    /**
     * As the size of the view changes several times the position and size of the grid and folder
     * view must be updated.
     */
    public void layout() {
        updateOpenFolderSizeAndPosition();
    }

    /**
     * Locates the view displaying the given item and puts a wiggle effect on the item.
     * @param item The item to be located.
     */
    public void locateItem(Item item) {
        // While the open runs, only the most recent request is kept, and it is replayed when the
        // open finishes.
        if (mOpenAnimRunning) {
            mDelayedLocateItem = item;
        } else {
            PageItemView view = mGridView.getItemView(item);
            if (view != null) {
                mGridView.scrollTo(view);
                WiggleAnimation wiggle = new WiggleAnimation(view, 1.1f);
                mScene.addTask(wiggle);
            }
        }
    }

    /**
     * Cancels touch events for header and grid.
     */
    public void cancelItemPressed() {
        mScene.cancelTouch(this);
    }

    /**
     * Sets the grid view adapter for this open folder.
     * @param adapter The adapter for the grid view.
     */
    public void setAdapter(OpenFolderAdapter adapter) {
        // The old adapter is unregistered first so that it no longer notifies this view. A null
        // adapter clears the grid and leaves the label as it is.
        if (mAdapter != null) {
            mAdapter.unregisterFolderDataObserver(this);
        }

        mAdapter = adapter;
        mGridView.setAdapter(adapter);

        if (mAdapter != null) {
            setLabel(adapter.getFolderName());
            mAdapter.registerFolderDataObserver(this);
        }
    }

    /**
     * Reloads the content of the folder grid from the current adapter, if any.
     */
    public void reloadViewContent() {
        if (mAdapter != null) {
            mAdapter.notifyContentChanged();
        }
    }

    /**
     * Changes the label of the folder.
     * @param label The folder label.
     */
    public void setLabel(String label) {
        // A null label is ignored, and an unchanged label skips the relayout.
        if (label != null && !label.equals(mLabel)) {
            mLabel = label;
            mHeaderView.setLabel(label);
            Layouter.place(mHeaderView, 0.5f, 1, mGridView, 0.5f, 0f);
        }
    }

    /**
     * The view holding the header and grid of the open folder. When accessibility is enabled,
     * hovering outside of it announces that tapping will close the folder.
     */
    private class FolderView extends TouchArea {
        private boolean mIgnoreHoverEvent = false;

        public FolderView(Scene scene) {
            super(scene);
        }

        @Override
        public boolean onTouch(int action, boolean inside, float x, float y, MotionEvent event) {
            // Touches are never consumed by the folder background.
            return false;
        }

        @Override
        public boolean onHover(int action, boolean inside, float x, float y, MotionEvent event) {
            final Accessibility accessibility = mScene.getAccessibility();
            if (accessibility.isEnabled()) {
                if (action == 17) {
                    mIgnoreHoverEvent = false;
                }
                // The announcement is sent once each time hover leaves the folder. It is re-armed
                // only when an action 17 event arrives.
                if (!inside && !mIgnoreHoverEvent) {
                    accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                            mScene.getContext().getString(R.string.home_accessibility_folder_tapped_to_be_closed));
                    mIgnoreHoverEvent = true;
                }
            }
            return false;
        }

        @Override
        public void setPosition(float x, float y) {
            // Every move of the folder view refreshes the grid's culling area, including moves
            // made by the open and close animations.
            super.setPosition(x, y);
            mGridView.updateCullingArea();
        }

        @Override
        public void setX(float x) {
            super.setX(x);
            mGridView.updateCullingArea();
        }

        @Override
        public void setY(float y) {
            super.setY(y);
            mGridView.updateCullingArea();
        }
    }

    @Override
    public void onFolderNameChanged(String newTitle) {
        setLabel(mAdapter.getFolderName());
    }

    @Override
    public void onBelowMinimumNumberOfFolderItems() {
        // When the folder drops below its minimum item count, it closes at once without animation.
        close(false);
    }

    public float getGridHeight() {
        return mGridView.getHeight();
    }

    public int getNumberOfColumns() {
        return mGridView.getNumberOfColumns();
    }

    /**
     * Returns the index of the item that is located on the given screen location.
     *
     * @param gridPosition The position in grid coordinate.
     * @return The item index.
     */
    public int getItemIndexAtScreenLocation(float[] gridPosition) {
        // Only two-element positions are accepted; any other length throws.
        if (gridPosition.length == 2) {
            return mGridView.getItemIndex(mGridView.getCol(gridPosition[0]),
                    mGridView.getRow(gridPosition[1]));
        } else {
            throw new IllegalArgumentException("Coordinates must be of size == 2");
        }
    }

    /**
     * Returns the fraction of the view the given position is located on.
     * @param gridPosition The position in grid coordinate.
     * @return fraction between 0-1
     */
    public float getItemViewFraction(float[] gridPosition) {
        if (gridPosition.length == 2) {
            return mGridView.getcolumnFraction(gridPosition[0]);
        } else {
            // Unlike the index lookup, a wrong length returns -1 here instead of throwing.
            return -1;
        }
    }

    /**
     * Sets whether this folder should show the delete button.
     */
    public void setShowDeleteButton(boolean show) {
        mHeaderView.setShowDeleteButton(show);
    }

    public void setShowEditIcon(boolean show) {
        mHeaderView.setShowEditIcon(show);
    }

    /**
     * Enables/Disables the item animations for this view, default is enabled.
     * @param enabled True if item animations should be enabled.
     */
    public void enableItemAnimations(boolean enabled) {
        mGridView.enableItemAnimations(enabled);
    }

    @Override
    public void onSceneCreated(Scene scene, int width, int height) {
    }

    @Override
    public void onConfigurationChanged(Scene scene, Configuration newConfig) {
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        updateOpenFolderSizeAndPosition();
        // The scene is invalidated only while the view is visible.
        if (isVisible()) {
            mScene.invalidate();
        }
    }

    /**
     * A simple animation controlling the dim color of the background.
     */
    private class DimAnimation extends Animation {
        @Override
        public void onUpdate(float position, float delta) {
            // Only the top byte is set, so the color is black with alpha from 0 to 153. For
            // example, position 0.5 gives round(76.5) = 77, which is 0x4D000000.
            mDimColor = Math.round(DIM_ALPHA * position) << 24;
        }
    }

    /**
     * The open folder animation.
     */
    private class FolderOpenAnimation extends ComponentAnimation {
        public FolderOpenAnimation(Component component, long duration) {
            super(component, duration);
            setInterpolator(HomeAnimationUtils.getDecelerateInterpolator());
            setScaling(0, 1);
            setAlpha(0, 1);
            setDescendantAlpha(0, 1);
            setVisibleOnStart(true);
            addAnimation(new DimAnimation());
            addListener(new Animation.Listener() {
                @Override
                public void onStart(Animation animation) {}

                @Override
                public void onFinish(Animation animation) {
                    mOpenAnimRunning = false;
                    if (mDelayedLocateItem != null) {
                        locateItem(mDelayedLocateItem);
                        mDelayedLocateItem = null;
                    }
                    if (mListener != null) {
                        mListener.onOpen();
                    }
                }
            });
        }
    }

    /**
     * The close folder animation.
     */
    private class FolderCloseAnimation extends ComponentAnimation {
        private final int mAnimDim;

        public FolderCloseAnimation(Component component, long duration) {
            super(component, duration);
            setInterpolator(HomeAnimationUtils.getAccelerateInterpolator());
            // These defaults are overridden on every animated close so that the close starts from
            // the folder's current scale, alpha and dim.
            setScaling(1, 0);
            setAlpha(1, 0);
            setDescendantAlpha(1, 0);
            setInvisibleOnEnd(true);
            mAnimDim = addAnimation(new DimAnimation().setRange(1, 0));
            addListener(new Animation.Listener() {
                @Override
                public void onStart(Animation animation) {}

                @Override
                public void onFinish(Animation animation) {
                    closeAnimationCallback();
                }
            });
        }

        public Animation getDim() {
            return getAnimation(mAnimDim);
        }

        public void setDim(float from, float to) {
            getDim().setRange(from, to);
        }
    }

    /**
     * Interface definition for callbacks to be invoked by an {@link OpenFolderView}.
     */
    public interface OpenFolderViewListener {

        /**
         * Callback method to be invoked when the open folder view is done opening.
         */
        void onOpen();

        /**
         * Callback method to be invoked when the open folder view is done closing.
         */
        void onClose();

        /**
         * Callback method to be invoked when the label is clicked.
         */
        void onLabelClicked();

        /**
         * Callback method to be invoked when the delete button is clicked.
         */
        void onDeleteClicked();
    }

}
