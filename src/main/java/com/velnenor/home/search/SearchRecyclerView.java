/*
 * Moves a selection across search results with the D-pad and forwards Enter on the selected entry
 * to a listener. The selected position lives in the adapter; this view only computes candidate
 * positions from the adapter's entry kinds and column count and reports them through
 * onSelectedPositionChanged, so the listener must update the adapter for the next key press to
 * start from the new place. Local results form a grid counted from the first local entry, and rows
 * below it, such as the Google Play button, are reached by a separate linear scan. Enter
 * dispatches by entry type to one of the listener's two callbacks, tracking online actions first.
 */
package com.velnenor.home.search;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.velnenor.home.search.entry.GooglePlayEntry;
import com.velnenor.home.search.entry.LocalSearchEntry;
import com.velnenor.home.search.entry.SearchEntry;
import com.velnenor.home.search.entry.SuggestionEntry;
import com.velnenor.home.search.suggest.OnlineSuggestions;
import com.velnenor.home.settings.UserSettings;

/**
 * SearchRecyclerView
 */
public class SearchRecyclerView extends RecyclerView {

    /**
     * Used only when tracking online actions on Enter.
     */
    private UserSettings mUserSettings;
    private SearchRecyclerViewListener mListener;

    /**
     * SearchRecyclerView Helper class for SearchActivity
     *
     * @param context The Context the view is running in, through which it can access the current
     *            theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public SearchRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns the first local entry at or after startPos, or -1.
     */
    private int getNextLocalSearchEntryPositionDownwards(int startPos, SearchAdapter adapter) {
        for (int i = startPos, n = adapter.getItemCount(); i < n; ++i) {
            if (adapter.isLocalSearchEntry(i)) {
                return i;
            }
        }
        return -1;
    }

    private int getNextLocalSearchEntryPositionUpwards(int startPos, int minPos,
            SearchAdapter adapter) {
        // Scans from startPos down to minPos inclusive and returns the nearest local entry, or -1.
        for (int i = startPos; i >= minPos; --i) {
            if (adapter.isLocalSearchEntry(i)) {
                return i;
            }
        }
        return -1;
    }

