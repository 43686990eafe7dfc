package com.velnenor.flix.components;

import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * A helper class for calculating various transformations.
 */
public class ComponentTransform {

    /**
     * Shared temporary arrays, used to reduce object creation.
     */
    private static float[] TEMP_FLOATS_8 = new float[8];
    /**
     * The shared arrays are guarded by synchronizing on the array itself. Callers that nest these
     * locks always take TEMP_FLOATS_8 first, then TEMP_FLOATS_9 or TEMP_FLOATS_2; keep that order.
     */
    private static float[] TEMP_FLOATS_9 = new float[9];
    private static float[] TEMP_FLOATS_2 = new float[2];
    private static RectF TEMP_RECT1 = new RectF();
    private static RectF TEMP_RECT2 = new RectF();

    /**
     * Helper method that calculates a bounding rect from a list of coordinates in a float array.
     *
     * @param vertices the floats that represents a list of coordinates (x1, y1, x2, y2...)
     * @param offset the offset to start from in the float array (i.e 0)
     * @param floatCount the number of coordinate floats to use (i.e. vertices.length)
     * @param outRect Rect that will be filled with the result.
     */
    public static void calculateBoundingRect(float[] vertices, int offset, int floatCount, RectF outRect) {
        // floatCount must be even, because each step reads an x and the y after it. Example:
        // (0,0), (4,-2), (1,3) gives left 0, top -2, right 4, bottom 3.
        float x;
        float y;
        // Starting at the infinities lets the first vertex set both minimum and maximum. With
        // floatCount 0 the loop never runs, so outRect is left inverted (left and top +infinity,
        // right and bottom -infinity). NaN coordinates fail every comparison and are ignored.
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;

        // floatEnd is an exclusive float index. With offset 2 and floatCount 4, indices 2 to 5 are
        // read.
        int floatEnd = offset + floatCount;
        for (int i = offset; i < floatEnd; i += 2) {
            x = vertices[i];
            y = vertices[i + 1];
            if (x < minX) {
                minX = x;
            }
            if (x > maxX) {
                maxX = x;
            }
            if (y < minY) {
                minY = y;
            }
            if (y > maxY) {
                maxY = y;
            }
        }

        outRect.left = minX;
        outRect.top = minY;
        outRect.right = maxX;
        outRect.bottom = maxY;
    }

    /**
     * Gives a bounding rectangle for the component in screen coordinates.
     *
     * @param component the component to get the bounding rectangle from
     * @return a RectF matching the screen coordinates that the component takes up.
     */
    public static RectF calculateComponentBoundingRectOnScreen(Component component) {
        RectF res = new RectF();
        calculateComponentBoundingRectOnScreen(component, res);
        return res;
    }

    /**
     * Gives a bounding rectangle for the component in screen coordinates.
     *
     * @param component The component to get the bounding rectangle from.
     * @param outRect   Rectangle to be modified with the result.
     */
    public static void calculateComponentBoundingRectOnScreen(Component component, RectF outRect) {
        // A null matrix means the component is placed only by its drawn position and size.
        Matrix mtx = component.getTransformMatrix();

        if (mtx == null) {
            // A left of Integer.MIN_VALUE is treated as having no drawn position, and the result
            // is an empty rect.
            if (component.mDrawnLeft != Integer.MIN_VALUE) {
                outRect.left = component.mDrawnLeft;
                outRect.top = component.mDrawnTop;
                outRect.right = outRect.left + component.mWidth;
                outRect.bottom = outRect.top + component.mHeight;
            } else {
                outRect.setEmpty();
            }
        } else {
            // The lock spans both calls because vertices is shared and must not be overwritten
            // between transforming and measuring.
            synchronized (TEMP_FLOATS_8) {
                float[] vertices = TEMP_FLOATS_8;
                // The corners are given in local coordinates. Under perspective they form a
                // general quad, so the result is the box around all four transformed corners.
                transformRectangle(0, 0, component.mWidth, component.mHeight, mtx, vertices);
                calculateBoundingRect(vertices, 0, 8, outRect);
            }
        }
    }

    /**
     * Intersect a point with a bounding rectangle, doesn't take
     * side-effects of Matrix such as scaling rotation or skewing into account.
     *
     * @param vertices  the floats that represents a list of coordinates (x1, y1, x2, y2...)
     * @param offset the offset to start from in the float array (i.e 0)
     * @param floatCount the number of coordinates floats to use (i.e. vertices.length)
     * @param x Intersection x point
     * @param y intersection y point
     * @return true if point intersects with the bounds, false if not
     */
    public static boolean intersectPointWithBoundingRect(float x, float y,
            float[] vertices, int offset, int floatCount) {
        // The box edges count as inside. With floatCount 0 the minimums stay at +infinity, so the
        // result is always false.
        float coordX;
        float coordY;
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;

        int floatEnd = offset + floatCount;
        for (int i = offset; i < floatEnd; i += 2) {
            coordX = vertices[i];
            coordY = vertices[i + 1];
            if (coordX < minX) {
                minX = coordX;
            }
            if (coordX > maxX) {
                maxX = coordX;
            }
            if (coordY < minY) {
                minY = coordY;
            }
            if (coordY > maxY) {
                maxY = coordY;
            }
        }
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }

