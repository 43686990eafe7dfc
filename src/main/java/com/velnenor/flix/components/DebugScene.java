/*
 * Wraps the scene's draw, update, hover dispatch and touch dispatch with wall-clock and
 * thread-time measurements when mBenchmark is set, summing them into draw, update and input totals
 * that each draw logs and then resets. When mDrawTouch is set, touch dispatch records each
 * pointer's last position and release time in mDrawTouchPointers, indexed by pointer id, and draw
 * overlays a circle per pointer that fades after release. mDrawTouchPointers must be filled before
 * mDrawTouch is enabled, since both paths index it directly.
 */
package com.velnenor.flix.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.velnenor.flix.debug.Logx;

/**
 * Specialized scene that facilitates the debugging of flix. It can draw touch pointers and log
 * benchmarks of drawing, updating and input handling.
 */
public class DebugScene extends Scene {

    /**
     * If set to true, shows touch events in the scene with a circled cursor.
     *
     * @see #debugDrawTouch(Canvas)
     */
    protected boolean mDrawTouch;

    /**
     * When true, dispatch, draw and update add their durations to mBenchmarks, and every draw logs
     * and zeroes the totals.
     */
    protected boolean mBenchmark;
    protected Benchmarks mBenchmarks = new Benchmarks();

    protected Paint mDebugPaint;
    protected DrawTouchParameters mDrawTouchParams = new DrawTouchParameters(getContext());
    /**
     * Indexed by MotionEvent pointer id, so its length must exceed the largest id that can arrive.
     */
    protected DrawTouchPointer[] mDrawTouchPointers;

    /**
     * Draws touch action with radius around a pointer.
     *
     * @param canvas to render the circle.
     */
    private void debugDrawTouch(Canvas canvas) {
        // Same clock as the release times stamped in dispatchTouchEvent, so sinceRelease compares
        // like with like.
        long now = SystemClock.uptimeMillis();

        // While touching, every pointer gets release time now, so sinceRelease is 0 and circles
        // draw at the touching alpha; after lifting, the fade counts from the recorded release.
        if (mTouching) {
            for (int i = 0; i < mDrawTouchPointers.length; i++) {
                mDrawTouchPointers[i].mReleaseTime = now;
            }
        }

        for (int i = 0; i < mDrawTouchPointers.length; i++) {

            DrawTouchPointer pointer = mDrawTouchPointers[i];
            long sinceRelease = now - pointer.mReleaseTime;
            // Draws only inside the fade window. Example: duration 750 and sinceRelease 300 give
            // alpha 0.5 - 300 * 0.5 / 750 = 0.3, so paint alpha 76.
            if (sinceRelease < mDrawTouchParams.mReleasingDuration && sinceRelease >= 0) {
                // The paint is created once, so its color comes from the parameters at first use
                // only.
                if (mDebugPaint == null) {
                    mDebugPaint = new Paint();
                    mDebugPaint.setColor(mDrawTouchParams.mRgbColor);
                }
                if (sinceRelease == 0) {
                    mDebugPaint.setAlpha((int) (mDrawTouchParams.mTouchingAlpha * 255f));
                } else {
                    float alpha = mDrawTouchParams.mReleasingAlpha
                            - (sinceRelease * mDrawTouchParams.mReleasingAlpha /
                            mDrawTouchParams.mReleasingDuration);
                    mDebugPaint.setAlpha((int) (alpha * 255f));
                }
                DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
                // Converts dp to pixels; the 0.5f adds half a pixel to the radius.
                float radius = mDrawTouchParams.mRadiusDp * metrics.density + 0.5f;
                canvas.drawCircle(pointer.mLastX, pointer.mLastY, radius,
                        mDebugPaint);
            }
            // Invalidates on every frame while touch drawing is on, so the fade keeps advancing.
            invalidate();
        }
    }

    private void debugPrintBenchmark() {
        if (mBenchmark) {
            // The totals cover all input and updates since the previous print plus this frame's
            // draw.
            Logx.Short.d("BENCHMARKS: "
                    + "Draw: " + mBenchmarks.mDraw.mDuration + " ms [" + mBenchmarks.mDraw
                    .mThreadDuration + " ms], "
                    + "Update: " + mBenchmarks.mUpdate.mDuration + " ms [" + mBenchmarks.mUpdate
                    .mThreadDuration + " ms], "
                    + "Input: " + mBenchmarks.mInput.mDuration + " [" + mBenchmarks.mInput
                    .mThreadDuration + " ms]");

            mBenchmarks.mDraw.mDuration = 0;
            mBenchmarks.mDraw.mThreadDuration = 0;
            mBenchmarks.mUpdate.mDuration = 0;
            mBenchmarks.mUpdate.mThreadDuration = 0;
            mBenchmarks.mInput.mDuration = 0;
            mBenchmarks.mInput.mThreadDuration = 0;
        }
    }

