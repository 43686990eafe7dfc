/*
 * Fills a search entry container with recommended apps that are not installed, optionally led by a
 * Facebook native ad shown as a promoted entry. The constructor adds a heading and starts a chain
 * of steps: an optional ad load, then a cache read, then a server request when the cache holds too
 * few entries. A non-empty server result is cached for next time. Each insertion or removal is
 * reported through NotifyContainerChanged so the list view stays in step with the container. The
 * status callback hears when loading starts and ends and is asked the location question; cleanUp
 * releases the ad and cancels a pending request.
 */
package com.velnenor.home.search.suggest;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.velnenor.home.search.NotifyContainerChanged;
import com.velnenor.home.search.SearchEntryContainer;
import com.velnenor.home.search.binding.ViewDataBinderFactory;
import com.velnenor.home.search.entry.HeadingEntry;
import com.velnenor.home.search.entry.PromotedSuggestionEntry;
import com.velnenor.home.search.entry.SearchEntry;
import com.velnenor.home.search.entry.SuggestionEntry;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.statistics.TrackingUtil;
import com.xmarshmallow.home.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A container for all online suggestions.
 */
public class OnlineSuggestions {

    private static final String TAG = OnlineSuggestions.class.getSimpleName();

    /**
     * Set to AppMetadataRequester in the constructor; performServerRequest asks it for up to
     * mMaxRecommendationCount entries and cleanUp cancels it.
     */
    private final Requester mRequester;

    private final SearchEntryContainer mSuggestionEntries;

    private final NotifyContainerChanged mNotifyContainerChanged;

    private final OnlineSuggestionsStatusCallback mSuggestionsListener;

    private final ViewDataBinderFactory mViewBinderFactory;

    private final UserSettings mUserSettings;

    private final SuggestionCache mCache;

    /**
     * Read once from an integer resource; it is both the count asked of the server and the input
     * from which the minimum acceptable cache size is derived.
     */
    private final int mMaxRecommendationCount;

    /**
     * The only field that changes after construction: set when an ad loads, cleared by
     * destroyPromotion. Removing entries from the container leaves it set, so a reload shows the
     * same promotion again instead of loading a new ad.
     */
    private PromotedSuggestionEntry mPromotedSuggestionEntry;

    /**
     * Creates an OnlineSuggestions.
     * @param context the context
     * @param viewBinderFactory the factory of view binders
     * @param container the search entry container
     * @param notifyChanged notifies changes in the container
     * @param userSettings the user settings
     * @param suggestionsStatusCallback receives the loading status of the suggestions
     */
    public OnlineSuggestions(Context context, ViewDataBinderFactory viewBinderFactory,
            SearchEntryContainer container, NotifyContainerChanged notifyChanged,
            UserSettings userSettings,
            OnlineSuggestionsStatusCallback suggestionsStatusCallback) {
        mRequester = new AppMetadataRequester();
        mViewBinderFactory = viewBinderFactory;
        mSuggestionEntries = container;
        mNotifyContainerChanged = notifyChanged;
        mUserSettings = userSettings;
        mCache = SuggestionCache.getInstance(context);
        mSuggestionsListener = suggestionsStatusCallback;
        Resources resources = context.getResources();
        mMaxRecommendationCount =
                resources.getInteger(R.integer.search_max_number_online_recommendations);
        boolean shouldPersonalizeRecommendations =
                mUserSettings.shouldPersonalizeRecommendations();
        // The whole load chain starts here, so callbacks can fire and the container can change
        // soon after construction.
        createPromotionAndLoadSuggestions(context, shouldPersonalizeRecommendations);
    }

    /**
     * Add recommended app entries to the container.
     * @param recommendations the entries to add
     */
    private void addRecommendationEntries(List<SuggestionEntry> recommendations) {
        // Loaded is signalled before the empty check, so the host hears it even when no entry is
        // added.
        mSuggestionsListener.onOnlineSuggestionsLoaded();
        if (!recommendations.isEmpty() || mPromotedSuggestionEntry != null) {
            int countAfter;
            int countBefore = mSuggestionEntries.getCount();

            // The promotion goes first, and any recommendation with the promotion's label is
            // skipped so that app does not appear twice. Example: with 1 heading, a promotion and
            // 5 recommendations of which one shares its label, countBefore is 1, countAfter is 6
            // and itemRangeInserted(1, 5) is sent.
            if (mPromotedSuggestionEntry != null) {
                mSuggestionEntries.add(mPromotedSuggestionEntry);
                String promotedLabel = mPromotedSuggestionEntry.getLabel();
                for (SuggestionEntry recommendation : recommendations) {
                    if (!recommendation.getLabel().equals(promotedLabel)) {
                        mSuggestionEntries.add(recommendation);
                    }
                }
            } else {
                mSuggestionEntries.addAll(recommendations);
            }

            countAfter = mSuggestionEntries.getCount();
            mNotifyContainerChanged.itemRangeInserted(countBefore, countAfter - countBefore);
        }
    }

