/*
 * Runs the drag of one item across the scene. startTransfer records the drag source, Transferable
 * and action, and resolves a fixed list of target ids into components. It then adds an Image child
 * made from the item's bitmap and starts a pop-up scaling animation on it. onTouchEvent moves that
 * image with the finger while the item is held, and each draw with an image present calls
 * findTarget, which hit-tests the targets in order and sends exit, enter and over to the
 * DropTarget under the finger. On touch up the current target's drop is called, or the transfer is
 * cancelled; dropFinished notifies the source and listeners, then cleanup nulls mDragSource, which
 * is what isInTransfer reads.
 */
package com.velnenor.home.transfer;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentTransform;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.util.Animation;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.util.HolographicOutlineHelper;
import com.xmarshmallow.home.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for managing moving objects within the scene.
 * It will track the finger and scale the view up and down when moving in and out of targets.
 */
public class TransferView extends Component implements Scene.Touchable, DropTarget.DropCallback, TransferHandler {
    /**
     * Each listener gets onTransferStart at the end of startTransfer and onTransferEnd from
     * dropFinished, in insertion order.
     */
    private final List<TransferViewListener> mTransferListeners = new ArrayList<TransferViewListener>();
    /**
     * Target resource ids in priority order: findTarget takes the first matching component, so a
     * background drop target placed early shadows every target after it.
     */
    private final List<Integer> mTargets;
    /**
     * Components resolved from mTargets at the start of each transfer; entries are null-checked
     * before use in findTarget.
     */
    private final List<Component> mWorkingTargets;
    /**
     * Scratch x,y array shared by all projection calls; each call overwrites it, so its values
     * must be read before the next projection.
     */
    private final float[] mPoint = new float[2];
    private final int mDropHintColor;
    private final int mDropHintPadding;
    private final HolographicOutlineHelper mHolographicOutlineHelper;
    /**
     * Single event object updated in place by findTarget and handed to enter and over, so targets
     * see the latest positions in the same instance.
     */
    private final DropTarget.TransferEvent mTransferEvent;
    private final float mPickupScaleFactor;
    private final float mLargeItemPickupScaleFactor;
    private boolean mAnimateTransferInStarted;
    private DropTarget mCurrentDropTarget;
    private DragSource mDragSource;
    private Transferable mTransferable;
    /**
     * Action passed to drop; cleanup resets it to 1.
     */
    private int mAction = 1;
    private Image mTransferImage;
    /**
     * Last touch position in screen coordinates, used for move deltas and as the hit-test point in
     * findTarget.
     */
    private float mPrevTouchX;
    private float mPrevTouchY;
    /**
     * True from startTransfer until touch up; while false, touches are not consumed and findTarget
     * does no hit-testing.
     */
    private boolean mItemIsPickedUp = false;
    /**
     * Stays false after startTransfer until the next draw; until then, touch positions are not
     * stored.
     */
    private boolean mTransferViewDrawn = false;
    private ComponentAnimation mOverFolderAnimation;
    /**
     * Canvas reused to render drop hint bitmaps; its bitmap is detached after each use.
     */
    private final Canvas mCanvas = new Canvas();
    private PopupAnimation mPopupAnimation;

    /**
     * Create a TransferView.
     *
     * @param scene The owning scene.
     */
    public TransferView(Scene scene) {
        super(scene);

        setName(TransferView.class.getSimpleName());
        mTransferEvent = new DropTarget.TransferEvent();
        setPivotPoint(0, 0);

        mTargets = new ArrayList<Integer>();
        mTargets.add(R.id.open_folder);
        mTargets.add(R.id.delete_dropzone);
        mTargets.add(R.id.stage_droparea);
        mTargets.add(R.id.desktop);
        mTargets.add(R.id.dropzone_droparea);
        mTargets.add(R.id.apptray);
        mWorkingTargets = new ArrayList<Component>();

        Resources resources = scene.getContext().getResources();

        mDropHintColor = resources.getColor(R.color.drop_hint_color);
        // Two density-independent pixels rounded up to whole pixels; for example density 2.75
        // gives 5.5, which becomes 6.
        mDropHintPadding = (int) Math.ceil(2 * resources.getDisplayMetrics().density);
        mHolographicOutlineHelper = HolographicOutlineHelper.obtain(scene.getContext());

        TypedValue pickupScale = new TypedValue();
        // The same TypedValue is reused for both reads, with references resolved, and each value
        // is read as a float.
        resources.getValue(R.raw.icon_image_pickup_scale, pickupScale, true);
        mPickupScaleFactor = pickupScale.getFloat();

        resources.getValue(R.raw.large_item_pickup_scale, pickupScale, true);
        mLargeItemPickupScaleFactor = pickupScale.getFloat();
    }