    /**
     * Projects a point given in relative component coordinates onto the screen.
     *
     * @param component the component to project from.
     * @param fractionX component coordinate between 0.0 and 1.0 where 1.0 is component
     *        bounds.width
     * @param fractionY component coordinate between 0.0 and 1.0 where 1.0 is component
     *        bounds.height
     * @param outPos receives the x, y screen coordinates of the point.
     */
    public static void projectComponentPointOnScreen(Component component, float fractionX,
            float fractionY, float[] outPos) {

        Matrix mtx = component.getTransformMatrix();

        // Without a matrix the drawn position is added. With a matrix, the matrix alone maps local
        // to screen coordinates. Example: mDrawnLeft 10, width 200, fractionX 0.25 gives 60.
        if (mtx == null) {
            outPos[0] = component.mDrawnLeft + component.mWidth * fractionX;
            outPos[1] = component.mDrawnTop + component.mHeight * fractionY;
        } else {
            transformPoint(component.mWidth * fractionX, component.mHeight * fractionY, mtx,
                    outPos);
        }
    }

    /**
     * Projects a point onto the parallelogram spanned by three of its corners. The first point is
     * the origin corner, the second and third points are its neighbouring corners.
     *
     * @param touchX - Touch X on screen
     * @param touchY - Touch Y on screen
     * @param v0x x coordinate for the first point
     * @param v0y y coordinate for the first point
     * @param v1x x coordinate for the second point
     * @param v1y y coordinate for the second point
     * @param v2x x coordinate for the third point
     * @param v2y y coordinate for the third point
     * @param result if non null, will be filled with the relative x, y on the rectangle.
     * @return true if the point lies inside the rectangle, false if not
     */
    public static boolean projectPointOnRectangle(float touchX, float touchY,
            float v0x, float v0y, float v1x, float v1y, float v2x, float v2y, float[] result) {
        boolean intersecting;
        // The lock covers the fallback buffer from the write inside projectPointOnTriangle to the
        // read below.
        synchronized (TEMP_FLOATS_2) {
            if (result == null) {
                result = TEMP_FLOATS_2; // Result is used internally
            }
            // The triangle's own return value is ignored. Its test (sum below 1) covers only half
            // of the parallelogram. Both fractions in [0, 1) covers all of it, and a point exactly
            // on the far edges counts as outside.
            projectPointOnTriangle(touchX, touchY, v0x, v0y, v1x, v1y, v2x, v2y, result);
            intersecting = result[0] >= 0 && result[1] >= 0
                    && result[0] < 1 && result[1] < 1;

        }
        return intersecting;
    }

    /**
     * Projects a point onto a triangle (2D). The projected point is expressed relative to the
     * first vertex, with the first coordinate along the edge to the third vertex and the second
     * coordinate along the edge to the second vertex.
     *
     * @param touchX - Touch X on screen
     * @param touchY - Touch Y on screen
     * @param v0x x coordinate for the first point of the triangle
     * @param v0y y coordinate for the first point of the triangle
     * @param v1x x coordinate for the second point of the triangle
     * @param v1y y coordinate for the second point of the triangle
     * @param v2x x coordinate for the third point of the triangle
     * @param v2y y coordinate for the third point of the triangle
     * @param result if non null, will be filled with the projected coordinates.
     * @return true if the point intersects the triangle, false if not
     */
    public static boolean projectPointOnTriangle(float touchX, float touchY,
            float v0x, float v0y, float v1x, float v1y, float v2x, float v2y, float[] result) {

        // Barycentric coordinates of the touch point, using the first vertex as origin.
        v2x -= v0x;
        // The offset from the first vertex is solved as localX * (edge to third) + localY * (edge
        // to second), via the normal equations and Cramer's rule.
        v2y -= v0y;
        v1x -= v0x;
        v1y -= v0y;

        float t1 = touchX - v0x;
        float t2 = touchY - v0y;
        float d00 = v2x * v2x + v2y * v2y;
        float d01 = v2x * v1x + v2y * v1y;
        float d02 = v2x * t1 + v2y * t2;
        float d11 = v1x * v1x + v1y * v1y;
        float d12 = v1x * t1 + v1y * t2;

        // If the edges are parallel or of zero length, the determinant is 0. The results then
        // become infinite or NaN, and every check returns false. Example: v0 (0,0), v1 (0,10), v2
        // (20,0), touch (5,5) gives determinant 40000, localX 0.25, localY 0.5, inside.
        float localScalar = (1 / (d00 * d11 - d01 * d01));
        float localX = (d11 * d02 - d01 * d12);
        float localY = (d00 * d12 - d01 * d02);

        localX *= localScalar;
        localY *= localScalar;

        if (result != null) {
            result[0] = localX;
            result[1] = localY;
        }

        return localX >= 0 && localY >= 0 && (localX + localY) < 1;
    }

