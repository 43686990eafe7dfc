package com.velnenor.home.itemorganizer;

import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * ItemMoveManager provides move support for items.
 */
public abstract class ItemMoveManager {
    /**
     * Listeners are notified in registration order. A listener registered twice is notified twice.
     */
    protected final List<AutoMoveEventListener> mListeners = new ArrayList<AutoMoveEventListener>();

    public abstract void onItemDragStarted(int x, int y, int page, Item item);

    public abstract void onItemDragged(int x, int y, ItemLocation itemLocation,
            int itemOverlap);

    public void onItemFolderOverlapped() {
        // Default implementation, override to implement functionality.
    }

    public abstract void onResizeFramePressed(Item item, int page);

    public abstract void onResizeFrameResized(ItemLocation currentCell);

    public abstract void cancelAutoMove();

    public abstract boolean hasMovedItems();

    public abstract void onDestroy();

    public abstract void reset();

    /**
     * The default reports that overflow was not handled.
     */
    public boolean handleItemOverflow() {
        return false;
    }

    /**
     * Null listeners are ignored; duplicates are not filtered.
     */
    public void registerListener(AutoMoveEventListener listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    public abstract void restoreLocationsIfNeeded(boolean complete);

    public interface AutoMoveEventListener {

        /**
         * Notifies the listener that items has been automatically moved.
         * Callback to the listeners providing the items for which the location has been changed.
         * @param itemsAffected The items for which location has been changed.
         */
        public void onItemsAutoMoved(List<Item> itemsAffected);
    }

    /**
     * Every listener receives the same list instance, so changes made by one listener are seen by
     * the later ones.
     */
    protected void notifyItemsAutoMoved(List<Item> itemsAffected) {
        for (AutoMoveEventListener listener : mListeners) {
            listener.onItemsAutoMoved(itemsAffected);
        }
    }
}
