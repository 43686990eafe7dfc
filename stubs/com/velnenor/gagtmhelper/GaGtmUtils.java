/*
 * Stands in for GaGtmUtils of an outside analytics/tag-manager helper library, which is not
 * rebuilt here; this is a local stand-in that lets the app's code run. It has only the members
 * the app calls. It sends nothing: no network, no analytics; pushes are only logged.
 */
package com.velnenor.gagtmhelper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;

/**
 * Loads the tag-manager container and pushes events, screen views and exceptions to it.
 * This stand-in always uses the app's default container, which holds no values.
 */
public class GaGtmUtils {

    private static final String TAG = "GaGtmUtils";

    /**
     * The version reported for the default container, which has no published version.
     */
    private static final String DEFAULT_CONTAINER_VERSION = "0";

    private static GaGtmUtils sInstance;

    /**
     * Results of the load and of refreshes are delivered on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Null until the container has been loaded.
     */
    private volatile DefaultContainerHolder mContainerHolder;

    /**
     * Told when the container has been loaded.
     */
    public interface OnContainerLoadedListener {

        /**
         * Called on the main thread when loading is done.
         *
         * @param isSuccess True if a container was loaded; {@link #getContainerHolder()} then
         *            returns its holder.
         */
        void onContainerLoaded(boolean isSuccess);
    }

    private GaGtmUtils() {
    }

    /**
     * @return The shared instance.
     */
    public static synchronized GaGtmUtils getInstance() {
        if (sInstance == null) {
            sInstance = new GaGtmUtils();
        }
        return sInstance;
    }

    /**
     * Loads the container. This stand-in fetches nothing: it loads the default container at once
     * and reports success to the listener on the main thread.
     *
     * @param context A context
     * @param containerId The id of the container to load
     * @param defaultContainerRes The resource of the default (local) container; not read here
     * @param previewMode True to load the preview version of the container
     * @param option A value the app passes as 6 without saying what it is; not used here
     * @param listener Told when the container has been loaded
     */
    public void init(Context context, final String containerId, int defaultContainerRes,
            boolean previewMode, int option, final OnContainerLoadedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mContainerHolder = new DefaultContainerHolder(mHandler);
                Log.d(TAG, "Container " + containerId + " loaded from default");
                listener.onContainerLoaded(true);
            }
        });
    }

    /**
     * Applies the values of the current container. The default container holds none.
     */
    public void setContainerDefaults() {
        Log.d(TAG, "setContainerDefaults");
    }

    /**
     * @return The holder of the loaded container, or null if none is loaded yet.
     */
    public ContainerHolder getContainerHolder() {
        return mContainerHolder;
    }

    /**
     * Pushes an event. Only logged.
     */
    public void pushEvent(String category, String action, String label, long value) {
        Log.d(TAG, "pushEvent " + category + ", " + action + ", " + label + ", " + value);
    }

    /**
     * Pushes a screen view. Only logged.
     */
    public void pushAppView(String screenName) {
        Log.d(TAG, "pushAppView " + screenName);
    }

    /**
     * Pushes an exception description. Only logged.
     */
    public void pushException(String description) {
        Log.d(TAG, "pushException " + description);
    }

    /**
     * Holds the default container; a refresh loads it again with a new refresh time.
     */
    private static class DefaultContainerHolder implements ContainerHolder {

        private final Handler mHandler;
        private volatile Container mContainer;
        private volatile ContainerAvailableListener mListener;

        DefaultContainerHolder(Handler handler) {
            mHandler = handler;
            mContainer = new Container(System.currentTimeMillis());
        }

        @Override
        public Container getContainer() {
            return mContainer;
        }

        /**
         * Loads the default container again and tells the listener on the main thread.
         */
        @Override
        public void refresh() {
            mContainer = new Container(System.currentTimeMillis());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ContainerAvailableListener listener = mListener;
                    if (listener != null) {
                        listener.onContainerAvailable(DefaultContainerHolder.this,
                                DEFAULT_CONTAINER_VERSION);
                    }
                }
            });
        }

        @Override
        public void setContainerAvailableListener(ContainerAvailableListener listener) {
            mListener = listener;
        }
    }
}
