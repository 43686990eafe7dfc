package com.velnenor.home.desktop.search;

/**
 * To be used as a page iterator if it is wanted to search for empty space closest to the
 * specified page based on, index delta.
 */
public final class DistanceBasedPageIterator extends PageIterator {
    private final int mInitSign;
    private int mSign;
    private int mIndexDelta;

    /**
     * Constructor.
     *
     * @param startIndex The start index to calculate pages from.
     * @param pages The array of pages in the current workspace.
     * @param initialDirection Direction of the pages to start iterating from.
     */
    public DistanceBasedPageIterator(int startIndex, int[] pages, int initialDirection) {
        super(startIndex, pages);
        mInitSign = initialDirection;
        mSign = initialDirection;
        mIndexDelta = 0;
    }

    @Override
    public int next() {
        // Alternates around the start index with a growing step, and an out-of-range step is
        // replaced by the next step on the other side. For example, start 2 of 5 pages with
        // direction -1 yields indices 2, 1, 3, 0, 4. Start 0 of 3 yields 0, 1, 2.
        if (mIndexDelta > 0) {
            mCurrentIndex += mSign * mIndexDelta;
            mSign = -mSign;

            if (!isInValidRange(mCurrentIndex)) {
                mIndexDelta++;
                mCurrentIndex += mSign * mIndexDelta;
                mSign = -mSign;
            }
        }
        mNumberOfPagesIterated++;
        mIndexDelta++;
        return mPageArray[mCurrentIndex];
    }

    @Override
    public void reset() {
        super.reset();
        mSign = mInitSign;
        mIndexDelta = 0;
    }
}
