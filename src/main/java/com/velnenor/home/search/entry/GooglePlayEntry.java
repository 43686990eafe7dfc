package com.velnenor.home.search.entry;

import android.net.Uri;

import java.util.Locale;

/**
 * Data model class used in search result for the google play Entry.
 */
public class GooglePlayEntry extends SearchEntry {
    private String mSearchText;
    private boolean mIsVisible = true;

    /**
     * Constructor for GooglePlayEntry.
     *
     * @param label See {@link com.velnenor.home.search.entry.SearchEntry}.
     */
    public GooglePlayEntry(String label) {
        super(Type.SEARCH_ON_GOOGLE_PLAY_BUTTON, label);
    }

    /**
     * Formats a raw query to a query that is usable with Google Play.
     *
     * @param query The query. This should not contain "/q="
     *
     * @return A formatted query.
     */
    public static String formatQuery(String query) {
        // Example: "maps" gives "search?q=maps&c=apps".
        return "search?q=" + Uri.encode(query) + "&c=apps";
    }

    /**
     * @return A query that is ready to use for a url to google play.
     */
    public String getQuery() {
        return formatQuery(mSearchText);
    }

    /**
     * @return Text to search on GooglePlay
     */
    public String getSearchText() {
        return mSearchText;
    }

    /**
     * Sets the search text that should be searched for.
     *
     * @param searchText The text to search for.
     */
    public void setSearchText(String searchText) {
        // Lowercased with the device's default locale, so the stored text can differ between
        // locales. A null argument throws NullPointerException.
        mSearchText = searchText.toLowerCase(Locale.getDefault());
    }
}
