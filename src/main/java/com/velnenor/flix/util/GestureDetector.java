package com.velnenor.flix.util;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import java.util.ArrayList;

/**
 * An abstraction for handling complex gestures.
 * 
 * <p>The following gestures are supported (in order of which they occur when performing a swipe):</p>
 * 
 * <ul>
 * <li>Press</li>
 * <li>Long press</li>
 * <li>Drag start</li>
 * <li>Drag</li>
 * <li>Release</li>
 * </ul>
 * 
 * <p>Alternatively:</p>
 * 
 * <ul>
 * <li>Press</li>
 * <li>Release</li>
 * </ul>
 */
public class GestureDetector {
    
    /**
     * Convenience implementation of the {@link GestureListener} interface.
     * 
     */
    public static class GestureAdapter implements GestureListener {
        @Override
        public void onClick(float x, float y, MotionEvent event) {}
        @Override
        public void onDrag(float x, float y, float dx, float dy, MotionEvent event) {}
        @Override
        public void onDraggingStarted(float dx, float dy) {}
        /**
         * Returning false leaves the gesture pressed, so a release still produces onClick and
         * movement can still start a drag.
         */
        @Override
        public boolean onLongPress(float x, float y, MotionEvent event) { return false; }
        @Override
        public void onPress(float x, float y, MotionEvent event) {}
        @Override
        public void onReleased() {}
        @Override
        public void onSecondaryClick(float x, float y, MotionEvent event) {}
        @Override
        public void onSwipe(float x, float y, float dx, float dy, MotionEvent event) {}
    }
    
    /**
     * Callbacks for different gesture events, used when adding listeners.
     * 
     */
    public static interface GestureListener {
        
        /**
         * Called when the pointer is released while still pressed, i.e. touch slop hasn't
         * been exceeded and no long press was intercepted.
         * 
         * @param x the x coordinate of the pressed event.
         * @param y the y coordinate of the pressed event.
         * @param event the MotionEvent which created the click.
         */
        public void onClick(float x, float y, MotionEvent event);
        
        /**
         * Called when dragging occurs.
         * 
         * @param dx the amount of horizontal displacement since the last drag event.
         * @param dy the amount of vertical displacement since the last drag event.
         * @param x the x coordinate of the touch event which created the drag, in a view coordinate system.
         * @param y the y coordinate of the touch event which created the drag, in a view coordinate system.
         * @param event the MotionEvent which created the drag.
         */
        public void onDrag(float x, float y, float dx, float dy, MotionEvent event);
        
        /**
         * Called when dragging starts.
         * 
         * @param dx the horizontal displacement from the pressed position.
         * @param dy the vertical displacement from the pressed position.
         */
        public void onDraggingStarted(float dx, float dy);
        
        /**
         * Called when long press is enabled and the pointer is still pressed after the long
         * press delay (by default {@link ViewConfiguration#getLongPressTimeout()} milliseconds).
         * Return the value true, if the gesture should be intercepted.
         * 
         * @param x the x coordinate of the pressed event.
         * @param y the y coordinate of the pressed event.
         * @param event the MotionEvent which created the long click.
         */
        public boolean onLongPress(float x, float y, MotionEvent event);
        
        /**
         * Called when initial pressure is detected.
         * 
         * @param x the x coordinate of the pressed event.
         * @param y the y coordinate of the pressed event.
         */
        public void onPress(float x, float y, MotionEvent event);
        
        /**
         * Called when the pointer is released
         */
        public void onReleased();
        
        /**
         * Called on secondary clicks.
         * @param x the x coordinate of the pressed event.
         * @param y the y coordinate of the pressed event.
         */
        public void onSecondaryClick(float x, float y, MotionEvent event);
        
        /**
         * Called when a swipe gesture is detected. A swipe gesture is only triggered if onDrag
         * was triggered, i.e. if touch slop was exceeded.
         * 
         * @param x the x coordinate of the swipe event, in a view coordinate system.
         * @param y the y coordinate of the swipe event, in a view coordinate system.
         * @param dx the amount of horizontal displacement per second.
         * @param dy the amount of vertical displacement per second.
         * @param event the MotionEvent which created the swipe.
         */
        public void onSwipe(float x, float y, float dx, float dy, MotionEvent event);
    };

    /**
     * Callbacks for different gesture events, used when setting the gesture event listener.
     * 
     */
    public static interface GestureEventListener {

        /**
         * Called when an event occurs.
         *
         * @param event the type of event.
         */
        public void onGestureEvent(GestureDetector gd, GestureEvent event);
    };

