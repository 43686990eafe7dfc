/*
 * Process-wide singleton that runs WallpaperManager calls on a background HandlerThread instead of
 * the calling thread. Each public async method packs its arguments into a Message, and
 * WallpaperHandler, running on that thread's looper, dispatches by msg.what to the matching handle
 * method. Offset parameter objects are taken from a pool when sent and returned once applied,
 * while command and step parameters are allocated per call. Calls needing a window token are
 * dropped when the token is null.
 */
package com.velnenor.home.desktop;

import android.app.WallpaperManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.Pools;
import android.util.Log;

public class WallpaperWorker {

    private final static String TAG = WallpaperWorker.class.getSimpleName();

    /**
     * Created by the first getInstance call with that call's context; contexts passed later are
     * ignored.
     */
    private static WallpaperWorker sWallpaperWorker = null;

    private final WallpaperManager mWallpaperManager;

    private final OffsetAsyncParamsPool mOffsetAsyncParamsPool;

    private final HandlerThread mHandlerThread;

    /**
     * Created on the first async call by lazilyInitializeHandler, not in the constructor.
     */
    private Handler mHandler;

    private WallpaperWorker(Context context) {
        mWallpaperManager = WallpaperManager.getInstance(context);
        mOffsetAsyncParamsPool = new OffsetAsyncParamsPool();

        mHandlerThread = new HandlerThread("WallpaperWorker",
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // Started here so the thread has a looper by the time lazilyInitializeHandler asks for it.
        mHandlerThread.start();
    }

    /**
     * A message whose obj is the wrong type throws IllegalArgumentException on the worker thread
     * instead of failing with a cast error.
     */
    private void checkMessageParameter(Object o, Class<?> clazz) throws IllegalArgumentException {
        if (!clazz.isInstance(o)) {
            throw new IllegalArgumentException("Message parameter was not of expected class:" +
                    clazz);
        }
    }

    public static WallpaperWorker getInstance(Context context) {
        if (sWallpaperWorker == null) {
            sWallpaperWorker = new WallpaperWorker(context);
        }

        return sWallpaperWorker;
    }

    private void handleCommand(Object obj) {
        checkMessageParameter(obj, CommandAsyncParams.class);
        CommandAsyncParams params = (CommandAsyncParams) obj;
        try {
            // IllegalArgumentException from WallpaperManager is logged so one bad call does not
            // stop the worker.
            mWallpaperManager.sendWallpaperCommand(
                    params.winToken, params.action, params.x, params.y, params.z, params.extras);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "IllegalArgumentException " + e.getMessage());
        }
    }