    /**
     * Project a point defined by a pixel position on the screen onto a component.
     *
     * @param component the component to project onto.
     * @param touchX the x-coordinate of the touched point in screen pixels.
     * @param touchY the y-coordinate of the touched point in screen pixels.
     * @param forceProjection if set to true the touch will be projected even if the touch does
     *        not hit the component. A suitable usage is if you are dragging a component and don't
     *        want to lose the projection when the pointer moves off the component.
     * @param outTriProj if non-null will contain the point inside the component rectangle on exit.
     * @return true if touch was inside the component's rectangle, false if not.
     */
    public static boolean projectScreenPointOnComponent(Component component, float touchX, float touchY,
            boolean forceProjection, float[] outTriProj) {
        // A touchBounds of 1 selects the plain component bounds.
        return projectScreenPointOnComponent(component, 1, touchX,
                touchY, forceProjection, outTriProj);
    }

    /**
     * Project a point defined by a pixel position on the screen onto a component.
     *
     * @param component the component to project onto.
     * @param touchX the x-coordinate of the touched point in screen pixels.
     * @param touchY the y-coordinate of the touched point in screen pixels.
     * @param outTriProj - if non null will contain the point inside the component rectangle on exit
     *
     * @return true if the point intersected with the component, false if not
     */
    public static boolean projectScreenPointOnComponent(Component component, float touchX, float touchY,
            float[] outTriProj) {
        // Projection is always forced here, so outTriProj is filled even when the point misses.
        return projectScreenPointOnComponent(component, 1, touchX,
                touchY, true, outTriProj);
    }

    /**
     * Project a point defined by a pixel position on the screen onto a component.
     *
     * @param component the component to project onto.
     * @param touchBounds defines the bounds of the component to use: 1 for the component
     *        bounds, 0 for the outer bounds including the padding, any other value for the
     *        inner bounds inside the inner margin.
     * @param touchX the x-coordinate of the touched point in screen pixels.
     * @param touchY the y-coordinate of the touched point in screen pixels.
     * @param forceProjection if set to true the touch will be projected even if the touch does
     *        not hit the component. A suitable usage is if you are dragging a component and don't
     *        want to lose the projection when the pointer moves off the component.
     * @param outTriProj if non-null will contain the point
     *
     * @return true if the point intersected the component's rectangle, false if not
     */
    public static boolean projectScreenPointOnComponent(Component component, int touchBounds,
            float touchX, float touchY, boolean forceProjection, float[] outTriProj) {
        float minX;
        float minY;
        float maxX;
        float maxY;
        // The bounds are in local coordinates. Padding extends outwards and inner margin shrinks
        // inwards. Example: width 100 with padding 8 on both sides gives minX -8, maxX 108.
        if (touchBounds == 1) {
            minX = minY = 0;
            maxX = component.mWidth;
            maxY = component.mHeight;
        } else if (touchBounds == 0) {
            RectF padding = component.getPadding();
            minX = -padding.left;
            minY = -padding.top;
            maxX = component.mWidth + padding.right;
            maxY = component.mHeight + padding.bottom;
        } else {
            RectF innerMargin = component.getInnerMargin();
            minX = innerMargin.left;
            minY = innerMargin.top;
            maxX = component.mWidth - innerMargin.right;
            maxY = component.mHeight - innerMargin.bottom;
        }

        float left;
        float top;
        float right;
        float bottom;
        boolean intersection;

        Matrix mtx = component.getTransformMatrix();

        if (mtx == null) {
            left = minX + component.mDrawnLeft;
            top = minY + component.mDrawnTop;
            right = maxX + component.mDrawnLeft;
            bottom = maxY + component.mDrawnTop;

            // All four edges count as inside on this path.
            intersection = touchX >= left && touchY >= top && touchX <= right && touchY <= bottom;
            if (outTriProj != null && (forceProjection || intersection)) {
                // The offset is taken from the top-left of the chosen bounds, not from the
                // component origin.
                outTriProj[0] = touchX - left;
                outTriProj[1] = touchY - top;
            }
        } else {
            synchronized (TEMP_FLOATS_8) {
                float[] vertices = TEMP_FLOATS_8;
                transformRectangle(minX, minY, maxX, maxY, mtx, vertices);

                // The axis-aligned box contains the transformed quad, so it can only reject. It is
                // skipped when a forced projection into an array is wanted.
                if ((!forceProjection || outTriProj == null)
                        && !intersectPointWithBoundingRect(touchX, touchY, vertices, 0, 8)) {
                    // No forced projection is needed and the point is outside the bounding
                    // rectangle, so the costly projection below can be skipped.
                    intersection = false;
                } else {
                    // Vertices 0-5 are the top-left, bottom-left and top-right corners. result[0]
                    // therefore runs along the top edge and result[1] down the left edge.
                    intersection = projectPointOnRectangle(touchX, touchY, vertices[0],
                            vertices[1], vertices[2], vertices[3], vertices[4], vertices[5],
                            outTriProj);
                    if (outTriProj != null && (forceProjection || intersection)) {
                        // This turns edge fractions into pixels.
                        outTriProj[0] *= maxX - minX;
                        outTriProj[1] *= maxY - minY;
                    }
                }
            }
        }

        return intersection;
    }

