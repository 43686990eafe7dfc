package com.velnenor.home.search.entry;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Contains the base fields for all search entries.
 */
abstract public class SearchEntry {
    /**
     * Shared by all entry types. incrementAndGet keeps ids unique across threads, and the first id
     * handed out is 1.
     */
    private static AtomicLong sIdGenerator = new AtomicLong();

    /**
     * The types that are possible
     */
    public enum Type {
        /**
         * Reserved for a heading above the first device search results
         */
        LOCAL_HEADING,
        /**
         * Entry type for local search results. Normally has a label and an icon
         */
        LOCAL_SEARCH_RESULT,
        /**
         * Reserved for a heading above the first online search
         */
        ONLINE_HEADING,
        /**
         * Entry type for ads
         */
        PROMOTED_SEARCH_RESULT,
        /**
         * Entry type for online search results. Normally has a label and an icon
         */
        ONLINE_SEARCH_RESULT,
        /**
         * Entry type for google play search. This will only be used for the button that the user can
         * click in order to be brought to Google Play.
         */
        SEARCH_ON_GOOGLE_PLAY_BUTTON
    }

    private final Type mType;
    private final long mUniqueId;
    /**
     * Not final, so setLabel can change it after construction, while the type and id never change.
     */
    private String mLabel;

    /**
     * Constructor for the entry
     *
     * @param type the entry's type
     * @param label the label
     */
    public SearchEntry(Type type, String label) {
        mType = type;
        mLabel = label;
        mUniqueId = sIdGenerator.incrementAndGet();
    }

    /**
     * Returns the unique id for this entry.
     *
     * @return The unique id.
     */
    public long getId() {
        return mUniqueId;
    }

    /**
     * @return the label of the matched item
     */
    public String getLabel() {
        return mLabel;
    }

    /**
     * @return the type of the view
     */
    public Type getType() {
        return mType;
    }

    /**
     * @return true if the entry is selectable
     */
    public boolean isSelectable() {
        // true by default
        return true;
    }

    /**
     * set the label of the matched item
     * @param label the label
     */
    public void setLabel(String label) {
        mLabel = label;
    }
}
