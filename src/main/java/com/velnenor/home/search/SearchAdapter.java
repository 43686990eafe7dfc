/*
 * An adapter that shows the entries of a SearchEntryContainer in a grid RecyclerView. Each entry's
 * type ordinal is its view type, and onCreateViewHolder turns it back into the enum to get a
 * binder from ViewDataBinderFactory. The SpanSizeLookup gives headings, online and promoted
 * results and the Google Play button the whole row, while other entries take one column. One
 * selected position is tracked and shown through item views' selected state, and icon downloads
 * rebind the affected row. The suggestion listener must be set before view holders are created,
 * because each binder receives it when it is made.
 */
package com.velnenor.home.search;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.home.search.binding.SearchViewDataBinder;
import com.velnenor.home.search.binding.ViewDataBinderFactory;
import com.velnenor.home.search.entry.LocalSearchEntry;
import com.velnenor.home.search.entry.SearchEntry;
import com.velnenor.home.search.entry.SuggestionEntry;
import com.velnenor.home.settings.UserSettings;

import java.security.InvalidParameterException;

public class SearchAdapter extends RecyclerView.Adapter<SearchViewDataBinder>
        implements SelfUpdatingIconBitmapCache.DownloadListener {

    private static final String TAG = SearchAdapter.class.getSimpleName();

    /**
     * Handed to the GridLayoutManager through getSpanSizeLookup. It reads the live entries, so
     * spans follow changes to the container.
     */
    private final SpanSizeLookup mSpanSizeLookup;
    private final int mNbrOfSearchColumns;
    final SearchEntryContainer mSearchEntries = new SearchEntryContainer();
    protected final ViewDataBinderFactory mViewBinderFactory;
    protected final UserSettings mUserSettings;
    private SearchSuggestionEventListener mSuggestionEventListener;
    /**
     * NO_POSITION means nothing is selected.
     */
    private int mSelectedPosition = RecyclerView.NO_POSITION;
    /**
     * When false, onBindViewHolder renders every row unselected, although mSelectedPosition is
     * kept.
     */
    private boolean mIsViewSelectionEnabled = false;

    SearchAdapter(Context context, int numberOfSearchColumns, UserSettings userSettings) {
        // Item ids come from SearchEntry.getId, so RecyclerView keeps views and animations matched
        // to entries across changes. RecyclerView only accepts this before observers register,
        // which the constructor guarantees.
        setHasStableIds(true);
        mSpanSizeLookup = new SpanSizeLookup();
        mNbrOfSearchColumns = numberOfSearchColumns;

        mViewBinderFactory = new ViewDataBinderFactory(context, this);
        mUserSettings = userSettings;
    }

    /**
     * Example: with 4 columns, a heading returns 4 and fills its row, while local results return
     * 1, so four fit side by side. Positions outside the container also return 1.
     */
    private int getItemSpan(int position) {
        int span = 1;
        if (isPositionLegal(position)) {
            final SearchEntry searchEntry = mSearchEntries.get(position);
            switch (searchEntry.getType()) {
                case LOCAL_HEADING:
                case ONLINE_HEADING:
                case ONLINE_SEARCH_RESULT:
                case PROMOTED_SEARCH_RESULT:
                case SEARCH_ON_GOOGLE_PLAY_BUTTON:
                    span = mNbrOfSearchColumns;
                    break;
                default:
                    break;
            }
        }
        return span;
    }

    private SearchEntry getSearchEntry(int position) {
        SearchEntry searchEntry = null;
        if (isPositionLegal(position)) {
            searchEntry = mSearchEntries.get(position);
        }
        return searchEntry;
    }

    public void enableViewSelection(boolean enable) {
        mIsViewSelectionEnabled = enable;
        // A full refresh is needed because the flag affects the selected state applied during
        // every bind.
        notifyDataSetChanged();
    }

    /**
     * @return The title of the first (top) search item or {@code null} if there is none.
     */
    public String getFirstSearchLabel() {
        LocalSearchEntry entry = mSearchEntries.getFirstLocalSearchEntry();
        return entry != null ? entry.getLabel() : null;
    }

    /**
     * @return The identifier for the first (top) search item, or {@link Integer#MIN_VALUE} if
     * there is none.
     */
    public int getFirstSearchSuggestionId() {
        LocalSearchEntry entry = mSearchEntries.getFirstLocalSearchEntry();
        return entry != null ? entry.getSuggestionId() : Integer.MIN_VALUE;
    }

    @Override
    public int getItemCount() {
        return mSearchEntries.getCount();
    }

    @Override
    public long getItemId(int position) {
        return mSearchEntries.get(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        // The value -1 lies outside the enum range, so onCreateViewHolder logs it and returns
        // null.
        return isPositionLegal(position)
                ? mSearchEntries.get(position).getType().ordinal()
                : -1; // Only legal position shall have a view type
    }

    public int getNumberOfColumns() {
        return mNbrOfSearchColumns;
    }

    /**
     * @return The position of the local search entry with the given suggestion id or {@code
     * RecyclerView.NO_POSITION} if it could not be found.
     */
    public int getPositionFromSuggestionId(int suggestionId) {
        // A linear scan that returns the first local entry whose suggestion id matches; other
        // entry types are never matched.
        final int size = getItemCount();
        for (int i = 0; i < size; i++) {
            SearchEntry entry = mSearchEntries.get(i);
            if (entry instanceof LocalSearchEntry
                    && ((LocalSearchEntry) entry).getSuggestionId() == suggestionId) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    public SearchEntry getSelectedSearchEntry() {
        return getSearchEntry(mSelectedPosition);
    }

    public SpanSizeLookup getSpanSizeLookup() {
        return mSpanSizeLookup;
    }

    /**
     * Checks if the given position is of
     * {@link com.velnenor.home.search.entry.LocalSearchEntry}
     * type or not.
     * @param position The item position to check.
     * @return {@code true} if the given position is of local search entry type otherwise {@code
     * false}.
     */
    public boolean isLocalSearchEntry(int position) {
        SearchEntry searchEntry = getSearchEntry(position);
        return searchEntry != null &&
                searchEntry.getType() == SearchEntry.Type.LOCAL_SEARCH_RESULT;
    }

    public boolean isPositionLegal(int position) {
        return position >= 0 && position < getItemCount();
    }

    public boolean isSearchEntrySelectable(int position) {
        SearchEntry searchEntry = getSearchEntry(position);
        return searchEntry != null && searchEntry.isSelectable();
    }

    @Override
    public void onBindViewHolder(SearchViewDataBinder viewHolder, int position) {
        final SearchEntry entry = mSearchEntries.get(position);
        // If the binder rejects the entry, the error is only logged, and the selected state below
        // is still applied.
        try {
            viewHolder.bind(entry);
        } catch (InvalidParameterException e) {
            Log.e(TAG, "Binding error.", e);
        }
        boolean isSelected = mIsViewSelectionEnabled && position == mSelectedPosition;
        viewHolder.itemView.setSelected(isSelected);
    }

    @Override
    public SearchViewDataBinder onCreateViewHolder(ViewGroup parent, int type) {
        final SearchViewDataBinder binder;
        // Types outside the enum's ordinal range, including the -1 from getItemViewType, are
        // logged and produce null instead of a binder.
        if (type < 0 || type >= SearchEntry.Type.values().length) {
            Log.e(TAG, "Tried to instantiate illegal type: " + type);
            binder = null;
        } else {
            binder = mViewBinderFactory.createViewHolder(parent,
                    SearchEntry.Type.values()[type], mSuggestionEventListener, mUserSettings);
        }
        return binder;
    }

    public void onDestroy() {
        mViewBinderFactory.cleanUp();
        // Clears the listener, so any binder created afterwards receives null.
        setSearchSuggestionEventListener(null);
    }

    @Override
    public void onIconDownloaded(String packageName) {
        // The container maps the package to a position. The type and package name are checked
        // again so that only a suggestion row for that package is rebound.
        final int position = mSearchEntries.getPosition(packageName);
        if (isPositionLegal(position)) {
            final SearchEntry entry = mSearchEntries.get(position);
            if (entry instanceof SuggestionEntry
                    && ((SuggestionEntry) entry).getPackageName().equals(packageName)) {
                notifyItemChanged(position);
            }
        }
    }

    public void setSearchSuggestionEventListener(SearchSuggestionEventListener listener) {
        mSuggestionEventListener = listener;
    }

    /**
     * Both the old and the new row are notified, so onBindViewHolder clears one and marks the
     * other. Example: moving from 3 to 5 rebinds rows 3 and 5 and scrolls to 5; passing
     * NO_POSITION rebinds only the old row and scrolls nowhere.
     */
    public void setSelectedPosition(int position, GridLayoutManager gridLayoutManager) {
        int previouslySelectedPosition = mSelectedPosition;
        mSelectedPosition = position;

        if (isPositionLegal(previouslySelectedPosition)) {
            notifyItemChanged(previouslySelectedPosition);
        }
        if (isPositionLegal(mSelectedPosition)) {
            notifyItemChanged(mSelectedPosition);
            gridLayoutManager.scrollToPosition(mSelectedPosition);
        }
    }

    /**
     * Receives suggestion clicks, either as a query and genre or as a local suggestion id and the
     * tapped view. It is passed to each binder when the binder is created.
     */
    public interface SearchSuggestionEventListener {
        void onSuggestionClick(String query, String genre);

        void onSuggestionClick(int suggestionId, View button);
    }

    private class SpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        @Override
        public int getSpanSize(int position) {
            // Delegates to getItemSpan so the span rules live in one place.
            return SearchAdapter.this.getItemSpan(position);
        }
    }
}