    /**
     * Definitions for different gesture events.
     *
     */
    public enum GestureEvent {
        /**
         * Reported to the GestureEventListener before the matching GestureListener callbacks. A
         * click shows up as a second PRESSED on release, because there is no separate click value.
         */
        PRESSED,
        LONG_PRESSED,
        DRAGGED_INSIDE_TOUCH_SLOP,
        STARTED_DRAGGING,
        STARTED_DRAGGING_OUTSIDE_DRAG_SLOP,
        DRAGGED,
        STARTED_DISABLED_DRAG,
        STARTED_DISABLED_DRAG_OUTSIDE_DRAG_SLOP,
        SWIPED,
        RELEASED,
        CANCELED,
    }
    
    /**
     * Touch event states.
     *
     */
    protected enum TouchState {
        RESTING,
        PRESSED,
        /**
         * Set only when a listener intercepts the long press. After that, moves only feed the
         * velocity tracker, and the release gives neither a click nor a swipe.
         */
        LONG_PRESSED,
        DRAGGING,
        /**
         * Moved past the touch slop without starting a drag, and not yet past the drag slop along
         * a disabled axis. Each further move is re-evaluated and may still start a drag.
         */
        DISABLED_DRAG,
        /**
         * Final for the current gesture. Moves no longer call startDragIfNeeded, so no drag, click
         * or swipe follows until the next press.
         */
        DISABLED_DRAG_OUTSIDE_DRAG_SLOP
    }
    
    /**
     * Runnable for long press events.
     * 
     */
    protected final class LongPressRunnable implements Runnable {
       
        private MotionEvent mEvent;

        @Override
        public void run() {
            // Acts only while still pressed. Once the pointer has moved into a drag or disabled
            // drag, a late run does nothing.
            if (mState == TouchState.PRESSED) {
                gestureEvent(GestureEvent.LONG_PRESSED);
                // Every listener is asked, even after one returns true. Any true moves the state
                // to LONG_PRESSED, which suppresses the click and any later drag.
                for (int i = 0, n = mGestureListeners.size(); i < n; i++) {
                    if (mGestureListeners.get(i).onLongPress(mPressX, mPressY, mEvent)) {
                        mState = TouchState.LONG_PRESSED;
                    }
                }
                setEvent(null);
            }
        }

        public void setEvent(MotionEvent event) {
            if (mEvent != null) {
                mEvent.recycle();
            }
            mEvent = event;
        }
    };
    
    protected ArrayList<GestureListener> mGestureListeners;
    protected GestureEventListener mGestureEventListener;
    protected TouchState mState;
    protected VelocityTracker mVelocityTracker;
    protected LongPressRunnable mLongPressRunnable;
    protected Handler mHandler;
    
    /**
     * Only meaningful while mIsPointerIdInitialized is true.
     */
    protected int mPointerId;
    protected boolean mIsPointerIdInitialized;
    
    protected long mLongPressDelay;
    
    /**
     * The drag slop is a plain pixel distance compared per axis. The touch slop is stored squared
     * and compared against the squared distance from the press point.
     */
    protected int mDragSlop;
    protected int mTouchSlopSq;
    
    protected float mPressX;
    protected float mPressY;
    protected float mLastX;
    protected float mLastY;
    /**
     * Movement since the previous move event, not since the press.
     */
    private float mDx;
    private float mDy;
    /**
     * Release velocity in pixels per second.
     */
    private float mVx;
    private float mVy;
    
    protected boolean mLongPressEnabled;
    protected boolean mHorizontalDraggingEnabled;
    protected boolean mVerticalDraggingEnabled;
    private boolean mSloppyDraggingEnabled;
    private boolean mDraggingOutsideDragSlop;
    
    public GestureDetector(Context context) {
        mLongPressRunnable = new LongPressRunnable();
        init(ViewConfiguration.get(context).getScaledTouchSlop(), -1);
    }
    
    private void init(int touchSlop, long longPressThreshold) {
        mGestureListeners = new ArrayList<GestureListener>();
        setTouchSlop(touchSlop);
        // The drag slop defaults to eight times the touch slop. For example, a touch slop of 16 px
        // gives a drag slop of 128 px.
        setDragSlop(4 * touchSlop * 2);
        // -1 means ViewConfiguration.getLongPressTimeout() is read again at each press.
        mLongPressDelay = longPressThreshold;
        mLongPressEnabled = false;
        mHorizontalDraggingEnabled = true;
        mVerticalDraggingEnabled = true;
        mState = TouchState.RESTING;
        // Handler() binds to the looper of the constructing thread, so long press callbacks run on
        // that thread.
        mHandler = new Handler();
    }
    
