/*
 * Holds fixed desktop layout settings on top of the item list and done flag inherited from Config:
 * page count, default and leftmost page, column and row spans, and a page view name. Equality and
 * hashing cover the items, the done flag, the page count, the default page and both spans. The
 * leftmost page and the page view name are left out of both, so configs that differ only in those
 * compare equal.
 */
package com.velnenor.home.configuration;

/**
 * Configuration to set up the desktop.
 */
public class DesktopConfig extends Config {

    private final int mNumberOfPages;

    private final int mDefaultPage;

    private final int mColSpan;

    private final int mRowSpan;

    private final int mLeftmostPage;

    private final String mPageViewName;

    public DesktopConfig(final int nbrOfPages, final int defaultPage,
            final int colSpan, final int rowSpan, int leftmostPage, String pageViewName) {
        mNumberOfPages = nbrOfPages;
        mDefaultPage = defaultPage;
        mLeftmostPage = leftmostPage;
        mColSpan = colSpan;
        mRowSpan = rowSpan;
        mPageViewName = pageViewName;
    }

    /**
     * @param other the object to compare.
     *
     * @return true if the objects are equal, false otherwise.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        // getClass instead of instanceof, so an instance of a subclass never equals a plain
        // DesktopConfig.
        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        // Checks the inherited item list and done flag before the desktop fields.
        if (!super.equals(other)) {
            return false;
        }

        DesktopConfig that = (DesktopConfig) other;

        if (mColSpan != that.mColSpan) {
            return false;
        }

        if (mDefaultPage != that.mDefaultPage) {
            return false;
        }

        if (mNumberOfPages != that.mNumberOfPages) {
            return false;
        }

        if (mRowSpan != that.mRowSpan) {
            return false;
        }

        return true;
    }

    public int getColSpan() {
        return mColSpan;
    }

    public int getDefaultPage() {
        return mDefaultPage;
    }

    public int getLeftmostPage() {
        return mLeftmostPage;
    }

    public int getNumberOfPages() {
        return mNumberOfPages;
    }

    public String getPageViewName() {
        return mPageViewName;
    }

    public int getRowSpan() {
        return mRowSpan;
    }

    /**
     * @return the hash code.
     */
    @Override
    public int hashCode() {
        // Starts from Config's hash and mixes in the same fields that equals compares, so equal
        // configs hash equally.
        int result = super.hashCode();
        result = 31 * result + mNumberOfPages;
        result = 31 * result + mDefaultPage;
        result = 31 * result + mColSpan;
        result = 31 * result + mRowSpan;
        return result;
    }

    /**
     * @return the string representation of the object.
     */
    @Override
    public String toString() {
        // Prints neither the leftmost page, the page view name nor the done flag.
        return "DesktopConfig{" +
                "mNumberOfPages=" + mNumberOfPages +
                ", mDefaultPage=" + mDefaultPage +
                ", mColSpan=" + mColSpan +
                ", mRowSpan=" + mRowSpan +
                ", mItems=" + mItems +
                '}';
    }

}
