/*
 * Replaces the native android.graphics.Camera under Robolectric with Java math, so 3D view
 * transforms produce real matrices. Each translate and rotate call post-multiplies a row-major 4x4
 * transform, so the last call acts first on the patch's points. save and restore push and pop
 * copies of that transform. getMatrix projects the transformed patch through a pinhole at the
 * camera location onto the z=0 plane and yields a 3x3 Matrix, which applyToCanvas concatenates
 * onto a Canvas.
 */
package com.velnenor.home.host;

import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Host set-up for Robolectric: android.graphics.Camera is native and Robolectric has no
 * implementation of it, so every camera matrix is the identity and the scene's 3D transforms
 * collapse. This shadow does the platform's work in Java: a stack of 4x4 transforms, and the
 * perspective projection onto the screen plane from a camera 8 inches (72 px each) in front of it.
 */
@Implements(Camera.class)
public class ShadowGraphicsCamera {
    /**
     * Location is kept in pixels, and setLocation and the getters convert from inches at this
     * rate, so the default depth of -8 inches is -576 px.
     */
    private static final double PIXELS_PER_INCH = 72;

    /**
     * Saved transforms, newest on top; calling restore with nothing saved makes pop throw
     * NoSuchElementException.
     */
    private final Deque<double[]> mSaved = new ArrayDeque<>();
    /**
     * Row-major 4x4 matrix held as 16 doubles, with element (row, col) at row*4+col.
     */
    private double[] mTransform = identity();
    private double mLocationX;
    private double mLocationY;
    private double mLocationZ = -8 * PIXELS_PER_INCH;

    @Implementation
    protected void save() {
        mSaved.push(mTransform.clone());
    }

    @Implementation
    protected void restore() {
        mTransform = mSaved.pop();
    }

    @Implementation
    protected void translate(float x, float y, float z) {
        double[] t = identity();
        // The translation sits in the last column because the matrices are row-major and act on
        // column vectors.
        t[3] = x;
        t[7] = y;
        t[11] = z;
        // Post-multiplying applies this move in the frame already turned or moved by earlier
        // calls.
        mTransform = multiply(mTransform, t);
    }

    @Implementation
    protected void rotateX(float degrees) {
        mTransform = multiply(mTransform, rotation(1, 0, 0, degrees));
    }

    @Implementation
    protected void rotateY(float degrees) {
        // The axis is negated, so a positive angle turns the patch around y the opposite way to
        // how rotateX and rotateZ turn it around their axes.
        mTransform = multiply(mTransform, rotation(0, -1, 0, degrees));
    }

    @Implementation
    protected void rotateZ(float degrees) {
        mTransform = multiply(mTransform, rotation(0, 0, 1, degrees));
    }

    @Implementation
    protected void setLocation(float x, float y, float z) {
        mLocationX = x * PIXELS_PER_INCH;
        mLocationY = y * PIXELS_PER_INCH;
        mLocationZ = z * PIXELS_PER_INCH;
    }

    @Implementation
    protected float getLocationX() {
        return (float) (mLocationX / PIXELS_PER_INCH);
    }

    @Implementation
    protected float getLocationY() {
        return (float) (mLocationY / PIXELS_PER_INCH);
    }

    @Implementation
    protected float getLocationZ() {
        return (float) (mLocationZ / PIXELS_PER_INCH);
    }

    @Implementation
    protected void getMatrix(Matrix matrix) {
        // The unit vectors of the patch (x right, y up) and its origin, moved by the transform.
        double[] u = apply(mTransform, 1, 0, 0, 0);
        // y is negated because the patch's y grows downward on screen, while the 3D frame has y
        // up.
        double[] v = apply(mTransform, 0, -1, 0, 0);
        double[] origin = apply(mTransform, 0, 0, 0, 1);
        // The origin relative to the camera; its z part is the depth that scales the projection.
        double[] diff = {origin[0] - mLocationX, origin[1] - mLocationY, origin[2] - mLocationZ};
        // The observer sits on the view axis (z) at the camera's depth, looking with y down.
        double z = mLocationZ;
        double[] row0 = {-z, 0, 0};
        double[] row1 = {0, z, 0};
        double[] row2 = {0, 0, 1};
        // With the identity transform and default location, diff is (0,0,576) and dot is 576,
        // while u·row0 and v·row1 are both 576, so the result is the identity. Translating by
        // z=576 doubles dot and halves the scale. A dot of zero, with the origin level with the
        // camera, divides by zero and gives infinite or NaN entries.
        double dot = dot(diff, row2);
        // Every entry is divided by the depth, so the bottom-right entry is 1 and the matrix is in
        // normalised homogeneous form.
        matrix.setValues(new float[] {
                (float) (dot(u, row0) / dot), (float) (dot(v, row0) / dot),
                (float) (dot(diff, row0) / dot),
                (float) (dot(u, row1) / dot), (float) (dot(v, row1) / dot),
                (float) (dot(diff, row1) / dot),
                (float) (dot(u, row2) / dot), (float) (dot(v, row2) / dot), 1f});
    }

    @Implementation
    protected void applyToCanvas(Canvas canvas) {
        Matrix matrix = new Matrix();
        getMatrix(matrix);
        // concat composes with the canvas's current matrix rather than replacing it.
        canvas.concat(matrix);
    }

    private static double[] identity() {
        return new double[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    }

    /**
     * Rotation about an axis by the axis-angle formula; the axis is not normalised, so callers
     * pass unit vectors.
     */
    private static double[] rotation(double x, double y, double z, float degrees) {
        double radians = Math.toRadians(degrees);
        double c = Math.cos(radians);
        double s = Math.sin(radians);
        double t = 1 - c;
        return new double[] {
                t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0,
                t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0,
                t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0,
                0, 0, 0, 1};
    }

    private static double[] multiply(double[] a, double[] b) {
        double[] result = new double[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                double sum = 0;
                for (int k = 0; k < 4; k++) {
                    // Computes a·b in row-major order, so b acts on a vector before a does.
                    sum += a[row * 4 + k] * b[k * 4 + col];
                }
                result[row * 4 + col] = sum;
            }
        }
        return result;
    }

    /**
     * Only x, y and z of m·(x,y,z,w) are returned; w=0 gives a direction that ignores translation,
     * and w=1 gives a point that takes it.
     */
    private static double[] apply(double[] m, double x, double y, double z, double w) {
        return new double[] {
                m[0] * x + m[1] * y + m[2] * z + m[3] * w,
                m[4] * x + m[5] * y + m[6] * z + m[7] * w,
                m[8] * x + m[9] * y + m[10] * z + m[11] * w};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }
}
