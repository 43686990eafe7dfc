package com.velnenor.home.desktop;

import android.graphics.Rect;

import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.bitmap.StaticBitmaps;
import com.velnenor.home.resources.ResourceManager;
import com.velnenor.home.ui.pageview.PageItemView;
import com.xmarshmallow.home.R;

/**
 * A component that displays page view background and in edit mode, its associated
 * select home page view and delete page button.
 */
public class DesktopPageView extends BackplatePageView {

    /**
     * Button for deleting the page.
     */
    protected final DeletePageButton mDeletePageButton;

    /**
     * Focus holder shown when the page view has no items.
     */
    protected final AccessibleButton mEmptyPageViewFocusHolder;

    /**
     * View for selecting this page as home page.
     */
    protected final SelectHomePageView mSelectHomePageView;

    /** Indicate whether the scroll backplate animation is running. */
    private boolean mScrollBackplateAnimationRunning = false;

    /** Animates the scroll backplate. */
    private ComponentAnimation mScrollBackplateAnimation;

    /** Backplate scroll. */
    private NinePatchImage mScrollBackplate;

    /**
     * Creates a desktop page view.
     *
     * @param scene The {@link com.velnenor.flix.components.Scene} in which this component is used.
     * @param id The id of the page.
     * @param pageViewWidth The width of the page.
     * @param pageViewHeight The height of the page.
     * @param backplateHeightRatio The ratio of page height to use for the backplate.
     * @param backplateYOffset The offset to apply to the backplate, relative center.
     */
    public DesktopPageView(final Scene scene, final int id, final float pageViewWidth, final float pageViewHeight,
            final float backplateHeightRatio, final float backplateYOffset) {
        // The page background is built from the desktop_pane nine-patch and becomes the backplate.
        super(scene, id, createNinePatchImage(scene, R.drawable.desktop_pane));

        setName("Desktop page view");

        final NinePatchImage backplate = getBackplate();
        // The backplate is as wide as the page but only part of its height, e.g. height 1000 with
        // ratio 0.8 gives 800.
        backplate.setContentSize(pageViewWidth, pageViewHeight * backplateHeightRatio);
        backplate.setName("Desktop page view backplate");
        // Centered on the page first, then shifted vertically by backplateYOffset.
        Layouter.place(backplate, 0.5f, 0.5f, this, 0.5f, 0.5f);
        backplate.move(0, backplateYOffset);

        mSelectHomePageView = new SelectHomePageView(scene, false);
        mSelectHomePageView.setVisible(false);
        getContent().addChild(mSelectHomePageView);
        // Anchored to the backplate's top-left corner, so the backplate must be sized and placed
        // first.
        Layouter.place(mSelectHomePageView, 0, 0, backplate, 0, 0);

        mDeletePageButton = new DeletePageButton(scene);
        mDeletePageButton.setVisible(false);
        getContent().addChild(mDeletePageButton);

        // Covers the whole page and takes no touches; it is visible only while the page has no
        // items.
        mEmptyPageViewFocusHolder = new AccessibleButton(scene, pageViewWidth, pageViewHeight);
        mEmptyPageViewFocusHolder.setTouchEnabled(false);
        updateEmptyPageViewHolderVisibility();
        mEmptyPageViewFocusHolder.setName("Empty page view focus holder");
        getContent().addChild(mEmptyPageViewFocusHolder);

        // Aligned to the backplate's top-right corner.
        Layouter.place(mDeletePageButton, 1f, 0f, backplate, 1f, 0f);
    }

    private static NinePatchImage createNinePatchImage(Scene scene, int resourceId) {
        ResourceManager mgr = HomeApplication.getResourceManager(scene.getContext());
        final Rect padding = new Rect();
        return new NinePatchImage(scene, StaticBitmaps.getNinePatchBitmap(mgr, resourceId, padding), padding);
    }

    /**
     * Created on first use by showScrollBackplate and starts fully transparent. addChildAfter puts
     * it directly after the backplate among the content's children.
     */
    private void createScrollBackplate() {
        mScrollBackplate =
                createNinePatchImage(mScene, R.drawable.desktop_scroll_backplate);
        mScrollBackplate.setContentSize(getWidth(), getHeight());
        mScrollBackplate.setAlpha(0f);
        getContent().addChildAfter(getBackplate(), mScrollBackplate);
        Layouter.place(mScrollBackplate, 0.5f, 0.5f, this, 0.5f, 0.5f);

        mScrollBackplateAnimation = new ComponentAnimation(mScrollBackplate);
        mScrollBackplateAnimation.addListener(new Animation.Listener.Adapter() {
            @Override
            public void onFinish(final Animation animation) {
                // Lets the next show or hide call know that no task needs removing.
                mScrollBackplateAnimationRunning = false;
            }
        });
    }

