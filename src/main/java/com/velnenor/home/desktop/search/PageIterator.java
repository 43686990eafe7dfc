package com.velnenor.home.desktop.search;

/**
 * Abstract super class for page iterators to find empty space close to a specified location.
 * Instead of a plain for-loop or simple iterator is being used, hence different objects
 * inheriting from this class can interpret the "distance" of a page in different way, and
 * also can interpret the iteration from the page using different ways.
 */
public abstract class PageIterator {
    protected final int[] mPageArray;
    protected final int mStartIndex;
    /**
     * Counts next() calls. hasNext allows exactly as many calls as there are entries in the page
     * array, so subclasses must increment it once per next().
     */
    protected int mNumberOfPagesIterated;
    /**
     * This is a position in mPageArray, not a page number. next() maps it to the page.
     */
    protected int mCurrentIndex;

    /**
     * Constructor protected instead of public, as this object is not meant to be used directly.
     *
     * @param startIndex The start index to calculate pages from.
     * @param pageArray The array of pages in the current workspace.
     */
    protected PageIterator(int startIndex, int[] pageArray) {
        mStartIndex = startIndex;
        mPageArray = pageArray;
        mCurrentIndex = mStartIndex;
        mNumberOfPagesIterated = 0;
    }

    /**
     * Query whether or not this iterator has reached the end.
     *
     * @return true if not all pages have been iterated, false otherwise.
     */
    public boolean hasNext()  {
        // For an empty page array, this is false from the start, so next() is never reached
        // through hasNext.
        return mNumberOfPagesIterated < mPageArray.length;
    }

    /**
     * Check if the specified index is a valid index of the current page array.
     *
     * @param index the index to check.
     *
     * @return true if valid, false otherwise.
     */
    protected boolean isInValidRange(int index) {
        return index >= 0 && index < mPageArray.length;
    }

    /**
     * Get the next position in the page iteration.
     *
     * @return The index value of next page.
     */
    public abstract int next();

    /**
     * Reset this iteration.
     */
    public void reset() {
        // Returns to the construction state so the same pages can be iterated again.
        mCurrentIndex = mStartIndex;
        mNumberOfPagesIterated = 0;
    }

    /**
     * Identify if a page is contained in the page array that the object is using.
     *
     * @param page Page to search for.
     *
     * @return true if the page is found at least once.
     */
    public boolean searchPage(int page) {
        // Linear scan that returns on the first match, so duplicate page numbers are harmless.
        for (int p : mPageArray) {
            if (p == page) {
                return true;
            }
        }
        return false;
    }
}
