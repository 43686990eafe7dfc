package com.velnenor.home.stage;

import com.velnenor.flix.components.ComponentTransform;
import com.velnenor.home.ui.pageview.PageItemView;

import java.util.Arrays;

/** Calculates bounds of movement for place holders */
public class MovementBoundsCalculator {

    /**
     * Index into pointer coordinate arrays: 0 reads x, 1 reads y. Callers' arrays must hold at
     * least two values.
     */
    private int mOrientationAwarePointerIndex = 0;

    private final float[] mCoordsOverComponent = new float[2];

    private float mFarBound = -1f;

    private float mCloseBound = -1f;

    /**
     * @param isLandscapeOrientation landscape orientation or not
     * @param view to calculate bounds for
     * @param rootX screen x coordinate of the pointer
     * @param rootY screen y coordinate of the pointer
     */
    public void calculateBoundsForItem(boolean isLandscapeOrientation, PageItemView view,
            float rootX, float rootY) {
        // With no view, state goes back to its initial values so stale bounds from a previous item
        // are not reused.
        if (view == null) {
            mFarBound = mCloseBound = -1f;
            mOrientationAwarePointerIndex = 0;
            Arrays.fill(mCoordsOverComponent, 0f);
        } else {
            // Bounds run along the axis items move on, height in landscape and width otherwise. A
            // width of 200 gives a far bound of 150 and a close bound of 50.
            float size = isLandscapeOrientation ? view.getHeight() : view.getWidth();
            mFarBound = 0.75f * size;
            mCloseBound = 0.25f * size;
            mOrientationAwarePointerIndex = isLandscapeOrientation ? 1 : 0;

            // Stores the pointer in the view's local coordinates, which both bound checks compare
            // against.
            ComponentTransform.projectScreenPointOnComponent(view, rootX, rootY,
                    mCoordsOverComponent);
        }
    }

    /**
     * @param lastPos to check
     * @param currentPos to check
     * @return returns true if cursor is within the close bound of the view
     * and it's moving towards the close bound
     */
    public boolean isOverCloseBound(float[] lastPos, float[] currentPos) {
        float move = lastPos[mOrientationAwarePointerIndex] -
                currentPos[mOrientationAwarePointerIndex];
        // True only in the first quarter along the axis while moving towards decreasing
        // coordinates.
        return mCoordsOverComponent[mOrientationAwarePointerIndex] < mCloseBound && move > 0f;
    }

    /**
     * @param lastPos to check
     * @param currentPos to check
     * @return returns true if cursor is within the far bound of the view
     * and it's moving towards the far bound.
     */
    public boolean isOverFarBound(float[] lastPos, float[] currentPos) {
        float move = lastPos[mOrientationAwarePointerIndex] -
                currentPos[mOrientationAwarePointerIndex];
        // True only in the last quarter along the axis while moving towards increasing
        // coordinates.
        return mCoordsOverComponent[mOrientationAwarePointerIndex] > mFarBound && move < 0f;
    }

}
