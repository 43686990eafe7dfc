/*
 * Keeps the list of search suggestion entries in step with SearchSuggestionsModel. A local heading
 * stays at index 0, and the model's available items are rebuilt after it whenever the model
 * reports a change. An optional OnlineSuggestions object shares the same entry list and reports
 * its own insertions and removals back through the NotifyContainerChanged callbacks. Online
 * suggestions exist only if the feature is on and enabled when the adapter is built, while a
 * settings listener passes later enable changes to the model. registerForModelChanges and
 * unregisterForModelChanges are meant to be called in pairs.
 */
package com.velnenor.home.search;

import android.content.Context;

import com.velnenor.home.data.Item;
import com.velnenor.home.model.ModelObserver;
import com.velnenor.home.search.entry.HeadingEntry;
import com.velnenor.home.search.entry.SearchEntry;
import com.velnenor.home.search.suggest.OnlineSuggestions;
import com.velnenor.home.search.suggest.OnlineSuggestionsStatusCallback;
import com.velnenor.home.settings.UserSettings;
import com.xmarshmallow.home.R;

import java.util.List;

/**
 * Adapter for search suggestions.
 */
public class SearchSuggestionsAdapter extends SearchAdapter
        implements ModelObserver, NotifyContainerChanged {
    /**
     * Created only in initOnlineSuggestions, so it stays null when the feature is off, and then
     * register and unregister do nothing.
     */
    private UserSettings.UserSettingsListener mUserSettingsListener;
    private final SearchSuggestionsModel mSuggestionsModel;
    /**
     * Null when the feature is off or was disabled at construction, so each use checks it first.
     */
    private OnlineSuggestions mOnlineSuggestions;

    /**
     * Constructs an adapter.
     * @param context Current context.
     * @param userSettings UserSettings instance.
     * @param model Instance of SearchSuggestionsModel.
     * @param numberOfColumns Number of columns for search items.
     * @param onlineSuggestionsStatusCallback Status callback.
     */
    public SearchSuggestionsAdapter(Context context, UserSettings userSettings,
            SearchSuggestionsModel model, int numberOfColumns,
            OnlineSuggestionsStatusCallback onlineSuggestionsStatusCallback) {
        super(context, numberOfColumns, userSettings);
        mSuggestionsModel = model;
        // Registered before the isLoaded check, so a load that finishes later still reaches
        // onModelChanged.
        mSuggestionsModel.addModelObserver(this);
        // The heading must exist before local items are added, because updateLocalItems inserts
        // starting at index 1.
        addSuggestionsHeader(context);
        // If the model is not loaded yet, local items arrive later through onModelChanged.
        if (mSuggestionsModel.isLoaded()) {
            updateLocalItems();
        }
        if (userSettings.isOnlineSuggestionsFeatureOn()) {
            initOnlineSuggestions(context, onlineSuggestionsStatusCallback);
        }
    }

    private void addSuggestionsHeader(Context context) {
        String title = context.getString(R.string.home_search_suggested_apps_header);
        String hint = context.getString(R.string.home_search_suggested_apps_header_hint);
        HeadingEntry headingEntry = new HeadingEntry(SearchEntry.Type.LOCAL_HEADING,
                title, hint, false);
        mSearchEntries.add(0, headingEntry);
        notifyItemInserted(0);
    }

    /**
     * Returns 1 because addSuggestionsHeader keeps the heading at index 0.
     */
    private int getLocalSuggestionStartIndex() {
        return 1;
    }

    private void initOnlineSuggestions(Context context,
            OnlineSuggestionsStatusCallback onlineSuggestionsStatusCallback) {
        mUserSettingsListener = new UserSettings.UserSettingsListener.Adapter() {
            @Override
            public void onOnlineSuggestionsStatusChanged(boolean enabled) {
                mSuggestionsModel.setOnlineSuggestionsEnabled(enabled);
            }
        };

        // Decided once: if disabled here and enabled later, the listener only changes the model's
        // result size and no OnlineSuggestions is created.
        if (mUserSettings.isOnlineSuggestionsEnabled()) {
            // Gets the shared entry list and this adapter as its change notifier, so its entries
            // appear in the same list.
            mOnlineSuggestions = new OnlineSuggestions(context, mViewBinderFactory,
                    mSearchEntries, this, mUserSettings, onlineSuggestionsStatusCallback);
        } else {
            mOnlineSuggestions = null;
        }
    }

    private void updateLocalItems() {
        // Removes only the previous local results, so the heading and any online entries stay.
        mSearchEntries.removeTypes(SearchEntry.Type.LOCAL_SEARCH_RESULT);

        int entryIndex = getLocalSuggestionStartIndex();
        List<Item> items = mSuggestionsModel.getAvailableItems();
        for (Item item : items) {
            SearchEntry searchEntry = SearchAdapterHelper.getSearchEntry(item);
            // Items with no matching search entry are skipped without using up an index, e.g.
            // items A, X, B where X has no entry land at 1 and 2.
            if (searchEntry != null) {
                mSearchEntries.add(entryIndex, searchEntry);
                entryIndex++;
            }
        }

        // A full refresh, because the numbers of removed and inserted entries can differ.
        notifyDataSetChanged();
    }

    @Override
    public void dataSetChanged() {
        notifyDataSetChanged();
    }

    @Override
    public void itemRangeInserted(int start, int count) {
        // Empty ranges are not reported.
        if (count > 0) {
            notifyItemRangeInserted(start, count);
        }
    }

    @Override
    public void itemRangeRemoved(int start, int count) {
        if (count > 0) {
            notifyItemRangeRemoved(start, count);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mSuggestionsModel.removeModelObserver(this);
        if (mOnlineSuggestions != null) {
            mOnlineSuggestions.cleanUp();
        }
    }

    @Override
    public void onModelChanged() {
        updateLocalItems();
    }

    @Override
    public void onModelItemChanged(Item item) {
    }

    @Override
    public void onModelOrderChanged() {
    }

    /**
     * Register for changes made to models. Must be followed by an unregisterForModelChanges call.
     */
    public void registerForModelChanges() {
        // Passes the current setting to the model, since changes made while unregistered were not
        // heard.
        if (mUserSettingsListener != null) {
            mUserSettings.addUserSettingsListener(mUserSettingsListener);
            mSuggestionsModel.setOnlineSuggestionsEnabled(
                    mUserSettings.isOnlineSuggestionsEnabled());
        }
    }

    /**
     * Reload the personalized recommendations if possible.
     *
     * @param context The UI context.
     */
    public void reloadPersonalizedRecommendations(Context context) {
        if (mOnlineSuggestions != null) {
            mOnlineSuggestions.reloadPersonalizedRecommendations(context);
        }
    }

    /**
     * Unregister for changes made to models.
     */
    public void unregisterForModelChanges() {
        if (mUserSettingsListener != null) {
            mUserSettings.removeUserSettingsListener(mUserSettingsListener);
        }
    }

    /**
     * Refreshes the online recommendations if possible.
     *
     * @param context The UI context.
     */
    public void updateRecommendations(Context context) {
        if (mOnlineSuggestions != null) {
            mOnlineSuggestions.update(context);
        }
    }
}
