/*
 * Slides a drop zone view down from above its placed position and back up, and turns a drag
 * reaching its drop area into a single onEnterDropZone callback. show() and close() each cancel
 * any running animation first, so only one of them is animating at a time. The inner drop target
 * is attached to the drop area. Its flag is cleared while the show animation runs and set again
 * when it finishes. The first enter or over clears it again, so the listener fires once per entry
 * until exit() re-arms it. Drops finish immediately.
 */
package com.velnenor.home.apptray;

import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.transfer.DropTarget;
import com.velnenor.home.transfer.TransferView;
import com.velnenor.home.transfer.Transferable;

public class AppTrayDropZonePresenter {
    private AppTrayDropZoneListener mDropZoneListener;

    private final AppTrayDropZoneView mDropZone;

    private final Scene mScene;

    // Drop target registered on the drop area of the drop zone view.
    private final ApptrayDropZoneTarget mDropTarget = new ApptrayDropZoneTarget();

    /**
     * Fixed at 0, so both animations travel exactly one view height.
     */
    private final int mTopOffset;

    private ComponentAnimation mCloseAnimation = null;

    private ComponentAnimation mShowAnimation = null;

    public AppTrayDropZonePresenter(Scene scene, AppTrayDropZoneView dropZone) {
        mScene = scene;
        mDropZone = dropZone;
        mDropZone.getDropArea().setProperty("DropTarget.DropTarget", mDropTarget);
        mTopOffset = 0;
    }

    /**
     * Removing the tasks from the scene stops them. A cancelled close never reaches its onFinish,
     * so the view stays visible until a later call hides it.
     */
    private void stopAnimationsIfNeeded() {
        if (mCloseAnimation != null) {
            mScene.removeTask(mCloseAnimation);
            mCloseAnimation = null;
        }
        if (mShowAnimation != null) {
            mScene.removeTask(mShowAnimation);
            mShowAnimation = null;
        }
    }

    public void close(boolean animated) {
        stopAnimationsIfNeeded();
        if (animated) {
            mCloseAnimation = new ComponentAnimation(mDropZone, 200L);
            // Moves from the current y to one height higher; for example, y 0 with height 120 ends
            // at -120, just above the starting edge.
            mCloseAnimation.setY(mDropZone.getY(), mDropZone.getY() - mDropZone.getHeight()
                    - mTopOffset);
            mCloseAnimation.addListener(new Animation.Listener() {
                @Override
                public void onStart(Animation animation) {
                    // Empty on purpose.
                }

                @Override
                public void onFinish(Animation animation) {
                    // The view is hidden only after the slide completes, so it stays visible while
                    // moving.
                    mDropZone.setVisible(false);
                }
            });
            mCloseAnimation.setInterpolator(
                    HomeAnimationUtils.getAccelerateInterpolator());
            mScene.addTask(mCloseAnimation);
        } else {
            mDropZone.setVisible(false);
        }
    }

    public void onDestroy() {
        mDropZoneListener = null;
    }

    public void setDropZoneListener(AppTrayDropZoneListener dropZoneListener) {
        mDropZoneListener = dropZoneListener;
    }

    public void show(boolean animated) {
        stopAnimationsIfNeeded();
        if (animated) {
            mShowAnimation = new ComponentAnimation(mDropZone, 300L);
            Layouter.place(mDropZone, 0.5f, 0, mScene, 0.5f, 0);
            mDropZone.move(0, mTopOffset);
            // Starts one height above the placed y and ends at it, sliding the view down over 300
            // ms.
            mShowAnimation.setY(mDropZone.getY() - mDropZone.getHeight()
                    - mTopOffset, mDropZone.getY());
            mShowAnimation.addListener(new Animation.Listener() {
                @Override
                public void onStart(Animation animation) {
                    // The target stays disabled while the view is moving, so a drag over the
                    // sliding view triggers nothing until onFinish enables it.
                    mDropTarget.disableDropZone();
                    mDropZone.setVisible(true);
                }

                @Override
                public void onFinish(Animation animation) {
                    mDropTarget.enableDropZone();
                }
            });
            mShowAnimation.setInterpolator(
                    HomeAnimationUtils.getDecelerateInterpolator());
            mScene.addTask(mShowAnimation);
        } else {
            Layouter.place(mDropZone, 0.5f, 0, mScene, 0.5f, 0);
            mDropZone.move(0, mTopOffset);
            // Without animation, the target is enabled at once because no slide needs to finish
            // first.
            mDropTarget.enableDropZone();
            mDropZone.setVisible(true);
        }
    }

    public interface AppTrayDropZoneListener {
        void onEnterDropZone();
    }

    private class ApptrayDropZoneTarget implements DropTarget {

        // Cleared when the drop zone is entered so that repeated enter() and over()
        // events are ignored until exit() enables it again.
        //
        // It starts out enabled so it is ready for the first drag.
        private boolean mEnableDropZone = true;

        private void disableDropZone() {
            mEnableDropZone = false;
        }

        private void enableDropZone() {
            mEnableDropZone = true;
        }

        private boolean isDropZoneEnabled() {
            return mEnableDropZone;
        }

        @Override
        public void drop(Transferable transferred, int action, Image dragView,
                         DropCallback callback) {
            // Every drop is reported as finished right away with 0 and null.
            callback.dropFinished(0, null);
        }

        @Override
        public boolean enter(Transferable transferred, Image dragView, TransferEvent event) {
            // Fires only when armed, when a listener is set and when the view is not showing
            // desktop full; disabling first keeps later events silent.
            if (isDropZoneEnabled() && mDropZoneListener != null && !mDropZone
                    .isShowingDesktopFull()) {

                disableDropZone();

                transferred.setIsCancellable(true);
                mDropZoneListener.onEnterDropZone();
            }
            // Returns true whether or not the listener fired.
            return true;
        }

        @Override
        public void exit(Transferable transferred, Image dragView) {
            // Re-arms the target so the next entry fires the listener again.
            enableDropZone();
        }

        @Override
        public void over(Transferable transferred, TransferView transferView, TransferEvent event) {
            // Repeats enter's check so a drag already inside the area when the target becomes
            // enabled still triggers the listener once.
            if (isDropZoneEnabled() && mDropZoneListener != null && !mDropZone
                    .isShowingDesktopFull()) {

                disableDropZone();

                transferred.setIsCancellable(true);
                mDropZoneListener.onEnterDropZone();
            }
        }
    }
}
