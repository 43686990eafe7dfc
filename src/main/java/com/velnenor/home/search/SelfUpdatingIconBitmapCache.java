package com.velnenor.home.search;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.velnenor.home.search.entry.SuggestionEntry;
import com.velnenor.home.search.suggest.SuggestionCache;
import com.xmarshmallow.home.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Downloads and stores icons once they finish downloading.
 * Downloading can be cancelled.
 */
public class SelfUpdatingIconBitmapCache {

    private static final String TAG = SelfUpdatingIconBitmapCache.class.getSimpleName();

    private final ThreadPoolExecutor mExecutor;

    /** The running tasks, keyed by package name */
    private final HashMap<String, Task> mRunningTasks = new HashMap<String, Task>();

    private final DownloadListener mListener;

    private final int mIconSize;
    private final String mIconSizeString;
    private final SuggestionCache mStorageCache;
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * Keyed by package name and bounded in bytes through sizeOf.
     */
    private final LruCache<String, Bitmap> mMemoryCache;

    /**
     * Callback for listening for downloaded items.
     */
    public interface DownloadListener {

        /**
         * Called when an icon is downloaded.
         * @param packageName the package name of the downloaded icon
         */
        void onIconDownloaded(final String packageName);
    }

    /**
     * The listener is held weakly so a queued or running download does not keep it alive.
     */
    private final class Task implements Runnable {

        private final WeakReference<DownloadListener> mListener;

        private final String mPackageName;
        private final String mUrl;

        public Task(DownloadListener listener, String packageName, String url) {
            mListener = new WeakReference<>(listener);
            mPackageName = packageName;
            mUrl = url;
        }

        /**
         * Replaces the last "=w300" with the configured size. For example, mIconSize 144 turns
         * "...=w300" into "...=w144". The caller must ensure the marker is present.
         */
        private String updateUrlIconSize(String url) {
            final String part = "=w300";
            StringBuilder sb = new StringBuilder(url);
            int start = url.lastIndexOf(part);
            int end = start + part.length();
            sb.replace(start, end, mIconSizeString);
            return sb.toString();
        }

        /**
         * Returns null without a url, on a non-200 response, an undecodable stream or an
         * IOException. A decoded bitmap whose width differs from mIconSize is scaled to an mIconSize
         * square.
         */
        private Bitmap downloadBitmap(String url) {
            Bitmap bitmap = null;
            HttpURLConnection urlConnection = null;
            try {
                if (url == null) {
                    return null;
                }
                if (url.contains("=w300")) {
                    url = updateUrlIconSize(url);
                }
                URL iconUrl = new URL(url);
                urlConnection = (HttpURLConnection) iconUrl.openConnection();
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (InputStream iS = urlConnection.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(iS);
                        if (bitmap != null && bitmap.getWidth() != mIconSize) {
                            bitmap = Bitmap.createScaledBitmap(
                                    bitmap, mIconSize, mIconSize, false);
                        }
                    }
                }
            } catch (IOException e) {
                // Fall through and return whatever bitmap was decoded, usually null.
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return bitmap;
        }

        private Bitmap loadBitmap(String packageName) {
            return mStorageCache != null ? mStorageCache.loadIcon(packageName) : null;
        }

