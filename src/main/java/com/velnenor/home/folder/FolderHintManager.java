package com.velnenor.home.folder;

import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.transfer.TransferView;
import com.velnenor.home.ui.pageview.PageItemView;

/**
 * Class that helps to overlay transfer views with folder icons.
 */
public abstract class FolderHintManager implements Runnable {
    private final Scene mScene;
    /**
     * On hover the folder scales from 1 to this factor, and on cancel from this factor back to 1.
     */
    private float mFolderHintScaleFactor;
    private PageItemView mPageItemView;
    private TransferView mTransferView;
    private final FolderHintCreator mFolderHintCreator;
    protected ComponentAnimation mHintAnimation;

    /**
     * Constructor for the page folder hint manager.
     * @param scene The flix scene
     * @param scaleFactor The default scaling of the folder icon animated from non-hover state to
     * hover state
     * @param userSettings settings of the user
     */
    public FolderHintManager(Scene scene, float scaleFactor, UserSettings userSettings) {
        mScene = scene;
        mFolderHintScaleFactor = scaleFactor;
        mFolderHintCreator = new FolderHintCreator(mScene, userSettings);
    }

    /**
     * Start an animation to highlight folder items.
     * @param pageItem The page item for which to show animation.
     * @param transferView The transfer view for the current drag operation.
     */
    public void animateFolder(PageItemView pageItem, TransferView transferView) {
        // Only folder targets are animated. For any other item, no transfer view or page item is
        // stored.
        if (pageItem.getItem() instanceof FolderItem) {
            final long duration = 200;
            ComponentAnimation folderHideAnimation = new ComponentAnimation(pageItem, duration);
            folderHideAnimation.setScaling(1, mFolderHintScaleFactor);
            pageItem.startAnimation(folderHideAnimation);
            mTransferView = transferView;
            mTransferView.animateTransferImage(true, duration);
            mPageItemView = pageItem;
        }
    }

    /**
     * Cancels the currently pending run.
     */
    public final void cancel() {
        // The pending run is removed first, so a queued hint cannot be created after cancel.
        removeCallbacks(this);
        if (mHintAnimation != null) {
            mScene.removeTask(mHintAnimation);
            mHintAnimation = null;
        }

        // The folder scales back from the factor to 1 before the state is cleared. Clearing the
        // state lets a later createHint for the same item run again.
        if (mPageItemView != null) {
            mPageItemView.cancelAnimation();

            final long duration = 200;
            if (mTransferView != null) {
                mTransferView.animateTransferImage(false, duration);
            }

            if (mPageItemView.getItem() instanceof FolderItem) {
                ComponentAnimation folderHideAnimation =
                        new ComponentAnimation(mPageItemView, duration);
                folderHideAnimation.setScaling(mFolderHintScaleFactor, 1);
                mPageItemView.startAnimation(folderHideAnimation);
            }

            mPageItemView = null;
        }
    }

    /**
     * Post the creation of a clone image to be used to overlay the
     * PageItemView when a transfer view hovers.
     * @param pageItem The page item that we are hovering.
     * @param transferView The transfer view that is hovering the item
     */
    public void createHint(PageItemView pageItem, TransferView transferView) {
        // Hovering the item that is already current posts nothing, so the 50 ms delay is not
        // restarted.
        if (pageItem != null && pageItem != mPageItemView) {
            reset();

            mPageItemView = pageItem;
            mTransferView = transferView;
            // The hint itself is built in run(), 50 ms after the hover begins.
            postDelayed(this, 50);
        }
    }

    /**
     * Return the id of the hidden item
     * @return the id of the hidden item
     */
    protected abstract long getHiddenItemId();

    /**
     * Move to the current page
     */
    protected abstract void moveToCurrentPage();

    /**
     * Position the folder hint image where the hover animation is displayed
     * @param hintImage The image to position
     * @param itemId The id of the item
     */
    protected void positionFolderHint(Image hintImage, long itemId) {
        float iconX = mFolderHintCreator.getIconX(mPageItemView);
        float iconY = mFolderHintCreator.getIconY(mPageItemView);
        // The hint is placed at the item position plus the icon offset. For example, an item at
        // (100, 40) with its icon at (12, 8) puts the hint at (112, 48).
        hintImage.setPosition(mPageItemView.getX() + iconX, mPageItemView.getY() + iconY);
    }

    /**
     * Cause the Runnable r to be run after the specified amount of time elapses.
     * @param r The Runnable that will be executed
     * @param delay The delay (in milliseconds) until the Runnable will be executed
     * @return True if the Runnable was successfully posted.
     */
    protected abstract boolean postDelayed(Runnable r, long delay);

    /**
     * Remove the Runnable from the pending queue.
     * @param r The Runnable that should removed
     */
    protected abstract void removeCallbacks(Runnable r);

    /**
     * Resets the component.
     */
    protected abstract void reset();

    @Override
    public void run() {
        // This needs mPageItemView to be set. cancel() clears it only after removing this pending
        // run.
        long pageItemId = mPageItemView.getItem().getUniqueId();

        // Nothing to do if the item is already hidden
        if (pageItemId == getHiddenItemId()) {
            return;
        }

        Image hintImage = mFolderHintCreator.createHint(mPageItemView);
        setOverlappedFolderId(Long.MIN_VALUE);
        // The hidden view and hint view are set even when hintImage is null. In that case the item
        // stays visible and no hidden id is recorded.
        setHiddenView(mPageItemView);
        setFolderHintView(hintImage);

        if (hintImage != null) {
            mPageItemView.setVisible(false);

            final long duration = 200;
            // The id is recorded so that a repeated run for the same item returns early.
            setHiddenItemId(pageItemId);
            moveToCurrentPage();
            positionFolderHint(hintImage, pageItemId);

            if (mTransferView != null) {
                mTransferView.animateTransferImage(true, duration);
            }

            // The hint fades from 0.2 to 1 while scaling from 1 to the factor over 200 ms. It is
            // kept in mHintAnimation so cancel() can remove it from the scene.
            mHintAnimation = new ComponentAnimation(hintImage, duration);
            mHintAnimation.setScaling(1, mFolderHintScaleFactor);
            mHintAnimation.setAlpha(0.2f, 1f);
            mHintAnimation.setVisibleOnStart(true);
            mScene.addTask(mHintAnimation);
        }
    }

    /**
     * Set which folder that currently is hovered
     * @param id The id of the folder that is hovered
     */
    protected abstract void setOverlappedFolderId(long id);

    /**
     * Set the currently hidden view
     * @param pageItemView The page item view that is hidden
     */
    protected abstract void setHiddenView(PageItemView pageItemView);

    /**
     * Set the folder hint view
     * @param hintImage The hint image
     */
    protected abstract void setFolderHintView(Image hintImage);

    /**
     * Set the id for the currently hidden item
     * @param id The id for the currently hidden item
     */
    protected abstract void setHiddenItemId(long id);

    public final void setFolderHintScaleFactor(float folderHintScaleFactor) {
        mFolderHintScaleFactor = folderHintScaleFactor;
    }
}
