package com.velnenor.home.search.entry;

/**
 * Data model class used in search result for the heading view item.
 * This class describes a header in the search results which is not selectable.
 */
public class HeadingEntry extends SearchEntry {

    private boolean mShowSubtitle;
    private final String mSubtitle;

    /**
     * Constructor for HeadingEntry.
     *
     * @param type The type of the view.
     * @param title See {@link com.velnenor.home.search.entry.SearchEntry}.
     * @param subtitle The subtitle to display to the user.
     * @param showSubtitle If the subtitle should be shown to the user.
     */
    public HeadingEntry(Type type, String title, String subtitle, boolean showSubtitle) {
        super(type, title);
        mSubtitle = subtitle;
        mShowSubtitle = showSubtitle;
    }

    /**
     * Constructor for HeadingEntry.
     *
     * @param title See {@link com.velnenor.home.search.entry.SearchEntry}.
     */
    public HeadingEntry(String title) {
        // Shorthand for an online heading whose subtitle is null and never shown.
        this(SearchEntry.Type.ONLINE_HEADING, title, null, false);
    }

    /**
     * @return The subtitle of the heading.
     */
    public String getSubtitle() {
        return mSubtitle;
    }

    @Override
    public boolean isSelectable() {
        // Headings are never selectable, which overrides the true default in SearchEntry.
        return false;
    }

    /**
     * @return true if a subtitle should be shown to the user.
     */
    public boolean shouldShowSubtitle() {
        return mShowSubtitle;
    }
}
