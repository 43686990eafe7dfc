/*
 * Holds a fixed number of slots where null means empty, so each item keeps the index it was stored
 * at. add fills the lowest empty slot, removal nulls a slot without shifting the others, and
 * iteration walks a snapshot of the non-null items in slot order.
 */
package com.velnenor.home.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class LimitedSlotList<V> implements Iterable<V> {

    private final ArrayList<V> mList;
	
	private final int mMaxSize;

    public LimitedSlotList(int maxSize) {
        mMaxSize = maxSize;

        // Prefilled with maxSize nulls so set and get can address any slot from 0 to maxSize-1
        // right away.
        mList = new ArrayList<V>(maxSize);
        for (int index=0; index<maxSize; ++index) {
        	mList.add(null);
        }
    }

    public boolean add(V item) {
	    int index = getAvailableIndex();
	    // Returns false without storing anything when every slot is occupied.
	    return (index !=-1)
	    ? set(index, item)
	    : false;
    }

    public V remove(int index) {
        V item = null;
        if (index >= 0 && index < mMaxSize ) {
        	// Nulling instead of removing keeps the list length at mMaxSize and leaves later items
        	// at their indices.
        	item = mList.set(index, null);
        }
        return item;
    }

    public boolean remove(V item) {
        // Matches the first slot equal to item; a null argument matches the first empty slot.
        int index = getIndex(item);
        boolean removed = false;
        if (index != -1) {
            remove(index);
            removed = true;
        }
        return removed;
    }

    public boolean set(int index, V item) {
        boolean modified = false;
    	if (index >= 0 && index < mMaxSize) {
        	mList.set(index, item);
    	    modified = true;
    	}
    	return modified;
    }

    public int size() {
        // Capacity, not the number of stored items.
        return mMaxSize;
    }

    public V get(int index) {
        V item = null;
        if (index >= 0 && index < mMaxSize ) {
        	item = mList.get(index);
        }
        return item;
    }

    private int getAvailableIndex() {
	    int sz = size();

	    for (int index=0; index<sz; ++index) {
	        V item = get(index);
	        if (item == null) {
	            return index;
	        }
	    }

        // Item not found
	    return -1;
    }

    private int getIndex(V item) {
        return mList.indexOf(item);
    }

    private Collection<V> get() {
        ArrayList<V> items = new ArrayList<V>();
        for (int i = 0; i < mMaxSize; i++) {
            V item = get(i);
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }

    @Override
    public Iterator<V> iterator() {
        return new Iterator<V>() {
            // The snapshot is taken when the iterator is created, so later add or remove calls do
            // not change an iteration in progress.
            private final Iterator<V> mIterator = get().iterator();

            @Override
            public boolean hasNext() {
                return mIterator.hasNext();
            }

            @Override
            public V next() {
                return mIterator.next();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
	
}
