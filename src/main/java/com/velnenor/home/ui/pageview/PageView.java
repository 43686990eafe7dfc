package com.velnenor.home.ui.pageview;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.Typed;
import com.velnenor.home.data.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * The base class for a view which is on the desktop.
 */
public class PageView extends Component implements Scene.LifeCycleListener, Scene.Touchable.Dispatcher {

    /**
     * Fixed at construction; only getPagePosition() varies, by adding the animation offset.
     */
    private final int mIndex;

    /*
     * The top of this Component is at 0,0 and it grows downwards, this makes layering a lot
     * easier.
     */
    private final Component mContent;

    private final Typed.Group<PageItemView> mPageItems;

    /**
     * Starts true. It gates drawing and touch and hover dispatch. Only setOnScreen() changes it,
     * and each change runs the item start/resume or pause/stop calls.
     */
    private boolean mOnScreen;

    /**
     * Zero until setPagePositionOffset() is called, so getPagePosition() equals the page index by
     * default.
     */
    private float mPositionOffset;

    private PageItemViewAddedListener mPageItemViewAddedListener;

    public interface PageItemViewAddedListener {
        void onPageItemViewAdded(PageItemView itemView, PageView pageView);
    }

    public PageView(Scene scene, int index) {
        super(scene);

        mIndex = index;
        mOnScreen = true;

        setCullingEnabled(true);

        Component content = new Component(scene);
        content.setName("Content");
        content.setCameraProjection(2);
        addChild(content);

        mContent = content;

        // Items sit in a group under mContent rather than directly under this page, so
        // getContent() reaches them.
        mPageItems = new Typed.Group<PageItemView>(scene, PageItemView.class);
        mPageItems.setName("PageItems");
        content.addChild(mPageItems);

        setKeepUpdatedTransformMatrix(true);
    }

    /**
     * Adds a {@link PageItemView} to the view for items on a page.
     *
     * @param pageItemView Child to be added.
     */
    public void add(PageItemView pageItemView) {
        // The listener runs after the child is attached, so the callback already sees the view in
        // this page.
        mPageItems.addChild(pageItemView);
        if (mPageItemViewAddedListener != null) {
            mPageItemViewAddedListener.onPageItemViewAdded(pageItemView, this);
        }
    }

    @Override
    public void draw(Canvas canvas, float absX, float absY, DrawingState drawingState) {
        // An off-screen page skips drawing itself and all its children, whatever their visibility.
        if (mOnScreen) {
            super.draw(canvas, absX, absY, drawingState);
        }
    }

    public void ensureAllPageItemsAreVisible() {
        int count = mPageItems.getNbrChildren();
        for (int i = 0; i < count; i++) {
            PageItemView pageItemView = mPageItems.getChild(i);
            pageItemView.setVisible(true);
        }
    }

    /**
     * Get all PageItemViews for this PageView.
     *
     * @return The list of PageItemView's.
     */
    public List<PageItemView> getAllItemViews() {
        int count = mPageItems.getNbrChildren();
        // A new list each call, so changing it does not change the page's children.
        List<PageItemView> allCells = new ArrayList<PageItemView>(count);
        for (int i = 0; i < count; i++) {
            allCells.add(mPageItems.getChild(i));
        }
        return allCells;
    }

    public Component getContent() {
        return mContent;
    }

    /**
     * Gets the {@link PageItemView} corresponding to the {@link Item}.
     *
     * @param item the {@link Item} for which the {@link PageItemView} should be returned.
     * @return The {@link PageItemView} corresponding to the {@link Item}.
     */
    public PageItemView getItem(Item item) {
        // A null item returns null without scanning.
        return item == null ? null : getItemView(item.getUniqueId());
    }

    /**
     * Gets the {@link PageItemView} related to the item with the provided itemId. Returns null if
     * there is no item with that id.
     *
     * @param itemId The id of the item.
     * @return The {@link PageItemView} corresponding to the {@link Item}.
     */
    public PageItemView getItemView(long itemId) {
        // Linear scan where the first match wins. Every child's getItem() must be non-null.
        int count = mPageItems.getNbrChildren();
        for (int i = 0; i < count; i++) {
            PageItemView pageItemView = mPageItems.getChild(i);
            if (itemId == pageItemView.getItem().getUniqueId()) {
                return pageItemView;
            }
        }
        return null;
    }

    /**
     * Gets the number of {@link PageItemView}s this view contains.
     *
     * @return The current number of {@link PageItemView}s.
     */
    public int getNumberOfPageViewItems() {
        return mPageItems.getNbrChildren();
    }

    /**
     * Returns the index of this page.
     *
     * @return Index of the page.
     */
    public int getPageIndex() {
        return mIndex;
    }

    /**
     * Returns the index of this page. PageIndex + an offset which represents the current page
     * position to account for that this page can be translated while animating.
     *
     * @return Page position, updated by translation animations.
     */
    public float getPagePosition() {
        return mIndex + mPositionOffset;
    }

    /**
     * Overridden to suppress propagation of the call.
     */
    @Override
    public void onConfigurationChanged(Scene scene, Configuration config) {
        // NOP
    }

    public void onDefocus() {
        int count = mPageItems.getNbrChildren();
        for (int i = 0; i < count; i++) {
            PageItemView pageItemView = mPageItems.getChild(i);
            pageItemView.defocus();
        }
    }

