package com.velnenor.flix.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.velnenor.flix.debug.Logx;

import java.util.ArrayList;

/**
 * Component that handles touch events.
 */
public class TouchArea extends Component implements Scene.Touchable {

    /** TouchArea Listener interface, that you can use to receive feedback from the TouchArea with */
    public static interface Listener {
        /**
         * Called when a hover event occurs.
         *
         * @param area The TouchArea that just got a hover event.
         * @param what What kind of hover event was received.
         * @param inside If the hover event started/stopped inside the TouchArea or not.
         * @param localX The hover X position, in local coordinates.
         * @param localY The hover Y position, in local coordinates.
         * @param event The hover event that initiated the hovering or null when unknown.
         * @return True if the event was handled, false if not.
         */
        public boolean onHover(TouchArea area, int what, boolean inside, float localX,
                float localY, MotionEvent event);

        /**
         * Called when a touch event occurs.
         *
         * @param area The TouchArea that just got a touch event.
         * @param what What kind of touch event was received.
         * @param inside If the touch is detected inside the TouchArea.
         * @param localX The touch X position, in local coordinates.
         * @param localY The touch Y position, in local coordinates.
         * @param event The motion event that initiated the touch or null when unknown.
         * @return True if the event was handled, false if not.
         */
        public boolean onTouch(TouchArea area, int what, boolean inside, float localX, float localY,
                MotionEvent event);
    }

    /**
     * Posted on the scene handler at ACTION_DOWN when long press is enabled. It reports code 4
     * with the inside state at the moment it fires and a null event. Its position comes from
     * whatever mLocalLatest last held.
     */
    protected class LongPressRunnable implements Runnable {
        @Override
        public void run() {
            notifyTouch(4 /* long press */, mTouchingInside, null);
        }
    }

    /**
     * May stay null, which means no listeners. Both notify loops treat null as an empty list.
     */
    protected ArrayList<Listener> mTouchAreaListeners;

    protected float mCurrentX;
    protected float mCurrentY;
    protected boolean mHandlingEvents;
    protected boolean mHoveringInside;
    protected LongPressRunnable mLongPressRunnable;
    protected long mLongPressDelay;
    protected boolean mLongPressEnabled;
    protected boolean mLongPressing;
    protected float mPadBottom;
    protected float mPadLeft;
    protected float mPadRight;
    protected float mPadTop;
    protected float mPressedX;
    protected float mPressedY;
    protected float mPreviousX;
    protected float mPreviousY;
    /**
     * Squared so MOVE can compare against the squared distance without a square root. A slop of 8
     * stores 64.
     */
    protected int mTouchSlopSq;
    protected boolean mTouchEnabled;
    protected boolean mTouchingInside;
    protected boolean mTrackDragging;
    protected boolean mTrackTouchFromOutside;

    /**
     * Local position from the most recent hit test that asked for output. Every notification
     * reports these values, so they must be updated before notifying.
     */
    protected float[] mLocalLatest;
    protected float[] mTempFloats;
    protected boolean mWithinTouchSlop;

    public TouchArea(Scene scene) {
        super(scene);
        init(scene);
    }

    public TouchArea(Scene scene, float width, float height) {
        super(scene);
        setSize(width, height);
        init(scene);
    }

    /**
     * Slop -1 is resolved from the scene context here. Long press delay -1 is resolved at each
     * ACTION_DOWN.
     */
    private void init(Scene scene) {
        mLocalLatest = new float[2];
        setTouchEnabled(true);
        setTouchSlop(-1);
        setLongPressDelay(-1);
        setKeepUpdatedTransformMatrix(true);
        prepareForDrawing();
    }

    /**
     * No listener is notified. Every later event is ignored until the next ACTION_DOWN.
     */
    public void abortTouchGesture() {
        cancelLongPress();
        mHandlingEvents = false;
        mTouchingInside = false;
    }

    /**
     * The flag is checked first, so this is a no-op unless a long press is pending.
     */
    protected void cancelLongPress() {
        if (mLongPressing) {
            mLongPressing = false;
            mScene.getHandler().removeCallbacks(mLongPressRunnable);
        }
    }