        /**
         * The write to the storage cache is posted to the main thread rather than done on the pool
         * thread.
         */
        private void storeIcon(final Bitmap icon) {
            if (mStorageCache != null) {
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mStorageCache.writeIcon(mPackageName, icon);
                    }
                });
            }
        }

        @Override
        public void run() {
            Bitmap icon = loadBitmap(mPackageName);
            if (icon == null) {
                icon = downloadBitmap(mUrl);
                if (icon != null) {
                    storeIcon(icon);
                }
            }

            if (icon != null) {
                mMemoryCache.put(mPackageName, icon);
            }

            // Only an icon that arrived is announced: a caller told of a failed download would ask
            // again at once and start the same failing download, over and over.
            final DownloadListener listener = mListener.get();
            if (listener != null && icon != null) {
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onIconDownloaded(mPackageName);
                    }
                });
            }
            // Removal comes last, so a later getIconBitmap can schedule a retry for a package
            // whose download failed.
            synchronized (mRunningTasks) {
                mRunningTasks.remove(mPackageName);
            }
        }

    }

    /**
     * Initializes the downloader.
     * @param context the context
     * @param listener a listener notified on download completion
     */
    public SelfUpdatingIconBitmapCache(Context context, DownloadListener listener) {
        // The work queue is an unbounded LinkedBlockingQueue, so at most the 4 core threads run.
        // Extra tasks wait in the queue.
        int threadCount = 4;
        int maxThreads = 6;
        long threadTimeoutInSeconds = 30;
        final LinkedBlockingQueue<Runnable> listQueue = new LinkedBlockingQueue<>();
        mExecutor = new ThreadPoolExecutor(threadCount, maxThreads,
                threadTimeoutInSeconds, TimeUnit.SECONDS, listQueue);
        mListener = listener;

        Resources resources = context.getResources();
        mIconSize = resources.getDimensionPixelSize(
                R.dimen.search_suggestion_online_item_icon_size);
        // For example, a size of 144 gives "=w144".
        mIconSizeString = "=w" + String.valueOf(mIconSize);
        mStorageCache = SuggestionCache.getInstance(context);

        // Caching the bitmaps in a LRU memory cache.
        // Sized for 24 icons at 4 bytes per pixel.
        int maxMemory = mIconSize * mIconSize * 4 * 24;
        mMemoryCache = new LruCache<String, Bitmap>(maxMemory) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getAllocationByteCount();
            }
        };
    }

    /**
     * Cancels all ongoing tasks.
     */
    public void cancel() {
        // This only removes tasks still queued. Tasks already running still fill the memory cache
        // and notify the listener.
        synchronized (mRunningTasks) {
            for (Task task : mRunningTasks.values()) {
                mExecutor.remove(task);
            }
            mRunningTasks.clear();
        }
    }

    /**
     * Cancels all ongoing tasks and shuts down the executor thread pool.
     * After using this call, this object does not behave correctly.
     */
    public void cleanUp() {
        // After shutdown, running tasks finish, but new tasks passed to execute are rejected.
        cancel();
        mExecutor.shutdown();
    }

    /**
     * Retrieves icon bitmap to show.
     * @param entry icon to try to display
     * @return bitmap if available.
     */
    public Bitmap getIconBitmap(SuggestionEntry entry) {
        // Returns null while a download is pending. The listener is called when the icon has
        // arrived, so the caller can ask again.
        Bitmap icon = getCachedIcon(entry);

        if (icon == null) {
            final String packageName = entry.getPackageName();
            synchronized (mRunningTasks) {
                if (mRunningTasks.get(packageName) != null) {
                    // A download for this package is already running.
                    return null;
                }
            }
            String iconUrl = entry.getIconUrl();
            final Task task = new Task(mListener, packageName, iconUrl);
            synchronized (mRunningTasks) {
                mRunningTasks.put(packageName, task);
                // The task is recorded before execution starts, so its removal in run always
                // follows the put.
                mExecutor.execute(task);
            }
        }
        return icon;
    }

    /**
     * The memory cache wins over the entry's own icon. The entry's icon seeds the memory cache
     * only when no cached one exists, and null is returned only when both are missing.
     */
    private Bitmap getCachedIcon(SuggestionEntry entry) {
        String packageName = entry.getPackageName();
        Bitmap icon = entry.getIcon();
        synchronized (mMemoryCache) {
            Bitmap memCacheIcon = mMemoryCache.get(packageName);
            if (icon == null || memCacheIcon != null) {
                icon = memCacheIcon;
            } else {
                mMemoryCache.put(packageName, icon);
            }
        }
        return icon;
    }
}
