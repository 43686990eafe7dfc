package com.velnenor.home.search;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

/**
 * Common class/logic for launching search activity and output in Home.
 */
public class HomeSearchManager {
    private static final String LOG_TAG = HomeSearchManager.class.getSimpleName();
    private final SearchManager mSearchManager;
    private final Context mContext;
    /**
     * Constructs a new HomeSearchManager.
     * @param context The context needed for fetching values.
     */
    public HomeSearchManager(Context context) {
        mContext = context;
        mSearchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
    }

    /**
     * Starts activity and handles if securityException or ActivityNotFoundException occurs
     * (internally wrapping the exception to prevent crash).
     * @param intent The intent to use when starting the activity
     */
    private void startActivitySafely(Intent intent) {
        // Launch failures are logged and swallowed, so startSearch never throws for a missing or
        // forbidden search activity.
        try {
            mContext.startActivity(intent);
        } catch (SecurityException | ActivityNotFoundException e) {
            Log.w(LOG_TAG, "Failed to start activity  - " + e.getMessage());
        }
    }

    /**
     * Launches the global search activity with the given search string.
     * @param searchText The text to present as the search string.
     * @param selectText Whether the search text should be selected in the search input field.
     * @param appSearchData Optional bundle containing extra search data.
     */
    public void startSearch(String searchText, boolean selectText, Bundle appSearchData) {
        ComponentName componentName = mSearchManager.getGlobalSearchActivity();
        // Without a global search activity nothing is started and the call only logs.
        if (componentName == null) {
            Log.w(LOG_TAG, "No global search activity found.");
        } else {
            Intent intent = new Intent(SearchManager.INTENT_ACTION_GLOBAL_SEARCH);
            // NEW_TASK lets the launch work even when mContext is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(componentName);

            Bundle appData;
            if (appSearchData == null) {
                appData = new Bundle();
            } else {
                // The caller's bundle is copied, so adding the "source" key below never changes
                // it.
                appData = new Bundle(appSearchData);
            }
            appData.putString("source", "launcher-search");
            intent.putExtra(SearchManager.APP_DATA, appData);

            // Empty or null text adds no query extra, and selectText is then ignored.
            if (!TextUtils.isEmpty(searchText)) {
                intent.putExtra(SearchManager.QUERY, searchText);
                if (selectText) {
                    intent.putExtra(SearchManager.EXTRA_SELECT_QUERY, true);
                }
            }

            startActivitySafely(intent);
        }
    }
}