    /**
     * See if a coordinate is within this TouchArea.
     *
     * @param x The X position to check.
     * @param y The Y position to check.
     * @return True if the specified position is within this TouchArea, false if not.
     */
    public boolean contains(float x, float y) {
        // No output array is passed, so mLocalLatest is left unchanged.
        return transformToLocalCoordinates(x, y, false, null);
    }

    @Override
    protected void drawSelf(Canvas canvas, DrawingState state) {
        super.drawSelf(canvas, state);
        if (ComponentDebug.sDebugRenderAllBorders
                || (mDebug != null && mDebug.mRenderBorders)) {
            // Outlines the padded touch region, not just the component bounds.
            ComponentDebug.renderFilledBorder(canvas, 0, 0, mWidth, mHeight, -mPadLeft, -mPadTop,
                    mWidth + mPadRight, mHeight + mPadBottom, 0x7F00FFFF); // Cyan
            if (isTouched()) {
                ComponentDebug.renderFilledRect(canvas, 0, 0, mWidth, mHeight, 0x7FFFFF7F); // Light yellow
            }
        }
    }

    /**
     * See if the TouchArea is currently touched.
     *
     * @return True if a touch is currently inside the TouchArea.
     */
    public boolean isTouched() {
        return mTouchingInside;
    }

    /**
     * Check if the current touch position is within the tap/click slop.
     *
     * @return False if the current touch is so far away from the start position, that it should not
     *         be considered a tap/click.
     */
    public boolean isWithinTouchSlop() {
        return mWithinTouchSlop;
    }

    /**
     * The own onHover runs first, then listeners in list order. Every one is called even after an
     * earlier one returns true.
     */
    protected boolean notifyHover(int what, boolean inside, MotionEvent event) {
        boolean handled = onHover(what, inside, mLocalLatest[0], mLocalLatest[1], event);
        for (int i = 0, n = mTouchAreaListeners != null ? mTouchAreaListeners.size() : 0; i < n;
                i++) {
            handled |= mTouchAreaListeners.get(i).onHover(this, what, inside, mLocalLatest[0],
                    mLocalLatest[1], event);
        }
        return handled;
    }

    protected boolean notifyTouch(int what, boolean inside, MotionEvent event) {
        boolean handled = onTouch(what, inside, mLocalLatest[0], mLocalLatest[1], event);
        for (int i = 0, n = mTouchAreaListeners != null ? mTouchAreaListeners.size() : 0; i < n;
                i++) {
            handled |= mTouchAreaListeners.get(i).onTouch(this, what, inside, mLocalLatest[0],
                    mLocalLatest[1], event);
        }
        return handled;
    }

    /**
     * Override this to process hover events manually.
     *
     * @param what What kind of hover event it is.
     * @param inside If the hover event started/stopped inside the TouchArea or not.
     * @param localX The hover X position, in local coordinates.
     * @param localY The hover Y position, in local coordinates.
     * @param event The hover event that initiated the hovering or null when unknown.
     * @return True if the event was handled and shouldn't be processed further, false if not.
     */
    public boolean onHover(int what, boolean inside, float localX, float localY,
            MotionEvent event) {
        return false;
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        if (!mTouchEnabled) {
            return false;
        }
        boolean handled = false;
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        // Snapping keeps mLocalLatest current even while the pointer is outside.
        boolean withinBounds = transformToLocalCoordinates(x, y, true, mLocalLatest);
        // Hover event codes: 17 = enter, 16 = exit, 18 = move
        if (!mHoveringInside) {
            // A move that arrives inside without a prior ENTER is turned into an enter with a null
            // event.
            if (withinBounds) {
                if (action == MotionEvent.ACTION_HOVER_MOVE) {
                    mHoveringInside = true;
                    handled |= notifyHover(17, true, null);
                } else if (action == MotionEvent.ACTION_HOVER_ENTER) {
                    mHoveringInside = true;
                    handled |= notifyHover(17, true, event);
                }
            }
        } else {
            // Leaving via a move produces an exit with a null event. Exit always passes inside as
            // true.
            if (!withinBounds && action == MotionEvent.ACTION_HOVER_MOVE) {
                mHoveringInside = false;
                handled |= notifyHover(16, true, null);
            } else if (action == MotionEvent.ACTION_HOVER_EXIT) {
                mHoveringInside = false;
                handled |= notifyHover(16, true, event);
            }
        }
        if (action == MotionEvent.ACTION_HOVER_MOVE) {
            // Plain assignment: for a move, the result is that of the move notification alone.
            handled = notifyHover(18, mHoveringInside, event);
        }
        return handled;
    }

