package com.velnenor.home.ui.pageview;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchArea;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.util.Animation;
import com.velnenor.home.data.Item;
import com.velnenor.home.presenter.view.ClickAnimation;
import com.velnenor.home.presenter.view.ClickColorFilterCache;
import com.velnenor.home.presenter.view.HomeAccessibleButton;

/**
 * Component that is placed in a {@link PageView}.
 */
public abstract class PageItemView extends com.velnenor.flix.components.Component implements
        KeyboardFocusManager.Focusable, Animation.Listener, ClickAnimation.ClickAnimationView {

    /**
     * Resize information of a resizable item view.
     */
    public static class ResizeInfo {
        /**
         * horizontal span requirement
         */
        public int minSpanX = 1;

        /**
         * vertical span requirement
         */
        public int minSpanY = 1;

        /**
         * resize ability mode
         */
        public int mode;
    }

    /**
     * States are ordered (UNDEFINED 0 < CREATED 1 < STARTED 2 < RESUMED 3 < FOCUSED 4), and the
     * transition methods compare with < and >=. Moving up or down steps through every state in
     * between, so each intermediate callback runs exactly once.
     */
    private static final int LIFECYCLE_CREATED = 1;

    protected static final int LIFECYCLE_FOCUSED = 4;
    private static final int LIFECYCLE_RESUMED = 3;
    private static final int LIFECYCLE_STARTED = 2;
    private static final int LIFECYCLE_UNDEFINED = 0;

    private boolean mAnimateClick;
    protected ColorFilter mColorFilter;
    private final Item mItem;
    private int mLifeCycleState = LIFECYCLE_UNDEFINED;

    private final PageItemViewListener mPageItemViewListener;
    private boolean mStayPressed;
    private final TouchArea mBlockingArea;
    private final HomeAccessibleButton mButton;
    private ClickAnimation mClickAnim;
    private int mClickAlpha;

    private ComponentAnimation mAnimation;

    /**
     * Constructor. Sets up an accessible button to manage touches. This view handles the click
     * animations, but no actual action. To react to clicks or long presses, a
     * PageItemViewListener must be used.
     *
     * @param scene  the scene
     * @param item   the item
     * @param listener the listener
     */
    public PageItemView(Scene scene, final Item item, PageItemViewListener listener) {
        super(scene);
        mItem = item;
        mPageItemViewListener = listener;
        mAnimateClick = true;
        setCullingEnabled(true);

        // Covers the whole view (sized in setSize) and returns true for any hit, so touch and
        // hover on the item do not pass to components below it.
        mBlockingArea = new TouchArea(scene) {
            @Override
            public boolean onHover(int pointerId, boolean hit, float x, float y, MotionEvent event) {
                return hit;
            }

            @Override
            public boolean onTouch(int pointerId, boolean hit, float x, float y, MotionEvent event) {
                return hit;
            }
        };
        addChild(mBlockingArea);
        mBlockingArea.setName("PageItemView blocking area");

        mButton = new HomeAccessibleButton(scene) {
            @Override
            public void onCancel() {
                if (mAnimateClick) {
                    animateCancel();
                }
            }

            @Override
            public void onClick(float x, float y) {
                doClick();
                // While stay-pressed, no release animation runs on click. The pressed look stays
                // until setStayPressed(false) clears it.
                if (mAnimateClick && !mStayPressed) {
                    animateRelease();
                }
            }

            @Override
            public void onLongPress(float x, float y) {
                doLongPress(x, y);
            }

            @Override
            public void onPress() {
                if (mAnimateClick) {
                    animatePress();
                }
            }

            @Override
            public void onRelease() {
                if (mAnimateClick) {
                    animateRelease();
                }
            }
        };
        mButton.setName("PageItemViewButton");
        mButton.setLongPressEnabled(true);
        mButton.setReleaseOnLongPress(true);
        mButton.setReleaseOnClick(false);
        mButton.setConsumeTouchEvents(false);
        // Neither child takes keyboard focus. Focus events reach mButton through
        // onKeyboardFocusEvent instead.
        mBlockingArea.setProperty("KeyboardFocusManager.NotFocusable");
        mButton.setProperty("KeyboardFocusManager.NotFocusable");
        addChild(mButton);
    }

    private void animateCancel() {
        removeClickAnimation();
        mClickAnim = ClickAnimation.obtainCancelAnimation(this);
        mClickAnim.start();
    }

    /**
     * Cancels the current click animation and returns it to the pool. Every animate method calls
     * this first, so at most one click animation drives the click alpha at a time.
     */
    private void removeClickAnimation() {
        if (mClickAnim != null) {
            mClickAnim.cancel();
            mClickAnim.recycle();
            mClickAnim = null;
        }
    }

    public void addDeleteBadge() {
    }

    public void addUnavailableBadge() {
    }

    /**
     * Called when the item should be in pressed state. Set to be animated by
     * default. One can pass false to {@link #setAnimateClick(boolean)} in order to prevent calls to
     * this method.
     */
    protected void animatePress() {
        removeClickAnimation();
        mClickAnim = ClickAnimation.obtainPressAnimation(this);
        mClickAnim.start();
    }

    /**
     * Called when the item should go from pressed to not pressed state. This is also called when an
     * item has been clicked. Set to be animated by default. One can pass false to
     * {@link #setAnimateClick(boolean)} in order to prevent calls to this method.
     */
    protected void animateRelease() {
        removeClickAnimation();
        mClickAnim = ClickAnimation.obtainReleaseAnimation(this);
        mClickAnim.start();
    }

    /**
     * Cancels the current animation, unless nothing is animating.
     */
    public void cancelAnimation() {
        if (mAnimation != null) {
            mScene.removeTask(mAnimation);
            mAnimation = null;
        }
    }

    /**
     * Setting the alpha to 0 also restores mColorFilter through setClickAlpha.
     */
    protected void clearClickAnimation() {
        removeClickAnimation();
        setClickAlpha(0);
        invalidate();
    }

    /**
     * Moves the item view to the created state. Calls {@link #onCreate()}.
     *
     * @return true if this call changed the lifecycle state
     */
    public final boolean create() {
        boolean changedState = false;
        // Runs onCreate only from UNDEFINED. Any later state returns false without a callback.
        if (mLifeCycleState < LIFECYCLE_CREATED) {
            onCreate();
            mLifeCycleState = LIFECYCLE_CREATED;
            changedState = true;
        }
        return changedState;
    }

    /**
     * Called when the item view looses keyboard focus. If it already was defocused,
     * it does nothing and the method returns false.
     *
     * @return true if this call changed the lifecycle state
     */
    public final boolean defocus() {
        boolean changedState = false;
        // Only FOCUSED moves back to RESUMED. From any other state this returns false.
        if (mLifeCycleState == LIFECYCLE_FOCUSED) {
            onDefocus();
            mLifeCycleState = LIFECYCLE_RESUMED;
            changedState = true;
        }
        return changedState;
    }

    /**
     * Called when this item view will not be used anymore. It calls stop if needed, and then
     * {@link #onDestroy()}.
     *
     * @return true if this call changed the lifecycle state
     */
    public final boolean destroy() {
        boolean changedState = false;
        // Stopping first tears down in reverse order (onDefocus, onPause, onStop, then onDestroy).
        // From UNDEFINED nothing runs and the result is false.
        if (mLifeCycleState >= LIFECYCLE_STARTED) {
            stop();
        }
        if (mLifeCycleState >= LIFECYCLE_CREATED) {
            onDestroy();
            mLifeCycleState = LIFECYCLE_UNDEFINED;
            changedState = true;
        }
        return changedState;
    }

    protected void doClick() {
        mPageItemViewListener.onClicked(this);
    }

    protected boolean doHandleClick(final Context context) {
        return false;
    }

    protected void doLongPress(float x, float y) {
        mPageItemViewListener.onLongPress(this, x, y);
    }

    /**
     * Called when the item view needs keyboard focus. If it already has focus, it
     * does nothing and the method returns false.
     *
     * @return true if this call changed the lifecycle state
     */
    public final boolean focus() {
        // Focusing from any lower state first walks up through create, start and resume.
        if (mLifeCycleState < LIFECYCLE_RESUMED) {
            resume();
        }
        boolean changedState = false;
        if (mLifeCycleState < LIFECYCLE_FOCUSED) {
            onFocus();
            mLifeCycleState = LIFECYCLE_FOCUSED;
            changedState = true;
        }
        return changedState;
    }

    /**
     * @return A defined area that will absorb touch and hover events.
     */
    public TouchArea getBlockingArea() {
        return mBlockingArea;
    }

    public AccessibleButton getButton() {
        return mButton;
    }

    /**
     * @return click overlay alpha
     */
    @Override
    public int getClickAlpha() {
        return mClickAlpha;
    }

    /**
     * Get default padding.
     *
     * @return a default padding
     */
    public Rect getDefaultPadding() {
        return new Rect();
    }

    /**
     * @return the item for this view
     */
    public Item getItem() {
        return mItem;
    }

    /**
     * Returns the lifecycle state
     */
    public int getLifeCycleState() {
        return mLifeCycleState;
    }

    /**
     * Returns null if this view doesn't support resize. Otherwise,
     * returns an object with the resize mode and its minimal values.
     *
     * @return null if the view does not support resizing
     */
    public ResizeInfo getResizeInfo() {
        return null;
    }

    /**
     * Returns the position of the item view in world coordinates.
     *
     * @return The position in a rectangle.
     */
    public Rect getSourceBounds() {
        // Adds the point offset at 0.0f to the world position. The int casts truncate: posX 10.7
        // with width 20 gives left 10 and right 30.
        float posX = getWorldX() + getPointX(0.0f);
        float posY = getWorldY() + getPointY(0.0f);
        return new Rect((int) posX, (int) posY,
                (int) (posX + getWidth()), (int) (posY + getHeight()));
    }

    /**
     * Lets the item handle click events.
     *
     * @param context The context
     * @return true if the method has handled the click
     */
    public final boolean handleClick(Context context) {
        return doHandleClick(context);
    }

    @Override
    public void invalidate() {
        mScene.invalidateComponent(this);
    }

    /**
     * Is the view draggable at all.
     *
     * @return true if the view should prepare to be dragged when a long-press event occurs, false
     * otherwise
     */
    public boolean isDraggable() {
        return true;
    }

    /**
     * @return true if the view should be resized
     */
    public boolean isResizable() {
        return false;
    }

    /**
     * Sets the view's size and calls {@link #onLayout(int, int)}.
     */
    public final void layout(int width, int height) {
        setSize(width, height);
        onLayout(width, height);
    }

    @Override
    public void onClickAnimationFinish() {
        // Drops the finished animation so a later removeClickAnimation does not cancel or recycle
        // it a second time.
        mClickAnim.recycle();
        mClickAnim = null;
    }

    /**
     * Extended class should load resources here.
     */
    public void onCreate() {
    }

    /**
     * Called when the view has been defocused.
     */
    public void onDefocus() {
    }

    /**
     * Extended class should unload resources here.
     */
    public void onDestroy() {
    }

    @Override
    public void onFinish(Animation animation) {
        // Cleared on finish so cancelAnimation does not remove a task that has already ended.
        mAnimation = null;
    }

    /**
     * Called when the view has been focused.
     */
    public void onFocus() {
    }

    @Override
    public boolean onKeyboardFocusEvent(final KeyboardFocusManager keyboardFocusManager,
            final int keyboardFocusEvent, final Component source, final int arg) {
        // Keyboard focus handling is delegated to the accessible button.
        return (mButton != null) ? mButton.onKeyboardFocusEvent(keyboardFocusManager,
                keyboardFocusEvent, source, arg) : true;
    }

    public abstract void onLayout(int width, int height);

    /**
     * Called when the view goes from the resumed to the started state.
     */
    public void onPause() {
    }

    /**
     * Extended class should free resources here.
     */
    public abstract void onRelease();

    /**
     * Called when the view is removed, after it has been destroyed.
     */
    public void onRemove() {
    }

    public void onResizeLayout(int width, int height) {
    }

    /**
     * Called when the view goes to the resumed state.
     */
    public void onResume() {
    }

    /**
     * Called when the view goes to the started state.
     */
    public void onStart() {
    }

    @Override
    public void onStart(Animation animation) {
    }

    /**
     * Called when the view goes from the started to the created state. When overloading
     * PageItemView, this method should be extended to stop any running animation or any running
     * update.
     */
    public void onStop() {
    }

    /**
     * Called when the item becomes not visible. If it already was paused, does
     * nothing and the method returns false.
     *
     * @return true if this call changed the lifecycle state
     */
    public final boolean pause() {
        // Defocus runs before onPause, so a focused view passes through RESUMED and ends in
        // STARTED.
        if (mLifeCycleState >= LIFECYCLE_FOCUSED) {
            defocus();
        }
        boolean changedState = false;
        if (mLifeCycleState >= LIFECYCLE_RESUMED) {
            onPause();
            mLifeCycleState = LIFECYCLE_STARTED;
            changedState = true;
        }
        return changedState;
    }

    /**
     * Releases any resource held by this view. Calls {@link #destroy()} and
     * {@link #onRelease()}.
     */
    public final void release() {
        // Teardown runs through destroy, then onRelease, and the state is reset to UNDEFINED even
        // when destroy had nothing to do.
        destroy();
        onRelease();
        mLifeCycleState = LIFECYCLE_UNDEFINED;
    }

    /**
     * Removes this view. Calls {@link #destroy()} and {@link #onRemove()}.
     */
    public final void remove() {
        // Same order as release, but ends with onRemove instead of onRelease.
        destroy();
        onRemove();
        mLifeCycleState = LIFECYCLE_UNDEFINED;
    }

    public void removeDeleteBadge() {
    }

    public void removeUnavailableBadge() {
    }

    /**
     * Called when the item becomes visible. If it already was resumed, does
     * nothing and the method returns false.
     *
     * @return true if this call changed the lifecycle state
     */
    public final boolean resume() {
        // Starting first means resume from UNDEFINED or CREATED also runs onCreate and onStart as
        // needed.
        if (mLifeCycleState < LIFECYCLE_STARTED) {
            start();
        }
        boolean changedState = false;
        if (mLifeCycleState < LIFECYCLE_RESUMED) {
            onResume();
            mLifeCycleState = LIFECYCLE_RESUMED;
            changedState = true;
        }
        return changedState;
    }

    /**
     * Changes if the item view should be animated on click or not.
     */
    public void setAnimateClick(boolean animateClick) {
        mAnimateClick = animateClick;
    }

    @Override
    public void setClickAlpha(int alpha) {
        // Skips redundant filter changes. Any positive alpha uses the cached click filter for that
        // alpha, and 0 restores the base mColorFilter.
        if (mClickAlpha != alpha) {
            mClickAlpha = alpha;

            if (alpha > 0) {
                setClickColorFilter(ClickColorFilterCache.getColorFilter(alpha));
            } else {
                setClickColorFilter(mColorFilter);
            }
        }
    }

    protected void setClickColorFilter(ColorFilter colorFilter) {
    }

    public void setClickSound(boolean usePressSound) {
        mButton.setClickSoundEnabled(usePressSound);
    }

    @Override
    public void setSize(final float width, final float height) {
        // Keeps the blocking area and the button exactly covering the view's bounds.
        super.setSize(width, height);
        mBlockingArea.setSize(width, height);
        mButton.setSize(width, height);
    }

    /**
     * Stays in pressed state
     * @param stayPressed if this flag is set to true, {@link #animateRelease()} will not be called
     * on click.
     */
    public void setStayPressed(boolean stayPressed) {
        if (mStayPressed != stayPressed) {
            mStayPressed = stayPressed;

            // Leaving stay-pressed clears the held pressed look at once. Entering it changes
            // nothing visible until the next click.
            if (!stayPressed) {
                clearClickAnimation();
            }
        }
    }

    public void setTouchEnabled(boolean isEnabled) {
        mButton.setTouchEnabled(isEnabled);
    }

    public void setTouchable(boolean touchable) {
        mButton.setConsumeTouchEvents(!touchable);
    }

    /**
     * Moves the item view to the started state. Calls {@link #onStart()}.
     *
     * @return true if the the method changed state
     */
    public final boolean start() {
        boolean changedState = false;
        if (mLifeCycleState < LIFECYCLE_CREATED) {
            create();
        }
        if (mLifeCycleState < LIFECYCLE_STARTED) {
            onStart();
            mLifeCycleState = LIFECYCLE_STARTED;
            changedState = true;
        }
        return changedState;
    }

    public void startAnimation(ComponentAnimation animation) {
        // Only one animation task is kept: a running one is removed from the scene before the new
        // one is added.
        if (mAnimation != null) {
            mScene.removeTask(mAnimation);
        }
        mAnimation = animation;
        mAnimation.addListener(this);
        mScene.addTask(mAnimation);
    }

    /**
     * Moves the item view back to the created state. Calls {@link #onStop()}.
     *
     * @return true if the the method changed state
     */
    public final boolean stop() {
        boolean changedState = false;
        // Pauses first, so onDefocus and onPause run before onStop and the view ends in CREATED.
        if (mLifeCycleState >= LIFECYCLE_RESUMED) {
            pause();
        }
        if (mLifeCycleState >= LIFECYCLE_STARTED) {
            onStop();
            mLifeCycleState = LIFECYCLE_CREATED;
            changedState = true;
        }
        return changedState;
    }

    /**
     * @return true if the view supports resizing
     */
    public boolean supportResizing() {
        return false;
    }

    /**
     * Re-runs only the callback for the current state, without replaying earlier ones or changing
     * the state. For example, in RESUMED only onResume runs. A state outside 0..4 throws.
     */
    protected void updateLifecycleState() {
        switch (mLifeCycleState) {
            case LIFECYCLE_UNDEFINED:
                break;
            case LIFECYCLE_CREATED:
                onCreate();
                break;
            case LIFECYCLE_STARTED:
                onStart();
                break;
            case LIFECYCLE_RESUMED:
                onResume();
                break;
            case LIFECYCLE_FOCUSED:
                onFocus();
                break;
            default:
                throw new IllegalArgumentException("Unknown lifecycle state " + mLifeCycleState);
        }
    }
}