    public void addGestureListener(GestureListener listener) {
        mGestureListeners.add(listener);
    }
    
    /**
     * Clears the stored event as well as the pending callback, so a cancelled press no longer
     * references the MotionEvent.
     */
    public void cancelLongPress() {
        mLongPressRunnable.setEvent(null);
        mHandler.removeCallbacks(mLongPressRunnable);
    }

    protected void gestureEvent(GestureEvent event) {
        if (mGestureEventListener != null) {
            mGestureEventListener.onGestureEvent(this, event);
        }
    }

    protected void handleTouchDown(MotionEvent ev, final int pointerId) {
        // A pointer id not present in this event leaves the detector unchanged.
        final int pointerIndex = ev.findPointerIndex(pointerId);
        if (pointerIndex != -1) {
            // A new tracker is obtained for each press; handleTouchEnd recycles it.
            mVelocityTracker = VelocityTracker.obtain();
            mVelocityTracker.addMovement(ev);
            final float x = ev.getX(pointerIndex);
            final float y = ev.getY(pointerIndex);
            mPointerId = pointerId;
            mIsPointerIdInitialized = true;
            mPressX = x;
            mPressY = y;
            mLastX = x;
            mLastY = y;
            mState = TouchState.PRESSED;
            gestureEvent(GestureEvent.PRESSED);
            for (int i = 0, n = mGestureListeners.size(); i < n; i++) {
                mGestureListeners.get(i).onPress(x, y, ev);
            }
            if (mLongPressEnabled) {
                // Stored for onLongPress. Both the enabled flag and the delay are read here, so
                // changes take effect from the next press.
                mLongPressRunnable.setEvent(MotionEvent.obtain(ev));
                long longPressDelay = mLongPressDelay != -1 ? mLongPressDelay
                        : ViewConfiguration.getLongPressTimeout();
                mHandler.postDelayed(mLongPressRunnable, longPressDelay);
            }
        }
    }

    /**
     * Resets the state without notifying listeners; callers send RELEASED or CANCELED themselves.
     * Repeated calls are harmless because nothing happens while resting.
     */
    protected void handleTouchEnd() {
        if (mState != TouchState.RESTING) {
            cancelLongPress();
            if (mVelocityTracker != null) {
                mVelocityTracker.recycle();
                mVelocityTracker = null;
            }
            mState = TouchState.RESTING;
            mIsPointerIdInitialized = false;
        }
    }
    
    protected void handleTouchMove(MotionEvent ev) {
        if (mState != TouchState.RESTING) {
            // Every move is tracked from the press on, including moves before a drag starts, so
            // the swipe velocity covers the whole gesture.
            mVelocityTracker.addMovement(ev);
            int pointerIndex = ev.findPointerIndex(mPointerId);
            if (pointerIndex != -1) {
                float x = ev.getX(pointerIndex);
                float y = ev.getY(pointerIndex);
                
                // The last position advances before the drag checks. The first onDrag delta is
                // therefore measured from the previous move, not from the press point.
                float lastX = mLastX;
                float lastY = mLastY;
                mLastX = x;
                mLastY = y;
                
                // startDragIfNeeded may switch to DRAGGING. In that case this same event is
                // delivered as the first drag below.
                if (mState == TouchState.PRESSED || mState == TouchState.DISABLED_DRAG) {
                    startDragIfNeeded(x, y);
                }
                if (mState == TouchState.DRAGGING) {
                    // Checked against the press point until the drag slop is crossed once,
                    // horizontal axis first. If the crossing axis is disabled and sloppy dragging
                    // is off, nothing changes and the check repeats on later moves.
                    if (!mDraggingOutsideDragSlop) {
                        int dx = (int) (x - mPressX);
                        if (Math.abs(dx) > mDragSlop) {
                            if (mHorizontalDraggingEnabled) {
                                gestureEvent(GestureEvent.STARTED_DRAGGING_OUTSIDE_DRAG_SLOP);
                                mDraggingOutsideDragSlop = true;
                            } else if (mSloppyDraggingEnabled) {
                                // The state changes here, but this event still reaches onDrag
                                // below. Later moves skip the drag branch.
                                mState = TouchState.DISABLED_DRAG_OUTSIDE_DRAG_SLOP;
                                gestureEvent(GestureEvent.STARTED_DISABLED_DRAG_OUTSIDE_DRAG_SLOP);
                                mDraggingOutsideDragSlop = true;
                            }
                        } else {
                            int dy = (int) (y - mPressY);
                            if (Math.abs(dy) > mDragSlop) {
                                if (mVerticalDraggingEnabled) {
                                    gestureEvent(GestureEvent.STARTED_DRAGGING_OUTSIDE_DRAG_SLOP);
                                    mDraggingOutsideDragSlop = true;
                                } else if (mSloppyDraggingEnabled) {
                                    mState = TouchState.DISABLED_DRAG_OUTSIDE_DRAG_SLOP;
                                    gestureEvent(GestureEvent.STARTED_DISABLED_DRAG_OUTSIDE_DRAG_SLOP);
                                    mDraggingOutsideDragSlop = true;
                                }
                            }
                        }
                    }
                    
                    mDx = x - lastX;
                    mDy = y - lastY;
                    
                    gestureEvent(GestureEvent.DRAGGED);
                    
                    for (int i = 0, n = mGestureListeners.size(); i < n; i++) {
                        mGestureListeners.get(i).onDrag(x, y, mDx, mDy, ev);
                    }
                } else if (mState == TouchState.PRESSED) {
                    // Still PRESSED after startDragIfNeeded means the move stayed within the touch
                    // slop.
                    gestureEvent(GestureEvent.DRAGGED_INSIDE_TOUCH_SLOP);
                }
            }
        }
    }
    
