package com.velnenor.home.cui;

import android.os.Process;

import com.velnenor.flix.util.Worker;

/**
 * Loads the bitmaps of data objects one at a time on a background thread and hands each result
 * to a listener on the thread that created the loader. Nothing is delivered after
 * {@link #close()}.
 *
 * @param <T> The type of the data objects.
 */
public abstract class AsyncBitmapLoader<T> {

    /**
     * Listener told when the bitmaps of a data object are loaded.
     *
     * @param <T> The type of the data objects.
     */
    public interface BitmapLoadListener<T> {
        /**
         * Called on the thread that created the loader.
         *
         * @param data The data object that was loaded.
         * @param loadedItem The loaded bitmaps, or null if none could be loaded.
         */
        void onBitmapLoaded(T data, BitmapLoaderItem loadedItem);
    }

    /**
     * Created with the loader, so results arrive on the creating thread, which needs a Looper.
     */
    private final Worker mWorker;

    /**
     * Creates a loader bound to the calling thread.
     */
    public AsyncBitmapLoader() {
        mWorker = new Worker("AsyncBitmapLoader", Process.THREAD_PRIORITY_BACKGROUND);
    }

    /**
     * Loads the bitmaps of a data object. Called on the background thread.
     *
     * @param data The data object.
     * @return The loaded bitmaps, or null.
     */
    protected abstract BitmapLoaderItem loadBitmaps(T data);

    /**
     * Queues a load. Loads run in the order they are queued.
     *
     * @param data The data object to load bitmaps for.
     * @param listener The listener to hand the result to.
     */
    public void load(final T data, final BitmapLoadListener<T> listener) {
        mWorker.post(new Worker.Task() {
            private BitmapLoaderItem mLoadedItem;

            @Override
            public void onExecute() {
                mLoadedItem = loadBitmaps(data);
            }

            @Override
            public void onFinish() {
                listener.onBitmapLoaded(data, mLoadedItem);
            }
        });
    }

    /**
     * Drops all queued loads and stops the background thread. A load that is running when this is
     * called finishes, but its result is not delivered.
     */
    public void close() {
        // Cancelled tasks get onCancel instead of onFinish, so nothing reaches a listener.
        mWorker.cancelAll();
        mWorker.close();
    }
}