    /**
     * Transforms a point using a matrix.
     *
     * @param x x-coordinate of the point to transform.
     * @param y y-coordinate of the point to transform.
     * @param mtx the matrix to use for the transformation.
     * @param outPos array of length 2 to receive the transformed position.
     */
    public static void transformPoint(float x, float y, Matrix mtx, float[] outPos) {
        // The point is copied into outPos and transformed in place, so outPos needs at least two
        // floats.
        outPos[0] = x;
        outPos[1] = y;
        transformPoints(outPos, 0, 1, mtx, outPos);
    }

    /**
     * Transforms an array of 2d points using a matrix. Coordinates are assumed to be
     * interleaved x/y pairs.
     *
     * @param inPos array containing the input points.
     * @param pointOffset offset into inPos array to the first point to transform.
     * @param pointCount number of points to transform.
     * @param mtx the matrix to use for the transform.
     * @param outPos array where the transformed points will be stored. This may be the same array
     *        as inPos.
     */
    public static void transformPoints(float[] inPos, int pointOffset, int pointCount, Matrix mtx,
            float[] outPos) {
        synchronized (TEMP_FLOATS_9) {
            float[] m = TEMP_FLOATS_9;
            // getValues fills the 3x3 matrix in row-major order: rows for x, y and the perspective
            // w.
            mtx.getValues(m);

            // pointOffset is a float index, and this is the exclusive end index. Example: offset
            // 2, count 3 covers indices 2 to 7.
            final int floatEnd = pointOffset + pointCount * 2;
            for (int i = pointOffset; i < floatEnd; i += 2) {

                // Transforms a 2D point and considers the 3D values for perspective
                final float x = inPos[i];
                // x and y are read before outPos is written, which lets outPos be the same array
                // as inPos.
                final float y = inPos[i + 1];
                final float tx = m[0] * x + m[1] * y + m[2];
                final float ty = m[3] * x + m[4] * y + m[5];
                final float tw = m[6] * x + m[7] * y + m[8];

                float finalX = tx;
                float finalY = ty;
                // When w is 0 the division is skipped and tx, ty are stored unscaled.
                if (tw != 0) {
                    final float invW = 1 / tw;
                    finalX *= invW;
                    finalY *= invW;
                }
                outPos[i] = finalX;
                outPos[i + 1] = finalY;
            }
        }
    }

    /**
     * Transforms a rectangle using a matrix. The rectangle is converted to a polygon, to be able
     * to handle perspective
     *
     * @param minX lower x-coordinate of the rectangle's upper left corner.
     * @param minY lower y-coordinate of the rectangle's upper left corner.
     * @param maxX higher x-coordinate of the rectangles's bottom right corner.
     * @param maxY higher y-coordinate of the rectangle's bottom right corner.
     * @param mtx the matrix to use for the transformation.
     * @param outPolygon array to receive the four transformed vertices.
     * The array must be at least 8 floats long.
     */
    public static void transformRectangle(float minX, float minY, float maxX, float maxY, Matrix mtx,
            float[] outPolygon) {
        // Top-left corner
        outPolygon[0] = minX;
        outPolygon[1] = minY;
        // Bottom-left corner
        outPolygon[2] = minX;
        outPolygon[3] = maxY;
        // Top-right corner
        outPolygon[4] = maxX;
        outPolygon[5] = minY;
        // Bottom-right corner
        outPolygon[6] = maxX;
        outPolygon[7] = maxY;
        // The order top-left, bottom-left, top-right, bottom-right is relied on by
        // projectScreenPointOnComponent, which takes the first three as origin and neighbours.
        transformPoints(outPolygon, 0, 4, mtx, outPolygon);
    }
}