    /**
     * Hover dispatch time counts toward the input totals.
     */
    @Override public boolean dispatchHoverEvent(MotionEvent event) {
        long start = 0;
        long threadStart = 0;

        if (mBenchmark) {
            start = SystemClock.elapsedRealtime();
            threadStart = SystemClock.currentThreadTimeMillis();
        }

        boolean result = super.dispatchHoverEvent(event);

        if (mBenchmark) {
            long end = SystemClock.elapsedRealtime();
            long threadEnd = SystemClock.currentThreadTimeMillis();

            mBenchmarks.mInput.mThreadDuration += threadEnd - threadStart;
            mBenchmarks.mInput.mDuration += end - start;

        }

        return result;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        long start = 0;
        long threadStart = 0;

        if (mBenchmark) {
            start = SystemClock.elapsedRealtime();
            threadStart = SystemClock.currentThreadTimeMillis();
        }

        boolean result;

        if (mDrawTouch) {
            int action = event.getAction();
            int actionCode = action & MotionEvent.ACTION_MASK;
            // Pointer index from the action bits; it is 0 for actions that carry no pointer index.
            int pIdx = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >>
                    MotionEvent.ACTION_POINTER_INDEX_SHIFT;

            int pointerId = event.getPointerId(pIdx);
            DrawTouchPointer currentPointer = mDrawTouchPointers[pointerId];

            // Only release-type actions stamp a release time, and it is stamped before dispatch;
            // ongoing touches rely on mTouching in debugDrawTouch.
            if (actionCode != MotionEvent.ACTION_MOVE
                    && (actionCode == MotionEvent.ACTION_UP
                    || actionCode == MotionEvent.ACTION_POINTER_UP
                    || actionCode == MotionEvent.ACTION_CANCEL
                    || actionCode == MotionEvent.ACTION_OUTSIDE)) {

                currentPointer.mReleaseTime = SystemClock.uptimeMillis();
            }

            result = super.dispatchTouchEvent(event);
            // getX(pIdx) and getY(pIdx) read the acting pointer's index.
            currentPointer.mLastX = event.getX(pIdx);
            currentPointer.mLastY = event.getY(pIdx);
            // Redraws so the circle follows the pointer.
            invalidate();
        } else {
            result = super.dispatchTouchEvent(event);
        }

        if (mBenchmark) {
            long end = SystemClock.elapsedRealtime();
            long threadEnd = SystemClock.currentThreadTimeMillis();

            mBenchmarks.mInput.mThreadDuration += threadEnd - threadStart;
            mBenchmarks.mInput.mDuration += end - start;

        }

        return result;
    }

    @Override
    public void draw(Canvas canvas, float absX, float absY, DrawingState state) {
        long start = 0;
        long threadStart = 0;

        if (mBenchmark) {
            start = SystemClock.elapsedRealtime();
            threadStart = SystemClock.currentThreadTimeMillis();
        }

        // The circles are drawn after the scene so they appear on top, and their cost counts in
        // the draw benchmark.
        super.draw(canvas, absX, absY, state);

        if (mDrawTouch) {
            debugDrawTouch(canvas);
        }

        if (mBenchmark) {
            long end = SystemClock.elapsedRealtime();
            long threadEnd = SystemClock.currentThreadTimeMillis();

            mBenchmarks.mDraw.mThreadDuration += threadEnd - threadStart;
            mBenchmarks.mDraw.mDuration += end - start;

            // Printed after adding this frame's draw time so the log includes it.
            debugPrintBenchmark();
        }
    }

    @Override
    protected void update() {
        long start = 0;
        long threadStart = 0;

        if (mBenchmark) {
            start = SystemClock.elapsedRealtime();
            threadStart = SystemClock.currentThreadTimeMillis();
        }

        super.update();

        if (mBenchmark) {
            long end = SystemClock.elapsedRealtime();
            long threadEnd = SystemClock.currentThreadTimeMillis();

            mBenchmarks.mUpdate.mThreadDuration += threadEnd - threadStart;
            mBenchmarks.mUpdate.mDuration += end - start;
        }
    }

    /**
     * Summed milliseconds of elapsed real time and of current-thread time.
     */
    private static class Benchmark {
        public long mDuration;
        public long mThreadDuration;
    }

    private static class Benchmarks {
        public Benchmark mDraw = new Benchmark();
        public Benchmark mUpdate = new Benchmark();
        public Benchmark mInput = new Benchmark();
    }

    /**
     * Last known position and release time of a touch pointer.
     */
    public static class DrawTouchPointer {
        /**
         * Screen coordinates from the pointer's most recent touch event.
         */
        protected float mLastX;
        protected float mLastY;
        /**
         * uptimeMillis of the last release; sinceRelease in debugDrawTouch is measured from it.
         */
        protected long mReleaseTime;
    }

    /**
     * Inner-class with debug draw parameters.
     */
    public static class DrawTouchParameters {
        /**
         * The alpha byte is zero; debugDrawTouch sets the alpha separately through setAlpha.
         */
        protected int mRgbColor = 0x00FFFF;

        protected float mRadiusDp = 20f;
        protected float mTouchingAlpha = 0.75f;
        protected float mReleasingAlpha = 0.5f;

        /**
         * Fade length in milliseconds; sinceRelease at or beyond it draws nothing.
         */
        protected long mReleasingDuration = 750;

        /**
         * The context is not used.
         */
        public DrawTouchParameters(Context context) {
        }
    }

}
