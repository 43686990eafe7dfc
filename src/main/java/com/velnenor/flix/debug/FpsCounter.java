/*
 * Once per drawn frame, showFps feeds a FrameCounter, which stamps frames with System.nanoTime and
 * removes paused time from both frame gaps and running time. showFps keeps the shortest and
 * longest frame of the current interval. When the counter has run for mInterval milliseconds, it
 * stops the counter, builds a summary line, logs it and updates the on-screen text as configured,
 * then restarts the counter. While paused, only the total frame count grows. ScreenOutput keeps
 * its paint, colour and dirty rectangle in static fields, so every FpsCounter shares them.
 */
package com.velnenor.flix.debug;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

/**
 * Counts and displays fps, calculated as an average over a specified
 * time interval. The following information is displayed and/or logged:
 * <ul>
 * <li>FPS - frames per second
 * <li>(min) - the minimum time for drawing one frame
 * <li>(max) - the maximum time for drawing one frame
 * <li>Frames - the number of frames drawn over the specified interval
 * <li>Total - total number of frames drawn since the first measuring period started
 * </ul>
 *
 * @hide
 */
public class FpsCounter {

    private StringBuilder mFpsText = new StringBuilder();
    private FrameCounter mFrameCounter = new FrameCounter();
    private long mInterval;
    private boolean mLogOutput;
    private boolean mScreenOutput;
    private int mScreenOutputInvalidateStrategy;
    private int mStringLength;
    private long mMinFrameTime;
    private long mMaxFrameTime;
    private View mView;

    /**
     * Rounds to two decimals: 59.876 becomes round(5987.6) = 5988, divided by 100, giving 59.88.
     */
    private float format(float num) {
        return Math.round(num * 100) / 100.0f;
    }

    public boolean isPaused() {
        return mFrameCounter.isPaused();
    }

    public void pause() {
        mFrameCounter.pause();
    }

    public void resume() {
        mFrameCounter.resume();
    }

    public void showFps(Canvas canvas) {
        if (mFrameCounter.isPaused()) {
            mFrameCounter.countOnlyTotal();
        } else {
            mFrameCounter.count();

            // getFrameTime gives -1 for the first frame after a reset and for non-positive gaps,
            // so those never count toward min or max; -1 in mMinFrameTime/mMaxFrameTime means no
            // sample yet this interval.
            long frameTime = mFrameCounter.getFrameTime();
            if (frameTime != -1) {
                if (mMinFrameTime == -1 || frameTime < mMinFrameTime) {
                    mMinFrameTime = frameTime;
                }
                if (mMaxFrameTime == -1 || frameTime > mMaxFrameTime) {
                    mMaxFrameTime = frameTime;
                }
            }

            if (mFrameCounter.getRunningTime() >= mInterval) {
                mFrameCounter.stop();

                mFpsText.setLength(0);
                mFpsText.append("FPS: ");
                // mInterval is in milliseconds, while getFramesPerSecond expects nanoseconds; 120
                // frames over 2000 ms gives 120 * 1e9 / 2e9 = 60.0. The divisor is the configured
                // interval, not the measured running time.
                mFpsText.append(format(mFrameCounter.getFramesPerSecond(mInterval * 1000000)));
                mFpsText.append("  (min: ").append(mMinFrameTime).append("ms");
                mFpsText.append("  max: ").append(mMaxFrameTime).append("ms)");
                mFpsText.append("  Frames: ").append(mFrameCounter.getFrameCount()).append(" / ")
                        .append(format(mInterval / 16.66666f));
                // Marks where the interval summary ends, so the per-frame screen redraw below can
                // cut the text back here and append a fresh total.
                mStringLength = mFpsText.length();
                mFpsText.append("  Total: ").append(mFrameCounter.getTotalFrameCount());

                if (mLogOutput) {
                    FrameCounter.LogOutput.draw(mFpsText);
                }
                if (mScreenOutput) {
                    // Strategy 2 invalidates the text area only when a new summary is built;
                    // strategy 1, below, invalidates it on every frame.
                    if (mScreenOutputInvalidateStrategy == 2) {
                        // Alternate the text color each interval so that updates are visible.
                        if (FrameCounter.ScreenOutput.getTextColor() == 0xFF7FFF7F) {
                            FrameCounter.ScreenOutput.setTextColor(0xFFBFFFBF);
                        } else if (FrameCounter.ScreenOutput.getTextColor() == 0xFFBFFFBF) {
                            FrameCounter.ScreenOutput.setTextColor(0xFF7FFF7F);
                        }
                        mView.invalidate(FrameCounter.ScreenOutput.getDirtyRegion());
                    }
                }

                mMinFrameTime = -1;
                mMaxFrameTime = -1;

                // start() calls reset(), which clears the frame count and pause totals and sets
                // mLastFrameTime to -1, so the next count() only records the start time.
                mFrameCounter.start();
            }
        }

        if (mScreenOutput) {
            // Until the first interval completes, mStringLength is 0 and only the total is shown,
            // with no leading separator.
            mFpsText.setLength(mStringLength);
            if (mStringLength != 0) {
                mFpsText.append("  ");
            }
            mFpsText.append("Total: ").append(mFrameCounter.getTotalFrameCount());
            FrameCounter.ScreenOutput.draw(canvas, mFpsText);
            if (mScreenOutputInvalidateStrategy == 1) {
                mView.invalidate(FrameCounter.ScreenOutput.getDirtyRegion());
            }
        }
    }