    /**
     * Every pointer that lifts is reported as a secondary click, including the tracked one. Its
     * coordinates are truncated to whole pixels.
     */
    protected void handleTouchPointerUp(MotionEvent ev) {
        if (mState != TouchState.RESTING) {
            int pointerIndex = ev.getActionIndex();
            int n = mGestureListeners.size();
            for (int i = 0; i < n; i++) {
                mGestureListeners.get(i)
                .onSecondaryClick((int) ev.getX(pointerIndex), (int) ev.getY(pointerIndex), ev);
            }
            final int pointerId = ev.getPointerId(pointerIndex);
            if (mIsPointerIdInitialized && pointerId == mPointerId) {
                // This was our active pointer going up. Choose a new
                // primary pointer and adjust accordingly.
                int primaryPointerIndex = pointerIndex == 0 ? 1 : 0;
                // ACTION_POINTER_UP implies at least two pointers, so index 0 or 1 always exists.
                int newPrimaryPointerId = ev.getPointerId(primaryPointerIndex);
                // The gesture ends and restarts on the remaining pointer. Listeners see onReleased
                // and then onPress at that pointer's position, with no click or swipe. Touch slop
                // and long press timing start over from there.
                handleTouchEnd();
                gestureEvent(GestureEvent.RELEASED);
                for (int i = 0, count = mGestureListeners.size(); i < count; i++) {
                    mGestureListeners.get(i).onReleased();
                }
                handleTouchDown(ev, newPrimaryPointerId);
            }
        }
    }
    