    private void addRecommendationsHeader(Context context) {
        // Checking for an existing heading keeps reloads from adding a second one; the heading
        // goes at the current end and is reported as one item.
        if (!mSuggestionEntries.contains(SearchEntry.Type.ONLINE_HEADING)) {
            String header = context
                    .getString(R.string.home_search_online_recommended_apps_header);
            HeadingEntry entry = new HeadingEntry(header);

            int countBefore = mSuggestionEntries.getCount();
            mSuggestionEntries.add(entry);
            mNotifyContainerChanged.itemRangeInserted(countBefore, 1);
        }
    }

    private void createPromotionAndLoadSuggestions(final Context context,
            final boolean shouldPersonalizeRecommendations) {
        addRecommendationsHeader(context);
        mSuggestionsListener.onOnlineSuggestionsLoadStarted();
        // An ad is requested only for personalized recommendations and only when no promotion is
        // held yet. Both ad outcomes continue with loadSuggestions(context, true), so a failed ad
        // still yields recommendations, just without a promotion.
        if (shouldPersonalizeRecommendations && mPromotedSuggestionEntry == null) {
            com.facebook.ads.NativeAd fbNativeAd =
                    new com.facebook.ads.NativeAd(context, ApiConstants.getFacebookPlacementId());
            fbNativeAd.setAdListener(new AdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                    loadSuggestions(context, true);
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    trackOnlineSearchAction("SearchPromotionLoaded", mUserSettings);
                    mPromotedSuggestionEntry = new PromotedSuggestionEntry(
                            (com.facebook.ads.NativeAd) ad);
                    loadSuggestions(context, true);
                }

                @Override
                public void onAdClicked(Ad ad) {
                    trackOnlineSearchAction("SearchPromotionClicked", mUserSettings);
                }
            });
            // The ad loads asynchronously; suggestions start loading only from the listener above.
            fbNativeAd.loadAd();
        } else {
            loadSuggestions(context, shouldPersonalizeRecommendations);
        }
    }

    private void destroyPromotion() {
        // The ad is unregistered and destroyed before the reference is dropped; clearing the field
        // lets the next personalized load request a fresh ad.
        if (mPromotedSuggestionEntry != null) {
            com.facebook.ads.NativeAd nativeAd = mPromotedSuggestionEntry.getNativeAd();
            nativeAd.unregisterView();
            nativeAd.destroy();
            mPromotedSuggestionEntry = null;
        }
    }

    /**
     * Filter out all installed recommendations.
     * @param recommendations the recommendations
     * @return a new list without the installed recommendations
     */
    public static ArrayList<SuggestionEntry> filterInstalledApps(Context context,
            ArrayList<SuggestionEntry> recommendations) {
        // Works on a copy, so the caller's list is left unchanged. Removal goes through the
        // iterator, because removing from the list while looping over it would throw
        // ConcurrentModificationException. This also runs on the cache's background thread during
        // a load.
        ArrayList<SuggestionEntry> filtered = new ArrayList<SuggestionEntry>(recommendations);
        PackageManager packageManager = context.getPackageManager();
        for (Iterator<SuggestionEntry> iterator = filtered.iterator(); iterator.hasNext();) {
            SuggestionEntry entry = iterator.next();
            String packageName = entry.getPackageName();
            if (isInstalled(packageManager, packageName)) {
                iterator.remove();
            }
        }
        return filtered;
    }

    private int getMinimumCount() {
        return ApiConstants.getMinimumRecommendationCount(mMaxRecommendationCount);
    }

    private static boolean isInstalled(PackageManager pm, String packageName) {
        try {
            // Any package the package manager knows counts as installed; NameNotFoundException
            // means it is absent.
            return pm.getPackageInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void loadSuggestions(final Context context,
            final boolean shouldPersonalizeRecommendations) {
        mCache.load(context, new SuggestionRequestCallback() {
            @Override
            public void onSuggestionRequestCompleted(List<SuggestionEntry> recommendations) {
                // Cached entries are used only when at least the minimum count survives the
                // installed-app filter; otherwise the cache is bypassed and the server is asked.
                if (recommendations.size() >= getMinimumCount()) {
                    addRecommendationEntries(recommendations);
                } else {
                    prepareServerRequest(context, shouldPersonalizeRecommendations);
                }
            }
        });
    }

    private void performServerRequest(Context context, boolean includeLocation,
            boolean includeGenres) {
        mRequester.request(context, mMaxRecommendationCount, includeLocation,
                includeGenres, new SuggestionRequestCallback() {
                    @Override
                    public void onSuggestionRequestCompleted(
                            List<SuggestionEntry> recommendations) {
                        // An empty server result is not cached, so the next load goes to the
                        // server again; it is still passed on so the loaded status gets reported.
                        if (!recommendations.isEmpty()) {
                            // Store asynchronously for next time.
                            mCache.store(recommendations);
                        }
                        addRecommendationEntries(recommendations);
                    }
                });
    }

    private void prepareServerRequest(final Context context,
            final boolean personalizeRecommendations) {
        // Before the server result arrives, shown recommendations and pending icon downloads are
        // dropped so the new result replaces them; the promotion is kept and shown with it.
        mViewBinderFactory.cancelIconDownloads();
        removeRecommendations();

        if (personalizeRecommendations) {
            // The user's answer decides whether the location is included; genres are included
            // either way.
            mSuggestionsListener.onRequestLocation(new PermissionRequestCallback() {
                @Override
                public void onRequestComplete(boolean accepted) {
                    performServerRequest(context, accepted, true);
                }
            });
        } else {
            // Without personalization the request carries neither the location nor genres.
            performServerRequest(context, false, false);
        }
    }

    private void removeRecommendations() {
        // The counts before and after give the number removed, which is reported as a range
        // starting at the new count.
        int countBefore = mSuggestionEntries.getCount();
        mSuggestionEntries.removeTypes(SearchEntry.Type.ONLINE_SEARCH_RESULT,
                SearchEntry.Type.PROMOTED_SEARCH_RESULT);
        int countAfter = mSuggestionEntries.getCount();
        mNotifyContainerChanged.itemRangeRemoved(countAfter, countBefore - countAfter);
    }

    public static void trackOnlineSearchAction(String action, UserSettings userSettings) {
        // The event category follows the automatic desktop setting; the label is empty and the
        // value is 1.
        String categoryName = userSettings.isAutomaticDesktopEnabled()
                ? "ModernMode_Search" : "ClassicMode_Search";
        TrackingUtil.sendEvent(categoryName, action, "", 1L);
    }

    /**
     * Destroys the promotion and cancels any pending request.
     */
    public void cleanUp() {
        // The owner should call this when done, so the ad's resources are released and a pending
        // server request is cancelled.
        destroyPromotion();
        mRequester.cancel();
    }

    /**
     * Clears the cache and loads personalized recommendations again.
     * @param context the context
     */
    public void reloadPersonalizedRecommendations(final Context context) {
        // Shown recommendations and the promotion entry are removed at once, the cache is emptied
        // in the background, and the chain restarts with personalization on. The emptied cache
        // yields zero entries, so a server request follows unless the minimum count is zero. A
        // promotion still held is reused, not reloaded.
        removeRecommendations();
        mCache.clear(new SuggestionCache.SuggestionClearListener() {
            @Override
            public void onCacheCleared() {
                createPromotionAndLoadSuggestions(context, true);
            }
        });
    }

    /**
     * Update the recommendations.
     * @param context the context
     */
    public void update(Context context) {
        // Shown entries are checked to drop apps the user installed since they were shown.
        // Example: 5 shown with 1 now installed leaves 4, so the ONLINE_SEARCH_RESULT entries are
        // replaced by those 4 and the whole data set is reported as changed, since the positions
        // of the dropped rows are not tracked.
        ArrayList<SuggestionEntry> oldRecommendations =
                mSuggestionEntries.get(SuggestionEntry.class);
        if (!oldRecommendations.isEmpty()) {
            ArrayList<SuggestionEntry> onlyNotInstalled =
                    filterInstalledApps(context, oldRecommendations);
            boolean modified = onlyNotInstalled.size() != oldRecommendations.size();
            if (modified) {
                mSuggestionEntries.removeTypes(SearchEntry.Type.ONLINE_SEARCH_RESULT);
                mSuggestionEntries.addAll(onlyNotInstalled);
                mNotifyContainerChanged.dataSetChanged();
            }
        }
    }

    /**
     * Receives the user's answer to the location question; true includes the location in the
     * server request.
     */
    public interface PermissionRequestCallback {
        void onRequestComplete(boolean accepted);
    }
}
