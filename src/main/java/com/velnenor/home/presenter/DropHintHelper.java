package com.velnenor.home.presenter;

import android.graphics.Bitmap;

import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.desktop.HintView;
import com.velnenor.home.model.Model;
import com.velnenor.home.presenter.view.IconLabelView;
import com.velnenor.home.transfer.Transferable;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewFactory;
import com.velnenor.home.ui.pageview.PageView;
import com.velnenor.home.ui.pageview.PageViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Helper class for handling transfer hints in a page.
 */
public class DropHintHelper {

    /**
     * The location starts as a placeholder, so the first hint finds no previous hint to hide. It
     * is updated in place with set(), never replaced.
     */
    private final ItemLocation mHintLocation = new ItemLocation(Integer.MIN_VALUE, -1);
    /**
     * The keys are private copies of locations. Several hints can exist at once while older ones
     * animate out.
     */
    private final HashMap<ItemLocation, HintView> mHintViews = new HashMap<ItemLocation, HintView>();
    private final ArrayList<HintView> mHintViewPool = new ArrayList<HintView>();
    private final PageItemViewFactory mViewFactory;
    private final Model mModel;
    private final String mPageViewName;

    private Bitmap mDropHintBitmap;
    private PageViewGroup mPageViewGroup;
    private Scene mScene;

    private boolean mRecycleViews;

    private int mHintWidth;
    private int mHintHeight;
    private float mHintImageX;
    private float mHintImageY;
    /**
     * When an out animation ends, the hint is removed from the map and recycled. This makes the
     * location free for a new hint.
     */
    private final HintView.HintAnimationListener mHintAnimListener = new HintView.HintAnimationListener() {

        @Override
        public void onOutAnimationFinish(HintView hint) {
            mHintViews.values().remove(hint);
            recycleView(hint);
        }
    };

    /**
     * Create the helper class.
     *
     * @param model The data model of Home
     * @param viewFactory A factory for creating views for various transferable items.
     * @param pageViewName The name of the page view.
     */
    public DropHintHelper(Model model, PageItemViewFactory viewFactory, String pageViewName) {
        mModel = model;
        mViewFactory = viewFactory;
        mPageViewName = pageViewName;
    }

    /**
     * Calculate the position of the icon in the hint by creating a temporary view and do
     * layout on it.
     * @param item The transferable item to create a view for.
     */
    private void calculateIconPosition(Item item) {
        // The page view name is switched temporarily so the factory builds the view as it would
        // appear on this page. The original name is restored right after.
        String oldPageViewName = item.getPageViewName();
        item.setPageViewName(mPageViewName);

        PageItemView pageItemView = mViewFactory.createPageItemView(
                item, mModel.getResource(item), mScene, null);

        item.setPageViewName(oldPageViewName);

        // The label is cleared so that layout positions only the icon within a cell of the hint's
        // size.
        if (pageItemView instanceof IconLabelView) {
            ((IconLabelView)pageItemView).setLabel("");
            ((IconLabelView)pageItemView).setSize(mHintWidth, mHintHeight);
            ((IconLabelView)pageItemView).onLayout(mHintWidth, mHintHeight);
            Image image = ((IconLabelView)pageItemView).getImage();
            mHintImageX = image.getX();
            mHintImageY = image.getY();
        } else {
            // Views that are not icon-and-label views get the image placed at the origin.
            mHintImageX = 0;
            mHintImageY = 0;
        }
    }

    /**
     * Check if a hint is showing in the specified view.
     *
     * @param hint The hint view to test.
     * @return True if the hint is visible.
     */
    private boolean isHintShowing(HintView hint) {
        return hint != null && hint.isVisible();
    }

    /**
     * Get a view for the hint. Either a recycled view from the pool, or create a new one.
     *
     * @return A view for the hint.
     */
    private HintView obtainView() {
        int size = mHintViewPool.size();
        if (size > 0) {
            // Taking the view from the end avoids shifting the rest of the list.
            return mHintViewPool.remove(size - 1);
        }
        return new HintView(mScene, mHintWidth, mHintHeight);
    }