    protected void handleTouchUp(MotionEvent ev) {
        if (mState != TouchState.RESTING) {
            // ACTION_UP carries only the last pointer, so getX() and getY() read that pointer.
            final float x = ev.getX();
            final float y = ev.getY();
            mLastX = x;
            mLastY = y;
            if (mState == TouchState.DRAGGING) {
                // The up event is added only for a drag, since velocity is only needed for
                // onSwipe. Passing 1000 gives pixels per second, so 0.8 px/ms is reported as 800.
                mVelocityTracker.addMovement(ev);
                mVelocityTracker.computeCurrentVelocity(1000);
                mVx = mVelocityTracker.getXVelocity();
                mVy = mVelocityTracker.getYVelocity();
                gestureEvent(GestureEvent.SWIPED);
                for (int i = 0, n = mGestureListeners.size(); i < n; i++) {
                    mGestureListeners.get(i).onSwipe(x, y, mVx, mVy, ev);
                }
            } else if (mState == TouchState.PRESSED) {
                gestureEvent(GestureEvent.PRESSED);
                for (int i = 0, n = mGestureListeners.size(); i < n; i++) {
                    mGestureListeners.get(i).onClick(mPressX, mPressY, ev);
                }
            }
            // The state is reset before RELEASED, so listeners see a resting detector.
            handleTouchEnd();
            gestureEvent(GestureEvent.RELEASED);
            for (int i = 0, n = mGestureListeners.size(); i < n; i++) {
                mGestureListeners.get(i).onReleased();
            }
        }
    }
    
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev != null) {
            switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // On ACTION_DOWN, pointer index 0 is the only pointer.
                handleTouchDown(ev, ev.getPointerId(0));
                break;
            case MotionEvent.ACTION_UP:
                handleTouchUp(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                handleTouchMove(ev);
                break;
            // Additional pointers are ignored until they lift.
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_POINTER_UP:
                handleTouchPointerUp(ev);
                break;
            // ACTION_CANCEL and every other action end the gesture without onReleased. CANCELED is
            // sent even when the detector is already resting.
            default:
                handleTouchEnd();
                gestureEvent(GestureEvent.CANCELED);
                break;
            }
        }
        // Always consumes the event, so the view keeps delivering the rest of the stream.
        return true;
    }
    
    public void removeGestureListener(GestureListener listener) {
        mGestureListeners.remove(listener);
    }
    
    /**
     * Sets the drag slop, the distance from the pressed position beyond which a drag
     * is considered to be outside the drag slop.
     * 
     * @param dragSlop the drag slop in pixels.
     * 
     * @see GestureDetector#setHorizontalDraggingEnabled(boolean horizontalDraggingEnabled)
     * @see GestureDetector#setVerticalDraggingEnabled(boolean verticalDraggingEnabled)
     */
    public void setDragSlop(int dragSlop) {
        mDragSlop = dragSlop;
    }

    /**
     * Sets the gesture event listener.
     *
     * @param listener the listener.
     */
    public void setGestureEventListener(GestureEventListener listener) {
        mGestureEventListener = listener;
    }
    
    /**
     * Enables or disables horizontal dragging.
     * 
     * @param enabled true to enable dragging, false to disable.
     */
    public void setHorizontalDraggingEnabled(boolean enabled) {
        mHorizontalDraggingEnabled = enabled;
    }
    
    /**
     * Enables or disables long press detection.
     * 
     * @param enabled true to enable long press detection, false to disable.
     */
    public void setLongPressEnabled(boolean enabled) {
        mLongPressEnabled = enabled;
    }
    
    /**
     * Sets the touch slop.
     * 
     * @param touchSlop the touch slop in pixels.
     */
    public void setTouchSlop(int touchSlop) {
        mTouchSlopSq = touchSlop * touchSlop;
    }
    
    /**
     * Enables or disables vertical dragging.
     * 
     * @param enabled true to enable dragging, false to disable.
     */
    public void setVerticalDraggingEnabled(boolean enabled) {
        mVerticalDraggingEnabled = enabled;
    }

    /**
     * Called only while PRESSED or DISABLED_DRAG. Deltas are truncated to whole pixels before
     * squaring.
     */
    protected void startDragIfNeeded(float x, float y) {
        boolean startDrag = false;
        
        int dx = (int) (x - mPressX);
        int dy = (int) (y - mPressY);
        
        int dxSq = dx * dx;
        int dySq = dy * dy;
        
        // The test is strictly greater. With a touch slop of 8 (squared 64), a move of (6, 5)
        // gives 61 and stays pressed, while (6, 6) gives 72 and leaves the slop.
        if (dxSq + dySq > mTouchSlopSq) {
            if (mHorizontalDraggingEnabled && mVerticalDraggingEnabled) {
                mState = TouchState.DRAGGING;
                startDrag = true;
            } else if (mHorizontalDraggingEnabled && dxSq > dySq) {
                mState = TouchState.DRAGGING;
                startDrag = true;
            } else if (mVerticalDraggingEnabled && dySq > dxSq) {
                mState = TouchState.DRAGGING;
                startDrag = true;
            }
            
            if (mState == TouchState.DRAGGING) {
                gestureEvent(GestureEvent.STARTED_DRAGGING);
                mDraggingOutsideDragSlop = false;
                for (int i = 0, n = mGestureListeners.size(); i < n; i++) {
                    mGestureListeners.get(i).onDraggingStarted(dx, dy);
                }
            } else if (!mHorizontalDraggingEnabled && Math.abs(dx) > mDragSlop) {
                mState = TouchState.DISABLED_DRAG_OUTSIDE_DRAG_SLOP;
                gestureEvent(GestureEvent.STARTED_DISABLED_DRAG_OUTSIDE_DRAG_SLOP);
            } else if (!mVerticalDraggingEnabled && Math.abs(dy) > mDragSlop) {
                mState = TouchState.DISABLED_DRAG_OUTSIDE_DRAG_SLOP;
                gestureEvent(GestureEvent.STARTED_DISABLED_DRAG_OUTSIDE_DRAG_SLOP);
            } else if (!startDrag && mState == TouchState.PRESSED) {
                cancelLongPress();
                mState = TouchState.DISABLED_DRAG;
                gestureEvent(GestureEvent.STARTED_DISABLED_DRAG);
            }
        }
    }
}