    private boolean isPageViewEmpty() {
        return getNumberOfPageViewItems() == 0;
    }

    private void updateEmptyPageViewHolderVisibility() {
        if (isPageViewEmpty()) {
            mEmptyPageViewFocusHolder.setVisible(true);
        } else {
            mEmptyPageViewFocusHolder.setVisible(false);
        }
    }

    /**
     * The focus holder visibility is refreshed after every add, so it hides once the first item
     * arrives.
     */
    @Override
    public void add(PageItemView pageItemView) {
        super.add(pageItemView);
        updateEmptyPageViewHolderVisibility();
    }

    /**
     * Stops any running fade, then fades from the current alpha to 0 over duration. Nothing
     * happens if the scroll backplate was never created or is already transparent.
     */
    public void hideScrollBackplate(long duration) {
        if (mScrollBackplateAnimationRunning) {
            mScene.removeTask(mScrollBackplateAnimation);
        }
        if (mScrollBackplate != null) {
            float alpha = mScrollBackplate.getAlpha();
            if (alpha != 0f) {
                mScrollBackplateAnimation.reset();
                mScrollBackplateAnimation.setDuration(duration);
                mScrollBackplateAnimation.setAlpha(alpha, 0f);
                mScene.addTask(mScrollBackplateAnimation);
                mScrollBackplateAnimationRunning = true;
            }
        }
    }

    /**
     * With all items gone, the focus holder becomes visible again.
     */
    @Override
    public void removeAllItems() {
        super.removeAllItems();
        updateEmptyPageViewHolderVisibility();
    }

    @Override
    public void setBackplateAlpha(final float alpha) {
        // Passes the backplate alpha to the buttons' descendants. setButtonsAlpha sets the
        // buttons' own alpha.
        super.setBackplateAlpha(alpha);
        mSelectHomePageView.setDescendantAlpha(alpha);
        mDeletePageButton.setDescendantAlpha(alpha);
    }

    public void setButtonsAlpha(float alpha) {
        mSelectHomePageView.setAlpha(alpha);
        mDeletePageButton.setAlpha(alpha);
    }

    /**
     * Shows the page view backplate scroll background animation.
     */
    public void showScrollBackplate() {
        // A running fade is removed so the new one starts from the current alpha rather than
        // running alongside it.
        if (mScrollBackplateAnimationRunning) {
            mScene.removeTask(mScrollBackplateAnimation);
        } else if (mScrollBackplate == null) {
            createScrollBackplate();
        }

        mScrollBackplateAnimation.reset();
        // Fades in to full opacity with a fixed duration of 50.
        mScrollBackplateAnimation.setDuration(50);
        mScrollBackplateAnimation.setAlpha(mScrollBackplate.getAlpha(), 1f);
        mScene.addTask(mScrollBackplateAnimation);
        mScrollBackplateAnimationRunning = true;
    }

    /**
     * Set the page size based on the provided parameters.
     * @param pageWidth The page width in pixels
     * @param pageHeight The page height in pixels
     * @param backplateHeightRatio The ratio of page height to use for the backplate
     * @param backplateYOffset The offset of backplate in pixels relative center
     */
    public void updatePageSize(final float pageWidth, final float pageHeight,
            final float backplateHeightRatio, final float backplateYOffset) {
        // Repeats the constructor's layout for a new page size. The select home page view and
        // delete button are placed after the backplate because they are anchored to it.
        final NinePatchImage backplate = getBackplate();
        backplate.setContentSize(pageWidth, pageHeight * backplateHeightRatio);
        Layouter.place(backplate, 0.5f, 0.5f, this, 0.5f, 0.5f);
        backplate.move(0, backplateYOffset);

        mEmptyPageViewFocusHolder.setSize(pageWidth, pageHeight);

        Layouter.place(mSelectHomePageView, 0, 0, backplate, 0, 0);

        Layouter.place(mDeletePageButton, 1f, 0f, backplate, 1f, 0f);

        // An existing scroll backplate is resized to the full page and made transparent again.
        if (mScrollBackplate != null) {
            mScrollBackplate.setContentSize(pageWidth, pageHeight);
            mScrollBackplate.setAlpha(0.0f);
            Layouter.place(mScrollBackplate, 0.5f, 0.5f, this, 0.5f, 0.5f);
        }
    }
}