    /**
     * Recycle a hint view and put it in the pool.
     *
     * @param hintView view to recycle.
     */
    private void recycleView(HintView hintView) {
        // The view is always reset and detached. It is pooled only while recycling is enabled,
        // that is, between setupHint and stopHinting.
        hintView.reset();
        hintView.removeFromScene();
        if (mRecycleViews) {
            mHintViewPool.add(hintView);
        }
    }

    /**
     * Hide any current hint at the specified location.
     *
     * @param location The location for which to hide the hint.
     */
    public void hideHint(ItemLocation location) {
        HintView hintView = mHintViews.get(location);
        if (hintView != null) {
            hintView.animateOut();
        }
    }

    /**
     * Show and/or update a hint for the specified location.
     *
     * @param location The hint location.
     * @param centerX The hint center x position.
     * @param centerY The hint center y position.
     * @param width The width of the view (not the hint).
     * @param height The height of the view (not the hint).
     */
    public void hint(ItemLocation location, float centerX, float centerY, float width, float height) {
        HintView hintView = mHintViews.get(location);
        if (hintView == null) {
            // Without a current page view, no hint is created and the rest of this call does
            // nothing.
            PageView pageView = mPageViewGroup.getCurrentPageView();
            if (pageView != null) {
                // obtainView depends on mHintWidth and mHintHeight, so setupHint must have been
                // called first.
                hintView = obtainView();
                hintView.setBitmap(mDropHintBitmap);
                hintView.setAnimationListener(mHintAnimListener);
                hintView.getImage().setX(mHintImageX);
                hintView.getImage().setY(mHintImageY);

                pageView.addChild(hintView);
                // Must copy location.
                mHintViews.put(ItemLocation.copy(location), hintView);
            }
        }
        if (hintView != null) {
            hintView.setPosition(centerX, centerY, width, height);
            hintView.setVisible(true);
            // Calling this again for a location that is already hinted only updates its position
            // and replays the in animation.
            hintView.animateIn();

            // When the hint moves to a new location, the hint at the previous location is animated
            // out.
            if (!location.equals(mHintLocation)) {
                // Hide old hint.
                hideHint(mHintLocation);
                mHintLocation.set(location);
            }
        }
    }

    /**
     * Check if there is a hint showing at the specified location.
     *
     * @param location The location to check.
     * @return True if a hint is indicating at the location. False otherwise.
     */
    public boolean isHintingAtLocation(ItemLocation location) {
        return isHintShowing(mHintViews.get(location));
    }

    /**
     * Set current active view.
     * @param pageViewGroup the pageViewGroup to make active.
     */
    public void setView(PageViewGroup pageViewGroup) {
        mPageViewGroup = pageViewGroup;
        mScene = pageViewGroup.getScene();
    }

    /**
     * Setup values for the hint when a drag or internal drag is started.
     *
     * @param transferable The item that is being dragged.
     * @param width The width of the view (not the image).
     * @param height The height of the view (not the image).
     */
    public void setupHint(Transferable transferable, int width, int height) {
        mHintWidth = width;
        mHintHeight = height;
        // Recycling is switched back on here after a stopHinting call.
        mRecycleViews = true;

        // The icon offset is computed only when the bitmap holds just the icon. Otherwise the
        // image fills the hint from the origin.
        if (transferable.bitmapContainsIconOnly()) {
            calculateIconPosition(transferable.getItem());
        } else {
            mHintImageX = 0;
            mHintImageY = 0;
        }
        mDropHintBitmap = transferable.getDropHintBitmap();
    }

    /**
     * Hide any hint and clear all resources. Do not recycling or reuse this instance if you call
     * this method.
     * @param animate animate the hints out or not.
     */
    public void stopHinting(boolean animate) {
        // Animated hints finish through the animation listener. Because recycling is switched off
        // below, those views are detached without being pooled. Hints hidden without animation are
        // made invisible and detached right away.
        for (HintView view : mHintViews.values()) {
            if (animate) {
                view.animateOut();
            } else {
                view.setVisible(false);
                view.removeFromScene();
            }
        }
        mRecycleViews = false;
        // The map and the pool are emptied, so the next drag starts with fresh views.
        mHintViews.clear();
        mHintViewPool.clear();
        mDropHintBitmap = null;
    }
}
