/*
 * Lets a home-screen page presenter start the search activity and act on the item the user picks
 * there. startSearchActivity stores the searchable models in the static SearchAdapterHelper and
 * names this presenter as the shared listener's active callback. It then launches SearchActivity
 * with request code 10. The result comes back through the shared listener to onActivityResult,
 * then to handleSearchResult. That method reads the picked item's unique id from the intent,
 * resolves it against the stored models, and either launches or locates the item, depending on the
 * intent action. The stored models are cleared after every search result and again in onDestroy.
 */
package com.velnenor.home.search;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.Toast;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.Animation;
import com.velnenor.home.ActivityResultHandler;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.FragmentHandler;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.IntentHandler;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.folder.FolderOpener;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.presenter.PageViewPresenter;
import com.velnenor.home.presenter.view.FolderItemView;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.shortcut.ShortcutUtils;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageView;
import com.velnenor.home.ui.pageview.PageViewGroup;
import com.xmarshmallow.home.R;

import java.lang.ref.WeakReference;

/**
 * Base class for presenters that can be searched.
 * Adds behaviour for launching the search activity.
 */
public abstract class SearchablePageViewPresenter extends PageViewPresenter {

    /**
     * Its models are copied into SearchAdapterHelper before each search, and it is destroyed
     * together with this presenter.
     */
    protected final SearchableModelsWrapper mSearchableModelsWrapper;
    /**
     * Told of each activity or shortcut launched from search (folders are not reported), and
     * stripped of non-searchable shortcuts before each search.
     */
    private final SearchSuggestionsModel mSearchSuggestionsModel;

    /**
     * See {@link PageViewPresenter.PageViewPresenter(Scene, Model, IntentHandler,
     * DialogHandler, FragmentHandler, PackageHandler, StatisticsManager, UserSettings)}.
     *
     */
    protected SearchablePageViewPresenter(Scene scene, Model model, IntentHandler intentHandler,
            DialogHandler dialogHandler, FragmentHandler fragmentHandler,
            PackageHandler packageHandler, StatisticsManager statisticsManager,
            SearchableModelsWrapper searchableModelsWrapper, UserSettings settings) {
        super(scene, model, intentHandler, dialogHandler, fragmentHandler,
                packageHandler, statisticsManager, settings);
        // Every presenter registers the same singleton for request code 10, so a result reaches
        // whichever presenter called setActiveCallback last. With a null handler nothing is
        // registered here.
        if (intentHandler != null) {
            intentHandler.addActivityResultListener(10,
                    SharedActivityResultListener.getSharedListener());
        }
        mSearchableModelsWrapper = searchableModelsWrapper;
        // mContext is not declared in this class, so this line relies on the super call having set
        // it.
        mSearchSuggestionsModel = HomeApplication.getSearchSuggestionsModel(mContext);
    }

    /**
     * Integer.MIN_VALUE marks a missing extra, so an intent without an id yields null and no
     * lookup is made.
     */
    private Item getItemFromIntent(Intent data) {
        int uniqueId = data.getIntExtra(
                "com.velnenor.home.search.intent.extra.SEARCH_SUGGESTION_UNIQUE_ID",
                Integer.MIN_VALUE);
        return uniqueId != Integer.MIN_VALUE ? SearchAdapterHelper.getItem(uniqueId) : null;
    }

    /**
     * A cancelled search can return a null intent. That gives a null item here, which routes
     * handleSearchResult to handleFailedSearch(true).
     */
    private Item getSearchItemFromIntent(Intent intent) {
        return intent == null ? null : getItemFromIntent(intent);
    }

    /**
     * The category is chosen each time an event is sent, so it follows the current
     * automatic-desktop setting.
     */
    private String getSearchTrackingCategory() {
        return mUserSettings.isAutomaticDesktopEnabled() ? "ModernMode_Search" :
                "ClassicMode_Search";
    }

