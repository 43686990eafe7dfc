/*
 * Recognizes a downward fling that points within 15 degrees of the vertical and reports it to one
 * listener. Callers pass raw touch events to onTouchEvent, which starts tracking only on presses
 * below the top margin. While tracking, it forwards events to an inner GestureDetector, which
 * calls back onFling with the start and end events. Tracking state, the down time and the top
 * margin are shared between these methods.
 */
package com.velnenor.home.presenter.view;

import android.content.Context;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Detects downward swipes on the home screen.
 */
public class DownSwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {

    /**
     * The maximum angle allowed between a swipe direction and the Y-axis, in
     * radians. Swipes within this angle to the left or to the right of the
     * Y-axis are accepted.
     */
    private static final double MAX_ANGLE = Math.PI / 12;
    /**
     * Ratio of vertical to horizontal distance at the angle limit: 1 / tan(15 degrees) is about
     * 3.73, so a swipe with xDiff 10 needs yDiff above 37.3.
     */
    private static final float DOWN_FACTOR = (float) (1 / Math.tan(MAX_ANGLE));
    private final GestureDetector mGestureDetector;
    /**
     * True from an accepted ACTION_DOWN until ACTION_UP, ACTION_CANCEL or a cancel call; only then
     * are events forwarded.
     */
    private boolean mIsTrackingGesture;
    private DownSwipeListener mDownSwipeListener;
    private long mDownTime;
    private int mTopMargin;

    /**
     * Listener interface for {@code DownSwipeGestureDetector}.
     */
    public interface DownSwipeListener {
        /**
         * Called when a downward swipe has happened within the maximum angle.
         */
        void onDownSwipe();
    }

    public DownSwipeGestureDetector(Context context) {
        mGestureDetector = new GestureDetector(context, this);
        // Long press is turned off so that a slow start does not become a long press, which would
        // stop the detector from reporting a fling on release.
        mGestureDetector.setIsLongpressEnabled(false);
    }

    private void notifyDownSwipe() {
        if (mDownSwipeListener != null) {
            mDownSwipeListener.onDownSwipe();
        }
    }

    /**
     * Sends a made-up ACTION_CANCEL with the stored down time, so the inner detector drops any
     * half-seen gesture before a new one starts.
     */
    public void cancelOngoingTrackingIfNeeded() {
        if (mIsTrackingGesture) {
            mIsTrackingGesture = false;
            MotionEvent cancelEvent = MotionEvent.obtain(mDownTime,
                    SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0,
                    0);
            mGestureDetector.onTouchEvent(cancelEvent);
            cancelEvent.recycle();
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        boolean hasFlinged = false;

        float yDiff = e2.getY() - e1.getY();
        // Downward swipe?
        if (yDiff > 0) {
            float xDiff = Math.abs(e2.getX() - e1.getX());
            // Compares distances between the first and last touch points; the fling velocities are
            // not used.
            hasFlinged = yDiff > DOWN_FACTOR * xDiff;
        }

        if (hasFlinged) {
            notifyDownSwipe();
        }

        return hasFlinged;
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean stopTracking = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Presses at or above mTopMargin are ignored, so those gestures never reach
                // onFling.
                if (event.getY() > mTopMargin) {
                    cancelOngoingTrackingIfNeeded();
                    mIsTrackingGesture = true;
                    mDownTime = event.getDownTime();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsTrackingGesture) {
                    stopTracking = true;
                    mIsTrackingGesture = false;
                }
                break;
        }
        // The closing UP or CANCEL is still forwarded after tracking ends, because the inner
        // detector decides on a fling only when it sees that event.
        return mIsTrackingGesture || stopTracking
                ? mGestureDetector.onTouchEvent(event) : false;
    }

    public void setListener(DownSwipeListener listener) {
        mDownSwipeListener = listener;
    }

    public void setTopMargin(int topMargin) {
        mTopMargin = topMargin;
    }
}