    /**
     * Builds an outlined copy of the item bitmap and stores it on the Transferable. Without
     * padding, a bitmap larger by twice the padding in each dimension is created and the original
     * drawn at the padding offset; for example 96x96 with padding 6 becomes 108x108. With padding,
     * a mutable copy is made so the outline is not drawn onto the source bitmap.
     */
    private void addDropHintBitmap(Transferable transferable, Bitmap bitmap) {
        final Bitmap hintBitmap;
        if (!transferable.bitmapHasPadding()) {
            hintBitmap = Bitmap.createBitmap(bitmap.getWidth() + mDropHintPadding * 2,
                    bitmap.getHeight() + mDropHintPadding * 2,
                    Bitmap.Config.ARGB_8888);

            mCanvas.setBitmap(hintBitmap);
            mCanvas.drawBitmap(bitmap, mDropHintPadding, mDropHintPadding, null);
        } else {
            hintBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        mHolographicOutlineHelper.applyMediumExpensiveOutlineWithBlur(hintBitmap, mCanvas,
                mDropHintColor, mDropHintColor);

        // Detaches the hint bitmap so the shared canvas holds no reference to it between
        // transfers.
        mCanvas.setBitmap(null);
        transferable.setDropHintBitmap(hintBitmap);
    }

    /**
     * Add a new TransferListener to this TransferView.
     *
     * @param customTransferListener TransferListener to add.
     */
    public void addTransferListener(TransferViewListener customTransferListener) {
        mTransferListeners.add(customTransferListener);
    }

    /**
     * Animate the current transferred item in or out.
     *
     * @param animateIn If the item should animate in or out from current item.
     * @param duration  The duration of the animation.
     */
    public void animateTransferImage(boolean animateIn, long duration) {
        // Scaling in always restarts the animation; scaling out runs only if a scale-in was
        // started and not cancelled since, otherwise only running animations are stopped.
        if (animateIn || mAnimateTransferInStarted) {
            cancelCurrentAnimations();
            mOverFolderAnimation = new ComponentAnimation(mTransferImage, duration);
            mAnimateTransferInStarted = animateIn;

            // The two scale values are swapped between the in and out cases.
            if (animateIn) {
                mOverFolderAnimation.setScaling(mPickupScaleFactor, 1f);
            } else {
                mOverFolderAnimation.setScaling(1f, mPickupScaleFactor);
            }
            getScene().addTask(mOverFolderAnimation);
        } else if (!animateIn) {
            cancelCurrentAnimations();
        }
    }

    /**
     * Checks if the transferred item can be put into a folder.
     *
     * @return True if an ActivityItem or ShortcutItem is present in the Transferable, false if not.
     */
    public boolean canBePutIntoAFolder() {
        // False when there is no transfer or the Transferable holds no Item.
        boolean canBeFolderContent = false;
        if (mTransferable != null) {
            Item item = mTransferable.getItem();
            canBeFolderContent =
                    item != null && (item instanceof ActivityItem || item instanceof ShortcutItem);
        }
        return canBeFolderContent;
    }

    @Override
    public void cancelTransfer() {
        // exit is sent before dropFinished because cleanup nulls the target and Transferable that
        // exit needs.
        if (mCurrentDropTarget != null) {
            mCurrentDropTarget.exit(mTransferable, mTransferImage);
        }
        if (isInTransfer()) {
            // Result 0 reports a cancel to the drag source.
            dropFinished(0, null);
        }
    }

    /**
     * Removes the folder and pop-up animations from the scene's tasks and clears the scale-in
     * flag, so a later scale-out request only cancels.
     */
    private void cancelCurrentAnimations() {
        if (mOverFolderAnimation != null) {
            getScene().removeTask(mOverFolderAnimation);
            mOverFolderAnimation = null;
        }
        if (mPopupAnimation != null) {
            getScene().removeTask(mPopupAnimation);
            mPopupAnimation = null;
        }
        mAnimateTransferInStarted = false;
    }

    /**
     * Returns to the idle state: with mDragSource null, isInTransfer is false and touches are no
     * longer consumed.
     */
    private void cleanup() {
        mDragSource = null;
        mCurrentDropTarget = null;
        mTransferable = null;
        mAction = 1;
        removeChild(mTransferImage);
        mTransferImage = null;
        mItemIsPickedUp = false;
    }

    @Override
    public void draw(Canvas canvas, float absX, float absY,
            Component.DrawingState drawingState) {
        // Target tracking runs once per frame after drawing, using the last stored touch position.
        super.draw(canvas, absX, absY, drawingState);
        if (mTransferImage != null) {
            findTarget();
        }
        mTransferViewDrawn = true;
    }

    @Override
    public void dropFinished(int resultType, DropEvent dropEvent) {
        if (mDragSource != null) {
            if (resultType == 1) {
                mDragSource.onTransferCompleted(mTransferable, dropEvent);
            } else if (resultType == 0) {
                mDragSource.onTransferCanceled(mTransferable);
            }
        }
        for (TransferViewListener listener : mTransferListeners) {
            listener.onTransferEnd();
        }
        cleanup();
    }

    private DropTarget findTarget() {
        DropTarget target = null;
        // After touch up mItemIsPickedUp is false, so no target is entered or exited while the
        // drop is being handled.
        if (mTransferImage != null && mItemIsPickedUp) {
            Component currentTargetComponent = null;
            for (Component component : mWorkingTargets) {
                // Picks the first visible, non-culled component that is either marked as a
                // background drop target, which matches wherever the finger is, or contains the
                // last touch point.
                if (component != null && component.isVisible() && !component.isCulled() && (
                        component.hasProperty("DropTarget.IsBackgroundDropTarget") || ComponentTransform
                                .projectScreenPointOnComponent(component, mPrevTouchX, mPrevTouchY,
                                        false, null))) {
                    currentTargetComponent = component;
                    break;
                }
            }
            if (currentTargetComponent != null) {
                // The event carries the screen touch point, the image center in screen
                // coordinates, and that center in the target's local coordinates.
                mTransferEvent.xScreenTouchPosition = mPrevTouchX;
                mTransferEvent.yScreenTouchPosition = mPrevTouchY;

                ComponentTransform
                        .projectComponentPointOnScreen(mTransferImage, 0.5f, 0.5f, mPoint);
                mTransferEvent.xScreenItemPosition = mPoint[0];
                mTransferEvent.yScreenItemPosition = mPoint[1];

                // Overwrites the screen center in mPoint with the target-local position.
                ComponentTransform.projectScreenPointOnComponent(currentTargetComponent, mPoint[0],
                        mPoint[1], true, mPoint);
                mTransferEvent.xLocalItemPosition = mPoint[0];
                mTransferEvent.yLocalItemPosition = mPoint[1];
            }

            DropTarget newTarget = null;
            // A matched component is either a DropTarget itself or carries one under the property
            // key.
            if (currentTargetComponent != null) {
                if (currentTargetComponent instanceof DropTarget) {
                    newTarget = (DropTarget) currentTargetComponent;
                } else {
                    newTarget = (DropTarget) currentTargetComponent.getProperty("DropTarget.DropTarget");
                }
            }
            // On a change the old target gets exit, then the new one gets enter and an immediate
            // over; a null result just leaves the old target. An unchanged target gets only over.
            if (newTarget != mCurrentDropTarget) {
                // Target has changed
                if (mCurrentDropTarget != null) {
                    mCurrentDropTarget.exit(mTransferable, mTransferImage);
                }
                mCurrentDropTarget = newTarget;
                if (mCurrentDropTarget != null) {
                    mCurrentDropTarget.enter(mTransferable, mTransferImage, mTransferEvent);
                    mCurrentDropTarget.over(mTransferable, this, mTransferEvent);
                }
            } else if (mCurrentDropTarget != null) {
                // Still on the same target, but the transfer event has changed
                mCurrentDropTarget.over(mTransferable, this, mTransferEvent);
            }
            target = mCurrentDropTarget;
        }
        return target;
    }

    /**
     * Check if the Transferable is cancellable.
     *
     * @return True if transferable is set to be cancellable, false if not.
     */
    public boolean isCancellable() {
        return mTransferable != null && mTransferable.isCancellable();
    }

    @Override
    public boolean isInTransfer() {
        return mDragSource != null;
    }

    @Override
    public boolean isOurTransfer(DragSource dragSource) {
        // Since isInTransfer needs a non-null source, a null argument never matches.
        return isInTransfer() && mDragSource == dragSource;
    }

    @Override
    public boolean isOurTransfer(DropTarget dropTarget) {
        // Compares only against the target currently under the item, not the drag source.
        return dropTarget != null && mCurrentDropTarget == dropTarget;
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumed only while a transfer is active and the item is held; other events fall through
        // but may still update the stored touch position.
        boolean consumed = mTransferable != null && mItemIsPickedUp;
        float touchX = event.getX();
        float touchY = event.getY();
        if (consumed) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                // At Z 0 screen deltas move the image directly. Otherwise both the previous and
                // current touch points are projected onto the image's plane, and their difference
                // is multiplied by the image's scaling before moving.
                if (mTransferImage.getZ() == 0) {
                    mTransferImage
                            .move(touchX - mPrevTouchX, touchY - mPrevTouchY);
                } else {
                    ComponentTransform.projectScreenPointOnComponent(
                            mTransferImage, mPrevTouchX, mPrevTouchY, mPoint);
                    float prevX = mPoint[0];
                    float prevY = mPoint[1];

                    ComponentTransform.projectScreenPointOnComponent(
                            mTransferImage, touchX, touchY, mPoint);
                    mTransferImage
                            .move((mPoint[0] - prevX) * mTransferImage.getScaling(),
                                    (mPoint[1] - prevY) * mTransferImage.getScaling());
                }
                break;
            case MotionEvent.ACTION_UP:
                // Cleared before drop so findTarget stops changing targets while the drop is
                // processed; this view is passed to the target as its callback.
                mItemIsPickedUp = false;
                if (mCurrentDropTarget != null) {
                    mCurrentDropTarget.drop(mTransferable, mAction, mTransferImage, this);
                } else {
                    // Lifting the finger outside every target cancels the transfer.
                    dropFinished(0, null);
                }
                break;
            default:
                break;
            }
            // Redraws after each consumed event, which also makes draw run findTarget with the new
            // position.
            getScene().invalidate();
        }
        // Touches before the first draw after startTransfer leave the stored previous position
        // unchanged.
        if (mTransferViewDrawn) {
            mPrevTouchX = touchX;
            mPrevTouchY = touchY;
        }
        return consumed;
    }

    /**
     * Remove all {@link TransferViewListener}s.
     */
    public void removeAllListeners() {
        mTransferListeners.clear();
    }

    /**
     * Remove a target where a transferred item can be dropped.
     *
     * @param id Id of the target to remove.
     */
    public void removeTarget(int id) {
        // Affects only the current transfer: startTransfer rebuilds mWorkingTargets from mTargets,
        // so the component returns next time.
        Component component = getScene().findById(id);
        mWorkingTargets.remove(component);
    }

    /**
     * Remove a {@link TransferViewListener}.
     *
     * @param listener Listener to remove.
     */
    public void removeTransferListener(TransferViewListener listener) {
        mTransferListeners.remove(listener);
    }

    @Override
    public void startTransfer(DragSource dragSource, int action, Transferable transferable,
            float touchX, float touchY) {
        Component itemComponent = transferable.getComponent();
        Scene scene = getScene();
        // Targets are looked up again each transfer, so components found at this moment are used.
        mWorkingTargets.clear();
        for (int i = 0; i < mTargets.size(); i++) {
            int currentTargetId = mTargets.get(i);
            mWorkingTargets.add(getScene().findById(currentTargetId));
        }
        mDragSource = dragSource;
        mTransferable = transferable;
        mAction = action;
        mItemIsPickedUp = true;
        mTransferViewDrawn = false;

        // The item's pivot is projected to screen and then into this view's local coordinates,
        // giving the image's start position in mPoint.
        ComponentTransform.projectComponentPointOnScreen(itemComponent,
                itemComponent.getPivotPointX(), itemComponent.getPivotPointY(), mPoint);
        ComponentTransform.projectScreenPointOnComponent(this, mPoint[0], mPoint[1], true, mPoint);

        // Falls back to rendering the item component when the Transferable supplies no bitmap.
        Bitmap bitmap = transferable.getBitmap();
        if (bitmap == null) {
            bitmap = itemComponent.createBitmap();
        }
        // The hint bitmap is built from the same bitmap the transfer image uses.
        if (transferable.supportsHinting()) {
            addDropHintBitmap(transferable, bitmap);
        }

        mTransferImage = new Image(scene, bitmap);
        mTransferImage.setName("TransferImage");
        mTransferImage.setZ(transferable.getWorldZ());
        mTransferImage.setKeepUpdatedTransformMatrix(true);

        // Single-cell items get the touch offset adjustment and the 1.6 pop-up peak.
        boolean isSmallItem = transferable.getRowSpan() == 1 && transferable.getColSpan() == 1;
        if (isSmallItem) {
            // The icon center line is 60% of the item height, since rowSpan is 1 here. A touch
            // above it moves the start y up by the gap: height 100 gives 60, so touchY 40 moves it
            // up by 20 and touchY 70 leaves it unchanged.
            float iconCenterY = (itemComponent.getHeight() / transferable.getRowSpan()) * .6f;
            mPoint[1] -= touchY > iconCenterY ? 0 : iconCenterY - touchY;
        }
        // At the item's own depth the pop-up goes 1 to 1.6 to the pickup scale for small items,
        // and 1 to the large-item factor and back to 1 otherwise.
        if (transferable.getWorldZ() == itemComponent.getWorldZ()) {
            mTransferImage.setPosition(mPoint[0], mPoint[1]);
            cancelCurrentAnimations();

            if (isSmallItem) {
                mPopupAnimation =
                        new PopupAnimation(mTransferImage, 1.f, 1.6f, mPickupScaleFactor, 300, 0);
            } else {
                mPopupAnimation = new PopupAnimation(mTransferImage, 1.f,
                        mLargeItemPickupScaleFactor, 1.f, 300, 0);
            }
        } else {
            // At another depth the position and the start and middle scales are divided by the
            // camera scaling for the Z difference. For example, scaling 2 gives start 0.5 and a
            // small-item middle of 0.8, and halves the position. The end scales are not divided.
            Component container = getScene().findById(R.id.container3d);
            float targetCameraScaling = container.getCameraPerspectiveScaling(
                    transferable.getWorldZ() - itemComponent.getWorldZ());
            final float scaleStart = 1.f / targetCameraScaling;
            mTransferImage.setPosition(mPoint[0] / targetCameraScaling, mPoint[1] / targetCameraScaling);
            cancelCurrentAnimations();

            if (isSmallItem) {
                mPopupAnimation =
                        new PopupAnimation(mTransferImage, scaleStart, 1.6f / targetCameraScaling,
                                mPickupScaleFactor, 300, 0);
            } else {
                mPopupAnimation = new PopupAnimation(mTransferImage, scaleStart,
                        mLargeItemPickupScaleFactor / targetCameraScaling, 1.f, 300, 0);
            }
        }

        // Listeners are notified only after the animation is queued and the image is attached.
        mPopupAnimation.setInterpolator(HomeAnimationUtils.getFastOutSlowInInterpolator());
        getScene().addTask(mPopupAnimation);
        addChild(mTransferImage);
        for (TransferViewListener listener : mTransferListeners) {
            listener.onTransferStart(mTransferable);
        }
    }

    /**
     * Class to provide a pop up to scale up and settle an object when an item is picked up.
     */
    private static class PopupAnimation extends Animation {

        private final Component mComponent;
        /**
         * Scales reached at progress -1, 0 and 1 respectively.
         */
        private final float mStart;
        private final float mMiddle;
        private final float mEnd;

        /**
         * Create a new PopupAnimation.
         *
         * @param component Component to pop up.
         * @param start Starting scaling.
         * @param middle Middle scaling.
         * @param end End scaling.
         * @param duration Duration of animation.
         * @param startTime When animation should start.
         */
        public PopupAnimation(Component component, float start, float middle, float end,
                long duration, long startTime) {
            super(duration, startTime);
            mComponent = component;
            mStart = start;
            mMiddle = middle;
            mEnd = end;
            // Progress runs from -1 to 1, so the midpoint of the duration is progress 0, where the
            // middle scale is reached.
            setRange(-1, 1);
        }

        @Override
        public void onUpdate(float progress, float deltaTime) {
            // Quadratic ease on each half. For start 1 and middle 1.6 at progress -0.5, the scale
            // is 1 + 0.75 × 0.6 = 1.45. For end 1.2 and middle 1.6 at progress 0.5, it is 1.2 +
            // 0.75 × 0.4 = 1.5.
            if (progress < 0) {
                mComponent.setScaling(mStart + (1 - progress * progress) * (mMiddle - mStart));
            } else {
                mComponent.setScaling(mEnd + (1 - progress * progress) * (mMiddle - mEnd));
            }
            // Redraws on every update so each scaling step is shown.
            mComponent.getScene().invalidate();
        }
    }

    /**
     * TransferListener.
     * Implement this interface to get notified when an item is involved in a transfer.
     */
    public interface TransferViewListener {
        /**
         * Called when a transfer starts.
         *
         * @param transferable Transferable that is involved in the transfer.
         */
        void onTransferStart(Transferable transferable);

        /**
         * Called when a transfer ends.
         */
        void onTransferEnd();
    }
}