    /**
     * Three outcomes. RESULT_OK with a resolved item and the launch action launches the item.
     * RESULT_OK with an item and any other unrecognised action calls handleFailedSearch(false). A
     * cancelled search or an unresolved id calls handleFailedSearch(true). A non-null item implies
     * a non-null data intent, so getAction is only reached when data exists.
     */
    private void handleSearchResult(int resultCode, Intent data) {
        Item item = getSearchItemFromIntent(data);

        if (resultCode == Activity.RESULT_OK && item != null) {
            if ("com.velnenor.home.search.intent.action.LAUNCH_ITEM".equals(data.getAction())) {
                prepareForSearchActivityLaunch();
                launchSearchItem(item, data.getSourceBounds());
            } else if ("com.velnenor.home.search.intent.action.LOCATE_ITEM".equals(
                    data.getAction())) {
                locateSearchItem(item, data);
            } else {
                handleFailedSearch(false);
            }
        } else {
            handleFailedSearch(true);
        }
        // Runs on every path, so the static models never outlive one search result.
        SearchAdapterHelper.clearModel();
    }

    private void launchApplication(ActivityItem item, Rect sourceBounds) {
        try {
            // Built inside the try block, so a failure while making the animation also ends in the
            // toast.
            Bundle animation = HomeAnimationUtils.makeLaunchAnimation(mScene, sourceBounds);
            mPackageHandler.startMainActivity(item, sourceBounds, animation);
        } catch (Exception e) {
            // mPackageHandler.startMainActivity will throw an
            // exception in case the intent cannot be resolved.
            Toast.makeText(mContext,
                    R.string.home_error_activity_not_found_txt, Toast.LENGTH_SHORT).show();
        }
    }

    private void launchSearch(Bundle options) {
        Intent intent = new Intent(mContext, SearchActivity.class);
        // SINGLE_TOP reuses a search activity already on top instead of stacking a second one.
        // EXCLUDE_FROM_RECENTS keeps it out of the recents list.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // Lets the search activity match the home screen's current status-bar visibility.
        intent.putExtra(
                "com.velnenor.home.search.intent.extra.SHOW_STATUS_BAR",
                mFragmentHandler.isStatusBarShown());
        // Request code 10 must match the listener registration in the constructor and the check in
        // onActivityResult, or the result is ignored.
        mIntentHandler.launchActivityForResult(
                intent, 10, "", options);
    }

    private void launchSearchItem(Item item, Rect sourceBounds) {
        // An ActivityItem without an intent is skipped entirely: no launch, no start count and no
        // tracking. A folder is only opened and tracked, with no start count or suggestion notice.
        if (item instanceof ActivityItem) {
            if (item.getIntent() != null) {
                launchApplication((ActivityItem) item, sourceBounds);
                mStatisticsManager.incrementStartCount(item);
                mSearchSuggestionsModel.notifyAppLaunched(item);
                trackSearchItemLaunched(item);
            }
        } else if (item instanceof ShortcutItem) {
            Bundle animation = HomeAnimationUtils.makeLaunchAnimation(mScene, sourceBounds);
            ShortcutUtils.launchShortcut((ShortcutItem) item, animation, mContext);
            mStatisticsManager.incrementStartCount(item);
            mSearchSuggestionsModel.notifyAppLaunched(item);
            trackSearchItemLaunched(item);
        } else if (item instanceof FolderItem) {
            final FolderItem folder = (FolderItem) item;
            openFolder(folder);
            trackSearchItemLaunched(item);
        }
    }

    private void openFolder(final FolderItem item) {
        // The target page comes from the folder's stored location, not from the page currently
        // shown.
        final int page = item.getLocation().page;
        final PageViewGroup targetPageViewGroup = getPageViewGroupToOpenFolderOn(item);

        // When the page must change, the folder opens only after the page animation finishes, so
        // the view lookup runs against the page that is then showing.
        if (page != targetPageViewGroup.getCurrentPage()) {
            targetPageViewGroup.setCurrentPage(page, new Animation.Listener.Adapter() {
                @Override
                public void onFinish(Animation animation) {
                    openFolderOnCurrentPage(item, targetPageViewGroup);
                }
            });
        } else {
            openFolderOnCurrentPage(item, targetPageViewGroup);
        }
    }