    /**
     * Override this to process touch events manually.
     *
     * @param what What kind of touch event it is.
     * @param inside If the touch is detected inside the TouchArea.
     * @param localX The touch X position, in local coordinates.
     * @param localY The touch Y position, in local coordinates.
     * @param event The motion event that initiated the touch or null when unknown.
     * @return True if the event was handled, false if not.
     */
    public boolean onTouch(int what, boolean inside, float localX, float localY,
            MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled) {
            return false;
        }
        boolean handled = false;
        int action = event.getAction();
        // Every action except DOWN is dropped unless a gesture is in progress.
        if (!mHandlingEvents && action != MotionEvent.ACTION_DOWN) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        // Updated for every accepted action. On DOWN both values are then reset to the pressed
        // position.
        mPreviousX = mCurrentX;
        mPreviousY = mCurrentY;
        mCurrentX = x;
        mCurrentY = y;
        // Touch event codes: 0 = up, 1 = down, 2 = move, 3 = move within slop, 5 = exit,
        // 6 = enter, 15 = cancel
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The gesture is taken even if the down lands outside. mTouchingInside still
                // records where it actually landed.
                if (mTrackTouchFromOutside) {
                    mTouchingInside = transformToLocalCoordinates(x + 0.5f, y + 0.5f, true,
                            mLocalLatest);
                    mHandlingEvents = true;
                } else {
                    mTouchingInside = transformToLocalCoordinates(x + 0.5f, y + 0.5f, false,
                            mLocalLatest);
                    // Without outside tracking, only a down inside the padded area starts a
                    // gesture.
                    mHandlingEvents = mTouchingInside;
                }
                if (mHandlingEvents) {
                    mPressedX = x;
                    mPressedY = y;
                    mPreviousX = x;
                    mPreviousY = y;
                    mWithinTouchSlop = true;
                    if (mLongPressEnabled) {
                        mLongPressing = true;
                        // The system timeout is read at each down, so a delay of -1 follows the
                        // current configuration.
                        long delay = mLongPressDelay != -1 ? mLongPressDelay :
                                ViewConfiguration.getLongPressTimeout();
                        mScene.getHandler().postDelayed(mLongPressRunnable, delay);
                    }
                    handled |= notifyTouch(1, mTouchingInside, event);
                    if ((ComponentDebug.sDebugRenderAllBorders
                            || (mDebug != null && mDebug.mRenderBorders)) && handled) {
                        Logx.d("ComponentDebug: Touched: " + this);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Once left, the slop is never re-entered during this gesture. With slop 8 (64),
                // dx 6 and dy 6 give 72, which ends it and cancels the long press. Raw coordinates
                // are used, without the half-unit offset.
                if (mWithinTouchSlop) {
                    float dx = x - mPressedX;
                    float dy = y - mPressedY;
                    if (dx * dx + dy * dy > mTouchSlopSq) {
                        cancelLongPress();
                        mWithinTouchSlop = false;
                    }
                }
                // Without drag tracking, mTouchingInside keeps its DOWN value. mLocalLatest is
                // also not refreshed, so move notifications carry the last computed local
                // position.
                if (mTrackDragging) {
                    boolean newInside = transformToLocalCoordinates(x + 0.5f, y + 0.5f, true,
                            mLocalLatest);
                    if (!mTouchingInside && newInside) {
                        mTouchingInside = true;
                        // Enter and exit pass inside as true and a null event. Their results do
                        // not count toward handled.
                        notifyTouch(6, true, null);
                    } else if (mTouchingInside && !newInside) {
                        mTouchingInside = false;
                        notifyTouch(5, true, null);
                    }
                }
                handled |= notifyTouch(mWithinTouchSlop ? 3 : 2, mTouchingInside, event);
                break;
            case MotionEvent.ACTION_UP:
                cancelLongPress();
                // Captured before clearing, so the UP notification tells whether the touch ended
                // inside while isTouched() already returns false.
                boolean wasInside = mTouchingInside;
                mTouchingInside = false;
                handled |= notifyTouch(0, wasInside, event);
                // Cleared after notifying, so listeners still see the gesture as active.
                mHandlingEvents = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelLongPress();
                wasInside = mTouchingInside;
                mTouchingInside = false;
                handled |= notifyTouch(15, wasInside, event);
                mHandlingEvents = false;
                break;
        }
        return handled;
    }