    private int getNextSelectableNonLocalSearchEntryPositionDownwards(int startPos,
            SearchAdapter adapter) {
        for (int i = startPos, n = adapter.getItemCount(); i < n; ++i) {
            if (!adapter.isLocalSearchEntry(i)
                    && adapter.isSearchEntrySelectable(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first selectable position at or after startPos, or -1; serves Right and focus
     * gain.
     */
    private int getNextSelectablePositionDownwards(int startPos, SearchAdapter adapter) {
        for (int i = startPos, n = adapter.getItemCount(); i < n; ++i) {
            if (adapter.isSearchEntrySelectable(i)) {
                return i;
            }
        }
        return -1;
    }

    private int getNextSelectablePositionDownwards(SearchAdapter adapter) {
        int position = -1;
        final int selectedPosition = adapter.getSelectedPosition();
        final boolean isLocalSearchEntry = adapter.isLocalSearchEntry(selectedPosition);
        if (isLocalSearchEntry) {
            int numberOfColumns = adapter.getNumberOfColumns();
            // Start checking at next row
            int startPos = selectedPosition + numberOfColumns;
            // minPos stops the backward scan before it reaches the selected entry itself.
            int minPos = selectedPosition + 1;
            // Scanning back from one row down reaches the last item of a shorter final row; with 4
            // columns, local entries 0 to 9 and 6 selected, 10 is not local so 9 is the candidate.
            int candidate =
                    getNextLocalSearchEntryPositionUpwards(startPos, minPos, adapter);
            if (candidate != -1) {
                // Found possible position to move to, only accept it if it lies on a later row
                // than the selected position, counted from the first local search entry
                int firstRowPos = getNextLocalSearchEntryPositionDownwards(0, adapter);
                if (firstRowPos != -1) {
                    // Rows are counted from the first local entry so non-local rows above the grid
                    // do not shift the row numbers; in the example above 6 is row 1 and 9 is row
                    // 2, so the move is accepted.
                    int selectedRow = (selectedPosition - firstRowPos) / numberOfColumns;
                    int nextRow = (candidate - firstRowPos) / numberOfColumns;
                    // A candidate on the same row is rejected; with 8 selected in entries 0 to 9
                    // at 4 columns, 9 is also on row 2, so control falls through to the rows
                    // below.
                    if (nextRow > selectedRow) {
                        position = candidate;
                    }
                }
            }
        }

        // Google play search button row
        if (position == -1) {
            // Falls back to the first selectable non-local entry after the selection, which is
            // also the Down move from any non-local row.
            int startPos = selectedPosition + 1;
            position =
                    getNextSelectableNonLocalSearchEntryPositionDownwards(startPos, adapter);
        }
        return position;
    }

    private int getNextSelectablePositionToTheLeft(SearchAdapter adapter) {
        final int selectedPosition = adapter.getSelectedPosition();
        // Left picks the nearest selectable position before the selection, so from a row's first
        // column it lands on the previous row's end.
        final int startPos = selectedPosition - 1;
        // Up and left is handled by same method
        return getNextSelectablePositionUpwards(startPos, adapter);
    }

    private int getNextSelectablePositionToTheRight(SearchAdapter adapter) {
        final int selectedPosition = adapter.getSelectedPosition();
        final int startPos = selectedPosition + 1;
        // Down and right is handled by same method
        return getNextSelectablePositionDownwards(startPos, adapter);
    }

    private int getNextSelectablePositionUpwards(int startPos, SearchAdapter adapter) {
        // Returns -1 when nothing at or before startPos is selectable.
        for (int i = startPos; i >= 0; --i) {
            if (adapter.isSearchEntrySelectable(i)) {
                return i;
            }
        }
        return -1;
    }

    private int getNextSelectablePositionUpwards(SearchAdapter adapter) {
        int position;
        final int selectedPosition = adapter.getSelectedPosition();
        final boolean isLocalSearchEntry = adapter.isLocalSearchEntry(selectedPosition);
        final int startPos;
        // From a grid entry Up starts one column count back, the same column on the previous row,
        // then keeps scanning backwards to the nearest selectable entry; from any other row it
        // starts just before the selection.
        if (isLocalSearchEntry) {
            int columns = adapter.getNumberOfColumns();
            startPos = selectedPosition - columns;
        } else {
            startPos = selectedPosition - 1;
        }
        // Up and left is handled by same method
        position = getNextSelectablePositionUpwards(startPos, adapter);
        return position;
    }

    private boolean handleKeyEnterEvent(SearchEntry searchEntry) {
        boolean handled = false;
        // Returns false when there is no entry or no listener, leaving the key unconsumed.
        if (searchEntry != null && mListener != null) {
            switch (searchEntry.getType()) {
                case LOCAL_SEARCH_RESULT:
                    handleKeyEnterOnLocalEntry((LocalSearchEntry) searchEntry);
                    handled = true;
                    break;
                case ONLINE_SEARCH_RESULT:
                    // The action is tracked before the listener is called.
                    OnlineSuggestions.trackOnlineSearchAction("SearchRecommendedClicked",
                            mUserSettings);
                    handleKeyEnterOnSuggestionEntry((SuggestionEntry) searchEntry);
                    handled = true;
                    break;
                case SEARCH_ON_GOOGLE_PLAY_BUTTON:
                    OnlineSuggestions.trackOnlineSearchAction("SearchGooglePlayClicked",
                            mUserSettings);
                    handleKeyEnterOnGooglePlayEntry((GooglePlayEntry) searchEntry);
                    handled = true;
                    break;
                default:
                    break;
            }
        }
        return handled;
    }

    private void handleKeyEnterOnGooglePlayEntry(GooglePlayEntry googlePlayEntry) {
        if (mListener != null) {
            String query = googlePlayEntry.getQuery();
            // A Google Play entry passes its own query with no genre.
            mListener.onSearchSuggestionItemKeyEnterEvent(query, null);
        }
    }

    private void handleKeyEnterOnLocalEntry(LocalSearchEntry localSearchEntry) {
        if (mListener != null) {
            // Local results are reported only by their suggestion id.
            mListener.onSearchSuggestionItemKeyEnterEvent(localSearchEntry.getSuggestionId());
        }
    }

    private void handleKeyEnterOnSuggestionEntry(SuggestionEntry suggestionEntry) {
        if (mListener != null) {
            // A suggestion passes a query built by SuggestionEntry.formatQuery from its package
            // name, plus its genre.
            String query = SuggestionEntry.formatQuery(suggestionEntry.getPackageName());
            mListener.onSearchSuggestionItemKeyEnterEvent(query, suggestionEntry.getGenre());
        }
    }

    private boolean handleKeyNavigationEvent(int keyCode, SearchAdapter adapter) {
        // Stays -1 for any key other than the four directions.
        int position = -1;
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                position = getNextSelectablePositionUpwards(adapter);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                position = getNextSelectablePositionDownwards(adapter);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                position = getNextSelectablePositionToTheLeft(adapter);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                position = getNextSelectablePositionToTheRight(adapter);
                break;
            default:
                break;
        }

        if (mListener != null) {
            // Only a position the adapter accepts as legal is reported; otherwise the key returns
            // unhandled.
            boolean legalMove = adapter.isPositionLegal(position);
            if (legalMove) {
                mListener.onSelectedPositionChanged(position);
                handled = true;
            }
        }
        return handled;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        final Adapter adapter = getAdapter();
        // Nothing is reported when no adapter or listener is set.
        if (adapter != null && mListener != null) {
            int position = -1;
            // We want to return a non-negative position if we gain focus
            if (gainFocus && adapter.getItemCount() > 0 && adapter instanceof SearchAdapter) {
                position = getNextSelectablePositionDownwards(0, (SearchAdapter) adapter);
            }
            mListener.onSelectedPositionChanged(position);
        }
    }

    /**
     * A key was pressed
     *
     * @param keyCode A key
     * @param event The KeyEvent
     * @return true if handled
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        SearchAdapter adapter = null;
        if (getAdapter() instanceof SearchAdapter) {
            adapter = (SearchAdapter) getAdapter();
        }

        // With no selection, an empty list or another adapter type, every key returns false
        // without reaching the superclass.
        if (adapter != null && adapter.getSelectedPosition() != -1
                && adapter.getItemCount() != 0) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    handled = handleKeyNavigationEvent(keyCode, adapter);
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    SearchEntry selectedSearchEntry = adapter.getSelectedSearchEntry();
                    handled = handleKeyEnterEvent(selectedSearchEntry);
                    break;
                default:
                    // Other keys go to RecyclerView's own handling.
                    handled = super.onKeyDown(keyCode, event);
                    break;
            }
        }
        return handled;
    }

    /**
     * SearchRecyclerViewListener
     */
    public interface SearchRecyclerViewListener {
        /**
         * SearchRecyclerViewListener
         *
         * @param position Position of selection
         */
        void onSelectedPositionChanged(int position);

        /**
         * SearchRecyclerViewListener
         *
         * @param query Text to search for
         * @param genre Genre selected
         */
        void onSearchSuggestionItemKeyEnterEvent(String query, String genre);

        /**
         * SearchRecyclerViewListener
         *
         * @param suggestionId Position of suggestion
         */
        void onSearchSuggestionItemKeyEnterEvent(int suggestionId);
    }

    /**
     * Set UserSettings
     * @param userSettings User settings
     */
    public void setUserSettings(UserSettings userSettings) {
        mUserSettings = userSettings;
    }

    /**
     * Set Search View Listener
     * @param listener SearchRecyclerViewListener listener
     */
    public void setViewListener(SearchRecyclerViewListener listener) {
        // Without a listener no key or focus change is reported and navigation keys return
        // unhandled.
        mListener = listener;
    }

}