    private void openFolderOnCurrentPage(FolderItem item, PageViewGroup targetPageViewGroup) {
        // get folder item view
        PageView curPageView = targetPageViewGroup.getCurrentPageView();
        // If there is no current page view, or the id maps to a view that is not a FolderItemView,
        // the request is dropped silently.
        if (curPageView != null) {
            long folderItemId = item.getUniqueId();
            PageItemView pageItemView = curPageView.getItemView(folderItemId);
            if (pageItemView instanceof FolderItemView) {
                final int openFolderNormalMode = FolderOpener.getOpenFolderNormalMode(
                        getPageViewName());
                // open folder by using mFolderOpener directly for the target
                // page view group instead of using openFolder() from this.
                float locationZ = targetPageViewGroup.getLocationZ();
                // Uses the target group's Z position, which can differ from this presenter's own
                // group when a subclass overrides getPageViewGroupToOpenFolderOn.
                mFolderOpener.open(
                        (FolderItemView) pageItemView, openFolderNormalMode, locationZ);
            }
        }
    }

    /**
     * For an item inside a folder, it opens that folder in mode 13 and locates the item within it.
     * Otherwise the page view group runs its own jump animation. Folder lookup always uses
     * mPageViewGroup.
     */
    private void startJumpAnimation(Item item, FolderItem folderInWhichItemIsLocated) {
        if (folderInWhichItemIsLocated != null) {
            PageItemView view = mPageViewGroup.getPageItem(folderInWhichItemIsLocated.getUniqueId());

            if (view instanceof FolderItemView) {
                mFolderOpener.openAndLocate(
                        (FolderItemView) view, 13,
                        item, mPageViewGroup.getLocationZ());
            }
        } else {
            mPageViewGroup.startJumpAnimation(item);
        }
    }

    /**
     * Uses the same sentinel rule as getItemFromIntent: it returns null when the unique-id extra
     * is absent.
     */
    public FolderItem getFolderInWhichItemIsLocatedFromIntent(Intent data) {
        int uniqueId = data.getIntExtra(
                "com.velnenor.home.search.intent.extra.SEARCH_SUGGESTION_UNIQUE_ID",
                Integer.MIN_VALUE);
        return uniqueId != Integer.MIN_VALUE
                ? SearchAdapterHelper.getFolderInWhichItemIsLocated(uniqueId) : null;
    }

    /**
     * Method used for determining which page view that should be used when
     * opening a {@link FolderItem}.
     *
     * @param folder the folder item that should be opened
     * @return a PageViewGroup
     */
    protected PageViewGroup getPageViewGroupToOpenFolderOn(FolderItem folder) {
        // By default folders open on this presenter's own group. Subclasses can point to another
        // one.
        return mPageViewGroup;
    }

    /**
     * Called if launching search activity was cancelled or when
     * no valid search result was obtained.
     * @param cancelled {@code true} if search was cancelled otherwise {@code false}
     */
    protected void handleFailedSearch(boolean cancelled) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean handleItemViewClickInNormalMode(PageItemView target, Item item) {
        boolean result = false;
        // Only an InternalFunctionItem of type "search" is handled. Any other InternalFunctionItem
        // returns false without reaching the superclass.
        if (item instanceof InternalFunctionItem) {
            if ("search".equals(((InternalFunctionItem) item).getType())) {
                startSearchActivity();
                result = true;
                trackSearchStarted("SearchButtonDesktop");
            }
        } else {
            result = super.handleItemViewClickInNormalMode(target, item);
        }
        return result;
    }