    /**
     * Padding is expressed in unscaled local units, so the padded rectangle is pushed through the
     * matrix into four corners in mTempFloats.
     */
    protected boolean projectPointOnArea(float x, float y, boolean snapToOutsidePoint,
            float[] localOut) {
        // Since the padding is always set in unscaled local coordinates we use the
        // transformation matrix instead of the scale.
        float padLeft = -mPadLeft;
        float padRight = mWidth + mPadRight;
        float padTop = -mPadTop;
        float padBottom = mHeight + mPadBottom;
        // Allocated lazily and reused. It holds the corners and then receives the projection
        // result.
        if (mTempFloats == null) {
            mTempFloats = new float[8];
        }
        ComponentTransform.transformRectangle(padLeft, padTop, padRight, padBottom,
                mTransformMatrix, mTempFloats);
        // The bounding-box reject is skipped only when snapping with an output array, so outside
        // points can still be projected.
        if (!snapToOutsidePoint || localOut == null) {
            if (!ComponentTransform.intersectPointWithBoundingRect(x, y, mTempFloats, 0,
                    mTempFloats.length)) {
                return false;
            }
        }

        // The corner values are passed as arguments before mTempFloats is overwritten with the
        // result.
        boolean isInside = ComponentTransform.projectPointOnRectangle(x, y, mTempFloats[0],
                mTempFloats[1], mTempFloats[2], mTempFloats[3], mTempFloats[4], mTempFloats[5],
                mTempFloats);

        // Local origin is the padded top-left corner. With left padding 10 and a padded width of
        // 100, a fraction of 0.25 gives 25, which is 15 inside the component's own edge.
        if (localOut != null && (snapToOutsidePoint || isInside)) {
            float rangeX = padRight - padLeft;
            float rangeY = padBottom - padTop;
            float deltaX = mTempFloats[0];
            float deltaY = mTempFloats[1];
            localOut[0] = deltaX * rangeX;
            localOut[1] = deltaY * rangeY;
        }
        return isInside;
    }

    /**
     * Sets the time for a press to qualify as a long press.
     * @param longPressDelay The time in milliseconds to qualify as a long press.
     */
    public final void setLongPressDelay(long longPressDelay) {
        // -1 selects the system long press timeout.
        mLongPressDelay = longPressDelay;
    }

    /**
     * Marks this TouchArea as able to receive long press events.
     * @param longPressEnabled True if it should be receiving long press events or false if not.
     */
    public final void setLongPressEnabled(boolean longPressEnabled) {
        if (longPressEnabled != mLongPressEnabled) {
            if (!longPressEnabled) {
                cancelLongPress();
            }
            mLongPressEnabled = longPressEnabled;
            // Cancelling happens before the runnable is dropped, so removeCallbacks gets the
            // instance that was posted.
            mLongPressRunnable = longPressEnabled ? new LongPressRunnable() : null;
        }
    }

    /**
     * Marks this TouchArea as able to receive touch events.
     *
     * @param touchEnabled True if it should be receiving touch events or false if not.
     */
    public final void setTouchEnabled(boolean touchEnabled) {
        mTouchEnabled = touchEnabled;
    }

    /**
     * Adds additional padding on all sides that will be counted as touches.
     *
     * @param padding The size of the padding.
     */
    public final void setTouchPadding(float padding) {
        setTouchPadding(padding, padding, padding, padding);
    }