    public static class FrameCounter {

        private long mEndTime;
        private int mFrameCount;
        private long mFrameDuration;
        private long mFramePauseDuration;
        private long mLastFrameTime;
        private long mPauseDuration;
        private long mPauseTime;
        private boolean mPaused;
        private boolean mRunning;
        private long mStartTime;
        private int mTotalFrameCount;

        /**
         * Does nothing unless running. The first call after a reset only stamps mStartTime. Each
         * later call counts a frame and takes the gap since the previous frame minus any pause in
         * between, then clears that pause so it is subtracted once.
         */
        public void count() {
            if (mRunning) {
                long currentTime = System.nanoTime();

                if (mLastFrameTime == -1) {
                    mStartTime = currentTime;
                    mFrameDuration = -1;
                } else {
                    mFrameCount++;
                    mFrameDuration = currentTime - mLastFrameTime - mFramePauseDuration;
                    mFramePauseDuration = 0;
                }

                mLastFrameTime = currentTime;
                mTotalFrameCount++;
            }
        }

        public void countOnlyTotal() {
            mTotalFrameCount++;
        }

        public int getFrameCount() {
            return mFrameCount;
        }

        public long getFrameTime() {
            // Converts nanoseconds to whole milliseconds by truncation, e.g. 16,700,000 ns gives
            // 16.
            return mFrameDuration > 0 ? mFrameDuration / 1000000 : -1;
        }

        public float getFramesPerSecond(long nanoseconds) {
            return (float) (mFrameCount * 1000000000d / nanoseconds);
        }

        public long getRunningTime() {
            // While running (mEndTime 0), the end is now minus all paused time; after stop(), the
            // end time is frozen with pauses already removed.
            long endTimeNano = (mEndTime == 0) ? (System.nanoTime() - mPauseDuration) : mEndTime;
            long durationNano = endTimeNano - mStartTime;
            return durationNano / 1000000;
        }

        public int getTotalFrameCount() {
            return mTotalFrameCount;
        }

        public boolean isPaused() {
            return mPaused;
        }

        public void pause() {
            // Ignored when stopped or already paused, so a repeated pause keeps the first
            // timestamp.
            if (!mPaused && mRunning) {
                mPaused = true;
                mPauseTime = System.nanoTime();
            }
        }

        public void reset() {
            mPaused = false;
            mLastFrameTime = -1;
            mFrameCount = 0;
            mPauseDuration = 0;
            mFramePauseDuration = 0;
        }

        public void resume() {
            if (mPaused) {
                mPaused = false;
                // The next count() consumes mFramePauseDuration, while mPauseDuration keeps
                // accumulating for getRunningTime and stop.
                mFramePauseDuration = System.nanoTime() - mPauseTime;
                mPauseDuration += mFramePauseDuration;
            }
        }

        public void start() {
            if (!mRunning) {
                mRunning = true;
                mEndTime = 0;
                reset();
            }
        }

        public void stop() {
            if (mRunning) {
                // Closes any open pause first, so its length is in mPauseDuration before the end
                // time is fixed.
                resume();
                mEndTime = System.nanoTime() - mPauseDuration;
                mRunning = false;
            }
        }

        public static class LogOutput {

            public static void draw(CharSequence seq) {
                Log.i("FPS", seq.toString());
            }
        }

        public static class ScreenOutput {

            private static Rect sDirtyRegion;
            private static Paint sTextPaint;
            private static int sTextColor;
            private static int sX;
            private static int sY;

            static {
                sTextPaint = new Paint();
                sTextPaint.setTextSize(26);
                sTextPaint.setAntiAlias(true);
                sTextColor = 0xFF7FFF7F;
                sDirtyRegion = new Rect();
            }

            public static void draw(Canvas canvas, CharSequence seq) {
                // drawText takes a baseline y, so the text is drawn one line height below sY.
                float textHeight = sTextPaint.descent() - sTextPaint.ascent();

                // Draws the same text twice at the same spot, first in black, then in the current
                // colour.
                sTextPaint.setColor(0xFF000000);
                canvas.drawText(seq, 0, seq.length(), sX, sY + textHeight, sTextPaint);

                sTextPaint.setColor(sTextColor);
                canvas.drawText(seq, 0, seq.length(), sX, sY + textHeight, sTextPaint);

                // Covers from sX to the canvas's right edge, one text line plus 2 px tall; showFps
                // passes this to View.invalidate.
                sDirtyRegion.set(sX, sY, canvas.getWidth(), sY + (int)textHeight + 2);
            }

            public static Rect getDirtyRegion() {
                return sDirtyRegion;
            }

            public static int getTextColor() {
                return sTextColor;
            }

            public static void setTextColor(int textColor) {
                sTextColor = textColor;
            }
        }
    }

}
