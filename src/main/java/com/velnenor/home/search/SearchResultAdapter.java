/*
 * Rebuilds the result list for a query: local matches from SearchAdapterHelper in their ranked
 * order, followed by one Google Play entry when the trimmed query is non-empty, then tells the
 * view to redraw.
 */
package com.velnenor.home.search;

import android.content.Context;
import android.text.TextUtils;

import com.velnenor.home.search.entry.GooglePlayEntry;
import com.velnenor.home.search.entry.LocalSearchEntry;
import com.velnenor.home.settings.UserSettings;
import com.xmarshmallow.home.R;

import java.util.ArrayList;

/**
 * Adapter for displaying search results
 */
public class SearchResultAdapter extends SearchAdapter {

    /**
     * Created on the first update and reused afterwards, with only its search text changing.
     */
    private GooglePlayEntry mGooglePlayEntry;
    private final String mGooglePlayButtonLabel;

    /**
     * Adapter for displaying search results
     *
     * @param context Context
     * @param numberOfColumns Number of columns for search items
     * @param userSettings UserSettings
     */
    public SearchResultAdapter(Context context, int numberOfColumns,
            UserSettings userSettings) {
        super(context, numberOfColumns, userSettings);
        // Preload label for Google Play button row
        mGooglePlayButtonLabel = context.getString(R.string.google_play_button_label);
    }

    private void updateGooglePlayEntry(String query) {
        if (mGooglePlayButtonLabel != null) {
            if (mGooglePlayEntry == null) {
                mGooglePlayEntry = new GooglePlayEntry(mGooglePlayButtonLabel);
            }
            final boolean showGooglePlay = !TextUtils.isEmpty(query);
            if (showGooglePlay) {
                mGooglePlayEntry.setSearchText(query);
                // Added after the local results, so it is always the last row.
                mSearchEntries.add(mGooglePlayEntry);
            }
        }
    }

    /**
     * Returns null before the first update; afterwards it reads the kept entry, even when that
     * entry is not in the list.
     */
    public String getGooglePlayQuery() {
        return mGooglePlayEntry != null ? mGooglePlayEntry.getQuery() : null;
    }

    public void update(String query) {
        if (!TextUtils.isEmpty(query)) {
            // Trimming first means a whitespace-only query becomes empty and yields neither local
            // results nor the Google Play row.
            query = query.trim();
        }
        // Cleared on every update so entries from the previous query never remain.
        mSearchEntries.clear();

        if (!TextUtils.isEmpty(query)) {
            ArrayList<LocalSearchEntry> localSearchEntries = SearchAdapterHelper
                    .getSearchEntriesFromQuery(query);
            mSearchEntries.addAll(localSearchEntries);
        }

        updateGooglePlayEntry(query);
        notifyDataSetChanged();
    }

}