    private void handleSetOffset(Object obj) {
        checkMessageParameter(obj, OffsetAsyncParams.class);
        OffsetAsyncParams params = (OffsetAsyncParams) obj;
        try {
            mWallpaperManager.setWallpaperOffsets(
                    params.winToken, params.xOffset, params.yOffset);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "IllegalArgumentException " + e.getMessage());
        }
        // Released after the call, also when the exception was caught, so the object goes back to
        // the pool; a caller must not touch params after sending them.
        mOffsetAsyncParamsPool.release(params);
    }

    private void handleSetOffsetStep(Object obj) {
        checkMessageParameter(obj, OffsetStepsAsyncParams.class);
        OffsetStepsAsyncParams params = (OffsetStepsAsyncParams) obj;
        mWallpaperManager.setWallpaperOffsetSteps(params.xStep, params.yStep);
    }

    /**
     * Width and height arrive as arg1 and arg2; the suggestion is only sent when it differs, so
     * 1080 by 1920 against current minimums of 1080 by 1920 does nothing.
     */
    private void handleSuggestDesiredDimensions(int width, int height) {
        int desiredMinimumWidth = mWallpaperManager.getDesiredMinimumWidth();
        int desiredMinimumHeight = mWallpaperManager.getDesiredMinimumHeight();

        // Check for changes before notifying
        if (width != desiredMinimumWidth || height != desiredMinimumHeight) {
            mWallpaperManager.suggestDesiredDimensions(width, height);
        }
    }

    private Handler lazilyInitializeHandler() {
        if (mHandler == null) {
            mHandler = new WallpaperHandler(mHandlerThread.getLooper());
        }
        return mHandler;
    }

    public void sendCommandAsync(IBinder winToken, String action,
            int x, int y, int z, Bundle extras) {
        // With a null token the command is silently dropped.
        if (winToken != null) {
            Handler handler = lazilyInitializeHandler();
            handler.sendMessage(handler.obtainMessage(
                    WallpaperHandler.MSG_WALLPAPER_COMMAND,
                    new CommandAsyncParams(winToken, action, x, y, z, extras)));
        }
    }

    public void setOffsetStepsAsync(float xStep, float yStep) {
        Handler handler = lazilyInitializeHandler();
        handler.sendMessage(handler.obtainMessage(
                WallpaperHandler.MSG_WALLPAPER_OFFSET_STEP,
                new OffsetStepsAsyncParams(xStep, yStep)));
    }

    public void setOffsetsAsync(IBinder winToken, float xOffset, float yOffset) {
        if (winToken != null) {
            Handler handler = lazilyInitializeHandler();
            // The pool may hand back a used object; setValues overwrites all three fields, so no
            // old values leak into the message.
            OffsetAsyncParams params = mOffsetAsyncParamsPool.obtain();
            params.setValues(winToken, xOffset, yOffset);
            handler.sendMessage(handler.obtainMessage(
                    WallpaperHandler.MSG_WALLPAPER_OFFSET,
                    params));
        }
    }

    public void suggestDesiredDimensionsAsync(int width, int height) {
        Handler handler = lazilyInitializeHandler();
        // The two ints travel in arg1 and arg2, so no parameter object is allocated.
        handler.sendMessage(handler.obtainMessage(
                WallpaperHandler.MSG_WALLPAPER_SUGGEST_DESIRED_DIMENSIONS,
                width, height));
    }

    /**
     * Fields are mutable so the pool can reuse one object for many offset messages.
     */
    private static class OffsetAsyncParams {
        public IBinder winToken;
        public float xOffset;
        public float yOffset;

        public void setValues(IBinder winToken, float xOffset, float yOffset) {
            this.winToken = winToken;
            this.xOffset = xOffset;
            this.yOffset = yOffset;
        }
    }

    private static class OffsetAsyncParamsPool {

        /**
         * Holds at most 15 idle objects; releases beyond that capacity are discarded.
         */
        private final Pools.SynchronizedPool<OffsetAsyncParams> mOffsetAsyncParamsPool =
                new Pools.SynchronizedPool<OffsetAsyncParams>(15);

        public OffsetAsyncParamsPool() {
        }

        /**
         * acquire returns null when the pool is empty, and a new object is created then.
         */
        public OffsetAsyncParams obtain() {
            OffsetAsyncParams obj = mOffsetAsyncParamsPool.acquire();
            if (obj == null) {
                obj = new OffsetAsyncParams();
            }

            return obj;
        }

        public void release(OffsetAsyncParams obj) {
            mOffsetAsyncParamsPool.release(obj);
        }
    }

    private static class CommandAsyncParams {
        public final IBinder winToken;

        public final String action;
        public final int x;
        public final int y;
        public final int z;
        public final Bundle extras;

        public CommandAsyncParams(IBinder winToken, String action, int x, int y, int z,
                Bundle extras) {
            this.winToken = winToken;
            this.action = action;
            this.x = x;
            this.y = y;
            this.z = z;
            this.extras = extras;
        }
    }

    private static class OffsetStepsAsyncParams {
        public final float xStep;
        public final float yStep;

        public OffsetStepsAsyncParams(float xStep, float yStep) {
            this.xStep = xStep;
            this.yStep = yStep;
        }
    }

    /**
     * An inner, non-static class so it can call the worker's handle methods; built on the worker
     * thread's looper, so those methods run there.
     */
    private class WallpaperHandler extends Handler {
        private static final int MSG_WALLPAPER_OFFSET = 0x01;
        private static final int MSG_WALLPAPER_OFFSET_STEP = 0x02;
        private static final int MSG_WALLPAPER_COMMAND = 0x03;
        private static final int MSG_WALLPAPER_SUGGEST_DESIRED_DIMENSIONS = 0x04;

        public WallpaperHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WALLPAPER_OFFSET:
                    handleSetOffset(msg.obj);
                    break;
                case MSG_WALLPAPER_OFFSET_STEP:
                    handleSetOffsetStep(msg.obj);
                    break;
                case MSG_WALLPAPER_COMMAND:
                    handleCommand(msg.obj);
                    break;
                case MSG_WALLPAPER_SUGGEST_DESIRED_DIMENSIONS:
                    handleSuggestDesiredDimensions(msg.arg1, msg.arg2);
                    break;
                // Unknown message codes are only logged.
                default:
                    Log.e(TAG, "Unknown message sent:" + msg);
                    break;

            }
        }
    }
}
