package com.velnenor.home.deletearea.screenwrapper;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.FragmentHandler;
import com.velnenor.home.deletearea.DeleteAreaPresenter;
import com.velnenor.home.deletearea.DeleteDropZoneView;
import com.velnenor.home.desktop.DesktopView;

/**
 * Puts the delete drop zone at the top edge of the desktop. The zone slides in over the status
 * bar, so the status bar is hidden when it shows; the desktop presenter brings the status bar back
 * after a hide.
 */
public class DeleteDropZoneWrapper implements DeleteDropZoneScreenWrapper {

    private final Scene mScene;

    private final DesktopView mDesktopView;

    private final FragmentHandler mFragmentHandler;

    private final DeleteDropZoneView mDeleteDropZoneView;

    /** Handles the drops on the view. */
    private final DeleteAreaPresenter mDeleteAreaPresenter;

    /** The one animation used for both show and hide. */
    private final ComponentAnimation mAnimation;

    private boolean mVisible;

    /**
     * Creates the drop zone view and its presenter, and adds the view on top of the desktop view,
     * hidden.
     *
     * @param scene The scene.
     * @param desktopView The desktop view the drop zone is shown on.
     * @param dialogHandler Used by the folder delete dialog.
     * @param fragmentHandler Used to hide the status bar.
     */
    public DeleteDropZoneWrapper(Scene scene, DesktopView desktopView, DialogHandler dialogHandler,
            FragmentHandler fragmentHandler) {
        mScene = scene;
        mDesktopView = desktopView;
        mFragmentHandler = fragmentHandler;
        mDeleteDropZoneView = new DeleteDropZoneView(scene);
        mDeleteAreaPresenter = new DeleteAreaPresenter(mDeleteDropZoneView, dialogHandler);
        mDeleteDropZoneView.setVisible(false);
        // Added last, so it is drawn above the pages.
        mDesktopView.addChild(mDeleteDropZoneView);
        mAnimation = new ComponentAnimation(mDeleteDropZoneView);
    }

    @Override
    public void show(boolean showCancel) {
        mVisible = true;
        mFragmentHandler.showStatusBar(false);
        mScene.removeTask(mAnimation);
        // The view slides down to its current position, so it is put back in place first.
        layout();
        mDeleteDropZoneView.show(mAnimation, showCancel);
    }

    /**
     * Does nothing when the drop zone is already hidden, since the hide animation moves the view
     * up from where it is.
     */
    @Override
    public void hide() {
        if (mVisible) {
            mVisible = false;
            mScene.removeTask(mAnimation);
            mDeleteDropZoneView.hide(mAnimation);
        }
    }

    @Override
    public boolean isVisible() {
        return mVisible;
    }

    @Override
    public void layout() {
        Layouter.place(mDeleteDropZoneView, 0.5f, 0f, mDesktopView, 0.5f, 0f);
    }

    @Override
    public void updateConfiguration() {
        mDeleteDropZoneView.updateConfiguration();
    }
}
