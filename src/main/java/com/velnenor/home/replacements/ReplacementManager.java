package com.velnenor.home.replacements;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velnenor.home.data.Item;
import com.velnenor.home.util.NamingThreadFactory;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xmlpull.v1.XmlPullParserException;

/**
 * This class takes care of handling replacement XML files.
 * The parsing is done on a background thread using a {@link ReplacementsXmlParser} instance.
 * {@link ReplacementListener#onReplacingItemsFound(List)}
 * will be called on the main thread when ready.
 */
public abstract class ReplacementManager {
    private static final String LOG_TAG = ReplacementManager.class.getSimpleName();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Single-thread executor: tasks run one at a time in submission order, so two parses never
     * share the parser at once.
     */
    private final ExecutorService mThreadExecutor =
            Executors.newSingleThreadExecutor(new NamingThreadFactory(LOG_TAG));
    protected final AtomicBoolean mIsDestroyed = new AtomicBoolean(false);
    private final ReplacementsXmlParser mParser;

    /**
     * The interface notifies when replaced items has been found.
     */
    public interface ReplacementListener {
        /**
         * Called on the main thread when replacing items has been found.
         * @param replacingItems the replacing items for each found item
         */
        void onReplacingItemsFound(List<Item> replacingItems);
    }

    /**
     * Create a new ReplacementManager instance
     * @param parser The xml parser to use when finding replacing items.
     */
    public ReplacementManager(ReplacementsXmlParser parser) {
        mParser = parser;
    }

    /**
     * Runs on the executor thread. It parses the XML, builds the new items, then posts validation
     * and the listener call to the main thread.
     */
    private class ReplacementTask implements Runnable {

        private final List<Item> mOldItems;
        private final int mResId;
        private final ReplacementListener mListener;

        public ReplacementTask(List<Item> items, int resId, ReplacementListener listener) {
            mOldItems = items;
            mResId = resId;
            mListener = listener;
        }

        private void notifyListener(List<Item> replacingItems) {
            // An empty result or a null listener means no callback at all, so the listener never
            // receives an empty list.
            if (!replacingItems.isEmpty() && mListener != null) {
                mListener.onReplacingItemsFound(replacingItems);
            }
        }

        // Replacements handling
        // 1. parse xml
        // 2. create the items to return
        // 3. validate them on the main thread and notify the listener

        @Override
        public void run() {
            // Stays null when parsing throws, so the task only logs and ends without a callback.
            Map<Item, Item> replacedMap = null;
            try {
                replacedMap = mParser.parseReplacementsFromXML(mOldItems, mResId);
            } catch (XmlPullParserException e) {
                Log.e(LOG_TAG, "Failed to parse replacement XML file ", e);
            }
            if (replacedMap != null && !replacedMap.isEmpty()) {
                // The list is built on the worker thread and read on the main thread, hence the
                // synchronized wrapper.
                final List<Item> newItems = Collections.synchronizedList(
                        getNewItemsFromReplacementMap(replacedMap));
                if (!newItems.isEmpty()) {
                    // validateItems always runs on the main thread, never on the worker.
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            List<Item> valid = validateItems(newItems);
                            notifyListener(valid);
                        }
                    });
                }
                // clean up the map
                replacedMap.clear();
            }
        }
    }

    /**
     * From a parsed map of items get a list of new items used for replacing.
     * @param replacedMap the old items that has a new item
     * @return the list of items to replace the old ones with
     */
    protected abstract List<Item> getNewItemsFromReplacementMap(Map<Item, Item> replacedMap);

    /**
     * @param newItems replacing items
     * @return valid replacing items
     */
    protected abstract List<Item> validateItems(List<Item> newItems);

    /**
     * Finds replacing items. The process is asynchronous. Call this method to get this manager to
     * scan the XML file line for replaced items this manager is looking for.
     *
     * @param oldItems The old items that should be replaced
     * @param resId The resource id for the xml file to parse
     * @param listener Optional listener. May be null.
     */
    public void findReplacingItemsAsync(List<Item> oldItems, int resId,
            ReplacementListener listener) {
        // An empty list queues no task, so the listener is never called.
        if (!oldItems.isEmpty()) {
            mThreadExecutor.execute(new ReplacementTask(oldItems, resId, listener));
        }
    }

    /**
     * Called when this manager should be stopped. The manager may not be restarted once this method
     * has been called.
     */
    public void shutdownWhenFinished() {
        // Tasks already queued still run. Later findReplacingItemsAsync calls are refused by the
        // executor with RejectedExecutionException.
        mThreadExecutor.shutdown();
    }

}