    /**
     * Cleans up all the desktop item views in the desktop page view.
     * <p>
     * Each desktop item view will be clean up and destroyed, hence the desktop page view should
     * be considered invalid after this call.
     */
    public void onDestroy() {
        // The count is read once, so destroy() must not detach views from mPageItems during the
        // loop. The group is cleared only after every view is destroyed.
        int count = mPageItems.getNbrChildren();
        for (int i = 0; i < count; i++) {
            PageItemView cell = mPageItems.getChild(i);
            cell.destroy();
        }
        mPageItems.clearAllDescendants();
    }

    /**
     * Releases all resources in all the desktop item views in the desktop page view.
     */
    public void onDetach() {
        // Views are released but stay children of this page.
        int count = mPageItems.getNbrChildren();
        for (int i = 0; i < count; i++) {
            PageItemView pageItemView = mPageItems.getChild(i);
            pageItemView.release();
        }
    }

    @Override
    public boolean onDispatchHoverEvent(MotionEvent event) {
        // When off screen, hover events are not passed to children and are reported as not
        // consumed.
        return mOnScreen && mScene.dispatchHoverEventToChildren(this, event);
    }

    @Override
    public boolean onDispatchTouchEvent(MotionEvent touchEvent) {
        // Same gate as hover: an off-screen page never consumes touches.
        return mOnScreen && mScene.dispatchTouchEventToChildren(this, touchEvent);
    }

    public void onFocus() {
        int count = mPageItems.getNbrChildren();
        for (int i = 0; i < count; i++) {
            PageItemView pageItemView = mPageItems.getChild(i);
            pageItemView.focus();
        }
    }

    public void onPause() {
        int count = mPageItems.getNbrChildren();
        for (int i = 0; i < count; i++) {
            PageItemView pageItemView = mPageItems.getChild(i);
            pageItemView.pause();
        }
    }

    public void onRemove() {
        int count = mPageItems.getNbrChildren();
        for (int i = 0; i < count; i++) {
            PageItemView pageItemView = mPageItems.getChild(i);
            pageItemView.remove();
        }
    }

    public void onResume() {
        int count = mPageItems.getNbrChildren();
        for (int i = 0; i < count; i++) {
            PageItemView pageItemView = mPageItems.getChild(i);
            pageItemView.resume();
        }
    }

    @Override
    public void onSceneCreated(Scene scene, int width, int height) {
        // NOP
    }

    @Override
    public void onSceneDraw(Scene scene, Canvas canvas) {
        // NOP
    }

    @Override
    public void onSceneSizeChanged(Scene scene, int oldw, int oldh, int w, int h) {
        // NOP
    }

    public void onStart() {
        int count = mPageItems.getNbrChildren();
        for (int i = 0; i < count; i++) {
            PageItemView pageItemView = mPageItems.getChild(i);
            pageItemView.start();
        }
    }

    public void onStop() {
        int count = mPageItems.getNbrChildren();
        for (int i = 0; i < count; i++) {
            PageItemView pageItemView = mPageItems.getChild(i);
            pageItemView.stop();
        }
    }

    /**
     * Releases all desktop item views of this page into the adapter for later reuse.
     * <p>
     * Each desktop item view will be changed to not have a parent and added to the specified
     * adapter.
     */
    public void release(PageViewAdapter pageViewAdapter) {
        // Views must stay in the group until each one is handed to the adapter. Clearing
        // afterwards drops this page's references to them.
        int count = mPageItems.getNbrChildren();
        for (int i = 0; i < count; i++) {
            PageItemView pageItemView = mPageItems.getChild(i);
            pageViewAdapter.releaseView(pageItemView);
        }
        mPageItems.clearAllDescendants();
    }

    /**
     * Removes all child cells this object have.
     */
    public void removeAllItems() {
        // Unlike onDestroy() and release(), the views are neither destroyed nor handed to an
        // adapter.
        mPageItems.clear();
    }

    /**
     * Sets if the content should be visible or not.
     *
     * @param visible True if the content is visible
     */
    public void setContentVisible(boolean visible) {
        mContent.setVisible(visible);
    }

    /**
     * Sets the page on screen or not. When a page is not on screen it does not draw.
     *
     * @param onScreen True if the page is on screen, otherwise false
     */
    public void setOnScreen(boolean onScreen) {
        // Acts only on a real change, so repeated calls never double the lifecycle calls. Start
        // runs before resume, and pause before stop.
        if (onScreen && !mOnScreen) {
            mOnScreen = true;
            onStart();
            onResume();
        } else if (!onScreen && mOnScreen) {
            mOnScreen = false;
            onPause();
            onStop();
        }
    }

    public void setPageItemViewAddedListener(PageItemViewAddedListener pageItemViewAddedListener) {
        mPageItemViewAddedListener = pageItemViewAddedListener;
    }

    /**
     * Sets the current position for the page. This is added to the page index when animating to
     * get the correct scrolling behavior.
     *
     * @param pagePositionOffset The current page position.
     */
    public void setPagePositionOffset(float pagePositionOffset) {
        // Example: page index 2 with an offset of -0.5 gives a page position of 1.5.
        mPositionOffset = pagePositionOffset;
    }
}
