/*
 * Stores items in a list of pages, each holding at most mMaxPageSize entries, and addresses them
 * either by page and in-page location or by a flat position that mapLocation converts. Nulls can
 * sit in pages as gaps: addInFirstAvailableLocation and expandInsert reuse them, removeGaps drops
 * them, and iteration returns them. insert keeps pages within capacity by pushing each full page's
 * last item onto the start of the next page, adding pages at the end as needed. Removal does not
 * rebalance, so earlier pages can end up shorter than later ones.
 */
package com.velnenor.home.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class PagedList<V> implements Iterable<V> {

    /**
     * Filled in place by mapLocation; both fields are public and mutable.
     */
    public static final class Location {

        public int pageIndex;

        public int pageLocation;

        @Override
        public String toString() {
            return "Location [pageIndex=" + pageIndex + ", pageLocation=" + pageLocation + "]";
        }
    }

    private final ArrayList<ArrayList<V>> mPages;

    private final int mMaxPageSize;

    public PagedList() {
        // Integer.MAX_VALUE makes pages practically unbounded, since isPageFull reports true only
        // at exactly that size.
        this(Integer.MAX_VALUE);
    }

    public PagedList(int maxPageSize) {
        mPages = new ArrayList<ArrayList<V>>();

        mMaxPageSize = maxPageSize;
    }

    public void add(int pageIndex, int pageLocation, V item) {
        // The page must already exist; an out-of-range pageIndex fails in ArrayList.get with
        // IndexOutOfBoundsException.
        if (isPageFull(pageIndex)) {
            throw new IllegalStateException("page is full");
        }
        mPages.get(pageIndex).add(pageLocation, item);
    }

    public void addInFirstAvailableLocation(V item) {
        boolean added = false;

        // Scans pages to fill any gaps, then fill pages outside previous loop.
        int pageCount = mPages.size();
        for (int index = 0; index < pageCount && !added; index++) {
            ArrayList<V> page = mPages.get(index);

            // A null gap in a page is taken before free space at the end of that page or any later
            // page.
            int location = page.indexOf(null);
            if (location != -1) {
                page.set(location, item);
                added = true;
            }

            // Example with max 3 and pages [a,b,c],[d]: no gaps, page 0 full, so the item is
            // appended to page 1, giving [d,item].
            if (!added && page.size() < getMaxPageSize()) {
                page.add(item);
                added = true;
            }
        }

        if (!added) {
            addLast(item);
        }
    }

    public void addLast(V item) {
        int pageIndex = getNumberOfPages() - 1;
        // A new page is started when there are no pages or the last one is full; earlier non-full
        // pages are not considered.
        if (pageIndex == -1 || isPageFull(pageIndex)) {
            pageIndex = addPageLast();
        }
        addToPage(pageIndex, item);
    }

    public int addPageLast() {
        int pageIndex = mPages.size();
        mPages.add(new ArrayList<V>());
        return pageIndex;
    }

    public void addToPage(int pageIndex, V item) {
        if (isPageFull(pageIndex)) {
            throw new IllegalStateException("page is full");
        }
        mPages.get(pageIndex).add(item);
    }

    public void clear() {
        int pageCount = mPages.size();
        for (int index = 0; index < pageCount; index++) {
            // Empties each page list as well, so a list obtained earlier from getPage is left
            // empty too.
            mPages.get(index).clear();
        }
        mPages.clear();
    }

    public void expandInsert(int pageIndex, int pageLocation, V item) {
        // Add new pages to the end if [page]Index is out of bounds.
        while (pageIndex >= getNumberOfPages()) {
            addPageLast();
        }

        // Check if pageLocation is out of bounds and correct it if it is.
        if (pageLocation >= getMaxPageSize()) {
            // The location is clamped to 0..maxPageSize-1, so an out-of-range location does not
            // throw here.
            pageLocation = getMaxPageSize() - 1;
        } else if (pageLocation < 0) {
            pageLocation = 0;
        }

        // If pageLocation is > pageSize use add(), otherwise check if move location is null.
        int pageSize = getPageSize(pageIndex);
        // Example with max 4, page [a], location 3: nulls go in at 1 and 2, then the item at 3,
        // giving [a,null,null,item]; a location equal to the page size falls through to insert,
        // which appends.
        if (pageLocation > pageSize) {
            // Fill page to the desired pageLocation if too small.
            for (int i = pageSize; i <= pageLocation - 1; i++) {
                addToPage(pageIndex, null);
            }
            addToPage(pageIndex, item);
        } else if (pageLocation < pageSize && get(pageIndex, pageLocation) == null) {
            set(pageIndex, pageLocation, item);
        } else {
            // Only insert it if no insertion point is found.
            insert(pageIndex, pageLocation, item);
        }
    }

    public V get(int pageIndex, int pageLocation) {
        return mPages.get(pageIndex).get(pageLocation);
    }

    public int getMaxPageSize() {
        return mMaxPageSize;
    }

    public int getNumberOfPages() {
        return mPages.size();
    }

    public List<V> getPage(int pageIndex) {
        // Returns the live page list, so changes made through it skip the capacity checks.
        return mPages.get(pageIndex);
    }

    public int getPageSize(int pageIndex) {
        return mPages.get(pageIndex).size();
    }

    public void insert(int pageIndex, int pageLocation, V item) {

        // Unlike expandInsert, this does not create missing pages.
        if (pageIndex >= getNumberOfPages() || pageIndex < 0) {
            throw new IndexOutOfBoundsException();
        }

        if (isPageFull(pageIndex)) {
            // Example with max 3, pages [a,b,c],[d,e,f]: insert(0,1,x) sends c to insert(1,0,c),
            // which sends f to a new page 2, ending with [a,x,b],[c,d,e],[f].
            V lastItem = remove(pageIndex, getMaxPageSize() - 1);
            if (pageIndex + 1 >= getNumberOfPages()) {
                addPageLast();
            }
            insert(pageIndex + 1, 0, lastItem);
        }

        add(pageIndex, pageLocation, item);
    }

    public boolean isPageFull(int pageIndex) {
        return mPages.get(pageIndex).size() == mMaxPageSize;
    }

    @Override
    public Iterator<V> iterator() {
        return new Iterator<V>() {

            final Iterator<ArrayList<V>> mPageIterator = mPages.iterator();

            Iterator<V> mElementIterator;

            @Override
            public boolean hasNext() {
                // Steps past empty pages until an element is available or the pages run out;
                // hasNext and next advance the same shared iterators.
                while (mElementIterator == null || !mElementIterator.hasNext()) {
                    if (!mPageIterator.hasNext()) {
                        return false;
                    }
                    mElementIterator = mPageIterator.next().iterator();
                }
                return mElementIterator.hasNext();
            }

            @Override
            public V next() {
                while (mElementIterator == null || !mElementIterator.hasNext()) {
                    if (!mPageIterator.hasNext()) {
                        throw new NoSuchElementException();
                    }
                    mElementIterator = mPageIterator.next().iterator();
                }
                return mElementIterator.next();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    public void mapLocation(int position, Location into) {
        int pageIndex = 0;
        int pageLocation = position;
        int length = mPages.size();
        // Example with page sizes [3,2]: position 4 subtracts 3 and gives page 1 location 1;
        // position 6 passes every page and gives page 2 location 1, past the last page.
        for (int index = 0; index < length; index++) {
            int pageSize = mPages.get(index).size();
            if (pageLocation < pageSize) {
                break;
            }
            pageLocation -= pageSize;
            pageIndex++;
        }
        into.pageIndex = pageIndex;
        into.pageLocation = pageLocation;
    }

    public V remove(int pageIndex, int pageLocation) {
        return mPages.get(pageIndex).remove(pageLocation);
    }

    public boolean remove(V item) {
        int length = mPages.size();
        for (int index = 0; index < length; index++) {
            // Removes only the first equal element, scanning pages in order; that page gets one
            // shorter and nothing moves in from later pages.
            if (mPages.get(index).remove(item)) {
                return true;
            }
        }
        return false;
    }

    /** Removes all null values from this list. */
    public void removeGaps() {
        int length = mPages.size();
        for (int index = 0; index < length; index++) {
            ArrayList<V> page = mPages.get(index);
            // Each ArrayList.remove(null) drops one null, so the loop repeats until the page has
            // none left.
            while (page.remove(null))
                ;
        }
    }

    public List<V> removePage(int pageIndex) {
        return mPages.remove(pageIndex);
    }

    public void set(int pageIndex, int pageLocation, V item) {
        mPages.get(pageIndex).set(pageLocation, item);
    }

    /**
     * Null gaps are counted as elements.
     */
    public int size() {
        int count = 0;
        int length = mPages.size();
        for (int index = 0; index < length; index++) {
            count += mPages.get(index).size();
        }
        return count;
    }

    @Override
    public String toString() {
        return "PagedList{" + "maxPageSize=" + mMaxPageSize + ", pages=" + mPages + '}';
    }

}