    /**
     * No-op by default. It receives the LOCATE_ITEM result intent, so an override can read extras
     * such as the enclosing folder through getFolderInWhichItemIsLocatedFromIntent.
     */
    protected void locateSearchItem(Item item, Intent data) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored here.
        if (requestCode == 10) {
            handleSearchResult(resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        // Clears the static models before the wrapper that supplied them is destroyed.
        SearchAdapterHelper.clearModel();
        mSearchableModelsWrapper.onDestroy();
        super.onDestroy();
    }

    /**
     * Called before an item picked in the search activity is launched.
     *
     * <p>Override to perform actions before launching the picked item.
     */
    protected void prepareForSearchActivityLaunch() {
        // Do nothing by default
    }

    protected void prepareForSearchLaunch() {
        // Must run before the search activity starts, because the result's unique id is resolved
        // against these stored models.
        SearchAdapterHelper.storeModels(
                mScene.getContext().getResources(), mSearchableModelsWrapper.getModels());
        mSearchSuggestionsModel.removeNonSearchableShortcutItems();
    }

    public void startJumpAnimation(
            final int pageNumber, final Item item, final FolderItem folderInWhichItemIsLocated) {
        // Same pattern as openFolder: switch pages first and run the jump in the animation's
        // finish callback, otherwise run it at once.
        if (pageNumber != mPageViewGroup.getCurrentPage()) {
            mPageViewGroup.setCurrentPage(pageNumber, new Animation.Listener.Adapter() {
                @Override
                public void onFinish(Animation animation) {
                    startJumpAnimation(item, folderInWhichItemIsLocated);
                }
            });
        } else {
            startJumpAnimation(item, folderInWhichItemIsLocated);
        }
    }

    /**
     * Prepares the search models and starts the search activity.
     *
     */
    protected void startSearchActivity() {
        prepareForSearchLaunch();
        Bundle options = ActivityOptions.makeCustomAnimation(mContext,
                android.R.anim.fade_in, android.R.anim.fade_out).toBundle();
        // Set before launching, so the result is routed to this presenter. Being a weak reference,
        // a presenter collected meanwhile simply drops the result.
        SharedActivityResultListener.getSharedListener().setActiveCallback(this);
        launchSearch(options);
    }

    /**
     * Tracks launch of item opened from searching.
     * @param item the item that was launched
     */
    protected void trackSearchItemLaunched(Item item) {
        if (item != null) {
            // A null item sends nothing. Each event carries a value of 1.
            TrackingUtil.sendEvent(
                    getSearchTrackingCategory(),
                    "ItemLaunched",
                    TrackingUtil.getTrackingName(item),
                    1L);
        }
    }

    /**
     * Tracks location of item opened from searching.
     * @param item the item that was located
     */
    protected void trackSearchItemLocated(Item item) {
        if (item != null) {
            TrackingUtil.sendEvent(
                    getSearchTrackingCategory(),
                    "ItemLocated",
                    TrackingUtil.getTrackingName(item),
                    1L);
        }
    }

    /**
     * Tracks start of search.
     * @param trackingName the tracking name for the search
     */
    protected void trackSearchStarted(String trackingName) {
        TrackingUtil.sendEvent(
                getSearchTrackingCategory(), "SearchClicked", trackingName, 1L);
    }

    /**
     * One instance is shared by all presenters, because the result listener is registered per
     * request code while several presenters may launch search.
     */
    private static class SharedActivityResultListener
            implements ActivityResultHandler.ActivityResultListener {
        private static SharedActivityResultListener sActivityResultListener;

        private WeakReference<PageViewPresenter> mActiveCallback;

        /**
         * Created lazily on first use and kept in a static field for the life of the process.
         */
        public static SharedActivityResultListener getSharedListener() {
            if (sActivityResultListener == null) {
                sActivityResultListener = new SharedActivityResultListener();
            }
            return sActivityResultListener;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // If no presenter has been set, or it has been garbage-collected, the result is
            // discarded.
            PageViewPresenter activeCallback =
                    mActiveCallback != null ? mActiveCallback.get() : null;
            if (activeCallback != null) {
                activeCallback.onActivityResult(requestCode, resultCode, data);
            }
        }

        public void setActiveCallback(PageViewPresenter activeCallback) {
            mActiveCallback = new WeakReference<>(activeCallback);
        }
    }
}