    /**
     * Adds additional padding that will be counted as touches.
     *
     * @param left Additional width on the left side.
     * @param top Additional width on the top side.
     * @param right Additional width on the right side.
     * @param bottom Additional width on the bottom side.
     */
    public final void setTouchPadding(float left, float top, float right, float bottom) {
        mPadLeft = left;
        mPadTop = top;
        mPadRight = right;
        mPadBottom = bottom;
    }

    /**
     * Set the movement distance threshold for distinguishing a tap or click from a drag gesture. If
     * the touch moves farther than this distance from the pressed position, it is considered to be
     * outside the tap/click slop.
     *
     * @param slop Minimum distance to consider a drag, or -1 for the system default.
     */
    public final void setTouchSlop(int slop) {
        // -1 stays unresolved when there is no scene or context.
        if (slop == -1 && mScene != null && mScene.getContext() != null) {
            Context context = mScene.getContext();
            slop = ViewConfiguration.get(context).getScaledTouchSlop();
        }
        // Any negative slop gives 0, so any movement leaves the slop. Values above 46340 overflow
        // int when squared.
        mTouchSlopSq = (slop < 0) ? 0 : slop * slop;
    }

    /**
     * Instructs the TouchArea to track if the user drags from inside to outside of the area, or
     * vice versa.
     *
     * @param trackTouchDragging True if you want to track touch enter/exit, false if not.
     */
    public final void setTrackTouchDragging(boolean trackTouchDragging) {
        mTrackDragging = trackTouchDragging;
    }

    /**
     * Tells the TouchArea if you want to receive touch events even if they are performed outside
     * this area (a stealing of sorts). This setting does not influence if the TouchArea receives
     * moves or touch ups etc, if they are performed outside the area.
     *
     * @param trackTouchFromOutside True if you want to be able to steal down events.
     */
    public final void setTrackTouchFromOutside(boolean trackTouchFromOutside) {
        mTrackTouchFromOutside = trackTouchFromOutside;
    }

    /**
     * Transforms a pair of screen coordinates to coordinates local to this component.
     *
     * @param x The screen x-coordinate
     * @param y The screen y-coordinate
     * @param snapToOutsidePoint True to calculate the local coordinates even when the point is
     *            outside the TouchArea.
     * @param localOut A float array of size two where the function stores the local coordinates, or
     *            null to not calculate a location.
     * @return True if the specified position is within this TouchArea, or false if it is not.
     */
    public boolean transformToLocalCoordinates(float x, float y, boolean snapToOutsidePoint,
            float[] localOut) {
        boolean isInside = false;
        // Since the padding is always set in unscaled local coordinates we use the
        // transformation matrix instead of the scale.
        if (mTransformMatrix != null) {
            // When a transform matrix exists, it takes precedence over the scaling fields.
            isInside = projectPointOnArea(x, y, snapToOutsidePoint, localOut);
        } else if (mScaled) {
            // Padding is scaled along with the size. With scale 2, drawn left 100 and padding 5,
            // left is 90, and x 110 maps to local 10.
            float left = mDrawnLeft - mPadLeft * mScalingX;
            float top = mDrawnTop - mPadTop * mScalingY;
            float right = mDrawnLeft + mScalingX * (mWidth + mPadRight);
            float bottom = mDrawnTop + mScalingY * (mHeight + mPadBottom);
            // Edges are inclusive on all four sides.
            isInside = (x >= left && y >= top && x <= right && y <= bottom);
            if (localOut != null && (snapToOutsidePoint || isInside)) {
                localOut[0] = (x - left) / mScalingX;
                localOut[1] = (y - top) / mScalingY;
            }
        } else {
            float left = mDrawnLeft - mPadLeft;
            float top = mDrawnTop - mPadTop;
            float right = mDrawnLeft + mWidth + mPadRight;
            float bottom = mDrawnTop + mHeight + mPadBottom;
            isInside = (x >= left && y >= top && x <= right && y <= bottom);
            if (localOut != null && (snapToOutsidePoint || isInside)) {
                // Offsets are measured from the padded edge, so they include the padding.
                localOut[0] = x - left;
                localOut[1] = y - top;
            }
        }
        return isInside;
    }
}
