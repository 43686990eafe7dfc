/*
 * Turns raw touch events on a page area into click, long-press and secondary-click callbacks.
 * Every touch that reaches onTouch is passed to a GestureDetector that is set up once in the
 * constructor, and the whole stream is consumed; hover events are not consumed. A caller-supplied
 * PageViewTouchAreaListener is wrapped in the inner TouchListener adapter, which is registered on
 * the detector and forwards each gesture with its coordinates in both units and raw pixels.
 */
package com.velnenor.home.ui.pageview;

import android.content.Context;
import android.view.MotionEvent;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchArea;
import com.velnenor.flix.util.GestureDetector;

/**
 * Handles long press, click and secondary click and consumes touch events for the pages.
 */
public class PageViewTouchArea extends TouchArea {

    private final GestureDetector mGestureDetector;

    /**
     * Kept so the wrapper registered on the detector can be removed again when the listener is
     * replaced or cleared.
     */
    private TouchListener mTouchListener;

    public PageViewTouchArea(Scene scene) {
        super(scene);
        mGestureDetector = createGestureDetector(scene.getContext());
    }

    public PageViewTouchArea(Scene scene, float width, float height) {
        super(scene, width, height);
        mGestureDetector = createGestureDetector(scene.getContext());
    }

    /**
     * Long press is switched on and vertical and horizontal dragging are switched off before the
     * detector is used.
     */
    private GestureDetector createGestureDetector(Context context) {
        GestureDetector gestureDetector = new GestureDetector(context);
        gestureDetector.setLongPressEnabled(true);
        gestureDetector.setVerticalDraggingEnabled(false);
        gestureDetector.setHorizontalDraggingEnabled(false);
        return gestureDetector;
    }

    @Override
    public boolean onHover(int pointerId, boolean activeInRect, float viewXInUnits,
            float viewYInUnits, MotionEvent event) {
        // Returning false leaves hover events unconsumed.
        return false;
    }

    @Override
    public boolean onTouch(int pointerId, boolean activeInRect, float viewXInUnits,
            float viewYInUnits, MotionEvent event) {
        // Returns true whether or not a gesture is recognised, so this area swallows every touch
        // it receives.
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Sets a certain touch listener for this area. It will override any current touch listener.
     * To remove the current listener, just set it to null.
     *
     * @param touchListener The {@link PageViewTouchAreaListener} to add. Null to remove current
     *            listener.
     */
    public void setTouchListener(PageViewTouchAreaListener touchListener) {
        // The old wrapper is removed first, so setting listener A and then B leaves only B's
        // wrapper registered, and passing null removes A's wrapper and registers nothing.
        if (mTouchListener != null) {
            mGestureDetector.removeGestureListener(mTouchListener);
        }
        if (touchListener != null) {
            mTouchListener = new TouchListener(touchListener);
            mGestureDetector.addGestureListener(mTouchListener);
        } else {
            mTouchListener = null;
        }
    }

    private class TouchListener extends GestureDetector.GestureAdapter {

        private final PageViewTouchAreaListener mListener;

        public TouchListener(PageViewTouchAreaListener listener) {
            mListener = listener;
        }

        @Override
        public void onClick(float x, float y, MotionEvent event) {
            if (mListener != null) {
                // getRawX and getRawY give the raw screen pixel position, alongside x and y, which
                // are in units.
                mListener.onClick(x, y, event.getRawX(), event.getRawY());
            }
        }

        @Override
        public boolean onLongPress(float x, float y, MotionEvent event) {
            // With no listener this returns false, so the long press is reported as not consumed.
            return mListener != null &&
                    mListener.onLongPress(x, y, event.getRawX(), event.getRawY());
        }

        @Override
        public void onSecondaryClick(float x, float y, MotionEvent event) {
            if (mListener != null) {
                mListener.onSecondaryClick(x, y, event.getRawX(), event.getRawY());
            }
        }

    }
}
